/*
 * Reads the channels array under the response's _embedded object and binds each item to
 * Channels.Channel. The results are appended to a new Channels in array order.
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

public class ChannelsResponseDeserialize implements JsonDeserializer<Channels> {

    @Override
    public Channels deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        // _embedded is required, because get returns null for a missing key and the chained call
        // then throws. A missing channels key gives an empty list.
        JsonElement first = json.getAsJsonObject().get("_embedded").getAsJsonObject().get("channels");
        JsonArray ja;
        Channels channels = new Channels();
        if (first != null) {
	        ja = first.getAsJsonArray();
	        for (int i = 0; i < ja.size(); i++) {
		        JsonObject jsn = ja.get(i).getAsJsonObject();
				JsonObject auxJson = new JsonObject();
				// Null values are skipped, but Channel fields have no defaults, so those fields
				// stay null either way.
				for (Map.Entry<String, JsonElement> entry: jsn.entrySet())
					if (!entry.getValue().isJsonNull())
						auxJson.add(entry.getKey(), entry.getValue());
		        Channels.Channel channel = new Gson().fromJson(auxJson, Channels.Channel.class);
		        channels.channels.add(i, channel);
	        }
        }

        return channels;
    }
}
