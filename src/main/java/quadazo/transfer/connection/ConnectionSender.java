/*
 * Sends an upload over a URLConnection. prepare opens the connection from the owning job's URL and
 * sets the request properties: the job's header pairs, its serialized extra headers, a
 * boundary-bearing property, a length and the document base. It then wraps the output stream in an
 * OutputChannel. finish must come after prepare: it closes that channel, reads the response line
 * by line and hands the trimmed text to the job. In multi-pass mode it then restarts the job while
 * the job is still ready, and closeStream drops the connection.
 */
package quadazo.transfer.connection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;

class ConnectionSender extends FileSender {
   private URLConnection connection;
   final UploadJob owner;

   private ConnectionSender(UploadJob owner) {
      super(owner);
      this.owner = owner;
      this.connection = null;
   }

   /**
    * Output and input are both enabled, so a body can be written and a response read on one
    * connection; caching is turned off. A failure to open is logged and rethrown.
    */
   protected void connectUrl(URL url)
      throws IOException {
      try {
         this.connection = url.openConnection();
         this.connection.setAllowUserInteraction(false);
         this.connection.setDoOutput(true);
         this.connection.setDoInput(true);
         this.connection.setUseCaches(false);
      } catch (IOException ex) {
         this.owner.logException(decodeString(""), ex);
         throw ex;
      }
   }

   /**
    * Each pair is a String array holding the property name at index 0 and its value at index 1.
    * The state flag alternates between checking for another element and applying it.
    */
   private void writeHeaders() {
      Enumeration pairs = this.owner.getHeaderPairs().elements();
      int state;
      if (UploadJob.guard != 0) {
         state = 0;
      } else {
         state = 1;
      }

      while(true) {
         if (state != 0) {
            if (!pairs.hasMoreElements()) {
               return;
            }

            state = 0;
            continue;
         }

         String[] pair = (String[])pairs.nextElement();
         this.connection.setRequestProperty(pair[0], pair[1]);
         state = 1;
      }
   }

   private void writeExtra() {
      String extra = this.owner.serializeHeaders();
      if (extra.length() > 0) {
         this.connection.setRequestProperty(decodeString(""), extra);
         this.connection.setRequestProperty(decodeString(""), extra);
      }

   }

   private void sendRequest()
      throws IOException {
      this.writeHeaders();
      this.writeExtra();
      this.connection.setRequestProperty(decodeString(""), new StringBuffer(decodeString("")).append(this.owner.getBoundary()).toString());
      // A single-pass job sends the estimated size of its current file as the length; otherwise
      // the job's whole request length is sent.
      this.connection.setRequestProperty(decodeString(""), this.owner.isSinglePass() ? Long.toString(UploadJob.estimateSizeOf(this.owner, this.owner.getCurrentFile())) : Long.toString(this.owner.getRequestLength()));
      this.connection.setRequestProperty(decodeString(""), this.owner.documentBase.toString());
   }

   /**
    * The properties are set before getOutputStream is called, because URLConnection rejects
    * setRequestProperty once it has connected.
    */
   public void prepare() throws IOException {
      this.connectUrl(this.owner.getUrl());
      this.sendRequest();

      try {
         this.out = new OutputChannel(this.owner, this.connection.getOutputStream());
      } catch (IOException ex) {
         this.owner.logException(decodeString(""), ex);
         throw ex;
      }
   }

   protected void finish()
      throws Exception {
      int guard = UploadJob.guard;
      BufferedReader reader = null;
      // The channel is closed only when the job reports a supported protocol. A close failure is
      // logged but not rethrown, so the response is still read.
      if (this.owner.hasSupportedProtocol()) {
         try {
            this.out.close();
         } catch (Exception ex) {
            this.owner.logException(decodeString(""), ex);
         }
      }

      try {
         reader = new BufferedReader(new InputStreamReader(this.connection.getInputStream()));
         StringBuffer response = new StringBuffer();
         // When the named response header is present, a prefix and its value go at the front of
         // the response text.
         String header = this.connection.getHeaderField(decodeString(""));
         if (header != null) {
            response.append(decodeString(""));
            response.append(header);
         }

         String line = this.readLineWithRetry(reader);
         int state;
         if (guard != 0) {
            state = 0;
         } else {
            state = 1;
         }

         // Each pass appends the line with a separator and reads the next one. The loop ends at
         // end of stream, or as soon as the job is no longer ready.
         while(true) {
            if (state != 0) {
               boolean ready;
               if (line != null) {
                  ready = this.owner.isReady();
                  if (guard == 0) {
                     if (ready) {
                        state = 0;
                        continue;
                     }

                     ready = this.owner.isReady();
                  }
               } else {
                  ready = this.owner.isReady();
               }

               // The response text is stored only if the job is still ready when reading stops.
               if (ready) {
                  this.owner.setResponseText(response.toString().trim());
               }

               return;
            }

            response.append(line);
            response.append(decodeString(""));
            line = this.readLineWithRetry(reader);
            state = 1;
         }
      } catch (Exception ex) {
         // A null reader, left when getInputStream failed, makes close throw, and the empty catch
         // absorbs that. The error reaches the caller only in single-pass mode.
         this.owner.logException(decodeString(""), ex);

         try {
            reader.close();
         } catch (Exception ignored) {
         }

         if (this.owner.isSinglePass()) {
            throw ex;
         }
      } finally {
         // In multi-pass mode the job is started again after each response while it is still
         // ready, whether or not reading failed.
         if (!this.owner.isSinglePass() && this.owner.isReady()) {
            this.owner.start();
         }

      }

   }

   /**
    * URLConnection has no close method, so the reference is only cleared before the base cleanup.
    */
   protected void closeStream() {
      this.connection = null;
      super.closeStream();
   }

   /**
    * Delegates to the private constructor; the second argument is not used.
    */
   ConnectionSender(UploadJob owner, ConnectionSender ignored) {
      this(owner);
   }

   /**
    * XORs each char with one of five fixed keys, chosen by its index mod 5, and returns a string
    * of the same length.
    */
   private static String decodeString(String encoded) {
      char[] chars = encoded.toCharArray();
      int length = chars.length;

      for(int index = 0; index < length; ++index) {
         int position = index;
         char current = chars[index];
         byte key;
         switch(index % 5) {
         case 0:
            key = 116;
            break;
         case 1:
            key = 114;
            break;
         case 2:
            key = 12;
            break;
         case 3:
            key = 85;
            break;
         default:
            key = 6;
         }

         chars[position] = (char)(current ^ key);
      }

      String decoded = new String(chars);
      return decoded;
   }
}
