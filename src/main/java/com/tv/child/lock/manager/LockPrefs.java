/*
 * Reads and writes lock settings in the private "child_lock" preferences and checks four-key D-pad
 * sequences. The password is stored as comma-separated integer key codes under
 * "screen_saver_password". getPasswordSequence parses that string, and checkPassword compares the
 * result element by element. checkDefaultPassword accepts one fixed sequence as an alternative.
 */
package com.tv.child.lock.manager;

import android.content.Context;
import android.view.KeyEvent;

public final class LockPrefs {
    public static void saveBoolean(Context context, String key, boolean value) {
        // commit writes synchronously, so the value is saved before this returns.
        context.getSharedPreferences("child_lock", Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
    }

    public static boolean getBoolean(Context context, String key) {
        // A missing key reads as false.
        return context.getSharedPreferences("child_lock", Context.MODE_PRIVATE).getBoolean(key, false);
    }

    // Fixed key sequence: right, right, left, down
    public static boolean checkDefaultPassword(Context context, int[] sequence) {
        boolean result = false;
        // A null context or sequence, or any length other than exactly 4, returns false.
        if (!(context == null | (sequence == null))) {
            if (sequence.length == 4) {
                // Each & keeps the result false after any mismatch, while all four positions are
                // still compared.
                result = KeyEvent.KEYCODE_DPAD_RIGHT == sequence[0];
                result = (KeyEvent.KEYCODE_DPAD_RIGHT == sequence[1]) & result;
                result = (KeyEvent.KEYCODE_DPAD_LEFT == sequence[2]) & result;
                result = (KeyEvent.KEYCODE_DPAD_DOWN == sequence[3]) & result;
            }
        }
        return result;
    }

    public static boolean checkPassword(Context context, int[] sequence) {
        boolean result = false;
        if (context != null && sequence != null && sequence.length == 4) {
            int[] target = getPasswordSequence(context);

            // If no password is stored, or the stored sequence is not exactly four entries long,
            // the result is false.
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
        // Returns null when no password has been stored.
        String targetStr = context.getSharedPreferences("child_lock", Context.MODE_PRIVATE)
                .getString("screen_saver_password", null);
        if (targetStr == null) {
            return null;
        } else {
            // For example, "19,20,21,22" parses to {19, 20, 21, 22}. Any part that is not an
            // integer throws NumberFormatException.
            String[] parts = targetStr.split(",");
            int[] result = new int[parts.length];
            for (int i = 0; i < parts.length; i++) {
                result[i] = Integer.parseInt(parts[i]);
            }
            return result;
        }
    }
}
