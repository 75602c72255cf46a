/*
 * Linear layout that slides vertically by its own height when shown or hidden. show makes it
 * visible and plays a slide up from below into place. hide plays the reverse and sets the layout
 * GONE when that animation ends. Both animations are built lazily once and use the static
 * duration.
 */
package com.obteren.bluehour.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.obteren.bluehour.R;

import kotlin.jvm.internal.Intrinsics;

public final class SlidingLinearLayout extends LinearLayout {
   /**
    * Static, so it is shared by every instance; each two-argument construction overwrites it, and
    * the other constructors leave its current value.
    */
   public static int duration;
   public Animation inAnimation;
   public Animation outAnimation;

   /**
    * Built once, using the height at the first call; later size changes don't alter the slide
    * distance.
    */
   private final Animation getInAnimation() {
      if (this.inAnimation == null) {
         // Y moves from height to 0, so a layout 300 px tall starts 300 px below its place and
         // rises into it.
         TranslateAnimation animation = new TranslateAnimation(0.0F, 0.0F, this.getHeight(), 0.0F);
         this.inAnimation = animation;
         if (this.inAnimation != null) {
            animation.setDuration(duration);
         }
      }

      return this.inAnimation;
   }

   private final Animation getOutAnimation() {
      if (this.outAnimation == null) {
         // Mirror of the in animation, moving the layout down from its place by its height.
         TranslateAnimation animation = new TranslateAnimation(0.0F, 0.0F, 0.0F, this.getHeight());
         this.outAnimation = animation;
         if (this.outAnimation != null) {
            animation.setDuration(duration);
         }

         if (this.outAnimation != null) {
            // hide the layout once it has slid out
            animation.setAnimationListener(new Animation.AnimationListener() {
               @Override
               public void onAnimationEnd(Animation arg0) {
                  Intrinsics.checkNotNullParameter(arg0, "arg0");
                  // Applied only at the end, so the layout stays visible while it slides out.
                  SlidingLinearLayout.this.setVisibility(View.GONE);
               }

               @Override
               public void onAnimationRepeat(Animation arg0) {
                  Intrinsics.checkNotNullParameter(arg0, "arg0");
               }

               @Override
               public void onAnimationStart(Animation arg0) {
                  Intrinsics.checkNotNullParameter(arg0, "arg0");
               }
            });
         }
      }

      return this.outAnimation;
   }

   public final void show() {
      this.setVisibility(View.VISIBLE);
      // Visibility is set first so the layout is drawn during the slide in.
      this.startAnimation(this.getInAnimation());
   }

   public final void hide() {
      this.startAnimation(this.getOutAnimation());
   }

   public SlidingLinearLayout(Context context, AttributeSet attrs) {
      super(context, attrs);
      Resources res;
      int value;
      // A null context or null resources leaves the duration at 0, so the animations end at once.
      if (context != null && (res = context.getResources()) != null) {
         value = res.getInteger(R.integer.animation_expandablelayout_duration);
      } else {
         value = 0;
      }

      duration = value;
   }

   @SuppressLint({"NewApi"})
   public SlidingLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
   }

   public SlidingLinearLayout(Context context) {
      super(context);
   }
}
