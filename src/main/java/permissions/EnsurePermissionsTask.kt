package permissions

import io.flutter.plugin.common.MethodChannel

/**
 * Answers ensurePermissions with whether every permission was granted.
 */
class EnsurePermissionsTask(val result: MethodChannel.Result, val kind: Int) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        result.success(granted)
    }
}
