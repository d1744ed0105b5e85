/*
 * Holds a list of moments with element-wise equality and an order-sensitive hash. It is filled by
 * MomentsResponseDeserializer, which drops expired moments and sets normalizedDate.
 */
package com.evrevio.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Moments implements Serializable {
	public List<Moment> moments = new ArrayList<>();

	@Override
	public boolean equals(Object o) {
		boolean r = false;
		if (o instanceof Moments) {
			Moments aux = (Moments) o;
			// An empty argument list equals only an empty list. Differing sizes give false.
			if (aux.moments.isEmpty()) {
				r = moments.isEmpty();
			} else {
				if (aux.moments.size() == moments.size()) {
					r = true;
					for (int i = 0; i < moments.size(); i++) {
						if (!aux.moments.get(i).equals(moments.get(i)))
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
		for (Moment c : moments) {
			result = result * 37 + c.hashCode();
		}
		return result;
	}

	public static class Moment implements Serializable {
		/**
		 * String fields default to empty, so equals and hashCode never meet null unless something
		 * assigns it.
		 */
		public String id = "";
		public String content = "";
		public String caption = "";
		public String user_id = "";
		public String user_jid = "";
		public String distance = "";
		public String userName = "";
		public String userAvatar = "";
		public String normalizedDate = "";
		public String languages = "";
		public String media_url = "";

		public long time_milis = 0;
		public int like_count = 0;
		public int type = 0;
		public int mViewType = 0;
		public int user_sex = 0;
		public boolean isLiked = false;
		public long presc_date = 0;

		@Override
		public boolean equals(Object o) {
			if (o instanceof Moment) {
				Moment aux = (Moment) o;
				// user_id, user_jid, normalizedDate and time_milis take no part in equality, so
				// two moments that differ only in those fields are equal.
				return id.equals(aux.id) && content.equals(aux.content) && caption.equals(aux.caption) &&
						distance.equals(aux.distance) && userName.equals(aux.userName) &&
						userAvatar.equals(aux.userAvatar) && languages.equals(aux.languages) &&
						media_url.equals(aux.media_url) && type == aux.type && like_count == aux.like_count &&
						mViewType == aux.mViewType && user_sex == aux.user_sex && isLiked == aux.isLiked &&
						presc_date == aux.presc_date;
			}

			return false;
		}

		@Override
		public int hashCode() {
			int result = 1;
			result = 37 * result + id.hashCode();
			result = 37 * result + content.hashCode();
			result = 37 * result + caption.hashCode();
			result = 37 * result + distance.hashCode();
			result = 37 * result + userName.hashCode();
			result = 37 * result + userAvatar.hashCode();
			result = 37 * result + languages.hashCode();
			result = 37 * result + media_url.hashCode();
			result = 37 * result + like_count;
			result = 37 * result + mViewType;
			result = 37 * result + user_sex;
			result = 37 * result + type;
			// presc_date is a long, so Math.round(float) is chosen. The value is widened to float
			// and rounded to an int, and anything from Integer.MAX_VALUE up contributes
			// Integer.MAX_VALUE.
			result = 37 * result + Math.round(presc_date);
			// isLiked adds 1 when false and 0 when true. Either way, equal moments hash alike.
			result = 37 * result + (!isLiked ? 1 : 0);
			return result;
		}
	}
}
