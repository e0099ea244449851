// Stand-in for com.tencent:mmkv: the real classes call a native library built for Android's libc
// that cannot load on the JVM under Robolectric. The values are kept in memory for the process.
package com.tencent.mmkv

class MMKV private constructor() {
    private val values = HashMap<String, Any?>()

    fun decodeString(key: String, defaultValue: String?): String? = values[key] as? String ?: defaultValue

    fun decodeBool(key: String, defaultValue: Boolean): Boolean = values[key] as? Boolean ?: defaultValue

    /** A null value clears the key. */
    fun encode(key: String, value: String?): Boolean {
        values[key] = value
        return true
    }

    fun encode(key: String, value: Boolean): Boolean {
        values[key] = value
        return true
    }

    companion object {
        private val default = MMKV()

        /**
         * Needs no MMKV.initialize call first, unlike the real library, whose defaultMMKV throws
         * when it was not initialized.
         */
        @JvmStatic
        fun defaultMMKV(): MMKV = default
    }
}
