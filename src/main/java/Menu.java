import javax.microedition.lcdui.Canvas;

/**
 * Menus: choosing in the open list, and the engine's main menu and play menu.
 */
public class Menu {

    static final int MAIN_MENU = 4;
    static final int PLAY_MENU = 3;

    // what a main menu entry does; the play menu's entries carry value 11 (0 for story mode)
    private static final int PLAY = 100;
    private static final int RANKING = 101;
    private static final int HIGH_SCORES = 102;
    private static final int SOUND = 103;
    private static final int NEW_GAME = 104;
    private static final int EXIT = 105;
    private static final int STORY = 0;

    private static int entryCount;
    private static int[] entryActions;

    /** Starts choosing in the open list; actions is null where the caller handles the choice. */
    public static void startChoice(int selected, int count, int[] actions) {
        l.a = selected;
        entryCount = count;
        entryActions = actions;
        l.a_3 = true;
    }

    /** Up and down move the choice, wrapping. */
    public static void move(int keyCode, int gameAction) {
        if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
            l.a = (l.a + entryCount - 1) % entryCount;
        } else if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
            l.a = (l.a + 1) % entryCount;
        }
        l.a_3 = true;
    }

    /** A frame of the open list. */
    public static void frame(int dt, int now) {
        TextBox.turnPage(0);
    }

    /** Leaves play for an engine menu page: 1 the main menu, 2 the play menu. */
    public static void leavePlay(int page) {
        l.b_3(page == 1 ? MAIN_MENU : PLAY_MENU);
    }

    static void openMainMenu(int selected) {
        int[] actions = { PLAY, RANKING, HIGH_SCORES, SOUND, NEW_GAME, EXIT };
        int[] labels = { 2, 3, 4, l.a(3) == 0 ? 5 : 6, 7, 10 };
        open(1, actions, labels, selected);
    }

    static void openPlayMenu() {
        int[] actions = { STORY, 3, 4, 5 };
        int[] labels = { 12, 16, 17, 18 };
        open(11, actions, labels, 0);
    }

    private static void open(int title, int[] actions, int[] labels, int selected) {
        TextBox.openList(actions.length, null, Resources.text(title), 0, 0, 0, GameMIDlet.b_4, GameMIDlet.c_3, null);
        for (int i = 0; i < actions.length; i++) {
            TextBox.setEntry(i, null, Resources.text(labels[i]), 0);
        }
        startChoice(selected, actions.length, actions);
    }

    /** Fire on an engine menu: does what the chosen entry does. */
    static void choose() {
        int action = entryActions[l.a];
        switch (action) {
            case PLAY:
                l.b_3(PLAY_MENU);
                break;
            case RANKING:
                l.b_3(15);
                break;
            case HIGH_SCORES:
                ScoreTables.returnState = MAIN_MENU;
                l.b_3(2);
                break;
            case SOUND:
                l.a(3, 1 - l.a(3));
                GameMIDlet.instance.h();
                openMainMenu(l.a);
                break;
            case NEW_GAME:
                l.b_3(10);
                break;
            case EXIT:
                GameMIDlet.instance.destroyApp(true);
                GameMIDlet.instance.notifyDestroyed();
                break;
            default:
                l.a(10, action == STORY ? 1 : 0);
                if (action != STORY) {
                    l.a(11, action);
                }
                l.a(8, 0);
                l.b_3(13);
                break;
        }
    }
}
