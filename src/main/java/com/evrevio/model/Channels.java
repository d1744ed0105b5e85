/*
 * Holds a list of channels with element-wise equality and an order-sensitive hash, following the
 * same rules as Blocks. The list is filled by ChannelsResponseDeserialize.
 */
package com.evrevio.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Channels implements Serializable {
	public List<Channel> channels = new ArrayList<>();

	@Override
	public boolean equals(Object o) {
		boolean r = false;
		if (o instanceof Channels) {
			Channels aux = (Channels) o;
			// An empty argument list equals only an empty list. Differing sizes yield false.
			if (aux.channels.isEmpty()) {
				r = channels.isEmpty();
			} else {
				if (channels.size() == aux.channels.size()) {
					r = true;
					for (int i = 0; i < channels.size(); i++) {
						if (!aux.channels.get(i).equals(channels.get(i)))
							return false;
					}
				}
			}

		}
		return r;
	}

	@Override
	public int hashCode() {
		int result = 1;
		for (Channel c : channels) {
			result = result * 37 + c.hashCode();
		}
		return result;
	}

	/**
	 * Channel is a non-static inner class, so each instance is tied to an enclosing Channels. Its
	 * fields have no defaults and stay null when they are absent from the JSON.
	 */
	public class Channel implements Serializable {
		public String channel_id;
		public String channel_jid;
		public String channel_name;
		public String channel_desc;
		public String channel_img;
		public String channel_lang;
		public String channel_type;
		public String distance;

		@Override
		public boolean equals(Object o) {
			if (o instanceof Channel) {
				Channel aux = (Channel) o;
				// Only id, jid, name and distance decide equality and the hash. All four must be
				// non-null, or a NullPointerException is thrown.
				return channel_id.equals(aux.channel_id) && channel_jid.equals(aux.channel_jid) && channel_name.equals(aux.channel_name) && distance.equals(aux.distance);
			}
			return false;
		}

		@Override
		public int hashCode() {
			int result = 1;
			result = 37 * result + channel_id.hashCode();
			result = 37 * result + channel_jid.hashCode();
			result = 37 * result + channel_name.hashCode();
			result = 37 * result + distance.hashCode();
			return result;
		}
	}
}
