/*
 * Logs an exception together with where it happened and an extra detail, and builds RelativeLayout
 * params of a given size with one parent rule.
 */
package unnamed;

import android.widget.RelativeLayout;

public class ErrorReporter
{
   public static void report(Exception e, StringBuilder where, String extra)
   {
      Logger.error("", where + TextDecoder.decode("") + extra);
      Logger.log("", e);
   }

   public static RelativeLayout.LayoutParams params(int width, int height, int verb)
   {
      RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
      lp.addRule(verb);
      return lp;
   }
}
