/*
 * Runs JSON strings through one Gson that has the app's response deserializers registered, and
 * checks the results: JSON nulls give way to defaults, list order is kept, a missing list reads as
 * empty, a missing _embedded object is rejected, expired moments are dropped, and user equality
 * counts birthday and update date.
 */
package com.evrevio.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import org.junit.Test;

/** The rules of the response deserializers that the lists of people, moments, channels and blocks rest on. */
public class ResponseDeserializeTest {

    /**
     * Each adapter takes over parsing for its type, so every fromJson call below goes through the
     * custom deserializers; all tests share this instance.
     */
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Users.class, new UsersResponseDeserialize())
            .registerTypeAdapter(Users.User.class, new UserResponseDeserialize())
            .registerTypeAdapter(Channels.class, new ChannelsResponseDeserialize())
            .registerTypeAdapter(Blocks.class, new BlocksResponseDeserialize())
            .registerTypeAdapter(Moments.class, new MomentsResponseDeserializer())
            .registerTypeAdapter(Messages.class, new MessageListDeserialize())
            .create();

    @Test
    public void nullKeysKeepTheDefaultsAndArrayOrderIsKept() {
        Users users = gson.fromJson("{\"_embedded\":{\"users\":["
                + "{\"id_user\":\"1\",\"user_name\":null,\"user_lat\":40.5},"
                + "{\"id_user\":\"2\",\"user_name\":\"Ana\"}]}}", Users.class);
        assertEquals(2, users.users.size());
        assertEquals("1", users.users.get(0).id_user);
        // A JSON null does not overwrite the field: the expected value is an empty string, not
        // null.
        assertEquals("", users.users.get(0).user_name);
        assertEquals(40.5, users.users.get(0).user_lat, 0);
        assertEquals("Ana", users.users.get(1).user_name);

        Users.User one = gson.fromJson("{\"id_user\":\"7\",\"user_photo1\":null}", Users.User.class);
        assertEquals("7", one.id_user);
        assertEquals("", one.user_photo1);

        Messages msgs = gson.fromJson("{\"_embedded\":{\"messages\":["
                + "{\"msg_id\":\"1\"},{\"msg_id\":\"2\",\"msg_body\":\"hola\"}]}}", Messages.class);
        assertEquals(2, msgs.messages.size());
        assertEquals("1", msgs.messages.get(0).msg_id);
        assertEquals("hola", msgs.messages.get(1).msg_body);
    }

    @Test
    public void aMissingListIsEmptyButAMissingEmbeddedIsAnError() {
        assertTrue(gson.fromJson("{\"_embedded\":{}}", Users.class).users.isEmpty());
        assertTrue(gson.fromJson("{\"_embedded\":{}}", Channels.class).channels.isEmpty());
        assertTrue(gson.fromJson("{\"_embedded\":{}}", Blocks.class).blockList.isEmpty());
        // Without _embedded the parse must throw, and either exception type counts; the
        // AssertionError below is not caught, so it fails the test.
        try {
            gson.fromJson("{}", Channels.class);
            throw new AssertionError("a response without _embedded was accepted");
        } catch (NullPointerException | JsonParseException expected) {
        }
    }

    @Test
    public void expiredMomentsAreDroppedAndOnlyATimeGetsADate() {
        // Moment 1 expired a second before now and is dropped; moments 2 and 3 expire a minute
        // after now and stay, in array order.
        long now = System.currentTimeMillis();
        Moments moms = gson.fromJson("{\"_embedded\":{\"moments\":["
                + "{\"id\":\"1\",\"presc_date\":" + (now - 1000) + ",\"time_milis\":" + now + "},"
                + "{\"id\":\"2\",\"presc_date\":" + (now + 60000) + ",\"time_milis\":" + now + "},"
                + "{\"id\":\"3\",\"presc_date\":" + (now + 60000) + "}]}}", Moments.class);
        assertEquals(2, moms.moments.size());
        assertEquals("2", moms.moments.get(0).id);
        // Moment 2 carries time_milis, so it gets a formatted date; moment 3 has none, and its
        // date stays null or empty.
        assertTrue(moms.moments.get(0).normalizedDate.length() > 0);
        assertEquals("3", moms.moments.get(1).id);
        assertTrue(moms.moments.get(1).normalizedDate == null || moms.moments.get(1).normalizedDate.isEmpty());
    }

    @Test
    public void usersDifferingInBirthdayOrUpdateAreNotEqual() {
        // All three users share id 1, so equality must also compare user_bday and date_updated: a
        // difference in either one makes them unequal.
        Users.User ana = gson.fromJson("{\"id_user\":\"1\",\"user_bday\":\"1/1/1990\"}", Users.User.class);
        Users.User older = gson.fromJson("{\"id_user\":\"1\",\"user_bday\":\"1/1/1980\"}", Users.User.class);
        Users.User updated = gson.fromJson("{\"id_user\":\"1\",\"user_bday\":\"1/1/1990\",\"date_updated\":\"2\"}", Users.User.class);
        assertNotEquals(ana, older);
        assertNotEquals(ana, updated);
    }
}
