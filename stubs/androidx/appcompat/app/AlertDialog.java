/* Stand-in for androidx's AlertDialog: its builder shows a framework AlertDialog. */
package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;

public class AlertDialog {
    public static class Builder {
        private final android.app.AlertDialog.Builder builder;

        public Builder(Context context) {
            builder = new android.app.AlertDialog.Builder(context);
        }

        /** setTitle */
        public Builder p(int titleId) {
            builder.setTitle(titleId);
            return this;
        }

        /** setMessage */
        public Builder f(int messageId) {
            builder.setMessage(messageId);
            return this;
        }

        /** setPositiveButton */
        public Builder l(int textId, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(textId, listener);
            return this;
        }

        /** setNegativeButton */
        public Builder i(int textId, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(textId, listener);
            return this;
        }

        /** show */
        public android.app.AlertDialog s() {
            return builder.show();
        }
    }
}
