/*
 * Host callbacks keyed by the ad URL: shown, clicked with its target, and closed.
 */
package unnamed;

public interface AdSession
{
   void onAdShown(String adUrl);

   void onAdClicked(String adUrl, String url);

   void onAdClosed(String adUrl);
}
