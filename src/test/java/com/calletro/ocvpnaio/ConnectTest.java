package com.calletro.ocvpnaio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.ListView;

import com.calletro.ocvpnaio.stub.ShadowVpnServiceBuilder;
import com.calletro.ocvpnaio.stub.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Connecting: AioVpnService, the keep-alive and delayed-disconnect alarms, AioService and AipVpnService. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnServiceBuilder.class)
public class ConnectTest {
    /**
     * ROOT_HOST takes the /connroot path; CN_HOST goes through /ocvpnaio/conn without /connroot.
     */
    static final String ROOT_HOST = "us-lax.node.stub", CN_HOST = "127.0.0.1", PWD = "c2VjcmV0";
    static final long DAY = 24 * 3600 * 1000L;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    StubServer server;
    Application app;
    AioActivity activity;
    /**
     * STUB_LOG must be set: new File(null) throws NullPointerException and the class cannot be
     * built.
     */
    final File stubLog = new File(System.getenv("STUB_LOG"));
    long logStart;

    @Before
    public void setUp() throws Exception {
        server = TestEnv.start();
        // A known address, so the command lines, ACL and routes below can be checked against it.
        server.servers.get(0).address = "172.217.3.4";
        app = RuntimeEnvironment.getApplication();
        // lib*.so commands are then run from stubs/bin.
        app.getApplicationInfo().nativeLibraryDir = new File("stubs/bin").getAbsolutePath();
        AioApplication.init(app);
        AioApplication.i.firstRunDone();
        // Static across tests, so reset for each one.
        ShadowVpnServiceBuilder.latest = null;
        ShadowVpnServiceBuilder.refuse = false;
        // log() reads only what was appended after this point.
        logStart = stubLog.length();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The main screen with the server list loaded; BIN_PATH then points at links to the stand-ins. */
    void open() throws Exception {
        activity = Robolectric.buildActivity(AioActivity.class).setup().get();
        // Waits for both the list and its resources before any pick.
        TestEnv.await(() -> activity.serverList.getCount() > 0 && activity.adapter.resLoaded);
        linkBin();
    }

    /** BIN_PATH: a folder of links to the device stand-ins. */
    String linkBin() throws Exception {
        // Ends in '/' because file names are appended directly.
        AioActivity.BIN_PATH = tmp.getRoot() + "/";
        for (String name : new String[]{"ss-local", "redsocks", "shadowsocks", "pdnsd", "tun2socks"}) {
            // createSymbolicLink fails if the link exists, so a test calls linkBin once, either
            // directly or through open(); tmp is new per test.
            Files.createSymbolicLink(new File(tmp.getRoot(), name).toPath(), new File("stubs/bin", name).getAbsoluteFile().toPath());
        }
        return AioActivity.BIN_PATH;
    }

    void loginVip() throws Exception {
        server.addUser("vip", PWD, System.currentTimeMillis() + 30 * DAY);
        AioApplication.i.successLogin("vip", PWD);
        AioApplication.readRemoteUserExpire();
        // userType 1 is what the tests treat as VIP.
        TestEnv.await(() -> AioApplication.userType == 1);
    }

    void pick(String hostName) {
        ListView list = activity.serverList;
        for (int i = 0; i < list.getCount(); i++) {
            if (((ShadowSocksServer) list.getItemAtPosition(i)).hostName.equals(hostName)) {
                // Clicks every match; the assertion below checks that the last one became the
                // selected server.
                shadowOf(list).performItemClick(i);
            }
        }
        assertEquals(hostName, AioActivity.server.hostName);
    }

    /** Presses connect, grants the VPN permission and runs the service the activity started. */
    ServiceController<AioVpnService> connect() {
        activity.connectButton.performClick();
        // Answers the VPN consent activity with RESULT_OK, after which the activity starts the
        // service.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AioVpnService.class.getName(), started.getComponent().getClassName());
        // Flags 0, start id 1.
        return Robolectric.buildService(AioVpnService.class, started).create().startCommand(0, 1);
    }

    boolean buttonSays(int id) {
        return activity.connectButton.getText().toString().equals(app.getString(id));
    }

    String log() throws Exception {
        byte[] all = Files.readAllBytes(stubLog.toPath());
        // Decodes only the bytes after logStart; the int casts limit the log to 2 GB.
        return new String(all, (int) logStart, (int) (all.length - logStart), StandardCharsets.UTF_8);
    }

    void awaitLog(String text) throws Exception {
        TestEnv.await(() -> log().contains(text));
    }

    /** A connection that ends in the toast, the service stopped and the button back at Connect. */
    void refused(int toast) throws Exception {
        ShadowToast.reset();
        ServiceController<AioVpnService> vpn = connect();
        TestEnv.await(() -> app.getString(toast).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shadowOf(vpn.get()).isStoppedBySelf() && buttonSays(R.string.main_connect));
    }

    boolean requested(String path, String... params) {
        // The server thread appends to requests while this reads them.
        synchronized (server.requests) {
            // "GET path?" needs a query string; each param must occur somewhere in the request
            // line.
            return server.requests.stream().anyMatch(r -> r.startsWith("GET " + path + "?")
                    && Arrays.stream(params).allMatch(r::contains));
        }
    }

    ScheduledAlarm alarm(Class<?> receiver) {
        for (ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // The first alarm whose intent targets the receiver; null if none.
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                return a;
            }
        }
        return null;
    }

