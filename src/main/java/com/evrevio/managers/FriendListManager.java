/*
 * Keeps one process-wide cached friend list, loaded lazily from FriendList.json in the app's base
 * directory and written back whenever a new list is supplied. Reads go through getFriendList,
 * which fills the cache from disk on first use and re-sorts it by user name on every call. Writes
 * replace the cache and hand it to EvrevioUtils for saving. A missing, empty, unreadable or
 * friendless file all yield a fresh Friends object.
 */
package com.evrevio.managers;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.evrevio.model.Friends;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;

public class FriendListManager {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static FriendListManager INSTANCE;
    private File file;
    private Friends friends;

    private FriendListManager() {

    }

    public static FriendListManager getInstance() {

        if (INSTANCE == null) {
            INSTANCE = new FriendListManager();
        }
        return INSTANCE;
    }

    private File getFile(Context cont) {

        if (file == null) {
            file = new File(EvrevioUtils.getInstance().getFileBaseDirPath(cont),
                    "FriendList.json");
        }

        return file;
    }

    /**
     * Sorts the cached list in place on every call, so callers already holding the returned object
     * also see the new order.
     */
    public Friends getFriendList(Context con) {

        if (friends == null) {
            friends = getFriendsFromFile(getFile(con));
        }

        Collections.sort(friends.friendList,
                new Comparator<Friends.Friend>() {
                    @Override
                    public int compare(final Friends.Friend object1,
                            final Friends.Friend object2) {

                        // Case-insensitive, so "anna" sorts before "Bob".
                        return object1.user_name.compareToIgnoreCase(
                                object2.user_name);
                    }
                });

        return friends;
    }

    public synchronized void updateFriendList(Friends newFriends,
            Context con) {

        friends = newFriends;
        EvrevioUtils.getInstance().updateFile(friends, getFile(con));
    }

    private Friends getFriendsFromFile(File file) {

        Friends friends = new Friends();

        // File.length() is 0 for a file that does not exist, so a first run skips parsing and
        // returns an empty Friends.
        if (file.length() != 0) {
            JsonReader jsonReader = null;

            try {
                jsonReader = new JsonReader(new FileReader(file));
                jsonReader.setLenient(true);
            } catch (FileNotFoundException e) {

                e.printStackTrace();
            }
            if (jsonReader != null) {

                Gson gson = new Gson();
                try {
                    friends = gson.fromJson(jsonReader, Friends.class);
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
                try {
                    jsonReader.close();
                } catch (IOException e) {

                    e.printStackTrace();
                }

                // Gson yields null for an empty JSON document; both null and an empty friend list
                // fall back to a new Friends.
                if (friends == null) {
                    friends = new Friends();
                } else {

                    if (friends.friendList.isEmpty()) {
                        friends = new Friends();
                    }

                }
            } else {
                friends = new Friends();
            }
        }

        return friends;
    }

    public CharSequence getFriendIdFromJid(Context context, String from) {

        // Linear scan of the sorted list; returns the first friend whose jid equals from, or null
        // when none does.
        for (Friends.Friend friend : getFriendList(context).friendList) {

            if (friend.jid.equals(from)) {
                return friend.id_user;
            }
        }

        return null;
    }
}
