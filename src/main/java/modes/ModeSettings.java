package modes;

import java.io.Serializable;

/** The preset of a sleep mode (sleep timer or power nap): its breathing rates and timing. */
public class ModeSettings implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Breaths per minute measured on the quick-sleep setup screen. */
    public int breathsPerMinute = 12;
    /** Breaths per minute at the start of quick sleep. */
    public int startBreaths = 6;
    /** Seconds over which the breathing slows from the start rate. */
    public int startSeconds = 60;
}
