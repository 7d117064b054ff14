/*
 * Runs the game screen. The start menu picks the tutorial, a difficulty or the saved game.
 * commandAction then builds a new Board as boardView and starts its level. A thread started in the
 * constructor ticks and repaints about fps times a second while the canvas is shown. Key presses,
 * menu commands and tick all hold the Game's lock, so a frame never falls inside a key's handling.
 * Flags carry word to tick: board.moveEnded leads to the next level or tutorial step, soundEvent
 * to one tone, and boardDirty to a save in a single record. tick clears each flag after acting on
 * it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// the game screen and its loop, the start menu, and the saved game
public class Game extends Canvas implements Runnable, CommandListener {
    /**
     * At 20, each frame gets 1000 / 20 = 50 ms, and run sleeps whatever part of that the frame
     * left.
     */
    public static int fps = 20;
    public static int screenWidth;
    public static int screenHeight;
    // the smaller side of the screen
    public static int displaySize;
    public static int boardTop;
    public static boolean tutorial;
    /**
     * True only for the startLevel call made on Resume; it is lowered right after that call.
     */
    public static boolean resume;
    public static int difficulty;
    // the next level of each difficulty
    public static byte[] levelProgress = new byte[3];
    /**
     * Index into TONES; tick plays it once and sets it back to 0, so 0 means no sound.
     */
    public static int soundEvent;
    public static boolean boardDirty;
    public static Renderable activeView;
    public static Board boardView;
    public static String cuePiece = "Fire selects it, an arrow pushes it";
    public static String cueEmpty = "Arrows move, * undoes, # hints";
    public static String cueSliding = "Fling!";

    private static final String STORE = "fling";
    private static final String[] DIFFICULTIES = {"Easy", "Medium", "Hard"};
    // MIDI notes by soundEvent: 3 refused, 4 hint, 5 undo, 6 slide
    private static final int[] TONES = {0, 0, 0, 40, 84, 60, 72};
    // the tutorial's line for each step
    private static final String[] TUTORIAL = {
            "Tutorial",
            "A push: the piece it hits flies off",
            "No push into a neighbour (fire)",
            "Nor with nothing to hit (fire)",
            "Select the piece, push it left",
            "Now push it right",
            "One piece left: solved! (fire)"};

    private MIDlet midlet;
    private List menu = new List("Fling", List.IMPLICIT);
    private Command menuCommand = new Command("Menu", Command.BACK, 1);
    private int tutorialStep;

    public Game(MIDlet midlet) {
        this.midlet = midlet;
        this.setFullScreenMode(true);
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        displaySize = Math.min(screenWidth, screenHeight);
        // Centres seven rows of 26 pixels: on a 240-pixel-high screen, (240 - 182) / 2 = 29.
        boardTop = (screenHeight - 7 * 26) / 2;
        this.addCommand(this.menuCommand);
        this.setCommandListener(this);
        this.menu.setCommandListener(this);
        this.showMenu();
        // The loop starts after the menu is shown. It runs only while this canvas is shown, so
        // tick and paint never see a null boardView before the first choice.
        new Thread(this).start();
    }

    // Resume is offered where a game is saved; reading it takes the saved progress back
    private void showMenu() {
        this.menu.deleteAll();
        this.menu.append("Tutorial", null);
        for (int i = 0; i < 3; ++i) {
            this.menu.append(DIFFICULTIES[i], null);
        }
        if (this.readSave() != null) {
            this.menu.append("Resume", null);
        }
        this.menu.append("Exit", null);
        Display.getDisplay(this.midlet).setCurrent(this.menu);
    }

    public synchronized void commandAction(Command command, Displayable displayable) {
        if (command == this.menuCommand) {
            tutorial = false;
            this.showMenu();
            return;
        }
        String choice = this.menu.getString(this.menu.getSelectedIndex());
        if (choice.equals("Exit")) {
            this.midlet.notifyDestroyed();
            return;
        }
        Board board = new Board();
        boardView = board;
        board.init();
        if (choice.equals("Resume")) {
            // readSave runs again to get a fresh stream. It restores levelProgress and difficulty,
            // then board.load reads the rest of the same record, so the level passed to startLevel
            // is the saved one.
            board.load(this.readSave());
            resume = true;
            board.startLevel(levelProgress[difficulty]);
            resume = false;
        } else {
            // Tutorial leaves difficulty as it was, so its opening board is that difficulty's
            // current level; Easy, Medium or Hard set the index to 0, 1 or 2.
            tutorial = choice.equals("Tutorial");
            this.tutorialStep = 0;
            for (int i = 0; i < 3; ++i) {
                if (choice.equals(DIFFICULTIES[i])) {
                    difficulty = i;
                }
            }
            board.startLevel(levelProgress[difficulty]);
        }
        Feedback.show(tutorial ? TUTORIAL[0] : "");
        board.playFeedback();
        Display.getDisplay(this.midlet).setCurrent(this);
    }

    /**
     * Paces frames to 1000 / fps ms: a 10 ms frame at 20 fps sleeps 40 ms, and a frame that
     * overran still sleeps 1 ms.
     */
    public void run() {
        while (true) {
            long frameStart = System.currentTimeMillis();
            if (this.isShown()) {
                this.tick();
                this.repaint();
                this.serviceRepaints();
            }
            long rest = 1000 / fps - (System.currentTimeMillis() - frameStart);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    synchronized void tick() {
        Board board = boardView;
        activeView.update();
        if (board.moveEnded) {
            // a move has ended: a piece left the board
            board.moveEnded = false;
            // Only steps 1, 4 and 5 wait for a move to end. Steps 2, 3 and 6 move on by fire in
            // keyPressed, and step 0 moves on when the board's intro ends.
            if (tutorial) {
                if (this.tutorialStep == 1 || this.tutorialStep == 4 || this.tutorialStep == 5) {
                    this.nextTutorialStep();
                }
            } else if (board.pieceCount == 1) {
                board.startLevel(levelProgress[difficulty]);
                board.playFeedback();
            } else if (!board.hasMoves()) {
                Feedback.show("No moves left: * undoes");
            }
        }
        if (tutorial && this.tutorialStep == 0 && !board.intro) {
            this.nextTutorialStep();
        }
        // soundEvent is cleared even when the tone fails, so it is never retried on the next
        // frame.
        if (soundEvent != 0) {
            try {
                Manager.playTone(TONES[soundEvent], 60, 60);
            } catch (Exception e) {
                // no sound on this machine
            }
            soundEvent = 0;
        }
        // Saving at most once a frame lets several changes cost one write. Tutorial boards are
        // never saved, so Resume keeps the last real game.
        if (boardDirty) {
            if (!tutorial) {
                this.save();
            }
            boardDirty = false;
        }
    }

    /**
     * Raises tutorialStep first, sets up the board for the new step, then shows its line. Past
     * step 6 it ends the tutorial and returns to the menu before TUTORIAL, which has 7 lines,
     * would be indexed past its end.
     */
    private void nextTutorialStep() {
        Board board = boardView;
        switch (++this.tutorialStep) {
            case 1:
                board.playTutorialMove();
                break;
            case 2:
                board.setupTutorialBoard();
                break;
            case 3:
                board.showUpArrow();
                break;
            case 4:
                board.hideMarkers();
                board.showLeftArrow();
                break;
            case 5:
                board.showRightArrow();
                break;
            case 6:
                board.hideArrow();
                break;
            default:
                tutorial = false;
                this.showMenu();
                return;
        }
        Feedback.show(TUTORIAL[this.tutorialStep]);
    }

    /**
     * Turns a key into the board's codes: 1 left, 2 right, 3 up, 4 down, 5 fire, 28 for *, 29 for
     * #, and 0 for any other key. Outside the tutorial the board gets every key, 0 included.
     * Inside it, the board gets keys only on steps 4 and 5, where the player pushes.
     */
    protected synchronized void keyPressed(int keyCode) {
        int key = 0;
        if (keyCode == -6) {
            // a full-screen Canvas shows no commands: the left soft key comes here as -6
            this.commandAction(this.menuCommand, this);
            return;
        } else if (keyCode == KEY_STAR) {
            key = 28;
        } else if (keyCode == KEY_POUND) {
            key = 29;
        } else {
            int action = this.getGameAction(keyCode);
            // where the keypad's 2, 4, 6, 8 and 5 have no game action of their own
            if (keyCode == KEY_NUM2) {
                action = UP;
            } else if (keyCode == KEY_NUM4) {
                action = LEFT;
            } else if (keyCode == KEY_NUM6) {
                action = RIGHT;
            } else if (keyCode == KEY_NUM8) {
                action = DOWN;
            } else if (keyCode == KEY_NUM5) {
                action = FIRE;
            }
            switch (action) {
                case LEFT:
                    key = 1;
                    break;
                case RIGHT:
                    key = 2;
                    break;
                case UP:
                    key = 3;
                    break;
                case DOWN:
                    key = 4;
                    break;
                case FIRE:
                    key = 5;
                    break;
            }
        }
        // On steps 2, 3 and 6, fire only moves the tutorial on; other keys there are dropped.
        if (!tutorial || this.tutorialStep == 4 || this.tutorialStep == 5) {
            boardView.onKey(key);
        } else if (key == 5 && (this.tutorialStep == 2 || this.tutorialStep == 3 || this.tutorialStep == 6)) {
            this.nextTutorialStep();
        }
    }

    // MicroEmulator releases * and # as 8 and 3, so that pressing them again comes as a repeat
    protected void keyRepeated(int keyCode) {
        if (keyCode == KEY_STAR || keyCode == KEY_POUND) {
            this.keyPressed(keyCode);
        }
    }

    protected void paint(Graphics g) {
        Board board = boardView;
        g.setColor(0x203048);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0x384c6c);
        for (int i = 0; i < board.cellRegions.length; ++i) {
            int[] cell = board.cellRegions[i];
            // Width and height are reduced by one because drawRect covers width + 1 by height + 1
            // pixels, so each outline stays inside its cell.
            g.drawRect(cell[0], cell[1], cell[2] - 1, cell[3] - 1);
        }
        activeView.draw(g);
        g.setColor(0xffffff);
        StringBuffer title = new StringBuffer();
        if (tutorial) {
            title.append(TUTORIAL[0]);
        } else {
            title.append(DIFFICULTIES[difficulty]).append(" level ").append(levelProgress[difficulty]);
        }
        g.drawString(title.toString(), 4, 6, Graphics.TOP | Graphics.LEFT);
        g.drawString(new StringBuffer().append("Hints ").append(board.hintCountText()).toString(),
                screenWidth - 4, 6, Graphics.TOP | Graphics.RIGHT);
        // The cue sits 6 pixels under the board: with boardTop 29, it is drawn at 29 + 7 * 26 + 6
        // = 217.
        g.drawString(Feedback.text, screenWidth / 2, boardTop + 7 * 26 + 6, Graphics.TOP | Graphics.HCENTER);
    }

    // the progress and the board, in one record
    private void save() {
        // Layout: three levelProgress bytes, one difficulty byte, then whatever the board writes.
        // readSave reads the first two parts in that order, and board.load reads the rest. The
        // first save adds record 1 and later ones overwrite it, so the store keeps one record; a
        // failure is only logged.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(bytes);
            stream.write(levelProgress);
            stream.writeByte(difficulty);
            boardView.save(stream);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            ImageUtil.log("cannot save the game");
        }
    }

    // reads the saved progress back; the stream goes on with the saved board, null when there is none
    private DataInputStream readSave() {
        // Opening with create set to true gives an empty store where none exists, so having no
        // save reads as null rather than an exception. A failed read also gives null.
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            byte[] data = store.getNumRecords() == 0 ? null : store.getRecord(1);
            store.closeRecordStore();
            if (data == null) {
                return null;
            }
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            stream.readFully(levelProgress);
            difficulty = stream.readByte();
            return stream;
        } catch (Exception e) {
            return null;
        }
    }
}
