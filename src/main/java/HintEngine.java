import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

// The hints of a level: its stored first moves while the player follows them, else a search by Board's rules.
// A move is kept as ((row * 8 + col) << 2) | dir, dir 0 right, 1 left, 2 down, 3 up; 255 is no move.
public class HintEngine {
    private static final int[] ROW_STEP = {0, 0, 1, -1};
    private static final int[] COL_STEP = {1, -1, 0, 0};

    public int hintsLeft;
    public int hintsUsed;
    public boolean extraHint;
    public int hintRow = -1;
    public int hintCol = -1;
    public int hintDir = -1;

    private int[] solution = new int[4];
    private int[] moves = new int[20];
    private int moveTotal;
    // boards from which no way leads down to one piece
    private Hashtable dead;

    /**
     * Every level starts with 3 hints plus the extra one, and no moves made.
     */
    public void start(int[] solution, int algo, int pieceTotal, int level) {
        this.solution = solution;
        this.hintsLeft = 3;
        this.hintsUsed = 0;
        this.extraHint = true;
        this.moveTotal = 0;
        this.checkScript();
    }

    public boolean canHint() {
        // Only the regular hints count here; extraHint is not checked.
        return this.hintsLeft > 0;
    }

    // the stored move for the next step: Board asks for it only while hintsUsed < 4
    public int[] scriptedHint() {
        // While hintsUsed < 4, checkScript has found moveTotal < 4 and a stored move that is not
        // 255, so this index is valid.
        int move = this.solution[this.moveTotal];
        ++this.hintsUsed;
        this.spend();
        // Row is move >> 5 because row * 8 << 2 equals row * 32. For example, 50 = (12 << 2) | 2
        // gives row 1, column 4, dir 2.
        return new int[]{move >> 5, (move >> 2) & 7, move & 3};
    }

    public void solve(byte[][] grid) {
        long board = 0;
        for (int row = 0; row < 7; ++row) {
            for (int col = 0; col < 8; ++col) {
                // Only emptiness matters here: -1 is an empty cell. Cell (row, col) is bit row * 8
                // + col of 56.
                if (grid[row][col] != -1) {
                    board |= bit(row, col);
                }
            }
        }
        // hintsUsed goes up even when nothing is found, but a hint is spent only for a move.
        ++this.hintsUsed;
        // A fresh table for each call, dropped afterwards, so no boards are kept between hints.
        this.dead = new Hashtable();
        int move = this.search(board);
        this.dead = null;
        if (move == -1 || move == 255) {
            this.hintRow = -1;
            this.hintCol = -1;
            this.hintDir = -1;
        } else {
            this.hintRow = move >> 5;
            this.hintCol = (move >> 2) & 7;
            this.hintDir = move & 3;
            this.spend();
        }
    }

    public void recordMove(int row, int col, int dir) {
        this.moves[this.moveTotal++] = ((row * 8 + col) << 2) | dir;
        this.checkScript();
    }

    public void onUndo() {
        if (this.moveTotal > 0) {
            // Never goes below zero.
            --this.moveTotal;
        }
    }

    /**
     * Writes 8 bytes plus one per move made. load reads them in the same order.
     */
    public void save(DataOutputStream stream) throws IOException {
        stream.writeByte(this.hintsLeft);
        stream.writeByte(this.hintsUsed);
        stream.writeBoolean(this.extraHint);
        for (int i = 0; i < 4; ++i) {
            stream.writeByte(this.solution[i]);
        }
        stream.writeByte(this.moveTotal);
        for (int i = 0; i < this.moveTotal; ++i) {
            stream.writeByte(this.moves[i]);
        }
    }

    public void load(DataInputStream stream) throws IOException {
        this.hintsLeft = stream.readByte();
        this.hintsUsed = stream.readByte();
        this.extraHint = stream.readBoolean();
        this.solution = new int[4];
        for (int i = 0; i < 4; ++i) {
            // Read unsigned, so a stored 255 comes back as 255 rather than -1.
            this.solution[i] = stream.readUnsignedByte();
        }
        this.moveTotal = stream.readByte();
        for (int i = 0; i < this.moveTotal; ++i) {
            this.moves[i] = stream.readUnsignedByte();
        }
    }

    private void spend() {
        // With no regular hints left, this spends the extra hint.
        if (this.hintsLeft > 0) {
            --this.hintsLeft;
        } else {
            this.extraHint = false;
        }
    }

    // once the moves made leave the stored solution, or it holds no move for the next step,
    // hintsUsed goes to 4 so that Board turns to solve()
    private void checkScript() {
        // moveTotal < 4 is checked first, so solution is never read past its 4 entries.
        boolean onScript = this.moveTotal < 4 && this.solution[this.moveTotal] != 255;
        for (int i = 0; i < this.moveTotal && onScript; ++i) {
            onScript = this.moves[i] == this.solution[i];
        }
        if (!onScript && this.hintsUsed < 4) {
            this.hintsUsed = 4;
        }
    }

    // the first move of a way from this board down to one piece; 255 when one is left, -1 when there is none
    private int search(long board) {
        // This is also true for an empty board, which counts as done too.
        if ((board & (board - 1)) == 0) {
            return 255;
        }
        Long key = new Long(board);
        if (this.dead.containsKey(key)) {
            return -1;
        }
        for (int cell = 0; cell < 56; ++cell) {
            if ((board & (1L << cell)) != 0) {
                for (int dir = 0; dir < 4; ++dir) {
                    long next = push(board, cell >> 3, cell & 7, dir);
                    // Cells 0 to 55 are tried in order, each with dir 0 to 3, and the first move
                    // that works is returned. Only boards that fail get cached.
                    if (next != board && this.search(next) != -1) {
                        return (cell << 2) | dir;
                    }
                }
            }
        }
        this.dead.put(key, key);
        return -1;
    }

    // Board's push: the neighbour cell must be empty and a piece stand further on; each piece of the line
    // stops against the next one and the last one leaves the board. The same board back when refused.
    static long push(long board, int row, int col, int dir) {
        int r = row + ROW_STEP[dir];
        int c = col + COL_STEP[dir];
        if (!inside(r, c) || (board & bit(r, c)) != 0) {
            return board;
        }
        // The pushed piece is lifted first. It comes back down behind the first piece it hits.
        long after = board & ~bit(row, col);
        boolean hit = false;
        for (; inside(r, c); r += ROW_STEP[dir], c += COL_STEP[dir]) {
            if ((board & bit(r, c)) != 0) {
                // For row O.O.OO.O pushed right from column 0, this gives .O.OO.O.: each piece
                // stops before the next, and the one at column 7 leaves.
                after = (after | bit(r - ROW_STEP[dir], c - COL_STEP[dir])) & ~bit(r, c);
                hit = true;
            }
        }
        return hit ? after : board;
    }

    private static boolean inside(int row, int col) {
        return row >= 0 && row < 7 && col >= 0 && col < 8;
    }

    private static long bit(int row, int col) {
        // 1L, because bits run up to 55.
        return 1L << (row * 8 + col);
    }
}
