/*
 * Plain container for the conversation list. When a key is absent, an entry keeps empty strings,
 * zero counters and isGroup false.
 */
package com.evrevio.model;

import java.util.ArrayList;
import java.util.List;

public class Conversations {
	public final List<Conversation> conversationList = new ArrayList<>();

	public static class Conversation {
		public String conv_jid = "";
		public String user_id = "";
		public String avatar = "";

		public String name = "";

		public String last_message = "";
		public String last_msg_time = "";
		public long time_millis = 0;

		public int last_msg_status = 0;
		public int notifs_status = 0;
		public int unreaded = 0;

		public boolean isGroup = false;
	}
}
