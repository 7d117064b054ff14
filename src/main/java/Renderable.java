import javax.microedition.lcdui.Graphics;

// a view the game loop runs: updated, then drawn, once a frame
public interface Renderable {
    void update();

    void draw(Graphics g);
}
