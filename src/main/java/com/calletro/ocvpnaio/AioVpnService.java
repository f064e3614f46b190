/*
 * Runs the device-wide VPN. A start command reads an optional local connection config, then init
 * either starts straight from it or asks the auth service for the selected server's connection
 * settings. On a usable reply, fetchConfigSuccess fills the shared static Config and, on a
 * background task, launches a local SOCKS client (ss-local or the QUIC client), then a DNS
 * forwarder, then startVpn. startVpn builds the tun interface and its routes, runs tun2socks, and
 * hands it the tun descriptor over a unix socket. An exact alarm broadcast is also scheduled for
 * the expiry time. destroy, reached from onDestroy, onRevoke and the close or shutdown receiver,
 * cancels the keep-alive alarm, kills helper processes, drops the receiver, closes the tun and
 * tells the application to disconnect.
 */
package com.calletro.ocvpnaio;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class AioVpnService extends VpnService {
    final static long ONE_MINUTE_MS = 60000;
    final static String TAG = "AioVpnService";
    /**
     * Directory prefix for binaries, pid files and the npvfd socket. It comes from
     * AioActivity.BIN_PATH, or from the files directory on the local-config path. Commands
     * concatenate it directly, as in BASE + "pdnsd.conf", so it has to end with a separator.
     */
    static String BASE;
    static String PRIVATE_VLAN = "26.26.26.%s";
    static String PRIVATE_VLAN4_CLIENT = "10.100.0.1";

    static String PRIVATE_VLAN4_ROUTER = "10.100.0.2";
    /**
     * Static, so the fetch callback, the background starter thread and the static
     * buildShadowSocksCmd all read the same settings. Each fetch or local start replaces it.
     */
    static Config config;
    public static int myFd;
    /**
     * Registered for the close action and device shutdown. Each init unregisters the previous
     * receiver before making a new one, so at most one stays registered.
     */
    BroadcastReceiver receiver;
    /**
     * The established tun. Null means no tunnel; the UI callback after startup reads that as a
     * failed connect.
     */
    ParcelFileDescriptor pf;
    String CMD_IPTABLES_RETURN = " -t nat -A OUTPUT -p tcp -d 0.0.0.0 -j RETURN\n";
    String CMD_IPTABLES_REDIRECT_ADD_SOCKS = " -t nat -A OUTPUT -p tcp -j REDIRECT --to 8123\n";
    String CMD_IPTABLES_DNAT_ADD_SOCKS = " -t nat -A OUTPUT -p tcp -j DNAT --to-destination 127.0.0.1:8123\n";
    int DNS_PORT = 8153;
    Gson gson;
    /**
     * Chooses the QUIC client over ss-local at startup. In startVpn it also excludes this app's
     * package from the VPN. startFromLocalConnCfg sets it to true.
     */
    boolean useQuic = false;
    /**
     * Re-parsed from the intent's "localConnCfg" extra on every start command. When it is
     * non-null, init skips the server fetch entirely.
     */
    CommonModel.LocalConnCfg localConnCfg;

    /**
     * Logs and skips a route the builder rejects, so one bad prefix does not abort the route loop
     * in startVpn.
     */
    private void addRoute(Builder builder, String address, int prefixLength) {
        try {
            builder.addRoute(address, prefixLength);
        } catch (Exception ex) {
            Log.e(TAG, "Add route error " + address + " , " + prefixLength);
        }
    }

    /**
     * Builds a single shell line from BASE and the shared config, with each value wrapped in
     * double quotes and the pid file placed in BASE. Both statics must be set first.
     */
    static String buildShadowSocksCmd() {
        return String.format("%sshadowsocks -b 127.0.0.1 -s \"%s\" -p \"%d\" -l \"%d\" -k \"%s\" -m \"%s\" -f %sshadowsocks.pid", BASE, config.proxy, config.remotePort, config.localPort, config.sitekey, config.encMethod, BASE);
    }

    private void flushDNS() {
        Utils.runScript("ndc resolver flushdefaultif\nndc resolver flushif wlan0\n");
    }

    @SuppressLint("NewApi")
    private void runDelayShutDown(long expireDelay) {
        // Never shorter than AioData.FREE_LIMIT_MS. An expireDelay of 0, for example, still
        // schedules FREE_LIMIT_MS ahead.
        long delay = Math.max(AioData.FREE_LIMIT_MS, expireDelay);

        // The deadline uses elapsedRealtime, which keeps counting through sleep and ignores
        // wall-clock changes, matching the ELAPSED_REALTIME alarm below.
        long stopServiceNextTime = SystemClock.elapsedRealtime() + delay;
        long previousPersist = getAioApplication().getStopServiceNextTime();


        // When userType is below 1, a saved deadline that is still in the future is reused instead
        // of the new one, so reconnecting does not extend the time. For example, a saved deadline
        // 5 minutes ahead beats a new one 60 minutes ahead. In every other case the new deadline
        // is persisted.
        if (AioApplication.userType < 1 &&
                previousPersist != 0 && previousPersist > SystemClock.elapsedRealtime()) {
            Log.d(TAG, "last persist time found and will be used");
            stopServiceNextTime = previousPersist;
        } else {
            getAioApplication().persistStopServiceNextTime(stopServiceNextTime);
        }

        Intent intent = new Intent(this, DelayedDisconnectReceiver.class);
        intent.setAction("delay.stopaio.service.action");
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent.
        // setExact therefore replaces any earlier alarm rather than adding a second one.
        // FLAG_IMMUTABLE is added only from API 23, where it exists.
        PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // An ELAPSED_REALTIME alarm does not wake the device; if it is asleep, the broadcast is
        // delivered at the next wake after the deadline.
        am.setExact(AlarmManager.ELAPSED_REALTIME, stopServiceNextTime, sender);
    }


    /**
     * tun2socks is launched on another thread just before this runs, so the npvfd socket may not
     * exist yet. The method makes up to 20 attempts, sleeping 50 ms before each (about one second
     * in all), and stops after the first successful write. If every attempt fails, the descriptor
     * is never handed over.
     */
    private void sendFd(FileDescriptor fd) {

        int c = 0;
        while (c < 20) {
            try {

                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "sendFd c=" + c);
            try (LocalSocket localSocket = new LocalSocket()) {

                File socketFile = new File(BASE, "npvfd");
                {
                    LocalSocketAddress address = new LocalSocketAddress(
                            socketFile.getAbsolutePath(),
                            LocalSocketAddress.Namespace.FILESYSTEM);
                    localSocket.connect(address);

                    // LocalSocket sends the queued descriptors with the next write of normal data.
                    // The single byte 42 written next exists only to carry them.
                    localSocket.setFileDescriptorsForSend(new FileDescriptor[]{fd});
                    localSocket.getOutputStream().write(42);
                }
                break;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            c++;
        }
    }

    /**
     * Does nothing unless enableAppSettings is set. When both list modes are on, whitelist mode
     * wins and the blacklist is ignored.
     */
    private void setAppSettings(Builder builder) {

        AioSettings aioSettings = AioApplication.i.readJsonPref(AioSettings.class);
        if(!aioSettings.enableAppSettings) return;
        try {
            if (aioSettings.enableWhiteListMode) {
                // white list
                for (String pck : aioSettings.whiteListApps) {
                    // A package that is not installed throws here. It is skipped so the rest of
                    // the list still applies.
                    try {
                        builder.addAllowedApplication(pck);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else if (aioSettings.enableBlackListMode) {
                for (String pck : aioSettings.blackListApps) {
                    try {
                        builder.addDisallowedApplication(pck);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void startDnsDaemon() {
    }


    private void startDnsDaemonNew() {

        AioConfig.preparePdnsdConf(BASE, this);
        String cmd = BASE + "pdnsd -c " + BASE + "pdnsd.conf";
        Utils.runScript(cmd);
    }

    private void startVpn() throws UnknownHostException {
        Builder builder = new Builder();
        builder.setSession(getString(R.string.app_name));
        // Must match the --tunmtu 1500 given to tun2socks below.
        builder.setMtu(1500);
        builder.addAddress(PRIVATE_VLAN4_CLIENT, 30);
        builder.addDnsServer(PRIVATE_VLAN4_ROUTER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false);
        }
        String vserver = config.proxy;

        // With an IPv6 server, all IPv4 traffic is routed into the tunnel. The server's own
        // packets are IPv6, so they cannot fall into this IPv4 route.
        if (InetAddressUtils.isIPv6Address(vserver)) {
            builder.addRoute("0.0.0.0", 0);
        } else {
            //IPv4
            if (!config.isGFWList) {
                // route every public /8; the one holding the server and the 172 and 192 /8s, which
                // hold site-local /16s, are split into /16s
                for (int ip = 1; ip <= 223; ip++) {
                    if (ip == 10)
                        continue;// ip 10 is local area
                    if (ip == 127)
                        continue;// ip 127 is local loop
                    // The loop ends at 223, so multicast and reserved ranges from 224 up stay off
                    // the tunnel.
                    String address = ip + ".0.0.0";
                    String cidr = address + "/8";
                    org.apache.commons.net.util.SubnetUtils subnetInfo = new org.apache.commons.net.util.SubnetUtils(cidr);
                    if (subnetInfo.getInfo().isInRange(vserver) || ip == 172 || ip == 192) {
                        for (int i = 0; i <= 255; i++) {
                            address = ip + "." + i + ".0.0";
                            cidr = address + "/16";
                            subnetInfo = new org.apache.commons.net.util.SubnetUtils(cidr);
                            if (!subnetInfo.getInfo().isInRange(vserver)) {
                                // getByName on a numeric literal does no DNS lookup; it only
                                // parses the text.
                                if (InetAddress.getByName(address).isSiteLocalAddress()) {
                                    // skip site local address
                                    continue;
                                }
                                addRoute(builder, address, 16);
                            }
                        }
                    } else {
                        if (!InetAddress.getByName(address).isSiteLocalAddress()) {
                            addRoute(builder, address, 8);
                        }
                    }
                }
            }
        }
        // These two resolvers are always routed into the tunnel, including in GFW-list mode, where
        // no other IPv4 routes are added.
        builder.addRoute("8.8.8.8", 32);
        builder.addRoute("1.1.1.1", 32);


        // Per-app allow and deny lists exist only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setAppSettings(builder);
        }
        // Traffic from this app's uid then uses the normal network instead of the tunnel.
        if (useQuic && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                builder.addDisallowedApplication(getAioApplication().getPackageName());
            } catch (PackageManager.NameNotFoundException ex) {
                Log.e(TAG, "addDisallowedApplication error");
                ex.printStackTrace();
            }
        }

        try {
            // establish can throw, for example when the builder holds a rejected setting. The
            // service then stops, and the UI is told on its own thread that the connection ended.
            pf = builder.establish();
        } catch (Exception ex) {
            Log.e(TAG, "establish vpn error");
            ex.printStackTrace();
            AioApplication.aioActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopSelf();
                    AioApplication.aioActivity.successDisconnected(true);
                }
            });
            return;
        }
        // establish returns null when the app is not prepared for VPN, meaning permission has not
        // been granted.
        if (pf == null) {
            this.stopSelf();
            Log.w(TAG, "establish fd is null");
            return;
        }
        myFd = pf.getFd();

        // the tun fd is handed over through the "npvfd" unix socket instead of --tunfd
        String cmd = TextUtils.join(" ", new String[]{
                        new File(this.getApplicationInfo().nativeLibraryDir, "libtun2socks.so").getAbsolutePath(),
                        String.format("--netif-ipaddr %s", PRIVATE_VLAN4_ROUTER),
                        String.format("--dnsgw %s", "127.0.0.1:1053"),
                        String.format("--socks-server-addr 127.0.0.1:%d", config.localPort),
                        String.format("--tunmtu %d", 1500),
                        "--loglevel 2",
                        String.format("--sock-path %s", "npvfd"),
                        "--enable-udprelay",
                        "--logger syslog"
                }
        );


        // Runs on its own thread and is followed at once by sendFd, whose retry loop covers the
        // time tun2socks needs to create the npvfd socket.
        new Thread() {
            @Override
            public void run() {
                Utils.runScript(cmd);
            }
        }.start();


        // The caller is the background task or the local-start thread, so the 50 ms retry sleeps
        // never block the main thread.
        sendFd(pf.getFileDescriptor());
    }

    /**
     * Clears the receiver and pf as it goes. A second call, such as onRevoke calling onDestroy
     * before the system does, therefore skips the unregister and the close, though it repeats the
     * kill, the alarm cancel and the disconnect.
     */
    public void destroy() {
        AioApplication app = getAioApplication();
        if (app != null) {
            app.cancelAliveAlarm();
        }

        AioActivity.killProcesses();
        if (receiver != null) {
            // Nulled after unregistering, because unregistering a receiver twice throws
            // IllegalArgumentException.
            unregisterReceiver(receiver);
            receiver = null;
        }
        closeTunnel();

        if (app != null) {
            app.disconnect();
        }
    }

    /** Closes the tun fd, if one is open. */
    private void closeTunnel() {
        if (pf != null) {
            try {
                pf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reset so later callers, such as the startup UI callback, see that there is no
            // tunnel.
            pf = null;
        }
    }

    /**
     * Reached from init's success listener once the reply holds a non-blank pwd. The selected
     * server supplies the address and host name, and the SsConnConfig parsed from the reply
     * supplies port, password, cipher, user and expireDelay.
     */
    public void fetchConfigSuccess(JSONObject response) {
        SsConnConfig ssConnConfig;
        config = new Config();
        config.proxy = AioActivity.server.address;
        config.hostName = AioActivity.server.hostName;
        // Fixed SOCKS port. ss-local listens on it (-l), tun2socks connects to it, and the SOCKS
        // variant of the DNS config points at it.
        config.localPort = 1080;


        getAioApplication().updateLatestServerDisplay(AioActivity.server.displayName);

        if (gson == null) {
            gson = new Gson();
        }

        ssConnConfig = gson.fromJson(response.toString(), SsConnConfig.class);


        config.remotePort = ssConnConfig.port;
        config.sitekey = ssConnConfig.pwd;
        config.encMethod = ssConnConfig.encrep;
        getAioApplication().persistLastConn(config.hostName, ssConnConfig.user);

        // File copies, daemon launches and the sendFd retries run in doInBackground, off the main
        // thread. Results return to the UI through runOnUiThread.
        new AsyncTask<String, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {

                // Order matters: the SOCKS client and DNS forwarder are started before the VPN, so
                // tun2socks finds them listening. When startVpn made no tunnel, the service stops
                // and the UI shows the connection as ended.
                if (useQuic) {
                    Log.w(TAG, "==== startQuicClient");
                    startQuicClient();
                    Log.w(TAG, "==== startDnsDaemon");
                    startDnsDaemonOvertureSocks();
                } else {
                    Log.w(TAG, "==== startShadowsocksDaemon");
                    startShadowsocksDaemonNew();
                    Log.w(TAG, "==== startDnsDaemon");
                    startDnsDaemonOverture();
                }
                Log.w(TAG, "==== startVPN");
                try {
                    startVpn();
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
                AioApplication.aioActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (pf == null) {
                            stopSelf();
                            AioApplication.aioActivity.successDisconnected(true);
                            return;
                        }
                        // The keep-alive alarm starts only once a tunnel exists.
                        getAioApplication().startAliveAlarm(config.hostName);
                        AioApplication.aioActivity.successConnect(AioVpnService.this);
                    }
                });
                return true;
            }
        }.execute("");

        Log.w(TAG, "==== runDelayShutDown");
        // Scheduled right away on the calling thread, before the background task has built the
        // tunnel.
        runDelayShutDown(ssConnConfig.expireDelay);

    }

    /**
     * Runs on every start command. The order is: set BASE, swap the receiver, clear leftovers,
     * then branch. It starts from localConnCfg if present, stops when no server is selected, or
     * fetches settings, with isCn choosing getConnConfig or getConnConfigRoot.
     */
    public void init() {
        BASE = AioActivity.BIN_PATH;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.ACTION_CLOSE);
        filter.addAction(Intent.ACTION_SHUTDOWN);

        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        // Either action tears everything down through destroy and then stops the service.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                destroy();
                stopSelf();
            }
        };
        registerReceiver(receiver, filter);


        // Stops any earlier daemons so the fixed local ports are free before reconnecting, and
        // closes the tunnel of an earlier start.
        AioActivity.killProcesses();
        closeTunnel();


        AioJsonResponseHandler.OnSuccessListener onSuccessListener = new AioJsonResponseHandler.OnSuccessListener() {
            @Override
            public void onSuccess(JSONObject response) {
                String pwd = null;
                try {
                    pwd = response.getString("pwd");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A missing pwd (after the JSONException) and a blank one are handled alike:
                // toast, stop, and report the disconnect.
                if (pwd == null || pwd.trim().equals("")) {
                    AioApplication.toast(AioVpnService.this, R.string.cant_conn);
                    stopSelf();
                    AioApplication.aioActivity.successDisconnected(true);
                } else {
                    fetchConfigSuccess(response);
                }
            }
        };
        AioJsonResponseHandler.OnFailtureListener onFailtureListener = new AioJsonResponseHandler.OnFailtureListener() {
            @Override
            public void onFailure() {
                Log.d(TAG, "getConnConfig fail ");
                // The toast, stop and report happen only while an activity is registered.
                if (AioApplication.aioActivity != null) {
                    AioApplication.toast(AioVpnService.this, R.string.cant_conn);
                    stopSelf();
                    AioApplication.aioActivity.successDisconnected(true);
                }
            }
        };
        AioJsonResponseHandler.OnRetryListener onRetryListener = new AioJsonResponseHandler.OnRetryListener() {
            @Override
            public void onRetry(int retryNo) {
                Log.d(TAG, "getConnConfig retry " + retryNo);
            }
        };
        if (localConnCfg != null) {
            startFromLocalConnCfg();
            return;
        }
        // With no server selected, the service stops at once and the UI is told.
        if(AioActivity.server == null) {
            AioApplication.toast(this, R.string.select_server_first);
            stopSelf();
            AioApplication.aioActivity.successDisconnected(true);
        }
        else {
            if (AioActivity.server.isCn()) {
                AioAuthService.getConnConfig(AioActivity.server, new AioJsonResponseHandler(onSuccessListener, onFailtureListener, onRetryListener));
            } else {
                AioAuthService.getConnConfigRoot(AioActivity.server, new AioJsonResponseHandler(onSuccessListener, onFailtureListener, onRetryListener));
            }


        }


    }


    @Override
    public void onDestroy() {
        destroy();
        super.onDestroy();
    }

    public void onLowMemory() {
        Log.d(TAG, "============= onLowMemory");
    }

    /**
     * Called when the system takes the VPN away, for example when the user disconnects or another
     * VPN app starts. Teardown runs through onDestroy, and the UI is told on its own thread.
     */
    @Override
    public void onRevoke() {
        Log.d(TAG, "onRevoke");
        onDestroy();
        if (AioApplication.aioActivity != null) {
            Log.d(TAG, "onRevoke successDisconnected");
            AioApplication.aioActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AioApplication.aioActivity.successDisconnected(true);
                }
            });
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (getAioApplication() != null) {
            // Cancelled before init, which may start a new connection that sets its own alarm.
            getAioApplication().cancelAliveAlarm();
        }
        // The intent is null when the system restarts this START_STICKY service, so the extra is
        // read only from a real intent.
        localConnCfg = JsonUtils.fromJson(intent == null ? null : intent.getStringExtra("localConnCfg"), CommonModel.LocalConnCfg.class);
        init();
        // Apps targeting SDK below 5 get the compatibility sticky mode.
        if (getApplicationInfo().targetSdkVersion < 5) {
            return START_STICKY_COMPATIBILITY;
        }
        return START_STICKY;
    }

    /**
     * Copies ov-config.json and the six sample rule files out of assets, then runs liboverture.so
     * from the native library directory with the copied config, on a thread of its own.
     */
    public void startDnsDaemonOverture()
    {

        final String[] defaultFileNames = {"domain_alternative_sample",
                "domain_primary_sample",
                "domain_ttl_sample",
                "hosts_sample",
                "ip_network_alternative_sample",
                "ip_network_primary_sample"};

        String cfgFilePath = SharedUtils.copyAssetTo(this, "ov-config.json");

        for (String defFile : defaultFileNames) {
            SharedUtils.copyAssetTo(this, defFile);
        }


        String liboverture_path = new File(this.getApplicationInfo().nativeLibraryDir, "liboverture.so").getAbsolutePath();
        final String[] cmd = {liboverture_path, "-c", cfgFilePath};

        new Thread() {
            @Override
            public void run() {

                Utils.runScript(cmd);
            }
        }.start();
    }



    /**
     * Same as startDnsDaemonOverture, except the asset config is first rewritten so the empty
     * SOCKS5Address points at the local SOCKS port.
     */
    public void startDnsDaemonOvertureSocks()
    {

        final String[] defaultFileNames = {"domain_alternative_sample",
                "domain_primary_sample",
                "domain_ttl_sample",
                "hosts_sample",
                "ip_network_alternative_sample",
                "ip_network_primary_sample"};

        String configFileName = "ov-config.json";
        String sockAddr = "SOCK_ADDR";
        String socksTemplate = "\"SOCKS5Address\": \"" + sockAddr + "\"";
        String socksAddr = "127.0.0.1:" + config.localPort;
        String socksStr = socksTemplate.replace(sockAddr, socksAddr);
        String replacement = "\"SOCKS5Address\": \"\"";

        String cfgString = SharedUtils.readAssetToString(this, configFileName);
        String replacedCfgString = cfgString.replace(replacement, socksStr);
        String cfgFilePath = SharedUtils.copyStringToAsset(replacedCfgString, this, configFileName);




        for (String defFile : defaultFileNames) {
            SharedUtils.copyAssetTo(this, defFile);
        }


        String liboverture_path = new File(this.getApplicationInfo().nativeLibraryDir, "liboverture.so").getAbsolutePath();
        final String[] cmd = {liboverture_path, "-c", cfgFilePath};

        new Thread() {
            @Override
            public void run() {

                Utils.runScript(cmd);
            }
        }.start();
    }

    /**
     * The later version's start (EmptyActivity's "localConnCfg" extra): its local client on the
     * config's SOCKS port, then the DNS forwarder and the VPN, with no server fetch.
     */
    void startFromLocalConnCfg() {
        // Captured in a final local because the thread below keeps running after this method
        // returns, while a later start command may replace localConnCfg.
        final CommonModel.LocalConnCfg cfg = localConnCfg;
        AioApplication.init(getApplication());
        // If BIN_PATH left BASE null, the files directory is used instead. The added slash keeps
        // concatenated paths valid.
        if (BASE == null) {
            BASE = getFilesDir() + "/";
        }
        config = new Config();
        config.proxy = cfg.server.address;
        config.hostName = cfg.server.hostName;
        config.localPort = cfg.socksPort;
        // In startVpn this keeps this app's package out of the tunnel.
        useQuic = true;
        new Thread() {
            @Override
            public void run() {
                startLocalProxy(AioVpnService.this, cfg);
                startDnsDaemonOvertureSocks();
                try {
                    startVpn();
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Starts the later version's local client (libttngclient.so for AIONG, libssngclient.so for
     * SSNG) on its own thread: -l SOCKS port, -h HTTP proxy port, -u UDP on/off, -e the conn extra
     * (ConnExtraToQuicServer JSON: server tuples, conn_ts, speed-test host).
     */
    public static void startLocalProxy(Context context, CommonModel.LocalConnCfg cfg) {
        // SSNG is matched ignoring case. Any other protocol gets libttngclient.so.
        String lib = CommonModel.CommonPref.SSNG.equalsIgnoreCase(cfg.protocol) ? "libssngclient.so" : "libttngclient.so";
        final String[] cmd = {new File(context.getApplicationInfo().nativeLibraryDir, lib).getAbsolutePath(),
                "-l", "" + cfg.socksPort, "-h", "" + cfg.httpPort, "-u", "" + cfg.enableUdp,
                "-e", JsonUtils.toJson(cfg.connExtra)};
        Log.d(TAG, "startLocalProxy " + lib + " socks=" + cfg.socksPort + " http=" + cfg.httpPort);
        new Thread() {
            @Override
            public void run() {
                Utils.runScript(cmd);
            }
        }.start();
    }

    /**
     * Runs libttngclient.so against a fixed server and port, with its SOCKS listener on
     * config.localPort and UDP set to true, on a thread of its own. The exists() log shows whether
     * the native lib was installed.
     */
    public void startQuicClient() {
        File ttngclient = new File(this.getApplicationInfo().nativeLibraryDir, "libttngclient.so");
        String ttngclient_path = ttngclient.getAbsolutePath();
        Log.d(TAG, "startQuicClient path=" + ttngclient_path + ", exist=" + ttngclient.exists());
        final String[] cmd = {ttngclient_path, "-s", "203.0.113.10", "-o", "27018", "-l", "" + config.localPort, "-u", "true"};
        new Thread() {
            @Override
            public void run() {

                Utils.runScript(cmd);
            }
        }.start();

    }

    /**
     * Runs the single shell line from buildShadowSocksCmd through Utils.runScript on the calling
     * thread.
     */
    public void startShadowsocksDaemon() {

        String sscmd = buildShadowSocksCmd();
        Utils.runScript(sscmd);
    }

    public void startShadowsocksDaemonNew() {
        File sslocalApp = new File(this.getApplicationInfo().nativeLibraryDir, "libss-local.so");
        String aclFilePath = SharedUtils.copyAssetTo(this, "bypass-lan.acl.txt");
        try {
            // Appends the server address as a /32 entry to the copied ACL. A read or write failure
            // is only logged, and ss-local starts anyway.
            List<String> lines = org.apache.commons.io.FileUtils.readLines(new File(aclFilePath));
            lines.add(config.proxy + "/32");
            org.apache.commons.io.FileUtils.writeLines(new File(aclFilePath), lines);
        } catch (IOException e) {
            e.printStackTrace();
        }

        String ssapp_path = sslocalApp.getAbsolutePath();
        Log.d(TAG, "startShadowsocksDaemonNew path=" + ssapp_path + ", exist=" + sslocalApp.exists());
        String[] cmd = new String[]{ssapp_path,
                "-u", "-b", "127.0.0.1",
                "-s", config.proxy, "-p", "" + config.remotePort, "-l", "" + config.localPort,
                "-k", config.sitekey, "-m", config.encMethod, "-S",
                new File(BASE, "aiostat").getAbsolutePath(),
                "-t", "600",
                "-f", BASE + "ss-local.pid"
        };
        // In fetchConfigSuccess this runs on the background task, before the DNS forwarder and
        // startVpn.
        Utils.runScript(cmd);
    }

    /**
     * Returns the static AioApplication.i rather than getApplication(). destroy and onStartCommand
     * check the result for null.
     */
    public AioApplication getAioApplication() {
        return AioApplication.i;
    }


    /**
     * One connection's settings. proxy is the server address used for route splitting and for
     * ss-local's -s. localPort is the SOCKS listener that tun2socks and the DNS forwarder use.
     * isGFWList set to true skips the per-/8 routes.
     */
    static class Config {
        String proxy;
        String hostName;
        int remotePort;
        int localPort;
        String sitekey;
        String encMethod;
        public boolean isGFWList = false;
        public boolean isGlobalProxy = true;
        public boolean isBypassApps = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }


    protected void shutDownService() {
        this.stopSelf();
    }


}
