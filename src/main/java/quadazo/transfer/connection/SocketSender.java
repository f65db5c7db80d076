/*
 * Sends an upload by writing the HTTP request by hand over a plain or TLS socket. connectUrl picks
 * the host, port and path, rebuilds the request line and opens the socket. In the secure case the
 * socket comes from a SocketConnector loaded by class name. It then writes the request line
 * through a new OutputChannel, and sendRequest follows with the header lines and a closing line.
 * prepare runs these two in that order. finish parses response headers up to the blank line and
 * collects some values into the job. It then reads the body unless a header already gave the
 * response text.
 */
package quadazo.transfer.connection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URL;
import java.util.Enumeration;
import java.util.StringTokenizer;

class SocketSender extends FileSender {
   private Socket socket;
   final UploadJob owner;
   /**
    * Set by connectUrl from the URL's protocol; it chooses the connector path over a plain Socket.
    */
   private boolean secure;
   private SocketConnector connector;

   private SocketSender(UploadJob owner) {
      super(owner);
      this.owner = owner;
      this.socket = null;
      this.secure = false;
      this.connector = null;
   }

   protected void connectUrl(URL url) throws Exception {
      int guard = UploadJob.guard;
      int port = -1;
      String host = null;
      String path = null;
      this.connector = null;
      // A protocol matching this name, ignoring case, marks the connection secure.
      if (url.getProtocol().equalsIgnoreCase(decodeString(""))) {
         this.secure = true;
         if (guard != 0) {
            GuardFlags.toggled = !GuardFlags.toggled;
            this.secure = false;
         }
      } else {
         this.secure = false;
      }

      // Through a proxy, the socket goes to the proxy host and port, and the request path is the
      // full URL text. Otherwise the socket targets the job URL's host and port, and only its file
      // part is sent, with any fragment appended right after it.
      if (this.owner.getUseProxy()) {
         port = this.owner.getProxyPort();
         host = this.owner.getProxyHost();
         path = url.toString();
      } else {
         URL target = this.owner.getUrl();
         port = target.getPort();
         host = target.getHost();
         path = target.getFile();
         if (target.getRef() != null) {
            path = new StringBuffer(String.valueOf(path)).append("").append(target.getRef()).toString();
         }
      }

      // The path is split at spaces and joined again with a separator between the parts.
      StringTokenizer tokens = new StringTokenizer(path, " ");
      StringBuffer joined = new StringBuffer();
      int state;
      if (guard != 0) {
         state = 0;
      } else {
         state = 1;
      }

      // State 1 checks for another token and state 0 appends it. A separator follows a token only
      // if more tokens remain, so "/a b" becomes "/a", separator, "b" with nothing trailing.
      while(true) {
         boolean flag = false;
         int step;
         if (state != 0) {
            if (tokens.hasMoreTokens()) {
               state = 0;
               continue;
            }

            // Once the tokens run out, the joined path is wrapped in a prefix and a suffix to form
            // the request line.
            String requestLine = new StringBuffer(decodeString("")).append(joined.toString()).append(decodeString("")).toString();
            flag = this.secure;
            if (guard == 0) {
               connect: {
                  if (flag) {
                     // The TLS connector is created reflectively from its class name. It ignores
                     // certificate errors when the job accepts expired certificates.
                     this.connector = (SocketConnector)Class.forName(decodeString("")).newInstance();
                     this.connector.setIgnoreCertErrors(this.owner.isAcceptExpiredCertificates());

                     try {
                        this.owner.logMessage(decodeString(""));
                        if (this.owner.getUseProxy()) {
                           // Through a proxy the connector tunnels to the target host, with the
                           // proxy port defaulting to 80 and the target port to 443. A direct
                           // secure connection also defaults to 443.
                           this.socket = this.connector.connectViaProxy(host, port != -1 ? port : 80, url.getHost(), url.getPort() != -1 ? url.getPort() : 443);
                           if (guard != 0) {
                              this.socket = this.connector.connect(host, port != -1 ? port : 443);
                           }
                        } else {
                           this.socket = this.connector.connect(host, port != -1 ? port : 443);
                        }
                     } catch (Exception ex) {
                        // On failure, the connector's validation log is written to the job before
                        // the exception is rethrown.
                        this.owner.logMessage(this.connector.getValidationLog());
                        throw ex;
                     }

                     this.owner.logMessage(decodeString(""));
                     if (guard == 0) {
                        break connect;
                     }
                  }

                  // A plain connection defaults to port 80. A secure connection normally breaks
                  // out of the block above and skips this line.
                  this.socket = new Socket(host, port != -1 ? port : 80);
                  this.owner.logMessage(decodeString(""));
               }

               // The read timeout comes from the job, so a stalled read in finish raises a timeout
               // exception instead of blocking.
               this.socket.setSoTimeout(this.owner.getTimeout());

               try {
                  this.out = new OutputChannel(this.owner, this.socket.getOutputStream());
                  // Only the request line is written here; the header lines follow in sendRequest.
                  this.out.writeText(requestLine);
                  return;
               } catch (IOException ex) {
                  this.owner.logException(decodeString(""), ex);
                  throw ex;
               }
            }

            step = 1;
         } else {
            joined.append(tokens.nextToken());
            step = 0;
         }

         while(true) {
            if (step != 0) {
               if (flag) {
                  joined.append(decodeString(""));
                  if (guard == 0) {
                     state = 1;
                     break;
                  }

                  step = 0;
                  continue;
               }

               state = 1;
               break;
            }

            flag = tokens.hasMoreTokens();
            step = 1;
         }
      }
   }

