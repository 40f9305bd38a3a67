/*
 * LogoutTask calls the single method on the UI thread, after it has cleared the tokens and the
 * session.
 */
package de.evmevik.panelapp004;

/**
 * Told when the settings have ended the session.
 */
interface SessionListener {
    void onSettingsDone();
}
