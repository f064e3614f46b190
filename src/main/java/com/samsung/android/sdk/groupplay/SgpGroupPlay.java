package com.samsung.android.sdk.groupplay;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.List;

/**
 * The SgpGroupPlay class to use Group Play API.
 */
public class SgpGroupPlay {
	/**
	 * Shared by every SgpGroupPlay instance because it is static; Sgp is expected to move it out
	 * of NOT_INITIALIZED, and stop() puts it back there.
	 */
	static SDKState state = SDKState.NOT_INITIALIZED;

	private final String TAG = SgpGroupPlay.class.getName();
	
	private final String SGP_NOT_INIT_ERROR_MSG = "Sgp is not initialized. call initialize() method.";
	
	private final String SGPGROUPOPLAY_NOT_START_ERROR_MSG = "SgpGroupPlay is not started. call start() method.";

	private final String SGPGROUPOPLAY_NOT_CONNECTED_ERROR_MSG = "Group Play service is not connected yet.";
	
	private final String SGPGROUPOPLAY_DISCONNECT_ERROR_MSG = "Group Play service is disconnected.";
	
	private final String SGPGROUPPLAY_STOPPED_ERROR_MSG = "SgpGroupPlay is stopped.";

	public final static int STATUS_UNKNOWN = 0;

	public final static int STATUS_NO_SESSION = 1;

	public final static int STATUS_HAS_SESSION_AS_HOST = 2;

	public final static int STATUS_HAS_SESSION_AS_CLIENT = 3;
	
	private final String ACTION_GROUP_PLAY_SESSION_CLOSED = "com.samsung.groupcast.action.GROUP_PLAY_SESSION_CLOSED";

	/**
	 * Lifecycle order: NOT_INITIALIZED, then INITIALIZED, then STARTED after start(), then
	 * CONNECTED or DISCONNECTED as the service binds or drops.
	 */
	enum SDKState {
		NOT_INITIALIZED, INITIALIZED, STARTED, CONNECTED, DISCONNECTED
	};

	/**
	 * The exception class which is used when the session was closed while using the methods of SgpGroupPlay class.
	 */
	public class SessionClosedException extends Exception {
		private SessionClosedException() {
			super("Group Play's session was closed..");
		}

		private SessionClosedException(String message) {
			super(message);
		}
	}
	
	/**
	 * The exception class which is used when the GroupPlay service was disconnected while using the methods of SgpGroupPlay class.
	 */
	public class ServiceDisconnectedException extends RuntimeException {
		private ServiceDisconnectedException() {
			super("Core was not ready. maybe null");
		}

		private ServiceDisconnectedException(String message) {
			super(message);
		}
	}

    /**
     * The interface to listen GroupPlay Connection Status.
     */
	public interface SgpConnectionStatusListener {
		/**
		 * Callback for GroupPlay connection status is Connected.
		 * @param sgpGroupPlay sgpGroupPlay SgpGroupPlay class instance
		 */
		void onConnected(SgpGroupPlay sgpGroupPlay);

		/**
		 * Callback for GroupPlay connection status is Disconnected.
		 * The GroupPlay service is stopped.
		 */
		void onDisconnected();

		/**
		 * Callback for GroupPlay connection status is Session closed.
		 * The session information is invalid.
		 */
		void onSessionClosed();
	}

	private SgpConnectionStatusListener mConnectionStatusListener;

	public SgpGroupPlay() {
		this(null);
	}

    /**
     * Constructor for SgpGroupPlay
     * @param listener Listener for GroupPlay state
     */
	public SgpGroupPlay(SgpConnectionStatusListener listener) {
		Log.d(TAG, "[SgpGroupPlay]");
		// May be null; with no listener the session-closed receiver is never registered in
		// onServiceConnected.
		mConnectionStatusListener = listener;
	}

