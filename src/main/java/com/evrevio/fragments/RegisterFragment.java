/*
 * Collects an email, a password and a repeated password for registration, and sends them through
 * the hosting UserCreationActivity once both checks pass. Each check copies trimmed text into the
 * activity's fields, calls its validator and maps the result to an error on the matching
 * TextInputLayout. It then moves focus to the faulty field and clears focus from the others.
 * Optional focus listeners validate the email when the password field is entered, and the password
 * pair when the repeat field is entered.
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

public class RegisterFragment extends Fragment implements View.OnFocusChangeListener {

	private EditText userText;
	private EditText passText;
	private EditText passText2;

	private TextInputLayout userTextParent;
	private TextInputLayout passTextParent;
	private TextInputLayout passText2Parent;

	/**
	 * Gates re-validation when the repeat field gains focus. sendRegisterData sets it true, and
	 * outcomes 1, 2 and 3 of the password check set it false.
	 */
	private boolean valPass = true;

	private UserCreationActivity activity;

	public static RegisterFragment newInstance() {

		return new RegisterFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_register, container, false);

		v.findViewById(R.id.sign_in_button).setOnClickListener(activity);
		v.findViewById(R.id.login_button).setOnClickListener(activity);
		v.findViewById(R.id.email_reg_button).setOnClickListener(activity);

		userText = (EditText) v.findViewById(R.id.edit_login_email);
		passText = (EditText) v.findViewById(R.id.edit_login_pass);
		passText2 = (EditText) v.findViewById(R.id.edit_login_pass_repeat);

		userTextParent = (TextInputLayout) v
				.findViewById(R.id.edit_login_email_wrapper);
		passTextParent = (TextInputLayout) v
				.findViewById(R.id.edit_login_pass_wrapper);
		passText2Parent = (TextInputLayout) v
				.findViewById(R.id.edit_login_pass_repeat_wrapper);

		return v;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof UserCreationActivity) {
			activity = (UserCreationActivity) context;
		}
	}

	/*
	 * Register account Collect user and password send it to
	 * UserCreationActivity
	 */

	public void sendRegisterData() {

		valPass = true;
		// Short-circuits, so password errors appear only after the email has been accepted.
		if (valEmail() && valPass()) {
			activity.sendDataToServer("reg_user_email");
		}
	}

	private boolean valPass() {
		// This local shadows the field: plain valPass is the return value, while this.valPass
		// changes the focus gate.
		boolean valPass = false;

		activity.pass = passText.getText().toString().trim();
		String pass2 = passText2.getText().toString().trim();

		// The repeat text is passed in for comparison. Code 0 flags the first field as empty, 1
		// flags the repeat field with the empty-password message, 2 reports different passwords
		// and 4 reports too short. Code 3 clears both errors. Only 3 and unlisted codes return
		// true.
		switch (activity.validatePassword(pass2)) {

		case 0:
			passTextParent.setError(getString(R.string.err_empty_password));
			activity.requestFocus(passText);
			if (passText2.hasFocus())
				passText2.clearFocus();
			if (userText.hasFocus())
				userText.clearFocus();

			break;
		case 1:
			passTextParent.setErrorEnabled(false);

			passText2Parent
					.setError(getString(R.string.err_empty_password));
			this.valPass = false;
			activity.requestFocus(passText2);
			if (passText.hasFocus())
				passText.clearFocus();
			if (userText.hasFocus())
				userText.clearFocus();
			break;
		case 2:
			passTextParent.setErrorEnabled(false);

			passText2Parent
					.setError(getString(R.string.err_different_password));
			this.valPass = false;
			activity.requestFocus(passText2);
			if (passText.hasFocus())
				passText.clearFocus();

			if (userText.hasFocus())
				userText.clearFocus();
			break;
		case 3:
			passText2Parent.setErrorEnabled(false);
			passTextParent.setErrorEnabled(false);
			this.valPass = false;

			if (userText.hasFocus())
				userText.clearFocus();
			if (passText.hasFocus())
				passText.clearFocus();

			if (passText2.hasFocus())
				passText2.clearFocus();
			valPass = true;
			break;
		case 4:
			passTextParent.setError(getString(R.string.pass_too_short));
			activity.requestFocus(passText);

			if (passText2.hasFocus())
				passText2.clearFocus();

			if (userText.hasFocus())
				userText.clearFocus();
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
			if (passText2.hasFocus())
				passText2.clearFocus();

		} else {
			userTextParent.setErrorEnabled(false);
			valEmail = true;
		}

		return valEmail;

	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {

		switch (v.getId()) {
		case R.id.edit_login_pass:
			if (hasFocus)
				valEmail();
			break;
		case R.id.edit_login_pass_repeat:
			// Once a pair check has returned 1, 2 or 3 the gate is false, so re-entering the
			// repeat field does not re-run the check until the next sendRegisterData.
			if (hasFocus && valPass)
				valPass();

			break;
		default:
			break;
		}

	}

	/**
	 * The null checks let these calls run before onCreateView has created the views.
	 */
	public void removeFocusListeners() {
		if (passText2 != null)
			passText2.setOnFocusChangeListener(null);
		if (passText != null)
			passText.setOnFocusChangeListener(null);

	}

	public void addFocusListeners() {
		if (passText2 != null)
			passText2.setOnFocusChangeListener(this);
		if (passText != null)
			passText.setOnFocusChangeListener(this);

	}

	public void setEmailText(String string) {
		userText.setText(string);

	}
}
