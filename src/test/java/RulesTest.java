/*
 * JUnit tests that start the game once, load map "2" into shared static state, and check the
 * game's rules by calling MathUtil, VehicleSprite, ExpandablePanel and CarouselList directly
 * instead of pressing keys. The cars share the static map and the simulated clock in time. car()
 * resets that clock to zero, and run() moves it forward in 2 ms steps. So a motion test builds all
 * its cars first and then calls run(). The level-data test reads each level's files from the
 * game's level table and checks its objects against that level's own map.
 */
import static org.junit.Assert.*;

import java.util.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on: maths and angles, the car's motion, collisions and damage, dialogs
 * and lists, traffic, and the level data. The game runs (at its sound prompt) for fonts and skins.
 */
public class RulesTest
{
    /**
     * Loaded once in up(), then passed to every step and surfaceAt check, so all tests drive on
     * the same tiles and none should change them.
     */
    static Object[] map;
    /**
     * Simulated milliseconds shared by every car in a run; car() sets it back to 0, so building a
     * second car also restarts the clock for the first.
     */
    static int time;

    @BeforeClass
    public static void up() throws Exception
    {
        Game.start();
        // The wall positions the tests rely on come from this map's layout; for example, a car
        // driving up from y 80 meets a wall at about y 20.
        map = MathUtil.loadMap("2");
    }

    /** Steps the cars as the game loop does, 2 ms a step. */
    static void run(int ms, VehicleSprite... cars)
    {
        // end is fixed from the clock at entry and the loop stops once time reaches it, so
        // run(1000) takes 500 steps and an odd span such as 3 ms takes 2 steps, at 2 and 4.
        for (int end = time + ms; time < end;)
        {
            time += 2;
            // Each step gets the absolute clock, so motion carries on smoothly across separate run
            // calls.
            for (VehicleSprite v : cars)
                v.step(time, map, -1);
            // Each unordered pair is tested once per step (i < j), and only after every car has
            // moved, so a collision sees both new positions before the AI reacts.
            for (int i = 0; i < cars.length; i++)
                for (int j = i + 1; j < cars.length; j++)
                    cars[i].collide(cars[j]);
            for (VehicleSprite v : cars)
                v.runAi(cars, cars.length);
        }
    }

    /**
     * Uncontrolled cars are the ones that take no wall damage, as wallHitsDamageByImpactSpeed
     * shows.
     */
    static VehicleSprite car(int x, int y, int heading, boolean controlled)
    {
        time = 0;
        VehicleSprite v = new VehicleSprite(0);
        if (controlled)
            v.enableControl(true);
        v.placeAt(x, y, heading);
        return v;
    }

    // ---- maths and angles ----

    @Test
    public void sinCosAndNormalizeAngle()
    {
        // The range covers negative angles and more than one full turn; sin and cos are fixed
        // point scaled by 4096, within 1, so sin 30 must be 2048.
        for (int a = -720; a <= 720; a += 15)
        {
            assertEquals("sin " + a, Math.round(Math.sin(Math.toRadians(a)) * 4096), MathUtil.sin(a), 1);
            assertEquals("cos " + a, Math.round(Math.cos(Math.toRadians(a)) * 4096), MathUtil.cos(a), 1);
            // The expected form turns negatives into 0..359, for example -1 to ((-1 % 360) + 360)
            // % 360 = 359.
            assertEquals("normalize " + a, ((a % 360) + 360) % 360, MathUtil.normalizeAngle(a));
        }
        assertEquals(4096, MathUtil.sin(90));
        assertEquals(-4096, MathUtil.cos(180));
        assertEquals(359, MathUtil.normalizeAngle(-1));
    }

