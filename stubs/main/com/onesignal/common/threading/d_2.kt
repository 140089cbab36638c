// Stand-in for OneSignal's threading internals, under the names the dispatch code calls.
package com.onesignal.common.threading

interface d_2