    /**
     * This method should be called before calling the other methods.
     *
     * @throws IllegalStateException Throws when the Sgp class is not initialized.
     */
	public void start() throws IllegalStateException {
		Log.d(TAG, "[start]");

		checkSgpInitialized("start");

		// Any state past INITIALIZED, including DISCONNECTED, counts as already started, so
		// start() cannot rebind after a disconnect.
		if (state != SDKState.INITIALIZED) {
			Log.d(TAG, "SgpGroupPlay is already started.");
			return;
		}

		state = SDKState.STARTED;
		// Creating the core here binds the service; this object is then called back through
		// onServiceConnected.
		SgroupplayCore.getInstance(Sgp.mContext, this);
	}
	
	private void checkSgpInitialized(String method) throws IllegalStateException {
		if (state == SDKState.NOT_INITIALIZED) {
			Log.e(TAG, "[" + method + "] " + SGP_NOT_INIT_ERROR_MSG);
			throw new IllegalStateException(SGP_NOT_INIT_ERROR_MSG);
		}
	}
	
	/**
	 * Passes silently only when CONNECTED; every other state throws, with the cause matching the
	 * state.
	 */
	private void checkSgpGroupPlayInitialized(String method) throws IllegalStateException, ServiceDisconnectedException {
		if (isReady() != true) {
			checkSgpInitialized(method);
			
			if (state == SDKState.INITIALIZED) {
				Log.e(TAG, "[" + method + "] " + SGPGROUPOPLAY_NOT_START_ERROR_MSG);
				throw new IllegalStateException(SGPGROUPOPLAY_NOT_START_ERROR_MSG);	
			} else if (state == SDKState.STARTED) {
				Log.e(TAG, "[" + method + "] " + SGPGROUPOPLAY_NOT_CONNECTED_ERROR_MSG);
		        throw new ServiceDisconnectedException();	
			} else if (state == SDKState.DISCONNECTED) {
				Log.e(TAG, "[" + method + "] " + SGPGROUPOPLAY_DISCONNECT_ERROR_MSG);
				throw new ServiceDisconnectedException();
			}
			
		}
	}

	/**
	 * Checks if Group Play has session.
	 * @return true if sessions still alive, false otherwise
	 *
     * @throws IllegalStateException Throws when the SgpGroupPlay class is not started.
     * @throws ServiceDisconnectedException Throws when the GroupPlay's service is disconnected.
	 */
	public boolean hasSession() throws IllegalStateException, ServiceDisconnectedException {
		Log.d(TAG, "[hasSession]");

		checkSgpGroupPlayInitialized("hasSession");

		boolean hasSession = false;
		try {
			// getInstance returns null when Sgp.mContext is an Activity, so both calls below are
			// guarded.
			if (SgroupplayCore.getInstance(Sgp.mContext) != null) {
				hasSession = SgroupplayCore.getInstance(Sgp.mContext).hasSession();
			} else {
				Log.e(TAG, "[hasSession] SgroupplayCore.getInstance(Sgp.mContext) is null. hasSession() call fail.");
			}
		} catch (RuntimeException e) {
			Log.e(TAG, "[hasSession] Group Play's session information is unknown.");
			// Rethrown so the caller sees the core's failure when the session cannot be read,
			// instead of a false that looks like "no session".
			throw e;
		}
		return hasSession;
	}

	/**
	 * Gets Group Play status.
	 * @return One of {@link #STATUS_UNKNOWN}, {@link #STATUS_NO_SESSION},
	 *         {@link #STATUS_HAS_SESSION_AS_HOST}, {@link #STATUS_HAS_SESSION_AS_CLIENT}
	 *
     * @throws IllegalStateException Throws when the SgpGroupPlay class is not started.
     * @throws ServiceDisconnectedException Throws when the GroupPlay's service is disconnected.
	 */
	public int getGroupPlayStatus() throws IllegalStateException, ServiceDisconnectedException {
		Log.d(TAG, "[getGroupPlayStatus]");
		
		checkSgpGroupPlayInitialized("getGroupPlayStatus");

		int status = STATUS_UNKNOWN;

		if (SgroupplayCore.getInstance(Sgp.mContext) != null) {
			status = SgroupplayCore.getInstance(Sgp.mContext).getGroupPlayStatus();
		} else {
			Log.e(TAG, "[getGroupPlayStatus] SgroupplayCore.getInstance(Sgp.mContext) is null. getGroupPlayStatus() call fail.");
		}
		
		return status;
	}

