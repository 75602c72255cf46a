/*
 * Stand-in for Google Play services (not available here): the members this app calls, under their
 * real names, doing the work plainly on this device. See the README.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/** Web Mercator: at zoom z the world is 256 * 2^z density-independent pixels wide. */
public final class Projection {
    private final CameraPosition camera;
    private final float widthDp;
    private final float heightDp;

    Projection(CameraPosition camera, float widthDp, float heightDp) {
        this.camera = camera;
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    /**
     * This stub works the region out from the camera centre and the view size alone, as a north-up
     * rectangle; the real Projection reports the area the rendered map shows, tilt and bearing
     * included.
     */
    public VisibleRegion getVisibleRegion() {
        double world = 256.0 * Math.pow(2.0, camera.zoom);
        double centerX = (camera.target.longitude + 180.0) / 360.0 * world;
        double sin = Math.sin(Math.toRadians(camera.target.latitude));
        double centerY = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
        LatLng southwest = toLatLng(centerX - widthDp / 2.0, centerY + heightDp / 2.0, world);
        LatLng northeast = toLatLng(centerX + widthDp / 2.0, centerY - heightDp / 2.0, world);
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    private static LatLng toLatLng(double x, double y, double world) {
        double longitude = x / world * 360.0 - 180.0;
        double n = Math.PI - 2.0 * Math.PI * y / world;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(n))), longitude);
    }
}
