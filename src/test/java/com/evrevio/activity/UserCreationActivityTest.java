/*
 * Robolectric tests of UserCreationActivity, reached from GetAccessActivity's button in setUp,
 * covering email registration, verification and recovery against the server through Accounts and
 * Rest, plus Facebook and Google sign-up. The tests set the social accounts through LoginManager
 * and GoogleSignInApi, and tearDown clears them, so a test without an account gets a cancelled
 * sign-in. The helpers find each tab's view by its fragment class, fill its fields and read their
 * errors, and check the app's two-line dialog. For social photos, a local web server serves the
 * image and a broadcast receiver checks that the file was stored.
 */
package com.evrevio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evrevio.Accounts;
import com.evrevio.AppHost;
import com.evrevio.AppTest;
import com.evrevio.R;
import com.evrevio.Rest;
import com.evrevio.fragments.LoginFragment;
import com.evrevio.fragments.RegisterFragment;
import com.evrevio.managers.EvrevioUtils;
import com.evrevio.managers.UserDataManager;
import com.evrevio.model.EvrevioConstants;
import com.evrevio.model.UserData;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Base64;

/** Sign-up and sign-in on UserCreationActivity's Login and Register tabs, by email, Facebook and Google. */
public class UserCreationActivityTest extends AppTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set in setUp for each test to the activity that GetAccessActivity's button opened.
     */
    private UserCreationActivity act;

    @Before
    public void setUp() {
        GetAccessActivity access = Robolectric.buildActivity(GetAccessActivity.class).setup().get();
        access.findViewById(R.id.get_access_button).performClick();
        // openNextActivity turns the activity started by the click into a running
        // UserCreationActivity.
        act = (UserCreationActivity) AppHost.openNextActivity();
    }

    @After
    public void tearDown() {
        // Both static accounts go back to null so the next test starts from the cancelled case.
        LoginManager.setAccount(null);
        GoogleSignInApi.setAccount(null);
    }

    @Test
    public void registerShowsVerificationDialogAfterAShortPasswordError() throws Exception {
        String email = Accounts.newEmail();
        ((TabLayout) act.findViewById(R.id.tabs)).getTabAt(1).select();
        View reg = tab(RegisterFragment.class);
        // A three-character password with a matching repeat is refused on the client, and the
        // error is shown on the password wrapper.
        fill(reg, email, "abc", "abc");
        reg.findViewById(R.id.email_reg_button).performClick();
        assertEquals(act.getString(R.string.pass_too_short), error(reg, R.id.edit_login_pass_wrapper));
        // Passes when no dialog was ever shown or the latest one is already dismissed.
        assertTrue("no progress dialog over the error", ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());

        fill(reg, email, Accounts.PASS, Accounts.PASS);
        reg.findViewById(R.id.email_reg_button).performClick();
        AppHost.runServices();
        assertDialog(R.string.one_more_step, email);

        // Registering the verified address again goes back to the Login tab with it filled in.
        assertEquals(200, Accounts.openLoggedLink("verification", email));
        reg.findViewById(R.id.email_reg_button).performClick();
        AppHost.runServices();
        assertEquals(0, ((TabLayout) act.findViewById(R.id.tabs)).getSelectedTabPosition());
        assertEquals(email, ((TextView) tab(LoginFragment.class).findViewById(R.id.edit_login_email)).getText().toString());
    }

    @Test
    public void loginStoresTheAccountAndOpensEditProfileAfterAWrongPasswordToast() throws Exception {
        String email = verifiedEmail();
        View login = tab(LoginFragment.class);
        // A null repeat makes fill skip the repeat field, as every Login call does.
        fill(login, email, "wrong1", null);
        login.findViewById(R.id.email_login_button).performClick();
        AppHost.runServices();
        assertTrue(ShadowToast.showedToast(act.getString(R.string.wrong_user_pass)));
        // A wrong password shows only a toast and starts no activity.
        assertEquals("[]", SplashActivityTest.startedActivities());

        fill(login, email, Accounts.PASS, null);
        login.findViewById(R.id.email_login_button).performClick();
        AppHost.runServices();
        UserData stored = UserDataManager.getInstance().getUserDataFromFile(app);
        // After the login, the stored user data holds a chat id on the app's server domain and a
        // non-empty password.
        assertTrue(stored.user_jid.endsWith("@evrevio.co"));
        assertTrue(stored.user_pass.length() > 0);
        // The order matches the one SplashActivityTest expects for an incomplete profile: two
        // Search screens, then Profile, then Edit Profile.
        assertEquals("[SearchActivity, SearchActivity, ProfileActivity, EditProfileActivity]", SplashActivityTest.startedActivities());
        assertTrue(act.isFinishing());
    }

    @Test
    public void recoverPasswordSendsTheMailAfterAnEmptyEmailError() throws Exception {
        String email = verifiedEmail();
        View login = tab(LoginFragment.class);
        login.findViewById(R.id.forgot_password).performClick();
        // The empty string is contained in any message, so this checks only the title and that the
        // dialog is showing.
        assertDialog(R.string.pass_recovery_dialog_title, "");
        ShadowDialog.getLatestDialog().findViewById(R.id.item_settings_save_text).performClick();
        // Confirming with no email sets the email error instead of sending a request.
        assertEquals(act.getString(R.string.err_msg_email), error(login, R.id.edit_login_email_wrapper));

        // An empty password is enough here, because recovery needs only the email.
        fill(login, email, "", null);
        login.findViewById(R.id.forgot_password).performClick();
        assertDialog(R.string.pass_recovery_dialog_title, email);
        ShadowDialog.getLatestDialog().findViewById(R.id.item_settings_save_text).performClick();
        AppHost.runServices();
        assertDialog(R.string.one_more_step, email);
        assertEquals(200, Accounts.openLoggedLink("password recovery", email));
    }

    @Test
    public void resendVerificationMailFromTheLoginOfAnUnverifiedEmail() throws Exception {
        String email = Accounts.newEmail();
        Accounts.emailAction(email, "reg_user_email", Accounts.PASS);
        View login = tab(LoginFragment.class);
        fill(login, email, Accounts.PASS, null);
        login.findViewById(R.id.email_login_button).performClick();
        AppHost.runServices();
        assertDialog(R.string.lo_sentimos, act.getString(R.string.registered_email_not_verified_txt));
        ShadowDialog.getLatestDialog().findViewById(R.id.item_settings_save_text).performClick();
        AppHost.runServices();
        assertDialog(R.string.one_more_step, email);

        // Asking again once the address is verified: the dialog says so and offers only "accept".
        ShadowDialog.getLatestDialog().findViewById(R.id.item_settings_save_cancel_text).performClick();
        login.findViewById(R.id.email_login_button).performClick();
        AppHost.runServices();
        // The address is verified between the dialog appearing and its confirmation, so the resend
        // request finds it already verified.
        assertEquals(200, Accounts.openLoggedLink("verification", email));
        ShadowDialog.getLatestDialog().findViewById(R.id.item_settings_save_text).performClick();
        AppHost.runServices();
        assertDialog(R.string.lo_sentimos, act.getString(R.string.email_already_registered));
        // In this dialog the cancel option is hidden, which leaves only accept.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.item_settings_save_cancel_text).getVisibility());
    }

    @Test
    public void facebookSignUpFillsEditProfileWhichSavesAnEdit() throws Exception {
        HttpServer photos = photoServer();
        // The address carries a "?s=" query. whenPhotoReady names the stored file by the hash of
        // this whole string.
        String photo = "http://127.0.0.1:" + photos.getAddress().getPort() + "/me.png?s=";
        try {
            // A cancelled Facebook login leaves the user on the tabs.
            tab(LoginFragment.class).findViewById(R.id.login_button).performClick();
            // Idling runs the click's posted work. With no account set, the login is cancelled and
            // nothing starts.
            AppHost.idle();
            assertEquals("[]", SplashActivityTest.startedActivities());

            // The birthday is given month first (01/31/1990), and the next checks expect day first
            // (31/01/1990). The gender "female" becomes auxSex 1.
            LoginManager.setAccount(new JSONObject().put("id", "fb" + System.nanoTime()).put("name", "Ana Fb")
                    .put("birthday", "01/31/1990").put("gender", "female")
                    .put("albums", new JSONObject("{\"data\":[{\"name\":\"Profile Pictures\",\"photos\":{\"data\":[{\"source\":\"" + photo + "\"}]}}]}")));
            tab(LoginFragment.class).findViewById(R.id.login_button).performClick();
            EditProfileActivity edit = openEditProfile();
            // The receiver is registered before the services run, because the images_ready
            // broadcast is sent while they run.
            boolean[] photoReady = whenPhotoReady(photo);
            AppHost.runServices();
            assertEquals("Ana Fb", edit.mNameText.getText().toString());
            assertEquals("31/01/1990", edit.mAgeText.getText().toString());
            assertEquals(1, edit.auxSex);
            assertTrue("images_ready arrives once the photo is downloaded", photoReady[0]);

            // Leaving without languages is refused; with one chosen, the save dialog sends the edit.
            edit.onBackPressed();
            assertTrue(ShadowToast.showedToast(edit.getString(R.string.choose_languages)));
            edit.mIdiomsText.performClick();
            Dialog langs = ShadowDialog.getLatestDialog();
            RecyclerView list = (RecyclerView) langs.findViewById(R.id.langs_recyclerview);
            // The first language row is picked. Its text is read back from the field so the check
            // does not depend on the list's order.
            EditProfileActivityTest.row(list, 0).performClick();
            langs.findViewById(R.id.aceptarLanguages).performClick();
            String chosen = edit.mIdiomsText.getText().toString();
            edit.onBackPressed();
            // The second Back, now with a language chosen, shows the save dialog, and confirming
            // it sends the edit to the server.
            ShadowDialog.getLatestDialog().findViewById(R.id.item_settings_save_text).performClick();
            AppHost.runServices();
            String id = UserDataManager.getInstance().getUserDataFromFile(app).id_user;
            JsonObject onServer = Rest.user(id);
            assertEquals(chosen, onServer.get("user_languages").getAsString());
            assertEquals("Ana Fb", onServer.get("user_name").getAsString());
        } finally {
            photos.stop(0);
        }
    }

    @Test
    public void googleSignUpOpensEditProfileWithTheAccountName() throws Exception {
        // A cancelled Google sign-in leaves the user on the tabs.
        googleSignIn(false);
        assertEquals("[]", SplashActivityTest.startedActivities());

        HttpServer photos = photoServer();
        String photo = "http://127.0.0.1:" + photos.getAddress().getPort() + "/bea.png";
        try {
            // The account's photo Uri points at the local server. The test then checks for a file
            // named after that address.
            GoogleSignInApi.setAccount(new GoogleSignInAccount("g" + System.nanoTime(), "Bea Google", Uri.parse(photo)));
            googleSignIn(true);
            EditProfileActivity edit = openEditProfile();
            boolean[] photoReady = whenPhotoReady(photo);
            AppHost.runServices();
            assertEquals("Bea Google", edit.mNameText.getText().toString());
            assertNotNull(UserDataManager.getInstance().getUserDataFromFile(app).user_jid);
            assertTrue("the account's photo is downloaded from its whole address", photoReady[0]);
        } finally {
            photos.stop(0);
        }
    }

    @Test
    public void passwordAndEmailRules() {
        // Each case is the password, the repeat, and the code validatePassword returns. For
        // example, "abcdef" against "abcdeg" gives 2, and a five-character password gives 4 even
        // when it matches. A null repeat is treated like the Login form and gives 3.
        String[][] cases = {{"", "x", "0"}, {"abcde", "abcde", "4"}, {"abcdef", "", "1"}, {"abcdef", "abcdeg", "2"},
                {"abcdef", "abcdef", "3"}, {"abcdef", null, "3"}};
        for (String[] c : cases) {
            act.pass = c[0];
            // The message "password/repeat" names the failing case.
            assertEquals(c[0] + "/" + c[1], Integer.parseInt(c[2]), act.validatePassword(c[1]));
        }
        act.email = "ana@example.org";
        assertTrue(act.validateEmail());
        act.email = "ana@";
        // An address with nothing after the "@" fails, and isValidEmail returns false for null.
        assertTrue(!act.validateEmail());
        assertTrue(!act.isValidEmail(null));
    }

    /** A web server that answers every address with a small PNG. */
    private static HttpServer photoServer() throws Exception {
        // Port 0 lets the system choose a free port, which callers read back from getAddress.
        HttpServer photos = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR4nGM4YGCAFTEMLQkARmxIAeJ265UAAAAASUVORK5CYII=");
        // The "/" context catches every path, so the photo address can have any path and query.
        // The known length is sent as a fixed Content-Length before the body.
        photos.createContext("/", ex -> {
            ex.sendResponseHeaders(200, png.length);
            ex.getResponseBody().write(png);
            ex.close();
        });
        // Started before it is returned. Each caller stops it in a finally block.
        photos.start();
        return photos;
    }

    /** Set by the next images_ready broadcast: whether the photo at this address is downloaded. */
    private boolean[] whenPhotoReady(String photo) {
        // A one-element array lets the anonymous receiver write a result the test can read after
        // the services run.
        final boolean[] photoReady = {false};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The photo counts as ready only when a file named by the decimal hashCode of the
                // full address exists in the app's base directory.
                photoReady[0] = new File(EvrevioUtils.getInstance().getFileBaseDirPath(app), String.valueOf(photo.hashCode())).exists();
            }
        }, new IntentFilter(EvrevioConstants.IMAGES_READY));
        return photoReady;
    }

    /** The sign-in button, and Google's sign-in screen handing back its account or cancelled. */
    private void googleSignIn(boolean ok) {
        tab(LoginFragment.class).findViewById(R.id.sign_in_button).performClick();
        // The sign-in activity is started for result. Its intent is taken so it can be handed
        // back.
        Intent signIn = shadowOf(act).getNextStartedActivityForResult().intent;
        // The same start is also recorded on the application. Taking it off keeps
        // SplashActivityTest.startedActivities limited to the app's own screens.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // On success the sign-in intent itself comes back as the result data. On cancel the data
        // is null.
        shadowOf(act).receiveResult(signIn, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, ok ? signIn : null);
    }

    /** The screen the social sign-up opens: Edit Profile, on top of Search. */
    private EditProfileActivity openEditProfile() {
        // Idling runs the sign-in's posted work, after which the creation screen has to be
        // finishing.
        AppHost.idle();
        assertTrue(act.isFinishing());
        return (EditProfileActivity) AppHost.openNextActivity();
    }

    private String verifiedEmail() throws Exception {
        String email = Accounts.newEmail();
        Accounts.emailAction(email, "reg_user_email", Accounts.PASS);
        // The account is registered and verified, so login succeeds on the first correct password.
        assertEquals(200, Accounts.openLoggedLink("verification", email));
        return email;
    }

    private View tab(Class<?> fragment) {
        // Returns the root view of the first attached fragment of that class, and fails the test
        // with an AssertionError when none is attached.
        for (android.support.v4.app.Fragment f : act.getSupportFragmentManager().getFragments())
            if (fragment.isInstance(f)) return f.getView();
        throw new AssertionError("no " + fragment.getSimpleName());
    }

    private static void fill(View tab, String email, String pass, String repeat) {
        ((TextView) tab.findViewById(R.id.edit_login_email)).setText(email);
        ((TextView) tab.findViewById(R.id.edit_login_pass)).setText(pass);
        // Login calls pass null because only the Register form fills the repeat field.
        if (repeat != null) ((TextView) tab.findViewById(R.id.edit_login_pass_repeat)).setText(repeat);
    }

    private static String error(View tab, int wrapper) {
        CharSequence error = ((TextInputLayout) tab.findViewById(wrapper)).getError();
        // Returns null when the wrapper shows no error, so it can be compared with assertEquals.
        return error == null ? null : error.toString();
    }

    /** The latest dialog is the app's item_settings_save_dialog with this title and a message holding the text. */
    private void assertDialog(int title, String inMessage) {
        Dialog d = ShadowDialog.getLatestDialog();
        // The dialog has to be showing and not just created. The message check uses contains, so
        // an empty string passes on any message.
        assertTrue(d.isShowing());
        assertEquals(act.getString(title), ((TextView) d.findViewById(R.id.item_settings_save_text_view1)).getText().toString());
        String message = ((TextView) d.findViewById(R.id.item_settings_save_text_view2)).getText().toString();
        assertTrue(message, message.contains(inMessage));
    }
}
