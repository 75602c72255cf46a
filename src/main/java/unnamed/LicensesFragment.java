/*
 * Builds a screen that credits third-party libraries and data sources, each with a button that
 * opens its web page and a button that shows or hides its license text. onCreateView inflates the
 * layout, registers this fragment as the single click listener for every button, and fills the
 * license text views from raw resources read as UTF-8. onClick then switches on the clicked view's
 * id to either launch a browser intent or toggle a license view. The text-view fields are the only
 * state the two methods share, so onCreateView must run before any click is handled.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obteren.bluehour.R;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Acts as its own OnClickListener, so every button on the screen is routed through the one onClick
 * switch.
 */
public class LicensesFragment extends Fragment implements View.OnClickListener {

    /**
     * These views are kept as fields because onClick toggles their visibility; they stay null
     * until onCreateView has run.
     */
    public TextView sunsetLibLicenseView;
    public TextView osmDroidCodeLicenseView;
    public TextView osmDroidContentLicenseView;
    public TextView solarPositioningLicenseView;
    public TextView weatherDataLicenseView;
    public TextView apachePoiLicenseView;
    public TextView dslvLicenseView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_about_libraries, container, false);

        ((ImageButton) view.findViewById(R.id.btnSunsetLib)).setOnClickListener(this);
        ((ImageButton) view.findViewById(R.id.btnOsmDroid)).setOnClickListener(this);
        ((ImageButton) view.findViewById(R.id.btnDSLV)).setOnClickListener(this);
        ((ImageButton) view.findViewById(R.id.btnSolarPositioning)).setOnClickListener(this);
        ((ImageButton) view.findViewById(R.id.btnWeatherIcons)).setOnClickListener(this);
        ((ImageButton) view.findViewById(R.id.btnWeatherData)).setOnClickListener(this);
        ((ImageButton) view.findViewById(R.id.btnApachePOI)).setOnClickListener(this);

        ((Button) view.findViewById(R.id.btnShowLicenseSunsetLib)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnShowLicenseWeatherData)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnShowLicenseSolarPositioning)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnShowCodeLicenseOsmDroid)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnShowContentLicenseOsmDroid)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnShowLicenseApachePOI)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnShowLicenseDSLV)).setOnClickListener(this);

        // These lookups fill the fields that onClick reads, so any id missing from the layout
        // would leave a null field and crash on the matching toggle button.
        osmDroidCodeLicenseView = (TextView) view.findViewById(R.id.tvCodeLicenseOsmDroid);
        osmDroidContentLicenseView = (TextView) view.findViewById(R.id.tvContentLicenseOsmDroid);
        sunsetLibLicenseView = (TextView) view.findViewById(R.id.tvLicenseSunsetLib);
        solarPositioningLicenseView = (TextView) view.findViewById(R.id.tvLicenseSolarPositioning);
        weatherDataLicenseView = (TextView) view.findViewById(R.id.tvLicenseWeatherData);
        apachePoiLicenseView = (TextView) view.findViewById(R.id.tvLicenseApachePOI);
        dslvLicenseView = (TextView) view.findViewById(R.id.tvLicenseDSLV);

        // Stays empty if the resource cannot be read, because the catch block below swallows every
        // exception and the views are then given empty text.
        String apache2LicenseString = "";
        try {
            // getActivity is non-null here because onCreateView runs only while the fragment is
            // attached.
            InputStream raw = getActivity().getResources().openRawResource(R.raw.license_apache2);
            Reader rd = new InputStreamReader(raw, "utf-8");
            StringBuilder sb = new StringBuilder();
            int len;
            char[] buf = new char[1024];
            // read returns -1 at end of stream, which ends the loop. For a 2500-character text it
            // could return 1024, 1024 and 452 and then -1, with each chunk appended from offset 0
            // up to len.
            while((len = rd.read(buf)) > 0) {
                sb.append(buf, 0, len);
            }
            apache2LicenseString = sb.toString();
            // Close runs only on the success path, after the whole text has been copied into the
            // builder.
            rd.close();
        }
        catch(Exception ex) {
        }

        // Same read pattern as above, applied to the 3.0 share-alike resource, which is shown only
        // in the osmdroid content view.
        String cct3SaLicenseString30 = "";
        try {
            InputStream raw = getActivity().getResources().openRawResource(R.raw.license_ccbysa30);
            Reader rd = new InputStreamReader(raw, "utf-8");
            StringBuilder sb = new StringBuilder();
            int len;
            char[] buf = new char[1024];
            while((len = rd.read(buf)) > 0) {
                sb.append(buf, 0, len);
            }
            cct3SaLicenseString30 = sb.toString();
            rd.close();
        }
        catch(Exception ex) {
        }

        // The 2.0 share-alike text is used only by the weather data view.
        String ccbySaLicenseString20 = "";
        try {
            InputStream raw = getActivity().getResources().openRawResource(R.raw.license_ccbysa20);
            Reader rd = new InputStreamReader(raw, "utf-8");
            StringBuilder sb = new StringBuilder();
            int len;
            char[] buf = new char[1024];
            while((len = rd.read(buf)) > 0) {
                sb.append(buf, 0, len);
            }
            ccbySaLicenseString20 = sb.toString();
            rd.close();
        }
        catch(Exception ex) {
        }

        // This text is used only by the solar positioning view.
        String solarPositioningLicenseString = "";
        try {
            InputStream raw = getActivity().getResources().openRawResource(R.raw.license_solar);
            Reader rd = new InputStreamReader(raw, "utf-8");
            StringBuilder sb = new StringBuilder();
            int len;
            char[] buf = new char[1024];
            while((len = rd.read(buf)) > 0) {
                sb.append(buf, 0, len);
            }
            solarPositioningLicenseString = sb.toString();
            rd.close();
        }
        catch(Exception ex) {
        }

        // The Apache 2 text is loaded once and assigned to four views: the sunset lib, osmdroid
        // code, Apache POI and DSLV views.
        sunsetLibLicenseView.setText(apache2LicenseString);
        osmDroidCodeLicenseView.setText(apache2LicenseString);
        osmDroidContentLicenseView.setText(cct3SaLicenseString30);
        weatherDataLicenseView.setText(ccbySaLicenseString20);
        solarPositioningLicenseView.setText(solarPositioningLicenseString);
        apachePoiLicenseView.setText(apache2LicenseString);
        dslvLicenseView.setText(apache2LicenseString);

        return view;
    }

    /**
     * Handles two kinds of buttons. Image buttons open a fixed web address, and the show-license
     * buttons toggle a text view between VISIBLE and GONE. Each case returns at once, and an id
     * with no matching case does nothing.
     */
    @Override
    public void onClick(View v) {
        Intent swipeToDismissIntent;
        String url;

        switch (v.getId()) {

            case R.id.btnSunsetLib:
                // An ACTION_VIEW intent with an https Uri lets the system choose a browser.
                // startActivity throws ActivityNotFoundException if no app can handle it, and this
                // code does not catch it.
                swipeToDismissIntent = new Intent(Intent.ACTION_VIEW);
                url = "https://github.com/sunrise-dev/sunrisesunsetlib-java";
                swipeToDismissIntent.setData(Uri.parse(url));
                startActivity(swipeToDismissIntent);
                return;

            case R.id.btnOsmDroid:
                swipeToDismissIntent = new Intent(Intent.ACTION_VIEW);
                url = "https://code.google.com/p/osmdroid/";
                swipeToDismissIntent.setData(Uri.parse(url));
                startActivity(swipeToDismissIntent);
                return;

            case R.id.btnDSLV:
                swipeToDismissIntent = new Intent(Intent.ACTION_VIEW);
                url = "https://github.com/listview-dev/drag-sort-listview/";
                swipeToDismissIntent.setData(Uri.parse(url));
                startActivity(swipeToDismissIntent);
                return;

            case R.id.btnSolarPositioning:
                swipeToDismissIntent = new Intent(Intent.ACTION_VIEW);
                url = "https://github.com/solar-dev/solarpositioning";
                swipeToDismissIntent.setData(Uri.parse(url));
                startActivity(swipeToDismissIntent);
                return;

            // The weather icons entry has only this link button; no license view or toggle case is
            // wired for it.
            case R.id.btnWeatherIcons:
                swipeToDismissIntent = new Intent(Intent.ACTION_VIEW);
                url = "https://weather-icons-artist.example/art/Android-Weather-Icons-180719113";
                swipeToDismissIntent.setData(Uri.parse(url));
                startActivity(swipeToDismissIntent);
                return;

            case R.id.btnWeatherData:
                swipeToDismissIntent = new Intent(Intent.ACTION_VIEW);
                url = "https://openweathermap.org/";
                swipeToDismissIntent.setData(Uri.parse(url));
                startActivity(swipeToDismissIntent);
                return;

            case R.id.btnApachePOI:
                swipeToDismissIntent = new Intent(Intent.ACTION_VIEW);
                url = "https://poi.apache.org/";
                swipeToDismissIntent.setData(Uri.parse(url));
                startActivity(swipeToDismissIntent);
                return;

            // The osmdroid code and content licenses are never shown at the same time
            case R.id.btnShowCodeLicenseOsmDroid:
                // Only GONE counts as hidden. A view that is VISIBLE, or INVISIBLE, is hidden on
                // this tap, and the content view is cleared either way so the rule in the comment
                // above holds.
                if (osmDroidCodeLicenseView.getVisibility() == View.GONE){
                    osmDroidCodeLicenseView.setVisibility(View.VISIBLE);
                    osmDroidContentLicenseView.setVisibility(View.GONE);
                }else{
                    osmDroidCodeLicenseView.setVisibility(View.GONE);
                    osmDroidContentLicenseView.setVisibility(View.GONE);
                }
                return;

            case R.id.btnShowContentLicenseOsmDroid:
                // Mirror of the code-license case. Showing the content license forces the code
                // license to GONE, and hiding leaves both GONE.
                if (osmDroidContentLicenseView.getVisibility() == View.GONE){
                    osmDroidCodeLicenseView.setVisibility(View.GONE);
                    osmDroidContentLicenseView.setVisibility(View.VISIBLE);
                }else{
                    osmDroidCodeLicenseView.setVisibility(View.GONE);
                    osmDroidContentLicenseView.setVisibility(View.GONE);
                }
                return;

            // The single-view toggles below work alone. Opening one license does not close any
            // other, so several can be open together.
            case R.id.btnShowLicenseSunsetLib:
                if (sunsetLibLicenseView.getVisibility() == View.GONE){
                    sunsetLibLicenseView.setVisibility(View.VISIBLE);
                }else{
                    sunsetLibLicenseView.setVisibility(View.GONE);
                }
                return;

            // Shows or hides the DSLV view, which holds the shared Apache 2 text.
            case R.id.btnShowLicenseDSLV:
                if (dslvLicenseView.getVisibility() == View.GONE){
                    dslvLicenseView.setVisibility(View.VISIBLE);
                }else{
                    dslvLicenseView.setVisibility(View.GONE);
                }
                return;

            // Shows or hides the weather data view, which holds the 2.0 share-alike text.
            case R.id.btnShowLicenseWeatherData:
                if (weatherDataLicenseView.getVisibility() == View.GONE){
                    weatherDataLicenseView.setVisibility(View.VISIBLE);
                }else{
                    weatherDataLicenseView.setVisibility(View.GONE);
                }
                return;


            // Shows or hides the solar positioning view, which holds the text read from its own
            // resource.
            case R.id.btnShowLicenseSolarPositioning:
                if (solarPositioningLicenseView.getVisibility() == View.GONE){
                    solarPositioningLicenseView.setVisibility(View.VISIBLE);
                }else{
                    solarPositioningLicenseView.setVisibility(View.GONE);
                }
                return;

            // Shows or hides the Apache POI view, which holds the shared Apache 2 text. If that
            // resource failed to load, the view shows empty text.
            case R.id.btnShowLicenseApachePOI:
                if (apachePoiLicenseView.getVisibility() == View.GONE){
                    apachePoiLicenseView.setVisibility(View.VISIBLE);
                }else{
                    apachePoiLicenseView.setVisibility(View.GONE);
                }
                return;

        }
    }

}
