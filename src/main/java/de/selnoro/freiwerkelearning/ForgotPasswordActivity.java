/*
 * Shows the forgotten-password notice from its layout. The back button only finishes the activity,
 * which returns to the screen that started it, such as the login screen.
 */
package de.selnoro.freiwerkelearning;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Hinweis, wie man ein neues Passwort erhaelt.
 */
public class ForgotPasswordActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
