package com.esri.arcgis.bds;

import com.esri.arcgis.bds.util.Validator;

/**
 * The BDS grid triangle orientation can be set to be either "horizontal" or "vertical".
 */
public enum TriangleOrientation {
    Horizontal, Vertical, Unknown;

    /**
     * Lower-case output matches the spellings fromString accepts, so toString and fromString
     * round-trip for Horizontal and Vertical.
     */
    @Override
    public String toString() {
        return name().toLowerCase();
    }

    /**
     * Blank, null or unrecognised input yields Unknown rather than throwing. Matching ignores case
     * and surrounding whitespace, so " Vertical " gives Vertical.
     */
    public static TriangleOrientation fromString(String orientation) {
        if (Validator.isBlank(orientation)) {
            return Unknown;
        }

        switch (orientation.trim().toLowerCase()) {
            case "horizontal":
                return Horizontal;

            case "vertical":
                return Vertical;

            default:
                return Unknown;
        }
    }
}
