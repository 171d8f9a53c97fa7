// Stand-in for an engine library that is not available: light spreading inside a column (plain: the sunlight pass does it all).
package com.simsilica.mworld.db;

import com.simsilica.mworld.ColumnData;

public class InternalLightingProcessor implements ColumnPostProcessor {
    public void apply( ColumnData col, ColumnDb source ) {
    }
}
