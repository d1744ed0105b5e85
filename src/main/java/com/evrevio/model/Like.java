/*
 * Serializable pair of a user id and a moment id with plain getters and setters. The constructor
 * sets both, and either can be replaced later.
 */
package com.evrevio.model;

import java.io.Serializable;

public class Like implements Serializable {

    private String id_user;
    private String id_moment;

    public Like(String id_user, String id_moment) {

        this.id_user = id_user;
        this.id_moment = id_moment;
    }

    public String getId_user() {
        return id_user;
    }

    public void setId_user(String id_user) {
        this.id_user = id_user;
    }

    public String getId_moment() {
        return id_moment;
    }

    public void setId_moment(String id_moment) {
        this.id_moment = id_moment;
    }
}
