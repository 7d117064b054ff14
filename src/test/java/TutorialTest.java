/*
 * Walks the tutorial from the menu to its end, answering fire steps with FIRE and push steps with
 * a push, and checks each line shown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class TutorialTest {
    @Test
    public void theTutorialRunsFromTheMenuToItsEnd() throws Exception {
        Board board = Phone.choose("Tutorial");
        Phone.waitFor(() -> Feedback.text.equals("No push into a neighbour (fire)"));
        assertEquals("........ ........ ........ ..O...OO ........ ........ ........", Phone.rows(board));
        Phone.press(Canvas.FIRE);
        assertEquals("Nor with nothing to hit (fire)", Feedback.text);
        Phone.press(Canvas.FIRE);
        assertEquals("Select the piece, push it left", Feedback.text);
        // Left sends (3,2) off and stops the piece at (3,3); right from there sends (3,7) off,
        // leaving one piece.
        Phone.push(3, 6, Canvas.LEFT);
        assertEquals("Now push it right", Feedback.text);
        Phone.push(3, 3, Canvas.RIGHT);
        assertEquals("One piece left: solved! (fire)", Feedback.text);
        Phone.press(Canvas.FIRE);
        assertFalse(Game.tutorial);
        Phone.waitFor(() -> Phone.screen() instanceof List);
    }
}
