// Stand-in for the game runtime's API (not served by any registry): the entry class that the
// runtime loads; it initializes the extension, asks it for contexts and disposes of it.
package com.adobe.fre;

public interface FREExtension {
    void initialize();

    FREContext createContext(String contextType);

    void dispose();
}
