/*
 * Runs a picture-logic puzzle screen inside a host activity. It builds the menu cards, then asks
 * PuzzleEngine on a single background thread for a grid made from a seed and a size. It renders a
 * PuzzleBoard whose taps come back through cell. Taps, undo, hints and reset all share one int
 * grid of player marks, and each change ends in save, which stores the seed, size and marks in the
 * "puzzle" preferences so that load can restore them. A worker result is applied on the main
 * thread only while the screen is open and the seed and size still match the latest request, and
 * close stops that worker.
 */
package com.dalsaro.oem;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PuzzleScreen {
    private final Activity a;
    private final LinearLayout root;
    private LinearLayout content;
    private final AdsController ads;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private PuzzleEngine.Puzzle puzzle;
    // 0 = untouched, 1 = filled, 2 = crossed out
    private int[][] marks;
    /**
     * Snapshots of marks, newest at the head. Each one is a deep copy taken by remember, and
     * remember caps the stack at 100.
     */
    private final ArrayDeque<int[][]> undo = new ArrayDeque<>();
    private TextView status;
    private PuzzleBoard board;
    private long seed;
    private int size = 5;
    /**
     * pendingCompletionAd is set when a tap solves the grid and is used up on the next newPuzzle
     * call. closed makes any late worker result be ignored.
     */
    private boolean cross, solved, pendingCompletionAd, closed;

    public PuzzleScreen(Activity activity, LinearLayout root, AdsController ads) {
        a = activity; this.root = root; this.ads = ads;
    }

    public void show() {
        root.addView(Ui.text(a, "One grid. A little room to think.", 17, Ui.MUTED));
        LinearLayout choose = Ui.card(a);
        choose.addView(Ui.text(a, "PICTURE LOGIC", 12, Ui.TEAL));
        LinearLayout r = new LinearLayout(a);
        Button d5 = Ui.button(a, "Daily 5 × 5", () -> newPuzzle(LocalDate.now().toEpochDay(), 5, false));
        Button d10 = Ui.button(a, "Daily 10 × 10", () -> newPuzzle(LocalDate.now().toEpochDay(), 10, false));
        r.addView(d5, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        r.addView(d10, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(r);
        choose.addView(Ui.button(a, "New practice grid", () -> newPuzzle(System.currentTimeMillis(), size, true)));
        choose.addView(Ui.button(a, "How to play", () -> new AlertDialog.Builder(a)
            .setTitle("Use the clues")
            .setMessage("Each number is a run of filled squares. A 2 and 1 means two filled squares, at least one empty square, then one filled square.\n\nRead rows from left to right and columns from top to bottom. Tap a square to fill it. Switch to Cross to mark empty squares. Undo is always free.\n\nThere are no lives and no mid-puzzle ads. Every generated puzzle is checked for one solution.")
            .setPositiveButton("Let's try", null).show()));
        content = Ui.card(a); root.addView(content); root.addView(choose);
        SharedPreferences p = a.getSharedPreferences("puzzle", Activity.MODE_PRIVATE);
        size = p.getInt("size", 5);
        // Seed is assigned before the call, so newPuzzle sees no change of seed. Since puzzle is
        // still null, no confirmation appears, and fresh=false lets load restore the saved marks.
        newPuzzle(seed = p.getLong("seed", LocalDate.now().toEpochDay()), size, false);
    }

    private void newPuzzle(long newSeed, int newSize, boolean fresh) {
        // The completion ad is held back until the player leaves a solved grid for another one.
        if (solved && pendingCompletionAd) { pendingCompletionAd = false; ads.completedTask(); }
        // Confirmation is needed only when an unsolved grid has marks and the target seed or size
        // differs. For example, pressing Daily 5 × 5 while already on today's 5 × 5 reloads with
        // no prompt, while a practice seed from currentTimeMillis almost always differs.
        if (puzzle != null && !solved && hasMarks() && (newSeed != seed || newSize != size)) {
            new AlertDialog.Builder(a)
                .setTitle("Start another grid?")
                .setMessage("Your current grid will be replaced. Today's puzzles can be reopened from their buttons.")
                .setPositiveButton("Start", (d, w) -> load(newSeed, newSize, true))
                .setNegativeButton("Keep playing", null).show();
            return;
        }
        load(newSeed, newSize, fresh);
    }

    private boolean hasMarks() {
        if (marks == null) return false;
        for (int[] row : marks) for (int value : row) if (value != 0) return true;
        return false;
    }

    /**
     * Seed and size are set before the background work starts, so results from an earlier load
     * fail the check in the posted task and are dropped.
     */
    private void load(long newSeed, int newSize, boolean fresh) {
        seed = newSeed; size = newSize; content.removeAllViews();
        status = Ui.text(a, "Preparing a uniquely solvable grid…", 16, Ui.INK);
        content.addView(status);
        worker.execute(() -> {
            try {
                PuzzleEngine.Puzzle created = PuzzleEngine.create(newSeed, newSize);
                main.post(() -> {
                    // For example, tapping Daily 5 × 5 and then Daily 10 × 10 quickly means the 5
                    // × 5 result arrives while size is 10, and it is discarded.
                    if (closed || seed != newSeed || size != newSize) return;
                    puzzle = created;
                    marks = new int[size][size];
                    SharedPreferences p = a.getSharedPreferences("puzzle", Activity.MODE_PRIVATE);
                    String saved = p.getString("marks", "");
                    // Saved marks are reused only for a non-fresh load whose stored seed and size
                    // match and whose string has exactly size*size characters, which is 25 for a 5
                    // × 5 grid.
                    if (!fresh && p.getLong("seed", Long.MIN_VALUE) == seed && p.getInt("size", 0) == size && saved.length() == size * size)
                        for (int r = 0; r < size; r++) for (int c = 0; c < size; c++) {
                            int v = saved.charAt(r * size + c) - '0';
                            // Any character outside '0' to '2' becomes an untouched square.
                            marks[r][c] = v < 0 || v > 2 ? 0 : v;
                        }
                    // Restored marks may already form the solution, so solved is recomputed rather
                    // than reset.
                    undo.clear(); solved = PuzzleEngine.isSolved(puzzle, marks);
                    // Saving right away makes the preferences describe this grid, so a fresh load
                    // replaces the previous grid's stored marks.
                    render(); save();
                });
            } catch (Exception e) { main.post(() -> status.setText("Couldn't prepare that grid. Choose a different practice grid.")); }
        });
    }

    private void render() {
        content.removeAllViews();
        // The DAILY label depends only on the seed equalling today's epoch day, so a restored
        // daily grid from an earlier day is shown as practice.
        content.addView(Ui.text(a, (seed == LocalDate.now().toEpochDay() ? "DAILY GRID" : "PRACTICE GRID") + " · " + size + " × " + size, 12, Ui.TEAL));
        status = Ui.text(a, solved ? "Solved. A clear picture, one square at a time." : "Fill the runs. Leave a gap between them.", 16, Ui.INK);
        content.addView(status);
        HorizontalScrollView scroller = new HorizontalScrollView(a);
        // The board receives the same marks array that this class edits, and it reports taps
        // through cell.
        board = new PuzzleBoard(a, puzzle, marks, this::cell);
        scroller.addView(board, new FrameLayout.LayoutParams(board.desiredWidth(), board.desiredHeight()));
        if (size == 10) {
            content.addView(Ui.button(a, "Scroll grid left", () -> scrollGrid(scroller, -1)));
            content.addView(Ui.button(a, "Scroll grid right", () -> scrollGrid(scroller, 1)));
        }
        content.addView(scroller, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Switching the mode rebuilds the whole card so that the button label changes.
        content.addView(Ui.button(a, cross ? "Mode: Cross empty squares" : "Mode: Fill squares", () -> { cross = !cross; render(); }));
        // Undo swaps in the stored snapshot array and recomputes solved, because the restored
        // state may or may not be a solution.
        content.addView(Ui.button(a, "Undo", () -> { if (!undo.isEmpty()) { marks = undo.pop(); solved = PuzzleEngine.isSolved(puzzle, marks); board.setMarks(marks); status.setText("Last move undone."); save(); } }));
        content.addView(Ui.button(a, "Free hint", this::hint));
        // This button exists only if a reward was available when the card was built.
        if (ads.rewardAvailable()) content.addView(Ui.button(a, "Optional video for another hint", () -> ads.optionalHint(this::reveal)));
        content.addView(Ui.button(a, "Reset this grid", () -> new AlertDialog.Builder(a).setMessage("Clear your marks on this grid?")
            .setPositiveButton("Reset", (d, w) -> { marks = new int[size][size]; solved = false; undo.clear(); render(); save(); })
            .setNegativeButton("Keep", null).show()));
        content.addView(Ui.text(a, "Filled = dark teal · Empty = × · Scroll a larger grid sideways or use the scroll buttons above it. Keyboard arrows and Enter also work on the board.", 12, Ui.MUTED));
    }

    private void scrollGrid(HorizontalScrollView scroller, int direction) {
        // Each step scrolls one viewport width less 36dp, so some columns stay in view, with at
        // least 36dp per step. For example, a 300px wide scroller at density 1 moves 264px.
        int amount = Math.max(Ui.dp(a, 36), scroller.getWidth() - Ui.dp(a, 36));
        scroller.scrollTo(scroller.getScrollX() + amount * direction, 0);
        board.refreshAccessibility();
        scroller.announceForAccessibility(scroller.getScrollX() == 0 ? "Showing leftmost columns" :
            (!scroller.canScrollHorizontally(1) ? "Showing rightmost columns" : "Grid scrolled " + (direction > 0 ? "right" : "left")));
    }

    /**
     * A long press or Cross mode places a 2, otherwise a 1, and tapping a square that already
     * holds that same mark clears it. For example, a filled square tapped in Fill mode becomes 0,
     * and a crossed square tapped in Fill mode becomes 1.
     */
    private void cell(int row, int col, boolean longPress) {
        if (solved) return;
        // The snapshot is taken before the change, so undo returns the grid to its state before
        // the tap.
        remember();
        int marker = cross || longPress ? 2 : 1;
        marks[row][col] = marks[row][col] == marker ? 0 : marker;
        board.setMarks(marks); boolean won = PuzzleEngine.isSolved(puzzle, marks); save();
        if (won) { solved = true; status.setText("Solved! Every filled square is in its place."); board.announceForAccessibility("Puzzle solved"); pendingCompletionAd = true; }
        else status.setText("Keep going. Undo is always available.");
    }

    /**
     * Each row is cloned, which makes a deep copy. push adds the copy at the head, and removeLast
     * drops the oldest snapshots beyond 100.
     */
    private void remember() {
        int[][] copy = new int[size][];
        for (int i = 0; i < size; i++) copy[i] = marks[i].clone();
        undo.push(copy); while (undo.size() > 100) undo.removeLast();
    }
    private void hint() {
        if (solved) return;
        SharedPreferences p = a.getSharedPreferences("puzzle", Activity.MODE_PRIVATE);
        // Hint use is counted per seed and size in preferences, so each grid allows three free
        // hints that persist across sessions.
        String key = "hints_" + seed + "_" + size; int used = p.getInt(key, 0);
        if (used < 3) { p.edit().putInt(key, used + 1).apply(); reveal(); return; }
        new AlertDialog.Builder(a).setTitle("Your three free hints are used")
            .setMessage("You can keep playing, undo freely, or restart. An optional extra hint is available only when a rewarded ad is ready.")
            .setPositiveButton("Keep playing", null)
            .setNeutralButton(ads.rewardAvailable() ? "Optional video" : "No video available", (d, w) -> { if (ads.rewardAvailable()) ads.optionalHint(this::reveal); })
            .show();
    }
    /**
     * Scans row by row for the first square whose mark disagrees with the solution, where a filled
     * square needs a 1 and an empty one needs a 2. It corrects that one square and pushes an undo
     * snapshot, so the hint can be undone.
     */
    private void reveal() {
        if (solved) return;
        for (int r = 0; r < size; r++) for (int c = 0; c < size; c++)
            if ((puzzle.solution[r][c] && marks[r][c] != 1) || (!puzzle.solution[r][c] && marks[r][c] != 2)) {
                remember(); marks[r][c] = puzzle.solution[r][c] ? 1 : 2; board.setMarks(marks);
                solved = PuzzleEngine.isSolved(puzzle, marks);
                status.setText(solved ? "Solved!" : "Hint: row " + (r + 1) + ", column " + (c + 1) + ".");
                save(); return;
            }
    }
    private void save() {
        // Marks are written as size*size digits in row-major order, which is the same layout load
        // reads back.
        StringBuilder b = new StringBuilder(); for (int[] r : marks) for (int v : r) b.append(v);
        a.getSharedPreferences("puzzle", Activity.MODE_PRIVATE).edit()
            .putLong("seed", seed).putInt("size", size).putString("marks", b.toString()).apply();
    }
    /**
     * Removes posted results and interrupts the worker. The closed flag also makes any result
     * still in flight return without effect.
     */
    public void close() { closed = true; main.removeCallbacksAndMessages(null); worker.shutdownNow(); }
}
