/*
 * Friend list whose entries extend Users.User with a display name, jid, avatar, a one-character
 * index that defaults to a space, and an optional group.
 */
package com.evrevio.model;

import java.util.ArrayList;
import java.util.List;

public class Friends {
	public final List<Friend> friendList = new ArrayList<>();

	public static class Friend extends Users.User {
		public String name = "";
		public String jid = "";
		public String avatar = "";
		public char mIndex = ' ';
		public FriendGroup mFriendGroup = null;
	}
}