    @Test
    public void vpnServiceConnectsPickedServer() throws Exception {
        open();
        loginVip();
        AioSettings settings = new AioSettings();
        // Whitelist mode: only the listed apps go through the tunnel.
        settings.enableAppSettings = settings.enableWhiteListMode = true;
        settings.whiteListApps.add("org.example.browser");
        AioApplication.i.persistJsonPref(settings);
        pick(ROOT_HOST);
        connect();
        TestEnv.await(() -> buttonSays(R.string.main_disconnect));

        assertTrue(requested("/connroot", "seedServer=" + ROOT_HOST, "userName=vip"));
        StubServer.Server s = server.servers.get(0);
        String files = app.getFilesDir().getAbsolutePath();
        awaitLog("libtun2socks.so --netif-ipaddr 10.100.0.2 --dnsgw 127.0.0.1:1053 --socks-server-addr 127.0.0.1:1080");
        assertTrue(log().contains("libss-local.so -u -b 127.0.0.1 -s 172.217.3.4 -p " + s.port + " -l 1080 -k " + s.pwd
                + " -m aes-256-cfb"));
        List<String> acl = Files.readAllLines(new File(files, "bypass-lan.acl.txt").toPath());
        // The server's own address is the last ACL entry, as a /32.
        assertEquals("172.217.3.4/32", acl.get(acl.size() - 1));
        awaitLog("liboverture.so -c " + files + "/ov-config.json");
        assertTrue(new File(files, "ov-config.json").isFile());

        ShadowVpnServiceBuilder b = ShadowVpnServiceBuilder.latest;
        assertEquals("[10.100.0.1/30]", b.addresses.toString());
        assertTrue(b.routes.containsAll(List.of("45.0.0.0/8", "172.0.0.0/16", "172.15.0.0/16", "172.32.0.0/16",
                "172.218.0.0/16", "8.8.8.8/32")));
        // The server's /16, 172.16 to 172.31, 10/8 and 127/8 stay out of the tunnel; their
        // neighbours, split into /16s, are routed.
        for (String r : new String[]{"172.0.0.0/8", "172.16.0.0/16", "172.31.0.0/16", "172.217.0.0/16", "10.0.0.0/8",
                "127.0.0.0/8"}) {
            assertFalse(r, b.routes.contains(r));
        }
        assertEquals("[org.example.browser]", b.allowedApplications.toString());
        assertEquals(AioActivity.server.displayName, activity.latestServer.getText().toString());

        long now = SystemClock.elapsedRealtime();
        long delay = alarm(DelayedDisconnectReceiver.class).triggerAtTime - now;
        // A VIP with 30 days left is cut off after more than 29 days, never before the free limit.
        assertTrue(delay > 29 * DAY && delay >= AioData.FREE_LIMIT_MS);
        ScheduledAlarm alive = alarm(SendAliveSignalReceiver.class);
        // The first keep-alive is 30 s after connecting and carries the user name.
        assertEquals(now + 30000, alive.triggerAtTime);
        assertEquals("vip", shadowOf(alive.operation).getSavedIntent().getStringExtra("userName"));
    }

