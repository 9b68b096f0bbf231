/*
 * Adobe AIR function that takes a message from its first argument and throws it as an uncaught
 * RuntimeException on a new thread, so the app crashes with that message.
 */
package com.lanviren.crasher;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class CrashFunction implements FREFunction {
    public static final String TAG = "CrashFunction";

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        CrasherExtensionContext ctx = (CrasherExtensionContext) context;
        String error;
        try {
            error = args[0].getAsString();
        } catch(Exception e) {
            // A missing or unreadable first argument fails on the calling thread instead, before
            // any thread is started.
            throw new RuntimeException(e.toString());
        }
        final String fError = error;
        (new Thread(new Runnable() {
            public void run() {
                throw new RuntimeException(fError);
            }
        })).start();
        return null;
    }
}
