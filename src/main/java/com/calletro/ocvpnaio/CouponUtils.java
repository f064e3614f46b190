/*
 * Shows a coupon offer dialog over the given activity, using the description of the application's
 * current coupon.
 */
package com.calletro.ocvpnaio;

import android.app.AlertDialog;
import android.content.DialogInterface;

public class CouponUtils {

    public static void showDialog(final AioActivity aioActivity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(aioActivity);
        // AioApplication.coupon must be set before this runs, because getDesc is called on it
        // while the dialog is built.
        builder.setTitle(R.string.coupon_title)
               .setIcon(R.drawable.money_saving72)
               .setMessage(AioApplication.coupon.getDesc())
               .setPositiveButton(aioActivity.getString(android.R.string.ok),
                       new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int which) {
                           // Confirming opens the purchase flow through startBuyActivity;
                           // cancelling only dismisses the dialog, and no choice is recorded.
                           aioActivity.startBuyActivity();
                           }
                       })
               .setNegativeButton(aioActivity.getString(android.R.string.cancel),
                       new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int which) {}
                       })
               .create().show();

    }

}
