// Stand-in for the game runtime's API (not served by any registry): an array handed in by the game.
package com.adobe.fre;

public class FREArray extends FREObject {
    private final FREObject[] elements;

    public FREArray(FREObject... elements) {
        super(null);
        this.elements = elements;
    }

    public long getLength() {
        return elements.length;
    }

    public FREObject getObjectAt(long index) {
        return elements[(int) index];
    }
}
