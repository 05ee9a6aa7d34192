/*
 * Before each test, a fresh server folder holding VIDEO is served and the cache points at a
 * temporary folder. Pending ads are cleared, and the ad gets id 7, a 320 by 180 size, a download
 * URL, overlay HTML and one tracking URL per list. The helpers drive the controller as the host
 * would. The polling helpers wait because tracking requests and downloads finish on other threads
 * while their callbacks come through the main looper.
 */
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaPlayer;
import android.os.Looper;

import com.apptracker.android.module.AppModuleActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubs.AdServer;

// What the app and the host do around the controller, shared by the tests and the example:
// the ad server's stand-in, an ad pointed at it, a handler and a session that record their calls.
@RunWith(RobolectricTestRunner.class)
public abstract class AdHarness
{
   /**
    * 21 characters repeated 1000 times gives 21000 bytes, which the preload test compares byte for
    * byte with the cached file.
    */
   public static final byte[] VIDEO = "made-up video frames ".repeat(1000).getBytes();

   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   public Application app = RuntimeEnvironment.getApplication();
   public AdServer server;
   public AdData ad = new AdData();
   public MediaPlayer player;
   public ActivityController<AppModuleActivity> activity;
   /**
    * Thread-safe, so the test thread can read the list while callbacks add to it.
    */
   public final List<String> events = new CopyOnWriteArrayList<String>();

   public AdEventHandler handler = new AdEventHandler() {

      @Override
      public void onEvent(String event, boolean closeOnEnd, boolean refreshOnEnd)
      {
         // Only the fact that an event came is kept, so tests wait for the first entry to know
         // that a preload finished.
         events.add("handler event");
      }
   };

   public AdSession session = new AdSession() {

      @Override
      public void onAdShown(String adUrl)
      {
         events.add("shown " + adUrl);
      }

      @Override
      public void onAdClicked(String adUrl, String url)
      {
         events.add("clicked " + adUrl + " " + url);
      }

      @Override
      public void onAdClosed(String adUrl)
      {
         events.add("closed " + adUrl);
      }
   };

   @Before
   public void startServer() throws Exception
   {
      File files = folder.newFolder("server");
      Files.write(new File(files, "video.mp4").toPath(), VIDEO);
      server = new AdServer(files);
      AdCache.cacheDir = folder.newFolder("cache");
      // pendingAds is static, so it is cleared here; otherwise ads from an earlier test would
      // remain.
      VideoAdController.pendingAds.clear();

      ad.id = 7;
      ad.width = 320;
      ad.height = 180;
      ad.downloadUrl = server.url("/video.mp4");
      ad.mainHtml = "<p>overlay</p>";
      // each tracking list of the ad gets one URL named after it
      for (Field f : AdData.class.getFields())
      {
         // For example, startUrls gets the URL for /startUrls, which is the path that
         // fired("startUrls") looks for.
         if (f.getType() == ArrayList.class)
         {
            ((ArrayList<String>) f.get(ad)).add(server.url("/" + f.getName()));
         }
      }
   }

   @After
   public void stopServer()
   {
      server.stop();
   }

   // the app shows the ad; the host builds the activity that load started
   public VideoAdController show()
   {
      // setListener comes before load so the session sees every report. The activity that load
      // starts is only recorded, so it is built from that intent, and setup runs its create and
      // resume steps.
      VideoAdController controller = new VideoAdController(handler);
      controller.setListener(session);
      controller.load(app, "ad-url", ad);
      activity = Robolectric.buildActivity(AppModuleActivity.class, shadowOf(app).getNextStartedActivity()).setup();
      return controller;
   }

   // the overlay page starts loading, through the web view's own client
   public void overlayStarts(VideoAdController controller)
   {
      shadowOf(controller.mainWebView).getWebViewClient().onPageStarted(controller.mainWebView, "about:blank", null);
   }

   // the video is prepared, through the video view's own listener
   public void prepare(VideoAdController controller, int durationMs)
   {
      player = new MediaPlayer();
      // The duration is set before the prepared callback, so anything read during that callback is
      // durationMs.
      shadowOf(controller.videoView).setDuration(durationMs);
      shadowOf(controller.videoView).getOnPreparedListener().onPrepared(player);
   }

   // runs the main looper until the condition holds, for at most five seconds
   public boolean idleUntil(BooleanSupplier condition) throws InterruptedException
   {
      long end = System.currentTimeMillis() + 5000;
      while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
      {
         // Each pass runs the posted main-looper tasks, such as a download callback, then sleeps
         // so other threads can progress. The final check still counts a success that lands at the
         // deadline.
         shadowOf(Looper.getMainLooper()).idle();
         Thread.sleep(10);
      }
      return condition.getAsBoolean();
   }

   // the ad server got a request for that tracking list of the ad
   public boolean fired(String list) throws InterruptedException
   {
      return idleUntil(() -> server.requests.contains("/" + list));
   }
}
