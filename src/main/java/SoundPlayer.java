import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's sounds through MIDP's media API. Each sound is loaded once from the resources
 * as name + ".wav", and only one plays at a time. Media errors are caught, so the game runs on
 * where there is no audio device.
 */
public final class SoundPlayer
{
    /**
     * Content types by the format number that load takes; 0 is WAV.
     */
    private static final String[] types = {"audio/x-wav"};
    private static final String[] extensions = {".wav"};

    private Player[] players;
    private int count;
    private Player current;

    public void allocate(int n)
    {
        players = new Player[n];
        count = 0;
    }

    /**
     * Loads the next sound. loop -1 repeats it without end, 0 plays it once. A sound that cannot
     * be loaded keeps its index and stays silent.
     */
    public void load(String name, int format, int loop)
    {
        int index = count++;
        try
        {
            InputStream in = getClass().getResourceAsStream("/" + name + extensions[format]);
            Player p = Manager.createPlayer(in, types[format]);
            p.realize();
            p.prefetch();
            if (loop != 0)
            {
                p.setLoopCount(loop);
            }
            players[index] = p;
        }
        catch (Exception e)
        {
            players[index] = null;
        }
    }

    public void play(int index)
    {
        stop();
        if (players[index] != null)
        {
            try
            {
                players[index].setMediaTime(0);
                players[index].start();
                current = players[index];
            }
            catch (Exception e)
            {
                current = null;
            }
        }
    }

    public void stop()
    {
        if (current != null)
        {
            try
            {
                current.stop();
            }
            catch (Exception e)
            {
            }
            current = null;
        }
    }
}
