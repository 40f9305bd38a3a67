/*
 * Wraps one profile JSON object and reads four of its string fields by name.
 */
package de.evmevik.panelapp004;

import org.json.JSONObject;

/**
 * The Facebook profile fields the login uses. An absent field reads as null.
 */
class FacebookUser {
    private final JSONObject profile;

    FacebookUser(JSONObject profile) {
        this.profile = profile;
    }

    private String field(String name) {
        // has() tells a missing key, which gives null, from a present one. A present non-string
        // value comes back in its string form, such as "5" for the number 5.
        return profile.has(name) ? profile.optString(name) : null;
    }

    String getId() {
        return field("id");
    }

    String getEmail() {
        return field("email");
    }

    String getFirstName() {
        return field("first_name");
    }

    String getLastName() {
        return field("last_name");
    }
}
