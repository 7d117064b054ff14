/*
 * Runs a 7-row by 8-column sliding-piece puzzle board. It builds a level from per-column bit masks
 * and moves a cursor from key codes or hints. It animates each push as a chain: the sliding piece
 * stops beside the piece it hits, and that piece carries on until the last one leaves the board.
 * onKey and applyHint only queue a push; update starts it once no slide runs and advances it frame
 * by frame, and endMove clears the departed piece and stores an undo snapshot. init must run
 * before startLevel or load, because loadImages sets the board origin that pieces and cell bounds
 * copy.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tile x and y are pixel coordinates relative to the board origin in 26-pixel cells: the piece at
 * row r, column c sits at (c * 26, r * 26).
 */
public class Board implements Renderable {
    /**
     * Cells are indexed grid[row][col], with rows 0 to 6 and columns 0 to 7.
     */
    private static final int GRID_ROWS = 7;
    private static final int GRID_COLS = 8;

    // number of pieces currently on the grid
    public int pieceCount;
    /**
     * Raised by endMove after each completed chain.
     */
    public boolean moveEnded = false;
    public boolean visible = false;
    /**
     * Set when a push is refused because another piece sits directly next to the pushed one in
     * that direction.
     */
    public boolean blocked;
    /**
     * Set when a push is refused because the piece is on that edge or has no piece to hit in that
     * direction.
     */
    public boolean stuck;
    private boolean initialized = false;
    public HintEngine hints;

    // cursor position
    public int cursorRow;
    /**
     * onKey wraps the cursor at the edges, so cursorRow stays in 0..6 and cursorCol in 0..7; draw
     * and playFeedback index grid with them.
     */
    public int cursorCol;

    // grid cell of the piece currently sliding
    private int slideRow;
    /**
     * The moving piece stays registered in grid at slideRow/slideCol until placePiece moves it to
     * its landing cell or endMove clears the cell, so draw keeps finding it through the grid
     * during the slide.
     */
    private int slideCol;
    /**
     * Id of the piece being animated; startDrag sets it to the pushed piece and each collision in
     * update hands it to the piece that was hit.
     */
    private byte movingPiece;
    /**
     * Number of ids handed out when the level was built; update and the intro use it as the bound
     * on pieces, while pieceCount is recounted from the grid by pushUndo and drops as pieces
     * leave.
     */
    public int pieceTotal;
    /**
     * Twenty Tile objects are allocated once and reused across levels, indexed by the ids stored
     * in grid.
     */
    private Tile[] pieces;
    /**
     * Each cell holds a piece id or EMPTY.
     */
    private byte[][] grid;

    /**
     * While true, onKey ignores input and draw reveals pieces one at a time in introOrder; update
     * clears it after the last reveal.
     */
    public boolean intro;
    private int introIndex;
    /**
     * Frames left before the next piece is revealed.
     */
    private int introTimer;
    private int[] introOrder;

    private static byte ZERO = 0;
    /**
     * Marks a free grid cell; ids start at 0, so -1 never clashes with a piece.
     */
    private static byte EMPTY = -1;

    private int[][] levelPresets = {{16, 0, 0, 0, 0, 100, 0, 0}, {4, 0, 52, 80, 64, 0, 38, 0}, {64, 66, 0, 2, 64, 33, 16, 20},
            {0, 2, 2, 64, 8, 27, 34, 0}, {0, 0, 20, 72, 64, 1, 1, 50}, {34, 4, 3, 1, 0, 32, 1, 65},
            {0, 18, 2, 17, 0, 16, 24, 36}, {4, 1, 64, 80, 16, 1, 16, 9}, {8, 100, 0, 0, 16, 1, 24, 12}};
    private int[][] pieceColors = new int[][]{
            {45, 53, 37, 255},
            {18, 16, 14, 35},
            {52, 49, 23, 18},
            {13, 14, 11, 43},
            {15, 34, 6, 27},
            {7, 3, 5, 47},
            {35, 23, 37, 36},
            {38, 37, 7, 50},
            {41, 25, 29, 30}
    };
    private int[] pieceHues = new int[]{
            117,
            136,
            55,
            140,
            136,
            200,
            162,
            119,
            217,
    };

    /**
     * Up to 20 grid snapshots, oldest first; slot 0 is the layout right after loading, and the
     * newest normally matches the board after the latest completed move or undo.
     */
    private byte[][][] history;
    public int historyCount = 0;

    // one bit mask per line of the level layout
    private int[] lineMasks;
    /**
     * Four bytes read from the level record (all 255 in the tutorial), passed unchanged to
     * hints.start together with hintAlgo.
     */
    private int[] solution;
    private int hintAlgo;

    /**
     * Screen position of the grid's top-left corner, set by loadImages; Tiles receive it as
     * offsetX/offsetY and draw adds it to cell coordinates.
     */
    public int originX;
    public int originY;

    /**
     * Record number within the current difficulty's group of 100 in the level file, -1 until a
     * level is read.
     */
    public int levelIndex = -1;
    /**
     * Marker byte of the last level read; loadLevelData skips following records that carry the
     * same marker.
     */
    private int levelMarker = -1;

    private static int STATE_IDLE = 0;
    private static int STATE_MOVING = 1;
    private static int STATE_SOLVED = 2;

    /**
     * Direction of the running slide as -1, 0 or 1 per axis with only one axis nonzero; update
     * picks its collision check and Tile direction from it, and playFeedback treats both zero as
     * idle.
     */
    private int slideDX;
    private int slideDY;

    /**
     * Set by key 5 or 6 on an occupied cell; while set, arrow keys queue a push from the cursor
     * cell instead of moving the cursor, so the cursor stays on the selected piece.
     */
    public boolean pieceSelected;
    /**
     * True from the start of a push until endMove, covering the whole chain, not a single piece.
     */
    public boolean sliding;

    /**
     * A push queued by onKey or applyHint; update runs it through applyPendingDrag only when no
     * slide is running, so a push entered mid-animation waits instead of disturbing the chain in
     * progress.
     */
    private boolean pendingSlide;
    /**
     * Key code of the queued push: 1 left, 2 right, 3 up, 4 down.
     */
    private int pendingDrag;
    private int pendingRow;
    private int pendingCol;

    /**
     * Per-frame speed increment, set again from the display size on every sliding update.
     */
    private int slideSteps = 0;
    private int slideSpeed = 0;

    private static int[][] directions = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    private Image arrowImage;
    private Image arrowUpImage;
    private Image wrongMoveImage;
    private Image cursorImage;
    /**
     * Half the selector image width, which is the size of one of its two side-by-side frames and
     * of the square clip that shows one of them.
     */
    private int cursorHalfWidth;
    /**
     * Frames left before displayBlink flips.
     */
    private int blinkTimer;
    private boolean displayBlink;

    /**
     * Screen rectangle {x, y, width, height} of each cell in row-major order, built by
     * buildCellBounds once the origin is known.
     */
    public int[][] cellRegions;

    /**
     * Column shift added to the tutorial's fixed cursor, arrow and marker positions; loadLevel
     * sets it to 1 for the tutorial layout.
     */
    private int boardOffsetCol = 0;

