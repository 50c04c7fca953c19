/*
 * Checks a launch URI. It is valid only when its path matches the configured scheme path, ignoring
 * case, and it carries a url query parameter; otherwise getUrl returns an empty string.
 */
package com.starmicronics.starwebprnt;

import android.content.Context;
import android.net.Uri;

import com.starmicronics.starwebprntpaid.R;

class UrlSchemeParser {

	private String url;
	private boolean valid;

	UrlSchemeParser(Uri uri, Context context) {

		url = "";
		valid = false;

		if (uri == null) return;

		String path = uri.getPath();
		if (path == null || path.isEmpty()) return;

		if (!path.equalsIgnoreCase(context.getString(R.string.UrlSchemePath))) return;

		url = uri.getQueryParameter("url");
		if (url == null) return;

		valid = true;
	}

	String getUrl() {
		return url;
	}

	boolean isValid() {
		return valid;
	}

}
