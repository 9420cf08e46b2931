/*
 * Room type converters that store an ArrayList<String> as one comma-joined string and read it back
 * by splitting on commas.
 */
package app.storage

import androidx.room.TypeConverter

class StringListUtils {
    @TypeConverter
    fun join(list: ArrayList<String>): String {
        var joinedString: String = ""
        for ((index, str) in list.withIndex()) {
            joinedString += str + if ((list.size - 1) != index) "," else ""
        }
        return joinedString
    }

    @TypeConverter
    fun split(commaString: String): ArrayList<String> {
        val list = arrayListOf<String>()
        // An empty column becomes an empty list. For example, ["a","b"] joins to "a,b" and splits
        // back into two items.
        if (commaString.isNotEmpty()) {
            for (str in commaString.split(",")) {
                list.add(str)
            }
        }
        return list
    }
}