    /**
     * Accumulated displacement: each sliding update adds slideSteps in the slide direction and
     * then moves the piece by the whole total, so the piece speeds up as it goes.
     */
    private int slideOffsetX = 0;
    private int slideOffsetY = 0;

    /**
     * Cell column and row of the tutorial arrow; -1 in either hides it.
     */
    private int arrowX = -1;
    private int arrowY = -1;
    /**
     * 0 right, 1 left (mirrored image), 2 down, 3 up; any other value draws nothing.
     */
    private int arrowDirection = -1;

    /**
     * Pixel offsets along the arrow's axis, stepped one per frame by update so the arrow bobs out
     * to 5 pixels and back.
     */
    private int[] arrowOffsets = new int[]{1, 2, 3, 4, 5, 4, 3, 2};
    private int arrowFrame = 0;

    /**
     * Cell of the blinking wrong-move marker in the tutorial; -1 hides it.
     */
    private int markerCol = -1;
    private int markerRow = -1;
    private boolean markerBlink;
    private int markerBlinkTimer = 0;
    private final int MARKER_BLINK_PERIOD = Game.fps;

    private boolean reserved = false;

    /**
     * Only allocates: images, origin and cell bounds come from init, and board content from
     * startLevel or load.
     */
    public Board() {
        this.initialized = false;
        this.hints = new HintEngine();
        this.grid = new byte[GRID_ROWS][GRID_COLS];
        this.pieces = new Tile[20];

        for (int idx = 0; idx < 20; ++idx) {
            this.pieces[idx] = new Tile();
        }

        this.slideSpeed = Game.screenHeight / 40;
    }

    /**
     * Loads images before building cell bounds because loadImages sets originX/originY, which
     * buildCellBounds reads.
     */
    public void init() {
        Game.activeView = Game.boardView;
        this.blocked = false;
        this.stuck = false;
        this.loadImages();
        this.buildCellBounds();
        this.initialized = true;
    }

    /**
     * With Game.resume set, the grid stays as load restored it and no intro runs; otherwise
     * loadLevel rebuilds the board and starts the intro.
     */
    public void startLevel(final int index) {
        this.visible = true;
        this.intro = false;
        if (Game.resume) {
            this.resumeLevel();
        } else {
            this.loadLevel(index);
        }
    }

    /**
     * Builds the level from lineMasks (fixed for the tutorial, read from the level file
     * otherwise), numbers pieces in column order, gives them kinds and faces, then starts the
     * intro, the hint engine and the undo history.
     */
    private void loadLevel(final int index) {
        this.intro = true;
        this.introTimer = 1;
        this.introIndex = 0;
        // Fixed to true, so the transposed branch below is the one that runs.
        boolean columnMajor = true;
        // Faces of the four tutorial pieces, indexed by piece id.
        int[] tutorialFaces = new int[]{1, 2, 0, 3};
        if (Game.tutorial) {
            this.boardOffsetCol = 0;
            if (columnMajor) {
                // Column masks: column 2 has bit 3 (row 3), column 6 has 17 = bits 0 and 4 (rows 0
                // and 4), column 7 has bit 3; this yields id 0 at (3,2), id 1 at (0,6), id 2 at
                // (4,6) and id 3 at (3,7).
                this.lineMasks = new int[]{0, 0, 8, 0, 0, 0, 17, 8};
                this.boardOffsetCol = 1;
            } else {
                this.lineMasks = new int[]{32, 0, 0, 68, 32, 0, 0, 0};
            }
            this.solution = new int[]{255, 255, 255, 255};
            this.hintAlgo = 1;
            this.cursorRow = 0;
            // Puts the cursor on piece 1 at row 0, column 6.
            this.cursorCol = 5 + this.boardOffsetCol;
            this.arrowY = -1;
            this.arrowX = -1;
            this.markerRow = -1;
            this.markerCol = -1;
            this.sliding = false;
            this.slideSteps = 0;
            this.slideOffsetX = 0;
            this.slideOffsetY = 0;
        } else {
            this.loadLevelData("/compactLevelData.dat");
        }
        this.pieceCount = 0;
        // Kinds come from three shuffles of five values, so the first 15 ids use each kind exactly
        // three times; ids from 15 on draw a random kind.
        int[] rand0 = ImageUtil.randomPermutation(5);
        int[] rand1 = ImageUtil.randomPermutation(5);
        int[] rand2 = ImageUtil.randomPermutation(5);
        int count = 0;
        int[] kinds = new int[15];
        for (int i = 0; i < 5; ++i) {
            kinds[count++] = rand0[i];
        }
        for (int i = 0; i < 5; ++i) {
            kinds[count++] = rand1[i];
        }
        for (int i = 0; i < 5; ++i) {
            kinds[count++] = rand2[i];
        }
        int mask = 0;
        byte nextId = 0;
        if (columnMajor) {
            // masks describe columns; build them transposed first
            byte[][] transposed = new byte[8][7];
            // Each lineMasks entry here describes a column: bit k set puts a piece in row k,
            // lowest bit first, and ids are handed out in that scan order. Example: mask 5 (binary
            // 101) places pieces in rows 0 and 2.
            for (int row = 0; row < 8; ++row) {
                int val = this.lineMasks[row];
                for (int col = 0; col < 7; ++col) {
                    // Only the low 7 bits are read, one per row; for a signed byte the remainder
                    // test and the arithmetic shift still follow those bits one by one.
                    if (val % 2 != 0) {
                        transposed[row][col] = nextId;
                        ++nextId;
                    } else {
                        transposed[row][col] = EMPTY;
                    }
                    val >>= 1;
                }
            }
            // pieceCount and pieceTotal both start at the number of set bits.
            this.pieceCount = nextId;
            this.pieceTotal = nextId;
            for (int row = 0; row < GRID_ROWS; ++row) {
                for (int col = 0; col < GRID_COLS; ++col) {
                    if (row >= GRID_ROWS) {
                        this.grid[row][col] = EMPTY;
                    } else {
                        // Reading transposed[col][row] puts the column scan back into grid order,
                        // so ids run down each column before moving right.
                        byte id = transposed[col][row];
                        this.grid[row][col] = id;
                        if (id != EMPTY) {
                            this.pieces[id].reset();
                            // Pixel position is the cell times 26, relative to the origin.
                            this.pieces[id].x = col * 26;
                            this.pieces[id].y = row * 26;
                            // Offsets copy the origin now, so loadImages must already have set it.
                            this.pieces[id].offsetX = originX;
                            this.pieces[id].offsetY = originY;
                            if (Game.tutorial) {
                                this.pieces[id].kind = id;
                                this.pieces[id].face = tutorialFaces[id];
                            } else {
                                if (id < kinds.length) {
                                    this.pieces[id].kind = kinds[id];
                                } else {
                                    this.pieces[id].kind = ImageUtil.random(5);
                                }
                                // Non-tutorial pieces get a random face independent of their kind.
                                this.pieces[id].face = ImageUtil.random(4);
                            }
                            this.pieces[id].state = Tile.IDLE;
                            this.pieces[id].frame = 0;
                        }
                    }
                }
            }
        } else {
            for (int row = 0; row < GRID_ROWS; ++row) {
                if (row < 8) {
                    mask = this.lineMasks[row];
                }
                for (int col = 0; col < GRID_COLS; ++col) {
                    if (row >= 8) {
                        this.grid[row][col] = EMPTY;
                    } else if (col < 7) {
                        if (mask % 2 != 0) {
                            this.grid[row][col] = nextId;
                            this.pieces[nextId].reset();
                            this.pieces[nextId].x = col * 26;
                            this.pieces[nextId].y = row * 26;
                            this.pieces[nextId].offsetX = originX;
                            this.pieces[nextId].offsetY = originY;
                            if (Game.tutorial) {
                                this.pieces[nextId].kind = nextId;
                                this.pieces[nextId].face = tutorialFaces[nextId];
                            } else {
                                if (nextId < kinds.length) {
                                    this.pieces[nextId].kind = kinds[nextId];
                                } else {
                                    this.pieces[nextId].kind = ImageUtil.random(5);
                                }
                                this.pieces[nextId].face = ImageUtil.random(4);
                            }
                            this.pieces[nextId].state = Tile.IDLE;
                            this.pieces[nextId].frame = 0;
                            ++nextId;
                        } else {
                            this.grid[row][col] = EMPTY;
                        }
                        mask >>= 1;
                    } else {
                        this.grid[row][col] = EMPTY;
                    }
                }
            }
            this.pieceCount = nextId;
            this.pieceTotal = nextId;
        }
        if (!Game.tutorial) {
            ImageUtil.random(this.pieceTotal);
            // The cursor starts on piece 0, the topmost piece of the leftmost occupied column.
            this.cursorRow = this.pieces[0].y / 26;
            this.cursorCol = this.pieces[0].x / 26;
        }
        // A shuffle of the piece ids; draw reveals introOrder[0] up to introOrder[introIndex - 1].
        this.introOrder = ImageUtil.randomPermutation(this.pieceTotal);
        this.hints.start(this.solution, this.hintAlgo, this.pieceTotal, index);
        this.historyCount = 0;
        // The first snapshot holds the fresh layout and is never removed by undo; pushUndo also
        // recounts pieceCount here.
        this.pushUndo();
        this.pieceSelected = false;
        this.slideDX = 0;
        this.slideDY = 0;
        Game.boardDirty = true;
    }

