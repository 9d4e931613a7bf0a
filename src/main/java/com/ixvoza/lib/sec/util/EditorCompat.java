package com.ixvoza.lib.sec.util;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Uses SharedPreferences.Editor.apply() through reflection when present, else commit().
 */
public final class EditorCompat {

    /**
     * Method pointer for 'apply'.
     */
    private static final Method applyMethod = findApplyMethod();

    /**
     * Looks up the 'apply' method of 'Editor'.
     * @return The apply method, or NULL if not present.
     */
    private static Method findApplyMethod() {
        // Looked up once, during class initialization, and cached in applyMethod.
        try {
            return SharedPreferences.Editor.class.getMethod("apply");
        } catch (NoSuchMethodException e) {
        }
        return null;
    }

    /**
     * Apply changes to preferences apply() if found or commit.
     * @param editor The editor.
     */
    public static void applyOrCommit(SharedPreferences.Editor editor) {
        if (applyMethod != null) {
            try {
                // Reflection avoids a direct link to apply(), which older platforms lack; apply()
                // writes asynchronously.
                applyMethod.invoke(editor);
                return;
            } catch (InvocationTargetException ex) {
            } catch (IllegalAccessException ex) {
            }
        }
        // Reached when apply() is absent or its invocation failed, so the changes are still
        // written, synchronously.
        editor.commit();
    }
}