	/**
	 * Executes Group Play.
	 * @return true if execution successful, false otherwise
	 *
     * @throws IllegalStateException Throws when the Sgp class is not initialized.
	 */
	public boolean runGroupPlay() throws IllegalStateException {
		Log.d(TAG, "[runGroupPlay]");
		
		// Needs only Sgp initialized, not a connected service, so this can launch Group Play
		// before start().
		checkSgpInitialized("runGroupPlay");

		try {
			Intent intent = new Intent(SgroupplayCore.INTENT_GP_FOR_EXTERNAL);
			SgroupplayCore.addExtraIntent(intent, SgroupplayCore.TYPE_DEFAULT, Sgp.mContext.getPackageName());
			Sgp.mContext.startActivity(intent);
		} catch (Exception e) {
			Log.e(TAG, "[runGroupPlay] " + e.getMessage());
			return false;
		}

		return true;
	}

	/**
	 * Sets the game's information and game state to GroupPlay.
	 * @param isPlaying true if your game is running
	 * @return true if setting successful, false otherwise
	 * 
	 * @throws IllegalStateException Throws when the Sgp class is not initialized.
	 */
	public boolean setParticipantInfo(boolean isPlaying) throws IllegalStateException {
		Log.d(TAG, "[setParticipantInfo]");
		
		checkSgpInitialized("setParticipantInfo");

		String action = isPlaying ? SgroupplayCore.GAME_ACTION_GAMER_JOINED : SgroupplayCore.GAME_ACTION_GAMER_LEFT;

		try {
			Intent intent = new Intent(action);
			intent.setPackage(SgroupplayCore.GP_PACKAGE_NAME);
			// This one package reports a fixed game name instead of its own package name.
			if(Sgp.mContext.getApplicationInfo().packageName.equals("com.sec.android.app.ma.recorder")) {
				intent.putExtra(SgroupplayCore.GAME_ACTION_EXTRA_GAME_NAME, "GROUPCAMCODER");
			}
			else
				intent.putExtra(SgroupplayCore.GAME_ACTION_EXTRA_GAME_NAME, Sgp.mContext.getApplicationInfo().packageName);
			Sgp.mContext.sendBroadcast(intent);
		} catch (Exception e) {
			Log.e(TAG, "[setParticipantInfo] error : " + e.getMessage());
			return false;
		}

		return true;
	}

	/**
	 * Runs on the service binding callback; state must turn CONNECTED first or hasSession() below
	 * would throw.
	 */
	void onServiceConnected() {
		Log.d(TAG, "[onServiceConnected]");
		state = SDKState.CONNECTED;
		if(mConnectionStatusListener != null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(ACTION_GROUP_PLAY_SESSION_CLOSED);
			// Registered only when there is a listener to notify; pause() and stop() still try to
			// unregister and swallow the error.
			Sgp.mContext.registerReceiver(receiver, filter);
			
			if(hasSession()){
				setParticipantInfo(true);
			}
			mConnectionStatusListener.onConnected(this);
		}
	}

	void onServiceDisconnected() {
		Log.d(TAG, "[onServiceDisconnected]");
		state = SDKState.DISCONNECTED;
		if(mConnectionStatusListener != null) {
			mConnectionStatusListener.onDisconnected();
		}
	}

