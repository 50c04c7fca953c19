/*
 * Lets the user pick which of five interface elements are enabled and stores the choice as a
 * string set in the default shared preferences under pref_key_preference. onCreateDialog checks
 * each box whose label text is in the stored set. OK rebuilds the set from the boxes and writes
 * it, and Cancel closes without writing. The set holds the localized label strings themselves, so
 * a stored entry matches a box only while its string resource resolves to the same text. Unlike
 * the other prompts, this dialog sends nothing through sendDialogResult.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.starmicronics.starwebprntpaid.R;

import java.util.HashSet;
import java.util.Set;

import common.MessageDialog;

public class UiPreferenceDialogFragment extends MessageDialog {
    /**
     * The request code is also a string resource id whose text becomes the dialog tag, and no
     * callback flag is stored.
     */
    public static UiPreferenceDialogFragment newInstance(Context context, int requestCode) {
        UiPreferenceDialogFragment fragment = new UiPreferenceDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("bundle_request_code", requestCode);
        bundle.putString("bundle_dialog_tag", context.getString(requestCode));
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_ui_preference_dialog, (ViewGroup) getView());

        final String homeLabel = getString(R.string.ui_preference_home);
        final String backForwardLabel = getString(R.string.ui_preference_back_forward);
        final String urlLabel = getString(R.string.ui_preference_url);
        final String tabsLabel = getString(R.string.ui_preference_tabs);
        final String fullScreenLabel = getString(R.string.ui_preference_full_screen);

        final CheckBox homeCheckBox = view.findViewById(R.id.homeButtonCheckBox);
        final CheckBox backForwardCheckBox = view.findViewById(R.id.backForwardButtonCheckBox);
        final CheckBox urlCheckBox = view.findViewById(R.id.urlBarCheckBox);
        final CheckBox tabsCheckBox = view.findViewById(R.id.tabsCheckBox);
        final CheckBox fullScreenCheckBox = view.findViewById(R.id.fullScreenCheckBox);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // When the key was never written, the empty default leaves every box unchecked.
        Set<String> keys = pref.getStringSet("pref_key_preference", new HashSet<String>());
        homeCheckBox.setChecked(keys.contains(homeLabel));
        backForwardCheckBox.setChecked(keys.contains(backForwardLabel));
        urlCheckBox.setChecked(keys.contains(urlLabel));
        tabsCheckBox.setChecked(keys.contains(tabsLabel));
        fullScreenCheckBox.setChecked(keys.contains(fullScreenLabel));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setTitle(getString(R.string.preference_dialog_title));

        builder.setPositiveButton(R.string.CommonOk, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent data = new Intent();
                data.putExtra("bundle_label_positive", "bundle_label_positive");

                // A fresh set is built instead of editing the one read above, and it replaces the
                // stored set entirely: with only home and tabs checked, the saved set is exactly
                // those two labels and any earlier entries are dropped.
                Set<String> keys = new HashSet<>();

                if (homeCheckBox.isChecked()) {
                    keys.add(homeLabel);
                }
                if (backForwardCheckBox.isChecked()) {
                    keys.add(backForwardLabel);
                }
                if (urlCheckBox.isChecked()) {
                    keys.add(urlLabel);
                }
                if (tabsCheckBox.isChecked()) {
                    keys.add(tabsLabel);
                }
                if (fullScreenCheckBox.isChecked()) {
                    keys.add(fullScreenLabel);
                }

                // apply() commits to memory at once and writes to disk asynchronously, so a later
                // read in the same process sees the new set.
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = pref.edit();
                editor.putStringSet("pref_key_preference", keys);
                editor.apply();

                dialog.dismiss();
            }
        });

        // Cancel leaves the stored set as it was, and boxes toggled in the dialog are simply
        // discarded.
        builder.setNegativeButton(R.string.CommonCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent data = new Intent();
                data.putExtra("bundle_label_negative", "bundle_label_negative");
                dialog.dismiss();
            }
        });

        return builder.create();
    }
}
