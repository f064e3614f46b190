package com.calletro.ocvpnaio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Paint;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calletro.ocvpnaio.stub.StubServer;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The pay screen, its pay types and the hand-over to the pay app; coupons and announcements. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {

    static final String PAY_PKG = "com.calletro.ocvpnaio.allpay.archie";
    /**
     * HOUR is one hour in milliseconds; the L keeps later multiples such as 25 * HOUR in long.
     */
    static final long HOUR = 3600 * 1000L;

    StubServer server;
    Context app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        server = TestEnv.start();
        AioApplication.init(RuntimeEnvironment.getApplication());
        // The root points straight at the stub, so pay requests skip the portal chain.
        AioData.ROOT_SERVER = server.base;
        // These statics outlive a test in the same JVM, so each test starts from null.
        PayActivity.payItems = null;
        AioApplication.payActivity = null;
        AioApplication.coupon = null;
        AioApplication.userName = "buyer";
        server.addUser("buyer", "cHdk", 0);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void payItemsShowInTheDeviceCurrencyAndTheCouponPrice() throws Exception {
        // The default locale drives both the currency and the decimal mark, as in "€4,5".
        Locale.setDefault(Locale.GERMANY);
        ActivityController<PayActivity> c = Robolectric.buildActivity(PayActivity.class).setup();
        PayActivity a = c.get();
        // Item 3's sku is the last one filled, so all four rows are loaded once it is set.
        TestEnv.await(() -> a.payItemWraps.get(3).sku != null);
        assertEquals("VIP, 6 months", a.payItemWraps.get(2).radioButton.getText().toString());
        assertEquals("Euro €4,5", a.payItemWraps.get(0).priceButton.getText().toString());
        // With no coupon, the original-price view stays empty.
        assertEquals("", a.payItemWraps.get(0).priceOrgView.getText().toString());

        // JPY is not listed: USD; the coupon's pricePercentage lowers the price, the original struck through
        Locale.setDefault(Locale.JAPAN);
        AioApplication.coupon = new Gson().fromJson(server.coupon, SingleCoupon.class);
        // pause/resume redraws the prices with the new locale and coupon.
        c.pause().resume();
        TextView org = a.payItemWraps.get(0).priceOrgView;
        assertEquals("$5.0", org.getText().toString());
        assertTrue((org.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        // The coupon's 0.8 applied to $5.0 gives $4.0.
        assertEquals("米ドル $4.0", a.payItemWraps.get(0).priceButton.getText().toString());
    }

    @Test
    public void payTypesFollowTheStoredConfigOrTheMetaData() throws Exception {
        JsonObject cfg = server.remoteConfig.getAsJsonObject("paymentCfg");
        AioApplication.i.persistString("paymentCfg", cfg.toString());
        PayActivity a = open();
        assertEquals(names(R.string.pay_google, R.string.pay_paypal), types(a, R.id.payTypeWrap));
        assertEquals(names(R.string.mobile_billing), types(a, R.id.pointsPayTypeWrap));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pointsPayContent).getVisibility());

        // a new install, younger than validSecondsSinceInstall: none
        cfg.addProperty("validSecondsSinceInstall", 3600);
        AioApplication.i.persistString("paymentCfg", cfg.toString());
        // The first run counts as just done, so the install is under the 3600 s above and no pay
        // type is offered.
        AioApplication.i.firstRunDone();
        a = open();
        assertEquals(0, types(a, R.id.payTypeWrap).size());
        // With no points pay type, the whole points section is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.pointsPayContent).getVisibility());

        // nothing stored: the paymentFlags meta-data, and all on when it does not parse
        AioApplication.i.persistString("paymentCfg", null);
        // An entry may have a space after the comma, as in " PP-off".
        metaData("AP-off, PP-off,FM-off,CD-on");
        assertEquals(names(R.string.pay_google, R.string.pay_cardpay, R.string.pay_tenpay, R.string.pay_bankpay,
                R.string.pay_wapswallet), types(open(), R.id.payTypeWrap));
        // "PP" has no -on or -off, so the flags do not parse: all 7 money types and the 1 points
        // type show.
        metaData("AP-off,PP");
        a = open();
        assertEquals(7, types(a, R.id.payTypeWrap).size());
        assertEquals(1, types(a, R.id.pointsPayTypeWrap).size());
    }

    @Test
    public void aBuyHandsTheServersPayloadToThePayApp() throws Exception {
        installPayApp();
        AioApplication.coupon = new Gson().fromJson(server.coupon, SingleCoupon.class);
        PayActivity a = open();
        AlertDialog confirm = confirm(a, "FRIEND7");
        // The pay intent only starts after /payload answers, so this waits for it.
        TestEnv.await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent pay = shadowOf(a).getNextStartedActivity();
        assertEquals("com.calletro.ocvpnaio.pay.googlewallet", pay.getAction());
        assertEquals(PAY_PKG, pay.getPackage());
        // The intent's payload is the key the stub stored the request under.
        StubServer.Payload p = server.payloads.get(PayIntentUtils.getPayload(pay));
        assertEquals("vip_all_12_month", p.sku);
        assertEquals("FRIEND7", p.referrer);
        assertEquals(0.8f, p.pricePercentage, 0.001f);
        // A handed-over buy closes the confirmation.
        assertFalse(confirm.isShowing());

        // Fortumo: straight to its action with the device id, no confirmation and no /payload
        int asked = server.requests.size();
        ((LinearLayout) a.findViewById(R.id.pointsPayTypeWrap)).getChildAt(0).performClick();
        pay = shadowOf(a).getNextStartedActivity();
        assertEquals("com.calletro.ocvpnaio.pay.fortumo", pay.getAction());
        assertEquals(AioApplication.i.getAndroidId(), PayIntentUtils.getPayload(pay));
        // No new dialog was opened.
        assertSame(confirm, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(asked, server.requests.size());
    }

    @Test
    public void withoutThePayAppTheInstallDialogShows() throws Exception {
        PayActivity a = open();
        AlertDialog confirm = confirm(a, "");
        // The install dialog appears only after the /payload round trip.
        TestEnv.await(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
        AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.payment_install_msg), shadowOf(install).getMessage().toString());
        assertTrue(server.requests.stream().anyMatch(r -> r.contains("/payload?")));
        // installing from the app's own copy first asks for the right to install packages
        install.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's work is posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void theCouponShowsOncePerDurationThenItsNotification() throws Exception {
        AioApplication.i.firstRunDone();
        // The dialog is switched on explicitly in the remote config.
        server.remoteConfig.addProperty("noCouponDialog", false);
        AioActivity a = Robolectric.buildActivity(AioActivity.class).setup().get();
        TestEnv.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("20% off every VIP plan", shadowOf(d).getMessage().toString());
        assertEquals("SAVE20", AioApplication.coupon.couponCode);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is not posted with the dialog; it follows within 5 s of looper time.
        assertEquals(0, shadowOf(nm).size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, shadowOf(nm).size());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AccountActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // again within durationHours: the coupon is stored anew, no dialog; 25 hours later it shows again
        SingleCoupon first = AioApplication.coupon;
        // A new check fetches the coupon again, which replaces the object even when no dialog
        // shows.
        AioAuthService.checkCoupon(a);
        TestEnv.await(() -> AioApplication.coupon != first);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(d, ShadowAlertDialog.getLatestAlertDialog());
        rewind("last_coupon_show", 25 * HOUR);
        AioAuthService.checkCoupon(a);
        TestEnv.await(() -> ShadowAlertDialog.getLatestAlertDialog() != d);
    }

    @Test
    public void theAnnouncementShowsWhenItsRulesAllow() throws Exception {
        AioApplication aio = AioApplication.i;
        Announcement an = new Gson().fromJson(server.announcement, Announcement.class);
        an.firstRunShow = false;
        // With firstRunShow off and the first run not yet done, nothing shows.
        assertFalse(aio.shouldShowAnnouncement(an));
        aio.firstRunDone();
        server.remoteConfig.addProperty("noAnnoucementDialog", false);
        Robolectric.buildActivity(AioActivity.class).setup();
        TestEnv.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(an.content, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // the same id again only after durationHours
        assertFalse(aio.shouldShowAnnouncement(an));
        rewind("last_announce_time", 25 * HOUR);
        assertTrue(aio.shouldShowAnnouncement(an));
        // a new id, within the install-day and expiry-day ranges (3 days installed, 10 days left)
        an.id = "anno-2";
        // The install moves back 73 h; 73 / 24 gives 3 whole days, so min 4 and max 2 fail while
        // max 3 passes.
        rewind("first_1", 3 * 24 * HOUR + HOUR);
        // The extra hour keeps the whole-day count at 10 while the test runs, so max 9 fails and
        // max 10 passes.
        AioApplication.expireMs = System.currentTimeMillis() + 10 * 24 * HOUR + HOUR;
        an.minInstallDays = 4;
        assertFalse(aio.shouldShowAnnouncement(an));
        an.minInstallDays = 0;
        an.maxInstallDays = 2;
        assertFalse(aio.shouldShowAnnouncement(an));
        an.maxInstallDays = 3;
        an.maxExpireDays = 9;
        assertFalse(aio.shouldShowAnnouncement(an));
        an.maxExpireDays = 10;
        an.minExpireDays = 1;
        AioApplication.expireMs = System.currentTimeMillis() - 10 * 24 * HOUR; // expired counts as 0 days
        assertFalse(aio.shouldShowAnnouncement(an));
        an.minExpireDays = 0;
        assertTrue(aio.shouldShowAnnouncement(an));
    }

    /** Moves a stored time of the app back, as if that much time had passed. */
    void rewind(String key, long ms) {
        SharedPreferences p = app.getSharedPreferences("app", Context.MODE_PRIVATE);
        // A missing key reads as 0 and becomes -ms. commit writes synchronously, so the next read
        // sees the change.
        p.edit().putLong(key, p.getLong(key, 0) - ms).commit();
    }

    PayActivity open() throws Exception {
        PayActivity a = Robolectric.buildActivity(PayActivity.class).setup().get();
        // Same readiness check as in the first test: the fourth row's sku is set.
        TestEnv.await(() -> a.payItemWraps.get(3).sku != null);
        return a;
    }

    /** Taps the first money pay type, types the code and confirms. */
    AlertDialog confirm(PayActivity a, String code) {
        ((LinearLayout) a.findViewById(R.id.payTypeWrap)).getChildAt(0).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.couponCodeBuy)).setText(code);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return d;
    }

    List<String> types(PayActivity a, int wrap) {
        List<String> r = new ArrayList<>();
        LinearLayout l = a.findViewById(wrap);
        for (int i = 0; i < l.getChildCount(); i++) {
            r.add(((TextView) l.getChildAt(i).findViewById(R.id.payTypeText)).getText().toString());
        }
        return r;
    }

    List<String> names(Integer... ids) {
        List<String> r = new ArrayList<>();
        for (int id : ids) {
            r.add(app.getString(id));
        }
        return r;
    }

    void metaData(String flags) {
        // The package's meta-data is mutable and read when the pay screen opens.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("paymentFlags", flags);
    }

    /** The pay app, as new as paybin.info lists it, with an activity for each pay action used here. */
    void installPayApp() {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = PAY_PKG;
        info.versionCode = 12;
        pm.installPackage(info);
        ComponentName c = new ComponentName(PAY_PKG, PAY_PKG + ".PayActivity");
        pm.addActivityIfNotPresent(c);
        IntentFilter f = new IntentFilter();
        f.addAction("com.calletro.ocvpnaio.pay.googlewallet");
        f.addAction("com.calletro.ocvpnaio.pay.fortumo");
        // startActivity adds CATEGORY_DEFAULT to implicit intents, so the filter needs it to
        // match.
        f.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(c, f);
    }
}
