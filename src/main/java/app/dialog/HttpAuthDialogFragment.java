/*
 * Shows an HTTP authentication prompt that asks for a user name and password and names the host
 * and realm in its message. newInstance packs the request code, a dialog tag, the host, the realm
 * and a callback flag into the fragment arguments. onCreateDialog reads them back when it builds
 * the AlertDialog. Each of the three exits (the keyboard Done action, Login and Cancel) builds an
 * Intent of extras, hands it with the request code to the inherited sendDialogResult, then
 * dismisses. Positive results carry the host, realm and typed credentials, while the cancel result
 * carries only its flag.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.starmicronics.starwebprntpaid.R;

import common.MessageDialog;

public class HttpAuthDialogFragment extends MessageDialog {
    /**
     * The request code doubles as a string resource id: its text becomes the dialog tag, so a code
     * that is not a string resource makes getString throw Resources.NotFoundException.
     */
    public static HttpAuthDialogFragment newInstance(Context context, int requestCode, String hostname, String realm) {

        HttpAuthDialogFragment fragment = new HttpAuthDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("bundle_request_code", requestCode);
        bundle.putString("bundle_dialog_tag", context.getString(requestCode));
        bundle.putString("bundle_host", hostname);
        bundle.putString("bundle_realm", realm);
        bundle.putBoolean("bundle_callback", true);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_http_auth_dialog, (ViewGroup) getView());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The message format gets the host and then the realm, filling its placeholders in that
        // order.
        builder
            .setView(view)
            .setTitle(getString(R.string.basic_auth_dialog_title))
            .setMessage(String.format(
                getString(R.string.basic_auth_dialog_message),
                args.getString("bundle_host"), args.getString("bundle_realm")
            ));

        // Both fields are final so the listeners below can read their text at the moment of
        // submission rather than at creation.
        final EditText userNameEditText = view.findViewById(R.id.editable_user_name);
        final EditText passwordEditText = view.findViewById(R.id.editable_password);
        // Pressing Done on the password field submits like Login, with the same positive label. It
        // also adds hide-keyboard and updated-password flags. Each flag's value repeats its key, so
        // only the flag's presence carries meaning.
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Any other IME action returns false, which leaves it to the editor's default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Intent data = new Intent();
                    data.putExtra("bundle_label_positive", "bundle_label_positive");
                    data.putExtra("bundle_hide_keyboard", "bundle_hide_keyboard");
                    data.putExtra("bundle_updated_password", "bundle_updated_password");
                    data.putExtra("bundle_host", args.getString("bundle_host"));
                    data.putExtra("bundle_realm", args.getString("bundle_realm"));
                    data.putExtra("bundle_user_name", userNameEditText.getText().toString());
                    data.putExtra("bundle_password", passwordEditText.getText().toString());
                    sendDialogResult(args.getInt("bundle_request_code"), data);
                    dismiss();
                    return true;
                }
                return false;
            }
        });

        // Login sends the same extras as Done minus the hide-keyboard and updated-password flags,
        // so a receiver can tell the two paths apart by those keys.
        builder.setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent data = new Intent();
                data.putExtra("bundle_label_positive", "bundle_label_positive");
                data.putExtra("bundle_host", args.getString("bundle_host"));
                data.putExtra("bundle_realm", args.getString("bundle_realm"));
                data.putExtra("bundle_user_name", userNameEditText.getText().toString());
                data.putExtra("bundle_password", passwordEditText.getText().toString());
                sendDialogResult(args.getInt("bundle_request_code"), data);
                dialog.dismiss();
            }
        });

        // Cancel reports only the negative flag, with no host, realm or credentials, so a receiver
        // must not read those from this result.
        builder.setNegativeButton(R.string.CommonCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent data = new Intent();
                data.putExtra("bundle_label_negative", "bundle_label_negative");
                sendDialogResult(args.getInt("bundle_request_code"), data);
                dialog.dismiss();
            }
        });

        return builder.create();

    }
}
