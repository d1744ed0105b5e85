/*
 * Collects the email and password for a login or password-recovery request and hands them to the
 * hosting UserCreationActivity, which validates them, moves focus and sends them to the server.
 * Before each validator call the fragment writes the trimmed text into the activity's email and
 * pass fields, because the validators read that state rather than taking the email as an argument.
 * Buttons forward clicks straight to the activity. While focus listeners are added, entering the
 * password field re-checks the email.
 */
package com.evrevio.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.evrevio.R;
import com.evrevio.activity.UserCreationActivity;

public class LoginFragment extends Fragment implements View.OnFocusChangeListener {

	private EditText userText;
	private EditText passText;

	private TextInputLayout userTextParent;
	private TextInputLayout passTextParent;

	private UserCreationActivity activity;

	public static LoginFragment newInstance() {
		return new LoginFragment();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_login, container, false);

		// Clicks go to the activity captured in onAttach. If the host is not a
		// UserCreationActivity that field stays null and these buttons get no listener.
		v.findViewById(R.id.sign_in_button).setOnClickListener(activity);
		v.findViewById(R.id.login_button).setOnClickListener(activity);
		v.findViewById(R.id.email_login_button).setOnClickListener(activity);
		v.findViewById(R.id.forgot_password).setOnClickListener(activity);

		userText = (EditText) v.findViewById(R.id.edit_login_email);
		passText = (EditText) v.findViewById(R.id.edit_login_pass);

		userTextParent = (TextInputLayout) v
				.findViewById(R.id.edit_login_email_wrapper);
		passTextParent = (TextInputLayout) v
				.findViewById(R.id.edit_login_pass_wrapper);

		return v;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof UserCreationActivity) {
			activity = (UserCreationActivity) context;
		}
	}

	public void sendLoginData() {
		// Views are only available once onCreateView has run
		if (userText != null) {
			activity.email = userText.getText().toString().trim();
			// The && short-circuits, so the password is checked and its error shown only when the
			// email passes.
			if (valEmail() && valPass())
				activity.sendDataToServer("login_user_email");

		}
	}

	/**
	 * Must run after onCreateView, since userText is read here without a null check.
	 */
	public void setEmailAct() {
		activity.email = userText.getText().toString().trim();
	}

	public void sendRecoverPass() {
		activity.email = userText.getText().toString().trim();

		if (!activity.validateEmail()) {
			userTextParent.setError(getString(R.string.err_msg_email));
			activity.requestFocus(userText);

		} else {
			userTextParent.setErrorEnabled(false);
			activity.sendDataToServer("recover_pass");

		}
	}

	private boolean valPass() {
		boolean valPass = false;

		activity.pass = passText.getText().toString().trim();

		// Null is passed because there is no repeat value. Code 0 shows the empty-password error
		// and code 3 clears it. Every other code is accepted without touching the error state.
		switch (activity.validatePassword(null)) {

		case 0:
			passTextParent.setError(getString(R.string.err_empty_password));
			activity.requestFocus(passText);
			// Clearing the email field's focus leaves focus on the password field that
			// requestFocus just targeted.
			if (userText.hasFocus())
				userText.clearFocus();
			break;
		case 3:
			passTextParent.setErrorEnabled(false);
			valPass = true;
			break;
		default:
			valPass = true;
			break;
		}

		return valPass;
	}

	private boolean valEmail() {
		boolean valEmail = false;

		activity.email = userText.getText().toString().trim();

		if (!activity.validateEmail()) {
			userTextParent.setError(getString(R.string.err_msg_email));
			activity.requestFocus(userText);

			if (passText.hasFocus())
				passText.clearFocus();

		} else {
			userTextParent.setErrorEnabled(false);
			valEmail = true;
		}

		return valEmail;

	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {

		// Only the password field is wired, by addFocusListeners, and entering it validates the
		// email typed so far.
		switch (v.getId()) {
		case R.id.edit_login_pass:
			if (hasFocus)
				valEmail();
			break;

		default:
			break;
		}

	}

	public void setEmailText(String string) {
		userText.setText(string);

	}

	public void addFocusListeners() {
		passText.setOnFocusChangeListener(this);
	}

	public void removeFocusListeners() {
		passText.setOnFocusChangeListener(null);
	}

}
