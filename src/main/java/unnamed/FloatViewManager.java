/*
 * Builds the floating image that DragSortListView shows while a row is dragged. It takes a bitmap
 * snapshot of the row, shows it in one reused ImageView, and recycles the bitmap when the drag
 * ends.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.mobeta.android.dslv.DragSortListView;

public class FloatViewManager implements DragSortListView.FloatViewManager {
   public ListView listView;
   public Bitmap floatBitmap;
   public ImageView floatView;
   public int backgroundColor = Color.BLACK;

   public FloatViewManager(ListView lv) {
      listView = lv;
   }

   /**
    * Creates a Bitmap copy of the list item currently shown at
    * ListView <var>position</var>.
    */
   @Override
   public View onCreateFloatView(int position) {
      // Converts the adapter position to a child index: position 5 with 1 header and a first
      // visible position of 3 gives child 3.
      View v = listView.getChildAt(position + listView.getHeaderViewsCount() - listView.getFirstVisiblePosition());

      if(v == null) {
         return null;
      }

      // Cleared so the pressed highlight doesn't appear in the snapshot.
      v.setPressed(false);

      v.setDrawingCacheEnabled(true);

      // createBitmap copies the drawing cache, so the bitmap survives disabling the cache on the
      // next line.
      floatBitmap = Bitmap.createBitmap(v.getDrawingCache());
      v.setDrawingCacheEnabled(false);

      if(floatView == null) {
         floatView = new ImageView(listView
                                           .getContext());
      }
      floatView.setBackgroundColor(backgroundColor);
      floatView.setPadding(0, 0, 0, 0);
      floatView.setImageBitmap(floatBitmap);
      floatView.setLayoutParams(new ViewGroup.LayoutParams(v.getWidth(), v.getHeight()));

      return floatView;
   }

   @Override
   public void onDragFloatView(View floatView, Point position, Point touch) {
   }

   @Override
   public void onDestroyFloatView(View floatView) {
      ((ImageView)floatView).setImageDrawable(null);

      // Assumes onCreateFloatView ran and returned a view; otherwise floatBitmap is null here.
      floatBitmap.recycle();
      floatBitmap = null;
   }

   public void setBackgroundColor(int color) {
      backgroundColor = color;
   }
}
