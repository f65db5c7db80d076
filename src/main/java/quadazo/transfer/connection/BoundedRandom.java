/*
 * Extends java.util.Random with a bounded int draw that rejects the top, incomplete block of
 * 31-bit values, so every result in range is equally likely. It also holds a private helper that
 * turns XOR-keyed text back into a message.
 */
package quadazo.transfer.connection;

import java.util.Random;

class BoundedRandom extends Random {
   private static final long serialVersionUID = 1L;

   // Returns a value in [0, bound); draws that would bias the result are rejected and retried.
   public int nextBoundedInt(int bound) {
      if (bound <= 0) {
         // Zero or negative bounds are refused; with a bound of 0 the modulo below would divide by
         // zero.
         throw new IllegalArgumentException(decodeString(""));
      }

      while(true) {
         int bits = this.next(31);
         int value = bits % bound;
         // bits - value is the largest multiple of bound not above bits. Adding bound - 1
         // overflows to a negative only when that block runs past Integer.MAX_VALUE, and such a
         // draw is retried. Example: bound 3, bits 10 gives value 1 and check 9 + 2 = 11, which is
         // kept.
         int check = bits - value + (bound - 1);
         while(check >= 0) {
            check = value;
            if (UploadJob.guard == 0) {
               return check;
            }
         }
      }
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
            key = 25;
            break;
         case 1:
            key = 51;
            break;
         case 2:
            key = 39;
            break;
         case 3:
            key = 66;
            break;
         default:
            key = 60;
         }

         chars[position] = (char)(current ^ key);
      }

      String decoded = new String(chars);
      return decoded;
   }
}
