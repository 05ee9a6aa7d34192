/*
 * Drives one video ad through its whole life under Robolectric. The ad is preloaded with loadAd,
 * and the test waits until hasPendingAd no longer reports it. Then it is shown, fed playback
 * events through the video view, and its end page's link is clicked. Progress is printed, and at
 * the end the test lists the app's events and every path the local server received.
 */
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;

import java.time.Duration;

// One ad from preload to the end page's click, as an app and a device would drive it, against the ad
// server's stand-in. Run with: mvn -q test -Dtest=VideoAdExample
public class VideoAdExample extends AdHarness
{
   @Test
   public void playOneAd() throws Exception
   {
      // The ad's reward settings and end page markup are set before loadAd, so the preload and the
      // show both see them.
      ad.rewardType = 1;
      ad.rewardThreshold = 100;
      ad.endPageHtml = "<a href='store'>Get it</a>";

      // the app preloads the video into AdCache.cacheDir
      VideoAdController.loadAd(ad, "video", handler, false, false);
      idleUntil(() -> !VideoAdController.hasPendingAd("video"));
      System.out.println("video preloaded to " + ad.videoPath);

      // the app shows the ad: new VideoAdController(handler), setListener(session), load(...)
      VideoAdController controller = show();

      // the device: the overlay page starts, the video is prepared and plays past each quartile
      overlayStarts(controller);
      prepare(controller, 20000);
      // With the 20000 ms duration given to prepare, position takes the values 5000, 10000, 15000
      // and 20000, one per quartile.
      for (int position = 5000; position <= 20000; position += 5000)
      {
         controller.videoView.seekTo(position);
         // Idling the main looper 500 ms after each seek runs the main-thread tasks that come due
         // in that time before the next position.
         shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
         System.out.println("position " + position + " ms");
      }
      // The completion listener registered on the video view is taken from its shadow and called
      // directly, standing in for the end of playback.
      shadowOf(controller.videoView).getOnCompletionListener().onCompletion(player);
      System.out.println("completed, rewarded: " + controller.rewarded);

      // the user clicks in the end page
      WebView endPage = controller.endWebView;
      // A tap on the end page's link is simulated by handing its WebViewClient a URL on the local
      // server.
      shadowOf(endPage).getWebViewClient().shouldOverrideUrlLoading(endPage, server.url("/store"));
      fired("endUrls");
      fired("completeUrls");

      for (String event : events)
      {
         System.out.println("app: " + event);
      }
      for (String path : server.requests)
      {
         System.out.println("server: GET " + path);
      }
   }
}
