package quadazo.transfer.images;

import java.net.URL;

/**
 * Finds the proxy to use for a URL, as util.UrlResolver does for the download applet.
 */
public interface ProxyResolver
{
    public URL resolve(URL url, ImageCache cache);
}
