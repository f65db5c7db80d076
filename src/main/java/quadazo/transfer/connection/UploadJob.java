/*
 * Builds and checks a multipart upload of local files and form fields, then hands it to a sender
 * object that does the transfer. processNext drives one job: it turns paths into files, reads form
 * fields from a page script object through JSObject, validates the URL, file count, file sizes and
 * total length, and then runs either a single transferAll or prepare, sendHeaders and transferAll
 * in turn. The size estimates follow the request layout part by part: form fields first, then one
 * archive written to a temp file or each file as is, then a closing boundary. Per-job state lives
 * in instance fields that reset clears between jobs, while the MIME table and date format are
 * static and shared.
 */
package quadazo.transfer.connection;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import netscape.javascript.JSObject;
import netscape.security.PrivilegeManager;

import quadazo.transfer.images.ImageCache;
import quadazo.transfer.util.MessageDialog;

/**
 * Setters that check isIdle() change nothing unless it reports true, so a job's limits and sources
 * stay fixed while a transfer runs.
 */
public class UploadJob extends TransferTask implements Runnable {

  /**
   * Maps a lowercase file extension to a MIME type. initMimeTypes fills it once from the static
   * initializer, and getMimeType falls back to defaultMimeType on any miss.
   */
  private static Hashtable mimeTypes;
  private static String defaultMimeType;

  /**
   * One formatter is shared by every instance. It formats file modification times when parts are
   * sized and is also handed out through getDateFormat.
   */
  private static SimpleDateFormat dateFormat = null;

  /**
   * The constructor replaces this with a prefix plus generateBoundary(), so each job gets its own
   * boundary, and its length enters every size estimate.
   */
  private String boundary = unscramble("");
  /**
   * Set by validate only after every check passes, to the result of estimateTotalSize; reset puts
   * it back to zero.
   */
  private long requestLength = 0;
  /**
   * Maps each field name to a Vector of values, so repeating a name keeps every value in the order
   * it was added.
   */
  private Hashtable formFields = null;
  private final String headerLabel = unscramble("");
  private final String partSeparator = unscramble("");
  private final String lineEnd = unscramble("");
  /**
   * Accepted File objects in the order addFile received them. There is no duplicate check, so a
   * path given twice is counted and sized twice.
   */
  private Vector files;
  private boolean includeModTime;
  /**
   * In these limits -1 means no limit. The setters reject anything below -1 and keep the old
   * value.
   */
  private int maxFiles = -1;
  private int minFiles = -1;
  private long maxFileSize = -1L;
  private long maxTotalSize = -1L;
  /**
   * Together with objectName this names the page member that holds the form description;
   * objectName wins when both are set, otherwise jsObject.toString() is used.
   */
  private Object jsObject;
  private String objectName;
  /**
   * Raw path strings that addPaths turns into files at the start of processNext. reset nulls this,
   * so setPaths must be called again before the next run.
   */
  private String[] paths;
  /**
   * Makes the evaluation notice appear at most once per instance; reset leaves it set.
   */
  private boolean notified = false;
  /**
   * When true, processNext calls only transferAll; otherwise it calls prepare, sendHeaders and
   * transferAll in turn.
   */
  private boolean singlePass = false;
  private URL url;
  /**
   * Picks estimateZipSize or estimatePlainSize for the file part of the total.
   */
  private boolean compressed = false;
  /**
   * Serves as the temp file name during estimateZipSize and as the part's file name in that
   * estimate.
   */
  private String archiveName = unscramble("");
  private String responseText = null;
  /**
   * This Vector is never replaced and reset does not clear it; getResponseHeaders returns this
   * same object.
   */
  private Vector responseHeaders = new Vector();

  // Java 2 modes, set by UploadUI.applyTransferState before each transfer: jre16 for the
  // privileges and the size estimate, unicode for the bytes sent, so both hold the same value
  public boolean jre16 = false;
  public boolean unicode = false;

  // Never assigned here; stays zero.
  static int guard;

  static {
    // The MIME table must exist before any getMimeType call, and the date format is built right
    // after it with its own time zone and pattern literals. The cast assumes getDateInstance
    // returns a SimpleDateFormat, which applyPattern needs.
    initMimeTypes();
    dateFormat = (SimpleDateFormat)DateFormat.getDateInstance();
    dateFormat.setTimeZone(TimeZone.getTimeZone(unscramble("")));
    dateFormat.applyPattern(unscramble(""));
  }

  /**
   * includeModTime starts true, so plain estimates count a modification-time line for every file
   * until setIncludeModTime(false) is called. referrer is inherited.
   */
  public UploadJob() {
    includeModTime = true;
    files = new Vector();
    formFields = new Hashtable();
    url = null;
    boundary = unscramble("") + generateBoundary();
    referrer = null;
  }

  /**
   * Rejects null, missing, directory and unreadable files with a log line and no exception.
   * Accepted files join the list that checkFileCount, checkFileSizes and the estimates read. The
   * privilege request runs first only when jre16 is false.
   */
  private void addFile(File f) {
    if (!jre16) {
      PrivilegeManager.enablePrivilege(unscramble(""));
    }
    if (f == null || !f.exists() || f.isDirectory()) {
      logMessage(unscramble("") + f);
      return;
    }
    if (! f.canRead()) {
      logMessage(unscramble("") + f);
      return;
    }
    getFiles().addElement(f);
    logMessage(unscramble("") + f.toString() + unscramble(""));
  }

