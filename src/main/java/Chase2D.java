/*
 * Runs a small MIDP game as a screen state machine: the screen field picks what update(int,int)
 * advances and what paint draws, and every change of screen goes through gotoScreen, which parks
 * the game on loading screen 3 until setupScreen has run five steps that load images and open
 * dialogs. While screen 2 is active a Run session is stepped and painted, and events posted
 * through the static postEvent queue are turned by processEvents into gains in four score slots.
 * GameState value 10 of 1 selects a level mode with per-stage goals read once by readLevels into
 * parallel arrays indexed by level; any other value gives a free mode whose type comes from value
 * 11. When a run ends, finishRun records totals in ScoreTables, may unlock the level, raise
 * per-type stats and advance the chosen chain, then calls saveProgress, whose byte layout
 * loadProgress reads back. Keys only latch flags that the next update consumes and clearKeys
 * resets.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Chase2D extends GameMIDlet implements Game {

    /**
     * Static, so once the constructor clears it on a screen under 128 pixels high, the top ticker
     * bar stays off for every instance; drawHud then reserves no bar height.
     */
    private static boolean useBars = true;
    /**
     * The active play session, created on the first setup step of screen 2 and set to null after
     * Run.free() when a run ends or is quit; several methods test it for null before use.
     */
    private Run session;
    /**
     * Current screen id, switched on by update, paint, updateCommands and pause; 2 is play, 3 the
     * loading screen, 15 the pause menu.
     */
    private int screen;
    /**
     * Screen saved by pause so confirm can go back to it when the first menu entry is chosen.
     */
    private int lastScreen;
    /**
     * Screen that loading screen 3 switches to once its five setup steps are done.
     */
    private int nextScreen = 0;
    /**
     * Loading step from 0 to 5; update calls setupScreen for 0 to 4 and switches screens once it
     * reaches 5.
     */
    private int step = 0;
    /**
     * Milliseconds summed by update and menuFrame; most blinking reads bit 7 of it, which toggles
     * every 128 ms, and setupScreen resets it on every loading step.
     */
    private int time;
    /**
     * Number of whole 2000 ms laps of lapTime since the last setupScreen call.
     */
    private int lapCount;
    private int lapTime;
    /**
     * Reused by summary screen 8 as its count-up clock: 750 ms per score slot, 3000 ms for all
     * four.
     */
    private int spinTime;
    /**
     * Milliseconds left to blink image 22 after the level goal is met; a press of key 0 clears it.
     */
    private int flashTime;
    /**
     * Set once per run by processEvents when the level thresholds are reached; from then on key 0
     * posts the end-of-run event.
     */
    private boolean goalMet;
    /**
     * Remaining milliseconds, out of 1000, of the floating gain and of the HUD counter easing from
     * prevScores to scores.
     */
    private int effectTime = 0;
    /**
     * Gain shown by the floating number.
     */
    private int effectValue = 0;
    /**
     * Score slot of the last gain; used as the icon cell and, in level mode, to decide whether the
     * goal counter eases.
     */
    private int effectIndex = 0;
    /**
     * When true the float ends one icon row lower, below the bonus line of the level HUD.
     */
    private boolean effectFlag = false;
    /**
     * Milliseconds collected since the last session step; it grows on every update, even outside
     * play.
     */
    private int frameAcc;
    /**
     * Set after each session step; paint draws the play screen only while it is true and then
     * clears it.
     */
    private boolean gameDirty = true;
    /**
     * Four score slots filled by processEvents: slot 0 from event 2, slot 1 from event 1, slot 2
     * from events 6 and 8, slot 3 from event 5.
     */
    private int[] scores;
    /**
     * Copy of scores taken just before the latest gain, so drawHud can ease the shown numbers from
     * old to new.
     */
    private int[] prevScores;

    /**
     * Index into the per-stage arrays; set from paths when a chain row is picked.
     */
    private int level = 0;

    /**
     * Per-type stat maxima read by readLevels into slots 0, 3 and 1; slot 2 stays 0, so drawStats
     * draws no row for it.
     */
    private int[][] startStats = new int[3][4];
    /**
     * Per-type current stats in the same slots, saved to the store and raised to a level's bonus
     * values when the level is passed.
     */
    private int[][] stats = new int[3][4];

    /**
     * True between event 4 and event 5; while set, update adds frame time to spinAcc and drawHud
     * previews the points.
     */
    private boolean spinning = false;
    private int spinAcc = 0;
    /**
     * Session speed sampled when the spin starts, used both by event 5 and by the HUD preview.
     */
    private int spinRate = 0;
    /**
     * Milliseconds, set to 3000 by event 2, during which the speed bar fill blinks.
     */
    private int bonusTime = 0;
    /**
     * Milliseconds the total blinks after the best total is passed; -1 means it was not started in
     * this run.
     */
    private int countdown = -1;
    /**
     * Raised by one on a successful return in enterState and added into the collective total of
     * table 3.
     */
    private int coins = 0;
    /**
     * Static intro countdown starting at 2000 ms; play input and stepping wait until it reaches 0.
     */
    private static int introTime = 0;
    /**
     * Static outro countdown started by the end event; when it runs out finishRun is called.
     */
    private static int outroTime = 0;

    /**
     * Per stage, two 1-based ids of stages that must be unlocked first; 0 means no requirement.
     */
    private int[][] requirements = null;
    /**
     * Per stage, stat values granted on passing it, in slots 0, 3 and 1 like stats.
     */
    private int[][] bonuses = null;
    /**
     * Per stage, whether it has been passed.
     */
    private boolean[] unlocked = null;
    /**
     * Per stage targets: slot 0 for scores[2] (negative means a 300-point bonus goal instead),
     * slot 1 for scores[1], slot 2 for scores[3].
     */
    private int[][] thresholds = null;
    /**
     * Per stage type 0 to 2, read by getType in level mode.
     */
    private int[] typeOf = null;
    /**
     * Per chain, the position in paths of the next level to play; equal to the chain length once
     * the chain is done.
     */
    private int[] progress = new int[3];
    /**
     * Three chains of stage ids; readLevels fills them from index 2 down to 0.
     */
    private int[][] paths = new int[3][];

    /**
     * Which threshold the level HUD counts down: 0, 1 or 2 for the first positive slot, 3 when
     * none is positive.
     */
    private int goalKind;
    /**
     * Collective best total (table 3, row 0) read during setup.
     */
    private int remaining = 0;
    /**
     * One eighth of the screen height; the title bar height and an offset in several layouts.
     */
    private int margin;
    /**
     * The level uses the 300-point scores[2] target in place of threshold slot 0.
     */
    private boolean hasBonus = false;
    private boolean bonusMet = false;
    /**
     * Chosen row of the chain list, 0 to 3; row 3 is the extra row that isAvailable accepts
     * without checks.
     */
    private int selected = 0;
    /**
     * Up, down and fire flags latched by keyPressed and cleared by clearKeys after a screen
     * handles them.
     */
    private boolean key2 = false;
    private boolean key8 = false;
    private boolean key5 = false;
    /**
     * Bit i set means images[i] is needed on the screen being set up; rebuilt at setup step 0.
     */
    private int loadMask;
    /**
     * Image slots 0 to 22 loaded by setupScreen through a slot-to-resource table.
     */
    private Image[] images = new Image[23];
    /**
     * Set true at the end of every paint; tested by dialog and background painting.
     */
    private boolean dirty = true;
    /**
     * Wrapped ticker lines shown one per second in the top bar; lines already shown are set to
     * null.
     */
    private String[] lines;
    private int lineIndex;
    private int lineTime = 0;
    private boolean linesLocked = false;
    /**
     * Asks drawHud to redraw the top bar; cleared once it is drawn.
     */
    private boolean barsDirty = false;
    /**
     * Height of the top ticker bar: one eighth of screen height, or 0 on small screens.
     */
    private int barOffset;
    /**
     * A dialog opened by showDialog is on screen; update routes up, down and fire to its pages.
     */
    private boolean showingDialog = false;
    /**
     * Static flag set by the key sequence on screen 17; blocks loading, saving and score-table
     * inserts.
     */
    private static boolean cheatUsed = false;
    /**
     * Makes runPendingAction request state 2 in place of leaving play.
     */
    private boolean pendingRestart = false;
    /**
     * Set before requesting state 6 from screen 12; enterState uses it to handle the return.
     */
    private boolean waitingSave = false;
    /**
     * Best stored total for the current type; the free-mode HUD counts down to it.
     */
    private int maxTotal;
    /**
     * Keeps the passed-best message and blink to once per run.
     */
    private boolean maxReached = false;
    /**
     * Fixed queue of eight pending event ids with their values; further posts are dropped until
     * processEvents empties it.
     */
    private static int[] actionQueue = new int[8];
    private static int[] actionArgs = new int[8];
    private static int queueSize = 0;
    /**
     * Static; stops a second end event from restarting the outro in the same run.
     */
    private static boolean runEnded = false;
    /**
     * Holds the low four bits of the last eight key codes pressed on screen 17.
     */
    private static int cheatCode = 0;
    private static Font boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static Font plainFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Splash phase: -1 not started, 0 intro image, 1 outro image.
     */
    private int transitionState = -1;
    /**
     * Time, in splashFrame's now units, at which the current splash phase ends.
     */
    private int transTime = -1;
    /**
     * Set by any key during the splash to end the current phase early.
     */
    private boolean trSkip = false;

    private Image introImage = null;
    private Image outroImage = null;
    private boolean trDirty = false;
    /**
     * Last dialog text, reopened by confirm when leaving the pause menu.
     */
    private String dialogText = "";
    /**
     * Free-mode ticker texts: 0 to 2 for graded gains, 3 start of play, 4 best passed, 5 end of
     * run.
     */
    private String[] messages = new String[6];
    /**
     * Deferred action for runPendingAction: 1 leave play or restart, 2 leave to the main menu, 3
     * request state 6, 0 none.
     */
    private int pendingAction = 0;
    private Image softImage = null;

    /**
     * Built once in updateCommands and shared across instances, since the field is static.
     */
    static Command[] commands;

    private boolean soundOn = true;
    /**
     * Extra pixels between digits in drawNumber; 0 keeps the cells touching.
     */
    private int charSpacing = 0;

    /**
     * Loads the soft-key image and sizes the layout from the screen height.
     */
    public Chase2D() {
        softImage = Resources.image(2);
        if (screenHeight >= 128) {
            // E.g. a 208-pixel screen gives a 26-pixel bar; below 128 pixels the bar is dropped.
            barOffset = screenHeight >> 3;
        } else {
            useBars = false;
            barOffset = 0;
        }

        // The same eighth as the bar, e.g. 26 on a 208-pixel screen, kept even when useBars is
        // false.
        margin = screenHeight >> 3;

    }


    /**
     * Starts on loading screen 3 with screen 1 as the target, so the next five updates run
     * setupScreen for it.
     */
    protected final void init() {

        screen = 3;
        step = 0;

        nextScreen = 1;

        // Must run before any per-stage lookup; loadProgress and isAvailable index arrays that
        // readLevels allocates.
        readLevels(Resources.data(27));
        // Slot 6 is the scrolling background; screen 1's mask sets bit 6 (0x40), so setup step 0
        // keeps it.
        images[6] = Resources.image(13);
    }

    /**
     * Restarts sound 22 through showScreen unless GameState.current() is 13.
     */
    protected final void resume() {
        if (GameState.current() != 13) {
            showScreen(22);
        }
    }


    /**
     * Sound stops first, so it stops even when no pause menu opens.
     */
    protected final void pause() {

        Sound.stop();

        // The menu opens only in state 13, on a screen other than 10, 14 or 15, with no state
        // change pending, no save round trip waiting and a previous state other than 2.
        if (screen != 15 && screen != 10 && screen != 14 && pendingState == -1 && GameState.current() == 13
                && !waitingSave && GameState.previous() != 2) {

            // These screens carry the back command; it is taken away while the menu is open.
            if (screen == 2 || screen == 3 || screen == 4 || screen == 5 || screen == 6 || screen == 9 || screen == 17
                    || screen == 8) {
                SoftKeys.remove(commands[0]);
                step = 0;
            }

            // Remembered so confirm can restore the screen directly, without loading steps.
            lastScreen = screen;


            // In play the menu has three entries (texts 38, 39, 40); elsewhere two (38, 40), so
            // selection 1 means different things and confirm tells them apart by lastScreen.
            if (screen == 2) {
                TextBox.openList(3, null, Resources.text(37), 0, 0, 0, screenWidth, screenHeight, null);
                TextBox.setEntry(0, null, Resources.text(38), 0);

                TextBox.setEntry(1, null, Resources.text(39), 0);
                TextBox.setEntry(2, null, Resources.text(40), 0);

                Menu.startChoice(0, 3, null);
            } else {
                TextBox.openList(2, null, Resources.text(37), 0, 0, 0, screenWidth, screenHeight, null);
                TextBox.setEntry(0, null, Resources.text(38), 0);

                TextBox.setEntry(1, null, Resources.text(40), 0);

                Menu.startChoice(0, 2, null);
            }

            // Screen 15 makes update drive Menu.frame and paint draw the list over
            // paintBackground.
            screen = 15;
            updateCommands();
            clearKeys();
        }
    }

    /**
     * Applies the pause-menu choice in GameState.selection. With lastScreen 2: 0 resumes, 1
     * restarts play, 2 quits; elsewhere 0 resumes and 1 quits.
     */
    private final void confirm() {

        SoftKeys.remove(commands[1]);
        clearKeys();

        dirty = true;
        if (GameState.selection != 0) {
            if (GameState.selection == 1 && lastScreen == 2) {

                // Goes through loading screen 3, so setup step 0 builds a new Run and resets the
                // scores.
                gotoScreen(2);
                // Sound id 23 plus the type, i.e. 23 to 25 for types 0 to 2.
                showScreen(23 + getType());
                updateCommands();
            }

            else {
                // The session is freed here, so finishRun does not run for the quit run and
                // nothing is recorded.
                if (session != null) {
                    Run.free();
                    session = null;
                }
                ScoreTables.returnState = Menu.MAIN_MENU;

                showScreen(22);
                // Leaving is deferred to runPendingAction.
                pendingAction = 2;
            }
        }

        else {
            screen = lastScreen;
            // The dialog was replaced by the menu list, so it is reopened with the saved text.
            if (showingDialog) {
                showDialog(dialogText);
            }
            if (screen == 2) {
                showScreen(23 + getType());
            } else {
                showScreen(22);
            }
            dirty = true;
            // Makes drawHud redraw the top bar on the next paint.
            barsDirty = true;
            updateCommands();

            restartClock();

        }
        // Applies setting value 3 again after the menu.
        soundChanged();
    }


    protected final void loadProgress() {

        // After the unlock sequence the in-memory values are not replaced by stored ones.
        if (cheatUsed) {
            return;
        }

        try {
            // The read order must match saveProgress() exactly: three progress bytes, the coin int,
            // three stat triples in the order 0, 3, 1, then one byte per stage. Any failure is swallowed
            // and leaves whatever fields were already filled.
            DataInputStream dis = GameState.readStore("gamedata");

            // Each value was written as one byte and is read back signed, so only -128 to 127
            // round-trips.
            progress[0] = dis.readByte();
            progress[1] = dis.readByte();
            progress[2] = dis.readByte();

            coins = dis.readInt();

            for (int i = 0; i < 3; i++) {
                stats[i][0] = dis.readByte();
                stats[i][3] = dis.readByte();
                stats[i][1] = dis.readByte();
            }

            // The stage count comes from the level data, not from the record, so readLevels must
            // have run first.
            for (int i = 0; i < unlocked.length; i++) {
                if (dis.readByte() != 0) {
                    unlocked[i] = true;
                } else {
                    unlocked[i] = false;
                }
            }

            GameState.closeStore();
        } catch (Exception e) {

        }

    }

    protected final void saveProgress() {

        // Leaves the stored record unchanged after the unlock sequence.
        if (cheatUsed) {
            return;
        }

        try {
            DataOutputStream dos = GameState.writeStore("gamedata");

            // writeByte keeps the low 8 bits, e.g. 300 would come back as 44; coins keep all 32
            // bits through writeInt.
            dos.writeByte(progress[0]);
            dos.writeByte(progress[1]);
            dos.writeByte(progress[2]);
            dos.writeInt(coins);

            for (int i = 0; i < 3; i++) {
                dos.writeByte(stats[i][0]);
                dos.writeByte(stats[i][3]);
                dos.writeByte(stats[i][1]);
            }

            // One byte per stage: 1 for passed, 0 otherwise.
            for (int i = 0; i < unlocked.length; i++) {
                if (unlocked[i]) {
                    dos.writeByte(1);
                } else {
                    dos.writeByte(0);
                }
            }

            GameState.closeStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Loads the two splash images; freeSplash drops them again.
     */
    protected final void loadSplash() {
        introImage = Resources.image(3);
        outroImage = Resources.image(5);
    }

    protected final void freeSplash() {
        introImage = null;
        outroImage = null;
    }

    /**
     * Returns true while the splash goes on and false once both phases are over.
     */
    protected final boolean splashFrame(int dt, int now) {

        boolean result = true;

        if (transitionState == -1) {
            // First call: the intro lasts 2000 units of now, e.g. now 500 gives an end time of
            // 2500.
            transTime = now + 2000;
            transitionState = 0;
            trDirty = true;
        }

        if (transitionState == 0) {
            // Either time ran out or a key set trSkip; clearing it stops the same press from also
            // ending phase 1.
            if (transTime < now || trSkip) {
                transTime = now + 5000;
                transitionState = 1;
                trSkip = false;
                // Sound 22 starts with the second phase.
                showScreen(22);
            }
            // Phase 0 is repainted every frame; phase 1 is painted once, on the frame that
            // switches to it, because the flag is set inside the phase-0 block.
            trDirty = true;
        }

        if (transitionState == 1 && (transTime < now || trSkip)) {
            transitionState = -1;
            result = false;
            trSkip = false;
        }

        return result;
    }

    protected final void paintSplash(Graphics g) {
        if (trDirty) {
            if (transitionState == 0) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (introImage != null) {
                    g.drawImage(introImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);

                }
            } else if (transitionState == 1) {
                g.setClip(0, 0, screenWidth, screenHeight);
                // When the outro image is present the black fill is covered by the blue one.
                g.setColor(0x000000);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (outroImage != null) {
                    g.setColor(0x629ACE);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.drawImage(outroImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
            trDirty = false;
        }
    }




    /**
     * Only drives sound: when setting value 3 is 0 it stops playback and plays the given id with
     * -1 as the second argument; id -1 only stops.
     */
    private void showScreen(int id) {
        if (GameState.value(3) == 0) {


            Sound.stop();
            if (id == 22) {
                Sound.play(22, -1);
            } else if (id != -1) {
                Sound.play(id, -1);
            }
        }
    }


    // level data: stage count, per-category stat maxima, the three level chains, then per-stage rules
    private void readLevels(DataInputStream header) {
        // DataInputStream reads big-endian; a short or bad resource throws, the exception is
        // swallowed and the arrays keep whatever was filled.
        try {

            byte numStages = header.readByte();
            byte numCategories = header.readByte();

            // Stat slots follow the same 0, 3, 1 order as the save record; startStats has three
            // rows, so at most three categories fit.
            for (int ci = 0; ci < numCategories; ci++) {
                startStats[ci][0] = header.readByte();
                startStats[ci][3] = header.readByte();
                startStats[ci][1] = header.readByte();
            }

            for (int ci = 0; ci < 3; ci++) {
                byte routeLen = header.readByte();
                // The first chain read becomes paths[2] and the last paths[0].
                paths[2 - ci] = new int[routeLen];
                for (int k2 = 0; k2 < routeLen; k2++) {
                    paths[2 - ci][k2] = header.readByte();
                }
            }

            // Sized from the stage count, so every per-stage lookup by level relies on it.
            unlocked = new boolean[numStages];
            requirements = new int[numStages][2];
            bonuses = new int[numStages][4];
            thresholds = new int[numStages][4];
            typeOf = new int[numStages];

            for (int ci = 0; ci < numStages; ci++) {
                // unused byte
                header.readByte();

                byte typeByte = header.readByte();
                // Stored 1-based in the data; e.g. byte 2 becomes type 1.
                typeOf[ci] = typeByte - 1;

                for (int k2 = 0; k2 < 2; k2++) {
                    // 1-based stage ids; isAvailable treats 0 as empty.
                    requirements[ci][k2] = header.readByte();
                }

                bonuses[ci][0] = header.readByte();
                bonuses[ci][3] = header.readByte();
                bonuses[ci][1] = header.readByte();

                for (int j = 0; j < 3; j++) {
                    // Reverse order: the first int lands in slot 2 (the scores[3] target) and the
                    // last in slot 0.
                    thresholds[ci][2 - j] = header.readInt();
                }
            }
        } catch (Exception e1) {

        }
    }



    /**
     * Starts the floating gain; the duration counts down in update and also drives the HUD counter
     * easing in drawHud.
     */
    private void setEffect(int v, int duration, int target, boolean showBonus) {
        effectTime = duration;
        effectValue = v;
        effectIndex = target;
        effectFlag = showBonus;
    }

    /**
     * Maps t onto 0..max in two linear stretches: 20 percent of max over the first 2000, the rest
     * over the next 5000, and full above 7000. With max 10: t 1000 gives 1, t 4500 gives 2 +
     * 2500*8/5000 = 6, t 7000 gives 10.
     */
    private int calcBarWidth(int t, int max) {
        int stage1Limit = max * 20 / 100;
        int stage2Limit = max - stage1Limit;

        if (t > 7000) {
            return max;
        }
        int val = 0;
        if (t < 2000) {
            val = t * stage1Limit / 2000;
        } else {
            val = stage1Limit;
        }
        if (t >= 2000) {
            val += (t - 2000) * stage2Limit / 5000;
        }

        // A small positive t still shows one unit, e.g. t 500 with max 10 gives 0 and is raised to
        // 1.
        if (val == 0 && t > 0) {
            val = 1;
        }
        return val;
    }


    /**
     * Chain rows 0 to 2 are playable when the chain is not finished and every requirement of its
     * next level is unlocked.
     */
    private boolean isAvailable(int chainId) {

        // Row 3 and anything higher pass without checks.
        if (chainId >= 3) {
            return true;
        }

        int currentProgress = progress[chainId];
        // Progress equal to the chain length means the chain is done.
        if (currentProgress >= paths[chainId].length) {
            return false;
        }

        int targetLevelId = paths[chainId][progress[chainId]];
        int requirementCount = requirements[targetLevelId].length;

        for (int i = 0; i < requirementCount; i++) {
            int requiredLevelIdRaw = requirements[targetLevelId][i];
            // E.g. requirements {0, 5}: the 0 is skipped and stage 4 must be unlocked.
            if (requiredLevelIdRaw == 0) {
                continue;
            }

            int requiredLevelId = requiredLevelIdRaw - 1;

            if (!unlocked[requiredLevelId]) {
                return false;
            }

        }

        return true;
    }

    /**
     * Opens a TextBox dialog below the portrait images[2 + selected], which drawDialogFrame then
     * draws above the box.
     */
    private void showDialog(String text) {
        showingDialog = true;
        dirty = true;
        dialogText = text;

        Image border = images[2 + selected];

        int w, h, x, y;

        // Side inset of 5 percent of the width, e.g. 8 on a 176-pixel screen, giving a 160-pixel
        // box.
        int refChar = screenWidth * 5 / 100;

        // Small screens skip the extra top inset and the bottom inset.
        if (screenHeight < 128) {
            x = refChar;
            y = margin + border.getHeight();
            w = screenWidth - (refChar << 1);
            h = screenHeight - margin - border.getHeight();
        } else {
            x = refChar;
            y = margin + refChar + border.getHeight();
            w = screenWidth - (refChar << 1);
            h = screenHeight - (refChar << 1) - margin - border.getHeight();
        }

        // ARGB colours with full alpha: black, white and mid grey.
        int[] borderColors = new int[3];
        borderColors[0] = 0xFF000000;
        borderColors[1] = 0xFFFFFFFF;
        borderColors[2] = 0xFF7F7F7F;

        TextBox.openDialog(x, y, w, h, 0, 1, borderColors);
        TextBox.setText(text);
    }


    /**
     * Changes screen only through loading screen 3, which runs setupScreen steps 0 to 4 on the
     * next five updates and then shows targetScreen; updateCommands clears the soft keys for
     * screen 3.
     */
    private void gotoScreen(int targetScreen) {

        screen = 3;
        step = 0;
        nextScreen = targetScreen;
        updateCommands();
    }

    // screen setup runs in 5 steps; step 0 prepares state, each step loads a slice of the images
    private void setupScreen(int id, int s) {

        // These counters reset on every step, so animations on the new screen start from zero.
        time = 0;
        lapTime = 0;
        lapCount = 0;
        spinTime = 0;

        dirty = true;

        // The mask is rebuilt from zero on the first step and only added to on later ones.
        if (s == 0) {
            loadMask = 0;
        }

        // On step 0 a case adds mask bits; step 4, the last, opens text boxes once the images are
        // in place.
        switch (id) {

            case 1:
                if (s == 0) {
                    // Bit 6, the background.
                    loadMask |= 0x40;
                }
                break;
            case 2: {
                if (s == 0) {
                    // The session and the per-run counters are set up only on the first step.
                    // Later steps only forward the step to session.load(s).
                    session = new Run();

                    int type = getType();

                    remaining = ScoreTables.row(3, 0)[0];
                    // Level mode: the goal is the first positive threshold slot in the order 0, 1,
                    // 2, each mapped to a rule id for Run.setup. E.g. thresholds {-50, 0, 40}:
                    // goalKind 2 with rule 2, and the negative slot 0 turns on the bonus with
                    // value 50 and rule 202.
                    if (GameState.value(10) == 1) {

                        int ruleType1 = -1;
                        int ruleType2 = -1;

                        if (thresholds[level][0] > 0) {
                            goalKind = 0;
                            ruleType1 = 201;
                        } else if (thresholds[level][1] > 0) {
                            goalKind = 1;
                            ruleType1 = 1;
                        } else if (thresholds[level][2] > 0) {
                            goalKind = 2;
                            ruleType1 = 2;
                        } else {
                            goalKind = 3;
                        }

                        int bonusValue;
                        if (thresholds[level][0] < 0) {
                            hasBonus = true;
                            bonusValue = -thresholds[level][0];
                            ruleType2 = 202;
                        } else {
                            hasBonus = false;
                            bonusValue = 0;
                        }
                        bonusMet = false;

                        // Stats go to Run.setup in slot order 1, 3, 0.
                        int defSpeed = stats[type][1];
                        int timeStat = stats[type][3];
                        int speedStat = stats[type][0];

                        // Level mode passes 0 as the seventh argument where free mode passes
                        // barOffset; drawHud draws the top bar only in free mode.
                        session.setup(type, defSpeed, timeStat, speedStat, hasBonus, bonusValue, 0, ruleType1,
                                ruleType2);

                    } else {

                        int defSpeed = stats[type][1];
                        int timeStat = stats[type][3];
                        int speedStat = stats[type][0];

                        boolean bonus;
                        int bonusValue = 0;

                        // Only types 1 and 2 get the bonus flag, both with value 106.
                        if (type != 1 && type != 2) {
                            bonus = false;
                        } else {
                            bonus = true;
                            if (type == 1) {
                                bonusValue = 106;
                            } else {
                                bonusValue = 106;
                            }
                        }

                        session.setup(type, defSpeed, timeStat,
                                speedStat, bonus, bonusValue, barOffset, -1, -1);

                        messages[0] = Resources.text(71);
                        messages[1] = Resources.text(72);
                        messages[2] = Resources.text(73);
                        messages[3] = Resources.text(74);
                        messages[4] = Resources.text(76);
                        messages[5] = Resources.text(75);
                    }

                    // Fresh arrays, so gains from an earlier run do not carry over.
                    scores = new int[4];
                    prevScores = new int[4];
                    // Portrait bit: the chain row in level mode, the type in free mode, e.g. type
                    // 1 sets bit 3.
                    if (GameState.value(10) == 1) {
                        loadMask |= (1 << (2 + selected));
                    } else {
                        loadMask |= (1 << (2 + type));
                    }
                    // 0x438141 sets bits 0, 6, 8, 15, 16, 17 and 22, covering the digit strip 0,
                    // icon strip 8, speed bar 15 and flash image 22 that drawHud reads, plus
                    // background 6.
                    loadMask |= 0x438141;

                    barsDirty = true;

                    lines = null;
                    lineIndex = 0;

                    // introTime holds game input and updates back until it counts down from 2000.
                    // The exact value 2000 is also what triggers the first-frame setup in
                    // update(int,int).
                    introTime = 2000;
                    outroTime = 0;


                    spinning = false;
                    maxReached = false;

                    bonusTime = 0;
                    flashTime = 0;
                    // Events left from an earlier run are dropped here.
                    queueSize = 0;
                    goalMet = false;
                    countdown = -1;
                    runEnded = false;

                    // Row 0 of the type's table holds its best total; the free-mode HUD counts
                    // down to it.
                    maxTotal = ScoreTables.row(type, 0)[0];

                    // Keeps paint from drawing the play screen before the session has loaded and
                    // stepped.
                    gameDirty = false;

                }

                // Runs on every step, letting the session spread its loading over the five steps.
                session.load(s);

                break;
            }

            case 4:

                // 0x41e7e sets bits 1 to 6, 9 to 12 and 18, including cursor 1, portraits 2 to 5,
                // background 6 and lock 18 that drawLevelList uses.
                if (s == 0) {
                    loadMask |= 0x41e7e;
                    break;
                }

                if (s == 4) {

                    // If the remembered row is not playable the first playable row wins; row 3
                    // passes isAvailable, so a row is found.
                    if (!isAvailable(selected)) {
                        for (int i = 0; i < 4; i++) {
                            if (isAvailable(i)) {
                                selected = i;
                                break;
                            }
                        }
                    }
                }
                break;
            case 5: {
                if (s == 0) {
                    loadMask |= 0x1c7c;
                    break;
                }
                if (s == 4) {

                    String str = "";

                    // Briefing: text 93+level, then for levels 0 to 2 text 90+level, then the goal
                    // sentence, joined by the two characters backslash and p.
                    if (GameState.value(10) == 1) {
                        str = str + Resources.text(93 + level);
                        str = str + "\\p";

                        if (level < 3) {
                            str = str + Resources.text(90 + level);
                            str = str + "\\p";
                        }

                        // The first positive slot picks the sentence; kind stays 0 if none is.
                        int kind = 0;
                        for (int slot = 0; slot < 3; slot++) {
                            if (thresholds[level][slot] > 0) {
                                kind = slot;
                                break;
                            }
                        }

                        boolean withBonus;
                        if (thresholds[level][0] < 0) {
                            withBonus = true;
                        } else {
                            withBonus = false;
                        }

                        switch (kind) {
                            case 0:
                            {

                                String p1 = String.valueOf(thresholds[level][0]);
                                str = str + Resources.text(87, new String[] { p1 });
                                break;
                            }
                            case 1:
                            {

                                String p1 = String.valueOf(thresholds[level][1]);
                                if (withBonus) {

                                    // Same 300-point target that finishRun and processEvents test.
                                    String p2 = "300";
                                    str = str + Resources.text(89, new String[] { p1, p2 });
                                } else {
                                    str = str + Resources.text(86, new String[] { p1 });
                                }
                                break;
                            }
                            case 2: {

                                String p1 = String.valueOf(thresholds[level][2]);
                                if (withBonus) {

                                    String p2 = "300";
                                    str = str + Resources.text(88, new String[] { p1, p2 });
                                } else {
                                    str = str + Resources.text(85, new String[] { p1 });
                                }
                                break;
                            }

                            default:
                                break;
                        }
                    } else
                    {
                        // Free mode picks the text by type and by whether stage 17 (type 0), 16
                        // (type 2) or 11 (type 1) is unlocked.
                        int t = getType();
                        if (t == 0) {
                            if (unlocked[17]) {
                                str = str + Resources.text(79);
                            } else {
                                str = str + Resources.text(77);
                            }
                        } else if ((t == 2 && unlocked[16]) || (t == 1 && unlocked[11])) {

                            str = str + Resources.text(80);
                        } else {
                            str = str + Resources.text(78);

                        }
                    }

                    showDialog(str);

                }
                break;
            }

            case 6: {
                if (s == 0) {
                    loadMask |= 0x1c7c;
                    break;
                }

                if (s == 4) {
                    int i;
                    // Any locked stage clears the flag, so the loop looks at all of them.
                    boolean isCleared = true;

                    for (i = 0; i < unlocked.length; i++) {

                        if (!unlocked[i]) {
                            isCleared = false;
                        }
                    }

                    if (isCleared) {
                        showDialog(Resources.text(57));
                    } else {

                        // finishRun ran before this screen, so this test gives the same answer it
                        // used to unlock the level.
                        boolean perfect = false;

                        // E.g. thresholds {0, 20, 0} without bonus: passed once scores[1] reaches
                        // 20, since the other two slots are at least 0.
                        if (!hasBonus) {
                            if (scores[2] >= thresholds[level][0] && scores[3] >= thresholds[level][2]
                                    && scores[1] >= thresholds[level][1]) {
                                perfect = true;
                            }
                        } else {

                            if (scores[2] >= 300 && scores[3] >= thresholds[level][2]
                                    && scores[1] >= thresholds[level][1]) {
                                perfect = true;
                            }
                        }

                        if (perfect) {
                            // Passed: level 0 gets text 56, a level granting any stat text 54,
                            // others 55; not passed gives 53.
                            if (level == 0) {
                                showDialog(Resources.text(56));
                            } else if (bonuses[level][0] > 0 || bonuses[level][1] > 0 || bonuses[level][3] > 0) {
                                showDialog(Resources.text(54));
                            } else {
                                showDialog(Resources.text(55));
                            }
                        } else {
                            showDialog(Resources.text(53));
                        }

                    }

                }

                break;
            }
            case 8: {

                if (s == 0) {
                    loadMask |= 0x81dfb;
                }

                break;
            }

            case 9:
            case 17: {
                if (s == 0) {
                    loadMask |= 0x7c7c;
                    break;
                }

                // Re-read on every step after step 0, so the ranking sees the total finishRun just
                // stored.
                remaining = ScoreTables.row(3, 0)[0];
                // With no collective total above 0, text 69 is shown.
                if (s == 4 && remaining <= 0) {
                    showDialog(Resources.text(69));
                }

                break;
            }
            case 10:
                if (s == 0) {
                    loadMask |= 0x40;
                    break;
                }

                if (s == 4) {
                    TextBox.openPage(null, Resources.text(58),
                            1, 0, 0, screenWidth, screenHeight, null);
                    TextBox.setText(Resources.text(59));
                }

                break;
            case 12:
                if (s == 0) {
                    loadMask |= 0x1c7c;
                    break;
                }
                if (s == 4) {
                    showDialog(Resources.text(81));
                }
                break;
            case 13:
                if (s == 0) {
                    loadMask |= 0x1c7c;
                    break;
                }
                if (s == 4) {
                    showDialog(Resources.text(83));
                }
                break;
            case 14:
                if (s == 0) {
                    loadMask |= 0x40;
                    break;
                }
                if (s == 4) {
                    TextBox.openPage(null, Resources.text(62),
                            1, 0, 0, screenWidth, screenHeight, null);
                    TextBox.setText(Resources.text(63));
                }

                break;

            case 16:
                if (s == 0) {
                    loadMask |= 0x40 | (1 << (2 + selected))
                            | 0x100000 | 0x200000 | 0x400 | 0x800
                            | 0x1000;
                }
                break;

            default:
                break;
        }

        // Slots outside the new mask are released; slots still in it keep their loaded image.
        if (s == 0) {

            for (int i = 0; i < 23; i++) {
                if ((loadMask & (1 << i)) == 0) {
                    images[i] = null;
                }
            }
        }

        // Step s loads slots 5s to 5s+4, so steps 0 to 4 cover all 23 slots, the last range cut at
        // 23.
        int start = 5 * s;
        int end = start + 5;

        if (end > 23) {
            end = 23;
        }

        // Slot-to-resource table for Resources.image.
        int[] map = { 6, 7, 8, 9, 10, 11, 13, -1, 14, 15, -1, -1, -1, -1, 17, 18, -1, -1, 12, 16, -1, -1, 19 };

        for (int k2 = start; k2 < end; k2++) {
            // Slots already loaded are skipped.
            if (((loadMask & (1 << k2)) != 0) && (images[k2] == null)) {
                images[k2] = Resources.image(map[k2]);
            }
        }

    }

    /**
     * Splits s into top-bar lines narrow enough to leave room for the portrait and restarts the
     * one-second line timer.
     */
    private void showTicker(String s, boolean force) {

        // Without force a ticker is not replaced while linesLocked is set.
        if (lines != null && linesLocked && !force) {
            return;
        }

        Image border;
        if (GameState.value(10) == 1) {
            border = images[2 + selected];
        } else {
            border = images[2 + getType()];
        }

        int height = border.getHeight();
        // Portrait height plus a quarter of it, e.g. 32 + 8 = 40 pixels narrower than the screen.
        int totalMargin = height + (height >> 3 << 1);

        lines = TextBox.wrap(s, screenWidth - totalMargin, plainFont);

        lineTime = 0;
        lineIndex = 0;

        barsDirty = true;
    }

    /**
     * Level mode reads the stage's type; otherwise GameState value 11 of 3, 4 or 5 gives type 0, 1
     * or 2, and any other value gives 0.
     */
    private int getType() {
        int ty = 0;
        if (GameState.value(10) == 1) {
            ty = typeOf[level];
        } else {
            switch (GameState.value(11)) {
                case 3:
                    ty = 0;
                    break;

                case 4:
                    ty = 1;
                    break;

                case 5:
                    ty = 2;
                    break;

                default:
                    break;
            }
        }
        return ty;
    }

    /**
     * Ends the run: frees the session, records the total, in level mode judges the level, saves,
     * and moves to result screen 6 in level mode or summary screen 8 otherwise.
     */
    private void finishRun() {
        Run.free();
        session = null;

        int type = getType();
        // Sum of all four slots, e.g. 40 + 120 + 0 + 15 = 175.
        int[] runTotal = new int[] { scores[2] + scores[3] + scores[1] + scores[0] };
        if (GameState.value(10) == 1) {
            if (!cheatUsed) {
                // The type's table keeps its best; table 3 then gets the sum of the three types'
                // row-0 totals plus coins.
                ScoreTables.insert(type, runTotal, null);

                int[] best0 = ScoreTables.row(0, 0);
                int[] best1 = ScoreTables.row(1, 0);
                int[] best2 = ScoreTables.row(2, 0);
                int[] collective = { best0[0] + best1[0] + best2[0] + coins };
                ScoreTables.insert(3, collective, null);
            }

            // Same pass test as processEvents and setup of screen 6.
            boolean perfect = false;

            if (!hasBonus) {
                if (scores[2] >= thresholds[level][0] && scores[3] >= thresholds[level][2]
                        && scores[1] >= thresholds[level][1]) {
                    perfect = true;
                }

            } else {
                if (scores[2] >= 300 && scores[3] >= thresholds[level][2]
                        && scores[1] >= thresholds[level][1]) {
                    perfect = true;
                }
            }
            if (perfect) {
                unlocked[level] = true;
                // Stats are only raised, e.g. stat 2 with bonus 3 becomes 3, with bonus 1 stays 2.
                if (bonuses[level][0] > stats[type][0]) {
                    stats[type][0] = bonuses[level][0];
                }
                if (bonuses[level][3] > stats[type][3]) {
                    stats[type][3] = bonuses[level][3];
                }
                if (bonuses[level][1] > stats[type][1]) {
                    stats[type][1] = bonuses[level][1];
                }

                // level came from paths[selected][progress[selected]], so this moves the chain to
                // its next level.
                progress[selected]++;

            }

            // Saved whether or not the level was passed.
            saveProgress();

            gotoScreen(6);

        } else {
            if (!cheatUsed) {
                ScoreTables.insert(type, runTotal, null);

                int[] best0 = ScoreTables.row(0, 0);
                int[] best1 = ScoreTables.row(1, 0);
                int[] best2 = ScoreTables.row(2, 0);
                int[] collective = { best0[0] + best1[0] + best2[0] + coins };
                ScoreTables.insert(3, collective, null);
            }

            saveProgress();

            gotoScreen(8);

        }
    }

    /**
     * Grades val against mx: below half is 0, below 90 percent is 1, else 2. With mx 200: 99 gives
     * 0, 150 gives 1, 180 gives 2.
     */
    private int bucket(int val, int mx) {
        int t1 = mx * 50 / 100;
        int t2 = mx * 90 / 100;
        if (val < t1) {
            return 0;
        }
        if (val < t2) {
            return 1;
        }
        return 2;
    }

    private void processEvents() {
        for (int i = 0; i < queueSize; i++) {
            int type = actionQueue[i];
            int val = actionArgs[i];

            switch (type) {
                // End event: value 1 (sent by key 0 after the goal) gives a 500 ms outro, 0 gives
                // 2000 ms.
                case 0:
                    if (!runEnded) {
                        if (val != 0) {
                            outroTime = 500;
                        } else {
                            outroTime = 2000;
                        }
                        if (GameState.value(10) != 1) {
                            showTicker(messages[5], true);
                        }

                        spinning = false;

                        runEnded = true;

                    }
                    break;

                case 1: {
                    // Gains scale with session.getSpeed() against 33333, plus 0 to 3 of jitter taken
                    // from clock bits. So the same action never gives exactly equal points.
                    int base = session.getSpeed() * 200 / 33333;
                    // E.g. speed 33333 gives base 200 and 16666 gives 99; the jitter is bits 7 and
                    // 8 of the clock, so it changes every 128 ms.
                    int jitter = (int) (System.currentTimeMillis() >> 7) % 4;
                    int gain = base + jitter;
                    // Snapshot taken before the change so drawHud can ease from these values.
                    prevScores[0] = scores[0];
                    prevScores[2] = scores[2];
                    prevScores[3] = scores[3];
                    prevScores[1] = scores[1];
                    scores[1] += gain;
                    // Level mode shows the float only when this slot is the goal; free mode grades
                    // the gain and shows it.
                    if (GameState.value(10) == 1) {
                        if (goalKind == 1) {
                            setEffect(gain, 1000, 1, false);
                        }
                    } else {

                    // Graded against 200, the base at speed 33333.
                    int grade = bucket(gain, 200);
                    showTicker(messages[grade], false);
                    setEffect(gain, 1000, 1, false);
                    }
                    break;
                }
                case 2: {

                    // A quarter of the event-1 rate: speed 33333 gives 50.
                    int base = session.getSpeed() * 50 / 33333;
                    int jitter = (int) (System.currentTimeMillis() >> 7) % 4;
                    int gain = base + jitter;
                    prevScores[0] = scores[0];
                    prevScores[2] = scores[2];
                    prevScores[3] = scores[3];
                    prevScores[1] = scores[1];
                    scores[0] += gain;

                    if (GameState.value(10) != 1) {
                        setEffect(gain, 1000, 0, false);
                    }
                    // Makes the speed bar blink for 3000 ms.
                    bonusTime = 3000;
                    break;
                }

                case 4:
                    spinning = true;
                    spinAcc = 0;

                    // The rate is fixed for the whole spin.
                    spinRate = session.getSpeed();

                    break;

                case 5: {
                    spinning = false;

                    // 125 points per second of spin scaled by speed, e.g. 2000 ms at speed 33333
                    // gives 250, at 16666 gives 124, plus 0 to 3 jitter.
                    int base = spinAcc * 125 / 1000;
                    int scaled = base * spinRate / 33333;
                    int total = scaled + (int) (System.currentTimeMillis() >> 7) % 4;
                    prevScores[0] = scores[0];
                    prevScores[2] = scores[2];
                    prevScores[3] = scores[3];
                    prevScores[1] = scores[1];
                    scores[3] += total;
                    if (GameState.value(10) == 1) {
                        if (goalKind == 2) {
                            setEffect(total, 1000, 3, false);
                        }
                    } else {
                        // Graded against 375, three seconds of spin at speed 33333.
                        int grade = bucket(total, 375);
                        showTicker(messages[grade], false);

                    setEffect(total, 1000, 3, false);
                    }
                    break;
                }
                case 6: {
                    int base = session.getSpeed() * 200 / 33333;

                    int jitter = (int) (System.currentTimeMillis() >> 7) % 4;
                    int gain = base + jitter;

                    prevScores[0] = scores[0];
                    prevScores[2] = scores[2];
                    prevScores[3] = scores[3];
                    prevScores[1] = scores[1];
                    scores[2] += gain;

                    if (GameState.value(10) == 1) {
                        if (goalKind == 0) {
                            setEffect(gain, 1000, 2, false);
                        }

                    } else {
                    int grade = bucket(gain, 200);
                    showTicker(messages[grade], false);

                    setEffect(gain, 1000, 2, false);
                    }

                    break;


                }

                case 8: {
                    // The poster supplies the base; reaching 300 in scores[2] meets the bonus
                    // target.
                    int base = val;
                    int jitter = (int) (System.currentTimeMillis() >> 7) % 4;
                    int gain = base + jitter;
                    prevScores[0] = scores[0];
                    prevScores[2] = scores[2];
                    prevScores[3] = scores[3];
                    prevScores[1] = scores[1];
                    scores[2] += gain;
                    if (GameState.value(10) == 1) {
                        if (scores[2] >= 300) {
                            bonusMet = true;
                        }
                    } else {
                    // Graded against 300 with texts 71 to 73, the same ids as messages 0 to 2.
                    int grade = bucket(gain, 300);
                    showTicker(Resources.text(71 + grade), false);
                    }

                    // Lifts the float's end point under the bonus line.
                    setEffect(gain, 1000, 2, true);

                    break;
                }

                default:
                    break;

            }

        }
        // Free mode: the first time the run total passes the type's best, message 4 is forced and
        // the total blinks for 1000 ms.
        if (GameState.value(10) != 1) {
            int total = scores[0] + scores[1] + scores[3] + scores[2];
            if (total > maxTotal && !maxReached) {
                showTicker(messages[4], true);
                maxReached = true;
                countdown = 1000;

            }
        }

        // Level mode: the thresholds are checked after every batch until they are met once.
        if (GameState.value(10) == 1 && !goalMet) {
            boolean ding = false;
            if (!hasBonus) {
                if (scores[2] >= thresholds[level][0] && scores[3] >= thresholds[level][2]
                        && scores[1] >= thresholds[level][1]) {
                    ding = true;
                }

            } else {
                if (scores[2] >= 300 && scores[3] >= thresholds[level][2]
                        && scores[1] >= thresholds[level][1]) {
                    ding = true;
                }
            }

            if (ding) {
                goalMet = true;
                flashTime = 5000;
            }

        }

        // The queue is emptied only after all entries are handled. Events posted through postEvent() while
        // this runs are dropped too.
        queueSize = 0;
    }

    /**
     * Per-frame logic: timers first, then ticker, events and effects unless the pause menu is up,
     * then dialog paging, then the current screen's handler.
     */
    public final void update(int dt, int now) {


        frameAcc += dt;

        // Wraps every 2000 ms, e.g. dt 30 at lapTime 1990 resets it to 0 and counts a lap,
        // dropping the 20 ms over.
        lapTime += dt;
        if (lapTime >= 2000)
        {

            lapTime = 0;
            lapCount++;
        }

        time += dt;

        if (countdown > 0) {
            countdown -= dt;
        }


        if (flashTime > 0) {
            flashTime -= dt;
        }

        // The pause menu freezes the ticker, events and effect timers.
        if (screen != 15) {

            if (lines != null) {
                lineTime += dt;

                // E.g. three lines: index 1 after one second, 2 after two, and after three the
                // index reaches 3 and the ticker is cleared.
                if (lineTime > 1000) {
                    lineTime = 0;
                    lineIndex++;
                    // The line just scrolled off is dropped.
                    lines[lineIndex - 1] = null;


                    if (lineIndex >= lines.length) {

                        lineIndex = 0;
                        lines = null;

                    }

                    barsDirty = true;
                }
            }

            // Events left from a run that was finished or quit wait without a session; the next
            // run's setup empties the queue.
            if (queueSize > 0 && session != null)
            {
                processEvents();
            }
            if (effectTime > 0) {
                effectTime -= dt;

                if (effectTime < 0) {
                    effectTime = 0;
                }
            }

        }


        // Fire and down page forward or close on the last page, up pages back; keys are cleared
        // every frame here, so a press acts once.
        if (showingDialog) {
            if (key5) {
                if (TextBox.isLastPage()) {
                    TextBox.close();
                    showingDialog = false;
                } else {
                    TextBox.turnPage(1);
                }
            } else if (key2) {
                TextBox.turnPage(-1);
            } else if (key8) {
                if (TextBox.isLastPage()) {
                    TextBox.close();
                    showingDialog = false;
                } else {
                    TextBox.turnPage(1);
                }
            } else {
                // No key: TextBox.turnPage(0).
                TextBox.turnPage(0);
            }

            clearKeys();
        }

        switch (screen) {

            // Play: once intro and outro are over, the session is stepped in chunks of at least 20
            // ms and at most 125 ms. frameAcc also grows during the intro, so the first step after
            // it is clamped to 125.
            case 2: {
                if (introTime <= 0 && outroTime <= 0) {
                    if (frameAcc >= 20) {
                        if (frameAcc > 125) {
                            frameAcc = 125;
                        }
                        if (bonusTime > 0) {
                            bonusTime -= frameAcc;
                        }
                        if (spinning) {
                            spinAcc += frameAcc;
                        }
                        session.step(frameAcc);
                        gameDirty = true;
                        frameAcc = 0;
                        // Returns so nothing else runs for this frame.
                        return;
                    }
                    break;
                }
                if (introTime > 0) {
                    if (introTime == 2000) {
                        // On the first intro frame sound 23 to 25 starts and the session is
                        // stepped once so paint has a frame to show.
                        showScreen(23 + getType());
                        session.step(dt);
                        gameDirty = true;
                    }
                    introTime -= dt;
                    if (introTime <= 0) {
                        introTime = 0;
                        if (GameState.value(10) != 1) {
                            showTicker(messages[3], true);
                        }
                    }
                }
                if (outroTime > 0) {
                    outroTime -= dt;
                    // The session keeps running with raw dt during the outro.
                    session.step(dt);
                    gameDirty = true;
                    if (outroTime <= 0) {
                        outroTime = 0;
                        // finishRun moves to screen 6 or 8 through loading; sound 22 follows.
                        finishRun();
                        showScreen(22);
                        return;
                    }
                }
                break;
            }

            case 3: {

                // Steps 0 to 4 each run on their own frame; the sixth frame switches to
                // nextScreen.
                if (step < 5) {

                    setupScreen(nextScreen, step);

                    step++;

                } else {

                    restartClock();

                    screen = nextScreen;

                    updateCommands();
                }

                clearKeys();
                break;
            }

            case 4:

                if (!showingDialog) {

                    // Up moves to the nearest playable row above, else wraps to the lowest
                    // playable row below; e.g. at row 1 with rows 1 and 3 playable, up picks 3.
                    if (key2)

                    {
                        boolean found = false;
                        for (int i = selected - 1; i >= 0; i--) {
                            if (isAvailable(i)) {
                                selected = i;
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            for (int i = 3; i > selected; i--) {
                                if (isAvailable(i)) {
                                    selected = i;
                                    break;
                                }
                            }
                        }
                    }

                    // Down mirrors up: nearest playable row below, else wraps from row 0.
                    if (key8)

                    {
                        int i;
                        boolean moved = false;
                        for (i = selected + 1; i < 4; i++) {
                            if (isAvailable(i)) {
                                selected = i;
                                moved = true;
                                break;
                            }
                        }
                        if (!moved) {
                            for (i = 0; i < selected; i++) {
                                if (isAvailable(i)) {
                                    selected = i;
                                    break;
                                }
                            }
                        }
                    }

                    if (key5) {

                        boolean currentAvail = isAvailable(selected);

                        boolean anyAvail = false;
                        // Only chains 0 to 2 count; when none is playable the player leaves to the
                        // main menu through pendingAction 2.
                        for (int i = 0; i < 3; i++) {
                            if (isAvailable(i)) {
                                anyAvail = true;
                                break;
                            }
                        }
                        if (!anyAvail) {
                            if (session != null) {
                                Run.free();
                                session = null;
                            }
                            showScreen(22);
                            pendingAction = 2;
                        } else {

                            if (currentAvail) {

                                // Row 3 stores text 84 with the collective total in a_8.a_8 and
                                // opens screen 12.
                                if (selected == 3) {
                                    int[] collective = ScoreTables.row(3, 0);
                                    int total = collective[0];

                                    String totalText = String.valueOf(total);
                                    a_8.a_8 = Resources.text(84, new String[] { totalText });

                                    gotoScreen(12);
                                } else {

                                    // Other rows pick the chain's next level and open the
                                    // briefing.
                                    level = paths[selected][progress[selected]];

                                    gotoScreen(5);
                                }

                            }
                        }
                    }
                }

                clearKeys();
                break;

            case 5:

                // Waits until the briefing dialog is closed, then starts play.
                if (!showingDialog) {
                    gotoScreen(2);
                }

                clearKeys();
                break;

            case 6:

                // After the result dialog closes, both branches go to summary screen 8.
                if (!showingDialog) {
                    boolean hasReward = false;

                    if (bonuses[level][0] > 0 || bonuses[level][3] > 0 || bonuses[level][1] > 0) {
                        hasReward = true;
                    }

                    if (unlocked[level] && hasReward) {
                        gotoScreen(8);
                    } else {
                        gotoScreen(8);
                    }
                }

                clearKeys();
                break;

            case 7: {
                break;
            }

            case 8: {

                // Summary: the clock moves 750 ms per score slot; a slot that is 0 jumps to the
                // end of its stage, e.g. scores[0] of 0 moves spinTime to 750 at once.
                spinTime += dt;

                int stage = spinTime / 750;

                switch (stage) {
                    case 0:
                        if (scores[0] <= 0) {
                            spinTime = 750;
                        }
                        break;
                    case 1:
                        if (scores[1] <= 0) {
                            spinTime = 1500;
                        }
                        break;
                    case 2:
                        if (scores[2] <= 0) {
                            spinTime = 2250;
                        }
                        break;
                    case 3:
                        if (scores[3] <= 0) {
                            spinTime = 3000;
                        }
                        break;
                    default:
                        break;
                }

                // The first fire finishes the count-up at 3000; a later fire goes to ranking 9 in
                // level mode or to page 10 otherwise.
                if (key5) {
                    if (spinTime < 3000)
                    {
                        spinTime = 3000;
                    }

                    else if (GameState.value(10) == 1) {
                        gotoScreen(9);
                    } else {
                        gotoScreen(10);
                    }

                }

                clearKeys();
                break;
            }

            case 9:

            case 17: {
                // Level mode goes back to the chain list until every stage is unlocked; then, and
                // in free mode, play is left through pendingAction 1.
                if (!showingDialog && key5) {
                    if (GameState.value(10) == 1) {
                        boolean allUnlocked = true;
                        for (int i = 0; i < unlocked.length; i++) {
                            if (!unlocked[i]) {
                                allUnlocked = false;
                            }
                        }
                        if (allUnlocked) {
                            pendingAction = 1;
                        } else {
                            gotoScreen(4);
                        }
                    } else {
                        pendingAction = 1;
                    }
                }

                clearKeys();
                break;
            }
            case 10:

                TextBox.turnPage(0);
                clearKeys();
                break;

            case 11:

                if (key5) {
                    gotoScreen(8);
                }
                clearKeys();
                break;

            case 12:

                // Once the dialog closes: the list becomes the next screen, sound stops, and state
                // 6 is requested through pendingAction 3; enterState handles the return through
                // waitingSave.
                if (!showingDialog) {
                    gotoScreen(4);
                    waitingSave = true;
                    Sound.stop();
                    pendingAction = 3;
                }
                clearKeys();
                break;

            case 13:

                if (!showingDialog) {
                    gotoScreen(9);
                }
                clearKeys();
                break;

            case 14:

                TextBox.turnPage(0);
                clearKeys();
                break;

            case 15:

                // Pause menu: keeps the list box current and lets Menu run its frame.
                TextBox.turnPage(0);
                Menu.frame(dt, now);
                clearKeys();
                break;

            default:
                break;
        }

    }


    /**
     * Setting value 3 of 0 means sound on; switching it on outside state 13 starts sound 22.
     */
    protected final void soundChanged() {

        boolean wasOn = soundOn;
        if (GameState.value(3) == 0) {
            soundOn = true;
        } else {
            soundOn = false;
        }

        if (!soundOn) {
            Sound.stop();
        }
        Sound.setEnabled(soundOn);
        if (!wasOn && soundOn && GameState.current() != 13) {

            Sound.play(22, -1);

        }
    }

    /**
     * Reacts to the new GameState: 10 resets progress, 13 starts or resumes play, 15 shows the
     * ranking.
     */
    public final void enterState() {
        showingDialog = false;
        key5 = false;
        dirty = true;
        switch (GameState.current()) {
            case 10:
                // Wipes passes, progress, scores and stats, then saves; coins are kept.
                unlocked = new boolean[unlocked.length];

                level = 0;
                if (progress != null) {
                    progress[0] = 0;
                    progress[1] = 0;
                    progress[2] = 0;
                }

                scores = new int[4];

                stats = new int[3][4];

                saveProgress();
                break;
            case 13: {

                // Value 8 of 1 marks a return, as set by pendingAction 3 and by command 2 on page
                // 14; other values mean a fresh start.
                if (GameState.value(8) != 1) {
                    if (GameState.value(10) == 1) {

                        // Until stage 0 is passed, the chain holding it is selected and its
                        // briefing shown; the break leaves only the inner loop, so the last chain
                        // holding stage 0 wins.
                        if (!unlocked[0]) {
                            for (int ii = 0; ii < 3; ii++) {
                                for (int jj = 0; jj < paths[ii].length; jj++) {
                                    if (paths[ii][jj] == 0) {
                                        selected = ii;
                                        break;
                                    }
                                }
                            }

                            gotoScreen(5);

                        } else {
                            gotoScreen(4);
                        }
                    } else {

                        gotoScreen(5);
                    }
                } else {

                    if (waitingSave) {
                        showScreen(22);

                        waitingSave = false;
                        // When a_8.a() is true a coin is added, table 3 is refreshed with the
                        // three best totals plus coins, and dialog screen 13 opens; otherwise the
                        // list returns.
                        if (a_8.a()) {
                            coins++;

                            int[] best = ScoreTables.row(0, 0);
                            int total = best[0];
                            best = ScoreTables.row(1, 0);
                            total += best[0];

                            best = ScoreTables.row(2, 0);
                            total += best[0];

                            total += coins;
                            int[] collective = { total };
                            ScoreTables.insert(3, collective, null);

                            gotoScreen(13);
                        } else {
                            gotoScreen(4);
                        }
                    }
                }
                break;

            }

            case 15: {

                gotoScreen(17);

                break;
            }

            default: {
                break;
            }
        }

        // State 10 jumps straight to screen 17 without loading steps, with pendingAction 1 set to
        // leave afterwards.
        if (GameState.current() == 10) {
            pendingAction = 1;
            screen = 17;
        } else {
            pendingAction = 0;
        }

        updateCommands();
    }

    /**
     * Carries out the action recorded by the screens, then resets it to 0.
     */
    public final void runPendingAction() {

        switch (pendingAction) {
            case 1: {

                SoftKeys.remove(commands[0]);

                // A restart requests state 2 and clears the flag; otherwise Menu.leavePlay(1).
                if (pendingRestart) {
                    GameState.request(2);
                    pendingRestart = false;
                } else {
                    Menu.leavePlay(1);
                }
            }
                break;

            case 2: {

                SoftKeys.remove(commands[0]);

                Menu.leavePlay(2);
            }
                break;

            case 3: {
                // Value 8 marks the next enterState as a return, and a_8.a receives the current
                // state.
                GameState.setValue(8, 1);
                a_8.a = GameState.current();
                GameState.request(6);
            }
                break;

            default:
                break;

        }
        pendingAction = 0;
    }

    /**
     * The commands are built once; every call then removes all five and adds the set for the
     * current screen.
     */
    final void updateCommands() {

        if (commands == null) {
            commands = new Command[5];

            // The back command has an empty label; softImage is shown for it.
            commands[0] = new Command("", Command.BACK, 1);
            commands[1] = new Command(Resources.text(8), Command.OK, 1);
            commands[2] = new Command(Resources.text(13), Command.OK, 1);
            commands[3] = new Command(Resources.text(14), Command.BACK, 1);
            commands[4] = new Command(Resources.text(9), Command.OK, 1);
        }

        for (int ci = 0; ci < 5; ci++) {
            SoftKeys.remove(commands[ci]);
        }

        switch (screen) {

            // Screens 3 and 17 show no soft keys.
            case 3:
            case 17: {

                break;
            }
            case 10:
            case 14: {
                SoftKeys.add(commands[2], null);
                SoftKeys.add(commands[3], null);
                break;
            }
            case 15: {
                SoftKeys.add(commands[1], null);
                break;
            }

            default: {

                SoftKeys.add(commands[0], softImage);
                break;
            }
        }

    }

    /**
     * Draws the portrait, a rounded box with shadow and grey border, and a stepped tail, then the
     * TextBox text over them.
     */
    private void drawDialogFrame(Graphics g) {

        Image border;
        if (GameState.value(10) == 1) {
            border = images[2 + selected];
        } else {
            int type = getType();
            border = images[2 + type];
        }

        // A quarter of the portrait height, e.g. 40 gives a 10-pixel tail.
        int tailHeight = border.getHeight() >> 2;
        int centerX = TextBox.boxX + (TextBox.boxWidth >> 1);
        int tailBottom = TextBox.boxY + 1;
        int tailTop = tailBottom - tailHeight;
        int tailX = centerX + (tailHeight >> 1);
        // Shadow offset is half the box's left inset, e.g. 8 gives 4.
        int shadowOffset = TextBox.boxX >> 1;

        g.setClip(0, 0, screenWidth, screenHeight);
        // The portrait sits above the box, its bottom edge just over the tail.
        g.drawImage(border, centerX, TextBox.boxY - (tailHeight >> 2), Graphics.BOTTOM | Graphics.HCENTER);

        g.setColor(0x000000);

        g.fillRoundRect(TextBox.boxX + shadowOffset, TextBox.boxY + shadowOffset, TextBox.boxWidth,
                TextBox.boxHeight, 16, 16);

        g.setColor(0x7F7F7F);
        g.fillRoundRect(TextBox.boxX, TextBox.boxY, TextBox.boxWidth, TextBox.boxHeight, 16, 16);
        g.setColor(0xFFFFFF);
        g.fillRoundRect(TextBox.boxX + 1, TextBox.boxY + 1, TextBox.boxWidth - 2, TextBox.boxHeight - 2, 16, 16);

        // speech bubble tail
        int tailWidth = 1;
        // Rows 2 pixels high widen by one pixel each, e.g. a 10-pixel tail gives five rows of
        // width 1 to 5.
        for (int tailY = tailTop; tailY < tailBottom; tailY += 2) {
            g.fillRect(tailX, tailY, tailWidth, 2);
            tailWidth++;
        }
        g.setColor(0x7F7F7F);
        // Grey edge along the left of the tail.
        g.fillRect(tailX - 1, tailTop - 1, 1, tailHeight + 1);

        g.drawLine(tailX - 1, tailTop - 1, tailX + (tailHeight >> 1), tailTop + (tailHeight - 1));

        TextBox.paint(g);

        TextBox.turnPage(0);

    }

    /**
     * Play overlay: in free mode the top bar with ticker and portrait plus a counter, in level
     * mode the goal and bonus counters; then the speed bar, floating gain, live spin points and
     * goal flash.
     */
    private void drawHud(Graphics g) {

        Image panel = images[8];
        Image progBar = images[15];

        int barHeight;
        if (useBars) {
            barHeight = barOffset;
        } else {
            barHeight = 0;
        }

        g.setClip(0, 0, screenWidth, screenHeight);

        // The icon strip has five cells, the digit strip ten.
        int pw = panel.getWidth() / 5;
        int ph = panel.getHeight();
        int dw = images[0].getWidth() / 10;

        if (GameState.value(10) != 1) {

            int type = getType();
            int barColor = 0;
            int textColor = 0;
            switch (type) {

                case 0:
                    barColor = 0xEEDB7E;
                    textColor = 0x6E6120;
                    break;
                case 1:
                    barColor = 0x16745B;
                    textColor = 0xFFFFFF;
                    break;
                case 2:
                    barColor = 0xCD2B53;
                    textColor = 0xFFFFFF;
                    break;
                default:
                    break;
            }
            Image avatar = images[2 + type];
            // The bar is redrawn only when barsDirty is set.
            if (useBars && barsDirty) {

                if (lines != null) {
                    int margins = avatar.getWidth();
                    // Three quarters of the portrait width, e.g. 32 gives 24.
                    int totalMargin = (margins >> 1) + (margins >> 2);

                    g.setColor(barColor);
                    g.fillRect(0, 0, screenWidth, barHeight);

                    g.setColor(textColor);
                    // Text centred in the space right of the portrait.
                    drawText(lines[lineIndex], (screenWidth >> 1) + (totalMargin >> 1),
                            barHeight >> 1, screenWidth - totalMargin, g, false);
                    g.setColor(0x000000);
                    g.fillRect(0, barHeight - 1, screenWidth, 1);
                } else {
                    g.setColor(barColor);
                    g.fillRect(0, 0, screenWidth, barHeight);
                    g.setColor(0x000000);
                    g.fillRect(0, barHeight - 1, screenWidth, 1);
                }

                int margins = avatar.getWidth();
                int totalMargin = (margins >> 1) + (margins >> 2);
                // The portrait area is cleared to black and the portrait drawn centred in it.
                g.setClip(0, 0, totalMargin, barHeight - 1);
                g.setColor(0x000000);

                g.fillRect(0, 0, totalMargin + 1, barHeight);

                g.drawImage(avatar, totalMargin >> 1,
                        barHeight >> 1,
                        Graphics.HCENTER | Graphics.VCENTER);

                barsDirty = false;

            }

            int previousTotal = prevScores[1] + prevScores[2] + prevScores[3] + prevScores[0];
            int currentTotal = scores[1] + scores[2] + scores[3] + scores[0];
            // Free mode counts down to the best total, e.g. best 500 and total 420 shows 80.
            int currentLeft = maxTotal - currentTotal;
            int previousLeft = maxTotal - previousTotal;

            int centerY = barHeight + (screenHeight >> 5);
            int xBase = (screenWidth >> 2);

            g.setClip(0, 0, screenWidth, screenHeight);

            // After the best is passed the total blinks, shown while bit 7 of countdown is 0.
            if (countdown > 0) {
                if ((countdown >> 7 & 1) == 0) {
                    drawNumber(g, String.valueOf(currentTotal),
                            xBase, centerY, Graphics.TOP | Graphics.LEFT, 0);
                }
            } else if (currentLeft > 0) {
                if (effectTime > 0) {
                    // Eases from the old value: previousLeft 100, currentLeft 60, effectTime 500
                    // shows 60 + 40*500/1000 = 80.
                    currentLeft += (previousLeft - currentLeft) * effectTime / 1000;
                }
                drawNumber(g, String.valueOf(currentLeft),
                        xBase, centerY, Graphics.TOP | Graphics.LEFT, 0);
            } else {
                // Beyond the best the plain total shows, easing up in the same way.
                if (effectTime > 0) {
                    currentTotal -= (currentTotal - previousTotal) * effectTime / 1000;
                }
                drawNumber(g, String.valueOf(currentTotal),
                        xBase, centerY, Graphics.TOP | Graphics.LEFT, 0);
            }

        } else {

            int goalX = screenWidth >> 6;
            int goalY = screenHeight >> 5;
            int left = 0;
            int prevLeft = 0;
            int icon = 0;
            int statIndex = 0;
            // Goal slots: 0 and 3 count scores[2] against slot 0, 1 counts scores[1], 2 counts
            // scores[3].
            switch (goalKind) {
                case 0:
                    left = thresholds[level][0] - scores[2];
                    prevLeft = thresholds[level][0] - prevScores[2];
                    icon = 2;
                    statIndex = 2;
                    break;
                case 1:
                    left = thresholds[level][1] - scores[1];
                    prevLeft = thresholds[level][1] - prevScores[1];
                    icon = 1;
                    statIndex = 1;
                    break;
                case 2:
                    left = thresholds[level][2] - scores[3];
                    prevLeft = thresholds[level][2] - prevScores[3];
                    icon = 3;
                    statIndex = 3;
                    break;
                case 3:
                    left = thresholds[level][0] - scores[2];
                    prevLeft = thresholds[level][0] - prevScores[2];
                    icon = 2;
                    statIndex = 2;
                    break;
                default:
                    break;
            }

            drawImageCell(g, images[8], goalX, goalY, 5, icon);
            // Done shows tick cell 4, unless the number is still easing down from a positive
            // value.
            if (left <= 0 && (prevLeft <= 0 || effectTime <= 0)) {
                drawImageCell(g, images[8], pw + dw, goalY, 5, 4);
            } else {
                // Eases only when the last gain hit the goal's slot.
                if (statIndex == effectIndex && effectTime > 0) {
                    left += (prevLeft - left) * effectTime / 1000;
                }
                if (left > 0) {
                    drawNumber(g, String.valueOf(left), pw + dw * 4, goalY,
                            Graphics.TOP | Graphics.RIGHT, 0);
                } else {
                    drawImageCell(g, images[8], pw + dw, goalY, 5, 4);
                }
            }

            // The bonus line counts 300 minus scores[2] until the bonus is met.
            if (hasBonus && goalKind != 3) {
                int bonusY = goalY + images[8].getHeight();
                drawImageCell(g, images[8], goalX, bonusY, 5, 2);
                if (bonusMet) {
                    drawImageCell(g, images[8], pw + dw, bonusY, 5, 4);
                } else {
                    int bonusLeft = 300 - scores[2];
                    drawNumber(g, String.valueOf(bonusLeft), pw + dw * 4,
                            bonusY, Graphics.TOP | Graphics.RIGHT, 0);
                }
            }
        }

        // The speed bar strip holds three frames stacked: empty, filled, alternate filled.
        int pbw = progBar.getWidth();
        int pbh = progBar.getHeight() / 3;
        int pbx = screenWidth - pbw - (screenWidth >> 5);
        int pby;

        if (GameState.value(10) == 1) {
            pby = screenHeight >> 5;
        } else {
            pby = barHeight + (screenHeight >> 5);
        }

        // The filled part of the bar is proportional to session.getSpeed() out of 33333. While
        // bonusTime runs, the fill blinks between two frames of the strip every 128 units of time.
        int split = pbw * session.getSpeed() / 33333;
        int offset = pbh;

        if (bonusTime > 0) {

            // Adds one frame height every other 128 ms, switching to the third frame.
            offset += (time >> 7 & 1) * pbh;
        }

        // Clipped to one frame height, so the empty frame shows first.
        g.setClip(pbx, pby, pbw, pbh);

        g.drawImage(progBar, pbx, pby, Graphics.TOP | Graphics.LEFT);
        if (split > 0) {
            g.setClip(pbx, pby, split, pbh);
            // The filled frame covers the left split pixels, e.g. a 60-pixel bar at speed 16666
            // fills 29.
            g.drawImage(progBar, pbx, pby - offset, Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(0, 0, screenWidth, screenHeight);

        // gained points float from the counter towards the screen centre
        if (effectTime > 0) {
            int range;
            if (GameState.value(10) == 1) {
                int endY = screenHeight >> 5;
                if (effectFlag) {
                    endY += images[8].getHeight();
                }
                range = (screenHeight >> 1) - endY;

            } else {
                int endY = barHeight + (screenHeight >> 5);
                range = (screenHeight >> 1) - endY;
            }

            int fontH = images[0].getHeight();
            // At effectTime 1000 rise is 0 and the number sits at the centre; at 0 it reaches
            // endY.
            int rise = (1000 - effectTime) * range / 1000;
            int px = screenWidth >> 1;
            int py = (screenHeight >> 1) - rise;
            int numW = drawNumber(g, String.valueOf(effectValue),
                    px, py, Graphics.TOP | Graphics.HCENTER, 0);

            // Icon placed just left of the centred number.
            int iconX = px - (numW >> 1) - pw;

            int plusY = py - ((ph >> 1) - (fontH >> 1));
            drawImageCell(g, panel, iconX, plusY, 5, effectIndex);

        }

        // Live preview of spin points, the event-5 formula without jitter; in level mode only for
        // goal 2.
        if ((GameState.value(10) != 1 || goalKind == 2) && spinning) {

            int base = spinAcc * 125 / 1000;

            int spinPoints = base * spinRate / 33333;

            int px = screenWidth >> 1;
            int py = (screenHeight >> 1) + margin;
            int numW = drawNumber(g, String.valueOf(spinPoints), px, py,
                    Graphics.TOP | Graphics.HCENTER,
                    0);

            int iconX = px - (numW >> 1) - pw;

            drawImageCell(g, panel, iconX, py, 5, 3);

        }

        // Image 22 blinks while flashTime runs.
        if (flashTime > 0) {
            int blink = time >> 7 & 1;
            int px = screenWidth >> 1;
            int py = screenHeight - screenHeight / 3;
            if (blink == 0) {
                g.drawImage(images[22], px, py, Graphics.TOP | Graphics.HCENTER);
            }
        }

    }


    /**
     * Draws the current screen, then the dialog frame over it; dirty is set at the end.
     */
    public final void paint(Graphics g, boolean full) {

        switch (screen) {

            case 1: {
                if (dirty) {
                    TextBox.paint(g);
                }
                break;
            }

            case 2: {
                if (gameDirty) {
                    session.paint(g);
                    drawHud(g);
                    gameDirty = false;
                }
                break;
            }

            // Loading screen: a checkered bar grows with step out of 5.
            case 3: {

                g.setClip(0, 0, screenWidth, screenHeight);

                g.setColor(3501758);

                g.fillRect(0, 0, screenWidth, screenHeight);

                // E.g. 176 wide: block 11, colCount 6, squares of 3, active width 155, and at step
                // 2 the squares run up to x 73.
                int block = screenWidth >> 4;

                int halfBlock = block >> 1;
                int colCount = halfBlock + (halfBlock % 2);

                int squareSize = colCount >> 1;
                int y = (screenHeight >> 1) + (screenHeight >> 2);
                int fullWidth = screenWidth - (block << 1);

                int activeWidth = fullWidth + (fullWidth % squareSize);
                int drawWidth = activeWidth * step / 5;

                g.setColor(1716344);
                g.fillRect(((screenWidth - activeWidth) >> 1) - 2, y - 2, activeWidth + 4, colCount + 4);

                g.setColor(15084808);
                g.fillRect(block, y, screenWidth - (block << 1), colCount);

                // checkered progress bar
                int row = 0;
                // Each column puts black on one row and white on the other, swapping every column.
                for (int chessX = (screenWidth - activeWidth) >> 1; chessX < block + drawWidth; chessX += squareSize) {
                    g.setColor(0x000000);
                    g.fillRect(chessX, y + row * squareSize, squareSize, squareSize);

                    g.setColor(0xFFFFFF);
                    g.fillRect(chessX, y + ((row + 1) & 1) * squareSize, squareSize, squareSize);
                    row = (row + 1) & 1;
                }

                break;
            }

            case 4: {
                drawLevelList(g);
                break;
            }

            case 5: {
                if (dirty) {
                    drawBackground(g);

                }

                drawTitleBar(g, Resources.text(60));
                break;
            }

            case 6: {
                if (dirty) {
                    drawBackground(g);
                }
                drawTitleBar(g, Resources.text(61));
                break;
            }
            case 7: {
                drawStats(g, false);
                break;
            }
            case 8: {
                drawSummary(g);

                break;
            }

            case 9:
            case 17: {
                drawRanking(g);
                break;
            }
            case 10:

                drawBackground(g);

                TextBox.paint(g);
                break;

            case 11: {
                drawStats(g, true);
                break;
            }
            case 12: {
                if (dirty) {
                    drawBackground(g);
                }

                drawTitleBar(g, Resources.text(60));
                break;
            }
            case 13: {

                if (dirty) {
                    drawBackground(g);
                }

                drawTitleBar(g, Resources.text(61));
                break;
            }
            case 14: {

                drawBackground(g);
                TextBox.paint(g);
                break;
            }
            // Pause menu: background, then the list box; it also sets GameState.needsRepaint.
            case 15:

                GameState.needsRepaint = true;
                paintBackground(g);


                TextBox.paint(g);
                break;

            case 16: {

                break;
            }

            // Screens without a case get a fill in the current colour.
            default:
                g.fillRect(0, 0, screenWidth, screenHeight);

                break;
        }

        // Dialogs are not drawn over the pause menu or the loading screen.
        if (screen != 15 && screen != 3 && showingDialog && dirty) {
            drawDialogFrame(g);
        }
        dirty = true;
    }


    /**
     * During the splash any key only skips the phase.
     */
    public final void keyPressed(int code, int act) {

        if (transitionState == -1) {

            int mapped = mapKey(code, act);

            // Game keys reach the session only after the intro and before the outro.
            if (screen == 2 && introTime <= 0 && outroTime <= 0) {
                session.keyPressed(mapped);
            }
            switch (mapped) {

                case 1:
                    key2 = true;
                    break;

                case 2:
                    key8 = true;
                    break;

                case 5:
                    key5 = true;
                    break;

                default:
                    break;
            }

            // Key 0 after the goal ends the run with a short outro.
            if (goalMet && mapped == 6) {
                flashTime = 0;
                postEvent(0, 1);
            }

            if (screen == 15) {
                // Pause menu: 5 or fire confirms; 2, 8, up or down move.
                if (code != '5' && act != 8) {
                    if (code == '2' || act == 1 || code == '8' || act == 6) {
                        Menu.move(code, act);
                    }
                } else {
                    confirm();
                }

            }

            // key sequence entered on the ranking screen unlocks everything
            if (screen == 17) {
                // Shifts in the low 4 bits of the key code, keeping the last eight presses; a
                // match with the fixed value unlocks every stage, finishes all chains and sets
                // stats to their maxima.
                cheatCode = cheatCode << 4;
                cheatCode = cheatCode | (code & 0x0F);
                if (cheatCode == 0x29072005) {
                    for (int hu = 0; hu < unlocked.length; hu++) {
                        unlocked[hu] = true;
                    }
                    progress[0] = paths[0].length;
                    progress[1] = paths[1].length;
                    progress[2] = paths[2].length;
                    for (int hu = 0; hu < stats.length; hu++) {
                        for (int j = 0; j < 4; j++) {
                            stats[hu][j] = startStats[hu][j];
                        }
                    }

                    // Blocks later saves, loads and table inserts.
                    cheatUsed = true;
                    clearKeys();
                    showDialog(Resources.text(70));
                    return;
                }
            }

        } else {
            trSkip = true;
        }

    }

    /**
     * Releases reach the session on screen 2 even during intro or outro.
     */
    public final void keyReleased(int code, int act) {

        int mapped = mapKey(code, act);
        if (screen == 2) {
            session.keyReleased(mapped);
        }
    }

    public final void commandAction(Command command) {

        if (command == commands[0]) {
            pause();
            return;
        }

        // Command 2 on page 14 sets values 5 and 8, marks a restart and queues leaving through the
        // ranking. gotoScreen sets screen to 3, so the screen-10 test after it does not fire.
        if (command == commands[2]) {
            if (screen == 14) {
                ScoreTables.returnState = GameState.current();
                GameState.setValue(5, 1);
                pendingRestart = true;

                pendingAction = 1;

                GameState.setValue(8, 1);
                if (GameState.value(10) == 1) {
                    gotoScreen(9);
                } else {
                    gotoScreen(10);
                }

            }
            // On page 10 command 2 starts play.
            if (screen == 10) {
                gotoScreen(2);
                return;
            }
            return;
        }
        // Command 3 goes to ranking 9, or to page 10 from page 14 in free mode.
        if (command == commands[3]) {
            if (screen == 14) {
                if (GameState.value(10) != 1) {
                    gotoScreen(10);
                } else {
                    gotoScreen(9);
                }
            }
            if (screen == 10) {
                gotoScreen(9);
                return;
            }
            return;
        }

        if (command == commands[4]) {
            if (screen == 13) {
                gotoScreen(4);
                return;
            }
            return;
        }

        if (command == commands[1]) {
            if (screen == 15) {
                confirm();
            }
            return;
        }
    }

    public final int[][] tableLayout() {

        return new int[][] { { 3, 7 }, { 4, 7 },
                { 5, 7 }, { 6, 7 } };
    }

    /**
     * Score tables show values as plain decimals.
     */
    public final String scoreText(int table, int row, int value) {
        return String.valueOf(value);

    }


    /**
     * Also releases session keys 3 and 4, so a held left or right stops when a screen consumes
     * input.
     */
    private void clearKeys() {
        key2 = false;
        key8 = false;
        key5 = false;
        if (session != null) {
            session.keyReleased(3);
            session.keyReleased(4);
        }
    }

    /**
     * Maps keypad digits first, then MIDP game actions (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8) to
     * 1 up, 2 down, 3 left, 4 right, 5 fire; key 0 gives 6 and anything else -1.
     */
    private int mapKey(int code, int act) {
        int mappedCode = -1;
        switch (code) {
            case '0':
                mappedCode = 6;
                break;
            case '2':
                mappedCode = 1;
                break;
            case '4':
                mappedCode = 3;
                break;
            case '5':
                mappedCode = 5;
                break;
            case '6':
                mappedCode = 4;
                break;
            case '8':
                mappedCode = 2;
                break;

            default: {
                switch (act) {
                    case 1:
                        mappedCode = 1;
                        break;
                    case 2:
                        mappedCode = 3;
                        break;
                    case 5:
                        mappedCode = 4;
                        break;
                    case 6:
                        mappedCode = 2;
                        break;
                    case 8:
                        mappedCode = 5;
                        break;
                    default:
                        break;
                }
                break;
            }
        }

        return mappedCode;
    }

    /**
     * Keeps time moving and asks for a repaint, so the scrolling background animates under menus.
     */
    protected final void menuFrame(int dt, int now) {
        time += dt;

        GameState.needsRepaint = true;

    }


    /**
     * Scrolling background with red and yellow lines near the top and yellow lines near the
     * bottom.
     */
    protected final void paintBackground(Graphics g) {

        drawBackground(g);

        g.setColor(0xBB0F00);
        g.drawLine(0, 20, screenWidth, 20);
        g.drawLine(0, 21, screenWidth, 21);
        g.setColor(0xFFE63F);
        g.drawLine(0, 22, screenWidth, 22);
        g.drawLine(0, 23, screenWidth, 23);
        g.drawLine(0, screenHeight - 14 - 1, screenWidth, screenHeight - 14 - 1);
        g.drawLine(0, screenHeight - 14, screenWidth, screenHeight - 14);

    }


    /**
     * Static entry point for events; when 8 are already queued the event is dropped.
     */
    public static final void postEvent(int id, int val) {
        if (queueSize < 8) {
            actionQueue[queueSize] = id;
            actionArgs[queueSize] = val;
            queueSize++;
        }
    }


    // text wider than the box scrolls back and forth
    private final void drawText(String s, int centerX, int centerY, int range, Graphics g, boolean big) {

        int charW;
        int textWidth;
        int boxHeight;

        if (big) {
            g.setFont(boldFont);
            charW = boldFont.stringWidth("w");
            boxHeight = boldFont.getHeight();
            textWidth = boldFont.stringWidth(s);
        } else {
            g.setFont(plainFont);
            charW = plainFont.stringWidth("w");
            boxHeight = plainFont.getHeight();
            textWidth = plainFont.stringWidth(s);
        }

        int top = centerY - (boxHeight >> 1);
        top = top + 1;

        // Clip of range pixels centred on centerX.
        g.setClip(centerX - (range >> 1), top, range, boxHeight);

        int start = centerX - (textWidth >> 1);
        int overflow = textWidth - range;

        if (overflow <= 0) {
            g.drawString(s, start, top, Graphics.TOP | Graphics.LEFT);
        } else {
            // Scrolls back and forth over the overflow plus four character widths; e.g. overflow
            // 20 and charW 6 give a 44-pixel swing, the offset running from -22 to 22 and back.
            int extraRange = overflow + (charW << 2);
            int mod = extraRange << 1;
            // Driven by time, so the scroll speed follows elapsed milliseconds.
            int idx = (time * charW >>> 8) / 3 % mod;
            if (idx > extraRange) {
                idx = mod - idx;
            }
            int offset = idx - (extraRange >> 1);
            g.drawString(s, start - offset, top, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }


    private void drawTitleBar(Graphics g, String title) {
        int h = margin;

        // Three bands fill the bar between 2-pixel edges, e.g. margin 26 gives bands of 8 pixels
        // at y 2, 10 and 18.
        int sliceH = (h - 4) / 3 + 1;

        int barW = screenWidth;

        g.setColor(0x152E59);
        g.fillRect(0, 0, barW, 1);
        g.setColor(0x438BD9);
        g.fillRect(0, 1, barW, 1);

        g.setColor(0xFFFFFF);
        g.fillRect(0, 2, barW, sliceH);

        int y = 2 + sliceH;
        g.setColor(0xD8EBFF);
        g.fillRect(0, y, barW, sliceH);

        y += sliceH;
        g.setColor(0xB2D7FF);
        g.fillRect(0, y, barW, sliceH);

        g.setColor(0x438BD9);
        g.fillRect(0, h - 1, barW, 1);

        g.setColor(0x152E59);
        g.fillRect(0, h, barW, 1);

        g.setColor(0x000000);
        int centerY = margin >> 1;
        drawText(title, screenWidth >> 1, centerY, screenWidth, g, true);

    }


    /**
     * Tiles images[6], moving one tile width left and one tile height down per second.
     */
    private void drawBackground(Graphics g) {

        Image bgImg = images[6];
        int bw = bgImg.getWidth();
        int bh = bgImg.getHeight();

        int startX = -(time * bw / 1000);
        int startY = time * bh / 1000;

        // Remainders keep the offsets within one tile; dx is 0 or negative, so x + dx starts at or
        // left of 0.
        int dx = startX % bw;
        int dy = startY % bh;

        // Starting one tile above and ending one tile past the right edge covers both shifts.
        for (int y = 0 - bh; y < screenHeight; y += bh) {
            int x = 0;
            while (x < screenWidth + bw) {
                g.drawImage(bgImg, x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
                x += bw;
            }
        }
    }


    // digits are cells of a 10-column strip image
    private int drawNumber(Graphics g, String s, int x, int y, int anchor, int type) {

        // Expects only digits '0' to '9'; each is drawn by clipping to one cell and shifting the
        // strip left by the digit times the cell width.
        Image fontImg = images[type];
        char[] chars = s.toCharArray();

        int charW = fontImg.getWidth() / 10;
        int h = fontImg.getHeight();
        int offsetY;

        // TOP keeps y as the top; otherwise the digits are centred on y.
        if ((anchor & Graphics.TOP) != 0) {
            offsetY = 0;
        } else {
            offsetY = h >> 1;
        }

        int offsetX;
        // RIGHT ends the string at x; any other anchor, LEFT included, centres it on x.
        if ((anchor & Graphics.RIGHT) != 0) {
            offsetX = chars.length * charW;
        } else {
            offsetX = (chars.length * charW) >> 1;
        }

        for (int i = 0; i < chars.length; i++) {

            g.setClip(x - offsetX + i * (charW + charSpacing), y - offsetY, charW, h);

            // E.g. digit '7' at i 0 with 6-pixel cells: the strip is drawn 42 pixels left of the
            // cell, putting column 7 in the clip.
            int drawX = x - offsetX - ((chars[i] - 48 - i) * charW) + i * charSpacing;
            g.drawImage(fontImg, drawX, y - offsetY, Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        // The width returned leaves out charSpacing.
        return chars.length * charW;
    }

    /**
     * The arrow is hidden while a dialog is open.
     */
    private void drawFooter(Graphics g) {

        if (!showingDialog) {
            TextBox.paintArrow(g, (screenWidth >> 1) - 4, screenHeight - (screenHeight >> 4) - 4, true);
        }
    }


    /**
     * E.g. a 100-pixel strip with 5 cols has 20-pixel cells; col 3 shifts the strip 60 pixels
     * left.
     */
    private void drawImageCell(Graphics g, Image img, int x, int y, int cols, int col) {
        int cellW = img.getWidth() / cols;
        int cellH = img.getHeight();
        int sx = col * cellW;

        g.setClip(x, y, cellW, cellH);
        g.drawImage(img, x - sx, y, Graphics.TOP | Graphics.LEFT);

        g.setClip(0, 0, screenWidth, screenHeight);
    }


    /**
     * Stats screen: one row per stat slot whose maximum is positive, filled pips for the current
     * value and empty pips up to the maximum, then the type figure with a pulsing highlight.
     */
    private void drawStats(Graphics g, boolean isActive) {

        Image icons = images[8];
        Image pips = images[9];
        Image vsImg = images[7];

        int type = getType();
        drawBackground(g);

        if (isActive) {
            drawTitleBar(g, Resources.text(67));
        } else {
            drawTitleBar(g, Resources.text(49 + type));
        }

        int iconW = icons.getWidth() >> 2;
        int iconH = icons.getHeight();

        int pipW = (pips.getWidth() >> 1);
        int pipH = pips.getHeight();

        int totalH = (icons.getHeight() << 2) + vsImg.getHeight();
        int totalW = pipW * 6 + iconW;

        int rowSpacing = iconH >> 3;

        int xSpacing = (vsImg.getWidth() - totalW) / 6;

        int vBoxX = (screenWidth - vsImg.getWidth()) >> 1;
        int vBoxY = (screenHeight >> 1) - ((totalH + rowSpacing * 5) >> 1) + margin;

        for (int i = 0; i < 4; i++) {
            if (startStats[type][i] > 0) {

                drawImageCell(g, icons, vBoxX, vBoxY, 5, i);

                int xOffset = vBoxX + iconW + xSpacing;
                int yInner = vBoxY + rowSpacing + ((iconH - pipH) >> 1);

                int maxVal = startStats[type][i];
                int curVal = stats[type][i];

                if (isActive) {

                    for (int k2 = 0; k2 < curVal; k2++) {
                        // On the active screen the last filled pip blinks when the level grants
                        // that stat.
                        if (k2 == curVal - 1 && bonuses[level][i] > 0) {
                            drawImageCell(g, pips, xOffset, yInner, 2, time >> 7 & 1);

                        } else {
                            drawImageCell(g, pips, xOffset, yInner, 2, 1);
                        }
                        xOffset += pipW + xSpacing;
                    }
                    for (int k2 = curVal; k2 < maxVal; k2++) {
                        drawImageCell(g, pips, xOffset, yInner, 2, 0);
                        xOffset += pipW + xSpacing;
                    }
                } else {
                    for (int k2 = 0; k2 < curVal; k2++) {
                        drawImageCell(g, pips, xOffset, yInner, 2, 1);
                        xOffset += pipW + xSpacing;
                    }
                    for (int k2 = curVal; k2 < maxVal; k2++) {
                        drawImageCell(g, pips, xOffset, yInner, 2, 0);
                        xOffset += pipW + xSpacing;
                    }
                }

                vBoxY += iconH + rowSpacing;
            }
        }

        g.setClip(0, 0, screenWidth, screenHeight);

        int figX = vBoxX;
        int figY = vBoxY + rowSpacing;

        // pulsing highlight on the figure part of the current type
        int cycleTime = time % 500;
        int alpha1;
        if (cycleTime >= 250) {
            alpha1 = ((250 - cycleTime) << 10) / 250;
        } else {
            // For the first 250 ms alpha rises from 0 towards 1024, e.g. 125 ms gives 512 and a
            // red level of 127.
            alpha1 = (cycleTime << 10) / 250;
        }

        int r1 = (255 * alpha1 >> 10) & 0xFF;
        int g1 = (0 * alpha1 >> 10) & 0xFF;
        int b1 = (0 * alpha1 >> 10) & 0xFF;

        int characterColor = 0x8CA1A5;
        int bodyColor = 0x8CA1A5;
        int emoColor = 0x8CA1A5;
        // Only the part matching the type gets the red; the others stay grey, and type 2 or higher
        // uses the third part.
        switch (type) {
            case 0: {
                characterColor = r1 << 16 | g1 << 8 | b1;
                break;
            }
            case 1: {
                bodyColor = r1 << 16 | g1 << 8 | b1;
                break;
            }
            default: {
                emoColor = r1 << 16 | g1 << 8 | b1;
                break;
            }
        }

        g.setColor(r1, g1, b1);

        g.setColor(characterColor);
        // Fixed pixel rectangles relative to the figure image, which is drawn over them next.
        g.fillRect(figX + 22, figY + 10, 41, 10);

        g.setColor(bodyColor);
        g.fillRect(figX + 63, figY + 13, 26, 17);

        g.setColor(emoColor);
        g.fillRect(figX + 28, figY + 21, 35, 7);
        g.drawImage(vsImg, vBoxX, vBoxY + rowSpacing, Graphics.TOP | Graphics.LEFT);

        drawFooter(g);
    }

    /**
     * Summary: four score rows counted up by spinTime, a rule, then the total.
     */
    private void drawSummary(Graphics g) {

        int bottom = screenHeight - margin;
        int h = images[0].getHeight();
        // Six digit heights plus 2, the block height used to work out the spacing.
        int rowH = (h << 2) + (h << 1);
        rowH += 2;

        int spacing = (bottom - rowH) >> 3;
        if (spacing < 0) {
            spacing = 0;
        }
        int boxW = screenWidth - (h << 1);

        int boxX = (screenWidth - boxW) >> 1;
        int boxXRight = (screenWidth + boxW) >> 1;

        int yStart = margin + (spacing << 1);

        drawBackground(g);
        drawTitleBar(g, Resources.text(48));

        int[] displayScores = new int[4];

        // scores are counted up one category after another
        switch (spinTime / 750) {
            // E.g. spinTime 1100 is stage 1: slot 0 full and slot 1 at scores[1]*350/750.
            case 0: {
                displayScores[0] = scores[0] * spinTime / 750;
                break;
            }

            case 1: {
                int part = spinTime - 750;
                displayScores[0] = scores[0];
                displayScores[1] = scores[1] * part / 750;
                break;
            }

            case 2: {
                int part = spinTime - 1500;
                displayScores[0] = scores[0];
                displayScores[1] = scores[1];
                displayScores[2] = scores[2] * part / 750;
                break;
            }

            case 3: {
                int part = spinTime - 2250;
                displayScores[0] = scores[0];
                displayScores[1] = scores[1];
                displayScores[2] = scores[2];
                displayScores[3] = scores[3] * part / 750;
                break;
            }
            default: {
                displayScores[0] = scores[0];
                displayScores[1] = scores[1];
                displayScores[2] = scores[2];
                displayScores[3] = scores[3];
                break;
            }
        }

        // Total of the shown values, so it counts up with them.
        int sum = displayScores[0] + displayScores[2] + displayScores[3] + displayScores[1];
        int iconHeight = images[8].getHeight();
        for (int c = 0; c < 4; c++) {
            drawImageCell(g, images[8], boxX, yStart, 5, c);

            drawNumber(g, String.valueOf(displayScores[c]), boxXRight,
                    yStart + iconHeight - h, Graphics.TOP | Graphics.RIGHT, 0);

            yStart += h + spacing;
        }

        g.setClip(0, 0, screenWidth, screenHeight);

        // A white line with a black line one pixel below and right.
        g.setColor(0xFFFFFF);
        g.fillRect(boxX, yStart, boxW, 1);
        g.setColor(0x000000);
        g.fillRect(boxX + 1, yStart + 1, boxW, 1);
        yStart += 2;

        g.drawImage(images[19], boxX, yStart + iconHeight - h, Graphics.TOP | Graphics.LEFT);
        drawNumber(g, String.valueOf(sum), boxXRight,
                yStart + iconHeight - h, Graphics.TOP | Graphics.RIGHT, 0);

        drawFooter(g);
    }

    /**
     * Chain list: four coloured rows with portrait, pips per chain level and a blinking cursor on
     * the selected row.
     */
    private void drawLevelList(Graphics g) {

        Image cursor = images[1];

        // Screen width times the portrait's width-to-height ratio.
        int rowW = screenWidth * images[2].getWidth() / images[2].getHeight();

        int totalH = screenHeight - (margin << 1);
        int rowX = (screenWidth - rowW) >> 1;

        int blink = (time >> 7) % 3;

        drawBackground(g);
        int w = images[2].getWidth();

        // Rows share three quarters of the space between the margins, e.g. totalH 156 gives rows
        // of 29 and gaps of 10.
        int rowH = ((totalH >> 1) + (totalH >> 2)) >> 2;
        int rowGap = (totalH - (rowH << 2)) >> 2;
        int rowY = margin + rowGap;

        for (int k2 = 0; k2 < 4; k2++) {

            int avatarWidth = (w >> 1) + (w >> 2);

            int color = 0;
            switch (k2) {
                case 0:
                    color = 0xEEDB7E;
                    break;

                case 1:
                    color = 0x16745B;
                    break;

                case 2:
                    color = 0xCD2B53;
                    break;
                case 3:
                    color = 0x365C9C;
                    break;
                default:
                    break;

            }

            boolean finished = false;

            // A finished chain is still drawn but gets no cursor.
            if (k2 != 3 && progress[k2] >= paths[k2].length) {
                finished = true;

            }

            // Rows neither finished nor playable are skipped, and the next row moves up.
            if (finished || isAvailable(k2)) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(color);
                g.fillRect(rowX, rowY, rowW, rowH);
                g.setClip(rowX, rowY, avatarWidth, rowH);

                g.drawImage(images[2 + k2], rowX + (avatarWidth >> 1), rowY + (rowH >> 1),
                        Graphics.HCENTER | Graphics.VCENTER);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0xFFFFFF);
                g.drawRect(rowX, rowY, rowW, rowH);
                g.fillRect(rowX + avatarWidth + 1, rowY + 1, 1, rowH);
                g.setColor(0x000000);
                g.drawRect(rowX - 1, rowY - 1, rowW + 2, rowH + 2);

                if (selected == k2 && !finished) {
                    // The cursor strip has three cells; blink cycles 0, 1, 2 every 128 ms.
                    drawImageCell(g, cursor, rowX - (cursor.getWidth() / 3 >> 1),
                            rowY - (cursor.getHeight() >> 1), 3, blink);
                }

                int symbolSpacing = (rowW - avatarWidth) / 7;
                int symbolH = images[9].getHeight();
                int symbolX = rowX + avatarWidth + (symbolSpacing >> 1);

                int symbolY = rowY + (rowH >> 1) + (rowH & 1);

                if (k2 < 3) {
                    int pathLen = paths[k2].length;

                    // Passed levels are filled, the selected next level blinks, the rest are
                    // empty.
                    for (int j = 0; j < progress[k2]; j++) {
                        drawImageCell(g, images[9], symbolX, symbolY - (symbolH >> 1), 2, 1);

                        symbolX += symbolSpacing;
                    }
                    if (selected == k2 && !finished) {
                        int pipBlink = time >> 7 & 1;
                        drawImageCell(g, images[9], symbolX, symbolY - (symbolH >> 1), 2, pipBlink);

                        int nextX = symbolX + symbolSpacing;
                        for (int j = progress[k2] + 1; j < pathLen; j++) {
                            drawImageCell(g, images[9], nextX, symbolY - (symbolH >> 1), 2, 0);

                            nextX += symbolSpacing;
                        }
                    } else {
                        for (int j = progress[k2]; j < pathLen; j++) {
                            drawImageCell(g, images[9], symbolX, symbolY - (symbolH >> 1), 2, 0);

                            symbolX += symbolSpacing;
                        }
                    }

                } else {

                    // Row 3 shows the lock image, blinking when selected.
                    int lockBlink = 0;
                    int lockHeight = images[18].getHeight();

                    if (selected == k2) {
                        lockBlink = time >> 7 & 1;
                    }
                    if (lockBlink == 0) {
                        g.drawImage(images[18], symbolX, symbolY - (lockHeight >> 1), Graphics.TOP | Graphics.LEFT);
                    }
                }

                rowY += rowH + rowGap;
            }
        }

        drawFooter(g);

        drawTitleBar(g, Resources.text(49 + selected));
    }

    /**
     * Ranking: up to ten coloured icons in two rows of five, their count from calcBarWidth of the
     * collective total, and a box with text 68.
     */
    private void drawRanking(Graphics g) {
        if (dirty) {
            drawBackground(g);
            drawTitleBar(g, Resources.text(66));
        }

        Image icon = images[14];
        int[] collective = ScoreTables.row(3, 0);
        int total = collective[0];

        int boxX = screenWidth >> 4;
        int boxY = (screenHeight >> 3) + (screenHeight >> 4);
        int boxW = screenWidth - (boxX << 1);
        int boxH = screenHeight >> 3;

        if (dirty) {
            int[] iconColors = {
                    15805007, 2349851, 837854, 15687175, 11338980,
                    275428, 2889728, 13500454, 16316664, 635649,
            };

            // E.g. a total of 4500 colours 6 icons.
            int count = calcBarWidth(total, 10);

            int w = icon.getWidth();
            int h = icon.getHeight();
            int totalW = w * 5;

            int totalH = h << 1;

            int freeH = screenHeight - margin - boxH;
            int overlap;
            int baseGap;

            // overlap is the vertical step between the two rows: 0 when two icon heights do not
            // fit in the free height, half an icon otherwise.
            if (totalH > freeH) {
                overlap = 0;
                baseGap = screenHeight >> 5;
            } else {
                overlap = h >> 1;
                baseGap = freeH - totalH;
            }

            int startX = (screenWidth - totalW) >> 1;
            int y = margin + boxH + (baseGap >> 1);
            int index = 0;

            for (int row = 0; row < 2; row++) {

                int shift;
                // The first row is shifted half an icon left.
                if (row == 0) {
                    shift = w >> 1;
                } else {
                    shift = 0;
                }

                int x = startX - shift;
                for (int col = 0; col < 5; col++) {
                    if (index < count) {
                        // The fill is drawn first at a fixed spot inside the icon, which is drawn
                        // over it.
                        g.setColor(iconColors[index]);

                        g.fillRect(x + 5, y + 17, 7, 9);

                        g.drawImage(icon, x, y, Graphics.TOP | Graphics.LEFT);
                    }
                    x += w;
                    index++;

                }

                y += overlap;
            }
        }

        // The box is hidden while a dialog is open.
        if (!showingDialog) {
            g.setColor(0x000000);
            g.fillRect(boxX, boxY, boxW, boxH);

            g.setColor(0x606060);
            g.drawRect(boxX - 1, boxY - 1, boxW + 1, boxH + 1);
            g.setColor(0xE5E5E5);
            g.drawRect(boxX - 2, boxY - 2, boxW + 3, boxH + 3);
            g.setColor(0x000000);
            g.drawRect(boxX - 3, boxY - 3, boxW + 5, boxH + 5);

            g.setColor(0xFFFF00);

            String totalText = String.valueOf(total);

            drawText(Resources.text(68, new String[] { totalText }), boxX + (boxW >> 1),
                    boxY + (boxH >> 1),
                    boxW, g, true);

        }

        drawFooter(g);
    }

}
