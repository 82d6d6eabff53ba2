// Stand-in for JPush (cn.jpush.android.api.JPushInterface, not served): init gives the device a
// registration id (made once, kept in SharedPreferences) and announces it to the app's receivers
// with the SDK's REGISTRATION broadcast; alias and tags are accepted. No push ever arrives.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Set;
import java.util.UUID;

public class JPushInterface {
    private static final String PREFS = "jpush_stand_in", KEY_ID = "registration_id";

    public static void setDebugMode(boolean debug) {
    }

    public static void init(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_ID, "");
        if (id.isEmpty()) {
            // The id comes from a local random UUID, whereas JPush's registration id is assigned
            // by its server.
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 19);
            prefs.edit().putString(KEY_ID, id).apply();
        }
        context.sendBroadcast(new Intent("cn.jpush.android.intent.REGISTRATION")
                .putExtra("cn.jpush.android.REGISTRATION_ID", id)
                .addCategory(context.getPackageName())
                .setPackage(context.getPackageName()));
    }

    /** The registration id, or "" before the first init. */
    public static String getRegistrationID(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_ID, "");
    }

    /**
     * The alias is dropped here, whereas JPush stores it on its server for targeted pushes.
     */
    public static void setAlias(Context context, int sequence, String alias) {
    }

    public static void setTags(Context context, int sequence, Set<String> tags) {
    }
}
