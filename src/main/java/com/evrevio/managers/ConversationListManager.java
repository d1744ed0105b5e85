/*
 * Keeps the chat conversation list in a singleton cache backed by ConvList.json, one entry per jid
 * with name, avatar, last message, time, status and unread count. getConversations loads the file
 * on first use and re-sorts the list newest first by time_millis on every call. The add methods
 * look a conversation up by jid, update or create it, reinsert it and write the whole list to the
 * file. Positions therefore only hold until the next getConversations call re-sorts.
 */
package com.evrevio.managers;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.evrevio.model.Channels.Channel;
import com.evrevio.model.Conversations;
import com.evrevio.model.Conversations.Conversation;
import com.evrevio.model.Messages.Message;
import com.evrevio.model.EvrevioConstants;
import com.evrevio.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class ConversationListManager {

	private static ConversationListManager INSTANCE;

	private Conversations conversations;
	/**
	 * Built from the first Context passed in and reused afterwards.
	 */
	private File file;

	private ConversationListManager() {}

	public static ConversationListManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new ConversationListManager();
		}
		return INSTANCE;
	}

	private File getFile(Context cont) {
		if (file == null) {
			file = new File(EvrevioUtils.getInstance().getFileBaseDirPath(cont), "ConvList.json");
		}

		return file;
	}

	/**
	 * Writes the held list as it is; it does not load it, so conversations must already be set by
	 * a getConversations call or the other overload.
	 */
	public synchronized void updateConvList(Context con) {
		EvrevioUtils.getInstance().updateFile(conversations, getFile(con));
	}

	/**
	 * Replaces the held list with convs before writing it; unlike the other overload this one is
	 * not synchronized.
	 */
	public void updateConvList(Conversations convs, Context con) {
		conversations = convs;
		EvrevioUtils.getInstance().updateFile(conversations, getFile(con));
	}

	public Conversations getConversations(Context con) {
		if (conversations == null) {
			conversations = getConvsFromFile(getFile(con));
		}

		// Sorts in place by time_millis, largest first; e.g. times 100, 300, 200 become 300, 200,
		// 100. The second branch gives the same order where Long.compare is not available.
		Collections.sort(conversations.conversationList, new Comparator<Conversation>() {
			@Override
			public int compare(Conversation lhs, Conversation rhs) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					return Long.compare(rhs.time_millis, lhs.time_millis);
				} else {
					return (lhs.time_millis < rhs.time_millis) ? 1 :
							(lhs.time_millis > rhs.time_millis) ? -1 : 0;
				}
			}
		});

		return conversations;
	}

	public void setConvsNull() {
		conversations = null;
	}

	/**
	 * A missing or zero-length file, a file that cannot be opened, bad JSON or an empty parsed
	 * list all give a new Conversations, so the result is never null.
	 */
	public Conversations getConvsFromFile(File file) {
		Conversations conversations = null;
		
		if (file.length() != 0) {
			JsonReader jsonReader = null;

			try {
				jsonReader = new JsonReader(new FileReader(file));
				jsonReader.setLenient(true);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			
			if (jsonReader != null) {
				Gson gson = new Gson();

                try {
                    conversations = gson.fromJson(jsonReader, Conversations.class);
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }

                try {
					jsonReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (conversations == null || conversations.conversationList.isEmpty()) {
					conversations = new Conversations();
				}
			} else {
				conversations = new Conversations();
			}
		} else {
			conversations = new Conversations();
		}

		return conversations;
	}

	/**
	 * Adds a group conversation for the channel only when no entry has its jid; last message, time
	 * and status stay unset.
	 */
	public synchronized void addConversationFromChannel(Channel channel, Context context) {
		if (getConv(channel.channel_jid, context) == null) {
			Conversation conv = new Conversation();

			conv.avatar = channel.channel_img;
			conv.conv_jid = channel.channel_jid;
			conv.name = channel.channel_name;
			conv.isGroup = true;

			getConversations(context).conversationList.add(conv);

			updateConvList(context);
		}
	}

	/**
	 * Returns a one-entry map from list index to the matching conversation, or null when no jid
	 * matches; the index refers to the list as just sorted by getConversations. E.g. a match at
	 * the third entry gives {2=conv}.
	 */
	public HashMap<Integer, Conversation> getConv(String jid, Context context) {
		HashMap<Integer, Conversation> convAndPos = null;
		int pos = 0;

		for (Conversation con : getConversations(context).conversationList) {
			if (con.conv_jid.equals(jid)) {
				convAndPos = new HashMap<>();
				convAndPos.put(pos, con);
				break;
			}

			pos++;
		}

		return convAndPos;
	}

	/**
	 * addUnreaded adds one to the unread count of the conversation this message updates or
	 * creates.
	 */
	public void addConversationFromMessage(Message message, Context context, boolean addUnreaded) {
		String jid;
		String name;

		if (message.isGroup) { //Group chats use the room jid and room name
			jid = message.roomJid;
			name = message.roomName;
		} else {
			name = message.msg_from_name;

			if (message.msg_from_jid.equals(UserDataManager.getInstance().getUserData(context).user_jid)) { //If the message is from MyUser
				jid = message.msg_to;   //Sent message
			} else {
				jid = message.msg_from_jid;  //Received message
			}
		}

		HashMap<Integer, Conversation> convAndPos = getConv(jid, context);

		int pos;
		Conversation conv;

		Conversations auxConvs = getConversations(context);

		if (convAndPos != null) {   //If it's an existed conversation, it's updated and kept at its position in the Conversation list
			// The map always holds exactly one entry, so its key is the index and its value the
			// conversation.
			pos = convAndPos.entrySet().iterator().next().getKey();
			conv = convAndPos.entrySet().iterator().next().getValue();

			auxConvs.conversationList.remove(conv);
		} else {    //If it's not an existed conversation, then a new one is created from the message data.
			pos = 0;
			conv = new Conversation();

			conv.user_id = message.user_id;
			conv.conv_jid = jid;

			if (!message.isGroup) {
				if (!TextUtils.isEmpty(message.user_id)) {
					conv.avatar = EvrevioConstants.USER_AVATAR_BASEURL_ID + message.user_id;
				} else if (!TextUtils.isEmpty(message.msg_from_avatar)) {
					conv.avatar = message.msg_from_avatar;
				} else {
					conv.avatar = "";
				}
			} else {
				conv.avatar = "";
			}

			conv.name = name;
		}

		// Messages without text get a placeholder: types 6 and 8 use he_sent_image, 7 and 9 use
		// you_sent_image. Any other type keeps the previous last_message, which is null for a new
		// conversation.
		if (!TextUtils.isEmpty(message.msg_body)) {
			conv.last_message = message.msg_body;
		} else {
			switch (message.msg_type) {
				case 6:
				case 8:
					conv.last_message = context.getString(R.string.he_sent_image);
					break;

				case 7:
				case 9:
					conv.last_message = context.getString(R.string.you_sent_image);
					break;

				default:
					break;
			}
		}
		conv.last_msg_time = message.msg_time;

		conv.time_millis = message.msg_time_long;
		conv.last_msg_status = message.msg_status;

		if (addUnreaded) {
			conv.unreaded++;
		}

		// A found conversation returns to its previous index and a new one goes to index 0; the
		// list is written in this order and re-sorted on the next read.
		auxConvs.conversationList.add(pos, conv);

		updateConvList(context);
	}

    /**
     * Also clears the stored messages for that jid through MessageListManager before the list is
     * written.
     */
    public void deleteConversation(Conversation conv, Context con) {
        getConversations(con).conversationList.remove(conv);
        MessageListManager.getInstance().clearMessages(con, conv.conv_jid);

        updateConvList(con);
    }

    /**
     * Variant for messages the user sends. The conversation is keyed by msg.msg_to, and name and
     * avatar for a new entry come from the caller. The unread count is left unchanged.
     */
    public void addConversationFromMessage(Message msg, String name, String avatar, Context context) {
        HashMap<Integer, Conversation> convAndPos = getConv(msg.msg_to, context);
        int pos;
        Conversation conv;

        Conversations auxConvs = getConversations(context);

        if (convAndPos != null) {   //If it's an existed conversation, it's updated and kept at its position in the Conversation list
            pos = convAndPos.entrySet().iterator().next().getKey();
            conv = convAndPos.entrySet().iterator().next().getValue();

            auxConvs.conversationList.remove(conv);
        } else {
            pos = 0;
            conv = new Conversation();

            conv.conv_jid = msg.msg_to;
            conv.avatar = avatar;
            conv.name = name;
        }

        if (!TextUtils.isEmpty(msg.msg_body)) {
            conv.last_message = msg.msg_body;
        } else {
            switch (msg.msg_type) {

                case 6:
                case 8:
                    conv.last_message = context.getString(R.string.he_sent_image);
                    break;

                case 7:
                case 9:
                    conv.last_message = context.getString(R.string.you_sent_image);
                    break;

                default:
                    break;
            }
        }
        conv.last_msg_time = msg.msg_time;


        conv.time_millis = msg.msg_time_long;
        conv.last_msg_status = msg.msg_status;
        // Same placement rule as the other overload: index 0 for a new conversation, its old index
        // for a found one.
        auxConvs.conversationList.add(pos, conv);

        updateConvList(context);
    }
}
