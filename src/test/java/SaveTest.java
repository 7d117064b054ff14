/*
 * Checks the saved game: Resume gives a new board with the same rows, hint count and undo history,
 * and the menu drops Resume once the store is deleted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest {
    @Test
    public void resumeBringsBackTheBoardItsHistoryAndHints() throws Exception {
        Board board = Phone.resume(3, "O.O.O.O.");
        Phone.push(0, 0, Canvas.RIGHT);
        int moves = board.historyCount;
        Phone.game.keyPressed(Canvas.KEY_POUND);
        Phone.waitFor(() -> board.historyCount != moves);
        String played = Phone.rows(board);

        Board resumed = Phone.choose("Resume");
        assertNotSame(board, resumed);
        assertEquals(played, Phone.rows(resumed));
        assertEquals("2", resumed.hintCountText());
        // Two undos take back the hint's move and the push, showing that the history came back
        // with the board.
        Phone.game.keyPressed(Canvas.KEY_STAR);
        Phone.game.keyPressed(Canvas.KEY_STAR);
        assertEquals("O.O.O.O. ........ ........ ........ ........ ........ ........", Phone.rows(resumed));
    }

    @Test
    public void withNoSavedGameTheMenuHasNoResume() throws Exception {
        Phone.choose("Easy");
        // Deleted while a game is on screen, so the menu built next finds no record.
        RecordStore.deleteRecordStore("fling");
        Phone.game.keyPressed(-6);
        Phone.waitFor(() -> Phone.screen() instanceof List);
        List menu = (List) Phone.screen();
        for (int i = 0; i < menu.size(); ++i) {
            assertFalse(menu.getString(i).equals("Resume"));
        }
    }
}
