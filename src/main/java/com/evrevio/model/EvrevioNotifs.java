/*
 * Plain data holder with public fields and no methods. Because its deserializer removes JSON null
 * members before Gson fills it, a key sent as null keeps the initial value given here instead of
 * becoming null.
 */
package com.evrevio.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Serializable notification state decoded through EvrevioNotifsResponseDeserialize; every field has
 * a non-null default.
 */
public class EvrevioNotifs implements Serializable{

    public boolean isGroup = false;
    public boolean notifsCanceled = false;
    public boolean notifsSilenced = false;
    public boolean channelNotifCanceled = false;
    public boolean channelNotifSilenced = false;

    public int numConvs = 0;
    public int numMsgs = 0;

    public String openConvJid = "";
    public String lastConvJid = "";

    public List<Integer> allConvs = new ArrayList<>();
    /**
     * Gson turns JSON object keys into Integer for these maps, so the keys must be numeric
     * strings.
     */
    public HashMap<Integer,String> messages = new HashMap<>();
    public HashMap<Integer,String> convNames = new HashMap<>();
    public List<String> convJids = new ArrayList<>();
}
