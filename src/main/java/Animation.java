import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A named frame animation. An animation file (*.anm3, and the level movie *.mov3) holds one line
 * per frame: "name steps dx dy width height colour" and then "anchor x y" for each anchor. steps is
 * the frame's time in 50 ms steps, colour is hex RGB, and dx, dy and the anchors are offsets from
 * the drawing point. The lines of one name are its frames in order. A frame is a flat fill
 * centred dx, dy from the drawing point. In a movie, offsets and sizes are percent of the screen
 * until prepareSequence turns them into pixels.
 */
public final class Animation
{
    /**
     * Loaded files by name, each a Hashtable from animation name to Animation.
     */
    private static final Hashtable files = new Hashtable();
    private static final Vector movies = new Vector();

    /**
     * The whole length in 50 ms steps.
     */
    public int duration;

    private int[] steps;
    private int[] offsetsX;
    private int[] offsetsY;
    private int[] widths;
    private int[] heights;
    private int[] colours;
    private Hashtable[] anchors;
    /**
     * The time the animation started, or -1 until it is first drawn.
     */
    private long startTime = -1;

    private Animation()
    {
    }

    public static void load(String file)
    {
        if (files.containsKey(file))
        {
            return;
        }
        Hashtable frames = new Hashtable();
        String[] lines = MathUtil.dataLines(Animation.class, file);
        for (int i = 0; i < lines.length; i++)
        {
            String name = MathUtil.split(lines[i])[0];
            Vector v = (Vector) frames.get(name);
            if (v == null)
            {
                frames.put(name, v = new Vector());
            }
            v.addElement(lines[i]);
        }
        Hashtable anims = new Hashtable();
        for (Enumeration e = frames.keys(); e.hasMoreElements();)
        {
            String name = (String) e.nextElement();
            anims.put(name, parse((Vector) frames.get(name)));
        }
        files.put(file, anims);
    }

    private static Animation parse(Vector lines)
    {
        Animation a = new Animation();
        int n = lines.size();
        a.steps = new int[n];
        a.offsetsX = new int[n];
        a.offsetsY = new int[n];
        a.widths = new int[n];
        a.heights = new int[n];
        a.colours = new int[n];
        a.anchors = new Hashtable[n];
        for (int i = 0; i < n; i++)
        {
            String[] t = MathUtil.split((String) lines.elementAt(i));
            a.steps[i] = Integer.parseInt(t[1]);
            a.offsetsX[i] = Integer.parseInt(t[2]);
            a.offsetsY[i] = Integer.parseInt(t[3]);
            a.widths[i] = Integer.parseInt(t[4]);
            a.heights[i] = Integer.parseInt(t[5]);
            a.colours[i] = Integer.parseInt(t[6], 16);
            a.duration += a.steps[i];
            a.anchors[i] = new Hashtable();
            for (int k = 7; k + 2 < t.length; k += 3)
            {
                a.anchors[i].put(t[k], new int[] {Integer.parseInt(t[k + 1]), Integer.parseInt(t[k + 2])});
            }
        }
        return a;
    }

    public static void unload(String file)
    {
        files.remove(file);
    }

    public static Animation find(String file, String name)
    {
        Hashtable anims = (Hashtable) files.get(file);
        return anims == null ? null : (Animation) anims.get(name);
    }

    /**
     * A copy of a loaded animation with its own start.
     */
    public static Animation create(String file, String name)
    {
        Animation a = find(file, name);
        Animation copy = new Animation();
        copy.duration = a.duration;
        copy.steps = a.steps;
        copy.offsetsX = a.offsetsX;
        copy.offsetsY = a.offsetsY;
        copy.widths = a.widths;
        copy.heights = a.heights;
        copy.colours = a.colours;
        copy.anchors = a.anchors;
        return copy;
    }

    /**
     * Draws the frame due at time, counted from startTime, or from the animation's own start when
     * startTime is -1. Returns true, drawing nothing, once an animation that does not loop has
     * run out. The last flag is set for the level movie.
     */
    public static boolean draw(Graphics g, Animation anim, int x, int y, long time, long startTime, boolean loop,
            boolean movie)
    {
        if (startTime == -1)
        {
            if (anim.startTime == -1)
            {
                anim.startTime = time;
            }
            startTime = anim.startTime;
        }
        long elapsed = (time - startTime) / 50;
        if (elapsed >= anim.duration)
        {
            if (!loop || anim.duration == 0)
            {
                return true;
            }
            elapsed %= anim.duration;
        }
        int frame = 0;
        while (elapsed >= anim.steps[frame])
        {
            elapsed -= anim.steps[frame++];
        }
        MathUtil.applyClip(g);
        g.setColor(anim.colours[frame]);
        g.fillRect(x + anim.offsetsX[frame] - (anim.widths[frame] >> 1),
                y + anim.offsetsY[frame] - (anim.heights[frame] >> 1), anim.widths[frame], anim.heights[frame]);
        return false;
    }

    public static boolean drawByName(Graphics g, String file, String name, int x, int y, long time, long startTime,
            boolean loop, boolean movie)
    {
        return draw(g, find(file, name), x, y, time, startTime, loop, movie);
    }

    /**
     * The x or y offset of a named anchor from the drawing point in a frame, 0 where the frame has
     * none.
     */
    public static int anchor(Animation anim, boolean xAxis, int frame, String name, boolean fromPoint)
    {
        int[] xy = (int[]) anim.anchors[frame].get(name);
        return xy == null ? 0 : xy[xAxis ? 0 : 1];
    }

    /**
     * Takes a shared animation for a new use, so it plays again from its start.
     */
    public static void retain(Animation anim)
    {
        restart(anim);
    }

    public static void restart(Animation anim)
    {
        anim.startTime = -1;
    }

    public int getStartTime()
    {
        return (int) startTime;
    }

    /**
     * The length in ms.
     */
    public int getDuration()
    {
        return duration * 50;
    }

    public static void loadMovie(String file)
    {
        load(file);
        movies.addElement(file);
    }

    /**
     * Turns a movie sequence's offsets, sizes and anchors from percent of the screen into pixels for a
     * width by height screen, and sets its start (-1: when first drawn).
     */
    public static void prepareSequence(String file, String sequence, long startTime, int width, int height)
    {
        Animation a = find(file, sequence);
        for (int i = 0; i < a.steps.length; i++)
        {
            a.offsetsX[i] = MathUtil.percentOf(width, a.offsetsX[i]);
            a.offsetsY[i] = MathUtil.percentOf(height, a.offsetsY[i]);
            a.widths[i] = MathUtil.percentOf(width, a.widths[i]);
            a.heights[i] = MathUtil.percentOf(height, a.heights[i]);
            for (Enumeration e = a.anchors[i].elements(); e.hasMoreElements();)
            {
                int[] xy = (int[]) e.nextElement();
                xy[0] = MathUtil.percentOf(width, xy[0]);
                xy[1] = MathUtil.percentOf(height, xy[1]);
            }
        }
        a.startTime = startTime;
    }

    public static void unloadSequence(String sequence)
    {
        for (int i = 0; i < movies.size(); i++)
        {
            Hashtable anims = (Hashtable) files.get(movies.elementAt(i));
            if (anims != null)
            {
                anims.remove(sequence);
            }
        }
    }

    public static void releaseAll()
    {
        for (int i = 0; i < movies.size(); i++)
        {
            unload((String) movies.elementAt(i));
        }
        movies.removeAllElements();
    }
}
