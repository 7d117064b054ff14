/*
 * Plays whole moves through Phone's key presses on the running game: an Easy level by its stored
 * solution, a push down a line and its undo, the refused pushes, and the cue after a move that
 * leaves no push.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GameTest {
    private static final int[] PUSH = {Canvas.RIGHT, Canvas.LEFT, Canvas.DOWN, Canvas.UP};

    @Test
    public void playsAnEasyLevelByItsStoredSolutionAndTheNextOneStarts() throws Exception {
        Phone.game();
        Board board = Phone.choose("Easy");
        // The level on screen is taken as one less than levelProgress. Its 14-byte record keeps up
        // to four packed moves in bytes 9 to 12, with -1 ending them early.
        int level = Game.levelProgress[0] - 1;
        byte[] record = new byte[14];
        System.arraycopy(ImageUtil.readResource("/compactLevelData.dat", board), 14 * level, record, 0, 14);
        for (int i = 9; i < 13 && record[i] != -1; ++i) {
            int move = record[i] & 0xff;
            Phone.push(move >> 5, (move >> 2) & 7, PUSH[move & 3]);
        }
        assertEquals(level + 2, Game.levelProgress[0]);
        assertTrue(board.intro);
        assertEquals(3, board.pieceTotal);
    }

    @Test
    public void aPushRunsDownTheLineAndTheLastPieceLeaves() throws Exception {
        Board board = Phone.resume(3, "O.O.OO.O", "", "O");
        // Pushing right from (0,0): each piece in row 0 stops against the next, and the one at
        // column 7 leaves, so 6 pieces become 5.
        Phone.push(0, 0, Canvas.RIGHT);
        assertEquals(".O.OO.O. ........ O....... ........ ........ ........ ........", Phone.rows(board));
        assertEquals(5, board.pieceCount);

        Phone.game.keyPressed(Canvas.KEY_STAR);
        assertEquals("O.O.OO.O ........ O....... ........ ........ ........ ........", Phone.rows(board));
        assertEquals(1, board.historyCount);
    }

    @Test
    public void refusesAPushIntoANeighbourWithNothingToHitOrOffTheEdge() throws Exception {
        Board board = Phone.resume(3, "OO......", "", "....O...");
        Phone.push(0, 1, Canvas.LEFT);
        assertTrue(board.blocked);
        Phone.push(0, 1, Canvas.RIGHT);
        assertTrue(board.stuck);
        Phone.push(0, 0, Canvas.LEFT);
        assertTrue(board.stuck);
        assertEquals("OO...... ........ ....O... ........ ........ ........ ........", Phone.rows(board));
        assertEquals(1, board.historyCount);
    }

    @Test
    public void aMoveThatLeavesNoPushSaysSo() throws Exception {
        Board board = Phone.resume(3, "O.O.....", "", "O.......");
        // The push leaves (0,1) and (2,0), which share no row or column, so no push can hit
        // anything.
        Phone.push(0, 0, Canvas.RIGHT);
        assertFalse(board.hasMoves());
        assertEquals("No moves left: * undoes", Feedback.text);
    }
}
