/*
 * Downloads one URL into a named file and hands the callback the file's path, or null if anything
 * went wrong. The static download method lives inside DownloadCallback, so callers reach it
 * through that interface.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class Downloader
{
   public interface DownloadCallback
   {
      void onDownloaded(String filePath);

      // fetches the URL into folder/name on a background thread; the callback comes on the main thread,
      // so never before a caller there has returned
      static void download(final String url, final String folder, final String name, final DownloadCallback cb)
      {
         // The handler is bound to the main looper rather than the caller's, so the callback lands
         // on the main thread whichever thread calls download.
         final Handler main = new Handler(Looper.getMainLooper());
         new Thread(new Runnable() {

            @Override
            public void run()
            {
               // Stays null unless the copy finished, so a status of 400 or more, or any
               // exception, reaches the callback as null.
               String path = null;
               try
               {
                  HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                  if (connection.getResponseCode() < 400)
                  {
                     File file = new File(folder, name);
                     InputStream in = connection.getInputStream();
                     // The folder must already exist, and a file with the same name is
                     // overwritten.
                     Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                     in.close();
                     path = file.getPath();
                  }
                  connection.disconnect();
               }
               catch (Exception e)
               {
                  Logger.log("", e);
               }
               final String result = path;
               main.post(new Runnable() {

                  @Override
                  public void run()
                  {
                     cb.onDownloaded(result);
                  }
               });
            }
         }).start();
      }
   }
}
