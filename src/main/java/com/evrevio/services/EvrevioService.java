/*
 * Runs an Android background service that keeps one XMPP connection, stored in the static xmppConn
 * and logged in with the stored user credentials. Start commands, network-change callbacks and
 * Smack connection callbacks all lead to evrevioConnect. That method builds the configuration and
 * connection lazily, attaches the stanza and manager listeners, and posts a ping task to a handler
 * on a dedicated background thread. A failed ping calls resetConnection, which disconnects and
 * calls connectAndAuthenticate, or, when no connection exists, sends a CONNECTION_NULL message
 * that makes the handler call evrevioConnect again. On login it loads the block list, asks
 * RegistrationIntentService to rejoin rooms and send pending items, and broadcasts "autenticado";
 * closures broadcast "desconectado".
 */
package com.evrevio.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.evrevio.managers.ConversationListManager;
import com.evrevio.managers.UserDataManager;
import com.evrevio.model.Conversations;
import com.evrevio.model.EvrevioConstants;
import com.evrevio.model.UserData;
import com.evrevio.services.gcm.RegistrationIntentService;
import com.evrevio.weheyxmppconn.NetworkChangedListener;
import com.evrevio.weheyxmppconn.NetworkChangedReceiver;
import com.evrevio.weheyxmppconn.PrivacyListAdapter;
import com.evrevio.weheyxmppconn.EvrevioPingManager;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.sasl.provided.SASLDigestMD5Mechanism;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.ping.packet.Ping;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.xevent.MessageEventManager;
import org.jxmpp.util.XmppStringUtils;

/**
 * Servicio que almacena el estado de la conexion a nuestro servidor
 */

public class EvrevioService extends Service implements NetworkChangedListener, ConnectionListener
{

    private static final String TAG = "EvrevioService";

    private final String SERVICE_THREAD_NAME = "Evrevio.Service";

    /**
     * Message code that resetConnection sends so the handler thread rebuilds the connection; it is
     * negative, so it cannot clash with the status values 0 to 4 handled in the same switch.
     */
    private static final int CONNECTION_NULL = -1;

    private ServiceHandler mHandler;
    private Looper mLooper;
    private HandlerThread thread;
    /**
     * Public and static, so it is reachable without this instance; the service sets it to null
     * whenever the next evrevioConnect must build a fresh connection.
     */
    public static AbstractXMPPConnection xmppConn;
    /**
     * Cached builder; resetConnection and connectionClosed set it to null so the next
     * evrevioConnect reads the stored credentials again.
     */
    private XMPPTCPConnectionConfiguration.Builder config;
    private NetworkChangedReceiver networkChanged;
    private UserData userData;

    // /  Acciones para notifcar de los estados de la conexion en nuestro servicio
    private final int DESCONECTADO = 0;
    /**
     * mConnStatus is written only by the listener callbacks: CONECTADO in connected, AUTENTICADO
     * in authenticated, DESCONECTADO in both closed callbacks.
     */
    private final int CONECTADO = 1;
    private final int AUTENTICADO = 2;
    private final int DESCONECTANDO = 3;
    private final int CONECTANDO = 4;

    // /  Constante para saber el estado actual de la conexion

    private int mConnStatus = DESCONECTADO;
    //Messenger para mandar informacion hacia el servicio
    private Messenger mMessenger;

    // Contador de ping no respueta
    private int noRespCounter = 0;

    /**
     * Posted by evrevioConnect onto the service thread, so the ping and any reconnect it triggers
     * run off the main thread.
     */
    private final Runnable maybeConnect = new Runnable()
    {
        @Override
        public synchronized void run()
        {
            pingServer();
        }
    };

    /**
     * Uses a ping to the server as the health check for the current connection: a missing manager,
     * a not-connected error or a missing reply all go to resetConnection, which makes this the
     * entry point of the reconnect path.
     */
    protected void pingServer() {
        EvrevioPingManager pingManager
                = EvrevioPingManager.getInstanceFor(xmppConn);

        if(pingManager == null){
            resetConnection();
            return;
        }

        try
        {
            pingManager.pingMyServer(false);
        }
        catch (SmackException.NotConnectedException e)
        {
            e.printStackTrace();
            resetConnection();
        }
        catch (SmackException.NoResponseException e)
        {
            e.printStackTrace();
            resetConnection();
        }
    }

    /**
     * Closes the connection if it's already open  and connects back again
     */

