// Stand-in for the map library's Overlay (no registry here serves the library).
package com.google.android.maps;

/**
 * Something drawn over a MapView.
 */
public abstract class Overlay {
}
