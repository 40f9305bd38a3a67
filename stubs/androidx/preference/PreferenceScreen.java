/* Stand-in for androidx's PreferenceScreen: the root of a settings file. */
package androidx.preference;

public class PreferenceScreen extends PreferenceGroup {
}
