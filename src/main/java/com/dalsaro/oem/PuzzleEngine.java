/*
 * Generates nonogram puzzles from a seed and checks whether the player's marks match the solution.
 * create fills random grids, derives run-length clues for each row and column, and keeps the first
 * grid whose clues have exactly one solution. countSolutions expands each clue into every bitmask
 * placement for its line. It then searches row by row, pruning whenever a column's bits so far
 * match no placement of that column's clue. The search has a step budget, and a search that runs
 * out of steps counts as rejecting the candidate grid.
 */
package com.dalsaro.oem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CancellationException;

public final class PuzzleEngine {
    private PuzzleEngine() {}

    /**
     * The same seed and size always give the same puzzle, because java.util.Random is
     * deterministic for a seed.
     */
    public static Puzzle create(long seed, int size) {
        if (size != 5 && size != 10) throw new IllegalArgumentException("size must be 5 or 10");
        Random r = new Random(seed);
        for (int attempt = 0; attempt < 40; attempt++) {
            boolean[][] s = new boolean[size][size];
            for (int row = 0; row < size; row++) for (int col = 0; col < size; col++) s[row][col] = r.nextBoolean();
            int[][] rows = buildRowClues(s, size);
            int[][] cols = buildColClues(s, size);
            try {
                // A thread interrupt aborts generation with an unchecked CancellationException,
                // which is not caught here and reaches the caller.
                if (Thread.currentThread().isInterrupted()) throw new CancellationException();
                // A limit of 2 is enough to tell a unique solution (1) from an ambiguous one
                // without counting every solution.
                if (countSolutions(rows, cols, 2) == 1) return new Puzzle(size, s, rows, cols);
            } catch (SearchLimit ignored) {
                // Treat this candidate as unsuitable.
            }
        }
        boolean[][] s = new boolean[size][size];
        // After 40 rejected candidates, the fallback is a cross through the middle row and column;
        // its clues admit only that one grid, since the full middle row is the only place each
        // single-cell column can be filled.
        for (int i = 0; i < size; i++) for (int j = 0; j < size; j++) s[i][j] = i == size / 2 || j == size / 2;
        return new Puzzle(size, s, buildRowClues(s, size), buildColClues(s, size));
    }

    private static int[][] buildRowClues(boolean[][] s, int size) {
        int[][] rows = new int[size][]; for (int row = 0; row < size; row++) rows[row] = clues(s[row]); return rows;
    }

    private static int[][] buildColClues(boolean[][] s, int size) {
        int[][] cols = new int[size][]; for (int col = 0; col < size; col++) {
            boolean[] line = new boolean[size]; for (int row = 0; row < size; row++) line[row] = s[row][col];
            cols[col] = clues(line);
        }
        return cols;
    }

    /**
     * Runs of true cells become their lengths, so [T,T,F,T] gives [2,1]; an all-false or empty
     * line gives [0], the single-zero form that validateClue accepts.
     */
    public static int[] clues(boolean[] line) {
        if (line == null) throw new IllegalArgumentException("line is null");
        List<Integer> out = new ArrayList<>();
        int run = 0;
        for (boolean b : line) {
            if (b) run++;
            else if (run > 0) { out.add(run); run = 0; }
        }
        if (run > 0) out.add(run);
        if (out.isEmpty()) return new int[]{0};
        int[] r = new int[out.size()];
        for (int i = 0; i < out.size(); i++) r[i] = out.get(i);
        return r;
    }

    public static int countSolutions(int[][] rowClues, int[][] colClues, int limit) {
        if (rowClues == null || colClues == null) throw new IllegalArgumentException("null clues");
        if (limit < 1) throw new IllegalArgumentException("limit must be >= 1");
        int rows = rowClues.length, cols = colClues.length;
        // Bits are packed into int masks, with one bit per cell along a line.
        if (rows > 10 || cols > 10) throw new IllegalArgumentException("Maximum supported grid is 10x10");
        if (rows == 0 || cols == 0) throw new IllegalArgumentException("empty clues");
        for (int[] c : rowClues) if (c == null || c.length == 0) throw new IllegalArgumentException("invalid row clue");
        for (int[] c : colClues) if (c == null || c.length == 0) throw new IllegalArgumentException("invalid col clue");
        for (int[] c : rowClues) validateClue(c);
        for (int[] c : colClues) validateClue(c);

        int[][] rowMasks = new int[rows][];
        for (int i = 0; i < rows; i++) {
            List<Integer> m = new ArrayList<>();
            generateLineMasks(rowClues[i], cols, 0, 0, 0, m);
            rowMasks[i] = toIntArray(m);
            // A clue that cannot fit its line has no placements; for example, [3,3] in 5 cells
            // gives lastStart -2. The puzzle then has no solutions.
            if (rowMasks[i].length == 0) return 0;
        }

        int[][] colMasks = new int[cols][];
        for (int j = 0; j < cols; j++) {
            List<Integer> m = new ArrayList<>();
            generateLineMasks(colClues[j], rows, 0, 0, 0, m);
            colMasks[j] = toIntArray(m);
            if (colMasks[j].length == 0) return 0;
        }

        // found is a one-element array so every recursion level updates the same count.
        int[] found = new int[]{0};
        // The last argument is the search step budget; exceeding it throws SearchLimit.
        solveRows(0, rows, cols, rowMasks,
                new int[rows], colMasks, found, limit, new int[cols], new int[]{100_000});
        return found[0];
    }

