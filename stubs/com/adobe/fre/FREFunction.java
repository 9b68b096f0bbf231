// Stand-in for the game runtime's API (not served by any registry): a function that the runtime
// calls with the game's arguments.
package com.adobe.fre;

public interface FREFunction {
    FREObject call(FREContext context, FREObject[] args);
}
