/*
 * Turns a response whose _embedded object holds a bloqueos array into a Blocks list, binding each
 * array item to Blocks.Block with a fresh Gson.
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

public class BlocksResponseDeserialize implements JsonDeserializer<Blocks> {
	@Override
	public Blocks deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {
		// An _embedded object must be present. Without it, get returns null and the chained call
		// throws. A missing bloqueos array yields an empty Blocks.
		JsonElement first = json.getAsJsonObject().get("_embedded").getAsJsonObject().get("bloqueos");
		JsonArray ja;
		Blocks blockrequests = new Blocks();
		if (first != null) {
			ja = first.getAsJsonArray();
			for (int i = 0; i < ja.size(); i++) {
				JsonObject jsn = ja.get(i).getAsJsonObject();
				JsonObject auxJson = new JsonObject();
				// Null-valued keys are dropped so that Gson keeps the empty-string defaults of
				// Block instead of writing null into them.
				for (Map.Entry<String, JsonElement> entry: jsn.entrySet())
					if (!entry.getValue().isJsonNull())
						auxJson.add(entry.getKey(), entry.getValue());
				Blocks.Block blockrequest = new Gson().fromJson(auxJson, Blocks.Block.class);
				blockrequests.blockList.add(i, blockrequest);
			}
		}

		return blockrequests;
	}
}
