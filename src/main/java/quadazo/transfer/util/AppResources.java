/*
 * Holds the per-job user-interface resources: display strings, image file names and loaded images,
 * plus the applet the job runs in and a license flag. Instances live in a static registry keyed by
 * job id; getInstance creates one on first use and releaseInstance drops it. The string table
 * starts from built-in English defaults, which a language_<code>.properties file fetched from the
 * applet's code base can override. getImage maps a key to a file name through that table, loads
 * the image from the classpath or the code base, waits for it and caches it. verifyLicense must
 * run before the first string or image lookup, because the language step reads an applet parameter
 * and needs the applet it stores.
 */
package quadazo.transfer.util;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

public final class AppResources
{
    /**
     * Static registry from job id to instance, shared by every job in the JVM; entries stay until
     * releaseInstance removes them.
     */
    private static Hashtable instances = new Hashtable();

    /**
     * Key to display text or image file name; built on the first getStringTable call.
     */
    private Hashtable strings;
    /**
     * Turns log and logError output on or off for this instance only.
     */
    private boolean debug = false;
    /**
     * Key to loaded Image; getImage adds an entry only when loading returned a non-null image.
     */
    private Hashtable images;
    // true until verifyLicense reads a key with a valid checksum
    private boolean licensed = true;
    /**
     * Set by verifyLicense and cleared by releaseInstance; gives the code base for image and
     * language fallbacks and the Language parameter.
     */
    private java.applet.Applet applet = null;



    /**
     * Private so that instances come only from getInstance and stay one per job id.
     */
    private AppResources()
    {
    }

    /**
     * Copies each argument into the caller's constraints object and registers it with the layout
     * before adding, so one constraints object can be reused for many components. The int weights
     * widen to double. The argument order differs from GridPanel.addComponent: weightx comes
     * before insets, and fill comes after anchor.
     */
    public static void addToGrid(java.awt.Container container,
                                 java.awt.Component component,
                                 int gridx,
                                 int gridy,
                                 int gridwidth,
                                 int gridheight,
                                 int weightx,
                                 Insets insets,
                                 int anchor,
                                 int fill,
                                 int weighty,
                                 GridBagLayout layout,
                                 GridBagConstraints constraints)
    {
        constraints.gridx = gridx;
        constraints.gridy = gridy;
        constraints.gridwidth = gridwidth;
        constraints.gridheight = gridheight;
        constraints.fill = fill;
        constraints.insets = insets;
        constraints.anchor = anchor;
        constraints.weightx = weightx;
        constraints.weighty = weighty;

        // GridBagLayout keeps its own copy of the constraints, so later changes to the shared
        // object don't affect components that are already placed.
        layout.setConstraints(component, constraints);
        container.add(component);
    }

    /**
     * Checks the cache, then looks up the file name for the key, loads it and waits for it. For
     * example, "General.OkImage" resolves to "okay.gif". Returns null when the key is not in the
     * table or when loading gave no image.
     */
    public final Image getImage(String key, Component component)
    {
        // A hit returns the same Image object as the earlier call, without touching the string
        // table.
        Image img = (Image) (getImageCache().get(key));
        if (img != null)
            return img;

        // Null when the key is in neither the defaults nor the language file.
        String strImagePath = (String) (getStringTable().get(key));
        if (strImagePath == null)
            return null;

        img = readImage(strImagePath, component);
        img = waitForImage(img, component);
        // A null result is not cached, so a later call tries to load the image again.
        if (img == null)
            return null;
        else
            getImageCache().put(key, img);
        return img;
    }

