/*
 * Caches the most recent moment search in memory and mirrors it to MomentLastSearch.json in the
 * app's base directory. getMomentList loads the file once and then serves the cache. Every
 * mutating method edits the cached object and saves it through updateMomentList, which replaces
 * the cache and writes through EvrevioUtils. A missing, empty or unparsable file, or one holding
 * an empty list, reads back as a fresh Moments.
 */
package com.evrevio.managers;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.evrevio.model.EvrevioConstants;
import com.evrevio.model.Moments;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

public class MomentListManager {

    private static MomentListManager INSTANCE;
    public Moments moments;
    private File file;

    private MomentListManager() {
    }

    public static MomentListManager getInstance() {
        if (INSTANCE == null) INSTANCE = new MomentListManager();
        return INSTANCE;
    }

    private File getFile(Context cont) {
        if (file == null) {
            file = new File(EvrevioUtils.getInstance().getFileBaseDirPath(cont),
                    "MomentLastSearch.json");
        }
        return file;
    }

    /**
     * Rewrites the file from the current cache without changing it, for callers that edited
     * moments directly.
     */
    public synchronized void updateMomentList(Context con) {
        EvrevioUtils.getInstance().updateFile(moments, getFile(con));
    }

    public synchronized void updateMomentList(Moments moms, Context con) {
        moments = moms;
        EvrevioUtils.getInstance().updateFile(moms, getFile(con));
    }

    public Moments getMomentList(Context con) {
        if (moments == null) moments = getMomentsFromFile(getFile(con));
        return moments;
    }

    /**
     * Returns true when presc_date, in epoch milliseconds, lies before the current time.
     */
    public boolean isOutOfTime(long presc_date) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        long actualTime = c.getTimeInMillis();

        c.setTimeInMillis(presc_date);

        return c.getTimeInMillis() < actualTime;

    }

    /**
     * Reads the file directly and leaves the cached moments untouched.
     */
    public Moments getMomentListFromFile(Context con) {
        return getMomentsFromFile(getFile(con));
    }

    public Moments getMomentsFromFile(File file) {
        Moments moments = null;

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
                    moments = gson.fromJson(jsonReader, Moments.class);
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }

                try {
                    jsonReader.close();
                } catch (IOException e) {

                    e.printStackTrace();
                }

                // Only a parsed, non-empty list is returned; every other path falls through to a
                // new Moments.
                if (moments != null && !moments.moments.isEmpty()) return moments;
            }
        }

        moments = new Moments();

        return moments;
    }

    public void updateMomentsFromUserId(CharSequence id, int type, Context con) {
        Moments auxMoms = getMomentList(con);

        // Every moment of the matching user is updated, not just the first one.
        for (Moments.Moment mom : auxMoms.moments) {

            if (mom.user_id.contentEquals(id)) {

                // The view type depends on the given type and the user's sex.
                if (type == 0) {

                    // Type 0 selects the DONE constants and any other type the HEY constants;
                    // user_sex 2 picks the male variant and every other value the female one.
                    if (mom.user_sex == 2)
                        mom.mViewType = EvrevioConstants.USER_MALE_DONE;
                    else mom.mViewType = EvrevioConstants.USER_FEMALE_DONE;
                } else {

                    if (mom.user_sex == 2) {
                        mom.mViewType = EvrevioConstants.USER_MALE_HEY;
                    } else {
                        mom.mViewType = EvrevioConstants.USER_FEMALE_HEY;
                    }
                }
            }
        }

        moments = auxMoms;
        updateMomentList(moments, con);
    }

    /**
     * Replaces both the cached list and the file with the given moments.
     */
    public void clearList(Moments moments, Context context) {
        updateMomentList(moments, context);
    }

    /**
     * Appends the new moments after the existing ones, whereas addMomentToList inserts its single
     * moment at the front.
     */
    public void addMommentsToList(Moments moments, Context context) {
        Moments moms = getMomentList(context);
        moms.moments.addAll(moments.moments);

        updateMomentList(moms, context);
    }

    public void addMomentToList(Moments.Moment mom, Context context) {
        Moments moms = getMomentList(context);
        moms.moments.add(0, mom);

        updateMomentList(moms, context);
    }
}
