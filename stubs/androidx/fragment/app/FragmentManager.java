/* Stand-in for androidx's FragmentManager: a transaction on the framework's fragment manager. */
package androidx.fragment.app;

import android.app.Fragment;
import android.app.FragmentTransaction;

public class FragmentManager {
    private final android.app.FragmentManager manager;

    public FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }

    /** beginTransaction */
    public Transaction m() {
        return new Transaction(manager.beginTransaction());
    }

    public static class Transaction {
        private final FragmentTransaction transaction;

        Transaction(FragmentTransaction transaction) {
            this.transaction = transaction;
        }

        /** replace */
        public Transaction n(int containerId, Fragment fragment) {
            transaction.replace(containerId, fragment);
            return this;
        }

        /** commit */
        public int g() {
            return transaction.commit();
        }
    }
}
