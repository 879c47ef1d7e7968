/*
 * Catches the install-referrer broadcast, stores its referrer string in the shared preferences
 * file, and exposes it through getReferrer. ATTag reads it from there when it builds a
 * first-launch hit.
 */
package com.at;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class ATReceiver extends BroadcastReceiver {
	
	public static String getReferrer(Context context)
	{		
		SharedPreferences oATPrefs = context.getSharedPreferences(ATPreference.AT_PREFS, Context.MODE_PRIVATE);
		
		// Returns null until a referrer broadcast has been stored.
		return oATPrefs.getString(ATPreference.AT_REFERRER, null);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		
		try {
			if ( (intent != null) && (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) )
			{
				String rawReferrer = intent.getStringExtra("referrer");

				if (rawReferrer != null)
				{
					// Each '&' becomes "%26" so the whole referrer stays one query value when
					// buildUrl appends it raw.
					String referrer = rawReferrer.replace("&", "%26");
					SharedPreferences oATPrefs = context.getSharedPreferences(ATPreference.AT_PREFS, Context.MODE_PRIVATE);
			        oATPrefs.edit().putString(ATPreference.AT_REFERRER, referrer).commit();
				}
			}
		} 
		catch(Exception e)
		{
		}
	}

}
