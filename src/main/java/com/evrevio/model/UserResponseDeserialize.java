/*
 * Binds a single user JSON object to Users.User through a lenient reader, after removing
 * null-valued top-level keys, and never returns null.
 */
package com.evrevio.model;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.util.Map;

public class UserResponseDeserialize implements JsonDeserializer<Users.User> {

	@Override
	public Users.User deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {
		// Input that is not an object throws here.
		JsonObject jsn = json.getAsJsonObject();
		JsonObject auxJson = new JsonObject();
		for (Map.Entry<String, JsonElement> entry : jsn.entrySet()) {
			if (!entry.getValue().isJsonNull())
				auxJson.add(entry.getKey(), entry.getValue());
		}
		JsonReader reader = new JsonReader(new StringReader(auxJson.toString()));
		// Lenient parsing applies to the re-serialised text of the filtered object.
		reader.setLenient(true);
		Users.User user = new Gson().fromJson(reader, Users.User.class);
		try {
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Falls back to a default User if Gson returned null, so callers need no null check.
		if (user == null) user = new Users.User();
		return user;
	}


}
