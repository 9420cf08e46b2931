/*
 * Room type converters that store Date fields as a Long timestamp and ZCEnvironment fields as a
 * String, handing the environment mapping to RecordsDBHelper.DBConstants in both directions.
 */
package com.zoho.creator.a.localstorage.impl.db.utils.converters

import androidx.room.TypeConverter
import com.zoho.creator.a.RecordsDBHelper
import com.zoho.creator.framework.model.ZCEnvironment
import java.util.Date

class CommonConverters {

    @TypeConverter
    fun fromTimestamp(value: Long?): Date? {
        // A null column stays null; otherwise the value is read as milliseconds since the epoch.
        return value?.let { Date(it) }
    }

    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? {
        return date?.time
    }

    @TypeConverter
    fun zcEnvironmentToString(env: ZCEnvironment): String {
        return RecordsDBHelper.DBConstants.convertEnvironmentToString(env)
    }

    @TypeConverter
    fun stringToZCEnvironment(value: String): ZCEnvironment {
        return RecordsDBHelper.DBConstants.convertStringToEnvironment(value)
    }

}
