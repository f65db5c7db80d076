package quadazo.transfer.util;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts existing directories, and files whose extension is registered (or any extension once "*"
 * is registered); a pattern set with setPattern then narrows the accepted files by name.
 */
public final class ExtensionFileFilter extends FileFilter {
	/*
	 * Data members
	 * 
	 * extensions: Map containing the file extensions managed by this filter.
	 * description: String description of this filter (e.g., Image Files)
	 * cachedDescription: String description that is created for display
	 * dynamicDescription: Whether this filter will automatically create a
	 * description upon request. pattern: Extra pattern to be used to further
	 * filter the list of files (e.g., *Test*.csv).
	 */
	private Map extensions = null;
	private String description = null;
	private String cachedDescription = null;
	private boolean dynamicDescription = true;
	private String pattern = null;

	/**
	 * Creates an empty filter.
	 */
	public ExtensionFileFilter() {
		// Both nulls mean no extension is added and the description is built only from the
		// extension list, giving "()".
		this((String) null, (String) null);
	}

	/**
	 * Creates a file filter from a list of extensions. This constructor
	 * combines the calls addExtension(<code>String</code>) for each entry and
	 * setDescription(<code>String</code>).
	 * 
	 * @param listOfFilters
	 *            The list of extensions.
	 * @param description
	 *            String description of this filter.
	 */
	public ExtensionFileFilter(List listOfFilters, String description) {
		this.extensions = new HashMap(listOfFilters.size());
		for (int i = 0; i < listOfFilters.size(); ++i) {
			this.addExtension((String) listOfFilters.get(i));
        }
        this.setDescription(description);
    }

    private ExtensionFileFilter(String extension, String description)
    {
        this.extensions = new HashMap(1);
        if (extension != null)
            addExtension(extension);
        setDescription(description);
    }
    
	/**
	 * Returns true if this file should be shown in the file chooser, false
	 * otherwise.
	 * 
	 * @param file
	 *            The file to be filtered.
	 * @return Whether file was accepted by the filter.
	 */
	public final boolean accept(File file) {
		// A null file is rejected, and an existing directory is always accepted so the chooser can
		// still open it.
		if (file != null) {
			if (file.isDirectory() && file.exists())
				return true;
		} else {
			return false;
			}
		String extension = getExtension(file);
		// A file without an extension is rejected even when "*" is registered.
		if (extension != null && (this.extensions.get(getExtension(file)) != null || this.extensions.get("*") != null)) {
			if (this.pattern == null) {
				return true;
			} else {
				String fname = file.getName();
				// Only the text before the first "*" and after the last "*" is compared, ignoring
				// case; "*Test*.csv" gives begin "" and end ".CSV", so anything between the stars
				// is not compared.
				String begin = this.pattern.substring(0, this.pattern.indexOf("*")).toUpperCase();
				String end = this.pattern.substring(this.pattern.lastIndexOf("*") + 1).toUpperCase();
				return fname.toUpperCase().startsWith(begin) && fname.toUpperCase().endsWith(end);
			}
		}
		return false;
	}

	private void addExtension(String extension) {
		if (this.extensions == null) { // lazy initialize the map...
			this.extensions = new Hashtable(5);
		}
		// Only the text after the first dot is kept and it is lowercased, so ".TXT", "txt" and
		// "*.txt" all register "txt".
		if (extension.indexOf(".") != -1) {
			extension = extension.substring(extension.indexOf(".") + 1);
		}
		this.extensions.put(extension.toLowerCase(), this);
		// A new extension changes the listed extensions, so the cached text must be rebuilt.
		this.cachedDescription = null;
	}

	/**
	 * Returns a description for the files allowed by this filter. This string
	 * consists of a description set by the developer followed by a listing of
	 * the extensions this filter manages (e.g., "Logs Files (*.log, *.txt)")
	 * 
	 * @return String description of this filter.
	 */
	public final String getDescription() {
		// With description "Logs" and extensions log and txt this gives "Logs (*.log, *.txt)", in
		// the map's iteration order; with dynamicDescription false the description is returned on
		// its own.
		if (this.cachedDescription == null) {
			if (this.description == null || this.dynamicDescription) {
				this.cachedDescription = this.description == null ? "(" : this.description + " (";
				Iterator extIterator = this.extensions.keySet().iterator();
				if (extIterator.hasNext()) {
					this.cachedDescription += "*." + extIterator.next();
					while (extIterator.hasNext()) {
						this.cachedDescription += ", *." + extIterator.next();
					}
				}
				this.cachedDescription += ")";
			} else {
				this.cachedDescription = this.description;
			}
		}
		return this.cachedDescription;
	}

	private static String getExtension(File file) {
		String ext = null;
		if (file != null) {
			String filename = file.getName();
			int i = filename.lastIndexOf('.');
			// The dot must be neither first nor last, so ".profile" and "name." have no extension.
			if (i > 0 && i < filename.length() - 1) {
				ext = filename.substring(i + 1).toLowerCase();
			}
		}
		return ext;
	}

	private void setDescription(String description) {
		this.description = description;
		this.cachedDescription = null;
	}

	public final void setDynamicDescription(boolean dynamic) {
		this.dynamicDescription = dynamic;
		this.cachedDescription = null;
	}

	public final void setPattern(String pattern) {
		this.pattern = pattern;
	}
}
