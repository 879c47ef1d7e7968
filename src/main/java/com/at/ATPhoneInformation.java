/*
 * Builds the device part of each hit: a per-install random id plus the OS release, the model and
 * the locale. Each value is URL-encoded in UTF-8 and joined as &name=value pairs. The id is read
 * from the preferences named by ATPreference, or written there on first use.
 */
package com.at;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.UUID;

/**
 * The device's details, appended to every hit as query parameters.
 */
public class ATPhoneInformation {

	private final Context context;

	public ATPhoneInformation(Context context) {
		this.context = context;
	}

	/**
	 * Made at random on first use and kept in the preferences, so it stays across launches.
	 */
	public synchronized String getUniqueId() {
		// synchronized makes the read-then-write atomic for this object, so two threads on the
		// first call cannot each create and store a different id.
		SharedPreferences oATPrefs = context.getSharedPreferences(ATPreference.AT_PREFS, Context.MODE_PRIVATE);
		String id = oATPrefs.getString(ATPreference.AT_UNIQUE_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			// commit writes before returning, so the id is stored before any hit carries it.
			oATPrefs.edit().putString(ATPreference.AT_UNIQUE_ID, id).commit();
		}
		return id;
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		try {
			buf.append("&idclient=").append(URLEncoder.encode(getUniqueId(), "UTF-8"))
				.append("&os=").append(URLEncoder.encode("android " + Build.VERSION.RELEASE, "UTF-8"))
				.append("&model=").append(URLEncoder.encode(Build.MODEL, "UTF-8"))
				.append("&lng=").append(URLEncoder.encode(Locale.getDefault().toString(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			ATTag.outputLog("AT.ATPhoneInformation.toString", e);
		}
		return buf.toString();
	}
}
