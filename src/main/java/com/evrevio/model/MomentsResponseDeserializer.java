/*
 * Reads the moments array under _embedded and binds each item to Moments.Moment with a fresh Gson.
 * It keeps only the moments that MomentListManager does not report out of time, and gives each
 * kept one a short formatted time in normalizedDate.
 */
package com.evrevio.model;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.evrevio.managers.MomentListManager;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;

public class MomentsResponseDeserializer implements JsonDeserializer<Moments> {
    public MomentsResponseDeserializer() {
    }

    @Override
    public Moments deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        // A missing _embedded makes the chained call throw. A missing moments array returns an
        // empty Moments.
        JsonElement first = json.getAsJsonObject().get("_embedded").getAsJsonObject().get("moments");
        JsonArray ja;
        Moments mInfo = new Moments();
        // i counts only kept moments, so add(i, moment) always appends, even after skips.
        int i = 0;
        if (first != null) {
            ja = first.getAsJsonArray();
	        for (JsonElement jsonElement : ja) {
		        JsonObject jsn = jsonElement.getAsJsonObject();
		        JsonObject auxJson = new JsonObject();
		        for (Map.Entry<String, JsonElement> entry : jsn.entrySet())
			        if (!entry.getValue().isJsonNull())
				        auxJson.add(entry.getKey(), entry.getValue());
		        Moments.Moment moment = new Gson().fromJson(auxJson, Moments.Moment.class);
		        // Expired moments are skipped
		        if (!MomentListManager.getInstance().isOutOfTime(moment.presc_date)) {
			        // A time_milis of 0, the default when the key is absent or null, leaves
			        // normalizedDate empty.
			        if (moment.time_milis != 0) {
				        moment.normalizedDate = normalizeDate(moment.time_milis);
			        }

			        mInfo.moments.add(i, moment);
			        i++;
		        }
	        }
        }

        return mInfo;
    }

    /**
     * Formats only the time of day, with no date, in the default locale and time zone. For
     * example, a moment from yesterday shows the same way as one from today at the same clock
     * time.
     */
    private String normalizeDate(long timemillis) {
        Calendar calendar = new GregorianCalendar(Locale.getDefault());
        calendar.setTimeInMillis(timemillis);
        DateFormat formatter = DateFormat.getTimeInstance(DateFormat.SHORT);
        return formatter.format(calendar.getTime());
    }
}
