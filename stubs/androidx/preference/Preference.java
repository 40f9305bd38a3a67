/*
 * Stand-in for androidx's Preference: one row of the settings list, with its key, title and
 * summary, that reports clicks to its listener.
 */
package androidx.preference;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

public class Preference {
    public interface OnPreferenceClickListener {
        boolean onPreferenceClick(Preference preference);
    }

    String key;
    CharSequence title;
    CharSequence summary;
    boolean defaultValue;
    private OnPreferenceClickListener listener;

    public void setOnPreferenceClickListener(OnPreferenceClickListener listener) {
        this.listener = listener;
    }

    public void setSummary(CharSequence summary) {
        // The row already shown keeps its old text, unlike AndroidX, which redraws it when the
        // summary changes.
        this.summary = summary;
    }

    public String getKey() {
        return key;
    }

    Preference find(String key) {
        return key.equals(this.key) ? this : null;
    }

    View createView(Context context) {
        TextView row = new TextView(context);
        bind(row);
        return row;
    }

    void bind(TextView row) {
        row.setText(summary == null ? title : title + "\n" + summary);
        row.setPadding(48, 24, 48, 24);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPreferenceClick(Preference.this);
                }
            }
        });
    }
}
