import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Static helpers: fixed-point maths (sin and cos scaled by 4096, angles in degrees
 * counter-clockwise with y pointing down), text and fonts, the clip rectangle that every draw call
 * here keeps to, images and skins, the texts, and the level data look-ups.
 */
public final class MathUtil
{
    /**
     * sin of 0 to 90 degrees, times 4096.
     */
    private static final int[] sines = new int[91];

    private static final Random randomizer = new Random();

    public static byte[] fontHeights;
    private static Font[] fonts;
    private static String[] texts;

    public static boolean clipActive;
    private static ClipRect clip;

    public static ThemeSkin textSkin;
    /**
     * Region tables by file name, each a Hashtable from image name to its regions.
     */
    private static final Hashtable objectFiles = new Hashtable();

    /**
     * The surface code of each tile kind, indexed by the kind's character.
     */
    private static byte[] surfaces;
    /**
     * Level objects by level key, each a Hashtable from object name to its int[] record.
     */
    private static Hashtable routes;

    static
    {
        for (int i = 0; i <= 90; i++)
        {
            sines[i] = (int) (Math.sin(Math.toRadians(i)) * 4096 + 0.5);
        }
    }

    private MathUtil()
    {
    }

    public static int sin(int deg)
    {
        deg = normalizeAngle(deg);
        if (deg <= 90)
        {
            return sines[deg];
        }
        if (deg <= 180)
        {
            return sines[180 - deg];
        }
        if (deg <= 270)
        {
            return -sines[deg - 180];
        }
        return -sines[360 - deg];
    }

    public static int cos(int deg)
    {
        return sin(deg + 90);
    }

    public static int normalizeAngle(int a)
    {
        a %= 360;
        return a < 0 ? a + 360 : a;
    }

    /**
     * The angle, 0 to 180, whose cosine is ratio / 1000.
     */
    private static int acos(int ratio)
    {
        int r = Math.abs(ratio) << 12;
        int deg = 0;
        // sines[90 - deg] is the cosine of deg, falling as deg grows.
        while (deg < 90 && (sines[90 - deg] * 1000 + sines[89 - deg] * 1000) / 2 > r)
        {
            deg++;
        }
        return ratio < 0 ? 180 - deg : deg;
    }

    /**
     * The direction, 0 to 359, from a point towards another, given the first minus the second.
     */
    public static int angleOf(long dx, long dy)
    {
        int len = root(dx * dx + dy * dy);
        if (len == 0)
        {
            return 0;
        }
        int a = acos((int) (-dx * 1000 / len));
        return dy >= 0 ? a : normalizeAngle(-a);
    }

    /**
     * For ratio = velX * 1000 / speed: the angle from the x axis, 0 to 90, signed like ratio, so
     * that 0 or 180 plus or minus it is the direction of motion.
     */
    public static int slopeAngle(int ratio)
    {
        return ratio >= 0 ? acos(ratio) : acos(ratio) - 180;
    }

    /**
     * Fixed-point square root in thousandths: v is read as v / 1000 and the root comes back times
     * 1000, so sqrt(v * v / 1000) is v.
     */
    public static int sqrt(long v)
    {
        return root(v * 1000);
    }

    /**
     * The integer square root, rounded down.
     */
    private static int root(long v)
    {
        if (v <= 0)
        {
            return 0;
        }
        long r = v;
        long next = (r + 1) >> 1;
        while (next < r)
        {
            r = next;
            next = (r + v / r) >> 1;
        }
        return (int) r;
    }

