// One run: a single play of a story stage or of free play. The runner goes right along the
// ground while the course scrolls by; what happens is reported through Chase2D.postEvent(id, value).
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * A caller calls setup, then load with steps 0 to 4 to build the course, then step and paint each
 * frame, and passes on key presses and releases; free drops the shared course pool.
 */
public class Run {

    /**
     * Sixteen objects are on the course at once; each one is moved to the far end once it is 64 px
     * behind the runner.
     */
    private static final int POOL_SIZE = 16;

    private static final int KIND_NONE = 0;
    private static final int KIND_BOOST = 1;
    private static final int KIND_CATCH = 2;
    private static final int KIND_HURDLE = 3;
    private static final int KIND_BONUS = 4;

    /**
     * Speeds are in milli-pixels per 128 ms: position gains speed*dt/128 milli-pixels, so 33333 is
     * about 260 px/s and 3000 about 23 px/s.
     */
    private static final int MAX_SPEED = 33333;
    private static final int MIN_SPEED = 3000;
    /**
     * Rates per second at which the speed moves toward its target; ACCEL over a 40 ms frame adds
     * 6000*40/1000 = 240.
     */
    private static final int ACCEL = 6000;
    private static final int BRAKE = 8000;
    private static final int SETTLE = 4000;
    private static final int BOOST_GAIN = 6000;
    /**
     * Longest spin in ms; after that the spin ends and stays locked until fire is pressed or
     * released again.
     */
    private static final int SPIN_MAX = 3000;
    private static final int STUMBLE_TIME = 500;

    // heights in milli-pixels per millisecond (= pixels per second) and pixels per second squared
    private static final int JUMP_SPEED = 230;
    /**
     * With a jump speed of 230, a jump peaks at 230*230/(2*650), about 40 px, after about 354 ms,
     * and lands after about 708 ms.
     */
    private static final int GRAVITY = 650;
    /**
     * How far above its feet the runner can touch objects.
     */
    private static final int RUNNER_HEIGHT = 24;
    private static final int HURDLE_HEIGHT = 14;

    // the course pool is kept across the run in static fields; Run.free() frees it
    private static int[] objectKind;
    /**
     * Course positions in whole pixels, compared with position/1000.
     */
    private static int[] objectX;
    /**
     * Pixels above the ground: 0 for boosts and hurdles, 8 or 32 for catches, 36 for bonuses.
     */
    private static int[] objectHeight;
    /**
     * Set once the runner passes the object, so it is touched only once; from then on it is no
     * longer drawn, except for hurdles.
     */
    private static boolean[] objectUsed;
    private static Random random;

    private int colour;
    private int defaultSpeed;
    private int topSpeed;
    private int runLength;
    private boolean bonusOn;
    private int bonusValue;
    private int top;
    /**
     * 201 puts catches on the course, 1 puts hurdles, -1 puts both, and any other value neither.
     */
    private int goalRule;

    private int clock;
    private boolean timeUp;
    private int speed;
    /**
     * Milli-pixels along the course; divided by 1000 to get pixels.
     */
    private int position;
    /**
     * Course x where the next placed object goes.
     */
    private int nextX;
    /**
     * Milli-pixels above the ground; 0 means the runner is on the ground.
     */
    private int height;
    /**
     * Pixels per second upward, which equals milli-pixels per ms.
     */
    private int verticalSpeed;
    private boolean leftHeld;
    private boolean rightHeld;
    private boolean fireHeld;
    private boolean spinning;
    private boolean spinLocked;
    private int spinTime;
    private int stumbleTime;

    public Run() {
    }

