/*
 * Looks up a screen's visible label from its position in a resource array of class names. The
 * entry is appended to the package name to form a component, and that activity's declared label is
 * loaded; an index outside the array or an unregistered component falls back to the application's
 * label.
 */
package com.Brinerix.Sounds.Notification.Effects.Music.Ringtones;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public final class ActivityNames {

    private ActivityNames() {
    }

    /**
     * The label of the screen listed at index in R.array.activity_000_classes, or the app's label
     * when the index is not listed.
     */
    public static String get(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            // Entries are class names relative to the package, so an entry "Main" in package p
            // names the component p.Main.
            ComponentName name = new ComponentName(context, context.getPackageName() + "." + classes[index]);
            try {
                return context.getPackageManager().getActivityInfo(name, 0).loadLabel(context.getPackageManager()).toString();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
