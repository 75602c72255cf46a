/*
 * Shows a moon image for a phase number between 0 and 8. A new view starts at phase 0, and
 * setPhase swaps the drawable, loaded through ResourceLoader with the given context.
 */
package com.obteren.bluehour.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obteren.bluehour.R;

import unnamed.ResourceLoader;

public class Moon_View extends ImageView
{
  public Moon_View(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    setPhase(0, context);
  }

  /**
   * Phases 0 to 7 each map to their own drawable, and 8 maps back to the phase 0 image. Any other
   * value changes nothing and leaves the current image in place.
   */
  public void setPhase(int phase, Context context)
  {
    switch (phase)
    {
      case 0:
        setImageDrawable(ResourceLoader.getDrawable(context, R.drawable.moon0));
        break;
      case 1:
        setImageDrawable(ResourceLoader.getDrawable(context, R.drawable.moon1));
        break;
      case 2:
        setImageDrawable(ResourceLoader.getDrawable(context, R.drawable.moon2));
        break;
      case 3:
        setImageDrawable(ResourceLoader.getDrawable(context, R.drawable.moon3));
        break;
      case 4:
        setImageDrawable(ResourceLoader.getDrawable(context, R.drawable.moon4));
        break;
      case 5:
        setImageDrawable(ResourceLoader.getDrawable(context, R.drawable.moon5));
        break;
      case 6:
        setImageDrawable(ResourceLoader.getDrawable(context, R.drawable.moon6));
        break;
      case 7:
        setImageDrawable(ResourceLoader.getDrawable(context, R.drawable.moon7));
        break;
      case 8:
        setImageDrawable(ResourceLoader.getDrawable(context, R.drawable.moon0));
    }
  }
}