    /** angleOf(first - second) is the direction from the first point to the second, y down. */
    @Test
    public void angleOfPointsTowardsTheSecondPoint()
    {
        // Seed 7 makes the 300 samples repeatable.
        Random r = new Random(7);
        for (int i = 0; i < 300; i++)
        {
            int dx = r.nextInt(40001) - 20000, dy = r.nextInt(40001) - 20000;
            // Only vectors at least 5000 long are checked.
            if (Math.hypot(dx, dy) < 5000)
                continue;
            // The arguments are first minus second, so -dx is the x step towards the second point
            // and a positive dy means the second point lies higher; angleOf(-10, 0) gives atan2(0,
            // 10) = 0, right.
            int want = (int) Math.round(Math.toDegrees(Math.atan2(dy, -dx)) + 360) % 360;
            int got = MathUtil.angleOf(dx, dy);
            // Up to 2 degrees apart, and a gap of 358 or more counts as wrap-around, so 359
            // against 0 passes.
            assertTrue(dx + "," + dy + ": " + got + " not " + want, Math.abs(got - want) <= 2 || Math.abs(got - want) >= 358);
        }
        assertEquals("right", 0, MathUtil.angleOf(-10, 0));
        assertEquals("up", 90, MathUtil.angleOf(0, 10));
        assertEquals("left", 180, MathUtil.angleOf(10, 0));
        assertEquals("down", 270, MathUtil.angleOf(0, -10));
    }

    @Test
    public void slopeAngleIsSignedLikeTheRatio()
    {
        for (int ratio = 0; ratio <= 1000; ratio += 25)
        {
            // The ratio is in thousandths, and the expected angle is its arccosine in degrees; 500
            // gives 60.
            int want = (int) Math.round(Math.toDegrees(Math.acos(ratio / 1000.0)));
            assertEquals("ratio " + ratio, want, MathUtil.slopeAngle(ratio), 1);
            // A negative ratio must give the negated angle, -500 to -60, not the 120 that acos
            // would give.
            if (ratio > 0)
                assertEquals("ratio -" + ratio, -MathUtil.slopeAngle(ratio), MathUtil.slopeAngle(-ratio));
        }
    }

    @Test
    public void percentOfAndDistance()
    {
        // The results show truncation towards zero: 208 × 35 / 100 = 72.8 gives 72, and -7 × 50 /
        // 100 = -3.5 gives -3.
        assertEquals(72, MathUtil.percentOf(208, 35));
        assertEquals(-3, MathUtil.percentOf(-7, 50));
        assertEquals(350000, MathUtil.percentOf(50000, 700));
        assertEquals(5, MathUtil.distance(0, 0, 3, 4));
        assertEquals(5, MathUtil.distance(3, 4, 0, 0));
        assertEquals(0, MathUtil.distance(9, 9, 9, 9));
        // The squares here sum to 2.5 billion, which is beyond int range, so this checks that long
        // spans still give 50000.
        assertEquals(50000, MathUtil.distance(-30000, 0, 0, 40000));
    }

    @Test
    public void wrapTextBreaksAtSpacesAndNewlines()
    {
        // The limit is exactly the width of two words, so the third word has to wrap.
        int w = MathUtil.textWidth("aaaa bbbb", 0);
        assertArrayEquals(new String[] {"aaaa bbbb", "cccc"}, MathUtil.wrapText("aaaa bbbb cccc", 0, w));
        // A newline forces a break even though "x y z" would fit on one line.
        assertArrayEquals(new String[] {"x", "y z"}, MathUtil.wrapText("x\ny z", 0, w));
        // A word wider than the limit is not split; it takes a line of its own.
        assertArrayEquals("a long word stands alone", new String[] {"a", "wordwiderthanthat", "b"},
                MathUtil.wrapText("a wordwiderthanthat b", 0, MathUtil.textWidth("a b", 0)));
        String help = MathUtil.getText(5);
        String[] lines = MathUtil.wrapText(help, 0, 206);
        for (String l : lines)
            assertTrue(l, MathUtil.textWidth(l, 0) <= 206);
        // Joining with single spaces must rebuild the text, so wrapping may drop only the spaces
        // where it breaks.
        assertEquals(help, String.join(" ", lines));
    }

    // ---- the car's motion ----

    @Test
    public void acceleratingMovesAlongTheHeading()
    {
        // Each row is a heading, the expected sign of the x change and the expected sign of the y
        // change; heading 90 lowers y, which is up the screen.
        int[][] moves = {{0, 1, 0}, {90, 0, -1}, {180, -1, 0}, {270, 0, 1}};
        for (int[] m : moves)
        {
            VehicleSprite v = car(300, 300, m[0], false);
            v.accelerate();
            run(1000, v);
            assertEquals("x at heading " + m[0], Integer.signum(v.getX() - 300), m[1]);
            assertEquals("y at heading " + m[0], Integer.signum(v.getY() - 300), m[2]);
            // The car must cover more than 15 units, counted as |dx| + |dy|, in one second.
            assertTrue(Math.abs(v.getX() - 300) + Math.abs(v.getY() - 300) > 15);
        }
    }

