// Stand-in for the game runtime's API (not served by any registry): told of each result that the
// runtime's activity gets.
package com.adobe.air;

import android.content.Intent;

public interface ActivityResultCallback {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
