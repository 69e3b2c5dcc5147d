import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game: the level movie, driving, the pause menu, sound and vibration, and level 1. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SchoolTest
{
    @BeforeClass
    public static void up() throws Exception
    {
        Game.start();
        Game.toMenu(true);
    }

    /** Job 4: the movie plays before level 1; star asks to skip it, No goes on, Yes skips. */
    @Test
    public void t1_job04_levelMovieSkippedAfterPrompt() throws Exception
    {
        Game.pick(0, 2);
        Game.until("the movie", 8000, () -> Game.state() == 8);
        assertSame("sequence 01 plays", Game.field(Animation.find("001.mov3", "01"), "colours"),
                Game.field(Game.get("effectAnim"), "colours"));
        Game.play(300);
        Game.press(Game.STAR);
        assertEquals(MathUtil.getText(21), Game.ask());
        Game.pick(3, Game.NO);
        Game.play(300);
        assertEquals("the movie goes on", 8, Game.state());
        Game.skipMovie();
        assertEquals(1, Game.level());
    }

    /**
     * Job 5: up accelerates along the heading, release coasts, left steers, down brakes and then
     * reverses, walls stop and bounce the car, slides leave trails and smoke; the HUD shows time
     * and speed, and an arrow points to an off-screen target.
     */
    @Test
    public void t2_job05_driving() throws Exception
    {
        assertEquals(Game.words(53), Game.closeAll().get(0));
        assertEquals(1, Game.phase());
        int x = Game.player().getX(), y = Game.player().getY();
        assertEquals(270, Game.player().state.heading);
        Game.hold(Game.UP);
        Game.play(800);
        assertTrue("moves down the screen", Game.player().getY() > y + 5);
        assertEquals(x, Game.player().getX());
        Game.play(150);
        assertTrue("HUD speed", Game.num("speedKmh") > 0);
        Game.release(Game.UP);
        assertEquals("coasts", 0, Game.player().state.throttle);
        Game.hold(Game.LEFT);
        Game.play(300);
        assertTrue("turns counter-clockwise: " + Game.player().state.heading, Game.player().state.heading > 275);
        Game.release(Game.LEFT);
        assertEquals("centred", 0, Game.player().state.steerOffset);
        Game.hold(Game.DOWN);
        Game.until("a stop", 5000, () -> Game.player().state.turnRate <= 0);
        Game.release(Game.DOWN);
        Game.hold(Game.DOWN);
        Game.play(400);
        assertTrue("reverses", Game.player().state.turnRate < 0);
        Game.release(Game.DOWN);
        assertTrue("HUD time " + Game.get("timeText"), ((String) Game.get("timeText")).matches("00:0[1-9]"));

        // into the wall at the top of the map
        Game.place(200, 80, 90);
        Game.hold(Game.UP);
        int minY = 999, back = -1;
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(1))
            synchronized (Game.canvas)
            {
                // read between frames, not halfway through a step
                minY = Math.min(minY, Game.player().getY());
                back = Math.max(back, Game.player().state.velY);
            }
        Game.release(Game.UP);
        assertTrue("stopped at the wall: " + minY, minY >= 16 && minY < 20);
        assertTrue("bounced back down", back > 0);

        // a hard turn at speed slides, leaving trails and smoke
        Game.place(200, 700, 90);
        Game.hold(Game.UP);
        Game.play(2500);
        Game.hold(Game.LEFT);
        Game.play(500);
        Game.release(Game.LEFT);
        Game.release(Game.UP);
        int[] trail = ((int[][]) Game.get("leftTrails"))[0];
        assertTrue("trail points", trail != null && trail[0] >= 2);
        assertNotNull("smoke", Game.field(Game.player(), "effect"));

        // the target come0 lies straight up, off screen
        Game.place(96, 600, 0);
        Game.play(400);
        assertSame("arrow up", Game.field(Animation.find("arrow.anm3", "90"), "offsetsX"),
                Game.field(Game.get("arrowAnim"), "offsetsX"));
    }

    /** A released car coasts: the engine stops pushing, so it gains no more speed and rolls on. */
    @Test
    public void t2b_releasedCarCoasts() throws Exception
    {
        Game.place(200, 700, 90);
        Game.hold(Game.UP);
        Game.play(1500);
        Game.release(Game.UP);
        int speed = Game.player().state.speed, y = Game.player().getY();
        Game.play(1000);
        assertTrue("no more speed: " + speed + " to " + Game.player().state.speed, Game.player().state.speed <= speed);
        assertTrue("rolls on up the screen", Game.player().getY() < y - 20);
    }

    /** Job 6: star opens the pause menu: continue, sound, vibration, restart (asks), exit (asks). */
    @Test
    public void t3_job06_pauseMenu() throws Exception
    {
        Game.press(Game.STAR);
        Game.waitDialog(1);
        assertArrayEquals(new String[] {"Continue", "Sound on", "Vibration on", "Restart level", "Exit to menu"},
                Game.labels(1));
        int t = Game.num("gameTimeMs");
        Thread.sleep(200);
        assertEquals("time stands still", t, Game.num("gameTimeMs"));
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertArrayEquals(new String[] {"Continue", "Sound off", "Vibration off", "Restart level", "Exit to menu"},
                Game.labels(1));
        assertEquals(Boolean.FALSE, Game.get("soundOn"));
        assertEquals(Boolean.FALSE, Game.get("vibrateOn"));
        Game.press(Game.FIRE);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        assertEquals("Sound on", Game.labels(1)[1]);

        Game.pick(1, 16);
        assertEquals(Game.words(31), Game.ask());
        Game.pick(3, Game.NO);
        Game.press(Game.STAR);
        Game.pick(1, 5);
        assertEquals(Game.words(32), Game.ask());
        Game.pick(3, Game.NO);
        Game.until("play", 3000, () -> Game.dialog() == null);
        assertEquals(4, Game.state());
        Game.play(100);

        Game.press(Game.STAR);
        Game.pick(1, 16);
        Game.pick(3, Game.YES);
        assertEquals("restarted", -126, Game.phase());
        assertEquals(64, Game.player().getY());
        assertEquals(Game.words(53), Game.closeAll().get(0));
        assertEquals(1, Game.phase());

        Game.press(Game.STAR);
        Game.select(1, 16);
        Game.press(Game.HASH);
        Game.until("back to play", 3000, () -> Game.dialog() == null && !(Boolean) Game.get("paused"));
        assertEquals("back resumes play", 0, Game.states()[1]);
    }

    /** The pause menu that opens when the game leaves the screen offers the same choices. */
    @Test
    public void t4_pauseMenuFromLeavingTheScreen() throws Exception
    {
        Display display = Display.getDisplay((Midlet) Game.get("midlet"));
        display.setCurrent(new Form("call"));
        Thread.sleep(300);
        display.setCurrent(Game.canvas);
        Game.waitDialog(1);
        Game.pick(1, 5);
        Thread.sleep(500);
        boolean asked = Game.dialog() != null && Game.dialog().getKind() == 3;
        if (asked)
            Game.pick(3, Game.NO);
        assertTrue("Exit to menu asks first (text 32); the game went on playing instead", asked);
    }

    /** Job 16: the menu loops its sound; a hard hit vibrates when vibration is on, and only then. */
    @Test
    public void t5_job16_soundAndVibration() throws Exception
    {
        assertTrue("menu loop " + Game.sounds, Game.sounds.indexOf("play 1") >= 0);
        Game.vibrations.clear();
        Game.place(200, 80, 90);
        Game.hold(Game.UP);
        Game.until("a vibration", 5000, () -> !Game.vibrations.isEmpty());
        Game.release(Game.UP);
        assertEquals(200, (int) Game.vibrations.get(0));

        Game.press(Game.STAR);
        Game.select(1, 9);
        Game.press(Game.FIRE);
        Game.pick(1, 14);
        Game.vibrations.clear();
        long hit = ((long[]) Game.get("lastSoundTimes"))[3];
        Game.place(200, 80, 90);
        Game.hold(Game.UP);
        Game.until("a hard hit", 5000, () -> ((long[]) Game.get("lastSoundTimes"))[3] != hit);
        Game.release(Game.UP);
        assertTrue("no vibration when off", Game.vibrations.isEmpty());
    }

    /**
     * Job 7: come, snake gates in order, wall gates, parking A and B with heading, speed zones
     * held for a second, stop; a wrong move restarts the step with a message. Winning moves to
     * level 2, plays the win sound and saves the level.
     */
    @Test
    public void t6_job07_drivingSchool() throws Exception
    {
        Game.placeAt("come0", 270);
        Game.read(null, Game.words(34));
        for (int i = 0; i < 6; i++)
        {
            Game.placeAt("snake" + i, 270);
            if (i == 1)
            {
                Game.placeAt("snake3", 270);
                Game.read("wrong gate", Game.words(43, 34));
                assertEquals("back at snake0", Game.obj("snake0")[2], Game.player().getY());
                Game.placeAt("snake1", 270);
            }
        }
        Game.read(null, Game.words(35));
        for (int i = 0; i < 4; i++)
            Game.placeAt("wall" + i, 90);
        Game.read(null, Game.words(36));

        Game.placeAt("parking_a0", 90);
        Game.placeAt("parking_a1", 90);
        Game.read("wrong heading", Game.words(43, 36));
        Game.placeAt("parking_a1", 0);
        Game.read(null, Game.words(37));
        Game.placeAt("parking_b0", 180);
        Game.placeAt("parking_b1", 90);
        Game.read(null, Game.words(38));

        Game.placeAt("speed0", 270);
        assertEquals(15, Game.num("counter"));
        int[] ys = {150, 300, 460};
        for (int i = 0; i < 3; i++)
        {
            int kmh = 15 * (i + 1), y = ys[i];
            // rolling down the zone at the asked speed, engine off
            Game.sync(() -> {
                Game.player().placeAt(704, y, 270);
                Game.player().state.velY = Game.player().prevState.velY = kmh * 1000 / 7 + 100;
            });
            Game.until("speed zone " + kmh, 3000, () -> Game.num("counter") != kmh);
        }
        assertEquals(1000, Game.num("counter"));
        Game.placeAt("speed1000", 270);
        Game.until("the win and its sound", 3000, () -> Game.phase() == -127 && Game.sounds.contains("play 2"));
        assertEquals(Game.words(55), Game.closeAll().get(0));
        Game.until("level 2", 5000, () -> Game.level() == 2 && Game.state() != 4);
        assertEquals("saved", 2, Game.record()[6]);
    }

    /** Exit to menu from the pause menu, confirmed, leaves the level for the menu, where Continue waits. */
    @Test
    public void t7_exitFromPauseToMenu() throws Exception
    {
        Game.playLevel(2);
        Game.press(-6);
        Game.pick(1, 5);
        Game.pick(3, Game.YES);
        Game.waitDialog(0);
        assertEquals(2, Game.state());
        assertEquals("Continue", Game.labels(0)[0]);
    }
}
