/*
 * Holds the last user search result as a cached Users object in a lazily created singleton and
 * mirrors it to "UsersLastSearch.json" through EvrevioUtils.updateFile. getUserList loads the file
 * only while the cache is null. An empty or unparseable file, or a list with no users, becomes a
 * new Users. Writers replace or extend the cached object and then rewrite the file.
 * updateUserList, clearList and addUsersToList are synchronized on the instance; the reads and
 * updateUserById are not.
 */
package com.evrevio.managers;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.evrevio.model.EvrevioConstants;
import com.evrevio.model.Users;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class UserListManager {
    private static UserListManager INSTANCE;
    public Users users;
    /**
     * Resolved from the first Context passed in and reused by every later call.
     */
    private File file;

    private UserListManager() {
    }

    public static UserListManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new UserListManager();
        }
        return INSTANCE;
    }

    private File getFile(Context context) {
        if (file == null) {
            file = new File(EvrevioUtils.getInstance().getFileBaseDirPath(context), "UsersLastSearch.json");
        }
        return file;
    }

    /**
     * Keeps the passed object itself as the cache and writes it.
     */
    public synchronized void updateUserList(Users usersToAdd, Context con) {
        this.users = usersToAdd;
        EvrevioUtils.getInstance().updateFile(users, getFile(con));
    }

    public Users getUserList(Context con) {
        if (users == null)
            users = getUsersFromFile(getFile(con));
        return users;
    }

    /**
     * Rereads the file each time and neither reads nor updates the cache.
     */
    public Users getUserListFromFile(Context con) {
        return getUsersFromFile(getFile(con));
    }

    public Users getUsersFromFile(File file) {
        Users users = null;
        if (file.length() != 0) {
            JsonReader jsonReader = null;
            try {
                jsonReader = new JsonReader(new FileReader(file));
                jsonReader.setLenient(true);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if (jsonReader != null) {
                try {
                    users = new Gson().fromJson(jsonReader, Users.class);
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }

                try {
                    jsonReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // A parsed list with no users is treated like a missing file and replaced by a new
                // Users.
                if (users != null && !users.users.isEmpty()) {
                    return users;
                }
            }
        }
        users = new Users();
        return users;
    }

    /**
     * Only the first user whose id matches is changed. State 0 selects the DONE view types and any
     * other state selects HEY. user_sex 2 picks the MALE constant and any other value picks
     * FEMALE; for example, sex 2 with state 0 gives USER_MALE_DONE. The list is rewritten even
     * when no id matches.
     */
    public void updateUserById(CharSequence userConnected, int contactState, Context con) {
        Users usersAux = getUserList(con);
        for (int i = 0; i < usersAux.users.size(); i++) {
            // contentEquals matches a String or any other CharSequence with the same content.
            if (usersAux.users.get(i).id_user.contentEquals(userConnected)) {
                if (contactState == 0) {
                    if (usersAux.users.get(i).user_sex == 2) {
                        usersAux.users.get(i).mViewType = EvrevioConstants.USER_MALE_DONE;
                    } else {
                        usersAux.users.get(i).mViewType = EvrevioConstants.USER_FEMALE_DONE;
                    }
                } else {
                    if (usersAux.users.get(i).user_sex == 2) {
                        usersAux.users.get(i).mViewType = EvrevioConstants.USER_MALE_HEY;
                    } else {
                        usersAux.users.get(i).mViewType = EvrevioConstants.USER_FEMALE_HEY;
                    }

                }
                break;
            }
        }
        updateUserList(usersAux, con);
    }

    /**
     * Stores the given object as both the cache and the file contents.
     */
    public synchronized void clearList(Users us, Context con) {
        this.users = us;
        EvrevioUtils.getInstance().updateFile(us, getFile(con));
    }

    /**
     * Appends to the cached list in place, so the cache already holds the result. Duplicate users
     * are not filtered out.
     */
    public synchronized void addUsersToList(Users users, Context con) {
        Users usAux = getUserList(con);
        usAux.users.addAll(users.users);
        EvrevioUtils.getInstance().updateFile(usAux, getFile(con));
    }
}