    /**
     * Resets only selection and slide direction; grid, pieces and history come from an earlier
     * load call.
     */
    private void resumeLevel() {
        debugDump(0, this.grid);
        this.pieceSelected = false;
        this.slideDX = 0;
        this.slideDY = 0;
    }

    /**
     * Level file layout: one group of 100 fixed-size records per difficulty, each record a marker
     * byte, 8 column-mask bytes, 4 solution bytes and 1 hint-algorithm byte. Any read failure is
     * caught and ignored.
     */
    private void loadLevelData(String fname) {
        byte[] data = ImageUtil.readResource(fname, this);
        try {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            // 1 marker + 8 masks + 4 solution + 1 algorithm byte = 14 bytes per record.
            int recordSize = 8 + 4 + 1 + 1;
            int recordsPerGroup = 100;
            // Continues from the saved progress for this difficulty, wrapping to the first record
            // once all 100 have been played.
            this.levelIndex = Game.levelProgress[Game.difficulty];
            if (this.levelIndex >= recordsPerGroup) {
                this.levelIndex = 0;
            }
            // Example: difficulty 2 and levelIndex 7 skip 14 * (200 + 7) = 2898 bytes, landing on
            // the marker of record 207.
            dataInputStream.skipBytes(recordSize * (recordsPerGroup * Game.difficulty + this.levelIndex));
            // skip records carrying the same marker as the previously loaded level
            byte marker;
            while (true) {
                marker = dataInputStream.readByte();

                // Stops at the first record whose marker differs from the last loaded level's, or
                // at record 99 so the scan never enters the next difficulty's group. Example:
                // previous marker 5, records 7 and 8 marked 5, record 9 marked 6 — record 9 loads
                // with levelIndex 9.
                if (this.levelMarker != marker || this.levelIndex == 99) {
                    break;
                }
                // The marker byte is already consumed, so 13 more bytes reach the next record's
                // marker.
                dataInputStream.skipBytes(recordSize - 1);
                ++this.levelIndex;
            }
            this.lineMasks = new int[8];
            for (int i = 0; i < 8; ++i) {
                this.lineMasks[i] = dataInputStream.readByte();
            }
            this.solution = new int[4];
            for (int i = 0; i < 4; ++i) {
                // Solution bytes are read unsigned, giving 0 to 255.
                this.solution[i] = dataInputStream.readUnsignedByte();
            }
            this.hintAlgo = dataInputStream.readUnsignedByte();
            this.levelMarker = marker;
            dataInputStream.close();

            // Progress now points past the record just loaded, so the next call starts after it.
            Game.levelProgress[Game.difficulty] = (byte) (this.levelIndex + 1);
        } catch (Exception ignored) {
        }
    }

    /**
     * Key codes: 1 to 4 move left, right, up, down; 5 and 6 toggle selection; 29 asks for a hint;
     * 28 undoes. All input is ignored during the intro.
     */
    public void onKey(final int key) {
        if (this.intro) return;

        if (key != 6 && key != 5) {
            if (key == 1 || key == 2 || key == 3 || key == 4) {
                // With a piece selected, a direction key queues a push of the piece under the
                // cursor and ends the selection, returning before hint, undo and feedback
                // handling.
                if (this.pieceSelected) {
                    this.pendingDrag = key;
                    this.pendingRow = this.cursorRow;
                    this.pendingCol = this.cursorCol;
                    this.pendingSlide = true;
                    this.pieceSelected = false;
                    return;
                }
                if (key == 1) {
                    this.cursorCol--;
                } else if (key == 2) {
                    this.cursorCol++;
                } else if (key == 3) {
                    this.cursorRow--;
                } else if (key == 4) {
                    this.cursorRow++;
                }
                // Wraparound: left of column 0 goes to column 7, right of column 7 to column 0,
                // and rows likewise between 0 and 6.
                if (this.cursorCol < 0) {
                    this.cursorCol = 7;
                } else if (this.cursorCol >= GRID_COLS) {
                    this.cursorCol = 0;
                }
                if (this.cursorRow < 0) {
                    this.cursorRow = 6;
                } else if (this.cursorRow >= GRID_ROWS) {
                    this.cursorRow = 0;
                }
            }
        } else if (this.pieceSelected) {
            // Key 5 or 6 deselects, or selects only when the cursor cell holds a piece.
            this.pieceSelected = false;
        } else if (this.grid[this.cursorRow][this.cursorCol] != EMPTY) {
            this.pieceSelected = true;
        }
        // Hint and undo are refused while a slide runs; cursor and selection changes above still
        // take effect.
        if (this.sliding) {
            return;
        }

        // A hint is granted when the engine allows one, or as an extra hint once
        // Settings.hintsUnlocked is on; sound 4 marks a granted hint and 3 a refusal.
        if (key == 29) {
            if (this.hints.canHint()) {
                this.applyHint();
                Game.soundEvent = 4;
            } else if (this.hints.extraHint && Settings.hintsUnlocked) {
                this.applyHint();
                Game.soundEvent = 4;
            } else {
                Game.soundEvent = 3;
            }
        } else if (key == 28) {
            this.undo();
        }
        // Cursor moves, selection changes, hints and undo all end with feedback for the cell now
        // under the cursor.
        playFeedback();
    }