    protected void resetConnection()
    {
        // An open socket or an existing session is closed first, so connectAndAuthenticate starts
        // again from a disconnected state.
        if (xmppConn != null && (xmppConn.isConnected() || xmppConn.isAuthenticated()))
        {
            xmppConn.disconnect();
        }else if(xmppConn == null){
            config = null;
            Message msg = mHandler.obtainMessage(CONNECTION_NULL);
            mHandler.sendMessage(msg);
            return;
        }
        connectAndAuthenticate();
    }


    /**
     * Connects only if not connected and logs in only if not authenticated; when already
     * authenticated it pings instead to confirm that the session still answers.
     */
    protected void connectAndAuthenticate()
    {

        // A null connection goes to resetConnection, which schedules a full rebuild through the
        // handler.
        if(xmppConn == null){
            resetConnection();
            return;
        }
        try
        {
            if (xmppConn !=null && !xmppConn.isConnected())
            {
                xmppConn.connect();
            }

            if (xmppConn !=null && !xmppConn.isAuthenticated())
            {
                xmppConn.login();
            }
            else
            {
                pingServer();
            }

        }
        catch (SmackException e)
        {
            e.printStackTrace();
            // Only NoResponseException retries, and only while noRespCounter is below 5;
            // authenticated resets it to 0. Example: the fifth failure in a row sees 4, raises it
            // to 5 and retries; the sixth sees 5 and stops retrying.
            if(e instanceof SmackException.NoResponseException && noRespCounter < 5){
                noRespCounter++;
                resetConnection();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (XMPPException e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Handler para procesar mensajes recibidos de la aplicacion que han sido enviados al servicio
     *
     */

    private final class ServiceHandler extends Handler
    {
        public ServiceHandler(Looper looper)
        {
            super(looper);
        }

        /**
         * Runs on the HandlerThread's looper: CONNECTION_NULL rebuilds through evrevioConnect,
         * AUTENTICADO is accepted with no action, and any other code falls to the default Handler
         * behaviour.
         */
        @Override
        public final synchronized void handleMessage(Message msg)
        {
            {
                switch (msg.what)
                {
                    case CONNECTION_NULL :
                        evrevioConnect();
                        break;
                    case AUTENTICADO :
                        break;

                    default :
                        {
                            super.handleMessage(msg);
                        }
                }
            }
        }
    }


    /**
     * Retorno de llamada cuando el servicio esta enlazado, o usado por primera ves
     *
     * @param intent {@link Intent} enviado desde bindService()
     * @return {@link IBinder} Interfaz para que el cliente pueda enviar mensajes al servicio
     */

    @Override
    public IBinder onBind(final Intent intent)
    {
        // onCreate already creates the messenger; this covers a null one, and every message sent
        // through it lands in ServiceHandler.
        if(mMessenger == null)
        {
            mMessenger = new Messenger(mHandler);
        }

        return mMessenger.getBinder();
    }


    /**
     * Termino del servicio llamado por el sistema
     */

    @Override
    public void onDestroy()
    {

        super.onDestroy();
        // Unregisters the receiver that onCreate registered.
        unregisterReceiver(networkChanged);

        thread = null;
    }


    /**
     * Se crea el servicio y es llamado por el sistema.
     */

    @Override
    public void onCreate()
    {
        // Listens for connectivity broadcasts; the receiver is handed this service as its
        // NetworkChangedListener.
        IntentFilter networkChangedFilter = new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION);

        networkChanged = new NetworkChangedReceiver(this);
        registerReceiver(networkChanged, networkChangedFilter);


        // Global Smack defaults, set before evrevioConnect builds any connection: stream
        // management with resumption, manual subscription handling, and a 10000 ms reply timeout,
        // which bounds how long a request waits before NoResponseException.
        XMPPTCPConnection.setUseStreamManagementDefault(true);
        XMPPTCPConnection.setUseStreamManagementResumptionDefault(true);
        Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual);
        SmackConfiguration.setDefaultPacketReplyTimeout(10000);

        // Iniciamos un nuevo thread  para el servicio
        //TODO revisar este tema de las prioridades
        thread = new HandlerThread(SERVICE_THREAD_NAME, Process.THREAD_PRIORITY_BACKGROUND);
        // start the background thread
        try{
            // A start failure is only printed, and getLooper is still called next.
            thread.start();
        }catch (IllegalStateException ise){
            ise.printStackTrace();
        }
        // getLooper waits until the started thread has its looper, so mHandler and mMessenger are
        // bound to the background thread.
        mLooper = thread.getLooper();
        mHandler = new ServiceHandler(mLooper);
        mMessenger = new Messenger(mHandler);

        // getUserData loads from UserDataManager only while the field is null, so later calls
        // reuse this object.
        userData = getUserData();

    }

    /**
     *  Hurtamos el manejo del singleton de datos del usuario
     */

    private UserData getUserData(){
        if(userData == null){
            userData = UserDataManager.getInstance().getUserData(this);
        }
        return userData;
    }

    /**
     *  Start command del servicio.
     *
     */

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Two modes: the "update_notifs" action clears and refreshes notifications; any other
        // start, including a null intent, connects when both jid and password are stored.
        if (intent != null && intent.getAction() != null && "update_notifs".equals(intent.getAction())){
            boolean isPerson = intent.getBooleanExtra("isPerson",false);
            String convJid = intent.getStringExtra("convJid");

            if(convJid != null){
                int notifId;
                if(isPerson){
                    // The id is the hash of a fixed string, one for person chats and one for
                    // channels, so every notification of one kind shares an id and one cancel
                    // removes it.
                    notifId = "evrevio.co".hashCode();
                }else{
                    notifId = "canales.evrevio.co".hashCode();
                }
                // A failed cancel is only printed, so the refresh below still runs.
                try{
                    deleteNotification(notifId);
                }catch (Exception e){
                    e.printStackTrace();
                }
                NotificationUtils.getInstance(this).updateNotifications(isPerson);
            }
        }else{ // si se dana el intent del startService no se dana el intent con las notif
            // getUserData loads userData before its fields are read.
            if(getUserData() != null) {
                if (!TextUtils.isEmpty(userData.user_jid) && !TextUtils.isEmpty(userData.user_pass)) {
                    evrevioConnect();
                }
            }
        }
        // START_STICKY lets Android recreate the service after it is killed and pass a null
        // intent, which takes the connect branch above.
        return START_STICKY;
    }

    /**
     * Retorno de llamada desde el cliente a traves del messenger
     *
     */

    protected void evrevioConnect(){

        // Reuses config and connection unless something set them to null, so repeated calls keep
        // the same connection object.
        if(config == null){
            config = getConnectionConfig();
        }

        if(xmppConn == null){
            xmppConn = new XMPPTCPConnection(config.build());
        }


        // Automatic reconnection is turned on again on every call, because the closed callbacks
        // may turn it off.
        ReconnectionManager.getInstanceFor(xmppConn).enableAutomaticReconnection();
        // Removing before adding keeps this service registered once however often evrevioConnect
        // runs.
        xmppConn.removeConnectionListener(this);
        xmppConn.addConnectionListener(this);
        final EvrevioListeners listener = EvrevioListeners.getInstance(this);

        xmppConn.addSyncStanzaListener(listener, new StanzaFilter()
        {

            @Override
            public boolean accept(Stanza stanza)
            {

                // Passes subscription presences (subscribe, subscribed, unsubscribe,
                // unsubscribed), chat and groupchat messages, and Ping stanzas to
                // EvrevioListeners; any other stanza, such as an available presence or a normal
                // message, is rejected.
                if (stanza instanceof Presence)
                    return ((Presence)stanza).getType().equals(Presence.Type.subscribe)
                            || ((Presence)stanza).getType().equals(Presence.Type.subscribed)
                            || ((Presence)stanza).getType().equals(Presence.Type.unsubscribe)
                            || ((Presence)stanza).getType().equals(Presence.Type.unsubscribed);

                else if (stanza instanceof org.jivesoftware.smack.packet.Message)
                {

                    return ((org.jivesoftware.smack.packet.Message)stanza).getType() == org.jivesoftware.smack.packet.Message.Type.chat
                            || ((org.jivesoftware.smack.packet.Message)stanza).getType() == org.jivesoftware.smack.packet.Message.Type.groupchat;
                }else if (stanza instanceof Ping)
                {
                    return true;
                }
                return false;
            }
        });

        addListeners();

        // Connecting happens on the handler thread: when the ping fails or no manager is returned,
        // resetConnection skips the disconnect on an unconnected connection, and
        // connectAndAuthenticate then connects and logs in.
        mHandler.post(maybeConnect);

    }

    /**
     * The username is the localpart of user_jid, and port, resource and service name are fixed.
     * When createContext returns a context, TLS is used if the server offers it; when it returns
     * null, security is disabled.
     */
    private XMPPTCPConnectionConfiguration.Builder getConnectionConfig()
    {
        XMPPTCPConnectionConfiguration.Builder config = XMPPTCPConnectionConfiguration.builder();
        config.setDebuggerEnabled(false);
        config.setUsernameAndPassword(XmppStringUtils.parseLocalpart(getUserData().user_jid), getUserData().user_pass);
        config.setSendPresence(true);
        config.setCompressionEnabled(true);
        config.setHost(EvrevioConstants.XMPP_HOST);
        config.setPort(5222);
        config.setResource("evrevio");
        config.setServiceName("evrevio.co");
        SSLContext ssl = createContext();

        // Registers DIGEST-MD5 with Smack's global mechanism list, on every build.
        SASLAuthentication.registerSASLMechanism(new  SASLDigestMD5Mechanism());

        if( ssl != null) {
            config.setSecurityMode(ConnectionConfiguration.SecurityMode.ifpossible);
            config.setCustomSSLContext(ssl);
        }else{
            config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        }

        return config;
    }

    /**
     * Builds a TLSv1.2 context whose trust managers come from the "AndroidCAStore" key store; any
     * of the three caught exceptions leaves the result null.
     */
    private SSLContext createContext()
    {
        SSLContext sslContext = null;
        try {

            KeyStore trustStore = KeyStore.getInstance("AndroidCAStore");

            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(trustStore);

            sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());

        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

        return sslContext;
    }

    @Override
    public void onNetWorkChanged(boolean isConnected)
    {
        // Tratamos de enviar los mensajes que esten pendientes por enviar.
        Log.d(TAG, "NetworkChanged connected: " + isConnected);
        // A regained network first asks RegistrationIntentService to resend pending items, whether
        // or not credentials exist.
        if(isConnected){
            Intent i = new Intent(this, RegistrationIntentService.class);
            i.setAction("resend_pending");
            startService(i);
        }
        // With jid and password, a regained network forces a new connection; with an id_user but
        // no password, a profile check is requested instead. A lost network changes nothing here.
        if(getUserData() != null){
            if(!TextUtils.isEmpty(userData.user_jid) && !TextUtils.isEmpty(userData.user_pass)){ // ya esta autenticado
                if(isConnected)
                {
                    // The old connection is closed, after what the service thread is doing, without
                    // telling this service, which would connect again.
                    if(xmppConn != null){
                        // The old connection is copied to a final local for the runnable, because
                        // xmppConn is cleared just below; detaching this listener first keeps its
                        // closure from reaching connectionClosed.
                        final AbstractXMPPConnection oldConn = xmppConn;
                        oldConn.removeConnectionListener(this);
                        mHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                oldConn.disconnect();
                            }
                        });
                    }
                    xmppConn = null;
                    evrevioConnect();
                }
            }else{
                if(!TextUtils.isEmpty(userData.id_user) && TextUtils.isEmpty(userData.user_pass)){
                    Intent i = new Intent(this, RegistrationIntentService.class);
                    i.setAction("check_profile");
                    startService(i);
                }
            }
        }
    }


    @Override
    public void connected(XMPPConnection connection)
    {
        mConnStatus = CONECTADO;
    }


    @Override
    public void authenticated(XMPPConnection connection, boolean resumed)
    {
        // Resets the retry counter, then fetches the privacy list named from the localpart of the
        // logged-in user: for "user1@host/res" it asks for "blockList_user1".
        mConnStatus = AUTENTICADO;
        noRespCounter = 0;
        //Lista negra
        String userName = "blockList_" + XmppStringUtils.parseLocalpart(xmppConn.getUser());
            
        PrivacyListAdapter mgr = new PrivacyListAdapter(xmppConn);

        mgr.getPrivacyList(userName);

        rejoinAllRooms();

        sendUnsended();
        Intent i = new Intent("autenticado");
        sendBroadcast(i);
    }

    private void sendUnsended()
    {
        Intent i = new Intent(this, RegistrationIntentService.class);
        i.setAction("send_pending");
        startService(i);
    }

    /**
     * Sends one "join_room" start to RegistrationIntentService for each group conversation, with
     * its jid as the roomJid extra.
     */
    private void rejoinAllRooms()
    {
        Conversations convs = ConversationListManager.getInstance().getConversations(this);
        for(Conversations.Conversation conv : convs.conversationList){
            if(conv.isGroup){
                Intent i = new Intent(this, RegistrationIntentService.class);
                i.setAction("join_room");
                i.putExtra("roomJid", conv.conv_jid);
                startService(i);
            }
        }
    }

    /**
     * Drops queued pings and CONNECTION_NULL messages, turns off automatic reconnection for the
     * closed connection when no network is up or coming up, then rebuilds config and connection at
     * once through evrevioConnect, which turns automatic reconnection on for the new connection.
     */
    @Override
    public void connectionClosed()
    {
        mConnStatus = DESCONECTADO;
        // Limpiamos los callbacks para no reconectar innecesariamente si no hay red.
        mHandler.removeCallbacksAndMessages(null);
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();

        if(activeNetwork == null || !activeNetwork.isConnectedOrConnecting()){
            ReconnectionManager.getInstanceFor(xmppConn).disableAutomaticReconnection();
        }
        config = null;
        xmppConn = null;
        evrevioConnect();
        Intent i = new Intent("desconectado");
        sendBroadcast(i);
    }


    /**
     * Unlike connectionClosed, this keeps xmppConn and config, and turns off reconnection whenever
     * the network is not fully connected, including while it is still connecting.
     */
    @Override
    public void connectionClosedOnError(Exception e)
    {
        mConnStatus = DESCONECTADO;
        // Limpiamos los callbacks para no reconectar innecesariamente si no hay red.
        mHandler.removeCallbacksAndMessages(null);
        if (e.getMessage() != null)
        {
            String error = e.getMessage();
            Log.d(TAG, error);
        }

        // Si no hay conexion no tratar de reconectar
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();

            if (activeNetwork == null || !activeNetwork.isConnected()) {
                ReconnectionManager.getInstanceFor(xmppConn).disableAutomaticReconnection();
            }
        Intent i = new Intent("desconectado");
        sendBroadcast(i);

    }

    @Override
    public void reconnectionSuccessful()
    {

    }

    @Override
    public void reconnectingIn(int seconds)
    {

    }

    /**
     * A failed reconnection is only logged.
     */
    @Override
    public void reconnectionFailed(Exception e)
    {
        if (e.getMessage() != null)
        {
            String error = e.getMessage();
            Log.e(TAG, error);
        }

    }




    /**
     * Requests delivery receipts on outgoing messages and turns off automatic receipt replies;
     * each listener is removed before being added, so repeated evrevioConnect calls leave it
     * registered once per manager.
     */
    private void addListeners()
    {
        final EvrevioListeners listener = EvrevioListeners.getInstance(this);

        // Receipts
        if(xmppConn != null){
            DeliveryReceiptManager.getInstanceFor(xmppConn).autoAddDeliveryReceiptRequests();
        }

        if(xmppConn != null){
            DeliveryReceiptManager.getInstanceFor(xmppConn).setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.disabled);
        }

        if(xmppConn != null){
            DeliveryReceiptManager.getInstanceFor(xmppConn).removeReceiptReceivedListener(listener);
        }

        if(xmppConn != null){
            DeliveryReceiptManager.getInstanceFor(xmppConn).addReceiptReceivedListener(listener);
        }

        if(xmppConn != null){
            MessageEventManager.getInstanceFor(xmppConn).removeMessageEventNotificationListener(listener);
        }

        if(xmppConn != null){
            MessageEventManager.getInstanceFor(xmppConn).addMessageEventNotificationListener(listener);
        }

        if(xmppConn != null){
            MessageEventManager.getInstanceFor(xmppConn).removeMessageEventRequestListener(listener);
        }

        if(xmppConn != null){
            MessageEventManager.getInstanceFor(xmppConn).addMessageEventRequestListener(listener);
        }

        if(xmppConn != null){
            MultiUserChatManager.getInstanceFor(xmppConn).removeInvitationListener(listener);
        }

        if(xmppConn != null){
            MultiUserChatManager.getInstanceFor(xmppConn).addInvitationListener(listener);
        }
    }

    /**
     * Sound and vibration are set only when vibrate is true; the LED colour and its 1000 ms on,
     * 2000 ms off blink are always set. The passed Notification is changed in place before it is
     * posted under notifID.
     */
    public void sendNotification(int notifID, final Notification notif, boolean vibrate)
    {
        if (vibrate)
        {
            String uri = Settings.System.DEFAULT_NOTIFICATION_URI.toString();
            notif.sound = Uri.parse(uri);
            notif.defaults |= Notification.DEFAULT_VIBRATE;
        }
        notif.ledARGB = 0xff403669;
        notif.ledOnMS = 1000;
        notif.ledOffMS = 2000;
        notif.flags |=  Notification.FLAG_SHOW_LIGHTS;

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(notifID, notif);
    }

    /**
     * Cancels the notification posted under notifID.
     */
    public void deleteNotification(int notifID)
    {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notifID);
    }

    /**
     * Cancels every notification this app has posted.
     */
    public void deleteAllNotification()
    {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }
}
