/*
 * Runs on a background thread: it reads every row of triggered_events, posts them all as one JSON
 * array, and deletes only the rowids the server lists as accepted. The database stays open through
 * DatabaseHelper's use count for the whole run and is released in the finally block, even on an
 * early return.
 */
package de.evmevik.panelapp004;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mobrog.surveys.app01.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import database.DatabaseHelper;

/**
 * Sends the stored geofence events to the server and deletes the rows it accepted. The rest stay
 * for the next run.
 */
class DataSyncTask implements Runnable {
    private final Context context;

    DataSyncTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.openDatabase();
        try {
            JSONArray events = new JSONArray();
            // The rowid goes out as "id", so the server's accepted list can name the rows to
            // delete.
            try (Cursor c = db.rawQuery("SELECT rowid, H_ID, event_type, TID, ts FROM triggered_events", null)) {
                while (c.moveToNext()) {
                    events.put(new JSONObject()
                            .put("id", c.getLong(0))
                            .put("H_ID", c.getInt(1))
                            .put("event_type", c.getInt(2))
                            .put("TID", c.getInt(3))
                            .put("ts", c.getString(4)));
                }
            }
            // With no rows, nothing is sent.
            if (events.length() == 0) {
                return;
            }
            HttpRequest request = new HttpRequest(AppUtils.getServerUrl(context));
            request.putInt("m", 6051);
            request.putString("action", "store_triggered_events");
            request.putInt("app_id", context.getResources().getInteger(R.integer.app_id));
            request.putString("events", events.toString());
            // A failed connection leaves the code at 0, so it also ends here and every row is
            // kept.
            if (request.getResponseCode() != 200) {
                AppUtils.log("DataSyncTask: refused " + request.getResponseCode());
                return;
            }
            // The body must be a JSON object with an "accepted" array. Otherwise a JSONException
            // is thrown before any delete, it is logged, and all rows stay.
            JSONArray accepted = new JSONObject(request.getResponseBody()).getJSONArray("accepted");
            for (int i = 0; i < accepted.length(); i++) {
                // An id not in the table deletes nothing. Example: two rows are sent and the reply
                // accepts only the first rowid, so that row is deleted and the other waits for the
                // next run.
                db.delete("triggered_events", "rowid = ?", new String[]{String.valueOf(accepted.getLong(i))});
            }
            AppUtils.log("DataSyncTask: " + accepted.length() + " of " + events.length() + " events sent");
        } catch (JSONException e) {
            AppUtils.logException(e);
        } finally {
            dbHelper.close();
        }
    }
}
