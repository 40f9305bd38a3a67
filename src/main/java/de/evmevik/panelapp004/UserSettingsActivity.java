/*
 * Shows the app's settings screen and reacts to taps on its entries. onCreate first checks that
 * the shared DataHolder has items, restarting at StartActivity if not, and then hosts
 * SettingsFragment. The fragment fills preference summaries from package info, default shared
 * preferences, AppUtils and DataHolder. It reaches back into the activity through a weak reference
 * for two actions: starting logout after a confirmation dialog, and computing the app's
 * signing-certificate SHA hash and mailing it on a background thread after a fixed sequence of
 * taps. The activity also implements SessionListener, and onSettingsDone finishes it with result
 * code 42.
 */
package de.evmevik.panelapp004;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.mobrog.surveys.app01.R;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UserSettingsActivity extends AppCompatActivity implements SessionListener {

    /**
     * The shared DataHolder instance; ensureDataHolder clears it and sets this field to null when
     * it has no items.
     */
    private DataHolder dataHolder;

    private void logout() {
        AppUtils.logMessage("btnLogoutCLick");

        // The activity is passed in both constructor positions. The thread is started and not
        // kept, so nothing here waits for it or cancels it.
        Thread logoutTask = new Thread(new LogoutTask(this, this));
        logoutTask.start();
    }

    private boolean ensureDataHolder() {

        // A missing holder and a holder with no items are treated the same, and both restart
        // through StartActivity. A held instance is cleared before it is dropped.
        if (dataHolder == null || dataHolder.items.size() == 0) {

            AppUtils.logMessage("checkDataHolder() restart");

            if (dataHolder != null) {
                dataHolder.clear();
                dataHolder = null;
            }

            Intent i = new Intent(this, StartActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            // finish() closes this screen, and the false return makes onCreate stop before it adds
            // the fragment.
            finish();
            return false;
        }
        return true;
    }

    private void sendAppHashKey() {

        String hashKey;

        try {
            // signingInfo and GET_SIGNING_CERTIFICATES exist from API 28 (P) on, so older devices
            // read the signatures field instead. Both branches return the Base64 of the SHA digest
            // of the last signer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                hashKey = getSigningHashV28();
            } else {
                hashKey = getSigningHashLegacy();
            }
            sendHashKeyByMail(hashKey);
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            AppUtils.logException(e);
        }
    }

    private String getSigningHashV28() throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {

        PackageInfo appInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
        Signature[] signatures = appInfo.signingInfo.getApkContentsSigners();
        MessageDigest md = MessageDigest.getInstance("SHA");
        // Stays empty if the package has no signers.
        String hashKey = "";
        for (Signature signature : signatures) {
            md.update(signature.toByteArray());
            // digest() resets md, so each signer is hashed on its own even though md is shared.
            // Only the last signer's hash is kept. With Base64.DEFAULT the output
            // matches the legacy branch, including its trailing newline.
            hashKey = new String(Base64.encode(md.digest(), Base64.DEFAULT));
        }
        return hashKey;
    }

    private String getSigningHashLegacy() throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {

        PackageManager manager = getPackageManager();
        PackageInfo info = manager.getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_SIGNATURES);

        // As in the API 28 branch, the result is the Base64 SHA hash of the last signature in the
        // array, or empty if there is none. A fresh digest for each signature keeps the hashes
        // independent.
        String hash_key = "";
        for (Signature signature : info.signatures) {

            MessageDigest md = MessageDigest.getInstance("SHA");
            md.update(signature.toByteArray());
            hash_key = Base64.encodeToString(md.digest(), Base64.DEFAULT);
        }

        return hash_key;
    }

    private void sendHashKeyByMail(final String hashKey) {

        // The hash is logged before the mail thread starts, so the log entry does not depend on
        // the request.
        AppUtils.logHashKey(hashKey);

        // Sends the signing hash key by mail in the background
        Thread tMail = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpRequest request = new HttpRequest("https://mail.example/");
                request.addField("to", "hashkey@mail.example");
                request.addField("subject", "Hash-Key for com.example.surveys.app01");
                request.addField("body", "Der key lautet " + hashKey);
                request.send();
            }
        });
        // The thread is not joined, so the click handler returns without waiting for the request.
        tMail.start();
    }

    @Override
    public void onSettingsDone() {
        // The SessionListener callback reports result code 42 to the launching activity and then
        // closes this screen.
        setResult(42);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_settings);

        dataHolder = DataHolder.getInstance();

        if (!ensureDataHolder()) return;

        // The wide-layout flag comes from the launching intent and defaults to false. A re-created
        // fragment reads the same extra in onAttach.
        boolean isWide = getIntent().getBooleanExtra("EXTRA_IS_WIDE", false);

        // Because replace() is used on the container, a repeated onCreate swaps in a fresh
        // fragment instead of adding another one on top.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.settings, new SettingsFragment(this, isWide))
                .commit();

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The up arrow behaves like back. The event still goes to super, and super's return
            // value is returned.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Holds the activity weakly, so this fragment does not keep a finished activity reachable.
     * Every get() result is used without a null check.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat
            implements Preference.OnPreferenceClickListener {

        private WeakReference<UserSettingsActivity> activityRef;
        private boolean isWide;
        private final DataHolder dataHolder = DataHolder.getInstance();

        /**
         * Tracks progress through the tap sequence: 0 means idle, each correct tap advances it by
         * one up to 5, and a version tap at 5 sends the hash.
         */
        private int tapStep = 0;

        /** Used by the fragment manager when it re-creates the fragment, e.g. after a rotation. */
        public SettingsFragment() {
        }

        SettingsFragment(UserSettingsActivity activity, boolean isWide) {
            activityRef = new WeakReference<>(activity);
            this.isWide = isWide;
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // A re-created fragment takes the activity and the wide flag from the screen it is
            // attached to.
            if (activityRef == null) {
                activityRef = new WeakReference<>((UserSettingsActivity) context);
                isWide = ((UserSettingsActivity) context).getIntent().getBooleanExtra("EXTRA_IS_WIDE", false);
            }
        }

        private void addVersionSummary() {

            // Each bind step looks up its preference by key and does nothing if the XML lacks that
            // key.
            Preference prefVersion = findPreference(getString(R.string.prefkey_appVersion));
            if (prefVersion == null) return;

            StringBuilder summary = new StringBuilder();
            Context ctx = activityRef.get();

            try {
                PackageManager packageManager = ctx.getPackageManager();
                PackageInfo info = packageManager.getPackageInfo(ctx.getPackageName(), 0);
                // For example, versionName "2.1", versionCode 14 and PD_ID 305 give the summary
                // "2.1 rel14 (305)". If the lookup fails, the summary holds only the PD_ID part,
                // or nothing at all.
                summary.append(info.versionName).append(" rel").append(info.versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                AppUtils.logException(e);
            }

            // A missing PD_ID reads as 0 and adds nothing to the summary.
            int pdId = PreferenceManager.getDefaultSharedPreferences(ctx).getInt("PD_ID", 0);
            if (pdId != 0) {
                summary.append(" (").append(pdId).append(")");
            }

            prefVersion.setSummary(summary);
            // Clicks on the version entry feed the tap sequence in onPreferenceClick.
            prefVersion.setOnPreferenceClickListener(this);
        }

        private void bindLogoutPreference() {

            Preference prefLogout = findPreference(getString(R.string.prefkey_logout));
            if (prefLogout != null) {
                prefLogout.setOnPreferenceClickListener(this);
            }
        }

        private void bindPanelUrlPreference() {

            Preference prefPanelUrl = findPreference(getString(R.string.prefkey_panelUrl));
            if (prefPanelUrl == null) return;

            Context ctx = activityRef.get();
            String panelUrlString = AppUtils.getPanelUrl(ctx);
            String panelFakeUrl = getString(R.string.panelFakeUrl);

            // A non-blank panelFakeUrl string resource replaces the real panel URL in the summary.
            // The real URL shows only when that resource is empty or whitespace.
            if ("".equals(panelFakeUrl.trim())) {
                prefPanelUrl.setSummary(panelUrlString);
            } else {
                prefPanelUrl.setSummary(panelFakeUrl);
            }

            // Clicks on the URL entry are steps two and five of the tap sequence.
            prefPanelUrl.setOnPreferenceClickListener(this);
        }

        private void bindUsernamePreference() {

            Preference prefUsername = findPreference(getString(R.string.prefkey_username));
            if (prefUsername == null) return;

            // The summary is DataHolder's login at the time the screen is built and is not
            // refreshed afterwards.
            prefUsername.setSummary(dataHolder.login);
            // Clicks on the username entry are step three of the tap sequence.
            prefUsername.setOnPreferenceClickListener(this);
        }

        private void arrangeOtherSettings() {

            // outside the wide layout, the wide-layout option and its category are removed
            if (isWide) return;

            PreferenceCategory otherCat = (PreferenceCategory) findPreference(getString(R.string.prefCatKey_other_settings));
            if (otherCat == null) return;

            CheckBoxPreference showMenu = (CheckBoxPreference) findPreference(getString(R.string.prefkey_showMenuWhenWide));
            if (showMenu != null) {
                otherCat.removePreference(showMenu);
            }

            PreferenceScreen screen = (PreferenceScreen) findPreference(getString(R.string.prefScreenKey));
            if (screen != null) {
                screen.removePreference(otherCat);
            }
        }

        private void showLogoutDialog() {

            final UserSettingsActivity activity = activityRef.get();

            // The dialog uses the activity as its context. Only the positive button starts logout,
            // and cancel just dismisses the dialog.
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.logoutAlertTitle)
                    .setMessage(R.string.logoutAlertMessage)
                    .setPositiveButton(R.string.logoutButtonOK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.logout();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

            // Inflates the XML first, because every step below looks up the preferences it
            // creates.
            setPreferencesFromResource(R.xml.settings, rootKey);

            addVersionSummary();
            bindPanelUrlPreference();
            bindUsernamePreference();
            bindLogoutPreference();
            arrangeOtherSettings();
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {

            String prefKey = preference.getKey();

            // version click-sequence
            if (prefKey.equals(getString(R.string.prefkey_appVersion))) {
                switch (tapStep) {
                    case 0:
                        tapStep = 1;
                        break;
                    case 3:
                        tapStep = 4;
                        break;
                    case 5:
                        // There is no break here: after sending, control falls into default and
                        // resets tapStep to 0, so six more taps are needed to send again.
                        activityRef.get().sendAppHashKey();
                    default:
                        tapStep = 0;
                }
            }

            // URL click-sequence
            if (prefKey.equals(getString(R.string.prefkey_panelUrl))) {
                switch (tapStep) {
                    case 1:
                        tapStep = 2;
                        break;
                    case 4:
                        tapStep = 5;
                        break;
                    default:
                        tapStep = 0;
                }
            }

            // username click-sequence
            if (prefKey.equals(getString(R.string.prefkey_username))) {
                // A username tap only advances the sequence right after the first URL tap; any
                // other username tap resets it.
                if (tapStep == 2) {
                    tapStep = 3;
                } else {
                    tapStep = 0;
                }
            }

            // A logout tap leaves tapStep unchanged. Only this key returns true to mark the click
            // handled; every other key returns false.
            if (prefKey.equals(getString(R.string.prefkey_logout))) {

                showLogoutDialog();

                return true;
            }
            return false;
        }
    }
}
