/*
 * Each of the video view and the two web views is checked for null first, so this also works on an
 * ad whose views were never built.
 */
package unnamed;

// releases what the ad holds, on the UI thread
public class CloseTask implements Runnable
{
   public VideoAdController controller;

   public CloseTask(VideoAdController c)
   {
      controller = c;
   }

   @Override
   public void run()
   {
      if (controller.videoView != null)
      {
         controller.videoView.stopPlayback();
      }
      if (controller.mainWebView != null)
      {
         controller.mainWebView.destroy();
      }
      if (controller.endWebView != null)
      {
         controller.endWebView.destroy();
      }
   }
}