    public final void setup(int type, int defSpeed, int timeStat, int speedStat, boolean bonus, int bonusValue,
            int top, int rule1, int rule2) {
        switch (type) {
            case 1:
                colour = 0x16745B;
                break;
            case 2:
                colour = 0xCD2B53;
                break;
            default:
                colour = 0xEEDB7E;
                break;
        }
        // defSpeed 2 gives 14000, about 109 px/s; speedStat 6 gives 33330, just under MAX_SPEED,
        // while 7 is cut down to it; a top speed below the default is raised to it, so holding
        // right never slows the runner.
        defaultSpeed = 9000 + defSpeed * 2500;
        topSpeed = 18000 + speedStat * 2555;
        if (topSpeed > MAX_SPEED) {
            topSpeed = MAX_SPEED;
        }
        if (topSpeed < defaultSpeed) {
            topSpeed = defaultSpeed;
        }
        // Run length in ms: timeStat 2 gives 40000, that is 40 s.
        runLength = 30000 + timeStat * 5000;
        // Story mode sets the bonus flag together with rule 202; either one puts bonuses on the course.
        bonusOn = bonus || rule2 == 202;
        this.bonusValue = bonusValue;
        this.top = top;
        goalRule = rule1;

        // Resets the run's moving state so the same object can be set up for another run.
        speed = defaultSpeed;
        clock = 0;
        timeUp = false;
        position = 0;
        height = 0;
        verticalSpeed = 0;
        leftHeld = false;
        rightHeld = false;
        fireHeld = false;
        spinning = false;
        spinLocked = false;
        stumbleTime = 0;
    }

    public final void load(int step) {
        // Step 0 makes a fresh pool and random source and puts the first object 160 px ahead;
        // steps 1 to 4 then place objects 0-3, 4-7, 8-11 and 12-15, and higher steps place
        // nothing.
        if (step == 0) {
            objectKind = new int[POOL_SIZE];
            objectX = new int[POOL_SIZE];
            objectHeight = new int[POOL_SIZE];
            objectUsed = new boolean[POOL_SIZE];
            random = new Random();
            nextX = 160;
            return;
        }
        int quarter = POOL_SIZE / 4;
        for (int i = (step - 1) * quarter; i < step * quarter && i < POOL_SIZE; i++) {
            placeObject(i);
        }
    }

    // puts object i at the far end of the course with a kind picked from the run's rules
    private void placeObject(int i) {
        objectX[i] = nextX;
        // Gaps are 72 to 104 px, since nextInt(33) gives 0 to 32.
        nextX += 72 + random.nextInt(33);
        objectUsed[i] = false;
        objectHeight[i] = 0;

        // One roll picks the kind: below 15 a boost (15%), 15-39 a bonus when bonuses are on
        // (25%), and the rest follows the goal rule; under rule -1 an even roll gives a catch and
        // an odd one a hurdle.
        int roll = random.nextInt(100);
        int kind;
        if (roll < 15) {
            kind = KIND_BOOST;
        } else if (bonusOn && roll < 40) {
            kind = KIND_BONUS;
        } else if (goalRule == 201) {
            kind = KIND_CATCH;
        } else if (goalRule == 1) {
            kind = KIND_HURDLE;
        } else if (goalRule == -1) {
            kind = (roll & 1) == 0 ? KIND_CATCH : KIND_HURDLE;
        } else {
            kind = KIND_NONE;
        }
        if (kind == KIND_CATCH) {
            // Low catches at 8 px are in reach from the ground; high ones at 32 px need the feet
            // at least 8 px up.
            objectHeight[i] = random.nextInt(2) == 0 ? 8 : 32;
        } else if (kind == KIND_BONUS) {
            objectHeight[i] = 36;
        }
        objectKind[i] = kind;
        // after anything that needs a jump, leave room to land at top speed before the next one
        if (kind == KIND_HURDLE || objectHeight[i] > 20) {
            // Distance in pixels covered in 900 ms at top speed, for example 33333*900/128000 =
            // 234 px; a jump lasts about 708 ms.
            int landing = topSpeed * 900 / 128000;
            if (nextX < objectX[i] + landing) {
                nextX = objectX[i] + landing;
            }
        }
    }

