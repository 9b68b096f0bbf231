// Stand-in for the game runtime's API (not served by any registry): the runtime's one wrapper of
// its Activity. It keeps its listeners and hands each of them an activity result.
package com.adobe.air;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class AndroidActivityWrapper {
    // The states are never read by the extensions, only passed through.
    public enum ActivityState { }

    private static final AndroidActivityWrapper INSTANCE = new AndroidActivityWrapper();

    private final List<ActivityResultCallback> resultListeners = new ArrayList<ActivityResultCallback>();
    private final List<StateChangeCallback> stateListeners = new ArrayList<StateChangeCallback>();
    private Activity activity;

    public static AndroidActivityWrapper GetAndroidActivityWrapper() {
        return INSTANCE;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void addActivityResultListener(ActivityResultCallback listener) {
        resultListeners.add(listener);
    }

    public void removeActivityResultListener(ActivityResultCallback listener) {
        resultListeners.remove(listener);
    }

    public void addActivityStateChangeListner(StateChangeCallback listener) {
        stateListeners.add(listener);
    }

    public void removeActivityStateChangeListner(StateChangeCallback listener) {
        stateListeners.remove(listener);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // In this stub the state listeners are stored but never called; the runtime tells them of
        // each state change.
        for(ActivityResultCallback listener : new ArrayList<ActivityResultCallback>(resultListeners)) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }
}
