// Stand-in for Flutter's plugin API (the engine is not served): the activity binding keeps the
// listeners that the host's activity forwards its results to.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import io.flutter.plugin.common.PluginRegistry

class ActivityPluginBinding(val activity: Activity) {
    val activityResultListeners = ArrayList<PluginRegistry.ActivityResultListener>()
    val requestPermissionsResultListeners = ArrayList<PluginRegistry.RequestPermissionsResultListener>()

    fun addActivityResultListener(listener: PluginRegistry.ActivityResultListener) {
        activityResultListeners.add(listener)
    }

    fun addRequestPermissionsResultListener(listener: PluginRegistry.RequestPermissionsResultListener) {
        requestPermissionsResultListeners.add(listener)
    }
}
