// Stand-in for an engine library that is not available: tile detail levels.
package com.simsilica.mworld.tile;

public enum Resolution { High }
