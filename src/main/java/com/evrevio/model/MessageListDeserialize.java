/*
 * Builds a Messages container by walking the messages array under _embedded. It strips null-valued
 * keys from each object and binds the object to Messages.Message with a fresh Gson.
 */
package com.evrevio.model;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Map;

public class MessageListDeserialize implements JsonDeserializer<Messages> {
	@Override
	public Messages deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {
		JsonElement first = json.getAsJsonObject().get("_embedded").getAsJsonObject().get("messages");
		JsonArray ja;
		Messages messages = new Messages();
		if (first != null) {
			ja = first.getAsJsonArray();
			for (int i = 0; i < ja.size(); i++) {
				JsonObject jsn = ja.get(i).getAsJsonObject();
				JsonObject auxJson = new JsonObject();
				// Dropping null values leaves unset fields at the Message defaults, such as isBomb
				// and isGroup false.
				for (Map.Entry<String, JsonElement> entry: jsn.entrySet())
					if (!entry.getValue().isJsonNull())
						auxJson.add(entry.getKey(), entry.getValue());
				Messages.Message msg = new Gson().fromJson(auxJson, Messages.Message.class);
				
				// i equals the current size, so add(i, msg) appends in source order.
				messages.messages.add(i, msg);
			}
		}

		return messages;
	}
}
