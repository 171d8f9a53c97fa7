// Stand-in for an engine library that is not available: light levels of cells (0..15, 15 = direct sun).
package com.simsilica.mblock;

public class LightUtils {
    public static final int DIRECT_SUN = 15;
}
