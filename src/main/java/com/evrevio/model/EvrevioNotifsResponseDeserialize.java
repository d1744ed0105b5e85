/*
 * Gson adapter for EvrevioNotifs. It copies each non-null member of the incoming object into a
 * fresh JsonObject, then lets a plain Gson map that copy onto the class, so a member whose value
 * is null falls back to the field's initial value.
 */
package com.evrevio.model;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Map;

public class EvrevioNotifsResponseDeserialize implements JsonDeserializer<EvrevioNotifs> {

    @Override
    public EvrevioNotifs deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        //copy the source object without its null fields
        JsonObject jsonObject = json.getAsJsonObject();
        JsonObject auxJson = new JsonObject();
        //enter loop - cycle through all elements
        for(Map.Entry<String, JsonElement> entry : jsonObject.entrySet()){
            if(!entry.getValue().isJsonNull()){
                auxJson.add(entry.getKey(), entry.getValue());
            }
        }

        // A new Gson without this adapter is used instead of the context, so the call never comes
        // back into this method; nested values get Gson's default handling.
        return new Gson().fromJson(auxJson, EvrevioNotifs.class);

    }

}
