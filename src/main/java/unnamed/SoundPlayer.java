package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Holds the game's music and effects as media players; a handle is the index of one.
public final class SoundPlayer
{
  /**
   * load's type is an index into this table. The game uses 0 for music and 3 for effects.
   */
  private static final String[] types = { "audio/midi", "audio/x-tone-seq", "audio/amr", "audio/x-wav" };
  private Vector players = new Vector();

  /**
   * A sound that cannot be made, as on a machine without a sound device, still gets a handle; it
   * is skipped when played so the game goes on in silence. A player that fails later is dropped
   * the same way.
   */
  public int load(InputStream in, int type)
  {
    Player player = null;
    try
    {
      player = Manager.createPlayer(in, types[type]);
      player.realize();
      player.prefetch();
      if (type == 0)
      {
        // Music repeats until another piece replaces it.
        player.setLoopCount(-1);
      }
    }
    catch (Exception e)
    {
      // MediaException and IOException, and on a machine without a sound device the emulator's
      // IllegalArgumentException from javax.sound.
      player = null;
    }
    players.addElement(player);
    return players.size() - 1;
  }

  /**
   * A sound that is still playing goes on rather than restarting, so a caller may ask for it
   * every frame.
   */
  public void play(int handle)
  {
    Player player = (Player) players.elementAt(handle);
    if (player == null || player.getState() == Player.STARTED)
    {
      return;
    }
    try
    {
      player.setMediaTime(0);
      player.start();
    }
    catch (Exception e)
    {
      players.setElementAt(null, handle);
    }
  }

  public void stop(int handle)
  {
    Player player = (Player) players.elementAt(handle);
    if (player == null)
    {
      return;
    }
    try
    {
      player.stop();
    }
    catch (Exception e)
    {
      players.setElementAt(null, handle);
    }
  }
}
