/*
 * Runs the whole game on one thread. run() loops while running; on each pass it turns the last
 * pressed and released keys into game actions, advances a pausable game clock, and steps a state
 * machine kept in states[0..3]. It then clears frameReady, calls repaint() and waits until paint()
 * draws the frame, sets frameReady and calls notifyAll(). states[0] picks the screen: boot,
 * loading, menus, play or intro movie; deeper levels hold sub-steps, and setState() resets them
 * and frees what the left screen loaded. In play, a per-level script driven by phase, counter and
 * timer checks the player against waypoint areas, while traffic is spawned along routes. Opening a
 * dialog pauses the clock, and its tag is read as that frame's result once it closes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable
{
    /**
     * Shown at the end of the about text. A loading sub-step fills it from the MIDlet-Version
     * property, and uses "1.0" when that property is missing or empty.
     */
    private static String appVersion = "";
    private static Midlet midlet;
    /**
     * Loop condition of run(). It is cleared by entering state 7 and when the wait for the next
     * frame throws; the settings are then saved and the MIDlet is destroyed.
     */
    private static boolean running;
    /**
     * Frame handshake with paint(). run() sets it false before repaint(), paint() draws only while
     * it is false and then sets it true, and run() blocks in wait() until it is true again.
     */
    private static boolean frameReady;
    private static boolean paused;
    /**
     * Written by the key callbacks and read once per frame, then cleared. If several keys arrive
     * between two frames, only the last code is acted on.
     */
    private static int pendingKey;
    private static int releasedKey;
    /**
     * Scales the game clock. At 100 no scaling is done; otherwise the frame's delta is passed
     * through MathUtil.percentOf with this value.
     */
    private static int speedPercent = 100;
    /**
     * All the clocks below are in milliseconds. now counts from startTime; gameTime advances only
     * by unpaused, scaled time; pausedTime takes the rest, so now = gameTime + pausedTime after
     * every frame.
     */
    private static long startTime;
    private static long gameTime;
    private static long pausedTime;
    private static long now;
    private static long frameDelta;
    private static long rawDelta;
    /**
     * int copy of gameTime. The level logic and drawing use it for timestamps such as timer,
     * popupStart and lastSpawnTime.
     */
    private static int gameTimeMs;
    /**
     * Four nested state levels. Index 0 is the screen, 1 is a sub-state such as which dialog is
     * waiting for an answer, and 2 is loading progress. stateTimes[i] records now when level i was
     * last set.
     */
    private static byte[] states = new byte[4];
    private static long[] stateTimes = new long[4];
    private static Image coverImage;
    private static String[] soundNames = {"loser", "menu", "Winner"};
    private static final SoundPlayer sound = new SoundPlayer();
    /**
     * One slot per sound, used to play each sound at most once per second. The extra slot, index
     * 3, rate-limits the collision vibration in play.
     */
    private static long[] lastSoundTimes = new long[soundNames.length + 1];
    /**
     * Extra border in pixels around the 208 by 208 view that isOnScreen still accepts. It lets
     * markers and cars just off the edge count as visible.
     */
    private static int viewMargin = MathUtil.percentOf(Math.min(208, 208), 8);
    private static int lastFlipTime;
    private static boolean enemyCoasting;
    /**
     * Row of levelTable in use. Play runs levels 1 to 6; after 6 it wraps to 1. It is saved with
     * the settings, and the main menu shows the item with id 14 only when it is not 1.
     */
    private static int level = 1;
    // -126: level starting, -127: level won, -122: level failed, other values are level specific steps
    private static int phase;
    /**
     * Progress value whose meaning depends on the level: the next waypoint index in level 1,
     * service visits in level 2, money in level 3, reached points in level 5, and a damage
     * accumulator in level 6.
     */
    private static int counter;
    /**
     * Level-specific timestamp in gameTimeMs. Some levels set it to -1 to mean "not running".
     */
    private static int timer;
    /**
     * Area the player must enter. Levels 4 and 5 move it from goal to goal; level 6 loads it from
     * the "finish" waypoint.
     */
    private static ClipRect finishArea;
    /**
     * Three rectangles for level 2, indexed by the number after "service" in the waypoint key. The
     * same index picks the matching slot of routePoints and the price.
     */
    private static ClipRect[] serviceAreas;
    /**
     * Starting pose of the chasing car in level 6. It is read from a waypoint key "enemy" followed
     * by the heading.
     */
    private static int enemyX;
    private static int enemyY;
    private static int enemyHeading;
    /**
     * Current goal point in map pixels, or -1 on both axes when there is none. It is drawn as the
     * point marker and steers the arrow shown when the goal is off screen.
     */
    private static int targetX;
    private static int targetY;
    /**
     * The arrow direction is recomputed at most once every 200 ms of game time.
     */
    private static int lastTargetTime;
    /**
     * Flat x, y pairs of the level's goal points in map pixels. A point already reached is
     * overwritten with -10000, or -1000 in the speed drill. Level 2 tests for -10000 to visit each
     * area only once.
     */
    private static int[] routePoints = null;
    /**
     * Sixteen labels for headings in steps of about 22.5 degrees. They name frames of the arrow
     * and fire animations, and VehicleSprite.angleToFrame gives the index.
     */
    private static final String[] angleLabels = {"0", "23", "45", "68", "90", "113", "135", "158", "180", "203",
            "225", "248", "270", "293", "315", "338"};
    /**
     * Camera centre in thousandths of a pixel, so a centre at pixel 200 is 200000. Each axis
     * glides from camStart toward camTarget at camSpeed thousandths per millisecond, starting at
     * camStartTime; a speed of 0 means no glide is running.
     */
    private static int camX;
    private static int camY;
    private static int camTargetX;
    private static int camTargetY;
    private static int camStartX;
    private static int camStartY;
    private static int camSpeedY;
    private static int camSpeedX;
    private static long camStartTimeX;
    private static long camStartTimeY;
    /**
     * Set by setCameraTarget. While it is set, updateCamera stops following the player until both
     * axes have reached their targets.
     */
    private static boolean cameraSnapping;
    private static int popupX;
    private static int popupY;
    /**
     * In level 3 it briefly holds the amount earned, then the gameTimeMs when the popup starts. It
     * is -1 when no popup is shown.
     */
    private static int popupStart;
    private static String popupText;
    /**
     * Simulated cars, with the player at index 0 and carCount in use. There are at most 9, and
     * removals shift the rest down.
     */
    private static VehicleSprite[] cars;
    /**
     * routeCars[r][n] is the traffic car spawned at node n of route r, or null. It is used to
     * despawn that car and to avoid spawning a second one at the same node.
     */
    private static VehicleSprite[][] routeCars;
    private static int carCount;
    private static VehicleSprite player;
    private static Animation arrowAnim;
    private static Animation effectAnim;
    /**
     * Ends the intro movie. It is set when paint() has closed the letterbox bars after the movie,
     * or when the skip dialog is confirmed.
     */
    private static boolean introFinished;
    /**
     * Spawn and despawn radius in world units. toScaledPosition(208) = (208000 + 5) / 7 = 29715,
     * which is one screen width converted from pixels.
     */
    private static final int spawnDistance = toScaledPosition(Math.max(208, 208));
    private static final int despawnDistance = spawnDistance;
    /**
     * Player start pose, from a type 1 waypoint whose key is "start" followed by the heading.
     */
    private static int startX;
    private static int startY;
    private static int startHeading;
    /**
     * One-shot hint flags for the current level. Level 3 uses 7, levels 4 and 5 use 1, and in the
     * others the array is null.
     */
    private static boolean[] triggered;
    /**
     * Speedometer value, refreshed at most every 100 ms so the number does not flicker.
     */
    private static int lastHudTime;
    private static int speedKmh;
    /**
     * Cache for formatTime. timeText is rebuilt only when the time moves more than 1000 ms from
     * lastFormattedTime.
     */
    private static long lastFormattedTime;
    private static String timeText;
    private static Object[] mapData;
    /**
     * Level waypoints by key. Each value is an int[]: [0] is the type (1 for start, 4 for route),
     * [1] and [2] the centre, [3] and [4] half width and height, and route entries carry more data
     * from [5] on.
     */
    private static Hashtable waypoints;
    /**
     * Skid trail slots handed to the player car through setTrails. trailIndex, returned by the
     * player's step, is the highest slot that paint() draws.
     */
    private static int[][] leftTrails;
    private static int[][] rightTrails;
    private static int trailIndex;
    /**
     * Traffic routes: one flat array of node x, y pairs per route, in world units.
     */
    private static int[][] routeWaypoints;
    private static int lastSpawnTime;
    /**
     * One row per level index: map file, map key, waypoint key, and the intro movie sequence name.
     * An empty name means the level has no movie. Rows 2 and 3 share a map file but use different
     * waypoint sets.
     */
    private static String[][] levelTable = {{"lvl0.dmp2", "0", "0", ""}, {"lvl2.dmp2", "2", "2", "01"},
            {"lvl1.dmp2", "1", "1", "02"}, {"lvl1.dmp2", "1", "5", ""}, {"lvl4_2.dmp2", "4_2", "4_2", "03"},
            {"lvl4.dmp2", "4", "4", ""}, {"lvl3_2.dmp2", "3_2", "3_2", "04"}};
    /**
     * HUD positions in screen pixels, computed once by the loading sub-step 6 from the HUD skin
     * regions and the font metrics.
     */
    private static int hudOffsetX;
    private static int timeX;
    private static int timeY;
    private static int moneyX;
    private static int moneyY;
    private static int cornerX;
    private static int cornerY;
    private static int speedX;
    private static int speedY;
    private static int badgeX;
    private static int badgeY;
    private static int barX;
    private static int barY;
    private static int needleBaseX;
    private static int gaugeX;
    private static int needleBaseY;
    private static int gaugeY;
    private static byte fontType;
    private static ThemeSkin hudSheet;
    private static ThemeSkin pointSheet;
    private static boolean soundOn = false;
    private static boolean vibrateOn = true;
    private static boolean hintOn = true;
    /**
     * The one visible panel, or null. Opening another replaces it. run() frees it once it reports
     * closed, after reading its tag.
     */
    private static ExpandablePanel dialog;
    // triples of text id, icon id and info text id
    private static int[] scriptQueue;
    /**
     * Index of the next triple of scriptQueue that runScript shows.
     */
    private static int scriptIndex;

    /**
     * Only stores the MIDlet. All game state is static, and run() sets it up when the game thread
     * starts.
     */
    public GameCanvas(Midlet app)
    {
        midlet = app;
        paused = false;
    }

    /**
     * Game thread body. It resets the clocks, switches to full screen and enters state 1, then
     * runs one logic step per painted frame until running is cleared.
     */
    public final void run()
    {
        running = true;
        frameDelta = 0L;
        pausedTime = 0L;
        gameTime = 0L;
        gameTimeMs = 0;
        startTime = System.currentTimeMillis();
        releasedKey = 0;
        pendingKey = 0;
        setFullScreenMode(true);
        frameReady = true;
        // State 1 does nothing but move to state 5 on the first frame, so the boot goes through
        // setState and records stateTimes[0].
        states[0] = 1;
        while(running)
            synchronized(this)
            {
                // Logic runs only once the previous frame has been painted. A spurious wake-up
                // skips straight back into wait().
                if(frameReady)
                {
                    // Key releases only matter in play. Releasing up or down makes the player
                    // coast, and releasing left or right centres the steering.
                    if(releasedKey != 0)
                    {
                        int action;
                        if((action = mapKey(releasedKey)) != 0)
                            switch(states[0])
                            {
                            case 4:
                                if(player != null)
                                    switch(action)
                                    {
                                    case UP:
                                    case DOWN:
                                        player.coast();
                                        break;

                                    case LEFT:
                                    case RIGHT:
                                        player.centerSteer();
                                        break;

                                    default:
                                        break;
                                    }
                                break;

                            default:
                                break;
                            }
                        releasedKey = 0;
                    }
                    // Read and clear the pressed key together, so a press is handled exactly once
                    // even if the next frame comes later.
                    int action = mapKey(pendingKey);
                    pendingKey = 0;
                    if(action != 0)
                    {
                        // While a dialog exists it takes every pressed key; play controls are
                        // ignored until it is gone.
                        if(dialog != null)
                        {
                            if(dialog.isOpen())
                            {
                                switch(action)
                                {
                                case UP:
                                    // Dialog kinds 0 to 3 are menus backed by the CarouselList of
                                    // the same index; UP passes 2 to move() and DOWN passes 1.
                                    // Other kinds are text panels that scroll.
                                    switch(dialog.getKind())
                                    {
                                    case 0:
                                        CarouselList.instances[0].move((byte)2, now);
                                        break;

                                    case 1:
                                        CarouselList.instances[1].move((byte)2, now);
                                        break;

                                    case 2:
                                        CarouselList.instances[2].move((byte)2, now);
                                        break;

                                    case 3:
                                        CarouselList.instances[3].move((byte)2, now);
                                        // For the yes/no list the tag follows the selection: 1
                                        // when item 10 is selected, otherwise 2. run() treats
                                        // result 1 as confirmation.
                                        dialog.setTag(CarouselList.instances[3].getValue() == 10 ? (byte)1 : (byte)2);
                                        break;

                                    default:
                                        if(dialog.isActive())
                                            dialog.scrollUp();
                                        break;
                                    }
                                    break;

                                case DOWN:
                                    switch(dialog.getKind())
                                    {
                                    case 0:
                                        CarouselList.instances[0].move((byte)1, now);
                                        break;

                                    case 1:
                                        CarouselList.instances[1].move((byte)1, now);
                                        break;

                                    case 2:
                                        CarouselList.instances[2].move((byte)1, now);
                                        break;

                                    case 3:
                                        CarouselList.instances[3].move((byte)1, now);
                                        dialog.setTag(CarouselList.instances[3].getValue() == 10 ? (byte)1 : (byte)2);
                                        break;

                                    default:
                                        if(dialog.isActive())
                                            dialog.scrollDown();
                                        break;
                                    }
                                    break;

                                case FIRE:
                                case GAME_A:
                                    // While a script is running, FIRE and GAME_A move to its next
                                    // line instead of acting on the dialog.
                                    if(scriptQueue != null)
                                    {
                                        runScript();
                                        break;
                                    }
                                    switch(dialog.getKind())
                                    {
                                    // Pause menu. Items 8 and 9 toggle sound and vibration and
                                    // keep the menu open, since setSound refreshes the labels. Any
                                    // other item collapses the menu, and state 4 reads the
                                    // selection after it closes.
                                    case 1:
                                    {
                                        boolean enabled = soundOn;
                                        switch(CarouselList.instances[1].getValue())
                                        {
                                        case 8:
                                            setSound(enabled = !enabled);
                                            break;

                                        case 9:
                                            vibrateOn = !vibrateOn;
                                            // Called even though sound is unchanged, so the
                                            // vibration label is rebuilt.
                                            setSound(enabled);
                                            break;

                                        default:
                                            dialog.startCollapse(now);
                                            break;
                                        }
                                        break;
                                    }

                                    // Settings dialog from the main menu. Toggles apply in place,
                                    // and the dialog is left only with GAME_B.
                                    case 2:
                                    {
                                        boolean enabled = soundOn;
                                        switch(CarouselList.instances[2].getValue())
                                        {
                                        case 8:
                                            enabled = !enabled;
                                            break;

                                        case 9:
                                            vibrateOn = !vibrateOn;
                                            break;

                                        default:
                                            break;
                                        }
                                        setSound(enabled);
                                        break;
                                    }

                                    default:
                                        dialog.startCollapse(now);
                                        break;
                                    }
                                    break;

                                // GAME_B on the pause menu selects item 0, which resumes play,
                                // then closes it. On panels with a footer it closes with tag 0,
                                // which no caller treats as confirmation.
                                case GAME_B:
                                    if(dialog.getKind() == 1)
                                    {
                                        CarouselList.instances[1].setSelected(0);
                                        dialog.startCollapse(now);
                                        break;
                                    }
                                    if(dialog.hasFooter())
                                    {
                                        dialog.setTag((byte)0);
                                        dialog.startCollapse(now);
                                    }
                                    break;

                                default:
                                    break;
                                }
                            }
                        } else
                        {
                            // No dialog: in play the arrow keys drive the player car, and GAME_A
                            // asks for the pause menu through sub-state 66.
                            switch(states[0])
                            {
                            case 4:
                                switch(action)
                                {
                                // Steering is centred before accelerating or braking, so going
                                // straight cancels any turn still held.
                                case UP:
                                    if(player != null)
                                    {
                                        player.centerSteer();
                                        player.accelerate();
                                    }
                                    break;

                                case LEFT:
                                    if(player != null)
                                        player.steerLeft();
                                    break;

                                case RIGHT:
                                    if(player != null)
                                        player.steerRight();
                                    break;

                                case DOWN:
                                    if(player != null)
                                    {
                                        player.centerSteer();
                                        player.brake();
                                    }
                                    break;

                                case GAME_A:
                                    setState(1, (byte)66);
                                    break;

                                default:
                                    break;
                                }
                                break;

                            // In the intro movie state, GAME_A opens the skip dialog through
                            // sub-state 88.
                            case 8:
                                if(action == GAME_A)
                                    setState(1, (byte)88);
                                break;

                            default:
                                break;
                            }
                        }
                    }
                    // Example: now 5000, gameTime 4000 and pausedTime 900 give frameDelta 100, the
                    // time since the last frame not yet counted.
                    now = System.currentTimeMillis() - startTime;
                    frameDelta = now - gameTime - pausedTime;
                    // Paused frames move the whole delta into pausedTime, so gameTime and every
                    // timer based on gameTimeMs stand still.
                    if(paused)
                    {
                        pausedTime += frameDelta;
                        frameDelta = 0L;
                    } else
                    if(speedPercent != 100)
                    {
                        // The part of the real delta removed by scaling also goes into pausedTime,
                        // so the next frame's delta starts from this frame's now.
                        rawDelta = frameDelta;
                        frameDelta = MathUtil.percentOf((int)frameDelta, speedPercent);
                        pausedTime += rawDelta;
                        pausedTime -= frameDelta;
                    }
                    gameTimeMs = (int)(gameTime += frameDelta);
                    byte result = 0;
                    // A dialog that finished closing hands its tag to this frame as result and is
                    // dropped; result stays 0 in frames where none closed.
                    if(dialog != null && dialog.isClosed())
                    {
                        result = dialog.getTag();
                        dialog = null;
                        resumeGame();
                    }
                    // The label lets loading sub-steps leave the whole screen switch at once, so
                    // each step is one frame and the progress screen repaints between steps.
                    frame:
                    switch(states[0])
                    {
                    case 1:
                        setState(0, (byte)5);
                        break;

                    // Main menu. The lists are animated every frame. Once no dialog is shown,
                    // states[1] tells which confirmation just closed; otherwise the menu's last
                    // selection picks the next step.
                    case 2:
                        CarouselList.instances[0].update(now);
                        CarouselList.instances[3].update(now);
                        CarouselList.instances[2].update(now);
                        if(dialog == null)
                        {
                            switch(states[1])
                            {
                            // Exit confirmation: result 1 enters state 7, which stops the loop;
                            // anything else reopens the main menu.
                            case 11:
                                if(result == 1)
                                {
                                    setState(0, (byte)7);
                                    break;
                                }
                                setState(1, (byte)0);
                                openDialog((byte)0, null);
                                break;

                            // Confirmation to start over from level 1.
                            case 22:
                                if(result == 1)
                                {
                                    level = 1;
                                    // Menu 0 is rebuilt because it shows item 14 only when level
                                    // is not 1.
                                    openPanel((byte)0, hudSheet);
                                    setState(0, (byte)3);
                                    setState(1, (byte)8);
                                    break;
                                }
                                setState(1, (byte)0);
                                openDialog((byte)0, null);
                                break;

                            // The settings, help and about dialogs lead back to the main menu once
                            // closed.
                            case 33:
                            case 44:
                            case 55:
                                setState(1, (byte)0);
                                openDialog((byte)0, null);
                                break;

                            default:
                                // Selection of the main menu. Item 2 starts at once when level is
                                // already 1 and asks for confirmation otherwise; item 14 continues
                                // at the saved level; both go through loading sub-state 8.
                                switch(CarouselList.instances[0].getValue())
                                {
                                case 2:
                                    if(level == 1)
                                    {
                                        setState(0, (byte)3);
                                        setState(1, (byte)8);
                                        break;
                                    }
                                    setState(1, (byte)22);
                                    break;

                                case 3:
                                    setState(1, (byte)33);
                                    break;

                                case 4:
                                    setState(1, (byte)55);
                                    break;

                                case 5:
                                    setState(1, (byte)11);
                                    break;

                                case 13:
                                    setState(1, (byte)44);
                                    break;

                                case 14:
                                    setState(0, (byte)3);
                                    setState(1, (byte)8);
                                    break;

                                default:
                                    break;
                                }
                                break;
                            }
                        }
                        break;

                    // Loading screen. states[1] is the state that follows and states[2] is the
                    // progress that paint() prints. Each branch does one step per frame and sets
                    // the next progress value.
                    case 3:
                        switch(states[1])
                        {
                        // Level load in three steps: map and waypoints, then the point and arrow
                        // animations, then the vehicle assets and the point skin.
                        case 4:
                            if(states[2] == 0)
                            {
                                loadLevel(level);
                                setState(2, (byte)40);
                                break frame;
                            }
                            if(states[2] == 40)
                            {
                                Animation.load("point.anm3");
                                Animation.load("arrow.anm3");
                                setState(2, (byte)80);
                                break frame;
                            }
                            if(states[2] == 80)
                            {
                                VehicleSprite.loadAssets();
                                MathUtil.acquireSkin(pointSheet = MathUtil.loadSkin("gfx.obj", "point.png"));
                                setState(2, (byte)100);
                                break frame;
                            }
                            break;

                        // First-boot loading: HUD layout, passwords, graphics, sounds and routes,
                        // then the cover image.
                        case 6:
                            if(states[2] == 0)
                            {
                                ThemeSkin hud = hudSheet;
                                ThemeSkin text = MathUtil.textSkin;
                                byte[] fontHeights = MathUtil.fontHeights;
                                fontType = 1;
                                // Shift binds looser than minus, so each "a - b >> 1" halves the
                                // difference. With region 1 being 176 wide, (208 - 176) >> 1 = 16
                                // centres the top bar.
                                hudOffsetX = 208 - hud.regions[1].width >> 1;
                                int timeWidth = MathUtil.textWidth("00:00", fontType);
                                // Offset of region 9 inside region 1, plus half the room left
                                // beside the text "00:00", puts the time in the middle of its slot
                                // on the top bar.
                                timeX = hud.regions[9].x - hud.regions[1].x + (hud.regions[9].width - timeWidth >> 1) + hudOffsetX;
                                timeY = hud.regions[9].y - hud.regions[1].y + (hud.regions[9].height - fontHeights[fontType] >> 1);
                                int moneyWidth = MathUtil.textWidth("$0000", 2);
                                moneyX = hud.regions[10].x - hud.regions[1].x + (hud.regions[10].width - moneyWidth >> 1) + hudOffsetX;
                                moneyY = hud.regions[10].y - hud.regions[1].y + (hud.regions[10].height - fontHeights[2] >> 1);
                                // The bottom panel, region 2, is centred horizontally and sits on
                                // the bottom edge of the 208-pixel screen.
                                cornerX = 208 - hud.regions[2].width >> 1;
                                cornerY = 208 - hud.regions[2].height;
                                // The gauge back, region 16, is aligned to the right edge of the
                                // bottom panel and sits directly on top of it. Region 19 is then
                                // centred over it.
                                needleBaseX = hud.regions[2].width - hud.regions[16].width + cornerX;
                                needleBaseY = cornerY - hud.regions[16].height;
                                gaugeX = (hud.regions[16].width - hud.regions[19].width >> 1) + needleBaseX;
                                gaugeY = cornerY - hud.regions[19].height;
                                int speedWidth = MathUtil.textWidth("000", 2);
                                // Space to the right of the speed bar, region 3, within the bottom
                                // panel. The next line centres a three-digit number, a 3-pixel gap
                                // and the unit badge (text region 89) inside it.
                                speedX = hud.regions[3].x + hud.regions[3].width - hud.regions[2].x;
                                speedX = speedX + (hud.regions[2].width - speedX - text.regions[89].width - speedWidth - 3 >> 1) + cornerX;
                                speedY = (hud.regions[2].height - fontHeights[2] >> 1) + cornerY;
                                badgeX = speedWidth + 3 + speedX;
                                badgeY = (hud.regions[2].height - text.regions[89].height >> 1) + cornerY;
                                barX = hud.regions[3].x - hud.regions[2].x + cornerX;
                                barY = hud.regions[3].y - hud.regions[2].y + cornerY;
                                if((appVersion = midlet.getAppProperty("MIDlet-Version")) == null || appVersion.length() == 0)
                                    appVersion = "1.0";
                                setState(2, (byte)20);
                                break frame;
                            }
                            if(states[2] == 20)
                            {
                                MathUtil.loadPasswords("allpass.pass");
                                setState(2, (byte)40);
                                break frame;
                            }
                            if(states[2] == 40)
                            {
                                MathUtil.loadObjectFile("gfx.obj");
                                // One slot per name in soundNames. Only sound 1, which the main
                                // menu plays, is loaded with -1 as the third argument.
                                sound.allocate(soundNames.length);
                                for(int i = 0; i < soundNames.length; i++)
                                {
                                    sound.load(soundNames[i], 0, i == 1 ? -1 : 0);
                                }
                                MathUtil.loadRoutes("routes.geo");
                                setState(2, (byte)70);
                                break frame;
                            }
                            if(states[2] == 70)
                            {
                                coverImage = null;
                                coverImage = MathUtil.loadImage("cover.png");
                                setState(2, (byte)100);
                                break frame;
                            }
                            break;

                        case 8:
                            // A level without a movie name skips the intro and goes straight to
                            // level loading. setState also restarts the 1500 ms wait.
                            if(levelTable[level][3].length() == 0)
                            {
                                setState(0, (byte)3);
                                setState(1, (byte)4);
                                break frame;
                            }
                            // Movie preparation takes two frames: the movie file, then the
                            // sequence for this level and the animation that paint() draws.
                            if(states[2] == 0)
                            {
                                Animation.loadMovie("001.mov3");
                                states[2] = 50;
                                break;
                            }
                            if(states[2] == 50)
                            {
                                Animation.prepareSequence("001.mov3", levelTable[level][3], -1L, 208, 208);
                                effectAnim = Animation.create("001.mov3", levelTable[level][3]);
                                states[2] = 100;
                            }
                            break;

                        default:
                            break;
                        }
                        // The next state starts 1500 ms after this one was entered. setState(0, x)
                        // also resets states[1] to 3 to 0.
                        if(now - stateTimes[0] > 1500L)
                            setState(0, states[1]);
                        break;

                    // Play. The pause menu and confirmation results are handled first, then the
                    // simulation, the level script, the camera and the traffic.
                    case 4:
                    {
                        CarouselList.instances[1].update(now);
                        CarouselList.instances[3].update(now);
                        // The pause menu has closed: item 5 asks to quit to the menu, item 16 asks
                        // to restart, and anything else resumes play.
                        if(states[1] == 66 && dialog == null)
                            switch(CarouselList.instances[1].getValue())
                            {
                            case 5:
                                setState(1, (byte)11);
                                break;

                            case 16:
                                setState(1, (byte)77);
                                break;

                            default:
                                setState(1, (byte)0);
                                break;
                            }
                        // Quit confirmation: result 1 goes to the main menu, which frees the
                        // level, and the break skips the rest of this frame.
                        if(states[1] == 11 && dialog == null)
                        {
                            if(result == 1)
                            {
                                setState(0, (byte)2);
                                break;
                            }
                            setState(1, (byte)0);
                        } else
                        if(states[1] == 77 && dialog == null)
                        {
                            // Restart confirmation: result 1 rebuilds the level from its start
                            // pose.
                            if(result == 1)
                            {
                                startLevel();
                                break;
                            }
                            setState(1, (byte)0);
                        }
                        // advance the simulation in steps of at most 85 ms
                        int stepTime = frameDelta <= 85L ? gameTimeMs : (int)(gameTimeMs - frameDelta);
                        // Example: gameTimeMs 1000 and frameDelta 200 make stepTime start at 800
                        // and step at 885, 970 and 1000. With frameDelta 50 it starts at 1000, so
                        // a single step runs.
                        do
                        {
                            stepTime += 85;
                            if(stepTime > gameTimeMs)
                                stepTime = gameTimeMs;
                            // Only the player reports trail progress. The others pass -1 and their
                            // return value is dropped.
                            for(int j = 0; j < carCount; j++)
                                if(j == 0)
                                    trailIndex = cars[j].step(stepTime, mapData, trailIndex);
                                else
                                    cars[j].step(stepTime, mapData, -1);

                            // Each unordered pair of cars is tested once, since k starts after j.
                            for(int j = 0; j < carCount; j++)
                            {
                                for(int k = j + 1; k < carCount; k++)
                                    cars[j].collide(cars[k]);

                            }

                            // Vibrates for 200 ms when the player is busy while its previous speed
                            // was above 5000, at most once per second, using slot 3 of
                            // lastSoundTimes.
                            if(player.isBusy() && player.prevState.speed > 5000 && now - lastSoundTimes[3] > 1000L)
                            {
                                if(vibrateOn)
                                    Display.getDisplay(midlet).vibrate(200);
                                lastSoundTimes[3] = now;
                            }
                            // AI runs after every car has moved and collided in this step, so its
                            // decisions see the updated positions.
                            for(int j = 0; j < carCount; j++)
                                cars[j].runAi(cars, carCount);

                        } while(stepTime != gameTimeMs);

                        // Every 200 ms the arrow is rebuilt while the target is off screen. Its
                        // frame comes from the angle of the vector from the target to the player;
                        // it is removed when the target is visible.
                        if(targetX >= 0 && targetY >= 0 && gameTimeMs - lastTargetTime > 200)
                        {
                            lastTargetTime = gameTimeMs;
                            if(!isOnScreen(targetX, targetY))
                            {
                                int angle = MathUtil.angleOf(player.state.screenX - targetX, player.state.screenY - targetY);
                                int direction = VehicleSprite.angleToFrame(angle, 16, 16);
                                arrowAnim = Animation.create("arrow.anm3", angleLabels[direction]);
                            } else
                            if(arrowAnim != null)
                                arrowAnim = null;
                        }
                        // Local copies of the level, cars and waypoints for the level script
                        // below.
                        int currentLevel = level;
                        VehicleSprite[] vehicles = cars;
                        Hashtable hashtable = waypoints;
                        boolean levelDone;
                        phaseSwitch:
                        switch(phase)
                        {
                        // Won: the level ends once its last dialog has closed.
                        case -127:
                            levelDone = dialog == null;
                            break;

                        // While a level is starting, its clock restarts every frame, so the timer
                        // and time limits count from when the intro script is done.
                        case -126:
                            stateTimes[0] = gameTimeMs;
                            // fall through

                        default:
                            if(phase == -127)
                            {
                                levelDone = dialog == null;
                            } else
                            {
                                switch(currentLevel)
                                {
                                // Level 1 is a series of drills: come, snake, wall, parking_a,
                                // parking_b and speed. Each loads its goal points with loadRoute
                                // and sets the first target.
                                case 1:
                                    switch(phase)
                                    {
                                    // Waits for the intro script to end, then targets "come0";
                                    // counter is 0 there.
                                    case -126:
                                        if(scriptQueue == null)
                                        {
                                            setTarget(hashtable, "come0");
                                            player.resetToState();
                                            phase = 1;
                                            openDialog((byte)-127, MathUtil.getText(42));
                                        }
                                        break;

                                    case 1:
                                        // findWaypoint gives the number of the area the player is
                                        // in, or -1 when outside. Reaching the area numbered
                                        // counter ends this drill.
                                        if(findWaypoint(vehicles[0].state.screenX, vehicles[0].state.screenY, "come", hashtable) == counter)
                                        {
                                            phase = 2;
                                            setTarget(hashtable, "snake0");
                                            counter = 0;
                                            player.resetToState();
                                            routePoints = loadRoute(hashtable, "snake", 10, null);
                                            openDialog((byte)-127, MathUtil.getText(34));
                                        }
                                        break;

                                    // Snake: areas must be entered in order. Entering area counter
                                    // marks it and moves on; after 6 areas the wall drill starts.
                                    case 2:
                                    {
                                        int hit;
                                        // Areas below counter are ignored, so driving back over a
                                        // passed area, including 0, does not reset the drill.
                                        if((hit = findWaypoint(vehicles[0].state.screenX, vehicles[0].state.screenY, "snake", hashtable)) >= counter)
                                        {
                                            if(hit == counter)
                                            {
                                                // A reached point is moved to -10000 so it is no
                                                // longer drawn.
                                                routePoints[counter << 1] = routePoints[(counter << 1) + 1] = -10000;
                                                if(++counter == 6)
                                                {
                                                    phase = 3;
                                                    counter = 0;
                                                    setTarget(hashtable, "wall0");
                                                    player.resetToState();
                                                    routePoints = loadRoute(hashtable, "wall", 9, null);
                                                    openDialog((byte)-127, MathUtil.getText(35));
                                                } else
                                                {
                                                    setTarget(hashtable, (new StringBuffer()).append("snake").append(counter).toString());
                                                }
                                            } else
                                            if(hit != 0 && (hit != counter || hit >= 6))
                                            {
                                                counter = 0;
                                                setTarget(hashtable, "snake1");
                                                routePoints = loadRoute(hashtable, "snake", 9, null);
                                                routePoints[0] = routePoints[1] = -10000;
                                                openDialog((byte)-127, (new StringBuffer()).append(MathUtil.getText(43)).append(' ').append(MathUtil.getText(34)).toString());
                                                int[] start = (int[])hashtable.get("snake0");
                                                player.placeAt(start[1], start[2], 270);
                                                // The camera glides to the new position instead of
                                                // jumping.
                                                setCameraTarget(player.state.screenX, player.state.screenY);
                                            }
                                        }
                                        break;
                                    }

                                    // Wall: same scheme with 4 areas, and the player is set back
                                    // at wall0 facing 90 on a restart.
                                    case 3:
                                    {
                                        int hit;
                                        // While the player is busy after the first area, hit
                                        // becomes 99999, which is above counter, so the drill
                                        // restarts.
                                        if(player.isBusy() && counter != 0)
                                            hit = 99999;
                                        else
                                            hit = findWaypoint(vehicles[0].state.screenX, vehicles[0].state.screenY, "wall", hashtable);
                                        if(hit >= counter)
                                        {
                                            if(hit == counter)
                                            {
                                                routePoints[counter << 1] = routePoints[(counter << 1) + 1] = -10000;
                                                if(++counter == 4)
                                                {
                                                    phase = 4;
                                                    counter = 0;
                                                    setTarget(hashtable, "parking_a0");
                                                    player.resetToState();
                                                    routePoints = loadRoute(hashtable, "parking_a", 10, null);
                                                    openDialog((byte)-127, MathUtil.getText(36));
                                                } else
                                                {
                                                    setTarget(hashtable, (new StringBuffer()).append("wall").append(counter).toString());
                                                }
                                            } else
                                            if(hit != 0 && hit != counter)
                                            {
                                                counter = 0;
                                                setTarget(hashtable, "wall1");
                                                routePoints = loadRoute(hashtable, "wall", 10, null);
                                                routePoints[0] = routePoints[1] = -10000;
                                                openDialog((byte)-127, (new StringBuffer()).append(MathUtil.getText(43)).append(' ').append(MathUtil.getText(35)).toString());
                                                int[] start = (int[])hashtable.get("wall0");
                                                player.placeAt(start[1], start[2], 90);
                                                setCameraTarget(player.state.screenX, player.state.screenY);
                                            }
                                        }
                                        break;
                                    }

                                    // Parking A: entering area 0 marks it and targets area 1.
                                    // Reaching any higher area checks the heading, which must lie
                                    // within 10 degrees of 0.
                                    case 4:
                                    {
                                        int angle;
                                        // Being busy after the start counts as a failed heading,
                                        // since 100 falls outside the allowed range.
                                        if(player.isBusy() && counter != 0)
                                        {
                                            angle = 100;
                                        } else
                                        {
                                            int hit = findWaypoint(vehicles[0].state.screenX, vehicles[0].state.screenY, "parking_a", hashtable);
                                            if(counter == 0 && hit == 0)
                                            {
                                                routePoints[0] = routePoints[1] = -10000;
                                                counter++;
                                                setTarget(hashtable, "parking_a1");
                                            }
                                            // Outside every area, or still in area 0, nothing more
                                            // is checked this frame.
                                            if(hit <= 0)
                                                break;
                                            angle = MathUtil.normalizeAngle(vehicles[0].state.heading);
                                        }
                                        // Example: heading 355 passes because it is above 350;
                                        // heading 15 fails and restarts the drill at parking_a0.
                                        if(angle >= 10 && angle <= 350)
                                        {
                                            counter = 0;
                                            setTarget(hashtable, "parking_a1");
                                            routePoints = loadRoute(hashtable, "parking_a", 10, null);
                                            routePoints[0] = routePoints[1] = -10000;
                                            openDialog((byte)-127, (new StringBuffer()).append(MathUtil.getText(43)).append(' ').append(MathUtil.getText(36)).toString());
                                            int[] start = (int[])hashtable.get("parking_a0");
                                            player.placeAt(start[1], start[2], 90);
                                            setCameraTarget(player.state.screenX, player.state.screenY);
                                            break;
                                        }
                                        counter = 0;
                                        phase = 5;
                                        setTarget(hashtable, "parking_b0");
                                        player.resetToState();
                                        routePoints = loadRoute(hashtable, "parking_b", 10, null);
                                        openDialog((byte)-127, MathUtil.getText(37));
                                        break;
                                    }

                                    // Parking B: same scheme, but the heading must lie strictly
                                    // between 80 and 100. Being busy forces 0, which fails.
                                    case 5:
                                    {
                                        int angle;
                                        if(player.isBusy() && counter != 0)
                                        {
                                            angle = 0;
                                        } else
                                        {
                                            int hit = findWaypoint(vehicles[0].state.screenX, vehicles[0].state.screenY, "parking_b", hashtable);
                                            if(counter == 0 && hit == 0)
                                            {
                                                routePoints[0] = routePoints[1] = -10000;
                                                counter++;
                                                setTarget(hashtable, "parking_b1");
                                            }
                                            if(hit <= 0)
                                                break;
                                            angle = MathUtil.normalizeAngle(vehicles[0].state.heading);
                                        }
                                        if(angle <= 80 || angle >= 100)
                                        {
                                            counter = 0;
                                            setTarget(hashtable, "parking_b1");
                                            routePoints = loadRoute(hashtable, "parking_b", 10, null);
                                            routePoints[0] = routePoints[1] = -10000;
                                            openDialog((byte)-127, (new StringBuffer()).append(MathUtil.getText(43)).append(' ').append(MathUtil.getText(37)).toString());
                                            int[] start = (int[])hashtable.get("parking_b0");
                                            player.placeAt(start[1], start[2], 180);
                                            setCameraTarget(player.state.screenX, player.state.screenY);
                                        } else
                                        {
                                            phase = 6;
                                            counter = 0;
                                            setTarget(hashtable, "speed0");
                                            player.resetToState();
                                            // Speed drill: validIds maps the keys speed0, speed15,
                                            // speed30, speed45 and speed1000 to slots 0 to 4 of
                                            // routePoints.
                                            routePoints = loadRoute(hashtable, "speed", -1, new int[] {
                                                0, 15, 30, 45, 1000
                                            });
                                            openDialog((byte)-127, MathUtil.getText(38));
                                            timer = -1;
                                        }
                                        break;
                                    }

                                    // counter is both the required speed and the number of the
                                    // current area: 0 at the start, then 15, 30 and 45, then 1000
                                    // for the final stop area.
                                    case 6:
                                    {
                                        int hit = findWaypoint(vehicles[0].state.screenX, vehicles[0].state.screenY, "speed", hashtable);
                                        // Before the start area is reached, and while the player
                                        // is outside or in an earlier area, nothing happens. Once
                                        // counter is 1000, every frame reaches the stop check.
                                        if(counter == 0 && hit != counter || hit < counter && counter != 1000)
                                            break;
                                        if(hit == counter && counter == 0)
                                        {
                                            routePoints[0] = routePoints[1] = -10000;
                                            counter = 15;
                                            setTarget(hashtable, (new StringBuffer()).append("speed").append(counter).toString());
                                            break;
                                        }
                                        // Final stage: the drill is won when velY drops below
                                        // 1000. The closing script is queued before setPhase so it
                                        // shows its lines in order.
                                        if(counter == 1000)
                                        {
                                            if(vehicles[0].state.speed < 1000)
                                            {
                                                queueScript(55, 22);
                                                queueScript(56, 23);
                                                queueScript(57, 22);
                                                queueScript(58, 23);
                                                queueScript(59, 22);
                                                queueScript(101, 0);
                                                setPhase(true, -1);
                                            }
                                            break;
                                        }
                                        // Same formula as the HUD: velY through
                                        // percentOf with 700, then divided by 1000.
                                        int kmh = MathUtil.percentOf(vehicles[0].state.velY, 700) / 1000;
                                        if(hit == counter)
                                        {
                                            // The speed has to stay inside the window for 1000 ms
                                            // in a row. The area's point is then marked and the
                                            // next area is targeted.
                                            if(timer >= 0 && gameTimeMs - timer >= 1000)
                                            {
                                                // The slot is counter / 15, so 15, 30 and 45 mark
                                                // slots 1, 2 and 3. After 45, counter + 15 = 60 is
                                                // above 45 and becomes 1000.
                                                routePoints[counter / 15 << 1] = routePoints[(counter / 15 << 1) + 1] = -1000;
                                                if((counter += 15) > 45)
                                                    counter = 1000;
                                                timer = -1;
                                                setTarget(hashtable, (new StringBuffer()).append("speed").append(counter).toString());
                                                break;
                                            }
                                            // Window of plus or minus 2: for counter 30, kmh from
                                            // 28 to 32 starts or keeps the timer, and anything
                                            // else clears it.
                                            if(kmh >= counter - 2 && kmh <= counter + 2)
                                            {
                                                if(timer < 0)
                                                    timer = gameTimeMs;
                                                break;
                                            }
                                            timer = -1;
                                            break;
                                        }
                                        // Entering another area before finishing the current one
                                        // restarts at speed0 with slot 0 marked and the target at
                                        // speed15.
                                        if(hit != counter && counter != 0)
                                        {
                                            counter = 0;
                                            setTarget(hashtable, "speed15");
                                            routePoints = loadRoute(hashtable, "speed", -1, new int[] {
                                                0, 15, 30, 45, 1000
                                            });
                                            routePoints[0] = routePoints[1] = -1000;
                                            timer = -1;
                                            openDialog((byte)-127, (new StringBuffer()).append(MathUtil.getText(43)).append(' ').append(MathUtil.getText(38)).toString());
                                            int[] start = (int[])hashtable.get("speed0");
                                            player.placeAt(start[1], start[2], 270);
                                            setCameraTarget(player.state.screenX, player.state.screenY);
                                        }
                                        break;
                                    }

                                    default:
                                        break;
                                    }
                                    break;

                                // Level 2: drive into the three service areas in any order.
                                case 2:
                                    switch(phase)
                                    {
                                    case -127:
                                        if(dialog == null)
                                        {
                                            levelDone = true;
                                            break phaseSwitch;
                                        }
                                        break;

                                    case -126:
                                        if(scriptQueue == null)
                                        {
                                            openDialog((byte)-127, MathUtil.getText(39));
                                            phase = 0;
                                        }
                                        break;

                                    // Each area is read once: its routePoints slot becomes -10000
                                    // when entered. The message depends on how many visits came
                                    // before, and the price depends on the area.
                                    default:
                                        for(int i = 0; i < serviceAreas.length; i++)
                                        {
                                            if(routePoints[i << 1] != -10000 && MathUtil.contains(serviceAreas[i], player.state.screenX, player.state.screenY))
                                            {
                                                routePoints[i << 1] = routePoints[(i << 1) + 1] = -10000;
                                                String message = "";
                                                int price = 0;
                                                switch(counter)
                                                {
                                                case 0:
                                                    message = MathUtil.getText(44);
                                                    break;

                                                case 1:
                                                    message = MathUtil.getText(45);
                                                    break;

                                                case 2:
                                                    message = MathUtil.getText(46);
                                                    break;

                                                default:
                                                    break;
                                                }
                                                switch(i)
                                                {
                                                case 0:
                                                    price = 1000;
                                                    break;

                                                case 1:
                                                    price = 700;
                                                    break;

                                                case 2:
                                                    price = 800;
                                                    break;

                                                default:
                                                    break;
                                                }
                                                // '$' in the text is replaced by the price. Example:
                                                // area 2 as the first visit shows text 44 with
                                                // "800$".
                                                openDialog((byte)-127, MathUtil.replace(message, '$', (new StringBuffer()).append(price).append("$").toString()));
                                                counter++;
                                                player.resetToState();
                                            }
                                        }
                                        // Visiting all three wins, once the last price has been
                                        // read. Only loss of health fails, since checkTimeout gets
                                        // -1.
                                        if(counter == 3 && dialog == null)
                                        {
                                            // The closing script is queued before setPhase, which
                                            // opens no dialog of its own because it gets -1.
                                            queueScript(65, 23);
                                            queueScript(66, 22);
                                            queueScript(67, 23);
                                            queueScript(103, 23);
                                            setPhase(true, -1);
                                            break;
                                        }
                                        // Failing starts timer, and setPhase shows text 102.
                                        if(checkTimeout(-1, -1))
                                        {
                                            timer = gameTimeMs;
                                            setPhase(false, 102);
                                        }
                                        break;
                                    }
                                    break;

                                // Level 3: pick up a passenger at a random "man" point, drive to a
                                // second random point, and collect 250 or more before the 300000
                                // ms limit runs out.
                                case 3:
                                    switch(phase)
                                    {
                                    case -127:
                                        if(dialog == null)
                                        {
                                            levelDone = true;
                                            break phaseSwitch;
                                        }
                                        break;

                                    case -126:
                                        if(scriptQueue == null)
                                        {
                                            openDialog((byte)-127, MathUtil.replace(MathUtil.getText(41), '$', "250$"));
                                            phase = 1;
                                            // Setting timer 35000 ms back makes the first pickup
                                            // point appear on the first frame of phase 1.
                                            timer = gameTimeMs - 35000;
                                            effectAnim = null;
                                        }
                                        break;

                                    case 1:
                                        // A one-shot hint is shown as soon as no other dialog is
                                        // open.
                                        if(dialog == null && !triggered[0])
                                        {
                                            triggered[0] = true;
                                            openDialog((byte)-127, MathUtil.getText(47));
                                        }
                                        if(counter >= 250)
                                        {
                                            setPhase(true, -1);
                                            queueScript(70, 22);
                                            queueScript(71, 23);
                                            queueScript(72, 22);
                                            queueScript(105, 22);
                                            break;
                                        }
                                        // Within 10 pixels of the pickup point, the trip starts. A
                                        // drop-off point at least toScaledPositionAlt(29715) = 208
                                        // pixels away is tried first, then one at least 52 pixels
                                        // away.
                                        if(targetX >= 0 && targetY >= 0 && MathUtil.distance(player.state.screenX, player.state.screenY, targetX, targetY) <= 10)
                                        {
                                            timer = gameTimeMs;
                                            phase = 3;
                                            effectAnim = null;
                                            if(!findTarget(player.state.screenX, player.state.screenY, routePoints, 0, 0, toScaledPositionAlt(spawnDistance), 10))
                                                findTarget(player.state.screenX, player.state.screenY, routePoints, 0, 0, toScaledPositionAlt(spawnDistance >> 2), 10);
                                            if(!triggered[4] && dialog == null)
                                            {
                                                triggered[4] = true;
                                                openDialog((byte)-127, MathUtil.getText(51));
                                                player.resetToState();
                                            }
                                            break;
                                        }
                                        // Every 35000 ms a new pickup point is picked. If
                                        // findTarget gives up, the target is cleared and the next
                                        // try comes 35000 ms later.
                                        if(gameTimeMs - timer >= 35000)
                                        {
                                            timer = gameTimeMs;
                                            if(findTarget(player.state.screenX, player.state.screenY, routePoints, 0, 0, toScaledPositionAlt(spawnDistance), 10))
                                            {
                                                // The passenger animation is one of "1" to "4",
                                                // picked by MathUtil.random(4) plus 1.
                                                effectAnim = Animation.create("man.anm3", (new StringBuffer()).append("").append(1 + MathUtil.random(4)).toString());
                                                if(!triggered[1] && dialog == null)
                                                {
                                                    triggered[1] = true;
                                                    openDialog((byte)-127, MathUtil.getText(48));
                                                    player.resetToState();
                                                }
                                                break;
                                            }
                                            effectAnim = null;
                                            targetY = targetX = -1;
                                        }
                                        break;

                                    // Delivery: reaching the drop-off within 10 pixels adds 35
                                    // plus MathUtil.random(15) to counter, starts the popup at the
                                    // player, and goes back to phase 1 for the next pickup at
                                    // once.
                                    case 3:
                                        if(targetX >= 0 && targetY >= 0 && MathUtil.distance(player.state.screenX, player.state.screenY, targetX, targetY) <= 10)
                                        {
                                            // popupStart holds the amount only long enough to
                                            // build popupText; the next line sets it to the start
                                            // time.
                                            counter += popupStart = 35 + MathUtil.random(15);
                                            popupText = (new StringBuffer()).append("$").append(popupStart).toString();
                                            popupStart = gameTimeMs;
                                            popupX = player.getX();
                                            popupY = player.getY();
                                            targetY = targetX = -1;
                                            timer = gameTimeMs - 35000;
                                            phase = 1;
                                            if(!triggered[3] && dialog == null)
                                            {
                                                triggered[3] = true;
                                                openDialog((byte)-127, MathUtil.getText(50));
                                                player.resetToState();
                                            }
                                            break;
                                        }
                                        // The trip runs out after 35000 ms without payment, and
                                        // the next pickup comes at once.
                                        if(gameTimeMs - timer >= 35000)
                                        {
                                            phase = 1;
                                            timer = gameTimeMs - 35000;
                                            targetY = targetX = -1;
                                            if(!triggered[2] && dialog == null)
                                            {
                                                triggered[2] = true;
                                                openDialog((byte)-127, MathUtil.getText(49));
                                                player.resetToState();
                                            }
                                        }
                                        break;

                                    default:
                                        break;
                                    }
                                    // The money popup is shown for 3000 ms.
                                    if(popupStart != -1 && gameTimeMs - popupStart > 3000)
                                        popupStart = -1;
                                    // Flag 6 gives the one-minute warning once. Ending the time
                                    // fails with text 104.
                                    if(phase != -122 && checkTimeout(300000, 6))
                                        setPhase(false, 104);
                                    break;

                                // Level 4: drive to the finish, back to the start, then to the
                                // finish again, within 300000 ms.
                                case 4:
                                    switch(phase)
                                    {
                                    case -127:
                                        if(dialog == null)
                                        {
                                            levelDone = true;
                                            break phaseSwitch;
                                        }
                                        break;

                                    // Shows no intro script here, since startLevel queues none for
                                    // this level; the three lines explain the task.
                                    case -126:
                                        finishArea = makeRect(hashtable, "finish");
                                        setTarget(hashtable, "finish");
                                        queueScript(74, 25);
                                        queueScript(75, 23);
                                        queueScript(76, 25);
                                        phase = 1;
                                        break;

                                    case 1:
                                        if(MathUtil.contains(finishArea, player.getX(), player.getY()))
                                        {
                                            queueScript(73, 23);
                                            phase = 2;
                                            // The return area has the same size as the finish area
                                            // but is centred on the start position.
                                            finishArea = new ClipRect(startX - finishArea.width / 2, startY - finishArea.height / 2, finishArea.width, finishArea.height);
                                            setTarget(hashtable, (new StringBuffer()).append("start").append(startHeading).toString());
                                            player.resetToState();
                                        }
                                        break;

                                    case 2:
                                        if(MathUtil.contains(finishArea, player.getX(), player.getY()))
                                        {
                                            queueScript(77, 25);
                                            queueScript(78, 23);
                                            queueScript(79, 25);
                                            queueScript(80, 23);
                                            queueScript(81, 25);
                                            finishArea = makeRect(hashtable, "finish");
                                            setTarget(hashtable, "finish");
                                            player.resetToState();
                                            phase = 3;
                                        }
                                        break;

                                    case 3:
                                        if(MathUtil.contains(finishArea, player.getX(), player.getY()))
                                        {
                                            queueScript(82, 22);
                                            queueScript(83, 23);
                                            queueScript(84, 22);
                                            queueScript(107, 0);
                                            setPhase(true, -1);
                                        }
                                        break;

                                    default:
                                        break;
                                    }
                                    // Flag 0 gives the one-minute warning once. Ending the time
                                    // fails with text 106.
                                    if(phase != -122 && checkTimeout(300000, 0))
                                        setPhase(false, 106);
                                    break;

                                // Level 5: reach point0, point1 and point2 in order within 180000
                                // ms.
                                case 5:
                                    switch(phase)
                                    {
                                    case -126:
                                        phase = 1;
                                        queueScript(85, 25);
                                        queueScript(86, 23);
                                        queueScript(87, 25);
                                        setTarget(hashtable, "point0");
                                        finishArea = makeRect(hashtable, "point0");
                                        break;

                                    case 1:
                                        // Time runs out first: fails with text 108. checkTimeout
                                        // also gives the one-minute warning through flag 0.
                                        if(checkTimeout(180000, 0))
                                        {
                                            setPhase(false, 108);
                                            break;
                                        }
                                        if(MathUtil.contains(finishArea, player.getX(), player.getY()))
                                        {
                                            // counter counts the points reached. Example: the
                                            // third point makes it 3, which is not below 3, so the
                                            // level is won.
                                            if(++counter < 3)
                                            {
                                                switch(counter)
                                                {
                                                case 1:
                                                    queueScript(88, 25);
                                                    break;

                                                case 2:
                                                    queueScript(90, 22);
                                                    queueScript(89, 23);
                                                    break;

                                                default:
                                                    break;
                                                }
                                                finishArea = makeRect(hashtable, (new StringBuffer()).append("point").append(counter).toString());
                                                setTarget(hashtable, (new StringBuffer()).append("point").append(counter).toString());
                                            } else
                                            {
                                                queueScript(109, 0);
                                                setPhase(true, -1);
                                            }
                                            player.resetToState();
                                        }
                                        break;

                                    default:
                                        break;
                                    }
                                    break;

                                // Level 6: escape the chasing car to the finish area while it sets
                                // the player on fire when close.
                                case 6:
                                    // The intro goes straight to phase 2 rather than 1.
                                    if(phase == -126)
                                    {
                                        queueScript(92, 24);
                                        queueScript(93, 23);
                                        queueScript(94, 24);
                                        queueScript(40, 0);
                                        phase = 2;
                                    }
                                    // Reaching the finish area wins and queues four closing lines;
                                    // until then the chasing car is steered below.
                                    if(phase != -127)
                                        if(MathUtil.contains(finishArea, player.state.screenX, player.state.screenY))
                                        {
                                            setPhase(true, -1);
                                            queueScript(98, 23);
                                            queueScript(99, 22);
                                            queueScript(111, 0);
                                            queueScript(112, 0);
                                        } else
                                        {
                                            // drive the chasing enemy car
                                            VehicleSprite enemy = vehicles[1];
                                            VehicleSprite chased = player;
                                            // enemyCoasting flips every second of game time. lastFlipTime holds
                                            // the enemy's state time at the last flip.
                                            if(gameTime - lastFlipTime > 1000L)
                                            {
                                                // The timestamp stored is the enemy's state time,
                                                // while the test compares it with gameTime.
                                                lastFlipTime = enemy.state.time;
                                                enemyCoasting = !enemyCoasting;
                                            }
                                            // ahead compares posY with the player. It is 2 when
                                            // the enemy's Y is smaller by more than half its
                                            // length plus the player's length, 1 when smaller or
                                            // equal, -1 when larger by a clear gap of more than
                                            // one and a half player lengths, and 0 when larger but
                                            // closer.
                                            int ahead = -100;
                                            if(enemy.state.posY + (enemy.size >> 1) < chased.state.posY - chased.size)
                                                ahead = 2;
                                            else
                                            if(enemy.state.posY <= chased.state.posY)
                                                ahead = 1;
                                            else
                                            if(enemy.state.posY - (enemy.size >> 1) > chased.state.posY + (chased.size >> 1) + chased.size)
                                                ahead = -1;
                                            else
                                            if(enemy.state.posY > chased.state.posY)
                                                ahead = 0;
                                            // side: 0 when the cars are touching, -1 when the
                                            // enemy is fully left of the player in posX (radii
                                            // included), 1 when fully right, 2 when they overlap.
                                            int side;
                                            if(enemy.pendingCollisions.contains(chased))
                                                side = 0;
                                            else
                                            if(enemy.state.posX + enemy.radius < chased.state.posX - chased.radius)
                                                side = -1;
                                            else
                                            if(enemy.state.posX - enemy.radius > chased.state.posX + chased.radius)
                                                side = 1;
                                            else
                                                side = 2;
                                            // A side counts as free when the surface 14 pixels to
                                            // that side of the enemy is 0.
                                            boolean rightFree = MathUtil.surfaceAt(enemy.state.screenX + 14, enemy.state.screenY, mapData) == 0;
                                            boolean leftFree = MathUtil.surfaceAt(enemy.state.screenX - 14, enemy.state.screenY, mapData) == 0;
                                            // Far behind (-1), the enemy speeds up and turns
                                            // toward the player. A heading of 90 is the straight
                                            // line it snaps back to when neither turn applies.
                                            switch(ahead)
                                            {
                                            case -1:
                                                enemy.accelerate();
                                                switch(side)
                                                {
                                                case -1:
                                                    if(enemy.state.heading > 70)
                                                        enemy.steerRight();
                                                    else
                                                        enemy.centerSteer();
                                                    break;

                                                case 1:
                                                    if(enemy.state.heading < 120)
                                                        enemy.steerLeft();
                                                    else
                                                        enemy.centerSteer();
                                                    break;

                                                // Beside or touching: the enemy holds close to
                                                // heading 90, turning back only when the side it
                                                // would move into is free.
                                                default:
                                                    if(enemy.state.heading > 93 && rightFree)
                                                        enemy.steerRight();
                                                    else
                                                    if(enemy.state.heading < 87 && leftFree)
                                                        enemy.steerLeft();
                                                    else
                                                    {
                                                        enemy.centerSteer();
                                                        enemy.state.heading = 90;
                                                    }
                                                    break;
                                                }
                                                break;

                                            // Close behind (0) and overlapping sideways: the enemy
                                            // turns away and matches the player's speed, braking
                                            // when its turnRate reaches the player's speed.
                                            case 0:
                                                if(side != -1 && side != 1)
                                                {
                                                    if(enemy.state.posX > chased.state.posX && rightFree)
                                                    {
                                                        if(enemy.state.heading > 70)
                                                            enemy.steerRight();
                                                        else
                                                            enemy.centerSteer();
                                                    } else
                                                    if(enemy.state.heading < 120)
                                                        enemy.steerLeft();
                                                    else
                                                        enemy.centerSteer();
                                                    if(enemy.state.turnRate >= chased.state.speed)
                                                        enemy.brake();
                                                    else
                                                        enemy.accelerate();
                                                    break;
                                                }
                                                // Close behind but clear sideways: full speed,
                                                // straightened toward heading 90.
                                                enemy.accelerate();
                                                enemy.centerSteer();
                                                if(enemy.state.heading > 93 && rightFree)
                                                    enemy.steerRight();
                                                else
                                                if(enemy.state.heading < 87 && leftFree)
                                                    enemy.steerLeft();
                                                else
                                                    enemy.state.heading = 90;
                                                break;

                                            // Level with or ahead (1): during coasting periods it
                                            // keeps heading. Otherwise it turns into the player
                                            // until they touch, then brakes.
                                            case 1:
                                                if(enemyCoasting)
                                                {
                                                    if(enemy.state.heading > 93 && rightFree)
                                                        enemy.steerRight();
                                                    else
                                                    if(enemy.state.heading < 87 && leftFree)
                                                        enemy.steerLeft();
                                                    enemy.coast();
                                                    break;
                                                }
                                                // The enemy stops turning into the player while they
                                                // are touching, in this step or the last.
                                                if(!enemy.pendingCollisions.contains(player) && !enemy.lastCollisions.contains(player))
                                                {
                                                    if(enemy.state.posX < chased.state.posX)
                                                        enemy.steerRight();
                                                    else
                                                        enemy.steerLeft();
                                                    enemy.accelerate();
                                                    break;
                                                }
                                                enemy.brake();
                                                enemy.centerSteer();
                                                break;

                                            // Far ahead (2): it straightens and brakes while
                                            // turnRate is above 0.
                                            case 2:
                                                if(enemy.state.heading > 93 && rightFree)
                                                    enemy.steerRight();
                                                else
                                                if(enemy.state.heading < 87 && leftFree)
                                                    enemy.steerLeft();
                                                else
                                                    enemy.state.heading = 90;
                                                if(enemy.state.turnRate > 0)
                                                    enemy.brake();
                                                else
                                                    enemy.accelerate();
                                                break;

                                            default:
                                                break;
                                            }
                                            int speedShare;
                                            // The faster the enemy compared with half its
                                            // speedLimit, the more of its steering offset is
                                            // removed. The share is capped at 85, so at least 15
                                            // percent is kept.
                                            if((speedShare = MathUtil.toPercent(enemy.state.speed, enemy.speedLimit >> 1)) > 85)
                                                speedShare = 85;
                                            enemy.state.steerOffset = enemy.prevState.steerOffset = MathUtil.percentOf(enemy.state.steerOffset, 100 - speedShare);
                                            // Last of all, it steers away from a side that is not
                                            // free, whatever the branch above chose.
                                            if(!leftFree)
                                                enemy.steerRight();
                                            else
                                            if(!rightFree)
                                                enemy.steerLeft();
                                        }
                                    // Fire: in phase 1 the player burns; in phase 2 it has
                                    // escaped.
                                    switch(phase)
                                    {
                                    case 1:
                                        // The fire animation is restarted once it has played to
                                        // its end, pointed along the vector from the player to the
                                        // enemy.
                                        if(effectAnim != null && gameTimeMs - effectAnim.getStartTime() > effectAnim.getDuration())
                                        {
                                            int angle = MathUtil.angleOf(vehicles[1].state.screenX - player.state.screenX, vehicles[1].state.screenY - player.state.screenY);
                                            int direction = VehicleSprite.angleToFrame(angle, 8, 16);
                                            Animation.restart(effectAnim = Animation.create("fire.anm3", angleLabels[direction]));
                                        }
                                        // counter grows by 7 per millisecond, so damage rises by
                                        // (7000 + 500) / 1000 = 7 points per second. Driving
                                        // faster than 6000 escapes to phase 2.
                                        counter += (gameTimeMs - timer) * 7;
                                        timer = gameTimeMs;
                                        player.setDamage((counter + 500) / 1000);
                                        if(player.state.speed > 6000)
                                            phase = 2;
                                        break;

                                    case 2:
                                        // Slower than 6000 for more than 1200 ms: the fire
                                        // restarts, with counter rebuilt from the current health
                                        // so the damage keeps going from there.
                                        if(timer > 0 && gameTimeMs - timer > 1200)
                                        {
                                            phase = 1;
                                            counter = (100 - player.getHealth()) * 1000;
                                            int angle = MathUtil.angleOf(vehicles[1].state.screenX - player.state.screenX, vehicles[1].state.screenY - player.state.screenY);
                                            int direction = VehicleSprite.angleToFrame(angle, 8, 16);
                                            effectAnim = Animation.create("fire.anm3", angleLabels[direction]);
                                            timer = gameTimeMs;
                                            break;
                                        }
                                        // timer stays -1 while the player is fast, and records
                                        // when it last slowed down.
                                        if(player.state.speed < 6000 && timer < 0)
                                            timer = gameTimeMs;
                                        if(player.state.speed > 6000 && timer > 0)
                                            timer = -1;
                                        break;

                                    default:
                                        break;
                                    }
                                    // Losing all health fails: the defeat lines are queued after
                                    // setPhase, since it is given -1 and opens no dialog of its
                                    // own.
                                    if(phase != -122 && checkTimeout(-1, -1))
                                    {
                                        setPhase(false, -1);
                                        timer = gameTimeMs;
                                        queueScript(95, 25);
                                        queueScript(96, 23);
                                        queueScript(97, 25);
                                        queueScript(110, 0);
                                    }
                                    break;

                                default:
                                    break;
                                }
                                // Any phase other than a win keeps the level running.
                                levelDone = false;
                            }
                            break;

                        // Failed: once the failure dialog closes, the level restarts from its
                        // start pose.
                        case -122:
                            if(dialog == null)
                                startLevel();
                            levelDone = false;
                            break;
                        }
                        // Winning advances to the next level through its intro, or back to level 1
                        // and the main menu after level 6. The new level is saved and menu 0 is
                        // rebuilt, since its items depend on level.
                        if(levelDone)
                        {
                            if(++level > 6)
                            {
                                level = 1;
                                setState(0, (byte)2);
                            } else
                            {
                                setState(0, (byte)3);
                                setState(1, (byte)8);
                            }
                            saveSettings();
                            openPanel((byte)0, hudSheet);
                            break;
                        }
                        // The camera is updated after the script, so a setCameraTarget from this
                        // frame takes effect at once.
                        updateCamera(now, player);
                        // spawn traffic near the player and remove cars that are too far away
                        if(gameTimeMs - lastSpawnTime >= 1500)
                        {
                            // The spawn check runs every 1500 ms of game time; startLevel sets
                            // lastSpawnTime so it also runs on the first frame.
                            lastSpawnTime = gameTimeMs;
                            for(int r = 0; r < routeWaypoints.length; r++)
                            {
                                int[] route = routeWaypoints[r];
                                VehicleSprite[] routeVehicles = routeCars[r];
                                for(int n = 0; n < route.length >> 1; n++)
                                {
                                    // A traffic car farther than despawnDistance from the player
                                    // is taken out of cars, and the cars after it move down one
                                    // slot.
                                    if(routeVehicles[n] != null && MathUtil.distance((int)player.state.posX, (int)player.state.posY, (int)routeVehicles[n].state.posX, (int)routeVehicles[n].state.posY) > despawnDistance)
                                    {
                                        // The search starts at 1, so the player at index 0 is
                                        // never removed.
                                        for(int c = 1; c < carCount; c++)
                                        {
                                            if(cars[c] == routeVehicles[n])
                                            {
                                                cars[c] = null;
                                                System.arraycopy(cars, c + 1, cars, c, carCount - c - 1);
                                                carCount--;
                                                break;
                                            }
                                        }
                                        routeVehicles[n] = null;
                                    } else
                                    if(!isOnScreen(toScaledPositionAlt(route[n + n]), toScaledPositionAlt(route[n + n + 1])) && carCount != 9
                                            && routeVehicles[n] == null
                                            && MathUtil.distance(player.state.posX, player.state.posY, route[n + n], route[n + n + 1]) <= spawnDistance)
                                    {
                                        // A node spawns a car only when it is off screen, within
                                        // spawnDistance, its slot is empty, fewer than 9 cars
                                        // exist, and no car is within 9000 units of it.
                                        boolean blocked = false;
                                        for(int c = 0; c < carCount; c++)
                                        {
                                            if(MathUtil.distance(cars[c].state.posX, cars[c].state.posY, route[n + n], route[n + n + 1]) < 9000)
                                            {
                                                blocked = true;
                                                break;
                                            }
                                        }
                                        if(!blocked)
                                        {
                                            int roll;
                                            int type;
                                            // Example rolls: 69 gives type 1, 70 and 84 give type
                                            // 2, 85 and above give type 3, so about 70, 15 and 15
                                            // percent.
                                            if((roll = MathUtil.random(100)) < 70)
                                                type = 1;
                                            else
                                            if(roll >= 70 && roll < 85)
                                                type = 2;
                                            else
                                                type = 3;
                                            VehicleSprite vehicle = new VehicleSprite(type);
                                            routeVehicles[n] = vehicle;
                                            routeVehicles[n].retire(true);
                                            routeVehicles[n].disableAutoAlign(false);
                                            // The car drives from node n to the next node, and
                                            // from the last node back to node 0.
                                            routeVehicles[n].setPath(route, n, n + 1 == route.length >> 1 ? 0 : n + 1);
                                            cars[carCount++] = vehicle;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    }

                    // Boot: the first frame loads settings, the HUD and text skins, and builds the
                    // four menus. After 1500 ms it goes to loading sub-state 6.
                    case 5:
                        if(states[1] == 0)
                        {
                            loadSettings();
                            MathUtil.loadObjectFile("gfx2.obj");
                            MathUtil.acquireSkin(hudSheet = MathUtil.loadSkin("gfx2.obj", "interface.png"));
                            MathUtil.acquireSkin(MathUtil.textSkin = MathUtil.loadSkin("gfx2.obj", "txt.png"));
                            MathUtil.initGraphics();
                            MathUtil.attach(midlet);
                            ThemeSkin skin = hudSheet;
                            openPanel((byte)0, skin);
                            openPanel((byte)1, skin);
                            openPanel((byte)2, skin);
                            openPanel((byte)3, skin);
                            states[1] = 100;
                            break;
                        }
                        if(now - stateTimes[0] > 1500L)
                        {
                            setState(0, (byte)3);
                            setState(1, (byte)6);
                        }
                        break;

                    // Sound prompt: once its dialog closes, tag 1 turns sound on, 2 turns it off,
                    // and 0 keeps the saved setting. The main menu follows.
                    case 6:
                        if(dialog == null)
                        {
                            boolean enabled = soundOn;
                            switch(result)
                            {
                            case 1:
                                enabled = true;
                                break;

                            case 2:
                                enabled = false;
                                break;

                            default:
                                break;
                            }
                            setSound(enabled);
                            setState(0, (byte)2);
                            break;
                        }
                        CarouselList.instances[3].update(now);
                        break;

                    // Intro movie: it ends when the bars have closed or the skip dialog returns 1,
                    // and moves on to loading the level.
                    case 8:
                        CarouselList.instances[3].update(now);
                        if(states[1] == 88 && dialog == null && result == 1)
                            introFinished = true;
                        if(introFinished)
                        {
                            setState(0, (byte)3);
                            setState(1, (byte)4);
                        }
                        break;

                    default:
                        break;
                    }
                    // Hands the frame to paint(); the wait below blocks until paint() has drawn
                    // it.
                    frameReady = false;
                    repaint();
                }
                try
                {
                    while(!frameReady)
                        wait();
                }
                catch(Exception e)
                {
                    // Any exception while waiting, such as an interrupt, ends the loop, and the
                    // game saves and exits.
                    running = false;
                }
            }

        saveSettings();
        midlet.notifyDestroyed();
    }

    /**
     * Sets level index to value. Deeper levels are cleared from 3 down, and leaving a screen at
     * level 0 frees what it loaded. It then runs the entry action of the new value and records
     * stateTimes[index] = now.
     */
    private static void setState(int index, byte value)
    {
        // The pause menu is not opened over another dialog; sub-state 66 is left as it was.
        if(index == 1 && value == 66 && dialog != null)
            return;
        byte oldState = states[0];
        // The loop also visits level index itself, so the screen being left at level 0 gets its
        // cleanup before states[index] is set.
        for(int i = 3; i >= index; i--)
        {
            byte newValue = i == index ? value : (byte)0;
            switch(i)
            {
            case 0:
                switch(states[i])
                {
                case 2:
                    // Leaving the main menu sets any open menu dialog to state 1 and drops the
                    // cover image.
                    if(newValue != 2)
                    {
                        if(dialog != null)
                            dialog.setState((byte)1);
                        coverImage = null;
                    }
                    break;

                // Leaving play frees the level: cars, routes, trails, map data and level
                // animations. Play must go through startLevel and loadLevel again before it
                // resumes.
                case 4:
                    Camera.release();
                    VehicleSprite.releaseAssets();
                    finishArea = null;
                    routeWaypoints = null;
                    rightTrails = null;
                    leftTrails = null;
                    cars = null;
                    routeCars = null;
                    player = null;
                    mapData = null;
                    waypoints = null;
                    routePoints = null;
                    effectAnim = null;
                    arrowAnim = null;
                    serviceAreas = null;
                    triggered = null;
                    popupText = null;
                    MathUtil.releaseSkin(pointSheet);
                    pointSheet = null;
                    Animation.unload("point.anm3");
                    Animation.unload("arrow.anm3");
                    Animation.unload("fire.anm3");
                    Animation.unload("man.anm3");
                    break;

                case 5:
                    coverImage = null;
                    break;

                // Leaving the movie state frees the level's movie sequence and the loaded
                // animations.
                case 8:
                    effectAnim = null;
                    Animation.unloadSequence(levelTable[level][3]);
                    Animation.releaseAll();
                    break;

                default:
                    break;
                }
                break;

            default:
                break;
            }
            states[i] = 0;
        }

        // Entry actions. Changing the screen stops any sound first.
        switch(index)
        {
        case 0:
            sound.stop();
            switch(value)
            {
            case 2:
                // Coming from the sound prompt or the main menu, the cover is already loaded and
                // is kept.
                if(oldState != 6 && oldState != 2)
                {
                    coverImage = null;
                    coverImage = MathUtil.loadImage("cover.png");
                }
                playSound(1);
                openDialog((byte)0, null);
                break;

            case 3:
                states[2] = 0;
                break;

            // Entering play drops any leftover dialog and starts the level from its start pose.
            case 4:
                dialog = null;
                startLevel();
                break;

            case 5:
                coverImage = null;
                coverImage = MathUtil.loadImage("logo_shamrock.png");
                break;

            case 6:
                openDialog((byte)3, MathUtil.getText(26));
                CarouselList.instances[3].setSelected(soundOn ? 0 : 1);
                break;

            // Stops the loop; run() then saves the settings and destroys the MIDlet.
            case 7:
                running = false;
                break;

            case 8:
                introFinished = false;
                break;

            default:
                break;
            }
            break;

        // Sub-state entries open the dialogs whose results run() reads once they close. The yes/no
        // prompts preselect the second item, 11.
        case 1:
            switch(value)
            {
            case 11:
                CarouselList.instances[3].setSelected(1);
                openDialog((byte)3, MathUtil.getText(32));
                break;

            case 22:
                CarouselList.instances[3].setSelected(1);
                openDialog((byte)3, MathUtil.getText(30));
                break;

            case 33:
                CarouselList.instances[2].setSelected(0);
                openDialog((byte)2, null);
                break;

            // About text: texts 0 and 1 on separate lines, then the version.
            case 44:
            {
                String s = (new StringBuffer()).append(MathUtil.getText(0)).append('\n').toString();
                String s2 = (new StringBuffer()).append(s).append(MathUtil.getText(1)).append('\n').toString();
                openDialog((byte)-127, (new StringBuffer()).append(s2).append(appVersion).toString());
                break;
            }

            case 55:
                openDialog((byte)-127, MathUtil.getText(5));
                break;

            case 66:
                openDialog((byte)1, null);
                break;

            case 77:
                CarouselList.instances[3].setSelected(1);
                openDialog((byte)3, MathUtil.getText(31));
                break;

            case 88:
                CarouselList.instances[3].setSelected(1);
                openDialog((byte)3, MathUtil.getText(21));
                break;

            default:
                break;
            }
            break;

        default:
            break;
        }
        states[index] = value;
        stateTimes[index] = now;
    }

    /**
     * Stores the key for the game thread to read on its next frame.
     */
    protected final void keyPressed(int keyCode)
    {
        pendingKey = keyCode;
    }

    protected final void keyReleased(int keyCode)
    {
        releasedKey = keyCode;
    }

    /**
     * Draws only a frame that run() has prepared, that is while frameReady is false, then sets it
     * and wakes run(). Repaints at other times draw nothing.
     */
    public final synchronized void paint(Graphics g)
    {
        if(!frameReady)
        {
            // Clears the full 208 by 208 screen to white; each screen draws on top.
            g.setClip(0, 0, 208, 208);
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, 208, 208);
            switch(states[0])
            {
            case 2:
            case 6:
                // The sound prompt and the main menu share the centred cover image.
                g.drawImage(coverImage, 208 - coverImage.getWidth() >> 1, 208 - coverImage.getHeight() >> 1, 0);
                break;

            case 3:
            {
                g.setColor(0);
                g.fillRect(0, 0, 208, 208);
                String s;
                // Loading screen: text 33 followed by the progress value, centred on black.
                MathUtil.drawText(g, 208 - MathUtil.textWidth(s = (new StringBuffer()).append(MathUtil.getText(33)).append(states[2]).toString(), 0) >> 1, 208 - MathUtil.fontHeights[0] >> 1, s, 0);
                break;
            }

            case 4:
            {
                // The map starts below the top HUD bar, so every map y is offset by its height.
                int top = hudSheet.regions[1].height;
                Camera.draw(g, 0, top, gameTime);
                g.setColor(0);
                // Each slot pairs a left and a right trail. Element 0 is the point count and point
                // n is stored at 2n + 1 and 2n + 2; each pass draws the segment from point n - 1
                // to point n. Example: n = 1 joins [1],[2] to [3],[4].
                for(int i = 0; i <= trailIndex; i++)
                {
                    int[] trailA;
                    if((trailA = leftTrails[i]) != null)
                    {
                        int[] trailB = rightTrails[i];
                        int count = trailA[0];
                        for(int n = 1; n < count; n++)
                        {
                            int idx = n + 1 + n;
                            int ax1 = trailA[idx] - Camera.viewX;
                            int ay1 = trailA[idx + 1] - Camera.viewY;
                            int bx1 = trailB[idx] - Camera.viewX;
                            int by1 = trailB[idx + 1] - Camera.viewY;
                            idx -= 2;
                            int ax0 = trailA[idx] - Camera.viewX;
                            int ay0 = trailA[idx + 1] - Camera.viewY;
                            int bx0 = trailB[idx] - Camera.viewX;
                            int by0 = trailB[idx + 1] - Camera.viewY;
                            g.drawLine(ax0, ay0 + top, ax1, ay1 + top);
                            g.drawLine(bx0, by0 + top, bx1, by1 + top);
                        }
                    }
                }

                // The current target is drawn as an animated marker.
                if(targetX >= 0 && targetY >= 0 && isOnScreen(targetX, targetY))
                    Animation.drawByName(g, "point.anm3", "1", targetX - Camera.viewX, top + targetY - Camera.viewY, now, -1L, true, false);
                // In level 1 the drill's other points are drawn as still icons; the one that is
                // the target already has the animated marker. In level 2 all service points are
                // animated.
                if(level == 1 && routePoints != null)
                {
                    for(int i = 0; i < routePoints.length >> 1; i++)
                        if((targetX != routePoints[i << 1] || targetY != routePoints[(i << 1) + 1]) && isOnScreen(routePoints[i << 1], routePoints[(i << 1) + 1]))
                            MathUtil.drawRegion(g, pointSheet, 4, routePoints[i << 1] - Camera.viewX - (pointSheet.regions[4].width >> 1), top + routePoints[(i << 1) + 1] - Camera.viewY - (pointSheet.regions[4].height >> 1));

                } else
                if(level == 2 && routePoints != null)
                {
                    for(int i = 0; i < routePoints.length >> 1; i++)
                        if(isOnScreen(routePoints[i << 1], routePoints[(i << 1) + 1]))
                            Animation.drawByName(g, "point.anm3", "1", routePoints[i << 1] - Camera.viewX, top + routePoints[(i << 1) + 1] - Camera.viewY, now, -1L, true, false);

                }
                // Traffic is drawn first, from index 1, so the player car is drawn over it.
                for(int i = 1; i < carCount; i++)
                {
                    VehicleSprite vehicle;
                    if(isOnScreen((vehicle = cars[i]).state.screenX, vehicle.state.screenY))
                        cars[i].draw(g, -Camera.viewX, -Camera.viewY + top);
                }

                // The player blinks while paused: shown in the first 250 ms of every 500.
                if(!paused || now % 500L < 250L)
                    player.draw(g, -Camera.viewX, -Camera.viewY + top);
                if(arrowAnim != null)
                    Animation.draw(g, arrowAnim, player.state.screenX - Camera.viewX, top + player.state.screenY - Camera.viewY, gameTimeMs, gameTimeMs, true, false);
                if(level == 3 && phase == 1 && effectAnim != null)
                    Animation.draw(g, effectAnim, targetX - Camera.viewX, top + targetY - Camera.viewY, now, -1L, true, false);
                if(level == 6 && phase == 1 && effectAnim != null)
                    Animation.draw(g, effectAnim, cars[1].state.screenX - Camera.viewX, top + cars[1].state.screenY - Camera.viewY, gameTimeMs, -1L, true, false);
                // The money popup blinks every 200 ms and rises ((t * 120) + 500) / 1000 pixels
                // after t ms. Example: t = 1000 gives 120.
                if(popupStart > 0 && isOnScreen(popupX, popupY) && gameTimeMs % 400 > 200)
                {
                    int rise = (gameTimeMs - popupStart) * 120;
                    rise += 500;
                    rise /= 1000;
                    MathUtil.drawText(g, popupX - Camera.viewX, top + popupY - rise - Camera.viewY, popupText, 2);
                }
                VehicleSprite target = player;
                int currentPhase = phase;
                int currentLevel = level;
                // drawProgress is passed hudOffsetX as its first number, so tile 26 fills the
                // screen left and right of the top bar.
                MathUtil.drawRegion(g, hudSheet, 1, hudOffsetX, 0);
                drawProgress(g, hudOffsetX, 0, 1, 26);
                // In the speed drill the time slot shows the required speed as "NN:00". It blinks
                // while kmh is more than 3 away from it, and shows "00:00" before the start and at
                // the stop stage.
                if(currentLevel == 1 && currentPhase == 6)
                {
                    switch(counter)
                    {
                    case 0:
                    case 1000:
                        MathUtil.drawText(g, timeX, timeY, "00:00", fontType);
                        break;

                    default:
                    {
                        int kmh = MathUtil.percentOf(cars[0].state.velY, 700) / 1000;
                        if(counter != 0 && (kmh < counter - 3 || kmh > counter + 3) && gameTimeMs % 400 >= 200)
                            break;
                        String s = (new StringBuffer()).append(counter).append(":00").toString();
                        MathUtil.drawText(g, timeX, timeY, s, fontType);
                        break;
                    }
                    }
                } else
                if(currentLevel != 3 && currentLevel != 4 && currentLevel != 5)
                {
                    // Elapsed time since the level clock was last reset.
                    String s = formatTime(gameTimeMs - stateTimes[0]);
                    MathUtil.drawText(g, timeX, timeY, s, fontType);
                } else
                {
                    // Levels 3 to 5 count down from their limit, and the time blinks once 60000 ms
                    // or less remain. Level 3 also shows the money.
                    int limit = 0;
                    switch(currentLevel)
                    {
                    case 3:
                        limit = 300000;
                        break;

                    case 4:
                        limit = 300000;
                        break;

                    case 5:
                        limit = 180000;
                        break;

                    default:
                        break;
                    }
                    int remaining;
                    String s = formatTime(remaining = (int)(limit - (gameTimeMs - stateTimes[0])));
                    if(remaining > 60000 || now % 500L < 250L)
                        MathUtil.drawText(g, timeX, timeY, s, fontType);
                    if(currentLevel == 3)
                        MathUtil.drawText(g, moneyX, moneyY, (new StringBuffer()).append("$").append(counter).toString(), 2);
                }
                MathUtil.drawRegion(g, hudSheet, 2, cornerX, cornerY);
                drawProgress(g, cornerX, cornerY, 2, 27);
                MathUtil.drawRegion(g, hudSheet, 16, needleBaseX, needleBaseY);
                if(target != null)
                {
                    // The speed value is refreshed at most every 100 ms, from the absolute
                    // turnRate through percentOf with 700, then divided by 1000.
                    if(gameTimeMs - lastHudTime > 100)
                    {
                        lastHudTime = gameTimeMs;
                        speedKmh = MathUtil.percentOf(Math.abs(target.state.turnRate), 700) / 1000;
                    }
                    int kmh = speedKmh;
                    String s = (new StringBuffer()).append("").append(kmh).toString();
                    // Needle angle: 0 kmh gives 180 degrees, and 200 kmh gives 180 minus
                    // percentOf(180, 100), the full sweep.
                    int angle = 180 - MathUtil.percentOf(180, MathUtil.toPercent(kmh, 200));
                    int radius = MathUtil.percentOf(hudSheet.regions[16].height, 70);
                    // cos and sin are multiplied by the radius and shifted right by 12, treating
                    // them as fixed-point values. The y is negated so larger angles point up on
                    // screen.
                    int dx = radius * MathUtil.cos(angle) >> 12;
                    int dy = -radius * MathUtil.sin(angle) >> 12;
                    // The needle pivots at the bottom centre of the gauge back, region 16.
                    int baseX = needleBaseX + (hudSheet.regions[16].width >> 1);
                    int tipX = dx + baseX;
                    int baseY = needleBaseY + hudSheet.regions[16].height - 1;
                    int tipY = dy + baseY;
                    g.setColor(0, 255, 0);
                    // Three lines one pixel apart give the needle its thickness.
                    g.drawLine(baseX - 1, baseY, tipX, tipY);
                    g.drawLine(baseX, baseY, tipX, tipY);
                    g.drawLine(baseX + 1, baseY, tipX, tipY);
                    MathUtil.drawText(g, speedX, speedY, s, 2);
                }
                MathUtil.drawRegion(g, hudSheet, 19, gaugeX, gaugeY);
                MathUtil.drawRegion(g, MathUtil.textSkin, 89, badgeX, badgeY);
                // In level 3 the bar shows how much of the 35000 ms trip window is left, and the
                // corner icon shows whether a passenger is on board, with region 21 in phase 3.
                if(currentLevel == 3)
                {
                    if(currentPhase == 3 || currentPhase == 1)
                        drawTiledRow(g, 100 - MathUtil.toPercent(gameTimeMs - timer, 35000), 30);
                    if(currentPhase == 3)
                        MathUtil.drawRegion(g, hudSheet, 21, cornerX, cornerY);
                    else
                        MathUtil.drawRegion(g, hudSheet, 20, cornerX, cornerY);
                } else
                {
                    int health;
                    // Other levels show the health bar, but only for a controlled player with
                    // effects shown and health above 0.
                    if(target != null && target.isControlled() && target.effectsShown() && (health = target.getHealth()) != 0)
                        drawTiledRow(g, health, 30);
                }
                g.setColor(240, 30, 30);
                break;
            }

            case 5:
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, 208, 208);
                g.drawImage(coverImage, 208 - coverImage.getWidth() >> 1, 208 - coverImage.getHeight() >> 1, 0);
                break;

            case 8:
            {
                // The movie is drawn centred; the value returned is true once it has played to its
                // end, which starts closing the bars.
                boolean finished = Animation.draw(g, effectAnim, 104, 104, gameTimeMs, -1L, false, true);
                // The letterbox bars grow to barMax in 1200 ms: barSpeed is in thousandths of a
                // pixel per millisecond. Example: barMax 20 gives barSpeed 16, and at 600 ms (9600
                // + 500) / 1000 = 10.
                int barMax = MathUtil.percentOf(208, 10);
                int barSpeed = barMax * 1000 / 1200;
                int barHeight;
                if(!finished)
                {
                    int value = barSpeed * (gameTimeMs - effectAnim.getStartTime());
                    value += 500;
                    if((barHeight = value / 1000) > barMax)
                        barHeight = barMax;
                } else
                {
                    // After the movie the bars shrink at the same rate. The first frame where they
                    // reach 0 sets introFinished.
                    int value = barMax * 1000 - barSpeed * (gameTimeMs - effectAnim.getStartTime() - effectAnim.getDuration());
                    value += 500;
                    if((barHeight = value / 1000) < 0)
                    {
                        barHeight = 0;
                        introFinished = true;
                    }
                }
                g.setColor(0);
                g.fillRect(0, 0, 208, barHeight);
                g.fillRect(0, 208 - barHeight, 208, barHeight);
                break;
            }

            default:
                break;
            }
            // The dialog is drawn last, over everything, anchored to the bottom of the screen.
            if(dialog != null && !dialog.isClosed())
                dialog.paint(g, 0, 208, now);
            // The corner icon, region 14, is shown while no dialog is open, except on the boot and
            // loading screens.
            if(hudSheet != null && hudSheet.image != null)
                switch(states[0])
                {
                case 1:
                case 3:
                case 5:
                    break;

                default:
                    if(dialog == null)
                        MathUtil.drawRegion(g, hudSheet, 14, 2, 208 - hudSheet.regions[14].height);
                    break;
                }
            g.setColor(0);
            frameReady = true;
        }
        // Waiters are woken even when nothing was drawn, so run() can check frameReady again.
        notifyAll();
    }

    /**
     * Fills the screen row at y with tileB on both sides of a tileA region that starts at x =
     * amount, clipping each side. Example: amount 16 and width 176 fill 0 to 16 and 192 to 208.
     */
    private static void drawProgress(Graphics g, int amount, int y, int tileA, int tileB)
    {
        if(amount > 0)
        {
            ClipRect clip = MathUtil.getClip();
            MathUtil.setClip(0, y, amount, hudSheet.regions[tileA].height);
            for(int i = 0; i < amount; i += hudSheet.regions[tileB].width)
                MathUtil.drawRegion(g, hudSheet, tileB, i, y);

            MathUtil.restoreClip(clip);
        }
        int k;
        // The right side starts at the region's right edge and runs to the screen edge at 208.
        if((k = amount + hudSheet.regions[tileA].width) < 208)
        {
            ClipRect clip = MathUtil.getClip();
            MathUtil.setClip(k, y, 208 - k, hudSheet.regions[tileA].height);
            for(; k < 208; k += hudSheet.regions[tileB].width)
                MathUtil.drawRegion(g, hudSheet, tileB, k, y);

            MathUtil.restoreClip(clip);
        }
    }

    /**
     * Formats milliseconds as "MM:SS". Example: 125000 gives 2 minutes and 5000 ms, which is
     * "02:05". The text is rebuilt only when timeMs moves more than 1000 ms from the last
     * formatted value, so it can lag by up to a second.
     */
    private static String formatTime(long timeMs)
    {
        if(Math.abs(timeMs - lastFormattedTime) > 1000L)
        {
            lastFormattedTime = timeMs;
            int minutes = (int)(timeMs / 60000L);
            int millis;
            millis = (int)(timeMs % 60000L);
            int seconds = millis / 1000;
            timeText = minutes >= 10 ? (new StringBuffer()).append("").append(minutes).toString() : (new StringBuffer()).append("0").append(minutes).toString();
            timeText = (new StringBuffer()).append(timeText).append(":").toString();
            timeText = (new StringBuffer()).append(timeText).append(seconds >= 10 ? (new StringBuffer()).append("").append(seconds).toString() : (new StringBuffer()).append("0").append(seconds).toString()).toString();
        }
        return timeText;
    }

    /**
     * percent is the share of region 3 passed to percentOf. Below 30 the row blinks.
     */
    private static void drawTiledRow(Graphics g, int percent, int tileIndex)
    {
        // While hidden in the blink, nothing is drawn.
        if(percent < 30 && now % 500L > 250L)
            return;
        int k;
        // The bar is clipped to percent of region 3's width and filled with repeated tile 12 from
        // barX.
        k = MathUtil.percentOf(hudSheet.regions[3].width, percent);
        ClipRect clip = MathUtil.getClip();
        MathUtil.setClip(barX, barY, k, hudSheet.regions[3].height);
        k += barX;
        for(int i = barX; i < k; i += hudSheet.regions[12].width)
        {
            MathUtil.drawRegion(g, hudSheet, 12, i, barY);
        }
        MathUtil.restoreClip(clip);
    }

    /**
     * Screen pixel coordinates. A viewMargin border around the 208 by 208 view still counts as on
     * screen.
     */
    private static boolean isOnScreen(int x, int y)
    {
        if(x > Camera.viewX - viewMargin && x < Camera.viewX + 208 + viewMargin && y > Camera.viewY - viewMargin && y < Camera.viewY + 208 + viewMargin)
            return true;
        return false;
    }

    /**
     * Applies the sound setting. Turning sound off stops playback; turning it on while on the main
     * menu starts the menu sound. The labels of menus 1 and 2 are rebuilt so their on/off text
     * matches.
     */
    private static void setSound(boolean enabled)
    {
        if(soundOn && !enabled)
            sound.stop();
        if(enabled != soundOn && enabled && states[0] == 2)
        {
            soundOn = enabled;
            playSound(1);
        } else
            soundOn = enabled;
        CarouselList.instances[1].setLabels(getMenuLabels(1));
        CarouselList.instances[2].setLabels(getMenuLabels(2));
    }

    /**
     * Plays a sound only when sound is on and the same sound has not started in the last 1000 ms;
     * whatever is playing is stopped first.
     */
    private static void playSound(int index)
    {
        if(soundOn && now - lastSoundTimes[index] > 1000L)
        {
            sound.stop();
            sound.play(index);
            lastSoundTimes[index] = now;
        }
    }

    /**
     * Ends the level's script: -127 for a win, -122 for a failure. A text id of 0 or more opens
     * that message, and the win or loss sound plays.
     */
    private static void setPhase(boolean success, int msgIndex)
    {
        phase = success ? -127 : -122;
        if(msgIndex >= 0)
            openDialog((byte)-127, MathUtil.getText(msgIndex));
        playSound(success ? 2 : 0);
    }

    /**
     * Shows the next line of the queued script: text, icon and optional info text. Once every line
     * has been shown, the next call clears the queue and collapses the dialog.
     */
    private static void runScript()
    {
        if(scriptQueue == null)
            return;
        // Clearing scriptQueue here is what the level scripts wait for before they leave phase
        // -126.
        if(scriptIndex >= scriptQueue.length / 3 && dialog != null)
        {
            scriptQueue = null;
            dialog.startCollapse(now);
            return;
        }
        openDialog((byte)-127, MathUtil.getText(scriptQueue[scriptIndex * 3]));
        dialog.setIconIndex(scriptQueue[scriptIndex * 3 + 1]);
        // An info id of 0 means none; queueScript leaves it 0 for icons without a matching info
        // text.
        if(scriptQueue[scriptIndex * 3 + 2] > 0)
            dialog.setInfo(MathUtil.getText(scriptQueue[scriptIndex * 3 + 2]));
        if(scriptIndex != 0)
            dialog.setState((byte)3);
        scriptIndex++;
    }

    /**
     * Replaces any current dialog with a new one of the given kind and pauses the game. The pause
     * menu is not stacked, since pauseGame opens it only when no dialog exists.
     */
    private static void openDialog(byte kind, String s)
    {
        (dialog = createDialog(kind, s)).startExpand(now);
        pauseGame();
    }

    /**
     * Builds the rectangle of a waypoint from its centre and half sizes. Example: centre (100, 50)
     * with half sizes (10, 5) gives the box at (90, 45), 20 by 10.
     */
    private static ClipRect makeRect(Hashtable hashtable, String key)
    {
        int ai[] = (int[])hashtable.get(key);
        return new ClipRect(ai[1] - ai[3], ai[2] - ai[4], ai[3] << 1, ai[4] << 1);
    }

    /**
     * True when the level's time limit has passed or the player has had no health for more than
     * 2500 ms. A timeLimit of -1 checks health only. With a flag, the one-minute warning, text 52,
     * is shown once.
     */
    private static boolean checkTimeout(int timeLimit, int flagIndex)
    {
        if(timeLimit > 0 && gameTimeMs - stateTimes[0] > timeLimit || player.getHealth() == 0 && gameTimeMs - player.damageStartTime > 2500)
            return true;
        // Example: with a limit of 300000 the warning comes on the first check after 240000 ms
        // have passed.
        if(flagIndex >= 0 && timeLimit - gameTimeMs + stateTimes[0] < 60000L && !triggered[flagIndex])
        {
            triggered[flagIndex] = true;
            openDialog((byte)-127, MathUtil.getText(52));
        }
        return false;
    }

    /**
     * Picks a random point at least minDistance pixels away and makes it the target. Points at (0,
     * 0) are empty slots and are skipped. After 10 failed draws the target stays -1.
     */
    private static boolean findTarget(int x, int y, int[] points, int ignoredX, int ignoredY, int minDistance, int maxTries)
    {
        targetY = -1;
        targetX = -1;
        for(int i = 0; i < 10; i++)
        {
            int j = MathUtil.random(points.length >> 1) << 1;
            if((points[j] != 0 || points[j + 1] != 0) && MathUtil.distance(x, y, points[j], points[j + 1]) >= minDistance)
            {
                targetX = points[j];
                targetY = points[j + 1];
                return true;
            }
        }

        return false;
    }

    /**
     * Collects the waypoints whose key starts with prefix into x, y pairs, placed by the number
     * after the prefix. Numbers above maxIndex are dropped when maxIndex is 0 or more. With
     * validIds, a number is placed at its position in that list and numbers not in the list are
     * dropped. The result ends at the highest slot used, and gaps stay 0.
     */
    private static int[] loadRoute(Hashtable hashtable, String prefix, int maxIndex, int validIds[])
    {
        int count = 0;
        // Room for 25 points.
        int pairs[] = new int[50];
        Enumeration enumeration = hashtable.keys();
        while(enumeration.hasMoreElements())
        {
            String key;
            if((key = (String)enumeration.nextElement()).startsWith(prefix))
            {
                int i = Integer.valueOf(key.substring(prefix.length()));
                if(validIds != null || maxIndex < 0 || i <= maxIndex)
                {
                    if(validIds != null)
                    {
                        boolean found = false;
                        for(int j = 0; j < validIds.length; j++)
                        {
                            if(validIds[j] != i)
                                continue;
                            // Example with validIds {0, 15, 30, 45, 1000}: the key "speed30" goes
                            // to slot 2, which is elements 4 and 5.
                            i = j;
                            found = true;
                            break;
                        }

                        if(!found)
                            continue;
                    }
                    int waypointInfo[] = (int[])hashtable.get(key);
                    pairs[i << 1] = waypointInfo[1];
                    pairs[(i << 1) + 1] = waypointInfo[2];
                    if(i >= count)
                        count = i + 1;
                }
            }
        }
        int result[] = new int[count << 1];
        System.arraycopy(pairs, 0, result, 0, count << 1);
        return result;
    }

    /**
     * Aims the target marker and arrow at the centre of a waypoint.
     */
    private static void setTarget(Hashtable hashtable, String key)
    {
        int waypointInfo[] = (int[])hashtable.get(key);
        targetX = waypointInfo[1];
        targetY = waypointInfo[2];
    }

    /**
     * Returns the number after the prefix of the first waypoint, in Hashtable order, whose
     * rectangle contains the point, or -1 if none does. Example: standing in "wall2" gives 2.
     */
    private static int findWaypoint(int x, int y, String prefix, Hashtable hashtable)
    {
        int k = -1;
        for(Enumeration enumeration = hashtable.keys(); enumeration.hasMoreElements();)
        {
            String s;
            // The prefix may occur anywhere in the key, but the number is read from the position
            // after its length.
            if((s = (String)enumeration.nextElement()).indexOf(prefix) < 0)
                continue;
            int ai[] = (int[])hashtable.get(s);
            ClipRect clip = new ClipRect(ai[1] - ai[3], ai[2] - ai[4], ai[3] << 1, ai[4] << 1);
            if(MathUtil.contains(clip, x, y))
            {
                k = Integer.valueOf(s.substring(prefix.length()));
                break;
            }
        }

        return k;
    }

    /**
     * Moves the camera centre toward the player in thousandths of a pixel and derives Camera.viewX
     * and viewY from it. Running glides finish first; then the player is kept within 15 pixels of
     * the centre on each axis, and a glide at 30 per ms (30 pixels per second) brings the centre
     * onto the player.
     */
    private static void updateCamera(long time, VehicleSprite target)
    {
        // A glide that reaches its target stops and becomes the new start.
        if(camSpeedX != 0 && (camX = interpolate(camStartX, camTargetX, camSpeedX, camStartTimeX, time)) == camTargetX)
        {
            camStartX = camTargetX;
            camSpeedX = 0;
        }
        if(camSpeedY != 0 && (camY = interpolate(camStartY, camTargetY, camSpeedY, camStartTimeY, time)) == camTargetY)
        {
            camStartY = camTargetY;
            camSpeedY = 0;
        }
        // While a snap from setCameraTarget is running, following waits until both axes have
        // arrived.
        if(cameraSnapping)
        {
            if(camStartX == camTargetX && camStartY == camTargetY)
                cameraSnapping = false;
        } else
        {
            int px = target.state.screenX;
            int sx;
            // Example: a player at x 200 with the centre at 180 is outside the 15-pixel band, so
            // the centre jumps to 185000 and glides to 200000, arriving in 500 ms.
            if((sx = (camX + 500) / 1000) < px - 15)
                camX = (px - 15) * 1000;
            else
            if(sx > px + 15)
                camX = (px + 15) * 1000;
            if(camSpeedX != 0 || Math.abs(px - sx) > 15)
            {
                camTargetX = px * 1000;
                camSpeedX = (camX < camTargetX ? 30 : -30);
                camStartX = camX;
                camStartTimeX = time;
            }
            // On the y axis the player is offset by the top HUD bar's height.
            int py = target.state.screenY + hudSheet.regions[1].height;
            int sy;
            if((sy = (camY + 500) / 1000) < py - 15)
                camY = (py - 15) * 1000;
            else
            if(sy > py + 15)
                camY = (py + 15) * 1000;
            if(camSpeedY != 0 || Math.abs(py - sy) > 15)
            {
                camTargetY = py * 1000;
                camSpeedY = (camY < camTargetY ? 30 : -30);
                camStartY = camY;
                camStartTimeY = time;
            }
        }
        int cx = camX;
        int cy = camY;
        // The view's corner is the centre minus half the screen, 104 pixels, kept at 0 or more and
        // limited by the map size.
        Camera.viewX = (cx + 500) / 1000 - 104;
        Camera.viewY = (cy + 500) / 1000 - 104;
        if(Camera.viewX < 0)
            Camera.viewX = 0;
        if(Camera.viewY < 0)
            Camera.viewY = 0;
        if(Camera.viewX + 104 > Camera.mapWidth)
            Camera.viewX = Camera.mapWidth - 104;
        if(Camera.viewY + 104 > Camera.mapHeight)
            Camera.viewY = Camera.mapHeight - 104;
    }

    /**
     * Linear glide in thousandths of a pixel: start + speed times the elapsed ms, held at end once
     * passed. Example: 185000 at speed 30 after 200 ms gives 191000.
     */
    private static int interpolate(int start, int end, int speed, long glideStart, long currentTime)
    {
        long value = currentTime - glideStart;
        value *= speed;
        value += start;
        if(speed >= 0 && value > end || speed < 0 && value < end)
            value = end;
        return (int)value;
    }

    /**
     * Builds the CarouselList for menu index, sized to fit the dialog of the same kind and centred
     * on the screen. The yes/no list, index 3, gets a fixed height of 416.
     */
    private static void openPanel(byte index, ThemeSkin skin)
    {
        // The slot is emptied first, so createDialog sizes the panel without the old list.
        CarouselList.instances[index] = null;
        ExpandablePanel panel;
        int width = (panel = createDialog(index, null)).getTextWidth();
        int height = panel.getHeight();
        switch(index)
        {
        case 3:
            height = 416;
            break;

        default:
            break;
        }
        ClipRect clip = new ClipRect(208 - width >> 1, 208 - height >> 1, width, height);
        CarouselList list = new CarouselList(getMenuLabels(index), getMenuItems(index), clip, (byte)2, 0, index, 0, skin, now);
        CarouselList.instances[index] = list;
    }

    /**
     * Turns a key code into a game action. Digits, pound, star and the codes -6 and -7 get fixed
     * meanings; other keys go through getGameAction, and a key with no action returns its own
     * code, which matches no case in run().
     */
    private int mapKey(int keyCode)
    {
        int action = 0;
        // getGameAction is skipped for these keys so the keypad layout cannot turn them into other
        // actions; an exception from it leaves the action at 0.
        if((keyCode < KEY_NUM0 || keyCode > KEY_NUM9) && keyCode != KEY_POUND && keyCode != KEY_STAR && keyCode != -6 && keyCode != -7)
            try
            {
                action = getGameAction(keyCode);
            }
            catch(Exception ignored) { }
        if(action == 0)
            switch(keyCode)
            {
            case -7:
            case KEY_POUND:
                action = GAME_B;
                break;

            case -6:
            case KEY_STAR:
                action = GAME_A;
                break;

            case KEY_NUM2:
                action = UP;
                break;

            case KEY_NUM4:
                action = LEFT;
                break;

            case KEY_NUM5:
                action = FIRE;
                break;

            case KEY_NUM6:
                action = RIGHT;
                break;

            case KEY_NUM8:
                action = DOWN;
                break;

            default:
                action = keyCode;
                break;
            }
        return action;
    }

    /**
     * Losing the screen pauses the game, which also opens the pause menu in play, and stops the
     * sound.
     */
    protected final synchronized void hideNotify()
    {
        pauseGame();
        sound.stop();
    }

    /**
     * A dialog in state 2 is moved to state 3. If the game is not yet paused and no dialog is
     * open, the kind 1 menu opens, but only once the HUD skin is loaded; in play it is the pause
     * menu whose choice run() acts on.
     */
    private static void pauseGame()
    {
        // A panel in state 2 is moved to state 3 before the pause check.
        if(dialog != null && dialog.getState() == 2)
            dialog.setState((byte)3);
        if(paused)
            return;
        // The pause menu needs the HUD skin, so no menu opens before boot has loaded it.
        if(dialog == null && hudSheet != null && hudSheet.image != null)
        {
            (dialog = createDialog((byte)1, null)).startExpand(now);
            // In play the menu's choice is read once it closes, as for the star key's menu.
            if(states[0] == 4)
                states[1] = 66;
        }
        paused = true;
    }

    /**
     * Play resumes only when no dialog is left; showNotify and closing dialogs both call this.
     */
    private static void resumeGame()
    {
        if(paused && dialog == null)
        {
            paused = false;
        }
    }

    /**
     * Builds a panel for a dialog kind without showing it. -127 is a text message, 0 to 2 are
     * menus that shrink to fit their list, and 3 is a text with a yes/no list below.
     */
    private static ExpandablePanel createDialog(byte kind, String text)
    {
        ExpandablePanel panel = null;
        // The panels are at most MathUtil.percentOf(208, 35) pixels high.
        int maxH = MathUtil.percentOf(208, 35);
        switch(kind)
        {
        case -127:
            (panel = new ExpandablePanel(hudSheet, 208, maxH, MathUtil.getText(20), null, 0)).setText(text, 0);
            // Text messages are made active, so UP and DOWN scroll them in run().
            panel.setActive(true, true);
            break;

        case 0:
            panel = new ExpandablePanel(hudSheet, 208, maxH, MathUtil.getText(20), null, 0);
            if(CarouselList.instances[0] != null)
            {
                if(CarouselList.instances[0].getContentHeight() < panel.getHeight())
                    panel.setHeight(CarouselList.instances[0].getContentHeight());
                CarouselList.instances[0].setSelected(0);
            }
            break;

        case 1:
            panel = new ExpandablePanel(hudSheet, 208, maxH, MathUtil.getText(23), MathUtil.getText(24), 0);
            if(CarouselList.instances[1] != null)
            {
                // If the list is taller than the default panel, the panel is rebuilt at the
                // default height so it does not grow past it.
                int total = panel.getHeight();
                panel.setHeight(CarouselList.instances[1].getContentHeight());
                if(panel.getHeight() > total)
                    panel = new ExpandablePanel(hudSheet, 208, total, MathUtil.getText(23), MathUtil.getText(24), 0);
                CarouselList.instances[1].setSelected(0);
            }
            break;

        case 2:
            panel = new ExpandablePanel(hudSheet, 208, maxH, MathUtil.getText(22), MathUtil.getText(24), 0);
            if(CarouselList.instances[2] != null)
            {
                int total = panel.getHeight();
                panel.setHeight(CarouselList.instances[2].getContentHeight());
                if(panel.getHeight() > total)
                    panel = new ExpandablePanel(hudSheet, 208, total, MathUtil.getText(22), MathUtil.getText(24), 0);
                CarouselList.instances[2].setSelected(0);
            }
            break;

        case 3:
        {
            panel = new ExpandablePanel(hudSheet, 208, maxH, MathUtil.getText(20), null, 0);
            int i = 0;
            if(text != null)
            {
                panel.setText(text, 0);
                panel.setActive(false, false);
                panel.setTag((byte)2);
                // The text's height is its wrapped line count times the font height.
                i = 0 + MathUtil.wrapText(text, 0, panel.getTextWidth()).length * MathUtil.fontHeights[0];
            }
            if(CarouselList.instances[3] != null)
            {
                i += 1 + CarouselList.instances[3].getAreaHeight();
                panel.setTag(CarouselList.instances[3].getValue() == 10 ? (byte)1 : (byte)2);
            }
            // The tag ends at 0 whatever was set above, so a yes/no dialog returns 1 only after UP
            // or DOWN has moved its selection onto item 10.
            panel.setTag((byte)0);
            panel.setHeight(i);
            break;
        }

        default:
            break;
        }
        if(panel != null)
            panel.setKind(kind);
        return panel;
    }

    /**
     * Coming back to the screen resumes only when no dialog, such as the pause menu, is open.
     */
    protected final synchronized void showNotify()
    {
        resumeGame();
    }

    /**
     * Stores the sound, vibration and hint flags and the level as one record. The store is deleted
     * first, so it never holds more than this record. Errors are ignored and leave no save.
     */
    private static void saveSettings()
    {
        try
        {
            RecordStore.deleteRecordStore("dsb_save_data");
        }
        catch(RecordStoreException ignored) { }
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore("dsb_save_data", true);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream;
            (dataOutputStream = new DataOutputStream(byteArrayOutputStream)).writeBoolean(soundOn);
            dataOutputStream.writeBoolean(vibrateOn);
            dataOutputStream.writeBoolean(hintOn);
            dataOutputStream.writeInt(level);
            byte[] array = byteArrayOutputStream.toByteArray();
            // The write order must match the read order in loadSettings.
            store.addRecord(array, 0, array.length);
        }
        catch(Exception ignored) { }
        finally
        {
            if(store != null)
            {
                try
                {
                    store.closeRecordStore();
                }
                catch(RecordStoreException ignored) { }
            }
        }
    }

    /**
     * Reads the first record, if any, back into the settings and level. A missing or broken record
     * leaves the defaults or whatever was read before the error.
     */
    private static void loadSettings()
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore("dsb_save_data", true);
            if(store.getNumRecords() > 0)
            {
                RecordEnumeration enumeration;
                byte[] array = (enumeration = store.enumerateRecords(null, null, false)).nextRecord();
                DataInputStream dataInputStream;
                soundOn = (dataInputStream = new DataInputStream(new ByteArrayInputStream(array))).readBoolean();
                vibrateOn = dataInputStream.readBoolean();
                hintOn = dataInputStream.readBoolean();
                level = dataInputStream.readInt();
            }
        }
        catch(Exception ignored) { }
        finally
        {
            if(store != null)
            {
                try
                {
                    store.closeRecordStore();
                }
                catch(RecordStoreException ignored) { }
            }
        }
    }

    /**
     * Item ids of a menu, in display order. These are the values CarouselList.getValue returns and
     * run() switches on.
     */
    private static int[] getMenuItems(int index)
    {
        Vector itemList = new Vector();
        switch(index)
        {
        case 0:
            // Item 14 appears only when level is not 1; getMenuLabels uses the same test so labels
            // and ids stay aligned.
            if(level != 1)
                itemList.addElement(new Integer(14));
            itemList.addElement(new Integer(2));
            itemList.addElement(new Integer(4));
            itemList.addElement(new Integer(3));
            itemList.addElement(new Integer(13));
            itemList.addElement(new Integer(5));
            break;

        case 1:
            itemList.addElement(new Integer(14));
            itemList.addElement(new Integer(8));
            itemList.addElement(new Integer(9));
            itemList.addElement(new Integer(16));
            itemList.addElement(new Integer(5));
            break;

        case 2:
            itemList.addElement(new Integer(8));
            itemList.addElement(new Integer(9));
            break;

        case 3:
            itemList.addElement(new Integer(10));
            itemList.addElement(new Integer(11));
            break;

        default:
            break;
        }
        int[] items = new int[itemList.size()];
        for(int i = 0; i < items.length; i++)
            items[i] = ((Integer)itemList.elementAt(i)).intValue();

        return items;
    }

    /**
     * Labels of a menu in the same order as getMenuItems; both lists must change together.
     */
    private static String[] getMenuLabels(int index)
    {
        Vector labels = new Vector();
        switch(index)
        {
        case 0:
            if(level != 1)
                labels.addElement(MathUtil.getText(3));
            labels.addElement(MathUtil.getText(4));
            labels.addElement(MathUtil.getText(10));
            labels.addElement(MathUtil.getText(11));
            labels.addElement(MathUtil.getText(12));
            labels.addElement(MathUtil.getText(13));
            break;

        case 1:
            labels.addElement(MathUtil.getText(3));
            // The sound and vibration labels include their current on or off text, which is why
            // setSound rebuilds them.
            labels.addElement((new StringBuffer()).append(MathUtil.getText(16)).append(' ').append(soundOn ? MathUtil.getText(14) : MathUtil.getText(15)).toString());
            labels.addElement((new StringBuffer()).append(MathUtil.getText(17)).append(' ').append(vibrateOn ? MathUtil.getText(14) : MathUtil.getText(15)).toString());
            labels.addElement(MathUtil.getText(2));
            labels.addElement(MathUtil.getText(25));
            break;

        case 2:
            labels.addElement((new StringBuffer()).append(MathUtil.getText(16)).append(' ').append(soundOn ? MathUtil.getText(14) : MathUtil.getText(15)).toString());
            labels.addElement((new StringBuffer()).append(MathUtil.getText(17)).append(' ').append(vibrateOn ? MathUtil.getText(14) : MathUtil.getText(15)).toString());
            break;

        case 3:
            labels.addElement(MathUtil.getText(18));
            labels.addElement(MathUtil.getText(19));
            break;

        default:
            break;
        }
        String[] items = new String[labels.size()];
        for(int i = 0; i < items.length; i++)
            items[i] = (String)labels.elementAt(i);

        return items;
    }

    /**
     * Converts map pixels to world units: (value * 1000 + 5) / 7. Example: 208 gives 29715.
     */
    static int toScaledPosition(long value)
    {
        return (int)((value * 1000L + 5L) / 7L);
    }

    /**
     * Converts world units back to pixels: (value * 7 + 500) / 1000. Example: 29715 gives 208.
     */
    static int toScaledPositionAlt(long value)
    {
        return (int)((value * 7L + 500L) / 1000L);
    }

    /**
     * Resets the level to its start: new trails and car list, a fresh player at the start pose,
     * the level clock, phase -126 and an empty script. It then runs the per-level setup and puts
     * the camera on the player. loadLevel must have run first, since routeCars and the start pose
     * come from it.
     */
    private static void startLevel()
    {
        leftTrails = new int[15][];
        rightTrails = new int[15][];
        trailIndex = 0;
        cameraSnapping = false;
        popupStart = -1;
        timeText = "";
        lastFormattedTime = 0L;
        cars = new VehicleSprite[9];
        carCount = 1;
        (player = new VehicleSprite(0)).placeAt(startX, startY, startHeading);
        stateTimes[0] = gameTimeMs;
        // Setting lastSpawnTime 1500 ms back makes traffic spawn on the first frame.
        lastSpawnTime = gameTimeMs - 1500;
        // Every route's car slots are emptied, since the old cars are gone with the old cars
        // array.
        for(int i = 0; i < routeCars.length; i++)
            routeCars[i] = new VehicleSprite[routeCars[i].length];

        phase = -126;
        counter = 0;
        scriptQueue = null;
        // Per-level setup. Queueing the first script line shows it at once and pauses the game.
        switch(level)
        {
        case 1:
            queueScript(53, 22);
            queueScript(54, 23);
            timer = -1;
            routePoints = null;
            effectAnim = null;
            arrowAnim = null;
            break;

        case 2:
            queueScript(60, 24);
            queueScript(61, 23);
            queueScript(62, 24);
            queueScript(63, 23);
            queueScript(64, 24);
            player.enableControl(true);
            player.showEffects(true);
            player.setDamage(25);
            // Level 2's player starts with 25 damage, and the service route's points mark the
            // three areas.
            player.setFactors(150, 110);
            routePoints = loadRoute(waypoints, "service", 3, null);
            break;

        case 3:
            queueScript(68, 22);
            queueScript(69, 23);
            break;

        case 4:
            player.enableControl(true);
            player.setFactors(110, 65);
            break;

        case 5:
            player.enableControl(true);
            counter = 0;
            break;

        // Level 6 replaces the player with a type 1 car and adds the chasing type 3 car at the
        // enemy pose. Both start with velY at minus a third of the player's speedLimit, and their
        // state times are set to gameTimeMs.
        case 6:
            timer = -1;
            enemyCoasting = true;
            carCount = 2;
            (player = new VehicleSprite(1)).showEffects(true);
            player.setDamage(25);
            player.setFactors(90, 65);
            player.placeAt(startX, startY, startHeading);
            cars[1] = new VehicleSprite(3);
            cars[1].placeAt(enemyX, enemyY, enemyHeading);
            player.prevState.velY = -player.speedLimit / 3;
            player.prevState.time = player.state.time = gameTimeMs;
            cars[1].prevState.velY = player.prevState.velY;
            cars[1].prevState.time = cars[1].state.time = gameTimeMs;
            break;

        default:
            break;
        }
        // A dialog opened by the script is expanded again from now and the game is paused.
        if(dialog != null)
        {
            dialog.startExpand(now);
            pauseGame();
        }
        // cars[0] is set after the per-level setup because level 6 replaces the player.
        player.setTrails(leftTrails, rightTrails);
        cars[0] = player;
        // The camera starts centred on the player with no glide.
        int cx = player.state.screenX * 1000;
        camTargetX = cx;
        camStartX = cx;
        camX = cx;
        int cy = player.state.screenY * 1000;
        camTargetY = cy;
        camStartY = cy;
        camY = cy;
        camStartTimeX = camStartTimeY = now;
        updateCamera(now, player);
    }

    /**
     * Loads a level's map and waypoints and reads the start pose, the level's areas and points,
     * and the traffic routes. The view size leaves room for the top bar and the bottom panel.
     */
    private static void loadLevel(int index)
    {
        String file = levelTable[index][0];
        String mapKey = levelTable[index][1];
        String pointsKey = levelTable[index][2];
        try
        {
            Camera.load(file);
            Camera.setViewSize(208, 208 - hudSheet.regions[2].height - hudSheet.regions[1].height);
        }
        catch(IOException e)
        {
            // A map that cannot be read ends in an unchecked exception out of the game thread.
            throw new IllegalArgumentException();
        }
        mapData = MathUtil.loadMap(mapKey);
        waypoints = MathUtil.loadWaypoints(pointsKey);
        level = index;
        // The poses are reset so values from the previous level do not remain when a key is
        // missing.
        enemyHeading = enemyY = enemyX = 0;
        startHeading = startY = startX = 0;
        // No target until the level's script sets one; level 6 aims at its finish at once.
        targetY = targetX = -1;
        triggered = null;
        switch(index)
        {
        case 3:
            Animation.load("man.anm3");
            triggered = new boolean[7];
            break;

        case 4:
            triggered = new boolean[1];
            break;

        case 5:
            triggered = new boolean[1];
            break;

        case 6:
            Animation.load("fire.anm3");
            setTarget(waypoints, "finish");
            break;

        default:
            break;
        }
        phase = -126;
        int routeCount = 0;
        // One pass over the waypoints counts type 4 "route" keys and picks up the start pose plus
        // the keys each level needs.
        for(Enumeration keys = waypoints.keys(); keys.hasMoreElements();)
        {
            String key = (String)keys.nextElement();
            int waypointInfo[];
            if((waypointInfo = (int[])waypoints.get(key))[0] == 4 && key.startsWith("route", 0))
                routeCount++;
            if(waypointInfo[0] == 1 && key.startsWith("start", 0))
            {
                startX = waypointInfo[1];
                startY = waypointInfo[2];
                startHeading = Integer.valueOf(key.substring("start".length()));
            }
            switch(index)
            {
            // Level 2's service areas are placed by the number after "service", from 0 to 2.
            case 2:
                if(key.startsWith("service"))
                {
                    if(serviceAreas == null)
                        serviceAreas = new ClipRect[3];
                    int serviceIndex = Integer.valueOf(key.substring("service".length()));
                    serviceAreas[serviceIndex] = new ClipRect(waypointInfo[1] - waypointInfo[3], waypointInfo[2] - waypointInfo[4], waypointInfo[3] << 1, waypointInfo[4] << 1);
                }
                break;

            // Level 3's "man" points grow routePoints to fit the highest number seen; numbers not
            // present stay at (0, 0), which findTarget skips.
            case 3:
                if(key.startsWith("man"))
                {
                    if(routePoints == null)
                        routePoints = new int[0];
                    int pointIndex;
                    if((pointIndex = Integer.valueOf(key.substring("man".length()))) >= routePoints.length >> 1)
                    {
                        // Example: a first key "man3" grows the empty array to (3 + 1) * 2 = 8
                        // elements.
                        int newPoints[] = new int[pointIndex + 1 << 1];
                        System.arraycopy(routePoints, 0, newPoints, 0, routePoints.length);
                        routePoints = newPoints;
                    }
                    routePoints[pointIndex << 1] = waypointInfo[1];
                    routePoints[(pointIndex << 1) + 1] = waypointInfo[2];
                }
                break;

            case 6:
                if(key.startsWith("enemy"))
                {
                    enemyX = waypointInfo[1];
                    enemyY = waypointInfo[2];
                    enemyHeading = Integer.valueOf(key.substring("enemy".length()));
                } else
                if(key.equals("finish"))
                    finishArea = new ClipRect(waypointInfo[1] - waypointInfo[3], waypointInfo[2] - waypointInfo[4], waypointInfo[3] << 1, waypointInfo[4] << 1);
                break;

            default:
                break;
            }
        }

        // The initial view is centred on the start and clamped the same way as in updateCamera.
        int viewX = startX - 104;
        int viewY = startY - 104;
        if(viewX < 0)
            viewX = 0;
        if(viewY < 0)
            viewY = 0;
        if(viewX + 104 > Camera.mapWidth)
            viewX = Camera.mapWidth - 104;
        if(viewY + 104 > Camera.mapHeight)
            viewY = Camera.mapHeight - 104;
        Camera.setPosition(viewX, viewY);
        routeWaypoints = new int[routeCount][];
        routeCars = new VehicleSprite[routeWaypoints.length][];
        // Route keys must run from route0 to route(routeCount-1) with no gaps. Entry 5 holds the node
        // count, 1 and 2 the base, and 8 onward the packed offsets. Nodes are stored in world
        // units.
        for(int k = 0; k < routeWaypoints.length; k++)
        {
            int routeInfo[] = (int[])waypoints.get((new StringBuffer()).append("route").append(k).toString());
            int baseX = routeInfo[1];
            int baseY = routeInfo[2];
            routeWaypoints[k] = new int[routeInfo[5] << 1];
            routeCars[k] = new VehicleSprite[routeWaypoints[k].length];
            for(int n = 0; n < routeInfo[5]; n++)
            {
                // Example: base x 100 with an unpacked offset of 4 gives pixel 104, stored as
                // toScaledPosition(104) = 14857.
                routeWaypoints[k][n + n] = toScaledPosition(baseX + MathUtil.unpackX(routeInfo[n + 8]));
                routeWaypoints[k][n + n + 1] = toScaledPosition(baseY + MathUtil.unpackY(routeInfo[n + 8]));
            }
        }
    }

    /**
     * Starts a camera glide from the current view centre to a point at 90 thousandths of a pixel
     * per ms, three times the follow speed. Following is suspended until it arrives.
     */
    private static void setCameraTarget(int x, int y)
    {
        camTargetX = x * 1000;
        camTargetY = y * 1000;
        camStartX = (Camera.viewX + Camera.getViewWidth() / 2) * 1000;
        camStartY = (Camera.viewY + Camera.getViewHeight() / 2) * 1000;
        camStartTimeX = camStartTimeY = now;
        if(camTargetX >= camStartX)
            camSpeedX = 90;
        else
            camSpeedX = -90;
        if(camTargetY >= camStartY)
            camSpeedY = 90;
        else
            camSpeedY = -90;
        cameraSnapping = true;
    }

    /**
     * @param message id of a dialog text
     * @param iconId icon shown with the text
     */
    private static void queueScript(int message, int iconId)
    {
        // Grows the queue by one triple of text id, icon id and info text id.
        if(scriptQueue == null)
        {
            scriptIndex = 0;
            scriptQueue = new int[3];
        } else
        {
            int newQueue[] = new int[scriptQueue.length + 3];
            System.arraycopy(scriptQueue, 0, newQueue, 0, scriptQueue.length);
            scriptQueue = newQueue;
        }
        int base = scriptQueue.length - 3;
        scriptQueue[base] = message;
        scriptQueue[base + 1] = iconId;
        // The icon picks the info text: 22 gives 9, 23 gives 6, 24 gives 7, 25 gives 8, and any
        // other icon leaves 0, which means no info.
        switch(iconId)
        {
        case 22:
            scriptQueue[base + 2] = 9;
            break;

        case 23:
            scriptQueue[base + 2] = 6;
            break;

        case 24:
            scriptQueue[base + 2] = 7;
            break;

        case 25:
            scriptQueue[base + 2] = 8;
            break;

        default:
            break;
        }
        // Only the first line of a new queue is shown at once; later lines wait for FIRE or
        // GAME_A, which call runScript.
        if(scriptIndex == 0)
            runScript();
    }
}
