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

    private static LoadManagerService service = null;

    private final com.sun.management.OperatingSystemMXBean osBean;

    private LoadManagerService()
    {
        osBean = (com.sun.management.OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean();
    }

    /**
     * Returns the service of this platform, started on the first call.
     */
    static synchronized LoadManagerService getService()
    {
        if (service == null)
        {
            service = new LoadManagerService();
        }
        return service;
    }

    /**
     * Returns the recent CPU load of the whole machine in percent, negative when it is not available.
     */
    private synchronized double getCpuLoad()
    {
        return osBean.getCpuLoad() * 100;
    }

    /**
     * Channel of one entity to the load manager service.
     */
    public final class Shell
    {
        private volatile boolean disposed = false;

        /**
         * Holds the calling thread until the CPU load of the machine is at or below the given value.
         * @param maxCpuLoad desired CPU load in percent
         */
        public void waitForDesiredLoad(int maxCpuLoad)
        {
            double load = getCpuLoad();
            // an unavailable load (negative) does not hold the caller
            while (!disposed && (load > maxCpuLoad))
            {
                try
                {
                    Thread.sleep(CHECK_PERIOD);
                }
                catch (InterruptedException ex)
                {
                    return;
                }
                load = getCpuLoad();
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
