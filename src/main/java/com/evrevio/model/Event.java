/*
 * Immutable event record whose time is turned into text once, at construction.
 */
package com.evrevio.model;

import java.text.DateFormat;

public class Event {
	public final String eventType;
	public final String comment;
	public final String eventTime;

	public Event(String type, String msg, long time) {
		eventType = type;
		comment = msg;
		eventTime = getStringDate(time);
	}

	private String getStringDate(long actMsg) {
		// DateFormat treats the long as epoch milliseconds and formats it as a long date and a
		// short time in the default locale.
		return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).format(actMsg);
	}
}
