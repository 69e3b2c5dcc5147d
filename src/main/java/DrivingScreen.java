/*
 * Runs a driving game on a 176 by 220 screen. The run() thread turns the key codes stored by
 * keyPressed and keyReleased into actions and advances a game clock that stops while paused. It
 * then steps a screen state machine (start, logo, loading, main menu, a startup question and the
 * level screen) and hands each frame to paint. The level screen moves every car in steps of at
 * most 85 ms, runs the task logic of six level types, spawns and drops traffic along route points,
 * and moves the camera. Dialogs built by createDialog take the keys instead of the car, and once
 * one closes its tag becomes the result that the screen code reads. Levels come from levelTable
 * through loadLevel, which must run before startLevel; setScreen frees them when gameplay is left,
 * and saveState and loadState keep the settings and the reached level in a record store.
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

/**
 * Game canvas and its loop. All state is static. run() changes it, the key handlers only store the
 * last code, and paint() draws it; the loop and paint() take turns through frameReady and
 * wait/notifyAll.
 */
public final class DrivingScreen extends Canvas implements Runnable {
   private static boolean loading = false;
   /**
    * Filled from the MIDlet-Version application property while the HUD is laid out, falling back
    * to "1.0" when the property is missing or empty. It is appended to the text dialog that
    * submenu 44 opens.
    */
   private static String appVersion = "";
   private static Midlet midlet;
   private static boolean running;
   private static boolean frameReady;
   private static boolean paused;
   /**
    * Key code from the last keyPressed call. run reads and zeroes it once per pass, so only the
    * latest press between two frames is handled and a held key does not repeat.
    */
   private static int pendingKey;
   /**
    * Key code from the last keyReleased call, consumed and zeroed the same way. Only releases on
    * the level screen have an effect.
    */
   private static int releasedKey;
   /**
    * Percentage applied to each frame's clock delta. At 100 the game clock follows real time and
    * the scaling branch in run is skipped.
    */
   private static int speedPercent = 100;
   /**
    * Wall-clock time when run() started. now is measured from it.
    */
   private static long startTime;
   /**
    * Game clock in milliseconds. It only grows by frameDelta, so it stands still while paused.
    */
   private static long elapsedTime;
   /**
    * Real time kept out of the game clock: time spent paused, plus the part of each delta removed
    * by speed scaling.
    */
   private static long pausedTime;
   /**
    * Real milliseconds since startTime, refreshed once per pass. Menus, dialogs, blinking and
    * sound throttling use it rather than the game clock.
    */
   private static long now;
   private static long frameDelta;
   private static long rawDelta;
   /**
    * int copy of elapsedTime used by the simulation, the level timers and the stage marks.
    */
   private static int gameTime;
   /**
    * Screen stack, one byte per layer. [0] is the main screen, [1] a submenu or the screen the
    * loading screen leads to, and [2] the loading step in percent. setScreen(layer, ...) clears
    * every deeper layer.
    */
   private static byte[] screenState = new byte[4];
   /**
    * now at the last setScreen of each layer. startLevel and STAGE_READY overwrite slot 0 with
    * gameTime, so level clocks count from the real start of play.
    */
   private static long[] stateTimes = new long[4];
   private static Image coverImage;
   /**
    * playSound index 0 is played for a lost level, 1 on entering the main menu and 2 for a won
    * level.
    */
   private static String[] soundNames = {"loser", "menu", "Winner"};
   private static final SoundPlayer sound = new SoundPlayer();
   /**
    * One slot per soundNames entry for playSound, plus slot 3 for the collision vibration in the
    * game loop.
    */
   private static long[] lastSoundTimes = new long[soundNames.length + 1];
   /**
    * Margin around the 176 by 220 view that isOnScreen still counts as visible, 8 percent of the
    * shorter side.
    */
   private static int touchRadius = MathUtil.percentOf(Math.min(220, 176), 8);
   private static int lastFlipTime;
   private static boolean laneFlip;
   /**
    * Current level, 1 to 6. It is the row of levelTable that loadLevel reads and the value
    * saveState stores. Main menu item 14 only exists while it is not 1.
    */
   private static int levelType = 1;
   /**
    * Progress inside the current level. Values 1 to 6 are per-level steps, and the negative
    * constants below mark ready, won and lost.
    */
   private static int stage;
   /**
    * Per-level counter: the zone index in level 1's tasks (the target speed in the speed task),
    * visits in level 2, money in level 3, the point index in level 5 and fire damage in
    * thousandths in level 6.
    */
   private static int stageCounter;
   /**
    * A gameTime mark, or -1 for none. Each level uses it for its own timer.
    */
   private static int stageTimer;
   /**
    * Rectangle the player must reach in levels 4, 5 and 6.
    */
   private static ClipRect finishZone;
   /**
    * Level 2 zones, filled by loadLevel from the "service<n>" objects and indexed by n.
    */
   private static ClipRect[] serviceZones;
   /**
    * Level 6 chaser start, read from the "enemy<n>" object. enemyIndex is the n and is passed to
    * placeAt the same way startIndex is.
    */
   private static int enemyX;
   private static int enemyY;
   private static int enemyIndex;
   /**
    * Current goal point in world pixels. A negative value means no goal, so paint draws no goal
    * marker and the hint arrow is not updated.
    */
   private static int targetX;
   private static int targetY;
   /**
    * gameTime of the last hint-arrow check. The arrow is re-chosen at most every 200 ms.
    */
   private static int lastRouteCheck;
   /**
    * Flat x,y pairs of the marker points of the current task. Levels 1 and 2 set a passed pair to
    * -10000 or -1000. The camera view never goes below 0, so such a pair fails isOnScreen and is
    * no longer drawn. Level 3 uses the array as its list of pickup points.
    */
   private static int[] checkpointHits = null;
   /**
    * Frame names of 16 directions 22.5 degrees apart, each rounded to whole degrees. The index
    * from VehicleSprite.angleToFrame picks the frame of the arrow and fire animations.
    */
   private static final String[] angleNames = {"0", "23", "45", "68", "90", "113", "135", "158", "180", "203", "225",
         "248", "270", "293", "315", "338"};
   /**
    * Camera centre in thousandths of a pixel, so pan speeds below one pixel per millisecond can be
    * integers.
    */
   private static int panX;
   private static int panY;
   /**
    * End point of the current pan, in the same units.
    */
   private static int targetPanX;
   private static int targetPanY;
   /**
    * Position each axis had when its pan started. interpolate measures from it.
    */
   private static int panFromX;
   private static int panFromY;
   /**
    * Pan speed in thousandths of a pixel per millisecond, 0 while the axis is at rest. Following
    * the car uses 30 and startPan uses 90.
    */
   private static int panSpeedY;
   private static int panSpeedX;
   /**
    * now at the start of each axis' pan.
    */
   private static long panStartX;
   private static long panStartY;
   /**
    * Set by startPan. While it is set, updateCamera stops following the player until both axes
    * have arrived.
    */
   private static boolean panning;
   /**
    * World position of the fare popup, taken from the player when a fare is paid.
    */
   private static int popupX;
   private static int popupY;
   /**
    * -1 while no popup is shown, otherwise the gameTime at which it appeared.
    */
   private static int popupTimer;
   private static String popupText;
   /**
    * Active cars. Slot 0 is always the player, vehicleCount slots are in use, and the 9 slots cap
    * the traffic.
    */
   private static VehicleSprite[] vehicles;
   /**
    * Traffic per route: vehicleGroups[r][s] is the car spawned at point s of route r, or null.
    */
   private static VehicleSprite[][] vehicleGroups;
   private static int vehicleCount;
   private static VehicleSprite player;
   /**
    * Direction arrow drawn over the player while the goal is off screen.
    */
   private static Animation hintAnim;
   /**
    * Animation shown at the goal in level 3 stage 1 and at the chaser in level 6 stage 1.
    */
   private static Animation fireAnim;
   /**
    * Distance in posX units within which traffic may spawn: toSlots(220) gives 44001.
    */
   private static final int visionRadius = toSlots((long)Math.max(176, 220));
   /**
    * Traffic farther than this from the player is removed on the next traffic pass.
    */
   private static final int spawnRadius = visionRadius;
   /**
    * Player start, read from the type 1 "start<n>" object. startIndex is the n and is passed to
    * placeAt.
    */
   private static int startX;
   private static int startY;
   private static int startIndex;
   /**
    * One-shot hint flags of the level, sized by loadLevel: 7 in level 3 and 1 in levels 4 and 5.
    * Other levels leave it null and call isTimedOut with hintIndex -1, which never touches it.
    */
   private static boolean[] flags;
   /**
    * gameTime of the last speed readout refresh, so the shown speed changes at most every 100 ms.
    */
   private static int lastPopupTime;
   private static int speedReadout;
   /**
    * Cache of formatTime: the milliseconds last formatted, and their text.
    */
   private static long lastClockMs;
   private static String clockText;
   /**
    * Surface data of the level from MathUtil.loadMap, passed to each car's step and to surfaceAt.
    */
   private static Object[] routeData;
   /**
    * Named level objects from MathUtil.loadWaypoints. Each value is an int array with the object
    * type in [0] and the centre in [1] and [2]. Zones also hold the half size in [3] and [4].
    */
   private static Hashtable routeMap;
   /**
    * Skid buffers shared with the player through setTrails. Each buffer holds a point count in [0]
    * and x,y pairs from [1].
    */
   private static int[][] leftTrails;
   private static int[][] rightTrails;
   /**
    * Highest buffer index returned by the player's step. paint walks buffers 0 to trailIndex.
    */
   private static int trailIndex;
   /**
    * Per route, the x,y pairs of its points, converted to posX units by toSlots.
    */
   private static int[][] routePoints;
   /**
    * gameTime of the last traffic pass. Passes run every 1500 ms.
    */
   private static int lastSpawn;
   /**
    * One row per levelType: [0] the map for Camera.load, [1] the name for MathUtil.loadMap, [2]
    * the name for MathUtil.loadWaypoints.
    */
   private static String[][] levelTable = {{"lvl0.dmp2", "0", "0", ""}, {"lvl2.dmp2", "2", "2", "01"},
         {"lvl1.dmp2", "1", "1", "02"}, {"lvl1.dmp2", "1", "5", ""}, {"lvl4_2.dmp2", "4_2", "4_2", "03"},
         {"lvl4.dmp2", "4", "4", ""}, {"lvl3_2.dmp2", "3_2", "3_2", "04"}};
   /**
    * HUD positions, computed once on the startup loading screen from the interface sheet. Each is
    * the pixel at which a region or text is drawn.
    */
   private static int hudX;
   private static int hudY;
   private static int clockX;
   private static int clockY;
   private static int countX;
   private static int countY;
   private static int dashX;
   private static int dashY;
   private static int speedX;
   private static int speedY;
   private static int mapX;
   private static int mapY;
   private static int barX;
   private static int barY;
   private static int wheelX;
   private static int wheelY;
   private static int wheelTop;
   private static int wheelBottom;
   /**
    * Font index of the clock text.
    */
   private static byte clockFont;
   /**
    * Interface sheet, loaded on the logo screen and kept until exit. pause() also uses it to tell
    * whether graphics are ready.
    */
   private static ThemeSkin hudSheet;
   /**
    * Level sprites, acquired when a level loads and released when gameplay is left.
    */
   private static ThemeSkin gfxSheet;
   /**
    * Persisted settings, written by saveState in this order.
    */
   private static boolean soundOn = false;
   private static boolean vibrateOn = true;
   private static boolean option3 = true;
   /**
    * The one open panel. While it exists, pressed keys go to it instead of the car, and pause()
    * does not open a second one.
    */
   private static ExpandablePanel dialog;
   /**
    * Queue of messages stored as triples: text id, icon index and info text id, with 0 for no
    * info.
    */
   private static int[] pendingMessages;
   /**
    * Index of the next triple to show.
    */
   private static int messageIndex;

   /**
    * screenState[0] value of the level screen.
    */
   private static final int SCREEN_GAMEPLAY = 4;
   /**
    * UP 1, LEFT 2, RIGHT 5, DOWN 6 and FIRE 8 equal the MIDP Canvas game action codes, as do
    * GAME_A 9 and GAME_B 10, so values from getGameAction pass through mapKey unchanged.
    */
   private static final byte ACTION_UP = 1;
   private static final byte ACTION_LEFT = 2;
   private static final byte ACTION_RIGHT = 5;
   private static final byte ACTION_DOWN = 6;
   private static final byte ACTION_ACCEPT = 8;
   private static final byte ACTION_SOFT2 = 9;
   private static final byte ACTION_BACK = 10;
   // stage after a won level: waits for the last dialog to close, then moves on
   private static final int STAGE_WAIT = -127;
   /**
    * Entry stage, set by loadLevel and startLevel. Each level shows its intro here and moves on
    * once the intro messages are done.
    */
   private static final int STAGE_READY = -126;
   // stage after a lost level: restarts it once the dialog is closed
   private static final int STAGE_HALT = -122;

   /**
    * Stores the MIDlet in the static field used for the version property, vibration and exit.
    */
   public DrivingScreen(Midlet mid) {
      midlet = mid;
      paused = false;
   }

