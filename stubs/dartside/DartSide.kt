// Stand-in for the app's Dart side (the Flutter screens are not available here): it creates the
// app's database as the Flutter side does, from the schema and a data file, and calls the host's
// method channel "pelleviaNative", returning what the host answered.
package dartside

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

class DartSide(private val context: Context) {
    /** The answer to a method call: its result, an error, or "not implemented". */
    class Reply : MethodChannel.Result {
        var answered = false
        var result: Any? = null
        var error: String? = null

        override fun success(result: Any?) {
            answered = true
            this.result = result
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            answered = true
            error = "$errorCode: $errorMessage"
        }

        override fun notImplemented() {
            answered = true
            error = "not implemented"
        }
    }

    /**
     * Creates pelleviaMobile.db from the schema's statements, then inserts the data: a JSON object
     * whose keys are tables and whose values are arrays of rows (column to value).
     */
    fun createDatabase(schema: String, data: String) {
        val file = context.getDatabasePath("pelleviaMobile.db")
        file.parentFile?.mkdirs()
        file.delete()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            schema.lines().filterNot { it.trimStart().startsWith("--") }.joinToString("\n")
                .split(";").map { it.trim() }.filter { it.isNotEmpty() }.forEach { db.execSQL(it) }
            val tables = JsonParser.parseString(data).asJsonObject
            for ((table, rows) in tables.entrySet()) {
                for (row in rows.asJsonArray) db.insertOrThrow(table, null, values(row.asJsonObject))
            }
        }
    }

    private fun values(row: JsonObject): ContentValues {
        val values = ContentValues()
        for ((column, value) in row.entrySet()) {
            when {
                value.isJsonNull -> values.putNull(column)
                value.isJsonPrimitive && value.asJsonPrimitive.isNumber -> values.put(column, value.asLong)
                value.isJsonPrimitive -> values.put(column, value.asString)
                else -> values.put(column, value.toString())
            }
        }
        return values
    }

    fun call(messenger: BinaryMessenger, method: String, arguments: Map<String, Any?>): Reply {
        val reply = Reply()
        messenger.invokeMethod("pelleviaNative", method, arguments, reply)
        return reply
    }
}
