/*
 * mNotifMode holds one of the constants below. Its default 0 equals ALL_ACTIVE; the ALL_ modes are
 * negative and the others are positive.
 */
package com.evrevio.model;

public class NotifPrefs {
	public int mNotifMode = 0;
	public static final int ALL_CANCEL_SILENT = -3;
	public static final int ALL_SILENT = -2;
	public static final int ALL_CANCEL = -1;
	public static final int ALL_ACTIVE = 0;
	public static final int UNKNOWN_CANCEL = 1;
	public static final int UNKNOWN_SILENT = 2;
	public static final int CHANNEL_CANCEL = 3;
	public static final int CHANNEL_SILENT = 4;
	public static final int UNKNOWN_CANCEL_SILENT = 5;
	public static final int CHANNEL_CANCEL_SILENT = 6;
}
