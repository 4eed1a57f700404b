// Replaces com.esri.core.geometry (not used here): a small working stand-in with only what the project calls.
package com.esri.core.geometry;

/** A spatial reference known by its well-known id (WKID). */
public final class SpatialReference implements java.io.Serializable {
    private final int wkid;

    private SpatialReference(int wkid) {
        this.wkid = wkid;
    }

    public static SpatialReference create(int wkid) {
        if (wkid <= 0) {
            throw new IllegalArgumentException("Invalid spatial reference id: " + wkid);
        }
        return new SpatialReference(wkid);
    }

    public int getID() {
        return wkid;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SpatialReference && ((SpatialReference) other).wkid == wkid;
    }

    @Override
    public int hashCode() {
        return wkid;
    }

    @Override
    public String toString() {
        return "wkid " + wkid;
    }
}
