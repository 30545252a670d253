package nz.co.aldazo.hms2.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Works out when the client runs its next session. Times are times of day in
 * milliseconds after midnight (as read with
 * <code>PropertiesUtils.getGMTDateProperty</code>) and are taken as local
 * times of day. A scheduler either runs at a list of fixed times, or every
 * period from a start time up to a stop time; weekends may be left out.
 */
public class Scheduler
{
    /**
     * How the run times of the client are set.
     */
    public static final class Mode
    {
        /**
         * Runs every period between a start and a stop time.
         */
        public static final Mode REGULAR_MODE = new Mode("REGULAR_MODE");

        /**
         * Stays on and runs at the listed times.
         */
        public static final Mode ALWAYS_ON_MODE = new Mode("ALWAYS_ON_MODE");

        private final String label;

        private Mode(String label)
        {
            this.label = label;
        }

        /**
         * Get the mode of a text form.
         *
         * @param label The text form of the mode.
         * @return The mode, or null if the text names no mode.
         */
        public static Mode valueOf(String label)
        {
            if (REGULAR_MODE.label.equalsIgnoreCase(label))
            {
                return REGULAR_MODE;
            }

            if (ALWAYS_ON_MODE.label.equalsIgnoreCase(label))
            {
                return ALWAYS_ON_MODE;
            }

            return null;
        }

        @Override
        public String toString()
        {
            return label;
        }
    }

    /**
     * One day in milliseconds: 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Lock shared by all schedulers, so that a run request reaches the one
     * that is waiting.
     */
    private static final Object runLock = new Object();

    /**
     * Guarded by runLock. A request made while no scheduler waits is kept, so the next wait
     * returns at once.
     */
    private static boolean runRequested;

    /**
     * The run times of one day, sorted, in milliseconds after midnight.
     */
    private final long[] dailyTimes;

    private boolean weekendsExcluded;

    /**
     * Create a scheduler that runs at the given times of day.
     *
     * @param times The times of day to run at.
     */
    public Scheduler(long[] times)
    {
        dailyTimes = new long[times.length];

        for (int i = 0; i < times.length; i++)
        {
            // Brings any value into one day: -3,600,000 becomes 82,800,000 (23:00), and 90,000,000
            // becomes 3,600,000 (01:00). Duplicates are kept, and an empty list makes
            // getNextRunTime throw.
            dailyTimes[i] = ((times[i] % DAY) + DAY) % DAY;
        }

        Arrays.sort(dailyTimes);
    }

    /**
     * Create a scheduler that runs every period from the start time up to the
     * stop time. A stop time before the start time ends the next day.
     *
     * @param startTime The time of day of the first run.
     * @param stopTime The time of day after which no run starts.
     * @param period The time between two runs.
     */
    public Scheduler(long startTime, long stopTime, long period)
    {
        long start = ((startTime % DAY) + DAY) % DAY;
        long stop = ((stopTime % DAY) + DAY) % DAY;

        if (stop < start)
        {
            // Times past DAY fall on the next day. Start 22:00 and stop 02:00 with a one-hour
            // period give 22:00, 23:00, 24:00, 25:00 and 26:00, the last being 02:00.
            stop += DAY;
        }

        List<Long> times = new ArrayList<Long>();
        long time = start;

        // At least the start time is always kept. A period of zero or less gives that one run
        // only, and so does a stop equal to the start.
        do
        {
            times.add(time);
            time += period;
        }
        while (period > 0 && time <= stop);

        // Already ascending, as each time adds a positive period.
        dailyTimes = new long[times.size()];

        for (int i = 0; i < dailyTimes.length; i++)
        {
            dailyTimes[i] = times.get(i);
        }
    }

    /**
     * Set whether no runs take place on Saturdays and Sundays.
     *
     * @param weekendsExcluded true to leave out the weekends.
     */
    public void setWeekendsExcluded(boolean weekendsExcluded)
    {
        this.weekendsExcluded = weekendsExcluded;
    }

    /**
     * Get the time of the next run after a moment.
     *
     * @param now The moment, in milliseconds since the epoch.
     * @return The time of the next run, in milliseconds since the epoch.
     */
    public long getNextRunTime(long now)
    {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(now);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);

        // Start a day early, for windows that run past midnight
        day.add(Calendar.DAY_OF_MONTH, -1);

        // Covers yesterday plus eight days. With weekends left out, a Friday evening still reaches
        // Monday, so this only throws when there are no times.
        for (int i = 0; i < 9; i++)
        {
            int weekday = day.get(Calendar.DAY_OF_WEEK);

            // The weekday is that of the day the times count from, so a Friday window that runs
            // past midnight keeps its Saturday morning runs.
            if (!weekendsExcluded || (weekday != Calendar.SATURDAY && weekday != Calendar.SUNDAY))
            {
                for (long time : dailyTimes)
                {
                    long runTime = day.getTimeInMillis() + time;

                    // Strictly later, so a call made at the exact run time gets the following run.
                    if (runTime > now)
                    {
                        return runTime;
                    }
                }
            }

            day.add(Calendar.DAY_OF_MONTH, 1);
        }

        throw new IllegalStateException("No run time is scheduled");
    }

    /**
     * Wait until the next run is due, or until a run is requested.
     *
     * @throws InterruptedException if the waiting thread is interrupted.
     */
    public void waitForNextRun() throws InterruptedException
    {
        // Fixed before waiting; wakes that are not a request are checked again against it.
        long next = getNextRunTime(System.currentTimeMillis());

        synchronized (runLock)
        {
            while (!runRequested)
            {
                long delay = next - System.currentTimeMillis();

                // wait(0) would wait forever, so a run that is due returns here instead.
                if (delay <= 0)
                {
                    return;
                }

                runLock.wait(delay);
            }

            // Cleared by the waiter that took the request. When several wait, the others find it
            // cleared and wait on.
            runRequested = false;
        }
    }

    /**
     * Request a run now: the waiting scheduler returns at once.
     */
    public static void runNow()
    {
        synchronized (runLock)
        {
            runRequested = true;
            // notifyAll, as the shared lock may have waiters from other schedulers.
            runLock.notifyAll();
        }
    }
}
