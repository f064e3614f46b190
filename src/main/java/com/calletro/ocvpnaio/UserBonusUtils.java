package com.calletro.ocvpnaio;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's bonus VIP time, and the built-in gate list.
 */
public class UserBonusUtils {
    private static final String TAG = "UserBonusUtils";

    /**
     * Asks /userbonus for the logged-in user; when it answers unused bonusDays the bonus is used
     * (/bonususe) and the new userExpire applied, with a toast on the activity.
     */
    public static void checkBonus(final Activity activity) {
        // A logged-out user triggers no request at all.
        if (!AioApplication.login) {
            return;
        }
        AioAuthService.getUserBonus(new AioJsonResponseHandler(
                new AioJsonResponseHandler.OnSuccessListener() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // A missing bonusDays counts as 0, so no bonus is used.
                        if (response.optInt("bonusDays", 0) > 0) {
                            useBonus(activity);
                        }
                    }
                }));
    }

    private static void useBonus(final Activity activity) {
        AioAuthService.useBonus(new AioJsonResponseHandler(
                new AioJsonResponseHandler.OnSuccessListener() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            // Only errCode 0 applies anything. A missing errCode or userExpire
                            // throws before the expire changes, so no toast shows either.
                            if (response.getInt("errCode") == 0) {
                                AioApplication.updateExpire(response.getLong("userExpire"));
                                AioApplication.toast(activity, R.string.bonus_used);
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "useBonus answer", e);
                        }
                    }
                }));
    }

    /**
     * The built-in gate list (string-array "jbs"), read each time.
     */
    public static List<String> getJbs() {
        // Needs MyApplication.application to be set. Each call copies into a fresh list, which
        // callers may change freely.
        String[] jbs = MyApplication.application.getResources().getStringArray(R.array.jbs);
        return new ArrayList<String>(Arrays.asList(jbs));
    }
}
