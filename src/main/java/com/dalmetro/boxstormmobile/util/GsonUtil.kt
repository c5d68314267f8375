/*
 * Holds one shared Gson instance configured with the app's custom adapters, plus helpers that
 * convert single objects and lists to and from JSON. Lists use two layers: each element becomes
 * its own JSON string, and the list of those strings is then encoded. Output from serializeList
 * can therefore only be read back by deserializeList. beautify reuses the same instance to reprint
 * any JSON with indentation.
 */
package com.dalmetro.boxstormmobile.util

import com.dalmetro.boxstormmobile.dalmetro_objects.Quantity
import com.dalmetro.boxstormmobile.data_types.FONumber
import com.dalmetro.boxstormmobile.data_types.Money
import com.dalmetro.boxstormmobile.serialization.FOMoneyDeserializer
import com.dalmetro.boxstormmobile.serialization.FONumberSerializer
import com.dalmetro.boxstormmobile.serialization.QuantityDeserializer
import com.dalmetro.boxstormmobile.serialization.QuantitySerializer
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import java.io.Serializable
import java.lang.reflect.Type

object GsonUtil {

    /**
     * registerTypeHierarchyAdapter applies the FONumber serializer to its subclasses too, while
     * the other adapters match only their exact class. serializeNulls writes null fields out as
     * null instead of leaving them out.
     */
    private val gson: Gson = GsonBuilder()
        .registerTypeHierarchyAdapter(FONumber::class.java, FONumberSerializer())
        .registerTypeAdapter(Quantity::class.java, QuantityDeserializer())
        .registerTypeAdapter(Quantity::class.java, QuantitySerializer())
        .registerTypeAdapter(Money::class.java, FOMoneyDeserializer())
        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'") // "2020-11-03T17:39:35Z"
        .setPrettyPrinting()
        .serializeNulls()
        .create()

    private fun <T : Any?> listTokenType(t: T): Type {
        return object : TypeToken<List<T>>() {}.type
    }

    fun <T : Serializable> serializeObject(obj: T, objClass: Class<T>): String {
        return gson.toJson(obj, objClass)
    }

    fun <T : Serializable> deserializeObject(jsonString: String, objClass: Class<T>): T {
        return gson.fromJson(jsonString, objClass)
    }

    fun <T : Serializable> serializeList(list: List<T>, objClass: Class<T>) : String {
        val serializedList = ArrayList<String>()
        val type = object : TypeToken<List<String>>() {}.type
        for (x in list) {
            serializedList.add(gson.toJson(x, objClass))
        }
        // For one element the result looks like ["{\n  \"a\": 1\n}"], an array of escaped,
        // pretty-printed strings.
        return gson.toJson(serializedList, type)
    }

    fun <T : Serializable> deserializeList(jsonString: String, objClass: Class<T>): ArrayList<T> {
        val list: ArrayList<T> = ArrayList()
        val type = object : TypeToken<List<String>>() {}.type
        // The outer layer must be a JSON array of strings; any other shape makes Gson throw before
        // any element is read.
        val serializedList: List<String> = gson.fromJson(jsonString, type)
        for (x in serializedList) {
            list.add(gson.fromJson(x, objClass))
        }
        return list
    }

    fun beautify(jsonString: String) : String {
        // Malformed input makes Gson throw a JsonSyntaxException instead of returning a string.
        val jsonElement = JsonParser().parse(jsonString)
        return gson.toJson(jsonElement)
    }

}
