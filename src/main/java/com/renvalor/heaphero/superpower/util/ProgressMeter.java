/*
 * Daemon thread that, once started, calls reportProgress about once a second with the subclass's
 * percentage and extra info until stopReporting is called, which sends a final 100. Both calls run
 * under the object's lock, so the final report cannot interleave with a periodic one and no
 * periodic report follows it.
 */
package com.renvalor.heaphero.superpower.util;

/**
 * Derive a subclass of this class and implement abstract methods
 */

public abstract class ProgressMeter extends Thread
{

    public ProgressMeter()
    {
        super("Progress Meter Thread");
        // As a daemon, this thread does not keep the JVM running on its own.
        setDaemon(true);
    }

    public abstract int getProgressPercentage();

    private volatile boolean stopped = false;

    public String getExtraInfo()
    {
        return null;
    }

    public abstract void reportProgress(int prcPrc, String extraInfo);

    public synchronized void stopReporting()
    {
        stopped = true;
        reportProgress(100, null);
    }

    @Override
    public void run()
    {
        while (true)
        {
            synchronized (this)
            {
                if (stopped)
                {
                    return;
                }

                reportProgress(getProgressPercentage(), getExtraInfo());
            }
            try
            {
                // The sleep is outside the lock, so stopReporting is not held up for up to a
                // second.
                Thread.sleep(1000);
            }
            catch (final InterruptedException e)
            {
            }
        }
    }

}
