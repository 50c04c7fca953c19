/*
 * Checks the browser's JavaScript, HTTP authentication and geolocation dialogs by calling the web
 * view's chrome and view clients directly. Each test then presses buttons on the dialog fragment
 * that the client opened in the tab's child fragment manager. The result objects' callbacks record
 * their answers in answers, so each test asserts on the strings they added. Tabs are found by
 * fragment tags such as tag0, and dialogs by their tag string resources.
 */
package com.starmicronics.starwebprnt;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.starmicronics.starwebprntpaid.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static com.starmicronics.starwebprnt.MainActivityTest.idle;
import static com.starmicronics.starwebprnt.MainActivityTest.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 5: a page's alert, confirm, prompt, basic-auth and geolocation dialogs, each answered back
 * to the tab that opened it.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserDialogsTest {

    private MainActivity activity;
    /**
     * Each entry is what a result object was answered with, in order, so a test can assert the
     * whole sequence.
     */
    private final List<String> answers = new ArrayList<>();

    @Before
    public void setUp() {
        // Launched with a plain main intent; the tests expect its first tab under tag0.
        activity = MainActivityTest.launch(new Intent(Intent.ACTION_MAIN));
    }

    private Fragment tab(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private WebChromeClient chrome(String tag) {
        return shadowOf(webView(activity, tag)).getWebChromeClient();
    }

    /** Presses a button of the dialog shown under the given tag string, typing texts first. */
    private AlertDialog answer(String tabTag, int dialogTag, int button, Object... texts) {
        // idle() runs before the lookup and again after the click, so the dialog's showing and its
        // answer can complete before the caller asserts.
        idle();
        DialogFragment fragment = (DialogFragment) tab(tabTag).getChildFragmentManager()
                .findFragmentByTag(activity.getString(dialogTag));
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        // texts holds pairs of a view id and the text typed into it, for example
        // R.id.js_prompt_edittext and "Ann", so its length must be even.
        for (int i = 0; i < texts.length; i += 2) {
            ((EditText) dialog.findViewById((Integer) texts[i])).setText((String) texts[i + 1]);
        }
        dialog.getButton(button).performClick();
        idle();
        return dialog;
    }

    private JsResult jsResult() {
        // The receiver gets the JsResult once it is answered and records confirm or cancel from
        // getResult.
        return new JsResult(r -> answers.add(r.getResult() ? "confirm" : "cancel"));
    }

    @Test
    public void alertInHiddenTabIsAnsweredToThatTab() {
        MainActivityTest.click(activity, R.id.action_new_tab);
        // Opening a new tab hides tag0, so the alert is raised in a tab that is not showing.
        assertTrue(tab("tag0").isHidden());

        assertTrue(chrome("tag0").onJsAlert(webView(activity, "tag0"), "https://example.org/p/q", "Hello", jsResult()));
        AlertDialog dialog = answer("tag0", R.string.js_dialog_tag, DialogInterface.BUTTON_POSITIVE);
        // An alert offers only the positive button; the negative one is hidden.
        assertEquals(android.view.View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertEquals(List.of("confirm"), answers);
    }

    @Test
    public void confirmOkConfirmsAndCancelCancels() {
        JsResult ok = jsResult();
        chrome("tag0").onJsConfirm(webView(activity, "tag0"), "https://example.org/", "Sure?", ok);
        answer("tag0", R.string.js_dialog_tag, DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("confirm"), answers);

        JsResult no = jsResult();
        chrome("tag0").onJsConfirm(webView(activity, "tag0"), "https://example.org/", "Sure?", no);
        answer("tag0", R.string.js_dialog_tag, DialogInterface.BUTTON_NEGATIVE);
        // The second answer is checked through the shadow's record of the cancel.
        assertTrue(shadowOf(no).wasCancelled());
    }

    @Test
    public void promptReturnsTypedTextOrCancel() {
        // getStringResult holds the text that the dialog confirmed with, so the typed name reaches
        // answers.
        JsPromptResult typed = new JsPromptResult(r -> answers.add(((JsPromptResult) r).getStringResult()));
        chrome("tag0").onJsPrompt(webView(activity, "tag0"), "https://example.org/", "Name?", "", typed);
        answer("tag0", R.string.js_prompt_dialog_tag, DialogInterface.BUTTON_POSITIVE,
                R.id.js_prompt_edittext, "Ann");
        assertEquals(List.of("Ann"), answers);

        JsPromptResult cancelled = new JsPromptResult(r -> answers.add("?"));
        chrome("tag0").onJsPrompt(webView(activity, "tag0"), "https://example.org/", "Name?", "", cancelled);
        answer("tag0", R.string.js_prompt_dialog_tag, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(cancelled).wasCancelled());
    }

    @Test
    public void basicAuthLoginProceedsAndCancelCancels() {
        WebView view = webView(activity, "tag0");
        // Records proceed as user:password and cancel as cancel, in call order.
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public boolean useHttpAuthUsernamePassword() {
                return false;
            }

            @Override
            public void proceed(String username, String password) {
                answers.add(username + ":" + password);
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
        shadowOf(view).getWebViewClient().onReceivedHttpAuthRequest(view, handler, "example.org", "realm");
        // Ids and texts alternate: the user name field gets ann and the password field gets
        // secret, so proceed records ann:secret.
        answer("tag0", R.string.basic_auth_dialog_tag, DialogInterface.BUTTON_POSITIVE,
                R.id.editable_user_name, "ann", R.id.editable_password, "secret");
        shadowOf(view).getWebViewClient().onReceivedHttpAuthRequest(view, handler, "example.org", "realm");
        answer("tag0", R.string.basic_auth_dialog_tag, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(List.of("ann:secret", "cancel"), answers);
    }

    @Test
    public void geolocationAnswerReachesCallback() {
        GeolocationPermissions.Callback callback =
                (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain);
        // Without the OS permission, Block is answered at once.
        chrome("tag0").onGeolocationPermissionsShowPrompt("https://blocked.example", callback);
        answer("tag0", R.string.geolocation_access_dialog_tag, DialogInterface.BUTTON_NEGATIVE);
        // From here on the app holds the location permission, so the next prompts ask about the
        // origin and the answer follows the pressed button.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        chrome("tag0").onGeolocationPermissionsShowPrompt("https://example.org", callback);
        AlertDialog dialog = answer("tag0", R.string.geolocation_access_dialog_tag, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("https://example.org wants to use your location.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        chrome("tag0").onGeolocationPermissionsShowPrompt("https://maps.example", callback);
        dialog = answer("tag0", R.string.geolocation_access_dialog_tag, DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://maps.example wants to use your location.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Each answer is origin, allow, retain: only the positive press allows, and retain is true
        // in every answer, even the blocked one.
        assertEquals(List.of("https://blocked.example false true", "https://example.org false true",
                "https://maps.example true true"), answers);
        // No geolocation dialog fragment is left in the activity's own fragment manager after the
        // answers.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(
                activity.getString(R.string.geolocation_access_dialog_tag)));
    }
}
