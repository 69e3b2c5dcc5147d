import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.*;
import java.util.*;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * The game as a phone runs it: Midlet in MicroEmulator's headless 208 x 208 device, one per JVM.
 * Keys go in as a user presses them; what the game shows, plays and stores is read back.
 */
final class Game
{
    static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56, STAR = 42, HASH = 35;
    static final int YES = 10, NO = 11;
    /** Screens seen during the last start: the state, with the loading progress or the shown image's width. */
    static final List<String> screens = new Vector<String>();
    /**
     * Sounds started ("play N") and stopped ("stop N"), and vibration lengths. The headless device
     * has no audio, so each sound's player is replaced by one that records this.
     */
    static final List<String> sounds = new Vector<String>();
    static final List<Integer> vibrations = new Vector<Integer>();
    static GameCanvas canvas;

    static synchronized void start() throws Exception
    {
        if (canvas != null)
            return;
        System.setProperty("java.awt.headless", "true");
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-Name: Driving\nMIDlet-Version: 9.8.7\nMIDlet-Vendor: Driving\n");
        w.close();
        final String[] args = {"--resizableDevice", "208", "208", "--rms", "memory", "--propertiesjad",
                jad.getPath(), "--appclassloader", "system", "Midlet"};
        Thread t = new Thread(() -> Headless.main(args));
        t.setDaemon(true);
        t.start();
        watchStart(null);
    }

    /** After the game has ended through Exit, starts the Midlet again as the phone would. */
    static void restart() throws Exception
    {
        Object old = get("midlet");
        until("the launcher", 5000, () -> MIDletBridge.getCurrentMIDlet() instanceof org.microemu.app.launcher.Launcher);
        Thread.sleep(300);
        states()[0] = 0;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        watchStart(old);
    }

