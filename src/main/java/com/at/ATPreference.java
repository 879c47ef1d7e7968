/*
 * Names the private preferences file and the keys under which launch history, install referrer and
 * an id are persisted.
 */
package com.at;

public class ATPreference {

	public static final String AT_PREFS = "ATPrefs";
	public static final String AT_FIRST_LAUNCH = "ATFirstLaunch";
	public static final String AT_FIRST_LAUNCH_COUNT = "ATFirstLaunchCount";
	public static final String AT_REFERRER = "ATReferrer";
	public static final String AT_LAST_LAUNCH = "ATLastLaunch";
	public static final String AT_UNIQUE_ID = "ATUniqueId";
}
