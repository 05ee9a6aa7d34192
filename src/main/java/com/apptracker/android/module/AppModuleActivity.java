/*
 * Full-screen host for a video ad. start stores the controller in a static field and launches the
 * activity. onCreate then hands the controller the activity and its layouts and asks it to build
 * the video, lay it out and show the overlay. Rotation, pause and resume are passed straight to
 * the controller.
 */
package com.apptracker.android.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.RelativeLayout;

import unnamed.AdData;
import unnamed.VideoAdController;

public class AppModuleActivity extends Activity
{
   // the controller of the ad that the activity shows
   public static VideoAdController controller;

   public static void start(Context c, VideoAdController _controller, AdData ad)
   {
      // The controller is kept in a static field because the intent doesn't carry it, so start
      // must run before onCreate reads it.
      controller = _controller;
      Intent intent = new Intent(c, AppModuleActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      c.startActivity(intent);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      controller.activity = this;
      RelativeLayout root = new RelativeLayout(this);
      setContentView(root);
      controller.rootLayout = root;
      controller.containerLayout = new RelativeLayout(this);
      // setupVideo runs only after activity, rootLayout and containerLayout are assigned, and
      // layoutVideo runs only after the container is in the root.
      controller.setupVideo();
      root.addView(controller.containerLayout);
      controller.layoutVideo(getResources().getConfiguration().orientation);
      controller.showOverlay();
   }

   @Override
   public void onConfigurationChanged(Configuration newConfig)
   {
      super.onConfigurationChanged(newConfig);
      controller.layoutVideo(newConfig.orientation);
   }

   @Override
   protected void onPause()
   {
      super.onPause();
      controller.pauseVideo();
   }

   @Override
   protected void onResume()
   {
      super.onResume();
      controller.resumeVideo();
   }
}
