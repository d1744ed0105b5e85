/*
 * Serializable message list. Each Message carries the sender, body, media URLs, room details,
 * status and type.
 */
package com.evrevio.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Messages implements Serializable {
	public final List<Message> messages = new ArrayList<>();

	public static class Message implements Serializable {
		public String msg_id;
		public String msg_to;
		public String msg_body;
		public String msg_time;
		public String msg_from_name;
		public String msg_from_avatar;
		public String msg_from_jid;
		public String url_media;
		public String url_thumb;
		public String roomJid;
		public String roomName;
		public String user_id;
		public int msg_status;
		public int msg_type;

		public boolean isBomb = false;
		public boolean isGroup = false;
		public long msg_time_long;

		/**
		 * No-argument constructor used when Gson or a caller builds an empty message whose fields
		 * are filled afterwards.
		 */
		public Message() {

		}

		public Message(int type) {
			msg_type = type;
		}

		/**
		 * Sets only the sender name, body, type, avatar, time text and status. msg_time_long, the
		 * ids and the room fields keep their defaults.
		 */
		public Message(String from, String body, int type, String avatar, String time, int status) {
			msg_from_name = from;
			msg_body = body;
			msg_type = type;
			msg_from_avatar = avatar;
			msg_time = time;
			msg_status = status;
		}
	}
}