    /**
     * Tries the classpath first and falls back to the applet's code base. Any exception is logged
     * and the method returns whatever image it had at that point, possibly null.
     */
    private Image readImage(String filename, Component component)
    {
        Image img = null;
        log("Trying to load image: " + filename);
        try
        {
            // A relative name resolves against the package of the component's class; the call
            // returns null rather than throwing when the resource is absent.
            InputStream is = component.getClass().getResourceAsStream(filename);
            if( is != null )
            {
                byte[] bytes = is.readAllBytes();
                is.close();
                // Decodes the whole byte array through the default AWT toolkit.
                img = Toolkit.getDefaultToolkit().createImage(bytes);
            }

            // The code base is used only when the classpath gave nothing and an applet has been
            // set.
            if (img == null && applet != null)
            {
                // Turns Windows-style separators into URL separators, so "img\\okay.gif" becomes
                // "img/okay.gif".
                filename = filename.replace( '\\', '/' );
                URL imgURL = new URL(applet.getCodeBase(), filename);                 
                // The applet context returns an Image whose pixels load in the background, which
                // is why callers pass the result through waitForImage.
                img = applet.getAppletContext().getImage(imgURL);
            }
         }
        catch (Exception e)
        {
            // The logged name is the one after separator replacement when the code base path was
            // tried.
            log("Failed loading image " + filename);
        }
        return img;
    }

    private Hashtable getImageCache()
    {
        if (images == null)
            images = new Hashtable();
        return images;
    }

