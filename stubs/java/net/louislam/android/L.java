// Stand-in for the net.louislam.android.L helper library, which is not served here: only the
// members this app calls (stored strings, starting activities, alert and confirm dialogs).
package net.louislam.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public class L {

    /**
     * All values live in this one preferences file.
     */
    private static final String PREFS_NAME = "L";

    private L() {
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored value, or null when nothing is stored under the key.
     */
    public static String getString(Context context, String key) {
        return getPreferences(context).getString(key, null);
    }

    /**
     * Stores the value under the key. A null value removes the key, so getString returns null
     * for it afterwards.
     */
    public static void storeString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).commit();
    }

    public static void startActivity(Context context, Class<?> activityClass) {
        context.startActivity(new Intent(context, activityClass));
    }

    /**
     * Starts the activity with the given intent flags (0 for none) and the bundle as extras.
     */
    public static void startActivity(Context context, Class<?> activityClass, int flags, Bundle extras) {
        Intent intent = new Intent(context, activityClass);
        intent.addFlags(flags);
        intent.putExtras(extras);
        context.startActivity(intent);
    }

    /**
     * Shows the message in a dialog with an OK button that closes it.
     */
    public static void alert(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Shows the message in a dialog with Yes and No buttons. Yes runs the listener, No only closes
     * the dialog.
     */
    public static void confirmDialog(Context context, String message, DialogInterface.OnClickListener yesListener) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("Yes", yesListener)
                .setNegativeButton("No", null)
                .show();
    }
}
