package com.jwetherell.augmented_reality.data;

import android.location.Location;

import com.jwetherell.augmented_reality.ui.Marker;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the augmented-reality library's ARData, which no registry serves: the markers to
 * show (one per name), the current location (never null: 0,0 until the first fix) and the radius
 * in kilometres within which markers show.
 */
public abstract class ARData {

    private static final Map<String, Marker> sMarkers = new ConcurrentHashMap<>();
    private static Location sCurrentLocation = new Location("ARData");
    private static float sRadiusKm = 20;

    public static Location getCurrentLocation() {
        return sCurrentLocation;
    }

    public static void setCurrentLocation(Location location) {
        sCurrentLocation = location;
    }

    public static void addMarkers(Collection<Marker> markers) {
        for (Marker marker : markers) {
            sMarkers.put(String.valueOf(marker.getName()), marker);
        }
    }

    public static Collection<Marker> getMarkers() {
        return sMarkers.values();
    }

    public static float getRadius() {
        return sRadiusKm;
    }

    public static void setRadius(float radiusKm) {
        sRadiusKm = radiusKm;
    }
}
