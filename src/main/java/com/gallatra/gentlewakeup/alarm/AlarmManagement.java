package com.gallatra.gentlewakeup.alarm;

import java.io.Serializable;

/** The user's alarms. */
public class AlarmManagement implements Serializable {
    private static final long serialVersionUID = 1L;
}
