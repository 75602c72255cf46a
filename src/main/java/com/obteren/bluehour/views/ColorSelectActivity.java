/*
 * Shows a grid of colour swatches and returns the chosen colour to the caller as an activity
 * result. onCreate applies the saved language and dialog theme and inflates the layout. It then
 * gives each of the twenty swatch ImageViews a tinted ripple image from createSwatch and registers
 * this activity as its click listener. Views are looked up through findCachedViewById, which
 * memoizes lookups in viewCache. A tap runs onClick, which maps the tapped view's id to a colour
 * resource, resolves it to an ARGB int, stores it under the "color" extra with RESULT_OK and
 * finishes; taps on any other id are ignored.
 */
package com.obteren.bluehour.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.obteren.bluehour.R;

import java.util.HashMap;

import unnamed.PreferenceSettings;
import unnamed.ResourceIds;
import unnamed.CommonUtils;
import androidx.core.content.ContextCompat;

public final class ColorSelectActivity extends Activity implements View.OnClickListener {
   /**
    * Raw map from boxed view id to the View found for it; it is created on first use and never
    * cleared, so entries live as long as the activity.
    */
   public HashMap viewCache;

   /**
    * Returns the view for resId, calling findViewById only on a cache miss. A lookup that finds
    * nothing stores null, which reads back as a miss, so a missing id is searched again on every
    * call.
    */
   public View findCachedViewById(int resId) {
      if (viewCache == null) {
         viewCache = new HashMap();
      }

      // resId is autoboxed to Integer, which is the same key type used by the put below.
      View view = (View)viewCache.get(resId);
      if (view == null) {
         view = findViewById(resId);
         viewCache.put(resId, view);
      }

      return view;
   }

