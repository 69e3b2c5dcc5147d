import static org.junit.Assert.*;

import java.util.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Levels 2 to 6 in turn: traffic, each level's steps, its failure, and the way back to the menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CityTest
{
    @BeforeClass
    public static void up() throws Exception
    {
        Game.start();
        Game.toMenu(true);
    }

    static List<VehicleSprite> traffic()
    {
        List<VehicleSprite> l = new ArrayList<VehicleSprite>();
        synchronized (Game.canvas)
        {
            VehicleSprite[] cars = (VehicleSprite[]) Game.get("cars");
            for (int i = 1; i < Game.num("carCount"); i++)
                l.add(cars[i]);
        }
        return l;
    }

    /** The message shown when the player enters a place, after the first frames there. */
    static String at(String name, int heading) throws Exception
    {
        Game.placeAt(name, heading);
        Game.waitDialog(-127);
        return Game.text();
    }

    /**
     * Runs the level's clock out; returns the messages shown on the way, after checking the
     * failure text and closing it.
     */
    static List<String> runOutOfTime(int failText) throws Exception
    {
        List<String> seen = Game.fastUntil("the end of time", () -> Game.phase() == -122);
        assertEquals(Game.words(failText), Game.closeAll().get(0));
        Game.closeAll();
        return seen;
    }

    /** Job 13: cars spawn off screen on route nodes, follow the loop, and vanish when far. */
    @Test
    public void t21_job13_traffic() throws Exception
    {
        Game.playLevel(2);
        List<VehicleSprite> old = traffic();
        assertFalse("cars near the start", old.isEmpty());
        // beside route1's road, whose far nodes lie off screen
        Game.place(440, 440, 0);
        Map<VehicleSprite, int[]> born = new HashMap<VehicleSprite, int[]>();
        for (long end = System.currentTimeMillis() + 4000; born.size() < 2 && System.currentTimeMillis() < end;)
            for (VehicleSprite v : traffic())
                if (!old.contains(v) && !born.containsKey(v))
                    born.put(v, new int[] {v.getX(), v.getY(), (Boolean) Game.call("isOnScreen", v.getX(), v.getY()) ? 1 : 0});
        assertEquals("two cars spawn", 2, born.size());
        for (VehicleSprite v : old)
            assertFalse("far cars vanish", traffic().contains(v));
        Game.play(3000);
        for (Map.Entry<VehicleSprite, int[]> e : born.entrySet())
        {
            int[] b = e.getValue();
            assertTrue("spawned at a node of route1: " + Arrays.toString(b),
                    (b[0] == 608 && b[1] == 416 || b[0] == 416 && b[1] == 608) && b[2] == 0);
            VehicleSprite v = e.getKey();
            assertTrue("follows its loop: " + v.getX() + "," + v.getY(), v.getX() == b[0] && Math.abs(v.getY() - b[1]) > 10
                    || v.getY() == b[1] && Math.abs(v.getX() - b[0]) > 10);
        }
    }

    /** Level 2 fails when health runs out: the message and the lose sound, then a restart. */
    @Test
    public void t22_level2FailsWhenWrecked() throws Exception
    {
        assertEquals("starts damaged", 75, Game.player().getHealth());
        Game.sync(() -> Game.player().setDamage(100));
        Game.until("the failure and its sound", 5000, () -> Game.phase() == -122 && Game.sounds.contains("play 0"));
        assertEquals(Game.words(102), Game.closeAll().get(0));
        Game.closeAll();
        assertEquals("restarted", 0, Game.phase());
        assertEquals(75, Game.player().getHealth());
    }

    /** Job 8: the three service areas give prices by area (1000, 700, 800); all three win. */
    @Test
    public void t23_job08_serviceAreas() throws Exception
    {
        assertEquals(MathUtil.replace(MathUtil.getText(44), '$', "1000$"), at("service0", 0));
        Game.confirm();
        assertEquals(MathUtil.replace(MathUtil.getText(45), '$', "800$"), at("service2", 0));
        Game.confirm();
        String last = at("service1", 0);
        Game.confirm();
        List<String> seen = Game.closeAll();
        Game.until("level 3", 5000, () -> Game.level() == 3);
        assertEquals("saved", 3, Game.record()[6]);
        assertEquals(Game.words(65), seen.get(0));
        assertEquals("the last area's price shows", MathUtil.replace(MathUtil.getText(46), '$', "700$"), last);
    }

    /** Level 3: a drop-off missed in 35 s loses the passenger; 300 s end the level, warned a minute before. */
    @Test
    public void t31_level3Limits() throws Exception
    {
        Game.playLevel(3);
        assertEquals(1, Game.phase());
        Game.play(2000);
        assertTrue("the HUD counts down from 5 minutes: " + Game.get("timeText"),
                ((String) Game.get("timeText")).startsWith("04:5"));
        Game.until("a pickup", 3000, () -> Game.num("targetX") >= 0);
        Game.place(Game.num("targetX"), Game.num("targetY"), 0);
        assertEquals(3, Game.phase());
        assertEquals(Game.words(51), Game.closeAll().get(0));
        List<String> seen = Game.fastUntil("the lost passenger", () -> Game.phase() == 1);
        assertEquals(Game.words(49), Game.closeAll().get(0));
        seen = runOutOfTime(104);
        assertTrue("warned: " + seen, seen.contains(Game.words(52)));
        assertEquals("restarted with no money", 0, Game.num("counter"));
    }

    /** Job 9: taxi, pick up and drop off passengers for fares until $250 win the level. */
    @Test
    public void t32_job09_taxi() throws Exception
    {
        List<String> seen = new ArrayList<String>();
        for (int trip = 0; trip < 12 && Game.phase() != -127; trip++)
        {
            Game.until("a pickup", 3000, () -> Game.phase() == 1 && Game.num("targetX") >= 0);
            int money = Game.num("counter");
            Game.place(Game.num("targetX"), Game.num("targetY"), 0);
            Game.closeAll();
            Game.until("a drop-off", 3000, () -> Game.phase() == 3 && Game.num("targetX") >= 0);
            Game.place(Game.num("targetX"), Game.num("targetY"), 0);
            int fare = Game.num("counter") - money;
            assertTrue("fare " + fare, fare >= 35 && fare < 50);
            assertEquals("$" + fare, Game.get("popupText"));
            seen.addAll(Game.closeAll());
        }
        assertTrue(Game.num("counter") >= 250);
        seen.addAll(Game.closeAll());
        assertTrue("won: " + seen, seen.contains(Game.words(70)));
        Game.until("level 4", 5000, () -> Game.level() == 4);
    }

    /** Level 4 fails after 300 s, with the last-minute warning. */
    @Test
    public void t41_level4Limit() throws Exception
    {
        Game.playLevel(4);
        assertEquals(Arrays.asList(Game.words(52)), runOutOfTime(106));
        assertEquals(1, Game.phase());
    }

    /** Job 10: to the finish, back to the start, to the finish again. */
    @Test
    public void t42_job10_finishStartFinish() throws Exception
    {
        Game.placeAt("finish", 0);
        assertEquals(Game.words(73), Game.closeAll().get(0));
        Game.place(Game.num("startX"), Game.num("startY"), 0);
        assertEquals(Game.words(77), Game.closeAll().get(0));
        Game.placeAt("finish", 0);
        assertEquals(Game.words(82), Game.closeAll().get(0));
        Game.until("level 5", 5000, () -> Game.level() == 5);
    }

    /** Level 5: points count only in order; 180 s end the level, warned a minute before. */
    @Test
    public void t51_level5OrderAndLimit() throws Exception
    {
        Game.playLevel(5);
        Game.placeAt("point1", 0);
        Game.play(200);
        assertEquals("point1 before point0 does not count", 0, Game.num("counter"));
        assertNull(Game.dialog());
        assertEquals(Arrays.asList(Game.words(52)), runOutOfTime(108));
        assertEquals(1, Game.phase());
    }

    /** Job 11: point0, point1 and point2 in order win the level. */
    @Test
    public void t52_job11_pointsInOrder() throws Exception
    {
        assertEquals(Game.words(88), at("point0", 0));
        Game.closeAll();
        assertEquals(Game.words(90), at("point1", 0));
        Game.closeAll();
        assertEquals(Game.words(109), at("point2", 0));
        Game.closeAll();
        Game.until("level 6", 5000, () -> Game.level() == 6);
    }

    /** Level 6: standing still under fire wrecks the car; the level fails and starts again. */
    @Test
    public void t61_level6FireWrecks() throws Exception
    {
        Game.playLevel(6);
        assertEquals(2, Game.phase());
        Game.place(Game.num("startX"), Game.num("startY"), 90);
        enemyAhead();
        Game.fastUntil("the fire", () -> Game.phase() == 1);
        Game.sounds.clear();
        Game.fastUntil("the wreck", () -> Game.phase() == -122);
        Game.until("the lose sound", 3000, () -> Game.sounds.contains("play 0"));
        List<String> seen = Game.closeAll();
        assertEquals(Arrays.asList(Game.words(95), Game.words(96), Game.words(97), Game.words(110)), seen.subList(0, 4));
        Game.closeAll();
        assertEquals("restarted", 2, Game.phase());
        assertEquals(75, Game.player().getHealth());
    }

    /** Parks the chasing car well up the road, so that it cannot push the player out of the fire. */
    static void enemyAhead()
    {
        Game.sync(() -> ((VehicleSprite[]) Game.get("cars"))[1].placeAt(Game.num("startX"), Game.num("startY") - 400, 90));
    }

    /** Job 12: the enemy fires while the player is slow; speed escapes the fire; the finish wins. */
    @Test
    public void t62_job12_escapeToFinish() throws Exception
    {
        enemyAhead();
        Game.fastUntil("the fire", () -> Game.phase() == 1);
        int health = Game.player().getHealth();
        Game.play(1500);
        assertTrue("fire damages", Game.player().getHealth() < health);
        // the open road ahead
        Game.place(112, 1200, 90);
        Game.hold(Game.UP);
        Game.until("the escape", 5000, () -> Game.phase() == 2);
        int fire = Game.num("counter");
        Game.play(1000);
        Game.release(Game.UP);
        assertEquals("no fire while fast", 2, Game.phase());
        assertEquals("no fire damage while fast", fire, Game.num("counter"));
        Game.placeAt("finish", 90);
        assertEquals(Game.words(98), Game.closeAll().get(0));
    }

    /** Job 14: after level 6 the game is back in the menu at level 1, and saves it. */
    @Test
    public void t63_job14_afterLevel6BackToMenu() throws Exception
    {
        Game.waitDialog(0);
        assertEquals(2, Game.state());
        assertEquals(1, Game.level());
        assertEquals(1, Game.record()[6]);
        assertEquals("no Continue at level 1", "New game", Game.labels(0)[0]);
    }
}
