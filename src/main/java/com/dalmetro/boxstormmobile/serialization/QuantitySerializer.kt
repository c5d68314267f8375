/*
 * Writes a Quantity as a bare JSON primitive of its value, matching the form QuantityDeserializer
 * reads.
 */
package com.dalmetro.boxstormmobile.serialization

import com.dalmetro.boxstormmobile.dalmetro_objects.Quantity
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class QuantitySerializer: JsonSerializer<Quantity> {
    override fun serialize(
        src: Quantity?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement {
        // The wrapper is flattened, so a Quantity of 5 serializes as 5 rather than as a nested
        // object.
        return JsonPrimitive(src?.value)
    }

}
