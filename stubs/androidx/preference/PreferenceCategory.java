/* Stand-in for androidx's PreferenceCategory. */
package androidx.preference;

public class PreferenceCategory extends PreferenceGroup {
}
