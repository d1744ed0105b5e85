/*
 * Hosts the Login and Register tabs and carries a user through sign-in or sign-up by email,
 * Facebook or Google, then on to profile editing. Email actions go through sendDataToServer, which
 * starts RegistrationIntentService. The service's answers come back as local broadcasts, which the
 * receiver built in onCreate turns into toasts, tab switches, dialogs or a jump to
 * EditProfileActivity. Social sign-ins fill the shared UserData from the provider's profile and
 * call accessService, which starts the service and opens the profile screen at once. The public
 * email and pass fields are not assigned in this class, and the receiver only listens between
 * onResume and onPause.
 */
package com.evrevio.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.evrevio.R;
import com.evrevio.adapters.TabsAdapter;
import com.evrevio.fragments.LoginFragment;
import com.evrevio.fragments.RegisterFragment;
import com.evrevio.managers.UserDataManager;
import com.evrevio.model.UserData;
import com.evrevio.services.gcm.RegistrationIntentService;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * En esta clase se gestiona la actividad de usuario con las opciones sociales y por email.
 * Se verifica que el login/registro del usuario sea correcto a travez de un servicio, una vez correcto se pasa a la
 * actividad de completar proflle
 */
public class UserCreationActivity extends AppCompatActivity implements
        ViewPager.OnPageChangeListener, View.OnClickListener,
        FacebookCallback<LoginResult>, GoogleApiClient.OnConnectionFailedListener {
    //atributos de configurion G+
    private static final String TAG = "UserCreationActivity";
    /**
     * Request code for the Google sign-in intent. onActivityResult uses it to pick out the Google
     * result and hands every other result to the Facebook callback manager.
     */
    private static final int RC_SIGN_IN = 1;
    /**
     * Bundle keys under which the two resolving flags survive activity recreation.
     * onSaveInstanceState writes them and onCreate reads them back.
     */
    private static final String KEY_IS_RESOLVING = "is_resolving";
    private static final String KEY_SHOULD_RESOLVE = "should_resolve";

    /**
     * Receives Facebook login results, but only because onActivityResult forwards every non-Google
     * result to it.
     */
    private CallbackManager callbackManager;
    /**
     * Created lazily by showProgressDialog and set back to null by hideProgressDialog, so a show
     * after a hide always builds a new dialog.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Holds the dialog last built by showResendActivationMailDialog. onClick cancels it when
     * either dialog button is pressed, so those clicks rely on this having been set first.
     */
    private AlertDialog updateDialog;
    /**
     * Holds the Login fragment at index 0 and the Register fragment at index 1. onClick,
     * onPageSelected and the receiver cast getItem results on that fixed layout.
     */
    private TabsAdapter tabAdpater;
    /**
     * Built in onCreate but registered only in onResume and unregistered in onPause, so service
     * replies reach it only while the activity is in the foreground.
     */
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * Managed by the activity's lifecycle through enableAutoManage. It is used for the silent
     * Google sign-in in onStart and for the interactive sign-in intent.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Both flags are restored from the saved-state bundle in onCreate and written back in
     * onSaveInstanceState.
     */
    private boolean mIsResolving = false;
    private boolean mShouldResolve = false;
    /**
     * atributo que mantiene el email del usuario para el registro/login
     */
    public String email;
    /**
     * atributo que mantiene el password del usuario para el registro/login
     */
    public String pass;

    /**
     * Sets up the toolbar, the Google client, the Facebook callback, the tabs and the broadcast
     * receiver. The receiver is only created here; registering it is left to onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_creation2);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // The close icon replaces the usual up arrow, and onOptionsItemSelected finishes the
        // activity when it is tapped.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close);
        }

        // savedInstanceState is null on first launch, in which case both flags keep their false
        // defaults.
        if (savedInstanceState != null) {
            mIsResolving = savedInstanceState.getBoolean(KEY_IS_RESOLVING);
            mShouldResolve = savedInstanceState
                    .getBoolean(KEY_SHOULD_RESOLVE);
        }

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();

        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this /* FragmentActivity */, this /* OnConnectionFailedListener */)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso).build();

        // Configurar Facebook callback
        callbackManager = CallbackManager.Factory.create();
        // Once the callback manager receives results from onActivityResult, Facebook outcomes
        // arrive in this activity's onSuccess, onCancel and onError.
        LoginManager.getInstance().registerCallback(callbackManager, this);

        // Inicilización de pager con dos posibles opciones
        final ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        // With only two pages, a limit of 2 keeps both tab fragments attached while the user
        // switches tabs. That way later setEmailText and focus-listener calls reach fragments that
        // are still in place.
        viewPager.setOffscreenPageLimit(2);

        // requestAdpater fixes the tab order: Login at 0, Register at 1.
        tabAdpater = requestAdpater();
        viewPager.setAdapter(tabAdpater);
        viewPager.addOnPageChangeListener(this);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        viewPager.setOffscreenPageLimit(2);
        // The title comes from the first tab's page title, which is the name passed to
        // addFragment.
        setTitle(viewPager.getAdapter().getPageTitle(0));
        viewPager.setCurrentItem(0);

        // Dispatches first on the broadcast action, then on the integer result extra, which reads
        // as -1 when absent. Each action has its own numbering, so the same number leads to
        // different branches under different actions.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any reply ends the wait, so the progress dialog shown before the service started
                // is dismissed before anything else.
                hideProgressDialog();
                if ("login_user_email".equals(intent
                        .getAction())) {
                    // A broadcast without extras does nothing beyond hiding the progress dialog.
                    if (intent.getExtras() != null) {
                        // Access granted wins over any result code: the user goes straight to
                        // EditProfileActivity and this activity finishes.
                        if (intent.getExtras().containsKey("access")
                                && intent.getExtras().getBoolean("access",
                                false)) {
                            goToEditProfile();
                        } else {


                            // Result 0 toasts wrong_user_pass and result 1 offers to resend the
                            // verification email. For these and any other code, the message extra
                            // is also toasted after the switch.
                            int result = intent.getExtras().getInt(
                                    "result", -1);
                            switch (result) {
                                case 0:
                                    Toast.makeText(context, R.string.wrong_user_pass, Toast.LENGTH_LONG).show();
                                    break;
                                case 1:
                                    String[] sAux1 = new String[]{
                                            getString(R.string.lo_sentimos),
                                            getString(R.string.registered_email_not_verified_txt),
                                            getString(R.string.resend), getString(R.string.cancelar)};
                                    showResendActivationMailDialog(sAux1, "resend");
                                    break;
                                default:
                                    break;
                            }

                            // Runs after the switch for every reply that did not grant access, so
                            // result 0 shows two toasts in a row. A missing message shows an empty
                            // toast.
                            Toast.makeText(
                                    context,
                                    intent.getExtras().getString(
                                            "message", ""),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else if ("reg_user_email"
                        .equals(intent.getAction())) {
                    if (intent.getExtras() != null) {
                        int result = intent.getExtras().getInt(
                                "result", -1);
                        // Result 1 returns to the Login tab with the email prefilled and toasts
                        // the message. Result 2 offers a resend. Result 0 shows the
                        // verification-sent dialog. Any other value only toasts.
                        switch (result) {
                            case 1:
                                viewPager.setCurrentItem(0);
                                // The instanceof check turns this into a no-op if index 0 does not
                                // hold a LoginFragment.
                                Fragment frag = tabAdpater.getItem(0);
                                if (frag != null && frag instanceof LoginFragment) {
                                    ((LoginFragment) frag)
                                            .setEmailText(email);
                                }
                                Toast.makeText(
                                        context,
                                        intent.getExtras().getString(
                                                "message", ""),
                                        Toast.LENGTH_LONG).show();
                                break;
                            case 2:
                                String[] sAux1 = new String[]{
                                        getString(R.string.lo_sentimos),
                                        getString(R.string.registered_email_not_verified_txt),
                                        getString(R.string.resend), getString(R.string.cancelar)};
                                showResendActivationMailDialog(sAux1, "resend");
                                break;
                            case 0:
                                // The current email is formatted into
                                // verification_mail_sended_txt. The gotomail tag makes the dialog
                                // button open a mail app chooser in onClick.
                                String[] sAux = new String[]{
                                        getString(R.string.one_more_step),
                                        String.format(
                                                getString(R.string.verification_mail_sended_txt),
                                                email),
                                        getString(R.string.open_email),
                                        getString(R.string.cancelar)};
                                showResendActivationMailDialog(sAux, "gotomail");
                                break;

                            default:
                                Toast.makeText(
                                        context,
                                        intent.getExtras().getString(
                                                "message", ""),
                                        Toast.LENGTH_LONG).show();
                                break;
                        }

                    }

                } else if ("recover_pass"
                        .equals(intent.getAction())) {
                    if (intent.getExtras() != null) {
                        int result = intent.getExtras().getInt(
                                "result", -1);
                        // -2 offers a resend, -1 switches to the Register tab with the email
                        // prefilled, and 0 shows the verification-sent dialog. Because a missing
                        // result reads as -1, a reply without one also lands on the Register tab
                        // rather than in default.
                        switch (result) {
                            case -2:
                                String[] sAux0 = new String[]{
                                        getString(R.string.lo_sentimos),
                                        getString(R.string.registered_email_not_verified_txt),
                                        getString(R.string.resend), getString(R.string.cancelar)};
                                showResendActivationMailDialog(sAux0, "resend");
                                break;
                            case -1:
                                viewPager.setCurrentItem(1);
                                Fragment frag = tabAdpater.getItem(1);
                                if (frag != null && frag instanceof RegisterFragment) {
                                    ((RegisterFragment) frag)
                                            .setEmailText(email);
                                }
                                Toast.makeText(
                                        context,
                                        intent.getExtras().getString(
                                                "message", ""),
                                        Toast.LENGTH_LONG).show();
                                break;
                            case 0:
                                String[] sAux = new String[]{
                                        getString(R.string.one_more_step),
                                        String.format(
                                                getString(R.string.verification_mail_sended_txt),
                                                email),
                                        getString(R.string.open_email),
                                        getString(R.string.cancelar)};
                                showResendActivationMailDialog(sAux, "gotomail");
                                break;

                            default:
                                Toast.makeText(
                                        context,
                                        intent.getExtras().getString(
                                                "message", ""),
                                        Toast.LENGTH_LONG).show();
                                break;
                        }


                    }

                } else if ("resend_ver_email".equals(intent.getAction())) {
                    if (intent.getExtras() != null) {
                        int result = intent.getExtras().getInt(
                                "result", -1);
                        // 0 shows the verification-sent dialog and 1 only toasts. 2 passes a
                        // three-entry array and a null tag, which hides the cancel button and
                        // makes the accept button just close the dialog.
                        switch (result) {
                            case 0:
                                String[] sAux = new String[]{
                                        getString(R.string.one_more_step),
                                        String.format(
                                                getString(R.string.verification_mail_sended_txt),
                                                email),
                                        getString(R.string.open_email),
                                        getString(R.string.cancelar)};
                                showResendActivationMailDialog(sAux, "gotomail");
                                break;
                            case 1:
                                Toast.makeText(context, intent.getExtras().getString(
                                        "message", ""), Toast.LENGTH_LONG).show();
                                break;
                            case 2:
                                String[] sAux1 = new String[]{
                                        getString(R.string.lo_sentimos),
                                        getString(R.string.email_already_registered),
                                        getString(R.string.aceptar)};
                                showResendActivationMailDialog(sAux1, null);
                                break;
                            default:
                                Toast.makeText(
                                        context,
                                        intent.getExtras().getString(
                                                "message", ""),
                                        Toast.LENGTH_LONG).show();
                                break;
                        }
                    }
                }

            }
        };

    }

    /**
     * Builds a stack of SearchActivity, then EditProfileActivity's manifest parents, then
     * EditProfileActivity itself, and starts them together. finish removes this activity so Back
     * cannot return to the sign-in tabs.
     */
    private void goToEditProfile() {
        // Creo la pila de padres para esta actividad (Manifest)
        TaskStackBuilder sBuilder = TaskStackBuilder.create(this);
        // Obtengo el padre
        Intent s = new Intent(this, SearchActivity.class);
        sBuilder.addNextIntent(s);
        sBuilder.addParentStack(EditProfileActivity.class);
        // Mando la actividad para que se cree
        Intent e = new Intent(this, EditProfileActivity.class);
        sBuilder.addNextIntent(e);
        sBuilder.startActivities();
        finish();
    }

    /**
     * dialogData holds the title, message, main button text and, optionally, cancel text. The tag
     * is stored on the main button so onClick knows which action to run; a recover_pass tag makes
     * the message render as HTML.
     */
    private void showResendActivationMailDialog(String[] dialogData,
                                                String tag) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Get the layout inflater
        View v = getLayoutInflater().inflate(
                R.layout.item_settings_save_dialog, null);
        TextView title = (TextView) v
                .findViewById(R.id.item_settings_save_text_view1);
        TextView message = (TextView) v
                .findViewById(R.id.item_settings_save_text_view2);
        TextView notNow = (TextView) v
                .findViewById(R.id.item_settings_save_cancel_text);
        TextView update = (TextView) v
                .findViewById(R.id.item_settings_save_text);
        // dialogData needs at least three entries, since indexes 0 to 2 are read unconditionally.
        title.setText(dialogData[0]);
        if (tag != null
                && tag.equalsIgnoreCase("recover_pass")) {
            message.setText(Html.fromHtml(dialogData[1]));
        } else {
            message.setText(dialogData[1]);
        }

        // The four-entry resend array shows both buttons. The three-entry array used for result 2
        // of resend_ver_email hides the cancel button.
        if (dialogData.length > 3) {
            notNow.setText(dialogData[3]);
            notNow.setOnClickListener(this);
        } else {
            notNow.setVisibility(View.GONE);
        }
        update.setText(dialogData[2]);
        // The view is freshly inflated for each dialog, so with a null tag the button carries no
        // tag and onClick only cancels the dialog.
        if (tag != null) {
            update.setTag(tag);
        }

        // Both buttons route to this activity's onClick, told apart by view id.
        update.setOnClickListener(this);

        builder.setView(v);

        // show both creates and displays the dialog. The reference is kept so onClick can cancel
        // it later.
        updateDialog = builder.show();
    }

    /**
     * Método que retorna el adaptador para los fragmentos de Login y Registro
     *
     * @return adaptador con los fragmentos de Login y Registro
     */
    private TabsAdapter requestAdpater() {

        // These titles become the tab labels, and the first one also becomes the toolbar title in
        // onCreate.
        TabsAdapter mTabSearchAdapter = new TabsAdapter(getSupportFragmentManager());
        mTabSearchAdapter.addFragment(LoginFragment.newInstance(), "Login");
        mTabSearchAdapter.addFragment(RegisterFragment.newInstance(), "Register");
        return mTabSearchAdapter;

    }

    /**
     * Método que lanza el servicio de registro con la acción indicada e inicia la actividad de edición de perfil
     */
    protected void accessService(String action) {
        // Starts the service and opens the profile screen in the same call, without waiting for
        // any reply. Unlike goToEditProfile, it passes show_loading true to EditProfileActivity.
        Intent i = new Intent(this, RegistrationIntentService.class);
        i.setAction(action);
        startService(i);

        // Creo la pila de padres para esta actividad (Manifest)
        TaskStackBuilder sBuilder = TaskStackBuilder.create(this);
        // Obtengo el padre
        Intent s = new Intent(this, SearchActivity.class);
        sBuilder.addNextIntent(s);
        sBuilder.addParentStack(EditProfileActivity.class);
        // Mando la actividad para que se cree
        Intent e = new Intent(this, EditProfileActivity.class);
        e.putExtra("show_loading", true);
        sBuilder.addNextIntent(e);

        sBuilder.startActivities();
        finish();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button, shown as a close icon, finishes the activity. Other items go to the
        // superclass.
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The four actions match the receiver's branches. Registering in onResume pairs with
        // unregistering in onPause.
        IntentFilter filter = new IntentFilter("reg_user_email");
        filter.addAction("login_user_email");
        filter.addAction("resend_ver_email");
        filter.addAction("recover_pass");
        LocalBroadcastManager.getInstance(this).registerReceiver
                (mBroadcastReceiver, filter);

    }

    @Override
    protected void onPause() {

        super.onPause();
        // The dialog is dismissed on pause because the receiver that would dismiss it on a reply
        // stops listening just below.
        hideProgressDialog();
        LocalBroadcastManager.getInstance(this).unregisterReceiver
                (mBroadcastReceiver);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(KEY_IS_RESOLVING, mIsResolving);
        outState.putBoolean(KEY_SHOULD_RESOLVE, mShouldResolve);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult:" + requestCode + ":" + resultCode + ":"
                + data);

        // Only the Google request code is handled here. Every other result, including Facebook's
        // login screen, goes to callbackManager.
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi
                    .getSignInResultFromIntent(data);
            handleSignInResult(result);
        } else {
            // Pass the activity result back to the Facebook SDK
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Called from onStart for the silent sign-in and from onActivityResult for the interactive
     * one. A null or failed result does nothing, leaving the user on the tabs. On success, it
     * copies the display name, Google id and account type into the shared UserData, saves it, and
     * calls accessService with reg_user, which finishes this activity.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        if (result != null) {
            Log.d(TAG, "handleSignInResult:" + result.isSuccess());
            if (result.isSuccess()) {
                // Signed in successfully, show authenticated UI.
                GoogleSignInAccount acct = result.getSignInAccount();
                UserDataManager dataManager = UserDataManager.getInstance();
                UserData data = dataManager.getUserData(UserCreationActivity.this);

                data.user_name = acct.getDisplayName();
                data.social_id = acct.getId();
                data.acc_type = "google";

                if (acct.getPhotoUrl() != null) {
                    data.user_photo1 = acct.getPhotoUrl().toString();
                }
                dataManager.updateUserDataFromProf(data, UserCreationActivity.this);
                accessService("reg_user");
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Every start tries a silent Google sign-in. With valid cached credentials, this completes
        // at once and goes straight to profile editing. Otherwise a progress dialog waits for the
        // asynchronous result.
        OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi
                .silentSignIn(mGoogleApiClient);
        if (opr.isDone()) {
            // If the user's cached credentials are valid, the OptionalPendingResult will be "done"
            // and the GoogleSignInResult will be available instantly.
            Log.d(TAG, "Got cached sign-in");
            GoogleSignInResult result = opr.get();
            handleSignInResult(result);
        } else {

            // If the user has not previously signed in on this device or the sign-in has expired,
            // this asynchronous branch will attempt to sign in the user silently.  Cross-device
            // single sign-on will occur in this branch.
            showProgressDialog();
            opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                @Override
                public void onResult(GoogleSignInResult googleSignInResult) {
                    hideProgressDialog();
                    handleSignInResult(googleSignInResult);
                }
            });
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mGoogleApiClient.isConnected())
            mGoogleApiClient.disconnect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Connection failures are only logged. No retry or user message follows.
        Log.d(TAG, "onConnectionFailed:" + connectionResult);
    }

    /**
     * Reuses an existing dialog and skips show when it is already visible, so repeated calls
     * display a single dialog.
     */
    private void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.cargando_datos));
            mProgressDialog.setIndeterminate(true);
        }

        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    private void hideProgressDialog() {
        // Dropping the reference after dismiss means the next showProgressDialog builds a new
        // dialog.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * One click handler for the fragments' buttons and the custom dialog's buttons, dispatched by
     * view id. Fragment button ids only arrive here if those buttons use this activity as their
     * click listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.email_login_button:
            case R.id.forgot_password:
                LoginFragment loginFrag = (LoginFragment) tabAdpater
                        .getItem(0);
                if (v.getId() == R.id.email_login_button) {
                    loginFrag.sendLoginData();
                } else {
                    // setEmailAct is called before email is formatted into the dialog text. The
                    // recovery request itself is sent only if the user confirms, through the
                    // recover_pass tag.
                    loginFrag.setEmailAct();
                    String[] sAux1 = new String[]{
                            getString(R.string.pass_recovery_dialog_title),
                            String.format(
                                    getString(R.string.pass_recovery_dialog_txt),
                                    email),
                            getString(R.string.send_email),
                            getString(R.string.cancelar)};
                    showResendActivationMailDialog(sAux1,
                            "recover_pass");
                }

                break;
            case R.id.login_button:
                // Facebook login requests only public_profile. The result travels through
                // onActivityResult and callbackManager to onSuccess.
                LoginManager.getInstance().logInWithReadPermissions(this,
                        Arrays.asList("public_profile"));
                break;
            case R.id.sign_in_button:
                onSignInClicked();
                break;
            case R.id.email_reg_button:
                RegisterFragment registerFrag = (RegisterFragment) tabAdpater
                        .getItem(1);
                registerFrag.sendRegisterData();
                break;
            case R.id.item_settings_save_text:
                // Whichever action follows, the dialog is closed first.
                updateDialog.cancel();
                // The tag may be unset when the dialog only has an accept button
                if ("resend".equals(v.getTag())) {

                    // Starts the service with resend_ver_email and waits behind the progress
                    // dialog. Its reply is handled in the resend_ver_email branch of the receiver.
                    showProgressDialog();
                    Intent servInt = new Intent(
                            UserCreationActivity.this,
                            RegistrationIntentService.class);
                    servInt.setAction("resend_ver_email");
                    startService(servInt);
                } else if ("gotomail".equals(v.getTag())) {
                    // A mailto: address with no recipient lets the chooser list the email apps
                    // installed on the device.
                    startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:")),
                            "Email apps:"));
                } else if ("recover_pass".equals(v.getTag())) {

                    // sendRecoverPass runs only after the user confirms the recovery dialog opened
                    // from forgot_password.
                    LoginFragment loginfrag = (LoginFragment) tabAdpater.getItem(0);
                    loginfrag.sendRecoverPass();

                }
                break;
            case R.id.item_settings_save_cancel_text:
                updateDialog.cancel();
                break;
        }
    }

    /**
     * The sign-in result comes back to onActivityResult under RC_SIGN_IN.
     */
    private void onSignInClicked() {
        Intent signInIntent = Auth.GoogleSignInApi
                .getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * An expired token does nothing. Otherwise a Graph me request asks for name, birthday, gender
     * and albums with their photos. Its callback fills the shared UserData, saves it and calls
     * accessService with reg_user.
     */
    @Override
    public void onSuccess(final LoginResult loginResult) {
        final AccessToken accessToken = loginResult.getAccessToken();

        if (!accessToken.isExpired()) {

            GraphRequest request = GraphRequest.newMeRequest(accessToken,
                    new GraphRequest.GraphJSONObjectCallback() {

                        @Override
                        public void onCompleted(JSONObject object,
                                                GraphResponse response) {
                            if (object != null) {
                                UserDataManager dataManager = UserDataManager.getInstance();
                                UserData data = dataManager.getUserData(UserCreationActivity.this);
                                // auxSex stays null when gender is absent, which leaves user_sex
                                // unchanged further down.
                                String auxSex = null;
                                data.acc_type = "facebook";
                                // social_id comes from the access token's user id, not from the
                                // Graph response.
                                data.social_id = accessToken.getUserId();

                                // Each field is read in its own try block, so a missing name does
                                // not stop birthday or gender from being read.
                                try {
                                    data.user_name = object.getString("name");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                try {
                                    if (object.has("birthday")) {
                                        data.user_bday = object.getString("birthday");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                try {
                                    if (object.has("gender")) {
                                        auxSex = object.getString("gender");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // Looks for the album named Profile Pictures, ignoring case, and
                                // stops at the first match. A parse error anywhere under albums
                                // ends the photo copy, though photos already assigned stay.
                                if (object.has("albums")) {
                                    JSONArray photosData;
                                    try {
                                        photosData = object
                                                .getJSONObject("albums")
                                                .getJSONArray("data");

                                        for (int i = 0; i < photosData.length(); i++) {
                                            JSONObject album = photosData
                                                    .getJSONObject(i);
                                            if ("Profile Pictures"
                                                    .equalsIgnoreCase(album
                                                            .getString("name"))) {
                                                JSONArray photos = album
                                                        .getJSONObject(
                                                                "photos")
                                                        .getJSONArray(
                                                                "data");

                                                // At most six photos are copied, in order, into
                                                // user_photo1 to user_photo6. With three photos,
                                                // length is 3 and user_photo4 to user_photo6 keep
                                                // whatever values they had before.
                                                int length = 6;
                                                if (photos.length() < 6) {
                                                    length = photos.length();
                                                }

                                                for (int j = 0; j < length; j++) {

                                                    if (j == 0) {

                                                        data.user_photo1 = photos.getJSONObject(j).getString("source");
                                                    } else if (j == 1) {
                                                        data.user_photo2 = photos.getJSONObject(j).getString("source");
                                                    } else if (j == 2) {
                                                        data.user_photo3 = photos.getJSONObject(j).getString("source");
                                                    } else if (j == 3) {
                                                        data.user_photo4 = photos.getJSONObject(j).getString("source");
                                                    } else if (j == 4) {
                                                        data.user_photo5 = photos.getJSONObject(j).getString("source");
                                                    } else if (j == 5) {
                                                        data.user_photo6 = photos.getJSONObject(j).getString("source");
                                                    }
                                                }

                                                break;
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                                // Maps gender to user_sex: male gives 2, female gives 1, any other
                                // value gives 0.
                                int sex = 0;
                                if (auxSex != null) {
                                    if ("male".equals(auxSex)) {
                                        sex = 2;
                                    } else if ("female".equals(auxSex)) {
                                        sex = 1;
                                    }
                                    data.user_sex = sex;
                                }
                                // Swaps the first two slash-separated parts, so 01/31/1990 becomes
                                // 31/01/1990.
                                if (!TextUtils.isEmpty(data.user_bday)) {
                                    String[] fnArr = data.user_bday.split("/");
                                    String fn = fnArr[1] + "/" + fnArr[0] + "/" + fnArr[2];
                                    data.user_bday = fn;
                                }
                                dataManager.updateUserDataFromProf(data, UserCreationActivity.this);
                                accessService("reg_user");
                            }
                        }
                    });
            // The fields parameter limits the response to what the callback reads. Albums are
            // nested to fetch each album's name and its photos' source.
            Bundle parameters = new Bundle();
            parameters
                    .putString(
                            "fields",
                            "name,birthday,gender,albums.fields(name,photos.fields(name,picture,source))");
            request.setParameters(parameters);
            // The request runs asynchronously, so onSuccess returns before the callback saves any
            // data or leaves this screen.
            request.executeAsync();
        }
    }

    /**
     * Cancelled and failed Facebook logins are both ignored, leaving the user on the tabs.
     */
    @Override
    public void onCancel() {

    }

    @Override
    public void onError(FacebookException error) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {

    }

    /**
     * Only the visible tab's fragment keeps its focus listeners. Selecting page 1, for example,
     * adds them on Register and removes them from Login.
     */
    @Override
    public void onPageSelected(int position) {
        switch (position) {
            case 0:
                ((LoginFragment) tabAdpater.getItem(0)).addFocusListeners();
                ((RegisterFragment) tabAdpater.getItem(1)).removeFocusListeners();
                break;
            case 1:
                ((RegisterFragment) tabAdpater.getItem(1)).addFocusListeners();
                ((LoginFragment) tabAdpater.getItem(0)).removeFocusListeners();
                break;

        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * email must be non-null here, since isEmpty is called on it directly. Empty values and values
     * that fail the address pattern return false.
     */
    public boolean validateEmail() {
        return !email.isEmpty() && isValidEmail(email);

    }

    /**
     * The soft keyboard is forced visible only if the view actually took focus.
     */
    public void requestFocus(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Returns 0 for an empty pass, 4 for one shorter than 6, 1 for an empty confirmation, 2 for a
     * mismatch and 3 when valid. A null pass2 means login and skips both confirmation checks. For
     * example, abcdef with abcdeg gives 2, while abcdef with null gives 3.
     */
    public int validatePassword(String pass2) {
        if (pass.isEmpty()) {
            return 0;
        } else if (pass.length() >= 6) {
            // Verificación para registro. Si pass2 es nulo se trata del login
            // else se trata de un registro

            if (pass2 != null && pass2.isEmpty()) {
                return 1;
            }
            if (pass2 != null && !pass.equals(pass2)) {
                return 2;
            } else {
                return 3;
            }
        } else {
            return 4;
        }
    }

    /**
     * Null or empty strings fail before the pattern is tried.
     */
    public boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Marks the account as email, stores the typed email as social_id and saves it through
     * updateUserDataFromReg before starting the service with the given action. The password extra
     * is attached for every action except recover_pass.
     */
    public void sendDataToServer(String action) {

        UserDataManager dataMgr = UserDataManager.getInstance();
        UserData data = dataMgr.getUserData(UserCreationActivity.this);
        data.acc_type = "email";
        data.social_id = email;

        dataMgr.updateUserDataFromReg(data, UserCreationActivity.this);
        Intent serv = new Intent(this, RegistrationIntentService.class);

        serv.setAction(action);
        // The progress dialog stays up until any handled broadcast arrives or the activity
        // pauses.
        if (action.equals("reg_user_email")) {
            showProgressDialog();
        }

        if (!action.equals("recover_pass")) {
            serv.putExtra("pass", pass);
        }

        startService(serv);
    }

}
