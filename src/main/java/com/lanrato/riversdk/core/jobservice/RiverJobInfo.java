/*
 * Holds a RiverJob together with its scheduling constraints and extras. Every field is final and
 * set once in the constructor, and the class exposes only getters.
 */
package com.lanrato.riversdk.core.jobservice;

import android.os.PersistableBundle;

/**
 * A job with its constraints; zero latency or deadline leaves that constraint unset, network type
 * 1 asks for an unmetered network.
 */
public class RiverJobInfo {
    private final RiverJob job;
    private final long minimumLatency;
    private final long overrideDeadline;
    private final int networkType;
    private final boolean requiresCharging;
    private final PersistableBundle extras;

    public RiverJobInfo(RiverJob job, long minimumLatency, long overrideDeadline, int networkType,
                        boolean requiresCharging, PersistableBundle extras) {
        this.job = job;
        this.minimumLatency = minimumLatency;
        this.overrideDeadline = overrideDeadline;
        this.networkType = networkType;
        this.requiresCharging = requiresCharging;
        // The bundle is stored as given, not copied, so changes made to it after construction show
        // through getExtras.
        this.extras = extras;
    }

    public RiverJob getJob() {
        return job;
    }

    public long getMinimumLatency() {
        return minimumLatency;
    }

    public long getOverrideDeadline() {
        return overrideDeadline;
    }

    public int getNetworkType() {
        return networkType;
    }

    public boolean isRequiresCharging() {
        return requiresCharging;
    }

    public PersistableBundle getExtras() {
        return extras;
    }
}
