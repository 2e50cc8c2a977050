/*
 * Reads one value from the application's manifest meta-data.
 */
package com.alibaba.apigateway.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class MetaDataUtil {

    /**
     * Converts the value with String.valueOf, so numbers and booleans come back as text and a key
     * mapped to null gives the string "null". Returns null when the key is absent, there is no
     * meta-data, or the package lookup fails.
     */
    public static String getAppMetaData(String key, Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
                    context.getPackageName(),PackageManager.GET_META_DATA);
            if (applicationInfo != null) {

                if (applicationInfo.metaData != null) {
                    if (applicationInfo.metaData.containsKey(key)) {
                        return String.valueOf(applicationInfo.metaData.get(key));
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("MetaDataUtil", "Meta data name " + key + " not found!");
        }

        return null;
    }
}
