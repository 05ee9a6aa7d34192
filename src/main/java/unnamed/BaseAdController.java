/*
 * Shared base for the controllers of one ad. It keeps the ad's state flags, URL, session and
 * activity, and it declares the hooks that AppWebView calls as pages load, fail, navigate and send
 * commands. Its own helpers send tracking pings without waiting, report to the session only when
 * one is set, and size an end card to its container.
 */
package unnamed;

import android.content.Context;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.apptracker.android.module.AppModuleActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class BaseAdController
{
   public boolean started;
   public boolean loaded;
   public boolean ended;
   public boolean rewarded;
   public boolean loading;
   public boolean closeOnEnd;
   public String adUrl;
   public AdData ad;
   public AdSession session;
   public AppModuleActivity activity;

   public abstract void load(Context c, String url, AdData _ad);

   public abstract void setListener(AdSession _session);

   public abstract void setLoading(WebView webView, boolean _loading);

   public abstract boolean deleteCacheFile();

   public abstract boolean isEnabled();

   public abstract void onCommand(WebView webView, String param);

   public abstract void loadFallback();

   public abstract void onPageStarted(WebView webView);

   public abstract void onReceivedError(WebView webView);

   public abstract void onPageFinished(WebView webView, boolean mute);

   public abstract void onNavigated(WebView webView, String url);

   public abstract void hideWebView(WebView _webView);

   public abstract void showWebView(WebView _webView);

   public abstract boolean isClosed();

   /**
    * Each call starts its own thread and returns at once; nothing reports success, and any failure
    * is only logged.
    */
   public void fireUrl(final String url)
   {
      new Thread(new Runnable() {

         @Override
         public void run()
         {
            try
            {
               HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
               // Statuses of 400 and up are read from the error stream, which can be null, so the
               // null check covers both cases. Draining and closing the body lets the request
               // finish.
               InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
               if (in != null)
               {
                  in.readAllBytes();
                  in.close();
               }
               connection.disconnect();
            }
            catch (Exception e)
            {
               Logger.warn("", StringDecoder.decode("") + url);
               Logger.log("", e);
            }
         }
      }).start();
   }

   public void reportShown(AdSession s, String adUrl)
   {
      // A null session, as before setListener, simply drops the report.
      if (s != null)
      {
         s.onAdShown(adUrl);
      }
   }

   public void reportClick(AdSession s, String adUrl, String url)
   {
      if (s != null)
      {
         s.onAdClicked(adUrl, url);
      }
   }

   public void reportClosed(AdSession s, String adUrl)
   {
      if (s != null)
      {
         s.onAdClosed(adUrl);
      }
   }

   public void layoutEndCard(int layout, WebView card, RelativeLayout container)
   {
      // The card fills the container in both directions and gets the one rule passed as layout, a
      // RelativeLayout verb such as CENTER_IN_PARENT.
      container.updateViewLayout(card, ErrorReporter.params(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT, layout));
   }

   public void onEndNavigated()
   {
      ended = true;
   }
}