  /**
   * A null value becomes the empty string, while a null name drops the pair. Example: adding
   * ("color","red") and then ("color","blue") leaves color mapped to [red, blue], and
   * flattenFields later yields two pairs.
   */
  private void addFormField(String fieldName, String fieldValue) {
    if (fieldValue == null) {
     fieldValue = "";
    }
    if (fieldName == null)  {
      logMessage(unscramble(""));
      return;
    }
    if (!formFields.containsKey(fieldName)) {
      formFields.put(fieldName, new Vector());
    }

    ((Vector)formFields.get(fieldName)).addElement(fieldValue);

    logMessage(unscramble("") + fieldName + unscramble("") + fieldValue);
  }

  /**
   * Measures real output instead of guessing. It writes every file into a ZIP at best compression
   * in the directory named by a system property, takes the archive's length, then deletes it. Each
   * entry is named by the file's path string and stamped with its modification time. Headers are
   * counted once, with part index 1 and no modification-time line, because the archive travels as
   * one part. If writing fails the error is logged, and a missing archive measures 0, leaving only
   * header bytes.
   */
  private long estimateZipSize(int postFileSeparatorLength, int boundaryLength, int boundarySeparatorLength, int fieldSeparatorLength, int fileSeparatorLength) {

    ZipOutputStream zos = null;
    long size = 0;

    try {

      if (!jre16) {
        PrivilegeManager.enablePrivilege(unscramble(""));
      }
      zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(new File(System.getProperty(unscramble("")) + archiveName))));
      zos.setLevel(Deflater.BEST_COMPRESSION);

      Enumeration files = getFiles().elements();
      byte[] buffer = new byte[getBufferSize()];
      int n;
      int fileIndex=1;
      File f;

      while (files.hasMoreElements()) {
        f = (File)files.nextElement();
        FileInputStream fis = null;
        try {

          fis = new FileInputStream(f);
          ZipEntry zipEntry = new ZipEntry( f.toString() );

          zipEntry.setTime(f.lastModified());
          zos.putNextEntry(zipEntry);
          n = 0;
          // The outer loop ends as soon as the inner read loop reaches end of stream, so each file
          // is copied once in buffer-sized chunks.
          while (n != -1) {
            while ((n = fis.read(buffer)) != -1) {
              zos.write(buffer, 0, n);
            }
          }

          fis.close();

          zos.closeEntry();

        } finally {
          if (fis != null) {
            try {
              fis.close();
            } catch (Exception e) { }
          }
        }
        ++fileIndex;
      }