    /** Left turns counter-clockwise and right clockwise, also through heading 0. */
    @Test
    public void steeringTurnsEitherWayThroughHeadingZero()
    {
        // Starting at 300 and turning left, the window 20..180 proves the heading went on past 360
        // into small values instead of turning back.
        VehicleSprite v = car(200, 400, 300, false);
        v.accelerate();
        run(300, v);
        v.steerLeft();
        run(1500, v);
        int h = v.state.heading;
        assertTrue("left from 300 turns on past 0 to " + h, h > 20 && h < 180);
        assertEquals("still steering", 35, v.state.steerOffset);

        // The mirror case: from 60, a right turn must pass 0 and reach 181..339.
        v = car(200, 400, 60, false);
        v.accelerate();
        run(300, v);
        v.steerRight();
        run(1500, v);
        h = v.state.heading;
        assertTrue("right from 60 turns on past 0 to " + h, h > 180 && h < 340);
    }

    @Test
    public void brakingStopsThenReverses()
    {
        VehicleSprite v = car(200, 400, 0, false);
        v.accelerate();
        run(1000, v);
        int x = v.getX(), maxX = x;
        boolean stopped = false;
        v.brake();
        for (int i = 0; i < 1000; i++)
        {
            run(2, v);
            // The test reads a negative turnRate as reversing, so "stopped" means slow and not yet
            // going backwards.
            stopped |= v.state.speed < 300 && v.state.turnRate >= 0;
            maxX = Math.max(maxX, v.getX());
            // Throttle 0 is taken as the stop, and the second brake press is what starts
            // reversing.
            if (v.state.throttle == 0)
                v.brake(); // down pressed again once the car has stopped
        }
        // maxX > x shows the car still rolled forward while braking before it stopped.
        assertTrue("stopped first", stopped && maxX > x);
        assertTrue("then reverses", v.state.turnRate < 0 && v.getX() < maxX - 3);
    }

    @Test
    public void aSolidTileStopsTheCar()
    {
        // From y 80 at heading 90 the car drives up towards the wall at the top of the map.
        VehicleSprite v = car(200, 80, 90, false);
        v.accelerate();
        int minY = 999;
        boolean hit = false;
        for (int i = 0; i < 1500; i++)
        {
            run(2, v);
            minY = Math.min(minY, v.getY());
            hit |= v.state.collided;
            // Every sampled position must be on surface 0, so the car never enters a wall tile.
            assertEquals("free tile", 0, MathUtil.surfaceAt(v.getX(), v.getY(), map));
        }
        assertTrue(hit);
        assertTrue("stopped at the wall: " + minY, minY < 20);
    }

    /** Driven straight into a corner, where both walls block, the car bounces straight back. */
    @Test
    public void aCornerSendsTheCarStraightBack()
    {
        // Heading 135 is up and left, into the top-left corner; the expected 315 is 135 + 180.
        VehicleSprite v = car(40, 40, 135, false);
        v.accelerate();
        for (int n = 0; n < 2000 && !v.state.collided; n++)
            run(2, v);
        assertTrue("hit", v.state.collided);
        assertEquals("moves back the way it came", 315, MathUtil.normalizeAngle(v.state.moveAngle));
    }

    // ---- collisions and damage ----

    @Test
    public void wallHitsDamageByImpactSpeed()
    {
        int[] damage = new int[3];
        for (int i = 0; i < 3; i++)
        {
            // Car 0 starts 40 from the wall and hits slowly, car 1 starts at 140 and gains more
            // speed, and car 2 is uncontrolled traffic.
            VehicleSprite v = car(200, i == 0 ? 40 : 140, 90, i < 2);
            v.accelerate();
            for (int n = 0; n < 2000 && !v.state.collided; n++)
                run(2, v);
            assertTrue("hit", v.state.collided);
            damage[i] = 100 - v.getHealth();
        }
        assertTrue("soft hit " + damage[0], damage[0] > 0);
        assertTrue("hard hit " + damage[1] + " > soft " + damage[0], damage[1] > damage[0]);
        assertEquals("no damage to traffic", 0, damage[2]);
    }

