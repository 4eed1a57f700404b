// Replaces com.esri.core.geometry (not used here): a small working stand-in with only what the project calls.
package com.esri.core.geometry;

/** Hands out the operators, one shared instance of each. */
public final class OperatorFactoryLocal {
    private static final OperatorFactoryLocal INSTANCE = new OperatorFactoryLocal();

    private OperatorFactoryLocal() {
    }

    public static OperatorFactoryLocal getInstance() {
        return INSTANCE;
    }

    public Operator getOperator(Operator.Type type) {
        switch (type) {
            case ImportFromJson:
                return OperatorImportFromJson.local();
            case ImportFromGeoJson:
                return OperatorImportFromGeoJson.local();
            case Within:
                return OperatorWithin.INSTANCE;
            default:
                throw new IllegalArgumentException("Operator not available: " + type);
        }
    }
}