   /**
    * Loops until running turns false, either through screen 7 or a failed wait, then saves the
    * settings and ends the MIDlet.
    */
   @Override
   public final void run() {
      running = true;
      frameDelta = 0L;
      pausedTime = 0L;
      elapsedTime = 0L;
      gameTime = 0;
      startTime = System.currentTimeMillis();
      releasedKey = 0;
      pendingKey = 0;
      this.setFullScreenMode(true);
      // frameReady starts true so that the first pass runs without waiting for paint.
      // screenState[0] set to 1 makes that pass open the logo.
      frameReady = true;
      screenState[0] = 1;

      // One pass per painted frame. paint() draws only while frameReady is false, then sets it
      // and notifies. This loop clears it, calls repaint() and waits for that notify.
      while (running) {
         if (frameReady) {
            DrivingScreen self = this;
            // Releases are handled even while a dialog is open. On the level screen, releasing up
            // or down lets the car coast, and releasing left or right straightens the wheels.
            if (releasedKey != 0) {
               int action;
               if ((action = self.mapKey(releasedKey)) != 0) {
                  switch(screenState[0]) {
                  case SCREEN_GAMEPLAY:
                     if (player != null) {
                        switch(action) {
                        case ACTION_UP:
                        case ACTION_DOWN:
                           player.coast();
                           break;
                        case ACTION_LEFT:
                        case ACTION_RIGHT:
                           player.centerSteer();
                        }
                     }
                  }
               }

               releasedKey = 0;
            }

            // Each press is used once. Zeroing it right away means the next pass sees no press
            // unless keyPressed stores a new one.
            int action = self.mapKey(pendingKey);
            pendingKey = 0;
            if (action != 0) {
               // A dialog that exists but is not open ignores the keys. Dialog kinds match the
               // createDialog types: kinds 0 to 3 have a menu at the same index of
               // CarouselList.instances, and the other kinds scroll text.
               if (dialog != null) {
                  if (dialog.isOpen()) {
                     switch(action) {
                     case ACTION_UP:
                        // Up passes direction 2 to the menu's move, and down passes 1.
                        switch(dialog.getKind()) {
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
                           // In the yes/no dialog the tag follows the selection: 1 when the item
                           // with id 10 is selected, otherwise 2. The tag becomes result when the
                           // dialog closes.
                           dialog.setTag(CarouselList.instances[3].getValue() == 10 ? (byte)1 : (byte)2);
                           break;
                        default:
                           if (dialog.isActive()) {
                              dialog.scrollUp();
                           }
                        }
                        break;
                     case ACTION_DOWN:
                        switch(dialog.getKind()) {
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
                           if (dialog.isActive()) {
                              dialog.scrollDown();
                           }
                        }
                        break;
                     case ACTION_ACCEPT:
                     case ACTION_SOFT2:
                        // While a message queue runs, accept shows the next message instead of
                        // acting on the dialog.
                        if (pendingMessages != null) {
                           showNextMessage();
                           break;
                        }

                        switch(dialog.getKind()) {
                        // Pause menu: items 8 and 9 toggle a setting and keep the menu open. Any
                        // other item closes it, and the level screen then reads the selection: 5
                        // asks to quit, 16 asks to restart, anything else resumes.
                        case 1: {
                           boolean o1old = soundOn;
                           switch(CarouselList.instances[1].getValue()) {
                           case 8:
                              setSoundOn(!o1old);
                              break;
                           case 9:
                              // setSoundOn gets the unchanged soundOn here only so that the
                              // menu labels are rebuilt.
                              vibrateOn = !vibrateOn;
                              setSoundOn(o1old);
                              break;
                           default:
                              dialog.startCollapse(now);
                           }
                           break;
                        }
                        // Options menu: accept toggles sound (item 8) or vibration (item 9) and
                        // never closes the menu.
                        case 2: {
                           boolean o2old = soundOn;
                           switch(CarouselList.instances[2].getValue()) {
                           case 8:
                              o2old = !o2old;
                              break;
                           case 9:
                              vibrateOn = !vibrateOn;
                           }

                           setSoundOn(o2old);
                           break;
                        }
                        default:
                           dialog.startCollapse(now);
                        }
                        break;
                     // BACK on the pause menu selects item 0, id 14, before closing, so the level
                     // screen resumes play. Other dialogs close on BACK only when hasFooter is
                     // true, and tag 0 makes their result count as a cancel.
                     case ACTION_BACK:
                        if (dialog.getKind() == 1) {
                           CarouselList.instances[1].setSelected(0);
                           dialog.startCollapse(now);
                        } else if (dialog.hasFooter()) {
                           dialog.setTag((byte)0);
                           dialog.startCollapse(now);
                        }
                     }
                  }
               } else {
                  // With no dialog, gameplay keys drive the car. Up and down straighten the wheels
                  // before accelerating or braking.
                  switch(screenState[0]) {
                  case SCREEN_GAMEPLAY:
                     switch(action) {
                     case ACTION_UP:
                        if (player != null) {
                           player.centerSteer();
                           player.accelerate();
                        }
                        break;
                     case ACTION_LEFT:
                        if (player != null) {
                           player.steerLeft();
                        }
                        break;
                     case ACTION_RIGHT:
                        if (player != null) {
                           player.steerRight();
                        }
                        break;
                     case ACTION_DOWN:
                        if (player != null) {
                           player.centerSteer();
                           player.brake();
                        }
                        break;
                     case ACTION_SOFT2:
                        // Opens the pause menu, kind 1, through submenu 66.
                        setScreen(1, (byte)66);
                     }
                  }
               }
            }

            // time since start; the pause and the speed factor are kept out of the game clock
            now = System.currentTimeMillis() - startTime;
            // Invariant after this block: now == elapsedTime + pausedTime. While paused the whole
            // delta moves into pausedTime, so the game clock stops. At a speed other than 100, the
            // part that percentOf removes moves there too. Example: now 1000, elapsedTime 900
            // and pausedTime 60 give a raw delta of 40.
            frameDelta = now - elapsedTime - pausedTime;
            if (paused) {
               pausedTime += frameDelta;
               frameDelta = 0L;
            } else if (speedPercent != 100) {
               rawDelta = frameDelta;
               frameDelta = MathUtil.percentOf((int)frameDelta, speedPercent);
               pausedTime = pausedTime + rawDelta - frameDelta;
            }

            elapsedTime += frameDelta;
            gameTime = (int)elapsedTime;
            byte result = 0;
            // A closed dialog hands its tag to result for this pass only and is dropped. resume
            // then unpauses, since no dialog remains.
            if (dialog != null && dialog.isClosed()) {
               result = dialog.getTag();
               dialog = null;
               resume();
            }

            // screenState[0]: 1 start, 2 main menu, 3 loading, 4 gameplay, 5 logo, 6 the yes/no
            // question that sets soundOn, asked at every start.
            screens:
            switch(screenState[0]) {
            // The start screen moves straight on to the logo.
            case 1:
               setScreen(0, (byte)5);
               break;
            // Main menu. The carousels animate with now. Once the dialog closes, screenState[1]
            // tells which submenu or confirmation was open, and 0 means the main menu itself was
            // accepted.
            case 2:
               CarouselList.instances[0].update(now);
               CarouselList.instances[3].update(now);
               CarouselList.instances[2].update(now);
               if (dialog == null) {
                  switch(screenState[1]) {
                  // 11 is the exit confirmation. Yes enters screen 7, which stops the loop.
                  case 11:
                     if (result == 1) {
                        setScreen(0, (byte)7);
                        break;
                     }

                     setScreen(1, (byte)0);
                     showDialog((byte)0, null);
                     break;
                  // 22 confirms starting over. levelType goes back to 1, and menu 0 is rebuilt
                  // because its item 14 depends on levelType.
                  case 22:
                     if (result == 1) {
                        levelType = 1;
                        showLayer((byte)0, hudSheet);
                        setScreen(0, (byte)3);
                        setScreen(1, (byte)4);
                        break;
                     }

                     setScreen(1, (byte)0);
                     showDialog((byte)0, null);
                     break;
                  // These submenus only return to the main menu when closed.
                  case 33:
                  case 44:
                  case 55:
                     setScreen(1, (byte)0);
                     showDialog((byte)0, null);
                     break;
                  default:
                     // The selected id picks the action. Id 2 with a saved level other than 1
                     // first asks for confirmation through 22. Id 14 continues at the saved
                     // levelType.
                     switch(CarouselList.instances[0].getValue()) {
                     case 2:
                        if (levelType == 1) {
                           setScreen(0, (byte)3);
                           setScreen(1, (byte)4);
                        } else {
                           setScreen(1, (byte)22);
                        }
                        break;
                     case 3:
                        setScreen(1, (byte)33);
                        break;
                     case 4:
                        setScreen(1, (byte)55);
                        break;
                     case 5:
                        setScreen(1, (byte)11);
                        break;
                     case 13:
                        setScreen(1, (byte)44);
                        break;
                     case 14:
                        setScreen(0, (byte)3);
                        setScreen(1, (byte)4);
                     }
                  }
               }
               break;
            // Loading screen. screenState[1] is the screen to enter afterwards (4 for a level, 6
            // at startup), and screenState[2] is the step, which paint shows after text 33. Each
            // step ends the pass with break screens, so a frame is drawn between steps.
            case 3:
               switch(screenState[1]) {
               case 4:
                  if (screenState[2] == 0) {
                     // loadLevel takes levelType and stores it again.
                     loadLevel(levelType);
                     setScreen(2, (byte)40);
                     break screens;
                  }

                  if (screenState[2] == 40) {
                     Animation.load("point.anm3");
                     Animation.load("arrow.anm3");
                     setScreen(2, (byte)80);
                     break screens;
                  }

                  if (screenState[2] == 80) {
                     VehicleSprite.loadAssets();
                     MathUtil.acquireSkin(gfxSheet = MathUtil.loadSkin("gfx.obj", "point.png"));
                     setScreen(2, (byte)100);
                     break screens;
                  }
                  break;
               case 6:
                  if (screenState[2] == 0) {
                     // lays out the HUD from the frames of the interface sheet
                     ThemeSkin hud = hudSheet;
                     ThemeSkin text = MathUtil.textSkin;
                     byte[] heights = MathUtil.fontHeights;
                     clockFont = 1;
                     // The shift binds looser than the minus, so this is (176 - width) / 2. A
                     // region 1 width of 160 gives hudX 8.
                     hudX = 176 - hud.regions[1].width >> 1;
                     hudY = 0;
                     int clockWidth = MathUtil.textWidth("00:00", clockFont);
                     // Region 9's offset inside region 1, plus the centring of "00:00" in it,
                     // places the clock inside the top bar.
                     clockX = hud.regions[9].x - hud.regions[1].x + (hud.regions[9].width - clockWidth >> 1) + hudX;
                     clockY = hud.regions[9].y - hud.regions[1].y + (hud.regions[9].height - heights[clockFont] >> 1);
                     int moneyWidth = MathUtil.textWidth("$0000", 2);
                     // The money text "$0000" is centred in region 10 the same way.
                     countX = hud.regions[10].x - hud.regions[1].x + (hud.regions[10].width - moneyWidth >> 1) + hudX;
                     countY = hud.regions[10].y - hud.regions[1].y + (hud.regions[10].height - heights[2] >> 1);
                     // The dashboard, region 2, is centred and rests on the bottom edge of the
                     // 220-pixel screen.
                     dashX = 176 - hud.regions[2].width >> 1;
                     dashY = 220 - hud.regions[2].height;
                     // Region 16 is right-aligned in the dashboard and drawn above it. wheelY
                     // holds the x at which region 19 is centred over region 16.
                     wheelX = hud.regions[2].width - hud.regions[16].width + dashX;
                     wheelTop = dashY - hud.regions[16].height;
                     wheelY = (hud.regions[16].width - hud.regions[19].width >> 1) + wheelX;
                     wheelBottom = dashY - hud.regions[19].height;
                     int digitsWidth = MathUtil.textWidth("000", 2);
                     // speedX starts as the right edge of region 3 relative to the dashboard. It
                     // then moves to centre the speed digits, a 3-pixel gap and text region 89 in
                     // the remaining dashboard width, and finally shifts by dashX.
                     speedX = hud.regions[3].x + hud.regions[3].width - hud.regions[2].x;
                     speedX += hud.regions[2].width - speedX - text.regions[89].width - digitsWidth - 3 >> 1;
                     speedX += dashX;
                     speedY = (hud.regions[2].height - heights[2] >> 1) + dashY;
                     // Region 89 follows the digits after the same 3-pixel gap.
                     mapX = digitsWidth + 3 + speedX;
                     mapY = (hud.regions[2].height - text.regions[89].height >> 1) + dashY;
                     // The energy bar uses region 3's position inside region 2, moved along with
                     // the dashboard.
                     barX = hud.regions[3].x - hud.regions[2].x + dashX;
                     barY = hud.regions[3].y - hud.regions[2].y + dashY;
                     if ((appVersion = midlet.getAppProperty("MIDlet-Version")) == null || appVersion.length() == 0) {
                        appVersion = "1.0";
                     }

                     setScreen(2, (byte)20);
                     break screens;
                  }

                  if (screenState[2] == 20) {
                     MathUtil.loadPasswords("allpass.pass");
                     setScreen(2, (byte)40);
                     break screens;
                  }

                  if (screenState[2] == 40) {
                     MathUtil.loadObjectFile("gfx.obj");
                     // One player slot for each entry of soundNames.
                     sound.allocate(soundNames.length);

                     for (int i = 0; i < soundNames.length; ++i) {
                        // Entry 1, which playSound plays on entering the main menu, is the only
                        // one loaded with loops -1.
                        int loops = i == 1 ? -1 : 0;
                        sound.load(soundNames[i], 0, loops);
                     }

                     MathUtil.loadRoutes("routes.geo");
                     setScreen(2, (byte)70);
                     break screens;
                  }

                  if (screenState[2] == 70) {
                     // The cover is loaded here so the startup question and the main menu can show
                     // it without loading it again.
                     coverImage = null;
                     coverImage = MathUtil.loadImage("cover.png");
                     setScreen(2, (byte)100);
                     break screens;
                  }
               }

               // After the last step the loading screen stays until 1.5 s have passed since it was
               // entered, then enters the target. setScreen(0, 4) starts the level.
               if (now - stateTimes[0] > 1500L) {
                  setScreen(0, screenState[1]);
               }
               break;
            case SCREEN_GAMEPLAY: {
               CarouselList.instances[1].update(now);
               CarouselList.instances[3].update(now);
               // 66 is the pause menu. Once it closes, its selected id is read: 5 asks to quit, 16
               // asks to restart, and anything else returns to play.
               if (screenState[1] == 66 && dialog == null) {
                  switch(CarouselList.instances[1].getValue()) {
                  case 5:
                     setScreen(1, (byte)11);
                     break;
                  case 16:
                     setScreen(1, (byte)77);
                     break;
                  default:
                     setScreen(1, (byte)0);
                  }
               }

               // Answers to the confirmations: yes to quit returns to the main menu, and yes to
               // restart calls startLevel. Any other result returns to play.
               if (screenState[1] == 11 && dialog == null) {
                  if (result == 1) {
                     setScreen(0, (byte)2);
                     break;
                  }

                  setScreen(1, (byte)0);
               } else if (screenState[1] == 77 && dialog == null) {
                  if (result == 1) {
                     startLevel();
                     break;
                  }

                  setScreen(1, (byte)0);
               }

               // the simulation runs in steps of at most 85 ms
               int simTime = frameDelta <= 85L ? gameTime : (int)(gameTime - frameDelta);

               // Example: frameDelta 200 and gameTime 1200 start simTime at 1000, then step to
               // 1085, 1170 and 1200. With a frameDelta of 85 or less, the first step is clamped
               // to gameTime, so there is one step.
               do {
                  simTime += 85;
                  if (simTime > gameTime) {
                     simTime = gameTime;
                  }

                  // vehicles[0] is always the player. Only its update carries trailIndex, the
                  // highest skid buffer slot that paint walks.
                  for (int i = 0; i < vehicleCount; ++i) {
                     if (i == 0) {
                        trailIndex = vehicles[i].step(simTime, routeData, trailIndex);
                     } else {
                        vehicles[i].step(simTime, routeData, -1);
                     }
                  }

                  // Every unordered pair is tested once per step. runAi runs only
                  // after all pairs, so it sees every contact of the step.
                  for (int i = 0; i < vehicleCount; ++i) {
                     for (int j = i + 1; j < vehicleCount; ++j) {
                        vehicles[i].collide(vehicles[j]);
                     }
                  }

                  // A hard hit vibrates the device for 200 ms at most once per second. Slot 3 of
                  // lastSoundTimes is kept for this, and this vibration is gated by vibrateOn, not
                  // soundOn.
                  if (player.isBusy() && player.prevState.speed > 5000 && now - lastSoundTimes[3] > 1000L) {
                     int vibDur = 200;
                     if (vibrateOn) {
                        Display.getDisplay(midlet).vibrate(vibDur);
                     }

                     lastSoundTimes[3] = now;
                  }

                  for (int i = 0; i < vehicleCount; ++i) {
                     vehicles[i].runAi(vehicles, vehicleCount);
                  }
               } while (simTime != gameTime);

               // The arrow is only kept while the goal is off screen. Its frame is re-chosen from
               // the direction between player and goal every 200 ms.
               if (targetX >= 0 && targetY >= 0 && gameTime - lastRouteCheck > 200) {
                  lastRouteCheck = gameTime;
                  if (!isOnScreen(targetX, targetY)) {
                     int dist = MathUtil.angleOf((long)(player.state.screenX - targetX), (long)(player.state.screenY - targetY));
                     int angle = VehicleSprite.angleToFrame(dist, 16, 16);
                     hintAnim = Animation.create("arrow.anm3", angleNames[angle]);
                  } else if (hintAnim != null) {
                     hintAnim = null;
                  }
               }

               int lt = levelType;
               VehicleSprite[] llv = vehicles;
               Hashtable lrm = routeMap;
               boolean levelDone = false;
               switch(stage) {
               case STAGE_WAIT:
                  // A won level ends once its last dialog has been closed.
                  levelDone = dialog == null;
                  break;
               case STAGE_HALT:
                  if (dialog == null) {
                     // A lost level restarts once its dialog has been closed.
                     startLevel();
                  }
                  break;
               default:
                  // While the intro messages are up, the level clock restarts on each pass, so the
                  // level timers begin when play begins.
                  if (stage == STAGE_READY) {
                     stateTimes[0] = (long)gameTime;
                  }

                  switch(lt) {
                  // Level 1 runs its tasks in order: come, snake (6 zones), wall (4), parking_a,
                  // parking_b, speed. findWaypoint gives -1 outside every zone, so only a zone
                  // index at or above stageCounter counts.
                  case 1:
                     switch(stage) {
                     case STAGE_READY:
                        // The intro ends once the message queue has run out. The first task's zone
                        // then becomes the goal.
                        if (pendingMessages == null) {
                           focusOn(lrm, "come0");
                           player.resetToState();
                           stage = 1;
                           showDialog((byte)-127, MathUtil.getText(42));
                        }
                        break;
                     case 1: {
                        // The first zone, come0, must be entered. stageCounter is 0 here.
                        int hit = findWaypoint(llv[0].state.screenX, llv[0].state.screenY, "come", lrm);
                        if (hit == stageCounter) {
                           stage = 2;
                           focusOn(lrm, "snake0");
                           stageCounter = 0;
                           player.resetToState();
                           checkpointHits = loadRoute(lrm, "snake", 10, null);
                           showDialog((byte)-127, MathUtil.getText(34));
                        }
                        break;
                     }
                     case 2: {
                        // Entering zone stageCounter hides its marker and moves the goal on.
                        // Entering a later zone means a gate was skipped, which restarts the task
                        // with the player back at snake0. Lower zones and -1 are ignored.
                        int hit = findWaypoint(llv[0].state.screenX, llv[0].state.screenY, "snake", lrm);
                        if (hit >= stageCounter) {
                           if (hit == stageCounter) {
                              checkpointHits[(stageCounter << 1) + 1] = -10000;
                              checkpointHits[stageCounter << 1] = -10000;
                              if (++stageCounter == 6) {
                                 stage = 3;
                                 stageCounter = 0;
                                 focusOn(lrm, "wall0");
                                 player.resetToState();
                                 checkpointHits = loadRoute(lrm, "wall", 9, null);
                                 showDialog((byte)-127, MathUtil.getText(35));
                              } else {
                                 focusOn(lrm, "snake" + stageCounter);
                              }
                           } else if (hit != 0 && (hit != stageCounter || hit >= 6)) {
                              stageCounter = 0;
                              focusOn(lrm, "snake1");
                              checkpointHits = loadRoute(lrm, "snake", 9, null);
                              checkpointHits[1] = -10000;
                              checkpointHits[0] = -10000;
                              showDialog((byte)-127, MathUtil.getText(43) + ' ' + MathUtil.getText(34));
                              int[] sa = (int[])lrm.get("snake0");
                              player.placeAt(sa[1], sa[2], 270);
                              startPan(player.state.screenX, player.state.screenY);
                           }
                        }
                        break;
                     }
                     case 3: {
                        int hit;
                        // While player.isBusy() holds after the first zone, hit is forced to
                        // 99999, which takes the restart branch. Otherwise the wall task works
                        // like the snake task, with 4 zones.
                        if (player.isBusy() && stageCounter != 0) {
                           hit = 99999;
                        } else {
                           hit = findWaypoint(llv[0].state.screenX, llv[0].state.screenY, "wall", lrm);
                        }

                        if (hit >= stageCounter) {
                           if (hit == stageCounter) {
                              checkpointHits[(stageCounter << 1) + 1] = -10000;
                              checkpointHits[stageCounter << 1] = -10000;
                              if (++stageCounter == 4) {
                                 stage = 4;
                                 stageCounter = 0;
                                 focusOn(lrm, "parking_a0");
                                 player.resetToState();
                                 checkpointHits = loadRoute(lrm, "parking_a", 10, null);
                                 showDialog((byte)-127, MathUtil.getText(36));
                              } else {
                                 focusOn(lrm, "wall" + stageCounter);
                              }
                           } else if (hit != 0 && hit != stageCounter) {
                              stageCounter = 0;
                              focusOn(lrm, "wall1");
                              checkpointHits = loadRoute(lrm, "wall", 10, null);
                              checkpointHits[1] = -10000;
                              checkpointHits[0] = -10000;
                              showDialog((byte)-127, MathUtil.getText(43) + ' ' + MathUtil.getText(35));
                              int[] sa = (int[])lrm.get("wall0");
                              player.placeAt(sa[1], sa[2], 90);
                              startPan(player.state.screenX, player.state.screenY);
                           }
                        }
                        break;
                     }
                     case 4: {
                        int angle;
                        // Entering zone 0 arms the task and hides its marker. Any later zone then
                        // checks the heading: the task passes only when normalizeAngle gives a
                        // value outside 10 to 350, and otherwise restarts. isBusy after arming
                        // forces 100, a failing value.
                        if (player.isBusy() && stageCounter != 0) {
                           angle = 100;
                        } else {
                           int hit = findWaypoint(llv[0].state.screenX, llv[0].state.screenY, "parking_a", lrm);
                           if (stageCounter == 0 && hit == 0) {
                              checkpointHits[1] = -10000;
                              checkpointHits[0] = -10000;
                              ++stageCounter;
                              focusOn(lrm, "parking_a1");
                           }

                           // A hit at or below 0 leaves the stage switch: the car is outside every
                           // later zone.
                           if (hit <= 0) {
                              break;
                           }

                           angle = MathUtil.normalizeAngle(llv[0].state.heading);
                        }

                        if (angle >= 10 && angle <= 350) {
                           stageCounter = 0;
                           focusOn(lrm, "parking_a1");
                           checkpointHits = loadRoute(lrm, "parking_a", 10, null);
                           checkpointHits[1] = -10000;
                           checkpointHits[0] = -10000;
                           showDialog((byte)-127, MathUtil.getText(43) + ' ' + MathUtil.getText(36));
                           int[] sa = (int[])lrm.get("parking_a0");
                           player.placeAt(sa[1], sa[2], 90);
                           startPan(player.state.screenX, player.state.screenY);
                           break;
                        }

                        stageCounter = 0;
                        stage = 5;
                        focusOn(lrm, "parking_b0");
                        player.resetToState();
                        checkpointHits = loadRoute(lrm, "parking_b", 10, null);
                        showDialog((byte)-127, MathUtil.getText(37));
                        break;
                     }
                     case 5: {
                        int angle;
                        // Works like parking_a, but the heading must be strictly between 80 and
                        // 100. isBusy after arming forces 0, which fails.
                        if (player.isBusy() && stageCounter != 0) {
                           angle = 0;
                        } else {
                           int hit = findWaypoint(llv[0].state.screenX, llv[0].state.screenY, "parking_b", lrm);
                           if (stageCounter == 0 && hit == 0) {
                              checkpointHits[1] = -10000;
                              checkpointHits[0] = -10000;
                              ++stageCounter;
                              focusOn(lrm, "parking_b1");
                           }

                           if (hit <= 0) {
                              break;
                           }

                           angle = MathUtil.normalizeAngle(llv[0].state.heading);
                        }

                        if (angle > 80 && angle < 100) {
                           stage = 6;
                           stageCounter = 0;
                           focusOn(lrm, "speed0");
                           player.resetToState();
                           // The speed zones are named by their target speed. values maps 0, 15,
                           // 30, 45 and 1000 to marker pairs 0 to 4, so "speed30" is stored in
                           // pair 2.
                           checkpointHits = loadRoute(lrm, "speed", -1, new int[]{0, 15, 30, 45, 1000});
                           showDialog((byte)-127, MathUtil.getText(38));
                           stageTimer = -1;
                           break;
                        }

                        stageCounter = 0;
                        focusOn(lrm, "parking_b1");
                        checkpointHits = loadRoute(lrm, "parking_b", 10, null);
                        checkpointHits[1] = -10000;
                        checkpointHits[0] = -10000;
                        showDialog((byte)-127, MathUtil.getText(43) + ' ' + MathUtil.getText(37));
                        int[] sa = (int[])lrm.get("parking_b0");
                        player.placeAt(sa[1], sa[2], 180);
                        startPan(player.state.screenX, player.state.screenY);
                        break;
                     }
                     case 6: {
                        // stageCounter holds the target speed (15, 30 or 45), or 1000 for the last
                        // zone. Until zone 0 is entered nothing counts, and a zone below the
                        // current target is ignored.
                        int hit = findWaypoint(llv[0].state.screenX, llv[0].state.screenY, "speed", lrm);
                        if (stageCounter == 0 && hit != stageCounter || hit < stageCounter && stageCounter != 1000) {
                           break;
                        }

                        if (hit == stageCounter && stageCounter == 0) {
                           checkpointHits[1] = -10000;
                           checkpointHits[0] = -10000;
                           stageCounter = 15;
                           focusOn(lrm, "speed" + stageCounter);
                           break;
                        }

                        // Once stageCounter is 1000, the level is won on the first pass with
                        // state.speed below 1000, and the closing messages are queued.
                        if (stageCounter == 1000) {
                           if (llv[0].state.speed < 1000) {
                              queueMessage(55, 22);
                              queueMessage(56, 23);
                              queueMessage(57, 22);
                              queueMessage(58, 23);
                              queueMessage(59, 22);
                              queueMessage(101, 0);
                              setStage(true, -1);
                           }
                           break;
                        }

                        // Speed in the units of the target, derived from velY the same way paint
                        // derives it for the blinking clock.
                        int kmh = MathUtil.percentOf(llv[0].state.velY, 700) / 1000;
                        if (hit == stageCounter) {
                           // the speed has to be held for a second inside the zone
                           if (stageTimer >= 0 && gameTime - stageTimer >= 1000) {
                              // stageCounter / 15 is the marker pair: 15 gives 1, 30 gives 2 and
                              // 45 gives 3. After 45 the goal becomes the final zone.
                              checkpointHits[(stageCounter / 15 << 1) + 1] = -1000;
                              checkpointHits[stageCounter / 15 << 1] = -1000;
                              if ((stageCounter += 15) > 45) {
                                 stageCounter = 1000;
                              }

                              stageTimer = -1;
                              focusOn(lrm, "speed" + stageCounter);
                              break;
                           }

                           // Being within 2 of the target starts the one-second timer, and leaving
                           // that band clears it.
                           if (kmh >= stageCounter - 2 && kmh <= stageCounter + 2) {
                              if (stageTimer < 0) {
                                 stageTimer = gameTime;
                              }
                              break;
                           }

                           stageTimer = -1;
                           break;
                        }

                        // Entering a later zone than the target restarts the task: the player goes
                        // back to speed0, its marker is hidden, and speed15 becomes the goal.
                        if (hit != stageCounter && stageCounter != 0) {
                           stageCounter = 0;
                           focusOn(lrm, "speed15");
                           checkpointHits = loadRoute(lrm, "speed", -1, new int[]{0, 15, 30, 45, 1000});
                           checkpointHits[1] = -1000;
                           checkpointHits[0] = -1000;
                           stageTimer = -1;
                           showDialog((byte)-127, MathUtil.getText(43) + ' ' + MathUtil.getText(38));
                           int[] sa = (int[])lrm.get("speed0");
                           player.placeAt(sa[1], sa[2], 270);
                           startPan(player.state.screenX, player.state.screenY);
                        }
                        break;
                     }
                     }
                     break;
                  case 2:
                     switch(stage) {
                     case STAGE_READY:
                        if (pendingMessages == null) {
                           // Level 2: the intro text is shown, then stage 0 runs the service
                           // zones.
                           showDialog((byte)-127, MathUtil.getText(39));
                           stage = 0;
                        }
                        break;
                     default:
                        // Each service zone counts once. Entering it sets its pair in
                        // checkpointHits to -10000, which also stops its marker. stageCounter
                        // picks the text in visit order, and the zone picks the cost put in for
                        // '$'.
                        for (int zone = 0; zone < serviceZones.length; ++zone) {
                           if (checkpointHits[zone << 1] != -10000 && MathUtil.contains(serviceZones[zone], player.state.screenX, player.state.screenY)) {
                              checkpointHits[(zone << 1) + 1] = -10000;
                              checkpointHits[zone << 1] = -10000;
                              String msg = "";
                              int cost = 0;
                              switch(stageCounter) {
                              case 0:
                                 msg = MathUtil.getText(44);
                                 break;
                              case 1:
                                 msg = MathUtil.getText(45);
                                 break;
                              case 2:
                                 msg = MathUtil.getText(46);
                              }

                              switch(zone) {
                              case 0:
                                 cost = 1000;
                                 break;
                              case 1:
                                 cost = 700;
                                 break;
                              case 2:
                                 cost = 800;
                              }

                              // Example: a second visit, made at zone 1, shows text 45 with '$'
                              // replaced by "700$".
                              showDialog((byte)-127, MathUtil.replace(msg, '$', cost + "$"));
                              ++stageCounter;
                              player.resetToState();
                           }
                        }

                        // All three visits win the level.
                        if (stageCounter == 3) {
                           queueMessage(65, 23);
                           queueMessage(66, 22);
                           queueMessage(67, 23);
                           queueMessage(103, 23);
                           setStage(true, -1);
                           break;
                        }

                        // With a limit of -1 only the health rule of isTimedOut applies. The level
                        // is lost with text 102.
                        if (isTimedOut(-1, -1)) {
                           stageTimer = gameTime;
                           setStage(false, 102);
                        }
                     }
                     break;
                  case 3:
                     switch(stage) {
                     case STAGE_READY:
                        if (pendingMessages == null) {
                           showDialog((byte)-127, MathUtil.replace(MathUtil.getText(41), '$', "250$"));
                           stage = 1;
                           // Setting stageTimer 35 s back makes the next pass pick a pickup point
                           // at once.
                           stageTimer = gameTime - 35000;
                           fireAnim = null;
                        }
                        break;
                     case 1:
                        // flags 0 to 4 make each tip appear once per level. flags[6] is the time
                        // warning of isTimedOut.
                        if (dialog == null && !flags[0]) {
                           flags[0] = true;
                           showDialog((byte)-127, MathUtil.getText(47));
                        }

                        // Fares adding up to 250 win the level.
                        if (stageCounter >= 250) {
                           setStage(true, -1);
                           queueMessage(70, 22);
                           queueMessage(71, 23);
                           queueMessage(72, 22);
                           queueMessage(105, 22);
                           break;
                        }

                        // the passenger has been reached: pick a destination
                        if (targetX >= 0 && targetY >= 0 && MathUtil.distance((long)player.state.screenX, (long)player.state.screenY,
                              (long)targetX, (long)targetY) <= 10) {
                           stageTimer = gameTime;
                           stage = 3;
                           fireAnim = null;
                           // The destination must be at least fromSlots(visionRadius), 220 pixels,
                           // away. If 10 random tries fail, a quarter of that distance is tried:
                           // fromSlots(11000) is 55 pixels.
                           if (!findTarget(player.state.screenX, player.state.screenY, checkpointHits, 0, 0, fromSlots((long)visionRadius), 10)) {
                              findTarget(player.state.screenX, player.state.screenY, checkpointHits, 0, 0, fromSlots((long)(visionRadius >> 2)), 10);
                           }

                           if (!flags[4] && dialog == null) {
                              flags[4] = true;
                              showDialog((byte)-127, MathUtil.getText(51));
                              player.resetToState();
                           }
                           break;
                        }

                        // Every 35 s without a pickup, a new pickup point is chosen, and fireAnim
                        // holds one of the numbered man animations drawn at the goal. If no point
                        // is found, the goal is cleared.
                        if (gameTime - stageTimer >= 35000) {
                           stageTimer = gameTime;
                           if (findTarget(player.state.screenX, player.state.screenY, checkpointHits, 0, 0, fromSlots((long)visionRadius), 10)) {
                              fireAnim = Animation.create("man.anm3", "" + (1 + MathUtil.random(4)));
                              if (!flags[1] && dialog == null) {
                                 flags[1] = true;
                                 showDialog((byte)-127, MathUtil.getText(48));
                                 player.resetToState();
                              }
                              break;
                           }

                           fireAnim = null;
                           targetY = -1;
                           targetX = -1;
                        }
                        break;
                     case 3:
                        if (targetX >= 0 && targetY >= 0 && MathUtil.distance((long)player.state.screenX, (long)player.state.screenY,
                              (long)targetX, (long)targetY) <= 10) {
                           // popupTimer first holds the fare, 35 plus MathUtil.random(15), and then the
                           // time the popup started. paint draws the popup while popupTimer is
                           // above 0, and it is cleared to -1 after 3 s.
                           popupTimer = 35 + MathUtil.random(15);
                           // The fare is added to the money before popupTimer is reused for the
                           // popup's start time.
                           stageCounter += popupTimer;
                           popupText = "$" + popupTimer;
                           popupTimer = gameTime;
                           popupX = player.getX();
                           popupY = player.getY();
                           targetY = -1;
                           targetX = -1;
                           // The next pickup point is chosen on the next pass.
                           stageTimer = gameTime - 35000;
                           stage = 1;
                           if (!flags[3] && dialog == null) {
                              flags[3] = true;
                              showDialog((byte)-127, MathUtil.getText(50));
                              player.resetToState();
                           }
                           break;
                        }

                        // Missing the 35 s delivery window drops the passenger without pay and
                        // returns to searching.
                        if (gameTime - stageTimer >= 35000) {
                           stage = 1;
                           stageTimer = gameTime - 35000;
                           targetY = -1;
                           targetX = -1;
                           if (!flags[2] && dialog == null) {
                              flags[2] = true;
                              showDialog((byte)-127, MathUtil.getText(49));
                              player.resetToState();
                           }
                        }
                     }

                     // The fare popup lasts 3 s.
                     if (popupTimer != -1 && gameTime - popupTimer > 3000) {
                        popupTimer = -1;
                     }

                     // Five minutes, with warning flag 6.
                     if (stage != STAGE_HALT && isTimedOut(300000, 6)) {
                        setStage(false, 104);
                     }
                     break;
                  case 4:
                     switch(stage) {
                     case STAGE_READY:
                        // Level 4 is a run to the finish, back to the start, and to the finish
                        // again.
                        finishZone = getZone(lrm, "finish");
                        focusOn(lrm, "finish");
                        queueMessage(74, 25);
                        queueMessage(75, 23);
                        queueMessage(76, 25);
                        stage = 1;
                        break;
                     case 1:
                        if (MathUtil.contains(finishZone, player.getX(), player.getY())) {
                           queueMessage(73, 23);
                           stage = 2;
                           // The return zone has the finish zone's size, centred on the player's
                           // start point.
                           finishZone = new ClipRect(startX - finishZone.width / 2, startY - finishZone.height / 2, finishZone.width, finishZone.height);
                           focusOn(lrm, "start" + startIndex);
                           player.resetToState();
                        }
                        break;
                     case 2:
                        if (MathUtil.contains(finishZone, player.getX(), player.getY())) {
                           queueMessage(77, 25);
                           queueMessage(78, 23);
                           queueMessage(79, 25);
                           queueMessage(80, 23);
                           queueMessage(81, 25);
                           finishZone = getZone(lrm, "finish");
                           focusOn(lrm, "finish");
                           player.resetToState();
                           stage = 3;
                        }
                        break;
                     case 3:
                        if (MathUtil.contains(finishZone, player.getX(), player.getY())) {
                           queueMessage(82, 22);
                           queueMessage(83, 23);
                           queueMessage(84, 22);
                           queueMessage(107, 0);
                           setStage(true, -1);
                        }
                     }

                     // Five minutes, with warning flag 0.
                     if (stage != STAGE_HALT && isTimedOut(300000, 0)) {
                        setStage(false, 106);
                     }
                     break;
                  case 5:
                     switch(stage) {
                     // Level 5 visits point0, point1 and point2 in order within three minutes.
                     case STAGE_READY:
                        stage = 1;
                        queueMessage(85, 25);
                        queueMessage(86, 23);
                        queueMessage(87, 25);
                        focusOn(lrm, "point0");
                        finishZone = getZone(lrm, "point0");
                        break;
                     case 1:
                        if (isTimedOut(180000, 0)) {
                           setStage(false, 108);
                           break;
                        }

                        if (MathUtil.contains(finishZone, player.getX(), player.getY())) {
                           // The third point makes stageCounter 3, which wins instead of setting a
                           // next goal.
                           if (++stageCounter < 3) {
                              switch(stageCounter) {
                              case 1:
                                 queueMessage(88, 25);
                                 break;
                              case 2:
                                 queueMessage(90, 22);
                                 queueMessage(89, 23);
                              }

                              finishZone = getZone(lrm, "point" + stageCounter);
                              focusOn(lrm, "point" + stageCounter);
                           } else {
                              queueMessage(109, 0);
                              setStage(true, -1);
                           }

                           player.resetToState();
                        }
                     }
                     break;
                  case 6:
                     // Level 6: the player flees a chasing car and must reach finishZone.
                     if (stage == STAGE_READY) {
                        queueMessage(92, 24);
                        queueMessage(93, 23);
                        queueMessage(94, 24);
                        queueMessage(40, 0);
                        stage = 2;
                     }

                     // Until the level is won, each pass either ends it at the finish or steers
                     // the chaser.
                     if (stage != STAGE_WAIT) {
                        if (MathUtil.contains(finishZone, player.state.screenX, player.state.screenY)) {
                           setStage(true, -1);
                           queueMessage(98, 23);
                           queueMessage(99, 22);
                           queueMessage(111, 0);
                           queueMessage(112, 0);
                        } else {
                           // steering of the chasing car
                           VehicleSprite player2 = player;
                           VehicleSprite enemy = llv[1];
                           // laneFlip toggles about once a second. lastFlipTime holds the chaser's
                           // state.time at the last toggle and is compared with elapsedTime.
                           if (elapsedTime - lastFlipTime > 1000L) {
                              lastFlipTime = enemy.state.time;
                              laneFlip = !laneFlip;
                           }

                           // ahead buckets the gap between the cars along posY into 2, 1, -1 and
                           // 0, using each car's length. side tells whether the chaser's front
                           // touches the player (0), whether it lies wholly to one side (-1 or 1),
                           // or whether they overlap across (2).
                           int ahead = -100;
                           if (enemy.state.posY + (enemy.size >> 1) < player2.state.posY - player2.size) {
                              ahead = 2;
                           } else if (enemy.state.posY <= player2.state.posY) {
                              ahead = 1;
                           } else if (enemy.state.posY - (enemy.size >> 1) > player2.state.posY + (player2.size >> 1) + player2.size) {
                              ahead = -1;
                           } else if (enemy.state.posY > player2.state.posY) {
                              ahead = 0;
                           }

                           int side;
                           if (enemy.pendingCollisions.contains(player2)) {
                              side = 0;
                           } else if (enemy.state.posX + enemy.radius < player2.state.posX - player2.radius) {
                              side = -1;
                           } else if (enemy.state.posX - enemy.radius > player2.state.posX + player2.radius) {
                              side = 1;
                           } else {
                              side = 2;
                           }

                           // A side counts as clear when surfaceAt, 10 pixels to that side of the
                           // chaser, returns 0.
                           boolean rightClear = MathUtil.surfaceAt(enemy.state.screenX + 10, enemy.state.screenY, routeData) == 0;
                           boolean leftClear = MathUtil.surfaceAt(enemy.state.screenX - 10, enemy.state.screenY, routeData) == 0;
                           // Every branch straightens toward heading 90, where 87 to 93 counts as
                           // straight. Headings 70 and 120 bound the turn toward the player.
                           switch(ahead) {
                           // ahead -1: the chaser accelerates and turns toward the player's side,
                           // or straightens when they overlap across.
                           case -1:
                              enemy.accelerate();
                              switch(side) {
                              case -1:
                                 if (enemy.state.heading > 70) {
                                    enemy.steerRight();
                                 } else {
                                    enemy.centerSteer();
                                 }
                                 break;
                              case 1:
                                 if (enemy.state.heading < 120) {
                                    enemy.steerLeft();
                                 } else {
                                    enemy.centerSteer();
                                 }
                                 break;
                              default:
                                 if (enemy.state.heading > 93 && rightClear) {
                                    enemy.steerRight();
                                 } else if (enemy.state.heading < 87 && leftClear) {
                                    enemy.steerLeft();
                                 } else {
                                    enemy.centerSteer();
                                    enemy.state.heading = 90;
                                 }
                              }
                              break;
                           // ahead 0: with the cars overlapping, the chaser turns toward the
                           // player and brakes while its turnRate is at least the player's speed.
                           // Side by side, it accelerates and straightens.
                           case 0:
                              if (side != -1 && side != 1) {
                                 if (enemy.state.posX > player2.state.posX && rightClear) {
                                    if (enemy.state.heading > 70) {
                                       enemy.steerRight();
                                    } else {
                                       enemy.centerSteer();
                                    }
                                 } else if (enemy.state.heading < 120) {
                                    enemy.steerLeft();
                                 } else {
                                    enemy.centerSteer();
                                 }

                                 if (enemy.state.turnRate >= player2.state.speed) {
                                    enemy.brake();
                                 } else {
                                    enemy.accelerate();
                                 }
                                 break;
                              }

                              enemy.accelerate();
                              enemy.centerSteer();
                              if (enemy.state.heading > 93 && rightClear) {
                                 enemy.steerRight();
                              } else if (enemy.state.heading < 87 && leftClear) {
                                 enemy.steerLeft();
                              } else {
                                 enemy.state.heading = 90;
                              }
                              break;
                           // ahead 1: laneFlip alternates each second between straightening while
                           // coasting and pushing toward the player's posX. If the cars are or
                           // just were in contact, it brakes instead of pushing.
                           case 1:
                              if (laneFlip) {
                                 if (enemy.state.heading > 93 && rightClear) {
                                    enemy.steerRight();
                                 } else if (enemy.state.heading < 87 && leftClear) {
                                    enemy.steerLeft();
                                 }

                                 enemy.coast();
                              } else if (!enemy.pendingCollisions.contains(player) && !enemy.lastCollisions.contains(player)) {
                                 if (enemy.state.posX < player2.state.posX) {
                                    enemy.steerRight();
                                 } else {
                                    enemy.steerLeft();
                                 }

                                 enemy.accelerate();
                              } else {
                                 enemy.brake();
                                 enemy.centerSteer();
                              }
                              break;
                           // ahead 2: the chaser straightens, braking while its turnRate is above
                           // 0.
                           case 2:
                              if (enemy.state.heading > 93 && rightClear) {
                                 enemy.steerRight();
                              } else if (enemy.state.heading < 87 && leftClear) {
                                 enemy.steerLeft();
                              } else {
                                 enemy.state.heading = 90;
                              }

                              if (enemy.state.turnRate > 0) {
                                 enemy.brake();
                              } else {
                                 enemy.accelerate();
                              }
                           }

                           // Steering is cut as speed rises. percentOf keeps 100 - speedShare, and
                           // the cap of 85 means at least 15 is always kept.
                           int speedShare = MathUtil.toPercent(enemy.state.speed, enemy.speedLimit >> 1);
                           if (speedShare > 85) {
                              speedShare = 85;
                           }

                           // Both states get the reduced offset, so the next step starts from it.
                           enemy.state.steerOffset = enemy.prevState.steerOffset = MathUtil.percentOf(enemy.state.steerOffset, 100 - speedShare);
                           // Near an edge of the surface, the chaser turns away from it, whatever
                           // was chosen above.
                           if (!leftClear) {
                              enemy.steerRight();
                           } else if (!rightClear) {
                              enemy.steerLeft();
                           }
                        }
                     }

                     switch(stage) {
                     // Stage 1 is the fire burning the player, and stage 2 is the player having
                     // escaped it.
                     case 1:
                        // The fire animation is restarted once it has run through, with its frame
                        // aimed between the cars.
                        if (fireAnim != null && gameTime - fireAnim.getStartTime() > fireAnim.getDuration()) {
                           int distFire = MathUtil.angleOf((long)(llv[1].state.screenX - player.state.screenX), (long)(llv[1].state.screenY - player.state.screenY));
                           int angleFire = VehicleSprite.angleToFrame(distFire, 8, 16);
                           Animation.restart(fireAnim = Animation.create("fire.anm3", angleNames[angleFire]));
                        }

                        // damage grows while the player is within reach of the fire
                        stageCounter += (gameTime - stageTimer) * 7;
                        stageTimer = gameTime;
                        // Example: 1000 ms in the fire adds 7000, that is 7 damage points. The
                        // +500 rounds to the nearest thousand.
                        player.setDamage((stageCounter + 500) / 1000);
                        // Above speed 6000 the player escapes the fire.
                        if (player.state.speed > 6000) {
                           stage = 2;
                        }
                        break;
                     case 2:
                        // In stage 2, more than 1.2 s below speed 6000 restarts the fire.
                        // stageCounter restarts from the current health, so damage carries on:
                        // health 75 gives 25000, that is 25.
                        if (stageTimer > 0 && gameTime - stageTimer > 1200) {
                           stage = 1;
                           stageCounter = (100 - player.getHealth()) * 1000;
                           int distFire = MathUtil.angleOf((long)(llv[1].state.screenX - player.state.screenX), (long)(llv[1].state.screenY - player.state.screenY));
                           int angleFire = VehicleSprite.angleToFrame(distFire, 8, 16);
                           fireAnim = Animation.create("fire.anm3", angleNames[angleFire]);
                           stageTimer = gameTime;
                           break;
                        }

                        // stageTimer marks when the player dropped below speed 6000, and is
                        // cleared again above it.
                        if (player.state.speed < 6000 && stageTimer < 0) {
                           stageTimer = gameTime;
                        }

                        if (player.state.speed > 6000 && stageTimer > 0) {
                           stageTimer = -1;
                        }
                     }

                     // The level is lost once health has been 0 for 2.5 s.
                     if (stage != STAGE_HALT && isTimedOut(-1, -1)) {
                        setStage(false, -1);
                        stageTimer = gameTime;
                        queueMessage(95, 25);
                        queueMessage(96, 23);
                        queueMessage(97, 25);
                        queueMessage(110, 0);
                     }
                  }
               }

               // After a won level the next one loads, and after level 6 play returns to level 1
               // and the main menu. The reached level is saved, and menu 0 is rebuilt because item
               // 14 depends on it.
               if (levelDone) {
                  if (++levelType > 6) {
                     levelType = 1;
                     setScreen(0, (byte)2);
                  } else {
                     setScreen(0, (byte)3);
                     setScreen(1, (byte)4);
                  }

                  saveState();
                  showLayer((byte)0, hudSheet);
                  break;
               }

               // The camera moves after the cars, so the view matches the positions paint draws.
               updateCamera(now, player);
               // traffic: drop cars that are far away, spawn new ones outside the screen
               if (gameTime - lastSpawn >= 1500) {
                  lastSpawn = gameTime;

                  for (int route = 0; route < routePoints.length; ++route) {
                     int[] rp = routePoints[route];
                     VehicleSprite[] group = vehicleGroups[route];

                     for (int slot = 0; slot < rp.length >> 1; ++slot) {
                        if (group[slot] != null && MathUtil.distance((long)(int)player.state.posX, (long)(int)player.state.posY,
                              (long)(int)group[slot].state.posX, (long)(int)group[slot].state.posY) > spawnRadius) {
                           // The search starts at 1 because slot 0 is the player. Later cars shift
                           // down one place, keeping their order.
                           for (int other = 1; other < vehicleCount; ++other) {
                              if (vehicles[other] == group[slot]) {
                                 vehicles[other] = null;
                                 System.arraycopy(vehicles, other + 1, vehicles, other, vehicleCount - other - 1);
                                 --vehicleCount;
                                 break;
                              }
                           }

                           group[slot] = null;
                        } else if (!isOnScreen(fromSlots((long)rp[slot + slot]), fromSlots((long)rp[slot + slot + 1])) && vehicleCount != 9
                              && group[slot] == null && MathUtil.distance(player.state.posX, player.state.posY, rp[slot + slot], rp[slot + slot + 1]) <= visionRadius) {
                           boolean nearbyCar = false;

                           for (int other = 0; other < vehicleCount; ++other) {
                              // 9000 posX units are 45 pixels by fromSlots. A car that close
                              // blocks the spawn.
                              if (MathUtil.distance(vehicles[other].state.posX, vehicles[other].state.posY, rp[slot + slot], rp[slot + slot + 1]) < 9000) {
                                 nearbyCar = true;
                                 break;
                              }
                           }

                           if (!nearbyCar) {
                              int roll;
                              int kind;
                              // Rolls below 70 give kind 1, 70 to 84 give kind 2, and higher rolls
                              // give kind 3.
                              if ((roll = MathUtil.random(100)) < 70) {
                                 kind = 1;
                              } else if (roll >= 70 && roll < 85) {
                                 kind = 2;
                              } else {
                                 kind = 3;
                              }

                              VehicleSprite car = new VehicleSprite(kind);
                              group[slot] = car;
                              group[slot].retire(true);
                              group[slot].disableAutoAlign(false);
                              // The car drives from point slot toward the next point. After the
                              // last point, it heads back to point 0.
                              group[slot].setPath(rp, slot, slot + 1 == rp.length >> 1 ? 0 : slot + 1);
                              vehicles[vehicleCount++] = car;
                           }
                        }
                     }
                  }
               }
               break;
            }
            case 5:
               // Logo screen. The first pass does the one-time setup and sets screenState[1]
               // directly to mark it done, so stateTimes[1] is left alone and the 1.5 s wait
               // counts from entering screen 5.
               if (screenState[1] == 0) {
                  loadState();
                  MathUtil.loadObjectFile("gfx2.obj");
                  MathUtil.acquireSkin(hudSheet = MathUtil.loadSkin("gfx2.obj", "interface.png"));
                  MathUtil.acquireSkin(MathUtil.textSkin = MathUtil.loadSkin("gfx2.obj", "txt.png"));
                  MathUtil.initGraphics();
                  MathUtil.attach(midlet);
                  ThemeSkin hud = hudSheet;
                  // Builds the four menus: 0 main, 1 pause, 2 options and 3 yes/no.
                  showLayer((byte)0, hud);
                  showLayer((byte)1, hud);
                  showLayer((byte)2, hud);
                  showLayer((byte)3, hud);
                  screenState[1] = 100;
                  break;
               }

               if (now - stateTimes[0] > 1500L) {
                  // Then comes the startup loading screen, which leads to screen 6.
                  setScreen(0, (byte)3);
                  setScreen(1, (byte)6);
               }
               break;
            case 6:
               // Result 1 turns soundOn on and 2 turns it off. A cancelled dialog (0) keeps
               // the stored value.
               if (dialog == null) {
                  boolean enabled = soundOn;
                  switch(result) {
                  case 1:
                     enabled = true;
                     break;
                  case 2:
                     enabled = false;
                  }

                  setSoundOn(enabled);
                  setScreen(0, (byte)2);
                  break;
               }

               // The yes/no menu animates while the question is open.
               CarouselList.instances[3].update(now);
            }

            // wait releases the monitor, so paint's notifyAll can wake this thread. If wait
            // throws, running turns false and the loop ends.
            frameReady = false;
            this.repaint();
            synchronized(this) {
               try {
                  while (!frameReady) {
                     this.wait();
                  }
               } catch (Exception e) {
                  running = false;
               }
            }
         }
      }

      // Reached once running is false.
      saveState();
      midlet.notifyDestroyed();
   }