	/**
	 * Releases the SDK's resources.
	 *
     * @throws IllegalStateException Throws when the SgpGroupPlay class is not started.
     * @throws ServiceDisconnectedException Throws when the GroupPlay's service is disconnected.
	 */
	public void stop() throws IllegalStateException, ServiceDisconnectedException {
		Log.d(TAG, "[stop]");
		
		// Requires CONNECTED, so stop() after a disconnect throws instead of cleaning up.
		checkSgpGroupPlayInitialized("stop");

		try{
			// May not be registered (no listener, or already paused), so the failure is ignored.
			Sgp.mContext.unregisterReceiver(receiver);
		}catch(Exception e) {
			e.printStackTrace();
		}
		if(hasSession()){
			setParticipantInfo(false);
		}
		
		if (SgroupplayCore.getInstance(Sgp.mContext) != null) {
			SgroupplayCore.getInstance(Sgp.mContext).notifyTermination();
		} else {
			Log.e(TAG, "SgroupplayCore.getInstance(Sgp.mContext) is null. notifyTermination() call fail.");
		}
		// Runs even when the null check above failed, so a null core throws here.
		SgroupplayCore.getInstance(Sgp.mContext).terminate();
		state = SDKState.NOT_INITIALIZED;
		// Clearing the context before getInstance keeps a fresh core from being built, and
		// setGpSdkNull then drops the old one.
		Sgp.mContext = null;
		SgroupplayCore.getInstance(Sgp.mContext);
		SgroupplayCore.setGpSdkNull();
	}

	/**
	 * Resume a game session.
	 *
     * @throws IllegalStateException Throws when the SgpGroupPlay class is not started.
     * @throws ServiceDisconnectedException Throws when the GroupPlay's service is disconnected.
     * @throws SessionClosedException Throws when the GroupPlay's session is closed.
	 */
	public void resume() throws IllegalStateException, ServiceDisconnectedException, SessionClosedException {
		Log.d(TAG, "[resume]");

		checkSgpGroupPlayInitialized("resume");
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_GROUP_PLAY_SESSION_CLOSED);
		// Registered again on every resume; pause() is the matching unregister.
		Sgp.mContext.registerReceiver(receiver, filter);

		if(hasSession()){
			setParticipantInfo(true);
		}else{
			Sgp.mContext.unregisterReceiver(receiver);
			throw new SessionClosedException();
		}

	}

	/**
	 * Pause a game session.
	 *
     * @throws IllegalStateException Throws when the SgpGroupPlay class is not started.
     * @throws ServiceDisconnectedException Throws when the GroupPlay's service is disconnected.
	 */
	public void pause() throws IllegalStateException, ServiceDisconnectedException {
		Log.d(TAG, "[pause]");
		
		checkSgpGroupPlayInitialized("pause");
		
		try {
			Sgp.mContext.unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (hasSession()) {
			setParticipantInfo(false);
		}
	}
	
	/**
	 * Checks if GroupPlay is ready.
	 * @return true if all initialization is completed, false otherwise
	 */
	public boolean isReady() {
		return (state == SDKState.CONNECTED ? true : false);
	}

    /**
     * BroadcastReceiver to receive GroupPlay Session Closed.
     */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "[onReceive]");

			String action = intent.getAction();

			if (ACTION_GROUP_PLAY_SESSION_CLOSED.equals(action)) {
				if(mConnectionStatusListener != null) {
					// only notify while this app still has a running task
					boolean alive = false;
					ActivityManager activityManager = (ActivityManager)Sgp.mContext.getSystemService(Context.ACTIVITY_SERVICE);
					// getRunningTasks is deprecated and may list only the caller's own tasks on
					// newer Android versions.
					List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(Integer.MAX_VALUE);
					for(ActivityManager.RunningTaskInfo task : taskInfo) {
						if(task.baseActivity.getPackageName().equals(Sgp.mContext.getPackageName())) {
							alive = true;
							break;
						}
					}
					if(alive)
						mConnectionStatusListener.onSessionClosed();
				}
			}
		}
	};
}
