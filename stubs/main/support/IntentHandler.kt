// Stand-in for a library's broadcast intent handler.
package support

import android.content.Intent

interface IntentHandler {
    fun handle(intent: Intent?)
}
