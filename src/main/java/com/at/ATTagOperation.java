/*
 * Wraps either a page hit's params, still to be turned into a URL, or a finished URL. It also
 * holds the database row id it came from, or NULL when it has none. setUrl lets the URL be filled
 * in after construction. isEmpty flags an operation that has neither params nor a non-empty URL.
 */
package com.at;

import android.text.TextUtils;

/**
 * One send queued on ATTag's worker thread: a page hit's params, or an already built URL.
 */
public class ATTagOperation {

	/**
	 * The id of an operation that is not stored in the database.
	 */
	public static final int NULL = -1;

	private final int id;
	private final ATParams params;
	private String url;
	/**
	 * ATTag passes true for OfflineModeNever and sendNow, false for OfflineModeRequired. Nothing reads it yet.
	 */
	@SuppressWarnings("unused")
	private final boolean onlineOnly;

	public ATTagOperation(String url, boolean onlineOnly, int id) {
		this(null, url, onlineOnly, id);
	}

	public ATTagOperation(ATParams params, boolean onlineOnly, int id) {
		this(params, null, onlineOnly, id);
	}

	/**
	 * A bare URL, marked online-only and tied to no stored row.
	 */
	public ATTagOperation(String url) {
		this(null, url, true, NULL);
	}

	private ATTagOperation(ATParams params, String url, boolean onlineOnly, int id) {
		this.params = params;
		this.url = url;
		this.onlineOnly = onlineOnly;
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public ATParams getParams() {
		return params;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isEmpty() {
		return params == null && TextUtils.isEmpty(url);
	}
}