   private void writeHeaders()
      throws IOException {
      Enumeration pairs = this.owner.getHeaderPairs().elements();

      while(pairs.hasMoreElements()) {
         String[] pair = (String[])pairs.nextElement();
         // Each pair is written as its name, a separator, its value and a suffix.
         this.out.writeText(new StringBuffer(String.valueOf(pair[0])).append(decodeString("")).append(pair[1]).append(decodeString("")).toString());
      }

   }

   private void writeExtra()
      throws IOException {
      String extra = this.owner.serializeHeaders();
      if (extra.length() > 0) {
         this.out.writeText(new StringBuffer(decodeString("")).append(extra).append(decodeString("")).toString());
      }

   }

   /**
    * Order of output: extra headers, referrer and action when set, host, document base, boundary,
    * length, custom header pairs, then the closing text.
    */
   private void sendRequest()
      throws IOException {
      this.writeExtra();
      if (this.owner.referrer != null) {
         this.out.writeText(new StringBuffer(decodeString("")).append(this.owner.referrer).append(decodeString("")).toString());
      }

      if (this.owner.action != null) {
         this.out.writeText(new StringBuffer(decodeString("")).append(this.owner.action).append(decodeString("")).toString());
      }

      URL target = this.owner.getUrl();
      // The port digits follow the host only when the URL names a port, since getPort returns -1
      // otherwise.
      this.out.writeText(new StringBuffer(decodeString("")).append(target.getHost())
            .append(target.getPort() != -1 ? new StringBuffer("").append(target.getPort()).toString() : "")
            .append(decodeString("")).toString());
      this.out.writeText(new StringBuffer(decodeString("")).append(this.owner.documentBase.toString()).append(decodeString("")).toString());
      this.out.writeText(new StringBuffer(decodeString("")).append(this.owner.getBoundary()).append(decodeString("")).toString());
      // A single-pass job sends its current file's estimated size; otherwise the job's whole
      // request length is sent.
      this.out.writeText(new StringBuffer(decodeString(""))
            .append(this.owner.isSinglePass() ? Long.toString(UploadJob.estimateSizeOf(this.owner, this.owner.getCurrentFile())) : Long.toString(this.owner.getRequestLength()))
            .append(decodeString("")).toString());
      this.writeHeaders();
      // Written last, after all header lines, to close the request head.
      this.out.writeText(decodeString(""));
   }

   public void prepare() throws Exception {
      this.connectUrl(this.owner.getUrl());
      this.sendRequest();
   }

   protected void finish()
      throws Exception {
      BufferedReader reader = null;

      try {
         reader = new BufferedReader(new InputStreamReader(this.socket.getInputStream()));
         StringBuffer response = new StringBuffer();
         String line = null;
         boolean found = false;

         // Header lines are read up to the first empty line.
         while((line = this.readLineWithRetry(reader)) != null && line.length() != 0) {
            // When a line holds this marker, the text after its first colon is trimmed and added
            // to the job's response-header list.
            if (line.indexOf(decodeString("")) != -1) {
               int colon = line.indexOf(':');
               if (colon != -1) {
                  String value = line.substring(colon + 1, line.length()).trim();
                  this.owner.getResponseHeaders().addElement(value);
               }
            }

            // When a line holds this marker, its value becomes the response text, and found makes
            // the body read below skip entirely.
            if (line.indexOf(decodeString("")) != -1) {
               int colon = line.indexOf(':');
               if (colon != -1) {
                  response.append(decodeString(""));
                  response.append(line.substring(colon + 1, line.length()).trim());
                  found = true;
               }
            }
         }

         // Body lines are read until end of stream, or until the job stops being ready, and each
         // is followed by a separator.
         for(line = this.readLineWithRetry(reader); line != null && this.owner.isReady() && !found; line = this.readLineWithRetry(reader)) {
            response.append(line);
            response.append(decodeString(""));
         }

         // The response text is stored only if the job is still ready.
         if (this.owner.isReady()) {
            this.owner.setResponseText(response.toString().trim());
         }
      } catch (Exception ex) {
         // A null reader makes close throw, and the empty catch absorbs that. The error reaches
         // the caller only in single-pass mode.
         this.owner.logException(decodeString(""), ex);

         try {
            reader.close();
         } catch (Exception ignored) {
         }

         if (this.owner.isSinglePass()) {
            throw ex;
         }
      } finally {
         // In multi-pass mode the job is restarted after each response while it is still ready,
         // whether or not reading failed.
         if (!this.owner.isSinglePass() && this.owner.isReady()) {
            this.owner.start();
         }

      }

   }

   /**
    * The base cleanup runs first, then the socket is closed. A close failure, or a null socket
    * when connectUrl never ran, is ignored.
    */
   protected void closeStream() {
      super.closeStream();

      try {
         this.socket.close();
      } catch (Exception ignored) {
      }

   }

   /**
    * Delegates to the private constructor; the second argument is not used.
    */
   SocketSender(UploadJob owner, SocketSender ignored) {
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
            key = 90;
            break;
         case 1:
            key = 12;
            break;
         case 2:
            key = 46;
            break;
         case 3:
            key = 54;
            break;
         default:
            key = 21;
         }

         chars[position] = (char)(current ^ key);
      }

      String decoded = new String(chars);
      return decoded;
   }
}
