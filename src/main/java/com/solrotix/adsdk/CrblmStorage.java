/*
 * Persists a string map plus an expiry time in one private SharedPreferences file and reads them
 * back. storeCrblm flattens the map into a single key=value,key=value string, getCrblmValue splits
 * it apart again, and isCrblmExpired compares the stored expiry with the current clock.
 */
package com.solrotix.adsdk;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

class CrblmStorage {
    private static final String CRBLM_PREF = "com.solrotix.adsdk.CRBLM";
    private static final String CRBLM_EXPIRES = "CRBLM_EXPIRES";
    private static final String CRBLM_VALUE = "CRBLM_VALUE";

    public static void storeCrblm(Context context, final Map<String, String> value, final long exp) {
        // Save CRBLM using SharedPreferences

        int i = 0;
        // Builds {a=1, b=2} as "a=1,b=2". Pair order follows the map's iteration order, and i only
        // decides whether a comma is needed.
        StringBuilder crblmBuilder = new StringBuilder("");
        for (Map.Entry<String, String> entry : value.entrySet()) {
            if (i > 0) {
                crblmBuilder.append(",");
            }
            crblmBuilder.append(entry.getKey())
                    .append("=")
                    .append(entry.getValue());
            i++;
        }
        String store = crblmBuilder.toString();

        // commit writes both keys synchronously in one edit, so the value and its expiry are
        // replaced together.
        context.getSharedPreferences(CRBLM_PREF, Context.MODE_PRIVATE).edit().putLong(CRBLM_EXPIRES, exp)
                .putString(CRBLM_VALUE, store).commit();
    }

    public static boolean hasCrblm(Context context) {
        return context.getSharedPreferences(CRBLM_PREF, Context.MODE_PRIVATE).contains(CRBLM_VALUE);
    }

    public static boolean isCrblmExpired(Context context) {
        // With no stored expiry, the default Long.MIN_VALUE makes the result true, so a missing
        // entry counts as expired.
        long storedExp = context.getSharedPreferences(CRBLM_PREF, Context.MODE_PRIVATE).getLong(CRBLM_EXPIRES, Long.MIN_VALUE);
        return System.currentTimeMillis() > storedExp;
    }

    public static Map<String, String> getCrblmValue(Context context) {
        Map<String, String> crblmValues = null;
        String storedString = context.getSharedPreferences(CRBLM_PREF, Context.MODE_PRIVATE).getString(CRBLM_VALUE, null);

        // Returns null when nothing is stored or when the stored string is empty, as after storing
        // an empty map; hasCrblm is still true in that case.
        if(!TextUtils.isEmpty(storedString)) {
            String[] segments = storedString.split(",");
            crblmValues = new HashMap<>();
            for (String s : segments) {
                // Split only at the first '=' so empty values and values containing '=' survive
                String[] keyValue = s.split("=", 2);

                crblmValues.put(keyValue[0], keyValue[1]);
            }
        }

        return crblmValues;
    }
}