    @Test
    public void cnServerGoesThroughItsSeedServerAndAGuestGetsNoKeepAlive() throws Exception {
        open();
        AioSettings settings = new AioSettings();
        settings.enableAppSettings = settings.enableBlackListMode = true;
        settings.blackListApps.add("org.example.game");
        AioApplication.i.persistJsonPref(settings);
        server.freeLimitSeconds = 60;
        pick(CN_HOST);
        connect();
        TestEnv.await(() -> buttonSays(R.string.main_disconnect));

        assertTrue(requested("/ocvpnaio/conn", "rootServer="));
        assertFalse(requested("/connroot"));
        assertEquals("[org.example.game]", ShadowVpnServiceBuilder.latest.disallowedApplications.toString());
        // the server asks for 60 s, the alarm keeps the free limit of the list's config (300 s)
        assertEquals(SystemClock.elapsedRealtime() + 300000, alarm(DelayedDisconnectReceiver.class).triggerAtTime);
        // A guest gets no keep-alive alarm.
        assertNull(alarm(SendAliveSignalReceiver.class));
    }

    @Test
    public void keepAliveAlarmTellsTheServerAndSetsTheNextOne() throws Exception {
        open();
        loginVip();
        AlarmManager am = app.getSystemService(AlarmManager.class);
        AioApplication.i.startAliveAlarm(ROOT_HOST);
        shadowOf(am).fireAlarm(alarm(SendAliveSignalReceiver.class));
        TestEnv.await(() -> requested("/alivelog", "seedServer=" + ROOT_HOST, "userName=vip", "password=" + PWD));
        // A root host is kept alive by /alivelog, not /ocvpnaio/alive.
        assertFalse(requested("/ocvpnaio/alive"));
        ScheduledAlarm next = alarm(SendAliveSignalReceiver.class);
        // Each firing sets the next one ALIVE_RATE_MS later, with the same address.
        assertEquals(SystemClock.elapsedRealtime() + AioData.ALIVE_RATE_MS, next.triggerAtTime);
        assertEquals(ROOT_HOST, shadowOf(next.operation).getSavedIntent().getStringExtra("address"));

        AioApplication.i.startAliveAlarm(CN_HOST);
        shadowOf(am).fireAlarm(alarm(SendAliveSignalReceiver.class));
        TestEnv.await(() -> requested("/ocvpnaio/alive", "userName=vip", "password=" + PWD));
    }

