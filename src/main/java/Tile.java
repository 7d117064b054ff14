import javax.microedition.lcdui.Graphics;

// a piece: a plain ball of its kind's colour, its face the way its eyes look
public class Tile {
    public static final int IDLE = 0;
    public static int animSpeed = 1;

    private static final int[] COLORS = {0xe04040, 0x40a0e0, 0xe0c040, 0x50c050, 0xc060d0};
    // eye offset for faces 0 right, 1 left, 2 down, 3 up
    private static final int[][] LOOK = {{2, 0}, {-2, 0}, {0, 2}, {0, -2}};

    // board pixels, 26 a cell, drawn from offsetX/offsetY
    public int x;
    public int y;
    public int offsetX;
    public int offsetY;
    public int kind;
    public int face;
    public int state;
    public int frame;
    public int targetX;
    public int targetY;
    public int targetRow;
    public int targetCol;
    public boolean moving;
    public int direction;

    public void reset() {
        this.state = IDLE;
        this.frame = 0;
        this.moving = false;
        this.direction = 0;
        this.targetX = 0;
        this.targetY = 0;
        this.targetRow = 0;
        this.targetCol = 0;
    }

    public void update() {
        // a plain piece has no animation of its own
    }

    public void draw(Graphics g) {
        int px = this.offsetX + this.x;
        int py = this.offsetY + this.y;
        g.setColor(COLORS[this.kind % COLORS.length]);
        g.fillArc(px + 1, py + 1, 24, 24, 0, 360);
        int[] look = LOOK[this.face & 3];
        g.setColor(0x000000);
        g.fillRect(px + 8 + look[0], py + 9 + look[1], 3, 5);
        g.fillRect(px + 15 + look[0], py + 9 + look[1], 3, 5);
    }
}
