package com.evrevio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.evrevio.R;

/**
 * Welcome screen for a user with no stored account. Its button opens UserCreationActivity, where
 * the user logs in or registers; it stays below it, so closing that screen comes back here.
 */
public class GetAccessActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_access);
        findViewById(R.id.get_access_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        startActivity(new Intent(this, UserCreationActivity.class));
    }
}
