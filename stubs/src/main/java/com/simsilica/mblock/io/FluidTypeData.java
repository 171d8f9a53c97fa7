// Stand-in for an engine library that is not available: the fluid set file: one fluid per line "name material".
package com.simsilica.mblock.io;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;

public class FluidTypeData {
    private final List<String> lines;

    public FluidTypeData( List<String> lines ) {
        this.lines = new ArrayList<>(lines);
    }

    public static FluidTypeData load( String resource ) throws IOException {
        List<String> lines = BlockTypeData.read(resource);
        return lines == null ? null : new FluidTypeData(lines);
    }

    public static FluidTypeData load( File file ) throws IOException {
        List<String> lines = BlockTypeData.read(file);
        return lines == null ? null : new FluidTypeData(lines);
    }

    public static void store( FluidTypeData data, File file ) throws IOException {
        BlockTypeData.write(data.lines, file);
    }

    public List<String> getLines() {
        return Collections.unmodifiableList(lines);
    }

    /**
     *  Adds missing fluids and replaces changed ones by name.  Returns true if anything changed.
     */
    public boolean update( FluidTypeData other ) {
        return BlockTypeData.merge(lines, other.lines, line -> line.split(" ")[0]);
    }

    public void writeIndex( File file ) throws IOException {
        List<String> out = new ArrayList<>();
        for( int i = 0; i < lines.size(); i++ ) {
            out.add((i + 1) + " " + lines.get(i).split(" ")[0]);
        }
        Files.write(file.toPath(), out, StandardCharsets.UTF_8);
    }
}
