/*
 * Resolves drawables and color state lists for a Context, and keeps a per-Context cache of color
 * state lists below API level 23. On 23 and up, loadColorStateList goes straight to the framework.
 * Below 23 it checks the cache first, then inflates the XML itself and stores the result, and
 * otherwise hands off to ColorStateListFallback. Each cache entry remembers the Configuration it
 * was built under, and a lookup under a different configuration drops it. colorStateCache is only
 * touched while holding cacheLock, and its weak keys let a Context be collected together with its
 * entries.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import java.util.WeakHashMap;

public final class AppCompatResources {
   /**
    * One TypedValue per thread, reused by isColorResource so lookups don't allocate; each call
    * overwrites its contents.
    */
   public static final ThreadLocal<TypedValue> tempTypedValue = new ThreadLocal<>();
   public static final WeakHashMap<Context, SparseArray<AppCompatResources.ColorStateListCacheEntry>> colorStateCache = new WeakHashMap<>(0);
   public static final Object cacheLock = new Object();

   public static Drawable getDrawable(Context context, int resId) {
      return DrawableManager.get().getDrawable(context, resId);
   }

   public static void addColorStateListToCache(Context context, int resId, ColorStateList value) {
      synchronized (cacheLock) {
         SparseArray<AppCompatResources.ColorStateListCacheEntry> existing = colorStateCache.get(context);
         SparseArray<AppCompatResources.ColorStateListCacheEntry> entries = existing;
         if (existing == null) {
            entries = new SparseArray<>();
            colorStateCache.put(context, entries);
         }

         // Saving the current Configuration lets getCachedColorStateList reject this entry after a
         // configuration change such as a switch of orientation or night mode.
         AppCompatResources.ColorStateListCacheEntry entry = new AppCompatResources.ColorStateListCacheEntry(value, context.getResources().getConfiguration());
         // append replaces any earlier entry stored under the same resId.
         entries.append(resId, entry);
      }
   }

   public static ColorStateList getCachedColorStateList(Context context, int resId) {
      synchronized (cacheLock) {
         SparseArray<AppCompatResources.ColorStateListCacheEntry> entries = colorStateCache.get(context);
         if (entries != null && entries.size() > 0) {
            AppCompatResources.ColorStateListCacheEntry entry = entries.get(resId);
            if (entry != null) {
               // A stale entry is removed, so the caller re-inflates under the new configuration
               // and caches the fresh result.
               if (entry.configuration.equals(context.getResources().getConfiguration())) {
                  return entry.colorStateList;
               }
               entries.remove(resId);
            }
         }

         return null;
      }
   }

   public static TypedValue getTypedValue() {
      TypedValue value = tempTypedValue.get();
      if (value == null) {
         value = new TypedValue();
         tempTypedValue.set(value);
      }

      return value;
   }

   public static ColorStateList loadColorStateList(Context context, int resId) {
      if (Build.VERSION.SDK_INT >= 23) {
         return context.getColorStateList(resId);
      } else {
         ColorStateList cached = getCachedColorStateList(context, resId);
         if (cached != null) {
            return cached;
         } else {
            ColorStateList inflated = inflateColorStateList(context, resId);
            if (inflated != null) {
               addColorStateListToCache(context, resId, inflated);
               return inflated;
            } else {
               // Reached when the resource is a plain color or when inflation failed.
               return ColorStateListFallback.getColorStateList(context, resId);
            }
         }
      }
   }

   public static ColorStateList inflateColorStateList(Context context, int resId) {
      // A plain color has no XML to parse, so returning null sends loadColorStateList to the
      // fallback.
      if (isColorResource(context, resId)) {
         return null;
      } else {
         Resources r = context.getResources();
         XmlResourceParser parser = r.getXml(resId);

         try {
            return ColorStateListInflater.createFromXml(r, parser, context.getTheme());
         } catch (Exception e) {
            Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", e);
            return null;
         } finally {
            // Closes the parser on success and on failure alike.
            parser.close();
         }
      }
   }

   // True for plain color values (TypedValue.TYPE_FIRST_COLOR_INT..TYPE_LAST_COLOR_INT)
   public static boolean isColorResource(Context context, int resId) {
      Resources r = context.getResources();
      TypedValue value = getTypedValue();
      // Passing true resolves references, so an alias that points to a color still counts as a
      // color.
      r.getValue(resId, value, true);
      return value.type >= 28 && value.type <= 31;
   }

   public static class ColorStateListCacheEntry {
      public final ColorStateList colorStateList;
      public final Configuration configuration;

      public ColorStateListCacheEntry(ColorStateList csl, Configuration config) {
         this.colorStateList = csl;
         this.configuration = config;
      }
   }
}
