/*
 * Stand-in for the support library's alert dialog, under the shortened names the app calls
 * (android.support.v7.app.c, its builder c.a, the builder's parameters in the public field a).
 * The support library is served only as AARs, which Maven puts on no class path and which come
 * without their R classes, and no release holds these names, so this small working version takes
 * its place: c is an android.app.AlertDialog, and the builder fills it from its parameters.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {

    protected c(Context context) {
        super(context);
    }

    /** The builder's parameters; the app sets some of them directly. */
    public static class Params {
        /** The context the dialog is made with. */
        public final Context a;
        /** Title. */
        public CharSequence f;
        /** Negative button text. */
        public CharSequence l;
        /** Negative button listener. */
        public DialogInterface.OnClickListener n;

        public CharSequence message;
        public View view;
        public CharSequence positiveText;
        public DialogInterface.OnClickListener positiveListener;
        public DialogInterface.OnCancelListener cancelListener;
        public boolean cancelable = true;

        Params(Context context) {
            a = context;
        }
    }

    /** The builder. */
    public static class a {
        public final Params a;

        public a(Context context) {
            a = new Params(context);
        }

        /** Sets the dialog's content view. */
        public a a(View view) {
            a.view = view;
            return this;
        }

        /** Sets the message. */
        public a b(CharSequence message) {
            a.message = message;
            return this;
        }

        /** Sets the positive (OK) button and its listener. */
        public a a(DialogInterface.OnClickListener listener) {
            a.positiveText = a.a.getText(android.R.string.ok);
            a.positiveListener = listener;
            return this;
        }

        /** Sets the cancel listener. */
        public a a(DialogInterface.OnCancelListener listener) {
            a.cancelListener = listener;
            return this;
        }

        /** Creates the dialog from the parameters; show() shows it. */
        public c a() {
            c dialog = new c(a.a);
            if (a.f != null) {
                dialog.setTitle(a.f);
            }
            if (a.message != null) {
                dialog.setMessage(a.message);
            }
            if (a.view != null) {
                dialog.setView(a.view);
            }
            if (a.positiveText != null) {
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, a.positiveText, a.positiveListener);
            }
            if (a.l != null) {
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, a.l, a.n);
            }
            dialog.setCancelable(a.cancelable);
            dialog.setOnCancelListener(a.cancelListener);
            return dialog;
        }
    }
}
