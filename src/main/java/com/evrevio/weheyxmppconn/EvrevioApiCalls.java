/*
 * Declares the backend REST endpoints as a Retrofit interface, which RetrofitAdapter turns into a
 * working client whose Gson converter applies custom deserializers to the listed model types.
 * Methods returning Call run only when the caller invokes execute() or enqueue(), while
 * getMomentsRx returns an Observable through the RxJava call adapter and performs the request on
 * subscription. Because every path starts with a slash, Retrofit resolves it against the host root
 * of the base URL. JSON bodies come from caller-built JsonObject or model instances, and uploads
 * use multipart parts.
 */
package com.evrevio.weheyxmppconn;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evrevio.model.Blocks;
import com.evrevio.model.Channels;
import com.evrevio.model.Friends;
import com.evrevio.model.Like;
import com.evrevio.model.Moments;
import com.evrevio.model.UserData;
import com.evrevio.model.Users;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

import rx.Observable;

public interface EvrevioApiCalls {
    /**
     * Same endpoint and query as getMoments but as an Observable; each QueryMap entry becomes a
     * query parameter, and Retrofit throws if a key or value is null.
     */
    @Headers({
            "Accept: application/json",
            "Content-Type: application/json"
    })
    @GET("/evrevioApp/public/moments")
    Observable<Moments> getMomentsRx(@QueryMap Map<String, String> options);

    @Headers({
            "Accept: application/json",
            "Content-Type: application/json"
    })
    @GET("/evrevioApp/public/moments")
    Call<Moments> getMoments(@QueryMap Map<String, String> options);

    /**
     * Path values are URL-encoded and substituted into the template, so id "12", lat "40.1", lng
     * "-3.7" and own id "5" request /users/12/40.1/-3.7/5.
     */
    @Headers({
            "Accept: application/json",
            "Content-Type: application/json"
    })
    @GET("/evrevioApp/public/users/{id}/{lat}/{lng}/{ownid}")
    Call<Users.User> getUser(@Path("id") String userID, @Path("lat") String userLat, @Path("lng") String userLng, @Path("ownid") String ownID);

    /**
     * Uses the same four-segment URL shape as getUser, so for identical arguments the two methods
     * send identical requests.
     */
    @Headers({
            "Accept: application/json",
            "Content-Type: application/json"
    })
    @GET("/evrevioApp/public/users/{id}/{lat}/{lng}/{userJid}")
    Call<Users.User> getUserByJid(@Path("id") String userID, @Path("lat") String userLat, @Path("lng") String userLng, @Path("userJid") String otherJid);

    @Headers({
            "Accept: application/json",
            "Content-Type: application/json"
    })
    @GET("/evrevioApp/public/users")
    Call<Users> getUsers(@QueryMap Map<String, String> options);

    // Likes
    @Headers({
            "Accept: application/json",
            "Content-Type: application/json"
    })
    @POST("/evrevioApp/public/likes")
    Call<Void> likeMoment(@Body Like like);

    @HTTP(method = "DELETE", path = "/evrevioApp/public/likes", hasBody = true)
    @Headers({
            "Accept: application/json",
            "Content-Type: application/json"
    })
    Call<Void> unlikeMoment(@Body Like like);

    /**
     * The unnamed content part must be a MultipartBody.Part that already carries its own form name
     * and file data, while each named RequestBody becomes a form field; no Content-Type header is
     * fixed here, so the multipart boundary set by OkHttp stays intact.
     */
    @Multipart
    @Headers( "Accept: application/json" )
    @POST("/evrevioApp/public/moments")
    Call<JsonObject> createMoment(@Part MultipartBody.Part content,
                           @Part( "caption" ) RequestBody caption,
                           @Part( "user_id" ) RequestBody user_id,
                           @Part( "moment_lat" ) RequestBody moment_lat,
                           @Part( "moment_lon" ) RequestBody moment_lon,
                           @Part( "privacy" ) RequestBody privacy,
                           @Part( "time" ) RequestBody time,
                           @Part( "type" ) RequestBody type,
                           @Part( "rect" ) RequestBody rect);

    /**
     * Deletes by id in the path with no body; the reply is taken as a raw JsonElement, which
     * accepts any JSON shape.
     */
    @HTTP(method = "DELETE", path = "/evrevioApp/public/moments/{id}", hasBody = false)
    @Headers({
            "Accept: application/json",
            "Content-Type: application/json"
    })
    Call<JsonElement> deleteMoment( @Path( "id" ) String moment_id );