    @Test
    public void carsMeetingHeadOnStopEachOther()
    {
        // The cars start 110 apart, facing each other; the check at every step below proves they
        // never pass through each other.
        VehicleSprite a = car(150, 400, 0, true), b = car(260, 400, 180, true);
        a.accelerate();
        b.accelerate();
        for (int i = 0; i < 1500; i++)
        {
            run(2, a, b);
            assertTrue("a stays left of b: " + a.getX() + " " + b.getX() + " at " + time, a.getX() < b.getX());
        }
        assertTrue("both damaged", a.getHealth() < 100 && b.getHealth() < 100);
        // With a mirror-image setup, both cars must take the same damage.
        assertEquals(a.getHealth(), b.getHealth());
    }

    @Test
    public void aWreckedCarCannotDrive()
    {
        VehicleSprite v = car(200, 400, 0, true);
        v.accelerate();
        run(1000, v);
        // Damage 100 must leave health at 0, after which accelerating must no longer move the car.
        v.setDamage(100);
        assertEquals(0, v.getHealth());
        v.accelerate();
        run(2000, v);
        assertTrue("halts", v.state.speed < 200);
        int x = v.getX();
        v.accelerate();
        run(500, v);
        assertEquals("stays", x, v.getX(), 1);
    }

    // ---- dialogs and lists ----

    @Test
    public void panelPagesLongTextDownAndUp()
    {
        ThemeSkin hud = (ThemeSkin) Game.get("hudSheet");
        ExpandablePanel p = new ExpandablePanel(hud, 208, 72, "OK", null, 0);
        p.setText(MathUtil.getText(5) + " " + MathUtil.getText(39), 0);
        p.setActive(true, true);
        // Private fields are read through Game.field; scrollLines is the number of lines per page.
        int lines = ((String[]) Game.field(p, "lines")).length, page = (Integer) Game.field(p, "scrollLines");
        assertTrue(lines + " lines in pages of " + page, page > 0 && page < lines);
        List<Integer> tops = new ArrayList<Integer>();
        for (int i = 0; i < 10; i++)
        {
            tops.add((Integer) Game.field(p, "scroll"));
            p.scrollDown();
        }
        for (int i = 0; i < 10; i++)
        {
            int top = tops.get(i);
            // After i scrolls the top is i pages, capped at the page that holds the last line; for
            // example 20 lines in pages of 4 cap at (19 / 4) × 4 = 16.
            assertEquals("page " + i, Math.min(i, (lines - 1) / page) * page, top);
        }
        for (int i = 0; i < 10; i++)
            p.scrollUp();
        assertEquals(0, Game.field(p, "scroll"));

        // Text that fits one page leaves nothing to scroll, so the top stays at 0.
        p.setText("Short.", 0);
        p.scrollDown();
        assertEquals("one page only", 0, Game.field(p, "scroll"));
    }

    @Test
    public void carouselMovesThroughItsValues()
    {
        ThemeSkin hud = (ThemeSkin) Game.get("hudSheet");
        int[] values = {14, 2, 4, 3, 13, 5};
        String[] labels = {"a", "b", "c", "d", "e", "f"};
        // The visible area is three font-0 lines tall, starting at y 100.
        CarouselList c = new CarouselList(labels, values, new ClipRect(0, 100, 208, 3 * MathUtil.fontHeights[0]), (byte) 2,
                0, 0, 0, hud, 0);
        long t = 0;
        for (int i = 1; i < 8; i++)
        {
            c.move((byte) 1, t += 1000);
            // Updating 900 ms after each move lets the move finish before the value is read.
            c.update(t + 900);
            // Direction 1 steps down the list and stops at the last index, so from i = 5 on the
            // value stays at values[5].
            assertEquals("down " + i, values[Math.min(i, 5)], c.getValue());
        }
        for (int i = 4; i >= -2; i--)
        {
            c.move((byte) 2, t += 1000);
            c.update(t + 900);
            // Direction 2 steps back up and stops at index 0.
            assertEquals("up " + i, values[Math.max(i, 0)], c.getValue());
        }
        c.setSelected(5);
        // A row's y is the list offset plus that row's position; after setSelected(5) it must lie
        // inside the three-line area.
        int y = (Integer) Game.field(c, "currentPos") + ((int[]) Game.field(c, "positions"))[5];
        assertTrue("the last row is scrolled into the area: " + y, y >= 0 && y < 3 * MathUtil.fontHeights[0]);
    }

    // ---- traffic ----