   private static void setScreen(int layer, byte screen) {
      // Pause menu requests are dropped while another dialog exists.
      if (layer == 1 && screen == 66 && dialog != null) {
         return;
      }

      // Previous main screen, used below to decide whether the cover must be loaded again.
      byte prev = screenState[0];

      // Layers 3 down to layer are set to 0, and the target layer gets its new value at the end.
      // Cleanup of the screen being left only runs when layer is 0.
      for (int i = 3; i >= layer; --i) {
         byte newScreen = i == layer ? screen : 0;
         switch(i) {
         case 0:
            switch(screenState[i]) {
            case 2:
               if (newScreen != 2) {
                  if (dialog != null) {
                     dialog.setState((byte)1);
                  }

                  coverImage = null;
               }
               break;
            case 4:
               // Leaving the level screen frees the level, its cars and its animations. loadLevel
               // and startLevel build them again.
               Camera.release();
               VehicleSprite.releaseAssets();
               finishZone = null;
               routePoints = null;
               rightTrails = null;
               leftTrails = null;
               vehicles = null;
               vehicleGroups = null;
               player = null;
               routeData = null;
               routeMap = null;
               checkpointHits = null;
               fireAnim = null;
               hintAnim = null;
               serviceZones = null;
               flags = null;
               popupText = null;
               MathUtil.releaseSkin(gfxSheet);
               gfxSheet = null;
               Animation.unload("point.anm3");
               Animation.unload("arrow.anm3");
               Animation.unload("fire.anm3");
               Animation.unload("man.anm3");
               break;
            case 5:
               coverImage = null;
            }
         }

         screenState[i] = 0;
      }

      switch(layer) {
      case 0:
         // Entering any main screen stops the current sound.
         sound.stop();
         switch(screen) {
         case 2:
            // The cover is reused when coming from the startup question or from the menu itself.
            if (prev != 6 && prev != 2) {
               coverImage = null;
               coverImage = MathUtil.loadImage("cover.png");
            }

            playSound(1);
            showDialog((byte)0, null);
            break;
         case 3:
            screenState[2] = 0;
            break;
         case 4:
            // Clearing dialog lets startLevel's queued messages open a fresh one.
            dialog = null;
            startLevel();
            break;
         case 5:
            coverImage = null;
            coverImage = MathUtil.loadImage("logo_shamrock.png");
            break;
         case 6:
            showDialog((byte)3, MathUtil.getText(26));
            // Item 0, id 10, is preselected when sound is on, item 1 otherwise. The dialog's tag
            // stays 0 until up or down is pressed, so accepting at once keeps the stored value.
            CarouselList.instances[3].setSelected(soundOn ? 0 : 1);
            break;
         case 7:
            running = false;
         }
         break;
      case 1:
         switch(screen) {
         case 11:
            // Confirmations start on item 1, id 11. Their tag is 0 until the selection moves, and
            // every caller treats a result other than 1 as no.
            CarouselList.instances[3].setSelected(1);
            showDialog((byte)3, MathUtil.getText(32));
            break;
         case 22:
            CarouselList.instances[3].setSelected(1);
            showDialog((byte)3, MathUtil.getText(30));
            break;
         case 33:
            CarouselList.instances[2].setSelected(0);
            showDialog((byte)2, null);
            break;
         case 44: {
            String m = MathUtil.getText(0) + '\n';
            m = m + MathUtil.getText(1) + '\n';
            showDialog((byte)-127, m + appVersion);
            break;
         }
         case 55:
            showDialog((byte)-127, MathUtil.getText(5));
            break;
         case 66:
            showDialog((byte)1, null);
            break;
         case 77:
            CarouselList.instances[3].setSelected(1);
            showDialog((byte)3, MathUtil.getText(31));
            break;
         case 88:
            CarouselList.instances[3].setSelected(1);
            showDialog((byte)3, MathUtil.getText(21));
         }
      }

      // The loading and logo timers count from this stamp.
      screenState[layer] = screen;
      stateTimes[layer] = now;
   }

