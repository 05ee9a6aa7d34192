/*
 * Runs a video advertisement in an activity that load starts, with the player placed in rootLayout
 * and HTML web views for the overlay and end card placed in containerLayout. MediaPlayer callbacks
 * and web-view callbacks update a shared set of boolean flags, such as prepared, videoPlaying,
 * paused, the three quartile flags, endHandled and rewarded. These flags decide when each tracking
 * URL list on the ad is sent through fireUrl. Commands from the web content reach onCommand and
 * pause, resume, mute, replay, skip or end the video. Completion and skip both go through
 * finishPlayback, which shows an end page or opens the store link, and closeAd then removes the
 * views, prunes the cache folder and finishes the activity. The static loadAd downloads the video
 * file first and records each download in progress in pendingAds.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.apptracker.android.advert.AppVideoView;
import com.apptracker.android.advert.AppWebView;
import com.apptracker.android.module.AppModuleActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoAdController extends BaseAdController
{
   /**
    * Player built by setupVideo. stopVideo and onPageStarted use it without a null check, so
    * setupVideo must run before either of them.
    */
   public AppVideoView videoView;
   /**
    * Set by one onCommand branch and cleared by the replay branch. While it is true, onPrepared
    * sends the duration to the overlay page itself instead of waiting for that command.
    */
   public boolean showOnPrepare;
   
   /**
    * Set in onPrepared and cleared on replay. The duration command checks it to decide whether the
    * duration can be sent at once.
    */
   public boolean prepared;
   
   /**
    * Ensures the duration is sent at most once per play. Both onPrepared and the duration command
    * branch check it and then set it.
    */
   public boolean durationReported;
   
   /**
    * Set only by the completion listener.
    */
   public boolean completed;
   
   /**
    * Each quartile list fires at most once per play. load and the replay command both reset these
    * flags to false.
    */
   public boolean quartileOneFired;
   public boolean midpointFired;
   public boolean quartileThreeFired;
   
   /**
    * Set when the main page starts loading or on replay, and cleared by stopVideo. pauseVideo does
    * nothing while it is false, and layoutVideo sends expand or collapse tracking only while it is
    * true.
    */
   public boolean videoPlaying;
   /**
    * Set when an end web view replaces the overlay, and cleared when playback starts.
    */
   public boolean overlayShown;
   
   /**
    * True only after load has started the hosting activity. closeAd calls finish only in that
    * case.
    */
   public boolean activityStarted;
   
   /**
    * containerLayout holds the main and end web views, and layoutVideo positions it inside
    * rootLayout. rootLayout also receives the video view from setupVideo.
    */
   public RelativeLayout containerLayout;
   public RelativeLayout rootLayout;
   /**
    * Set by pauseVideo and cleared by resumeVideo. Only a paused video is seeked back and
    * restarted on resume.
    */
   public boolean paused;
   /**
    * Seconds left in the video and seconds until skip is allowed, both saved by pauseVideo.
    * resumeVideo sends them back to the page.
    */
   public int remainingSeconds;
   public int skipRemaining;
   
   /**
    * finishPlayback sets this at its end even for a skip, so the reward check there runs only on
    * the first call.
    */
   public boolean endHandled; // avoid duplicate post processing

   /**
    * Set by the error listener and cleared again on a successful prepare.
    */
   public boolean playerError;
   /**
    * Recreated every time an end page is shown, because both showEndWebView and the end command
    * remove the old one first. mainWebView is created lazily by showOverlay.
    */
   public AppWebView endWebView;
   public AppWebView mainWebView;
   public AppWebView secondaryWebView;
   /**
    * Copied from the ad in load. layoutVideo uses them to size the container, and they fill the
    * generated end page when the ad has no end page HTML.
    */
   public int adWidth;
   public int adHeight;
   public boolean firstShow = true;
   /**
    * onPageStarted casts this to AdEventHandler, so it must be one.
    */
   public AdListener callback;

   public VideoAdController(AdListener adListener)
   {
      callback = adListener;
   }
   
   /**
    * Resets the per-play flags before anything else, so a controller can be loaded again after an
    * earlier ad.
    */
   @Override
   public void load(Context c, String url, AdData _ad)
   {
      started = false;
      loaded = false;
      ended = false;
      adUrl = url;
      videoPlaying = false;
      paused = false;
      activityStarted = false;
      endHandled = false;
      quartileOneFired = midpointFired = quartileThreeFired = false;
      rewarded = false;
      overlayShown = false;

      if (loading)
      {
         Logger.log("", StringDecoder.decode(""));
      }
      
      // The ad is assigned before the null check, so even a call that fails the check replaces the
      // previous ad.
      ad = _ad;
      
      // On null input it returns without starting the activity, so activityStarted stays false and
      // closeAd will not finish any activity.
      if (c == null || url == null || _ad == null)
      {
         Logger.warn("", TextDecoder.decode(""));
         return;
      }
      
      adWidth = ad.width;
      adHeight = ad.height;
      
      // mark the handler active
      AdEventHandler.active = true;
      
      AppModuleActivity.start(c, this, ad);
      activityStarted = true;
      
      return;
   }
   
   /**
    * The stored session is passed to reportShown, reportClick and reportClosed.
    */
   @Override
   public void setListener(AdSession _session)
   {
      session = _session;
   }
   
   /**
    * Has no effect for video ads.
    */
   @Override
   public void setLoading(WebView webView, boolean _loading)
   {
   }
   
   /**
    * Creates the player, wires its four listeners, adds it to rootLayout and sets the video path.
    * It does not start playback: start is called from onPageStarted for the main web view and from
    * the replay command. activity, ad and rootLayout must already be set.
    */
   @SuppressLint("NewApi")
   public void setupVideo()
   {
      videoView = new AppVideoView(activity, ad);
      
      videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
         
         @Override
         public boolean onError(MediaPlayer mp, int what, int extra)
         {
            // Keeps the failing player so setMuted can still reach it. Returning false tells
            // MediaPlayer that this listener did not handle the error.
            Logger.error("", StringDecoder.restore("") + what + StringDecoder.unscramble("") + extra);
            
            videoView.setMediaPlayer(mp);
            playerError = true;
            
            return false;
         }
      });
      
      // Stores the player, sends the duration if the page already asked for it, then sends the
      // remaining time and skip time measured from the last paused position. Example: a duration
      // of 30000 ms and a paused position of 12000 gives (30000-12000)/1000 = 18 seconds. A 5 s
      // skip time gives (5000-12000)/1000 = -7, so no skip update is sent.
      videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
         
         @Override
         public void onPrepared(MediaPlayer mp)
         {
            Logger.log("", StringDecoder.reveal(""));
            videoView.setMediaPlayer(mp);
            playerError = false;
            prepared = true;
            
            // If the page has not asked yet, the duration command branch sends the duration later,
            // once prepared is true.
            if (showOnPrepare && !durationReported)
            {
               durationReported = true;
               // send duration to mainWebView
               int d = ad.trackDuration;
               // Integer division truncates, so 29700 ms is reported as 29.
               int actual = videoView.getDuration() / 1000;
               sendDurationUrl(d, actual);
               
            }
            
            int remaining = (videoView.getDuration() - videoView.getLastPausedPosition()) / 1000;
            sendTimeUpdate(remaining);
            
            int skipRemaining = (videoView.getSkipAllowTime() * 1000 - videoView.getLastPausedPosition()) / 1000;
            
            if (skipRemaining >= 0)
            {
               sendSkipTimeUrl(skipRemaining);
            }
            
            
            // Polls progress every 500 ms until all three quartile marks have fired. The same pass
            // also checks the progress-based reward.
            videoView.post(new Runnable() {
               
               @Override
               public void run()
               {
                  // do event check
                  if (videoView != null)
                  {
                     int d = videoView.getDuration();
                     int cur = videoView.getCurrentPosition();
                     // With a duration of 0, cur/0f gives Infinity when cur is above 0, which
                     // passes every mark. It gives NaN at position 0, which fails every comparison
                     // and keeps the polling going.
                     float perc = (float)cur / d;
                     
                     // event check
                     if (!rewarded && ad.rewardType == 1)
                     {
                        // The threshold is a percentage and -1 turns this check off. Example: a
                        // threshold of 80 with perc 0.8 gives 80 >= 80, so the ad is rewarded.
                        if (ad.rewardThreshold != -1 
                              && perc * 100 >= ad.rewardThreshold)
                        {
                           rewarded = true;
                        }
                     }
                     
                     // Because progress is polled, a mark fires at the first check at or after it,
                     // up to 0.5 s late. For a 30 s video the 25% mark fires at the first check at
                     // or after 7.5 s. A seek past several marks fires all of them in one pass.
                     if (!quartileOneFired && perc >= 0.25)
                     {
                        Logger.debug("", StringDecoder.reveal(""));
                        quartileOneFired = true;
                        if (ad.firstQuartileUrls == null || ad.firstQuartileUrls.size() == 0)
                        {
                           Logger.debug("", LabelDecoder.decode(""));
                        }
                        else
                        {
                           for (int i = 0; i < ad.firstQuartileUrls.size(); ++i)
                           {
                              try
                              {
                                 String url = ad.firstQuartileUrls.get(i);
                                 Logger.debug("", LabelDecoder.decode("") + url);
                                 fireUrl(url);
                              }
                              catch (Exception e)
                              {
                                 // Each URL is wrapped on its own so that one failure is reported
                                 // without stopping the remaining URLs.
                                 ErrorReporter.report(e, new StringBuilder(StringDecoder.reveal("")), "");
                              }
                           }
                           
                        }

                     }
                     
                     if (!midpointFired && perc >= 0.5)
                     {
                        Logger.debug("", StringDecoder.reveal(""));
                        midpointFired = true;
                        if (ad.midpointUrls == null || ad.midpointUrls.size() == 0)
                        {
                           Logger.debug("", LabelDecoder.decode(""));
                        }
                        else
                        {
                           for (int i = 0; i < ad.midpointUrls.size(); ++i)
                           {
                              try
                              {
                                 String url = ad.midpointUrls.get(i);
                                 Logger.debug("", LabelDecoder.decode("") + url);
                                 fireUrl(url);
                              }
                              catch (Exception e)
                              {
                                 ErrorReporter.report(e, new StringBuilder(StringDecoder.reveal("")), "");
                              }
                           }
                        }
                     }
                     
                     // Failures for third-quartile URLs are dropped silently rather than reported.
                     if (!quartileThreeFired && perc >= 0.75)
                     {
                        Logger.debug("", StringDecoder.reveal(""));
                        quartileThreeFired = true;
                        if (ad.thirdQuartileUrls != null && ad.thirdQuartileUrls.size() > 0)
                        {
                           for (int i = 0; i < ad.thirdQuartileUrls.size(); ++i)
                           {
                              try
                              {
                                 String url = ad.thirdQuartileUrls.get(i);
                                 Logger.debug("", LabelDecoder.decode("") + url);
                                 fireUrl(url);
                              }
                              catch (Exception e)
                              {
                              }
                           }
                        }
                     }
                     
                     // Polling ends as soon as all three flags are set. Because of this, a reward
                     // threshold above 75 is normally granted by finishPlayback instead.
                     if (!quartileOneFired || !midpointFired || !quartileThreeFired)
                     {
                        videoView.postDelayed(this, 500);
                     }
                  }
               }
            });
            
         }
      });
      
      videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
         
         @Override
         public boolean onInfo(MediaPlayer mp, int what, int extra)
         {
            // Only logs the info code and extra value. Returning false leaves the player's own
            // handling in place.
            Logger.error("", AdData.decode("") + what + TextDecoder.decode("") + extra);
            
            return false;
         }
      });
      
      videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
         
         @Override
         public void onCompletion(MediaPlayer mp)
         {
            Logger.log("", StringDecoder.decode(""));
            // Completion always takes the non-skip path through finishPlayback.
            completed = true;
            finishPlayback(false);
         }
      });
      
      RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
      // A fullscreen ad is centred, and any other ad is pinned to all four edges of rootLayout.
      // Both use MATCH_PARENT.
      if (ad.fullscreen)
      {
         lp.addRule(RelativeLayout.CENTER_IN_PARENT);

      }
      else
      {
         lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
         lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
         lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
         lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      }
      
      rootLayout.addView(videoView, lp);
      
      // Preparation runs asynchronously, and onPrepared fires once it finishes.
      videoView.setVideoPath(ad.videoPath);
      
      
   }
   
   /**
    * Returns false if the file cannot be deleted or if anything throws. Both onPageStarted and
    * closeAd call it.
    */
   @Override
   public boolean deleteCacheFile()
   {
      try
      {
         File f = AdCache.cacheFile(adUrl, ad, "");
         return f.delete();
      }
      catch (Exception e)
      {
         return false;
      }
   }
   
   /**
    * Shared end path: completion passes false and the skip command passes true. The steps are to
    * stop and hide the video, try an end page, fall back to the store link or close the ad, fire
    * skip or complete URLs, and grant the completion reward.
    */
   public void finishPlayback(boolean skip)
   {
      // stopVideo(true) also hides the main web view.
      stopVideo(true);
      
      Context c = activity.getApplicationContext();
      // When offline it returns early. In that case no skip or complete URLs fire, no reward is
      // granted and endHandled stays false.
      if (!NetworkUtil.isOnline(c))
      {
         AppWebView.showOfflineToast(c);
         loadFallback();

         return;
      }
      
      // This is false when a skip has no end card HTML, or when a completion uses the generated
      // page. In both cases the code below also runs.
      boolean endWebShown = showEndWebView(skip);
      
      if (!endWebShown)
      {
         try
         {
            // notify event
            reportClick(session, adUrl, null);
            
            if (ad.storeUrl != null && !"".equals(ad.storeUrl))
            {
               String storeUrl = ad.storeUrl;
               
               try
               {
                  // If no activity handles the first intent, a second intent built from the same
                  // storeUrl is tried. End URLs fire only when a store URL exists.
                  activity.startActivity(new Intent(
                        TextDecoder.decode(""),
                        Uri
                              .parse(StringDecoder.decode("")
                                    + storeUrl)));
               }
               catch (ActivityNotFoundException anfe)
               {
                  activity.startActivity(new Intent(
                        TextDecoder.decode(""),
                        Uri
                              .parse(StringDecoder.decode("")
                                    + storeUrl)));
               }
               
               fireEndUrls();
               
            }
            else
            {
               
               closeAd();
            }
         }
         catch (Exception e)
         {
            // Failures here are only logged, so the tracking URLs below still fire.
            Logger.log("", e);
         }
         
      }
      
      if (skip)
      {
         ArrayList<String> urls = ad.skipUrls;
         if (urls != null && urls.size() > 0)
         {
            for (int i = 0; i < urls.size(); ++i)
            {
               try
               {
                  String u = urls.get(i);
                  Logger.debug("", TextDecoder.decode("") + u);
                  fireUrl(u);
               }
               catch (Exception e)
               {
               }
            }
        }
      }
      else
      {
         ArrayList<String> urls = ad.completeUrls;
         if (urls != null && urls.size() > 0)
         {
            for (int i = 0; i < urls.size(); ++i)
            {
               try
               {
                  String u = urls.get(i);
                  Logger.debug("", StringDecoder.decode("") + u);
                  fireUrl(u);
               }
               catch (Exception e)
               {
               }
            }
        }
        
      }
      
      // grant the reward only on completion
      if (!endHandled && !skip)
      {
         // The polling runnable stops after the 75% mark, so a threshold of 100 is normally
         // reached only here.
         if (ad.rewardType == 1 && ad.rewardThreshold == 100 && !rewarded)
         {
            rewarded = true;
         }
      }
      
      // Set even on a skip, so a later completion will not grant the reward.
      endHandled = true;
      
   }
   
   /**
    * Returns false only when either value is negative. It builds a URL from the expected and
    * actual durations and loads it into mainWebView, so the overlay must already exist.
    */
   public boolean sendDurationUrl(int d, int actual)
   {
      if (d < 0 || actual < 0)
      {
         Logger.warn("", TextDecoder.decode("") + d + StringDecoder.decode("") + actual);
         return false;
      }
      
      String url = TextDecoder.decode("") + d + StringDecoder.decode("") + actual + TextDecoder.decode("");
      mainWebView.loadUrl(url);
      return true;
   }
   
   /**
    * Sends the seconds remaining to the overlay page by loading a URL built around t. It does
    * nothing when there is no overlay.
    */
   public void sendTimeUpdate(int t)
   {
      if (mainWebView != null)
      {
         String url = StringDecoder.decode("") + t + TextDecoder.decode("");
         mainWebView.loadUrl(url);
      }
   }
   
   /**
    * Sends the seconds until skip is allowed, in the same way as sendTimeUpdate.
    */
   public void sendSkipTimeUrl(int t)
   {
      if (mainWebView != null)
      {
         String url = TextDecoder.decode("") + t + StringDecoder.decode("");
         mainWebView.loadUrl(url);
      }
   }
   
   /**
    * Saves the current position so that resume, prepare and page-start calculations use it. It
    * then pauses and rounds both timers to the nearest second. Example: a duration of 30000 ms at
    * position 12400 gives round(17.6) = 18. A 5 s skip time gives round(-7.4) = -7. videoPlaying
    * stays true while paused.
    */
   public void pauseVideo()
   {
      if (videoView == null || !videoPlaying)
      {
         return;
      }
      
      paused = true;
      
      videoView.lastPausedPosition = videoView.getCurrentPosition();
      Logger.log("", MessageDecoder.decode("") + videoView.lastPausedPosition);
      
      videoView.pause();
      
      //calculate duration (timer) & skip timer
      remainingSeconds = Math.round((videoView.getDuration() - videoView.getCurrentPosition()) / 1000.0f);
      skipRemaining = Math.round((videoView.getSkipAllowTime() * 1000 - videoView.getCurrentPosition()) / 1000.0f);
      
      Logger.log("", StringDecoder.decode("") + remainingSeconds);
      
      // fire pause url
      ArrayList<String> urls = ad.pauseUrls;
      Logger.log("", TextDecoder.decode("") + urls.toString());
      
      // With no pause URLs it returns here, after the position and timers have already been saved.
      if (urls.size() <= 0)
      {
         return;
      }
      
      for (int i = 0; i < urls.size(); ++i)
      {
         try
         {
            fireUrl(urls.get(i));
         }
         catch (Exception e)
         {
            // ignore errors
         }
      }
   }
   
   /**
    * Seeks back to the saved position, restarts playback and fires resume URLs. The timer updates
    * after the if run on every call and send the values from the last pause, which are 0 if the
    * video was never paused.
    */
   public void resumeVideo()
   {
      if (videoView != null && paused)
      {
         paused = false;
         
         Logger.log("", StringDecoder.reveal("") + videoView.lastPausedPosition);
         videoView.seekTo(videoView.lastPausedPosition);
         videoView.start();
         
         // fire resume url
         ArrayList<String> urls = ad.resumeUrls;
         Logger.log("", TextDecoder.decode("") + urls.toString());
         
         for (int i = 0; i < urls.size(); ++i)
         {
            try
            {
               fireUrl(urls.get(i));
            }
            catch (Exception e)
            {
               // ignore errors
            }
         }
      }
      
      sendTimeUpdate(remainingSeconds);
      // A negative value means skip is already allowed, so nothing is sent.
      if (skipRemaining >= 0)
      {
         sendSkipTimeUrl(skipRemaining);
      }
   }
   
   /**
    * Resets the saved position to 0, so a later prepare or page start measures from the beginning.
    * When cleanOn is true it also hides the video and the main web view. videoPlaying is cleared
    * in every case.
    */
   public void stopVideo(boolean cleanOn)
   {
      videoView.setLastPausedPosition(0);
      if (cleanOn)
      {
         videoView.setVisibility(View.GONE);
         setOverlayVisible(true);
      }
      videoView.stopPlayback();
      videoPlaying = false;
   
   }
   
   /**
    * Returns false when the ad has no main HTML. Otherwise it creates the main web view once,
    * attaches it to containerLayout and loads the HTML. The last call passes true, which sets the
    * view to GONE.
    */
   public boolean showOverlay()
   {
      String html = ad.mainHtml;
      if (html == null || html.length() == 0)
      {
         return false;
      }
      
      if (mainWebView == null)
      {
         mainWebView = new AppWebView(activity, this);
         mainWebView.setVisibilityControl(false);
         mainWebView.setBackgroundColor(Color.TRANSPARENT);
      }
      
      // A View that still has a parent cannot be added to another ViewGroup, so it is detached
      // first.
      if (mainWebView.getParent() != null)
      {
         ((ViewGroup)mainWebView.getParent()).removeView(mainWebView);
      }
         
      RelativeLayout.LayoutParams lp = ErrorReporter.params(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.CENTER_IN_PARENT);
      
      containerLayout.addView(mainWebView, lp);
      
      mainWebView.setLoadingURL(null);
      loadHtml(mainWebView, html);
      
      setOverlayVisible(true);
      
      return true;
   }
   
   /**
    * true maps to GONE and false to VISIBLE. It does nothing until mainWebView exists.
    */
   public void setOverlayVisible(boolean hide)
   {
      int vis = View.VISIBLE;
      if (hide)
      {
         vis = View.GONE;
      }
      
      if (mainWebView != null)
      {
         mainWebView.setVisibility(vis);
      }
   }
   
   /**
    * Returns false when there is no player. The player is set only by the prepare or error
    * callback. Mute gives volumes (0,0) and unmute gives (1,1). The method still fires the
    * matching tracking list and returns true when setVolume throws.
    */
   public boolean setMuted(boolean mute)
   {
      if (videoView == null)
      {
         return false;
      }
      
      MediaPlayer p = videoView.getMediaPlayer();
      if (p == null)
      {
         return false;
      }

      float leftVolume = 1.0f;
      float rightVolume = 0.0f;
      if (mute)
      {
         leftVolume = 0.0f;
      }
      else
      {
         rightVolume = 1.0f;
      }
      
      try
      {
         p.setVolume(leftVolume, rightVolume);
      }
      catch (Exception e)
      {
         e.printStackTrace();
         Logger.log("", e);
      }
      
      if (mute)
      {
         ArrayList<String> muteUrls = ad.muteUrls;
         Logger.log("", TextDecoder.decode("") + muteUrls.toString());
         
         for (int i = 0; i < muteUrls.size(); ++i)
         {
            String url = muteUrls.get(i);
            fireUrl(url);
         }
      }
      else
      {
         ArrayList<String> unMuteUrls = ad.unmuteUrls;
         Logger.log("", StringDecoder.decode("") + unMuteUrls.toString());
         
         for (int i = 0; i < unMuteUrls.size(); ++i)
         {
            String url = unMuteUrls.get(i);
            fireUrl(url);
         }
      }
      
      return true;
   }
   
   /**
    * Static and shared by every controller. loadAd adds a key made of the type, a decoded string
    * and the ad id, and the download callback removes it. hasPendingAd searches the keys by
    * prefix.
    */
   public static HashMap<String, AdData> pendingAds = new HashMap<String, AdData>();
   
   @Override
   public boolean isEnabled()
   {
      return ad.adEnabled;
   }
   
   /**
    * Matches param without regard to case. The first matching branch handles the command and
    * returns, and an unmatched param does nothing.
    */
   @Override
   public void onCommand(WebView webView, String param)
   {
      Logger.debug("", StringDecoder.decode("") + param);
      
      if (param.equalsIgnoreCase(""))
      {
         // Hides any end web view, creates or reloads the overlay, and leaves it hidden.
         setEndWebVisible(true);
         showOverlay();
         setOverlayVisible(true);
         return ;
      }
      if (param.equalsIgnoreCase(""))
      {
         // Skip: takes the skip path through finishPlayback.
         finishPlayback(true);
         
         return;
      }
      if (param.equalsIgnoreCase(""))
      {
         // Stops and hides the video without firing any tracking URLs.
         stopVideo(true);
         
         return;
      }
      if (param.equalsIgnoreCase(""))
      {
         setMuted(true);
         return;
      }
      if (param.equalsIgnoreCase(""))
      {
         setMuted(false);
         return;
      }
      if (param.equalsIgnoreCase(""))
      {
         // Replay: restarts from position 0 and resets the duration and quartile state, so the
         // next duration request is sent again. It reloads the overlay HTML, fires play URLs and
         // hides the end web view.
         videoView.setVisibility(View.VISIBLE);
         setOverlayVisible(true);
         videoView.seekTo(0);
         videoView.start();
         
         showOnPrepare = false;
         prepared = false;
         durationReported = false;
         
           if (mainWebView != null)
           {
              String html = ad.mainHtml;
              if (html != null && html.length() > 0)
              {
                 mainWebView.setLoadingURL(null);
                 loadHtml(mainWebView, html);
              }
           }

         videoPlaying = true;
         overlayShown = false;
         //reset track event
         quartileOneFired = midpointFired = quartileThreeFired = false;
         
         ArrayList<String> urls = ad.playUrls;
         Logger.log("", TextDecoder.decode("") + urls.toString());
         
         for (int i = 0; i < urls.size(); ++i)
         {
            String url = urls.get(i);
            Logger.log("", StringDecoder.decode("") + url);
            fireUrl(url);
         }
         
         setEndWebVisible(true);
         
         return;
      }
      if (param.equalsIgnoreCase(""))
      {
         // Duration request: if the video is not yet prepared, onPrepared sends the duration. If
         // it is already prepared, the duration is sent here, once.
         showOnPrepare = true;
         if (!durationReported && prepared)
         {
            if (videoView != null)
            {
               durationReported = true;
               // send duration to mainWebView
               int actual = videoView.getDuration() / 1000;
               sendDurationUrl(ad.trackDuration, actual);
               return;
            }
         }
         
         return;
      }
      if (param.equalsIgnoreCase(""))
      {
         Logger.log("", TextDecoder.decode(""));
         pauseVideo();
         return;
      }
      if (param.equalsIgnoreCase(""))
      {
         Logger.log("", StringDecoder.decode(""));
         resumeVideo();
         return;
      }
      // These two commands are accepted and ignored.
      if (param.equalsIgnoreCase(""))
      {
         return;
      }
      if (param.equalsIgnoreCase(""))
      {
         return;
      }
      // Stops and hides the video. When online, it either loads ad.endWebUrl directly into a fresh
      // end web view, or reports a click and closes the ad when there is no such URL. Error URLs
      // fire only on the online path.
      if (param.equalsIgnoreCase(""))
      {
         Logger.log("", StringDecoder.decode(""));
         stopVideo(true);
         
         Context appContext = activity.getApplicationContext();
         if (!NetworkUtil.isOnline(appContext))
         {
            AppWebView.showOfflineToast(appContext);
            loadFallback();
         }
         else
         {
            boolean shown = false;
            // Because the old view is removed and nulled here, the null check below always creates
            // a new one.
            if (endWebView != null)
            {
               containerLayout.removeView(endWebView);
               endWebView = null;
            }
            String endUrl = ad.endWebUrl;
            if (endUrl != null 
                  && !"".equals(endUrl))
            {
               // try end web url, if not do normal route
               if (endWebView == null)
               {
                  endWebView = new AppWebView(activity, this);
                  
                  endWebView.setBackgroundColor(Color.TRANSPARENT);
                  endWebView.setVisibilityControl(false);
                  
                  RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                  lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                  ViewGroup parent = (ViewGroup)endWebView.getParent();
                  if (parent != null)
                  {
                     parent.removeView(endWebView);
                  }
                  containerLayout.addView(endWebView, lp);
                  endWebView.requestFocus();
               }
               
               setEndWebVisible(false);
               
               endWebView.setLoadingURL(null);
               endWebView.loadUrl(endUrl);
               
               shown = true;
               overlayShown = true;
               if (mainWebView != null)
               {
                  mainWebView.clearView();
               }
            }
            
            if (!shown)
            {
               try
               {
                  // notify event
                  reportClick(session, adUrl, null);
                  closeAd();
               }
               catch (Exception e)
               {
                  Logger.log("", e);
               }

            }
            
            ArrayList<String> urls = ad.errorUrls;
            Logger.log("", TextDecoder.decode("") + urls.toString());
            
            for (int i = 0; i < urls.size(); ++i)
            {
               try
               {
                  String url = urls.get(i);
                  Logger.debug("", StringDecoder.decode("") + url);
                  fireUrl(url);
               }
               catch (Exception e)
               {
               }
            }
         }
         
         return;
      }
   }
   
   /**
    * The base URL is built from the cache path and adUrl, so relative links in the HTML resolve
    * against it. The null last argument leaves the WebView without a history URL.
    */
   public void loadHtml(WebView webView, String html)
   {
      webView.loadDataWithBaseURL(TextDecoder.decode("") + AdCache.getCachePath() + StringDecoder.decode("") + adUrl + TextDecoder.decode(""),
            html, StringDecoder.decode(""), TextDecoder.decode(""), null);
      
   }
   
   /**
    * Each end URL is fired on its own, and any exception is ignored.
    */
   public void fireEndUrls()
   {
      final ArrayList<String> urls = ad.endUrls;
      Logger.log("", StringDecoder.decode("") + urls.toString());
      if (urls.size() > 0)
      {
         for (int i = 0; i < urls.size(); ++i)
         {
            try
            {
               Logger.log("", TextDecoder.decode("") + urls.get(i));
               fireUrl(urls.get(i));
            }
            catch (Exception e)
            {
            }
         }
      }
   }
   
   
   @Override
   public void loadFallback()
   {
      // Only the first call does anything while loading stays true. It passes false to
      // onPageFinished, which skips the show URLs and closes the ad.
      if (loading)
      {
         return;
      }
      loading = true;
      
      onPageFinished(endWebView, false);
   }
   
   @Override
   public void onPageStarted(WebView webView)
   {
      // On the first page start of any web view, it marks the ad as loaded, notifies the callback,
      // fires start URLs, reports the impression and deletes the cached file.
      if (!loaded)
      {
         loaded = true;
            
         ((AdEventHandler) callback).onEvent("", closeOnEnd, false);
         
         // fire ads
         List<String> startUrls = ad.startUrls;
         if (startUrls != null && startUrls.size() > 0)
         {
            for (String url : ad.startUrls)
            {
               fireUrl(url);
            }
            
         }
         reportShown(session, adUrl);
         deleteCacheFile();

      }
      
      // Playback starts only when the main overlay page starts loading. The timers are sent from
      // the last paused position, which stopVideo resets to 0.
      if (webView == mainWebView)
      {
         Logger.log("", StringDecoder.decode(""));
         
         ArrayList<String> urls = ad.videoStartUrls;
         Logger.log("", StringDecoder.decode("") + urls.toString());
         if (urls.size() > 0)
         {
            for (int i = 0; i < urls.size(); ++i)
            {
               try
               {
                  fireUrl(urls.get(i));
               }
               catch (Exception e)
               {
                  // ignore exception silently
               }
            }

         }
         
         videoView.start();
         videoPlaying = true;
         
         overlayShown = false;
         
         // show timer
         int remainingTime = (videoView.getDuration() 
               - videoView.getLastPausedPosition()) / 1000;
         
         sendTimeUpdate(remainingTime);
         
         // send skip count as well
         int skipLeftTime = 
               (videoView.getSkipAllowTime() * 1000 
                  - videoView.getLastPausedPosition()) / 1000;
         
         if (skipLeftTime >= 0)
         {
            sendSkipTimeUrl(skipLeftTime);
         }

         return;
      }
   }

   /**
    * Removes all views, runs CloseTask on the UI thread, deletes this ad's file and prunes the
    * cache folder. It then clears the active flag, finishes the activity if load started it, and
    * reports the close if the ad was shown. Each of the first two steps catches and reports its
    * own failure, so the later steps still run.
    */
   public void closeAd()
   {
      try
      {
         if (containerLayout != null)
         {
            containerLayout.removeAllViews();
         }
         
         if (rootLayout != null)
         {
            rootLayout.removeAllViews();
         }
      }
      catch (Exception e)
      {
         ErrorReporter.report(e, new StringBuilder(TextDecoder.decode("")), "");
      }

      try
      {
         activity.runOnUiThread(
               new CloseTask(this)
            );
      }
      catch (Exception e)
      {
         ErrorReporter.report(e, new StringBuilder(StringDecoder.decode("")), "");

      }
      
      deleteCacheFile();
      if (AdCache.cacheDir != null)
      {
         String cacheDir = AdCache.getCachePath();
         File cacheFolder = new File(cacheDir);
         String[] list = cacheFolder.list();
         if (list != null && list.length != 0)
         {
            ArrayList<AdCache.CacheEntry> files = new ArrayList<AdCache.CacheEntry>();
            ArrayList<String> needDelete = new ArrayList<String>();
            
            for (int i = 0; i < list.length; ++i)
            {
               String listItem = list[i];
               
               String[] comp = listItem.split("");
               // Only names that split into exactly three parts, and whose third part equals the
               // expected value, count as cache entries. The second part is read as an expiry time
               // in milliseconds.
               if (comp != null && comp.length == 3)
               {
                  if (!comp[2].equals(""))
                  {
                     continue;
                  }
                  long expiryTime = 0;
                  
                  try
                  {
                     expiryTime = Long.parseLong(comp[1]);
                  }
                  catch (NumberFormatException e)
                  {
                     // unparsable expiry stays 0 and counts as expired
                  }
                  
                  if (expiryTime < System.currentTimeMillis())
                  {
                     needDelete.add(listItem);
                  }
                  else
                  {
                     AdCache.CacheEntry entry = new AdCache.CacheEntry(listItem, expiryTime, "");
                     files.add(entry);
                  }
               }
            }
            
            // Unexpired entries are sorted and all but the last ten in byExpiry order are deleted.
            // Example: with 13 entries the loop runs for i = 0..2 and removes the first three.
            // With ten or fewer entries nothing is removed.
            Collections.sort(files, AdCache.byExpiry);
            // try to keep 10
            for (int i = 0; i < files.size() - 10; ++i)
            {
               AdCache.CacheEntry cached = files.get(i);
               needDelete.add(cached.fileName);
            }
            
            for (int i = 0; i < needDelete.size(); ++i)
            {
               File f = new File(cacheFolder, needDelete.get(i));
               // Names already deleted, or removed since the folder was listed, are skipped.
               if (f.exists())
               {
                  Logger.log("", StringDecoder.unmask("") + f.getName() + AdData.decode(""));
                  f.delete();
               }
            }
         }
      }
      
      if (callback != null)
      {
         // The active flag is cleared only when a callback exists.
         AdEventHandler.active = false;
      }
      if (activity != null && activityStarted)
      {
         activity.finish();
      }
      
      // loaded is set in onPageStarted, so an ad that never showed a page reports no close.
      if (loaded)
      {
         reportClosed(session, adUrl);
      }
      
   }
   
   /**
    * true maps to GONE and false to VISIBLE. It does nothing while there is no end web view.
    */
   public void setEndWebVisible(boolean hide)
   {
      int vis = View.VISIBLE;
      if (hide)
      {
         vis = View.GONE;
      }
      
      if (endWebView != null)
      {
         endWebView.setVisibility(vis);
      }
   }
   
   /**
    * Sizes containerLayout to the ad and centres it with margins. When the orientation matches the
    * ad's shape it uses width by height, otherwise the two are swapped. Example: a 1080x1920
    * portrait screen with a 720x1280 ad gives margins (1080-720)/2 = 180 and (1920-1280)/2 = 320.
    * A square ad always takes the swapped branch, and an ad larger than the screen gets negative
    * margins.
    */
   public void layoutVideo(int orientation)
   {
      try
      {
         int[] size = ScreenUtil.size(activity);
         int fullWidth = size[0];
         int fullHeight = size[1];

         if (orientation == Configuration.ORIENTATION_PORTRAIT && adHeight > adWidth
               || orientation == Configuration.ORIENTATION_LANDSCAPE && adHeight < adWidth)
         {
            ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(adWidth,
                  adHeight);
            int leftMargin = (fullWidth - adWidth) / 2;
            int topMargin = (fullHeight - adHeight) / 2;
            lp.setMargins(leftMargin, topMargin, 0, 0);

            RelativeLayout.LayoutParams newLp = new RelativeLayout.LayoutParams(
                  lp);

            // The new layout applies only while the container is a direct child of rootLayout.
            if (containerLayout.getParent() == rootLayout)
            {
               rootLayout.updateViewLayout(containerLayout, newLp);
            }

         }
         else
         {
            ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(adHeight,
                  adWidth);
            int leftMargin = (fullWidth - adHeight) / 2;
            int topMargin = (fullHeight - adWidth) / 2;
            lp.setMargins(leftMargin, topMargin, 0, 0);

            RelativeLayout.LayoutParams newLp = new RelativeLayout.LayoutParams(
                  lp);
            
            if (containerLayout.getParent() == rootLayout)
            {
               rootLayout.updateViewLayout(containerLayout, newLp);
            }
         }

         // During playback, portrait fires expand URLs and any other orientation fires collapse
         // URLs.
         if (this.videoPlaying)
         {
            // report layout change url here
            if (orientation == Configuration.ORIENTATION_PORTRAIT)
            {
               ArrayList<String> urls = ad.expandUrls;
               Logger.log("", TextDecoder.decode("") + urls.toString());
               if (urls.size() > 0)
               {
                  for (int i = 0; i < urls.size(); ++i)
                  {
                     Logger.log("", StringDecoder.decode("") + urls.get(i));
                     fireUrl(urls.get(i));
                  }
               }
            }
            else
            {
               ArrayList<String> urls = ad.collapseUrls;
               Logger.log("", TextDecoder.decode("") + urls.toString());
               if (urls.size() > 0)
               {
                  for (int i = 0; i < urls.size(); ++i)
                  {
                     Logger.log("", StringDecoder.decode("") + urls.get(i));
                     fireUrl(urls.get(i));
                  }
               }
            }

         }
      }
      catch (Exception e)
      {
         // Any failure, including a missing activity or container, is only logged.
         Logger.log("", e);
      }

   }
   
   @Override
   public void onReceivedError(WebView webView)
   {
      Logger.debug("", TextDecoder.decode(""));
      closeAd();
   }
   
   @Override
   public void onPageFinished(WebView webView, boolean mute)
   {
      Logger.log("", TextDecoder.decode(""));
      if (mute)
      {
         ArrayList<String> urls = ad.showUrls;
         Logger.log("", StringDecoder.decode("") + urls.toString());
         if (urls.size() > 0)
         {
            for (int i = 0; i < urls.size(); ++i)
            {
               try
               {
                  Logger.log("", TextDecoder.decode("") + urls.get(i));
                  fireUrl(urls.get(i));
               }
               catch (Exception e)
               {
                  // ignore exception silently
               }
            }
         }
      }

      closeAd();
   }
   
   @Override
   public void onNavigated(WebView webView, String url)
   {
       Logger.log("", StringDecoder.decode("") + url);
       
       fireEndUrls();
       
       if (webView == mainWebView)
       {
          stopVideo(false);
          if (session != null)
          {
             reportClick(session, adUrl, url);
          }
       }
       else if (webView == endWebView)
       {
          reportClick(session, adUrl, url);
          onEndNavigated();
       }
       
      
   }
   
   @Override
   public void hideWebView(WebView _webView)
   {
      if (_webView != null)
      {
         _webView.setVisibility(View.GONE);
      }
      containerLayout.setVisibility(View.GONE);
   }
   
   @Override
   public void showWebView(WebView _webView)
   {
      if (_webView != null)
      {
         _webView.setVisibility(View.VISIBLE);
      }
      containerLayout.setVisibility(View.VISIBLE);
   }

   /**
    * Ads with id 0 are not downloaded. Otherwise the file is downloaded next to the cached ad file
    * and the ad is recorded in pendingAds. Both branches return false, and the result arrives
    * through adEventHandler.
    */
   public static boolean loadAd(final AdData ad, final String type, final AdEventHandler adEventHandler,
         final boolean closeOnEnd, final boolean refreshOnEnd)
   {
      Downloader.DownloadCallback callback = new Downloader.DownloadCallback() {

         // Removes the pending entry, then notifies the handler in both cases. On success it first
         // stores the file path in the ad and saves the ad to its cache file.
         @Override
         public void onDownloaded(String filePath)
         {
            if (pendingAds.get(type + StringDecoder.decode("") + ad.id) != null)
            {
               pendingAds.remove(type + StringDecoder.unmask("") + ad.id);
            }

            if (filePath == null)
            {
               Logger.warn("", StringDecoder.decode(""));
               if (adEventHandler != null)
               {
                  adEventHandler.onEvent("", closeOnEnd, refreshOnEnd);
               }
            }
            else
            {
               ad.videoPath = filePath;
               File fileStored = AdCache.cacheFile(type, ad, "");
               AdCache.save(fileStored, ad);
               if (adEventHandler != null)
               {
                  adEventHandler.onEvent("", closeOnEnd, refreshOnEnd);
               }
            }

         }
      };

      if (ad.id != 0)
      {
         File fileStored = AdCache.cacheFile(type, ad, "");
         Downloader.DownloadCallback.download(ad.downloadUrl, fileStored.getParent(), fileStored.getName(),
               callback);
         pendingAds.put(type
               + TextDecoder.decode("") + ad.id, ad);
         return false;
      }
      else
      {
         return false;
      }
   }

   /**
    * Skip uses endCardHtml and returns false without creating a view when there is none.
    * Completion uses endPageHtml. If that is missing it shows a page generated from adWidth and
    * adHeight but returns false, so finishPlayback still opens the store link or closes the ad.
    */
   public boolean showEndWebView(boolean skip)
   {
      Logger.log("", TextDecoder.decode("") + skip);
      if (endWebView != null)
      {
         containerLayout.removeView(endWebView);
         endWebView = null;
      }
      
      String html;
      boolean shown;
      if (skip)
      {
         html = ad.endCardHtml;
         if (html == null || "".equals(html))
         {
            return false;
         }
         shown = true;
      }
      else
      {
         html = ad.endPageHtml;
         if (html == null || "".equals(html))
         {
            // no end page, use a generated one sized to the ad
            html = String.format(StringDecoder.decode(""),
                  Integer.valueOf(adWidth), Integer.valueOf(adHeight));
            shown = false;
         }
         else
         {
            shown = true;
         }
      }
      
      Logger.log("", TextDecoder.decode(""));
      // endWebView is always null at this point because of the removal above, so each call builds
      // a fresh view with the ad's openNative setting.
      if (endWebView == null)
      {
         endWebView = new AppWebView(activity, this);
         endWebView.setBackgroundColor(Color.TRANSPARENT);
         endWebView.setVisibilityControl(false);
         endWebView.setOpenNative(ad.openNative);
         
         RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
         lp.addRule(RelativeLayout.CENTER_IN_PARENT);
         ViewGroup parent = (ViewGroup)endWebView.getParent();
         if (parent != null)
         {
            parent.removeView(endWebView);
         }
         containerLayout.addView(endWebView, lp);
         endWebView.requestFocus();
      }
      
      setEndWebVisible(false);
      // Placement follows ad.endCardLayout. The view is shown before its HTML is loaded.
      layoutEndCard(ad.endCardLayout, endWebView, containerLayout);
      endWebView.setLoadingURL(null);
      loadHtml(endWebView, html);
      
      // Only the skip path clears the overlay and marks the end page as shown.
      if (skip)
      {
         overlayShown = true;
         Logger.log("", StringDecoder.decode(""));
         if (mainWebView != null)
         {
            mainWebView.clearView();
         }
      }
      
      return shown;
   }

   /**
    * Returns the loaded flag, which onPageStarted sets on the first page start and only load
    * clears.
    */
   @Override
   public boolean isClosed()
   {
      return loaded;
   }
   
   /**
    * Scans every pendingAds key and returns true when a key begins with the given value followed
    * by the decoded string, which is the type part of loadAd's key.
    */
   public static boolean hasPendingAd(String session)
   {
      for(Map.Entry<String, AdData> entry : pendingAds.entrySet())
      {
         String k = entry.getKey();
         if (k.indexOf(session + TextDecoder.decode("")) == 0)
         {
            return true;
         }
      }
      
      return false;
   }
   
   
}