    /**
     * Built once per instance: the defaults first, then the language overlay. Needs the applet to
     * be set already, because loadLanguage calls applet.getParameter outside its try block.
     */
    private Hashtable getStringTable()
    {
        if (strings == null)
        {
            strings = new Hashtable();

            // Keys follow "Area.Name"; the values of keys ending in Image are file names that
            // getImage resolves.
            strings.put("General.OkLabel", "OK");
            strings.put("General.CancelLabel", "Cancel");
            strings.put("General.YesLabel", "Yes");
            strings.put("General.NoLabel", "No");

            strings.put("General.OkImage", "okay.gif");
            strings.put("General.CancelImage", "cancel.gif");
            strings.put("General.YesImage", "okay.gif");
            strings.put("General.NoImage", "cancel.gif");
            strings.put("General.UploadImage", "progr.gif");
            strings.put("General.DownloadImage", "progr.gif");

            strings.put("General.TransferCompleteTitle", "Transfer Complete");
            strings.put("General.TransferCompleteMessage", "Files transferred successfully, but was unable to connect to a final page.");
            strings.put("General.TransferCompleteSuccessMessage", "Files transferred successfully.");

            strings.put("Progress.TransferringTitle", "Transferring...");
            strings.put("Progress.ConnectingTitle", "Connecting...");
            strings.put("Progress.PausedTitle", "Paused...");
            strings.put("Progress.ResponseTitle", "Waiting for Response...");
            strings.put("Progress.CancellingTitle", "Trying to Cancel...");
            strings.put("Progress.UploadTitle", "Upload Progress");
            strings.put("Progress.DownloadTitle", "Download Progress");
            strings.put("Progress.ToLabel", "To: ");
            strings.put("Progress.FromLabel", "From: ");
            strings.put("Progress.FromLabelText", "Not available yet (0 of 0) ");
            strings.put("Progress.ToLabelText", "Not available yet");
            strings.put("Progress.UploadFromLabel", "Uploading: ");
            strings.put("Progress.DownloadFromLabel", "Downloading: ");
            strings.put("Progress.TimeLeftLabel", "Time Left: ");
            strings.put("Progress.TimeLeftLabelText", "Not known yet ");
            strings.put("Progress.TotalTimeLeftLabel", "Total Time Left: ");
            strings.put("Progress.TotalTimeLeftLabelText", "Not known yet ");
            strings.put("Progress.BytesSentLabel", "Bytes Sent: ");
            strings.put("Progress.BytesSentLabelText", "0K sent of 0K (0 K/sec)");
            strings.put("Progress.TotalBytesSentLabel", "Total Bytes Sent: ");
            strings.put("Progress.TotalBytesSentLabelText", "0K sent of 0K (0 K/sec)");
            strings.put("Progress.BytesReceivedLabel", "Bytes Received: ");
            strings.put("Progress.BytesReceivedLabelText", "0K received of 0K");
            strings.put("Progress.TotalBytesReceivedLabel", "Total Bytes Received: ");
            strings.put("Progress.TotalBytesReceivedLabelText", "0K received");
            strings.put("Progress.PauseLabel", "Pause");
            strings.put("Progress.ResumeLabel", "Resume");

            strings.put("Progress.OfText", "of");
            strings.put("Progress.SentText", "sent");
            strings.put("Progress.ReceivedText", "received");

            strings.put("FileView.NameLabel", "Name");
            strings.put("FileView.FilesLabel", "Files");
            strings.put("FileView.SizeLabel", "Size");
            strings.put("FileView.SourceLabel", "Source");
            strings.put("FileView.DestinationLabel", "Destination");
            strings.put("FileView.ModifiedLabel", "Modified");
            strings.put("FileView.FileImage", "File.gif");
            strings.put("FileView.FolderImage", "Directory.gif");

            strings.put("FileChooser.MyComputerLabel", "My Computer");
            strings.put("FileChooser.LookInLabel", "Look in");
            strings.put("FileChooser.AllFilesLabel", "All Files");
            strings.put("FileChooser.FilesOfTypeLabel", "Files of type");
            strings.put("FileChooser.FileNamesLabel", "File name(s)");
            strings.put("FileChooser.UpFolderImage", "UpFolder.gif");
            strings.put("FileChooser.HardDriveImage", "HardDrive.gif");
            strings.put("FileChooser.DetailsViewImage", "DetailsView.gif");
            strings.put("FileChooser.ListViewImage", "ListView.gif");
            strings.put("FileChooser.CreateDirImage", "NewFolder.gif");
            strings.put("FileChooser.BrowseTitle", "Add Files To Transfer");
            strings.put("FileChooser.DownloadBrowseTitle", "Specify New Destination");
            strings.put("FileChooser.CreateDirLabel", "New Directory:");
            

            strings.put("FileList.AddImage", "add.gif");
            strings.put("FileList.RemoveImage", "remove.gif");
            strings.put("FileList.RenameImage", "saveas.gif");
            strings.put("FileList.TransferTitle", "File Transfer List");
            strings.put("FileList.RemoveLabel", "Remove");
            strings.put("FileList.RenameLabel", "Save As...");
            strings.put("FileList.RenameAllLabel", "Save All As...");
            strings.put("FileList.AddLabel", "Add...");
            strings.put("FileList.DownloadLabel", "Download");
            strings.put("FileList.UploadLabel", "Upload");

            strings.put("MessageDialog.InformationImage", "Inform.gif");
            strings.put("MessageDialog.ErrorImage", "error.gif");
            strings.put("MessageDialog.WarningImage", "Warn.gif");
            strings.put("MessageDialog.QuestionImage", "question.gif");
            strings.put("MessageDialog.InvalidDataTitle", "Invalid Data");
            strings.put("MessageDialog.TransferErrorTitle", "Transfer failed");
            strings.put("MessageDialog.PermissionError", "Unable to obtain permissions for a file transfer.");
            strings.put("MessageDialog.UploadURLError", "Invalid Upload URL specified");
            strings.put("MessageDialog.FilesNumError", "The number of selected files exceeds the limit.");
            strings.put("MessageDialog.FilesSizeError", "The size of one of the files exceeds the limit.");
            strings.put("MessageDialog.ProxyConfigError", "Proxy parameteres are not correctly specified");
            strings.put("MessageDialog.TransferSizeError", "Total transfer size exceeds the limit.");
            strings.put("MessageDialog.DownloadTransferInError", "Failed to download current file. \nWould you like to continue?");
            strings.put("MessageDialog.UploadTransferInError", "Failed to upload current file. \nWould you like to continue?");


            // Runs after the defaults so that properties with the same keys replace them and new
            // keys are added; if loading fails, the defaults stay.
            loadLanguage();
        }

        return strings;
    }

    /**
     * Returns the existing instance for the job id or creates one. Integer keys match by value; a
     * null id makes Hashtable throw NullPointerException.
     */
    public static AppResources getInstance(Integer jobId)
    {
        if (instances.get(jobId) == null)
        {
            instances.put(jobId, new AppResources());
        }

        return (AppResources) instances.get(jobId);
    }

