package com.dalmetro.boxstormmobile.serialization

import com.dalmetro.boxstormmobile.data_types.Money
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class FOMoneyDeserializer : JsonDeserializer<Money> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): Money? {
        // A JSON null gives a null amount. Numeric strings parse like numbers.
        return json?.takeUnless { it.isJsonNull }?.let { Money(it.asBigDecimal) }
    }
}
