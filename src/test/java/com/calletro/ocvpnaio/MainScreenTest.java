package com.calletro.ocvpnaio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import com.calletro.ocvpnaio.stub.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** Issue 4: the main screen, its first run, the portal chain, the server cache, sorting and connect. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Each test assigns this before anything that can fail, because stop() calls it without a null
     * check.
     */
    StubServer server;

    @After
    public void stop() {
        server.stop();
    }

    /** Starts the app after its first run (or the first run itself) and returns the main screen. */
    static AioActivity open(boolean firstRunDone) {
        // firstRunDone goes through AioApplication.i, so init has to run first.
        AioApplication.init(RuntimeEnvironment.getApplication());
        if (firstRunDone) {
            AioApplication.i.firstRunDone();
        }
        return Robolectric.buildActivity(AioActivity.class).setup().get();
    }

    static ListView list(AioActivity a) {
        return a.findViewById(R.id.serverList);
    }

    /** The listed servers' groupIds, in the list's order. */
    static List<String> shown(AioActivity a) {
        List<String> ids = new ArrayList<>();
        // Items are read through the adapter rather than the child views, so rows that are not
        // laid out still count and keep their order.
        for (int i = 0; i < list(a).getCount(); i++) {
            ids.add(((ShadowSocksServer) list(a).getItemAtPosition(i)).groupId);
        }
        return ids;
    }

    boolean asked(String path) {
        // The stream runs while holding the list's own lock, so writers that lock the same object
        // cannot interleave with it.
        synchronized (server.requests) {
            // This is a prefix match, so asked("/status") also matches "/status?..." but never
            // "/alt/status".
            return server.requests.stream().anyMatch(r -> r.startsWith("GET " + path));
        }
    }

    @Test
    public void firstRunShowsIntroWhoseStartOpensMainScreenAndLaterRunsGoStraightThere() throws Exception {
        server = TestEnv.start();
        AioActivity first = open(false);
        // With the first run not done, the main screen finishes itself and hands over to the
        // intro.
        assertTrue(first.isFinishing());
        Intent toIntro = shadowOf(first).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), toIntro.getComponent().getClassName());

        ActivityController<IntroActivity> intro = Robolectric.buildActivity(IntroActivity.class, toIntro).setup();
        intro.get().findViewById(R.id.startNowButton).performClick();
        assertTrue(intro.get().isFinishing());
        Intent toMain = shadowOf(intro.get()).getNextStartedActivity();
        assertEquals(AioActivity.class.getName(), toMain.getComponent().getClassName());
        intro.pause().stop().destroy();

        AioActivity main = Robolectric.buildActivity(AioActivity.class, toMain).setup().get();
        assertFalse(main.isFinishing());
        TestEnv.await(() -> list(main).getCount() > 0);

        // There is no firstRunDone call after the reset, so the second start going straight to the
        // main screen shows that the intro's Start button stored the flag.
        TestEnv.reset();
        AioApplication.init(RuntimeEnvironment.getApplication());
        AioActivity second = Robolectric.buildActivity(AioActivity.class).setup().get();
        assertFalse(second.isFinishing());
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    @Test
    public void listComesFromConfigAndTheNextStartShowsTheCacheBeforeTheNetwork() throws Exception {
        server = TestEnv.start();
        AioActivity a = open(true);
        TestEnv.await(() -> list(a).getCount() > 0);
        // The list keeps the config's order; it is not sorted.
        assertEquals(Arrays.asList("us-lax", "jp-tokyo", "sg-singapore", "cn-shanghai"), shown(a));
        assertTrue(asked("/status") && asked("/config"));
        assertEquals("United States - " + a.getString(R.string.city_lax),
                ((ShadowSocksServer) list(a).getItemAtPosition(0)).displayName);

        // a new process with no server to answer: the cached list shows at once, also with an empty serverRes stored
        AioApplication.i.persistResServer("");
        // The server is stopped and the assert has no await, so b's list can only come from a
        // cache read during setup.
        server.stop();
        TestEnv.reset();
        AioActivity b = open(true);
        assertEquals(shown(a), shown(b));
    }

    @Test
    public void portalNotOkFallsThroughPlanbToItsPortal() throws Exception {
        server = TestEnv.start();
        server.portalUp = false;
        AioActivity a = open(true);
        TestEnv.await(() -> list(a).getCount() == 4);
        assertTrue(asked("/planb") && asked("/alt/status") && asked("/alt/config"));
        // The working planB's portal becomes both the live root and the cached portal.
        assertEquals(server.base + "/alt", AioData.ROOT_SERVER);
        assertEquals(server.base + "/alt", AioApplication.i.getPortalCache());
    }

    @Test
    public void planbDownFallsThroughToTheGateList() throws Exception {
        server = TestEnv.start();
        server.portalUp = false;
        server.planbUp = false;
        AioActivity a = open(true);
        TestEnv.await(() -> list(a).getCount() == 4);
        assertTrue(asked("/gate") && asked("/alt/planb") && asked("/alt/status"));
        assertEquals(server.base + "/alt", AioData.ROOT_SERVER);
    }

    @Test
    public void unusableAnswersInThePortalChainCountAsFailures() throws Exception {
        server = TestEnv.start();
        server.portalUp = false;
        server.rawBodies.put("/planb", "");
        server.rawBodies.put("/gate", "<html>Bad Gateway</html>");
        AioActivity a = open(true);
        // Waiting for the pool to go idle lets the first chain end before the gate's answer is
        // changed.
        TestEnv.await(() -> asked("/gate") && !AioDataProxy.portalPool.isRunning());
        // the next start's chain: the gate names the planB already tried before the one that answers
        server.rawBodies.put("/gate", "{\"planbs\":[\"" + server.base + "/\",\"" + server.base + "/alt/\"]}");
        AioActivity b = open(true);
        TestEnv.await(() -> list(b).getCount() == 4);

        // a synchronous request that cannot connect tells its failure listener
        boolean[] failed = {false};
        AioJsonResponseHandler h = new AioJsonResponseHandler();
        h.failtureListener = () -> failed[0] = true;
        // Port 1 on loopback is expected to refuse. getSync returns only after the listener ran,
        // so no await is needed.
        AioHttp.getPrepare().getSync("http://127.0.0.1:1/", new HashMap<String, String>(), h);
        assertTrue(failed[0]);
    }

    @Test
    public void aConfigWithoutItsPayloadIsFetchedAgainOnTheNextTry() throws Exception {
        server = TestEnv.start();
        server.rawBodies.put("/config", "{\"res\":\"\"}");
        AioActivity a = open(true);
        // The log line ends right after the colon, which shows the empty payload was read and
        // dropped.
        TestEnv.await(() -> ShadowLog.getLogsForTag("AioData").stream().anyMatch(l -> l.msg.equals("prepareConfig: ")));
        // With the raw bodies cleared, the stub serves its normal config again.
        server.rawBodies.clear();
        AioData.continuePrepare(a);
        TestEnv.await(() -> list(a).getCount() == 4);
    }

    @Test
    public void eachSortTypeReordersTheListAndIsRemembered() throws Exception {
        server = TestEnv.start();
        AioActivity a = open(true);
        TestEnv.await(() -> list(a).getCount() == 4);
        // measured values as the speed test stores them: ping, speed, reach rate
        stats(a, "us-lax", 0, 100, 50);
        stats(a, "jp-tokyo", 300, 400, 90);
        stats(a, "sg-singapore", 100, 200, 10);
        stats(a, "cn-shanghai", 200, 300, 70);

        // Type 1 sorts by ping ascending (sg 100, cn 200, jp 300), and us-lax's 0 sorts last as
        // unmeasured.
        sortBy(a, 1, "sg-singapore", "cn-shanghai", "jp-tokyo", "us-lax");
        // Type 2 sorts by speed descending: 400, 300, 200, 100.
        sortBy(a, 2, "jp-tokyo", "cn-shanghai", "sg-singapore", "us-lax");
        // Type 3 sorts by reach rate descending: 90, 70, 50, 10.
        sortBy(a, 3, "jp-tokyo", "cn-shanghai", "us-lax", "sg-singapore");
        // Type 0 gives the groupIds in alphabetical order.
        sortBy(a, 0, "cn-shanghai", "jp-tokyo", "sg-singapore", "us-lax");

        TestEnv.reset();
        AioActivity b = open(true);
        // The stored sort type 0 is applied to the cached list on the next start.
        assertEquals(Arrays.asList("cn-shanghai", "jp-tokyo", "sg-singapore", "us-lax"), shown(b));
    }

    static void stats(AioActivity a, String groupId, long ping, double speed, int reach) {
        for (int i = 0; i < a.adapter.getCount(); i++) {
            ShadowSocksServer s = a.adapter.getItem(i);
            if (s.groupId.equals(groupId)) {
                s.ping = ping;
                s.speed = speed;
                s.reachRatePercentage = reach;
            }
        }
    }

    static void sortBy(AioActivity a, int type, String... order) {
        a.adapter.sortByType(type);
        assertEquals(Arrays.asList(order), shown(a));
        // sortByType also persists the type.
        assertEquals(type, AioApplication.i.getLastSortType());
    }

    @Test
    public void connectAsksVpnPermissionThenStartsTheServiceForThePickedServer() throws Exception {
        server = TestEnv.start();
        AioActivity a = open(true);
        TestEnv.await(() -> list(a).getCount() == 4);
        int pos = shown(a).indexOf("jp-tokyo");
        // getChildAt(pos) only lines up with position pos while row 0 is the first row shown.
        list(a).performItemClick(list(a).getChildAt(pos), pos, pos);
        assertEquals("jp-tokyo", AioActivity.server.groupId);

        Button button = a.findViewById(R.id.connectButton);
        Application app = RuntimeEnvironment.getApplication();
        // permission refused: nothing starts
        button.performClick();
        Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(ask, Activity.RESULT_CANCELED, null);
        // A refused permission starts nothing and leaves the button unchanged.
        assertNull(shadowOf(app).getNextStartedService());

        button.performClick();
        ask = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(ask, Activity.RESULT_OK, null);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AioVpnService.class.getName(), started.getComponent().getClassName());
        assertEquals(a.getString(R.string.main_connecting), button.getText().toString());

        // a second press while connecting stops it again (the list's load had stopped the speed test)
        while (shadowOf(app).getNextStoppedService() != null) {
        }
        button.performClick();
        assertEquals(AioVpnService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(a.getString(R.string.main_connect), button.getText().toString());
    }

    @Test
    public void remoteOnlyShowCnHoldsOnAFirstStartAndWhenTheConfigAnswersLast() throws Exception {
        server = TestEnv.start();
        server.remoteConfig.addProperty("onlyShowCn", true);
        AioActivity a = open(true);
        // All three conditions are awaited together because the list may first show every server
        // before the remote config answers.
        TestEnv.await(() -> a.serverFetched && AioApplication.i.isOnlyShowCn() && list(a).getCount() == 1);
        assertEquals(Arrays.asList("cn-shanghai"), shown(a));
        // the portal's list is read again, after the remote config
        a.serverFetched = false;
        AioData.continuePrepare(a);
        TestEnv.await(() -> a.serverFetched);
        assertEquals(Arrays.asList("cn-shanghai"), shown(a));
    }

    @Test
    public void onlyShowCnMetaDataKeepsTheCnServers() throws Exception {
        server = TestEnv.start();
        // The remote flag is removed so only the meta-data decides.
        server.remoteConfig.remove("onlyShowCn");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("onlyShowCn", "on");
        AioActivity a = open(true);
        TestEnv.await(() -> a.serverFetched);
        assertEquals(Arrays.asList("cn-shanghai"), shown(a));
    }
}
