/*
 * Test helper: finds the views that MainActivity shows by their text, label or class, presses
 * them, and runs the main looper until the puzzle's worker thread or an export has answered.
 */
package com.dalsaro.oem;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

final class Screen {
    private Screen() {}

    static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && (text == null || text.equals(v.getContentDescription()) || v instanceof TextView && ((TextView) v).getText().toString().startsWith(text))) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    static View root(Activity a) { return a.getWindow().getDecorView(); }

    static TextView text(Activity a, String prefix) { return find(root(a), TextView.class, prefix); }

    static void press(Activity a, String label) {
        TextView b = text(a, label);
        if (b == null) throw new AssertionError("No button " + label);
        b.performClick(); shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    static void confirm() { dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle(); }

    static String dialogMessage() { return shadowOf(dialog()).getMessage().toString(); }

    static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out");
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static PuzzleBoard board(Activity a) {
        until(() -> find(root(a), PuzzleBoard.class, null) != null);
        return find(root(a), PuzzleBoard.class, null);
    }
}
