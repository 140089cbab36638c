// Stand-in for OneSignal's threading internals (obfuscated name kept).
package com.onesignal.common.threading

interface d_2
