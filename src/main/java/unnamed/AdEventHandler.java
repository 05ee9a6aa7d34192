/*
 * Abstract listener for named ad events; active is static and shared by every handler.
 */
package unnamed;

public abstract class AdEventHandler implements AdListener
{
   public static boolean active;

   public abstract void onEvent(String event, boolean closeOnEnd, boolean refreshOnEnd);
}
