/*
 * Turns a bare JSON number into a Quantity by reading it as a BigDecimal.
 */
package com.dalmetro.boxstormmobile.serialization

import com.dalmetro.boxstormmobile.dalmetro_objects.Quantity
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class QuantityDeserializer: JsonDeserializer<Quantity> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): Quantity {
        // A null element gives a Quantity holding null, while a non-numeric element makes Gson
        // throw.
        return Quantity(
            json?.asBigDecimal
        )
    }
}