    /** A car on its route holds back while another car is close ahead, then drives on. */
    @Test
    public void trafficHoldsBackBehindAnotherCar()
    {
        // The route is a rectangle with corners (100,48), (700,48), (700,700) and (100,700), in
        // scaled units.
        int[] route = {GameCanvas.toScaledPosition(100), GameCanvas.toScaledPosition(48),
                GameCanvas.toScaledPosition(700), GameCanvas.toScaledPosition(48),
                GameCanvas.toScaledPosition(700), GameCanvas.toScaledPosition(700),
                GameCanvas.toScaledPosition(100), GameCanvas.toScaledPosition(700)};
        time = 0;
        // Only the front car is placed; the test expects the back car at x 100, the first route
        // point.
        VehicleSprite back = new VehicleSprite(1), front = new VehicleSprite(1);
        for (VehicleSprite v : new VehicleSprite[] {back, front})
        {
            v.retire(true);
            v.disableAutoAlign(false);
            v.setPath(route, 0, 1);
        }
        // The front car starts 40 units ahead on the same line and heading.
        front.placeAt(140, 48, 0);
        run(800, back, front);
        assertTrue("the front car drives", front.getX() > 145);
        assertEquals("the car behind waits", 100, back.getX(), 1);
        run(3000, back, front);
        assertTrue("then follows", back.getX() > 110);
    }

    // ---- level data ----

    /** Each level's map and objects load; its named objects exist and lie on free tiles. */
    @Test
    public void everyLevelLoadsWithItsObjectsOnFreeTiles() throws Exception
    {
        // In each row, [0] is the camera file, [1] the map, [2] the objects, and [3] the movie
        // sequence, left empty when there is none.
        String[][] table = (String[][]) Game.get("levelTable");
        // Indexed by level; entry 0 is empty because levels start at 1.
        String[][] named = {{}, {"come0", "snake0", "snake5", "wall0", "wall3", "parking_a0", "parking_a1", "parking_b0",
                "parking_b1", "speed0", "speed15", "speed30", "speed45", "speed1000"},
                {"service0", "service1", "service2", "route0"}, {"man0", "man1", "route0"}, {"finish", "route0"},
                {"point0", "point1", "point2", "route0"}, {"finish"}};
        Animation.load("001.mov3");
        for (int level = 1; level <= 6; level++)
        {
            String[] row = table[level];
            Camera.load(row[0]);
            Object[] m = MathUtil.loadMap(row[1]);
            Hashtable objects = MathUtil.loadWaypoints(row[2]);
            assertNotNull("objects of level " + level, objects);
            List<String> names = new ArrayList<String>(Arrays.asList(named[level]));
            // Level 6 must have an enemy instead of a route; level 1 is excused from route in the
            // check below.
            names.add(level == 6 ? "enemy" : "route");
            names.add("start");
            for (String name : names)
            {
                boolean found = false;
                // Names match by prefix, so "route" is found as route0.
                for (Object k : objects.keySet())
                    found |= ((String) k).startsWith(name);
                assertTrue("level " + level + " has " + name, found || name.equals("route") && level == 1);
            }
            for (Object k : objects.keySet())
            {
                // In each object array, [1] and [2] are the position, [5] the node count, and from
                // [8] on the packed node offsets.
                int[] o = (int[]) objects.get(k);
                String where = "level " + level + " " + k;
                assertTrue(where + " on the map", o[1] > 0 && o[1] < Camera.mapWidth && o[2] > 0 && o[2] < Camera.mapHeight);
                assertEquals(where + " on a free tile", 0, MathUtil.surfaceAt(o[1], o[2], m));
                // The object itself must sit on surface 0, but its nodes need only avoid surface
                // 1.
                for (int n = 0; n < o[5]; n++)
                    assertNotEquals(where + " node " + n, 1, MathUtil.surfaceAt(o[1] + MathUtil.unpackX(o[8 + n]),
                            o[2] + MathUtil.unpackY(o[8 + n]), m));
            }
            // Only levels 1, 2, 4 and 6 have a movie sequence, and each one must exist in
            // 001.mov3.
            boolean movie = level == 1 || level == 2 || level == 4 || level == 6;
            assertEquals("movie before level " + level, movie, row[3].length() > 0);
            if (movie)
                assertNotNull(Animation.find("001.mov3", row[3]));
        }
    }
}