    /**
     * Turns the queued push into a slide: startDrag takes the piece at the queued cell, then the
     * matching push method either starts the slide or sets blocked or stuck.
     */
    private void applyPendingDrag() {
        this.startDrag(this.pendingRow, this.pendingCol);
        this.blocked = false;
        this.stuck = false;
        if (this.pendingDrag == 1) {
            this.pushLeft();
        } else if (this.pendingDrag == 2) {
            this.pushRight();
        } else if (this.pendingDrag == 3) {
            this.pushUp();
        } else if (this.pendingDrag == 4) {
            this.pushDown();
        }
        if (this.blocked || this.stuck) {
            this.pieceSelected = false;
        }
        this.pendingSlide = false;
    }

    /**
     * Push rules, the same in all four push methods: a piece on the edge it is pushed toward
     * cannot move (stuck); a neighbour directly in that direction stops it (blocked); otherwise it
     * slides to the cell next to the nearest piece that way, and with none it cannot move (stuck).
     * Sound 6 marks a started slide, 3 a refusal.
     */
    private void pushLeft() {
        boolean hit = false;
        if (this.pendingCol == 0) {
            this.stuck = true;
            Game.soundEvent = 3;
        } else {
            if (this.grid[this.pendingRow][this.pendingCol - 1] == EMPTY) {
                // Example: piece at column 6 with columns 5 and 4 empty and a piece at column 3 —
                // the scan finds column 3 and the slide ends at column 4.
                for (int col = this.pendingCol - 2; col >= 0; --col) {
                    if (this.grid[this.pendingRow][col] != EMPTY) {
                        hit = true;
                        this.slideRow = this.pendingRow;
                        this.slideCol = this.pendingCol;
                        // Direction 1 (left) is recorded with the hint engine; later chain
                        // hand-overs pass -1 and are not recorded.
                        this.setSlide(this.slideRow, this.slideCol, this.slideRow, col + 1, 1);
                        break;
                    }
                }
                if (hit) {
                    this.slideDX = -1;
                    this.slideDY = 0;
                    this.sliding = true;
                    Game.soundEvent = 6;
                } else {
                    this.stuck = true;
                    Game.soundEvent = 3;
                }
            } else {
                this.blocked = true;
                Game.soundEvent = 3;
            }
        }
    }

    /**
     * Mirror of pushLeft toward column 7: the slide stops one cell left of the piece it meets and
     * is recorded as direction 0.
     */
    private void pushRight() {
        boolean hit = false;
        if (this.pendingCol == 7) {
            this.stuck = true;
            Game.soundEvent = 3;
        } else {
            if (this.grid[this.pendingRow][this.pendingCol + 1] == EMPTY) {
                for (int col = this.pendingCol + 2; col < GRID_COLS; ++col) {
                    if (this.grid[this.pendingRow][col] != EMPTY) {
                        hit = true;
                        this.slideRow = this.pendingRow;
                        this.slideCol = this.pendingCol;
                        this.setSlide(this.slideRow, this.slideCol, this.slideRow, col - 1, 0);
                        break;
                    }
                }
                if (hit) {
                    this.slideDX = 1;
                    this.slideDY = 0;
                    this.sliding = true;
                    Game.soundEvent = 6;
                } else {
                    this.stuck = true;
                    Game.soundEvent = 3;
                }
            } else {
                this.blocked = true;
                Game.soundEvent = 3;
            }
        }
    }

    /**
     * Mirror of pushLeft toward row 0: the slide stops one row below the piece it meets and is
     * recorded as direction 3.
     */
    private void pushUp() {
        boolean hit = false;
        if (this.pendingRow == 0) {
            this.stuck = true;
            Game.soundEvent = 3;
        } else {
            if (this.grid[this.pendingRow - 1][this.pendingCol] == EMPTY) {
                for (int row = this.pendingRow - 2; row >= 0; --row) {
                    if (this.grid[row][this.pendingCol] != EMPTY) {
                        hit = true;
                        this.slideRow = this.pendingRow;
                        this.slideCol = this.pendingCol;
                        this.setSlide(this.slideRow, this.slideCol, row + 1, this.slideCol, 3);
                        break;
                    }
                }
                if (hit) {
                    this.slideDX = 0;
                    this.slideDY = -1;
                    this.sliding = true;
                    Game.soundEvent = 6;
                } else {
                    this.stuck = true;
                    Game.soundEvent = 3;
                }
            } else {
                this.blocked = true;
                Game.soundEvent = 3;
            }
        }
    }

    /**
     * Mirror of pushLeft toward row 6: the slide stops one row above the piece it meets and is
     * recorded as direction 2.
     */
    private void pushDown() {
        boolean hit = false;
        if (this.pendingRow == 6) {
            this.stuck = true;
            Game.soundEvent = 3;
        } else {
            if (this.grid[this.pendingRow + 1][this.pendingCol] == EMPTY) {
                for (int row = this.pendingRow + 2; row < GRID_ROWS; ++row) {
                    if (this.grid[row][this.pendingCol] != EMPTY) {
                        hit = true;
                        this.slideRow = this.pendingRow;
                        this.slideCol = this.pendingCol;
                        this.setSlide(this.slideRow, this.slideCol, row - 1, this.slideCol, 2);
                        break;
                    }
                }
                if (hit) {
                    this.slideDX = 0;
                    this.slideDY = 1;
                    this.sliding = true;
                    Game.soundEvent = 6;
                } else {
                    this.stuck = true;
                    Game.soundEvent = 3;
                }
            } else {
                this.blocked = true;
                Game.soundEvent = 3;
            }
        }
    }

