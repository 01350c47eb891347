package com.mivorio.dev341420.app706021;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * The app's names: each launcher entry shows one, and the app's label stands for them all.
 */
final class AppDetails {

    private AppDetails() {
    }

    private static List<ResolveInfo> getLauncherEntries(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        return context.getPackageManager().queryIntentActivities(intent, 0);
    }

    /** The index of the activity's launcher entry, or -1 when it has none. */
    static int getDefaultIndex(Activity activity) {
        List<ResolveInfo> entries = getLauncherEntries(activity);
        for (int n = 0; n < entries.size(); n++) {
            if (entries.get(n).activityInfo.name.equals(activity.getClass().getName())) {
                return n;
            }
        }
        return -1;
    }

    /** The name of the launcher entry at index, or the app's label when there is none. */
    static String getName(Context context, int index) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> entries = getLauncherEntries(context);
        if (index >= 0 && index < entries.size()) {
            return entries.get(index).loadLabel(packageManager).toString();
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
