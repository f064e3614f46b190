/*
 * Runs a proxy connection as an Android service. Each start command asks the auth service for the
 * chosen server's connection settings. On success it builds the shared static Config and then, on
 * a background task, rewrites the nat OUTPUT chain, starts ss-local and redsocks from BASE and
 * flushes DNS caches before telling the activity it is connected. It also schedules an alarm that
 * later broadcasts a stop request. Config and BASE are static and shared with restartShadowSocks,
 * so BASE and a Config must exist before any command string is built.
 */
package com.calletro.ocvpnaio;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.google.gson.Gson;

import java.util.HashSet;

import org.apache.http.conn.util.InetAddressUtils;
import org.json.JSONObject;

public class AioService extends Service {

	static final String TAG = "AioService";

	static final long ONE_MINUTE_MS = 60 * 1000;
	
	String CMD_IPTABLES_RETURN = " -t nat -A OUTPUT -p tcp -d 0.0.0.0 -j RETURN\n";

	/**
	 * Sends TCP to local port 8123; the DNAT form below is used when the iptables build lacks
	 * REDIRECT support.
	 */
	String CMD_IPTABLES_REDIRECT_ADD_SOCKS = " -t nat -A OUTPUT -p tcp "
			+ "-j REDIRECT --to "
			+ "8123" + "\n";
	String CMD_IPTABLES_DNAT_ADD_SOCKS = " -t nat -A OUTPUT -p tcp "
			+ "-j DNAT --to-destination 127.0.0.1:8123\n";

	int DNS_PORT = 8153;

	
	static Config config = null;
	static String BASE;
	static String PRIVATE_VLAN = "26.26.26.%s";
	Gson gson;

	/**
	 * Formats the command from the static config, so config must be set first; host, key and
	 * cipher are shell-quoted, and the pid file goes under BASE.
	 */
	static String buildShadowSocksCmd() {
		String cmd;

		cmd = "ss-local -b 127.0.0.1 -s %s -p \"%d\" -l \"%d\"" + " -k %s -m %s -t 600 -f " + BASE + "shadowsocks.pid";
				
		cmd = BASE+cmd;
		return String.format(cmd, shellQuote(config.proxy), 
				config.remotePort, config.localPort, shellQuote(config.sitekey), shellQuote(config.encMethod));
		
	}