    /**
     * regUserEmail, loginUserEmail and createUser all POST to the same users path; only the JSON
     * body the caller builds and the declared response type set them apart.
     */
    @Headers({
            "Accept: application/json",
            "Content-Type: application/json"
    })
    @POST( "/evrevioApp/public/users" )
    Call<JsonObject> regUserEmail( @Body JsonObject body );

    @Headers({
            "Accept: application/json",
            "Content-Type: application/json"
    })
    @POST( "/evrevioApp/public/users" )
    Call<JsonObject> loginUserEmail( @Body JsonObject body );

    @Headers({
            "Accept: application/json",
            "Content-Type: application/json"
    })
    @POST( "/evrevioApp/public/users" )
    Call<UserData> createUser(@Body JsonObject body);

    @Headers({
            "Accept: application/json",
            "Content-Type: application/json"
    })
    @PUT("/evrevioApp/public/users/{id}")
    Call<JsonObject> updateUser( @Path( "id" ) String user_id, @Body JsonObject body);

    @Headers({
            "Accept: application/json",
            "Content-Type: application/json"
    })
    @POST( "/evrevioApp/public/friends" )
    Call<JsonObject> sendHey(@Body JsonObject body);

    // Users apis
    @GET("/evrevioApp/public/users/{id}/{lat}/{lng}")
    @Headers({
            "Accept: application/json",
            "Content-Type: application/json"
            })
    Call<UserData> getUserData( @Path( "id" ) String userID,
                                @Path( "lat" ) String userLat,
                                @Path("lng") String userLng );

    /**
     * Same bodiless DELETE pattern as deleteMoment, keyed by user id.
     */
    @HTTP(method = "DELETE", path = "/evrevioApp/public/users/{id}", hasBody = false)
    @Headers({
            "Accept: application/json",
            "Content-Type: application/json"
    })
    Call<JsonElement> unregisterUser( @Path( "id" ) String user_id );


    // Channels
    @GET("/evrevioApp/public/channels")
    @Headers({
            "Accept: application/json",
            "Content-Type: application/json"
    })
    Call<Channels> getChannels(@QueryMap Map<String, String> options);

    /**
     * Same multipart layout as createMoment: one self-named file part plus named text fields for
     * name, language, coordinates and description.
     */
    @Multipart
    @Headers( "Accept: application/json" )
    @POST("/evrevioApp/public/channels")
    Call<String> createChannel(@Part MultipartBody.Part content,
                                            @Part( "name" ) RequestBody name,
                                            @Part( "lang" ) RequestBody lang,
                                            @Part( "lat" ) RequestBody lat,
                                            @Part( "lon" ) RequestBody lon,
                                            @Part( "desc" ) RequestBody desc );

    // Images

    @Multipart
    @Headers( "Accept: application/json" )
    @POST("/evrevioApp/public/images")
    Call<JsonObject> uploadMsgImg( @Part MultipartBody.Part content,
                                   @Part( "type" ) RequestBody type);

    /**
     * Shares the images endpoint with uploadMsgImg; the fields sent (type versus position and
     * user_id) are what distinguish the two uploads.
     */
    @Multipart
    @Headers( "Accept: application/json" )
    @POST("/evrevioApp/public/images")
    Call<JsonObject> uploadUserImg( @Part MultipartBody.Part content,
                                    @Part( "position" ) RequestBody position,
                                    @Part( "user_id" ) RequestBody userId );


    // Blocks
    @Headers({
            "Accept: application/json",
            "Content-Type: application/json"
    })
    @GET("/evrevioApp/public/bloqueos")
    Call<Blocks> getBlocks(@QueryMap Map<String, String> options);

    /**
     * POST adds a block here and the bodied DELETE below removes one, both on the same path.
     */
    @Headers({
            "Accept: application/json",
            "Content-Type: application/json"
    })
    @POST( "/evrevioApp/public/bloqueos" )
    Call<JsonObject> blockUserMoments(@Body JsonObject body);

    @HTTP(method = "DELETE", path = "/evrevioApp/public/bloqueos", hasBody = true)
    @Headers({
            "Accept: application/json",
            "Content-Type: application/json"
    })
    Call<JsonObject> unblockUserMoments(@Body JsonObject body);

    // Friendships
    @Headers({
            "Accept: application/json",
            "Content-Type: application/json"
    })
    @GET("/evrevioApp/public/friends")
    Call<Friends> getFriends(@QueryMap Map<String, String> options);

    /**
     * Bodied DELETE again, so the friendship to remove is identified by fields in the JSON body
     * rather than the path.
     */
    @HTTP(method = "DELETE", path = "/evrevioApp/public/friends", hasBody = true)
    @Headers({
            "Accept: application/json",
            "Content-Type: application/json"
    })
    Call<JsonElement> deleteFriend(@Body JsonObject body);

}
