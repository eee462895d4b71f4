package com.brabefen.luna.database.alarm

import androidx.room.TypeConverter
import com.brabefen.luna.constants.GsonSingleton
import com.google.gson.reflect.TypeToken

/** Lists of ids kept as JSON text in the alarm tables. */
class AlarmConverters {

    @TypeConverter
    fun fromStringList(list: List<String>?): String? = list?.let { GsonSingleton.get().toJson(it) }

    @TypeConverter
    fun toStringList(json: String?): List<String>? =
        json?.let { GsonSingleton.get().fromJson(it, object : TypeToken<List<String>>() {}.type) }
}
