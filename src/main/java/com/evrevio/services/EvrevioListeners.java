/*
 * Turns incoming XMPP traffic from Smack listener callbacks into local app state, stored lists,
 * notifications and local broadcasts. Subscription presences become synthetic "Hey!" conversation
 * entries, and unsubscribe presences remove conversations and ask RegistrationIntentService to
 * drop the friend or roster entry. Chat stanzas go through adaptMessage, which filters,
 * deduplicates, classifies, stores and acknowledges them before processPacket broadcasts the
 * result. Delivery events mark stored messages as delivered. Every stored message list is keyed by
 * the hash code of the peer's or room's bare JID, and that same key is recomputed in each method
 * that reads or writes a list.
 */
package com.evrevio.services;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.evrevio.R;
import com.evrevio.EvrevioApplication;
import com.evrevio.managers.ConversationListManager;
import com.evrevio.managers.MessageListManager;
import com.evrevio.managers.MomentListManager;
import com.evrevio.managers.UserDataManager;
import com.evrevio.managers.UserListManager;
import com.evrevio.managers.EvrevioUtils;
import com.evrevio.model.Conversations;
import com.evrevio.model.Messages;
import com.evrevio.model.Moments;
import com.evrevio.model.UserData;
import com.evrevio.model.Users;
import com.evrevio.model.EvrevioNotifs;
import com.evrevio.model.EvrevioConstants;
import com.evrevio.services.gcm.RegistrationIntentService;
import com.evrevio.sharedprefs.SharedPrefManager;
import com.evrevio.weheyxmppconn.RetrofitAdapter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.ping.packet.Ping;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;
import org.jivesoftware.smackx.xevent.MessageEventManager;
import org.jivesoftware.smackx.xevent.MessageEventNotificationListener;
import org.jivesoftware.smackx.xevent.MessageEventRequestListener;
import org.jxmpp.util.XmppStringUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One object takes callbacks for stanzas, chats, roster changes, room invitations, receipts and
 * message events; callbacks with empty bodies leave those events with no effect.
 */
