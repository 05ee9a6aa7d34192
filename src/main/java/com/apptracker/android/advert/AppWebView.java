/*
 * A JavaScript-enabled WebView that passes everything it sees to its BaseAdController. Client
 * forwards page start, finish, error and link events, and Commands forwards calls from the page's
 * script. The setters for visibilityControl, loadingURL and openNative should run before a page
 * loads, because the Client reads those flags on every event.
 */
package com.apptracker.android.advert;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import unnamed.BaseAdController;
import unnamed.StringDecoder;
import unnamed.TextDecoder;

public class AppWebView extends WebView
{
   public BaseAdController controller;
   public boolean visibilityControl;
   public String loadingURL;
   public boolean openNative;

   @SuppressLint("SetJavaScriptEnabled")
   public AppWebView(Context context, BaseAdController _controller)
   {
      super(context);
      controller = _controller;
      getSettings().setJavaScriptEnabled(true);
      setWebViewClient(new Client());
      // Commands is exposed to the page's script under the name from StringDecoder, and its
      // command method is what the page calls.
      addJavascriptInterface(new Commands(), StringDecoder.decode(""));
   }

   public void setVisibilityControl(boolean control)
   {
      visibilityControl = control;
   }

   public void setLoadingURL(String url)
   {
      loadingURL = url;
   }

   public void setOpenNative(boolean _openNative)
   {
      openNative = _openNative;
   }

   // tells that the device is offline
   public static void showOfflineToast(Context c)
   {
      Toast.makeText(c, TextDecoder.decode(""), Toast.LENGTH_SHORT).show();
   }

   public class Client extends WebViewClient
   {
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon)
      {
         // The loading flag is set before the view is hidden and before the controller hears of
         // the start.
         controller.setLoading(AppWebView.this, true);
         if (visibilityControl)
         {
            controller.hideWebView(AppWebView.this);
         }
         controller.onPageStarted(AppWebView.this);
      }

      @Override
      public void onPageFinished(WebView view, String url)
      {
         controller.setLoading(AppWebView.this, false);
         if (visibilityControl)
         {
            controller.showWebView(AppWebView.this);
         }
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
      {
         controller.onReceivedError(AppWebView.this);
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url)
      {
         // The page being loaded passes through unreported and loads in place; any other URL
         // counts as a navigation.
         if (url.equals(loadingURL))
         {
            return false;
         }
         controller.onNavigated(AppWebView.this, url);
         if (openNative)
         {
            // NEW_TASK lets the intent start from the view's context even when that context is not
            // an activity, and returning true keeps the WebView from loading the link itself.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            return true;
         }
         return false;
      }
   }

   // the overlay page sends its commands through this interface
   public class Commands
   {
      @JavascriptInterface
      public void command(final String param)
      {
         // Script calls arrive on a WebView background thread, so the command is posted to the
         // view's UI thread before the controller sees it.
         post(new Runnable() {

            @Override
            public void run()
            {
               controller.onCommand(AppWebView.this, param);
            }
         });
      }
   }
}
