package com.samsung.android.sdk.groupplay;

import android.content.Context;

/**
 * The SDK's entry class: initialize() must be called before SgpGroupPlay.start().
 */
public class Sgp {
	/**
	 * The context every SgpGroupPlay call uses; pass the Application context, since
	 * SgroupplayCore refuses an Activity.
	 */
	static Context mContext;

	/**
	 * Keeps the context and moves SgpGroupPlay out of NOT_INITIALIZED; a later state (started,
	 * connected) is left as it is.
	 */
	public static void initialize(Context context) {
		mContext = context;
		// Only a first call moves the state; any later call, even after start(), just replaces the
		// context.
		if (SgpGroupPlay.state == SgpGroupPlay.SDKState.NOT_INITIALIZED) {
			SgpGroupPlay.state = SgpGroupPlay.SDKState.INITIALIZED;
		}
	}
}
