/*
 * PuzzleEngine's rules: run-length clues, the uniqueness search and the solved check.
 */
package com.dalsaro.oem;

import static org.junit.Assert.*;

import org.junit.Test;

public class PuzzleEngineTest {
    private static void rejects(Runnable call) {
        try { call.run(); fail("accepted"); } catch (IllegalArgumentException expected) { }
    }

    @Test public void cluesAreRunLengthsAndAnEmptyLineIsZero() {
        assertArrayEquals(new int[]{2, 1}, PuzzleEngine.clues(new boolean[]{true, true, false, true}));
        assertArrayEquals(new int[]{0}, PuzzleEngine.clues(new boolean[]{false, false}));
    }

    @Test public void countSolutionsTellsUniqueAmbiguousAndImpossible() {
        int[][] cross = {{1}, {1}, {3}};
        assertEquals(1, PuzzleEngine.countSolutions(cross, new int[][]{{1}, {3}, {1}}, 2));
        assertEquals(2, PuzzleEngine.countSolutions(new int[][]{{1}, {1}}, new int[][]{{1}, {1}}, 2));
        assertEquals(0, PuzzleEngine.countSolutions(new int[][]{{3, 3}}, new int[][]{{1}, {1}, {1}, {1}, {1}}, 2));
        rejects(() -> PuzzleEngine.countSolutions(new int[][]{{0, 1}}, new int[][]{{1}}, 2));
        rejects(() -> PuzzleEngine.countSolutions(new int[11][], new int[][]{{1}}, 2));
    }

    @Test public void createIsRepeatableAndUnique() {
        PuzzleEngine.Puzzle p = PuzzleEngine.create(42, 10);
        assertArrayEquals(p.rowClues, PuzzleEngine.create(42, 10).rowClues);
        assertEquals(1, PuzzleEngine.countSolutions(p.rowClues, p.colClues, 2));
        rejects(() -> PuzzleEngine.create(42, 7));
    }

    @Test public void crossesCountAsEmptyWhenChecking() {
        PuzzleEngine.Puzzle p = PuzzleEngine.create(7, 5);
        int[][] marks = new int[5][5];
        for (int r = 0; r < 5; r++) for (int c = 0; c < 5; c++) marks[r][c] = p.solution[r][c] ? 1 : 2;
        assertTrue(PuzzleEngine.isSolved(p, marks));
        for (int r = 0; r < 5; r++) for (int c = 0; c < 5; c++) if (!p.solution[r][c]) marks[r][c] = 1;
        assertFalse(PuzzleEngine.isSolved(p, marks));
        marks[0][0] = 3;
        rejects(() -> PuzzleEngine.isSolved(p, marks));
        rejects(() -> PuzzleEngine.isSolved(p, new int[4][5]));
    }
}
