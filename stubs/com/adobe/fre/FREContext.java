// Stand-in for the game runtime's API (not served by any registry): an extension's context. Its
// activity is the one the runtime handed to the activity wrapper, and its status events go to the
// listener that the runtime's side sets, as the runtime would hand them to the game.
package com.adobe.fre;

import android.app.Activity;

import com.adobe.air.AndroidActivityWrapper;

import java.util.Map;
import java.util.function.BiConsumer;

public abstract class FREContext {
    private BiConsumer<String, String> statusEventListener = (code, level) -> { };

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    public Activity getActivity() {
        return AndroidActivityWrapper.GetAndroidActivityWrapper().getActivity();
    }

    public void setStatusEventListener(BiConsumer<String, String> listener) {
        statusEventListener = listener;
    }

    /**
     * This stub runs the listener at once, on the caller's thread; the runtime queues the event.
     */
    public void dispatchStatusEventAsync(String code, String level) {
        statusEventListener.accept(code, level);
    }
}
