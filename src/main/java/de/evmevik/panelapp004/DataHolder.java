/*
 * One shared instance holds the logged-in state in memory for all screens and tasks. It is lost
 * when the process ends, except for the two tokens that save writes to preferences. reset and
 * clear return every field to its empty value but leave appVersion untouched.
 */
package de.evmevik.panelapp004;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The session of the running app: tokens and what panelappdata gave.
 */
class DataHolder {
    private static final DataHolder instance = new DataHolder();

    int appVersion;
    String accessToken = "";
    String refreshToken = "";
    int tid;
    String login;
    int availableVersion;
    boolean useGeolocation;
    int hotspotQuantity;
    final List<JSONObject> items = new ArrayList<>();

    static DataHolder getInstance() {
        return instance;
    }

    void reset() {
        accessToken = "";
        refreshToken = "";
        tid = 0;
        login = null;
        availableVersion = 0;
        useGeolocation = false;
        hotspotQuantity = 0;
        items.clear();
    }

    void clear() {
        reset();
    }

    void save(SharedPreferences prefs) {
        prefs.edit()
                .putString("accessToken", accessToken)
                .putString("refreshToken", refreshToken)
                .commit();
    }

    /**
     * The old list is cleared first, so a JSONException partway through leaves only the pages read
     * before it.
     */
    void setPages(JSONArray pages) throws JSONException {
        items.clear();
        for (int i = 0; i < pages.length(); i++) {
            items.add(pages.getJSONObject(i));
        }
    }
}
