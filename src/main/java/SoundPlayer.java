/*
 * Plays MIDI resources through the Mobile Media API with at most one Player at a time. setSources
 * stores the resource names with a leading '/'. play closes any current player, opens
 * sources[index] + ".mid", creates and realizes a new Player, and starts it. Playback state is
 * kept in the static slots array rather than read from the Player, and getState, stop, close and
 * the listener all work on that copy. setSources must run first, because it creates slots and sets
 * sources.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Данный класс управляет проигрыванием звуков
 */

public class SoundPlayer implements PlayerListener
{
	public static String basePath = "";
	private Player         player;
	private String[]         sources      = null;
	private static SoundPlayer instance   = null;
	/**
	 * playOnce sets this and playLoop clears it; playerUpdate reads it to decide whether end of
	 * media lets another play start.
	 */
	private static boolean stopOnEnd = true;
	public static int SLOT_NONE   = 0;
	public static int SLOT_VOLUME = 1;
	public static int SLOT_STATE  = 2;
	public int currentIndex = -1;
	public static int[] slots;
	private int loopIndex = 0;

	public SoundPlayer()
	{
	}

 	public SoundPlayer(String[] srcs)
    {
		setSources(srcs);
     }

    public synchronized boolean setSources(String[] srcs)
    {
		boolean result = true;

		try 
		{		
			for (int i = 0; i < srcs.length; i ++)
			{
	            // Paths are made absolute for getResourceAsStream, and the caller's array is
	            // changed in place; a null array or element ends in the catch and returns false.
	            if (srcs[i].indexOf('/') != 0)
		            srcs[i] = "/" + srcs[i];
				log("sound player: " + srcs[i]);				
			}			

			slots = new int[3];

			sources = srcs;
		}
		catch (Exception e) 
		{
			log("Error: SoundPlayer, no sources: " + e);
			result = false;
		}

		return result;
   }

    private synchronized boolean allocatePlayer(int id)
    {
		boolean result = true;
		InputStream is = null;
		
		try
		{
			is = openResource(id);

			// getState reports the slot value, not the player's own state; a new player is marked
			// REALIZED, so close releases it even if it never starts.
			player = Manager.createPlayer(
				is, "audio/midi");
			slots[SLOT_STATE] = Player.REALIZED;

			try 
			{
				player.realize();
			}
			catch (Exception e)
			{
			}
		
			try 
			{
				player.addPlayerListener(this);
			}
			catch (Exception e) 
			{
			}

			slots[SLOT_VOLUME] = 100;

			try 
			{
				is.close();			
			}
			catch (Exception e)
			{
			}

			is = null;
			log("createPlayer");			
		}
		catch (Exception e)
		{
			log("Error: playerAllocate(" + id + "), no sources: " + e);
			// When the resource was missing, is is null; the resulting exception is swallowed
			// here.
			try
			{
				is.close();
			}
			catch (Exception e2)
			{
			}
			return false;
		}

		return result;
    }

	private boolean dispatchPlay(int id, int index, int loops)
	{
		return play(index, loops);
	}

	private synchronized boolean play(int index, int loops)
	{
		boolean result = true;

		log("------ sound player: play");

		try 
		{
			// A running sound is not interrupted: play returns false while the slot state is
			// STARTED, which for a looping sound lasts until stop or close.
			if (getState() == Player.STARTED)
				return false;

			// close normally leaves player null, so the check below creates a new Player for each
			// play.
			close();
			if ((null == player) || ((Player.STARTED != getState()) && (Player.PREFETCHED != getState()))) 
			{
				if (!allocatePlayer(index))
					return false;
			}
			// A loop count of -1 repeats without end; playOnce passes 1.
			player.setLoopCount(loops);

			player.start();

			slots[SLOT_STATE] = Player.STARTED;
			currentIndex = index;

			log("sound player: played");
		} 
		catch (Exception ex) 
		{
			close();
			result = false;
			log("Error: play(): " + ex);
		}

		return result;
	}

	public synchronized void stop()
	{
		try 
		{
			log("sound player: stop");

			if ((null == player))
				return;

			if (Player.STARTED == getState())
			{
				try 
				{
					player.stop();
				}
				catch (Exception e)
				{
				}

				// The player is kept and marked PREFETCHED, and the next play still closes it
				// before creating a new one.
				slots[SLOT_STATE] = Player.PREFETCHED;

				log("sound player: stopped");				
			}
		} 
		catch (Exception e) 
		{
			log("Error: stop(int playerNr): " + e);
		}
	}


	public synchronized void close()
	{
		try 
		{	
			log("sound player: close");

			if ((null == player))
				return;

			// The check passes for STARTED, PREFETCHED and REALIZED slot states.
			if ((Player.STARTED == getState()) || (Player.PREFETCHED == getState()) || (Player.REALIZED == getState())) {

				if (Player.STARTED == getState()) 
				{
					try 
					{
						player.stop();
					}
					catch (Exception e)
					{
					}
				}

		        try 
		        {
		            player.removePlayerListener(this);
		        } 
		        catch (Exception e) 
		        {
				}
		        
				try 
				{
		            player.deallocate();
				}
				catch (Exception e)
				{
				}
	            
	            try 
	            {
	                player.close();
	            }
				catch (Exception e) 
				{ 
				}

				player = null;

				slots[SLOT_STATE] = Player.CLOSED;
			}
		} 
		catch (Exception e) 
		{
			log("Error: close(int playerNr): " + e);
		}
	}

	private int queryState(int playerNr)
	{
		return getState();
	}

	/**
	 * Reports CLOSED when there is no player, otherwise the recorded slot value.
	 */
	public int getState() 
	{
		if (null == player)
			return Player.CLOSED; 

		return slots[SLOT_STATE];			
	}

	public boolean playOnce(int index)
	{
		stopOnEnd = true;
		return dispatchPlay(1, index, 1);
	}

	public boolean playLoop(int index)
	{
		loopIndex = index;
		stopOnEnd = false;
		return dispatchPlay(0, loopIndex, -1);
	}
	
	public int getStatus()
	{
		return queryState(0);
	}
	
	// PlayerListener interface implementation.
	
    public void playerUpdate(Player thisPlayer, String event, Object eventData) 
    {
		try 
		{
			if (event == PlayerListener.END_OF_MEDIA) 
			{
				// A looping sound stays marked STARTED, so play calls keep being refused until
				// close or stop.
				if (stopOnEnd)
					slots[SLOT_STATE] = Player.PREFETCHED;
				log("sound player: ISSTOPPED");
			}

			// Losing the audio device closes and drops the player.
			if (event == PlayerListener.DEVICE_UNAVAILABLE) 
			{
	            try 
	            {
		            close();
	            }
	            catch (Exception e) 
	            { 
				}
			}
		} 
		catch (Exception e) 
		{
			log("Error: playerUpdate()"); 
		}
	}

	private void log(Object object)
	{
	}

	private InputStream openResource(int index)
    {
		return this.getClass().getResourceAsStream(sources[index] + ".mid");    
    }

}
