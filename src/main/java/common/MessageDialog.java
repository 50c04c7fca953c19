/*
 * Shows an alert dialog whose title, message and button labels are stored in its fragment
 * arguments, and reports each click back as a request code plus an Intent. Callers create it with
 * newInstance, fill it with the setters, then call show. onCreateDialog reads the arguments only
 * when the dialog is built, and every click, or an enabled cancel, goes through reporter into
 * sendDialogResult, which picks the listener.
 */
package common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.dialog.DialogResultListener;

/**
 * Dialog with a title, a message and up to two buttons. Everything it shows is kept in its
 * arguments, so a recreated dialog shows the same. A button reports to the DialogResultListener
 * that asked: the fragment that shows it through its child fragment manager, else the activity.
 */
public class MessageDialog extends DialogFragment {

    /**
     * @param context     context that resolves the tag
     * @param requestCode string resource id; its text is the fragment tag
     * @return dialog without title, message or buttons
     */
    public static MessageDialog newInstance(Context context, int requestCode) {
        // The resource id is used twice: its text becomes the fragment tag, and the id itself is
        // the request code sent back with every result.
        MessageDialog fragment = new MessageDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("bundle_request_code", requestCode);
        bundle.putString("bundle_dialog_tag", context.getString(requestCode));
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Creates an empty arguments bundle on first use, so the setters also work on a dialog made
     * with the plain constructor; values set after onCreateDialog has run do not change the dialog
     * already built.
     */
    private Bundle args() {
        if (getArguments() == null) {
            setArguments(new Bundle());
        }
        return getArguments();
    }

    public void setTitle(String title) {
        args().putString("bundle_title", title);
    }

    public void setMessage(String message) {
        args().putString("bundle_message_string", message);
    }

    public void setPositiveButtonLabel(String label) {
        args().putString("bundle_positive_button", label);
    }

    public void setPositiveButtonText(String text) {
        setPositiveButtonLabel(text);
    }

    public void setNegativeButtonLabel(String label) {
        args().putString("bundle_negative_button", label);
    }

    public void setNegativeButtonText(String text) {
        setNegativeButtonLabel(text);
    }

    /**
     * Shows the dialog under the tag held in "bundle_dialog_tag".
     */
    public void show(FragmentManager manager) {
        // A dialog made without newInstance has no stored tag, so it is shown with a null tag.
        show(manager, args().getString("bundle_dialog_tag"));
    }

    /**
     * Hands the result to the listener that asked for it, unless "bundle_callback" is false.
     */
    protected void sendDialogResult(int requestCode, Intent data) {
        // The default is true, so results go out unless the arguments hold false under this key.
        if (!args().getBoolean("bundle_callback", true)) {
            return;
        }
        DialogResultListener listener = null;
        // The parent fragment wins over the activity; when neither implements the listener, the
        // result is dropped without notice.
        if (getParentFragment() instanceof DialogResultListener) {
            listener = (DialogResultListener) getParentFragment();
        } else if (getActivity() instanceof DialogResultListener) {
            listener = (DialogResultListener) getActivity();
        }
        if (listener != null) {
            listener.onDialogResult(requestCode, data);
        }
    }

    private DialogInterface.OnClickListener reporter(final String label) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The extra uses the label as both key and value, so a listener tells the buttons
                // apart by which label key the Intent holds; the request code read below is 0 when
                // none was stored.
                Intent data = new Intent();
                data.putExtra(label, label);
                sendDialogResult(args().getInt("bundle_request_code"), data);
            }
        };
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = args();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(args.getString("bundle_title"));
        builder.setMessage(args.getString("bundle_message_string"));
        // A button is added only when its label is set, so a dialog with no labels has no buttons
        // and can only be cancelled.
        if (args.getString("bundle_positive_button") != null) {
            builder.setPositiveButton(args.getString("bundle_positive_button"), reporter("bundle_label_positive"));
        }
        if (args.getString("bundle_negative_button") != null) {
            builder.setNegativeButton(args.getString("bundle_negative_button"), reporter("bundle_label_negative"));
        }
        return builder.create();
    }

    /**
     * A dialog whose arguments hold "bundle_cancel" reports the back key or an outside touch as
     * its negative button.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A cancel goes through the negative reporter, so the listener cannot tell it from a
        // negative click; with the default false, a cancel is not reported.
        if (args().getBoolean("bundle_cancel", false)) {
            reporter("bundle_label_negative").onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
        }
    }
}
