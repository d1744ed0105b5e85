/*
 * Serializable user profile whose equality looks at profile content, not identity. equals checks
 * name, birthday, sex, languages, description, user_afic, update date and photos, with photos
 * compared leniently. Ids, password, location and upload state are ignored by both equals and
 * hashCode.
 */
package com.evrevio.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UserData implements Serializable {
	public String id_user = "";
	public String social_id = "";
	public String acc_type = "";
	public String user_jid = "";
	public String user_pass = "";
	public String user_name = "";
	public String date_updated = "";
	public Double user_lat = 0.0;
	public Double user_lon = 0.0;
	public int user_sex = 0;
	public String user_languages = "";
	public String user_estado = "";
	public String user_bday = "";
	public String distance = "";
	public String user_photo1 = "";
	public String user_photo2 = "";
	public String user_photo3 = "";
	public String user_photo4 = "";
	public String user_photo5 = "";
	public String user_photo6 = "";
	public String user_afic = "";
	public String user_description = "";
	public int user_likes = 0;
	/**
	 * mColorPallete has no default, so it is null until assigned.
	 */
	public String[] mColorPallete;
	public int mViewType = 0;
	public String locality = "";

	public boolean isSended = false;
	public List<Integer> photosToupload = new ArrayList<>();

	@Override
	public boolean equals(Object o) {
		// Non-photo fields are compared with equals called on this object's values, so those
		// values must be non-null. Their empty-string defaults cover that unless null is assigned.
		if (o instanceof UserData) {
			UserData aux = (UserData) o;
			// A missing photo on either side is not treated as a difference
			return (user_photo1 == null || aux.user_photo1 == null || user_photo1.equals(aux.user_photo1)) &&
					(user_photo2 == null || aux.user_photo2 == null || user_photo2.equals(aux.user_photo2)) &&
					(user_photo3 == null || aux.user_photo3 == null || user_photo3.equals(aux.user_photo3)) &&
					(user_photo4 == null || aux.user_photo4 == null || user_photo4.equals(aux.user_photo4)) &&
					(user_photo5 == null || aux.user_photo5 == null || user_photo5.equals(aux.user_photo5)) &&
					(user_photo6 == null || aux.user_photo6 == null || user_photo6.equals(aux.user_photo6)) && user_sex == aux.user_sex &&
					date_updated.equals(aux.date_updated) && user_languages.equals(aux.user_languages) && user_name.equals(aux.user_name) &&
					user_bday.equals(aux.user_bday) && user_description.equals(aux.user_description) && user_afic.equals(aux.user_afic);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Photos are left out of the hash because a null photo matches any value in equals, so
		// hashing photos could give equal objects different hashes. Every hashed field is also
		// compared strictly in equals.
		int result = 1;
		result = 37 * result + user_sex;
		result = 37 * result + user_languages.hashCode();
		result = 37 * result + user_name.hashCode();
		result = 37 * result + user_bday.hashCode();
		result = 37 * result + user_description.hashCode();
		result = 37 * result + user_afic.hashCode();
		result = 37 * result + date_updated.hashCode();
		return result;
	}
}
