/*
 * Hosts a web page as the whole user interface and does the native work it asks for, returning
 * most results through sendToWeb, which wraps a command name and payload as JSON and calls
 * handleCmdJson in the page. Account, settings, profile and purchase actions become HTTP requests
 * to ServerConfig.rootUrl, which onCreate picks from the device locale before onResume loads the
 * page. Connecting fetches a connection config, kills running client processes, builds a
 * LocalConnCfg and hands it to AioVpnService once VPN consent is given. Pings and download tests
 * run on worker threads, store results per protocol and server group in ServerStats, and report
 * each server to the page. The boolean fields block re-entry and stop the benchmark loop.
 */
package com.calletro.ocvpnaio;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.calletro.ocvpnaio.AioPayItem.AiongBuyData;
import com.calletro.ocvpnaio.CommonModel.AiongConnCfg;
import com.calletro.ocvpnaio.CommonModel.AiongConnCfgServerTuple;
import com.calletro.ocvpnaio.CommonModel.AiongConnCfgServerTupleClient;
import com.calletro.ocvpnaio.CommonModel.AiongConnParam;
import com.calletro.ocvpnaio.CommonModel.AndroidProxyProfileRequest;
import com.calletro.ocvpnaio.CommonModel.AndroidRuleProfile;
import com.calletro.ocvpnaio.CommonModel.AppProxyInfo;
import com.calletro.ocvpnaio.CommonModel.AppProxyInfos;
import com.calletro.ocvpnaio.CommonModel.BenchResult;
import com.calletro.ocvpnaio.CommonModel.BenchServerResult;
import com.calletro.ocvpnaio.CommonModel.ClientInfo;
import com.calletro.ocvpnaio.CommonModel.ClientState;
import com.calletro.ocvpnaio.CommonModel.ClientWebCfg;
import com.calletro.ocvpnaio.CommonModel.CommonPref;
import com.calletro.ocvpnaio.CommonModel.ConfigAiongClient;
import com.calletro.ocvpnaio.CommonModel.ConnExtraToQuicServer;
import com.calletro.ocvpnaio.CommonModel.LocalConnCfg;
import com.calletro.ocvpnaio.CommonModel.MsgPrompt;
import com.calletro.ocvpnaio.CommonModel.PerProxySettings;
import com.calletro.ocvpnaio.CommonModel.PerProxySettingsUI;
import com.calletro.ocvpnaio.CommonModel.PlatformCfg;
import com.calletro.ocvpnaio.CommonModel.ServerInitCfg;
import com.calletro.ocvpnaio.CommonModel.ServerStatProtocol;
import com.calletro.ocvpnaio.CommonModel.ServerStats;
import com.calletro.ocvpnaio.CommonModel.ShadowSocksServers;
import com.calletro.ocvpnaio.CommonModel.SmartConnAiong;
import com.calletro.ocvpnaio.CommonModel.SmartConnParam;
import com.calletro.ocvpnaio.CommonModel.ToWebObj;
import com.calletro.ocvpnaio.CommonModel.User;
import com.calletro.ocvpnaio.CommonModel.WebForm;
import com.calletro.ocvpnaio.RequestFactory.BlockingRequest;
import com.calletro.ocvpnaio.RequestFactory.RequestBuilder;
import com.calletro.ocvpnaio.ShadowSocksServer.ServerStat;
import com.umeng.umzid.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class EmptyActivity extends ComponentActivity { 	
	/**
	 * Request code passed when the system VPN consent screen is launched and matched in
	 * onActivityResult. requestVpnPermission also uses it to call onActivityResult directly when
	 * consent is already held.
	 */
	private static int vpnRequestCode = 110;
	/**
	 * currentConnCfg is the last config built by connectServers, and onActivityResult falls back
	 * to it when the result intent is null. lastBackPressTime holds the time of the previous back
	 * press, used for the 1500 ms double-press rule in onBackPressed.
	 */
	private CommonModel.LocalConnCfg currentConnCfg;private long lastBackPressTime;
	
	/**
	 * Pending disconnect at the server-given expiry time. scheduleDisconnect cancels the previous
	 * timer, so only the latest connection's expiry is in force.
	 */
	Timer expireTimer;
		
	/**
	 * Set in onCreate to the most recently created instance.
	 */
	static EmptyActivity instance;
	
	/**
	 * Set for the duration of runSpeedTest.
	 */
	boolean speedTesting = false;
	/**
	 * runDownloadTests reads this before each address and stops when it is false. stopBench clears
	 * it, and so do connects when the stopBenchWhenConnect preference is on.
	 */
	boolean benchActive = false;
	/**
	 * Re-entry guard for smartConnectSafely.
	 */
	boolean smartConnecting = false;	
	/**
	 * Re-entry guard for connectGuarded. While one connect runs, later calls return at once.
	 */
	boolean connecting = false;	
	/**
	 * Makes loadWebPage run only once per activity instance, even though onResume calls it on
	 * every resume.
	 */
	boolean webLoaded = false;
	/**
	 * Cleared by stopServices at the start of every teardown.
	 */
	boolean connected = false;
	/**
	 * After the first ping round of this instance, pingAllServers stops uploading bench results.
	 */
	boolean benchedOnce = false;	
		
	/**
	 * Kills both client processes by name with signal 9 through a shell script. stopServices calls
	 * this before every new connection, whether for a test or for real use.
	 */
	public static void killTtngClients(Context context) {		
		Utils.runScript(context, "killall -9 libttngclient.so");
		Utils.runScript(context, "killall -9 libssngclient.so");
	}
	
	/**
	 * Kills the tunnel processes. stopServices does this only when it is asked to tear down
	 * tunnels, which is the case for a real connection but not for a speed test.
	 */
	public static void killTunnelProcesses(Context context) {
		Utils.runScript(context, "killall -9 libtun2socks.so");
		Utils.runScript(context, "killall -9 liboverture.so");
	}
	
	/**
	 * Returns a raw List of ApplicationInfo, queried with flags 0. The package manager is asked
	 * when QUERY_ALL_PACKAGES is granted or when requestPermission is true. Otherwise the result
	 * is an empty list, not null.
	 */
	public static List getInstalledApps(Context context, boolean requestPermission) {
		List packages = new ArrayList<>();
		if (androidx.core.content.ContextCompat.checkSelfPermission(context.getApplicationContext(),
			Manifest.permission.QUERY_ALL_PACKAGES) == PackageManager.PERMISSION_GRANTED) {
			Log.d("AiongActivity", "getInstalledApplications PERMISSION_GRANTED");
			packages = context.getApplicationContext().getPackageManager().getInstalledApplications(0);
		} else if (requestPermission) {
			Log.d("AiongActivity", "getInstalledApplications requestPermission");
			packages = context.getApplicationContext().getPackageManager().getInstalledApplications(0);
		}else {
			Log.d("AiongActivity", "getInstalledApplications return empty");
		}
		return packages;
	}
	
	/**
	 * A missing or empty data file gives a new AppProxyInfos instead of null, so callers such as
	 * requestAndSetProxyProfile iterate its apps without a check.
	 */
	public static AppProxyInfos readAppProxyInfos(Context context) {
		String json = Utils.readDataFile(context, "AppProxyInfos");
		AppProxyInfos settings;
		if (Utils.isNotEmpty(json)) {
			settings = JsonUtils.fromJson(json, AppProxyInfos.class);
		} else {
			settings = new AppProxyInfos();
		}
		return settings;
	}
	
	/**
	 * Stores only package names, not labels. A null list writes an empty set, which overwrites any
	 * earlier file.
	 */
	public static void saveAppInfos(Context context, List installedApps) {
		AppProxyInfos pi = new AppProxyInfos();
		if (installedApps != null) {
			for (ApplicationInfo appInfo : (List<ApplicationInfo>) installedApps) {
				AppProxyInfo app = new AppProxyInfo();
				app.packageName = appInfo.packageName;
				pi.apps.add(app);
			}
		}
		
		String json = JsonUtils.toJson(pi);
		Utils.saveDataFile(context, "AppProxyInfos", json);
	}
	
	/**
	 * System and user profiles live in two separate data files. Returns null when the chosen file
	 * is missing or empty.
	 */
	public static PerProxySettings readPerProxySettings(Context context, boolean system) {
		String json = Utils.readDataFile(context,
			system ? "PROXY_PROFILE_SYSTEM" : "PROXY_PROFILE_USER" );
		if (Utils.isNotEmpty(json)) {
			return JsonUtils.fromJson(json, PerProxySettings.class);
		} else {
			return null;
		}
	}
	
	/**
	 * Merges both files again on each call. The returned profile is never null because
	 * loadPerProxySettings always resolves one.
	 */
	public static AndroidRuleProfile readCurrentProfile(Context context) {
		return loadPerProxySettings(context).currentProfile;
	}

	
	/**
	 * Builds the list with system profiles first, then user profiles, and takes the selected id
	 * only from the user file. If neither file has a profile, a default profile with id "system"
	 * is added. The selection is then resolved by id, falling back to the first profile. Example:
	 * the user file selects "p2" but no profile has that id, so the first profile is chosen and
	 * currentProfileId is rewritten to its id.
	 */
	public static PerProxySettings loadPerProxySettings(Context context) {
		PerProxySettings settings = new PerProxySettingsUI();
		// The merged result is flagged as user settings, so saving it writes the user file.
		settings.isSystem = false;
		
		PerProxySettings sysProfiles = readPerProxySettings(context, true);
		if (sysProfiles != null) {
			for (AndroidRuleProfile profile : sysProfiles.profiles) {
				// Marking system profiles uneditable lets savePerAppProxy strip them before the
				// user file is written. It also gives them the shared systemDefault title further
				// down.
				profile.uneditable = true;
				settings.profiles.add(profile);
			}
		}
		
		PerProxySettings userProfile = readPerProxySettings(context, false);
		if (userProfile != null) {
			// The selected id comes only from the user file. Any currentProfileId in the system
			// file is ignored.
			settings.currentProfileId = userProfile.currentProfileId;
			settings.profiles.addAll(userProfile.profiles);
		}
		
		// Guarantees at least one profile, so the profiles.get(0) fallback below cannot fail.
		if (settings.profiles.isEmpty()) {
			AndroidRuleProfile defaultProfile = new AndroidRuleProfile();
			defaultProfile.id = "system";
			defaultProfile.uneditable = true;
			defaultProfile.isWhiteListMode = false;
			settings.profiles.add(defaultProfile);
			settings.currentProfileId = defaultProfile.id;
		}
		
		if (Utils.isNotEmpty(settings.currentProfileId)) {
			// The first profile whose id matches wins, which matters if the same id appears in
			// both files.
			for (AndroidRuleProfile profile : settings.profiles)  {
				if (profile.id.equals(settings.currentProfileId)) {
					settings.currentProfile = profile;
					break;
				}
			}
		}
		
		if (settings.currentProfile == null) {
			settings.currentProfile = settings.profiles.get(0);
		}
		// Keeps the id in step with the profile actually chosen by the fallback.
		settings.currentProfileId = settings.currentProfile.id;
		
		// Every uneditable profile, including the built-in default, gets the same i18n key, so the
		// page shows them all under one title.
		for (AndroidRuleProfile profile : settings.profiles) {
			if (profile.uneditable) {
				profile.titleI18nKey = "systemDefault";
			}
		}
		
		return settings;
	}
	
	/**
	 * A null or empty profile list writes nothing, and the existing file stays. For user settings,
	 * an existing user file's selected id overrides the incoming one, so this path never changes
	 * the selection. With no user file, the incoming id is kept.
	 */
	public static void savePerProxySettings(Context context, PerProxySettings settings) {
		if (settings.profiles == null || settings.profiles.isEmpty()) {
			return;
		}
		if (!settings.isSystem) {
			PerProxySettings userProfile = readPerProxySettings(context, false);
			if (userProfile != null) {
				settings.currentProfileId = userProfile.currentProfileId;
			}
		}
		savePerProxySettingsFile(context, settings);
	}
	
	/**
	 * Writes without any checks. settings.isSystem chooses which of the two files is replaced.
	 */
	public static void savePerProxySettingsFile(Context context, PerProxySettings settings) {
		String json = JsonUtils.toJson(settings);
		Utils.saveDataFile(context, settings.isSystem ? "PROXY_PROFILE_SYSTEM" : "PROXY_PROFILE_USER" , json);
	}	
	
	/**
	 * Worker that pings one server. It stores the result on the server object and in the
	 * ServerStats shared by every thread started in pingAllServers, and sends the updated server
	 * to the page.
	 */
	class PingThread extends Thread { 
		ShadowSocksServer server;
		ServerStats stats;
		public PingThread(ShadowSocksServer server, ServerStats stats) {
			this.server = server;
			this.stats = stats;
		}
		@Override
		public void run() {
			long startTs = System.currentTimeMillis();
			long ping = 999;
			// Up to three attempts, each with a 999 ms timeout. The first reply under 999 ends the
			// loop, and 999 otherwise remains as the "no reply" value. Example: two timeouts
			// followed by a 40 ms reply give ping 40.
			for (int i = 0 ; i <3 ; i++) {
				ping = pingAddress(server.address, 999);
				if (ping < 999) {
					break;
				}
			}
			
			Log.i("AiongActivity", "single ping done " + (System.currentTimeMillis() - startTs) + " " + server.groupId);
			ServerStat stat = new ServerStat();
			stat.ping = ping;
			// Put on the server before it is sent, so the page shows the new ping.
			server.benchStats.put(CommonPref.PING, stat);
			sendToWeb("loadSingleServer", server);
			
			// Recorded under the server's group id in the PING stats, which pingAllServers saves
			// after its wait.
			stats.ensureProtocol(CommonPref.PING).servers.put(server.groupId, stat);
		}
	}
	
	/**
	 * Starts one PingThread per enabled server, then polls every 500 ms until no thread is alive
	 * or the wait budget runs out. It saves stats and uploads results only after that wait, so it
	 * blocks its calling thread, which in refreshServers is the request callback.
	 */
	private void pingAllServers(ShadowSocksServers servers, ServerStats stats) {
		List<PingThread> pingThreads = new ArrayList<>();
		for (ShadowSocksServer server : servers.servers) {
			if (!server.on) {continue;}
			PingThread pingThread = new PingThread(server , stats);
			pingThreads.add(pingThread);
			pingThread.start();
		}
		
		long waitedMs = 0;
		loop:
		while(waitedMs < 3200) {
			try {
				Thread.sleep(500);
				waitedMs += 500;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			for (PingThread pingThread : pingThreads) {
				if (pingThread.isAlive()) {
					continue loop;
				}
			}
			Log.i("AiongActivity", "all ping test done " + waitedMs);		
			break;
		}
		
		Log.i("AiongActivity", "ping done " + waitedMs);
		
		// Saved whether or not every thread has finished.
		Utils.saveData(this, stats);
		
		if (! benchedOnce) {
			uploadBenchResult();
		}
		benchedOnce = true;
	}
	
	/**
	 * Fetches a connection config from the server unless one is passed in, as smart connect does.
	 * It then builds a LocalConnCfg, records it in currentConnCfg and, for real use, starts the
	 * VPN. On a nonzero server code it returns a LocalConnCfg whose aiongConnCfg is null, which
	 * runDownloadTests checks. stopServices sleeps one second in here, so this must not run on the
	 * UI thread.
	 */
	public LocalConnCfg connectServers(List servers,
								 final boolean isForSpeedTest,
								 String protocol,
								 AiongConnCfg aiongConnCfg) {
		CommonPref pref = Utils.getPref();
		boolean protocolSsng = protocol.equalsIgnoreCase(CommonPref.SSNG);
		boolean protocolAiong = protocol.equalsIgnoreCase(CommonPref.AIONG);
		
		ShadowSocksServer server;
		// With no preset config, each given server becomes a tuple with a 1-based index. Example:
		// two servers give indexes 1 and 2.
		if (aiongConnCfg == null) {
			AiongConnParam connParam = new AiongConnParam();
			int loopIndex=0;
			for (ShadowSocksServer shadowSocksServer : (List<ShadowSocksServer>) servers) {
				loopIndex += 1;
				AiongConnCfgServerTuple cfgServerTuple = new AiongConnCfgServerTuple();
				cfgServerTuple.address = shadowSocksServer.address;
				cfgServerTuple.serverIndex = loopIndex;
				connParam.serverTuples.add(cfgServerTuple);
			}
			
			RequestBuilder requestBuilder = RequestFactory.newRequest(ServerConfig.rootUrl + "/connaiongcfg");
			requestBuilder.param("userName", pref.user.userName);
			requestBuilder.param("password", pref.user.userPass);
			requestBuilder.param("rootServer", ServerConfig.rootUrl);
			requestBuilder.param("nodeAddr", "");
			requestBuilder.param("forSpeedTest", isForSpeedTest);
			requestBuilder.param("connParam", JsonUtils.toJson(connParam));
			requestBuilder.param("protocol", protocol);
			requestBuilder.param("quicVersion", "2");
			
			// The parsed response replaces the null parameter, so the code below treats fetched
			// and passed-in configs alike.
			aiongConnCfg = JsonUtils.fromJson(requestBuilder.execute(), AiongConnCfg.class);
		}
		
		server = aiongConnCfg.server;
		// A placeholder server keeps the field reads below working. The missing server is only
		// logged.
		if (server == null) {
			Log.e("AiongActivity", "ConnectServer server from AiongConnCfg should not be null");
			server = new ShadowSocksServer();
		}
		
		LocalConnCfg connCfg = new LocalConnCfg();
		
		// The server refused: its description is shown and an empty config is returned before any
		// process is killed.
		if (aiongConnCfg.code != 0) {
			showInfoPrompt(aiongConnCfg.desc);
			return connCfg;
		}
		
		boolean usingUdp = false;
		if (aiongConnCfg.udpValid) {
			usingUdp = pref.enableUdp;
		}
		
		// Copies the connection timestamp, root URL, node address and every server tuple into the
		// snake_case extra that travels in LocalConnCfg.connExtra.
		ConnExtraToQuicServer connExtraToQuicServer = new ConnExtraToQuicServer();
		connExtraToQuicServer.conn_ts = aiongConnCfg.connTs;
		connExtraToQuicServer.root_server = ServerConfig.rootUrl;
		connExtraToQuicServer.node_addr = server.address;
		for (AiongConnCfgServerTuple tuple : aiongConnCfg.serverTuples) {
			AiongConnCfgServerTupleClient clientTuple = new AiongConnCfgServerTupleClient();
			clientTuple.server_port = tuple.port;
			clientTuple.server_host = tuple.address;
			clientTuple.server_index = tuple.serverIndex;
			clientTuple.quic_port = tuple.quicPort;
			connExtraToQuicServer.server_tuples.add(clientTuple);
		}
		connExtraToQuicServer.is_for_speed_test = isForSpeedTest;
		// Only speed tests carry the test destination host.
		if (isForSpeedTest) {
			connExtraToQuicServer.speed_test_dst_host = aiongConnCfg.downloadTestHostname;
		}
		
		// Four preference ports cover the two protocols, each with a test port and a normal port.
		// Any other protocol leaves the port at 0.
		int targetSocksPort = 0;
		if (protocolAiong) {
			if (isForSpeedTest) {
				targetSocksPort = pref.socksPortTest;
			} else {
				targetSocksPort = pref.socksPort;
			}
		} else if (protocolSsng) {
			if (isForSpeedTest) {
				targetSocksPort = pref.socksPortTestSs;
			} else {
				targetSocksPort = pref.socksPortSs;
			}
		}
		
		// A speed test kills only the client processes and leaves the tunnel and VPN running. A
		// real connection tears those down too. Either way the call ends with a one-second sleep.
		stopServices(!isForSpeedTest);
		
		connCfg.server = server;	
		connCfg.forBench = isForSpeedTest;
		connCfg.protocol = protocol;		
		connCfg.aiongConnCfg = aiongConnCfg;
		connCfg.connExtra = connExtraToQuicServer;
		connCfg.socksPort = targetSocksPort;
		connCfg.user = pref.user;
		connCfg.enableUdp = pref.enableUdp;
		connCfg.enableHttp = pref.enableHttp;
		connCfg.httpPort = pref.httpPort;	
		// Read from the same stored data key that buildClientWebCfg sends as deviceId.
		connCfg.deviceId = Utils.getData(getApplicationContext(), "oaid");
		
		// Kept so onActivityResult can still start the service if the consent result comes back
		// without an intent.
		currentConnCfg = connCfg;
		
		String speedPrefix = "";
		if (isForSpeedTest) {
			speedPrefix = "测速: ";
		}
		
		// Speed-test connections end here, with no VPN, no expiry timer and no messages.
		// measureDownloadSpeed starts the local proxy itself.
		if (!isForSpeedTest) {
			requestVpnPermission(connCfg);
					
			scheduleDisconnect(aiongConnCfg);
			
			if (Utils.isNotEmpty(aiongConnCfg.desc)) {
				showPlainMessage(aiongConnCfg.desc.trim());
			}
			
			// The English text is made by string replacement on the Chinese one. In this branch
			// the speed prefix is always empty. Example: city "Paris" gives "已连接到Paris", which
			// becomes " Connected to Paris".
			String cnConnected = String.format("%s已连接到%s", speedPrefix, server.city);
			String enConnected = cnConnected;
			enConnected = enConnected.replace("已连接到", " Connected to ");
			enConnected = enConnected.replace("测速", "Speed test");
			showBilingualPrompt(cnConnected, enConnected, "");
		}
		
		return connCfg;
	}
	
	/**
	 * expireTs is an absolute time in milliseconds, and zero or less means no expiry. The delay is
	 * expireTs minus now, so expireTs = now + 60000 disconnects after 60 s. The task runs on the
	 * Timer's own thread, shows a prompt, then does a full stop including tunnels.
	 */
	public void scheduleDisconnect(AiongConnCfg aiongConnCfg) {
		if (aiongConnCfg.expireTs <= 0) {
			return;
		}
		if ( expireTimer != null) {
			expireTimer.cancel();
		}
		
		expireTimer = new Timer();
		expireTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					showPlainPrompt("disconnecting");
					stopServices(true);
				}
			}, aiongConnCfg.expireTs - System.currentTimeMillis());
	}
	
	/**
	 * Compares the class name of each running service with AioVpnService. On newer Android
	 * versions getRunningServices lists only the caller's own services, which covers this check.
	 */
	public boolean isVpnServiceRunning() {
		ActivityManager manager = (ActivityManager) EmptyActivity.this.getSystemService(Context.ACTIVITY_SERVICE);
		boolean running = false;
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (AioVpnService.class.getName().equals(service.service.getClassName())) {
				running = true;
				break;
			}
		}
		return running;
	}
	
	/**
	 * The order matters: clear the flag, kill the clients, then optionally kill the tunnels and
	 * broadcast ACTION_CLOSE, but only if the VPN service is running. The fixed one-second sleep
	 * at the end gives killed processes time before the caller starts new ones.
	 */
	public void stopServices(boolean killTunnels) {
		connected = false;
		
		killTtngClients(this);
		if (killTunnels) {
			killTunnelProcesses(this);
			if (isVpnServiceRunning()) {
				Intent stopIntent = new Intent(Constants.ACTION_CLOSE);
				sendBroadcast(stopIntent);
			}
		}
		SystemClock.sleep(1000);
	}
	
	/**
	 * VpnService.prepare returns null when consent is already held. In that case onActivityResult
	 * is called directly with RESULT_OK and an intent carrying the config, so both paths reach the
	 * same service start. If the system result arrives without data, onActivityResult falls back
	 * to currentConnCfg.
	 */
	public void requestVpnPermission(LocalConnCfg connCfg) {
		Intent vpnIntent = VpnService.prepare(this);
        if (vpnIntent != null) {
            vpnIntent.putExtra("localConnCfg", JsonUtils.toJson(connCfg));
			startActivityForResult(vpnIntent, vpnRequestCode);
        } else {
            Intent vpnIntent2 = new Intent();
			vpnIntent2.putExtra("localConnCfg", JsonUtils.toJson(connCfg));
			onActivityResult(vpnRequestCode, RESULT_OK, vpnIntent2);
        }
	}	
	
	/**
	 * runSpeedTest blocks on network calls and sleeps, so it gets its own thread.
	 */
	public void runBenchInBackground(final String protocol, final List addresses) {
		Thread t = new Thread() {
			@Override
			public void run() {
				runSpeedTest(protocol, addresses);
			}
		};
		t.start();
	}
	
	/**
	 * Sends one key/value pair that the page applies to its client state.
	 */
	public void updateClientState(String key, Object value) {
		ClientState state = new ClientState();
		state.mKey = key;
		state.mValue = value;
		sendToWeb("updateClientState", state);
	}
	
	/**
	 * "ALL" tests AIONG and then SSNG, but SSNG only when it is enabled in preferences.
	 * benchActive is set here and not reset at the end: stopBench or a connect clears it. The
	 * testing state is sent as the strings "1" and "0" around the run.
	 */
	public void runSpeedTest(String protocol, List addresses) {
		benchActive = true;
		speedTesting = true;
		
		// Kills client processes only, so an existing tunnel survives the test.
		stopServices(false);
		CommonPref pref = Utils.getPref();
		
		updateClientState("testing", "1");
		if (protocol.equalsIgnoreCase("ALL")) {
			runDownloadTestSafely(CommonPref.AIONG, addresses);
			if (pref.enableSsng) {
				runDownloadTestSafely(CommonPref.SSNG, addresses);
			}
		} else if (protocol.equalsIgnoreCase(CommonPref.AIONG)) {
			runDownloadTestSafely(CommonPref.AIONG, addresses);
		} else if (protocol.equalsIgnoreCase(CommonPref.SSNG)) {
			runDownloadTestSafely(CommonPref.SSNG, addresses);
		}
		updateClientState("testing", "0");
		
		speedTesting = false;
		
		showPlainPrompt("speedTestDone");
	}
	
	/**
	 * Attaches each stored PING result as a group id with its ping, for the server to rank
	 * against. With no PING stats the bench list stays empty. The request is only built here;
	 * smartConnect executes it.
	 */
	private BlockingRequest buildSmartConnPingRequest() {
		BlockingRequest smartConnRequest = RequestFactory.newBlockingRequest(ServerConfig.rootUrl + "/smartconnaiongcfg");
		SmartConnParam smartParam = new SmartConnParam();
		// The source IP is the one the web config reported for this client.
		smartParam.sourceIp=Utils.getWebCfgToClient().myIp;
		
		ServerStats stats = Utils.getData(this, ServerStats.class);
		
		if (stats.protocolStats.containsKey(CommonPref.PING)) {
			ServerStatProtocol protocolStat = stats.protocolStats.get(CommonPref.PING);
			Map<String, ServerStat> groupStats = protocolStat.servers;
			if (groupStats != null) {
				for (Entry<String, ServerStat> entry : groupStats.entrySet()) {
					BenchServerResult benchResult = new BenchServerResult();
					benchResult.groupId = entry.getKey();
					benchResult.speedPing = entry.getValue().ping;
					smartParam.serverBenches.add(benchResult);
				}
			}
		}
		
		CommonPref pref = Utils.getPref();
		
		smartConnRequest.param("userName", pref.user.userName);
		smartConnRequest.param("password", pref.user.userPass);
		smartConnRequest.param("rootServer", ServerConfig.rootUrl);
		smartConnRequest.param("smartConnParam", JsonUtils.toJson(smartParam));
	
		return smartConnRequest;
	}
	
	/**
	 * Returns the milliseconds InetAddress.isReachable took, or pingTimeout when the host does not
	 * answer, cannot be resolved or throws. The timeout value therefore also means failure.
	 * Example: a reply after 35 ms returns 35.
	 */
	public long pingAddress(String ipAddress,int pingTimeout){
		try{
			InetAddress inet=InetAddress.getByName(ipAddress);
			long startTs = System.currentTimeMillis();
			if (inet.isReachable(pingTimeout)) {
				return System.currentTimeMillis() - startTs;
			}
		}catch (UnknownHostException e) {
			Log.e("AiongActivity", "pingAddr UnknownHostException " + ipAddress);
		} catch (IOException e){
		}
		return pingTimeout;
	}
	
	/**
	 * Sends merged per-group results with the stored credentials on a new thread. The response is
	 * ignored.
	 */
	public void uploadBenchResult() {
		Thread t = new Thread() {
			@Override
			public void run() {
				CommonPref pref = Utils.getPref();
				BenchResult benchResult = new BenchResult();
				if (pref.user != null) {
					benchResult.userName = pref.user.userName;
					benchResult.userPass = pref.user.userPass;
				}
				Map<String,BenchServerResult> serverResultsMap = collectBenchResults();
				Collection<BenchServerResult> serverResults = serverResultsMap.values();
				benchResult.serverResults.addAll(serverResults);
				benchResult.clientIp = Utils.getWebCfgToClient().myIp;
				
				BlockingRequest benchResultRequest = RequestFactory.newBlockingRequest(ServerConfig.rootUrl + "/benchResult");
				benchResultRequest.param("benchResult", JsonUtils.toJson(benchResult));
				benchResultRequest.execute();
			}
		};
		t.start();
	}
	
	/**
	 * The server returns candidate configs in order. Each one is connected in test mode and its
	 * download speed measured. The first whose speed is strictly above minSpeedTestBps gets a real
	 * connection. Example: with a minimum of 500000, candidates at 300000 and 800000 make the
	 * second one the choice. If none pass, a prompt says no valid node was found.
	 */
	public void smartConnect(String protocol) {
		showPlainPrompt("startSmartConnect");
		
		BlockingRequest smartConnRequest = buildSmartConnPingRequest();
		
		String result = smartConnRequest.execute();
		SmartConnAiong smartConnData = JsonUtils.fromJson(result, SmartConnAiong.class);
		if (smartConnData.code != 0) {
			showInfoPrompt(smartConnData.desc);
			return;
		}
				
		if (smartConnData.connCfgs == null || smartConnData.connCfgs.isEmpty()) {
			showInfoKey("smartConnectNoFound");
			return;
		}
		
		ServerStats statsData = Utils.getData(this, ServerStats.class);
		
		CommonPref pref = Utils.getPref();
		OkHttpClient httpClient = createDownloadClient(pref);
		
		showPlainPrompt("filterNodesDone");
		
		for (AiongConnCfg cfg : smartConnData.connCfgs) {
			// Works on a copy so the flag does not touch the server's list entry. The real connect
			// below reuses this copy, so it carries isSmartTest as well.
			AiongConnCfg testCfg = JsonUtils.copy(cfg, AiongConnCfg.class); 
			testCfg.isSmartTest = true;
			// An empty server list works here because a config is passed, which skips the config
			// request.
			LocalConnCfg connCfg = connectServers(new ArrayList<>(), true, protocol, testCfg);
			showPlainPrompt("testingConn");
			
			double speed = measureDownloadSpeed(cfg.server, connCfg, statsData, protocol, httpClient, pref.socksPortTest);
			if (speed > smartConnData.minSpeedTestBps) {
				connectServers(new ArrayList<>(), false, protocol, testCfg);
				showPlainPrompt("smartConnectDone");
				return;
			}
		}
		
		showInfoKey("smartConnectNoFoundValid");
	}
	
	/**
	 * Folds the per-protocol maps into one result per group. Example: AIONG g1 at 1.2e6 B/s plus
	 * PING g1 at 40 ms give one g1 entry with speedAiong 1.2e6 and speedPing 40. Entries under
	 * other protocol keys still create a group entry but set no field.
	 */
	public Map<String, BenchServerResult> collectBenchResults() {
		ServerStats statsData = Utils.getData(this, ServerStats.class);
		Map<String, BenchServerResult> serverResults = new HashMap<>();
		for (Entry<String, ServerStatProtocol> protoEntry : statsData.protocolStats.entrySet()) { // outer loop per protocol
			String protocol = protoEntry.getKey();
			for (Entry<String, ServerStat> groupEntry : protoEntry.getValue().servers.entrySet()) { // inner loop per server group
				String groupId = groupEntry.getKey();
				ServerStat stat = groupEntry.getValue();
				BenchServerResult serverResult = serverResults.get(groupId);
				if (serverResult == null) {
					serverResult = new BenchServerResult();
					serverResults.put(groupId, serverResult);
				}
				
				serverResult.groupId = groupId;
				if (protocol.equalsIgnoreCase(CommonPref.AIONG)) {
					serverResult.speedAiong = stat.downloadSpeedBps;
				} else if (protocol.equalsIgnoreCase(CommonPref.SSNG)) {
					serverResult.speedSsng = stat.downloadSpeedBps;
				} else if (protocol.equalsIgnoreCase(CommonPref.PING)) {
					serverResult.speedPing = stat.ping;
				}
			}
		}
		
		return serverResults;
	}
	
	/**
	 * Catches every exception, so an "ALL" run goes on to the next protocol and runSpeedTest still
	 * resets its testing state.
	 */
	private void runDownloadTestSafely(String protocol, List addresses) {
		try {
			runDownloadTests(protocol, addresses);
		}catch (Exception e) {	
			Log.e("AiongActivity", "doDownloadTest error");
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends all traffic through the local HTTP proxy on pref.httpPort. Every timeout is
	 * downloadTestSeconds, and callTimeout bounds the whole download. Example: with 10 seconds a
	 * download is cut at 10 s and the speed is computed from the bytes read by then. No retries
	 * and no cache, so every byte crosses the proxy.
	 */
	public OkHttpClient createDownloadClient(CommonPref pref) {
		int seconds = pref.downloadTestSeconds; 
		return new OkHttpClient.Builder()
			.callTimeout(seconds, TimeUnit.SECONDS)
			.connectTimeout(seconds, TimeUnit.SECONDS)
			.readTimeout(seconds, TimeUnit.SECONDS).writeTimeout(seconds, TimeUnit.SECONDS)
			.retryOnConnectionFailure(false)
			.cache(null)				
			.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", pref.httpPort)))
			.build();
	}
	
	/**
	 * Loads servers and stats and puts the saved stats back on every server so the page keeps
	 * earlier values. Then, for each requested address in order, it tests every server with that
	 * address. Stats are saved once at the end, including when the run stops early.
	 */
	private void runDownloadTests(String protocol, List addresses) {
		ShadowSocksServers servers = Utils.getData(this, ShadowSocksServers.class);
		ServerStats statsData = Utils.getData(this, ServerStats.class);
		
		restoreAllStats(statsData, servers);
	
		CommonPref pref = Utils.getPref();
		int socksPort = pref.socksPort;
		boolean protocolSsng = protocol.equalsIgnoreCase(CommonPref.SSNG);
		boolean protocolAiong = protocol.equalsIgnoreCase(CommonPref.AIONG);
		if (protocolAiong) {
			socksPort = pref.socksPortTest;
		} else if (protocolSsng) {
			socksPort = pref.socksPortTestSs;
		}
		OkHttpClient httpClient = createDownloadClient(pref);
		// Checked once per address, so a stop takes effect only after the current server's test
		// ends.
		for (Iterator ite = addresses.iterator(); ite.hasNext(); ) {
			if (!benchActive) {break;}
			
			String addr = (String) ite.next();
			for (ShadowSocksServer server : servers.servers) {
				// Matched without regard to case. Several servers that share an address are each
				// tested.
				if (!server.address.equalsIgnoreCase(addr)) {
					continue;
				}
				
				LocalConnCfg connCfg = connectServers(Collections.singletonList(server), true, protocol, null);
				// A null config means the server refused this node, and connectServers has already
				// shown why.
				if (connCfg.aiongConnCfg == null) {continue;}
				
				if (protocolAiong) {
					// Marks the server as under test so the page can show it. The mark is cleared
					// after the measurement.
					server.benchingAiong = true;
				} else {
					server.benchingSsng = true;
				}
				sendToWeb("loadSingleServer", server);
				
				double speed = measureDownloadSpeed(server, connCfg, statsData, protocol, httpClient, socksPort);
				
				// The final speed replaces this protocol's stat on the server and in the saved
				// stats. Other protocols' entries are untouched.
				ServerStat stat = new ServerStat();
				stat.downloadSpeedBps = speed;
				server.benchStats.put(protocol, stat);
				ServerStatProtocol protoStats = statsData.ensureProtocol(protocol);
				protoStats.servers.put(server.groupId, stat);
				
				if (protocolAiong) {
					server.benchingAiong = false;
				} else {
					server.benchingSsng = false;
				}
				sendToWeb("loadSingleServer", server);
			}
		}
		
		Utils.saveData(this, statsData);
	}
	
	/**
	 * Starts the local proxy and probes it every 200 ms with a 5-second client until a request
	 * completes. It then downloads the test file with the given client in 8 KiB reads, reporting
	 * progress from side threads. The returned speed counts bytes since the 200 response arrived.
	 * A non-200 reply or an early failure with nothing read gives 0.
	 */
	private double measureDownloadSpeed(ShadowSocksServer server, LocalConnCfg connCfg, ServerStats statsData, final String protocol, OkHttpClient httpClient, int socksPort) {
		AioVpnService.startLocalProxy(this, connCfg);
		
		int seconds = 5;
		OkHttpClient testHttpClient = new OkHttpClient.Builder()
			.callTimeout(seconds, TimeUnit.SECONDS)
			.connectTimeout(seconds, TimeUnit.SECONDS)
			.readTimeout(seconds, TimeUnit.SECONDS).writeTimeout(seconds, TimeUnit.SECONDS)
			.retryOnConnectionFailure(false)
			.cache(null)				
			.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", connCfg.httpPort)))
			.build();
					
		final String dlUrl = connCfg.aiongConnCfg.downloadTestFileUrl;		
		Request req = new Request.Builder().url(dlUrl).addHeader("user-agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/111.0.0.0 Safari/537.36")
			.get().build();
		long startTs = System.currentTimeMillis();
		long totalTimeWaited = 0;
		// wait up to about 5 seconds until the local proxy answers
		while(totalTimeWaited <= 5000) {
			// Only the sleeps are counted, so the loop makes 26 probes at most, from 200 up to
			// 5200 ms. Because each probe can itself take up to 5 s, the real wait can be longer.
			totalTimeWaited += 200;
			try {
				Thread.sleep(200);						
				// Any completed response counts as ready, whatever its status.
				if (probeProxy(connCfg, testHttpClient, req)) {
					Log.i("AiongActivity", "DownloadTest server portReady");
					break;
				}
				
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		Log.i("AiongActivity", "DownloadTest server start dlUrl=" + dlUrl);
		long lastReportTs = 0;
		long totalRead = 0;
		try (Response response = httpClient.newCall(req).execute()) {
			byte[] buf = new byte[8192];
			// Any other status leaves totalRead at 0, so the returned speed is 0.
			if (response.code() == 200) {
				InputStream inpStream = response.body().byteStream();
				// Restarting the clock after the headers leaves connection setup out of the
				// measured time.
				startTs = System.currentTimeMillis();
				while (true) {
					int len = inpStream.read(buf);
					// read returns -1 at end of stream. A 0 is treated as the end as well.
					if (len <= 0) {break;}
					totalRead += len;
					long now = System.currentTimeMillis();
					// report the intermediate speed at most once a second
					if (now - lastReportTs > 1000) {
						// Copies the counters into finals for the reporting thread. Because
						// lastReportTs starts at 0, the first chunk reports at once. Each report
						// runs on its own thread and overwrites the server's stat for this
						// protocol.
						final long totalReadFlush = totalRead;
						final long finalStart = startTs;
						final long finalEnd = now;
						Thread t = new Thread() {
							@Override
							public void run() {
								reportDownloadSpeed(server, protocol, totalReadFlush, finalStart, finalEnd, connCfg);
							}
						};
						t.start();
						lastReportTs = now;
					}
				}
			}
		} catch (IOException e) {
			// A timeout or broken stream keeps the bytes already read, and the final speed is
			// still computed from them.
			e.printStackTrace();
		}
		Log.i("AiongActivity", "DownloadTest server done");
		return reportDownloadSpeed(server, protocol, totalRead, startTs, System.currentTimeMillis(), connCfg);
	}
	
	/**
	 * Computes the speed, stores it on the server under the protocol and returns it. The page is
	 * updated only for non-smart tests, so candidates tried during smart connect are not shown.
	 */
	private double reportDownloadSpeed(ShadowSocksServer server, String protocol, long totalRead, long startTs, long now, LocalConnCfg connCfg) {
		double speed = computeSpeedBps(totalRead, startTs, now);
				
		ServerStat stat = new ServerStat();
		stat.downloadSpeedBps = speed;
		server.benchStats.put(protocol, stat);
		
		Log.i("AiongActivity", "sendDownloadSpeed " + speed);	
		if (!connCfg.aiongConnCfg.isSmartTest) {
			sendToWeb("loadSingleServer", server);
		}
		return speed;
	}
	
	/**
	 * Bytes per second, not bits. It is 0 when nothing was read or no time passed. Example:
	 * 2,500,000 bytes over 2000 ms give 1,250,000.
	 */
	double computeSpeedBps(long totalRead, long startTs, long now) {
		if (totalRead == 0 || startTs == now) {
			return 0.0;
		}

		return totalRead * 1000.0 / (now - startTs);
	}
	
	/**
	 * Returns true for any response once it is closed, and false on any exception, including
	 * timeouts while the proxy is still starting.
	 */
	private boolean probeProxy(LocalConnCfg connCfg, OkHttpClient testHttpClient, Request req) {
		try {					
			Response response = testHttpClient.newCall(req).execute();
			response.close();
			return true;
		}
		catch (Exception ex) {
		}
		return false;
	}
	
	/**
	 * Gives the server its saved stat for this protocol, or a blank ServerStat when the protocol
	 * or group has none. Either way each restored protocol key has an entry afterwards.
	 */
	private void restoreServerStat(ServerStats stats, ShadowSocksServer server, String protocol) {
		ServerStatProtocol protocolStat = stats.protocolStats.get(protocol);
		if (protocolStat == null) {
			server.benchStats.put(protocol, new ServerStat());
			return;
		}
		ServerStat stat = protocolStat.servers.get(server.groupId);
		if (stat == null) {
			server.benchStats.put(protocol, new ServerStat());
			return;
		}
		server.benchStats.put(protocol, stat);
	}
	
	/**
	 * Restores all three protocols, so the page sees a complete set for every server.
	 */
	public void restoreAllStats(ServerStats stats, ShadowSocksServers servers) {
		for (ShadowSocksServer server : servers.servers) {
			restoreServerStat(stats, server, CommonPref.AIONG);
			restoreServerStat(stats, server, CommonPref.SSNG);
			restoreServerStat(stats, server, CommonPref.PING);
		}
	}
		
	/**
	 * Sends the merged profiles with the app list to the page, then stores the package names.
	 * requestAndSetProxyProfile later reads those names back.
	 */
	public void continueAppSetup(List installedApps) {
		Log.d("AiongActivity", "RequestAndAppSet continueRequestAndAppSet "  + (installedApps == null? "0" : installedApps.size()));
		PerProxySettings settings = buildPerProxySettings(this, installedApps);
		sendToWeb("loadPerProxySettings", settings);
			
		showPlainPrompt("perAppProxyLoaded");
		
		// save installed app info to the local data file
		if (installedApps != null) {
			saveAppInfos(this, installedApps);
		}
	}
	
	/**
	 * Runs on the calling thread and passes true, so the package manager is queried even without
	 * QUERY_ALL_PACKAGES.
	 */
	public void loadInstalledApps() {
		showPlainPrompt("loadingPerAppProxy");
		Log.d("AiongActivity", "RequestAndAppSet getInstalledApplications start");
		List installedApps = getInstalledApps(this, true);
		Log.d("AiongActivity", "RequestAndAppSet getInstalledApplications done "  + (installedApps == null? "0" : installedApps.size()));
		continueAppSetup(installedApps);
	}
	
	/**
	 * Returns at once with apps listed by package name and empty labels. A timer thread then loads
	 * each label and sends batches through flushAppInfos every 50 apps, plus the remainder.
	 * Example: 120 apps are flushed at 50, at 100, and then the last 20.
	 */
	public PerProxySettings buildPerProxySettings(Context context, List installedApps) {
		PerProxySettings proxyProfile = loadPerProxySettings(context);
		Log.d("AiongActivity", "RequestAndAppSet readPerProxySettingsForWeb info start");
		for (ApplicationInfo info : (List<ApplicationInfo>) installedApps) {
			AppProxyInfo appProxyInfo = new AppProxyInfo();
			appProxyInfo.packageName = info.packageName;
			appProxyInfo.appName = "";
			proxyProfile.apps.add(appProxyInfo);
		}
		Log.d("AiongActivity", "RequestAndAppSet readPerProxySettingsForWeb info done");
		
		// load the app labels in the background and send them to the web in batches
		new java.util.Timer().schedule(new java.util.TimerTask() {
			@Override public void run() {
				PerProxySettings batchSettings = new PerProxySettings();
				int i = 0;
				for (ApplicationInfo info : (List<ApplicationInfo>) installedApps) {
					i += 1;
					AppProxyInfo appProxyInfo = new AppProxyInfo();
					appProxyInfo.packageName = info.packageName;
					appProxyInfo.appName = getApplication().getPackageManager().getApplicationLabel(info).toString();
					batchSettings.apps.add(appProxyInfo);
					if (i % 50 == 0) {
						flushAppInfos(batchSettings);
					}
				}
				flushAppInfos(batchSettings);
		}
		}, 0);
		
		return proxyProfile;
	}
	
	/**
	 * Carries the stored user and ignoreVersion into the incoming preferences, so saving the
	 * page's settings form cannot change the login or the ignored version.
	 */
	public void saveSettings(CommonPref pref) {
		CommonPref oldPref = Utils.getPref();
		pref.user = oldPref.user;
		pref.ignoreVersion = oldPref.ignoreVersion;
		Utils.savePref(pref);
		showPlainPrompt("settingsSaved");
	}
	
	/**
	 * Country CN or 156 selects the RootInit meta-data URL, and any other country selects planB.
	 * This must run before the page URL is built in loadWebPage. onCreate ignores the returned
	 * flag.
	 */
	public boolean detectLocaleAndRoot() {
		Configuration conf = getResources().getConfiguration();
		Locale locale = conf.locale;
		boolean overseas = true;
		if (locale.getCountry().equalsIgnoreCase("CN") || locale.getCountry().equalsIgnoreCase("156")) {
			overseas = false;
		}
		
		if (overseas) {
			ServerConfig.rootUrl = AioData.getMetaData(this, "planB");
		} else {
			ServerConfig.rootUrl = AioData.getMetaData(this, "RootInit");
		}
		return overseas;
	}
	
		
	/**
	 * The install time is set only while it is still 0, so it keeps the first run's time. The
	 * preferences go to the page and are saved in the same call.
	 */
	public void initPref() {
		CommonPref pref = Utils.getPref();
		if (pref.installTs == 0) {
			pref.installTs = System.currentTimeMillis();
		}
		sendToWeb("loadPref", pref);
		
		Utils.savePref(pref);
	}
	
	/**
	 * Sends credentials, install time, locale, package and version code, then forwards the parsed
	 * init config to the page. The version code 324 is repeated as a string in buildClientWebCfg.
	 */
	public void fetchInitConfig() {
		CommonPref pref = Utils.getPref();		
		
		ClientInfo clientInfo = new ClientInfo(); 
		if (pref.user != null) {
			clientInfo.userName = pref.user.userName;
			clientInfo.userPass = pref.user.userPass;
		}
		
		clientInfo.installTs = pref.installTs;
		clientInfo.locale = Locale.getDefault().toString();
		clientInfo.packageName = this.getPackageName();
		clientInfo.versionCode = 324;
		
		RequestBuilder initCfgReq = RequestFactory.newRequest(ServerConfig.rootUrl + "/getAiongInitCfg");
		initCfgReq.param("clientInfo", JsonUtils.toJson(clientInfo));
		initCfgReq.enqueue(new AsyncCallback(
			new AsyncCallback.SuccessCallback() {
				@Override
				public void onSuccess(String body) {
					ServerInitCfg initCfg = JsonUtils.fromJson(body, ServerInitCfg.class);
					sendToWeb("clientInitCfg", initCfg);
				}
			}));
			
	}
	
	/**
	 * Opens this package's store page through a market URI. If nothing can handle it, a toast is
	 * shown on the UI thread.
	 */
	public void openMarket() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=" + this.getPackageName()));
		try {
			startActivity(intent);
		}catch (Exception e) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(EmptyActivity.this, "无法打开应用市场,或许您没有安装Google Play", Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
	
	/**
	 * Rejects a blank new password, and a confirmation that differs after trimming. The new
	 * password is Base64 encoded before it is sent, matching the form in which userPass is stored
	 * and sent on every request.
	 */
	public void changePassword(WebForm form) {
		if (form.newPass == null || form.newPass.trim().equalsIgnoreCase("")) {
			showInfoKey("passwordCantBeEmpty");
			return;
		}
		
		if (!form.newPass.trim().equals(form.newPassConfirm.trim())) {
			showInfoKey("passwordsDifferent");
			return;
		}
		
		form.newPass = Utils.encodeBase64(form.newPass.trim());
		RequestBuilder requestBuilder = RequestFactory.newRequest(ServerConfig.rootUrl + "/user/changepwd");
		CommonPref pref = Utils.getPref();
		requestBuilder.param("userName", pref.user.userName);
		requestBuilder.param("password", pref.user.userPass);
		requestBuilder.param("newPassword", form.newPass);
		requestBuilder.param("packageName", getPackageName());
		
		requestBuilder.enqueue(new AsyncCallback(
			new AsyncCallback.SuccessCallback() {
				@Override
				public void onSuccess(String body) {
					AioResult aioRes = JsonUtils.fromJson(body, AioResult.class);
					if (aioRes != null && aioRes.isSuccess()) {
						showPlainPrompt("editPassSuccess");
						
						CommonPref pref2 = Utils.getPref();
						User user = pref2.user;
						// form.newPass is already encoded, so the stored password matches what the
						// server received. loginSuccess saves it.
						user.userPass = form.newPass;
						loginSuccess(user);
					}
				}
			}));
	}
	
	/**
	 * The password is optional and encoded only when present. On success the mail, and any new
	 * password, are saved before loginSuccess. Error code 216 shows the "mail address exists"
	 * prompt, and other failures stay silent.
	 */
	public void setMailAndPassword(WebForm form) {
		if (Utils.isNotEmpty(form.newPass)) {
			form.newPass = Utils.encodeBase64(form.newPass.trim());
		}
		RequestBuilder requestBuilder = RequestFactory.newRequest(ServerConfig.rootUrl + "/setMailAndPassword");
		CommonPref pref = Utils.getPref();
		requestBuilder.param("userName", pref.user.userName);
		requestBuilder.param("password", pref.user.userPass);
		requestBuilder.param("newPassword", form.newPass);
		requestBuilder.param("email", form.email);
		
		requestBuilder.enqueue(new AsyncCallback(
			new AsyncCallback.SuccessCallback() {
				@Override
				public void onSuccess(String body) {
					AioResult aioRes = JsonUtils.fromJson(body, AioResult.class);
					if (aioRes != null && aioRes.isSuccess()) {
						showPlainPrompt("setMailAddrSuccess");
					
						CommonPref pref2 = Utils.getPref();
						pref2.user.email = form.email;
						if (Utils.isNotEmpty(form.newPass)) {
							pref2.user.userPass = form.newPass;
						}
						Utils.savePref(pref2);
		
						loginSuccess(pref2.user);
					} else if (aioRes != null && aioRes.errCode == 216) {
						showInfoKey("mailAddrExisted");
					}
				}
			}));
	}

	/**
	 * Clears only the local user, with no server call, and shows the login page.
	 */
	public void logout() {
		CommonPref pref = Utils.getPref();
		pref.user = null;
		Utils.savePref(pref);
		
		sendToWeb("showLogin", "");
	}
	
	/**
	 * Mutates the incoming settings. It drops the app list and every uneditable system profile, so
	 * only user profiles are written. The target file still follows settings.isSystem.
	 */
	public void savePerAppProxy(PerProxySettings settings) {
		showPlainPrompt("savingPerAppProxy");
		
		settings.apps.clear();
		for (Iterator<AndroidRuleProfile> ite = settings.profiles.iterator(); ite.hasNext(); ) {
			if (ite.next().uneditable) {
				ite.remove();
			}
		}
		savePerProxySettingsFile(this, settings);
		showPlainPrompt("perAppProxySaved");
	}
	
	public void registerWithForm(WebForm form) {
		final User user = new User();
		user.userName = form.userName.trim();
		user.userPass = Utils.encodeBase64(form.password.trim());
		RequestBuilder regReq = buildRegisterRequest(true, user.userName, user.userPass, form.invCode, form.email);
		regReq.enqueue(new AsyncCallback(new AsyncCallback.SuccessCallback() {
			@Override
				public void onSuccess(String body) {
					AioResult aioRes = JsonUtils.fromJson(body, AioResult.class);
					if (aioRes == null) {
						return;
					}
					if (!aioRes.isSuccess()) {
						showErrorKey("userExisted");
						return;
					}
					
					if (Utils.isNotEmpty(aioRes.userName)) {
						user.userName = aioRes.userName;
					}
					
					if (Utils.isNotEmpty(aioRes.userPass)) {
						user.userPass = aioRes.userPass;
					}					
					
					if (Utils.isNotEmpty(aioRes.email)) {
						user.email = aioRes.email;
					}
					
					if (Utils.isNotEmpty(aioRes.autoGenedFlag)) {
						user.autoGened = true;
					}
					
					loginSuccess(user);	
					showPlainPrompt("registerSuccess");
				}
		}));
	}
	
	/**
	 * Only error codes 212 and 213 show a prompt, and other failures stay silent. On success the
	 * stored password stays the locally encoded one, while name and email may come from the
	 * server.
	 */
	public void loginWithForm(WebForm form) {
		final User user = new User();
		user.userName = form.userName.trim();
		user.userPass = Utils.encodeBase64(form.password.trim());
		RequestBuilder regReq = buildRegisterRequest(false, user.userName, user.userPass, "", form.email);
		regReq.enqueue(new AsyncCallback(new AsyncCallback.SuccessCallback() {
			@Override
			public void onSuccess(String body) {
				AioResult aioRes = JsonUtils.fromJson(body, AioResult.class);
				if (aioRes == null || !aioRes.isSuccess()) {
					int errCode = aioRes == null ? 0 : aioRes.errCode;
					if (errCode == 212 || errCode == 213) {
						showInfoKey("userNotExistOrPassFail");
					}
					return;
				}
				
				if (Utils.isNotEmpty(aioRes.userName)) {
					user.userName = aioRes.userName;
				}
			
				if (Utils.isNotEmpty(aioRes.email)) {
						user.email = aioRes.email;
				}
				
				loginSuccess(user);
			}
		}));
	}
	
	/**
	 * Checks a cached login in the background. An explicit failure shows the login page. A network
	 * failure is ignored, so the cached user stays logged in.
	 */
	public void loginStoredUser(User user) {
		RequestBuilder regReq = buildRegisterRequest(false, user.userName, user.userPass, "", null);
		regReq.enqueue(new AsyncCallback(new AsyncCallback.SuccessCallback() {
			@Override
				public void onSuccess(String body) {
					AioResult aioRes = JsonUtils.fromJson(body, AioResult.class);
					if (aioRes != null && !aioRes.isSuccess()) {
						sendToWeb("showLogin", "");
					}
				}
				}, new AsyncCallback.FailureCallback() {
					@Override
					public void onFailure() {
					}
				}
			));
	}
	
	/**
	 * There are three paths. On first run with no user, the flag is saved before registering, so
	 * auto-registration is tried only once even if it fails. Later runs with no user show the
	 * login page. With a stored user, the page is loaded at once and the login is verified
	 * afterwards.
	 */
	public void autoLogin() {
		CommonPref pref = Utils.getPref();
		if (pref.user == null) {
			if (!pref.userAutoGened) {
				pref.userAutoGened = true;
				Utils.savePref(pref);
			
				// register an auto-generated user
				WebForm autoGenForm = new WebForm();
				autoGenForm.userName="";
				autoGenForm.password="";
				registerWithForm(autoGenForm);
			} else {
				sendToWeb("showLogin", "");
			}
		} else {
			loginSuccess(pref.user);
			loginStoredUser(pref.user);
		}
	}
	
	/**
	 * Saves the user as the stored login, tells the page, then sends the user and asks for the
	 * user proxy profile.
	 */
	public void loginSuccess(User user) {
		CommonPref pref = Utils.getPref();
		pref.user = user;
		Utils.savePref(pref);
	
		sendToWeb("successLogin", "");
		loadUser(user);
	}
	
	public void loadUser(User user) {
		sendToWeb("loadUser", user);
		
		requestAndSetProxyProfile(false);
	}
	
	/**
	 * Sends the stored package names so the page can fetch a matching profile, either the system
	 * one or the user one. The list is empty until saveAppInfos has run.
	 */
	public void requestAndSetProxyProfile(boolean isSystem) {
		AndroidProxyProfileRequest req = new AndroidProxyProfileRequest();
		req.isSystem = isSystem;
		for (AppProxyInfo appInfo : readAppProxyInfos(this).apps) {
			req.packageNames.add(appInfo.packageName);
		}
		sendToWeb("fetchAndroidProxyProfile", req);
	}
	
	/**
	 * register is sent as "true" or "false". The invitation code and autoGen go only with
	 * registration, and autoGen is true when both name and mail are empty, as in autoLogin's blank
	 * form. The client config travels as Base64-encoded JSON.
	 */
	public RequestBuilder buildRegisterRequest(boolean register,String userName,String pwd,String invCode, String registerMail) {
		RequestBuilder regReq = RequestFactory.newRequest(ServerConfig.rootUrl + "/user/register");
		regReq.param("userName", userName);
		regReq.param("password", pwd);
		regReq.param("register", "" + register);
		regReq.param("locale", Locale.getDefault().toString());
		regReq.param("packageName", getPackageName());

		if (Utils.isNotEmpty(registerMail)) {
			regReq.param("email", registerMail);
		}
		
		if (register) {
			regReq.param("invCode", invCode);
			if (Utils.isEmpty(userName) && Utils.isEmpty(registerMail)) {
				regReq.param("autoGen", true);
			} else {
				regReq.param("autoGen", false);
			}
		}
		
		ClientWebCfg clientWebCfg = buildClientWebCfg();
		String clientWebCfgEncoded = Utils.encodeBase64(JsonUtils.toJson(clientWebCfg));
		regReq.param("clientWebCfgEncoded", clientWebCfgEncoded);
		return regReq;
	}
	
	/**
	 * Only success is reported to the page, and failures stay silent.
	 */
	public void sendResetPasswordMail(WebForm form) {
		RequestBuilder resetPassMailRequest = RequestFactory.newRequest(ServerConfig.rootUrl + "/sendpwdreset");
		resetPassMailRequest.param("mailAddr", form.resetPassMail);
		resetPassMailRequest.param("rootUrl", ServerConfig.rootUrl);
		resetPassMailRequest.param("locale", Locale.getDefault().toString());
		resetPassMailRequest.param("appName", getString(R.string.app_name));
		
		resetPassMailRequest.enqueue(new AsyncCallback(new AsyncCallback.SuccessCallback() {
				@Override
				public void onSuccess(String body) {
					AioResult aioRes = JsonUtils.fromJson(body, AioResult.class);
					if (aioRes != null && aioRes.isSuccess()) {
						showPlainPrompt("sentResetPassMailSuccess");
					}
				}
			}));
	}
	
	/**
	 * usePayGate is always true, and versionCode must stay in step with fetchInitConfig's 324.
	 */
	public ClientWebCfg buildClientWebCfg() {
		ClientWebCfg clientWebCfg = new ClientWebCfg();
		clientWebCfg.usePayGate = true;
		clientWebCfg.deviceId  = Utils.getData(this, "oaid");
		clientWebCfg.androidOaid = Utils.getData(this, "androidOaid");
		clientWebCfg.appName = getString(R.string.app_name);
		
		clientWebCfg.versionCode = "324";
		clientWebCfg.packageName = getPackageName();
		return clientWebCfg;
	}
		
	/**
	 * Sends the stored credentials, or blanks when logged out. The callback decodes the Base64
	 * server list and keeps the enabled servers with their saved stats restored. It prunes stats,
	 * saves both stats and list, sends the list, then pings every kept server, blocking in the
	 * callback for up to about 3.5 s.
	 */
	public void refreshServers() {
		String userName = "";
		String userPass = "";
		User user = Utils.getPref().user;
		if (user != null) {
			userName = user.userName;
			userPass = user.userPass;
		}
		
		ClientWebCfg clientWebCfg = buildClientWebCfg();
		
		RequestBuilder refreshReq = RequestFactory.newRequest(ServerConfig.rootUrl + "/configAiong");
		refreshReq.param("packagename", this.getPackageName());
		refreshReq.param("showCn", "true");
		refreshReq.param("platform", "android");
		String clientWebCfgEncoded = Utils.encodeBase64(JsonUtils.toJson(clientWebCfg));
		refreshReq.param("clientWebCfgEncoded", clientWebCfgEncoded);
		refreshReq.param("userName", userName);
		refreshReq.param("password", userPass);
		refreshReq.enqueue(new AsyncCallback(new AsyncCallback.SuccessCallback() {			
			@Override
			public void onSuccess(String configStr) {
				Log.i("AiongActivity", "RefreshServers onSuccess " + configStr);
				ConfigAiongClient configData = JsonUtils.fromJson(configStr, ConfigAiongClient.class);
				Log.i("AiongActivity", "RefreshServers after onSuccess " + configStr);
				String decodedConfig = Utils.decodeBase64(configData.res);
				ShadowSocksServers serverConfig = JsonUtils.fromJson(decodedConfig, ShadowSocksServers.class);
				ShadowSocksServers filtered = new ShadowSocksServers();
				ServerStats stats = Utils.getData(EmptyActivity.this, ServerStats.class);

				Set<String> groupIds = new HashSet<>();
				for (ShadowSocksServer server : serverConfig.servers) {
					if (!server.on) {continue;}
					groupIds.add(server.groupId);
					restoreServerStat(stats, server, CommonPref.AIONG);
					restoreServerStat(stats, server, CommonPref.SSNG);
					restoreServerStat(stats, server, CommonPref.PING);
					
					filtered.servers.add(server);
				}
				
				// drop one stale entry when a protocol's stats grew past twice the server count
				for (Entry<String, ServerStatProtocol> entry : stats.protocolStats.entrySet()) {
					ServerStatProtocol serverStatProtocol = entry.getValue(); 
					if (serverStatProtocol.servers.size() > serverConfig.servers.size() * 2) {
						Iterator<Entry<String, ServerStat>> statIte = serverStatProtocol.servers.entrySet().iterator();
						// Only the first entry of the iteration is examined per refresh, and it is
						// kept if its group is still listed. Example: 10 servers and 25 PING
						// entries exceed 20, so that one entry is checked.
						String groupId = statIte.next().getKey();
						if (!groupIds.contains(groupId)) {
							statIte.remove();
						}	
					}
				}
				Utils.saveData(EmptyActivity.this, stats);
				
				sendToWeb("loadServers", filtered);			
				Utils.saveData(EmptyActivity.this, filtered);
				
				// The page already has the list, so ping results arrive as updates to single
				// servers.
				pingAllServers(filtered, stats);	
				
			}
		}));
	}
	
	/**
	 * Starts an activity by action string with the purchase data as JSON. If no activity handles
	 * it, the failure is only logged.
	 */
	public void proceedPingPppPay(AiongBuyData buyData) {
		Intent deliver = new Intent();
		deliver.setAction("com.calletro.ocvpnaio.aiong.pay.pingpppay");
		deliver.putExtra("buyData", JsonUtils.toJson(buyData));
		try {
			startActivity(deliver);
		} catch (Exception ex) {
			Log.e("AiongActivity", "ProceedBuy startActivity err",  ex);
			ex.printStackTrace();
		}
	}
	
	/**
	 * The payment platform chooses the target class. The purchase JSON, the pay-gate flag and the
	 * stored user name go along as extras.
	 */
	public void proceedBuy(JsonObject buyData) {
		CommonPref commonPref = Utils.getPref();
		String paymentPlatformOrg = buyData.get("paymentPlatformOrg").getAsString();
		Intent deliver = null;
		if (paymentPlatformOrg.equalsIgnoreCase(CommonModel.PAY_ALIPAY)) {
			deliver = new Intent(this, PingppActivity.class);
		} else if (paymentPlatformOrg.equalsIgnoreCase(CommonModel.PAY_GOOGLE_IAB)) {
			deliver = new Intent(this, GoogleIapService.class);
		}
		deliver.putExtra("buyData", JsonUtils.toJson(buyData));
		deliver.putExtra("usePayGate", true);
		deliver.putExtra("userName", Utils.getPref().user.userName);
		try {
			startActivity(deliver);
		} catch (Exception ex) {
			Log.e("AiongActivity", "ProceedBuy startActivity err",  ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Drops the call while another connect is running. It optionally stops the benchmark loop, and
	 * swallows exceptions so the flag is always reset.
	 */
	public void connectGuarded(final List servers,
						 final boolean isForSpeedTest,
						 final String protocol,
						 final AiongConnCfg aiongConnCfg) {
		if (connecting) {return;}
		connecting = true;
		
		if (Utils.getPref().stopBenchWhenConnect) {
			benchActive = false;
		}
							 
		try {
			connectServers(servers, isForSpeedTest, protocol, aiongConnCfg);
		} catch (Exception e) {	
			e.printStackTrace();
		}
		connecting = false;
	}
	
	/**
	 * Same guard pattern as connectGuarded, for smart connect.
	 */
	public void smartConnectSafely(final String protocol) {
			if (smartConnecting) {return;}
			smartConnecting = true;
			try {
				if (Utils.getPref().stopBenchWhenConnect) {
					benchActive = false;
				}
				smartConnect(protocol);
			} catch (Exception e) {	
				e.printStackTrace();
			}
			smartConnecting = false;
	}
	
	/**
	 * runDownloadTests notices this before its next address, so the current server's test still
	 * finishes.
	 */
	public void stopBench() {
		benchActive = false;
		showPlainPrompt("testToStop");
	}
	
	/**
	 * Once the page has run setPlatform, the callback runs the start-up steps in this order:
	 * platform config, preferences, system proxy profile, server list, login, and init config. The
	 * raw ValueCallback receives an Object, which is cast to String.
	 */
	public void initWebView() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WebView webView = (WebView) EmptyActivity.this.findViewById(com.calletro.ocvpnaiofree.R.id.mainWebView);
				webView.evaluateJavascript("setPlatform('android');" , new ValueCallback() {
						public void handleResult(String s) {
							Log.d("AiongActivity", "setPlatform callback");
							PlatformCfg platformCfg = new PlatformCfg();
							platformCfg.rootUrl = ServerConfig.rootUrl;
							platformCfg.clientWebCfg = buildClientWebCfg();
							sendToWeb("loadPlatformCfg", platformCfg);
							
							initPref();
							requestAndSetProxyProfile(true);
							refreshServers();
							
							autoLogin();
							fetchInitConfig();
						}
						@Override
				        public void onReceiveValue(Object args)	{
							String s = (String) args;
							handleResult(s);
						}
			});
			}
		});
	}
	
	/**
	 * Does nothing for an empty batch. sendToWeb serializes its payload before returning, so
	 * clearing the list afterwards lets the same object be reused for the next batch.
	 */
	public void flushAppInfos(PerProxySettings settings) {
		if (settings.apps.isEmpty()) {return;}
		sendToWeb("loadAndroidAppInfos", settings);
		settings.apps.clear();
	}
	
	/**
	 * True only when the DEV_FLAG meta-data equals "on", ignoring case.
	 */
	public boolean isDevFlagOn() {
		String devFlag = AioData.getMetaData(this, "DEV_FLAG");
		return devFlag != null && devFlag.equalsIgnoreCase("on");
	}
	
	/**
	 * Enables JavaScript and file access, and exposes MainWebJsHandler to the page as
	 * "androidWeb". The t parameter makes every load's URL unique. With the dev flag on, remote
	 * debugging is enabled and a fixed development URL is loaded instead.
	 */
	public void loadWebPage() {
		if (webLoaded) {return;}
		webLoaded = true;

		Log.i("AiongActivity", "checkAndLoadWeb now load web");
		WebView webView = (WebView) EmptyActivity.this.findViewById(com.calletro.ocvpnaiofree.R.id.mainWebView);
		webView.getSettings().setJavaScriptEnabled(true);		
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setAllowFileAccess(true);
		if (isDevFlagOn()) {
			WebView.setWebContentsDebuggingEnabled(true);
		}
		webView.addJavascriptInterface(new MainWebJsHandler(), "androidWeb"); 
		String url = String.format("%s/web/perproxy/index.html?t=%s", ServerConfig.rootUrl, System.currentTimeMillis());
		String devurl = "http://192.168.3.22:3002";
		webView.loadUrl(isDevFlagOn() ? devurl:url);
	}

	@Override
	protected void onCreate(Bundle bundle) {
		// Set before super.onCreate, so instance points at this activity from the start.
		instance = this;
		Log.d("AiongActivity", "EmptyActivity onCreate start");
		super.onCreate(bundle);
		setContentView(com.calletro.ocvpnaiofree.R.layout.activity_empty);
		androidx.activity.EdgeToEdge.enable(this);
		// apply the window insets as margins of the web view
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(com.calletro.ocvpnaiofree.R.id.mainWebView), new androidx.core.view.OnApplyWindowInsetsListener() {
			@Override
			public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsets) {
				androidx.core.graphics.Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
				// Margins are applied only when the layout params support them. Returning CONSUMED
				// stops the insets from reaching child views.
				if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
					ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
					layoutParams.topMargin = insets.top;
					layoutParams.leftMargin = insets.left;
					layoutParams.bottomMargin = insets.bottom;
					layoutParams.rightMargin = insets.right;
					view.setLayoutParams(layoutParams);
				}
				return WindowInsetsCompat.CONSUMED;
			}
		});
		// Must run before onResume, because loadWebPage builds the page URL from the root it sets.
		detectLocaleAndRoot();
		Log.d("AiongActivity", "EmptyActivity onCreate done");
	}

	@Override
	public void onPause() {
		super.onPause();
	}
  
	@Override
	public void onResume() {
		super.onResume();
		Log.d("AiongActivity", "EmptyActivity checkAndLoadWeb start");
		// Guarded by webLoaded, so every resume after the first does nothing here.
		loadWebPage();
		Log.d("AiongActivity", "EmptyActivity checkAndLoadWeb done");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the VPN request is handled. On success the service gets the result intent's extras,
		// or the remembered config when there is no intent. Any other result shows an error
		// prompt.
		if (requestCode == vpnRequestCode) {
			if (resultCode == RESULT_OK) {
				Intent intent = new Intent(this, AioVpnService.class);
				if (data != null) {
					intent.putExtras(data.getExtras());
				} else {
					if (currentConnCfg != null) {
						intent.putExtra("localConnCfg", JsonUtils.toJson(currentConnCfg));
					}
				}
				this.startService(intent);    
			} else {
				showErrorPrompt("请重试");
			}
		}
	}
	
	/**
	 * Plain text shown as-is, with no level.
	 */
	public void showPlainMessage(String msg) {
		showPrompt(msg, "");
	}
	
	public void showErrorPrompt(String msg) {
		showPrompt(msg, "error");
	}
	
	public void showInfoPrompt(String msg) {
		showPrompt(msg, "info");
	}
	
	/**
	 * The key variants send a message key for the page to translate, instead of text.
	 */
	public void showErrorKey(String msgKey) {
		sendMsgPrompt(msgKey, "error");
	}
	
	public void showInfoKey(String msgKey) {
		sendMsgPrompt(msgKey, "info");
	}
	
	public void showPlainPrompt(String msgKey) {
		sendMsgPrompt(msgKey, "");
	}
	
	/**
	 * Shared by the text variants: the message text and level are sent as a "msgPrompt" command.
	 */
	public void showPrompt(String msg, String level) {
		final MsgPrompt prompt = new MsgPrompt();
		prompt.msg = msg;
		prompt.type = level;
		sendToWeb("msgPrompt", prompt);
	}
	
	/**
	 * Carries both languages so the page can pick one.
	 */
	public void showBilingualPrompt(String msgCN, String msgEN, String level) {
		final MsgPrompt prompt = new MsgPrompt();
		prompt.msgCn = msgCN;
		prompt.msgEn = msgEN;
		prompt.type = level;
		sendToWeb("msgPrompt", prompt);
	}
	
	public void sendMsgPrompt(String msgKey, String level) {
		final MsgPrompt prompt = new MsgPrompt();
		prompt.msgKey = msgKey;
		prompt.type = level;
		sendToWeb("msgPrompt", prompt);
	}
	
	/**
	 * Serializes the command and payload with a fresh Gson, then encodes that JSON again as a
	 * JavaScript string literal, so the page receives a string to parse. Example: {"cmd":"x"} is
	 * inserted as "{\"cmd\":\"x\"}" into handleCmdJson(...). Evaluation is posted to the UI
	 * thread, so this can be called from worker threads, and the script result is ignored.
	 */
	public void sendToWeb(String cmd, Object param) {
		final ToWebObj toWeb = new ToWebObj();
		toWeb.cmd = cmd;
		toWeb.obj = param;
		
		final WebView webView = (WebView) EmptyActivity.this.findViewById(com.calletro.ocvpnaiofree.R.id.mainWebView);
		Gson gson = new Gson();
		
		// Serialization happens on the calling thread, before posting. Later changes to param do
		// not alter what is sent, and flushAppInfos relies on this.
		String json = gson.toJson(toWeb);
		final String jsString = "handleCmdJson(JSON_STR);".replace("JSON_STR", gson.toJson(json));
		
		runOnUiThread(new Runnable() {
				@Override
				public void run() {
					webView.evaluateJavascript(jsString , new ValueCallback() {
						public void handleResult(String s) {
						}
						@Override
						public void onReceiveValue(Object args)	{
							String s = (String) args;
							handleResult(s);
						}
					});
				}
			});
	}
	
	@Override
    public void onBackPressed() {
		// The first press goes to the page, and a second within 1500 ms does the default back.
		// Example: presses at 0 and 1200 ms leave; presses at 0 and 2000 ms are both forwarded,
		// and the timer restarts.
		long currentTime = System.currentTimeMillis();
		if (currentTime - lastBackPressTime < 1500) {
			super.onBackPressed();
		} else {
			sendToWeb("androidBackPressed", "");
			lastBackPressTime = currentTime;
		}
	}
}
