package com.calletro.ocvpnaio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

/**
 * The account's bonus code: copy to the clipboard, what it is, and the dialog for a newly received
 * code.
 */
public class BonusCodeUtils {

    public static void copyToClipboard(Context ctx, String bonusCode) {
        ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("bonusCode", bonusCode));
        Toast.makeText(ctx, R.string.bonus_code_copied, Toast.LENGTH_SHORT).show();
    }

    public static Dialog buildInfoDialog(Context ctx) {
        return new AlertDialog.Builder(ctx)
                .setTitle(R.string.bonus_code_title)
                .setMessage(R.string.bonus_code_info)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    /**
     * Shows the new code; the positive button copies it.
     */
    public static Dialog buildReceiveDialog(final Context ctx, final String bonusCode) {
        return new AlertDialog.Builder(ctx)
                .setTitle(R.string.bonus_code_title)
                .setMessage(String.format(ctx.getString(R.string.bonus_code_received), bonusCode))
                .setPositiveButton(R.string.bonus_code_copy, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        copyToClipboard(ctx, bonusCode);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
