package com.tv.child.lock.manager;

import android.content.Context;

public final class LockPrefs {
    public static void saveBoolean(Context context, String key, boolean value) {
        context.getSharedPreferences("child_lock", 0).edit().putBoolean(key, value).commit();
    }

    public static boolean getBoolean(Context context, String key) {
        return context.getSharedPreferences("child_lock", 0).getBoolean(key, false);
    }

    // Fixed key sequence: right, right, left, down
    public static boolean checkDefaultPassword(Context context, int[] sequence) {
        boolean result = false;
        if (!(context == null | (sequence == null))) {
            if (sequence.length == 4) {
                result = 22 == sequence[0];
                result = (22 == sequence[1]) & result;
                result = (21 == sequence[2]) & result;
                result = (20 == sequence[3]) & result;
            }
        }
        return result;
    }

    public static boolean checkPassword(Context context, int[] sequence) {
        boolean result = false;
        if (context != null && sequence != null && sequence.length == 4) {
            int[] target = getPasswordSequence(context);

            if (target != null && target.length == 4) {
                result = target[0] == sequence[0];
                result = (target[1] == sequence[1]) & result;
                result = (target[2] == sequence[2]) & result;
                result = (target[3] == sequence[3]) & result;
            }
        }
        return result;
    }

    public static int[] getPasswordSequence(Context context) {
        String targetStr = context.getSharedPreferences("child_lock", 0)
                .getString("screen_saver_password", null);
        if (targetStr == null) {
            return null;
        } else {
            String[] parts = targetStr.split(",");
            int[] result = new int[parts.length];
            for (int i = 0; i < parts.length; i++) {
                result[i] = Integer.valueOf(parts[i]).intValue();
            }
            return result;
        }
    }
}