    public final void step(int dt) {
        // Does nothing before load(0), after free(), or for a zero or negative dt.
        if (dt <= 0 || objectKind == null) {
            return;
        }
        if (!timeUp) {
            clock += dt;
            // Time-up happens once: any spin ends, held keys are dropped and event 0 is posted;
            // after that the runner settles to the default speed and touches nothing.
            if (clock >= runLength) {
                timeUp = true;
                if (spinning) {
                    endSpin();
                }
                leftHeld = false;
                rightHeld = false;
                fireHeld = false;
                Chase2D.postEvent(0, 0);
            }
        }

        if (stumbleTime > 0) {
            stumbleTime -= dt;
        }
        if (spinning) {
            spinTime += dt;
            if (spinTime >= SPIN_MAX) {
                endSpin();
                spinLocked = true;
            }
        } else if (fireHeld && !spinLocked && !timeUp && height == 0 && stumbleTime <= 0) {
            spinning = true;
            spinTime = 0;
            Chase2D.postEvent(4, 0);
        }

        updateSpeed(dt);

        if (height > 0 || verticalSpeed > 0) {
            // the midpoint step keeps the jump's arc the same whatever the step length
            int fall = GRAVITY * dt / 1000;
            // fall is the speed lost this step; with dt 40 it is 26, and height gains (230-13)*40
            // = 8680 milli-pixels, that is 8.68 px.
            height += (verticalSpeed - (fall >> 1)) * dt;
            verticalSpeed -= fall;
            // Landing clamps the runner to the ground and clears the vertical speed, which lets it
            // jump again.
            if (height <= 0) {
                height = 0;
                verticalSpeed = 0;
            }
        }

        int oldX = position / 1000;
        // speed*dt is shifted right by 7, which divides it by 128; 14000 over 40 ms adds 4375
        // milli-pixels, about 4.4 px.
        position += speed * dt >> 7;
        int newX = position / 1000;

        for (int i = 0; i < POOL_SIZE; i++) {
            // An object counts when its x falls within (oldX, newX] during this step, so it is
            // passed exactly once however long the step is.
            if (!objectUsed[i] && objectX[i] > oldX && objectX[i] <= newX) {
                objectUsed[i] = true;
                if (!timeUp) {
                    touch(i);
                }
            }
            // Objects more than 64 px behind get a new place at nextX and a new kind.
            if (objectX[i] < newX - 64) {
                placeObject(i);
            }
        }
    }

    // the runner passes object i: what it scores depends on the runner's height over the ground
    private void touch(int i) {
        // Reach runs from 10 px below the feet to RUNNER_HEIGHT above them: on the ground, heights
        // up to 24 count; a catch at 32 needs the feet between 8 and 42 px, and a bonus at 36
        // needs them between 12 and 46.
        int feet = height / 1000;
        int kind = objectKind[i];
        boolean reached = objectHeight[i] >= feet - 10 && objectHeight[i] <= feet + RUNNER_HEIGHT;
        switch (kind) {
            case KIND_BOOST:
                // A boost works only within 6 px of the ground, and it can push the speed past
                // topSpeed up to MAX_SPEED.
                if (feet < 6) {
                    speed += BOOST_GAIN;
                    if (speed > MAX_SPEED) {
                        speed = MAX_SPEED;
                    }
                    Chase2D.postEvent(2, 0);
                }
                break;
            case KIND_CATCH:
                if (reached) {
                    Chase2D.postEvent(6, 0);
                }
                break;
            case KIND_BONUS:
                if (reached) {
                    Chase2D.postEvent(8, bonusValue);
                }
                break;
            case KIND_HURDLE:
                // Clearing a hurdle needs the feet above 14 px; otherwise the speed halves, the
                // runner stumbles for 500 ms with no spin or acceleration, and any spin ends.
                if (feet > HURDLE_HEIGHT) {
                    Chase2D.postEvent(1, 0);
                } else {
                    speed = speed >> 1;
                    stumbleTime = STUMBLE_TIME;
                    if (spinning) {
                        endSpin();
                    }
                }
                break;
            default:
                break;
        }
    }

