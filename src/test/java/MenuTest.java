/*
 * Drives the running game through the Game helper from its first screens to the main menu, the
 * settings dialog, exit and the next start. The tests run in name order and share one game, so
 * each begins on the screen the one before left: t1 and t2 end in the main menu, t3 ends the
 * MIDlet and restarts it over a stored record, and t4 answers the sound prompt that restart opens.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Start, main menu, settings, and what the store keeps from one start to the next. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
    @BeforeClass
    public static void up() throws Exception
    {
        // Returns at once if the game is already running, so this class can follow another test
        // class in the same JVM.
        Game.start();
    }

    /** Job 1: logo, loading screen with progress, sound prompt, main menu over the cover. */
    @Test
    public void t1_job01_startShowsLogoLoadingPromptThenMenu() throws Exception
    {
        // Each entry is "state:detail"; in state 3 the detail is the loading progress, otherwise
        // the width of the shown image.
        String s = Game.screens.toString();
        int logo = Game.screens.indexOf("5:100");
        int prompt = Game.screens.indexOf("6:208");
        assertTrue(s, logo >= 0 && prompt > logo);
        // With the logo at "5:100" and the prompt at "6:208", the entry just before the prompt
        // must be "3:100": loading at full progress.
        assertEquals(s, "3:100", Game.screens.get(prompt - 1));
        assertEquals(MathUtil.getText(26), Game.text());
        assertArrayEquals(new String[] {"Yes", "No"}, Game.labels(3));
        assertEquals("sound is off at first", Game.NO, Game.value(3));
        Game.toMenu(true);
        assertEquals(2, Game.state());
        assertEquals(208, ((javax.microedition.lcdui.Image) Game.get("coverImage")).getWidth());
        assertEquals(Boolean.TRUE, Game.get("soundOn"));
        assertArrayEquals(new String[] {"New game", "Help", "Settings", "About", "Exit"}, Game.labels(0));
    }

    /** Job 3: the settings dialog toggles sound and vibration, and its labels show on and off. */
    @Test
    public void t2_job03_settingsToggleSoundAndVibration() throws Exception
    {
        Game.pick(0, 3);
        Game.waitDialog(2);
        assertArrayEquals(new String[] {"Sound on", "Vibration on"}, Game.labels(2));
        // Fire on the first item turns sound off, and the recording player for sound 1 logs its
        // stop.
        Game.press(Game.FIRE);
        assertEquals(Boolean.FALSE, Game.get("soundOn"));
        assertEquals("Sound off", Game.labels(2)[0]);
        assertEquals("the menu loop stops", "stop 1", Game.sounds.get(Game.sounds.size() - 1));
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(Boolean.FALSE, Game.get("vibrateOn"));
        assertEquals("Vibration off", Game.labels(2)[1]);
        // Vibration is shared with the pause menu's list, whose item 2 changes label too.
        assertEquals("the pause menu shows the same", "Vibration off", Game.labels(1)[2]);
        Thread.sleep(1100);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        assertEquals("Sound on", Game.labels(2)[0]);
        assertEquals("the menu loop starts again", "play 1", Game.sounds.get(Game.sounds.size() - 1));
        // Hash leaves the settings dialog for the main menu.
        Game.press(Game.HASH);
        Game.waitDialog(0);
        assertEquals(2, Game.state());
    }

    /** Job 15: exit saves sound, vibration and level in "dsb_save_data"; the next start reads them. */
    @Test
    public void t3_job15_exitSavesAndNextStartReads() throws Exception
    {
        // List values are item ids, not positions: 5 is Exit, 3 Settings, 13 About, 2 New game, 14
        // Continue.
        Game.pick(0, 5);
        assertEquals(MathUtil.getText(32), Game.ask());
        Game.pick(3, Game.YES);
        Game.until("the MIDlet to end", 5000, () -> !(MIDletBridge.getCurrentMIDlet() instanceof Midlet));
        // sound on, vibration off, hints on, level 1
        assertArrayEquals(new byte[] {1, 0, 1, 0, 0, 0, 1}, Game.record());

        // Byte 0 is sound, byte 1 vibration and byte 6 the level, so this start should come up
        // silent, vibrating and at level 3.
        Game.store(new byte[] {0, 1, 1, 0, 0, 0, 3});
        Game.restart();
        assertEquals(3, Game.level());
        assertEquals(Boolean.FALSE, Game.get("soundOn"));
        assertEquals(Boolean.TRUE, Game.get("vibrateOn"));
        assertEquals("the prompt offers the stored choice", Game.NO, Game.value(3));
    }

    /**
     * Job 2: the menu moves and selects; Continue (shown at a saved level), New game asks first,
     * Help, About with the version, and Exit asks.
     */
    @Test
    public void t4_job02_mainMenu() throws Exception
    {
        // The restart stops at the sound prompt; No keeps the stored choice.
        Game.toMenu(false);
        assertArrayEquals(new String[] {"Continue", "New game", "Help", "Settings", "About", "Exit"}, Game.labels(0));
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        // Two downs from Continue reach Help, whose value is 4.
        assertEquals("down moves to Help", 4, Game.value(0));
        Game.press(Game.FIRE);
        Game.waitDialog(-127);
        assertEquals(Game.words(5), Game.text());
        Game.press(Game.DOWN);
        assertTrue("the long help text pages down", (Integer) Game.field(Game.dialog(), "scroll") > 0);
        Game.confirm();

        Game.pick(0, 13);
        Game.waitDialog(-127);
        // The version comes from the descriptor that Game.start writes.
        assertEquals(Game.words(0, 1) + " 9.8.7", Game.text());
        Game.confirm();

        Game.pick(0, 2);
        assertEquals(Game.words(30), Game.ask());
        Game.pick(3, Game.NO);
        Game.pick(0, 5);
        Game.waitDialog(3);
        Game.pick(3, Game.NO);
        Game.waitDialog(0);
        // Declining both New game and Exit leaves the loaded level 3 in place.
        assertEquals("progress kept", 3, Game.level());

        Game.pick(0, 14);
        Game.until("level 3 in play", 8000, () -> {
            // Failing inside the wait stops the test the moment the movie state appears.
            assertNotEquals("no movie before level 3", 8, Game.state());
            return Game.state() == 4;
        });
        assertEquals(3, Game.level());
    }
}
