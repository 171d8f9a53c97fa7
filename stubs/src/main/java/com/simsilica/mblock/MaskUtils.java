// Stand-in for an engine library that is not available: raw cell bits: type in bits 0-15, side mask in bits 16-21.
package com.simsilica.mblock;

public class MaskUtils {
    public static final int TYPE_MASK = 0xFFFF;
    public static final int SIDE_SHIFT = 16;

    public static int getType( int raw ) {
        return raw & TYPE_MASK;
    }

    public static int getSideMask( int raw ) {
        return (raw >> SIDE_SHIFT) & 0x3F;
    }

    public static int setSideMask( int raw, int mask ) {
        return (raw & ~(0x3F << SIDE_SHIFT)) | ((mask & 0x3F) << SIDE_SHIFT);
    }
}
