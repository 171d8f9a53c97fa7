package zenratia.world;

/**
 *  Game calendar time converted from/to real nanoseconds.  A year has 12 months
 *  of 30 days and one game day lasts 24 real minutes, so a game minute is one
 *  real second.  Years, months and days count from 0; asFullString() shows
 *  months and days from 1.
 */
public class WorldTime {

    public static final long NANOS_PER_GAME_MINUTE = 1000000000L;
    /**
     * 1440 real seconds, so one game day lasts 24 real minutes.
     */
    public static final long NANOS_PER_DAY = NANOS_PER_GAME_MINUTE * 60 * 24;
    public static final int DAYS_PER_MONTH = 30;
    public static final int MONTHS_PER_YEAR = 12;
    public static final long NANOS_PER_MONTH = NANOS_PER_DAY * DAYS_PER_MONTH;
    /**
     * A game year is 360 days, or 144 real hours.
     */
    public static final long NANOS_PER_YEAR = NANOS_PER_MONTH * MONTHS_PER_YEAR;

    private final long realNanos;

    public WorldTime( int years, int months, int days ) {
        // Fields are not range checked, so months 13 counts as one year and one month.
        this(years * NANOS_PER_YEAR + months * NANOS_PER_MONTH + days * NANOS_PER_DAY);
    }

    public WorldTime( long realNanos ) {
        this.realNanos = realNanos;
    }

    public long getRealTimeNanos() {
        return realNanos;
    }

    public int getYears() {
        // floorDiv and floorMod keep months and days in range for times before 0; e.g. -1 ns falls
        // in the last day of year -1.
        return (int)Math.floorDiv(realNanos, NANOS_PER_YEAR);
    }

    public int getMonths() {
        return (int)(Math.floorMod(realNanos, NANOS_PER_YEAR) / NANOS_PER_MONTH);
    }

    public int getDays() {
        return (int)(Math.floorMod(realNanos, NANOS_PER_MONTH) / NANOS_PER_DAY);
    }

    /**
     *  Returns the part of the current day that has passed, 0 (midnight) to 1.
     */
    public double getTimeOfDay() {
        return Math.floorMod(realNanos, NANOS_PER_DAY) / (double)NANOS_PER_DAY;
    }

    public String asFullString() {
        // Game minutes into the day, 0..1439; e.g. 750 shows as 12:30.
        long minutes = Math.floorMod(realNanos, NANOS_PER_DAY) / NANOS_PER_GAME_MINUTE;
        return String.format("Year %d, Month %d, Day %d %02d:%02d", getYears(), getMonths() + 1,
                             getDays() + 1, minutes / 60, minutes % 60);
    }

    @Override
    public String toString() {
        return "WorldTime[" + asFullString() + "]";
    }
}
