/* Stand-in for androidx's CheckBoxPreference: a check box kept under its key in the default preferences. */
package androidx.preference;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class CheckBoxPreference extends Preference {
    @Override
    View createView(final Context context) {
        CheckBox box = new CheckBox(context);
        bind(box);
        box.setChecked(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue));
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // Always stored, even where AndroidX would honour persistent set to false.
                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, checked).apply();
            }
        });
        return box;
    }
}
