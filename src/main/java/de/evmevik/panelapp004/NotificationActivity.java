/*
 * Has no view of its own. It opens StartActivity and finishes at once, so it never stays in the
 * back stack.
 */
package de.evmevik.panelapp004;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened by a tapped push notification: the app starts at StartActivity.
 */
public class NotificationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, StartActivity.class));
        finish();
    }
}
