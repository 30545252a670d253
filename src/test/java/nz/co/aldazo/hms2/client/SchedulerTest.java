/*
 * Checks how Scheduler picks the next run time from the current time. It covers a daily window
 * given as start, end and period offsets from midnight, optionally skipping weekends, a window
 * that wraps past midnight, and a list of fixed times. It also checks that the static runNow
 * releases a thread blocked in waitForNextRun. Both Mode enums' valueOf return null for unknown
 * text instead of throwing.
 */
package nz.co.aldazo.hms2.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

public class SchedulerTest {
    /**
     * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000, the unit for the offsets from midnight
     * given to Scheduler.
     */
    private static final long HOUR = 60L * 60 * 1000;

    /** Local time on a given date. */
    private static long at(int year, int month, int day, int hour, int minute) {
        // clear() drops the current seconds and milliseconds, so the result compares exactly with
        // the scheduler's; the month is Calendar's zero-based constant.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day, hour, minute);
        return c.getTimeInMillis();
    }

    @Test
    public void regularWindowRunsEveryPeriodThenNextDay() {
        // Wednesday 2026-12-09
        Scheduler scheduler = new Scheduler(8 * HOUR, 10 * HOUR, HOUR);

        // In the 08:00–10:00 hourly window, 08:30 gives 09:00, the next step from the window
        // start. At 10:00 the window is over, so the next run is 08:00 the following day.
        assertEquals(at(2026, Calendar.DECEMBER, 9, 9, 0),
                scheduler.getNextRunTime(at(2026, Calendar.DECEMBER, 9, 8, 30)));
        assertEquals(at(2026, Calendar.DECEMBER, 10, 8, 0),
                scheduler.getNextRunTime(at(2026, Calendar.DECEMBER, 9, 10, 0)));
    }

    @Test
    public void weekendsExcludedSkipToMonday() {
        Scheduler scheduler = new Scheduler(8 * HOUR, 10 * HOUR, HOUR);
        // With weekends excluded, a Friday time after the window skips Saturday and Sunday and
        // gives Monday 08:00.
        scheduler.setWeekendsExcluded(true);

        // Friday 2026-12-11 after the window
        assertEquals(at(2026, Calendar.DECEMBER, 14, 8, 0),
                scheduler.getNextRunTime(at(2026, Calendar.DECEMBER, 11, 10, 30)));

        scheduler.setWeekendsExcluded(false);
        // With weekends allowed again, the same Friday time gives Saturday 08:00.
        assertEquals(at(2026, Calendar.DECEMBER, 12, 8, 0),
                scheduler.getNextRunTime(at(2026, Calendar.DECEMBER, 11, 10, 30)));
    }

    @Test
    public void windowPastMidnightEndsNextDay() {
        // The 22:00 to 02:00 window with a two-hour period wraps past midnight. 23:00 gives 00:00,
        // and 01:00 gives 02:00, so a run falls on the end itself. 02:00 gives 22:00 the same day.
        Scheduler scheduler = new Scheduler(22 * HOUR, 2 * HOUR, 2 * HOUR);

        assertEquals(at(2026, Calendar.DECEMBER, 10, 0, 0),
                scheduler.getNextRunTime(at(2026, Calendar.DECEMBER, 9, 23, 0)));
        assertEquals(at(2026, Calendar.DECEMBER, 10, 2, 0),
                scheduler.getNextRunTime(at(2026, Calendar.DECEMBER, 10, 1, 0)));
        assertEquals(at(2026, Calendar.DECEMBER, 10, 22, 0),
                scheduler.getNextRunTime(at(2026, Calendar.DECEMBER, 10, 2, 0)));
    }

    @Test
    public void fixedTimesInAnyOrder() {
        // The times are given out of order, and the earliest one after now is still chosen. 10:00
        // gives 17:00. At exactly 17:00 the next day's 09:00 is chosen, so a time equal to now
        // does not count.
        Scheduler scheduler = new Scheduler(new long[] { 17 * HOUR, 9 * HOUR });

        assertEquals(at(2026, Calendar.DECEMBER, 9, 17, 0),
                scheduler.getNextRunTime(at(2026, Calendar.DECEMBER, 9, 10, 0)));
        assertEquals(at(2026, Calendar.DECEMBER, 10, 9, 0),
                scheduler.getNextRunTime(at(2026, Calendar.DECEMBER, 9, 17, 0)));
    }

    /**
     * The timeout fails the test instead of hanging if runNow never releases the waiting thread.
     */
    @Test(timeout = 5000)
    public void runNowEndsTheWait() throws Exception {
        // Next run is hours away unless a run is requested
        long now = System.currentTimeMillis();
        final Scheduler scheduler = new Scheduler(new long[] { now + 12 * HOUR });
        Thread waiter = new Thread() {
            @Override
            public void run() {
                try {
                    scheduler.waitForNextRun();
                } catch (InterruptedException e) {
                    // ends the thread
                }
            }
        };
        waiter.start();
        // Gives the thread time to reach waitForNextRun; it must still be alive, so the wait has
        // not returned by itself.
        Thread.sleep(100);
        assertTrue(waiter.isAlive());

        // runNow is static and reaches the waiting scheduler without a reference to it; join waits
        // at most one second for the thread to end.
        Scheduler.runNow();
        waiter.join(1000);
        assertTrue(!waiter.isAlive());
    }

    @Test
    public void unknownModeTextGivesNull() {
        // The profile callers fall back to a default on null
        assertNull(Scheduler.Mode.valueOf(null));
        assertNull(Client.Mode.valueOf("no such mode"));
        // A mode's toString text maps back to the same constant, so mode text kept in a profile
        // reads back unchanged.
        assertSame(Scheduler.Mode.ALWAYS_ON_MODE, Scheduler.Mode.valueOf(Scheduler.Mode.ALWAYS_ON_MODE.toString()));
        assertSame(Client.Mode.NT_SERVICE, Client.Mode.valueOf(Client.Mode.NT_SERVICE.toString()));
    }
}
