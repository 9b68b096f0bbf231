/*
 * Extension entry point: createContext ignores the requested type and returns a new
 * CrasherExtensionContext, dispose clears both static fields, and initialize does nothing.
 */
package com.lanviren.crasher;

import android.content.Context;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class CrasherExtension implements FREExtension {
    public static final String TAG = "CrasherExtension";
    public static Context appContext;
    public static FREContext extensionContext;

    @Override
    public FREContext createContext(String contextType) {
        return new CrasherExtensionContext();
    }

    @Override
    public void dispose() {
        appContext = null;
        extensionContext = null;
    }

    @Override
    public void initialize() {
    }

}
