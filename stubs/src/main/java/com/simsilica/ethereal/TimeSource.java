// Stand-in for an engine library that is not available: a source of (possibly remote) time in nanoseconds.
package com.simsilica.ethereal;

public interface TimeSource {
    public long getTime();
}
