/*
 * Remembers which named one-time hints the user has dismissed, as a name-to-true map serialized to
 * the "local.hints" file. Each query reads the whole file, and each dismissal rewrites it.
 * markHintView ties a hint view to this store: it hides an already-dismissed view, or shows it and
 * marks it dismissed on the first touch.
 */
package com.zalvafen.isalehall.common;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import filesystem.LocalStorage;

import java.util.HashMap;
import java.util.Map;

public class Hints {

    private static String getSavePath(Context ctx) {
        assert ctx != null;
        return LocalStorage.getSavePath(ctx, "local.hints");
    }

    /**
     * A missing or unreadable file gives an empty map, so every hint then counts as not yet
     * cleared.
     */
    private static Map<String, Boolean> readConfig(Context ctx) {
        Map<String, Boolean> config = null;
        try {
            config = (Map<String, Boolean>) LocalStorage.readObject(getSavePath(ctx));
        } catch (Exception e) {
        }
        if (config == null) {
            config = new HashMap<>();
        }

        return config;
    }

    /**
     * Write failures are ignored, so the hint may show again after a restart.
     */
    private static void writeConfig(Context ctx, Map<String, Boolean> config) {
        try {
            HashMap<String, Boolean> hsconfig = new HashMap<>(config);
            LocalStorage.writeObject(getSavePath(ctx), hsconfig);
        } catch (Exception e) {
        }
    }

    public static boolean isHintCleared(Context context, String name) {
        boolean res = false;
        try {
            // An unknown name gives null, and unboxing it throws NullPointerException, which is
            // caught, so the result is false.
            res = readConfig(context).get(name);
        } catch (Exception e) {
        }

        return res;
    }

    public static void clearHint(Context context, String name) {
        Map<String, Boolean> config = readConfig(context);
        config.put(name, true);
        writeConfig(context, config);
    }

    /**
     * Deleting the file makes every hint count as not cleared again.
     */
    public static void resetAllHints(Context context) {
        LocalStorage.delete(getSavePath(context));
    }

    public static void markHintView(final View hintView, final String hintName) {
        if (hintView != null && hintName != null) {
            if (Hints.isHintCleared(hintView.getContext(), hintName)) {
                hintView.setVisibility(View.GONE);
            } else {
                hintView.setVisibility(View.VISIBLE);
                hintView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        hintView.setVisibility(View.GONE);
                        clearHint(hintView.getContext(), hintName);
                        // Returning false leaves the touch unconsumed, so it still reaches the
                        // view's other handling.
                        return false;
                    }
                });
            }
        }
    }

}
