// Stand-in for the Clash core's log (outside code that cannot be had here): writes to android.util.Log.
package com.cncat.vpn.common.log

object Log {
    private const val TAG = "Clash"

    fun i(message: String) {
        android.util.Log.i(TAG, message)
    }

    fun d(message: String) {
        android.util.Log.d(TAG, message)
    }
}
