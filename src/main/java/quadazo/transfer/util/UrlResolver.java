/*
 * Turns one URL into another, with the job's AppResources available.
 */
package quadazo.transfer.util;

import java.net.URL;

public interface UrlResolver
{
    public URL resolve(URL url, AppResources appResources);
}