      zos.flush();
      zos.close();

    } catch (Exception e) {
      logMessage(e.getMessage());
    } finally {
      if (zos != null) {
        try {
          zos.close();
        } catch (Exception e1) { }
      }
    }

    if (!jre16) {
      PrivilegeManager.enablePrivilege(unscramble(""));
      PrivilegeManager.enablePrivilege(unscramble(""));
    }

    File tempFile = new File(System.getProperty(unscramble("")) + archiveName);
    size += postFileSeparatorLength + boundaryLength + fieldSeparatorLength + fileSeparatorLength;

    // Label literals around the part number. With a single part the number adds
    // String.valueOf(1).length(), one byte.
    size += unscramble("").length() + String.valueOf(1).length() + unscramble("").length();

    try {
      // The name is measured in encoded bytes rather than chars, with the charset picked by jre16.
      // If that charset is unavailable, the whole term, separators included, is left out of the
      // total.
      size += archiveName.getBytes(jre16 ? unscramble("") : unscramble("")).length + 1 + fieldSeparatorLength + boundarySeparatorLength;
    } catch (UnsupportedEncodingException uee) {
      logMessage(unscramble(""));
    }

    // Content-type
    size += getMimeType(archiveName).length() + fieldSeparatorLength;

    size += fieldSeparatorLength;

    // File contents
    size += tempFile.length() + fieldSeparatorLength;

    // Because the archive is deleted here, each validation of a compressed job builds it again
    // from scratch.
    tempFile.delete();

    logMessage(unscramble("") + size);

    return size;
  }

  /**
   * For each file in list order, adds the same header pieces a part carries: boundary and
   * separators, the numbered label, the encoded file name, the content type, an optional
   * modification-time line and a blank line, then the file's length plus a trailing separator. A
   * file that vanished since addFile measures 0 bytes and still gets its headers counted.
   */
  private long estimatePlainSize(int postFileSeparatorLength, int boundaryLength, int boundarySeparatorLength, int fieldSeparatorLength, int fileSeparatorLength) {

    long size = 0;
    Enumeration files = getFiles().elements();
    File f;

    if (!jre16){
      PrivilegeManager.enablePrivilege(unscramble(""));
    }

    int fileIndex = 1;

    while (files.hasMoreElements()) {
      f = (File)files.nextElement();

      //
      // Per-file headers
      //
      size += postFileSeparatorLength + boundaryLength + fieldSeparatorLength + fileSeparatorLength;

      // Part numbers start at 1, so files 1 to 9 add one digit to the label and file 10 onward add
      // two.
      size += unscramble("").length() + String.valueOf(fileIndex).length() + unscramble("").length();

      // get length of encoded filename
      try {
        size += f.toString().getBytes(jre16 ? unscramble("") : unscramble("")).length + 1 + fieldSeparatorLength + boundarySeparatorLength;
      } catch (UnsupportedEncodingException uee) {
        logMessage(unscramble(""));
      }

      // Content-type
      size += getMimeType(f.toString()).length() + fieldSeparatorLength;

      // Modification time (if present)
      if (isIncludeModTime()) {
        // The shared formatter formats the actual timestamp so that its exact length is counted.
        size += getModTimeLabel().length() + dateFormat.format(new Date(f.lastModified())).length() + fieldSeparatorLength;
      }

      size += fieldSeparatorLength;

      // File contents
      size += f.length() + fieldSeparatorLength;

      fileIndex++;
    }

    return size;
  }

  /**
   * Does the same per-part arithmetic as estimatePlainSize for one path, always numbered 1. A
   * missing path is not rejected: File.length() and lastModified() return 0, so only headers are
   * counted.
   */
  private long estimateFileSize(String path, int postFileSeparatorLength, int boundaryLength, int boundarySeparatorLength, int fieldSeparatorLength, int fileSeparatorLength) {

    long size = 0;

    if (!jre16){
      PrivilegeManager.enablePrivilege(unscramble(""));
    }

    int fileIndex = 1;

    //
    // Per-file headers
    //

    size += postFileSeparatorLength + boundaryLength + fieldSeparatorLength + fileSeparatorLength;

    size += unscramble("").length() + String.valueOf(fileIndex).length() + unscramble("").length();

    // get length of encoded filename

    File f = new File(path);

    try {
      size += f.toString().getBytes(jre16 ? unscramble("") : unscramble("")).length + 1 + fieldSeparatorLength + boundarySeparatorLength;
    } catch (UnsupportedEncodingException uee) {
      logMessage(unscramble(""));
    }

    // Content-type
    size += getMimeType(f.toString()).length() + fieldSeparatorLength;

    // Modification time (if present)
    if (isIncludeModTime()) {
      size += getModTimeLabel().length() + dateFormat.format(new Date(f.lastModified())).length() + fieldSeparatorLength;
    }

    size += fieldSeparatorLength;

    // File contents
    size += f.length() + fieldSeparatorLength;

    return size;
  }

  /**
   * For each flattened pair, adds boundary and separators, the name and value in encoded bytes,
   * one byte plus two separators after the name and one separator after the value. With a 40-char
   * boundary and every separator 2 chars long, ("a","xy") in a single-byte charset adds 2+40+2+2 +
   * 1+1+4 + 2+2 = 56. Because the sum is one expression, an UnsupportedEncodingException drops
   * that pair's whole contribution.
   */
  private long estimateFieldsSize(int postFileSeparatorLength, int boundaryLength, int boundarySeparatorLength, int fieldSeparatorLength, int fileSeparatorLength) {

    //fields
    Enumeration fields = flattenFields().elements();
    String[] nextField;
    long size = 0;

    while (fields.hasMoreElements()) {
      nextField = (String[])fields.nextElement();
      try {
        size += postFileSeparatorLength + boundaryLength + fieldSeparatorLength + fileSeparatorLength
            + nextField[0].getBytes(jre16 ? unscramble("") : unscramble("")).length + 1 + 2 * fieldSeparatorLength
            + nextField[1].getBytes(jre16 ? unscramble("") : unscramble("")).length + fieldSeparatorLength;
      } catch (UnsupportedEncodingException uee) {
        logMessage(unscramble(""));
      }
    }

    return size;
  }

  /**
   * Sizes a request that holds the form fields, one file at path and the closing terms;
   * estimateSizeOf reaches it from outside.
   */
  private long estimateSize(String path) {

    long estimatedSize = 0;
    int boundaryLength = getBoundary().length();
    int postFileSeparatorLength = unscramble("").length();
    int boundarySeparatorLength = unscramble("").length();
    int fieldSeparatorLength = unscramble("").length();
    int fileSeparatorLength = unscramble("").length();

    estimatedSize += estimateFieldsSize(boundaryLength, postFileSeparatorLength, boundarySeparatorLength, fieldSeparatorLength, fileSeparatorLength);
    estimatedSize += estimateFileSize(path, boundaryLength, postFileSeparatorLength, boundarySeparatorLength, fieldSeparatorLength, fileSeparatorLength);

    // The closing terms are two file separators, the boundary and one field separator, the same as
    // in estimateTotalSize.
    estimatedSize += 2 * fileSeparatorLength + boundaryLength + fieldSeparatorLength;

    return estimatedSize;
  }

  /**
   * validate stores this result in requestLength. With compression on, each call writes and
   * deletes a temp archive, so it reads every file in full.
   */
  private long estimateTotalSize() {

    long estimatedSize = 0;
    int boundaryLength = getBoundary().length();
    int postFileSeparatorLength = unscramble("").length();
    int boundarySeparatorLength = unscramble("").length();
    int fieldSeparatorLength = unscramble("").length();
    int fileSeparatorLength = unscramble("").length();

    //fields
    estimatedSize += estimateFieldsSize(boundaryLength, postFileSeparatorLength, boundarySeparatorLength, fieldSeparatorLength, fileSeparatorLength);

    //files
    if (compressed) {
      estimatedSize += estimateZipSize(boundaryLength, postFileSeparatorLength, boundarySeparatorLength, fieldSeparatorLength, fileSeparatorLength);
    } else {
      estimatedSize += estimatePlainSize(boundaryLength, postFileSeparatorLength, boundarySeparatorLength, fieldSeparatorLength, fileSeparatorLength);
    }

    //all done
    estimatedSize += 2 * fileSeparatorLength + boundaryLength + fieldSeparatorLength;

    return estimatedSize;
  }

    /**
     * Turns each '+' into a space and each '%' followed by two hex digits into the char with that
     * code. A '%' without two valid hex digits is kept as it is, and scanning goes on with the
     * next char. Example: "a+b%41%zz" becomes "a bA%zz". The output is never longer than the
     * input, so a char array of s.length() always fits.
     */
    private String urlDecode(String s) {

      if (s == null) {
        return null;
      }

      char[] c = new char[s.length()];
      int pos = 0;

      for (int i=0; i < s.length(); i++) {
        char a = s.charAt(i);

        if (a == '+') {
          c[pos++] = ' ';
        } else if (a == '%') {
          try {
            String hexChar = s.substring(i + 1, i + 3);
            c[pos++] = (char)Integer.parseInt(hexChar, 0x10);
            i += 2;
          } catch (NumberFormatException | IndexOutOfBoundsException nfe) {
            c[pos++] = a;
          }
        } else {
          c[pos++] = a;
        }
      }

      return String.valueOf(c, 0, pos);
    }

    /**
     * Uses the text after the last dot, lowercased. "Report.PDF" looks up "pdf" and
     * "archive.tar.gz" looks up "gz". A null name, a name with no dot or an unlisted extension
     * gets the default type. A dot in a directory counts as well, so "v1.2/readme" looks up
     * "2/readme".
     */
    public static String getMimeType(String fileName) {

      int entryPos = -1;

      if (fileName != null) {
        entryPos = fileName.lastIndexOf('.');
        if (entryPos != -1) {
          String extension = (fileName.substring(entryPos + 1)).toLowerCase();
          String mimeType = (String)mimeTypes.get(extension);
          if (mimeType == null) {
            return getDefaultMimeType();
          } else {
            return mimeType;
          }
        } else {
          return getDefaultMimeType();
        }
      } else {
        return getDefaultMimeType();
      }
    }

    /**
     * Flattens the form fields into name/value pairs.
     */
    protected Vector flattenFields() {
      // Names come out in Hashtable enumeration order, which is not specified, but values under
      // one name keep their insertion order. Each pair is a new String[2] holding name, then
      // value.
      Enumeration fieldNames = formFields.keys();
      String fieldName;
      Vector ff = new Vector();

      while (fieldNames.hasMoreElements()) {
        fieldName = (String)fieldNames.nextElement();
        Enumeration values = ((Vector )formFields.get(fieldName)).elements();
        while (values.hasMoreElements()) {
          String[] curEntry = new String[2];
          curEntry[0] = fieldName;
          curEntry[1] = (String)values.nextElement();
          ff.addElement(curEntry);
        }
      }
      return ff;
    }

    /**
     * Builds four groups of chars picked from seed by index and joins them with separator
     * literals. Each group's length is rGen.nextInt(10)+1 raised to at least 5, so any draw that
     * gives 4 or less becomes 5. Every call makes a new BoundedRandom.
     */
    private static String generateBoundary() {

      BoundedRandom rGen = new BoundedRandom();

      String[] seed = {
        "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""
      };

      int length0 = rGen.nextInt(10) + 1;
      length0 = length0 < 5 ? 5 : length0;

      int length1 = rGen.nextInt(10) + 1;
      length1 = length1 < 5 ? 5 : length1;

      int length2 = rGen.nextInt(10) + 1;
      length2 = length2 < 5 ? 5 : length2;

      int length3 = rGen.nextInt(10) + 1;
      length3 = length3 < 5 ? 5 : length3;

      int nextDigit;
      StringBuffer bSeed = new StringBuffer();

      for (int i = 0; i < length0; i++) {
        nextDigit = rGen.nextInt(15);
        bSeed.append(seed[nextDigit]);
      }

      bSeed.append("");

      for (int j = 0; j < length1; j++) {
        nextDigit = rGen.nextInt(15);
        bSeed.append(seed[nextDigit]);
      }

      bSeed.append("");

      for (int k = 0; k < length2; k++) {
        nextDigit = rGen.nextInt(15);
        bSeed.append(seed[nextDigit]);
      }

      bSeed.append("");

      for (int l = 0; l < length3; l++) {
        nextDigit = rGen.nextInt(15);
        bSeed.append(seed[nextDigit]);
      }

      return bSeed.toString();
    }

    protected String  getBoundary() {
      return boundary;
    }

    public static String getDefaultMimeType() {
      return defaultMimeType;
    }

    public Vector getFiles() {
      return files;
    }

    public boolean isIncludeModTime() {
      return includeModTime;
    }

    /**
     * The plain and single-file estimates add this label's length once per file when modification
     * times are included.
     */
    protected String getModTimeLabel() {
      return unscramble("");
    }

    public int getMaxFiles() {
      return maxFiles;
    }

    public long getMaxFileSize() {
      return maxFileSize;
    }

    public long getMaxTotalSize() {
      return maxTotalSize;
    }

    public int getMinFiles() {
      return minFiles;
    }

    /**
     * Stays zero until validate succeeds for the current job.
     */
    public long getRequestLength() {
      return requestLength;
    }

    public int getFileCount() {
      return getFiles().size();
    }

    public URL getUrl() {
      return url;
    }

    /**
     * Hashtable.put replaces an earlier value for the same key, so if a key appears twice, the
     * later pair is what getMimeType returns. Lookups lowercase the extension, so only lowercase
     * keys can match.
     */
    private static void initMimeTypes() {
      mimeTypes = new Hashtable();
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put("", unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));
      mimeTypes.put(unscramble(""), unscramble(""));

      // Returned for every name whose extension is missing from the table.
      defaultMimeType = unscramble("");
    }

    /**
     * The checks run in a fixed order and stop at the first failure: URL presence, validateUrl,
     * file count, per-file size, then the total. The checks made in this method set statusMessage,
     * which processNext shows in a dialog. requestLength changes only when every check passes.
     */
    private boolean validate() {

    if (getUrl() == null) {

      statusMessage = ImageCache.getInstance(logId).getString(unscramble(""));

      return false;
    }

    if (!validateUrl())  {
      return false;
    }


    if (!checkFileCount())  {
      return false;
    }

    if (!checkFileSizes())  {
      return false;
    }

    // The total comes last, after the cheaper checks, because with compression it writes a whole
    // archive.
    long totalSize = estimateTotalSize();

    // -1 turns the limit off. The comparison is strict, so a request exactly at the limit passes.
    if (getMaxTotalSize() != -1 &&
        getMaxTotalSize() < totalSize) {

      statusMessage = ImageCache.getInstance(logId).getString(unscramble(""));

      return false;
    }
    requestLength = totalSize;

    return true;
  }

  /**
   * Accepts any protocol the superclass accepts, plus one more, matched by exact, case-sensitive
   * equality with the URL's protocol.
   */
  protected boolean hasSupportedProtocol() {

    if (super.hasSupportedProtocol()) {

      return true;
    }

    if (getUrl() == null || !(getUrl().getProtocol().equals(unscramble("")))) {

      return false;
    }

    return true;
  }

  /**
   * Clears only the job contents. The URL, limits, compression flag, archive name, singlePass,
   * response data and the notice flag carry over to the next job.
   */
  public void reset() {

    formFields = new Hashtable();
    files =  new Vector();
    paths = null;
    objectName = null;
    jsObject = null;
    requestLength = 0L;

    super.reset();
  }

  /**
   * This setter does not check isIdle, unlike the limit setters.
   */
  public void setPaths(String[] f) {

    paths = f;
  }

  /**
   * Ignored with a log line unless idle. When set, it takes precedence over jsObject in
   * loadFromJsObject.
   */
  public void setObjectName(String objName) {

    if (isIdle()) {

      objectName = objName;
      logMessage(unscramble("") + objectName + unscramble(""));
    } else {

      logMessage(unscramble(""));
    }
  }

    public void setJsObject(Object jso) {

      if (isIdle()) {

        jsObject = jso;
      } else {

        logMessage(unscramble(""));
      }
    }

    public void setIncludeModTime(boolean t) {

      includeModTime = t;
    }

    /**
     * Read at the next estimate. Unlike the limit setters, it is accepted even while a transfer
     * runs.
     */
    public void setCompressed(boolean compressed) {

      this.compressed = compressed;
    }

    public void setArchiveName(String archiveName) {

      this.archiveName = archiveName;
    }

    /**
     * While busy the call is dropped without a log line. When idle, -1 clears the limit and values
     * below -1 are logged and ignored. After setMaxFiles(3), a job with 4 files fails
     * checkFileCount.
     */
    public void setMaxFiles(int m) {

      if (isIdle()) {

        if (m < -1) {
          logMessage(unscramble(""));
        } else {

          maxFiles = m;
        }
      }
    }

    /**
     * Same rules as setMaxFiles. checkFileSizes compares each file's length against this value.
     */
    public void setMaxFileSize(long m) {

      if (isIdle()) {

        if (m < -1) {
          logMessage(unscramble(""));
        } else {

          maxFileSize = m;
        }
      }
    }

    /**
     * Same rules. validate compares this against the estimated request length.
     */
    public void setMaxTotalSize(long m) {

      if (isIdle()) {

        if (m < -1) {
          logMessage(unscramble(""));
        } else {

          maxTotalSize = m;
        }
      }
    }

    /**
     * Same rules. -1 and 0 both impose no minimum, since a file count is never below zero.
     */
    public void setMinFiles(int m) {

      if (isIdle()) {

        if (m < -1) {
          logMessage(unscramble(""));
        } else {

          minFiles = m;
        }
      }
    }

    /**
     * Returns true only when the job is idle and u is not null. A URL set here stops
     * loadFromJsObject and loadJsVariable from taking the action address from the page.
     */
    public boolean setUrl(URL u) {

      if (isIdle()) {

        if (u != null) {

          url = u;
          logMessage(unscramble("") + url.toString());

          return true;
        } else {

          logMessage(unscramble(""));
          return false;
        }
      } else {

        logMessage(unscramble(""));
        return false;
      }
    }

  /**
   * Files from paths are added first, then form fields from the page, so validate sees both. On
   * failure it fails the task with no message, shows statusMessage in a dialog and resets, so a
   * retry needs setPaths again. When the transfer block runs, finally always closes the sender.
   */
  protected void processNext() {

    if (!jre16) {
      PrivilegeManager.enablePrivilege(unscramble(""));
    }

    if (awaitReady()) {
      addPaths();
      if (getScriptObject()==null) {
        logMessage(unscramble(""));
      } else {
        loadFromJsObject();
        loadScriptHeaders();
      }

      if (!validate()) {
        fail(null);
        MessageDialog.showMessage(ImageCache.getInstance(logId).getString(unscramble("")), statusMessage, logId);
        reset();
        return;
      }

      // Shown once per instance, because reset never clears notified.
      if (!notified && ImageCache.getInstance(logId).isEvaluation()) {
        MessageDialog.showMessage(unscramble(""), unscramble(""), logId);
        notified = true;
      }

      // URL transfer is switched on only when a system property starts with one of two prefixes
      // and hasSupportedProtocol agrees; otherwise isURLTransfer keeps its current value.
      if (System.getProperty(unscramble("")).startsWith(unscramble("")) || System.getProperty(unscramble("")).startsWith(unscramble(""))) {
        if (hasSupportedProtocol()) {
          setURLTransfer(true);
        }
      }

      FileSender sender = null;

      // ConnectionSender handles URL transfers and SocketSender everything else. Both receive this
      // job and a null second argument.
      if (isURLTransfer()) {

        sender = new ConnectionSender(this, null);
      } else {

        sender = new SocketSender(this, null);
      }

      if (isReady()) {
        try {

          if (!jre16) {
            PrivilegeManager.enablePrivilege(unscramble(""));
          }

          // isReady is checked before each stage, so the remaining stages are skipped once it
          // reports false.
          if (isSinglePass()) {

            if (isReady()) {

              sender.transferAll();
            }
          } else {

            sender.prepare();

            if (isReady()) {

              sender.sendHeaders();

              if (isReady()) {

                sender.transferAll();
              }
            }
          }
        } catch (Exception e) {

          // An exception from any stage fails the task with a prefix plus its localized message,
          // or a fallback literal when that message is null.
          fail(unscramble("") + (e.getLocalizedMessage() != null ? e.getLocalizedMessage() : unscramble("")));
        } finally {

          sender.closeStream();

          sender = null;
        }
      }
    }
  }

  /**
   * Every path goes through addFile, so bad entries are logged and skipped instead of stopping the
   * job. paths must not be null here.
   */
  private void addPaths() {

    for (int i = 0; i < paths.length; i++) {
      this.addFile(new File(paths[i]));
    }
  }

  /**
   * Reads the form from a page object, found as a member of a top-level script object, named by
   * objectName or else by jsObject.toString(). If that member is missing it falls back to
   * loadJsVariable, which evaluates expressions instead. The URL is read from the page only when
   * none was set, first as an absolute URL and then relative to documentBase. Returns false when
   * no name is known, the URL cannot be formed, or the entry list or its length is missing.
   */
  private boolean loadFromJsObject() {

    try {

      if (!jre16) {
        PrivilegeManager.enablePrivilege(unscramble(""));
      }

      JSObject topScriptable = (JSObject)getScriptObject().getMember(unscramble(""));
      if (topScriptable!=null ) {
        logMessage(unscramble(""));
     }
      String jsObjectName = null;

      if (objectName != null) {

        jsObjectName = objectName;
      } else if (jsObject != null) {

        jsObjectName = jsObject.toString();
      } else {

        return false;
      }

      JSObject jsUpload = (JSObject)topScriptable.getMember((jsObjectName));

      if (jsUpload == null) {
        logMessage(unscramble(""));
        return loadJsVariable(jsObjectName);
      }

      if (getUrl() == null) {

        String action = (String)jsUpload.getMember(unscramble(""));
        if (action == null || action.equals(unscramble(""))) {

          return false;
        } else {

          try {

            url = new URL (action);
          } catch (MalformedURLException mfe) {

            try {

              url = new URL(documentBase, action);
            } catch (MalformedURLException mfe2) {

              return false;
            }
          }
        }
      }

      // This local files hides the field of the same name; getFiles() still returns the Vector of
      // File objects.
      JSObject files =  (JSObject)jsUpload.getMember(unscramble(""));

      if (files == null) {
        logMessage(unscramble(""));

        return false;
      }

      Object filesCount = files.getMember(unscramble(""));

      if (filesCount == null) {
        logMessage(unscramble(""));

        return false;
      }

      int jsFilesLength = 0;
      // The length may arrive as an Integer, a Double or a String, matched by class name. Any
      // other type is logged and the length stays 0, so no entries are read.
      String type = filesCount.getClass().getName();

      if (type.equalsIgnoreCase(unscramble(""))) {

        jsFilesLength = ((Integer)filesCount).intValue();
      } else if (type.equalsIgnoreCase(unscramble(""))) {

        jsFilesLength = ((Double)filesCount).intValue();
      } else if (type.equalsIgnoreCase(unscramble(""))) {

        jsFilesLength = Integer.parseInt((String)filesCount);
      } else {

        logMessage(unscramble("") + type);
      }

    // Type names grouped by how readJsMember handles them: the first list reads a checked flag and
    // then a value, the second a plain value, and the third a list of entries, each with its own
    // flag and value.
    Vector booleans = new Vector();
    booleans.addElement(unscramble(""));
    booleans.addElement(unscramble(""));

    Vector strings = new Vector();
    strings.addElement(unscramble(""));
    strings.addElement(unscramble(""));
    strings.addElement(unscramble(""));
    strings.addElement(unscramble(""));
    strings.addElement(unscramble(""));
    strings.addElement(unscramble(""));
    strings.addElement(unscramble(""));

    Vector arrays = new Vector();
    arrays.addElement(unscramble(""));
    arrays.addElement(unscramble(""));

    JSObject jsFile = null;

      for (int i = 0; i < jsFilesLength; i++) {

        try {

        try {

        // Each entry is tried by named member first, then by indexed slot, and finally by
        // evaluating an expression when both give null.
        jsFile =  (JSObject)files.getMember(String.valueOf(i));

        if (jsFile == null) {

          jsFile =  (JSObject)files.getSlot(i);
        }


        if (jsFile == null) {

          readJsValue(jsObjectName + unscramble("") + i + "", booleans, strings, arrays);

          continue;
        }

        readJsMember(jsFile, booleans, strings, arrays);
        } catch (Exception e2) {

          // Fall back to evaluating the entry by expression
          if ((e2 instanceof java.lang.NullPointerException)) {

            readJsValue(jsObjectName + unscramble("") + i + "", booleans, strings, arrays);
          }

          // Every caught exception is logged and the loop moves on to the next entry; only the
          // NullPointerException case also retries by expression.
          logException(unscramble(""), e2);
          e2.printStackTrace();
        }
        } catch (Exception e) {

          logException(unscramble(""), e);

          return false;
        }

      }

  } catch (Exception e) {

    logException(unscramble(""), e);

      return false;
    }

    return true;

  }

  /**
   * Does the same job as loadFromJsObject, but every value comes from eval of an expression built
   * around variable. Each entry goes to readJsValue by index. Its result is not checked, so a bad
   * entry does not stop the rest, and the method returns true once the loop ends.
   */
  private boolean loadJsVariable(String variable) {

    JSObject instance = (JSObject)getScriptObject().eval(unscramble("") + variable);
    if (instance==null) {
      logMessage(unscramble("") + variable);

      return false;

    }

    if (getUrl() == null) {

      String action = (String)getScriptObject().eval(unscramble("") + variable + unscramble(""));
      if (action == null || action.equals(unscramble(""))) {

        return false;
      } else {

        try {

          url = new URL (action);
        } catch (MalformedURLException mfe) {

          try {

            url = new URL(documentBase, action);
          } catch (MalformedURLException mfe2) {

            return false;
          }
        }
      }
    }

    JSObject files = (JSObject)getScriptObject().eval(unscramble("") + variable + unscramble(""));
    if (files != null ) {
       logMessage(unscramble(""));
    }
    // The expression must evaluate to a Number; intValue drops any fraction.
    int jsFilesLength = ((Number)getScriptObject().eval(unscramble("") + variable + unscramble(""))).intValue();

  Vector booleans = new Vector();
  booleans.addElement(unscramble(""));
  booleans.addElement(unscramble(""));

  Vector strings = new Vector();
  strings.addElement(unscramble(""));
  strings.addElement(unscramble(""));
  strings.addElement(unscramble(""));
  strings.addElement(unscramble(""));
  strings.addElement(unscramble(""));
  strings.addElement(unscramble(""));
  strings.addElement(unscramble(""));

  Vector arrays = new Vector();
  arrays.addElement(unscramble(""));
  arrays.addElement(unscramble(""));

  for (int i = 0; i < jsFilesLength; i++) {

    readJsValue(unscramble("") + variable + unscramble("") + i + "", booleans, strings, arrays);
  }
    return true;
  }

  /**
   * Skips entries with no name and logs and skips one type literal. For the list kind, each
   * checked entry adds a value, taken from a second member when the first is null. For the flag
   * kind, the value is added only when checked; for the plain kind, it is always added. Values are
   * URL-decoded when finishRequested is set. A type in none of the lists adds nothing.
   */
  private void readJsMember(JSObject jsFile, Vector booleans, Vector strings, Vector arrays) {

      String fieldName = (String)jsFile.getMember(unscramble(""));

      if (fieldName == null || fieldName.length() == 0) {
        return;
      }

      String type = (String)jsFile.getMember(unscramble(""));

      if (type.equals(unscramble(""))) {
        logMessage(unscramble(""));
        return;
      }

    if (arrays.contains(type)) {

      JSObject valuesArray =  (JSObject)jsFile.getMember(unscramble(""));

      Object entryLengthObject = valuesArray.getMember(unscramble(""));
      if (entryLengthObject == null) {
        logMessage(unscramble("") + fieldName);

        return;
      }
      int entryLength = 0;
      String valueType = entryLengthObject.getClass().getName();

      if (valueType.equalsIgnoreCase(unscramble(""))) {

        entryLength = ((Integer)entryLengthObject).intValue();
      } else if (valueType.equalsIgnoreCase(unscramble(""))) {

        entryLength = ((Double)entryLengthObject).intValue();
      } else if (valueType.equalsIgnoreCase(unscramble(""))) {

        entryLength = Integer.parseInt((String)entryLengthObject);
      } else {

        logMessage(unscramble("") + valueType);
      }

      for (int j = 0; j < entryLength; j++) {

        JSObject singleEntryObject = (JSObject)valuesArray.getMember(String.valueOf(j));
        if (singleEntryObject == null) {
          singleEntryObject = (JSObject)valuesArray.getSlot(j);
        }

        // The flag may be a Boolean or a String. A String counts as checked only when it equals
        // "true" ignoring case, as Boolean.valueOf does. Any other type is logged and treated as
        // unchecked.
        String booleanObjectType = singleEntryObject.getMember(unscramble("")).getClass().getName();

        boolean checked = false;

        if (booleanObjectType.equalsIgnoreCase(unscramble(""))) {

          checked = ((Boolean)singleEntryObject.getMember(unscramble(""))).booleanValue();
        } else if (booleanObjectType.equalsIgnoreCase(unscramble(""))) {

          checked = Boolean.valueOf((String)singleEntryObject.getMember(unscramble(""))).booleanValue();
        } else {

          logMessage(unscramble("") + booleanObjectType);
        }

        if (checked) {

          String value = (String)singleEntryObject.getMember(unscramble(""));
          if (value == null) {
            value = (String)singleEntryObject.getMember(unscramble(""));

          }
          if (finishRequested) {
            value = urlDecode(value);
          }
          addFormField(fieldName, value);
        }
      }
      return;
    }
      if (booleans.contains(type)) {

        String booleanObjectType = jsFile.getMember(unscramble("")).getClass().getName();

        boolean checked = false;
        if (booleanObjectType.equalsIgnoreCase(unscramble(""))) {

          checked = ((Boolean)jsFile.getMember(unscramble(""))).booleanValue();
        } else if (booleanObjectType.equalsIgnoreCase(unscramble(""))) {

          checked = Boolean.valueOf((String)jsFile.getMember(unscramble(""))).booleanValue();
        } else {

          logMessage(unscramble("") + booleanObjectType);
        }
        if (checked) {

          String value = (String)jsFile.getMember(unscramble(""));

          if (finishRequested) {

            value = urlDecode(value);
          }

          addFormField(fieldName, value);
        }
      return;
    }
      if (strings.contains(type)) {

        String value = (String)jsFile.getMember(unscramble(""));

        if (finishRequested) {

          value = urlDecode(value);
        }

        addFormField(fieldName, value);
      }

    return;
  }

  /**
   * Mirrors readJsMember using eval, appending member suffixes to fileString. Returns false for an
   * empty name, the excluded type or any exception, which is logged. Returns true otherwise, even
   * when the type matched no list and nothing was added.
   */
  private boolean readJsValue(String fileString, Vector booleans, Vector strings, Vector arrays) {

    try {

      String fieldName = (String)getScriptObject().eval(fileString + unscramble(""));
      if (fieldName == null || fieldName.length()==0) {
        return false;
      }
      String type = (String)getScriptObject().eval(fileString + unscramble(""));

      if (type.equals(unscramble(""))) {

        logMessage(unscramble(""));
        return false;
      }

    if (arrays.contains(type)) {

      int entryLength = ((Number)getScriptObject().eval(fileString + unscramble(""))).intValue();

      for (int j = 0; j < entryLength; j++) {

        if (((Boolean)getScriptObject().eval(fileString + unscramble("") + j + unscramble(""))).booleanValue()) {

          String value =(String)getScriptObject().eval(fileString + unscramble("") + j + unscramble(""));

          if (value == null) {
            value =(String)getScriptObject().eval(fileString + unscramble("") + j + unscramble(""));

          }
          
          if (finishRequested) {
            value = urlDecode(value);
          }
          
          addFormField(fieldName, value);
        }
      }
      return true;
    }
      if (booleans.contains(type)) {

        if (((Boolean)getScriptObject().eval(fileString + unscramble(""))).booleanValue()) {

          String value = (String)getScriptObject().eval(fileString + unscramble(""));

          if (finishRequested) {

            value = urlDecode(value);
          }

          addFormField(fieldName, value);
        }
      return true;
    }
      if (strings.contains(type)) {

        String value = (String)getScriptObject().eval(fileString + unscramble(""));

        if (finishRequested) {

          value = urlDecode(value);
        }

        addFormField(fieldName, value);
      }

    return true;
  } catch (Exception e) {

    logException(unscramble(""), e);
    e.printStackTrace();

    return false;
  }
}

  /**
   * -1 skips the check. The comparison is strict, so with a limit of 1000 a 1000-byte file passes
   * and a 1001-byte file fails; the first file over the limit ends the scan.
   */
  private boolean checkFileSizes() {

    long maxFileSize = getMaxFileSize();

    if (maxFileSize == -1) { return true; }

    if (!jre16) {
      PrivilegeManager.enablePrivilege(unscramble(""));
    }

    File f;
    Enumeration e = getFiles().elements();

    while (e.hasMoreElements()) {

      f = (File)e.nextElement();

      if (f != null && f.length() > maxFileSize) {

        statusMessage = ImageCache.getInstance(logId).getString(unscramble(""));

        return false;
      }
    }

    return true;
  }

  /**
   * With minFiles at -1 the lower test can never fail, and with maxFiles at -1 the upper test is
   * skipped. With min 2 and max 5, 1 or 6 files are rejected and 2 to 5 are accepted. Both
   * failures set the same message.
   */
  private boolean checkFileCount() {
    if (getFiles().size() < getMinFiles() ||
        (getMaxFiles() != -1 && getFiles().size() > getMaxFiles())) {
      statusMessage = ImageCache.getInstance(logId).getString(unscramble(""));
      return false;
    }
    return true;
  }

  public boolean isSinglePass() {
    return singlePass;
  }

  public void setSinglePass(boolean singlePass) {
    this.singlePass = singlePass;
  }

  // The server's reply, as the senders read it
  void setResponseText(String text) {
    responseText = text;
  }

  /**
   * Returns the field itself, so whatever a caller adds lands directly in this job's list.
   */
  Vector getResponseHeaders() {
    return responseHeaders;
  }

  // Accessors used by the transport classes
  static String getArchiveName(UploadJob upload) {
    return upload.archiveName;
  }

  static SimpleDateFormat getDateFormat() {
    return dateFormat;
  }
  
  static boolean isCompressed(UploadJob upload) {
    return upload.compressed;
  }

  static long estimateSizeOf(UploadJob upload, String s) {
    return upload.estimateSize(s);
  }

  // Reverses the XOR scrambling applied to the string constants
  private static String unscramble(String s) {
    // Each char is XORed with a key chosen by its position mod 5 from five constants, so positions
    // 0, 5 and 10 share one key and position 7 uses key 4. Running the output through again
    // restores the input, since XOR with the same key undoes itself.
    char[] chars = s.toCharArray();
    int length = chars.length;
    for (int i = 0; i < length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 29;
          break;
        case 1:
          key = 20;
          break;
        case 2:
          key = 4;
          break;
        case 3:
          key = 85;
          break;
        default:
          key = 126;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars);
  }

}
