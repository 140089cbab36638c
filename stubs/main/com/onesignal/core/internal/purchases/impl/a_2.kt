// Stand-in for OneSignal's purchase tracking internals, under the names the dispatch code calls.
package com.onesignal.core.internal.purchases.impl

interface a_2 {
    companion object {
        @JvmStatic
        fun a(tracker: a_2?) {}
    }
}
