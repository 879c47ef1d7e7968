/*
 * Collects one hit's name/value pairs in the order first put and renders them as a URL-encoded
 * fragment that begins with '&', ready to be appended to a URL. Alongside the pairs it carries a
 * background flag. setNetwork derives the cn value from the offline mode and the connection.
 */
package com.at;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The parameters of one page hit, handed to ATTag.tagPage.
 */
public class ATParams {

	/**
	 * Names of the parameters that ATTag appends, each written as its lower-case name.
	 */
	public enum KEY {
		S2, NA, HL, LCH, REF, FLD, DSLU, CN;

		@Override
		public String toString() {
			// Locale.US fixes the lower-casing whatever the device language, so CN always becomes
			// cn.
			return name().toLowerCase(Locale.US);
		}
	}

	/**
	 * TASK marks a hit sent from a background task; ATTag then adds &bg=task.
	 */
	public enum BackgroundType { DEFAULT, TASK }

	private final Map<String, String> params = new LinkedHashMap<String, String>();
	private BackgroundType background = BackgroundType.DEFAULT;

	/**
	 * A later value of the same name replaces the earlier one and keeps its place.
	 */
	public void put(String name, String value) {
		params.put(name, value);
	}

	public boolean hasLevel2() {
		return params.containsKey(KEY.S2.toString());
	}

	public void setNetwork(String network) {
		put(KEY.CN.toString(), network);
	}

	public void setNetwork(ATTag.OfflineMode mode, ATReachability.NetworkStatus status) {
		// Offline wins over everything: no network at all, or OfflineModeAlways even on Wi-Fi,
		// gives cn=offline. Otherwise Wi-Fi gives wifi, and any other connected network gives
		// mobile.
		if (status == ATReachability.NetworkStatus.NotReachable || mode == ATTag.OfflineMode.OfflineModeAlways)
			setNetwork("offline");
		else if (status == ATReachability.NetworkStatus.ReachableViaWiFi)
			setNetwork("wifi");
		else
			setNetwork("mobile");
	}

	public BackgroundType getIsPerformingBackground() {
		return background;
	}

	public void setIsPerformingBackground(BackgroundType background) {
		this.background = background;
	}

	/**
	 * "&name=value" for each parameter in the order first put, values URL-encoded in UTF-8.
	 */
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// Only values are encoded, names go out as they stand; a space becomes '+' and '|'
				// becomes %7C, as the tests expect.
				buf.append('&').append(entry.getKey()).append('=')
						.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// The pairs appended before the exception are still returned.
			ATTag.outputLog("AT.ATParams.toString", e);
		}
		return buf.toString();
	}
}
