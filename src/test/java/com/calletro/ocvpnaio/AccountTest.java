package com.calletro.ocvpnaio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.calletro.ocvpnaio.stub.StubServer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Date;
import java.util.List;

/** The account screen against the stand-in server (as the found portal). */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * 86,400,000 ms; being long keeps products such as 60 * DAY (5,184,000,000) from overflowing
     * int.
     */
    static final long DAY = 24 * 3600 * 1000L;
    StubServer server;
    ActivityController<AccountActivity> controller;
    AccountActivity act;

    @After
    public void stop() {
        server.stop();
    }

    /** The account screen over a main screen (whose files dir PersistUtils uses); with a user, logged in first. */
    void open(String user, String pwd, Intent intent) throws Exception {
        AioApplication.init(RuntimeEnvironment.getApplication());
        // Set before any activity is built, so the screen's setup already sees the stub server's
        // address.
        AioData.ROOT_SERVER = server.base;
        AioData.portalDetermined = true;
        AioApplication.aioActivity = Robolectric.buildActivity(AioActivity.class).get();
        if (user != null) {
            // Logged in before the account screen exists, so it opens with the account shown.
            AioApplication.i.successLogin(user, AioAuthService.encode(pwd));
        }
        controller = Robolectric.buildActivity(AccountActivity.class, intent).setup();
        act = controller.get();
    }

    @Before
    public void start() throws Exception {
        // A new server per test; stop() ends it after each.
        server = TestEnv.start();
    }

    StubServer.User user(String name, String pwd, long expire) {
        return server.addUser(name, AioAuthService.encode(pwd), expire);
    }

    long sent(String path) {
        // A request reads like "GET /user/register?x=1 HTTP/1.1": splitting on space or '?' puts
        // the path at index 1.
        return server.requests.stream().filter(r -> r.split("[ ?]")[1].equals(path)).count();
    }

    void click(int id) {
        act.findViewById(id).performClick();
        // Runs work the click posted to the main thread, such as a dialog being shown.
        shadowOf(Looper.getMainLooper()).idle();
    }

    AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        // Idles first so a dialog posted by the last action is the latest one.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Fills the dialog's fields (name, password, confirmation; null skips one) and presses OK, without idling. */
    void submit(AlertDialog d, String... values) {
        // Values go to the fields in this order; missing trailing values, like nulls, leave a
        // field as it is.
        int[] ids = {R.id.accountNameValue, R.id.passwordValue, R.id.passwordConfirmValue};
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) {
                ((EditText) d.findViewById(ids[i])).setText(values[i]);
            }
        }
        // No idle here: callers wait with awaitToast, which polls.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    void awaitToast(int id) throws Exception {
        TestEnv.await(() -> act.getString(id).equals(ShadowToast.getTextOfLatestToast()));
    }

    String text(int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return act.findViewById(id).getVisibility() == View.VISIBLE;
    }

    String badge() {
        // The badge is the first child of the budget container.
        return ((BudgetTextView) ((ViewGroup) act.findViewById(R.id.accountBudget)).getChildAt(0)).getText().toString();
    }

    @Test
    public void registerChecksTheFormThenLogsInAndShowsTheAccountAndItsBonusCode() throws Exception {
        user("taken@x.org", "pw", 0);
        open(null, null, null);
        click(R.id.registerButton);
        AlertDialog d = dialog();
        String[][] forms = {{"not-a-mail", "pw", "pw"}, {"new@x.org", "", ""}, {"new@x.org", "pw1", "pw2"}};
        // Each bad form has its own error toast, and none reaches the server, as the next
        // assertion checks.
        int[] errors = {R.string.invalid_email_addr, R.string.empty_password, R.string.password_enter_not_match};
        for (int i = 0; i < forms.length; i++) {
            submit(d, forms[i]);
            awaitToast(errors[i]);
        }
        assertEquals(0, sent("/user/register"));
        // A well-formed form does reach the server, which refuses the taken name.
        submit(d, "taken@x.org", "pw", "pw");
        awaitToast(R.string.user_exist);

        click(R.id.registerButton);
        submit(dialog(), "new@x.org", "pw", "pw");
        awaitToast(R.string.success_register);
        StubServer.User u = server.users.get("new@x.org");
        // The server keeps the encoded password, not the typed one.
        assertEquals(AioAuthService.encode("pw"), u.pwd);
        TestEnv.await(() -> shown(R.id.expireValue));
        assertTrue(shown(R.id.accountNameWrap) && !shown(R.id.registerButton));
        assertEquals("new@x.org", text(R.id.accountName));
        assertEquals(act.sdf.format(new Date(u.expire)), text(R.id.expireValue));
        // A new account has expiry 0 here, so its badge reads free.
        assertEquals(act.getString(R.string.free), badge());

        // the new bonus code: its dialog, shown on the screen, copied, explained
        assertEquals(act.getString(R.string.bonus_code_received, u.bonusCode),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(u.bonusCode, text(R.id.bonusCodeValue));
        click(R.id.copyBonusCodeBtn);
        ClipboardManager cm = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(u.bonusCode, cm.getPrimaryClip().getItemAt(0).getText().toString());
        click(R.id.bonusCodeInfoBtn);
        assertEquals(act.getString(R.string.bonus_code_info), shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void loginNeedsTheRightPasswordLogoutHidesTheAccountAndBuyingNeedsALogin() throws Exception {
        // Sixty days left, so after login the badge reads VIP.
        user("old@x.org", "right", System.currentTimeMillis() + 60 * DAY);
        open(null, null, null);
        click(R.id.buyButton);
        awaitToast(R.string.buy_login_info);
        // Without a login, buy only shows the hint and starts nothing.
        assertNull(shadowOf(act).getNextStartedActivity());

        click(R.id.loginButton);
        submit(dialog(), "old@x.org", "wrong");
        awaitToast(R.string.wrong_password);
        assertFalse(AioApplication.login);
        click(R.id.loginButton);
        submit(dialog(), "nobody@x.org", "right");
        awaitToast(R.string.user_not_exist);
        click(R.id.loginButton);
        submit(dialog(), "old@x.org", "right");
        awaitToast(R.string.success_login);
        TestEnv.await(() -> shown(R.id.expireValue));
        assertEquals("old@x.org", text(R.id.accountName));
        assertEquals(act.getString(R.string.vip), badge());

        click(R.id.buyButton);
        assertEquals(PayActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        click(R.id.getPtsButton);
        Intent offers = shadowOf(act).getNextStartedService();
        assertEquals(TapjoyService.class.getName(), offers.getComponent().getClassName());
        // The offer service is keyed by the device's Android id.
        assertEquals(AioApplication.i.getAndroidId(), offers.getStringExtra("userId"));

        click(R.id.logoutButton);
        assertFalse(shown(R.id.accountNameWrap) || shown(R.id.expireWrap) || shown(R.id.logoutButton));
        assertTrue(shown(R.id.loginButton) && shown(R.id.registerButton));
    }

    @Test
    public void passwordChangeIsKeptAfterTheAnswerAndResetMailsAreSpaced() throws Exception {
        StubServer.User u = user("me@x.org", "old", System.currentTimeMillis() + DAY);
        open("me@x.org", "old", new Intent().putExtra(AccountActivity.AUTO_SHOW_LOGIN, true));

        // the login dialog shown at start links to the reset dialog, which has the account's name
        AlertDialog login = dialog();
        login.findViewById(R.id.pwdResetLink).performClick();
        // Submitted empty: the reset dialog comes filled with the account's name.
        submit(dialog());
        awaitToast(R.string.pwd_reset_sent);
        login.findViewById(R.id.pwdResetLink).performClick();
        // A second reset right after the first is refused on the device; only one request and one
        // mail go out.
        submit(dialog());
        awaitToast(R.string.try_pwd_reset);
        assertEquals(1, sent("/sendpwdreset"));
        assertEquals("[me@x.org]", server.mails.toString());
        login.dismiss();

        click(R.id.changePwdBtn);
        submit(dialog(), null, "new1", "new2");
        awaitToast(R.string.password_enter_not_match);
        assertEquals(0, sent("/user/changepwd"));
        u.pwd = AioAuthService.encode("elsewhere"); // changed on another device: the server refuses
        click(R.id.changePwdBtn);
        submit(dialog(), null, "new", "new");
        awaitToast(R.string.wrong_password);
        // A refused change leaves the stored password as it was.
        assertEquals(AioAuthService.encode("old"), AioApplication.userPwd);
        u.pwd = AioAuthService.encode("old");
        click(R.id.changePwdBtn);
        submit(dialog(), null, "new", "new");
        // Until the server's answer is handled, the old password is still stored.
        assertEquals(AioAuthService.encode("old"), AioApplication.userPwd);
        awaitToast(R.string.account_update_success);
        assertEquals(AioAuthService.encode("new"), AioApplication.userPwd);
        assertEquals(AioAuthService.encode("new"), u.pwd);
    }

    @Test
    public void resumeRefreshesPointsAfterThePermissionCheckAndPointsBuyVipDays() throws Exception {
        StubServer.User u = user("me@x.org", "pw", System.currentTimeMillis());
        open("me@x.org", "pw", null);
        // the platform's permission infos, as a device has them; the phone permission is dangerous
        ShadowPackageManager pm = shadowOf(act.getPackageManager());
        String phone = "android.permission.READ_PHONE_STATE";
        for (String p : act.getPackageManager().getPackageInfo(act.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions) {
            PermissionInfo info = new PermissionInfo();
            info.name = p;
            // Only the phone permission is dangerous, so only it goes through the permission
            // dialog.
            info.protectionLevel = p.equals(phone) ? PermissionInfo.PROTECTION_DANGEROUS : 0;
            pm.addPermissionInfo(info);
        }
        server.points.put(AioApplication.i.getAndroidId(), 450);
        controller.pause().resume(); // never asked yet, so no rationale flag: the dialog asks
        TestEnv.await(() -> act.getFragmentManager().getFragments().size() > 0);
        pm.setShouldShowRequestPermissionRationale(phone, true);
        act = controller.recreate().get(); // a rotation restores the dialog
        TestEnv.await(() -> act.getFragmentManager().getFragments().size() > 0);
        // While the permission dialog is up, points are not fetched.
        assertEquals(0, sent("/points"));
        pm.setShouldShowRequestPermissionRationale(phone, false);
        controller.pause().resume();
        // Once the dialog is gone, a resume fetches the points and the expiry once.
        TestEnv.await(() -> text(R.id.ptsNumText).equals("450") && sent("/user/expire") == 1);

        AioData.exchangeConfigs = new Gson().fromJson(new Gson().toJson(server.exchangeConfigs),
                new TypeToken<List<TapjoyExchangeConfig>>() {}.getType());
        while (View.generateViewId() % 3 != 1) { } // the plans' ids then start at 2 modulo 3
        click(R.id.exchangePtsBtn);
        AlertDialog d = dialog();
        RadioGroup plans = d.findViewById(R.id.exchangePlanGroup);
        assertEquals(3, plans.getChildCount());
        assertTrue(plans.getChildAt(0).isEnabled() && plans.getChildAt(1).isEnabled());
        // The third plan is disabled with 450 points.
        assertFalse(plans.getChildAt(2).isEnabled());
        plans.check(plans.getChildAt(1).getId());
        submit(d);
        // 450 - 150: the second plan took 300 points and adds at least 29 days.
        TestEnv.await(() -> text(R.id.ptsNumText).equals("150"));
        assertTrue(u.expire > System.currentTimeMillis() + 29 * DAY);
        TestEnv.await(() -> text(R.id.expireValue).equals(act.sdf.format(new Date(u.expire))));
        TestEnv.await(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .equals(act.getString(R.string.bonus_code_received, u.bonusCode)));
    }

    @Test
    public void pendingPaypalPaymentsAreRecheckedAndAConfirmedOneRemoved() throws Exception {
        user("me@x.org", "pw", 0);
        for (String id : new String[] {"A", "B"}) {
            StubServer.Payload p = new StubServer.Payload();
            p.user = "me@x.org";
            p.sku = "vip_all_1_month";
            server.payloads.put("PL-" + id, p);
            // Both payments are saved on the device, but only PAY-A is known to the server as
            // paid.
            PaypalSupport.savePayment("PAY-" + id, "me@x.org", "PL-" + id, "USD");
        }
        server.paypalPaid.add("PAY-A");
        open("me@x.org", "pw", null);
        File dir = new File(act.getFilesDir(), "ocvpnaio/paypal");
        // Both are rechecked; only the confirmed one's file is removed.
        TestEnv.await(() -> sent("/paypal") == 2 && !new File(dir, "PAY-A").exists());
        assertTrue(new File(dir, "PAY-B").exists());
    }
}
