/*
 * For each element of the users array, it builds a copy that leaves out null members, writes that
 * copy back to text and reads it through a lenient JsonReader into a Users.User. The results are
 * appended in array order. Each element must be a JSON object.
 */
package com.evrevio.model;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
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

/**
 * Custom JSON deserializer. Decodes the "_embedded.users" array of the response into a @Users,
 * skipping null fields.
 */

public class UsersResponseDeserialize implements JsonDeserializer<Users> {

    @Override
    public Users deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {

        // The "_embedded" member is dereferenced directly, so the response must contain it as an
        // object. Only a missing "users" key is handled, by the null check below, and that case
        // returns an empty Users.
        JsonElement value = json.getAsJsonObject().get("_embedded").getAsJsonObject().get("users");
        Users users = new Users();

        if (value != null) {
            JsonArray array = value.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                JsonObject auxJson = new JsonObject();

                for(Map.Entry<String, JsonElement> entry : array.get(i).getAsJsonObject().entrySet()){
                    if(!entry.getValue().isJsonNull()){
                        auxJson.add(entry.getKey(), entry.getValue());
                    }
                }

                // The filtered copy is turned back into text so that it can be read through a
                // JsonReader set to lenient parsing.
                JsonReader reader = new JsonReader(new StringReader(auxJson.toString()));
                reader.setLenient(true);
                // Index i always equals the current list size, because each iteration adds exactly
                // one user, so this insert acts as an append.
                users.users.add(i, new Gson().fromJson(reader, Users.User.class));
                try {
                    // A failure to close is printed and ignored, and the loop goes on to the next
                    // element.
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
        return users;
    }
}
