import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The level's tile map and the view onto it. A map file (*.dmp2) holds the tile size in pixels on
 * its first line, then one line of tile kinds per row; allpass.pass gives each kind its surface.
 * The art is a flat colour per tile kind.
 */
public final class Camera
{
    /**
     * The view's top-left corner in map pixels.
     */
    public static int viewX;
    public static int viewY;
    public static int mapWidth;
    public static int mapHeight;

    private static int viewWidth;
    private static int viewHeight;
    private static int tileSize;
    private static String[] rows;

    /**
     * Tile kinds '0' road, '1' grass, '2' block and '3' barrier; anything off the map is drawn as
     * a block.
     */
    private static final int[] colours = {0x707070, 0x3C8C3C, 0x8C5A3C, 0xD0C020};

    private Camera()
    {
    }

    public static void load(String file) throws IOException
    {
        String[] lines = MathUtil.readLines(file);
        tileSize = Integer.parseInt(lines[0]);
        rows = new String[lines.length - 1];
        System.arraycopy(lines, 1, rows, 0, rows.length);
        mapWidth = rows[0].length() * tileSize;
        mapHeight = rows.length * tileSize;
    }

    public static void setViewSize(int w, int h)
    {
        viewWidth = w;
        viewHeight = h;
    }

    public static void setPosition(int x, int y)
    {
        viewX = x;
        viewY = y;
    }

    public static int getViewWidth()
    {
        return viewWidth;
    }

    public static int getViewHeight()
    {
        return viewHeight;
    }

    /**
     * Draws the view with its top-left corner at x, y on the screen, and leaves the clip on it.
     */
    public static void draw(Graphics g, int x, int y, long time)
    {
        g.setClip(x, y, viewWidth, viewHeight);
        int firstCol = floorDiv(viewX, tileSize);
        int firstRow = floorDiv(viewY, tileSize);
        for (int r = firstRow; r * tileSize < viewY + viewHeight; r++)
        {
            for (int c = firstCol; c * tileSize < viewX + viewWidth; c++)
            {
                int kind = 2;
                if (r >= 0 && r < rows.length && c >= 0 && c < rows[r].length())
                {
                    kind = rows[r].charAt(c) - '0';
                }
                g.setColor(colours[kind]);
                g.fillRect(x + c * tileSize - viewX, y + r * tileSize - viewY, tileSize, tileSize);
            }
        }
    }

    private static int floorDiv(int a, int b)
    {
        return a >= 0 ? a / b : (a - b + 1) / b;
    }

    public static void release()
    {
        rows = null;
    }
}
