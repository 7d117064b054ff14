/**
 * These fields are static, so a value set by a test lasts until the test sets it back.
 */
public class Settings {
    // extra hints are an unlock bought outside the game; nothing in the game sets it
    public static boolean hintsUnlocked = false;
}
