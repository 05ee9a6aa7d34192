/*
 * Static cache state: the folder that ad files go in, and a map from file path to the ad saved
 * there. cacheDir must be set before getCachePath or cacheFile is called.
 */
package unnamed;

import java.io.File;
import java.util.Comparator;
import java.util.HashMap;

public class AdCache
{
   // set by the app to its cache folder
   public static File cacheDir;

   // the ads held in the cache, by the path of their file
   public static HashMap<String, AdData> saved = new HashMap<String, AdData>();

   public static String getCachePath()
   {
      return cacheDir.getPath();
   }

   public static File cacheFile(String key, AdData ad, String suffix)
   {
      // The name joins the key, a decoded constant, the ad id and the suffix, so each pair of key
      // and ad maps to one file.
      return new File(cacheDir, key + StringDecoder.decode("") + ad.id + suffix);
   }

   public static void save(File f, AdData ad)
   {
      // Saving a second ad under the same path replaces the first.
      saved.put(f.getPath(), ad);
   }

   public static class CacheEntry
   {
      public String fileName;
      public long expiry;

      public CacheEntry(String fileName, long expiry, String kind)
      {
         this.fileName = fileName;
         this.expiry = expiry;
      }
   }

   // soonest expiry first
   public static Comparator<CacheEntry> byExpiry = new Comparator<CacheEntry>() {

      @Override
      public int compare(CacheEntry a, CacheEntry b)
      {
         // Long.compare is used rather than subtraction, so a huge gap between expiries can't
         // overflow into the wrong sign.
         return Long.compare(a.expiry, b.expiry);
      }
   };
}
