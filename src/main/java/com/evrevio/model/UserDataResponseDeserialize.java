/*
 * Binds the user data JSON object that the server returns on sign-up and on the profile check to
 * UserData through a lenient reader, after removing null-valued top-level keys, so the fields keep
 * their defaults. It never returns null.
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

public class UserDataResponseDeserialize implements JsonDeserializer<UserData> {

	@Override
	public UserData deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {
		JsonObject jsn = json.getAsJsonObject();
		JsonObject auxJson = new JsonObject();
		for (Map.Entry<String, JsonElement> entry : jsn.entrySet()) {
			if (!entry.getValue().isJsonNull())
				auxJson.add(entry.getKey(), entry.getValue());
		}
		JsonReader reader = new JsonReader(new StringReader(auxJson.toString()));
		reader.setLenient(true);
		UserData userData = new Gson().fromJson(reader, UserData.class);
		try {
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (userData == null) userData = new UserData();
		return userData;
	}
}