	private static String shellQuote(String value) {
		// Wraps the value in single quotes and turns each embedded quote into '\'' so the shell
		// sees one literal word; a null becomes the text null.
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

	private void flushDNS() {
		String cmd = "ndc resolver flushdefaultif\n"
				+ "ndc resolver flushif wlan0\n";
		Utils.runScript(cmd);
	}

	/**
	 * Replaces the shared config from the given JSON and restarts only ss-local, leaving iptables
	 * and redsocks untouched; hostName stays null here.
	 */
	public static void restartShadowSocks(String proxy, JSONObject config)  {
		AioService.config = new Config();
		AioService.config.proxy = proxy;
		AioService.config.localPort = 1080;
		
		SsConnConfig s = new Gson().fromJson(config.toString(), SsConnConfig.class);
		AioService.config.remotePort = s.port;
		AioService.config.sitekey = s.pwd;
		AioService.config.encMethod = s.encrep;
		
		// The old ss-local is killed first so the new one can bind local port 1080.
		final String cmd = "killall -9 ss-local\n"+buildShadowSocksCmd()+"\n";
		Utils.runScript(cmd);
		
		Log.d(TAG, "restartShadowSocks done");
	}

	@SuppressLint("NewApi")
	private void runDelayShutDown(long retTime) {
		// The stop time lies at least FREE_LIMIT_MS ahead, on the elapsed-realtime clock the alarm
		// also uses.
		long endtime = Math.max(AioData.FREE_LIMIT_MS, retTime);
		endtime += SystemClock.elapsedRealtime();
		
		final long lastEndTime = getAioApplication().getStopServiceNextTime(); 
		// For user types below 1, a still-future persisted end time wins, so restarting the
		// service does not extend the session; otherwise the new time is persisted.
		if (AioApplication.userType < 1 && lastEndTime != 0 && lastEndTime > SystemClock.elapsedRealtime()) {
			Log.d(TAG, "last persist time found and will be used");
			endtime = lastEndTime;
		} else {
			//persist end time
			getAioApplication().persistStopServiceNextTime(endtime);
		}
		
		Intent it = new Intent(this, DelayedDisconnectReceiver.class);
		it.setAction("delay.stopaio.service.action");
		// The same request code and action with FLAG_UPDATE_CURRENT yield the same PendingIntent,
		// so a new alarm replaces any earlier pending stop.
		PendingIntent pintent = PendingIntent.getBroadcast(this, 0, it,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager m = (AlarmManager) getSystemService(ALARM_SERVICE);
		m.setExact(AlarmManager.ELAPSED_REALTIME, endtime, pintent);

	}

	private void setupIptables() {
		StringBuilder doScriptForNat = new StringBuilder();
		StringBuilder doScript = new StringBuilder();
		doScriptForNat.append("ulimit -n 4096\n");
		// Flushing nat OUTPUT first keeps rules from a previous connection from stacking up.
		doScriptForNat.append(Utils.getIptables()+" -t nat -F OUTPUT\n");
		String cmdReturn = Utils.getIptables() + CMD_IPTABLES_RETURN;
		// The RETURN rules for the proxy address and loopback are appended before any redirect, so
		// traffic to the server and to local daemons is not looped back; the proxy rule is skipped
		// for IPv6 addresses.
		if (!InetAddressUtils.isIPv6Address(config.proxy)) {
			doScriptForNat.append(cmdReturn.replace("-d 0.0.0.0", "-d "
					+ config.proxy));
		}
		doScriptForNat.append(cmdReturn.replace("0.0.0.0", "127.0.0.1"));

		// UDP DNS queries on port 53 are sent to DNS_PORT on this device.
		if (Utils.getHasRedirectSupport()) {
			doScriptForNat.append(Utils.getIptables()
					+ " -t nat -A OUTPUT -p udp --dport 53 "
					+ "-j REDIRECT --to " + DNS_PORT + "\n");
		} else {
			doScriptForNat.append(Utils.getIptables()
					+ " -t nat -A OUTPUT -p udp --dport 53 "
					+ "-j DNAT --to-destination 127.0.0.1:" + DNS_PORT + "\n");
		}
		
		if (config.isGlobalProxy || config.isBypassApps) {
			
			if (Utils.getHasRedirectSupport()) {
				doScript.append(Utils.getIptables()
						+ CMD_IPTABLES_REDIRECT_ADD_SOCKS);
			} else {
				doScript.append(Utils.getIptables()
						+ CMD_IPTABLES_DNAT_ADD_SOCKS);
			}
		}
		
		
		if (!config.isGlobalProxy) {
			HashSet<Integer> apps = new HashSet<Integer>();
			for (Integer app : apps) {
				String rule;
				if (!config.isBypassApps) {
					if (Utils.getHasRedirectSupport())
						rule = Utils.getIptables()	+ CMD_IPTABLES_REDIRECT_ADD_SOCKS;
					else
						rule = Utils.getIptables()+ CMD_IPTABLES_DNAT_ADD_SOCKS;
	
					rule = rule.replace("-t nat", "-t nat -m owner --uid-owner "
							+ app);
					doScript.append(rule);
				} else {
					rule = cmdReturn.replace("-d 0.0.0.0", "-m owner --uid-owner "
							+ app);
					doScriptForNat.append(rule);
				}
			}
		}
		
		// The nat script runs first, with a 30 second limit, so the RETURN exceptions precede the
		// redirect rules appended afterwards.
		Utils.runScript(doScriptForNat.toString(),30*1000);
		Utils.runScript(doScript.toString());
	}

	private void startRedsocksDaemon() {
		String conf = String.format("%sredsocks.conf", BASE);
		Utils.runScript(String.format(
				"%sredsocks -p %sredsocks.pid -c %s", BASE,BASE,
				conf));
	}

	/**
	 * Called by the success listener with the server's JSON; it builds the shared config from
	 * AioActivity.server and that JSON, records the server and user, then does the setup off the
	 * main thread.
	 */
	public void fetchConfigSuccess(JSONObject ret) {
		
		config = new Config();
		config.proxy =  AioActivity.server.address;
		config.hostName =  AioActivity.server.hostName;
		config.localPort = 1080;
		
		getAioApplication().updateLatestServerDisplay(AioActivity.server.displayName);
		

		if (gson == null)
			gson = new Gson(); 
		
		SsConnConfig s = gson.fromJson(ret.toString(), SsConnConfig.class);
		config.remotePort = s.port;
		config.sitekey = s.pwd;
     	config.encMethod = s.encrep;
     	
     	getAioApplication().persistLastConn(config.hostName, s.user);
     	
     	// This order puts the iptables rules in place before the daemons start and flushes DNS
     	// caches last; the UI callbacks are posted back to the main thread.
     	new AsyncTask<String, Integer, Boolean>() {
			@Override
			protected Boolean doInBackground(String... params) {
				Log.w(TAG,"==== setupIptables");
				setupIptables();
				Log.w(TAG,"==== startShadowsocksDaemon");
				startShadowsocksDaemon();
				Log.w(TAG,"==== startDnsDaemon");
				startDnsDaemon();
				Log.w(TAG,"==== startRedsocksDaemon");
				startRedsocksDaemon();
				Log.w(TAG,"==== flushDNS");
				flushDNS();
				
        		AioApplication.aioActivity.runOnUiThread(new Runnable() {
					public void run() {
						getAioApplication().startAliveAlarm(config.hostName);
						AioApplication.aioActivity.successConnect(AioService.this);
						
					}
				});
				
        		return true;
        		
			}
     		}.execute("");
     
		Log.w(TAG,"==== runDelayShutDown");
     	// Runs as soon as the task is queued, not after setup finishes.
     	runDelayShutDown(s.expireDelay);
     	

	}

	/**
	 * Kills leftover processes before requesting config; servers where isCn is true use
	 * getConnConfig, others getConnConfigRoot, and both report to the listeners below.
	 */
	public void init() {
		AioService.BASE = AioActivity.BIN_PATH;
		AioActivity.killProcesses();
		
		AioJsonResponseHandler.OnSuccessListener successListener = new AioJsonResponseHandler.OnSuccessListener(){

			@Override
			public void onSuccess(JSONObject jsonObject) {
				fetchConfigSuccess(jsonObject);
				
			} };
			
			AioJsonResponseHandler.OnFailtureListener onFailureListener = new AioJsonResponseHandler.OnFailtureListener() {
				
				@Override
				public void onFailure() {
					Log.d(TAG, "getConnConfig fail ");
					// The toast, stopSelf and disconnect notice happen only while an activity
					// exists.
					if (AioApplication.aioActivity != null) {
						AioApplication.toast(AioService.this, R.string.cant_conn);
						AioService.this.stopSelf();
						AioApplication.aioActivity.successDisconnected(true);
					}
					
				}

				
			};
			
			AioJsonResponseHandler.OnRetryListener onRetryListener = new AioJsonResponseHandler.OnRetryListener() {
				
				@Override
				public void onRetry(int retryNo) {
					Log.d(TAG, "getConnConfig retry "+retryNo);
				}
				
			};
			if (AioActivity.server.isCn())
			AioAuthService.getConnConfig(AioActivity.server, new AioJsonResponseHandler(successListener, onFailureListener, onRetryListener));
			else
				AioAuthService.getConnConfigRoot(AioActivity.server, new AioJsonResponseHandler(successListener, onFailureListener, onRetryListener));
				
	}

	public void onDestroy() {
		super.onDestroy();

		getAioApplication().cancelAliveAlarm();
		
		AioActivity.killProcesses();
		getAioApplication().disconnect();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Any alive alarm is cancelled before a new attempt; START_STICKY lets the system recreate
		// the service after it is killed.
		getAioApplication().cancelAliveAlarm();
		init();
		return getApplicationInfo().targetSdkVersion < 5 ? START_STICKY_COMPATIBILITY
				: START_STICKY;
	}

	public void startShadowsocksDaemon() {
		Utils.runScript(buildShadowSocksCmd());
	}

	// no DNS daemon is started; DNS traffic is only redirected by iptables
	private void startDnsDaemon() {
	}

	public AioApplication getAioApplication() {
		return AioApplication.i;
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	protected void shutDownService() {
		this.stopSelf();
	}

	static class Config {
		String proxy;
		int localPort, remotePort;
		String sitekey;
		String encMethod;
		String hostName;
		
		public boolean isGFWList = false;
		/**
		 * These defaults give a global proxy: all TCP is redirected and the per-app branch in
		 * setupIptables is skipped.
		 */
		public boolean isGlobalProxy = true;
		public boolean isBypassApps = false;
	}

}
