// Stand-in for androidx.fragment's fragment saved state and its saved-state controller.
package fragment

import android.os.Bundle

class HostFragment(val savedStateController: SavedStateController, var savedState: Bundle? = null)

class SavedStateController(val registry: SavedStateRegistry)

interface SavedStateRegistry {
    fun restore(bundle: Bundle?)
}