   /**
    * Runs on the event thread and only stores the code. A second press before the next pass
    * replaces the first.
    */
   protected final void keyPressed(int key) {
      pendingKey = key;
   }

   /**
    * Stores the code for the next pass of the game loop, the same way.
    */
   protected final void keyReleased(int key) {
      releasedKey = key;
   }

   /**
    * Draws only after the game loop has finished an update (frameReady false). It then hands the
    * turn back by setting frameReady and notifying the loop thread.
    */
   public final void paint(Graphics g) {
      if (!frameReady) {
         // The screen is taken as a fixed 176 by 220 pixels.
         g.setClip(0, 0, 176, 220);
         g.setColor(255, 255, 255);
         g.fillRect(0, 0, 176, 220);
         Graphics gr = g;
         switch(screenState[0]) {
         case 2:
         case 6:
            gr.drawImage(coverImage, 176 - coverImage.getWidth() >> 1, 220 - coverImage.getHeight() >> 1, 0);
            break;
         case 3: {
            gr.setColor(0);
            gr.fillRect(0, 0, 176, 220);
            // The loading screen shows text 33 followed by the current step.
            String text = MathUtil.getText(33) + screenState[2];
            MathUtil.drawText(gr, 176 - MathUtil.textWidth(text, 0) >> 1, 220 - MathUtil.fontHeights[0] >> 1, text, 0);
            break;
         }
         case SCREEN_GAMEPLAY: {
            // The world is drawn below the top HUD bar, offset by that bar's height.
            int UI_HEIGHT = hudSheet.regions[1].height;
            Camera.draw(gr, 0, UI_HEIGHT, elapsedTime);
            gr.setColor(0);

            // skid marks
            for (int i = 0; i <= trailIndex; ++i) {
               int[] rl;
               if ((rl = leftTrails[i]) != null) {
                  int[] rr = rightTrails[i];
                  int count = rl[0];

                  // Points are x,y pairs from index 1, and segment j joins point j-1 to point j: j
                  // 1 joins indices 1,2 to 3,4. The left and right buffers are drawn as two
                  // parallel lines.
                  for (int j = 1; j < count; ++j) {
                     int x2 = j + 1 + j;
                     int x3 = rl[x2] - Camera.viewX;
                     int y3 = rl[x2 + 1] - Camera.viewY;
                     int x4 = rr[x2] - Camera.viewX;
                     int y4 = rr[x2 + 1] - Camera.viewY;
                     x2 -= 2;
                     int x1 = rl[x2] - Camera.viewX;
                     int y1 = rl[x2 + 1] - Camera.viewY;
                     int x2b = rr[x2] - Camera.viewX;
                     int y2 = rr[x2 + 1] - Camera.viewY;
                     gr.drawLine(x1, y1 + UI_HEIGHT, x3, y3 + UI_HEIGHT);
                     gr.drawLine(x2b, y2 + UI_HEIGHT, x4, y4 + UI_HEIGHT);
                  }
               }
            }

            // Animated marker at the goal.
            if (targetX >= 0 && targetY >= 0 && isOnScreen(targetX, targetY)) {
               Animation.drawByName(gr, "point.anm3", "1", targetX - Camera.viewX, UI_HEIGHT + targetY - Camera.viewY, now, -1L, true, false);
            }

            // Level 1 markers: region 4, centred on each point, except at the goal, which already
            // has the animated marker.
            if (levelType == 1 && checkpointHits != null) {
               for (int i = 0; i < checkpointHits.length >> 1; ++i) {
                  if ((targetX != checkpointHits[i << 1] || targetY != checkpointHits[(i << 1) + 1])
                        && isOnScreen(checkpointHits[i << 1], checkpointHits[(i << 1) + 1])) {
                     MathUtil.drawRegion(gr, gfxSheet, 4, checkpointHits[i << 1] - Camera.viewX - (gfxSheet.regions[4].width >> 1),
                           UI_HEIGHT + checkpointHits[(i << 1) + 1] - Camera.viewY - (gfxSheet.regions[4].height >> 1));
                  }
               }
            } else if (levelType == 2 && checkpointHits != null) {
               for (int i = 0; i < checkpointHits.length >> 1; ++i) {
                  if (isOnScreen(checkpointHits[i << 1], checkpointHits[(i << 1) + 1])) {
                     Animation.drawByName(gr, "point.anm3", "1", checkpointHits[i << 1] - Camera.viewX,
                           UI_HEIGHT + checkpointHits[(i << 1) + 1] - Camera.viewY, now, -1L, true, false);
                  }
               }
            }

            // Traffic is drawn first so the player appears on top. While paused, the player blinks
            // with a 500 ms period.
            for (int i = 1; i < vehicleCount; ++i) {
               VehicleSprite car;
               if (isOnScreen((car = vehicles[i]).state.screenX, car.state.screenY)) {
                  vehicles[i].draw(gr, -Camera.viewX, -Camera.viewY + UI_HEIGHT);
               }
            }

            if (!paused || now % 500L < 250L) {
               player.draw(gr, -Camera.viewX, -Camera.viewY + UI_HEIGHT);
            }

            if (hintAnim != null) {
               Animation.draw(gr, hintAnim, player.state.screenX - Camera.viewX, UI_HEIGHT + player.state.screenY - Camera.viewY, gameTime, gameTime, true, false);
            }

            if (levelType == 3 && stage == 1 && fireAnim != null) {
               Animation.draw(gr, fireAnim, targetX - Camera.viewX, UI_HEIGHT + targetY - Camera.viewY, now, -1L, true, false);
            }

            if (levelType == 6 && stage == 1 && fireAnim != null) {
               Animation.draw(gr, fireAnim, vehicles[1].state.screenX - Camera.viewX, UI_HEIGHT + vehicles[1].state.screenY - Camera.viewY, gameTime, -1L, true, false);
            }

            // the earned fare floats up over the car
            if (popupTimer > 0 && isOnScreen(popupX, popupY) && gameTime % 400 > 200) {
               // The popup rises 120 pixels per second, rounded: dt 1500 gives (180000 + 500) /
               // 1000 = 180. It is shown only in the second half of each 400 ms.
               int dt = gameTime - popupTimer;
               int y = dt * 120;
               y += 500;
               y /= 1000;
               MathUtil.drawText(gr, popupX - Camera.viewX, UI_HEIGHT + popupY - y - Camera.viewY, popupText, 2);
            }

            VehicleSprite t = player;
            int _chapter = levelType;
            int _stage = stage;
            MathUtil.drawRegion(gr, hudSheet, 1, hudX, 0);
            // In the speed task the clock shows the target as "NN:00". It blinks off for 200 of
            // every 400 ms when the speed is more than 3 away.
            if (_chapter == 1 && _stage == 6) {
               switch(stageCounter) {
               case 0:
               case 1000:
                  MathUtil.drawText(gr, clockX, clockY, "00:00", clockFont);
                  break;
               default:
                  int kmh = MathUtil.percentOf(vehicles[0].state.velY, 700) / 1000;
                  if (stageCounter != 0 && (kmh < stageCounter - 3 || kmh > stageCounter + 3) && gameTime % 400 >= 200) {
                     break;
                  }

                  MathUtil.drawText(gr, clockX, clockY, stageCounter + ":00", clockFont);
               }
            } else if (_chapter != 3 && _chapter != 4 && _chapter != 5) {
               MathUtil.drawText(gr, clockX, clockY, formatTime(gameTime - stateTimes[0]), clockFont);
            } else {
               // Levels 3 to 5 show the time left of their limit. It blinks during the last
               // minute.
               int limit = 0;
               switch(_chapter) {
               case 3:
                  limit = 300000;
                  break;
               case 4:
                  limit = 300000;
                  break;
               case 5:
                  limit = 180000;
               }

               int left = (int)(limit - (gameTime - stateTimes[0]));
               String clock = formatTime((long)left);
               if (left > 60000 || now % 500L < 250L) {
                  MathUtil.drawText(gr, clockX, clockY, clock, clockFont);
               }

               if (_chapter == 3) {
                  MathUtil.drawText(gr, countX, countY, "$" + stageCounter, 2);
               }
            }

            MathUtil.drawRegion(gr, hudSheet, 2, dashX, dashY);
            MathUtil.drawRegion(gr, hudSheet, 16, wheelX, wheelTop);
            if (t != null) {
               // The readout is refreshed at most every 100 ms, from the absolute turnRate.
               if (gameTime - lastPopupTime > 100) {
                  lastPopupTime = gameTime;
                  speedReadout = MathUtil.percentOf(Math.abs(t.state.turnRate), 700) / 1000;
               }

               int speed = speedReadout;
               String speedText = "" + speed;
               // speedometer needle
               int needle = 180 - MathUtil.percentOf(180, MathUtil.toPercent(speed, 200));
               int radius = MathUtil.percentOf(hudSheet.regions[16].height, 70);
               int dx = radius * MathUtil.cos(needle) >> 12;
               int dy = -radius * MathUtil.sin(needle) >> 12;
               int cx = wheelX + (hudSheet.regions[16].width >> 1);
               int tipX = dx + cx;
               int cy = wheelTop + hudSheet.regions[16].height - 1;
               int tipY = dy + cy;
               gr.setColor(0, 255, 0);
               gr.drawLine(cx - 1, cy, tipX, tipY);
               gr.drawLine(cx, cy, tipX, tipY);
               gr.drawLine(cx + 1, cy, tipX, tipY);
               MathUtil.drawText(gr, speedX, speedY, speedText, 2);
            }

            MathUtil.drawRegion(gr, hudSheet, 19, wheelY, wheelBottom);
            MathUtil.drawRegion(gr, MathUtil.textSkin, 89, mapX, mapY);
            // In level 3 the bar shows what is left of the 35 s pickup or delivery window. Region
            // 21 is drawn during delivery, region 20 otherwise.
            if (_chapter == 3) {
               if (_stage == 3 || _stage == 1) {
                  drawEnergyBar(gr, 100 - MathUtil.toPercent(gameTime - stageTimer, 35000), 30);
               }

               if (_stage == 3) {
                  MathUtil.drawRegion(gr, hudSheet, 21, dashX, dashY);
               } else {
                  MathUtil.drawRegion(gr, hudSheet, 20, dashX, dashY);
               }
            } else {
               int health;
               // Other levels show the health bar, only for a controlled car with effects shown
               // and health above 0.
               if (t != null && t.isControlled() && t.effectsShown() && (health = t.getHealth()) != 0) {
                  drawEnergyBar(gr, health, 30);
               }
            }

            gr.setColor(240, 30, 30);
            break;
         }
         case 5:
            gr.setColor(255, 255, 255);
            gr.fillRect(0, 0, 176, 220);
            gr.drawImage(coverImage, 176 - coverImage.getWidth() >> 1, 220 - coverImage.getHeight() >> 1, 0);
         }

         // The dialog is drawn over everything, anchored at the bottom edge.
         if (dialog != null && !dialog.isClosed()) {
            dialog.paint(gr, 0, 220, now);
         }

         // Soft-key region 14 goes in the lower left corner, except on the start, loading and logo
         // screens and while a dialog exists.
         if (hudSheet != null && hudSheet.image != null) {
            switch(screenState[0]) {
            case 1:
            case 3:
            case 5:
               break;
            default:
               if (dialog == null) {
                  MathUtil.drawRegion(g, hudSheet, 14, 2, 220 - hudSheet.regions[14].height);
               }
            }
         }

         g.setColor(0);
         // Hands the turn back to the game loop.
         frameReady = true;
         synchronized(this) {
            this.notifyAll();
         }
      }
   }

