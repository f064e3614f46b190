/*
 * Holds one shared binding to the GroupPlay state service and answers session and host-or-client
 * queries through it. getInstance creates the instance under GPSDK_LOCK and binds at once;
 * onServiceConnected stores the remote interface in mState and forwards to the SgpGroupPlay, while
 * onServiceDisconnected clears mState, binds again and forwards the loss. hasSession and
 * getGroupPlayStatus read mState, so they give real answers only after the connect callback.
 * terminate unbinds, and setGpSdkNull drops the shared instance so the next getInstance builds and
 * binds a new one. The other methods send intents to the GroupPlay package to launch it or to
 * report the app joining, leaving or closing.
 */
package com.samsung.android.sdk.groupplay;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.util.Log;

import com.samsung.groupcast.service.IGroupPlayState;

import java.util.List;

/**
 * Passes itself to bindService as the ServiceConnection, so the platform calls its two callbacks
 * for this binding.
 */
class SgroupplayCore implements ServiceConnection {
    private static final String TAG = SgroupplayCore.class.getName();
    
    /**
     * These type codes go into the KEY_TYPE extra through addExtraIntent.
     */
    static final int TYPE_DEFAULT = 0;
	static final int TYPE_CREATE = 1;
	static final int TYPE_JOIN = 2;

	static final String INTENT_GP_FOR_EXTERNAL = "com.samsung.groupcast.action.SEND_GPSDK";

	static final String GP_STATE_SERVICE =  "com.samsung.groupcast.service.GroupPlayState";

	static final String GP_PACKAGE_NAME = "com.samsung.groupcast";

	private static final String KEY_IS_START_FROM_GPSDK = "APPLICATION_INTERFACE_IS_START_FROM_GPSDK";
	static final String KEY_TYPE = "APPLICATION_INTERFACE_TYPE";
	static final String KEY_NEXT_ACTION = "APPLICATION_INTERFACE_NEXT_ACTION";

	static final String KEY_SDK_VERSION_CODE = "SGP_VERSION_CODE";
	static final String KEY_SDK_VERSION_NAME = "SGP_VERSION_NAME";
	
	/**
	 * getGroupPlayStatus compares the device's Wi-Fi address with this one; a match, or no Wi-Fi
	 * address at all, counts as host.
	 */
	static final String WIFI_AP_HOST_IP = "192.168.43.1";
	
	static final String GAME_ACTION_EXTRA_GAME_NAME = "GAME NAME";
	
	static final String GAME_ACTION_GAMER_JOINED = "GROUPPLAY GAMER JOINED";
	
	static final String GAME_ACTION_GAMER_LEFT = "GROUPPLAY GAMER LEFT";
	
	private final String ACTION_APP_CLOSING_NOTI = "com.samsung.groupcast.action.APP_CLOSE_NOTIFICATION_TO_GP";

    private SgpGroupPlay mSgpGroupPlay;
	
	/**
	 * Set once in the constructor; getInstance refuses Activity contexts before one is stored
	 * here.
	 */
	private final Context mContext;

    /**
     * Null until onServiceConnected and again after a disconnect or terminate; while null,
     * hasSession throws and getGroupPlayStatus returns STATUS_UNKNOWN.
     */
    private IGroupPlayState mState;

    private static SgroupplayCore mGPSDK;
    
	static final Object GPSDK_LOCK = new Object();
	
	private SgroupplayCore(Context context, SgpGroupPlay sgpGroupPlay) {
		Log.d(TAG, "[SgroupplayCore]");
		mContext = context;
		mSgpGroupPlay = sgpGroupPlay;
	}
	
	/**
	 * stop calls terminate before this, so the binding is released before the shared reference is
	 * dropped.
	 */
	static void setGpSdkNull() {
		Log.d(TAG, "[setGpSdkNull]");
		synchronized (GPSDK_LOCK) {
			mGPSDK = null;
		}
	}

