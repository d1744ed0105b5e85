// Stand-in for Google Play services' GoogleSignInApi: no Google sign-in service can be had. The
// account that signs in is set with setAccount (by the start command or a test); the sign-in intent
// carries it, and the activity result that hands that intent back signs it in. Silent sign-in
// answers "not signed in" until a sign-in has succeeded.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;

public class GoogleSignInApi {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    private static final String EXTRA_ID = "id";
    private static final String EXTRA_NAME = "display_name";
    private static final String EXTRA_PHOTO = "photo_url";

    private static GoogleSignInAccount configured;
    private static GoogleSignInAccount signedIn;

    /** The account that the next sign-in yields (null: the user cancels); no one is signed in yet. */
    public static void setAccount(GoogleSignInAccount account) {
        configured = account;
        signedIn = null;
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        Intent intent = new Intent(ACTION_SIGN_IN);
        if (configured != null) {
            intent.putExtra(EXTRA_ID, configured.getId());
            intent.putExtra(EXTRA_NAME, configured.getDisplayName());
            if (configured.getPhotoUrl() != null) {
                intent.putExtra(EXTRA_PHOTO, configured.getPhotoUrl().toString());
            }
        }
        return intent;
    }

    /** A result without an account (cancelled, or no data) is a failed sign-in. */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_ID) == null) {
            return new GoogleSignInResult(null);
        }
        String photo = data.getStringExtra(EXTRA_PHOTO);
        signedIn = new GoogleSignInAccount(data.getStringExtra(EXTRA_ID),
                data.getStringExtra(EXTRA_NAME), photo == null ? null : Uri.parse(photo));
        return new GoogleSignInResult(signedIn);
    }

    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        return new OptionalPendingResult<>(new GoogleSignInResult(signedIn));
    }
}
