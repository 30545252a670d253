/*
 * Carries one log record as an event: the source object, the application class name, a message, an
 * optional error and, from the six-argument constructor, a session id and username. All values are
 * set at construction and are only read afterwards through the getters. toString picks one of two
 * format strings from a table that is filled once when the class loads, depending on whether an
 * error is attached.
 */
package nz.co.aldazo.hms2;

import java.util.EventObject;

public class LogEvent extends EventObject {
   private static final long serialVersionUID = 5607280142205660318L;
   private final String applicationClassName;
   private final String message;
   private final Throwable error;
   /**
    * Not final: only the six-argument constructor sets this and username, so events built with the
    * four-argument constructor return null from both getters.
    */
   private String sessionId;
   private String username;
   /**
    * Filled once during class initialisation; toString reads entries 0 and 1.
    */
   private static final String[] strings = decodeStrings();

   public LogEvent(Object source, String applicationClassName, String message, Throwable error) {
      super(source);
      this.applicationClassName = applicationClassName;
      this.message = message;
      this.error = error;
   }

   public LogEvent(Object source, String applicationClassName, String message, Throwable error, String sessionId, String username) {
      super(source);
      this.applicationClassName = applicationClassName;
      this.message = message;
      this.error = error;
      this.sessionId = sessionId;
      this.username = username;
   }

   public String getUsername() {
      return this.username;
   }

   public String getMessage() {
      return this.message;
   }

   public Throwable getError() {
      return this.error;
   }

   public String getApplicationClassName() {
      return this.applicationClassName;
   }

   public String getSessionId() {
      return this.sessionId;
   }

   @Override
   public String toString() {
      // With an error, the error's toString text fills the fourth format argument. Without one,
      // the other format gets null there, so both calls pass four arguments.
      if (this.error != null) {
         return String.format(strings[0], this.message, this.sessionId, this.username, this.error.toString());
      }
      return String.format(strings[1], this.message, this.sessionId, this.username, null);
   }

   // Decodes the length-prefixed, XOR-encoded string table.
   private static String[] decodeStrings() {
      String[] decoded = new String[2];
      int count = 0;
      String data = "";
      int dataLength = "".length();
      char chunkLength = '.';
      int pos = -1;

      // Each pass takes the chunk that starts at pos and is chunkLength characters long,
      // transforms it in place and stores it. The character just after a chunk gives the length of
      // the next chunk.
      while (true) {
         pos++;
         char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
         int index = 0;

         do {
            int key;
            switch (index % 7) {
               case 0:
                  key = 79;
                  break;
               case 1:
                  key = 95;
                  break;
               case 2:
                  key = 63;
                  break;
               case 3:
                  key = 81;
                  break;
               case 4:
                  key = 102;
                  break;
               case 5:
                  key = 5;
                  break;
               default:
                  key = 40;
                  break;
            }
            chars[index] = (char) (chars[index] ^ (93 ^ key));
            index++;
         } while (index < chars.length);

         decoded[count++] = new String(chars).intern();
         if ((pos += chunkLength) < dataLength) {
            chunkLength = data.charAt(pos);
            continue;
         }
         return decoded;
      }
   }
}
