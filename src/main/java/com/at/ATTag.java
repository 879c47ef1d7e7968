/*
 * Builds analytics hit URLs from ATParams plus device, clock and launch data, then sends them over
 * HTTP or keeps them in a local database for later. Static entry points reach the one instance
 * made by init; tagPage routes each hit by OfflineMode, either storing it at once or queueing it
 * for a one-thread executor. The worker takes operations oldest-first, sends every stored hit
 * before the new one, and stores the new one when sending fails or stored hits remain, unless the
 * mode is OfflineModeNever. Hits longer than 1600 characters are split into numbered parts that
 * share the base URL and are queued separately. Launch counters and dates persist in shared
 * preferences across runs.
 */
package com.at;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Stack;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;

public class ATTag {

	/**
	 * Never: queue and send, never store. Required: queue, and store when it can't be sent.
	 * Always: build and store at once without touching the network.
	 */
	public enum OfflineMode { OfflineModeNever, OfflineModeRequired, OfflineModeAlways }

	/**
	 * Set by the first init call; stop does not clear it, so later init calls return the stopped
	 * instance.
	 */
	private static ATTag INSTANCE = null;

    public static final String LOG_TAG = "ATXITI";

	private static final String VTAG = "1.3.000";
	private static final String BASE_AT_URL = "/hit.xitif";

	private static final String AT_STANDARDSEPARATOR = "&";
	/**
	 * Longest URL doRequest sends as one request; anything longer goes through splitHit.
	 */
	private static final int AT_MAXHITLENGTH = 1600;
	/**
	 * Room reserved in each split part for its "&mh=" tag.
	 */
	private static final int AT_MHVARIABLELENGTH = 30;
	private final static String utf8 = "UTF-8";

	private String protocolUrl = "http";
	private Context context;
	private String subdomain;
	private String logdomain;

	private String siteId;
	private String subsiteId;
	private ATPhoneInformation phoneInfo;
	private ATDbHelper dbHelper;
	private ATReachability mReachability;
	public OfflineMode offlinemode;

	/**
	 * Static so the static outputLog can read it; setModeDebug changes it for every caller.
	 */
	private static boolean OPEN_DEBUG_URL;

	/**
	 * Persisted count of hits sent with lch=1; it stops growing at 2.
	 */
	private int countFirstHits;
	/**
	 * Not persisted, so dslu is added only to the first two hits built by this instance.
	 */
	private int countFirstHitsForSession;
	private String firstLaunchDate;
	/**
	 * Whole days since the previous launch, set once in the constructor.
	 */
	private long dayCount;

    private final ScheduledThreadPoolExecutor mAsyncLoader = new ScheduledThreadPoolExecutor(1);
    /**
     * add inserts at index 0 and pop removes the end, so operations leave oldest-first. Each add
     * schedules one run of the runnable, so pops match adds.
     */
    private final Stack<ATTagOperation> mThingsToLoad = new Stack<ATTagOperation>();
    private final Runnable mPopStackRunnable = new Runnable() {
        @Override
        public void run() {
            ATTagOperation r = null;
            // The lock covers only the pop, so callers of add are not blocked while the hit is
            // sent.
            synchronized(mThingsToLoad) {
                if (!mThingsToLoad.empty()) {
                    r = mThingsToLoad.pop();
                }
            }
            if (r != null) {
            	runSendOrSaveHits(r);
            }
        }
    };
	
