// Replaces com.esri.core.geometry (not used here): a small working stand-in with only what the project calls.
package com.esri.core.geometry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.locationtech.jts.index.quadtree.Quadtree;

/**
 * Elements (ints) indexed by their boxes in a JTS quadtree, which sizes itself, so the extent and
 * height are not needed. Safe for concurrent queries once filled.
 */
public class QuadTree {
    private final Quadtree index = new Quadtree();
    private final List<Integer> elements = new ArrayList<>();
    private final List<Envelope2D> boxes = new ArrayList<>();

    public QuadTree(Envelope2D extent, int height) {
    }

    /** Returns the handle of the inserted element. */
    public int insert(int element, Envelope2D boundingBox) {
        int handle = elements.size();
        elements.add(element);
        boxes.add(new Envelope2D(boundingBox.xmin, boundingBox.ymin, boundingBox.xmax, boundingBox.ymax));
        index.insert(jtsBox(boundingBox, 0), handle);
        return handle;
    }

    public int getElement(int handle) {
        return elements.get(handle);
    }

    public int getElementCount() {
        return elements.size();
    }

    /** Iterates over the handles, in insertion order, of elements whose boxes meet the query's box grown by tolerance. */
    public QuadTreeIterator getIterator(Geometry query, double tolerance) {
        Envelope2D env = new Envelope2D();
        query.queryEnvelope2D(env);
        List<Integer> handles = new ArrayList<>();
        if (!env.isEmpty()) {
            org.locationtech.jts.geom.Envelope box = jtsBox(env, tolerance);
            for (Object candidate : index.query(box)) {
                int handle = (Integer) candidate;
                if (box.intersects(jtsBox(boxes.get(handle), 0))) {
                    handles.add(handle);
                }
            }
            Collections.sort(handles);
        }
        return new QuadTreeIterator(handles);
    }

    private static org.locationtech.jts.geom.Envelope jtsBox(Envelope2D env, double tolerance) {
        return new org.locationtech.jts.geom.Envelope(env.xmin - tolerance, env.xmax + tolerance,
            env.ymin - tolerance, env.ymax + tolerance);
    }

    public static class QuadTreeIterator {
        private final List<Integer> handles;
        private int next;

        QuadTreeIterator(List<Integer> handles) {
            this.handles = handles;
        }

        /** The next handle, or -1 at the end. */
        public int next() {
            return next < handles.size() ? handles.get(next++) : -1;
        }
    }
}
