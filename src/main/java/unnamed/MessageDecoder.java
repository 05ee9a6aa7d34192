/*
 * Holds no state; its one static method takes a String and returns a String.
 */
package unnamed;

// the hidden strings stay hidden: the text is returned as it is
public class MessageDecoder
{
   public static String decode(String s)
   {
      return s;
   }
}
