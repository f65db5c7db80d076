/*
 * Finds the HTTP proxy that the JVM's default ProxySelector picks for a given URL and returns it
 * as a URL, logging each step through the supplied ImageCache. resolve walks the selector's list
 * in order and stops at the first HTTP entry; every other outcome, including any exception, ends
 * in null.
 */
package quadazo.transfer.images;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

public class GisProxyDetector implements ProxyResolver {
	public GisProxyDetector() {
	}

	/**
	 * Returns null when the list is null, when it holds no HTTP proxy, or when the first HTTP
	 * proxy has no address; DIRECT and SOCKS entries are logged and skipped.
	 */
	public URL resolve(URL pURL, ImageCache pCache) {
		try {
			pCache.log(decrypt(""));
			List list = ProxySelector.getDefault().select(pURL.toURI());
			String _strHostName = null;
			String _strPort = null;
			if (list != null) {
				Proxy _Proxy;
				for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
					_Proxy = (Proxy)iterator.next();
					pCache.log(new StringBuffer(decrypt("")).append(_Proxy.type()).toString());
					if (_Proxy.type() == Proxy.Type.HTTP)
					{
						InetSocketAddress _ProxyAddr = (InetSocketAddress)_Proxy.address();
						if(_ProxyAddr != null) 
						{
							_strHostName = _ProxyAddr.getHostName();
							pCache.log(new StringBuffer(decrypt("")).append(_strHostName).toString());
							_strPort = String.valueOf(_ProxyAddr.getPort());
							pCache.log(new StringBuffer(decrypt("")).append(_strPort).toString());
							// Only the first HTTP entry counts, even if later entries are HTTP
							// too; the returned URL is built from that entry's host name and its
							// port turned into a string, e.g. 8080 becomes "8080".
							return new URL(new StringBuffer(decrypt("")).append(_strHostName).append("").append(_strPort).toString());
						} else 
						{
							pCache.log(decrypt(""));
							return null;
						}
					}
				}

				pCache.log(decrypt(""));
			} else
			{
				pCache.log(decrypt(""));
			}
		}
		catch(Exception exception)
		{
			// Catches URISyntaxException from toURI, MalformedURLException from the built URL and
			// a ClassCastException if the address is not an InetSocketAddress; each is logged,
			// then the method falls through to null.
			pCache.logError(decrypt(""), exception);
		}
		return null;
	}
	
	// Decodes a string hidden with a repeating five-value XOR key.
	private static String decrypt(String paramString)
	{
		char[] _arr$ = paramString.toCharArray();
		int _len$ = _arr$.length;
		for(int _i = 0; _i < _len$; _i++)
		{
			int _index = _i;
			char _char = _arr$[_index];
			switch(_i % 5)
			{
			case 0: // '\0'
				_char = (char)(_char ^ 100);
				break;

			case 1: // '\001'
				_char = (char)(_char ^ 84);
				break;

			case 2: // '\002'
				_char = (char)(_char ^ 92);
				break;

			case 3: // '\003'
				_char = (char)(_char ^ 13);
				break;

			default:
				_char = (char)(_char ^ 56);
				break;
			}
			_arr$[_index] = _char;
		}

		return new String(_arr$);
	}
}
