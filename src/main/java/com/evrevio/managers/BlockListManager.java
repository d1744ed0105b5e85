/*
 * Holds the user's block list in a lazily loaded singleton backed by blocks.json in the base file
 * directory. getBlocks reads the file once and keeps the result until setBlockNull clears it.
 * updateBlockList writes a new list to the file and replaces the held one. Reading never returns
 * null: a missing or zero-length file, a file that cannot be opened, bad JSON or an empty parsed
 * list all yield a new Blocks.
 */
package com.evrevio.managers;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.evrevio.model.Blocks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class BlockListManager {

	private static BlockListManager INSTANCE;
	private Blocks mBlocks;

	private BlockListManager() {}

	public static BlockListManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new BlockListManager();
		}
		return INSTANCE;
	}

	public Blocks getBlocks(Context cont) {
		if (mBlocks == null) {
			File file =  new File(EvrevioUtils.getInstance().getFileBaseDirPath(cont), "blocks.json");

			mBlocks = getBlocksFromFile(file);

		}

		return mBlocks;
	}

	private Blocks getBlocksFromFile(File file) {
		Blocks blocks = null;

		if (file.length() != 0) {
			JsonReader jsonReader = null;

			try {
				jsonReader = new JsonReader(new FileReader(file));
				// Lenient mode lets Gson accept loosely formatted JSON instead of failing on it.
				jsonReader.setLenient(true);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			if (jsonReader != null) {
				try {
					blocks = new Gson().fromJson(jsonReader, Blocks.class);
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
				}

				try {
					jsonReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// An empty parsed list is also replaced, so a null blockList from Gson is not
				// returned; a null blockList would throw in isEmpty.
				if (blocks == null || blocks.blockList.isEmpty()) {
					blocks = new Blocks();
				}
			} else {

				blocks = new Blocks();
			}
		}  else {
			blocks = new Blocks();
		}

		return blocks;
	}

	public void setBlockNull() {
		mBlocks = null;
	}

	/**
	 * The file is written before the held field is replaced, so later getBlocks calls return body
	 * without reading the file.
	 */
	public synchronized void updateBlockList(Blocks body, Context context) {
		File file = new File(EvrevioUtils.getInstance().getFileBaseDirPath(context), "blocks.json");

		EvrevioUtils.getInstance().updateFile(body, file);

		mBlocks = body;
	}
}
