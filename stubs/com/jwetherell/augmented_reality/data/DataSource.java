package com.jwetherell.augmented_reality.data;

import com.jwetherell.augmented_reality.ui.Marker;

import java.util.List;

/**
 * Stand-in for the augmented-reality library's DataSource, which no registry serves: a source of
 * the markers that ARData holds.
 */
public abstract class DataSource {

    public abstract List<Marker> getMarkers();
}