    /**
     * Returns null for an unknown key.
     */
    public final String getString(String key)
    {
        return (String) (getStringTable().get(key));
    }

    /**
     * Starts true; verifyLicense sets it to false only when the key's checksums all match.
     */
    public final boolean isLicensed()
    {
        return licensed;
    }

    /**
     * Loads a path directly, bypassing the string table and the cache, so each call loads the file
     * again.
     */
    public final Image loadImage(String filepath, Component component)
    {
        Image img = readImage(filepath, component);
        img = waitForImage(img, component);
        return img;
    }

    /**
     * Reads the "Language" applet parameter and fetches the matching properties file from the code
     * base; for example, Language=de fetches "language_de.properties". Returns false when the
     * parameter is absent or loading fails.
     */
    private boolean loadLanguage()
    {
        String language = applet.getParameter("Language");
        if (language == null)
            return false;

        try
        {
            URL urlLanguage = new URL(applet.getCodeBase(), "language_" + language + ".properties");
            URLConnection urlConn = urlLanguage.openConnection();
            InputStream inStream = urlConn.getInputStream();
            Properties props = new Properties();
            // Loading and parsing finish before any entry is copied, so a failure here leaves the
            // string table with the defaults only.
            props.load(inStream);
            inStream.close();
            Enumeration keys = props.propertyNames();
            while (keys.hasMoreElements())
            {
                String key = (String) keys.nextElement();
                // Copies every property into the table, replacing defaults that have the same key.
                strings.put(key, props.get(key));
            }
        }
        catch (Exception e)
        {
            log("Could not load language properties: " + e);
            return false;
        }

        return true;
    }

    /**
     * Blocks until the tracker reports ID 0 as complete, whether it loaded, errored or was
     * aborted. Exceptions, including interruption, are swallowed. The same reference is returned
     * in every case, because the tracker's error status is not checked.
     */
    public static Image waitForImage(Image img, Component component)
    {
        MediaTracker tracker = new MediaTracker(component);

        tracker.addImage(img, 0);
        try
        {
            tracker.waitForID(0);
        }
        catch (Exception e)
        {
        }

        if (img == null)
        {
            // Printed whatever the debug setting.
            System.out.println("GISUtils:lockAndLoadImage() - img is null");
        }
        return img;
    }

    /**
     * Clears the applet reference and unregisters the instance; a later getInstance with the same
     * id builds a fresh instance with empty tables.
     */
    public static void releaseInstance(Integer jobId)
    {
        if (instances.get(jobId) != null)
        {
            ((AppResources) instances.get(jobId)).applet = null;
            instances.remove(jobId);
        }
    }


    /**
     * Prints only when debug is on; otherwise the message is dropped.
     */
    public final void log(String msg)
    {
        if( debug )
            System.out.println(msg);
    }

    /**
     * Prints the message and the stack trace only when debug is on.
     */
    public final void logError(String msg, Exception ex)
    {
        if( debug )
        {
            System.out.println(msg);
            ex.printStackTrace();
        }
    }

    public final void setDebug(boolean bDebug)
    {
        debug = bDebug;
    }

