package branorix.clientapis.emulator;

import java.util.EventObject;

/**
 * The <code>KixEmulatorEvent</code> class represents special events
 * about the emulator bean.  The id for a <code>KixEmulatorEvent</code> 
 * is <i>HOST_CHANGED_SCREEN</i>
 */
public class KixEmulatorEvent extends EventObject{
    
    /**
     * The id is never checked. Only HOST_CHANGED_SCREEN is dispatched to listeners; other ids
     * reach none.
     */
    private int id;
	/**
	 * The <i>HOST_CHANGED_SCREEN</i> is a <code>KixEmulatorEvent</code>
	 * of the KixEmulator bean.
	 * It is posted when this bean recognizes that the Host has modified
	 * part of the data stream displayed on the emulator screen.
	 */
	public static final int HOST_CHANGED_SCREEN = 1;


    private boolean hostUnlockedTheKeyboard;

	/**
	 * Constructs a <code>KixEmulatorEvent</code> with specified 
	 * source KixEmulator and id and optionally says the Host unlocked the
	 * Keyboard.
	 *      @param source the Object that originated the event
	 *      @param id the event type
	 *      @param hostUnlock whether the host unlocked the keyboard
	 */
    KixEmulatorEvent (Object source, int id, boolean hostUnlock) {
		// The constructor is package-private, so only classes in this package create these events.
		super(source);
		this.id = id;
        this.hostUnlockedTheKeyboard = hostUnlock;
    }
    
    
	/**
	 * Returns the id for this event
	 * @return the id for this event
	 */
	public int getID() { return id;	}
    
    /**
     * Did the host unlocked the keyboard ?
     * @return The host unlocked the keyboard.
     */
    public boolean hostUnlockedKeyboard() { 
        return hostUnlockedTheKeyboard;
    }
}
