/*
 * Stand-in for Google Play services (not available here): the members this app calls, under their
 * real names, doing the work plainly on this device. See the README.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** A plain view in the map's place; getMapAsync hands the map over on the main thread. */
public class MapFragment extends Fragment {
    private GoogleMap map;
    private final java.util.List<OnMapReadyCallback> waiting = new java.util.ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The map here is only a FrameLayout filled with one fixed colour; the real MapFragment
        // draws map tiles, labels and controls.
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(Color.rgb(170, 211, 223));
        map = new GoogleMap(view);
        for (OnMapReadyCallback callback : waiting) {
            getMapAsync(callback);
        }
        waiting.clear();
        return view;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (map != null) {
                callback.onMapReady(map);
            } else {
                waiting.add(callback);
            }
        });
    }
}
