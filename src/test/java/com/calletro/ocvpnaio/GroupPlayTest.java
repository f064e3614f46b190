package com.calletro.ocvpnaio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.samsung.android.sdk.groupplay.Sgp;
import com.samsung.android.sdk.groupplay.SgpGroupPlay;
import com.samsung.groupcast.service.IGroupPlayState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;

/** The bundled Group Play SDK against a local Group Play state service. */
@RunWith(RobolectricTestRunner.class)
public class GroupPlayTest {

    Application app;
    boolean session = true;
    SgpGroupPlay connected;

    @Before
    public void setUp() throws Exception {
        // the SDK's statics outlive a test method: back to a fresh process
        Field state = SgpGroupPlay.class.getDeclaredField("state");
        state.setAccessible(true);
        state.set(null, state.getType().getEnumConstants()[0]);
        Method reset = Class.forName("com.samsung.android.sdk.groupplay.SgroupplayCore").getDeclaredMethod("setGpSdkNull");
        reset.setAccessible(true);
        reset.invoke(null);
        app = RuntimeEnvironment.getApplication();
        // Binding to the Group Play state intent reaches this local stub, and the session field
        // decides hasSession().
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.samsung.groupcast.service.GroupPlayState").setPackage("com.samsung.groupcast"),
                new ComponentName("com.samsung.groupcast", "GroupPlayStateService"),
                new IGroupPlayState.Stub() {
                    @Override
                    public boolean hasSession() {
                        return session;
                    }
                });
    }

    SgpGroupPlay startConnected() {
        Sgp.initialize(app);
        SgpGroupPlay gp = new SgpGroupPlay(new SgpGroupPlay.SgpConnectionStatusListener() {
            public void onConnected(SgpGroupPlay g) { connected = g; }
            public void onDisconnected() { }
            public void onSessionClosed() { }
        });
        gp.start();
        // Idling delivers onServiceConnected, which sets connected and makes the instance ready.
        shadowOf(Looper.getMainLooper()).idle();
        return gp;
    }

    /** Actions of the broadcasts sent so far to the Group Play package, then forgets them. */
    String broadcasts() {
        StringBuilder sb = new StringBuilder();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // Every broadcast must go to the Group Play package and name this app as GAME NAME.
            assertEquals("com.samsung.groupcast", i.getPackage());
            assertEquals(app.getPackageName(), i.getStringExtra("GAME NAME"));
            sb.append(i.getAction()).append(';');
        }
        // Cleared so each call returns only what was sent since the last one.
        shadowOf(app).clearBroadcastIntents();
        return sb.toString();
    }

    void setWifiIp(String ip) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    @Test
    public void callsBeforeInitializeStartAndConnectionAreRefused() {
        SgpGroupPlay gp = new SgpGroupPlay();
        try {
            gp.start();
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Sgp is not initialized. call initialize() method.", e.getMessage());
        }
        Sgp.initialize(app);
        try {
            gp.hasSession();
            fail();
        } catch (IllegalStateException e) {
            assertEquals("SgpGroupPlay is not started. call start() method.", e.getMessage());
        }
        gp.start();
        try {
            // Bound but not yet reported connected until the main looper runs, so status calls
            // throw.
            gp.getGroupPlayStatus(); // bound, but the connection has not been reported yet
            fail();
        } catch (SgpGroupPlay.ServiceDisconnectedException e) {
            assertFalse(gp.isReady());
        }
    }

    @Test
    public void startBindsAndReportsConnected() {
        SgpGroupPlay gp = startConnected();
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertSame(gp, connected);
        assertTrue(gp.isReady());
        // a running session is told at once that this app joined
        assertEquals("GROUPPLAY GAMER JOINED;", broadcasts());
    }

    @Test
    public void sessionAndStatusFollowTheServiceAndWifiAddress() throws Exception {
        SgpGroupPlay gp = startConnected();
        assertTrue(gp.hasSession());
        setWifiIp("192.168.43.1");
        assertEquals(SgpGroupPlay.STATUS_HAS_SESSION_AS_HOST, gp.getGroupPlayStatus());
        setWifiIp("192.168.43.7");
        assertEquals(SgpGroupPlay.STATUS_HAS_SESSION_AS_CLIENT, gp.getGroupPlayStatus());
        session = false;
        assertFalse(gp.hasSession());
        assertEquals(SgpGroupPlay.STATUS_NO_SESSION, gp.getGroupPlayStatus());
    }

    @Test
    public void setParticipantInfoBroadcastsJoinedAndLeft() {
        Sgp.initialize(app);
        SgpGroupPlay gp = new SgpGroupPlay();
        assertTrue(gp.setParticipantInfo(true));
        assertTrue(gp.setParticipantInfo(false));
        assertEquals("GROUPPLAY GAMER JOINED;GROUPPLAY GAMER LEFT;", broadcasts());
    }

    @Test
    public void pauseResumeAndStopFollowTheSession() throws Exception {
        SgpGroupPlay gp = startConnected();
        broadcasts();
        gp.pause();
        gp.resume();
        assertEquals("GROUPPLAY GAMER LEFT;GROUPPLAY GAMER JOINED;", broadcasts());
        session = false;
        // Without a session, pause broadcasts nothing and resume throws SessionClosedException.
        gp.pause();
        assertEquals("", broadcasts());
        try {
            gp.resume();
            fail();
        } catch (SgpGroupPlay.SessionClosedException e) {
            assertEquals("Group Play's session was closed..", e.getMessage());
        }
        session = true;
        // stop broadcasts LEFT, starts the close notification, unbinds, and drops initialization;
        // later calls need initialize() again.
        gp.stop();
        assertEquals("GROUPPLAY GAMER LEFT;", broadcasts());
        Intent closing = shadowOf(app).getNextStartedActivity();
        assertEquals("com.samsung.groupcast.action.APP_CLOSE_NOTIFICATION_TO_GP", closing.getAction());
        assertEquals(app.getPackageName(), closing.getStringExtra("GAME NAME"));
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertFalse(gp.isReady());
        try {
            gp.hasSession();
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Sgp is not initialized. call initialize() method.", e.getMessage());
        }
    }

    @Test
    public void runGroupPlayStartsGroupPlay() {
        Sgp.initialize(app);
        assertTrue(new SgpGroupPlay().runGroupPlay());
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals("com.samsung.groupcast.action.SEND_GPSDK", i.getAction());
        assertTrue(i.getBooleanExtra("APPLICATION_INTERFACE_IS_START_FROM_GPSDK", false));
        assertEquals(0, i.getIntExtra("APPLICATION_INTERFACE_TYPE", -1));
        assertEquals(app.getPackageName(), i.getStringExtra("APPLICATION_INTERFACE_NEXT_ACTION"));
        assertEquals(11000, i.getIntExtra("SGP_VERSION_CODE", 0));
        assertEquals("1.1.000", i.getStringExtra("SGP_VERSION_NAME"));
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // runGroupPlay starts exactly one activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
