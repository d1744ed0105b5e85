/*
 * Stores chat history as one JSON file per conversation, named after the hashCode of the room JID
 * for groups or of the other party's JID otherwise. A single Messages object and a single File are
 * cached. getMessageList reuses the cached messages only when their first message belongs to the
 * requested conversation; otherwise it reloads from disk, and in both cases it filters the list in
 * place down to that conversation. logNewMessage works out the file name, loads through
 * getMessageList, sorts newest first, trims, prepends the new message and rewrites the whole file.
 * The other lookups share the same cache, so any of them can replace what an earlier caller
 * received.
 */
package com.evrevio.managers;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.evrevio.model.Messages;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class MessageListManager {

    private static MessageListManager INSTANCE;
    /**
     * Shared by every method and public; getMessageList, getMessageById and getLastMessageDate all
     * reassign it.
     */
    public Messages messages;
    private File mFile;

    private MessageListManager() {
    }

    public static MessageListManager getInstance() {
        if (INSTANCE == null) INSTANCE = new MessageListManager();
        return INSTANCE;
    }

    private File getFile(Context context, int fileName) {
        // Only the last used file is cached; a different conversation number, e.g. -123 after 456,
        // replaces it with a File named "-123".
        if (mFile == null || !mFile.getName().equals(String.valueOf(fileName))) {
            mFile = new File(EvrevioUtils.getInstance().getFileBaseDirPath(context), String.valueOf(fileName));
        }
        return mFile;
    }

    public synchronized void updateMessageList(Context con, Messages msgs, int fileName) {
        messages = msgs;
        EvrevioUtils.getInstance().updateFile(messages, getFile(con, fileName));
    }

    public synchronized Messages getMessageList(Context con, int fileName) {
        String userJid = UserDataManager.getInstance().getUserData(con).user_jid;
        boolean loadFromFile = true;

        // The cached list is trusted only when its first message maps to the requested fileName;
        // anything else forces a disk read.
        if (messages != null && !(messages.messages.isEmpty())) {
            Messages.Message msg = messages.messages.get(0);
            if (isFromSameConv(msg, fileName, userJid))
                loadFromFile = false;
        }

        if (loadFromFile)
            messages = getMessagesFromFile(getFile(con, fileName));

        Messages auxMsgs = new Messages();

        for (Messages.Message msg : messages.messages) {
            if (isFromSameConv(msg, fileName, userJid))
                auxMsgs.messages.add(msg);
        }

        // Clearing and refilling keeps the same list object, so existing references to
        // messages.messages stay valid but now hold only this conversation.
        messages.messages.clear();
        messages.messages.addAll(auxMsgs.messages);

        return messages;
    }

    // A conversation file is named after the hash code of the room JID or the other party's JID.
    private boolean isFromSameConv(Messages.Message msg, int fileName, String userJid) {
        int jidHash;

        if (msg.isGroup) {
            jidHash = msg.roomJid.hashCode();
        } else if (msg.msg_from_jid.equals(userJid)) {
            jidHash = msg.msg_to.hashCode();
        } else {
            jidHash = msg.msg_from_jid.hashCode();
        }

        return jidHash == fileName;
    }

    /**
     * Takes the file name to be from.hashCode(), matching a one-to-one conversation with that JID
     * or a group whose room JID is from.
     */
    public Messages.Message getMessageById(Context cont, String id, String from) {
        messages = getMessageList(cont, from.hashCode());

        for (Messages.Message message : messages.messages)
            if (message.msg_id.equals(id))
                return message;

        return null;
    }

    private Messages getMessagesFromFile(File file) {
        Messages messages = new Messages();

        if (file.length() == 0)
            return messages;

        JsonReader jsonReader = null;

        try {
            jsonReader = new JsonReader(new FileReader(file));
            jsonReader.setLenient(true);
        } catch (FileNotFoundException e) {

            e.printStackTrace();
        }

        if (jsonReader == null)
            return messages;

        Gson gson = new Gson();

        try {
            messages = gson.fromJson(jsonReader, Messages.class);
        } catch (JsonSyntaxException e) {

            e.printStackTrace();
        }

        try {
            jsonReader.close();
        } catch (IOException e) {

            e.printStackTrace();
        }

        if (messages == null)
            messages = new Messages();

        return messages;
    }

    public Date getLastMessageDate(Context con, int fileName) {
        Calendar cal = Calendar.getInstance();
        messages = getMessageList(con, fileName);
        Date time = null;

        if (messages != null && !(messages.messages.isEmpty())) {
            // Index 0 is the first stored message, which logNewMessage keeps as the newest.
            cal.setTimeInMillis(messages.messages.get(0).msg_time_long);

            SimpleDateFormat df = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss.SSSZ");

            try {
                // Formatting and reparsing with millisecond precision rebuilds the instant from
                // its text form; on a parse failure the calendar keeps the raw time.
                cal.setTime(df.parse(df.format(cal.getTime())));
            } catch (ParseException e) {

                e.printStackTrace();
            }
            time = cal.getTime();

        }

        return time;
    }

    public synchronized void logNewMessage(Context cont, final Messages.Message message) {
        int fileName;

        if (message.isGroup)
            fileName = message.roomJid.hashCode();
        else if (message.msg_from_jid
                .equals(UserDataManager.getInstance().getUserData(cont).user_jid)) {

            // Without a recipient, fileName stays 0 and the message is not stored.
            if (!TextUtils.isEmpty(message.msg_to))
                fileName = message.msg_to.hashCode();
            else
                fileName = 0;

        } else
            fileName = message.msg_from_jid.hashCode();

        if (fileName == 0)
            return;

        Messages msgs = getMessageList(cont, fileName);

        // Newest messages first.
        Collections.sort(msgs.messages,
                new Comparator<Messages.Message>() {
                    @Override
                    public int compare(final Messages.Message object1,
                               final Messages.Message object2) {

                        // Both branches order by msg_time_long descending; the manual ternary
                        // gives the same result as Long.compare on older platforms.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                            return Long.compare(object2.msg_time_long, object1.msg_time_long);

                        return object1.msg_time_long < object2.msg_time_long ? 1 :
                                (object1.msg_time_long > object2.msg_time_long ? -1 : 0);
                    }
                });

        // Group conversations keep at most 100 messages.
        if (message.isGroup) {

            Messages aux = new Messages();

            // With 150 stored messages the first 99 are kept; with exactly 100 the last one is
            // dropped; either way, adding the new message brings the total to at most 100.
            if (msgs.messages.size() > 100) {
                for ( int i = 0 ; i < 99 ; i++ )
                    aux.messages.add(msgs.messages.get(i));

                msgs.messages.clear();
                msgs.messages.addAll(aux.messages);

            } else if (msgs.messages.size() == 100)
                    msgs.messages.remove(99);

        } else {

            // If the newest stored message is a bomb, the conversation history is wiped before the
            // new message goes in.
            if (!msgs.messages.isEmpty() && msgs.messages.get(0).isBomb)
                msgs.messages.clear();

        }

        msgs.messages.add(0, message);

        Gson gson = new Gson();
        // Serializes the messages field, which getMessageList set to the same object as msgs.
        String json = gson.toJson(messages);

        File file = getFile(cont, fileName);

        if (!file.exists()) {
            try {
                boolean created = file.createNewFile();

                // If the file could not be created, the method returns without writing; after an
                // IOException here it still goes on to write.
                if (!created)
                    return;

            } catch (IOException e) {

                e.printStackTrace();
            }
        }

        FileWriter fileWriter = null;

        try {
            // Overwrites the whole file with the full conversation rather than appending.
            fileWriter = new FileWriter(file);
            fileWriter.write(json);
            fileWriter.flush();
            fileWriter.close();
        } catch (IOException e) {

            e.printStackTrace();
        }
    }

    public void clearMessages(Context context, String from) {
        // Deletes the conversation file for from.hashCode() and drops both caches, so the next
        // read goes to disk.
        File file = getFile(context, from.hashCode());

        if (file.exists()) {
            file.delete();
        }
        messages = null;
        mFile = null;
    }
}
