/*
 * Converts string lists to JSON array text and string maps to JSON object text, and back again.
 * Each to-method rebuilds what its from-method wrote: toStringList reads the array element by
 * element, and toStringMap copies each key with its string value into a new map.
 */
package com.jalvodor.messenger.data.local

import androidx.room.TypeConverter
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stores the list and map fields of the entities as JSON text columns.
 */
class Converters {
    @TypeConverter
    fun fromStringList(value: List<String>): String = JSONArray(value).toString()

    @TypeConverter
    fun toStringList(value: String): List<String> {
        val array = JSONArray(value)
        return List(array.length()) { array.getString(it) }
    }

    @TypeConverter
    fun fromStringMap(value: Map<String, String>): String = JSONObject(value).toString()

    @TypeConverter
    fun toStringMap(value: String): Map<String, String> {
        val json = JSONObject(value)
        return buildMap { json.keys().forEach { key -> put(key, json.getString(key)) } }
    }
}
