/*
 * Hosts one WebView per fragment and passes its client callbacks to the host activity through
 * BrowserListener, while handling JavaScript dialogs, HTTP auth, geolocation prompts and file
 * uploads itself. Each of those WebView callbacks stores its pending answer object (JsResult,
 * JsPromptResult, HttpAuthHandler, geolocation callback, file path callback) in a field, then
 * shows a dialog, requests a permission or starts an activity. The reply arrives in
 * onDialogResult, onRequestPermissionsResult or onActivityResult, which completes that object and
 * clears the field. The instance is retained, so the WebView and root view outlive view
 * recreation: the WebView is removed from its frame in onDestroyView and added back in
 * onCreateView. A touch-blocking overlay and a spinner are shown when a page starts and hidden
 * when it finishes.
 */
package com.starmicronics.starwebprnt;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.starmicronics.starwebprntpaid.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import common.MessageDialog;
import app.dialog.DialogResultListener;
import app.dialog.HttpAuthDialogFragment;
import app.dialog.JsPromptDialogFragment;

@SuppressLint(value = { "SetJavaScriptEnabled" })
public class BrowserFragment extends Fragment implements DialogResultListener {

    // The attached Activity must implement this, as onAttach checks. Each method receives,
    // unchanged, the WebView callback with the same name minus the trailing 2. For the boolean
    // methods, the listener's return value becomes the WebView's answer.
    interface BrowserListener {
        void onCloseWindow2(WebView view);

        boolean onCreateWindow2(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg);

        void onPageFinished2(WebView view, String url);

        void onPageStarted2(WebView view, String url, Bitmap favicon);

        void onReceivedError2(WebView view, int errorCode, String description, String failingUrl);

        void onReceivedHttpError2(WebView view, WebResourceRequest request, WebResourceResponse errorResponse);

        void onReceivedSslError2(WebView view, SslErrorHandler handler, SslError error);

        void onReceivedTitle2(WebView view, String title);

        void onRequestFocus2(WebView view);

        boolean shouldOverrideUrlLoading2(WebView view, String url);
    }

    // Handles JavaScript dialogs, geolocation prompts and the file chooser inside the fragment,
    // and forwards window, title and focus events to the listener. It reads and writes the outer
    // fragment's pending fields.
    private class BrowserChromeClient extends WebChromeClient {

        private void showGeolocationDialog(String origin) {

            // Nothing is shown while the fragment is not resumed, but the callback and origin
            // stored by the caller stay in their fields.
            if (!isResumed) return;

            MessageDialog dialog = MessageDialog.newInstance(getActivity(), R.string.geolocation_access_dialog_tag);

            dialog.setTitle(getString(R.string.geolocation_access_dialog_title));
            // The origin is placed directly in front of the resource text to form the message.
            dialog.setMessage(origin + getString(R.string.geolocation_access_dialog_message));
            dialog.setPositiveButtonLabel(getString(R.string.geolocation_access_dialog_allow));
            dialog.setNegativeButtonLabel(getString(R.string.geolocation_access_dialog_block));
            dialog.setCancelable(false);

            dialog.show(getChildFragmentManager());
        }

