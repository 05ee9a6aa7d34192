/*
 * A VideoView that carries its ad, the MediaPlayer handed to it once known, and the position saved
 * on pause so that playback can seek back there on resume.
 */
package com.apptracker.android.advert;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.VideoView;

import unnamed.AdData;

public class AppVideoView extends VideoView
{
   // the position kept by a pause
   public int lastPausedPosition;
   public AdData ad;
   public MediaPlayer mediaPlayer;

   public AppVideoView(Context context, AdData _ad)
   {
      super(context);
      ad = _ad;
   }

   public int getLastPausedPosition()
   {
      return lastPausedPosition;
   }

   public void setLastPausedPosition(int position)
   {
      lastPausedPosition = position;
   }

   /**
    * Reads skipTime from the ad given at construction, so that ad must not be null.
    */
   public int getSkipAllowTime()
   {
      return ad.skipTime;
   }

   public void setMediaPlayer(MediaPlayer player)
   {
      mediaPlayer = player;
   }

   public MediaPlayer getMediaPlayer()
   {
      return mediaPlayer;
   }
}
