package com.calletro.ocvpnaio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.todddavies.components.progressbar.ProgressWheel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PayActivity extends Activity {

    /**
     * Makes the four radio buttons act as one group, because they sit in separate inflated rows
     * rather than in a RadioGroup. When a button is checked, every other button is unchecked;
     * unchecking fires the listener again with isChecked false, which does nothing.
     */
    class MyRadioButtonListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                for (PayItemWrap payItemWrap : payItemWraps) {
                    if (payItemWrap.radioButton.getId() != buttonView.getId()) payItemWrap.radioButton.setChecked(false);
                }
            }
        }
    }

    public static class PayItemWrap {
        RelativeLayout itemView;
        RadioButton radioButton;
        Button priceButton;
        TextView priceOrgView;
        String sku;
    }
    static final int PAY_GOOGLE = 0;
    static final int PAY_PAYPAL = 1;
    static final int PAY_ALIPAY = 2;
    static final int PAY_TENPAY = 3;
    static final int PAY_BANK = 4;
    static final int PAY_CARD = 5;
    static final int PAY_FORTUMO = 6;
    static final int PAY_WAPS_WALLET = 7;

    static final int REQ_CODE_INSTALL_SETTING = 1001;
    static List<AioPayItem> payItems = null;
    List<PayItemWrap> payItemWraps = new ArrayList<PayItemWrap>();
    Typeface tf;
    String payDownloadSource = null;
    boolean paySourceLocal = false; // if this is false, fetch pay apk from payDownloadSource instead of local app asset

    static final String TAG = "PayActivity";

    /**
     * These flags are static, so values set by one activity instance remain for the next unless
     * the config is read again.
     */
    static boolean walletOn = true;
    static boolean paypalOn = true;
    static boolean alipayOn = true;
    static boolean tenpayOn = true;
    static boolean bankOn = true;
    static boolean cardOn = true;
    static boolean fortumoOn = true;
    static boolean wapsWalletOn = true;
    WapsStartPayListener payListener;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        // Without an application instance, the screen only shows the install prompt: both payment
        // sections are hidden and none of the listeners or items are set up.
        if (AioApplication.i == null) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_pay);
            hideMoneyPay();
            hidePointsPay();
            TextView ensurePayApkInstallTitle = (TextView) findViewById(R.id.ensurePayApkInstallTitle);
            ensurePayApkInstallTitle.setVisibility(View.VISIBLE);
            return;
        }
        AioApplication.init(getApplication());
        tf = getTf();
        // The activity registers itself on the application before the layout is built, so later
        // code can reach the live instance.
        AioApplication.payActivity = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);

        payListener = new WapsStartPayListener();

        // Item rows must exist before checkItems runs in onResume, because filling them indexes
        // into payItemWraps.
        initPayItems();
        initPayTypes();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, so prices are recomputed with the current coupon each time
        // the screen returns to the foreground.
        checkItems();
    }

    private void initPayTypes() {
        hidePointsPay();

        String paymentCfgStr;
        // The remote config is stored under a separate key for the Chinese locale. If no remote
        // config is stored, the flags come from manifest metadata instead.
        if (AioApplication.i.checkLocaleCn()) {
            paymentCfgStr = AioApplication.i.getPreString("paymentCfgCn", null);
        } else {
            paymentCfgStr = AioApplication.i.getPreString("paymentCfg", null);
        }
        if (paymentCfgStr != null) {
            checkRemotePaymentFlags(paymentCfgStr);
        } else {
            setPayFlagByConfig(AioData.getMetaData(this, "paymentFlags"));
        }

        addPaymentByFlags();
    }

    private void addPaymentByFlags() {
        LinearLayout payTypeWrap = (LinearLayout) findViewById(R.id.payTypeWrap);
        if (walletOn) payTypeWrap.addView(genView(payTypeWrap, PAY_GOOGLE, R.drawable.pay_wallet, R.string.pay_google));
        if (alipayOn) payTypeWrap.addView(genView(payTypeWrap, PAY_ALIPAY, R.drawable.pay_logo_alipay, R.string.pay_alipay));
        if (paypalOn) payTypeWrap.addView(genView(payTypeWrap, PAY_PAYPAL, R.drawable.pay_paypal, R.string.pay_paypal));
        if (cardOn) payTypeWrap.addView(genView(payTypeWrap, PAY_CARD, R.drawable.pay_logo_cardpay, R.string.pay_cardpay));
        if (tenpayOn) payTypeWrap.addView(genView(payTypeWrap, PAY_TENPAY, R.drawable.pay_logo_tenpay, R.string.pay_tenpay));
        if (bankOn) payTypeWrap.addView(genView(payTypeWrap, PAY_BANK, R.drawable.pay_logo_bankpay, R.string.pay_bankpay));
        if (wapsWalletOn) payTypeWrap.addView(genView(payTypeWrap, PAY_WAPS_WALLET, R.drawable.pay_wapswallet, R.string.pay_wapswallet));

        if (fortumoOn) {
            LinearLayout pointsPayTypeWrap = (LinearLayout) findViewById(R.id.pointsPayTypeWrap);
            pointsPayTypeWrap.addView(genView(pointsPayTypeWrap, PAY_FORTUMO, R.drawable.pay_fortumo, R.string.mobile_billing));
            TextView pointsPayTitle = (TextView) findViewById(R.id.pointsPayTitle);
            pointsPayTitle.setVisibility(View.VISIBLE);
            LinearLayout pointsPayContent = (LinearLayout) findViewById(R.id.pointsPayContent);
            pointsPayContent.setVisibility(View.VISIBLE);
        }
    }

    public boolean isIntentAvailable(Intent intent) {
        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return list != null && list.isEmpty() == false;
    }

    private Intent prepareIntent(int payType, String payload, AioPayItem paymentItem, String couponCode) {
        Intent intent = new Intent();
        // Every payment intent is sent only to the separate pay package; isIntentAvailable then
        // shows whether that package is installed and can handle the action.
        intent.setPackage("com.calletro.ocvpnaio.allpay.archie");
        PayIntentUtils.setPayload(intent, payload);
        PayIntentUtils.setPaymentItemGson(intent, paymentItem);
        PayIntentUtils.setPayType(intent, payType);
        PayIntentUtils.setBonusCode(intent, couponCode);

        PayIntentUtils.setPayloadUrl(intent, AioData.ROOT_SERVER + "/payload");
        PayIntentUtils.setUserName(intent, AioApplication.userName);
        PayIntentUtils.setPackageName(intent, getResources().getResourcePackageName(R.string.app_name));
        PayIntentUtils.setRootUrl(intent, AioData.ROOT_SERVER);
        PayIntentUtils.setAppVCode(intent,  "232-1.7.2");
        return intent;
    }

    static final String PAY_FLAG_ALIPAY = "AP";
    static final String PAY_FLAG_PAYPAL = "PP";
    static final String PAY_FLAG_GOOGLE = "GW";
    static final String PAY_FLAG_WAPS_WALLET = "WW";
    static final String PAY_FLAG_TENPAY = "TP";
    static final String PAY_FLAG_BANK = "BK";
    static final String PAY_FLAG_CARD = "CD";
    static final String PAY_FLAG_FORTUMO = "FM";
    private void setPayFlagByConfig(String paymentFlags) {
        try {
            Map<String, String> flagMap = new HashMap<String, String>();
            // The expected format is comma-separated "KEY-value" pairs, for example "AP-off,
            // PP-on". An entry without "-" throws, and the catch below then turns every method on.
            String[] flags = paymentFlags.split(",");
            for (String flag : flags) {
                flagMap.put(flag.trim().split("-")[0].trim(), flag.trim().split("-")[1].trim());
            }
            walletOn = isFlagOn(PAY_FLAG_GOOGLE, flagMap);
            paypalOn = isFlagOn(PAY_FLAG_PAYPAL, flagMap);
            alipayOn = isFlagOn(PAY_FLAG_ALIPAY, flagMap);
            tenpayOn = isFlagOn(PAY_FLAG_TENPAY, flagMap);
            bankOn = isFlagOn(PAY_FLAG_BANK, flagMap);
            cardOn = isFlagOn(PAY_FLAG_CARD, flagMap);
            fortumoOn = isFlagOn(PAY_FLAG_FORTUMO, flagMap);
            wapsWalletOn = isFlagOn(PAY_FLAG_WAPS_WALLET, flagMap);
        } catch (Exception e) {
            // Any parse failure, including null metadata, falls back to showing every payment
            // type.
            walletOn = paypalOn = alipayOn = tenpayOn = bankOn = cardOn = fortumoOn = true;
            wapsWalletOn = true;
            e.printStackTrace();
            Log.e(TAG ,"setPayFlagByConfig err");
        }
    }

    private boolean isFlagOn(String flagType, Map<String, String> flagMap) {
        // A key missing from the config means the type is on. Only the exact value "off" (in any
        // case) disables it.
        if (!flagMap.containsKey(flagType)) return true;
        return !"off".equalsIgnoreCase(flagMap.get(flagType));
    }


    class WapsStartPayListener implements View.OnClickListener {
        View v;
        AioPayItem payItem;

        public void continuePaymentFlow() {
            // The pay type was stored as the view tag in genView, and it is read back here from
            // the clicked view.
            int payType = Integer.parseInt(v.getTag().toString());
            if (payType == PAY_FORTUMO) {
                Intent fortumoIntent = new Intent();
                checkAndStartFortumoPay(fortumoIntent);
                return;
            }
            // If the items have not arrived yet, this click only starts a fetch, and the user has
            // to tap again once it finishes.
            if (payItems == null) {
                refreshPayItems();
            } else {
                payItem = getCheckedItem();
                AlertDialog.Builder builder = new AlertDialog.Builder(PayActivity.this);
                builder.setTitle(R.string.buy_confirm);
                LayoutInflater layoutInflater = getLayoutInflater();
                View viewGroup = layoutInflater.inflate(R.layout.dialog_buy_confirm, null);
                TextView buyItemTitle = (TextView) viewGroup.findViewById(R.id.buyItemTitle);
                buyItemTitle.setTypeface(AioApplication.i.getTf());
                buyItemTitle.setText(payItem.desc);

                final EditText couponCode = (EditText) viewGroup.findViewById(R.id.couponCodeBuy);
                couponCode.setTypeface(AioApplication.i.getTf());
                final ProgressWheel progressWheelBuy = (ProgressWheel) viewGroup.findViewById(R.id.progressWheelBuy);
                progressWheelBuy.setVisibility(View.GONE);
                builder.setView(viewGroup);
                builder.setCancelable(true);
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setPositiveButton(R.string.buy_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.show();
                // The positive button's click handler is replaced after show() so that pressing it
                // does not dismiss the dialog; the dialog stays open with a spinner until
                // continuePay dismisses it on success.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // This hides the field captured when the dialog was built. The local
                        // declared on the next line looks up the same view through the dialog, and
                        // its text becomes the coupon code.
                        couponCode.setVisibility(View.GONE);
                        EditText couponCode = (EditText) dialog.findViewById(R.id.couponCodeBuy);
                        ProgressWheel progressWheelBuy = (ProgressWheel) dialog.findViewById(R.id.progressWheelBuy);
                        progressWheelBuy.setVisibility(View.VISIBLE);
                        progressWheelBuy.spin();
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.GONE);
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
                        continuePay(dialog, couponCode.getText().toString(), payItem, payType);
                    }
                });
            }


        }

        @Override
        public void onClick(View v) {
            this.v = v;
            // If the installed pay package is older than the version listed in the asset, the
            // update dialog takes over. Its cancel button resumes the same flow through
            // payListener, which is why v is saved first.
            if (checkPayApkVersion()) return;

            continuePaymentFlow();

        }
    }

    private boolean checkPayApkVersion() {
        try {
            InputStream file = getAssets().open("paybin.info", AssetManager.ACCESS_BUFFER);
            if (file == null) return false;
            List<String> lines = org.apache.commons.io.IOUtils.readLines(file);
            int newestPayApkVersion = 0;
            for (String line : lines) {
                // Lines starting with "#" are skipped. Other lines are split on ":", with the
                // package name in field 1 and the version code in field 2. Any exception, such as
                // a missing package or a short line, ends in returning false, so the payment goes
                // on.
                if (line.trim().startsWith("#")) continue;
                String[] split = line.split(":");
                if (split[1].trim().equalsIgnoreCase("com.calletro.ocvpnaio.allpay.archie")) {
                    newestPayApkVersion = Integer.parseInt(split[2]);
                    break;
                }
            }

            PackageInfo packageInfo = getApplicationContext().getPackageManager().getPackageInfo("com.calletro.ocvpnaio.allpay.archie", PackageManager.GET_GIDS);
            if (packageInfo == null) return false;
            // The update prompt appears only when the listed version is strictly greater than the
            // installed versionCode.
            if (newestPayApkVersion > packageInfo.versionCode) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setMessage(R.string.pay_apk_update_message);
                alertBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // continue pay
                        payListener.continuePaymentFlow();
                    }
                });
                alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        installPayPackage();
                    }
                });
                alertBuilder.show();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void continuePay(final AlertDialog dialog, final String couponCode, final AioPayItem payItem, final int payType) {
        String pc = null;
        // Two coupon codes are sent: the one typed into the dialog, and the application-wide
        // coupon if one is set.
        if (AioApplication.coupon != null) pc = AioApplication.coupon.couponCode;
        AioAuthService.requestPayload(payItem.sku, couponCode, pc,
                new AioJsonResponseHandler(new AioJsonResponseHandler.OnSuccessListener() {
                    @Override
                    public void onSuccess(final JSONObject response) {
                        Log.d(TAG, "requestPayload success");
                        // OkHttp answers on its own thread; the dialogs and the pay app start on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                        try {
                            dialog.dismiss();
                            // The dialog is dismissed before the payload is read, so a
                            // JSONException leaves no dialog open and starts no payment.
                            Intent intent = prepareIntent(payType, response.getString("payload"), payItem, couponCode);
                            // Types not listed in any branch, Fortumo among them, start nothing
                            // here; Fortumo is handled before the confirmation dialog.
                            if (payType == PAY_BANK ||payType == PAY_TENPAY ||payType == PAY_CARD ||payType ==
                                    PAY_WAPS_WALLET) {
                                checkAndStartWapsPay(intent);
                            }
                            else if (payType == PAY_GOOGLE) {
                                checkAndStartWalletPay(intent);
                            } else if (payType == PAY_PAYPAL) {
                                checkAndStartPaypalPay(intent);
                            } else if (payType == PAY_ALIPAY) {
                                checkAndStartPingppPay(intent);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                            }
                        });
                    }
                }));
    }

    private void checkAndStartWapsPay(Intent intent) {
        intent.setAction("com.calletro.ocvpnaio.pay.wapspay");
        PayIntentUtils.setCallbackUrl(intent, AioData.ROOT_SERVER + "/wapspaycallback");
        if (isIntentAvailable(intent)) {
            startActivity(intent);
        } else {
            showInstallPayDialog();
        }
    }

    private void checkAndStartWalletPay(Intent intent) {
        intent.setAction("com.calletro.ocvpnaio.pay.googlewallet");
        PayIntentUtils.setConsumePayUrl(intent, AioData.ROOT_SERVER + "/consume");
        PayIntentUtils.setConsumePayMultiUrl(intent,  AioData.ROOT_SERVER + "/consumemulti");
        PayIntentUtils.setGoogleWalletKey(intent, AioData.getMetaData(this, "GoogleWalletKey"));
        if (isIntentAvailable(intent)) {
            startActivity(intent);
        } else {
            showInstallPayDialog();
        }
    }

    private void checkAndStartPaypalPay(Intent intent) {
        intent.setAction("com.calletro.ocvpnaio.pay.paypal");
        PayIntentUtils.setPaypalUrl(intent, AioData.ROOT_SERVER + "/paypal");
        if (isIntentAvailable(intent)) {
            startActivity(intent);
        } else {
            showInstallPayDialog();
        }
    }
    private void checkAndStartPingppPayOld(Intent intent) {
        intent.setAction("com.calletro.ocvpnaio.pay.pingpppay");
        PayIntentUtils.setPingppChargeUrl(intent, AioData.ROOT_SERVER + "/pingppcharge");
        if (isIntentAvailable(intent)) {
            try {
                startActivity(intent);
            } catch (Exception e){
                Log.e(TAG, "checkAndStartPingppPay startActivity err", e);
                e.printStackTrace();
            }
        } else {
            // If no activity handles the pingpp action, the same intent is sent on as a waps
            // payment, which overwrites its action and adds a callback URL.
            checkAndStartWapsPay(intent);
        }
    }

    private void checkAndStartPingppPay(Intent intent) {
        intent.setAction("com.calletro.ocvpnaio.pay.pingpppay");
        PayIntentUtils.setPingppChargeUrl(intent, AioData.ROOT_SERVER + "/paygatewayaio");
        if (isIntentAvailable(intent)) {
            try {
                startActivity(intent);
            } catch (Exception e){
                Log.e(TAG, "checkAndStartPingppPay startActivity err", e);
                e.printStackTrace();
            }
        } else {
            checkAndStartWapsPay(intent);
        }
    }

    private void checkAndStartFortumoPay(Intent intent) {
        intent.setAction("com.calletro.ocvpnaio.pay.fortumo");
        intent.setPackage("com.calletro.ocvpnaio.allpay.archie");
        // Fortumo uses the device's Android id as its payload instead of one requested from the
        // server.
        PayIntentUtils.setPayload(intent, AioApplication.i.getAndroidId());
        PayIntentUtils.setCallbackUrl(intent, AioData.ROOT_SERVER + "/fortumoclient");
        PayIntentUtils.setFortumoServiceId(intent, AioData.getMetaData(this, "FortumoServiceId"));
        PayIntentUtils.setFortumoAppSecret(intent, AioData.getMetaData(this, "FortumoAppSecret"));
        if (isIntentAvailable(intent)) {
            startActivity(intent);
        } else {
            showInstallPayDialog();
        }
    }

    private AioPayItem getCheckedItem() {
        int i = 0;
        for (PayItemWrap payItemWrap : payItemWraps) {
            // Wraps and payItems are matched by position: the n-th radio row corresponds to the
            // n-th fetched item, so both lists must keep the same order.
            if (payItemWrap.radioButton.isChecked()) return payItems.get(i);
            i++;
        }
        // If no radio button is checked, the first fetched item is used.
        return payItems.get(0);
    }

    interface OnPayItemsFetchedListener {
        void onSuccessFetched(List<AioPayItem> payItems);
    }

    private void fetchPayItems(final OnPayItemsFetchedListener successListener) {
        AioAuthService.getPayItems(new AioJsonResponseHandler(new AioJsonResponseHandler.OnSuccessListener() {
            @Override
            public void onSuccess(JSONObject response) {
                Type listType = new TypeToken<List<AioPayItem>>() {}.getType();
                try {
                    // If the JSON lacks "payItems", the listener is not called and payItems stays
                    // null, so the next click or resume fetches again.
                    List<AioPayItem> fetchedItems = new Gson().fromJson(response.getString("payItems"), listType);
                    successListener.onSuccessFetched(fetchedItems);
                    successFetchedItems(fetchedItems);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }));
    }

    public void checkItems() {
        if (payItems == null) refreshPayItems();
        else successFetchedItems(payItems);
    }

    public void successFetchedItems(List<AioPayItem> payItems) {
        for (AioPayItem payItem : payItems) {
            // A price percentage of 1.0 is used when there is no coupon, meaning items keep full
            // price. A coupon replaces this with its pricePercentage.
            payItem.init(getProductDesc(payItem.sku), AioApplication.coupon == null ? 1.0F : AioApplication.coupon.pricePercentage);
        }
        // The items arrive on OkHttp's thread; the rows change on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updatePayItemsDisplay(payItems);
            }
        });
    }

    private void refreshPayItems() {
        fetchPayItems(new OnPayItemsFetchedListener() {
            @Override
            public void onSuccessFetched(List<AioPayItem> fetchedItems) {
                payItems = fetchedItems;
            }
        });
    }

    private String getProductDesc(String sku) {
        // Known skus map to localized titles. Any other sku is shown as is.
        if (sku.equals("vip_all_1_month")) return getString(R.string.vip_all_1_month);
        if (sku.equals("vip_all_3_month")) return getString(R.string.vip_all_3_month);
        if (sku.equals("vip_all_6_month")) return getString(R.string.vip_all_6_month);
        if (sku.equals("vip_all_12_month")) return getString(R.string.vip_all_12_month);
        return sku;
    }

    public View genView(LinearLayout container, int payType, int iconId, int descId) {
        View payTypeView = getLayoutInflater().inflate(R.layout.pay_type_item, container, false);
        payTypeView.setTag(payType);
        payTypeView.setOnClickListener(payListener);
        ImageView payTypeIconView = (ImageView) payTypeView.findViewById(R.id.payTypeIcon);
        payTypeIconView.setBackgroundResource(iconId);
        TextView payTypeDesc = (TextView) payTypeView.findViewById(R.id.payTypeText);
        payTypeDesc.setText(descId);
        TextView payGo = (TextView) payTypeView.findViewById(R.id.payGo);
        payGo.setTypeface(getTf());
        return payTypeView;
    }

    public Typeface getTf() {
        if (tf == null) tf = Typeface.createFromAsset(getAssets(),"fonts/Ubuntu-Regular.ttf");
        return tf;
    }

    private void updatePayItemsDisplay(List<AioPayItem> items) {
        int i = 0;
        for (AioPayItem payItem : items) {
            // Rows are filled by index, so this expects no more fetched items than the four rows
            // built in initPayItems; a fifth item would make get(i) throw.
            PayItemWrap payItemWrap = payItemWraps.get(i);
            payItemWrap.sku = payItem.sku;
            payItemWrap.radioButton.setText(payItem.desc);
            payItemWrap.priceButton.setText(payItem.getPriceForDisplay());
            payItemWrap.priceOrgView.setText(payItem.getPriceOrg());
            i ++;
        }
    }

    private void checkRemotePaymentFlags(String paymentCfgStr) {
        try {
            JSONObject jo = new JSONObject(paymentCfgStr);
            // The key "validSecondsSinceInstall" is required. If it is missing, the JSONException
            // skips every assignment, and the static flags keep their earlier values.
            int validSecondsSinceInstall = jo.getInt("validSecondsSinceInstall");
            boolean isValidSinceInstall = AioApplication.i.isPaymentCfgValid(validSecondsSinceInstall);
            // Each flag defaults to on when its key is missing, but all of them turn off when
            // isPaymentCfgValid is false for the given number of seconds.
            walletOn = getBoolean(jo, "googleWalletOn", true) && isValidSinceInstall;
            alipayOn = getBoolean(jo, "alipayOn", true) && isValidSinceInstall;
            paypalOn = getBoolean(jo, "paypalOn", true) && isValidSinceInstall;
            cardOn = getBoolean(jo, "cardOn", true) && isValidSinceInstall;
            tenpayOn = getBoolean(jo, "tenpayOn", true) && isValidSinceInstall;
            bankOn = getBoolean(jo, "bankOn", true) && isValidSinceInstall;
            fortumoOn = getBoolean(jo, "fortumoOn", true) && isValidSinceInstall;
            wapsWalletOn = getBoolean(jo, "wapsWalletOn", true) && isValidSinceInstall;
            // This read can throw after all the flags are set, in which case paySourceLocal keeps
            // its earlier value.
            payDownloadSource = jo.getString("payDownloadSource");
            paySourceLocal = jo.getBoolean("paySourceLocal")  && isValidSinceInstall;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns defaultValue when the key is missing or is not a boolean, logging the key name.
     */
    private boolean getBoolean(JSONObject jo, String key, boolean defaultValue) {
        boolean value = defaultValue;
        try {
            value = jo.getBoolean(key);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("AioApplication",  "getBoolean err " + key);
        }
        return value;
    }

    private void hideMoneyPay() {
        TextView moneyPayTitle = (TextView) findViewById(R.id.moneyPayTitle);
        moneyPayTitle.setVisibility(View.GONE);
        LinearLayout moneyPayContent = (LinearLayout) findViewById(R.id.moneyPayContent);
        moneyPayContent.setVisibility(View.GONE);
    }

    private void hidePointsPay() {
        TextView pointsPayTitle = (TextView) findViewById(R.id.pointsPayTitle);
        pointsPayTitle.setVisibility(View.GONE);
        LinearLayout pointsPayContent = (LinearLayout) findViewById(R.id.pointsPayContent);
        pointsPayContent.setVisibility(View.GONE);
    }
    private void initPayItems() {
        RadioButton payItemStarVip = (RadioButton) findViewById(R.id.buyPointsRadio);
        payItemStarVip.setChecked(true);
        LinearLayout parent = (LinearLayout) findViewById(R.id.payItemsWrap);
        MyRadioButtonListener radioButtonListener = new MyRadioButtonListener();
        // Exactly four item rows are built; updatePayItemsDisplay and the get(3) below rely on
        // that count.
        for (int i = 0; i < 4; i++) {
            RelativeLayout itemView = (RelativeLayout)getLayoutInflater().inflate(R.layout.pay_item, parent, false);
            PayItemWrap payItemWrap = new PayItemWrap();
            payItemWrap.itemView = itemView;
            payItemWrap.radioButton = (RadioButton) itemView.findViewById(R.id.payItemDesc);
            payItemWrap.radioButton.setOnCheckedChangeListener(radioButtonListener);
            // The id is set to the row index so MyRadioButtonListener can tell rows apart; every
            // row inflates the same layout id, so without this all rows would share one id.
            payItemWrap.radioButton.setId(i);
            payItemWrap.radioButton.setTypeface(tf);
            payItemWrap.priceButton = (Button) itemView.findViewById(R.id.itemPrice);
            payItemWrap.priceButton.setTypeface(tf);
            payItemWrap.priceOrgView = (TextView) itemView.findViewById(R.id.itemPriceOrg);
            payItemWrap.priceOrgView.setTypeface(tf);
            payItemWrap.priceOrgView.setPaintFlags(payItemWrap.priceOrgView.getPaintFlags()| Paint.STRIKE_THRU_TEXT_FLAG);
            parent.addView(itemView);
            payItemWraps.add(payItemWrap);
        }
        // The fourth row starts checked, so getCheckedItem picks the fourth fetched item unless
        // the user chooses another.
        payItemWraps.get(3).radioButton.setChecked(true);
    }

    private void showInstallFromSource() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The market scheme is tried first, then the Play web URL. A toast appears only when
        // neither can be opened.
        intent.setData(Uri.parse("market://details?id=" + payDownloadSource));
        if (tryToStartActivity(intent)) {
            return;
        }

        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + payDownloadSource));
        if (tryToStartActivity(intent)) {
            return;
        }
        Toast.makeText(this, R.string.market_not_found, Toast.LENGTH_SHORT).show();
    }

    private boolean tryToStartActivity(Intent intent) {
        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException anfe) {
            return false;
        }
    }

    private void showInstallPayDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setMessage(R.string.payment_install_msg);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The package bundled in assets is installed when local install is requested or no
                // download id is set. Otherwise the store page is opened.
                if (paySourceLocal || payDownloadSource == null || payDownloadSource.trim().equals("")) {
                    installPayPackage();
                } else {
                    showInstallFromSource();
                }
            }
        });
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void installPayPackage() {
        boolean atLeastO = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
        if (atLeastO) {
            // From Android O the user must allow this app to install packages. The settings screen
            // is opened for that, and onActivityResult continues from there.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName())), REQ_CODE_INSTALL_SETTING);
            } else {
                installPayPackageContinue();
            }
        } else {
            installPayPackageContinue();
        }
    }

    private void installPayPackageContinue() {
        final boolean needs24FileProvider = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
        final Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        File payPkgFile = null;
        try {
            // The asset is copied out and then decrypted into a file. If either step fails,
            // payPkgFile stays null, and the Uri line below is still reached.
            String destFile = SharedUtils.copyAssetTo(this, "pay.eapk");
            payPkgFile = new SecureBinary("ARCFOUR", destFile).decrypt();
        } catch (IOException e) {
            Log.e(TAG, "installPayPackage IOException", e);
        } catch (Exception e) {
            Log.e(TAG, "installPayPackage Exception", e);
        }
        Uri payPkgUri = needs24FileProvider ? (FileProvider.getUriForFile(PayActivity.this, getPackageName()
                + ".fileprovider", payPkgFile))
                : Uri.fromFile(payPkgFile);
        intent.setData(payPkgUri);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_CODE_INSTALL_SETTING) {
            if (resultCode == Activity.RESULT_OK) {
                installPayPackageContinue();
            } else {
                // When the settings screen returns without RESULT_OK, the permission is checked
                // again, so the settings screen reopens until the permission is granted.
                installPayPackage();
            }
        }
    }
}