        @Override
        public void onCloseWindow(WebView view) {
            listener.onCloseWindow2(view);
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            return listener.onCreateWindow2(view, isDialog, isUserGesture, resultMsg);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {

            // Stored before the dialog opens so that onDialogResult or onRequestPermissionsResult
            // can answer it later. A new prompt overwrites any earlier one that has not been
            // answered.
            geolocationCallback = callback;
            geolocationOrigin = origin;
            showGeolocationDialog(origin);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

            // Cancelling and returning true tells WebView the dialog was handled, so it shows no
            // default dialog and the script continues as if the dialog were dismissed.
            if (!isResumed) {
                result.cancel();
                return true;
            }

            // Kept until onDialogResult receives js_dialog_tag and confirms or cancels it. Alerts
            // and confirms share both this field and that tag.
            pendingJsResult = result;

            MessageDialog dialog = MessageDialog.newInstance(getActivity(), R.string.js_dialog_tag);

            // The title is the scheme-and-host prefix produced by extractHostUrl, not the full
            // page URL.
            dialog.setTitle(extractHostUrl(url));
            dialog.setMessage(message);
            dialog.setPositiveButtonLabel(getResources().getString(android.R.string.ok));
            dialog.setCancelable(false);

            dialog.show(getChildFragmentManager());
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {

            if (!isResumed) {
                result.cancel();
                return true;
            }

            pendingJsResult = result;

            MessageDialog dialog = MessageDialog.newInstance(getActivity(), R.string.js_dialog_tag);
            dialog.setTitle(extractHostUrl(url));
            dialog.setMessage(message);
            dialog.setPositiveButtonLabel(getResources().getString(android.R.string.ok));
            // Only this Cancel button separates confirm from alert. A positive result confirms,
            // and any other result cancels.
            dialog.setNegativeButtonLabel(getResources().getString(android.R.string.cancel));
            dialog.setCancelable(false);

            dialog.show(getChildFragmentManager());
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {

            if (!isResumed) {
                result.cancel();
                return true;
            }

            // Answered in onDialogResult with the text from bundle_input_string. The dialog is not
            // given defaultValue.
            pendingJsPromptResult = result;

            JsPromptDialogFragment dialog = JsPromptDialogFragment.newInstance(getActivity(), R.string.js_prompt_dialog_tag, extractHostUrl(url), message);
            dialog.setCancelable(false);

            dialog.show(getChildFragmentManager());
            return true;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            listener.onReceivedTitle2(view, title);
        }

        @Override
        public void onRequestFocus(WebView view) {
            listener.onRequestFocus2(view);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

            // An earlier callback that is still waiting is answered with null (no file) before it
            // is replaced, so no callback is left unanswered.
            if (BrowserFragment.this.filePathCallback != null) {
                BrowserFragment.this.filePathCallback.onReceiveValue(null);
            }

            BrowserFragment.this.filePathCallback = filePathCallback;

            // With permission the chooser opens at once. Otherwise it opens from
            // onRequestPermissionsResult once the request returns, whatever the user decided.
            if (hasStoragePermission()) {
                launchFileChooser();
            } else {
                requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, storagePermissionRequestCode);
            }

            // Returning true commits the fragment to answering filePathCallback, which
            // onActivityResult does.
            return true;
        }

    }

    private class BrowserWebViewClient extends WebViewClient {
        // file スキームの読み込みはエラーページで置き換える
        private WebResourceResponse assetResponseForScheme(String scheme) {

            // Only file: requests are intercepted. Returning null lets WebView load every other
            // request itself.
            if (scheme == null || !scheme.equals("file")) {
                return null;
            }

            AssetManager assets = getResources().getAssets();
            InputStream stream = null;

            try {
                // If the asset cannot be opened, the stream stays null and the response has no
                // body.
                stream = assets.open("error.html");
            } catch (IOException e) {
            }

            return new WebResourceResponse("text/html", null, stream);
        }

        private void showAuthDialog(HttpAuthHandler handler, String host, String realm) {

            // Kept on the client so that onDialogResult can proceed or cancel it once the dialog
            // returns.
            pendingAuthHandler = handler;
            HttpAuthDialogFragment dialog = HttpAuthDialogFragment.newInstance(getActivity(), R.string.basic_auth_dialog_tag, host, realm);
            dialog.setCancelable(false);
            dialog.show(getChildFragmentManager());
        }

        /**
         * Handler of the auth request that is waiting for the dialog. Each new request overwrites
         * it.
         */
        private HttpAuthHandler pendingAuthHandler = null;

        @Override
        public void onPageFinished(WebView view, String url) {

            super.onPageFinished(view, url);
            listener.onPageFinished2(view, url);
            hideLoadingIndicator();
            // Applies the flag that an SSL error may have cleared, then resets it, so the error
            // text covers that one load only.
            updateErrorVisibility();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            super.onPageStarted(view, url, favicon);
            listener.onPageStarted2(view, url, favicon);
            // The overlay and spinner stay up until onPageFinished hides them.
            showLoadingIndicator();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            super.onReceivedError(webView, errorCode, description, failingUrl);
            listener.onReceivedError2(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

            super.onReceivedError(view, request, error);
            // The newer overload turns its error object into the older parameters, so the listener
            // only has one signature to handle.
            listener.onReceivedError2(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {

            String username = null;
            String password = null;

            // Returns credentials saved earlier through setHttpAuthUsernamePassword in
            // onDialogResult. Only an array of exactly two entries is used.
            String[] credentials = view.getHttpAuthUsernamePassword(host, realm);
            if (credentials != null && 2 == credentials.length) {
                username = credentials[0];
                password = credentials[1];
            }

            // Saved credentials are sent only when the handler allows reuse and both values are
            // present. Otherwise the user is asked through the dialog.
            if (handler.useHttpAuthUsernamePassword() && username != null && password != null) {
                handler.proceed(username, password);
            } else {
                showAuthDialog(handler, host, realm);
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {

            super.onReceivedHttpError(view, request, errorResponse);
            listener.onReceivedHttpError2(view, request, errorResponse);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

            super.onReceivedSslError(webView, handler, error);
            // Makes the next onPageFinished hide the WebView and show the error text. The handler
            // itself is left to the listener.
            webViewVisible = false;
            listener.onReceivedSslError2(view, handler, error);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return assetResponseForScheme(request.getUrl().getScheme());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String urlString) {

            // The older overload receives a raw string. A string that cannot be parsed is not
            // intercepted.
            URI uri = null;
            try {
                uri = new URI(urlString);
            } catch (URISyntaxException e) {
                return null;
            }

            return assetResponseForScheme(uri.getScheme());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

            // Clears the cache before each navigation when the cache setting is off. The base
            // implementation hands the decision on to the String overload below, and so to the
            // listener.
            clearCacheIfDisabled(view);
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return listener.shouldOverrideUrlLoading2(view, url);
        }

    }

    // Set on the overlay while a page loads. Returning true consumes every touch, so taps never
    // reach the WebView underneath.
    private static class TouchBlocker implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            v.performClick();
            return true;
        }
    }

    // The host activity, set in onAttach and cleared in onDetach.
    private BrowserListener listener = null;
    private BrowserWebViewClient webViewClient = null;
    // The fragment tag. The WebView's state is stored under this key inside the saved instance
    // Bundle.
    private String stateKey = null;
    private WebView webView = null;

    private View rootView;

    // MediaStore entry created for a possible camera photo. onActivityResult either hands it to
    // the page or deletes it.
    private Uri cameraImageUri;
    private ValueCallback<Uri[]> filePathCallback;
    private GeolocationPermissions.Callback geolocationCallback;
    private String geolocationOrigin;
    // True between onResume and onPause. Dialogs are shown only while it is set.
    private boolean isResumed;
    private JsResult pendingJsResult;

    private JsPromptResult pendingJsPromptResult;

    private TextView errorText = null;

    private LinearLayout touchOverlay = null;
    private ProgressBar progressCircle = null;

    // An SSL error clears it, and updateErrorVisibility reads it and then resets it to true.
    private boolean webViewVisible = true;
    // Request codes for the chooser activity result and the two permission requests. They only
    // need to differ from one another.
    private int fileChooserRequestCode = 1;

    private int storagePermissionRequestCode = 2;

    private int locationPermissionRequestCode = 3;

    // Retaining the instance keeps webView and rootView across configuration changes, so onCreate
    // and onCreateView reuse them instead of building new ones.
    public BrowserFragment() {
        setRetainInstance(true);
    }

    private void clearCacheIfDisabled(WebView view) {

        SharedPreferences sharedPreferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(requireContext());
        // The cache stays on unless the setting is explicitly false. clearCache(true) also removes
        // the files on disk.
        if (!sharedPreferences.getBoolean("pref_key_enable_cache", true)) view.clearCache(true);
    }

    private String extractHostUrl(String url) {

        final String PATTERN = "^(.*?://.*?/)";

        String hostUrl = url;
        Pattern p = Pattern.compile(PATTERN);
        Matcher m = p.matcher(url);
        if (m.find()) hostUrl = m.group();

        return hostUrl;
    }

    private static String getAppVersionName(Context context) {

        // Stays empty when the package lookup fails, in which case the user agent ends with a bare
        // slash.
        String versionName = "";

        PackageManager packageManager = context.getPackageManager();
        try {
            versionName = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {}

        return versionName;
    }

    private void restoreOrLoadPage(Bundle savedInstanceState) {

        // Saved state takes priority. A fragment opened for a new window gets its page through the
        // transport set in onCreate, so nothing is loaded here; the key is removed so this branch
        // runs only once. Otherwise the url argument is loaded, or the default string resource if
        // there is none.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState.getBundle(stateKey));
        } else if (getArguments().containsKey("bundle_key_message")) {
            getArguments().remove("bundle_key_message");
        } else {

            String defaultUrl = getResources().getString(R.string.arbitrariness_default_value);
            String url = getArguments().getString("bundle_key_url", defaultUrl);

            clearCacheIfDisabled(webView);
            webView.loadUrl(url);
        }
    }

    private void updateErrorVisibility() {

        if (webViewVisible) {
            errorText.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
        } else {
            errorText.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
        }

        webViewVisible = true;
    }

    private boolean hasLocationPermission() {
        return getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasStoragePermission() {
        return getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private void hideLoadingIndicator() {

        // These fields are still null before onViewCreated runs, so both branches are guarded.
        if (touchOverlay != null) {
            fadeOutOverlay();
            touchOverlay.setOnTouchListener(null);
        }

        if (progressCircle != null) {
            progressCircle.setVisibility(View.GONE);
        }
    }

    private void launchFileChooser() {

        // A document picker for any file type. With storage permission it is wrapped in a chooser
        // that also offers the camera, which writes into a new MediaStore entry.
        Intent fileIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
        fileIntent.setType("*/*");

        Intent cameraIntent = null;
        if (hasStoragePermission()) {

            // The millisecond timestamp keeps titles distinct from one call to the next.
            String mediaTitle = System.currentTimeMillis() + ".jpg";

            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, mediaTitle);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

            cameraImageUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);

            // createChooser makes the document picker the main choice, and EXTRA_INITIAL_INTENTS
            // adds camera capture beside it.
            fileIntent = Intent.createChooser(fileIntent, null);
            fileIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {cameraIntent});
        }

        startActivityForResult(fileIntent, fileChooserRequestCode);
    }

    private void showLoadingIndicator() {

        if (touchOverlay != null) {
            fadeInOverlay();
            touchOverlay.setOnTouchListener(new TouchBlocker());
        }

        if (progressCircle != null) {
            progressCircle.setVisibility(View.VISIBLE);
        }
    }

    private void fadeOutOverlay() {

        // A null or zero tag means no fade-in is in progress, so a repeated finish does nothing.
        if (touchOverlay == null || touchOverlay.getTag() == null) return;

        long startTime = (long) touchOverlay.getTag();
        if (startTime == 0) return;

        long endTime = System.currentTimeMillis();
        long duration = getResources().getInteger(R.integer.loading_anime_duration);

        // The fade-out lasts as long as the fade-in has run, capped at the full duration, and
        // starts from the alpha already reached. With a 500 ms duration, finishing 200 ms after
        // the start fades from 0.4 to 0 over 200 ms; finishing after 800 ms is clamped to a fade
        // from 1.0 over 500 ms.
        if (endTime - startTime > duration) {
            startTime = endTime - duration;
        }

        Animation anime = new AlphaAnimation(((float) (endTime - startTime)) / duration, 0.0f);
        anime.setDuration(endTime - startTime);

        touchOverlay.setVisibility(View.GONE);
        touchOverlay.startAnimation(anime);

        // Zero marks this fade-in as used up.
        touchOverlay.setTag((long) 0);
    }

    private void fadeInOverlay() {

        int duration = getResources().getInteger(R.integer.loading_anime_duration);

        Animation anime = new AlphaAnimation(0.0f, 1.0f);
        anime.setDuration(duration);

        touchOverlay.startAnimation(anime);
        touchOverlay.setVisibility(View.VISIBLE);

        long startTime = System.currentTimeMillis();
        // The start time is stored in the view tag as a Long and read back by fadeOutOverlay.
        touchOverlay.setTag(startTime);
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

        // Removes the retained WebView from the old frame so onCreateView can add it to a frame
        // again, because a View that already has a parent cannot be added elsewhere.
        if (getView() != null) {
            ((FrameLayout) (getView().findViewById(R.id.webViewFrameLayout))).removeView(webView);
        }
    }

    @Override
    public void onDetach() {

        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {

        super.onPause();
        isResumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The chooser opens even if storage was denied. launchFileChooser then offers only the
        // document picker.
        if (requestCode == storagePermissionRequestCode) {
            launchFileChooser();
        } else if (requestCode == locationPermissionRequestCode) {

            // The grant is read from the current permission state, not from grantResults.
            boolean grant = hasLocationPermission();

            if (geolocationOrigin == null || geolocationCallback == null) return;

            // The same value is passed for allow and retain, so a denial is remembered for the
            // origin as well.
            geolocationCallback.invoke(geolocationOrigin, grant, grant);

            geolocationCallback = null;
            geolocationOrigin = null;
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        isResumed = true;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean enabled = sharedPref.getBoolean("pref_key_allow_3rd_party_cookie", false);
        // Read on every resume so a change to the setting applies when the user returns.
        // Third-party cookies are refused by default.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, enabled);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        Bundle state = new Bundle();
        // Pending JavaScript dialogs are cancelled before saving, because their result objects
        // cannot be put in the Bundle and the page script is waiting on them.
        if (pendingJsResult != null) {
            pendingJsResult.cancel();
            pendingJsResult = null;
        }

        if (pendingJsPromptResult != null) {
            pendingJsPromptResult.cancel();

            pendingJsPromptResult = null;
        }

        // The WebView state is nested under stateKey and read back in restoreOrLoadPage.
        webView.saveState(state);
        outState.putBundle(stateKey, state);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Mixed content is always allowed. Multiple windows are turned on so onCreateWindow is
        // called. JavaScript and DOM storage are on, and pinch zoom works without on-screen
        // buttons.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        errorText = view.findViewById(R.id.errorText);

        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        errorText.setVisibility(View.GONE);

        webView.setVisibility(View.VISIBLE);
        webView.setTag(stateKey);

        touchOverlay = view.findViewById(R.id.ignoringTouchEventOverlay);
        progressCircle = view.findViewById(R.id.progressCircle);
        progressCircle.setVisibility(View.GONE);

        webView.getSettings().setGeolocationEnabled(true);
        // This client's callbacks use errorText, touchOverlay and progressCircle, which are found
        // above.
        webView.setWebViewClient(webViewClient);

        // 末尾に StarWebPRNTBrowser の文字列を追加
        String ua = webView.getSettings().getUserAgentString();
        webView.getSettings().setUserAgentString(ua + " StarWebPRNTBrowser/" + getAppVersionName(getActivity()));

        webView.requestFocus();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        // Results for other request codes are ignored.
        if (requestCode != fileChooserRequestCode) return;

        if (filePathCallback == null) {
            super.onActivityResult(requestCode, resultCode, intent);
            return;
        }

        // Stays null when the user cancels, so the page sees no file selected.
        Uri[] results = null;

        if (resultCode == Activity.RESULT_OK) {

            // An OK result with no data means the camera was used. The prepared MediaStore URI
            // becomes the answer and is cleared so it is not deleted below.
            if (intent == null || intent.getDataString() == null || intent.getDataString().length() == 0) {
                results = new Uri[]{ cameraImageUri };
                cameraImageUri = null;
            } else {
                results = new Uri[]{ intent.getData() };
            }
        }

        // The entry made for a photo that was not taken is removed again.
        if (cameraImageUri != null) getActivity().getContentResolver().delete(cameraImageUri, null, null);
        cameraImageUri = null;

        filePathCallback.onReceiveValue(results);

        filePathCallback = null;
    }

    @Override
    public void onDialogResult(int tag, Intent resultIntent) {

        // Each key's presence, not its value, marks which button was pressed or whether the
        // password was updated.
        boolean isUpdated = resultIntent.hasExtra("bundle_updated_password");
        boolean isPositive = resultIntent.hasExtra("bundle_label_positive");
        boolean isNegative = resultIntent.hasExtra("bundle_label_negative");

        switch (tag) {
            case R.string.basic_auth_dialog_tag:
                {

                    // If the user neither confirmed nor updated, the request is cancelled only on
                    // an explicit negative; otherwise the handler stays pending.
                    if (!isPositive && !isUpdated) {
                        if (isNegative) webViewClient.pendingAuthHandler.cancel();
                    } else {

                        String host = resultIntent.getStringExtra("bundle_host");
                        String realm = resultIntent.getStringExtra("bundle_realm");
                        String userName = resultIntent.getStringExtra("bundle_user_name");
                        String password = resultIntent.getStringExtra("bundle_password");

                        // Saved so the next auth request for this host and realm can proceed
                        // without the dialog.
                        webView.setHttpAuthUsernamePassword(host, realm, userName, password);
                        webViewClient.pendingAuthHandler.proceed(userName, password);
                    }

                    break;
                }

            case R.string.geolocation_access_dialog_tag:
                {

                    if (geolocationOrigin == null || geolocationCallback == null) break;

                    // Block is answered at once; only Allow waits for the OS permission.
                    if (!isPositive || hasLocationPermission()) {
                        // Block answers false and Allow answers true; both are remembered for the
                        // origin.
                        geolocationCallback.invoke(geolocationOrigin, isPositive, true);
                        geolocationCallback = null;
                        geolocationOrigin = null;
                    } else {
                        requestPermissions(new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, locationPermissionRequestCode);
                    }

                    break;
                }

            case R.string.js_dialog_tag:
                {

                    // Only the positive button confirms. A negative or any other result cancels,
                    // and the field is cleared either way.
                    if (pendingJsResult != null) {
                        if (isPositive) {
                            pendingJsResult.confirm();
                        } else {
                            pendingJsResult.cancel();
                        }
                    }

                    pendingJsResult = null;
                    break;
                }

            case R.string.js_prompt_dialog_tag:
                {

                    if (pendingJsPromptResult != null) {

                        // On cancel the typed text is ignored.
                        String inputString = resultIntent.getStringExtra("bundle_input_string");
                        if (isPositive) {
                            pendingJsPromptResult.confirm(inputString);
                        } else {
                            pendingJsPromptResult.cancel();
                        }
                    }

                    pendingJsPromptResult = null;
                    break;
                }
        }
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        // Attaching fails unless the activity implements BrowserListener.
        if (!(context instanceof BrowserListener)) {
            throw new ClassCastException("Activity does not implement TabFragment.Listener.");
        }

        listener = (BrowserListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        stateKey = getTag();
        webViewClient = new BrowserWebViewClient();

        // A WebView is created only when none exists yet.
        if (webView == null) {
            Context context = getContext();
            webView = new WebView(context);
        }

        webView.setWebChromeClient(new BrowserChromeClient());
        webView.setId(R.id.webView1);

        // A fragment created for onCreateWindow carries WebView's Message. Putting this WebView
        // into its transport and sending the message makes WebView load the new window into it.
        if (getArguments().containsKey("bundle_key_message")) {

            Bundle args = getArguments();
            Message resultMsg = args.getParcelable("bundle_key_message");
            if (resultMsg != null) {
                ((WebView.WebViewTransport) resultMsg.obj).setWebView(webView);
                resultMsg.sendToTarget();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated once and then reused. The retained WebView is added back each time, after
        // onDestroyView removed it.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.tab_fragment, container, false);
        }

        FrameLayout frameLayout = rootView.findViewById(R.id.webViewFrameLayout);
        frameLayout.addView(webView);

        restoreOrLoadPage(savedInstanceState);
        return rootView;
    }

    @Override
    public void onDestroy() {

        // The clients are cleared before destroy so no further callbacks reach this fragment.
        // Setting webView to null lets a later onCreate build a new one.
        if (webView != null) {
            webView.stopLoading();
            webView.clearCache(true);
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
            webView = null;
        }

        super.onDestroy();
    }

}
