package quadazo.transfer.util;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

/**
 * Used by JRE 1.6.10+ to detect proxy URLs.
 */
public class GisProxyDetector implements UrlResolver {
	public final URL resolve(URL url, AppResources resources) {
		try {
			resources.log("Trying to get proxy using post 1.6.10 JRE logic...");

			ProxySelector selector = ProxySelector.getDefault();

			List proxies = selector.select(url.toURI());

			if (proxies == null) {
				resources.log("No Proxy detected.");
				return null;
			}

			Proxy p = null;
			Iterator it = proxies.iterator();
			// Walks the list in order and logs each type; DIRECT and SOCKS entries are skipped,
			// and reaching the end without an HTTP entry returns null.
			do {
				if (!it.hasNext()) {
					resources.log("No Proxy detected.");
					return null;
				}

				p = (Proxy) it.next();
				resources.log((new StringBuffer()).append("proxy type : ").append(
						p.type()).toString());
			} while (p.type() != Proxy.Type.HTTP);

			// The cast here and toURI above can throw; those failures land in the catch below and
			// also yield null.
			InetSocketAddress address = (InetSocketAddress) p.address();
			if (address == null) {
				resources.log("No Proxy detected.");
				return null;
			}
			resources.log((new StringBuffer()).append("proxy hostname : ").append(address.getHostName()).toString());
			resources.log((new StringBuffer()).append("proxy port : ").append(address.getPort()).toString());
			return new URL((new StringBuffer()).append("http").append("://")
					.append(address.getHostName()).append(":").append(address.getPort())
					.toString());
		} catch (Exception e) {
			resources.logError("Exception trying to derive proxy information.", e);
		}
		return null;
	}

	public GisProxyDetector() {
		super();
	}
}