   /**
    * Returns "mm:ss" and rebuilds the text only when elapsed differs from the cached value by more
    * than 1000 ms, so it can lag by up to a second. startLevel resets the cache to an empty text.
    * Example: 125000 gives "02:05".
    */
   private static String formatTime(long elapsed) {
      if (Math.abs(elapsed - lastClockMs) > 1000L) {
         lastClockMs = elapsed;
         int part1 = (int)(elapsed / 60000L);
         int part2 = (int)(elapsed % 60000L);
         int sec = part2 / 1000;
         clockText = part1 < 10 ? "0" + part1 : "" + part1;
         clockText = clockText + ":";
         clockText = clockText + (sec < 10 ? "0" + sec : "" + sec);
      }

      return clockText;
   }

   /**
    * Below lowLimit the bar blinks, hidden for half of every 500 ms. Its width is percent of
    * region 3, filled by tiling region 12 under a clip, and the previous clip is restored
    * afterwards.
    */
   private static void drawEnergyBar(Graphics g, int percent, int lowLimit) {
      if (percent >= lowLimit || now % 500L <= 250L) {
         int w = MathUtil.percentOf(hudSheet.regions[3].width, percent);
         ClipRect old = MathUtil.getClip();
         MathUtil.setClip(barX, barY, w, hudSheet.regions[3].height);
         int x2 = barX + w;

         for (int x = barX; x < x2; x += hudSheet.regions[12].width) {
            MathUtil.drawRegion(g, hudSheet, 12, x, barY);
         }

         MathUtil.restoreClip(old);
      }
   }

