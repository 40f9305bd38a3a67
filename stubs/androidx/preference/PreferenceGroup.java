/* Stand-in for androidx's PreferenceGroup: a preference that holds others. */
package androidx.preference;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class PreferenceGroup extends Preference {
    final List<Preference> children = new ArrayList<>();

    public boolean removePreference(Preference preference) {
        // The list already shown is not redrawn, unlike AndroidX, which drops the row.
        return children.remove(preference);
    }

    @Override
    Preference find(String key) {
        Preference found = super.find(key);
        for (int i = 0; found == null && i < children.size(); i++) {
            found = children.get(i).find(key);
        }
        return found;
    }

    @Override
    View createView(Context context) {
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        if (title != null) {
            list.addView(super.createView(context));
        }
        for (Preference child : children) {
            list.addView(child.createView(context));
        }
        return list;
    }
}
