/*
 * Gives the activity's display size in pixels as {width, height}, which assertCentred uses.
 */
package unnamed;

import android.app.Activity;
import android.util.DisplayMetrics;

public class ScreenUtil
{
   public static int[] size(Activity a)
   {
      DisplayMetrics dm = a.getResources().getDisplayMetrics();
      return new int[] { dm.widthPixels, dm.heightPixels };
   }
}
