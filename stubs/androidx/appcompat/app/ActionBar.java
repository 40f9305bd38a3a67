/* Stand-in for androidx's ActionBar: wraps the framework action bar that the toolbar provides. */
package androidx.appcompat.app;

/**
 * Concrete and forwarding to the framework bar, unlike androidx's abstract ActionBar.
 */
public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }
}
