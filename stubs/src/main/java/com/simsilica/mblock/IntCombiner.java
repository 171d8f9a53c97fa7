// Stand-in for an engine library that is not available: merges two int values.
package com.simsilica.mblock;

public interface IntCombiner {
    int apply( int a, int b );
}
