/*
 * Tests of VideoAdController driven through the real app classes: the activity, the web views'
 * clients and the video view's listeners. Each test checks what reaches the ad server, the handler
 * and the session, and what the views end up showing.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.apptracker.android.advert.AppWebView;
import com.apptracker.android.module.AppModuleActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class VideoAdControllerTest extends AdHarness
{
   @Test
   public void preloadDownloadsTheVideoIntoTheCache() throws Exception
   {
      // loadAd registers the key at once, before the download finishes. The first handler event
      // marks the end, after which the file named by cacheFile holds exactly VIDEO, videoPath
      // points at it and the key is no longer pending.
      VideoAdController.loadAd(ad, "video", handler, false, false);
      assertTrue(VideoAdController.hasPendingAd("video"));

      assertTrue(idleUntil(() -> !events.isEmpty()));
      File cached = AdCache.cacheFile("video", ad, "");
      assertEquals(cached.getPath(), ad.videoPath);
      assertArrayEquals(VIDEO, Files.readAllBytes(cached.toPath()));
      assertFalse(VideoAdController.hasPendingAd("video"));
   }

   @Test
   public void preloadWithoutAVideo() throws Exception
   {
      // With no such file on the server, the download yields no path; the handler still hears of
      // it and videoPath stays null.
      ad.downloadUrl = server.url("/missing.mp4");
      VideoAdController.loadAd(ad, "video", handler, false, false);
      assertTrue(idleUntil(() -> !events.isEmpty()));
      assertNull(ad.videoPath);

      // With id 0, loadAd returns false, registers no key and sends no request.
      ad.id = 0;
      events.clear();
      server.requests.clear();
      assertFalse(VideoAdController.loadAd(ad, "video", handler, false, false));
      assertFalse(VideoAdController.hasPendingAd("video"));
      assertTrue(server.requests.isEmpty());
   }

   @Test
   public void showStartsTheActivityAndPlaysOnceTheOverlayStarts() throws Exception
   {
      // videoPath is set by hand so show needs no download, and the main web view is loaded with
      // mainHtml through loadDataWithBaseURL.
      ad.videoPath = "/cache/video7";
      VideoAdController controller = show();
      assertEquals(ad.videoPath, shadowOf(controller.videoView).getVideoPath());
      assertEquals(ad.mainHtml, shadowOf(controller.mainWebView).getLastLoadDataWithBaseURL().data);

      // The start tracking, the handler event and the session's shown report come, in that order,
      // only once the overlay page starts, and then the video plays.
      overlayStarts(controller);
      assertTrue(fired("startUrls"));
      assertTrue(fired("videoStartUrls"));
      assertEquals(Arrays.asList("handler event", "shown ad-url"), events);
      assertEquals(ShadowVideoView.START, shadowOf(controller.videoView).getCurrentVideoState());
   }

   @Test
   public void loadWithoutAnAdStartsNothing()
   {
      // Without an ad, no activity is started.
      new VideoAdController(handler).load(app, "ad-url", null);
      assertNull(shadowOf(app).getNextStartedActivity());
   }

   @Test
   public void progressFiresEachQuartileOnceAndRewardsPastTheThreshold() throws Exception
   {
      // With a 10000 ms video and a threshold of 50, 3000 ms is 30 percent: past the first
      // quartile but short of the midpoint and the reward. 8000 ms is 80 percent: past the
      // midpoint and the third quartile, and it earns the reward.
      ad.rewardType = 1;
      ad.rewardThreshold = 50;
      VideoAdController controller = show();
      overlayStarts(controller);
      prepare(controller, 10000);

      controller.videoView.seekTo(3000);
      shadowOf(Looper.getMainLooper()).idle();
      assertTrue(fired("firstQuartileUrls"));
      assertFalse(controller.midpointFired);
      assertFalse(controller.rewarded);

      controller.videoView.seekTo(8000);
      // The clock advances 500 ms before the check and 2 s more afterwards, and the first quartile
      // is still requested only once.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
      assertTrue(fired("midpointUrls"));
      assertTrue(fired("thirdQuartileUrls"));
      assertTrue(controller.rewarded);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
      assertEquals(1, Collections.frequency(server.requests, "/firstQuartileUrls"));
   }

   @Test
   public void pauseKeepsThePositionAndResumeSeeksBack() throws Exception
   {
      VideoAdController controller = show();
      overlayStarts(controller);
      controller.videoView.seekTo(4000);

      // activity.pause goes through onPause to pauseVideo, which saves 4000 in lastPausedPosition.
      activity.pause();
      assertEquals(4000, controller.videoView.lastPausedPosition);
      assertTrue(fired("pauseUrls"));

      // Seeking to 0 before resume shows that resume seeks back to the saved position, not the
      // current one.
      controller.videoView.seekTo(0);
      activity.resume();
      assertEquals(4000, controller.videoView.getCurrentPosition());
      assertEquals(ShadowVideoView.START, shadowOf(controller.videoView).getCurrentVideoState());
      assertTrue(fired("resumeUrls"));
   }

   @Test
   public void muteSetsThePlayersVolume() throws Exception
   {
      VideoAdController controller = show();
      // prepare supplies the player whose volumes are checked. Muting sets both channels to 0 and
      // fires muteUrls; unmuting sets them to 1 and fires unmuteUrls.
      prepare(controller, 10000);

      assertTrue(controller.setMuted(true));
      assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
      assertEquals(0f, shadowOf(player).getRightVolume(), 0f);
      assertTrue(fired("muteUrls"));

      assertTrue(controller.setMuted(false));
      assertEquals(1f, shadowOf(player).getLeftVolume(), 0f);
      assertEquals(1f, shadowOf(player).getRightVolume(), 0f);
      assertTrue(fired("unmuteUrls"));
   }

   @Test
   public void muteNeedsAPlayer()
   {
      // Without a player, whether on a bare controller or on a shown one before prepare, setMuted
      // returns false.
      assertFalse(new VideoAdController(handler).setMuted(true));
      assertFalse(show().setMuted(true));
   }

   @Test
   public void completionShowsTheEndPageAndRewards() throws Exception
   {
      ad.rewardType = 1;
      // A threshold of 100 is met only at completion, which fires completeUrls, loads endPageHtml
      // into the end web view and grants the reward.
      ad.rewardThreshold = 100;
      ad.endPageHtml = "<p>end page</p>";
      VideoAdController controller = show();
      overlayStarts(controller);
      prepare(controller, 10000);

      shadowOf(controller.videoView).getOnCompletionListener().onCompletion(player);
      assertTrue(fired("completeUrls"));
      assertEquals(ad.endPageHtml, shadowOf(controller.endWebView).getLastLoadDataWithBaseURL().data);
      assertTrue(controller.rewarded);
   }

   @Test
   public void skipShowsTheEndCardWithoutReward() throws Exception
   {
      ad.rewardType = 1;
      ad.rewardThreshold = 100;
      ad.endCardHtml = "<p>end card</p>";
      VideoAdController controller = show();
      overlayStarts(controller);

      // finishPlayback(true) is a skip: it fires skipUrls and shows the end card, but grants no
      // reward.
      controller.finishPlayback(true);
      assertTrue(fired("skipUrls"));
      assertEquals(ad.endCardHtml, shadowOf(controller.endWebView).getLastLoadDataWithBaseURL().data);
      assertFalse(controller.rewarded);
   }

   @Test
   public void offlineEndShowsTheToastAndCloses()
   {
      VideoAdController controller = show();
      overlayStarts(controller);
      // A null active network makes NetworkUtil report offline, so ending the ad shows one toast,
      // finishes the activity and reports closed.
      shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

      controller.finishPlayback(false);
      assertEquals(1, ShadowToast.shownToastCount());
      assertTrue(activity.get().isFinishing());
      assertTrue(events.contains("closed ad-url"));
   }

   @Test
   public void clickInTheOverlayStopsTheVideo() throws Exception
   {
      VideoAdController controller = show();
      overlayStarts(controller);
      String url = server.url("/landing");

      // A link in the overlay other than the loading URL counts as a click: endUrls fires, the
      // video stops and the session gets the clicked report with both URLs.
      shadowOf(controller.mainWebView).getWebViewClient().shouldOverrideUrlLoading(controller.mainWebView, url);
      assertTrue(fired("endUrls"));
      assertEquals(ShadowVideoView.STOP, shadowOf(controller.videoView).getCurrentVideoState());
      assertTrue(events.contains("clicked ad-url " + url));
   }

   @Test
   public void clickInTheEndCardEndsTheAdAndOpensOutside() throws Exception
   {
      ad.endCardHtml = "<p>end card</p>";
      ad.openNative = true;
      VideoAdController controller = show();
      overlayStarts(controller);
      controller.finishPlayback(true);
      String url = server.url("/store");

      WebView card = controller.endWebView;
      // With openNative set, the end card's client returns true and the link goes out as an
      // ACTION_VIEW intent for that URL; the click is reported and ended is set.
      assertTrue(shadowOf(card).getWebViewClient().shouldOverrideUrlLoading(card, url));
      assertTrue(events.contains("clicked ad-url " + url));
      assertTrue(controller.ended);
      Intent opened = shadowOf(app).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, opened.getAction());
      assertEquals(url, opened.getDataString());
   }

   @Test
   public void overlayCommandRunsOnTheUiThread()
   {
      ad.endCardHtml = "<p>end card</p>";
      VideoAdController controller = show();
      // Fetched from the script interfaces registered on the main web view.
      AppWebView.Commands commands = (AppWebView.Commands) shadowOf(controller.mainWebView).getJavascriptInterface("");
      commands.command("");
      // Before the skip there is no end web view, and the command leaves it null.
      shadowOf(Looper.getMainLooper()).idle();
      assertNull(controller.endWebView);
      controller.finishPlayback(true);

      // Right after the call the end card is still visible, and only running the main looper hides
      // it, so the command's effect is posted rather than immediate.
      commands.command("");
      assertEquals(View.VISIBLE, controller.endWebView.getVisibility());
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(View.GONE, controller.endWebView.getVisibility());
   }

   @Test
   public void rotationResizesTheContainerAndReportsIt() throws Exception
   {
      VideoAdController controller = show();
      overlayStarts(controller);
      AppModuleActivity shown = activity.get();

      // The same activity instance survives both changes. Landscape gives a centred 320 by 180
      // container and fires collapseUrls; portrait gives 180 by 320 and fires expandUrls.
      RuntimeEnvironment.setQualifiers("+land");
      activity.configurationChange();
      assertSame(shown, activity.get());
      assertCentred(controller, 320, 180);
      assertTrue(fired("collapseUrls"));

      RuntimeEnvironment.setQualifiers("+port");
      activity.configurationChange();
      assertCentred(controller, 180, 320);
      assertTrue(fired("expandUrls"));
   }

   @Test
   public void layoutKeepsTheAdUprightOnlyInItsOwnOrientation()
   {
      VideoAdController controller = show();
      // Orientation 1 is portrait and 2 is landscape. The container is 180 by 320 in portrait and
      // 320 by 180 in landscape, whether the ad is 320 by 180 or 180 by 320.
      controller.layoutVideo(1);
      assertCentred(controller, 180, 320);
      controller.layoutVideo(2);
      assertCentred(controller, 320, 180);

      controller.adWidth = 180;
      controller.adHeight = 320;
      controller.layoutVideo(1);
      assertCentred(controller, 180, 320);
      controller.layoutVideo(2);
      assertCentred(controller, 320, 180);
   }

   private void assertCentred(VideoAdController controller, int width, int height)
   {
      int[] screen = ScreenUtil.size(controller.activity);
      ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) controller.containerLayout.getLayoutParams();
      assertEquals(width, lp.width);
      assertEquals(height, lp.height);
      // Centred means equal margins on both sides: on a screen 480 pixels wide, a container 320
      // wide gets a left margin of 80.
      assertEquals((screen[0] - width) / 2, lp.leftMargin);
      assertEquals((screen[1] - height) / 2, lp.topMargin);
   }

   @Test
   public void webViewErrorClosesTheAd()
   {
      VideoAdController controller = show();
      overlayStarts(controller);
      WebView main = controller.mainWebView;

      // A web view error empties the root, destroys the main web view, finishes the activity,
      // reports closed and leaves AdEventHandler.active false.
      shadowOf(main).getWebViewClient().onReceivedError(main, WebViewClient.ERROR_CONNECT, "", "");
      assertEquals(0, controller.rootLayout.getChildCount());
      assertTrue(shadowOf(main).wasDestroyCalled());
      assertTrue(activity.get().isFinishing());
      assertTrue(events.contains("closed ad-url"));
      assertFalse(AdEventHandler.active);
   }

   @Test
   public void closeReportsClosedOnlyOnceShown()
   {
      // Closing before the overlay starts, and so before the ad was shown, reports nothing.
      show().closeAd();
      assertTrue(events.isEmpty());
   }

   @Test
   public void sendDurationUrlRefusesNegativeValues()
   {
      VideoAdController controller = show();
      // A negative value in either place is refused, while 10 and 10 is accepted.
      assertFalse(controller.sendDurationUrl(-1, 10));
      assertFalse(controller.sendDurationUrl(10, -1));
      assertTrue(controller.sendDurationUrl(10, 10));
   }

   @Test
   public void cacheEntriesSortSoonestExpiryFirst()
   {
      List<AdCache.CacheEntry> entries = new ArrayList<AdCache.CacheEntry>(Arrays.asList(
            new AdCache.CacheEntry("b", 30, ""), new AdCache.CacheEntry("a", 10, ""), new AdCache.CacheEntry("c", 20, "")));
      // Expiries of 30, 10 and 20 sort to a, c, b.
      Collections.sort(entries, AdCache.byExpiry);
      assertEquals("a", entries.get(0).fileName);
      assertEquals("c", entries.get(1).fileName);
      assertEquals("b", entries.get(2).fileName);
   }
}
