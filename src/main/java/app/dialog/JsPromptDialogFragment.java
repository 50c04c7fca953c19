/*
 * Shows a prompt with a caller-supplied title and message and a single text field, and returns the
 * typed text. newInstance stores the request code, a tag taken from the string resource with that
 * id, the title, the message, and cancel and callback flags. onCreateDialog reads them back. Done
 * on the keyboard and OK both send the positive flag plus the text through the inherited
 * sendDialogResult, while Cancel sends only the negative flag.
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

public class JsPromptDialogFragment extends MessageDialog {
    /**
     * requestCode must be a string resource id, since context.getString resolves it for the tag.
     */
    public static JsPromptDialogFragment newInstance(Context context, int requestCode, String title, String message) {
        JsPromptDialogFragment fragment = new JsPromptDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("bundle_dialog_tag", context.getString(requestCode));
        bundle.putInt("bundle_request_code", requestCode);
        bundle.putString("bundle_title", title);
        bundle.putString("bundle_message_string", message);
        bundle.putBoolean("bundle_cancel", true);
        bundle.putBoolean("bundle_callback", true);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Bundle args = getArguments();

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_js_prompt_dialog, (ViewGroup) getView());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setTitle(args.getString("bundle_title"));
        builder.setMessage(args.getString("bundle_message_string"));

        final EditText editText = view.findViewById(R.id.js_prompt_edittext);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Done mirrors OK so that submitting from the keyboard gives the same result. The
                // fragment's own dismiss() is used because no DialogInterface is passed here.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Intent data = new Intent();
                    data.putExtra("bundle_label_positive", "bundle_label_positive");
                    data.putExtra("bundle_input_string", editText.getText().toString());
                    sendDialogResult(args.getInt("bundle_request_code"), data);
                    dismiss();
                    return true;
                }
                // Other IME actions fall through to the editor's default handling.
                return false;
            }
        });

        builder.setPositiveButton(R.string.CommonOk, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent data = new Intent();
                data.putExtra("bundle_label_positive", "bundle_label_positive");
                // The text is read when OK is pressed, so it reflects the latest edit. An
                // untouched field yields an empty string, not null.
                data.putExtra("bundle_input_string", editText.getText().toString());
                sendDialogResult(args.getInt("bundle_request_code"), data);
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.CommonCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent data = new Intent();
                // Cancel carries no input string, so a receiver should check which flag is present
                // before reading bundle_input_string.
                data.putExtra("bundle_label_negative", "bundle_label_negative");
                sendDialogResult(args.getInt("bundle_request_code"), data);
                dialog.dismiss();
            }
        });

        return builder.create();
    }
}
