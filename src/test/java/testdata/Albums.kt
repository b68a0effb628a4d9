package testdata

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.ByteArrayOutputStream

/** A page file as PNG bytes: one 40x40 square per colour, side by side (two make a double page). */
fun page(vararg colours: Int): ByteArray {
    // Two colours give an 80x40 bitmap.
    val bitmap = Bitmap.createBitmap(40 * colours.size, 40, Bitmap.Config.ARGB_8888)
    // A new Canvas per colour, since clipRect only narrows a canvas's clip; reusing one would
    // leave later squares undrawn.
    colours.forEachIndexed { i, colour -> Canvas(bitmap).apply { clipRect(i * 40, 0, i * 40 + 40, 40); drawColor(colour) } }
    return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
}

/** One page of an album's orders, whose one file is named name (".jpg") and shown on screen. */
fun order(code: Int, name: String = "p$code", type: Int = 1, screen: Int = 2, size: Long = 1000) =
    """{"code":"o$code","image_type":$type,"last_updated_at":0,"original_file_name":"$name.jpg","priority":$code,
    "jvt_file_connectors":[{"code":"c$code","name":"$name","screen_display":$screen,
    "jvt_file":{"code":"$code","extension":".jpg","mode":0,"name":"$name","size":$size}}]}"""
