import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// the game started once in MicroEmulator's headless host, played through its keys and menu
class Phone {
    static Game game;

    static Game game() {
        if (game == null) {
            // The in-memory record store starts empty for each test run. The screen is 320 × 240,
            // so the board's top is at 29.
            Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "320", "240", "FlingMIDlet"});
            game = ((FlingMIDlet) MIDletBridge.getCurrentMIDlet()).game;
        }
        return game;
    }

    static Object screen() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    // waits, between two frames of the game, until the condition holds
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The same lock as tick() and keyPressed(), so the condition sees the game between
            // frames.
            synchronized (game) {
                if (condition.getAsBoolean()) {
                    return;
                }
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    // the left soft key back to the menu, then a line of it
    static Board choose(String choice) throws InterruptedException {
        // -6 reaches the menu the same way the left soft key does.
        game().keyPressed(-6);
        waitFor(() -> screen() instanceof List);
        List menu = (List) screen();
        for (int i = 0; i < menu.size(); ++i) {
            if (menu.getString(i).equals(choice)) {
                menu.setSelectedIndex(i, true);
                // Game listens to the menu, so the selection goes to its commandAction.
                game.commandAction(List.SELECT_COMMAND, menu);
                waitFor(() -> !Game.boardView.intro);
                return Game.boardView;
            }
        }
        fail("no " + choice + " in the menu");
        return null;
    }

    static void press(int gameAction) {
        game.keyPressed(game.getKeyCode(gameAction));
    }

    // moves the cursor onto the piece with the arrows, selects it and pushes it; waits for the push to end or be refused
    static void push(int row, int col, int gameAction) throws InterruptedException {
        Board board = Game.boardView;
        // Only down and right are pressed, so the cursor has to be able to reach the cell that
        // way.
        while (board.cursorRow != row) {
            press(Canvas.DOWN);
        }
        while (board.cursorCol != col) {
            press(Canvas.RIGHT);
        }
        int moves = board.historyCount;
        // Cleared so that an earlier refusal does not end the wait at once.
        board.blocked = false;
        board.stuck = false;
        press(Canvas.FIRE);
        press(gameAction);
        waitFor(() -> board.historyCount != moves || board.blocked || board.stuck || board.intro);
    }

    // the board's rows as Board.save writes them, 'O' a piece
    static String rows(Board board) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        board.save(new DataOutputStream(bytes));
        byte[] saved = bytes.toByteArray();
        StringBuffer rows = new StringBuffer();
        for (int cell = 0; cell < 56; ++cell) {
            // The grid starts after 4 head bytes, one byte per cell, -1 meaning empty.
            rows.append(saved[4 + cell] == -1 ? '.' : 'O').append(cell % 8 == 7 ? " " : "");
        }
        return rows.toString().trim();
    }

    // saves a game of these rows, 'O' a piece, with no moves made, then takes Resume from the menu
    static Board resume(int hintsLeft, String... rows) throws Exception {
        game();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(Game.levelProgress);
        out.writeByte(Game.difficulty);
        byte[] grid = new byte[56];
        int count = 0;
        for (int cell = 0; cell < 56; ++cell) {
            // Rows shorter than 8 are padded with empty cells.
            boolean piece = cell / 8 < rows.length && (rows[cell / 8] + "........").charAt(cell % 8) == 'O';
            // Pieces are numbered in reading order from 0.
            grid[cell] = piece ? (byte) count++ : -1;
        }
        // The last two head bytes both carry the piece count.
        out.write(new byte[]{0, 0, (byte) count, (byte) count});
        out.write(grid);
        out.write(grid);
        out.write(new byte[19 * 56]);
        out.writeByte(1);
        out.write(new byte[20 * 6]);
        // hints: left, used (past the stored moves), the extra one, no stored moves, no moves made
        out.write(new byte[]{(byte) hintsLeft, 4, 1, -1, -1, -1, -1, 0});
        // "fling" is the name of Game's store.
        RecordStore store = RecordStore.openRecordStore("fling", true);
        if (store.getNumRecords() == 0) {
            // setRecord needs record 1 to exist, so an empty one is added first.
            store.addRecord(new byte[0], 0, 0);
        }
        store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
        return choose("Resume");
    }
}
