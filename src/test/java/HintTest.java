/*
 * Tests hints through the # key on the running game, and on a bare HintEngine for its stored moves
 * and its search of the board.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class HintTest {
    private static final int[] NONE = {255, 255, 255, 255};

    private static void hint(Board board) throws InterruptedException {
        int moves = board.historyCount;
        Phone.game.keyPressed(Canvas.KEY_POUND);
        // A hint plays its move, so a changed historyCount, or the next level's intro after a
        // solving move, shows that it was given.
        Phone.waitFor(() -> board.historyCount != moves || board.intro);
    }

    // the sound the key made, before the game's next frame plays it
    private static int pressedSound(int keyCode) {
        synchronized (Phone.game) {
            Phone.game.keyPressed(keyCode);
            return Game.soundEvent;
        }
    }

    private static byte[][] grid(String... rows) {
        byte[][] grid = new byte[7][8];
        for (int row = 0; row < 7; ++row) {
            for (int col = 0; col < 8; ++col) {
                grid[row][col] = (byte) (row < rows.length && rows[row].charAt(col) == 'O' ? 0 : -1);
            }
        }
        return grid;
    }

    @Test
    public void theHintKeyAloneSolvesANewLevelCountingDown() throws Exception {
        Board board = Phone.choose("Easy");
        int next = Game.levelProgress[0] + 1;
        hint(board);
        assertEquals("2", board.hintCountText());
        hint(board);
        assertEquals(next, Game.levelProgress[0]);
    }

    @Test
    public void theStoredMoveIsGivenWhileTheMovesMadeFollowIt() {
        HintEngine hints = new HintEngine();
        // (1,4) down packs as (12 << 2) | 2 = 50, and (3,4) right as (28 << 2) | 0 = 112; 255
        // marks no further move.
        hints.start(new int[]{((1 * 8 + 4) << 2) | 2, ((3 * 8 + 4) << 2) | 0, 255, 255}, 0, 3, 0);
        assertArrayEquals(new int[]{1, 4, 2}, hints.scriptedHint());
        assertEquals(2, hints.hintsLeft);
        hints.recordMove(1, 4, 2);
        hints.onUndo();
        hints.recordMove(1, 4, 2);
        assertArrayEquals(new int[]{3, 4, 0}, hints.scriptedHint());
        // (3,4) left differs from the stored right, so hintsUsed jumps to 4 and later hints come
        // from the search.
        hints.recordMove(3, 4, 1);
        assertEquals(4, hints.hintsUsed);
    }

    @Test
    public void theSolverGivesTheMoveThatLeadsToOnePieceAndNothingWhereNoneDoes() {
        HintEngine hints = new HintEngine();
        hints.start(NONE, 0, 4, 0);
        // (0,2) left sends (0,0) off, (0,1) right then sends (0,3) off, and (0,2) down sends (2,2)
        // off. (0,0), tried first, has only a right push, and that leads nowhere.
        hints.solve(grid("O.OO....", "........", "..O....."));
        assertArrayEquals(new int[]{0, 2, 1}, new int[]{hints.hintRow, hints.hintCol, hints.hintDir});
        assertEquals(2, hints.hintsLeft);

        // Here no way leads to one piece, and spend runs only when a move is found, so 2 hints
        // remain.
        hints.solve(grid("O.O.....", "........", "..O....."));
        assertEquals(-1, hints.hintDir);
        assertEquals(2, hints.hintsLeft);
    }

    @Test
    public void withoutHintsLeftOnlyAnUnlockedExtraHintPlays() throws Exception {
        // With no hints left and no unlock, # is refused with sound 3. Once unlocked, the extra
        // hint plays one move and is used up, so the next # is refused again.
        Board board = Phone.resume(0, "O.O.O.O.");
        assertEquals(3, pressedSound(Canvas.KEY_POUND));
        Settings.hintsUnlocked = true;
        try {
            hint(board);
            assertEquals(2, board.historyCount);
            assertFalse(board.hints.extraHint);
            assertEquals(3, pressedSound(Canvas.KEY_POUND));
        } finally {
            Settings.hintsUnlocked = false;
        }
    }
}