public class EvrevioListeners implements StanzaListener, ChatManagerListener, RosterListener, InvitationListener,
  ReceiptReceivedListener, MessageEventNotificationListener, MessageEventRequestListener {

  /**
   * Supplies the Context for managers, intents and broadcasts, and the evrevioConnect call used
   * when sending a receipt fails.
   */
  private final EvrevioService     service;
  /**
   * Lazily created single instance that holds the service given on the first call.
   */
  private static EvrevioListeners INSTANCE;

  /**
   * The service argument is used only when no instance exists yet; later calls get back the object
   * bound to the first service.
   */
  public static EvrevioListeners getInstance(EvrevioService service) {
    if ( INSTANCE == null ) {
      INSTANCE = new EvrevioListeners(service);
    }
    return INSTANCE;
  }

  private EvrevioListeners(EvrevioService service) {
    this.service = service;
  }

  @Override
  public void invitationReceived(XMPPConnection conn, MultiUserChat room, String inviter, String reason,
                                 String password, Message message) {

  }

  /**
   * Records an analytics event, marks the stored message whose id equals packetID as delivered
   * (status 2), refreshes its conversation without flagging it as new, saves the list and
   * broadcasts "msg_delivered".
   */
  @Override
  public synchronized void deliveredNotification(String from, String packetID) {
    UserData userData = UserDataManager.getInstance().getUserData(service);
    ((EvrevioApplication) service.getApplication()).trackEvent("Mensajes Privados Entregados",
                                                             "Enviado por: " + userData.user_name + "(id: " + userData.id_user + ")",
                                                             "Entregado a: " + from + " (xmppJid)", 1L);

    // Key of the peer's stored message list: "a@host/phone" and "a@host/web" both reduce to
    // "a@host" and so share one list.
    int filePath = XmppStringUtils.parseBareJid(from).hashCode();
    Messages msgs = MessageListManager.getInstance().getMessageList(service, filePath);
    // j keeps the index of the matched message; if no id matches it stays -1, the conversation is
    // left alone, but the list is still saved and the broadcast still sent.
    int j = -1;
    for ( int i = 0; i < msgs.messages.size(); i++ ) {
      Messages.Message msg = msgs.messages.get(i);
      if ( msg.msg_id.equals(packetID) ) {
        msg.msg_status = 2;
        j = i;
        break;
      }
    }
    if ( j >= 0 ) {
      ConversationListManager.getInstance().addConversationFromMessage(msgs.messages.get(j), service, false);
    }
    MessageListManager.getInstance().updateMessageList(service, msgs, filePath);

    // Receivers get the bare JID of the conversation and the id of the delivered message.
    Intent i = new Intent("msg_delivered");
    i.putExtra("convJid", XmppStringUtils.parseBareJid(from));
    i.putExtra("msg_id", packetID);
    LocalBroadcastManager.getInstance(service).sendBroadcast(i);
  }

  /**
   * Displayed, composing, offline and cancelled events are received but nothing is done with them.
   */
  @Override
  public void displayedNotification(String from, String packetID) {

  }

  @Override
  public void composingNotification(String from, String packetID) {

  }

  @Override
  public void offlineNotification(String from, String packetID) {

  }

  @Override
  public void cancelledNotification(String from, String packetID) {

  }

  /**
   * Requests for delivery, display, composing or offline events get no reply from this object.
   */
  @Override
  public void deliveredNotificationRequested(String from, String packetID, MessageEventManager messageEventManager)
    throws SmackException.NotConnectedException {

  }

  @Override
  public void displayedNotificationRequested(String from, String packetID, MessageEventManager messageEventManager) {

  }

  @Override
  public void composingNotificationRequested(String from, String packetID, MessageEventManager messageEventManager) {

  }

  @Override
  public void offlineNotificationRequested(String from, String packetID, MessageEventManager messageEventManager) {

  }

  /**
   * Receipts arriving here change nothing; stored delivery status is changed in
   * deliveredNotification and updateMsg.
   */
  @Override
  public void onReceiptReceived(String fromJid, String toJid, String receiptId, Stanza receipt) {

  }

  @Override
  public void chatCreated(Chat chat, boolean createLocally) {

  }

  /**
   * New roster entries are only logged.
   */
  @Override
  public void entriesAdded(Collection<String> addresses) {
    for ( String s : addresses ) {
      Log.d("Roster entry added", s);
    }
  }

  @Override
  public void entriesUpdated(Collection<String> addresses) {

  }

  @Override
  public void entriesDeleted(Collection<String> addresses) {

  }

  /**
   * Presence changes other than those seen by processPacket have no effect here.
   */
  @Override
  public void presenceChanged(Presence presence) {

  }

  /**
   * Used when a subscription comes from a JID missing from the cached user list: an asynchronous
   * request sends the own user id, coordinates and the JID, and only an HTTP 200 answer whose user
   * passes the filter creates a Hey message. Other status codes and failures are dropped.
   */
  private void getUserByJid(final String jid) {
    UserData data = UserDataManager.getInstance().getUserData(service);

    // Concatenating with "" turns the numeric coordinates into their decimal string form, e.g.
    // 40.5 becomes "40.5".
    RetrofitAdapter.getInstance().getApiService().getUserByJid(data.id_user, "" + data.user_lat,
                                                               "" + data.user_lon, jid).enqueue(new Callback<Users.User>() {
      @Override
      public void onResponse(Call<Users.User> call, Response<Users.User> response) {
        if ( response.code() == 200 ) {
          Users.User user = response.body();
          if ( heyNotFiltered(user.user_sex) ) {
            createHeyMsg(jid, user.user_photo1, user.user_name, user.id_user);
          }
        }
      }

      @Override
      public void onFailure(Call<Users.User> call, Throwable t) {

      }
    });
  }

  /**
   * A filter mode of zero or less accepts everyone; a positive mode accepts only users whose
   * user_sex equals it. For example, mode 2 rejects user_sex 1, and mode 0 accepts it.
   */
  private boolean heyNotFiltered(int user_sex) {
    int heyFilter = new SharedPrefManager(service).getHeyFilterMode();
    if ( heyFilter > 0 && heyFilter != user_sex ) {
      return false;
    }
    return true;
  }

  /**
   * Linear search of the cached user list by exact JID; returns null when nothing matches, which
   * sends the caller to the network lookup.
   */
  private Users.User getFromUsers(String jid) {
    Users users = UserListManager.getInstance().getUserList(service);

    for ( Users.User user : users.users ) {
      if ( user.user_jid.equals(jid) ) {
        return user;
      }
    }
    return null;
  }

  /**
   * Builds a synthetic incoming message with body "Hey!", status -1, type 10 and the current time.
   * It then adds it as a new conversation, logs it, shows a notification and asks
   * RegistrationIntentService to confirm the Hey for that JID.
   */
  protected void createHeyMsg(String from, String avatar, String name, String userId) {
    /**
     * Update user from GET USER LIST AND GET MOMENT LIST
     */
    updateUserView(userId);

    /**
     * Creo mensaje de conversacion
     */
    Messages.Message message = new Messages.Message();
    if ( !TextUtils.isEmpty(avatar) ) {
      message.msg_from_avatar = avatar;
    }
    if ( !TextUtils.isEmpty(name) ) {
      message.msg_from_name = name;
    }
    message.user_id = userId;
    message.msg_from_jid = from;
    // A fresh Smack Message generates its own stanza id, which gives the synthetic entry a unique
    // msg_id for later lookups by id.
    message.msg_id = new org.jivesoftware.smack.packet.Message().getStanzaId();
    message.msg_status = -1;
    // With null, parseDate formats the current time, which matches msg_time_long taken just below.
    message.msg_time = parseDate(null);
    Calendar c = Calendar.getInstance();
    message.msg_time_long = c.getTimeInMillis();
    message.msg_type = 10;
    message.msg_body = "Hey!";
    ConversationListManager.getInstance().addConversationFromMessage(message, service, true);
    MessageListManager.getInstance().logNewMessage(service, message);
    NotificationUtils.getInstance(service).notifyNewConv(message);
    Intent in = new Intent(service, RegistrationIntentService.class);
    in.putExtra("userJid", from);
    in.setAction("confirm_hey");
    service.startService(in);

    Log.d("EvrevioListeners", "Subscription request recieved");
  }

  /**
   * For the first cached user with this id, sets the list view type from user_sex: 2 gives
   * USER_MALE_MSG, any other value USER_FEMALE_MSG. Every moment of that user gets view type 7
   * without a caption or 3 with one.
   */
  private void updateUserView(String userId) {
    boolean update = false;
    Users users = UserListManager.getInstance().getUserList(service);
    for ( Users.User us : users.users ) {
      if ( us.id_user.equals(userId) ) {
        if ( us.user_sex == 2 ) {
          us.mViewType = EvrevioConstants.USER_MALE_MSG;
        } else {
          us.mViewType = EvrevioConstants.USER_FEMALE_MSG;
        }
        update = true;
        break;
      }
    }
    if ( update ) {
      UserListManager.getInstance().updateUserList(users, service);
    }

    // update is not reset, so a user match alone also causes the moment list to be saved.
    Moments moments = MomentListManager.getInstance().getMomentList(service);
    for ( Moments.Moment mom : moments.moments ) {
      if ( mom.user_id.equals(userId) ) {
        if ( TextUtils.isEmpty(mom.caption) ) {
          mom.mViewType = 7;
        } else {
          mom.mViewType = 3;
        }
        update = true;
      }
    }
    if ( update ) {
      MomentListManager.getInstance().updateMomentList(moments, service);
    }
  }

  /**
   * Dispatches by stanza class: presences drive friendship changes, chat messages are adapted and
   * broadcast, and pings are answered. Other stanza types are ignored.
   */
  @Override
  public synchronized void processPacket(Stanza packet) throws SmackException.NotConnectedException {

    if ( packet instanceof Presence ) {
      // Resource is stripped so roster, user-list and conversation lookups all use the bare JID.
      String from = XmppStringUtils.parseBareJid(packet.getFrom());

      if ( ((Presence) packet).getType() == Presence.Type.subscribe ) {
        RosterEntry entry = Roster.getInstanceFor(EvrevioService.xmppConn).getEntry(from);

        // No roster entry, or type none, is treated as a new Hey. Type "to" skips the Hey but
        // still confirms below. Any other type, e.g. "both", returns without confirming.
        if ( entry == null || (entry.getType().equals(RosterPacket.ItemType.none)) ) {
          //HEY
          Users.User us = getFromUsers(from);
          if ( us != null ) {
            if ( heyNotFiltered(us.user_sex) ) {
              // The avatar URL is built from the base URL plus the user id, not taken from the
              // cached photo field.
              createHeyMsg(from, EvrevioConstants.USER_AVATAR_BASEURL_ID + us.id_user, us.user_name, us.id_user);
            }
          } else {
            // The lookup is asynchronous, so the confirm intent below is started before any Hey
            // message from it exists.
            getUserByJid(from);
          }
        } else if ( !entry.getType().equals(RosterPacket.ItemType.to) ) {
          return;
        }
        Intent in = new Intent(service, RegistrationIntentService.class);
        in.putExtra("userJid", from);
        in.setAction("confirm_hey");
        service.startService(in);

        Log.d("EvrevioListeners", "Subscription request recieved");
      } else if ( ((Presence) packet).getType() == Presence.Type.subscribed ) {
        // nothing to do
      } else if ( ((Presence) packet).getType() == Presence.Type.unsubscribe ) {
        // Only the first entry of the returned map is deleted; which entry that is depends on
        // HashMap iteration order when the map holds several.
        ConversationListManager convMgr = ConversationListManager.getInstance();
        HashMap<Integer, Conversations.Conversation> convMap = convMgr.getConv(from, service);
        if ( convMap != null ) {
          Conversations.Conversation conv = convMap.entrySet().iterator().next().getValue();
          convMgr.deleteConversation(conv, service);
        }
        // Optional id of the former friend carried in a custom extension; when it is absent,
        // friend_id is sent as null.
        DefaultExtensionElement idElem = (DefaultExtensionElement) packet.getExtension("m", "w:m:f");
        CharSequence chars = null;
        if ( idElem != null ) {
          chars = idElem.getValue("id");
        }

        Intent in = new Intent(service, RegistrationIntentService.class);
        in.putExtra("friend_jid", from);
        in.putExtra("friend_id", chars);
        in.putExtra("unsubscribe", true);
        in.setAction("delete_friend");
        service.startService(in);

      } else if ( ((Presence) packet).getType() == Presence.Type.unsubscribed ) {
        // An unsubscribed presence only asks for the roster entry to be removed; the local
        // conversation is kept.
        Intent in = new Intent(service, RegistrationIntentService.class);
        in.putExtra("friend_jid", from);
        in.setAction("delete_roster");
        service.startService(in);
      }
    } else if ( packet instanceof org.jivesoftware.smack.packet.Message ) {
      Log.d("EvrevioListeners", "Message recieved");
      // adaptMessage returns null for filtered stanzas, duplicates sent by others, rooms with no
      // local file and unmatched own updates, and then nothing is tracked or broadcast.
      Messages.Message msg = adaptMessage((org.jivesoftware.smack.packet.Message) packet);
      if ( msg != null ) {
        // Analytics covers one-to-one messages only, naming the sender by user id when the
        // extension supplied one, otherwise by JID.
        if ( !msg.isGroup ) {
          UserData userData = UserDataManager.getInstance().getUserData(service);
          if ( !TextUtils.isEmpty(msg.user_id) ) {
            ((EvrevioApplication) service.getApplication()).trackEvent("Mensajes Privados Recibidos",
                                                                     "Recibido en: " + userData.id_user + " (userId)",
                                                                     "Enviado por: " + msg.user_id + " (userId) - " + msg.msg_from_name + " (nombre)",
                                                                     1L);
          } else {
            ((EvrevioApplication) service.getApplication()).trackEvent("Mensajes Privados Recibidos",
                                                                     "Recibido en: " + userData.id_user + " (userId)",
                                                                     "Enviado por: " + msg.msg_from_jid + " (jid) - " + msg.msg_from_name + " (nombre)",
                                                                     1L);
          }
        }
        Intent i = new Intent("msg_recieved");
        i.putExtra("message", msg);
        LocalBroadcastManager.getInstance(service).sendBroadcast(i);
      }
    } else if ( packet instanceof Ping ) {
      // The reply is left to the service, which gets the ping's stanza id so the pong can answer
      // it.
      Intent i = new Intent(service, RegistrationIntentService.class);
      i.putExtra("ping_id", packet.getStanzaId());
      i.setAction("send_pong");
      service.startService(i);
    }
  }

  /**
   * Converts a Smack message into a stored Messages.Message. It ensures a stanza id and drops
   * filtered stanzas. A known message is then either updated, when it is the user's own, or only
   * acknowledged again; an unknown one is classified, stored, notified and acknowledged. Callers
   * must treat null as "nothing to show".
   */
  private synchronized Messages.Message adaptMessage(org.jivesoftware.smack.packet.Message msg) {
    // For a room message "room@conf/nick" this yields "nick", the sender inside the room. For a
    // direct message it yields the sender's resource.
    String from_jid = XmppStringUtils.parseResource(msg.getFrom());

    // A resource that itself contains a slash is cut again, e.g. "nick/extra" becomes "extra".
    if ( from_jid.contains("/") ) {
      from_jid = XmppStringUtils.parseResource(from_jid);
    }
    boolean isMine = isMine(msg);

    DelayInformation pTime = msg.getExtension("delay", "urn:xmpp:delay");
    // Stanzas without an id get one: the delay stamp in milliseconds when present, so a
    // redelivered delayed copy gets the same id. Otherwise the message object's hashCode is used.
    if ( msg.getStanzaId() == null ) {
      if ( pTime == null ) {
        msg.setStanzaId("" + msg.hashCode());
      } else {
        msg.setStanzaId("" + pTime.getStamp().getTime());
      }
    }

    if ( pTime != null ) {
      Date msgDate = pTime.getStamp();
      // Delayed messages stamped in 2014 are ignored
      Calendar c = Calendar.getInstance();
      c.setTime(msgDate);
      if ( c.get(Calendar.YEAR) == 2014 ) {
        return null;
      }
    } else {
      // Non-delayed messages whose subject contains this marker are dropped before any lookup.
      if ( msg.getSubject() != null && msg.getSubject().contains("^~^") ) {
        return null;
      }
    }

    Messages.Message message = null;
    // For a duplicate from someone else, message stays null, so processPacket broadcasts nothing;
    // the delivery event is still sent again for non-group chats.
    if ( msgExist(msg, pTime) ) {
      if ( isMine ) {
        message = updateMsg(msg, pTime);
      } else {
        if ( msg.getType() != org.jivesoftware.smack.packet.Message.Type.groupchat ) {
          try {
            MessageEventManager.getInstanceFor(EvrevioService.xmppConn).sendDeliveredNotification(msg.getFrom(), msg.getStanzaId());
          } catch(SmackException.NotConnectedException e){
            e.printStackTrace();
            // A lost connection triggers a reconnect, but this receipt is not sent again.
            service.evrevioConnect();
          }
        }
      }
    } else {
      message = new Messages.Message();
      // Read before the new message is stored, so it compares the sender with the message
      // currently at index 0 of the list.
      int lastMsgType = getLastMessageType(msg.getFrom());
      message.msg_id = msg.getStanzaId();
      message.msg_status = -1;
      message.msg_time = parseDate(pTime);
      Calendar c = Calendar.getInstance();
      if ( pTime != null ) {
        c.setTime(pTime.getStamp());
      }
      message.msg_time_long = c.getTimeInMillis();
      message.isGroup = msg.getType() == org.jivesoftware.smack.packet.Message.Type.groupchat;
      // The avatar extension may carry a url and an id. "amp;" is removed from the url, e.g.
      // "p?a=1&amp;b=2" becomes "p?a=1&b=2". When an id is present, it sets user_id and replaces
      // the avatar with base URL plus id.
      DefaultExtensionElement avatarElem = (DefaultExtensionElement) msg.getExtension("m", "w:m:a");
      if ( avatarElem != null ) {
        message.msg_from_avatar = avatarElem.getValue("url");
        if ( message.msg_from_avatar != null ) {
          message.msg_from_avatar = message.msg_from_avatar.replace("amp;", "");
        } else {
          message.msg_from_avatar = "";
        }
        if ( avatarElem.getValue("id") != null ) {
          message.user_id = avatarElem.getValue("id");
          message.msg_from_avatar = EvrevioConstants.USER_AVATAR_BASEURL_ID + message.user_id;
        }
      }
      // Room messages keep both the room's bare JID and the sender's nick, with the subject used
      // as the room name. Direct messages use the sender's bare JID and take the sender name from
      // the subject.
      if ( message.isGroup ) {
        message.roomJid = XmppStringUtils.parseBareJid(msg.getFrom());
        message.msg_from_jid = from_jid;
        if ( !isMine ) {
          message.msg_from_name = from_jid.replace(from_jid + ";", "");
        }
        message.roomName = msg.getSubject();
      } else {
        message.msg_from_jid = XmppStringUtils.parseBareJid(msg.getFrom());
        message.msg_from_name = msg.getSubject();
      }

      // Type trace: start at 10. A media extension gives 0, or 2 when lastMsgType is 1. A
      // b-extension gives 12. Otherwise it stays 10, or becomes 4 when lastMsgType is 1. An empty
      // or marker body then maps 2 and 4 to 6, and 0 to 8.
      message.msg_type = 10;
      if ( msg.hasExtension("m", "w:m:m") ) {
        message.url_media = ((DefaultExtensionElement) msg.getExtension("m", "w:m:m")).getValue("media_url");
        message.url_media = message.url_media.replace("amp;", "");
        message.msg_type = 0;
        if ( lastMsgType > 0 ) {
          message.msg_type = 2;
        }
      } else if ( msg.hasExtension("m", "w:m:b") ) {
        message.msg_type = 12;
        message.isBomb = true;
      } else {
        if ( lastMsgType > 0 ) {
          message.msg_type = 4;
        }
      }
      // The body is stored trimmed unless it is empty or equals this marker string, in which case
      // the type adjustment below applies.
      if ( !TextUtils.isEmpty(msg.getBody()) && !msg.getBody().equals("^*4$s%43Ç123csdfd*E!$") ) {
        message.msg_body = msg.getBody().trim();
      } else {
        if ( message.msg_type == 2 || message.msg_type == 4 ) {
          message.msg_type = 6;
        } else if ( message.msg_type == 0 ) {
          message.msg_type = 8;
        }
      }

      // Own messages are stored as delivered with the type moved to the odd value above it, e.g. 6
      // becomes 7; updateMsg relies on that parity.
      if ( isMine && !message.isBomb ) {
        message.msg_status = 2;
        ++message.msg_type;
      }

      int filePath = XmppStringUtils.parseBareJid(msg.getFrom()).hashCode();
      MessageListManager msgListMgr = MessageListManager.getInstance();
      Messages msgs = msgListMgr.getMessageList(service, filePath);
      ConversationListManager convMgr = ConversationListManager.getInstance();
      if ( message.isGroup ) {
        // With no file for the room's key, the service is asked to leave the room and null is
        // returned, so nothing is stored, notified or broadcast.
        File fl = new File(EvrevioUtils.getInstance().getFileBaseDirPath(service), String.valueOf(filePath));
        if ( !fl.exists() ) {
          Intent in = new Intent(service, RegistrationIntentService.class);
          in.setAction("leave_room");
          in.putExtra("roomJid", message.roomJid);
          service.startService(in);
          return null;
        } else {
          if ( !msgs.messages.isEmpty() ) {
            // The conversation is refreshed only when the new message is later than the one at
            // index 0, so older delayed room history does not move the conversation.
            if ( msgs.messages.get(0).msg_time_long < message.msg_time_long ) {
              convMgr.addConversationFromMessage(message, service, true);
            }
          } else { //THIS WILL MAKE THE MESSAGE APPEAR AS UNREAD INSTEAD OF IGNORE
            convMgr.addConversationFromMessage(message, service, true);
          }
        }
      } else {
        convMgr.addConversationFromMessage(message, service, true);
      }

      // A bomb replaces the whole stored list with this one message, whose body is the
      // erased_conversation text filled with the first word of the sender name, e.g. "Blue Fox"
      // gives "Blue".
      if ( !message.isBomb ) {
        msgListMgr.logNewMessage(service, message);
      } else {
        Messages msgList = new Messages();
        String senderName = message.msg_from_name != null ? message.msg_from_name : message.msg_from_jid;
        int nameEnd = senderName.indexOf(" ");
        message.msg_body = String.format(service.getString(R.string.erased_conversation), nameEnd < 0 ? senderName : senderName.substring(0, nameEnd));
        msgList.messages.add(message);
        msgListMgr.updateMessageList(service, msgList, filePath);
      }

      // Only others' messages can notify, and only when notifyMsg allows it.
      if ( !isMine && notifyMsg(message) ) {
        NotificationUtils.getInstance(service).notifyNewConv(message);
      }

      // Send the message delivery confirmation in case that everything was OK
      if ( !message.isGroup ) {
        // Sent only after the message is stored; room messages get no delivery event.
        try {
          MessageEventManager.getInstanceFor(EvrevioService.xmppConn).sendDeliveredNotification(msg.getFrom(), msg.getStanzaId());
        } catch(SmackException.NotConnectedException e){
          e.printStackTrace();
          service.evrevioConnect();
        }
      }
    }

    return message;
  }

  /**
   * Clears the cached notification settings so the right file (channels for rooms, people
   * otherwise) is read fresh. It returns false when either cancel flag is set, or when the
   * conversation currently open has this JID, e.g. the user is viewing that chat.
   */
  private boolean notifyMsg(Messages.Message msg) {
    NotificationUtils notifUtils = NotificationUtils.getInstance(service);
    notifUtils.makeNotifsNull();
    EvrevioNotifs notifs;
    String jid;
    if ( msg.isGroup ) {
      notifs = notifUtils.getNotifs("ChannelsNotifs.json");
      jid = msg.roomJid;
    } else {
      jid = msg.msg_from_jid;
      notifs = notifUtils.getNotifs("PeopleNotifs.json");
    }
    SharedPrefManager sharedMgr = new SharedPrefManager(service);

    return !(notifs.channelNotifCanceled || notifs.notifsCanceled || sharedMgr.getOpenConvJid().equals(jid));
  }

  /**
   * Formats the delay stamp, or the current time when pTime is null, as medium date plus short
   * time in the default locale.
   */
  private String parseDate(DelayInformation pTime) {
    Calendar c = Calendar.getInstance();
    if ( pTime != null ) {
      c.setTime(pTime.getStamp());
    } else {
      c.setTime(new Date());
    }
    String dateParsed = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT).format(c.getTime());
    // Without any comma in the result, every space becomes ", ", e.g. "D M Y H:M" becomes "D, M,
    // Y, H:M".
    if ( !dateParsed.contains(",") ) {
      dateParsed = dateParsed.replace(" ", ", ");
    }
    return dateParsed;
  }

  /**
   * Returns 1 when the stored list is non-empty and the sender's resource equals the msg_from_jid
   * of its index-0 message, otherwise 0. For "room@conf/nick" it is 1 when that message came from
   * "nick", which gives consecutive messages a different type.
   */
  public int getLastMessageType(String from) {
    int filePath = XmppStringUtils.parseBareJid(from).hashCode();
    Messages msgs = MessageListManager.getInstance().getMessageList(service, filePath);
    return msgs != null && !msgs.messages.isEmpty() && XmppStringUtils.parseResource(from).equals(msgs.messages.get(0).msg_from_jid) ? 1 : 0;
  }

  /**
   * Precondition: pTime must not be null, since its stamp is read first. A match needs the same
   * sender (nick for rooms, bare JID otherwise), the same time in milliseconds and, when the
   * stored body is non-null, the same body hash code.
   */
  private boolean msgExistsByTime(org.jivesoftware.smack.packet.Message msg, Messages.Message message, DelayInformation pTime) {
    boolean exists = false;
    Calendar c = Calendar.getInstance();
    c.setTime(pTime.getStamp());
    if ( message.isGroup ) {
      if ( XmppStringUtils.parseResource(msg.getFrom()).equals(message.msg_from_jid) ) {
        exists = true;
      }
    } else {
      if ( XmppStringUtils.parseBareJid(msg.getFrom()).equals(message.msg_from_jid) ) {
        exists = true;
      }
    }

    if ( exists ) {
      if ( message.msg_body != null ) {
        if ( message.msg_time_long != c.getTimeInMillis() || message.msg_body.hashCode() != msg.getBody().hashCode() ) {
          exists = false;
        }
      } else {
        if ( message.msg_time_long != c.getTimeInMillis() ) {
          exists = false;
        }
      }
    }

    return exists;
  }

  /**
   * Scans the peer's stored list for a message whose msg_id equals the stanza id.
   */
  private boolean msgExist(org.jivesoftware.smack.packet.Message msg, DelayInformation pTime) {
    int filePath = XmppStringUtils.parseBareJid(msg.getFrom()).hashCode();
    Messages msgs = MessageListManager.getInstance().getMessageList(service, filePath);
    if ( msgs != null && !msgs.messages.isEmpty() ) {
      for ( Messages.Message message : msgs.messages ) {
        // With no stanza id, only the first stored message is checked, by time. adaptMessage
        // assigns an id before calling, so that path never reaches this branch.
        if ( msg.getStanzaId() == null ) {
          return msgExistsByTime(msg, message, pTime);
        }
        if ( msg.getStanzaId().equals(message.msg_id) ) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Finds the stored message with the stanza's id and marks it delivered. Even types become odd,
   * e.g. 4 becomes 5 while 5 stays. Its time is reset to the delay stamp or now, and the
   * conversation and list are saved. It returns null when no id matches.
   */
  private Messages.Message updateMsg(org.jivesoftware.smack.packet.Message msg, DelayInformation pTime) {
    int filePath = XmppStringUtils.parseBareJid(msg.getFrom()).hashCode();
    Messages msgs = MessageListManager.getInstance().getMessageList(service, filePath);
    if ( msgs == null || msgs.messages.isEmpty() ) {
      return null;
    } else {
      for ( Messages.Message message : msgs.messages ) {
        if ( msg.getStanzaId().equals(message.msg_id) ) {
          message.msg_status = 2;
          if ( message.msg_type % 2 == 0 ) {
            ++message.msg_type;
          }
          Calendar c = Calendar.getInstance();
          if ( pTime != null ) {
            c.setTime(pTime.getStamp());
          }
          message.msg_time_long = c.getTimeInMillis();
          ConversationListManager.getInstance().addConversationFromMessage(message, service, false);
          MessageListManager.getInstance().updateMessageList(service, msgs, filePath);

          return message;
        }
      }
    }
    return null;
  }

  /**
   * When the avatar extension carries an id, ownership is decided by comparing it with the own
   * user id. Otherwise the sender's resource must contain the own JID or end with the own user
   * name.
   */
  private boolean isMine(org.jivesoftware.smack.packet.Message msg) {
    boolean isMine;
    UserData userData = UserDataManager.getInstance().getUserData(service);

    DefaultExtensionElement avatarElem = (DefaultExtensionElement) msg.getExtension("m", "w:m:a");
    if ( avatarElem != null && avatarElem.getValue("id") != null ) {
      isMine = avatarElem.getValue("id").equals(userData.id_user);
    } else {
      String from = XmppStringUtils.parseResource(msg.getFrom());
      isMine = from.contains(userData.user_jid) || from.endsWith(userData.user_name);
    }
    return isMine;
  }

  /**
   * Same fallback test as isMine, applied to a given string.
   */
  private boolean isFromMe(String from) {
    UserData userData = UserDataManager.getInstance().getUserData(service);
    return from.contains(userData.user_jid) || from.endsWith(userData.user_name);
  }
}
