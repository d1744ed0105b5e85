package com.evrevio;

import android.content.Intent;

import com.evrevio.managers.UserDataManager;
import com.evrevio.model.UserData;
import com.evrevio.services.gcm.RegistrationIntentService;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Test accounts on the replacement server: a new email address, its verification link from the
 * server's log (as a person would open it from the mail), and an account signed in through the
 * app's own service actions.
 */
public final class Accounts {

    public static final String PASS = "secret1";

    private Accounts() {
    }

    public static String newEmail() {
        return "user" + System.nanoTime() + "@example.org";
    }

    /** Opens the newest link of this kind (verification or password recovery) that the server logged for the email. */
    public static int openLoggedLink(String kind, String email) throws IOException {
        String prefix = kind + " link for " + email + ": ";
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("evrevio.server.log", "target/server.log")), StandardCharsets.UTF_8);
        for (int i = lines.size() - 1; i >= 0; i--) {
            int at = lines.get(i).indexOf(prefix);
            if (at >= 0) {
                HttpURLConnection c = (HttpURLConnection) new URL(lines.get(i).substring(at + prefix.length()).trim()).openConnection();
                int code = c.getResponseCode();
                c.disconnect();
                return code;
            }
        }
        throw new AssertionError("the server logged no " + kind + " link for " + email);
    }

    /** Starts a RIS action for the stored email account, as UserCreationActivity.sendDataToServer does, and runs it. */
    public static void emailAction(String email, String action, String pass) {
        UserDataManager dataMgr = UserDataManager.getInstance();
        UserData data = dataMgr.getUserData(RuntimeEnvironment.getApplication());
        data.acc_type = "email";
        data.social_id = email;
        dataMgr.updateUserDataFromReg(data, RuntimeEnvironment.getApplication());
        Intent serv = new Intent(RuntimeEnvironment.getApplication(), RegistrationIntentService.class).setAction(action);
        if (pass != null) serv.putExtra("pass", pass);
        RuntimeEnvironment.getApplication().startService(serv);
        AppHost.runServices();
    }

    /** A verified email account, registered and logged in through the app's service; its stored user data. */
    public static UserData signedIn() throws IOException {
        String email = newEmail();
        emailAction(email, "reg_user_email", PASS);
        openLoggedLink("verification", email);
        emailAction(email, "login_user_email", PASS);
        UserDataManager.getInstance().setDataNull();
        return UserDataManager.getInstance().getUserData(RuntimeEnvironment.getApplication());
    }
}
