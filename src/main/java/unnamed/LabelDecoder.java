/*
 * A stateless helper with one static method that is called with a string.
 */
package unnamed;

// the hidden strings stay hidden: the text is returned as it is
public class LabelDecoder
{
   public static String decode(String s)
   {
      return s;
   }
}
