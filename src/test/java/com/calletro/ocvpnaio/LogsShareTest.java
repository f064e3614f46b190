package com.calletro.ocvpnaio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.calletro.ocvpnaio.stub.StubServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Issue 9: client logs, the speak channel, the update check, feedback and share. */
@RunWith(RobolectricTestRunner.class)
public class LogsShareTest {

    static final String PAY = "com.calletro.ocvpnaio.allpay.archie";

    StubServer server;
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshProcess() throws Exception {
        // sessionId is static; clearing it makes this test behave as a new process, which sends
        // the start record again.
        java.lang.reflect.Field session = AioApplication.class.getDeclaredField("sessionId");
        session.setAccessible(true);
        session.set(null, null);
        // Static groups outlive a test, so they are cleared before each one.
        SpeakLogCenter.groups.clear();
        server = TestEnv.start();
        AioApplication.init(app);
        AioApplication.i.firstRunDone();
    }

    @After
    public void stop() {
        server.stop();
    }

    AioActivity startAndSettle() throws Exception {
        AioActivity activity = Robolectric.buildActivity(AioActivity.class).setup().get();
        settle();
        return activity;
    }

    /** Waits until the chain has read the planB config and no request of the app is open. */
    void settle() throws Exception {
        // A non-empty shareText means the planB config has been read; waiting for zero running
        // calls lets every log request land first.
        TestEnv.await(() -> !AioApplication.i.getI18nFromPreferences("shareText").isEmpty()
                && AioHttp.defaultClient.dispatcher().runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    List<String> decoded(String path) {
        List<String> r = new ArrayList<>();
        // Server threads append to requests, so reads hold its lock.
        synchronized (server.requests) {
            for (String s : server.requests) {
                if (s.contains(path + "?")) {
                    r.add(URLDecoder.decode(s.substring(s.indexOf('?') + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return r;
    }

    /** The /logcli records sent for a group, each group's records as one list. */
    List<JsonArray> logGroups(String group) {
        List<JsonArray> r = new ArrayList<>();
        for (String q : decoded("/logcli")) {
            // Each /logcli query carries one logs= parameter whose JSON holds the group's records.
            JsonArray infos = JsonParser.parseString(q.substring("logs=".length())).getAsJsonObject()
                    .getAsJsonArray("logInfos");
            // Record 0 is the device record naming the group; steps() starts at 1 for that reason.
            if (infos.get(0).getAsJsonObject().getAsJsonObject("json").get("group").getAsString().equals(group)) {
                r.add(infos);
            }
        }
        return r;
    }

    static String steps(JsonArray infos) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < infos.size(); i++) {
            JsonObject o = infos.get(i).getAsJsonObject().getAsJsonObject("json");
            // Targets arrive with slashes escaped as \/ and are unescaped to compare with plain
            // URLs.
            sb.append(o.get("step").getAsInt()).append(' ').append(o.get("target").getAsString().replace("\\/", "/"))
                    .append('\n');
        }
        return sb.toString();
    }

    @Test
    public void poolStepsAreSentPerGroupAndTheStartRecordOncePerProcess() throws Exception {
        startAndSettle();
        List<JsonArray> portal = logGroups("findPortal");
        List<JsonArray> planb = logGroups("findPlanb");
        assertEquals(1, portal.size());
        assertEquals("100 " + server.base + "\n999 " + server.base + "\n", steps(portal.get(0)));
        assertEquals(1, planb.size());
        assertEquals("300 " + server.base + "/planb\n350 " + server.base + "/planb\n", steps(planb.get(0)));
        JsonObject device = planb.get(0).get(0).getAsJsonObject().getAsJsonObject("json");
        assertEquals("232 1.7.2", device.get("version").getAsString());

        // A second activity in the same process adds no start record, and that record shares the
        // session of the find records.
        Robolectric.buildActivity(AioActivity.class).setup();
        settle();
        List<JsonArray> start = logGroups("start");
        assertEquals(1, start.size());
        assertEquals(device.get("sessionId"),
                start.get(0).get(0).getAsJsonObject().getAsJsonObject("json").get("sessionId"));
    }

    @Test
    public void aFallbackKeepsEveryStepOfTheGroupUntilThePortalIsFound() throws Exception {
        server.portalUp = false;
        startAndSettle();
        List<JsonArray> portal = logGroups("findPortal");
        assertEquals(1, portal.size());
        // With the portal down, one findPortal group keeps every step up to the portal found under
        // /alt: the failed try (130, empty target), the planB fetch (300/350, with the list it
        // returned), then 100 and 999 on /alt.
        assertEquals("100 " + server.base + "\n130 \n300 " + server.base + "/planb\n350 [\"" + server.base
                + "/alt\"]\n100 " + server.base + "/alt\n999 " + server.base + "/alt\n", steps(portal.get(0)));
    }

    @Test
    public void speakSendsOneDecodableDatagramOnlyWithTheMetaData() throws Exception {
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            socket.setSoTimeout(500);
            DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
            // Without speakH/speakP nothing is sent; the 500 ms timeout proves the silence.
            AioAuthService.regSpeak();
            try {
                socket.receive(packet);
                fail("sent without speakH/speakP");
            } catch (SocketTimeoutException expected) {
                // nothing sent
            }

            ApplicationInfo info = shadowOf(app.getPackageManager())
                    .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
            info.metaData.putString("speakH", "127.0.0.1");
            info.metaData.putString("speakP", "" + socket.getLocalPort());
            // Metadata is read at init, so the app is initialized again after adding it.
            AioApplication.i = null;
            AioApplication.init(app);
            AioApplication.userName = "alice";
            AioAuthService.regSpeak();
            socket.setSoTimeout(5000);
            socket.receive(packet);
            String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            // The datagram is text that TalkDecoder turns back into the JSON command.
            JsonObject speak = JsonParser.parseString(TalkDecoder.decodeBase64(text)).getAsJsonObject();
            assertEquals("regSpeak", speak.get("cmd").getAsString());
            assertEquals(AioApplication.i.getSessionId(), speak.get("sessionId").getAsString());
            assertEquals("alice", JsonParser.parseString(speak.get("content").getAsString()).getAsJsonObject()
                    .get("userName").getAsString());
        }
    }

    @Test
    public void updateIsOfferedOnlyForANewerVersionAndLogged() throws Exception {
        PackageInfo pay = new PackageInfo();
        pay.packageName = PAY;
        pay.versionCode = 10;
        pay.applicationInfo = new ApplicationInfo();
        pay.applicationInfo.packageName = PAY;
        shadowOf(app.getPackageManager()).installPackage(pay);
        AioActivity activity = startAndSettle();
        // One update check for this app and one for the installed pay app.
        assertEquals(2, decoded("/apkupdate").size());

        // this app is at the server's newest (232): only the pay app's update is offered
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Version 12 is available", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Uri.parse("market://details?id=" + PAY), shadowOf(activity).getNextStartedActivity().getData());
        TestEnv.await(() -> decoded("/logapkupdate").size() == 1);
        String log = decoded("/logapkupdate").get(0);
        assertTrue(log, log.contains("packageName=" + PAY) && log.contains("fromVersionCode=10")
                && log.contains("toVersionCode=12") && log.contains("fromPackageName=" + app.getPackageName()));
    }

    @Test
    public void feedbackMailsTheDeviceAndAccountLines() throws Exception {
        // 10 days in ms: 10 * 24 * 3600 * 1000 = 864,000,000.
        long expire = System.currentTimeMillis() + 10 * 24 * 3600 * 1000L;
        server.addUser("alice", AioAuthService.encode("secret"), expire);
        AioApplication.i.successLogin("alice", AioAuthService.encode("secret"));
        AioActivity activity = startAndSettle();
        // The stored login answers with the server's expiry, which the mail text needs.
        TestEnv.await(() -> AioApplication.expireMs != null && AioApplication.expireMs == expire);

        shadowOf(activity).clickMenuItem(R.id.menu_feedback);
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        Uri uri = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(uri.toString(), uri.toString().endsWith("/mail.txt"));
        String text = new String(Files.readAllBytes(new File(app.getFilesDir(), "mail.txt").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(text, text.contains("user: alice\n") && text.contains("model: robolectric\n")
                && text.contains("version: 232 1.7.2\n") && text.contains("expire: 20"));
    }

    @Test
    public void shareSendsTheTextOfTheLocaleAndLogsIt() throws Exception {
        // The bonus code is read from this file into the share text.
        File code = new File(app.getFilesDir(), "ocvpnaio/bonuscode");
        code.getParentFile().mkdirs();
        Files.write(code.toPath(), "B77".getBytes(StandardCharsets.UTF_8));
        AioActivity activity = startAndSettle();

        shadowOf(activity).clickMenuItem(R.id.menu_share);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("I use this VPN, bonus code B77", send.getStringExtra(Intent.EXTRA_TEXT));
        TestEnv.await(() -> decoded("/logshare").size() == 1);
        assertTrue(decoded("/logshare").get(0).contains("shareType=text"));

        // The share text and the logged locale both follow the default locale at the time of the
        // click.
        Locale.setDefault(new Locale("zh", "HK"));
        shadowOf(activity).clickMenuItem(R.id.menu_share);
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("\u6211\u5728\u7528\u9019\u500bVPN\uff0c\u734e\u52f5\u78bc B77", send.getStringExtra(Intent.EXTRA_TEXT));
        TestEnv.await(() -> decoded("/logshare").size() == 2);
        assertTrue(decoded("/logshare").get(1).contains("locale=zh_HK"));
    }
}
