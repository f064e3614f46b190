package com.calletro.ocvpnaio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.calletro.ocvpnaio.CommonModel.LocalConnCfg;
import com.calletro.ocvpnaio.CommonModel.ServerStats;
import com.calletro.ocvpnaio.stub.ShadowVpnServiceBuilder;
import com.calletro.ocvpnaio.stub.StubServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** EmptyActivity's jobs, driven as its page does: through MainWebJsHandler, reading what it sends back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EmptyActivityTest.Page.class, ShadowVpnServiceBuilder.class})
public class EmptyActivityTest {

    /** The page side: keeps each handleCmdJson(...) the activity evaluates, its JS string read as JSON. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        /**
         * Static because Robolectric makes a shadow per WebView and tests read across activities;
         * open() clears it so each test sees only its own sends.
         */
        static final List<JsonObject> sent = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Strips the 14-character "handleCmdJson(" prefix and the last two characters. What
            // remains is a JS string literal, so it is parsed as a JSON string to undo its
            // escaping, then parsed again as the command object.
            String json = JsonParser.parseString(script.substring(14, script.length() - 2)).getAsString();
            sent.add(JsonParser.parseString(json).getAsJsonObject());
        }
    }

    StubServer server;
    ActivityController<EmptyActivity> controller;
    EmptyActivity activity;
    long logStart;

    @Before
    public void open() throws Exception {
        server = TestEnv.start();
        Page.sent.clear();
        for (int i = 0; i < server.servers.size(); i++) {
            server.servers.get(i).address = "127.0.0." + (i + 1);
        }
        Application app = RuntimeEnvironment.getApplication();
        // Binaries the activity starts resolve under stubs/bin; stubLog() then checks the command
        // lines they were run with.
        app.getApplicationInfo().nativeLibraryDir = new File("stubs/bin").getAbsolutePath();
        // planB told apart from RootInit: the stand-in serves the same API under /alt
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("planB", server.base + "/alt");
        // Log size before setup, so stubLog() returns only what this test's processes wrote.
        logStart = new File(System.getenv("STUB_LOG")).length();
        controller = Robolectric.buildActivity(EmptyActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void close() {
        // A live timer would keep firing after the server is gone, so it is cancelled first.
        if (activity.expireTimer != null) {
            activity.expireTimer.cancel();
        }
        server.stop();
    }

    void cmd(String cmd, String obj) {
        // Single quotes keep the test JSON short and are all turned into double quotes, so no
        // value here may contain a quote character.
        new MainWebJsHandler().handleCmdJson(("{'cmd':'" + cmd + "','obj':" + obj + "}").replace('\'', '"'));
    }

    /** The objs sent with cmd (null for a non-object); the page gets them on the test's (main) thread. */
    List<JsonObject> sent(String cmd) {
        // A command whose obj is an array or null maps to null here, so callers must only read
        // object-valued commands.
        return Page.sent.stream().filter(o -> o.get("cmd").getAsString().equals(cmd))
                .map(o -> o.get("obj").isJsonObject() ? o.getAsJsonObject("obj") : null).collect(Collectors.toList());
    }

    JsonObject last(String cmd) {
        List<JsonObject> objs = sent(cmd);
        // Throws if cmd was never sent, which fails the test at that point.
        return objs.get(objs.size() - 1);
    }

    boolean prompted(String text) {
        // The text must appear as a whole JSON string, quotes included, so a key is not matched
        // inside a longer one.
        return sent("msgPrompt").stream().anyMatch(p -> p.toString().contains('"' + text + '"'));
    }

    long asked(String text) {
        return server.requests.stream().filter(r -> r.contains(text)).count();
    }

    static double aiongSpeed(JsonObject server) {
        return server.getAsJsonObject("benchStats").getAsJsonObject("aiong").get("downloadSpeedBps").getAsDouble();
    }

    boolean benching(String groupId) {
        return sent("loadSingleServer").stream().anyMatch(s -> s.get("benchingAiong").getAsBoolean()
                && s.get("groupId").getAsString().equals(groupId));
    }

    String stubLog() throws Exception {
        return new String(Files.readAllBytes(Paths.get(System.getenv("STUB_LOG")))).substring((int) logStart);
    }

    void login() throws Exception {
        server.addUser("ann", Utils.encodeBase64("pw1"), 0);
        cmd("loginWithForm", "{'userName':'ann','password':'pw1'}");
        TestEnv.await(() -> sent("loadUser").stream().anyMatch(u -> u.toString().contains("\"ann\"")));
    }

    /** refreshServers, until the pings are done and the first bench result is sent. */
    JsonArray refresh() throws Exception {
        cmd("refreshServers", "null");
        // The first /benchResult request means the pings are done. Idling the main looper then
        // delivers the queued loadServers before it is read.
        TestEnv.await(() -> asked("/benchResult") > 0);
        shadowOf(Looper.getMainLooper()).idle();
        return last("loadServers").getAsJsonArray("servers");
    }

    @Test
    public void rootByLocaleAndThePageLoadedOnceWithTheBridge() {
        assertEquals(server.base + "/alt", ServerConfig.rootUrl);
        ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.mainWebView));
        assertTrue(web.getJavascriptInterface("androidWeb") instanceof MainWebJsHandler);
        String page = web.getLastLoadedUrl();
        assertTrue(page.startsWith(server.base + "/alt/web/perproxy/index.html?t="));
        controller.pause().resume();
        // Same String instance: pause/resume must not load the page again.
        assertSame(page, web.getLastLoadedUrl());
        // Quotes, backslash and newline must survive the trip into the JS string unchanged.
        activity.showPrompt("a \"b\" \\ c\n", "info");
        assertEquals("a \"b\" \\ c\n", last("msgPrompt").get("msg").getAsString());

        RuntimeEnvironment.setQualifiers("zh-rCN");
        activity = Robolectric.buildActivity(EmptyActivity.class).setup().get();
        assertEquals(server.base, ServerConfig.rootUrl);
        assertTrue(shadowOf((WebView) activity.findViewById(R.id.mainWebView)).getLastLoadedUrl()
                .startsWith(server.base + "/web/perproxy/index.html?t="));
    }

    @Test
    public void refreshServersSendsTheOnServersWithTheirStoredStatsAndPingsEach() throws Exception {
        ServerStats stored = new ServerStats();
        ShadowSocksServer.ServerStat stat = new ShadowSocksServer.ServerStat();
        stat.downloadSpeedBps = 1234;
        stored.ensureProtocol("aiong").servers.put("jp-tokyo", stat);
        Utils.saveData(activity, stored);

        JsonArray servers = refresh();
        // us-dallas is left out of the list, and index 1 (jp-tokyo) carries the 1234 saved before
        // refreshing. Each of the 4 groups also gets its own loadSingleServer.
        assertEquals(4, servers.size());
        assertFalse(servers.toString().contains("us-dallas"));
        assertEquals(1234, aiongSpeed(servers.get(1).getAsJsonObject()), 0);
        assertEquals(4, sent("loadSingleServer").stream().map(s -> s.get("groupId")).distinct().count());
    }

    @Test
    public void registerLoginAndLogout() throws Exception {
        cmd("registerWithForm", "{'userName':'','password':''}");
        TestEnv.await(() -> prompted("registerSuccess"));
        CommonModel.User auto = Utils.getPref().user;
        assertTrue(auto.autoGened);
        // The generated password is kept locally exactly as the server stored it.
        assertEquals(server.users.get(auto.userName).pwd, auto.userPass);
        cmd("logout", "null");
        assertNull(Utils.getPref().user);
        assertEquals(1, sent("showLogin").size());

        server.addUser("ann", Utils.encodeBase64("pw1"), 0);
        cmd("loginWithForm", "{'userName':'ann','password':'wrong'}");
        TestEnv.await(() -> prompted("userNotExistOrPassFail"));
        assertNull(Utils.getPref().user);
        login();
        assertEquals("ann", Utils.getPref().user.userName);

        // an empty 200 answer to either login: nothing to read, no crash on the HTTP thread
        List<Throwable> crashes = new ArrayList<>();
        // Exceptions on OkHttp's threads would otherwise pass unseen; collecting them lets the
        // test assert there were none.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Length -1 sends headers with no body at all.
        empty.createContext("/", ex -> { ex.sendResponseHeaders(200, -1); ex.close(); });
        empty.start();
        ServerConfig.rootUrl = "http://127.0.0.1:" + empty.getAddress().getPort();
        cmd("loginWithForm", "{'userName':'ann','password':'pw1'}");
        activity.loginStoredUser(Utils.getPref().user);
        // Waits for both logins' calls to finish; the sleep leaves time for their callbacks to run
        // afterwards.
        TestEnv.await(() -> RequestFactory.client.dispatcher().runningCallsCount() == 0);
        Thread.sleep(200);
        empty.stop(0);
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals("[]", crashes.toString());
    }

    @Test
    public void passwordMailResetAndSettingsKeepTheUser() throws Exception {
        login();
        // A whitespace-only password counts as empty; neither bad attempt may reach /changepwd.
        cmd("changePassword", "{'newPass':' ','newPassConfirm':' '}");
        cmd("changePassword", "{'newPass':'pw2','newPassConfirm':'pw3'}");
        assertTrue(prompted("passwordCantBeEmpty") && prompted("passwordsDifferent") && asked("changepwd") == 0);
        cmd("changePassword", "{'newPass':'pw2','newPassConfirm':'pw2'}");
        // successLogin count: 1 from login(), 2 after the password change, 3 after the mail
        // change.
        TestEnv.await(() -> sent("successLogin").size() == 2);
        assertEquals(Utils.encodeBase64("pw2"), server.users.get("ann").pwd);
        assertEquals(Utils.encodeBase64("pw2"), Utils.getPref().user.userPass);

        server.addUser("bob", "x", 0).email = "bob@mail.test";
        cmd("setMailAndPassword", "{'email':'bob@mail.test'}");
        TestEnv.await(() -> prompted("mailAddrExisted"));
        cmd("setMailAndPassword", "{'email':'ann@mail.test','newPass':'pw3'}");
        TestEnv.await(() -> sent("successLogin").size() == 3);
        assertEquals("ann@mail.test", Utils.getPref().user.email);
        assertEquals(Utils.encodeBase64("pw3"), server.users.get("ann").pwd);
        assertEquals(server.users.get("ann").pwd, Utils.getPref().user.userPass);

        cmd("sendResetPasswordMail", "{'resetPassMail':'ann@mail.test'}");
        TestEnv.await(() -> prompted("sentResetPassMailSuccess"));
        assertEquals("[ann@mail.test]", server.mails.toString());

        cmd("saveSettings", "{'httpPort':18999}");
        assertEquals(18999, Utils.getPref().httpPort);
        assertEquals("ann", Utils.getPref().user.userName);
    }

    @Test
    public void connectAsksTheConfigThenVpnPermissionAndStartsTheService() throws Exception {
        login();
        cmd("connectGuarded", "[[{'address':'10.9.9.9'}],false,'aiong',null]");
        // An unknown address ends the attempt with a prompt and clears connecting, without asking
        // for VPN consent.
        TestEnv.await(() -> prompted("no such server") && !activity.connecting);
        ShadowActivity shadow = shadowOf(activity);
        assertNull(shadow.peekNextStartedActivityForResult());

        // A non-null prepare result means consent is needed: the activity starts it for a result,
        // and RESULT_OK continues to the service.
        ShadowVpnService.setPrepareResult(new Intent("vpn.consent"));
        cmd("connectGuarded", "[[{'address':'127.0.0.2'}],false,'aiong',null]");
        TestEnv.await(() -> shadow.peekNextStartedActivityForResult() != null);
        Intent consent = shadow.getNextStartedActivityForResult().intent;
        assertEquals("vpn.consent", consent.getAction());
        shadow.receiveResult(consent, Activity.RESULT_OK, null);
        Intent start = shadow.getNextStartedService();
        assertEquals(AioVpnService.class.getName(), start.getComponent().getClassName());
        LocalConnCfg cfg = JsonUtils.fromJson(start.getStringExtra("localConnCfg"), LocalConnCfg.class);
        assertEquals("jp-tokyo", cfg.server.groupId);
        TestEnv.await(() -> prompted(" Connected to tokyo")); // sent from the config's thread

        // Starting the service launches the client with ports 10808/10809 for a normal connection.
        Robolectric.buildService(AioVpnService.class, start).create().startCommand(0, 1);
        TestEnv.await(() -> stubLog().contains("libttngclient.so -l 10808 -h 10809 -u true -e {"));
    }

    @Test
    public void benchAndSmartConnectMeasureThroughTheLocalProxyAndStopBenchStops() throws Exception {
        login();
        refresh();
        // the stand-in server answers proxy-form requests for its own URLs: it plays the local client's HTTP proxy
        cmd("saveSettings", "{'httpPort':" + server.port + "}");
        cmd("runBenchInBackground", "['aiong',['127.0.0.2']]");
        TestEnv.await(() -> prompted("speedTestDone"));
        double speed = Utils.getData(activity, ServerStats.class).protocolStats.get("aiong").servers
                .get("jp-tokyo").downloadSpeedBps;
        assertTrue(speed > 0 && sent("loadSingleServer").stream()
                .anyMatch(s -> !s.get("benchingAiong").getAsBoolean() && aiongSpeed(s) == speed));
        assertTrue(benching("jp-tokyo") && !benching("us-lax"));
        // A bench run starts the client on 10828, with the configured httpPort as -h.
        assertTrue(stubLog().contains("libttngclient.so -l 10828 -h " + server.port));
        assertTrue(asked("GET http://127.0.0.1:" + server.port + "/test.bin") > 0);

        // the pings to 127.0.0.x all take about 0 ms and the server orders by them: us-lax made the nearest
        ServerStats stats = Utils.getData(activity, ServerStats.class);
        // us-lax gets the lowest ping, 1 against 100, so smart connect tries it first.
        stats.ensureProtocol(CommonModel.CommonPref.PING).servers.forEach((g, s) -> s.ping = g.equals("us-lax") ? 1 : 100);
        Utils.saveData(activity, stats);
        cmd("smartConnectSafely", "'aiong'");
        TestEnv.await(() -> prompted("smartConnectDone")); // its measured speed passed minSpeedTestBps
        LocalConnCfg cfg = JsonUtils.fromJson(shadowOf(activity).getNextStartedActivityForResult().intent
                .getStringExtra("localConnCfg"), LocalConnCfg.class);
        assertEquals("us-lax", cfg.server.groupId);
        assertFalse(cfg.forBench);

        // no proxy: stopped during the first server, which measured nothing; the second is not benched
        try (ServerSocket closed = new ServerSocket(0)) {
            cmd("saveSettings", "{'httpPort':" + closed.getLocalPort() + "}");
        }
        // Cleared so benching() and last() look only at the second bench run.
        Page.sent.clear();
        cmd("runBenchInBackground", "['aiong',['127.0.0.3','127.0.0.5']]");
        TestEnv.await(() -> benching("sg-singapore"));
        cmd("stopBench", "null");
        TestEnv.await(() -> prompted("speedTestDone"));
        assertTrue(prompted("testToStop") && !benching("cn-shanghai"));
        JsonObject sg = last("loadSingleServer");
        assertTrue(sg.toString().contains("sg-singapore") && !sg.get("benchingAiong").getAsBoolean());
        // A server stopped mid-bench is sent with speed 0 and benching off.
        assertEquals(0, aiongSpeed(sg), 0);
    }

    @Test
    public void perAppProfilesLoadMergedSaveEditableAndAppsGoInBatchesOf50() throws Exception {
        for (int i = 0; i < 110; i++) {
            shadowOf(activity.getPackageManager()).addPackage("app.n" + i);
        }
        int apps = activity.getPackageManager().getInstalledApplications(0).size();
        cmd("loadInstalledApps", "null");
        JsonObject def = last("loadPerProxySettings");
        assertEquals("[{\"id\":\"system\",\"titleI18nKey\":\"systemDefault\",\"uneditable\":true,"
                + "\"isWhiteListMode\":false,\"packageNames\":[]}]", def.get("profiles").toString());
        // (apps + 49) / 50 is the batch count rounded up; for 113 apps that is 3 batches of 50, 50
        // and 13.
        TestEnv.await(() -> sent("loadAndroidAppInfos").size() == (apps + 49) / 50);
        assertEquals(50, sent("loadAndroidAppInfos").get(0).getAsJsonArray("apps").size());
        assertEquals(apps % 50, last("loadAndroidAppInfos").getAsJsonArray("apps").size());

        // An isSystem save holds the system profiles. The user save drops the system entry and the
        // apps, so app.n1 never reaches the user file; the load then merges sys1 (uneditable) with
        // u1.
        cmd("savePerAppProxy", "{'isSystem':true,'profiles':[{'id':'sys1'}]}");
        cmd("savePerAppProxy", "{'profiles':[{'id':'system','uneditable':true},{'id':'u1'}],"
                + "'currentProfileId':'u1','apps':[{'packageName':'app.n1'}]}");
        assertFalse(Utils.readDataFile(activity, "PROXY_PROFILE_USER").contains("app.n1"));
        cmd("loadInstalledApps", "null");
        JsonObject merged = last("loadPerProxySettings");
        assertEquals("u1", merged.get("currentProfileId").getAsString());
        assertEquals("[sys1 true, u1 false]", merged.getAsJsonArray("profiles").asList().stream()
                .map(p -> p.getAsJsonObject().get("id").getAsString() + " " + p.getAsJsonObject().get("uneditable"))
                .collect(Collectors.toList()).toString());
    }

    @Test
    public void proceedBuyOpensThePaymentScreenWithTheBuyDataAndUser() throws Exception {
        login();
        // Each paymentPlatformOrg opens its own payment activity with the same buy data and user.
        for (String screen : new String[]{"alipay:PingppActivity", "google_iab:GoogleIapService"}) {
            cmd("proceedBuy", "{'paymentPlatformOrg':'" + screen.split(":")[0] + "','sku':'vip_all_1_month'}");
            Intent pay = shadowOf(activity).getNextStartedActivity();
            assertEquals("com.calletro.ocvpnaio." + screen.split(":")[1], pay.getComponent().getClassName());
            assertTrue(pay.getStringExtra("buyData").contains("\"sku\":\"vip_all_1_month\""));
            assertEquals("ann", pay.getStringExtra("userName"));
            assertTrue(pay.getBooleanExtra("usePayGate", false));
        }
    }
}
