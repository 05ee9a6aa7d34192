/*
 * Five static helpers of one shape; the ad code calls decode for the script interface name, log
 * text and cache file names.
 */
package unnamed;

// the hidden strings stay hidden: each method returns its text as it is
public class StringDecoder
{
   public static String decode(String s)
   {
      return s;
   }

   public static String restore(String s)
   {
      return s;
   }

   public static String unscramble(String s)
   {
      return s;
   }

   public static String reveal(String s)
   {
      return s;
   }

   public static String unmask(String s)
   {
      return s;
   }
}