    private void endSpin() {
        spinning = false;
        Chase2D.postEvent(5, 0);
    }

    private void updateSpeed(int dt) {
        // Holding left brakes toward MIN_SPEED and takes priority; holding right, when not
        // stumbling, speeds toward topSpeed; neither works while spinning or after time-up, and
        // with neither held the speed settles back to the default.
        int target = defaultSpeed;
        int rate = SETTLE;
        if (!spinning && !timeUp) {
            if (leftHeld) {
                target = MIN_SPEED;
                rate = BRAKE;
            } else if (rightHeld && stumbleTime <= 0) {
                target = topSpeed;
                rate = ACCEL;
            }
        }
        // With ACCEL, going from 14000 to 33333 takes about 19333/6000 = 3.2 s.
        int change = rate * dt / 1000;
        if (speed < target) {
            speed = Math.min(target, speed + change);
        } else if (speed > target) {
            // after a boost the speed falls back at the settling rate
            if (rate == ACCEL) {
                change = SETTLE * dt / 1000;
            }
            speed = Math.max(target, speed - change);
        }
    }

    public final void paint(Graphics g) {
        int w = GameMIDlet.screenWidth;
        int h = GameMIDlet.screenHeight;
        // The ground is a quarter of the area below top up from the bottom: h 320 with top 40
        // gives 250.
        int ground = h - ((h - top) >> 2);
        // The runner stays at a fifth of the width, and objects are drawn relative to it.
        int runnerX = w / 5;
        int scroll = position / 1000;

        // Drawing is clipped to the area below top; the clip is set back to the full screen at the
        // end.
        g.setClip(0, top, w, h - top);

        g.setColor(0x8FD3F4);
        g.fillRect(0, top, w, ground - top);

        // far hills move at a quarter of the speed
        g.setColor(0x7CB870);
        // Hills repeat every 96 px; starting 48 px further left keeps the left edge covered.
        int hillShift = (scroll >> 2) % 96;
        for (int x = -hillShift - 48; x < w + 48; x += 96) {
            g.fillArc(x, ground - 30, 96, 60, 0, 180);
        }

        g.setColor(0x9C7440);
        g.fillRect(0, ground, w, h - ground);
        g.setColor(0x3F2F14);
        g.drawLine(0, ground, w, ground);
        // Ground marks repeat every 24 px and move with the course.
        int markShift = scroll % 24;
        for (int x = -markShift; x < w; x += 24) {
            g.drawLine(x, ground + 6, x + 8, ground + 6);
        }

        for (int i = 0; objectKind != null && i < POOL_SIZE; i++) {
            int sx = runnerX + objectX[i] - scroll;
            // Objects more than 16 px off screen are skipped.
            if (sx < -16 || sx > w + 16) {
                continue;
            }
            drawObject(g, objectKind[i], objectUsed[i], sx, ground - objectHeight[i]);
        }

        drawRunner(g, runnerX, ground - height / 1000);

        g.setClip(0, 0, w, h);
    }

