/*
 * The puzzle's jobs, played from MainActivity the way a person would: taps on the board, its
 * buttons, keys and accessibility actions, read back from what the board and its card show.
 */
package com.dalsaro.oem;

import static com.dalsaro.oem.Screen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.HorizontalScrollView;

import java.time.LocalDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PuzzleScreenTest {
    private ActivityController<MainActivity> controller;
    private MainActivity a;

    @Before public void start() { controller = Robolectric.buildActivity(MainActivity.class).setup(); a = controller.get(); }

    private static String cell(PuzzleBoard b, int id) { return b.getAccessibilityNodeProvider().createAccessibilityNodeInfo(id).getText().toString(); }

    private void tap(PuzzleBoard b, int row, int col) {
        float x = Ui.dp(a, 44) + col * Ui.dp(a, 36) + 10, y = Ui.dp(a, 50) + row * Ui.dp(a, 36) + 10;
        b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void action(PuzzleBoard b, int id, int action) { b.getAccessibilityNodeProvider().performAction(id, action, null); }

    private static void key(PuzzleBoard b, int code) { b.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code)); }

    @Test public void startShowsTitlePrivacyChoicesAndTodaysGrid() {
        assertNotNull(text(a, "Video Compressor"));
        PuzzleBoard b = board(a);
        assertNotNull(text(a, "DAILY GRID · 5 × 5"));
        PuzzleEngine.Puzzle today = PuzzleEngine.create(LocalDate.now().toEpochDay(), 5);
        assertTrue(cell(b, 0).contains("Row clues: " + today.rowClues[0][0]));
        press(a, "Privacy choices");
        assertTrue(dialogMessage().contains("no advertising consent choices"));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test public void howToPlayShowsItsDialog() {
        board(a); press(a, "How to play");
        assertEquals("Use the clues", shadowOf(dialog()).getTitle().toString());
    }

    @Test public void fillClearCrossAndSolve() {
        PuzzleBoard b = board(a);
        tap(b, 0, 0); assertTrue(cell(b, 0).contains("filled"));
        tap(b, 0, 0); assertTrue(cell(b, 0).contains("unmarked"));
        press(a, "Mode: Fill squares");
        b = board(a); tap(b, 0, 0); assertTrue(cell(b, 0).contains("crossed"));
        press(a, "Mode: Cross empty squares");
        b = board(a); action(b, 1, AccessibilityNodeInfo.ACTION_LONG_CLICK); assertTrue(cell(b, 1).contains("crossed"));
        boolean[][] s = PuzzleEngine.create(LocalDate.now().toEpochDay(), 5).solution;
        for (int r = 0; r < 5; r++) for (int c = 0; c < 5; c++) if (s[r][c]) tap(b, r, c);
        assertNotNull(text(a, "Solved! Every filled square is in its place."));
    }

    @Test public void undoHintsAndReset() {
        PuzzleBoard b = board(a);
        tap(b, 0, 0); press(a, "Undo"); assertTrue(cell(b, 0).contains("unmarked"));
        for (int i = 0; i < 3; i++) { press(a, "Free hint"); assertNotNull(text(a, "Hint: row")); }
        press(a, "Free hint");
        assertEquals("Your three free hints are used", shadowOf(dialog()).getTitle().toString());
        dialog().dismiss();
        press(a, "Reset this grid");
        confirm();
        b = board(a);
        for (int id = 0; id < 25; id++) assertTrue(cell(b, id).contains("unmarked"));
    }

    @Test public void otherGridsLoadAndAskBeforeLeavingMarks() {
        board(a); press(a, "Daily 10 × 10");
        PuzzleBoard b = board(a);
        assertNotNull(text(a, "DAILY GRID · 10 × 10"));
        action(b, 0, AccessibilityNodeInfo.ACTION_CLICK);
        press(a, "New practice grid");
        assertEquals("Start another grid?", shadowOf(dialog()).getTitle().toString());
        assertNotNull(text(a, "DAILY GRID · 10 × 10"));
        confirm();
        board(a);
        assertNotNull(text(a, "PRACTICE GRID · 10 × 10"));
        press(a, "Daily 5 × 5");
        board(a);
        assertNotNull(text(a, "DAILY GRID · 5 × 5"));
    }

    @Test public void largeGridScrollsAndTakesKeysAndAccessibilityClicks() {
        board(a); press(a, "Daily 10 × 10");
        PuzzleBoard b = board(a);
        HorizontalScrollView scroller = (HorizontalScrollView) b.getParent();
        press(a, "Scroll grid right"); assertTrue(scroller.getScrollX() > 0);
        press(a, "Scroll grid left"); assertEquals(0, scroller.getScrollX());
        key(b, KeyEvent.KEYCODE_DPAD_RIGHT); key(b, KeyEvent.KEYCODE_ENTER);
        assertTrue(cell(b, 1).contains("filled"));
        key(b, KeyEvent.KEYCODE_DPAD_DOWN); key(b, KeyEvent.KEYCODE_SPACE);
        assertTrue(cell(b, 11).contains("crossed"));
        action(b, 99, AccessibilityNodeInfo.ACTION_CLICK);
        assertTrue(cell(b, 99).contains("Row 10, column 10, filled"));
    }

    @Test public void marksComeBackWhenTheAppReopens() {
        PuzzleBoard b = board(a);
        tap(b, 0, 0); action(b, 2, AccessibilityNodeInfo.ACTION_LONG_CLICK);
        controller.pause().stop().destroy();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        b = board(a);
        assertTrue(cell(b, 0).contains("filled"));
        assertTrue(cell(b, 2).contains("crossed"));
    }
}
