/*
 * Builds an InventoryEventType from the "name" field of a JSON object by passing that string to
 * InventoryEventType.fromValue.
 */
package com.dalmetro.boxstormmobile.serialization

import com.dalmetro.boxstormmobile.dalmetro_objects.InventoryEventType
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class InventoryEventTypeDeserializer: JsonDeserializer<InventoryEventType> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): InventoryEventType? {
        val obj = json?.asJsonObject
        // A null json value or a missing name gives an empty string, so fromValue is always called
        // and its result may be null.
        val name = obj?.get("name")?.asString ?: ""

        return InventoryEventType.fromValue(name)
    }
}