    private static void solveRows(int row, int rows, int cols, int[][] cands, int[] chosen,
                                  int[][] colTargets, int[] found, int limit,
                                  int[] currentCols, int[] budget) {
        // The budget is decremented on every call, including pruned branches. SearchLimit is an
        // IllegalStateException, so callers of countSolutions other than create receive it
        // uncaught.
        if (--budget[0] < 0) throw new SearchLimit();
        if (found[0] >= limit) return;
        // Every row has been chosen, so each column's bits must now equal one of its complete
        // placements exactly.
        if (row == rows) {
            for (int col = 0; col < cols; col++) {
                boolean ok = false;
                for (int target : colTargets[col]) if (target == currentCols[col]) { ok = true; break; }
                if (!ok) return;
            }
            found[0]++;
            return;
        }
        for (int mask : cands[row]) {
            if (found[0] >= limit) return;
            boolean feasible = true;
            for (int col = 0; col < cols; col++) {
                // Bit row of a column value holds that column's cell in the current row, so
                // columns are built one bit per row.
                int nextCol = currentCols[col] | (((mask >> col) & 1) << row);
                if (!colPrefixFeasible(nextCol, row, rows, rows - row - 1, colTargets[col])) {
                    feasible = false;
                    break;
                }
            }
            if (!feasible) continue;
            // Restoring from the clone clears the bits this mask just set before trying the next
            // candidate.
            int[] saved = currentCols.clone();
            for (int col = 0; col < cols; col++) currentCols[col] |= ((mask >> col) & 1) << row;
            chosen[row] = mask;
            solveRows(row + 1, rows, cols, cands, chosen, colTargets, found,
                    limit, currentCols, budget);
            System.arraycopy(saved, 0, currentCols, 0, cols);
        }
    }

    private static boolean colPrefixFeasible(int bits, int upTo, int rows, int remaining, int[] targets) {
        // The mask keeps bits 0..upTo, so after row 1 only the top two cells of each column are
        // compared; for example, upTo 1 gives 0b11.
        int prefixMask = upTo >= 31 ? -1 : ((1 << (upTo + 1)) - 1);
        for (int target : targets) if ((target & prefixMask) == (bits & prefixMask)) return true;
        return false;
    }

    /**
     * Each block is placed at every start that leaves room for the remaining blocks and their
     * one-cell gaps. For [2,1] in 5 cells, lastStart is 1 for the 2, which gives masks 0b01011,
     * 0b10011 and 0b10110.
     */
    private static void generateLineMasks(int[] clue, int cells, int pos, int idx, int mask, List<Integer> out) {
        if (idx == clue.length) { out.add(mask); return; }
        // A [0] clue allows only the empty line; without this check the loop would add a mask for
        // each zero-length "block".
        if (clue.length == 1 && clue[0] == 0) { out.add(0); return; }
        int n = clue[idx];
        int remainingMinNeeded = 0;
        for (int j = idx + 1; j < clue.length; j++) remainingMinNeeded += clue[j] + 1;
        int lastStart = cells - n - remainingMinNeeded;
        for (int start = pos; start <= lastStart; start++) {
            int m = mask;
            for (int i = start; i < start + n; i++) m |= 1 << i;
            generateLineMasks(clue, cells, start + n + 1, idx + 1, m, out);
        }
    }

    private static void validateClue(int[] clue) {
        // Zero is allowed only as the lone [0] empty-line clue; any other zero or negative run is
        // rejected.
        if (clue.length == 1 && clue[0] == 0) return;
        for (int n : clue) if (n <= 0) throw new IllegalArgumentException("Invalid clue");
    }

    private static int[] toIntArray(List<Integer> list) {
        int[] r = new int[list.size()];
        for (int i = 0; i < list.size(); i++) r[i] = list.get(i);
        return r;
    }

    public static final class Puzzle {
        public final int size;
        public final boolean[][] solution;
        public final int[][] rowClues, colClues;
        Puzzle(int size, boolean[][] solution, int[][] rowClues, int[][] colClues) {
            // The constructor copies the arrays, so later changes to the caller's arrays do not
            // reach the puzzle.
            this.size = size; this.solution = deepCopy(solution); this.rowClues = deepCopyInt(rowClues); this.colClues = deepCopyInt(colClues);
        }

        private static boolean[][] deepCopy(boolean[][] src) {
            boolean[][] out = new boolean[src.length][];
            for (int i = 0; i < src.length; i++) out[i] = Arrays.copyOf(src[i], src[i].length);
            return out;
        }

        private static int[][] deepCopyInt(int[][] src) {
            int[][] out = new int[src.length][];
            for (int i = 0; i < src.length; i++) out[i] = Arrays.copyOf(src[i], src[i].length);
            return out;
        }
    }

    public static boolean isSolved(Puzzle puzzle, int[][] marks) {
        if (puzzle == null) throw new IllegalArgumentException("puzzle is null");
        if (marks == null) throw new IllegalArgumentException("marks is null");
        int size = puzzle.size;
        if (marks.length != size) throw new IllegalArgumentException("marks row count mismatch");
        for (int row = 0; row < size; row++) {
            if (marks[row] == null || marks[row].length != size) throw new IllegalArgumentException("marks col count mismatch at row " + row);
        }
        for (int row = 0; row < size; row++) {
            for (int col = 0; col < size; col++) {
                int m = marks[row][col];
                // Crosses (2) are treated like unmarked cells; only the filled cells must match
                // the solution exactly.
                if (m != 0 && m != 1 && m != 2) throw new IllegalArgumentException("invalid mark value " + m);
                if (puzzle.solution[row][col]) {
                    if (m != 1) return false;
                } else {
                    if (m == 1) return false;
                }
            }
        }
        return true;
    }

    /** Thrown when the uniqueness search runs out of its step budget. */
    private static final class SearchLimit extends IllegalStateException {}
}