    /**
     * Stores the applet, reads the license text from license.id on the code base, or from
     * license.txt if that fails, and checks three five-digit groups against fixed mod-10 checksum
     * rules. When sessionInfo is not null it is sent as the Cookie header. Every failure leaves
     * licensed unchanged.
     */
    public final void verifyLicense(java.applet.Applet theApplet, String sessionInfo )
    {
            // Assigned before any I/O, so the applet stays set for language and image loading even
            // when the license can't be read.
            this.applet = theApplet;

            byte id[];
            String strId = "";
            BufferedInputStream inStream = null;
            int nRead = 0;

            try
            {
                // A single 1024-byte buffer is reused for every read; each chunk is decoded on its
                // own with the platform default charset and appended.
                id = new byte[1024]; 

                try
                {
                    URL urlLicense = new URL(applet.getCodeBase(), "license.id");
                    URLConnection conLicense = urlLicense.openConnection();

                    conLicense.setUseCaches(true);
                    conLicense.setDoInput(true);
                    conLicense.setDoOutput(false);

                    if (sessionInfo != null)
                        conLicense.setRequestProperty("Cookie", sessionInfo);

                    inStream = new BufferedInputStream(conLicense.getInputStream());
                    while ((nRead = inStream.read(id)) != -1)
                        strId += new String(id, 0, nRead);

                    try
                    {
                        inStream.close();
                    }
                    catch (Exception e)
                    {
                    }
                }
                catch (Exception ex2)
                {
                    // Try license.txt file if license.id fails
                    URL urlLicense = new URL(applet.getCodeBase(), "license.txt");
                    // If license.txt also fails, the exception reaches the outer catch and
                    // licensed keeps its value.
                    URLConnection conLicense = urlLicense.openConnection();

                    conLicense.setUseCaches(true);
                    conLicense.setDoInput(true);
                    conLicense.setDoOutput(false);
                    if (sessionInfo != null)
                        conLicense.setRequestProperty("Cookie", sessionInfo);
                    inStream = new BufferedInputStream(conLicense.getInputStream());
                    while ((nRead = inStream.read(id)) != -1)
                        strId += new String(id, 0, nRead);

                    try
                    {
                        inStream.close();
                    }
                    catch (Exception e)
                    {
                    }

                }

                // Space, tab, hyphen, CR and LF all separate groups, so "12345-67890-13579" and
                // "12345 67890 13579" both give three tokens.
                String delims = " \t-\r\n";
                StringTokenizer st;
                st = new StringTokenizer(strId, delims);

                // With fewer than three groups the method returns at once; any groups after the
                // third are ignored.
                if (st.countTokens() < 3)
                {
                    return;
                }

                // Holds digits at indexes 1 to 15; index 0 is never used. Digit j of group i goes
                // to i*5+j, so the second digit of the second group lands at index 7.
                int id1[] = new int[16];

                for (int i = 0; i < 3; i++)
                {
                    strId = st.nextToken();
                    // Each group must be exactly five characters long; a non-digit character makes
                    // parseInt throw NumberFormatException, which the outer catch handles.
                    if (strId.length() != 5)
                    {
                        return;
                    }
                    for (int j = 1; j <= 5; j++)
                    {
                        id1[i*5+j] = Integer.parseInt(strId.substring(j-1, j));
                    }
                }

                // The right-hand sides use only the digits at indexes 4, 6, 8, 11 and 15. The
                // other ten positions must each equal a value derived from those five modulo 10,
                // and all ten equalities must hold.
                if (id1[1] == (id1[4]+id1[6]+2) % 10 &&
                    id1[2] == (id1[4]*id1[8]+id1[11]+4) % 10 &&
                    id1[3] == (id1[15]+id1[11]*id1[4]+8) % 10 &&
                    id1[5] == (3*id1[4]+id1[8]+29) % 10 &&
                    id1[7] == (id1[8]*id1[11]+id1[4]+2) % 10 &&
                    id1[9] == (id1[4]+id1[6]+id1[8]+id1[11]+id1[15]+7) % 10 &&
                    id1[10] == (2*id1[8]+3*id1[15]+3) % 10 &&
                    id1[12] == (id1[6]*id1[8]+id1[15]+6) % 10 &&
                    id1[13] == (id1[11]+2*id1[15]+3*id1[8]+4*id1[6]+9) % 10 &&
                    id1[14] == (id1[6]*id1[8]+id1[4]+1) % 10)
                {
                    licensed = false;
                    return;
                }
            }
            catch (Exception e)
            {
                // Reached on any parse or I/O failure, including both files being unreadable;
                // licensed keeps its value.
                logError( "Failed for verify license", e);

                try
                {
                    // inStream is still null if the failure came before a stream was opened; the
                    // NullPointerException from close is then swallowed.
                    inStream.close();
                }
                catch (Exception e1) {}
            }
        }

}
