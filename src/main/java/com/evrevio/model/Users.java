/*
 * Models a list of users with value equality at two levels. Users compares its list element by
 * element in order, and each nested User compares all of its fields. Each hashCode folds the same
 * data together with the multiplier 37, so equal objects hash alike. Both are Serializable and
 * expose public mutable fields; the list reference is final, but its contents change through add.
 */
package com.evrevio.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Users implements Serializable {

    /**
     * Final so the reference stays fixed while the deserializer appends into it.
     */
    public final List<User> users = new ArrayList<>();

    @Override
    public boolean equals(Object other) {
        boolean result = false;
        if (other instanceof Users){
            Users that = (Users) other;
            // An empty argument list equals only an empty list, so two empty Users objects are equal
            // and both hash to 1.
            if(that.users.isEmpty()){
                result = this.users.isEmpty();
            }else if(this.users.size() == that.users.size()){
                for(int i=0; i< this.users.size(); i++){
                    // Elements of the argument's list are dereferenced here, so they must be
                    // non-null.
                    if(!that.users.get(i).equals(this.users.get(i)))
                        return false;
                }
                result = true;
            }else{
                result = false;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        for(User user: this.users){
            // Order-sensitive fold: an empty list hashes to 1, and one user with hash h gives 37 +
            // h. Overflow wraps silently in int arithmetic.
            hash = hash * 37 + user.hashCode();
        }
        return hash;
    }

    public static class User implements Serializable {

        /**
         * Every field has a non-null default. The deserializer drops JSON nulls, so fields that
         * arrive as null keep these values, which lets equals and hashCode call methods on each
         * field without a null check.
         */
        public String id_user = "";
        public String user_name = "";
        public String user_jid = "";
        public String user_bday = "";
        public String user_languages = "";
        public String user_afic = "";
        public String user_description = "";
        public String distance = "";
        /**
         * Coordinates are boxed Doubles compared with Double.equals, so 0.0 and -0.0 differ and
         * NaN equals NaN, which matches Double.hashCode.
         */
        public Double user_lat = 0.0;
        public Double user_lon = 0.0;
        public int user_likes = 0;
        public int user_sex = 0;
        public String user_photo1 = "";
        public String user_photo2 = "";
        public String user_photo3 = "";
        public String user_photo4 = "";
        public String user_photo5 = "";
        public String user_photo6 = "";
        public String date_updated = "";

        /**
         * Its default 0 matches none of the view-type constants, which run from 1 to 20. It takes
         * part in equality, so the same user with two different view types compares unequal.
         */
        public int mViewType = 0;

        @Override
        public boolean equals(Object other) {
            boolean result = false;
            if (other instanceof User) {
                User that = (User) other;
                // Every field that hashCode below mixes in takes part, so equal users hash alike.
                result = this.id_user.equals(that.id_user)
                        && this.user_name.equals(that.user_name)
                        && this.user_jid.equals(that.user_jid)
                        && this.user_bday.equals(that.user_bday)
                        && this.date_updated.equals(that.date_updated)
                        && this.distance.equals(that.distance)
                        && this.user_photo1.equals(that.user_photo1)
                        && this.user_photo2.equals(that.user_photo2)
                        && this.user_photo3.equals(that.user_photo3)
                        && this.user_photo4.equals(that.user_photo4)
                        && this.user_photo5.equals(that.user_photo5)
                        && this.user_photo6.equals(that.user_photo6)
                        && this.user_languages.equals(that.user_languages)
                        && this.user_description.equals(that.user_description)
                        && this.user_afic.equals(that.user_afic)
                        && this.user_lat.equals(that.user_lat)
                        && this.user_lon.equals(that.user_lon)
                        && this.mViewType == that.mViewType
                        && this.user_likes == that.user_likes
                        && this.user_sex == that.user_sex;
            }
            return result;
        }

        @Override
        public int hashCode() {
            // Mixes in the same fields as equals, in a different order, starting from 37 plus the
            // id hash. Int fields are added raw, so user_sex 1 adds 1 after multiplying the
            // running hash by 37.
            int hash = 37 + this.id_user.hashCode();
            hash = hash * 37 + this.user_name.hashCode();
            hash = hash * 37 + this.user_jid.hashCode();
            hash = hash * 37 + this.user_bday.hashCode();
            hash = hash * 37 + this.user_description.hashCode();
            hash = hash * 37 + this.user_languages.hashCode();
            hash = hash * 37 + this.user_afic.hashCode();
            hash = hash * 37 + this.distance.hashCode();
            hash = hash * 37 + this.user_photo1.hashCode();
            hash = hash * 37 + this.user_photo2.hashCode();
            hash = hash * 37 + this.user_photo3.hashCode();
            hash = hash * 37 + this.user_photo4.hashCode();
            hash = hash * 37 + this.user_photo5.hashCode();
            hash = hash * 37 + this.user_photo6.hashCode();
            hash = hash * 37 + this.date_updated.hashCode();
            hash = hash * 37 + this.user_lat.hashCode();
            hash = hash * 37 + this.user_lon.hashCode();
            hash = hash * 37 + this.user_sex;
            hash = hash * 37 + this.user_likes;
            hash = hash * 37 + this.mViewType;
            return hash;
        }

    }

}
