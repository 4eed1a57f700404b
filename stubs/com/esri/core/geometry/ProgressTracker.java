// Replaces com.esri.core.geometry (not used here): a small working stand-in with only what the project calls.
package com.esri.core.geometry;

/** Passed to operators for cancellation; the project always passes null. */
public abstract class ProgressTracker {
    public abstract boolean progress(int step, int totalExpectedSteps);
}