   /**
    * The view rectangle widened by touchRadius on every side. Example: with viewX 100 and a margin
    * of 14, x from 87 to 289 counts.
    */
   private static boolean isOnScreen(int worldX, int worldY) {
      if (worldX > Camera.viewX - touchRadius && worldX < Camera.viewX + 176 + touchRadius && worldY > Camera.viewY - touchRadius && worldY < Camera.viewY + 220 + touchRadius) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Sets soundOn. Turning it off stops menu playback, and turning it on in the main menu
    * plays entry 1 at once. The labels of menus 1 and 2 are always rebuilt, which is why callers
    * pass the unchanged value after toggling vibrateOn.
    */
   private static void setSoundOn(boolean on) {
      if (soundOn && !on) {
         sound.stop();
      }

      if (on != soundOn && on && screenState[0] == 2) {
         soundOn = on;
         playSound(1);
      } else {
         soundOn = on;
      }

      CarouselList.instances[1].setLabels(getMenuLabels(1));
      CarouselList.instances[2].setLabels(getMenuLabels(2));
   }

   /**
    * Plays one sound at most once per second per sound, and only while soundOn is set.
    */
   private static void playSound(int index) {
      if (soundOn && now - lastSoundTimes[index] > 1000L) {
         sound.stop();
         sound.play(index);
         lastSoundTimes[index] = now;
      }
   }

   /**
    * A won level waits in STAGE_WAIT and plays entry 2. A lost level restarts from STAGE_HALT and
    * plays entry 0. A msgIndex below 0 shows no text.
    */
   private static void setStage(boolean success, int msgIndex) {
      stage = success ? STAGE_WAIT : STAGE_HALT;
      if (msgIndex >= 0) {
         showDialog((byte)-127, MathUtil.getText(msgIndex));
      }

      playSound(success ? 2 : 0);
   }

   /**
    * Shows the triple at messageIndex, with its icon and, when the info id is above 0, its info
    * text.
    */
   private static void showNextMessage() {
      if (pendingMessages == null) {
         return;
      }

      // Past the last triple the queue ends and the current dialog collapses. Its closing then
      // unpauses the game.
      if (messageIndex >= pendingMessages.length / 3 && dialog != null) {
         pendingMessages = null;
         dialog.startCollapse(now);
         return;
      }

      // Each message replaces the dialog through showDialog, which pauses the game again.
      showDialog((byte)-127, MathUtil.getText(pendingMessages[messageIndex * 3]));
      dialog.setIconIndex(pendingMessages[messageIndex * 3 + 1]);
      if (pendingMessages[messageIndex * 3 + 2] > 0) {
         dialog.setInfo(MathUtil.getText(pendingMessages[messageIndex * 3 + 2]));
      }

      if (messageIndex != 0) {
         dialog.setState((byte)3);
      }

      ++messageIndex;
   }

   /**
    * Replaces any current dialog without closing it, starts it expanding and pauses the game.
    * pause does not open the pause menu here, because dialog is already set.
    */
   private static void showDialog(byte type, String text) {
      (dialog = createDialog(type, text)).startExpand(now);
      pause();
   }

   /**
    * Object data holds the centre in [1],[2] and the half size in [3],[4]. Centre (100, 50) with
    * half size (10, 5) gives ClipRect(90, 45, 20, 10). An unknown name makes data null, and the array
    * access then throws NullPointerException.
    */
   private static ClipRect getZone(Hashtable rm, String name) {
      int[] data = (int[])rm.get(name);
      return new ClipRect(data[1] - data[3], data[2] - data[4], data[3] << 1, data[4] << 1);
   }

   /**
    * True when a limit above 0 has run out since stateTimes[0], or when the player has had 0
    * health for over 2.5 s since damageStartTime.
    */
   private static boolean isTimedOut(int limit, int hintIndex) {
      if (limit > 0 && gameTime - stateTimes[0] > limit || player.getHealth() == 0 && gameTime - player.damageStartTime > 2500) {
         return true;
      }

      // one warning when less than a minute is left
      if (hintIndex >= 0 && limit - gameTime + stateTimes[0] < 60000L && !flags[hintIndex]) {
         flags[hintIndex] = true;
         showDialog((byte)-127, MathUtil.getText(52));
      }

      return false;
   }

   /**
    * Tries up to 10 random pairs and takes the first one at least minDist from (px, py). Pairs
    * equal to (0, 0) are skipped, which covers the gaps level 3 leaves for numbers without an
    * object. The goal is cleared first, so a failure leaves no goal.
    */
   private static boolean findTarget(int px, int py, int[] points, int radius, int step, int minDist, int k) {
      targetY = -1;
      targetX = -1;

      for (int i = 0; i < 10; ++i) {
         int p = MathUtil.random(points.length >> 1) << 1;
         if ((points[p] != 0 || points[p + 1] != 0) && MathUtil.distance((long)px, (long)py, (long)points[p], (long)points[p + 1]) >= minDist) {
            targetX = points[p];
            targetY = points[p + 1];
            return true;
         }
      }

      return false;
   }

   /**
    * Collects the points of objects whose name starts with prefix, placed by the number after it.
    * With values, the number must appear in values, and its position there is the slot. Without
    * values, numbers above a non-negative maxIndex are skipped. Example: "snake" with snake0 to
    * snake6 gives 14 ints.
    */
   private static int[] loadRoute(Hashtable rm, String prefix, int maxIndex, int[] values) {
      int count = 0;
      // Room for 25 points. A higher slot throws ArrayIndexOutOfBoundsException.
      int[] tmp = new int[50];
      Enumeration keys = rm.keys();

      while (keys.hasMoreElements()) {
         String key = (String)keys.nextElement();
         if (key.startsWith(prefix)) {
            // A name whose rest is not a number throws NumberFormatException.
            int idx = Integer.valueOf(key.substring(prefix.length())).intValue();
            if (values == null && maxIndex >= 0 && idx > maxIndex) {
               continue;
            }

            if (values != null) {
               boolean found = false;

               for (int i = 0; i < values.length; ++i) {
                  if (values[i] == idx) {
                     idx = i;
                     found = true;
                     break;
                  }
               }

               if (!found) {
                  continue;
               }
            }

            int[] pt = (int[])rm.get(key);
            tmp[idx << 1] = pt[1];
            tmp[(idx << 1) + 1] = pt[2];
            if (idx >= count) {
               count = idx + 1;
            }
         }
      }

      // The result holds slots 0 to the highest one found, and missing slots stay (0, 0).
      int[] res = new int[count << 1];
      System.arraycopy(tmp, 0, res, 0, count << 1);
      return res;
   }

   /**
    * Makes an object's centre the goal. An unknown name throws NullPointerException.
    */
   private static void focusOn(Hashtable rm, String name) {
      int[] pt = (int[])rm.get(name);
      targetX = pt[1];
      targetY = pt[2];
   }

   /**
    * Returns the number after prefix of the first object, in Hashtable order, whose zone contains
    * (px, py), or -1 when none does. Names are matched by indexOf, so prefix may appear anywhere
    * in the name, while the number is still read from prefix's length on.
    */
   private static int findWaypoint(int px, int py, String prefix, Hashtable rm) {
      int best = -1;
      Enumeration keys = rm.keys();

      while (keys.hasMoreElements()) {
         String key = (String)keys.nextElement();
         if (key.indexOf(prefix) < 0) {
            continue;
         }

         int[] data = (int[])rm.get(key);
         ClipRect zone = new ClipRect(data[1] - data[3], data[2] - data[4], data[3] << 1, data[4] << 1);
         if (MathUtil.contains(zone, px, py)) {
            best = Integer.valueOf(key.substring(prefix.length())).intValue();
            break;
         }
      }

      return best;
   }

   /**
    * Advances any running pan on each axis. When not panning, it keeps the camera within 15 pixels
    * of the car and starts a 30-per-ms drift toward it. Finally it turns the centre into the view
    * origin.
    */
   private static void updateCamera(long t, VehicleSprite pl) {
      if (panSpeedX != 0 && (panX = interpolate(panFromX, targetPanX, panSpeedX, panStartX, t)) == targetPanX) {
         panFromX = targetPanX;
         panSpeedX = 0;
      }

      if (panSpeedY != 0 && (panY = interpolate(panFromY, targetPanY, panSpeedY, panStartY, t)) == targetPanY) {
         panFromY = targetPanY;
         panSpeedY = 0;
      }

      if (panning) {
         if (panFromX == targetPanX && panFromY == targetPanY) {
            panning = false;
         }
      } else {
         // the camera follows the car with a slack of 15 pixels
         int oldX = pl.state.screenX;
         int newX;
         // Example: car x 300 and panX 270000 give 270, which is below 285, so panX jumps to
         // 285000. Since 30 is more than 15, a drift toward 300000 then starts.
         if ((newX = (panX + 500) / 1000) < oldX - 15) {
            panX = (oldX - 15) * 1000;
         } else if (newX > oldX + 15) {
            panX = (oldX + 15) * 1000;
         }

         if (panSpeedX != 0 || Math.abs(oldX - newX) > 15) {
            targetPanX = oldX * 1000;
            panSpeedX = panX < targetPanX ? 30 : -30;
            panFromX = panX;
            panStartX = t;
         }

         // The y target adds the height of the top HUD bar.
         int oldY = pl.state.screenY + hudSheet.regions[1].height;
         int newY;
         if ((newY = (panY + 500) / 1000) < oldY - 15) {
            panY = (oldY - 15) * 1000;
         } else if (newY > oldY + 15) {
            panY = (oldY + 15) * 1000;
         }

         if (panSpeedY != 0 || Math.abs(oldY - newY) > 15) {
            targetPanY = oldY * 1000;
            panSpeedY = panY < targetPanY ? 30 : -30;
            panFromY = panY;
            panStartY = t;
         }
      }

      // The view origin is the centre minus half of the 176 by 220 screen, clamped to 0 and,
      // through 88 and 110, to the map size.
      Camera.viewX = (panX + 500) / 1000 - 88;
      Camera.viewY = (panY + 500) / 1000 - 110;
      if (Camera.viewX < 0) {
         Camera.viewX = 0;
      }

      if (Camera.viewY < 0) {
         Camera.viewY = 0;
      }

      if (Camera.viewX + 88 > Camera.mapWidth) {
         Camera.viewX = Camera.mapWidth - 88;
      }

      if (Camera.viewY + 110 > Camera.mapHeight) {
         Camera.viewY = Camera.mapHeight - 110;
      }
   }

   /**
    * Linear motion from start at speed thousandths per ms, clamped at end. Example: 0 toward 5000
    * at 30 gives 3000 after 100 ms, and 5000 from 167 ms on.
    */
   private static int interpolate(int start, int end, int speed, long startTime, long currentTime) {
      long value = (currentTime - startTime) * speed + start;
      if (speed >= 0 && value > end || speed < 0 && value < end) {
         value = end;
      }

      return (int)value;
   }

   /**
    * Builds the menu of one layer, sized from a dialog of the same type and centred on screen.
    * Layer 3 is forced to a height of 440.
    */
   private static void showLayer(byte layer, ThemeSkin ss) {
      // The old list is dropped first, so createDialog sizes the dialog without it.
      CarouselList.instances[layer] = null;
      ExpandablePanel d = createDialog(layer, null);
      int w = d.getTextWidth();
      int h = d.getHeight();
      switch(layer) {
      case 3:
         h = 440;
      }

      ClipRect area = new ClipRect(176 - w >> 1, 220 - h >> 1, w, h);
      CarouselList created = new CarouselList(getMenuLabels(layer), getMenuIds(layer), area, (byte)2, 0, layer, 0, ss, now);
      CarouselList.instances[layer] = created;
   }

   /**
    * Digits, '#', '*', -6 and -7 skip getGameAction so they keep their own meaning. Other codes go
    * through getGameAction, whose exceptions leave 0. What is still 0 is then mapped from the
    * keypad: 2 up, 4 left, 5 accept, 6 right and 8 down; any other code is returned as it is.
    */
   private int mapKey(int key) {
      int action = 0;
      if ((key < 48 || key > 57) && key != 35 && key != 42 && key != -6 && key != -7) {
         try {
            action = this.getGameAction(key);
         } catch (Exception e) {
            ;
         }
      }

      if (action == 0) {
         switch(key) {
         case -7:
         case 35:
            action = ACTION_BACK;
            break;
         case -6:
         case 42:
            action = ACTION_SOFT2;
            break;
         case 50:
            action = ACTION_UP;
            break;
         case 52:
            action = ACTION_LEFT;
            break;
         case 53:
            action = ACTION_ACCEPT;
            break;
         case 54:
            action = ACTION_RIGHT;
            break;
         case 56:
            action = ACTION_DOWN;
            break;
         default:
            action = key;
         }
      }

      return action;
   }

   /**
    * MIDP calls this when the canvas leaves the screen, so the game is paused and sound stops.
    */
   @Override
   protected final void hideNotify() {
      pause();
      sound.stop();
   }

   /**
    * Puts an expanded dialog (state 2) into state 3. If not yet paused, it opens the pause menu,
    * but only with no dialog and once the interface sheet is loaded.
    */
   private static void pause() {
      if (dialog != null && dialog.getState() == 2) {
         dialog.setState((byte)3);
      }

      if (paused) {
         return;
      }

      if (dialog == null && hudSheet != null && hudSheet.image != null) {
         (dialog = createDialog((byte)1, null)).startExpand(now);
      }

      paused = true;
   }

   /**
    * The game only unpauses once no dialog remains, so a pause menu opened by hideNotify stays
    * until it is closed.
    */
   private static void resume() {
      if (paused && dialog == null) {
         paused = false;
      }
   }

   /**
    * Builds the panel for a dialog type. Its kind is set to the type so run can route keys by it.
    */
   private static ExpandablePanel createDialog(byte type, String text) {
      ExpandablePanel dlg = null;
      // Default height: 35 percent of the screen height.
      int height = MathUtil.percentOf(220, 35);
      switch(type) {
      case -127:
         (dlg = new ExpandablePanel(hudSheet, 176, height, MathUtil.getText(20), null, 0)).setText(text, 0);
         dlg.setActive(true, true);
         break;
      case 0:
         dlg = new ExpandablePanel(hudSheet, 176, height, MathUtil.getText(20), null, 0);
         if (CarouselList.instances[0] != null) {
            // The main menu shrinks to its content when that is smaller.
            if (CarouselList.instances[0].getContentHeight() < dlg.getHeight()) {
               dlg.setHeight(CarouselList.instances[0].getContentHeight());
            }

            CarouselList.instances[0].setSelected(0);
         }
         break;
      case 1:
         dlg = new ExpandablePanel(hudSheet, 176, height, MathUtil.getText(23), MathUtil.getText(24), 0);
         if (CarouselList.instances[1] != null) {
            // The pause and options menus fit their content, but never taller than the default. A
            // taller result is replaced by a new panel at the default height.
            int oldH = dlg.getHeight();
            dlg.setHeight(CarouselList.instances[1].getContentHeight());
            if (dlg.getHeight() > oldH) {
               dlg = new ExpandablePanel(hudSheet, 176, oldH, MathUtil.getText(23), MathUtil.getText(24), 0);
            }

            CarouselList.instances[1].setSelected(0);
         }
         break;
      case 2:
         dlg = new ExpandablePanel(hudSheet, 176, height, MathUtil.getText(22), MathUtil.getText(24), 0);
         if (CarouselList.instances[2] != null) {
            int oldH = dlg.getHeight();
            dlg.setHeight(CarouselList.instances[2].getContentHeight());
            if (dlg.getHeight() > oldH) {
               dlg = new ExpandablePanel(hudSheet, 176, oldH, MathUtil.getText(22), MathUtil.getText(24), 0);
            }

            CarouselList.instances[2].setSelected(0);
         }
         break;
      case 3:
         dlg = new ExpandablePanel(hudSheet, 176, height, MathUtil.getText(20), null, 0);
         int textH = 0;
         if (text != null) {
            dlg.setText(text, 0);
            dlg.setActive(false, false);
            dlg.setTag((byte)2);
            // Text height is the wrapped line count times the font height.
            textH = 0 + MathUtil.wrapText(text, 0, dlg.getTextWidth()).length * MathUtil.fontHeights[0];
         }

         if (CarouselList.instances[3] != null) {
            textH += 1 + CarouselList.instances[3].getAreaHeight();
            dlg.setTag(CarouselList.instances[3].getValue() == 10 ? (byte)1 : (byte)2);
         }

         // The tag is left at 0 whatever the selection. run sets it to 1 or 2 once up or down is
         // pressed.
         dlg.setTag((byte)0);
         dlg.setHeight(textH);
      }

      if (dlg != null) {
         dlg.setKind(type);
      }

      return dlg;
   }

   @Override
   protected final void showNotify() {
      resume();
   }

   /**
    * Record layout, in this order: soundOn, vibrateOn, option3 (booleans), then levelType (int).
    * loadState reads the same order, so both must change together. The store is deleted first, so
    * it only ever holds this one record. Every error is dropped.
    */
   private static void saveState() {
      try {
         RecordStore.deleteRecordStore("dsb_save_data");
      } catch (RecordStoreException e) {
         ;
      }

      RecordStore rs = null;

      try {
         rs = RecordStore.openRecordStore("dsb_save_data", true);
         ByteArrayOutputStream bos = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(bos);
         dos.writeBoolean(soundOn);
         dos.writeBoolean(vibrateOn);
         dos.writeBoolean(option3);
         dos.writeInt(levelType);
         byte[] buf = bos.toByteArray();
         rs.addRecord(buf, 0, buf.length);
      } catch (Exception e) {
         ;
      } finally {
         try {
            if (rs != null) {
               rs.closeRecordStore();
            }
         } catch (RecordStoreException e) {
            ;
         }
      }
   }

   /**
    * Reads the first record in the order saveState wrote. The store is created when missing. A
    * short record stops at an exception that is dropped, so the fields read before it keep their
    * new values.
    */
   private static void loadState() {
      RecordStore rs = null;

      try {
         rs = RecordStore.openRecordStore("dsb_save_data", true);
         if (rs.getNumRecords() > 0) {
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            byte[] buf = re.nextRecord();
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buf));
            soundOn = dis.readBoolean();
            vibrateOn = dis.readBoolean();
            option3 = dis.readBoolean();
            levelType = dis.readInt();
         }
      } catch (Exception e) {
         ;
      } finally {
         try {
            if (rs != null) {
               rs.closeRecordStore();
            }
         } catch (RecordStoreException e) {
            ;
         }
      }
   }

   /**
    * Ids of the menu items, in the same order as getMenuLabels, so item i has label i. run
    * compares the CarouselList values with these ids.
    */
   private static int[] getMenuIds(int layer) {
      Vector items = new Vector();
      switch(layer) {
      case 0:
         // Id 14, continue, is offered only once a level past 1 is saved.
         if (levelType != 1) {
            items.addElement(new Integer(14));
         }

         items.addElement(new Integer(2));
         items.addElement(new Integer(4));
         items.addElement(new Integer(3));
         items.addElement(new Integer(13));
         items.addElement(new Integer(5));
         break;
      case 1:
         items.addElement(new Integer(14));
         items.addElement(new Integer(8));
         items.addElement(new Integer(9));
         items.addElement(new Integer(16));
         items.addElement(new Integer(5));
         break;
      case 2:
         items.addElement(new Integer(8));
         items.addElement(new Integer(9));
         break;
      case 3:
         items.addElement(new Integer(10));
         items.addElement(new Integer(11));
      }

      int[] ids = new int[items.size()];

      for (int i = 0; i < ids.length; ++i) {
         ids[i] = ((Integer)items.elementAt(i)).intValue();
      }

      return ids;
   }

   /**
    * Labels parallel to getMenuIds. The sound and vibration items show the current setting, which
    * is why setSoundOn rebuilds menus 1 and 2.
    */
   private static String[] getMenuLabels(int layer) {
      Vector items = new Vector();
      switch(layer) {
      case 0:
         if (levelType != 1) {
            items.addElement(MathUtil.getText(3));
         }

         items.addElement(MathUtil.getText(4));
         items.addElement(MathUtil.getText(10));
         items.addElement(MathUtil.getText(11));
         items.addElement(MathUtil.getText(12));
         items.addElement(MathUtil.getText(13));
         break;
      case 1:
         items.addElement(MathUtil.getText(3));
         items.addElement(MathUtil.getText(16) + ' ' + (soundOn ? MathUtil.getText(14) : MathUtil.getText(15)));
         items.addElement(MathUtil.getText(17) + ' ' + (vibrateOn ? MathUtil.getText(14) : MathUtil.getText(15)));
         items.addElement(MathUtil.getText(2));
         items.addElement(MathUtil.getText(25));
         break;
      case 2:
         items.addElement(MathUtil.getText(16) + ' ' + (soundOn ? MathUtil.getText(14) : MathUtil.getText(15)));
         items.addElement(MathUtil.getText(17) + ' ' + (vibrateOn ? MathUtil.getText(14) : MathUtil.getText(15)));
         break;
      case 3:
         items.addElement(MathUtil.getText(18));
         items.addElement(MathUtil.getText(19));
      }

      String[] labels = new String[items.size()];

      for (int i = 0; i < labels.length; ++i) {
         labels[i] = (String)items.elementAt(i);
      }

      return labels;
   }

   /**
    * Multiplies by 200 and adds 1: (1000 m + 5) / 5 = 200 m + 1. 220 gives 44001.
    */
   static int toSlots(long meters) {
      meters *= 1000L;
      meters += 5L;
      meters /= 5L;
      return (int)meters;
   }

   /**
    * Divides by 200, rounding half up. 44001 gives (220005 + 500) / 1000 = 220.
    */
   static int fromSlots(long slots) {
      slots *= 5L;
      slots += 500L;
      slots /= 1000L;
      return (int)slots;
   }

   /**
    * Resets the level to its first step. It needs loadLevel to have filled routeMap, vehicleGroups
    * and the start point.
    */
   private static void startLevel() {
      leftTrails = new int[15][];
      rightTrails = new int[15][];
      trailIndex = 0;
      panning = false;
      popupTimer = -1;
      clockText = "";
      lastClockMs = 0L;
      vehicles = new VehicleSprite[9];
      vehicleCount = 1;
      (player = new VehicleSprite(0)).placeAt(startX, startY, startIndex);
      stateTimes[0] = (long)gameTime;
      // lastSpawn is set 1500 ms back so traffic spawns on the first level pass.
      lastSpawn = gameTime - 1500;

      // Each route keeps its group size, and its old cars are dropped.
      for (int i = 0; i < vehicleGroups.length; ++i) {
         vehicleGroups[i] = new VehicleSprite[vehicleGroups[i].length];
      }

      stage = STAGE_READY;
      stageCounter = 0;
      pendingMessages = null;
      switch(levelType) {
      case 1:
         queueMessage(53, 22);
         queueMessage(54, 23);
         stageTimer = -1;
         checkpointHits = null;
         fireAnim = null;
         hintAnim = null;
         break;
      case 2:
         queueMessage(60, 24);
         queueMessage(61, 23);
         queueMessage(62, 24);
         queueMessage(63, 23);
         queueMessage(64, 24);
         player.enableControl(true);
         player.showEffects(true);
         player.setDamage(25);
         player.setFactors(150, 110);
         // The level 2 markers are service points 0 to 3.
         checkpointHits = loadRoute(routeMap, "service", 3, null);
         break;
      case 3:
         queueMessage(68, 22);
         queueMessage(69, 23);
         break;
      case 4:
         player.enableControl(true);
         player.setFactors(110, 65);
         break;
      case 5:
         player.enableControl(true);
         stageCounter = 0;
         break;
      case 6:
         stageTimer = -1;
         laneFlip = true;
         // Level 6 has exactly two cars: the player, now type 1, and the chaser of type 3 at the
         // enemy point.
         vehicleCount = 2;
         (player = new VehicleSprite(1)).showEffects(true);
         player.setDamage(25);
         player.setFactors(90, 65);
         player.placeAt(startX, startY, startIndex);
         vehicles[1] = new VehicleSprite(3);
         vehicles[1].placeAt(enemyX, enemyY, enemyIndex);
         // Both cars start with the same velY, and their time is set to gameTime, so the
         // first update starts from now.
         player.prevState.velY = -player.speedLimit / 3;
         player.prevState.time = player.state.time = gameTime;
         vehicles[1].prevState.velY = player.prevState.velY;
         vehicles[1].prevState.time = vehicles[1].state.time = gameTime;
      }

      if (dialog != null) {
         dialog.startExpand(now);
         pause();
      }

      // The player's step writes its skid points into these buffers.
      player.setTrails(leftTrails, rightTrails);
      vehicles[0] = player;
      // The camera is centred on the player with no pan running, then clamped by updateCamera.
      int startPanX = player.state.screenX * 1000;
      targetPanX = startPanX;
      panFromX = startPanX;
      panX = startPanX;
      int startPanY = player.state.screenY * 1000;
      targetPanY = startPanY;
      panFromY = startPanY;
      panY = startPanY;
      panStartX = panStartY = now;
      updateCamera(now, player);
   }

   /**
    * Loads the map and objects of a level type and reads its start, routes and per-level objects.
    * It must run before startLevel.
    */
   private static void loadLevel(int type) {
      String resource = levelTable[type][0];
      String routes = levelTable[type][1];
      String finish = levelTable[type][2];

      try {
         Camera.load(resource);
         // The view height is the screen minus the top bar and the dashboard.
         Camera.setViewSize(176, 220 - hudSheet.regions[2].height - hudSheet.regions[1].height);
      } catch (IOException e) {
         // A map that fails to load becomes an unchecked IllegalArgumentException.
         throw new IllegalArgumentException();
      }

      routeData = MathUtil.loadMap(routes);
      routeMap = MathUtil.loadWaypoints(finish);
      levelType = type;
      enemyIndex = 0;
      enemyY = 0;
      enemyX = 0;
      startIndex = 0;
      startY = 0;
      startX = 0;
      targetY = -1;
      targetX = -1;
      // Hint flags are created per level type. Level 6 also takes its goal from the "finish"
      // object.
      flags = null;
      switch(type) {
      case 3:
         Animation.load("man.anm3");
         flags = new boolean[7];
         break;
      case 4:
         flags = new boolean[1];
         break;
      case 5:
         flags = new boolean[1];
         break;
      case 6:
         Animation.load("fire.anm3");
         focusOn(routeMap, "finish");
      }

      stage = STAGE_READY;
      int routeCount = 0;
      Enumeration keys = routeMap.keys();

      while (keys.hasMoreElements()) {
         String key = (String)keys.nextElement();
         int[] data;
         // Route objects have type 4 and must be named route0 to route(n-1), since the loop below
         // fetches them by those names.
         if ((data = (int[])routeMap.get(key))[0] == 4 && key.startsWith("route", 0)) {
            ++routeCount;
         }

         // The type 1 "start<n>" object gives the start point, and n is kept as startIndex.
         if (data[0] == 1 && key.startsWith("start", 0)) {
            startX = data[1];
            startY = data[2];
            startIndex = Integer.valueOf(key.substring("start".length())).intValue();
         }

         switch(type) {
         case 2:
            if (key.startsWith("service")) {
               // The array of 3 is created once and kept until gameplay is left.
               if (serviceZones == null) {
                  serviceZones = new ClipRect[3];
               }

               int idx = Integer.valueOf(key.substring("service".length())).intValue();
               serviceZones[idx] = new ClipRect(data[1] - data[3], data[2] - data[4], data[3] << 1, data[4] << 1);
            }
            break;
         case 3:
            if (key.startsWith("man")) {
               // The list grows to fit the highest man number. Numbers without an object leave (0,
               // 0) pairs, which findTarget skips.
               if (checkpointHits == null) {
                  checkpointHits = new int[0];
               }

               int idx;
               if ((idx = Integer.valueOf(key.substring("man".length())).intValue()) >= checkpointHits.length >> 1) {
                  int[] grown = new int[idx + 1 << 1];
                  System.arraycopy(checkpointHits, 0, grown, 0, checkpointHits.length);
                  checkpointHits = grown;
               }

               checkpointHits[idx << 1] = data[1];
               checkpointHits[(idx << 1) + 1] = data[2];
            }
            break;
         case 6:
            if (key.startsWith("enemy")) {
               enemyX = data[1];
               enemyY = data[2];
               enemyIndex = Integer.valueOf(key.substring("enemy".length())).intValue();
            } else if (key.equals("finish")) {
               finishZone = new ClipRect(data[1] - data[3], data[2] - data[4], data[3] << 1, data[4] << 1);
            }
         }
      }

      // The first view is centred on the start point, clamped the same way as in updateCamera.
      int camX = startX - 88;
      int camY = startY - 110;
      if (camX < 0) {
         camX = 0;
      }

      if (camY < 0) {
         camY = 0;
      }

      if (camX + 88 > Camera.mapWidth) {
         camX = Camera.mapWidth - 88;
      }

      if (camY + 110 > Camera.mapHeight) {
         camY = Camera.mapHeight - 110;
      }

      Camera.setPosition(camX, camY);
      vehicleGroups = new VehicleSprite[(routePoints = new int[routeCount][]).length][];

      for (int route = 0; route < routePoints.length; ++route) {
         int[] data = (int[])routeMap.get("route" + route);
         int originX = data[1];
         int originY = data[2];
         // A route object holds its point count in [5] and packed offsets from [8]. Each offset is
         // added to the origin and converted by toSlots.
         routePoints[route] = new int[data[5] << 1];
         vehicleGroups[route] = new VehicleSprite[routePoints[route].length];

         for (int point = 0; point < data[5]; ++point) {
            routePoints[route][point + point] = toSlots((long)(originX + MathUtil.unpackX(data[point + 8])));
            routePoints[route][point + point + 1] = toSlots((long)(originY + MathUtil.unpackY(data[point + 8])));
         }
      }
   }

   /**
    * Pans the camera from the current view centre to (x, y) at 90 thousandths per ms, 90 pixels
    * per second, so 180 pixels take 2 s. panning blocks the car-following until both axes arrive.
    */
   private static void startPan(int x, int y) {
      targetPanX = x * 1000;
      targetPanY = y * 1000;
      panFromX = (Camera.viewX + Camera.getViewWidth() / 2) * 1000;
      panFromY = (Camera.viewY + Camera.getViewHeight() / 2) * 1000;
      panStartX = panStartY = now;
      if (targetPanX >= panFromX) {
         panSpeedX = 90;
      } else {
         panSpeedX = -90;
      }

      if (targetPanY >= panFromY) {
         panSpeedY = 90;
      } else {
         panSpeedY = -90;
      }

      panning = true;
   }

   /**
    * Appends a triple: text id, icon and the info text id that the icon selects (22 gives 9, 23
    * gives 6, 24 gives 7, 25 gives 8, any other icon gives 0, no info).
    */
   private static void queueMessage(int msg, int dsb) {
      if (pendingMessages == null) {
         messageIndex = 0;
         pendingMessages = new int[3];
      } else {
         int[] grown = new int[pendingMessages.length + 3];
         System.arraycopy(pendingMessages, 0, grown, 0, pendingMessages.length);
         pendingMessages = grown;
      }

      int base = pendingMessages.length - 3;
      pendingMessages[base] = msg;
      pendingMessages[base + 1] = dsb;
      switch(dsb) {
      case 22:
         pendingMessages[base + 2] = 9;
         break;
      case 23:
         pendingMessages[base + 2] = 6;
         break;
      case 24:
         pendingMessages[base + 2] = 7;
         break;
      case 25:
         pendingMessages[base + 2] = 8;
      }

      // Only the first message of a new queue is shown here. Later ones wait for accept through
      // showNextMessage.
      if (messageIndex == 0) {
         showNextMessage();
      }
   }
}