    @Test
    public void delayedDisconnectStopsServicesAndTellsTheServer() throws Exception {
        open();
        loginVip();
        pick(ROOT_HOST);
        connect();
        TestEnv.await(() -> buttonSays(R.string.main_disconnect));
        assertTrue(alarm(SendAliveSignalReceiver.class) != null);
        // From here log() holds only what the disconnect ran.
        logStart = stubLog.length();

        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm(DelayedDisconnectReceiver.class));
        TestEnv.await(() -> buttonSays(R.string.main_connect));
        List<String> stopped = new ArrayList<>();
        // Drains every stopped service, in stop order.
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
            stopped.add(i.getComponent().getShortClassName());
        }
        assertTrue(stopped.containsAll(List.of(".AioService", ".AioVpnService")));
        assertTrue(log().contains("killall -9 libss-local.so\n") && log().contains("killall -9 libtun2socks.so\n")
                && log().contains("killall -9 libssngclient.so\n"));
        assertNull(alarm(SendAliveSignalReceiver.class));
        TestEnv.await(() -> requested("/disconnectroot", "seedServer=" + ROOT_HOST, "userName=vip"));
    }

    @Test
    public void blankPasswordFailedFetchAndNoServerEachEndTheConnection() throws Exception {
        open();
        AioApplication.i.successLogin("vip", PWD); // not a user of the server: it answers a blank pwd
        pick(ROOT_HOST);
        refused(R.string.cant_conn);
        server.servers.get(0).on = false; // the server no longer knows it: 404
        refused(R.string.cant_conn);
        AioActivity.server = null;
        // With no server picked, connecting fails before any request.
        int asked = server.requests.size();
        refused(R.string.select_server_first);
        assertEquals(asked, server.requests.size());
        // None of the three failures got as far as building a tunnel.
        assertNull(ShadowVpnServiceBuilder.latest);

        server.servers.get(0).on = true; // a VIP whose VPN permission is gone: establish() gives no tunnel
        loginVip();
        pick(ROOT_HOST);
        ShadowVpnServiceBuilder.refuse = true;
        ServiceController<AioVpnService> vpn = connect();
        // Waits for the end of connecting, whatever the outcome.
        TestEnv.await(() -> !buttonSays(R.string.main_connecting));
        assertTrue(shadowOf(vpn.get()).isStoppedBySelf() && buttonSays(R.string.main_connect));
        assertNull(alarm(SendAliveSignalReceiver.class));
    }

    @Test
    public void aioServiceRunsItsRootScripts() throws Exception {
        open();
        pick(ROOT_HOST);
        Robolectric.buildService(AioService.class).create().startCommand(0, 1);
        TestEnv.await(() -> buttonSays(R.string.main_disconnect));
        StubServer.Server s = server.servers.get(0);
        String bin = tmp.getRoot() + "/";
        awaitLog("ndc resolver flushif wlan0");
        String log = log();
        for (String line : new String[]{"iptables -t nat -F OUTPUT", "iptables -t nat -A OUTPUT -p tcp -d 172.217.3.4 -j RETURN",
                "iptables -t nat -A OUTPUT -p udp --dport 53 -j REDIRECT --to 8153",
                "iptables -t nat -A OUTPUT -p tcp -j REDIRECT --to 8123",
                "ss-local -b 127.0.0.1 -s 172.217.3.4 -p " + s.port + " -l 1080 -k " + s.pwd + " -m aes-256-cfb -t 600 -f "
                        + bin + "shadowsocks.pid",
                "redsocks -p " + bin + "redsocks.pid -c " + bin + "redsocks.conf"}) {
            assertTrue(line, log.contains(line + "\n"));
        }
        // The nat rules are flushed before ss-local starts.
        assertTrue(log.indexOf("iptables -t nat -F OUTPUT") < log.indexOf("ss-local -b"));
        assertTrue(alarm(DelayedDisconnectReceiver.class) != null);
        // Keys port, pwd and encrep give port, key and method; endsWith checks nothing runs after
        // the restart.
        AioService.restartShadowSocks("172.217.3.4", new JSONObject("{port:8389,pwd:k,encrep:rc4-md5}"));
        assertTrue(log().endsWith("killall -9 ss-local\nss-local -b 127.0.0.1 -s 172.217.3.4 -p 8389 -l 1080 -k k -m rc4-md5"
                + " -t 600 -f " + bin + "shadowsocks.pid\n"));
    }

    @Test
    public void aipVpnServiceRunsItsDaemonsWithItsFixedConfig() throws Exception {
        // No main screen here: only the binaries are linked.
        String bin = linkBin();
        Robolectric.buildService(AipVpnService.class).create().startCommand(0, 1);

        String log = log();
        assertTrue(log.contains("shadowsocks -b 127.0.0.1 -s 203.0.113.20 -p 8388 -l 1080 -k PLACEHOLDER_PASSWORD"
                + " -m aes-128-cfb -f " + bin + "shadowsocks.pid\n"));
        assertTrue(log.contains("pdnsd -c " + bin + "pdnsd.conf\n"));
        ShadowVpnServiceBuilder b = ShadowVpnServiceBuilder.latest;
        // The tun file descriptor handed to tun2socks is the builder's pipe.
        int fd = b.tunPipe[0].getFd();
        assertTrue(log.contains("tun2socks --netif-ipaddr 26.26.26.2 --dnsgw 26.26.26.1:8153 --netif-netmask 255.255.255.0"
                + " --socks-server-addr 127.0.0.1:1080 --tunfd " + fd + " --tunmtu 1500"));
        assertEquals("[26.26.26.1/24]", b.addresses.toString());
        assertTrue(b.routes.containsAll(List.of("203.1.0.0/16", "8.8.0.0/16", "45.0.0.0/8")));
        // The /16 of the shadowsocks server and the tunnel's own 26/8 are not routed.
        assertFalse(b.routes.contains("203.0.0.0/16") || b.routes.contains("26.0.0.0/8"));
        ShadowVpnServiceBuilder.refuse = true; // no VPN permission: no tunnel, and the service stops
        assertTrue(shadowOf(Robolectric.buildService(AipVpnService.class).create().startCommand(0, 1).get()).isStoppedBySelf());
    }
}
