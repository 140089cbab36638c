// Stand-in for OneSignal's application service internals, under the names the dispatch code calls.
package com.onesignal.core.internal.application.impl

import com.onesignal.common.threading.d_2

interface a_2 {
    companion object {
        @JvmStatic
        fun a(waiter: d_2?) {}

        @JvmStatic
        fun b(service: a_2?, action: Runnable?, other: a_2?) {}
    }
}
