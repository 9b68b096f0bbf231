/*
 * Exposes one function to the game under the name "crash", backed by a new CrashFunction. Each
 * getFunctions call builds a fresh map, and the context keeps no state of its own.
 */
package com.lanviren.crasher;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

public class CrasherExtensionContext extends FREContext {
    public static final String TAG = "CrasherExtensionContext";

    // Nothing to release.
    @Override
    public void dispose() {
    }

    // Return function list.
    @Override
    public Map<String, FREFunction> getFunctions() {
        Map<String, FREFunction> functions = new HashMap<String, FREFunction>();
        functions.put("crash", new CrashFunction());
        return functions;
    }
}
