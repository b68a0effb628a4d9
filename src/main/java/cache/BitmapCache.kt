package cache

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.io.File

/**
 * The album viewer's page bitmaps: a memory cache sized by the builder, backed by a folder in the
 * app's cache directory. Bitmaps put here are written to the folder when the cache is flushed or
 * closed; a closed cache refuses reads from disk.
 */
class BitmapCache(builder: Builder) {
    private val directory = File(builder.context.cacheDir, builder.name)
    /**
     * The budget is in KiB, e.g. 10 MB gives 10240, and a 1000x1000 ARGB_8888 bitmap counts as
     * 3906.
     */
    private val memory = object : LruCache<String, Bitmap>(builder.cacheSizeMb * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount / 1024
    }
    /**
     * Kept apart from memory, so an LRU eviction can't drop a bitmap before it is written.
     */
    private val unwritten = LinkedHashMap<String, Bitmap>()
    private val pending = HashSet<String>()
    private var open = false

    class Builder(val context: Context, val name: String) {
        var cacheSizeMb = 10
            private set

        fun setCacheSize(sizeMb: Int): Builder {
            cacheSizeMb = sizeMb
            return this
        }
    }

    /** Marks a key whose bitmap is on its way. */
    @Synchronized
    fun markPending(key: String) {
        pending.add(key)
    }

    @Synchronized
    fun put(key: String, bitmap: Bitmap?) {
        if (bitmap == null) return
        // A null bitmap returns early, so its key stays pending.
        pending.remove(key)
        memory.put(key, bitmap)
        unwritten[key] = bitmap
    }

    @Synchronized
    fun removeBitmap(key: String) {
        memory.remove(key)
        unwritten.remove(key)
        File(directory, key).delete()
    }

    /** The bitmap from memory, else from the folder; null for a key not stored or still pending. */
    @Synchronized
    fun getBitmapFromDiskCache(key: String): Bitmap? {
        memory.get(key)?.let { return it }
        // Memory hits still work once closed; only a read from disk throws.
        check(open) { "The bitmap cache is closed" }
        val file = File(directory, key)
        // A decoded file goes back into memory for later hits.
        return if (file.exists()) BitmapFactory.decodeFile(file.path)?.also { memory.put(key, it) } else null
    }

    @Synchronized
    fun openCache() {
        directory.mkdirs()
        open = true
    }

    @Synchronized
    fun clearCache() {
        memory.evictAll()
        unwritten.clear()
        pending.clear()
        directory.listFiles()?.forEach { it.delete() }
    }

    @Synchronized
    fun flushCache() {
        // While closed, unwritten bitmaps stay queued for a flush after the cache is reopened.
        if (!open) return
        for ((key, bitmap) in unwritten) {
            // PNG ignores the quality value, so files are lossless.
            File(directory, key).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        unwritten.clear()
    }

    @Synchronized
    fun closeCache() {
        // Flushes first, while still open, because flushCache does nothing once closed.
        flushCache()
        open = false
    }
}
