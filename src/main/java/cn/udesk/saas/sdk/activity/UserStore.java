package cn.udesk.saas.sdk.activity;

import android.content.Context;
import android.content.SharedPreferences;

/** The library's stored values (preferences "udesk_sdk"). */
public class UserStore {
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("udesk_sdk", Context.MODE_PRIVATE);
    }

    /** The customer the chat opens as; written at once when now is true. */
    public static void saveCustomerId(Context context, String customerId, boolean now) {
        SharedPreferences.Editor e = prefs(context).edit().putString("customer_id", customerId);
        if (now) {
            e.commit();
        } else {
            e.apply();
        }
    }
}
