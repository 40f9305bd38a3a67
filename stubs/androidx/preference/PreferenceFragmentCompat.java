/*
 * Stand-in for androidx's PreferenceFragmentCompat: a framework fragment that reads a preference
 * XML resource (PreferenceScreen, PreferenceCategory, CheckBoxPreference, Preference with key,
 * title and defaultValue) and shows it as a scrolling list.
 */
package androidx.preference;

import android.app.Fragment;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.util.ArrayDeque;
import java.util.Deque;

import org.xmlpull.v1.XmlPullParser;

public abstract class PreferenceFragmentCompat extends Fragment {
    /**
     * Attributes are read only in this namespace, unlike AndroidX, which also reads the app
     * namespace forms.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    private PreferenceScreen screen;

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreatePreferences(savedInstanceState, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scroll = new ScrollView(getActivity());
        scroll.addView(screen.createView(getActivity()));
        return scroll;
    }

    /**
     * rootKey is ignored and the whole file is shown, unlike AndroidX, which roots the list at the
     * nested screen with that key.
     */
    public void setPreferencesFromResource(int xmlId, String rootKey) {
        Deque<Preference> open = new ArrayDeque<>();
        try (XmlResourceParser parser = getResources().getXml(xmlId)) {
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.END_TAG) {
                    open.pop();
                } else if (event == XmlPullParser.START_TAG) {
                    Preference preference = create(parser.getName());
                    preference.key = attribute(parser, "key");
                    preference.title = attribute(parser, "title");
                    preference.defaultValue = parser.getAttributeBooleanValue(ANDROID, "defaultValue", false);
                    if (open.isEmpty()) {
                        screen = (PreferenceScreen) preference;
                    } else {
                        ((PreferenceGroup) open.peek()).children.add(preference);
                    }
                    open.push(preference);
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("unreadable preferences", e);
        }
    }

    private static Preference create(String tag) {
        switch (tag.substring(tag.lastIndexOf('.') + 1)) {
            case "PreferenceScreen":
                return new PreferenceScreen();
            case "PreferenceCategory":
                return new PreferenceCategory();
            case "CheckBoxPreference":
                return new CheckBoxPreference();
            // Any other tag becomes a plain text row, unlike AndroidX, which builds the named
            // class.
            default:
                return new Preference();
        }
    }

    private String attribute(XmlResourceParser parser, String name) {
        int resId = parser.getAttributeResourceValue(ANDROID, name, 0);
        return resId != 0 ? getString(resId) : parser.getAttributeValue(ANDROID, name);
    }

    public Preference findPreference(CharSequence key) {
        return screen == null ? null : screen.find(key.toString());
    }
}
