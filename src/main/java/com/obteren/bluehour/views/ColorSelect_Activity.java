/*
 * Shows a grid of colour swatches and hands the tapped colour back to the activity that started
 * it. onCreate applies the stored language and dialog theme and inflates the layout. For each
 * swatch ImageView it then registers this activity as the click listener and sets a tinted
 * drawable built by createSwatch. onClick maps the tapped view's ID back to the same colour
 * resource, resolves it to a packed colour int, and finishes with RESULT_OK and that int under the
 * extra key "color". Each colour therefore lives in three places that must stay in step: the
 * layout, its block in onCreate, and its case in onClick.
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

import unnamed.CommonUtils;
import unnamed.PreferenceSettings;
import androidx.core.content.ContextCompat;

public class ColorSelect_Activity extends Activity implements View.OnClickListener {

    /**
     * Builds the image for one swatch: the shared color_picker_swatch drawable tinted with the
     * given colour resource, wrapped in a ripple where the platform supports it.
     */
    @SuppressLint("NewApi")
    private Drawable createSwatch(int colorRes) {
        Drawable res = ContextCompat.getDrawable(this, R.drawable.color_picker_swatch);
        final int color = ContextCompat.getColor(this, colorRes);
        // SRC_ATOP paints the colour only where the swatch drawable already has pixels, so the
        // swatch keeps its shape and transparency while its colour is replaced.
        res.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        // RippleDrawable exists only from API 21 (LOLLIPOP); older devices get the plain tinted
        // swatch with no touch feedback.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // darker_grey is the ripple colour and the tinted swatch is the content layer; the
            // mask argument is null.
            return new RippleDrawable(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.darker_grey)), res, null);
        } else {
            return res;
        }
    }

    @Override
    public void onClick(View v) {
        // One variable serves every case, and each case builds a fresh Intent, so no extras carry
        // over between selections.
        Intent i;
        // A click whose view ID matches no case does nothing, and the activity stays open.
        switch (v.getId()) {
            case R.id.llColorRed:
                i = new Intent();
                // The extra holds the resolved colour int, not the resource ID, so whatever reads
                // the result gets a ready-to-use colour and must read it under the same "color"
                // key.
                i.putExtra("color", ContextCompat.getColor(this, R.color.tile_red));
                // The result has to be set before finish() so that it is delivered to the caller
                // when this activity closes.
                setResult(RESULT_OK, i);
                finish();
                break;
            case R.id.llColorPink:
                i = new Intent();
                i.putExtra("color", ContextCompat.getColor(this, R.color.tile_pink));
                setResult(RESULT_OK, i);
                finish();
                break;
            case R.id.llColorPurple:
                i = new Intent();
                i.putExtra("color", ContextCompat.getColor(this, R.color.tile_purple));
                setResult(RESULT_OK, i);
                finish();
                break;
            case R.id.llColorDeepPurple:
                i = new Intent();
                i.putExtra("color", ContextCompat.getColor(this, R.color.tile_deep_purple));
                setResult(RESULT_OK, i);
                finish();
                break;
            case R.id.llColorIndigo:
                i = new Intent();
                i.putExtra("color", ContextCompat.getColor(this, R.color.tile_indigo));
                setResult(RESULT_OK, i);
                finish();
                break;
            case R.id.llColorBlue:
                i = new Intent();
                i.putExtra("color", ContextCompat.getColor(this, R.color.tile_blue));
                setResult(RESULT_OK, i);
                finish();
                break;
            case R.id.llColorLightBlue:
                i = new Intent();
                i.putExtra("color", ContextCompat.getColor(this, R.color.tile_light_blue));
                setResult(RESULT_OK, i);
                finish();
                break;
            case R.id.llColorCyan:
                i = new Intent();
                i.putExtra("color", ContextCompat.getColor(this, R.color.tile_cyan));
                setResult(RESULT_OK, i);
                finish();
                break;
            case R.id.llColorTeal:
                i = new Intent();
                i.putExtra("color", ContextCompat.getColor(this, R.color.tile_teal));
                setResult(RESULT_OK, i);
                finish();
                break;
            case R.id.llColorGreen:
                i = new Intent();
                i.putExtra("color", ContextCompat.getColor(this, R.color.tile_green));
                setResult(RESULT_OK, i);
                finish();
                break;
            case R.id.llColorLightGreen:
                i = new Intent();
                i.putExtra("color", ContextCompat.getColor(this, R.color.tile_light_green));
                setResult(RESULT_OK, i);
                finish();
                break;
            case R.id.llColorLime:
                i = new Intent();
                i.putExtra("color", ContextCompat.getColor(this, R.color.tile_lime));
                setResult(RESULT_OK, i);
                finish();
                break;
            case R.id.llColorYellow:
                i = new Intent();
                i.putExtra("color", ContextCompat.getColor(this, R.color.tile_yellow));
                setResult(RESULT_OK, i);
                finish();
                break;
            case R.id.llColorAmber:
                i = new Intent();
                i.putExtra("color", ContextCompat.getColor(this, R.color.tile_amber));
                setResult(RESULT_OK, i);
                finish();
                break;
            case R.id.llColorOrange:
                i = new Intent();
                i.putExtra("color", ContextCompat.getColor(this, R.color.tile_orange));
                setResult(RESULT_OK, i);
                finish();
                break;
            case R.id.llColorDeepOrange:
                i = new Intent();
                i.putExtra("color", ContextCompat.getColor(this, R.color.tile_deep_orange));
                setResult(RESULT_OK, i);
                finish();
                break;
            case R.id.llColorBrown:
                i = new Intent();
                i.putExtra("color", ContextCompat.getColor(this, R.color.tile_brown));
                setResult(RESULT_OK, i);
                finish();
                break;
            case R.id.llColorGrey:
                i = new Intent();
                i.putExtra("color", ContextCompat.getColor(this, R.color.tile_grey));
                setResult(RESULT_OK, i);
                finish();
                break;
            case R.id.llColorBlueGrey:
                i = new Intent();
                i.putExtra("color", ContextCompat.getColor(this, R.color.tile_blue_grey));
                setResult(RESULT_OK, i);
                finish();
                break;
            case R.id.llColorWhite:
                i = new Intent();
                i.putExtra("color", ContextCompat.getColor(this, R.color.tile_white));
                setResult(RESULT_OK, i);
                finish();
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Locale and theme are applied before super.onCreate and setContentView so the layout is
        // inflated with them; a theme set after inflation would not restyle views that already
        // exist.
        CommonUtils.setAppLocale(PreferenceSettings.INSTANCE.getLanguage(this), this.getBaseContext());
        // The stored theme index is turned into a dialog theme style by getDialogTheme, so this
        // screen follows the user's chosen theme.
        int theme = PreferenceSettings.INSTANCE.getThemeIndex(this);
        setTheme(PreferenceSettings.INSTANCE.getDialogTheme(theme));

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_colorselect);

        ImageView view;

        // Each of these IDs must exist in activity_colorselect as an ImageView; if one is missing,
        // findViewById returns null and the next call throws, and any other view type fails the
        // cast.
        view = (ImageView) findViewById(R.id.llColorRed);
        view.setOnClickListener(this);
        // The colour resource here must match the one returned for this ID in onClick, or the
        // swatch shown would differ from the colour handed back.
        view.setImageDrawable(createSwatch(R.color.tile_red));

        view = (ImageView) findViewById(R.id.llColorPink);
        view.setOnClickListener(this);
        view.setImageDrawable(createSwatch(R.color.tile_pink));

        view = (ImageView) findViewById(R.id.llColorPurple);
        view.setOnClickListener(this);
        view.setImageDrawable(createSwatch(R.color.tile_purple));

        view = (ImageView) findViewById(R.id.llColorDeepPurple);
        view.setOnClickListener(this);
        view.setImageDrawable(createSwatch(R.color.tile_deep_purple));

        view = (ImageView) findViewById(R.id.llColorIndigo);
        view.setOnClickListener(this);
        view.setImageDrawable(createSwatch(R.color.tile_indigo));

        view = (ImageView) findViewById(R.id.llColorBlue);
        view.setOnClickListener(this);
        view.setImageDrawable(createSwatch(R.color.tile_blue));

        view = (ImageView) findViewById(R.id.llColorLightBlue);
        view.setOnClickListener(this);
        view.setImageDrawable(createSwatch(R.color.tile_light_blue));

        view = (ImageView) findViewById(R.id.llColorCyan);
        view.setOnClickListener(this);
        view.setImageDrawable(createSwatch(R.color.tile_cyan));

        view = (ImageView) findViewById(R.id.llColorTeal);
        view.setOnClickListener(this);
        view.setImageDrawable(createSwatch(R.color.tile_teal));

        view = (ImageView) findViewById(R.id.llColorGreen);
        view.setOnClickListener(this);
        view.setImageDrawable(createSwatch(R.color.tile_green));

        view = (ImageView) findViewById(R.id.llColorLightGreen);
        view.setOnClickListener(this);
        view.setImageDrawable(createSwatch(R.color.tile_light_green));

        view = (ImageView) findViewById(R.id.llColorLime);
        view.setOnClickListener(this);
        view.setImageDrawable(createSwatch(R.color.tile_lime));

        view = (ImageView) findViewById(R.id.llColorYellow);
        view.setOnClickListener(this);
        view.setImageDrawable(createSwatch(R.color.tile_yellow));

        view = (ImageView) findViewById(R.id.llColorAmber);
        view.setOnClickListener(this);
        view.setImageDrawable(createSwatch(R.color.tile_amber));

        view = (ImageView) findViewById(R.id.llColorOrange);
        view.setOnClickListener(this);
        view.setImageDrawable(createSwatch(R.color.tile_orange));

        view = (ImageView) findViewById(R.id.llColorDeepOrange);
        view.setOnClickListener(this);
        view.setImageDrawable(createSwatch(R.color.tile_deep_orange));

        view = (ImageView) findViewById(R.id.llColorBrown);
        view.setOnClickListener(this);
        view.setImageDrawable(createSwatch(R.color.tile_brown));

        view = (ImageView) findViewById(R.id.llColorGrey);
        view.setOnClickListener(this);
        view.setImageDrawable(createSwatch(R.color.tile_grey));

        view = (ImageView) findViewById(R.id.llColorBlueGrey);
        view.setOnClickListener(this);
        view.setImageDrawable(createSwatch(R.color.tile_blue_grey));

        view = (ImageView) findViewById(R.id.llColorWhite);
        view.setOnClickListener(this);
        view.setImageDrawable(createSwatch(R.color.tile_white));

    }

}
