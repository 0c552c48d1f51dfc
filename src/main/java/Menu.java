import javax.microedition.lcdui.Canvas;

/**
 * Menus: choosing in the open list, and the engine's main menu and play menu.
 */
public class Menu {

    /**
     * These share the engine's state numbers, so they must differ from 1, 2, 6, 10, 13 and 15.
     */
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
        GameState.selection = selected;
        entryCount = count;
        entryActions = actions;
        GameState.needsRepaint = true;
    }

    /** Up and down move the choice, wrapping. */
    public static void move(int keyCode, int gameAction) {
        if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
            // Adding entryCount - 1 keeps the sum non-negative, so up from 0 of 6 gives 5. count
            // must be at least 1, or % throws.
            GameState.selection = (GameState.selection + entryCount - 1) % entryCount;
        } else if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
            GameState.selection = (GameState.selection + 1) % entryCount;
        }
        // Repaints on any key, moved or not.
        GameState.needsRepaint = true;
    }

    /** A frame of the open list. */
    public static void frame(int dt, int now) {
        TextBox.turnPage(0);
    }

    /** Leaves play for an engine menu page: 1 the main menu, 2 the play menu. */
    public static void leavePlay(int page) {
        GameState.request(page == 1 ? MAIN_MENU : PLAY_MENU);
    }

    static void openMainMenu(int selected) {
        int[] actions = { PLAY, RANKING, HIGH_SCORES, SOUND, NEW_GAME, EXIT };
        // Value 3 is 0 when sound is on, which picks text 5; otherwise text 6.
        int[] labels = { 2, 3, 4, GameState.value(3) == 0 ? 5 : 6, 7, 10 };
        open(1, actions, labels, selected);
    }

    static void openPlayMenu() {
        int[] actions = { STORY, 3, 4, 5 };
        int[] labels = { 12, 16, 17, 18 };
        open(11, actions, labels, 0);
    }

    private static void open(int title, int[] actions, int[] labels, int selected) {
        TextBox.openList(actions.length, null, Resources.text(title), 0, 0, 0, GameMIDlet.screenWidth,
                GameMIDlet.screenHeight, null);
        for (int i = 0; i < actions.length; i++) {
            TextBox.setEntry(i, null, Resources.text(labels[i]), 0);
        }
        startChoice(selected, actions.length, actions);
    }

    /** Fire on an engine menu: does what the chosen entry does. */
    static void choose() {
        // Only reached on engine menu pages, whose actions open() always sets.
        int action = entryActions[GameState.selection];
        switch (action) {
            case PLAY:
                GameState.request(PLAY_MENU);
                break;
            case RANKING:
                GameState.request(15);
                break;
            case HIGH_SCORES:
                ScoreTables.returnState = MAIN_MENU;
                GameState.request(2);
                break;
            case SOUND:
                // Flips value 3 between 0 and 1, then reopens the menu on the same entry so the
                // sound label shows the new setting.
                GameState.setValue(3, 1 - GameState.value(3));
                GameMIDlet.instance.soundChanged();
                openMainMenu(GameState.selection);
                break;
            case NEW_GAME:
                GameState.request(10);
                break;
            case EXIT:
                // The MIDlet stops its loop and sound itself before telling the platform it is
                // done.
                GameMIDlet.instance.destroyApp(true);
                GameMIDlet.instance.notifyDestroyed();
                break;
            default:
                // Story mode keeps the last free play choice in value 11. Value 8 is reset, since
                // play is entered anew.
                GameState.setValue(10, action == STORY ? 1 : 0);
                if (action != STORY) {
                    GameState.setValue(11, action);
                }
                GameState.setValue(8, 0);
                GameState.request(13);
                break;
        }
    }
}
