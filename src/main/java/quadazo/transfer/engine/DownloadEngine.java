package quadazo.transfer.engine;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Engine that downloads a list of source URLs to their destination files.
 */
public class DownloadEngine extends TransferEngine {

	public boolean java13Mode = false;
	public boolean java2Mode = false;

	private Vector<URL> urls = new Vector<URL>();
	private Hashtable<URL, File> localFiles = new Hashtable<URL, File>();
	private URL currentUrl;
	/**
	 * Sources downloaded in the last run, as URL strings.
	 */
	Vector completedFiles = new Vector();

	public DownloadEngine() {
	}

	/**
	 * Takes the files to download, each a {source, destination} array. Relative sources are
	 * resolved against the document base.
	 */
	public void setFiles(Vector files) throws MalformedURLException {
		// Both collections are replaced, not cleared. An Enumeration taken earlier from getUrls
		// still walks the old list.
		urls = new Vector<URL>();
		localFiles = new Hashtable<URL, File>();
		for (Enumeration e = files.elements(); e.hasMoreElements(); ) {
			String[] entry = (String[]) e.nextElement();
			// A malformed source throws before later entries are read. The new lists are then
			// partly filled, and completedFiles still holds the earlier run.
			URL url = new URL(documentBase, entry[0]);
			urls.addElement(url);
			// Equal URLs share one key, so both entries are downloaded to the later destination.
			localFiles.put(url, new File(entry[1]));
		}
		completedFiles = new Vector();
	}

	public Vector getCompletedFiles() {
		return completedFiles;
	}

	public int getFileCount() {
		return urls.size();
	}

	Enumeration<URL> getUrls() {
		return urls.elements();
	}

	File getLocalFile(URL url) {
		// Throws NullPointerException for a URL that was not passed to setFiles.
		return localFiles.get(url).getAbsoluteFile();
	}

	void setCurrentUrl(URL url) {
		currentUrl = url;
	}

	public URL getSource() {
		return currentUrl;
	}

	@Override
	protected void transferFiles() throws Exception {
		// The job type is chosen on each run, so setURLTransfer takes effect at the next
		// transferFiles.
		TransferJob job = isURLTransfer() ? new UrlTransfer(this) : new HttpTransfer(this);
		job.transferAll();
	}
}
