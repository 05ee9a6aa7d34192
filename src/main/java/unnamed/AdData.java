/*
 * Plain holder for one ad: its size, reward and skip rules, content and URLs, and one list of
 * tracking URLs per event. Every list starts empty rather than null, so code can loop over a list
 * that the ad never filled.
 */
package unnamed;

import java.util.ArrayList;

public class AdData
{
   public long id;
   public int width;
   public int height;
   public int trackDuration;
   public int rewardType;
   /**
    * In the tests this acts as a percent of the video: with 50, a position of 3000 of 10000 ms
    * gives no reward and 8000 does.
    */
   public int rewardThreshold;
   public int endCardLayout;
   /**
    * Read by AppVideoView.getSkipAllowTime.
    */
   public int skipTime;
   public boolean fullscreen;
   public boolean adEnabled;
   public boolean openNative;
   /**
    * Filled with the cached file's path after a successful preload, and left null when the
    * download fails.
    */
   public String videoPath;
   public String downloadUrl;
   public String storeUrl;
   public String mainHtml;
   public String endWebUrl;
   public String endCardHtml;
   public String endPageHtml;
   public ArrayList<String> startUrls = new ArrayList<String>();
   public ArrayList<String> videoStartUrls = new ArrayList<String>();
   public ArrayList<String> playUrls = new ArrayList<String>();
   public ArrayList<String> firstQuartileUrls = new ArrayList<String>();
   public ArrayList<String> midpointUrls = new ArrayList<String>();
   public ArrayList<String> thirdQuartileUrls = new ArrayList<String>();
   public ArrayList<String> completeUrls = new ArrayList<String>();
   public ArrayList<String> skipUrls = new ArrayList<String>();
   public ArrayList<String> pauseUrls = new ArrayList<String>();
   public ArrayList<String> resumeUrls = new ArrayList<String>();
   public ArrayList<String> muteUrls = new ArrayList<String>();
   public ArrayList<String> unmuteUrls = new ArrayList<String>();
   public ArrayList<String> endUrls = new ArrayList<String>();
   public ArrayList<String> errorUrls = new ArrayList<String>();
   public ArrayList<String> showUrls = new ArrayList<String>();
   public ArrayList<String> expandUrls = new ArrayList<String>();
   public ArrayList<String> collapseUrls = new ArrayList<String>();

   // the ad's texts stay hidden: returned as they are
   public static String decode(String s)
   {
      return s;
   }
}
