package cyvobex.simulation.loadmanagement.manager;

import java.lang.management.ManagementFactory;

/**
 * Load manager service. It measures the CPU load of the machine; its shells hold their callers until the load
 * falls to a desired level.
 */
public final class LoadManagerService
{
    /** Period of the load checks in milliseconds. */
    private static final long CHECK_PERIOD = 100;

    /**
     * getCpuLoad exists only on the com.sun.management interface, hence the cast. It gives the
     * load of the whole machine as a fraction from 0 to 1.
     */
    private static final com.sun.management.OperatingSystemMXBean osBean =
        (com.sun.management.OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean();

    private LoadManagerService()
    {
    }

    /**
     * Channel of one entity to the load manager service.
     */
    public static final class Shell
    {
        /**
         * Volatile so that a dispose call from another thread is seen by the waiting loop.
         */
        private volatile boolean disposed = false;

        /**
         * Holds the calling thread until the CPU load of the machine is at or below the given value.
         * @param maxCpuLoad desired CPU load in percent
         */
        public void waitForDesiredLoad(int maxCpuLoad)
        {
            // an unavailable load (negative) does not hold the caller
            while (!disposed && (osBean.getCpuLoad() * 100 > maxCpuLoad))
            {
                try
                {
                    // With a cap of 70, a load of 0.75 reads as 75 and holds the caller. The load
                    // is checked again every 100 ms.
                    Thread.sleep(CHECK_PERIOD);
                }
                catch (InterruptedException ex)
                {
                    // An interrupt ends the wait early, as if the desired load had been reached.
                    return;
                }
            }
        }

        /**
         * Disposes the shell; a waiting caller is released at the next check.
         */
        public void dispose()
        {
            disposed = true;
        }
    }
}
