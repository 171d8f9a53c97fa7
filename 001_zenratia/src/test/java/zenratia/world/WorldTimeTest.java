package zenratia.world;

import org.junit.Test;
import static org.junit.Assert.*;

public class WorldTimeTest {

    @Test
    public void testCalendar() {
        // Month and day are counted from 0 but printed from 1: day 2 prints Day 3.
        WorldTime start = new WorldTime(432, 0, 2);
        assertEquals("Year 432, Month 1, Day 3 00:00", start.asFullString());

        // A game day is 24 real minutes: 7h12m of game time is 432 real seconds
        WorldTime later = new WorldTime(start.getRealTimeNanos() + 432_000_000_000L);
        assertEquals("Year 432, Month 1, Day 3 07:12", later.asFullString());
        // 7.2 of 24 hours is 0.3 of a day.
        assertEquals(0.3, later.getTimeOfDay(), 1e-9);

        // 30 days roll into the next month, 12 months into the next year
        assertEquals("Year 433, Month 1, Day 1 00:00", new WorldTime(432, 11, 30).asFullString());
        assertEquals("Year 0, Month 2, Day 1 00:00", new WorldTime(0, 0, 30).asFullString());
    }
}
