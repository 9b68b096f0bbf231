// Stand-in for the game runtime's API (not served by any registry): a value handed between the
// game and an extension. Only strings are read here.
package com.adobe.fre;

public class FREObject {
    private final Object value;

    public FREObject(Object value) {
        this.value = value;
    }

    /**
     * This stub throws IllegalStateException for a non-string; the runtime throws
     * FRETypeMismatchException.
     */
    public String getAsString() {
        if(!(value instanceof String)) {
            throw new IllegalStateException("Not a string: " + value);
        }
        return (String) value;
    }
}
