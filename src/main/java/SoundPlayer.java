/*
 * Plays WAV sounds, held as byte arrays, through one MMAPI Player at a time. setSources stores the
 * sounds and creates the slots array, so it has to run before the first play. play either reuses
 * the current player for the same sound or closes it and allocates a new one; stop and close act
 * on the player and record the resulting state in slots, which getState reports instead of asking
 * the player. The listener callback updates that recorded state when a one-shot sound ends, or
 * closes the player when the device is lost.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class SoundPlayer implements PlayerListener {

    public static String debugLog = "";
    
    private static SoundPlayer instance = null;
    
    /**
     * stopOnEnd is shared by all instances. A looped play that starts clears it and a one-shot play
     * sets it.
     */
    private static boolean stopOnEnd = true;
    
    // player properties
    public static int SLOT_FIRST = 0;
    /**
     * Indexes into slots: SLOT_STATE holds the last recorded Player state constant, and
     * SLOT_LOADED is set to 100 each time a player is created.
     */
    public static int SLOT_LOADED = 1;
    public static int SLOT_STATE = 2;
    
    
    /**
     * Index into sources of the sound last started; -1 until the first successful play.
     */
    public int currentSound = -1;
    
    // static slots
    public static int slots[];
    // sources
    public byte[][] sources;
    
    private int pendingSound = 0;
    
    private String[] names = null;
    
    /**
     * The only player; null after close until the next allocation.
     */
    private Player player;

    // internal public sources set method
    public synchronized boolean setSources(byte[][] byte_sources) {
        try 
        {
            // A fresh array records state 0, which is Player.CLOSED.
            slots = new int [3];
            sources = byte_sources;
            
            log("sound player: " + byte_sources.length);
            for(int i = 0; i < byte_sources.length; i++)
            	log("sp(" + i + "): " + byte_sources[i].length);
            return true;
            
        } catch (Exception e) 
        {
            log("Error: SoundPlayer, no sources: " + e);
            return false;
        }
    }
    
    
    private synchronized boolean allocate(int sound) 
    {
        try 
        {
            // create input stream
            InputStream is = openStream(sound);
            
            // allocate player
            player = Manager.createPlayer(is, "audio/x-wav");
            
            // Realize, prefetch and listener failures are each ignored, so a player is kept even
            // when it may not start; a failing start then makes play close it in its catch.
            try {
            	player.realize();
            } catch(Exception e) {}            
            try {
            	player.prefetch();
            } catch(Exception e) {}
            try {
            	player.addPlayerListener(this);
            } catch(Exception e) {}
            
                                    
            // set allocation
            slots[SLOT_LOADED] = 100;
            try {
            	is.close();
            } catch(Exception e) {}
            is = null;                        
            log("createPlayer");
                        
            return true;
            
        } catch (Exception e) 
        {
            log("Error: playerAllocate(" + sound + "), no sources: " + e);
            return false;
        }
        
    }
    
    
    // the first argument is ignored
    private boolean playSound(int loop, int sound, int count) {
    	
       // count becomes the player's loop count: 1 plays once, -1 repeats until stopped.
       return play(sound, count);
       
    }
    
    /**
     * Plays a sound, ensures that the current player instance is closed
     */
    private synchronized boolean play(int sound, int count) {
    
        log("------ sound player: play");
        
        try 
        {
            // A running sound is never interrupted; the call is refused, so a caller has to stop
            // it before another sound can play.
            if (this.getState() == Player.STARTED) return false;
            
            if (this.currentSound != sound) {
            	// reset before anything else
            	close();
            }
            
            
            // A new player is created after close or when the recorded state is neither STARTED
            // nor PREFETCHED; the same sound left PREFETCHED by stop or by its end is restarted
            // without reloading.
            if (( null == player || (Player.STARTED != this.getState() && Player.PREFETCHED != this.getState())))
            {
                // allocate
                if (!allocate(sound)) 
                {
                    return false;
                } 
            }
            
            player.setLoopCount(count);
            player.start();
                        
            // getState relies on this recorded value, so it is set only after start returned.
            slots[SLOT_STATE] = Player.STARTED;
            this.currentSound = sound;
            log("sound player: played");
            return true;
            
        } catch (Exception e) 
        {
            // Any failure releases the player, so the next play allocates from scratch.
            this.close();
            log("Error: play(): " + e);
        }
        
        return false;
    }

    /**
     * Stops a sound
     */
    public synchronized void stop() {
        
        log("sound player: stop");
        // Only a recorded STARTED state stops the player; it stays allocated as PREFETCHED so play
        // can restart the same sound.
        if ((null != player && Player.STARTED == this.getState())) 
        {
            try 
            {
                // stop
                try 
                {
            		player.stop();
            		
                } catch (Exception e) 
                {
                    
                }
                
                slots[SLOT_STATE] = Player.PREFETCHED;
                
                log("sound player: stopped");
                
            } catch (Exception e) 
            {
                log("Error: stop(int playerNr): " + e);
            }
        }
    }

    /**
     * Releases the player fully: stop if running, detach the listener, deallocate and close, each
     * step ignoring its own failure so the later ones still run.
     */
    public synchronized void close() {
        
        log("sound player: close");
        // close
        if (null != player)

        {
            try 
            {
            	if (Player.STARTED == this.getState()) 
            	{
            		try 
            		{
            			player.stop();
            			
            		} catch (Exception e) 
            		{
            			
            		}
            	}
            	
            	// deallocate and close
                try 
                {
                	player.removePlayerListener(this);
                	
                } catch (Exception e) 
                {
                   
                }
                
                try 
                {
                    player.deallocate(); 
                    
                } catch (Exception e) 
                {
                   
                }
                
                try 
                {
                    player.close();
                    
                } catch (Exception e) 
                {
                   
                }
                
                player = null;
                               
                slots[SLOT_STATE] = Player.CLOSED;
                
            } catch (Exception e) 
            {
                log("Error: close(int playerNr): " + e);
            }
        }
    }
    
    /**
     * Returns the state of the player, when null 0 is returned, that means CLOSED
     */
    public int getState() {
    	
    	// The recorded value can differ from the player's own state, for example a looped sound
    	// stays STARTED until stop or close.
    	if(null == player) return Player.CLOSED;
    	
        return slots[SLOT_STATE];      
        
    }
    
    /**
     * sets both: the loopCount to 1 and stopOnEnd to true
     */
    public boolean playOnce(int nSound) {
    	
    	stopOnEnd = true;
    	
    	return playSound(1, nSound, 1);
    }
    
    /**
     * sets both: the loopCount to -1 (loop indefinitely) and stopOnEnd to false
     */
    public boolean playLooped(int nSound) {
    	    
    	pendingSound = nSound;
    	
    	// A refused play gives the flag back to the sound still playing.
    	boolean oneShot = stopOnEnd;
    	// Cleared before the play so endOfMedia events between repeats leave the state at STARTED.
    	stopOnEnd = false;
    	
    	if (playSound(0, pendingSound, -1)) return true;
    	stopOnEnd = oneShot;
    	return false;
    }
      
// listener ...
    public void playerUpdate(javax.microedition.media.Player p, String event, Object eventData) {
        
        try 
        {
            // not in infinite loop
            if (event == "endOfMedia") 
            {      
                // After a one-shot play the end marks the player PREFETCHED, which lets the next
                // play through; after a looped play the state stays STARTED.
                if (stopOnEnd) {
		            slots[SLOT_STATE] = Player.PREFETCHED;
                }
            	
                log("sound player: ISSTOPPED");
            }            
            
            // Losing the audio device releases the player, so the next play allocates a new one.
            if (event == "deviceUnavailable") 
            {
                try 
                {
                    this.close();
                    
                } catch (Exception e) 
                {
                    
                }
            }
            
          
            
        } catch (Exception ex) 
        {
            log("Error: playerUpdate()");
        }

    }
    
            
    // logger
    private void log(Object o) {
        
    	
    }
    
    // get input stream of assigned source
    private InputStream openStream(int sound) {
        
        // Each allocation wraps the stored bytes in a new stream; an index outside sources throws,
        // which allocate catches and reports as false.
        return new DataInputStream(new ByteArrayInputStream(sources[sound]));

    }
}
