package com.calletro.ocvpnaio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.VpnService;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calletro.ocvpnaio.AioSettingActivity.PrefFragment;
import com.calletro.ocvpnaio.AioSettingActivity.PrefFragment.AppListAdapter;
import com.calletro.ocvpnaio.AioSettingActivity.PrefFragment.ProxySettingsFragment;
import com.calletro.ocvpnaio.stub.ShadowVpnServiceBuilder;
import com.calletro.ocvpnaio.stub.StubServer;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/** Issue 8: the settings screen, per-app proxy settings and the speed test. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    StubServer server;

    @After
    public void stop() {
        server.stop();
    }

    AioActivity main() throws Exception {
        AioActivity a = Robolectric.buildActivity(AioActivity.class).setup().get();
        // The list having rows is not enough; resLoaded must also be true before menus are used.
        TestEnv.await(() -> a.adapter.getCount() > 0 && a.adapter.resLoaded);
        return a;
    }

    @Before
    public void start() throws Exception {
        server = TestEnv.start();
        AioApplication.init(RuntimeEnvironment.getApplication());
        // Without this, the main screen would hand over to the intro.
        AioApplication.i.firstRunDone();
    }

    ActivityController<AioSettingActivity> settings(AioActivity main) {
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        return Robolectric.buildActivity(AioSettingActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    static PrefFragment prefs(AioSettingActivity a) {
        // The settings activity places its PrefFragment at android.R.id.content.
        return (PrefFragment) a.getFragmentManager().findFragmentById(android.R.id.content);
    }

    static void click(PrefFragment f, Preference p) {
        PreferenceScreen s = f.getPreferenceScreen();
        // This goes through the root adapter as a tap would, matching the preference by identity.
        // It is a no-op if the preference is not listed.
        for (int i = 0; i < s.getRootAdapter().getCount(); i++) {
            if (s.getRootAdapter().getItem(i) == p) {
                s.onItemClick(null, null, i, i);
            }
        }
        idle();
    }

    static void choose(PrefFragment f, ListPreference p, String value) {
        click(f, p);
        ListView lv = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int i = p.findIndexOfValue(value);
        // findIndexOfValue returns -1 for an unknown value, and getView(-1) would then fail.
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void speedTestPreferencesShowStoreAndReload() throws Exception {
        AioApplication.i.persistSpeedTestAccuLevel(2);
        AioApplication.i.persistSpeedTestThreadsNum(4);
        AioApplication.i.persistSpeedTestBypassISP(true);
        AioApplication.i.persistAntiObstruction(false);
        PrefFragment f = prefs(settings(main()).get());
        ListPreference accu = (ListPreference) f.findPreference("speed_test_accu");
        ListPreference threads = (ListPreference) f.findPreference("speed_test_threads_num");
        CheckBoxPreference isp = (CheckBoxPreference) f.findPreference("speed_test_bypass_isp");
        CheckBoxPreference anti = (CheckBoxPreference) f.findPreference("speed_test_anti_obstruction");
        assertEquals("2", accu.getValue());
        assertEquals("4", threads.getValue());
        assertTrue(isp.isChecked());
        assertFalse(anti.isChecked());

        // Both are set to -1 so the asserts below can only pass if the preference changes wrote
        // these statics.
        SpeedTestService.accuLevel = SpeedTestService.threadsNum = -1;
        click(f, isp);
        click(f, anti);
        choose(f, accu, "1");
        choose(f, threads, "2");
        assertFalse(AioApplication.i.isSpeedTestBypassISP());
        assertTrue(AioApplication.i.isAntiObstruction());
        assertEquals(1, AioApplication.i.getSpeedTestAccuLevel());
        assertEquals(2, AioApplication.i.getSpeedTestThreadsNum());
        // the service's config follows
        assertEquals(1, SpeedTestService.accuLevel);
        assertEquals(2, SpeedTestService.threadsNum);
    }

    @Test
    public void aboutShowsVersionAndFourQuickClicksAddTheLogRowsOnce() throws Exception {
        PrefFragment f = prefs(settings(main()).get());
        click(f, f.findPreference("about"));
        LinearLayout ll = ShadowDialog.getLatestDialog().findViewById(R.id.about_main);
        assertEquals(1, ll.getChildCount());
        assertEquals("232 1.7.2", ((TextView) ll.getChildAt(0).findViewById(R.id.value)).getText().toString());
        // Three clicks change nothing, the fourth adds the log rows, and a fifth adds nothing
        // more.
        for (int i = 0; i < 3; i++) {
            ll.performClick();
        }
        assertEquals(1, ll.getChildCount());
        ll.performClick();
        int rows = ll.getChildCount();
        assertTrue(rows > 1);
        assertEquals("sessionId", ((TextView) ll.getChildAt(rows - 2).findViewById(R.id.key)).getText().toString());
        ll.performClick();
        assertEquals(rows, ll.getChildCount());
    }

    static void install(String pkg, String label) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        // nonLocalizedLabel gives a label without any resources, which the search below matches.
        pi.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
    }

    static Set<String> shown(ProxySettingsFragment p) {
        Set<String> r = new HashSet<>();
        for (AioSettingActivity.PrefFragment.AioAppInfo ai : p.listAdapter.infos.apps) {
            r.add(ai.app.packageName);
        }
        return r;
    }

    /** Taps the row of pkg; returns its checkbox. */
    static CheckBox tap(ProxySettingsFragment p, String pkg) {
        int exactly = View.MeasureSpec.EXACTLY;
        // The list is measured and laid out so the RecyclerView binds holders; 2000 px is tall
        // enough for every row. Otherwise findViewHolderForAdapterPosition returns null.
        p.listView.measure(View.MeasureSpec.makeMeasureSpec(480, exactly), View.MeasureSpec.makeMeasureSpec(2000, exactly));
        p.listView.layout(0, 0, 480, 2000);
        for (int i = 0; i < p.listAdapter.getItemCount(); i++) {
            if (p.listAdapter.infos.apps.get(i).app.packageName.equals(pkg)) {
                AppListAdapter.AppViewHoder h = (AppListAdapter.AppViewHoder) p.listView.findViewHolderForAdapterPosition(i);
                h.wrap.performClick();
                return h.aSwitch;
            }
        }
        throw new AssertionError(pkg + " not listed");
    }

    @Test
    @Config(shadows = ShadowVpnServiceBuilder.class)
    public void proxySettingsListModesSearchAndWhatTheVpnApplies() throws Exception {
        install("com.example.post", "Mail Pro");
        install("org.mail.reader", "Reader");
        install("net.demo.maps", "Maps");
        ActivityController<AioSettingActivity> c = settings(main());
        PrefFragment f = prefs(c.get());
        click(f, f.findPreference("proxy_settings"));
        ProxySettingsFragment p = (ProxySettingsFragment) c.get().getFragmentManager().findFragmentByTag("dialog");
        // The app's own package is listed too.
        Set<String> all = Set.of("com.example.post", "org.mail.reader", "net.demo.maps", c.get().getPackageName());
        assertEquals(all, shown(p));
        // disabled: a tap changes no list
        tap(p, "net.demo.maps");
        assertTrue(p.as.whiteListApps.isEmpty() && p.as.blackListApps.isEmpty());

        p.rootView.findViewById(R.id.enable_app_whitelist).performClick();
        // Tapping twice unchecks a row and removes it from the whitelist again.
        assertTrue(tap(p, "com.example.post").isChecked());
        tap(p, "org.mail.reader");
        assertFalse(tap(p, "org.mail.reader").isChecked());
        assertEquals(Set.of("com.example.post"), p.as.whiteListApps);

        p.rootView.findViewById(R.id.enable_app_blacklist).performClick();
        tap(p, "net.demo.maps");
        tap(p, "org.mail.reader");
        assertEquals(Set.of("net.demo.maps", "org.mail.reader"), p.as.blackListApps);
        ((CheckBox) p.rootView.findViewById(R.id.checkbox_check_all_apps)).setChecked(false);
        // Unchecking "all" clears only the blacklist; the whitelist stays.
        assertTrue(p.as.blackListApps.isEmpty());
        assertEquals(Set.of("com.example.post"), p.as.whiteListApps);
        // This puts maps back on the blacklist, which the VPN builder below must disallow.
        tap(p, "net.demo.maps");

        ((TextView) p.rootView.findViewById(R.id.app_search_text)).setText("MAIL");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Search waits for a pause, so after 1 s of looper time the list is unchanged.
        assertEquals(all, shown(p));
        // the pause is measured on the wall clock
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // "MAIL" matches the label "Mail Pro" and the package "org.mail.reader", ignoring case.
        assertEquals(Set.of("com.example.post", "org.mail.reader"), shown(p));

        c.recreate(); // a rotation: the open dialog is restored
        // The settings are saved by the time the activity has paused and stopped.
        c.pause().stop();
        AioSettings saved = AioApplication.i.readJsonPref(AioSettings.class);
        assertTrue(saved.enableAppSettings && saved.enableBlackListMode && !saved.enableWhiteListMode);
        AioVpnService vpn = Robolectric.buildService(AioVpnService.class).get();
        VpnService.Builder b = vpn.new Builder();
        // setAppSettings is not accessible from here, so it is called through reflection.
        Method m = AioVpnService.class.getDeclaredMethod("setAppSettings", VpnService.Builder.class);
        m.setAccessible(true);
        m.invoke(vpn, b);
        ShadowVpnServiceBuilder sb = Shadow.extract(b);
        // In blacklist mode only disallowed apps are set; the whitelist is ignored.
        assertEquals(List.of("net.demo.maps"), sb.disallowedApplications);
        assertTrue(sb.allowedApplications.isEmpty());
    }

    static List<ShadowSocksServer> items(AioActivity a) {
        List<ShadowSocksServer> r = new ArrayList<>();
        for (int i = 0; i < a.adapter.getCount(); i++) {
            r.add(a.adapter.getItem(i));
        }
        return r;
    }

    static long downloads(StubServer s) {
        synchronized (s.requests) {
            return s.requests.stream().filter(r -> r.startsWith("GET /test.bin")).count();
        }
    }

    @Test
    public void speedTestMeasuresStoresAndResortsTheList() throws Exception {
        server.servers.get(0).address = "127.0.0.2"; // us-lax: nothing listens there
        // Before measuring, every ping is equal, so us-lax stays in first place.
        AioApplication.i.persistLastSortType(AioActivity.ServerAdapter.SORT_BY_PING);
        AioApplication.i.persistSpeedTestThreadsNum(2);
        AioActivity main = main();
        assertEquals("us-lax", main.adapter.getItem(0).groupId);

        shadowOf(main).clickMenuItem(R.id.menu_speed_test);
        Intent intent = shadowOf(main).getNextStartedService();
        // Robolectric does not run started services, so the intent is driven by hand.
        SpeedTestService svc = Robolectric.buildService(SpeedTestService.class, intent).create().startCommand(0, 1).get();
        TestEnv.await(() -> shadowOf(svc).isStoppedBySelf());
        // Results are delivered to the list on the main looper.
        idle();

        List<ShadowSocksServer> list = items(main);
        assertEquals(4, list.size());
        // Unmeasured ping 0 sorts last under SORT_BY_PING.
        ShadowSocksServer lax = list.get(3);
        assertEquals("us-lax", lax.groupId);
        assertTrue(lax.ping == 0 && lax.reachRatePercentage == 0 && lax.speed == 0);
        for (int i = 0; i < 3; i++) {
            ShadowSocksServer s = list.get(i);
            assertTrue(s.ping >= 1 && s.speed > 0);
            assertEquals(100, s.reachRatePercentage);
            assertTrue(i == 0 || list.get(i - 1).ping <= s.ping);
        }
        // 3 reachable servers times 2 threads gives 6 downloads; us-lax gets none.
        assertEquals(3 * 2, downloads(server));
        // The stored cache carries the same measured values.
        for (ShadowSocksServer c : new Gson().fromJson(AioApplication.i.getServersCache(), ShadowSocksServer[].class)) {
            ShadowSocksServer s = list.stream().filter(x -> x.groupId.equals(c.groupId)).findFirst().get();
            assertTrue(c.ping == s.ping && c.speed == s.speed && c.reachRatePercentage == s.reachRatePercentage);
        }
    }

    @Test
    public void accuracySetsTheConnectsAndANewListStopsTheTest() throws Exception {
        AioApplication.i.persistSpeedTestAccuLevel(2);
        AioActivity main = main();
        // a speed-test port that accepts and never answers
        ServerSocket hang = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        List<Socket> held = new ArrayList<>();
        AtomicInteger accepts = new AtomicInteger();
        new Thread(() -> {
            try {
                while (true) {
                    // The accepted sockets are kept so they stay open; the loop ends when close()
                    // makes accept throw.
                    held.add(hang.accept());
                    accepts.incrementAndGet();
                }
            } catch (Exception closed) {
            }
        }).start();
        AioData.SPEED_TEST_SERVER_PORT = hang.getLocalPort();
        List<ShadowSocksServer> old = items(main);

        shadowOf(main).clickMenuItem(R.id.menu_speed_test);
        ServiceController<SpeedTestService> sc = Robolectric.buildService(SpeedTestService.class,
                shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
        // accuracy 2: 3 x 3 connects, then one download thread
        TestEnv.await(() -> accepts.get() == 10);

        main.serverFetched = false;
        // A fresh list fetch stops the running speed test.
        AioData.continuePrepare(main);
        Intent[] stopped = new Intent[1];
        TestEnv.await(() -> (stopped[0] = shadowOf(main).getNextStoppedService()) != null);
        assertEquals(SpeedTestService.class.getName(), stopped[0].getComponent().getClassName());
        sc.destroy();
        // The worker must exit within 5 s once the service is destroyed.
        sc.get().worker.join(5000);
        assertFalse(sc.get().worker.isAlive());
        hang.close();
        for (Socket h : held) {
            h.close();
        }

        // No further connects happen after the stop.
        assertEquals(10, accepts.get());
        // the stopped measurement of the first server stored nothing
        for (ShadowSocksServer s : old) {
            assertTrue(s.ping == 0 && s.reachRatePercentage == 0 && s.speed == 0);
        }
        for (ShadowSocksServer c : new Gson().fromJson(AioApplication.i.getServersCache(), ShadowSocksServer[].class)) {
            assertEquals(0, c.ping);
        }
    }
}
