/*
 * Gson serializer that writes any FONumber as a JSON number from its BigDecimal, so Money 12.5
 * comes out as 12.500000 and not as its formatted toString.
 */
package com.dalmetro.boxstormmobile.serialization;

import com.dalmetro.boxstormmobile.data_types.FONumber;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class FONumberSerializer implements JsonSerializer<FONumber> {

    @Override
    public JsonElement serialize(FONumber src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src.getBigDecimal());
    }
}
