/*
 * Edits the home page URL kept in the default shared preferences under pref_key_arbitrariness.
 * onCreateDialog fills the field with the stored value. The keyboard Done action and OK both
 * normalize the text, write it back to the field, save it and dismiss, while Cancel dismisses
 * without saving. Once the dialog appears, the soft keyboard is requested for the field. The value
 * is only persisted and is never sent through sendDialogResult.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.starmicronics.starwebprntpaid.R;

import java.net.URI;
import java.net.URISyntaxException;

import common.MessageDialog;

public class UrlPreferenceDialogFragment extends MessageDialog {
    // Prepends "http://" when the text parses as a URI without a scheme.
    private String normalizeUrl(String urlString) {
        try {
            URI url = new URI(urlString);
            if (url.getScheme() == null) {
                urlString = "http://" + urlString;
            }
        } catch (URISyntaxException e) {
        }
        return urlString;
    }

    public static UrlPreferenceDialogFragment newInstance(Context context, int requestCode) {
        UrlPreferenceDialogFragment fragment = new UrlPreferenceDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("bundle_request_code", requestCode);
        bundle.putString("bundle_dialog_tag", context.getString(requestCode));
        bundle.putBoolean("bundle_callback", false);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Uses getActivity(), so it must run while the fragment is attached, and apply() writes
     * asynchronously.
     */
    private void saveHomePage(String url) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("pref_key_arbitrariness", url);
        editor.apply();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_url_preference_dialog, (ViewGroup) getView());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.arbitrariness));

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // An empty default means a first-time user sees an empty field.
        String homePage = pref.getString("pref_key_arbitrariness", "");

        final EditText homePageEditText = view.findViewById(R.id.home_page_edit_text);
        homePageEditText.setText(homePage);
        homePageEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // The normalized text is put back into the field first so that the saved value
                    // and the visible text agree.
                    homePageEditText.setText(normalizeUrl(homePageEditText.getText().toString()));
                    saveHomePage(homePageEditText.getText().toString());
                    dismiss();
                    return true;
                }
                return false;
            }
        });

        builder.setView(view);

        builder.setPositiveButton(R.string.CommonOk, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                homePageEditText.setText(normalizeUrl(homePageEditText.getText().toString()));
                saveHomePage(homePageEditText.getText().toString());
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.CommonCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        final AlertDialog dialog = builder.create();
        // The keyboard is requested in onShow, once the dialog and its field are on screen. The
        // null check skips this when the fragment has already detached from its activity.
        dialog.setOnShowListener(new DialogInterface.OnShowListener(){
            @Override
            public void onShow(DialogInterface dialogInterface) {
                if (getActivity() == null) {
                    return;
                }
                EditText editText = dialog.findViewById(R.id.home_page_edit_text);
                InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // SHOW_IMPLICIT marks the request as not explicitly asked for by the user, so the
                // system may decline it.
                inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        return dialog;
    }
}