    /** Records the screens until the sound prompt is open, then hooks sound and vibration. */
    private static void watchStart(Object oldMidlet) throws Exception
    {
        screens.clear();
        long end = System.currentTimeMillis() + 30000;
        String last = "";
        while (true)
        {
            assertTrue("start timed out at " + screens, System.currentTimeMillis() < end);
            Object m = get("midlet");
            if (m != null && m != oldMidlet && state() != 0)
            {
                // the loading progress, or the width of the image shown (logo 100, cover 208)
                Object img = get("coverImage");
                String s = state() + (state() == 3 ? ":" + states()[2]
                        : img == null ? "" : ":" + ((javax.microedition.lcdui.Image) img).getWidth());
                if (!s.equals(last))
                    screens.add(last = s);
                if (state() == 6 && dialog() != null && dialog().isOpen())
                    break;
            }
            Thread.sleep(1);
        }
        canvas = (GameCanvas) Display.getDisplay((Midlet) get("midlet")).getCurrent();
        final Device dev = DeviceFactory.getDevice();
        if (!Proxy.isProxyClass(dev.getClass()))
            DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Game.class.getClassLoader(),
                    new Class[] {Device.class}, (p, m, a) -> {
                        if (m.getName().equals("vibrate"))
                            vibrations.add((Integer) a[0]);
                        return m.invoke(dev, a);
                    }));
        Object[] players = (Object[]) field(get("sound"), "players");
        for (int i = 0; i < players.length; i++)
        {
            final int n = i;
            players[i] = Proxy.newProxyInstance(Game.class.getClassLoader(), new Class[] {Player.class},
                    (p, m, a) -> {
                        if (m.getName().equals("start") || m.getName().equals("stop"))
                            sounds.add((m.getName().equals("start") ? "play " : "stop ") + n);
                        Class r = m.getReturnType();
                        return r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : null;
                    });
        }
    }

    // ---- reading the game ----

    static Object field(Object o, String name)
    {
        try
        {
            for (Class c = o instanceof Class ? (Class) o : o.getClass(); ; c = c.getSuperclass())
                for (Field f : c.getDeclaredFields())
                    if (f.getName().equals(name))
                    {
                        f.setAccessible(true);
                        return f.get(o instanceof Class ? null : o);
                    }
        }
        catch (Exception e)
        {
            throw new AssertionError(name, e);
        }
    }

    static Object get(String name)
    {
        return field(GameCanvas.class, name);
    }

    static int num(String name)
    {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value)
    {
        try
        {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        }
        catch (Exception e)
        {
            throw new AssertionError(name, e);
        }
    }

    /** Calls a private static method of GameCanvas, the same call the game makes. */
    static Object call(String name, Object... args)
    {
        try
        {
            for (Method m : GameCanvas.class.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
                {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
        }
        catch (Exception e)
        {
            throw new AssertionError(name, e);
        }
        throw new AssertionError(name);
    }

    static byte[] states()
    {
        return (byte[]) get("states");
    }

    static int state()
    {
        return states()[0];
    }

    static int level()
    {
        return num("level");
    }

    static int phase()
    {
        return num("phase");
    }

    static ExpandablePanel dialog()
    {
        return (ExpandablePanel) get("dialog");
    }

    /** The text the open dialog shows, its wrapped lines joined by spaces. */
    static String text()
    {
        ExpandablePanel d = dialog();
        String[] lines = d == null ? null : (String[]) field(d, "lines");
        return lines == null ? null : String.join(" ", lines);
    }

    static String words(int... ids)
    {
        StringBuilder b = new StringBuilder();
        for (int id : ids)
            b.append(b.length() > 0 ? " " : "").append(MathUtil.getText(id).replace('\n', ' '));
        return b.toString();
    }

    static String[] labels(int list)
    {
        return (String[]) field(CarouselList.instances[list], "labels");
    }

    static int value(int list)
    {
        return CarouselList.instances[list].getValue();
    }

    static VehicleSprite player()
    {
        return (VehicleSprite) get("player");
    }

    /** A named object of the current level: {type, x, y, halfWidth, halfHeight, ...}. */
    static int[] obj(String name)
    {
        return (int[]) ((Hashtable) get("waypoints")).get(name);
    }

    /** The record the game stored, or null. */
    static byte[] record() throws Exception
    {
        RecordStore rs = RecordStore.openRecordStore("dsb_save_data", true);
        try
        {
            return rs.getNumRecords() == 0 ? null : rs.enumerateRecords(null, null, false).nextRecord();
        }
        finally
        {
            rs.closeRecordStore();
        }
    }

    static void store(byte[] rec) throws Exception
    {
        try
        {
            RecordStore.deleteRecordStore("dsb_save_data");
        }
        catch (Exception e)
        {
        }
        RecordStore rs = RecordStore.openRecordStore("dsb_save_data", true);
        rs.addRecord(rec, 0, rec.length);
        rs.closeRecordStore();
    }

    // ---- time ----

    static void until(String what, long ms, BooleanSupplier c) throws InterruptedException
    {
        long end = System.currentTimeMillis() + ms;
        while (!c.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what + " (state " + state() + "/" + states()[1] + ", level "
                        + level() + ", phase " + phase() + ", dialog " + text() + ")");
            Thread.sleep(1);
        }
    }

    static void frames(int n) throws InterruptedException
    {
        for (int i = 0; i < n; i++)
        {
            long now = (Long) get("now");
            until("a frame", 3000, () -> (Long) get("now") != now);
        }
    }

    /** Game time passing in ms, the level clocks' time. */
    static void play(int ms) throws InterruptedException
    {
        int end = num("gameTimeMs") + ms;
        until(ms + " ms of game time", ms * 3 + 3000, () -> num("gameTimeMs") >= end);
    }

    /** Runs r between two frames, so the game never sees half of it. */
    static void sync(Runnable r)
    {
        synchronized (canvas)
        {
            r.run();
        }
    }

    static void place(int x, int y, int heading) throws InterruptedException
    {
        sync(() -> player().placeAt(x, y, heading));
        frames(3);
    }

    static void placeAt(String name, int heading) throws InterruptedException
    {
        int[] o = obj(name);
        place(o[1], o[2], heading);
    }

    // ---- keys ----

    /** Presses a key between two frames: the game reads and clears it once per frame. */
    static void hold(int key) throws InterruptedException
    {
        sync(() -> canvas.keyPressed(key));
        until("key " + key + " taken", 3000, () -> num("pendingKey") == 0);
        frames(1);
    }

    static void release(int key) throws InterruptedException
    {
        sync(() -> canvas.keyReleased(key));
        until("release " + key + " taken", 3000, () -> num("releasedKey") == 0);
        frames(1);
    }

    /** Presses and releases a key; an open dialog takes keys only once it is fully open. */
    static void press(int key) throws InterruptedException
    {
        until("the dialog to open", 3000, () -> dialog() == null || dialog().isOpen());
        hold(key);
        release(key);
        frames(2);
    }

    /** Waits for an open dialog of the kind (-127 text, 0 menu, 1 pause, 2 settings, 3 yes/no). */
    static ExpandablePanel waitDialog(int kind) throws InterruptedException
    {
        until("dialog of kind " + kind, 5000,
                () -> dialog() != null && dialog().isOpen() && dialog().getKind() == kind);
        return dialog();
    }

    /** Moves the open dialog's list to the value with down and up. */
    static ExpandablePanel select(int list, int value) throws InterruptedException
    {
        ExpandablePanel d = waitDialog(list);
        for (int i = 0; i < 16 && value(list) != value; i++)
        {
            press(i < 8 ? DOWN : UP);
            Thread.sleep(60);
        }
        assertEquals("menu item", value, value(list));
        return d;
    }

    /** Moves the open dialog's list to the value with down and up, then selects it with 5. */
    static void pick(int list, int value) throws InterruptedException
    {
        ExpandablePanel d = select(list, value);
        press(FIRE);
        until("the dialog to close", 3000, () -> dialog() != d);
    }

    /** Waits for a yes/no prompt and returns its text. */
    static String ask() throws InterruptedException
    {
        waitDialog(3);
        return text();
    }

    /** Confirms the open text dialog and waits until it gives way. */
    static void confirm() throws InterruptedException
    {
        ExpandablePanel d = waitDialog(-127);
        press(FIRE);
        until("the dialog to close", 3000, () -> dialog() != d);
    }

    /** Confirms text dialogs until none comes back for a while; returns their texts. */
    /** Waits for a message, checks its text and confirms it. */
    static void read(String what, String expected) throws InterruptedException
    {
        waitDialog(-127);
        assertEquals(what, expected, text());
        confirm();
    }

    static List<String> closeAll() throws InterruptedException
    {
        List<String> seen = new ArrayList<String>();
        for (int quiet = 0; quiet < 60; quiet++)
        {
            if (dialog() != null && dialog().getKind() == -127)
            {
                waitDialog(-127);
                seen.add(text());
                confirm();
                quiet = 0;
            }
            Thread.sleep(2);
        }
        return seen;
    }

    /** Answers the sound prompt and waits for the main menu. */
    static void toMenu(boolean sound) throws InterruptedException
    {
        waitDialog(3);
        pick(3, sound ? YES : NO);
        waitDialog(0);
    }

    /** From the menu, from play or from loading it, to level n in play with its opening texts confirmed. */
    static void playLevel(int n) throws InterruptedException
    {
        if (state() == 4)
            closeAll();
        until("a screen to start from", 10000, () -> level() == n || state() == 2 || state() == 4);
        if (level() != n || state() == 2)
        {
            if (state() == 4)
            {
                press(STAR);
                pick(1, 5);
                pick(3, YES);
            }
            waitDialog(0);
            // progress at level n, as a start reads it from the store
            sync(() -> {
                set("level", n);
                call("openPanel", (byte) 0, get("hudSheet"));
            });
            pick(0, 14);
        }
        until("level " + n, 8000, () -> level() == n && (state() == 8 || state() == 4));
        if (state() == 8)
            skipMovie();
        closeAll();
    }

    /**
     * Runs game time 50 times faster (speedPercent, the game's own time scale) until c holds,
     * confirming text dialogs on the way; returns their texts.
     */
    static List<String> fastUntil(String what, BooleanSupplier c) throws InterruptedException
    {
        List<String> seen = new ArrayList<String>();
        set("speedPercent", 5000);
        try
        {
            long end = System.currentTimeMillis() + 20000;
            while (!c.getAsBoolean())
            {
                until(what, end - System.currentTimeMillis(), () -> c.getAsBoolean()
                        || dialog() != null && dialog().isOpen() && dialog().getKind() == -127);
                if (!c.getAsBoolean())
                {
                    seen.add(text());
                    confirm();
                }
            }
        }
        finally
        {
            set("speedPercent", 100);
        }
        return seen;
    }

    static void skipMovie() throws InterruptedException
    {
        until("the movie", 8000, () -> state() == 8);
        press(STAR);
        pick(3, YES);
        until("the level", 8000, () -> state() == 4);
    }
}
