package state;

import java.io.Serializable;

/** The state of the running alarm. */
public class AlarmState implements Serializable {
    private static final long serialVersionUID = 1L;
}
