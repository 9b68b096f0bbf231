// Stand-in for the game runtime's API (not served by any registry): told of the runtime activity's
// state and configuration changes.
package com.adobe.air;

import android.content.res.Configuration;

public interface StateChangeCallback {
    void onActivityStateChanged(AndroidActivityWrapper.ActivityState state);

    void onConfigurationChanged(Configuration configuration);
}