   /**
    * RippleDrawable needs API 21, which is what the lint suppression covers.
    */
   @SuppressLint({"NewApi"})
   public final Drawable createSwatch(int colorId) {
      // Loads the base swatch shape; if the resource can't be loaded this is null, and the ripple
      // below is built with no content.
      Drawable swatch = ContextCompat.getDrawable(this, R.drawable.color_picker_swatch);
      if (swatch != null) {
         // SRC_ATOP paints the colour only where the swatch already has pixels, so its shape and
         // transparency are kept while its colours become the resolved colorId.
         swatch.setColorFilter(ContextCompat.getColor(this, colorId), PorterDuff.Mode.SRC_ATOP);
      }

      // The ripple colour is darker_grey; passing null as the mask means no separate mask layer is
      // given.
      return new RippleDrawable(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.darker_grey)), swatch, null);
   }

   @Override
   public void onClick(View v) {
      Intent intent = new Intent();
      // The id is boxed so that a null view yields null; each branch checks for null before
      // comparing, because comparing a null Integer with an int would unbox it and throw.
      Integer viewId = v != null ? v.getId() : null;
      int color;
      // Each branch maps one swatch id to its colour resource; for example, a tap on llColorTeal
      // selects R.color.tile_teal.
      if (viewId != null && viewId == R.id.llColorRed) {
         color = R.color.tile_red;
      } else if (viewId != null && viewId == R.id.llColorPink) {
         color = R.color.tile_pink;
      } else if (viewId != null && viewId == R.id.llColorPurple) {
         color = R.color.tile_purple;
      } else if (viewId != null && viewId == R.id.llColorDeepPurple) {
         color = R.color.tile_deep_purple;
      } else if (viewId != null && viewId == R.id.llColorIndigo) {
         color = R.color.tile_indigo;
      } else if (viewId != null && viewId == R.id.llColorBlue) {
         color = R.color.tile_blue;
      } else if (viewId != null && viewId == R.id.llColorLightBlue) {
         color = R.color.tile_light_blue;
      } else if (viewId != null && viewId == R.id.llColorCyan) {
         color = R.color.tile_cyan;
      } else if (viewId != null && viewId == R.id.llColorTeal) {
         color = R.color.tile_teal;
      } else if (viewId != null && viewId == R.id.llColorGreen) {
         color = R.color.tile_green;
      } else if (viewId != null && viewId == R.id.llColorLightGreen) {
         color = R.color.tile_light_green;
      } else if (viewId != null && viewId == R.id.llColorLime) {
         color = R.color.tile_lime;
      } else if (viewId != null && viewId == R.id.llColorYellow) {
         color = R.color.tile_yellow;
      } else if (viewId != null && viewId == R.id.llColorAmber) {
         color = R.color.tile_amber;
      } else if (viewId != null && viewId == R.id.llColorOrange) {
         color = R.color.tile_orange;
      } else if (viewId != null && viewId == R.id.llColorDeepOrange) {
         color = R.color.tile_deep_orange;
      } else if (viewId != null && viewId == R.id.llColorBrown) {
         color = R.color.tile_brown;
      } else if (viewId != null && viewId == R.id.llColorGrey) {
         color = R.color.tile_grey;
      } else if (viewId != null && viewId == R.id.llColorBlueGrey) {
         color = R.color.tile_blue_grey;
      } else if (viewId == null || viewId != R.id.llColorWhite) {
         return;
      } else {
         color = R.color.tile_white;
      }

      // The extra carries the resolved colour int, not the resource id, so the caller can use it
      // without a Context.
      intent.putExtra("color", ContextCompat.getColor(this, color));
      // The result must be set before finish so that it is delivered to the launching activity.
      setResult(RESULT_OK, intent);
      finish();
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      // The locale is applied to the base context before the layout is inflated, so the strings it
      // loads use the saved language.
      CommonUtils.setAppLocale(PreferenceSettings.INSTANCE.getLanguage(this), this.getBaseContext());
      PreferenceSettings prefs = PreferenceSettings.INSTANCE;
      // setTheme must run before super.onCreate and setContentView for the dialog theme to reach
      // the inflated views; the theme is chosen from the saved theme index.
      this.setTheme(prefs.getDialogTheme(prefs.getThemeIndex(this)));
      super.onCreate(savedInstanceState);
      // The swatch views can be looked up only after this layout is set; the lines below then wire
      // each one in the same order, listener first and then image.
      this.setContentView(R.layout.activity_colorselect);
      ((ImageView) findCachedViewById(ResourceIds.llColorRed)).setOnClickListener(this);
      ((ImageView) findCachedViewById(ResourceIds.llColorRed)).setImageDrawable(this.createSwatch(R.color.tile_red));
      ((ImageView) findCachedViewById(ResourceIds.llColorPink)).setOnClickListener(this);
      ((ImageView) findCachedViewById(ResourceIds.llColorPink)).setImageDrawable(this.createSwatch(R.color.tile_pink));
      ((ImageView) findCachedViewById(ResourceIds.llColorPurple)).setOnClickListener(this);
      ((ImageView) findCachedViewById(ResourceIds.llColorPurple)).setImageDrawable(this.createSwatch(R.color.tile_purple));
      ((ImageView) findCachedViewById(ResourceIds.llColorDeepPurple)).setOnClickListener(this);
      ((ImageView) findCachedViewById(ResourceIds.llColorDeepPurple)).setImageDrawable(this.createSwatch(R.color.tile_deep_purple));
      ((ImageView) findCachedViewById(ResourceIds.llColorIndigo)).setOnClickListener(this);
      ((ImageView) findCachedViewById(ResourceIds.llColorIndigo)).setImageDrawable(this.createSwatch(R.color.tile_indigo));
      ((ImageView) findCachedViewById(ResourceIds.llColorBlue)).setOnClickListener(this);
      ((ImageView) findCachedViewById(ResourceIds.llColorBlue)).setImageDrawable(this.createSwatch(R.color.tile_blue));
      ((ImageView) findCachedViewById(ResourceIds.llColorLightBlue)).setOnClickListener(this);
      ((ImageView) findCachedViewById(ResourceIds.llColorLightBlue)).setImageDrawable(this.createSwatch(R.color.tile_light_blue));
      ((ImageView) findCachedViewById(ResourceIds.llColorCyan)).setOnClickListener(this);
      ((ImageView) findCachedViewById(ResourceIds.llColorCyan)).setImageDrawable(this.createSwatch(R.color.tile_cyan));
      ((ImageView) findCachedViewById(ResourceIds.llColorTeal)).setOnClickListener(this);
      ((ImageView) findCachedViewById(ResourceIds.llColorTeal)).setImageDrawable(this.createSwatch(R.color.tile_teal));
      ((ImageView) findCachedViewById(ResourceIds.llColorGreen)).setOnClickListener(this);
      ((ImageView) findCachedViewById(ResourceIds.llColorGreen)).setImageDrawable(this.createSwatch(R.color.tile_green));
      ((ImageView) findCachedViewById(ResourceIds.llColorLightGreen)).setOnClickListener(this);
      ((ImageView) findCachedViewById(ResourceIds.llColorLightGreen)).setImageDrawable(this.createSwatch(R.color.tile_light_green));
      ((ImageView) findCachedViewById(ResourceIds.llColorLime)).setOnClickListener(this);
      ((ImageView) findCachedViewById(ResourceIds.llColorLime)).setImageDrawable(this.createSwatch(R.color.tile_lime));
      ((ImageView) findCachedViewById(ResourceIds.llColorYellow)).setOnClickListener(this);
      ((ImageView) findCachedViewById(ResourceIds.llColorYellow)).setImageDrawable(this.createSwatch(R.color.tile_yellow));
      ((ImageView) findCachedViewById(ResourceIds.llColorAmber)).setOnClickListener(this);
      ((ImageView) findCachedViewById(ResourceIds.llColorAmber)).setImageDrawable(this.createSwatch(R.color.tile_amber));
      ((ImageView) findCachedViewById(ResourceIds.llColorOrange)).setOnClickListener(this);
      ((ImageView) findCachedViewById(ResourceIds.llColorOrange)).setImageDrawable(this.createSwatch(R.color.tile_orange));
      ((ImageView) findCachedViewById(ResourceIds.llColorDeepOrange)).setOnClickListener(this);
      ((ImageView) findCachedViewById(ResourceIds.llColorDeepOrange)).setImageDrawable(this.createSwatch(R.color.tile_deep_orange));
      ((ImageView) findCachedViewById(ResourceIds.llColorBrown)).setOnClickListener(this);
      ((ImageView) findCachedViewById(ResourceIds.llColorBrown)).setImageDrawable(this.createSwatch(R.color.tile_brown));
      ((ImageView) findCachedViewById(ResourceIds.llColorGrey)).setOnClickListener(this);
      ((ImageView) findCachedViewById(ResourceIds.llColorGrey)).setImageDrawable(this.createSwatch(R.color.tile_grey));
      ((ImageView) findCachedViewById(ResourceIds.llColorBlueGrey)).setOnClickListener(this);
      ((ImageView) findCachedViewById(ResourceIds.llColorBlueGrey)).setImageDrawable(this.createSwatch(R.color.tile_blue_grey));
      ((ImageView) findCachedViewById(ResourceIds.llColorWhite)).setOnClickListener(this);
      ((ImageView) findCachedViewById(ResourceIds.llColorWhite)).setImageDrawable(this.createSwatch(R.color.tile_white));
   }
}
