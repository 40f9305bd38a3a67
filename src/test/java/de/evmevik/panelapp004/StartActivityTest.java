/*
 * Checks StartActivity's two outcomes. Online, it opens Login01Activity, finishes, and in the
 * background uploads the rows stored in triggered_events, then empties the table. Offline, it
 * shows the connection layout instead of the progress bar and starts nothing; its retry button
 * checks the network again.
 */
package de.evmevik.panelapp004;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.mobrog.surveys.app01.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import database.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest extends TestSupport {

    @Test
    public void onlineStartSyncsStoredEventsAndOpensLogin() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = DatabaseHelper.getInstance(app).openDatabase();
        ContentValues row = new ContentValues();
        row.put("H_ID", 42);
        row.put("event_type", 1);
        row.put("TID", 501);
        row.put("ts", "1700000000");
        // One stored trigger event; its ts value identifies it among the events the server
        // receives.
        db.insert("triggered_events", null, row);
        // Each open is paired with a close, here and in the polling below.
        DatabaseHelper.getInstance(app).close();

        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();

        assertEquals(Login01Activity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertTrue(start.isFinishing());
        await(() -> server.events.stream().anyMatch(e -> e.optString("ts").equals("1700000000")));
        // Deletion follows the upload in the background, so the row count is polled until it
        // reaches zero.
        await(() -> {
            SQLiteDatabase d = DatabaseHelper.getInstance(app).openDatabase();
            long rows = android.database.DatabaseUtils.queryNumEntries(d, "triggered_events");
            DatabaseHelper.getInstance(app).close();
            return rows == 0;
        });
    }

    @Test
    public void offlineShowsRetryWhoseButtonChecksAgain() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept to restore the connection before the retry.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();

        assertEquals(View.VISIBLE, start.findViewById(R.id.startLayoutConnection).getVisibility());
        assertEquals(View.GONE, start.findViewById(R.id.startProgressBar).getVisibility());
        assertEquals(null, shadowOf(start).getNextStartedActivity());

        shadowOf(cm).setActiveNetworkInfo(online);
        // The retry button is the layout's second child, so this depends on the order of the
        // layout.
        View button = ((android.view.ViewGroup) start.findViewById(R.id.startLayoutConnection)).getChildAt(1);
        button.performClick();
        assertEquals(Login01Activity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }
}
