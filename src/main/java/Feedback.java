// the one-line cue under the board
public class Feedback {
    public static String text = "";

    public static void show(String cue) {
        text = cue;
    }
}
