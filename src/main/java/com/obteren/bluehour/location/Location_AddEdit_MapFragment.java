package com.obteren.bluehour.location;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;

import androidx.core.content.ContextCompat;
import com.google.android.gms.maps.GoogleMap;

/**
 * Custom MapFragments that enables communication of touches as well as depending on the current
 * state enables or disables touch interaction with the map itself
 */
public class Location_AddEdit_MapFragment extends MapFragment {

    public MapTouchListener listener;       // Listener for map touches
    public boolean mapTouchEnabled;         // Property if map touch interaction is enabled
    public GoogleMap map;               // Map reference


    /**
     * Interface to get noticed about touch events
     */
    public interface MapTouchListener {
        void onMapTouch();
    }

    /**
     * Transparent overlay laid over the map view. It only observes touches:
     * super.dispatchTouchEvent always passes them on, so map gestures still work.
     */
    public class TouchableWrapper extends FrameLayout {

        public TouchableWrapper(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // No callbacks while locked. Only down, move and up are reported, not cancel or
            // multi-touch pointer actions.
            if (listener != null && mapTouchEnabled) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_UP:
                        listener.onMapTouch();
                        break;
                }
            }
            return super.dispatchTouchEvent(event);
        }
    }


    public void setListener(MapTouchListener listener) {
        this.listener = listener;
    }


    public void setMap(GoogleMap map) {
        this.map = map;
        if (map != null) {
            // Fires on every camera change, including programmatic moves and while touch is
            // locked, so the coordinate fields follow the camera in every case.
            map.setOnCameraChangeListener((GoogleMap.OnCameraChangeListener) (CameraPosition position) -> {
                if (listener != null) {
                    listener.onMapTouch();
                }
            });
            // The lock may have been switched before the map arrived.
            setMapTouchEnabled(mapTouchEnabled);
        }
    }


    /**
     * Activate / deactivate map touch support
     *
     * @param enabled Touch support enabled?
     */
    public void setMapTouchEnabled(boolean enabled) {
        mapTouchEnabled = enabled;
        // Without a map, only the flag changes.
        if (map != null) {
            map.getUiSettings().setScrollGesturesEnabled(enabled);
            map.getUiSettings().setZoomGesturesEnabled(enabled);
            map.getUiSettings().setRotateGesturesEnabled(enabled);
        }
    }


    /**
     * Get status of map touch enabled
     *
     * @return Status of map touch
     */
    public boolean isMapTouchEnabled() {
        return mapTouchEnabled;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Each new view starts unlocked.
        mapTouchEnabled = true;

        // Added last to the map's ViewGroup, so it draws on top and receives touches first.
        FrameLayout frameLayout = new TouchableWrapper(getActivity());
        frameLayout
                .setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.transparent));

        ((ViewGroup) v).addView(frameLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        return v;
    }


    @Override
    public void onDestroy() {
        if (map != null) {
            // Detaches the camera listener and drops references so no callback reaches the
            // activity after destroy.
            map.setOnCameraChangeListener((GoogleMap.OnCameraChangeListener) null);
        }
        map = null;
        listener = null;
        super.onDestroy();
    }

}
