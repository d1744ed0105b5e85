/*
 * Reads the friends array under _embedded into a Friends list. It then fills each friend's empty
 * display fields from the inherited user fields.
 */
package com.evrevio.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Map;

public class FriendListDeserialize implements JsonDeserializer<Friends> {
	@Override
	public Friends deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {
		// _embedded must be present, or the chained call throws. A missing friends array leaves
		// the list empty.
		JsonElement first = json.getAsJsonObject().get("_embedded").getAsJsonObject().get("friends");
		JsonArray ja;
		Friends friendRequests = new Friends();
		if (first != null) {
			ja = first.getAsJsonArray();
			for (int i = 0; i < ja.size(); i++) {
				JsonObject jsn = ja.get(i).getAsJsonObject();
				JsonObject auxJson = new JsonObject();
				for (Map.Entry<String, JsonElement> entry: jsn.entrySet())
					if (!entry.getValue().isJsonNull())
						auxJson.add(entry.getKey(), entry.getValue());
				Friends.Friend friendRequest = new Gson().fromJson(auxJson, Friends.Friend.class);
				// The friend is added before the fallbacks below run. They change the same object,
				// so the stored entry still sees the changes.
				friendRequests.friendList.add(i, friendRequest);
				// An empty or missing avatar, jid or name falls back to user_photo1, user_jid or
				// user_name. For example, an item with only user_name "x" ends up with name "x".
				if (TextUtils.isEmpty(friendRequest.avatar))
					friendRequest.avatar = friendRequest.user_photo1;
				if (TextUtils.isEmpty(friendRequest.jid))
					friendRequest.jid = friendRequest.user_jid;
				if (TextUtils.isEmpty(friendRequest.name))
					friendRequest.name = friendRequest.user_name;

			}
		}

		return friendRequests;
	}
}
