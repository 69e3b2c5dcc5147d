/**
 * A rectangle in pixels: skin regions, clips, zones and list areas.
 */
public final class ClipRect
{
    public int x;
    public int y;
    public int width;
    public int height;

    public ClipRect(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
