/*
 * Caches the last channel search result as a singleton backed by ChannelLastSearch.json.
 * getChannelList loads the file once into the public channels field, while getChannelListFromFile
 * re-reads it on each call without touching that field. addChannelsToList appends to the cached
 * list and writes it back, and clearList replaces both cache and file with the given list.
 * updateChannelList only writes the file and leaves the cached field as it was.
 */
package com.evrevio.managers;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.evrevio.model.Channels;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class ChannelListManager {

	private static ChannelListManager INSTANCE;
	public Channels channels;

	/**
	 * Built from the first Context passed in and reused by every later call.
	 */
	private File file;

	private ChannelListManager() {}

	public static ChannelListManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new ChannelListManager();
		}
		return INSTANCE;
	}

	private File getFile(Context cont) {
		if (file == null) {
			file =  new File(EvrevioUtils.getInstance().getFileBaseDirPath(cont), "ChannelLastSearch.json");
		}

		return file;
	}

	public synchronized void updateChannelList(Channels chans, Context con) {
		EvrevioUtils.getInstance().updateFile(chans, getFile(con));
	}

	public Channels getChannelList(Context con) {

		if (channels == null) {
			channels = getChannelsFromFile(getFile(con));
		}

		return channels;
	}

	//Reads the list directly from the file, bypassing the cached list
	public Channels getChannelListFromFile(Context context){
		return getChannelsFromFile(getFile(context));
	}

	/**
	 * A missing or zero-length file, a file that cannot be opened, bad JSON or an empty parsed
	 * list all give a new Channels, so the result is never null.
	 */
	public Channels getChannelsFromFile(File file) {
		Channels channels = null;

		if (file.length() != 0) {
			JsonReader jsonReader = null;

			try {
				jsonReader = new JsonReader(new FileReader(file));
				jsonReader.setLenient(true);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			if (jsonReader != null) {
				try {
					channels = new Gson().fromJson(jsonReader, Channels.class);
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
				}

				try {
					jsonReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (channels == null || channels.channels.isEmpty()) {
					channels = new Channels();
				}
			} else {
				channels = new Channels();
			}
		} else {
			channels = new Channels();
		}

		return channels;
	}

	/**
	 * Appends to the cached object in place, so anyone holding the list from getChannelList sees
	 * the new entries, and then writes the whole list to the file.
	 */
	public void addChannelsToList(Channels channels, Context context){
		Channels chans = getChannelList(context);

		chans.channels.addAll(channels.channels);

		updateChannelList(chans, context);
	}

    /**
     * Despite the name, the given list is kept as is, not emptied, and becomes both the cache and
     * the file content.
     */
    public void clearList(Channels channels, Context context) {
        this.channels = channels;
        updateChannelList(channels, context);
    }
}