	/**
	 * Only the call that finds mGPSDK null builds an instance; later calls return it and ignore
	 * both arguments, so the first SgpGroupPlay given is the one that gets callbacks.
	 */
	static synchronized SgroupplayCore getInstance(Context context, SgpGroupPlay sgpGroupPlay) {
		Log.d(TAG, "[getInstance]");
		synchronized (GPSDK_LOCK) {
			if (mGPSDK == null) 
			{
				// Nothing is stored on this path, so a later call with an application context can
				// still create the instance.
				if (context instanceof Activity) {
					Log.e(TAG, "[getInstance] : Context is not Application Context");
					return null;
				}
		
				mGPSDK = new SgroupplayCore(context, sgpGroupPlay);
				// mState is null on a new instance, so init binds here; the interface arrives
				// later through onServiceConnected.
				mGPSDK.init();
			}
		}
		
		return mGPSDK;
	}

	/**
	 * With no SgpGroupPlay, an instance created through this form forwards its connection
	 * callbacks to nobody.
	 */
	static synchronized SgroupplayCore getInstance(Context context) {
		return getInstance(context, null);
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		Log.d(TAG, "[onServiceConnected]");
		mState = IGroupPlayState.Stub.asInterface(service);
		if(mSgpGroupPlay != null) {
		    mSgpGroupPlay.onServiceConnected();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		Log.d(TAG, "[onServiceDisconnected]");
		// Clearing mState first makes init bind again instead of returning true.
		mState = null;
		synchronized (GPSDK_LOCK) {
			mGPSDK.init();
		}
		if(mSgpGroupPlay != null) {
            mSgpGroupPlay.onServiceDisconnected();
        }
	}
	
	@SuppressWarnings("deprecation")
	private boolean isGroupPlayRunning() {
		Log.d(TAG, "[isGroupPlayRunning]");
		ActivityManager activityManager = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running task; a task matches when its base activity
		// belongs to the GroupPlay package.
		List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(Integer.MAX_VALUE);
		for(ActivityManager.RunningTaskInfo task : taskInfo) {
			if(task.baseActivity.getPackageName().equals(GP_PACKAGE_NAME)) {
				Log.d(TAG, "[isGroupPlayRunning] Found GroupPlay task - id : " + task.id + ", TopActivity : " + task.topActivity);
				Log.d(TAG, "[isGroupPlayRunning] running");
				return true;
			}
		}
		Log.d(TAG, "[isGroupPlayRunning] not running");
		return false;
	}

	/**
	 * Returns true when an interface is already held, otherwise the result of bindService.
	 */
	private boolean init() {
		Log.d(TAG, "[init]");
		if (mState == null) {
			return bind();
		} 
		return true;
	}
	
	void terminate() {
		Log.d(TAG, "[terminate]");
		if (mContext != null) {
			unbind();
			mState = null;
		}
	}

	private boolean bind() {
		Log.d(TAG,"[bind]");
		Intent intent = new Intent(GP_STATE_SERVICE);
		intent.setPackage(GP_PACKAGE_NAME);
		// BIND_AUTO_CREATE starts the service if needed; false means the bind could not be made.
		return mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
	}

	private void unbind() {
		Log.d(TAG, "[unbind]");
		mContext.unbindService(this);
	}

	boolean hasSession() {
		Log.d(TAG, "[hasSession]");

		boolean hasSession = false;
		
		// Throwing instead of returning false lets callers tell not connected apart from no
		// session.
		if (mState == null) {
			Log.e(TAG, "[hasSession] initialization is not completed");
			throw new RuntimeException("mState is null..");
		}

		try {
			hasSession = mState.hasSession();
			if (hasSession) {
				Log.d(TAG, "[hasSession] has session");
			} else {
				Log.d(TAG, "[hasSession] has not session");
			}
		} catch (Exception e) {
			Log.e(TAG, "[hasSession] " + e.getMessage());
			// Any failure of the remote call surfaces as a RuntimeException.
			throw new RuntimeException("Group Play's session information is unknown.");
		}

		return hasSession;
	}

	int getGroupPlayStatus() {
		Log.d(TAG, "[getGroupPlayStatus]");

		int status = SgpGroupPlay.STATUS_UNKNOWN;

		if (mState == null) {
			Log.e(TAG, "[getGroupPlayStatus] initialization is not completed");
			return status;
		}

		try {
			if (mState.hasSession()) {
				String ip = getWifiIP();

				if (ip == null) {
					Log.e(TAG, "[getGroupPlayStatus] has session. But can't discriminate host or client");
					return status;
				}

				if (ip.equals(WIFI_AP_HOST_IP)) {
					status = SgpGroupPlay.STATUS_HAS_SESSION_AS_HOST;
					Log.d(TAG, "[getGroupPlayStatus] host");
				} else {
					status = SgpGroupPlay.STATUS_HAS_SESSION_AS_CLIENT;
					Log.d(TAG, "[getGroupPlayStatus] client");
				}
			} else {
				status = SgpGroupPlay.STATUS_NO_SESSION;
			}
		} catch (Exception e) {
			// Each status assignment comes after the calls that can fail, so an exception leaves
			// STATUS_UNKNOWN.
			Log.e(TAG, "[getGroupPlayStatus] " + e.getMessage());
		}

		return status;
	}


	@SuppressWarnings("deprecation")
	private String getWifiIP() {
		Log.d(TAG, "[getWifiIP]");
		
		WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();

		// The address is packed into an int, lowest byte first.
		int ip = wifiInfo.getIpAddress();

		// no Wi-Fi client address: this device is the hotspot host
		if (ip == 0) {
			return WIFI_AP_HOST_IP;
		}

		return intToIP(ip);
	}

	private String intToIP(int i) {
		return new StringBuilder().append(i & 0xFF).append(".").append(i >> 8 & 0xFF)
				.append(".").append(i >> 16 & 0xFF).append(".").append(i >> 24 & 0xFF)
				.toString();
	}

	/**
	 * Any failure to start the activity gives false instead of an exception.
	 */
	boolean runGroupPlay() {
		Log.d(TAG, "[runGroupPlay]");
		try {
			Intent intent = new Intent(INTENT_GP_FOR_EXTERNAL);
			addExtraIntent(intent, TYPE_DEFAULT, mContext.getPackageName());
			mContext.startActivity(intent);
		} catch (Exception e) {
			Log.e(TAG, "[runGroupPlay] " + e.getMessage());
			return false;
		}

		return true;
	}

	/**
	 * nextAction carries the caller's package name; setFlags replaces any flags the intent already
	 * had.
	 */
	static void addExtraIntent(Intent intent, int type, String nextAction) {
		Log.d(TAG, "[addExtraIntent] - Type : " + type + ", NextAction : " + nextAction);
		
		intent.putExtra(KEY_IS_START_FROM_GPSDK, true);
		intent.putExtra(KEY_TYPE, type);
		intent.putExtra(KEY_NEXT_ACTION, nextAction);

		// sdk version
		intent.putExtra(KEY_SDK_VERSION_CODE, 11000);
		intent.putExtra(KEY_SDK_VERSION_NAME, "1.1.000");

		// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a non-Activity
		// context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	boolean setParticipantInfo(boolean isPlaying) {
		Log.d(TAG, "[setParticipantInfo]"); 
		if(mContext == null) {
			Log.e(TAG, "[setParticipantInfo] Context is null");
			return false;
		}
		// Broadcasts only when the GroupPlay task is running and a session exists; hasSession can
		// still throw while mState is null.
		if (!isGroupPlayRunning()) {
			return false;
		}
		
		if (!hasSession()) {
			return false;
		}

		String action = isPlaying ? GAME_ACTION_GAMER_JOINED : GAME_ACTION_GAMER_LEFT;

		try {
			Intent intent = new Intent(action);
			// Limits the broadcast to receivers in the GroupPlay package.
			intent.setPackage(GP_PACKAGE_NAME);
			intent.putExtra(GAME_ACTION_EXTRA_GAME_NAME, mContext.getApplicationInfo().packageName);
			mContext.sendBroadcast(intent);
		} catch (Exception e) {
			Log.e(TAG, "[setParticipantInfo] error : " + e.getMessage());
			return false;
		}

		return true;
	}
	
	/**
	 * Reads Sgp.mContext, so it must run before stop sets that field to null.
	 */
	boolean notifyTermination()  throws IllegalStateException{
	    Log.d(TAG, "[notifyTermination]"); 
	    
        try {
            Intent intent = new Intent(ACTION_APP_CLOSING_NOTI);
            intent.putExtra(GAME_ACTION_EXTRA_GAME_NAME, Sgp.mContext.getApplicationInfo().packageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Sgp.mContext.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "[notifyTermination] error : " + e.getMessage());
            return false;
        }        
	    
	    return true;
	}
}