	/**
	 * Must run once per instance: computeTimeBetweenLastLaunches overwrites the stored last-launch
	 * date with today.
	 */
	private ATTag(Context context, String subdomain, String siteId, String subsiteId,
				  OfflineMode offMode )
	{
		this.subdomain = subdomain;
		this.siteId = siteId;
		this.subsiteId = subsiteId;
		this.offlinemode = offMode;
		this.logdomain = ".xiti.com";

		this.context = context;

		initDatabase(context);

		this.mReachability = new ATReachability(context);
		this.phoneInfo = new ATPhoneInformation(context);

		SharedPreferences oATPrefs = this.context.getSharedPreferences(ATPreference.AT_PREFS, Context.MODE_PRIVATE);
		firstLaunchDate = oATPrefs.getString(ATPreference.AT_FIRST_LAUNCH, "");
		countFirstHits = oATPrefs.getInt(ATPreference.AT_FIRST_LAUNCH_COUNT, 0);
		countFirstHitsForSession = 0;

		computeTimeBetweenLastLaunches(oATPrefs);
	}

	/**
	 * The stored date parses to midnight of that day. If it was three days ago and it is now
	 * 18:00, the difference is 3 days 18 hours, giving dayCount 3.
	 */
	private void computeTimeBetweenLastLaunches(SharedPreferences pref) {
		SimpleDateFormat datePattern = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
		String lastLaunchDate = pref.getString(ATPreference.AT_LAST_LAUNCH, "");
		Date now = new Date();

		if (lastLaunchDate.length() == 0) {
			dayCount = 0L;
		} else {
			try {
				long diff = now.getTime() - datePattern.parse(lastLaunchDate).getTime();

				// Integer division drops the partial day.
				dayCount = (diff / (24 * 60 * 60 * 1000));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		// Today is written even when parsing failed, so the next launch measures from today.
		pref.edit().putString(ATPreference.AT_LAST_LAUNCH, datePattern.format(now)).commit();
	}

	/**
	 * Only the first call uses its arguments; every later call returns the existing instance
	 * unchanged.
	 */
	public static ATTag init(Context context, String subdomain, String siteId, String subsiteId,
							 OfflineMode offMode) {
		if (INSTANCE == null)
			INSTANCE = new ATTag(context, subdomain, siteId, subsiteId, offMode);
		return INSTANCE;
	}

	public static ATTag init(Context context, String subdomain, String siteId) {
		if (INSTANCE == null)
			INSTANCE = new ATTag(context, subdomain, siteId, null, OfflineMode.OfflineModeNever);
		return INSTANCE;
	}

	public static ATTag init(Context context, String subdomain, String siteId, String subsiteId) {
		if (INSTANCE == null)
			INSTANCE = new ATTag(context, subdomain, siteId, subsiteId, OfflineMode.OfflineModeNever);
		return INSTANCE;
	}

	/**
	 * Resource ids are resolved to strings, then passed to the matching String overload.
	 */
	public static ATTag init(Context context, int subdomainResId, int siteIdResId,
							 int subsiteIdResId, OfflineMode offMode) {
		return init(context, context.getResources().getString(subdomainResId),
				    context.getResources().getString(siteIdResId),
				    context.getResources().getString(subsiteIdResId), offMode);
	}

	public static ATTag init(Context context, int subdomainResId, int siteIdResId,
							 OfflineMode offMode) {
		return init(context, context.getResources().getString(subdomainResId),
				    context.getResources().getString(siteIdResId), null, offMode);
	}

	/**
	 * A null subsite goes to the four-argument String overload, which sets OfflineModeNever.
	 */
	public static ATTag init(Context context, int subdomainResId, int siteIdResId) {
		return init(context, context.getResources().getString(subdomainResId),
				    context.getResources().getString(siteIdResId), null);
	}

	public static ATTag init(Context context, int subdomainResId, int siteIdResId,
							 int subsiteIdResId) {
		return init(context, context.getResources().getString(subdomainResId),
				    context.getResources().getString(siteIdResId),
				    context.getResources().getString(subsiteIdResId));
	}

	/**
	 * Queues a placeholder operation so the worker runs, and it first sends stored hits when the
	 * network is reachable.
	 */
	public static void sendNow() {
		if (INSTANCE == null)
			outputLog("Error when trying to use ATTag", new IllegalStateException("ATTag must be initialized before use."));
		else
			INSTANCE.add(new ATTagOperation("", true, ATTagOperation.NULL));
	}

	public static void tagPage(ATParams params) {
		if (INSTANCE == null)
			outputLog("Error when trying to use ATTag", new IllegalStateException("ATTag must be initialized before use."));
		else
			INSTANCE.launchRequest(params);
	}

	public void setOfflineMode(OfflineMode offmode) {
		this.offlinemode = offmode;
	}

	public void setModeDebug(boolean mode) {
		OPEN_DEBUG_URL = mode;
	}

	/**
	 * Affects only URLs built afterward; stored hits keep the scheme they were saved with.
	 */
	public void setModeHttps(boolean mode) {
		if (mode)
			this.protocolUrl = "https";
		else
			this.protocolUrl = "http";
	}

	public void setSubDomain(String newsub) {
		this.subdomain = newsub;
	}

	public void setLogDomain(String newlogdomain) {
		this.logdomain = newlogdomain;
	}

	public void setSiteId(String newSite) {
		this.siteId = newSite;
	}

	/**
	 * Holds the same lock as add and the worker's pop, so nothing is queued or popped while the
	 * queue is cleared. shutdownNow interrupts a hit in progress.
	 */
	public void stop() {
		synchronized(mThingsToLoad) {
			mThingsToLoad.clear();
			mAsyncLoader.shutdownNow();
			if (dbHelper.isOpen())
				dbHelper.close();
		}
	}

	/**
	 * In OfflineModeAlways the URL is built and stored on the caller's thread; the other two modes
	 * defer building to the worker.
	 */
	private void launchRequest(ATParams params){
		if (offlinemode == OfflineMode.OfflineModeAlways) {
			params.setNetwork("offline");
			saveHit(buildUrl(params));
		} else if (offlinemode == OfflineMode.OfflineModeRequired) {
			add(new ATTagOperation(params, false, ATTagOperation.NULL));
		} else if (offlinemode == OfflineMode.OfflineModeNever) {
			add(new ATTagOperation(params, true, ATTagOperation.NULL));
		}
	}


	/**
	 * Parameter order: s, vtag, the params' own text, a default s2, phone info, na, hl, lch (with
	 * ref), fld, dslu, then bg.
	 */
	private String buildUrl(ATParams params)
	{
		StringBuilder buf = new StringBuilder(protocolUrl).append("://").append(subdomain)
				.append(logdomain).append(BASE_AT_URL).append("?s=").append(this.siteId)
				.append("&vtag=").append(VTAG);

		if(params != null) {
			buf.append(params.toString());
			// The configured subsite is used only when the params carry no level-2 value of their
			// own.
			if (!params.hasLevel2() && !TextUtils.isEmpty(subsiteId)) {
				buf.append('&').append(ATParams.KEY.S2).append('=');
				buf.append(URLEncoder.encode(subsiteId));
			}
		} else {
			if (!TextUtils.isEmpty(subsiteId)) {
				buf.append('&').append(ATParams.KEY.S2).append('=');
				buf.append(URLEncoder.encode(subsiteId));
			}
		}

		// Device data is appended through phoneInfo's toString.
		buf.append(phoneInfo);

		buf.append('&').append(ATParams.KEY.NA).append('=');
		// Unix seconds with a fraction, for example "1234.567".
		addTimestampUnix(buf, System.currentTimeMillis());

		String date = localTimePattern.format(new Date());
		buf.append('&').append(ATParams.KEY.HL).append('=').append(URLEncoder.encode(date));

		buf.append('&').append(ATParams.KEY.LCH).append('=');
		// With a stored count of 0, the first hit gets lch=1 and count 1, the second gets lch=1
		// and count 2, and every later hit gets lch=0, across launches as well.
		if(countFirstHits < 2) {
			SharedPreferences oATPrefs = context.getSharedPreferences(ATPreference.AT_PREFS, Context.MODE_PRIVATE);
			if(firstLaunchDate == "") {
				SimpleDateFormat dFirstLaunch = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
				this.firstLaunchDate = dFirstLaunch.format(new Date());
				oATPrefs.edit().putString(ATPreference.AT_FIRST_LAUNCH, this.firstLaunchDate).commit();
			}

			countFirstHits++;
			oATPrefs.edit().putInt(ATPreference.AT_FIRST_LAUNCH_COUNT, countFirstHits).commit();
			buf.append("1");

			// The referrer rides only on hits flagged lch=1.
			String referrer = ATReceiver.getReferrer(context);

			if (referrer != null) {
				buf.append('&').append(ATParams.KEY.REF).append('=').append(referrer);
			}
		} else {
			buf.append("0");
		}

		buf.append('&').append(ATParams.KEY.FLD).append('=').append(firstLaunchDate);
		if(countFirstHitsForSession < 2) {
			buf.append('&').append(ATParams.KEY.DSLU).append('=').append(dayCount);

			countFirstHitsForSession++;
		}

		// bg=task is added only for params marked as background tasks.
		if(params.getIsPerformingBackground() == ATParams.BackgroundType.TASK){
			buf.append('&').append("bg").append('=').append("task");
		}
		return buf.toString();

	}


	/**
	 * Returns true when the hit counts as delivered; callers delete its stored row or skip saving
	 * it.
	 */
	private boolean doRequest(String url) {
		if (url.length() > AT_MAXHITLENGTH)
		{
			// Returns true because each part is queued as its own operation.
			handleLongHitToSend(url);
			return true;
		}

		else {
			HttpGet httpGet = new HttpGet(url);
			try {
					// Any non-null response counts as sent, whatever its status code. A null
					// response or an exception returns false.
					HttpResponse mResponse = ATHttpManager.getHttpManager().execute(httpGet);
					if (mResponse == null) {
						outputLog(new StringBuilder("AT.RequestNoResponse(").append(url).append(")").toString(), 1);
						return false;
					}
					outputLog(new StringBuilder("AT.RequestSent ").append(mResponse.getStatusLine().getStatusCode())
						.append(" url(").append(url).append(")").toString(), 1);
			} catch (ClientProtocolException e) {
				outputLog(new StringBuilder("ClientProtocolException AT.doRequest(").append(url)
						.append(") !").toString(), e);
				return false;
			} catch (IOException e) {
				outputLog(new StringBuilder("IOException AT.doRequest(").append(url).append(") !").toString(), e);
				return false;
			} finally {
				// Runs on every path, including the early returns, and releases the request.
				httpGet.abort();
			}
		}
		return true;
	}

	private void initDatabase(Context context)
	{
		dbHelper =  new ATDbHelper(context);
	}

	private void saveHit(String url)
	{
		dbHelper.insertUrl(url);
	}

	/**
	 * An id of ATTagOperation.NULL marks an operation not yet in the database, so stored hits that
	 * fail again are not inserted twice.
	 */
	private void saveHit(ATTagOperation atoObj)
	{
		if (atoObj.getId() == ATTagOperation.NULL) {
			ATParams mParams = atoObj.getParams();

			if (mParams != null) {
				// The URL is rebuilt with network "offline" before storing.
				mParams.setNetwork("offline");
				atoObj.setUrl(buildUrl(mParams));
			}

			// An operation whose URL has no "http" is not stored.
			if (atoObj.getUrl().indexOf("http", 0) != -1)
				dbHelper.insertUrl(atoObj);
		}
	}

	/**
	 * In OfflineModeNever a failed hit is dropped.
	 */
	private void saveOfflineHit(ATTagOperation atoObj)
	{
		if (offlinemode != OfflineMode.OfflineModeNever)
			saveHit(atoObj);
	}

	private void deleteSingleHitsFromDatabase(int id)
	{
		dbHelper.deleteUrl(id);
	}

	/**
	 * The stored row is deleted only after a successful send, so failed hits stay for a later
	 * attempt.
	 */
	private boolean sendHits(ATTagOperation atOpt)
	{
		boolean request = doRequest(atOpt.getUrl());
		if ((request)&(atOpt.getId() != ATTagOperation.NULL))
			deleteSingleHitsFromDatabase(atOpt.getId());

		return request;
	}

	/**
	 * Stored hits go first, in database order, stopping at the first failure. The new hit is sent
	 * only if all of them went, which keeps hits in order.
	 */
	private void runSendOrSaveHits(ATTagOperation atOpt) {
		ATReachability.NetworkStatus mStatus = mReachability.currentReachabilityStatus();
		if (mStatus != ATReachability.NetworkStatus.NotReachable) {

			boolean emptyDb = true;

			ArrayList<ATTagOperation> mDbWaitQueue = dbHelper.getWaitTask();
			for (ATTagOperation storedOperation : mDbWaitQueue) {
				if (!sendHits(storedOperation)) {
					emptyDb = false;
					break;
				}
			}

			if (emptyDb) {

				if (!atOpt.isEmpty()) {
					ATParams mParams = atOpt.getParams();

					if (mParams != null) {
						// The network value is set from the offline mode and the current
						// reachability before the URL is built.
						mParams.setNetwork(offlinemode, mStatus);
						atOpt.setUrl(buildUrl(mParams));
					}

					if (!sendHits(atOpt))
						saveOfflineHit(atOpt);
				}
			} else {
				// Stored hits remain, so the new one is stored behind them rather than sent ahead
				// of them.
				if (!atOpt.isEmpty())
					saveOfflineHit(atOpt);
			}
		} else {
			saveOfflineHit(atOpt);
		}

		// The database is closed after every operation.
		dbHelper.close();
	}

	private void add(ATTagOperation atOpt) {
		try {
			synchronized(mThingsToLoad) {
                mThingsToLoad.add(0, atOpt);
            }
            // If the executor has been shut down the exception is swallowed, and the operation
            // stays on the stack unsent.
            mAsyncLoader.execute(mPopStackRunnable);
		} catch(Exception ignore){
		}
	}

	public static void outputLog(String msg, int flag) {
		if (flag == 1 && ATTag.OPEN_DEBUG_URL) {
			Log.d(LOG_TAG,new StringBuilder("AT Debug Info :").append(msg).toString());
		}
	}

	/**
	 * Unlike the flag overload, this logs whether or not debug mode is on.
	 */
	public static void outputLog(String msg, Exception e) {
		Log.d(LOG_TAG,new StringBuilder("AT Exception :").append(msg).append(" \t  Error message :")
				.append(e.getMessage()).toString());
	}

	/**
	 * For example, 1234567 ms gives "1234" and then ".567" taken from the text of the milliseconds
	 * as a fraction. An exact second gives "1234.0".
	 */
	public static void addTimestampUnix(StringBuilder sb, long timestamp) {
		double result = ((double)timestamp)/1000;
	    long d = (long)result;

	    sb.append(d);

	    // For 567 ms this is "0.567"; for 0 ms it is "0.0", which gives ".0".
	    String afterZero = Double.toString((timestamp % 1000) / 1000.0);

	    sb.append(afterZero.length() > 1 ? afterZero.substring(1) : "");
	}

	public int getNbHitsOffline() {
		return dbHelper.getCount();
	}

	public void deleteHitsOffline(int nbToDel) {
		dbHelper.deleteUrls(nbToDel);
	}

	/**
	 * The stored timestamp is read as epoch milliseconds; returns null when the row gives no
	 * value.
	 */
	public Date getDateFromHit(int row) {
		String str_time = dbHelper.getHitTimestamp(row);
		if (str_time != null) {
			long lg_time = Long.parseLong(str_time);
			return new Date(lg_time);
		}
		return null;
	}

	public String getUniqueId() {
		return this.phoneInfo.getUniqueId();
	}


	// Splits an over-long hit into "&mh=..." tagged parts; the last element is the shared base part.
	private static ArrayList<String> splitHit(String url) {

		ArrayList<String> splittedHit = new ArrayList<String>();

		String workingHit = url;
		HashMap<String, String[]> longVariables = new HashMap<String, String[]>();
		// Only its length is used: each part reserves that many characters, for example 10 digits.
		String timestamp = String.valueOf(System.currentTimeMillis() / 1000);

		int lengthAvailableForOltVariable = timestamp.length();

		// Keys whose long values may be split across parts, each mapped to its value separator.
		Map <String, String> customVariables = new HashMap<String, String>();
		customVariables.put("ati",",");
		customVariables.put("atc",",");
		customVariables.put("pdtl", "|");
		customVariables.put("stc",",");
		customVariables.put("dz", "|");


		// Values of the listed keys longer than AT_MAXHITLENGTH are cut from the working hit and split
		// on the URL-encoded separator so they can span parts. Shorter ones stay with the standard
		// variables.
		for (Map.Entry<String, String> entry: customVariables.entrySet()) {
            String currentKey 					= entry.getKey();
            String keyToken 					= new StringBuilder(AT_STANDARDSEPARATOR).append(currentKey).append("=").toString();
            if (url.contains(keyToken)) {
                int positionKey = url.indexOf(keyToken);
                // The value runs to the next '&', or to the end of the URL if none follows.
                String customValues = url.substring(positionKey + keyToken.length());
                int positionSeparator = customValues.indexOf(AT_STANDARDSEPARATOR);
                if (positionSeparator > 0) {
                	customValues = customValues.substring(0, positionSeparator);
                }

            	if (customValues.length() > AT_MAXHITLENGTH) {
                	workingHit = workingHit.replace(new StringBuilder(keyToken).append(customValues).toString(), "");
            		try {
            			// Splits on the separator's URL-encoded form, "%2C" for ',' and "%7C" for
            			// '|'.
            			String encodedSeparator = URLEncoder.encode(customVariables.get(currentKey), utf8);
						longVariables.put(currentKey, customValues.split(encodedSeparator));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
            	}

            }
        }

		List<String> standardVariables 		= new ArrayList<String>(Arrays.asList(workingHit.split(AT_STANDARDSEPARATOR)));
		// Text before the first '&', which is scheme, host, path and "?s=" with the site id as
		// buildUrl writes it; every part is later sent after it.
		String constPart 					= standardVariables.get(0);
		standardVariables.remove(constPart);

		int index = 0;

		for (String variable : standardVariables) {
			int splittedHitLength = (splittedHit.size() == 0) ? 0 : splittedHit.get(index).length();
			// Greedy packing: with a 100-character base and a 10-digit timestamp, 140 characters
			// are reserved, so a part grows while its text plus the next variable stays within
			// 1460.
			if (constPart.length() + splittedHitLength + variable.length() + AT_MHVARIABLELENGTH + lengthAvailableForOltVariable <= AT_MAXHITLENGTH)
				if (splittedHit.size() == 0)
					splittedHit.add(new StringBuilder(AT_STANDARDSEPARATOR).append(variable).toString());
				else
						splittedHit.set(index, new StringBuilder(splittedHit.get(index)).append(AT_STANDARDSEPARATOR).append(variable).toString());
			else
			{
				index++;
				// A variable that can't fit even in an empty part is replaced by an AT_HITERROR
				// marker in its own part.
				if (constPart.length() + variable.length() + AT_MHVARIABLELENGTH + lengthAvailableForOltVariable < AT_MAXHITLENGTH)
					splittedHit.add(new StringBuilder(AT_STANDARDSEPARATOR).append(variable).toString());
				else
					splittedHit.add(new StringBuilder(AT_STANDARDSEPARATOR).append("AT_HITERROR").append(AT_STANDARDSEPARATOR).append(variable.substring(0, index)).toString());
			}
		}

		// Pieces of each long value go into the current part after a single "&key=" prefix, each
		// followed by the encoded separator. When a piece doesn't fit, a new part starts with the
		// prefix again.
		for( Map.Entry<String, String[]> customVariable: longVariables.entrySet()) {
			String currentKey 		= customVariable.getKey();
			String prefix           = new StringBuilder(AT_STANDARDSEPARATOR).append(currentKey).append("=").toString();
			boolean isPrefixAdded 	= false;
			String currentSeparator 	= URLEncoder.encode(customVariables.get(currentKey));
			int customVariableArraySize = customVariable.getValue().length;
			for (int i = 0; i < customVariableArraySize; i++)
			{
				String[] currentObjectInLongVariables = longVariables.get(currentKey);
				int customValueLength		= longVariables.get(currentKey)[i].length();
				if (constPart.length() + splittedHit.get(index).length() + customValueLength + AT_MHVARIABLELENGTH + lengthAvailableForOltVariable <= AT_MAXHITLENGTH)
				{
					if(!isPrefixAdded)
					{
						splittedHit.set(index, new StringBuilder(splittedHit.get(index)).append(prefix).toString());
						isPrefixAdded = true;
					}

					splittedHit.set(index, new StringBuilder(splittedHit.get(index)).append(currentObjectInLongVariables[i]).append(currentSeparator).toString());
				}
				else
				{
					splittedHit.add(prefix);
					index++;
					if( constPart.length() + customValueLength + AT_MHVARIABLELENGTH + lengthAvailableForOltVariable < AT_MAXHITLENGTH)
						splittedHit.set(index, new StringBuilder(splittedHit.get(index)).append(currentObjectInLongVariables[i]).append(currentSeparator).toString());
					else
						splittedHit.set(index, new StringBuilder(splittedHit.get(index)).append("AT_HITERROR").append(currentSeparator).toString());
				}
			}
		}

		String mhid = mhidSuffixGenerator();

		for (int i = 0; i < splittedHit.size(); i++) {
			// With three parts, the second becomes "&mh=2-3-" + mhid + "-" + its variables; all
			// parts share one mhid.
			splittedHit.set(i, new StringBuilder("&mh=").append(i+1).append("-").append(splittedHit.size()).append("-").append(mhid).append("-").append(splittedHit.get(i)).toString());
		}
		// The base goes last; handleLongHitToSend reads it from there.
		splittedHit.add(constPart);
		return splittedHit;
	}

	/**
	 * HHmmss zero-padded, then a random number below 10000000 without padding: 09:05:03 with 42
	 * gives "09050342".
	 */
	private static String mhidSuffixGenerator () {

		final long LOWER_RANGE = 0;
		final long UPPER_RANGE = 10000000;
		Random random = new Random();

		long randId =LOWER_RANGE + (long)(random.nextDouble() * (UPPER_RANGE - LOWER_RANGE));

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());

		int hour 	= calendar.get(Calendar.HOUR_OF_DAY);
		int minute 	= calendar.get(Calendar.MINUTE);
		int second 	= calendar.get(Calendar.SECOND);

		return String.format(Locale.getDefault(),"%02d%02d%02d%d", hour, minute, second, randId);
	}

	private void handleLongHitToSend(String url) {
		ArrayList<String> splitResult = ATTag.splitHit(url);
		// The count of tagged parts, leaving out the base at the end.
		final int splitCount = splitResult.size() - 1;
		for( int i = 0; i < splitCount; i++ )
		{
			String newUrl = new StringBuilder(splitResult.get(splitCount)).append(splitResult.get(i)).toString();
			// Each part is queued on its own, so each gets its own reachability check and may be
			// stored offline separately.
			add(new ATTagOperation(newUrl));
		}
	}

	/**
	 * Local time for hl, for example 14:05:09 as "14x05x09".
	 */
	SimpleDateFormat localTimePattern = new SimpleDateFormat("HH'x'mm'x'ss", Locale.getDefault());
}