    public static int distance(long x1, long y1, long x2, long y2)
    {
        return root((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
    }

    public static int percentOf(int v, int p)
    {
        return (int) ((long) v * p / 100);
    }

    public static int toPercent(int a, int b)
    {
        return (int) ((long) a * 100 / b);
    }

    /**
     * A speed in pixels per second, given for the full 208 px screen, scaled to a narrower or
     * wider area.
     */
    public static int scaleSpeed(int speed, int width)
    {
        return speed * width / 208;
    }

    public static int random(int n)
    {
        return randomizer.nextInt(n);
    }

    public static String replace(String s, char c, String r)
    {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++)
        {
            if (s.charAt(i) == c)
            {
                b.append(r);
            }
            else
            {
                b.append(s.charAt(i));
            }
        }
        return b.toString();
    }

    public static boolean contains(ClipRect r, int x, int y)
    {
        return x >= r.x && x < r.x + r.width && y >= r.y && y < r.y + r.height;
    }

    /**
     * A route node packs its x offset in the high 16 bits and its y offset in the low 16 bits,
     * both signed.
     */
    public static int unpackX(int p)
    {
        return p >> 16;
    }

    public static int unpackY(int p)
    {
        return (short) p;
    }

    // ---- text ----

    /**
     * Sets up the three fonts: 0 small, 1 medium bold and 2 large bold.
     */
    public static void initGraphics()
    {
        fonts = new Font[] {Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
                Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
                Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE)};
        fontHeights = new byte[fonts.length];
        for (int i = 0; i < fonts.length; i++)
        {
            fontHeights[i] = (byte) fonts[i].getHeight();
        }
    }

    /**
     * Reads the texts through the MIDlet's resources: texts.txt, one line per id, none empty.
     */
    public static void attach(MIDlet midlet)
    {
        texts = dataLines(midlet.getClass(), "texts.txt");
    }

    public static String getText(int id)
    {
        return texts[id];
    }

