/*
 * Room type converter that stores a string list as one JSON array string and reads it back.
 */
package ink.lss.meow.data

import androidx.room.TypeConverter
import org.json.JSONArray

class StringListConverter {
    @TypeConverter
    fun fromList(list: List<String>): String {
        return JSONArray(list).toString()
    }

    @TypeConverter
    fun toList(json: String): List<String> {
        val array = JSONArray(json)
        // Elements are read by index, so the list order survives the round trip.
        return (0 until array.length()).map { array.getString(it) }
    }
}
