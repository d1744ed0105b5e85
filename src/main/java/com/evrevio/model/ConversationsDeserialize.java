/*
 * Binds a response object directly to Conversations with Gson, after copying its top-level entries
 * without the null-valued ones.
 */
package com.evrevio.model;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.lang.reflect.Type;
import java.util.Map;

public class ConversationsDeserialize implements JsonDeserializer<Conversations> {
	@Override
	public Conversations deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {
		JsonObject jsonObject = json.getAsJsonObject();
		JsonObject auxJson = new JsonObject();
		// Only top-level nulls are removed. Null values inside nested conversation objects reach
		// Gson unchanged.
		for (Map.Entry<String, JsonElement> entry: jsonObject.entrySet())
			if (!entry.getValue().isJsonNull())
				auxJson.add(entry.getKey(), entry.getValue());
		JsonReader reader = new JsonReader(new StringReader(auxJson.toString()));
		// Lenient mode lets Gson accept JSON that a strict reader would reject.
		reader.setLenient(true);
		return new Gson().fromJson(reader, Conversations.class);
	}
}
