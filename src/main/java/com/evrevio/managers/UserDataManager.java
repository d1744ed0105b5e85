/*
 * Keeps one cached UserData in a lazily created singleton and mirrors it as JSON in
 * "UserData.json", under the base directory that EvrevioUtils gives for a Context. Reads go
 * through getUserData, which loads the file only while the cache is null. Each update method
 * builds or merges a UserData, sets it as the cache and rewrites the whole file through
 * updateUserDataFile. Loading falls back to a new empty UserData when the file is empty, absent or
 * unparseable, so readers get an object rather than null. The class also converts between UserData
 * and Users.User, and keeps the last converted User in userDataAux.
 */
package com.evrevio.managers;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.evrevio.model.UserData;
import com.evrevio.model.Users;
import com.evrevio.model.EvrevioConstants;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserDataManager {
    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static UserDataManager INSTANCE;
    /**
     * Cached profile; while null, the next getUserData reloads it from the file, and setDataNull
     * puts it back to null.
     */
    public UserData userData;
    /**
     * Last result of addaptFromUser, handed out again while the id and view type still match.
     */
    private UserData userDataAux;

    private UserDataManager() {

    }

    public static UserDataManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new UserDataManager();
        }
        return INSTANCE;
    }

    /**
     * Merges with the file contents rather than the cache, so changes held only in the cache are
     * lost here. checkUserData returns null only when one of its arguments is null, and
     * getUserDataFromFile never returns null, so a null userDataAux leaves the cache null and the
     * file untouched.
     */
    public void updateUserData(UserData userDataAux, Context con) {
        UserData userDataFromFile = getUserDataFromFile(con);
        userData = checkUserData(userDataAux, userDataFromFile);
        if (userData != null) {
            File file = new File(EvrevioUtils.getInstance().getFileBaseDirPath(con), "UserData.json");
            updateUserDataFile(userData, file);
        }
    }

    /**
     * Starts from the cached or stored data. Text and location fields are overwritten even with
     * empty or null values, while photos, like the password and id, are kept when the new value is
     * empty.
     */
    public void updateUserDataFromReg(UserData user, Context cont) {
        UserData userData = getUserData(cont);
        // An empty password or id leaves the stored value in place. The password is also pushed
        // into EvrevioConstants.XMPPPASS.
        if (!TextUtils.isEmpty(user.user_pass)) {
            EvrevioConstants.XMPPPASS = user.user_pass;
            userData.user_pass = user.user_pass;
        }
        if (!TextUtils.isEmpty(user.id_user)) {
            userData.id_user = user.id_user;
        }
        userData.user_afic = user.user_afic;
        userData.user_description = user.user_description;
        userData.user_jid = user.user_jid;
        userData.user_sex = user.user_sex;
        userData.user_likes = user.user_likes;
        userData.user_languages = user.user_languages;
        userData.date_updated = user.date_updated;
        userData.user_bday = user.user_bday;
        userData.user_estado = user.user_estado;
        userData.user_lat = user.user_lat;
        userData.user_lon = user.user_lon;
        userData.user_name = user.user_name;
        if (!TextUtils.isEmpty(user.user_photo1)) {
            userData.user_photo1 = user.user_photo1;
        }
        if (!TextUtils.isEmpty(user.user_photo2)) {
            userData.user_photo2 = user.user_photo2;
        }
        if (!TextUtils.isEmpty(user.user_photo3)) {
            userData.user_photo3 = user.user_photo3;
        }
        if (!TextUtils.isEmpty(user.user_photo4)) {
            userData.user_photo4 = user.user_photo4;
        }
        if (!TextUtils.isEmpty(user.user_photo5)) {
            userData.user_photo5 = user.user_photo5;
        }
        if (!TextUtils.isEmpty(user.user_photo6)) {
            userData.user_photo6 = user.user_photo6;
        }
        // The record is marked as sent whatever its earlier isSended value was.
        userData.isSended = true;
        this.userData = userData;
        File file = new File(EvrevioUtils.getInstance().getFileBaseDirPath(cont), "UserData.json");
        updateUserDataFile(userData, file);
    }

    /**
     * Only latitude and longitude are taken from newData; everything else stays as cached or
     * stored.
     */
    public void updateUserLocation(UserData newData, Context con) {
        UserData oldData = getUserData(con);
        oldData.user_lat = newData.user_lat;
        oldData.user_lon = newData.user_lon;
        userData = oldData;
        File file = new File(EvrevioUtils.getInstance().getFileBaseDirPath(con), "UserData.json");
        updateUserDataFile(userData, file);
    }

    public UserData getUserData(Context context) {
        if (userData == null) {
            userData = getUserDataFromFile(context);
        }
        return userData;
    }

    /**
     * File.length() is 0 for a file that does not exist, so that case goes straight to the empty
     * fallback without trying to open it.
     */
    public UserData getUserDataFromFile(Context context) {
        UserData user = null;
        File file = new File(EvrevioUtils.getInstance().getFileBaseDirPath(context), "UserData.json");
        if (file.length() > 0) {
            JsonReader jsonReader = null;
            try {
                jsonReader = new JsonReader(new FileReader(file));
                // Lenient mode lets Gson accept relaxed JSON, such as unquoted names, instead of
                // failing.
                jsonReader.setLenient(true);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if (jsonReader != null) {
                try {
                    user = new Gson().fromJson(jsonReader, UserData.class);
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
                // The reader is closed whether or not parsing succeeded.
                try {
                    jsonReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (user != null) {
                    return user;
                }
            }
        }
        // Reached for an empty or absent file, a failed open, a syntax error or a null parse
        // result.
        user = new UserData();
        return user;
    }

    /**
     * Returns the same shared object while the id and view type match, so a caller that modifies
     * it also changes what later calls return. For example, two calls with the same user give one
     * instance, and a change of mViewType builds a new one.
     */
    public UserData addaptFromUser(Users.User us) {
        if (userDataAux == null || !userDataAux.id_user.equals(us.id_user) || userDataAux.mViewType != us.mViewType) {
            userDataAux = new UserData();
            userDataAux.user_photo1 = us.user_photo1;
            userDataAux.user_photo2 = us.user_photo2;
            userDataAux.user_photo3 = us.user_photo3;
            userDataAux.user_photo4 = us.user_photo4;
            userDataAux.user_photo5 = us.user_photo5;
            userDataAux.user_photo6 = us.user_photo6;
            userDataAux.id_user = us.id_user;
            userDataAux.distance = us.distance;
            userDataAux.user_afic = us.user_bday;
            userDataAux.user_description = us.user_description;
            userDataAux.user_bday = us.user_bday;
            userDataAux.user_afic = us.user_afic;
            userDataAux.user_languages = us.user_languages;
            userDataAux.user_jid = us.user_jid;
            userDataAux.user_lat = us.user_lat;
            userDataAux.user_lon = us.user_lon;
            userDataAux.user_likes = us.user_likes;
            userDataAux.user_name = us.user_name;
            userDataAux.date_updated = us.date_updated;
            userDataAux.user_sex = us.user_sex;
            userDataAux.mViewType = us.mViewType;
        }
        return userDataAux;
    }

    /**
     * Builds a new User on every call. Fields not copied here, such as user_pass, locality and
     * photosToupload, do not reach the User.
     */
    public Users.User addaptFromUserData(UserData userData) {
        Users.User user = new Users.User();
        user.user_photo1 = userData.user_photo1;
        user.user_photo2 = userData.user_photo2;
        user.user_photo3 = userData.user_photo3;
        user.user_photo4 = userData.user_photo4;
        user.user_photo5 = userData.user_photo5;
        user.user_photo6 = userData.user_photo6;
        user.id_user = userData.id_user;
        user.distance = userData.distance;
        user.user_afic = userData.user_bday;
        user.user_description = userData.user_description;
        user.user_bday = userData.user_bday;
        user.user_afic = userData.user_afic;
        user.user_languages = userData.user_languages;
        user.user_jid = userData.user_jid;
        user.user_lat = userData.user_lat;
        user.user_lon = userData.user_lon;
        user.user_likes = userData.user_likes;
        user.user_name = userData.user_name;
        user.date_updated = userData.date_updated;
        user.user_sex = userData.user_sex;
        user.mViewType = userData.mViewType;
        return user;
    }

    /**
     * Gson matches JSON property names to UserData field names and ignores keys that have no
     * field.
     */
    public UserData addaptFromJson(JsonObject jsonObject) {
        Gson gson = new Gson();
        return gson.fromJson(jsonObject, UserData.class);
    }


    /**
     * Replaces the whole file content with the JSON of user and returns the same user. IOException
     * is printed and not rethrown, so callers cannot tell that a write failed.
     */
    public UserData updateUserDataFile(UserData user, File file) {
        Gson gson = new Gson();
        try {
            // Short-circuit: createNewFile runs only when the file is absent; if it returns false,
            // nothing is written.
            if (file.exists() || file.createNewFile()) {
                JsonReader jsonReader = new JsonReader(new FileReader(file));
                jsonReader.setLenient(true);
                if (user != null) {
                    FileWriter fw = null;
                    // FileWriter without the append flag truncates, so old content never survives
                    // next to the new JSON.
                    fw = new FileWriter(file.getAbsoluteFile());
                    BufferedWriter bw = new BufferedWriter(fw);
                    bw.write(gson.toJson(user));
                    fw.flush();
                    bw.flush();
                    fw.close();
                    bw.close();
                }
                jsonReader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return user;
    }

    private boolean mustUpdate(String newValue, String oldValue, boolean alowEmty) {
        if (TextUtils.isEmpty(newValue) && !alowEmty || !oldValue.equals(newValue)) {

        }
        return false;
    }

    /**
     * Merges newData into oldData in place and returns oldData, or null if either is null. Most
     * strings replace the stored value only when they are non-empty and differ, and 0 keeps the
     * stored user_sex or user_likes. Photos 2 to 6 are replaced whenever they differ, including by
     * an empty value.
     */
    private UserData checkUserData(UserData newData, UserData oldData) {
        if (newData != null && oldData != null) {
            if (newData.isSended != oldData.isSended) {
                oldData.isSended = newData.isSended;
            }
            // The comparisons below call equals on the stored value, so the stored string fields
            // must be non-null here.
            if (!TextUtils.isEmpty(newData.user_jid) && !oldData.user_jid.equals(newData.user_jid)) {
                oldData.user_jid = newData.user_jid;
            }
            if (!TextUtils.isEmpty(newData.id_user) && !oldData.id_user.equals(newData.id_user)) {
                oldData.id_user = newData.id_user;
            }
            if (!TextUtils.isEmpty(newData.locality) && !oldData.locality.equals(newData.locality)) {
                oldData.locality = newData.locality;
            }
            if (!TextUtils.isEmpty(newData.user_photo1) && !oldData.user_photo1.equals(newData.user_photo1)) {
                oldData.user_photo1 = newData.user_photo1;
            }
            if (!oldData.user_photo2.equals(newData.user_photo2)) {
                oldData.user_photo2 = newData.user_photo2;
            }
            if (!oldData.user_photo3.equals(newData.user_photo3)) {
                oldData.user_photo3 = newData.user_photo3;
            }
            if (!oldData.user_photo4.equals(newData.user_photo4)) {
                oldData.user_photo4 = newData.user_photo4;
            }
            if (!oldData.user_photo5.equals(newData.user_photo5)) {
                oldData.user_photo5 = newData.user_photo5;
            }
            if (!oldData.user_photo6.equals(newData.user_photo6)) {
                oldData.user_photo6 = newData.user_photo6;
            }
            if (!TextUtils.isEmpty(newData.user_name) && !oldData.user_name.equals(newData.user_name)) {
                oldData.user_name = newData.user_name;
            }
            if (newData.user_sex != 0 && oldData.user_sex != newData.user_sex) {
                oldData.user_sex = newData.user_sex;
            }
            if (!TextUtils.isEmpty(newData.user_afic) && !oldData.user_afic.equals(newData.user_afic)) {
                oldData.user_afic = newData.user_afic;
            }
            if (!TextUtils.isEmpty(newData.user_bday) && !oldData.user_bday.equals(newData.user_bday)) {
                // The sentinel "00/00/0000" clears the birthday: a stored "12/05/1990" becomes "".
                if (newData.user_bday.equals("00/00/0000")) {
                    oldData.user_bday = "";
                } else {
                    oldData.user_bday = newData.user_bday;
                }
            }
            if (!TextUtils.isEmpty(newData.user_description) && !oldData.user_description.equals(newData.user_description)) {
                oldData.user_description = newData.user_description;
            }
            if (!TextUtils.isEmpty(newData.user_languages) && !oldData.user_languages.equals(newData.user_languages)) {
                oldData.user_languages = newData.user_languages;
            }
            if (!TextUtils.isEmpty(newData.user_estado) && !oldData.user_estado.equals(newData.user_estado)) {
                oldData.user_estado = newData.user_estado;
            }
            if (newData.user_likes != 0 && newData.user_likes != oldData.user_likes) {
                oldData.user_likes = newData.user_likes;
            }
            if (!TextUtils.isEmpty(newData.user_pass) && !oldData.id_user.equals(newData.user_pass)) {
                oldData.user_pass = newData.user_pass;
            }
            // An empty stored date is also replaced, so a first non-empty date is always taken.
            if (!TextUtils.isEmpty(newData.date_updated) && (TextUtils.isEmpty(oldData.date_updated) || !oldData.date_updated.equals(newData.date_updated))) {
                oldData.date_updated = newData.date_updated;
            }
            // Arrays.equals compares the palette arrays element by element, not by reference.
            if (newData.mColorPallete != null && (oldData.mColorPallete == null || !Arrays.equals(oldData.mColorPallete, newData.mColorPallete))) {
                oldData.mColorPallete = newData.mColorPallete;
            }
            // If the stored upload list is empty, the new list is taken whole. Otherwise the new
            // entries come first and stored ones are appended. canUpload is set when the stored
            // list was empty or the two sizes differ.
            boolean canUpload = false;
            if (!newData.photosToupload.isEmpty()) {
                if (oldData.photosToupload.isEmpty()) {
                    canUpload = true;
                    oldData.photosToupload = newData.photosToupload;
                } else {
                    if (newData.photosToupload.size() != oldData.photosToupload.size()) {
                        canUpload = true;
                    }
                    List<Integer> auxList = new ArrayList<>();
                    // Each element is unboxed to int, so the comparisons below are by numeric
                    // value, not by Integer identity.
                    for (int i : newData.photosToupload) {
                        auxList.add(i);
                    }
                    // append stored entries that are not yet in the new list
                    for (int ii : oldData.photosToupload) {
                        // For new [3,1] and stored [1,4], aux starts as [3,1]. 1 matches at j=1
                        // and breaks. 4 misses at j=0 and at the last index j=1, so it is
                        // appended, then matches itself at j=2 and breaks, giving [3,1,4].
                        // canUpload stays false because both sizes were 2.
                        for (int j = 0; j < auxList.size(); j++) {
                            if (ii != auxList.get(j)) {
                                if (j == auxList.size() - 1) {
                                    auxList.add(ii);
                                }
                            } else {
                                break;
                            }
                        }
                    }
                    oldData.photosToupload = auxList;
                }
            }
            // When canUpload is set, newData's palette is copied, replacing whatever the palette
            // step above chose.
            if (canUpload)
                oldData.mColorPallete = newData.mColorPallete;
            return oldData;
        }
        return null;
    }

    /**
     * Clearing the cache makes the next getUserData reread the file.
     */
    public void setDataNull() {
        this.userData = null;
    }

    /**
     * Sets the given object as the cache and writes it without merging, so every field of the file
     * comes from mProfileInfo.
     */
    public void updateUserDataFromProf(UserData mProfileInfo, Context mContext) {
        this.userData = mProfileInfo;
        File file = new File(EvrevioUtils.getInstance().getFileBaseDirPath(mContext), "UserData.json");
        updateUserDataFile(userData, file);
    }

    /**
     * Same reading and fallback rules as getUserDataFromFile, but the result is a raw JsonObject,
     * so it can be edited by key name.
     */
    private JsonObject getUserDataAsJson(Context context) {
        JsonObject object = null;
        File file = new File(EvrevioUtils.getInstance().getFileBaseDirPath(context), "UserData.json");
        if (file.length() > 0) {
            JsonReader jsonReader = null;
            try {
                jsonReader = new JsonReader(new FileReader(file));
                jsonReader.setLenient(true);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if (jsonReader != null) {
                try {
                    object = new Gson().fromJson(jsonReader, JsonObject.class);
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
                try {
                    jsonReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (object != null) {
                    return object;
                }
            }
        }
        object = new JsonObject();
        return object;
    }

    /**
     * Properties are added to the stored data read as a JsonObject, which then becomes the cached
     * user data and is written back to the file.
     */
    public void updateUserDataKeys(HashMap<String, String> keyVal, Context cont) {
        JsonObject object = getUserDataAsJson(cont);
        // addProperty overwrites a property that already has the same key, and the value is stored
        // as a JSON string.
        for (Map.Entry<String, String> kv : keyVal.entrySet()) {
            object.addProperty(kv.getKey(), kv.getValue());
        }
        // Converting back to UserData drops any key that matches no UserData field before the
        // cache and file are replaced.
        updateUserDataFromProf(addaptFromJson(object), cont);
    }
}
