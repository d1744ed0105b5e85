/*
 * Holds one process-wide Retrofit client for EvrevioApiCalls, built on each init() call with a
 * Gson instance that knows the app's custom response deserializers. Callers must run init() before
 * getInstance(). The instance then hands out the same generated service proxy on every
 * getApiService call.
 */
package com.evrevio.weheyxmppconn;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.evrevio.model.Blocks;
import com.evrevio.model.BlocksResponseDeserialize;
import com.evrevio.model.Channels;
import com.evrevio.model.ChannelsResponseDeserialize;
import com.evrevio.model.Conversations;
import com.evrevio.model.ConversationsDeserialize;
import com.evrevio.model.FriendListDeserialize;
import com.evrevio.model.Friends;
import com.evrevio.model.MessageListDeserialize;
import com.evrevio.model.Messages;
import com.evrevio.model.Moments;
import com.evrevio.model.MomentsResponseDeserializer;
import com.evrevio.model.UserData;
import com.evrevio.model.UserDataResponseDeserialize;
import com.evrevio.model.UserResponseDeserialize;
import com.evrevio.model.Users;
import com.evrevio.model.UsersResponseDeserialize;
import com.evrevio.model.EvrevioNotifs;
import com.evrevio.model.EvrevioNotifsResponseDeserialize;
import com.evrevio.model.EvrevioConstants;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitAdapter {
    /**
     * Built from the HOST constant when the class loads, over plain http.
     */
    private static final String APIURL = "http://" + EvrevioConstants.HOST;

    private final EvrevioApiCalls apiService;
    private static RetrofitAdapter INSTANCE;

    /**
     * Each call builds a fresh adapter and replaces INSTANCE; references obtained earlier keep the
     * old one.
     */
    public static void init() {
            INSTANCE = new RetrofitAdapter();
    }

    public static RetrofitAdapter getInstance() {
        if (INSTANCE == null) {
            // Fails fast instead of creating the client lazily, so forgetting init() surfaces at
            // the first use.
            throw new IllegalStateException("You must initialize the adapter first");
        }

        return INSTANCE;
    }

    private RetrofitAdapter() {

        // Each response model is parsed by its own custom deserializer.
        Gson mGson =
                new GsonBuilder()
                        .registerTypeAdapter(Moments.class, new MomentsResponseDeserializer())
                        .registerTypeAdapter(Users.class, new UsersResponseDeserialize())
                        .registerTypeAdapter(Users.User.class, new UserResponseDeserialize())
                        .registerTypeAdapter(Blocks.class, new BlocksResponseDeserialize())
                        .registerTypeAdapter(Channels.class, new ChannelsResponseDeserialize())
                        .registerTypeAdapter(UserData.class, new UserDataResponseDeserialize())
                        .registerTypeAdapter(EvrevioNotifs.class, new EvrevioNotifsResponseDeserialize())
                        .registerTypeAdapter(Conversations.class, new ConversationsDeserialize())
                        .registerTypeAdapter(Friends.class, new FriendListDeserialize())
                        .registerTypeAdapter(Messages.class, new MessageListDeserialize())
                        .disableHtmlEscaping()
                        .serializeNulls()
                        .create();

        // Gson handles both request bodies and responses. disableHtmlEscaping keeps characters
        // such as < and & literal in outgoing JSON, and serializeNulls writes null fields instead
        // of omitting them in model bodies such as Like. The RxJava adapter is what lets
        // getMomentsRx return an Observable.
        Retrofit mRetrofit = new Retrofit.Builder()
                .baseUrl( APIURL )
                .addConverterFactory(GsonConverterFactory.create(mGson))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();

        // create returns a generated proxy, made once here, so getApiService always returns that
        // same object for this instance.
        this.apiService = mRetrofit.create(EvrevioApiCalls.class);
    }

    public EvrevioApiCalls getApiService() {
        return apiService;
    }


}