    /**
     * Per-frame step: blink timers, intro reveal, starting a queued push, moving the sliding
     * piece, updating every Tile, and finally the collision check that either hands the slide to
     * the hit piece or ends the move for a piece leaving the board.
     */
    public void update() {
        if (!this.initialized) return;
        // displayBlink flips every Game.fps / 10 + 1 frames, switching the cursor frame.
        blinkTimer--;
        if (blinkTimer < 0) {
            displayBlink = !displayBlink;
            blinkTimer = Game.fps / 10;
        }
        if (Game.tutorial) {
            this.arrowFrame += 1;
            if (this.arrowFrame >= this.arrowOffsets.length) this.arrowFrame = 0;
            // The marker stays shown for 2 * MARKER_BLINK_PERIOD + 1 frames and hidden for
            // MARKER_BLINK_PERIOD + 1, since the timer is doubled only when the marker turns on.
            markerBlinkTimer--;
            if (markerBlinkTimer < 0) {
                markerBlink = !markerBlink;
                markerBlinkTimer = MARKER_BLINK_PERIOD;
                if (markerBlink) {
                    markerBlinkTimer += MARKER_BLINK_PERIOD;
                }
            }
        }

        // introTimer starts at 1, so the first piece appears on the second update and each further
        // one Game.fps / 8 + 1 frames later; the intro ends once introIndex reaches pieceTotal.
        if (this.intro) {
            this.introTimer--;
            if (this.introTimer < 0) {
                this.introIndex++;
                if (this.introIndex < this.pieceTotal) {
                    this.introTimer = Game.fps / 8;
                } else {
                    this.intro = false;
                }
            }
        }

        // A queued push waits until the running chain has finished.
        if (this.pendingSlide && !this.sliding) {
            this.applyPendingDrag();
        }

        // The speed step grows with the display: 2 up to 240, 4 up to 400, 8 above.
        if (this.sliding) {
            if (Game.displaySize <= 240) {
                this.slideSteps = 2;
            } else if (Game.displaySize <= 400) {
                this.slideSteps = 4;
            } else {
                this.slideSteps = 8;
            }
            // Offsets accumulate, so the piece accelerates. Example with step 2 sliding right from
            // rest: slideOffsetX becomes 2, 4, 6, so x grows by 2, 4 and 6 — 12 pixels after three
            // frames.
            this.slideOffsetX += this.slideDX * this.slideSteps;
            this.slideOffsetY += this.slideDY * this.slideSteps;
            // Only the axis of the slide is applied to the piece.
            if (this.slideDX != 0) {
                this.pieces[this.movingPiece].x += this.slideOffsetX;
            } else {
                this.pieces[this.movingPiece].y += this.slideOffsetY;
            }
            Tile.animSpeed = 2;
        }

        // Only the sliding piece is flagged as moving, and its direction uses the same codes as
        // setSlide: 0 right, 1 left, 2 down, 3 up.
        for (int i = 0; i < this.pieceTotal; ++i) {
            if (i == this.movingPiece && this.sliding) {
                this.pieces[i].moving = true;
                this.pieces[i].update();
                if (this.slideDX < 0) {
                    this.pieces[i].direction = 1;
                } else if (this.slideDX > 0) {
                    this.pieces[i].direction = 0;
                } else if (this.slideDY < 0) {
                    this.pieces[i].direction = 3;
                } else if (this.slideDY > 0) {
                    this.pieces[i].direction = 2;
                }
            } else {
                this.pieces[i].moving = false;
                this.pieces[i].update();
            }
        }
        // One branch per direction. A target inside the grid is a stop beside another piece: on
        // reaching it, the hit piece becomes the mover with a new target. A target outside the
        // grid means the piece leaves: once it is a full cell past the edge, endMove removes it.
        if (this.sliding) {
            if (this.slideDX < 0) {
                int endRow = this.pieces[this.movingPiece].targetRow;
                int endCol = this.pieces[this.movingPiece].targetCol;
                // True exactly for stop targets: a stop is at least column 1 because a piece lies
                // to its left, while the leaving target is column -1.
                if (endCol - 1 >= 0) {
                    if (this.pieces[this.movingPiece].x <= this.pieces[this.movingPiece].targetX) {
                        // the piece reached its stop; the piece it hit continues the move
                        this.pieces[this.movingPiece].x = this.pieces[this.movingPiece].targetX;
                        // placePiece moves the id from slideRow/slideCol to the landing cell and
                        // restarts the speed offsets for the next mover.
                        this.placePiece(endRow, endCol);
                        this.slideRow = endRow;
                        this.slideCol = endCol - 1;
                        // The hit piece lies directly left of the landing cell and becomes the
                        // mover from its own cell.
                        this.movingPiece = this.grid[endRow][endCol - 1];
                        boolean anotherMove = false;
                        // Searches further left for the next piece; the hit piece will stop just
                        // right of it.
                        for (int iCol = endCol - 2; iCol >= 0; --iCol) {
                            if (this.grid[endRow][iCol] != EMPTY) {
                                anotherMove = true;
                                this.setSlide(endRow, endCol - 1, endRow, iCol + 1, -1);
                                break;
                            }
                        }
                        if (!anotherMove) {
                            // No piece beyond it: target column -1 sends the piece off the left
                            // edge.
                            this.setSlide(endRow, endCol - 1, endRow, -1, -1);
                        }
                        // Returns after the hand-over; the new mover starts moving on the next
                        // update.
                        return;
                    }
                } else if (this.pieces[this.movingPiece].x < -26) {
                    // -26 is one cell width, so the piece has fully left the grid area before its
                    // cell is cleared.
                    this.endMove();
                }
            } else if (this.slideDX > 0) {
                final int endRow = this.pieces[this.movingPiece].targetRow;
                final int endCol = this.pieces[this.movingPiece].targetCol;
                // Stop targets are at most column 6 and the leaving target is GRID_COLS, so this
                // separates them as in the left branch.
                if (endCol + 1 < GRID_COLS) {
                    if (this.pieces[this.movingPiece].x >= this.pieces[this.movingPiece].targetX) {
                        this.pieces[this.movingPiece].x = this.pieces[this.movingPiece].targetX;
                        this.placePiece(endRow, endCol);
                        this.slideRow = endRow;
                        this.slideCol = endCol + 1;
                        this.movingPiece = this.grid[endRow][endCol + 1];
                        boolean anotherMove = false;
                        for (int iCol = endCol + 2; iCol < GRID_COLS; ++iCol) {
                            if (this.grid[endRow][iCol] != EMPTY) {
                                anotherMove = true;
                                this.setSlide(endRow, endCol + 1, endRow, iCol - 1, -1);
                                break;
                            }
                        }
                        if (!anotherMove) {
                            // Target column 8 is one past the last column; the piece leaves once x
                            // passes Game.screenWidth.
                            this.setSlide(endRow, endCol + 1, endRow, GRID_COLS, -1);
                        }
                        return;
                    }
                } else if (this.pieces[this.movingPiece].x > Game.screenWidth) {
                    this.endMove();
                }
            } else if (this.slideDY < 0) {
                final int endRow = this.pieces[this.movingPiece].targetRow;
                final int endCol = this.pieces[this.movingPiece].targetCol;
                if (endRow - 1 >= 0) {
                    if (this.pieces[this.movingPiece].y <= this.pieces[this.movingPiece].targetY) {
                        this.pieces[this.movingPiece].y = this.pieces[this.movingPiece].targetY;
                        this.placePiece(endRow, endCol);
                        this.slideRow = endRow - 1;
                        this.slideCol = endCol;
                        this.movingPiece = this.grid[endRow - 1][endCol];
                        boolean anotherMove = false;
                        for (int iRow = endRow - 2; iRow >= 0; --iRow) {
                            if (this.grid[iRow][endCol] != EMPTY) {
                                anotherMove = true;
                                this.setSlide(endRow - 1, endCol, iRow + 1, endCol, -1);
                                break;
                            }
                        }
                        if (!anotherMove) {
                            // Off the top: target row -1, ended once y drops below -26.
                            this.setSlide(endRow - 1, endCol, -1, endCol, -1);
                        }
                        return;
                    }
                } else if (this.pieces[this.movingPiece].y < -26) {
                    this.endMove();
                }
            } else if (this.slideDY > 0) {
                final int endRow = this.pieces[this.movingPiece].targetRow;
                final int endCol = this.pieces[this.movingPiece].targetCol;
                if (endRow + 1 < GRID_ROWS) {
                    if (this.pieces[this.movingPiece].y >= this.pieces[this.movingPiece].targetY) {
                        this.pieces[this.movingPiece].y = this.pieces[this.movingPiece].targetY;
                        this.placePiece(endRow, endCol);
                        this.slideRow = endRow + 1;
                        this.slideCol = endCol;
                        this.movingPiece = this.grid[endRow + 1][endCol];
                        boolean anotherMove = false;
                        for (int iRow = endRow + 2; iRow < GRID_ROWS; ++iRow) {
                            if (this.grid[iRow][endCol] != EMPTY) {
                                anotherMove = true;
                                this.setSlide(endRow + 1, endCol, iRow - 1, endCol, -1);
                                break;
                            }
                        }
                        if (!anotherMove) {
                            // Off the bottom: target row GRID_ROWS, ended once y passes
                            // Game.screenHeight.
                            this.setSlide(endRow + 1, endCol, GRID_ROWS, endCol, -1);
                        }
                        return;
                    }
                } else if (this.pieces[this.movingPiece].y > Game.screenHeight) {
                    this.endMove();
                }
            }
        }
    }