    public static void drawText(Graphics g, int x, int y, String s, int font)
    {
        applyClip(g);
        g.setFont(fonts[font]);
        g.setColor(0xFFFFFF);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static int textWidth(String s, int font)
    {
        return fonts[font].stringWidth(s);
    }

    /**
     * Breaks s into lines no wider than width, at spaces and at '\n'. A word wider than width
     * stands on a line of its own.
     */
    public static String[] wrapText(String s, int font, int width)
    {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int i = 0;
        while (i <= s.length())
        {
            int end = i;
            while (end < s.length() && s.charAt(end) != ' ' && s.charAt(end) != '\n')
            {
                end++;
            }
            String word = s.substring(i, end);
            if (line.length() > 0 && textWidth(line.toString() + ' ' + word, font) > width)
            {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0)
            {
                line.append(' ');
            }
            line.append(word);
            if (end == s.length() || s.charAt(end) == '\n')
            {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            i = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Draws the lines from firstLine on, one font height apart, as many as fit in height. Centred
     * lines are centred on x, using widths where given.
     */
    public static void drawLines(Graphics g, String[] lines, int x, int y, int height, int font, int firstLine,
            boolean centred, int[] widths)
    {
        int count = linesFitting(height, font);
        for (int i = firstLine; i < lines.length && i < firstLine + count; i++)
        {
            int left = x;
            if (centred)
            {
                left -= (widths != null ? widths[i] : textWidth(lines[i], font)) >> 1;
            }
            drawText(g, left, y + (i - firstLine) * fontHeights[font], lines[i], font);
        }
    }

    public static int linesFitting(int height, int font)
    {
        return height / fontHeights[font];
    }

    // ---- clip ----

    public static void setClip(int x, int y, int w, int h)
    {
        clip = new ClipRect(x, y, w, h);
        clipActive = true;
    }

    /**
     * The active clip, or null when none is set.
     */
    public static ClipRect getClip()
    {
        return clipActive ? new ClipRect(clip.x, clip.y, clip.width, clip.height) : null;
    }

    public static void restoreClip(ClipRect r)
    {
        if (r == null)
        {
            clearClip();
        }
        else
        {
            setClip(r.x, r.y, r.width, r.height);
        }
    }

    public static void clearClip()
    {
        clip = null;
        clipActive = false;
    }

    /**
     * Each paint gets a new Graphics, so the clip is put on it before every draw.
     */
    static void applyClip(Graphics g)
    {
        if (clipActive)
        {
            g.setClip(clip.x, clip.y, clip.width, clip.height);
        }
        else
        {
            g.setClip(0, 0, Short.MAX_VALUE, Short.MAX_VALUE);
        }
    }

    // ---- images and skins ----

    public static Image createImage(int w, int h)
    {
        return Image.createImage(w, h);
    }

    public static Image loadImage(String name)
    {
        try
        {
            return Image.createImage("/" + name);
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException(name);
        }
    }

    /**
     * Reads a region table: one line per region, "image index x y width height".
     */
    public static void loadObjectFile(String file)
    {
        Hashtable images = new Hashtable();
        String[] lines = dataLines(MathUtil.class, file);
        for (int i = 0; i < lines.length; i++)
        {
            int[] v = readInts(lines[i], 1);
            String image = split(lines[i])[0];
            Vector regions = (Vector) images.get(image);
            if (regions == null)
            {
                images.put(image, regions = new Vector());
            }
            if (regions.size() <= v[0])
            {
                regions.setSize(v[0] + 1);
            }
            regions.setElementAt(new ClipRect(v[1], v[2], v[3], v[4]), v[0]);
        }
        objectFiles.put(file, images);
    }

    public static ThemeSkin loadSkin(String file, String image)
    {
        if (!objectFiles.containsKey(file))
        {
            loadObjectFile(file);
        }
        Vector v = (Vector) ((Hashtable) objectFiles.get(file)).get(image);
        ClipRect[] regions = new ClipRect[v.size()];
        v.copyInto(regions);
        return new ThemeSkin(null, regions, file, image);
    }

    public static void acquireSkin(ThemeSkin skin)
    {
        skin.image = loadImage(skin.name);
    }

    public static void releaseSkin(ThemeSkin skin)
    {
        skin.image = null;
    }

    public static void drawRegion(Graphics g, ThemeSkin skin, int i, int x, int y)
    {
        ClipRect r = skin.regions[i];
        applyClip(g);
        g.drawRegion(skin.image, r.x, r.y, r.width, r.height, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws region i at x, y, cut to the given rectangle and to the active clip.
     */
    public static void drawRegionClipped(Graphics g, ThemeSkin skin, int i, int x, int y, int clipX, int clipY,
            int clipW, int clipH)
    {
        applyClip(g);
        g.clipRect(clipX, clipY, clipW, clipH);
        ClipRect r = skin.regions[i];
        g.drawRegion(skin.image, r.x, r.y, r.width, r.height, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // ---- level data ----

    /**
     * Reads the surface of each tile kind: one line per kind, "kind surface".
     */
    public static void loadPasswords(String file)
    {
        surfaces = new byte[128];
        String[] lines = dataLines(MathUtil.class, file);
        for (int i = 0; i < lines.length; i++)
        {
            surfaces[lines[i].charAt(0)] = (byte) readInts(lines[i], 1)[0];
        }
    }

    /**
     * Reads the objects of every level. A line "[key]" starts a level; each object line is "name
     * type x y halfWidth halfHeight" followed, for a route, by its nodes as "dx dy" offsets from
     * x, y. The record is {type, x, y, halfWidth, halfHeight, node count, 0, 0, packed nodes...}.
     */
    public static void loadRoutes(String file)
    {
        routes = new Hashtable();
        Hashtable level = null;
        String[] lines = dataLines(MathUtil.class, file);
        for (int i = 0; i < lines.length; i++)
        {
            String line = lines[i];
            if (line.charAt(0) == '[')
            {
                routes.put(line.substring(1, line.indexOf(']')), level = new Hashtable());
                continue;
            }
            int[] v = readInts(line, 1);
            int nodes = (v.length - 5) / 2;
            int[] record = new int[8 + nodes];
            System.arraycopy(v, 0, record, 0, 5);
            record[5] = nodes;
            for (int n = 0; n < nodes; n++)
            {
                record[8 + n] = (v[5 + n + n] << 16) | (v[6 + n + n] & 0xFFFF);
            }
            level.put(split(line)[0], record);
        }
    }

    public static Hashtable loadWaypoints(String key)
    {
        return (Hashtable) routes.get(key);
    }

    /**
     * The surface map of a level: the tile rows of "lvl" + key + ".dmp2" (see Camera) read through
     * the tile kinds' surfaces. It is {tile size, rows}.
     */
    public static Object[] loadMap(String key)
    {
        String[] lines = dataLines(MathUtil.class, "lvl" + key + ".dmp2");
        byte[][] rows = new byte[lines.length - 1][];
        for (int r = 0; r < rows.length; r++)
        {
            rows[r] = new byte[lines[r + 1].length()];
            for (int c = 0; c < rows[r].length; c++)
            {
                rows[r][c] = surfaces[lines[r + 1].charAt(c)];
            }
        }
        return new Object[] {new Integer(Integer.parseInt(lines[0].trim())), rows};
    }

    /**
     * The surface code at a map pixel; outside the map everything is solid.
     */
    public static int surfaceAt(int x, int y, Object[] map)
    {
        int tile = ((Integer) map[0]).intValue();
        byte[][] rows = (byte[][]) map[1];
        if (x < 0 || y < 0 || y / tile >= rows.length || x / tile >= rows[y / tile].length)
        {
            return 1;
        }
        return rows[y / tile][x / tile];
    }

    /**
     * The direction of the wall met on the way from px, py to x, y, pointing back towards the
     * car: 0 or 180 for a wall across x, 90 or 270 for one across y, and 99 when both or neither
     * axis alone is blocked.
     */
    public static int obstacleAngle(int px, int py, int x, int y, Object[] map)
    {
        boolean xBlocked = surfaceAt(x, py, map) != 0;
        boolean yBlocked = surfaceAt(px, y, map) != 0;
        if (xBlocked && !yBlocked)
        {
            return x > px ? 180 : 0;
        }
        if (yBlocked && !xBlocked)
        {
            return y > py ? 90 : 270;
        }
        return 99;
    }

    // ---- resources ----

    /**
     * The non-empty lines of a resource that do not start with '#', trimmed.
     */
    static String[] readLines(String name) throws IOException
    {
        return readLines(MathUtil.class, name);
    }

    private static String[] readLines(Class owner, String name) throws IOException
    {
        InputStream in = owner.getResourceAsStream("/" + name);
        if (in == null)
        {
            throw new IOException(name);
        }
        StringBuffer all = new StringBuffer();
        InputStreamReader reader = new InputStreamReader(in, "UTF-8");
        char[] buf = new char[1024];
        for (int n = reader.read(buf); n > 0; n = reader.read(buf))
        {
            all.append(buf, 0, n);
        }
        reader.close();
        String[] pieces = split(all.toString(), '\n');
        Vector lines = new Vector();
        for (int i = 0; i < pieces.length; i++)
        {
            String line = pieces[i].trim();
            if (line.length() > 0 && line.charAt(0) != '#')
            {
                lines.addElement(line);
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * readLines for the data that the game cannot run without.
     */
    static String[] dataLines(Class owner, String name)
    {
        try
        {
            return readLines(owner, name);
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException(name);
        }
    }

    /**
     * The space-separated words of a line.
     */
    static String[] split(String line)
    {
        return split(line, ' ');
    }

    /**
     * The non-empty pieces of s between separators.
     */
    private static String[] split(String s, char separator)
    {
        Vector v = new Vector();
        int start = 0;
        while (start < s.length())
        {
            int end = s.indexOf(separator, start);
            if (end < 0)
            {
                end = s.length();
            }
            if (end > start)
            {
                v.addElement(s.substring(start, end));
            }
            start = end + 1;
        }
        String[] result = new String[v.size()];
        v.copyInto(result);
        return result;
    }

    /**
     * The numbers of a line, after its first skip words.
     */
    static int[] readInts(String line, int skip)
    {
        String[] words = split(line);
        int[] result = new int[words.length - skip];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = Integer.parseInt(words[i + skip]);
        }
        return result;
    }
}