    private void drawObject(Graphics g, int kind, boolean used, int x, int y) {
        switch (kind) {
            case KIND_BOOST:
                if (!used) {
                    g.setColor(0x2BC12B);
                    g.fillTriangle(x - 8, y - 1, x - 8, y - 7, x - 2, y - 4);
                    g.fillTriangle(x, y - 1, x, y - 7, x + 6, y - 4);
                }
                break;
            case KIND_CATCH:
                if (!used) {
                    g.setColor(0xFF9A1F);
                    g.fillArc(x - 5, y - 5, 10, 10, 0, 360);
                    g.setColor(0x7A3E00);
                    g.drawArc(x - 5, y - 5, 10, 10, 0, 360);
                }
                break;
            case KIND_BONUS:
                if (!used) {
                    g.setColor(0xB03CFF);
                    g.fillTriangle(x - 6, y, x + 6, y, x, y - 8);
                    g.fillTriangle(x - 6, y, x + 6, y, x, y + 8);
                    g.setColor(0xFFFFFF);
                    g.fillRect(x - 1, y - 1, 3, 3);
                }
                break;
            case KIND_HURDLE:
                g.setColor(0x404040);
                g.drawLine(x - 6, y, x - 6, y - HURDLE_HEIGHT);
                g.drawLine(x + 6, y, x + 6, y - HURDLE_HEIGHT);
                g.setColor(0xFFFFFF);
                g.fillRect(x - 7, y - HURDLE_HEIGHT, 15, 3);
                g.setColor(0xE02020);
                g.fillRect(x - 2, y - HURDLE_HEIGHT, 5, 3);
                break;
            default:
                break;
        }
    }

    // the runner stands with its feet at (x, y)
    private void drawRunner(Graphics g, int x, int y) {
        // While stumbling, the runner is hidden in every other 64 ms slice, which makes it blink.
        if (stumbleTime > 0 && (stumbleTime >> 6 & 1) == 0) {
            return;
        }
        if (spinning) {
            g.setColor(colour);
            // The 280-degree arc turns by one degree for each ms of spin.
            g.fillArc(x - 9, y - 19, 18, 18, spinTime % 360, 280);
            g.setColor(0x000000);
            g.drawArc(x - 9, y - 19, 18, 18, 0, 360);
            return;
        }
        // (position/6000 & 3) - 1 steps through -1, 0, 1, 2 every 6 px; 2 is folded to 0, so the
        // legs swing -1, 0, 1, 0, and in the air they stay closed.
        int stride = height > 0 ? 0 : (position / 6000 & 3) - 1;
        if (stride == 2) {
            stride = 0;
        }
        g.setColor(0x000000);
        g.drawLine(x, y - 10, x - 4 * stride, y);
        g.drawLine(x, y - 10, x + 4 * stride, y);
        g.drawLine(x, y - 16, x + 5, y - 12 + 2 * stride);
        g.setColor(colour);
        g.fillRect(x - 3, y - 17, 6, 8);
        g.fillArc(x - 4, y - 24, 8, 8, 0, 360);
        g.setColor(0x000000);
        g.drawRect(x - 3, y - 17, 6, 8);
        g.drawArc(x - 4, y - 24, 8, 8, 0, 360);
    }

    public final void keyPressed(int key) {
        // After time-up, presses are ignored, but releases are still handled.
        if (timeUp) {
            return;
        }
        switch (key) {
            case 1:
                if (height == 0 && !spinning) {
                    // A height of 1 makes the runner airborne at once, so another jump or a spin
                    // cannot start until it lands.
                    verticalSpeed = JUMP_SPEED;
                    height = 1;
                }
                break;
            case 3:
                leftHeld = true;
                break;
            case 4:
                rightHeld = true;
                break;
            case 5:
                fireHeld = true;
                // Pressing fire again clears the lock that a timed-out spin leaves.
                spinLocked = false;
                break;
            default:
                break;
        }
    }

    public final void keyReleased(int key) {
        switch (key) {
            case 3:
                leftHeld = false;
                break;
            case 4:
                rightHeld = false;
                break;
            case 5:
                fireHeld = false;
                spinLocked = false;
                // Releasing fire ends a spin before SPIN_MAX is reached.
                if (spinning) {
                    endSpin();
                }
                break;
            default:
                break;
        }
    }

    public final int getSpeed() {
        return speed;
    }

    /**
     * Drops the shared pool; step and paint then skip the course until load(0) builds a new one.
     */
    public static final void free() {
        objectKind = null;
        objectX = null;
        objectHeight = null;
        objectUsed = null;
        random = null;
    }
}
