/*
 * Holds one process-wide bitmap cache whose limit is counted in bytes, and decodes drawable
 * resources downsampled toward a requested size. getInstance builds the cache on the first call
 * and returns that same object after that, so the context passed first is the one kept.
 * decodeSampledBitmap decodes twice: first for bounds only, then for pixels at the sample size
 * that calculateInSampleSize picks.
 */
package com.lorrafen.apps.agave.utils.icons;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

public class BitmapCache {
  private static BitmapCache instance;

  private final LruCache<String, Bitmap> cache;

  private final Context context;

  private BitmapCache(Context context) {
    this.context = context;

    // An eighth of the heap limit, sized in bytes
    int cacheSize = (int) Runtime.getRuntime().maxMemory() / 8;
    cache = new LruCache<String, Bitmap>(cacheSize) {
      @Override
      protected int sizeOf(String key, Bitmap bitmap) {
        // Counting bytes rather than entries makes the cache's maximum size a byte budget,
        // matching cacheSize.
        return byteSize(key, bitmap);
      }

      protected int byteSize(String key, Bitmap bitmap) {
        return bitmap.getByteCount();
      }
    };
  }

  public static BitmapCache getInstance(Context context) {
    if(instance == null) {
      instance = new BitmapCache(context);
    }
    return instance;
  }

  public Bitmap decodeSampledBitmap(Resources resources, int id, int reqWidth, int reqHeight) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    // With inJustDecodeBounds set, this first decode only fills outWidth and outHeight, without
    // allocating pixels.
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeResource(resources, id, options);
    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
    options.inJustDecodeBounds = false;
    return BitmapFactory.decodeResource(resources, id, options);
  }

  private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
    final int height = options.outHeight;
    final int width = options.outWidth;
    int inSampleSize = 1;

    if(height > reqHeight || width > reqWidth) {
      final int heightRatio = Math.round((float) height / (float) reqHeight);
      final int widthRatio = Math.round((float) width / (float) reqWidth);
      // Takes the smaller rounded ratio, so the decoded image stays near or above the request on
      // both sides; e.g. 1000x800 with a 200x200 request gives ratios 5 and 4, and 4 is picked.
      inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
    }
    return inSampleSize;
  }
}
