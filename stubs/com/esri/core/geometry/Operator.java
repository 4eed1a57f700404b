// Replaces com.esri.core.geometry (not used here): a small working stand-in with only what the project calls.
package com.esri.core.geometry;

/** Base of the operators handed out by OperatorFactoryLocal. */
public abstract class Operator {

    public enum Type { ImportFromJson, ImportFromGeoJson, Within }

    public abstract Type getType();
}
