/*
 * Image view that shows one moon-phase drawable chosen by an integer phase, starting at phase 0
 * when inflated.
 */
package com.obteren.bluehour.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.obteren.bluehour.R;

import androidx.core.content.ContextCompat;

public final class MoonView extends AppCompatImageView {
   public final void setPhase(int phase, Context context) {
      // With a null context, nothing is loaded and the current image is left as it is.
      if (context != null) {
         int res;
         switch(phase) {
         case 0:
         // Phase 8 wraps around to the same image as phase 0, so a cycle running from 0 to 8
         // starts and ends on moon0.
         case 8:
            res = R.drawable.moon0;
            break;
         case 1:
            res = R.drawable.moon1;
            break;
         case 2:
            res = R.drawable.moon2;
            break;
         case 3:
            res = R.drawable.moon3;
            break;
         case 4:
            res = R.drawable.moon4;
            break;
         case 5:
            res = R.drawable.moon5;
            break;
         case 6:
            res = R.drawable.moon6;
            break;
         case 7:
            res = R.drawable.moon7;
            break;
         // Values outside 0 to 8 return without touching the current image.
         default:
            return;
         }

         setImageDrawable(ContextCompat.getDrawable(context, res));
      }

   }

   public MoonView(Context context, AttributeSet attrs) {
      super(context, attrs);
      setPhase(0, context);
   }

}
