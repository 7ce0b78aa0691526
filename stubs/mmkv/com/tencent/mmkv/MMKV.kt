// Stand-in for Tencent's MMKV key-value store (com.tencent:mmkv). The served AAR holds only Android
// native libraries, which cannot load on the JVM, so runs and tests here use this replacement: only
// the members the app calls, with string values kept per store id in a properties file under
// <filesDir>/mmkv, so a second instance of a store reads what the first one wrote.
package com.tencent.mmkv

import android.content.Context
import java.io.File
import java.util.Properties

class MMKV private constructor(private val file: File) {

    fun decodeString(key: String): String? = synchronized(LOCK) { load().getProperty(key) }

    fun encode(key: String, value: String?): Boolean = synchronized(LOCK) {
        val values = load()
        if (value == null) values.remove(key) else values.setProperty(key, value)
        file.parentFile?.mkdirs()
        file.outputStream().use { values.store(it, null) }
        true
    }

    /**
     * Every call reads the whole file again and encode rewrites all of it, where MMKV keeps its
     * values in memory-mapped storage.
     */
    private fun load(): Properties =
        Properties().apply { if (file.isFile) file.inputStream().use { load(it) } }

    companion object {
        private val LOCK = Any()
        @Volatile private var rootDir: File? = null

        @JvmStatic
        fun initialize(context: Context): String {
            val dir = File(context.filesDir, "mmkv")
            rootDir = dir
            return dir.absolutePath
        }

        @JvmStatic
        fun mmkvWithID(mmapID: String): MMKV {
            val dir = rootDir ?: throw IllegalStateException("You should Call MMKV.initialize() first.")
            return MMKV(File(dir, mmapID))
        }
    }
}
