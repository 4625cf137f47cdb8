package com.lanrato.riversdk.core.jobservice;

/**
 * Work that RiverJobManager schedules and RiverJobService runs; the listener hears when it is done.
 */
public abstract class RiverJob implements Runnable {
    private OnJobFinishedListener listener;

    /**
     * Also the job's id (by its hash code).
     */
    public abstract String getName();

    protected abstract void execute();

    public boolean runOnWorkThread() {
        return true;
    }

    public void setListener(OnJobFinishedListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            execute();
        } finally {
            if (listener != null) {
                listener.onFinished();
            }
        }
    }

    public interface OnJobFinishedListener {
        void onFinished();
    }

    public interface OnScheduleFailedListener {
        void onScheduleFailed();
    }
}
