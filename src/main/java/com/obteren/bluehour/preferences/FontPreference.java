/*
 * Lets the user pick a font from a dialog whose rows are each drawn in their own typeface, storing
 * the chosen value string under this preference's key. Each time the dialog is built,
 * onPrepareDialogBuilder reloads the parallel value and name arrays from resources and preselects
 * the stored value; FontAdapter draws the rows from those lists, and onClick stores a tap and
 * closes the dialog.
 */
package com.obteren.bluehour.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.obteren.bluehour.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FontPreference extends DialogPreference implements DialogInterface.OnClickListener {

    public final Context context;
    /**
     * values and names are parallel: the same index describes one font; both are rebuilt on each
     * dialog build and must be set before FontAdapter or onClick use them.
     */
    public List<String> values;
    public List<String> names;

    public FontPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
    }

    @Override
    public void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        //populate now the arrays
        values = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.Settings_Fonts_Values)));
        names = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.Settings_Fonts_Names)));

        //Check which is the current option
        String savedVal = getSharedPreferences().getString(getKey(), "sans-serif-light");

        int i = 0;
        // If the saved value matches no entry, the first row stays preselected.
        int valPos = 0;

        for (String val : values) {
            if (val.equals(savedVal)) {
                valPos = i;
                break;
            }
            i++;
        }

        //Generate the _adapter that renders each font entry
        FontAdapter fontAdapter = new FontAdapter();

        builder.setSingleChoiceItems(fontAdapter, valPos, this);
        // No confirm button: a tap on a row saves it at once.
        builder.setPositiveButton(null, null);
    }



    @Override
    public void onClick(DialogInterface dialog, int which) {
        //save only when really appropriate font was chosen
        if (which >= 0 && which < values.size()) {
            String value = values.get(which);
            // The listener is notified, but its result is not checked, so the value is stored
            // either way.
            callChangeListener(value);

            // Persist our value
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            editor.putString(getKey(), value);
            // commit writes to storage before returning.
            editor.commit();

            dialog.dismiss();
        }
    }



    /**
     * Subclass extending the _adapter to display the fonts with their actual rendering.
     */
    public class FontAdapter extends BaseAdapter
    {
        @Override
        public int getCount() {
            // names sets the row count; getView also reads values at the same index.
            return names.size();
        }

        @Override
        public Object getItem(int position) {
            return names.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View fontView = convertView;
            // Recycled rows are reused; only new ones are inflated from the platform's
            // single-choice row layout.
            if (fontView == null)
            {
                LayoutInflater layoutInflator = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                fontView = layoutInflator.inflate(android.R.layout.select_dialog_singlechoice, parent, false);
            }
            if (fontView != null) {
                CheckedTextView theTextView = (CheckedTextView) fontView.findViewById(android.R.id.text1);

                // The value string serves as the font family name passed to Typeface.create.
                theTextView.setTypeface(Typeface.create(values.get(position), Typeface.NORMAL));
                theTextView.setText(names.get(position));
            }
            return fontView;
        }
    }
}