    /**
     * During the intro draws only the revealed pieces; otherwise every piece found in the grid,
     * then the tutorial arrow and marker, then the cursor.
     */
    public void draw(final Graphics g) {
        if (!this.initialized) return;
        if (this.intro) {
            // pieces appear one after another in random order
            for (int i = 0; i < this.pieceTotal; ++i) {
                // Returns at the first unrevealed slot, so while pieces remain to reveal nothing
                // after this loop — grid, overlays or cursor — is drawn.
                if (i == this.introIndex) return;
                final int order = this.introOrder[i];
                this.pieces[order].draw(g);
            }
        }
        // Pieces are drawn from the grid, so a piece whose cell endMove cleared is no longer
        // drawn.
        for (int row = 0; row < GRID_ROWS; ++row) {
            for (int col = 0; col < GRID_COLS; ++col) {
                final byte id = this.grid[row][col];
                if (id != EMPTY) {
                    this.pieces[id].draw(g);
                }
            }
        }
        // Tutorial overlays need both images; positions are cell centres, 13 being half of a
        // 26-pixel cell.
        if (Game.tutorial && this.wrongMoveImage != null && this.arrowImage != null) {
            if (this.arrowX != -1 && this.arrowY != -1) {
                final int x = originX + this.arrowX * 26 + 13;
                final int y = originY + this.arrowY * 26 + 13;
                // The bob offset is added along the arrow's axis: x for left and right, y for up
                // and down.
                int arrowOffset = this.arrowOffsets[this.arrowFrame];
                switch (this.arrowDirection) {
                    case 0: {
                        g.drawImage(this.arrowImage, x + arrowOffset, y, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    }
                    case 1: {
                        ImageUtil.drawMirrored(g, this.arrowImage, x + arrowOffset, y, Graphics.HCENTER | Graphics.VCENTER, 0, 0, this.arrowImage.getWidth(), this.arrowImage.getHeight());
                        break;
                    }
                    case 2: {
                        // Down uses the up image flipped when it loaded, else the right arrow
                        // rotated.
                        if (this.arrowUpImage != null) {
                            ImageUtil.drawFlipped(g, this.arrowUpImage, x, y + arrowOffset, Graphics.HCENTER | Graphics.VCENTER, 0, 0, this.arrowImage.getWidth(), this.arrowImage.getHeight());
                            break;
                        }
                        ImageUtil.drawRotatedDown(g, this.arrowImage, x, y + arrowOffset, Graphics.HCENTER | Graphics.VCENTER, 0, 0, this.arrowImage.getWidth(), this.arrowImage.getHeight());
                        break;
                    }
                    case 3: {
                        if (this.arrowUpImage != null) {
                            g.drawImage(this.arrowUpImage, x, y + arrowOffset, Graphics.HCENTER | Graphics.VCENTER);
                            break;
                        }
                        ImageUtil.drawRotatedUp(g, this.arrowImage, x, y + arrowOffset, Graphics.HCENTER | Graphics.VCENTER, 0, 0, this.arrowImage.getWidth(), this.arrowImage.getHeight());
                        break;
                    }
                    default:
                        break;
                }
            }
            if (this.markerBlink && this.markerCol != -1 && this.markerRow != -1) {
                final int x = originX + this.markerCol * 26 + 13;
                final int y = originY + this.markerRow * 26 + 13;
                g.drawImage(this.wrongMoveImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        // The cursor shows only while the board is visible and more than one piece remains.
        if (this.visible && this.pieceCount > 1) {
            final int x = this.cursorCol * 26 + originX;
            final int y = this.cursorRow * 26 + originY;
            // the selector image holds two frames side by side
            g.setClip(x, y, this.cursorHalfWidth, this.cursorHalfWidth);
            if (pieceSelected) {
                g.drawImage(cursorImage, x, y, Graphics.TOP | Graphics.LEFT);
            } else if (displayBlink) {
                g.drawImage(cursorImage, x - cursorHalfWidth, y, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(cursorImage, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Resets the clip so later drawing is not confined to the cursor cell.
        ImageUtil.resetClip(g);
    }

    /**
     * Caps the shown count at one digit: 12 hints left shows "9".
     */
    public String hintCountText() {
        if (this.hints.hintsLeft > 9) {
            return "9";
        }
        return new StringBuffer().append(this.hints.hintsLeft).toString();
    }

    /**
     * Each image loads once across calls; the origin is then fixed at x 56 and y Game.boardTop,
     * which piece offsets and cell bounds read.
     */
    public void loadImages() {
        if (this.arrowImage == null) {
            this.arrowImage = ImageUtil.loadImage("/arrow_right.png");
        }
        if (this.arrowUpImage == null) {
            this.arrowUpImage = ImageUtil.loadImage("/arrow_up.png");
        }
        if (this.wrongMoveImage == null) {
            this.wrongMoveImage = ImageUtil.loadImage("/wrong_move.png");
        }
        if (this.cursorImage == null) {
            this.cursorImage = ImageUtil.loadImage("/selector1.png");
        }
        this.cursorHalfWidth = this.cursorImage.getWidth() / 2;
        this.originX = 56;
        this.originY = Game.boardTop;
    }

    /**
     * Lands movingPiece: frees the cell it slid from, writes its id at (row, col) and snaps its
     * pixels. The offsets restart at 2 so the next mover begins slowly; slideSteps is set again
     * from the display size on the next sliding update.
     */
    private void placePiece(int row, int col) {
        this.slideSteps = 2;
        this.slideOffsetX = 2;
        this.slideOffsetY = 2;
        this.grid[this.slideRow][this.slideCol] = EMPTY;
        this.grid[row][col] = this.movingPiece;
        this.pieces[this.movingPiece].x = col * 26;
        this.pieces[this.movingPiece].y = row * 26;
    }

    /**
     * Needs an occupied cell, since movingPiece is read from grid and used as a pieces index.
     */
    private void startDrag(int row, int col) {
        this.slideRow = row;
        this.slideCol = col;
        this.movingPiece = this.grid[this.slideRow][this.slideCol];
        this.pieces[this.movingPiece].x = this.slideCol * 26;
        this.pieces[this.movingPiece].y = this.slideRow * 26;
    }

    /**
     * Places movingPiece at cell (row, col) and aims it at (endRow, endCol), which may lie one
     * cell outside the grid for a piece that will leave; movingPiece must be set before the call.
     */
    private void setSlide(int row, int col, int endRow, int endCol, int direction) {
        this.pieces[this.movingPiece].x = col * 26;
        this.pieces[this.movingPiece].y = row * 26;
        this.pieces[this.movingPiece].targetX = endCol * 26;
        this.pieces[this.movingPiece].targetY = endRow * 26;
        this.pieces[this.movingPiece].targetCol = endCol;
        this.pieces[this.movingPiece].targetRow = endRow;
        // Only the player's push carries a direction and is recorded; chain hand-overs pass -1.
        if (direction != -1) {
            this.hints.recordMove(row, col, direction);
        }
    }

    /**
     * Finishes a chain once its last piece has left: clears that piece's cell, stores an undo
     * snapshot that also recounts pieceCount, and raises moveEnded and Game.boardDirty.
     */
    private void endMove() {
        if (Game.tutorial) {
            this.pieces[this.movingPiece].frame = 0;
        }
        this.slideDX = 0;
        this.slideDY = 0;
        this.slideSteps = 0;
        this.slideOffsetX = 0;
        this.slideOffsetY = 0;
        // slideRow/slideCol still point at the departed piece's last cell.
        this.grid[this.slideRow][this.slideCol] = EMPTY;
        this.sliding = false;
        this.pushUndo();
        debugDump(0, this.grid);
        this.moveEnded = true;
        Game.boardDirty = true;
        playFeedback();
    }

    /**
     * Outside the tutorial: a sliding cue while a slide is active; when idle, a cue telling
     * whether the cursor cell holds a piece, shown only while more than one piece is left.
     */
    public void playFeedback() {
        if (!Game.tutorial) {
            if (!this.sliding && this.slideDX == 0 && this.slideDY == 0) {
                if (this.visible && this.pieceCount > 1) {
                    if (this.grid[this.cursorRow][this.cursorCol] != EMPTY) {
                        Feedback.show(Game.cuePiece);
                    } else {
                        Feedback.show(Game.cueEmpty);
                    }
                }
            } else {
                Feedback.show(Game.cueSliding);
            }
        }
    }

    /**
     * The first four hints come scripted as {row, col, direction}; later ones are solved from the
     * current grid. Either way the cursor jumps to the hinted piece and a push is queued for
     * update.
     */
    private void applyHint() {
        int direction;
        if (this.hints.hintsUsed < 4) {
            int[] hint = this.hints.scriptedHint();
            this.cursorRow = hint[0];
            this.cursorCol = hint[1];
            direction = hint[2];
        } else {
            this.hints.solve(this.grid);
            this.cursorRow = this.hints.hintRow;
            this.cursorCol = this.hints.hintCol;
            direction = this.hints.hintDir;
        }
        if (direction != -1) {
            // Maps hint directions 0 right, 1 left, 2 down, 3 up to key codes 2, 1, 4, 3.
            this.pendingDrag = (new int[]{2, 1, 4, 3})[direction];
            this.pendingRow = this.cursorRow;
            this.pendingCol = this.cursorCol;
            this.pendingSlide = true;
            this.pieceSelected = false;
        } else {
            // No usable hint: the cursor goes to the top-left cell, hintsUsed is lowered by one
            // and the error is logged.
            this.cursorRow = 0;
            this.cursorCol = 0;
            this.hints.hintsUsed--;
            ImageUtil.log("HINT ERROR! HINT ERROR! HINT ERROR! HINT ERROR! HINT ERROR! HINT ERROR! HINT ERROR!");
        }
    }

    // true when some piece can be pushed against another one in a row or column
    public boolean hasMoves() {
        // A move exists when, in some row or column, a piece has an empty cell just before it and
        // another piece earlier in the same line, since it can then be pushed back against that
        // piece. Example row X . X: at column 2 the count is 2 and column 1 is empty, so true; X X
        // . gives false. The count test runs first, so index -1 is never checked.
        for (int row = 0; row < GRID_ROWS; row++) {
            int occupied = 0;
            for (int col = 0; col < GRID_COLS; col++) {
                if (!isEmpty(col, row) && ++occupied > 1 && isEmpty(col - 1, row)) {
                    return true;
                }
            }
        }
        for (int col = 0; col < GRID_COLS; col++) {
            int occupied = 0;
            for (int row = 0; row < GRID_ROWS; row++) {
                if (!isEmpty(col, row) && ++occupied > 1 && isEmpty(col, row - 1)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isEmpty(int col, int row) {
        if (this.grid[row][col] == EMPTY) {
            return true;
        }
        return false;
    }

    /**
     * Appends a copy of the grid to history, allocating 20 slots on first use, and recounts
     * pieceCount from the grid.
     */
    private void pushUndo() {
        if (this.history == null) {
            this.historyCount = 0;
            this.history = new byte[20][GRID_ROWS][GRID_COLS];
        }
        this.pieceCount = 0;
        byte[][] gridSnapshot = new byte[GRID_ROWS][GRID_COLS];

        for (int row = 0; row < GRID_ROWS; ++row) {
            for (int col = 0; col < GRID_COLS; ++col) {
                gridSnapshot[row][col] = this.grid[row][col];
                if (this.grid[row][col] != EMPTY) {
                    ++this.pieceCount;
                }
            }
        }
        this.history[this.historyCount] = gridSnapshot;
        ++this.historyCount;
    }

    /**
     * Needs at least two snapshots, because the newest matches the current board and the first is
     * the starting layout. Example: 3 snapshots — the count drops to 2 and the grid returns to
     * snapshot 1, the board before the last move. Pieces that had left are put back in the grid
     * and repositioned.
     */
    public void undo() {
        if (this.historyCount > 1) {
            Game.soundEvent = 5;
            this.historyCount--;
            byte[][] snapshot = this.history[this.historyCount - 1];
            for (int row = 0; row < GRID_ROWS; ++row) {
                for (int col = 0; col < GRID_COLS; ++col) {
                    byte id = snapshot[row][col];
                    this.grid[row][col] = id;
                    if (id != EMPTY) {
                        this.pieces[id].x = col * 26;
                        this.pieces[id].y = row * 26;
                    }
                }
            }
            this.hints.onUndo();
        }
        // Selection is dropped even when nothing was undone.
        this.pieceSelected = false;
    }

    private void debugDump(final int index, final byte[][] grid) {
        for (int row = 0; row < GRID_ROWS; ++row) {
            for (int col = 0; col < GRID_COLS; ++col) {
                if (grid[row][col] != EMPTY) {
                    new StringBuffer().append(grid[row][col]).toString();
                }
            }
        }
    }

    /**
     * Plays the tutorial's demo push: cursor onto the piece at row 0, column 5 + boardOffsetCol,
     * key 5 to select it and key 4 to push it down. Both key calls are ignored while the intro
     * runs.
     */
    public void playTutorialMove() {
        this.markerRow = -1;
        this.markerCol = -1;
        this.cursorRow = 0;
        this.cursorCol = 5 + this.boardOffsetCol;
        this.onKey(5);
        this.onKey(4);
    }

    /**
     * Stops any slide and selection, then writes the layout that follows the demo push: the pushed
     * piece at row 3 of column 5 + boardOffsetCol (y 78 = 3 * 26), the row-4 cell cleared and its
     * piece parked off screen, and arrow, marker and cursor set for the next tutorial step.
     */
    public void setupTutorialBoard() {
        if (this.sliding) {
            this.sliding = false;
            this.slideDX = 0;
            this.slideDY = 0;
            this.slideSteps = 0;
            this.slideOffsetX = 0;
            this.slideOffsetY = 0;
            this.pieces[0].frame = 0;
        }
        // Key 5 toggles selection, so here it deselects.
        if (this.pieceSelected) {
            this.onKey(5);
        }
        boolean columnMajor = true;
        int movedPiece;
        if (columnMajor) {
            movedPiece = 1;
        } else {
            movedPiece = 0;
        }
        this.grid[movedPiece][5 + this.boardOffsetCol] = EMPTY;
        this.grid[3][5 + this.boardOffsetCol] = (byte) movedPiece;
        this.pieces[movedPiece].y = 78;
        this.pieces[movedPiece].x = (5 + this.boardOffsetCol) * 26;
        int removedPiece;
        if (columnMajor) {
            removedPiece = 2;
        } else {
            removedPiece = 3;
        }
        this.grid[4][5 + this.boardOffsetCol] = EMPTY;
        this.pieces[removedPiece].y = -500;
        this.pieces[removedPiece].x = -500;
        this.arrowY = 3;
        this.arrowX = 4 + this.boardOffsetCol;
        this.arrowDirection = 0;
        this.markerRow = 3;
        this.markerCol = 4 + this.boardOffsetCol;
        this.cursorRow = 3;
        this.cursorCol = 5 + this.boardOffsetCol;
    }

    /**
     * Points the tutorial arrow up from row 4, column 5 + boardOffsetCol, with the marker on the
     * same cell.
     */
    public void showUpArrow() {
        this.arrowY = 4;
        this.arrowX = 5 + this.boardOffsetCol;
        this.arrowDirection = 3;
        this.markerRow = 4;
        this.markerCol = 5 + this.boardOffsetCol;
    }

    public void hideMarkers() {
        this.arrowY = -1;
        this.arrowX = -1;
        this.markerRow = -1;
        this.markerCol = -1;
    }

    public void tutorialWait() {
    }

    /**
     * Points the mirrored tutorial arrow left from row 3, column 6 + boardOffsetCol, with the
     * cursor one column to its left.
     */
    public void showLeftArrow() {
        this.arrowY = 3;
        this.arrowX = 6 + this.boardOffsetCol;
        this.arrowDirection = 1;
        this.cursorRow = 3;
        this.cursorCol = 5 + this.boardOffsetCol;
    }

    /**
     * Points the tutorial arrow right from row 3, column 2, with the cursor one column to its
     * right; this one ignores boardOffsetCol.
     */
    public void showRightArrow() {
        this.arrowY = 3;
        this.arrowX = 2;
        this.arrowDirection = 0;
        this.cursorRow = 3;
        this.cursorCol = 3;
    }

    public void hideArrow() {
        this.arrowY = -1;
        this.arrowX = -1;
    }

    /**
     * Writes in order: marker, levelIndex - 1, pieceCount, pieceTotal, 56 grid bytes, all 20
     * history snapshots of 56 bytes, historyCount, then x and y as shorts and kind and face as
     * bytes for all 20 pieces, then the hint engine state. history must already exist, as pushUndo
     * creates it. Failures are logged, not thrown.
     */
    public void save(DataOutputStream stream) {
        try {
            stream.writeByte(this.levelMarker);
            stream.writeByte(this.levelIndex - 1);
            stream.writeByte(this.pieceCount);
            stream.writeByte(this.pieceTotal);
            for (int row = 0; row < GRID_ROWS; row++) {
                for (int col = 0; col < GRID_COLS; col++) {
                    stream.writeByte(this.grid[row][col]);
                }
            }
            // All 20 slots are written whatever historyCount is, keeping the saved size fixed.
            for (int i = 0; i < 20; i++) {
                for (int row = 0; row < GRID_ROWS; row++) {
                    for (int col = 0; col < GRID_COLS; col++) {
                        stream.writeByte(this.history[i][row][col]);
                    }
                }
            }
            stream.writeByte(this.historyCount);
            for (int i = 0; i < 20; i++) {
                stream.writeShort(this.pieces[i].x);
                stream.writeShort(this.pieces[i].y);
                stream.writeByte(this.pieces[i].kind);
                stream.writeByte(this.pieces[i].face);
            }
            this.hints.save(stream);
        } catch (Exception e) {
            ImageUtil.log("****************************Error saving Board.java");
        }
    }

    /**
     * Reads what save wrote, in the same order. Pieces are rebuilt with the current origin, so
     * loadImages must have run; pieces found in the grid are then placed by their cell, while the
     * rest keep their saved coordinates.
     */
    public void load(DataInputStream stream) {
        try {
            this.levelMarker = stream.readByte();
            this.levelIndex = stream.readByte();
            this.pieceCount = stream.readByte();
            this.pieceTotal = stream.readByte();
            this.grid = new byte[GRID_ROWS][GRID_COLS];
            for (int row = 0; row < GRID_ROWS; row++) {
                for (int col = 0; col < GRID_COLS; col++) {
                    this.grid[row][col] = stream.readByte();
                }
            }
            this.history = new byte[20][GRID_ROWS][GRID_COLS];
            for (int i = 0; i < 20; i++) {
                for (int row = 0; row < GRID_ROWS; row++) {
                    for (int col = 0; col < GRID_COLS; col++) {
                        this.history[i][row][col] = stream.readByte();
                    }
                }
            }
            this.historyCount = stream.readByte();
            this.pieces = new Tile[20];
            for (int i = 0; i < 20; i++) {
                this.pieces[i] = new Tile();
                this.pieces[i].reset();
                this.pieces[i].x = stream.readShort();
                this.pieces[i].y = stream.readShort();
                this.pieces[i].kind = stream.readByte();
                this.pieces[i].face = stream.readByte();
                this.pieces[i].offsetX = this.originX;
                this.pieces[i].offsetY = this.originY;
            }
            for (int row = 0; row < GRID_ROWS; row++) {
                for (int col = 0; col < GRID_COLS; col++) {
                    byte id = this.grid[row][col];
                    if (id != EMPTY) {
                        this.pieces[id].x = col * 26;
                        this.pieces[id].y = row * 26;
                    }
                }
            }
            this.hints.load(stream);
        } catch (Exception e) {
            ImageUtil.log("****************************Error loading Board.java");
        }
    }

    /**
     * Cell index is row * 8 + col. Example: cell 9 is row 1, column 1, at (originX + 26, originY +
     * 26), 26 by 26 pixels.
     */
    private void buildCellBounds() {
        this.cellRegions = new int[56][4];
        int cell = 0;
        int y = this.originY;
        for (int row = 0; row < GRID_ROWS; row++) {
            int x = this.originX;
            for (int col = 0; col < GRID_COLS; col++) {
                this.cellRegions[cell][0] = x;
                this.cellRegions[cell][1] = y;
                this.cellRegions[cell][2] = 26;
                this.cellRegions[cell][3] = 26;
                x += 26;
                cell++;
            }
            y += 26;
        }
    }
}
