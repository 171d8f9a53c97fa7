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
        InputStream in = FluidTypeData.class.getResourceAsStream(resource);
        if( in == null ) {
            return null;
        }
        try( InputStream is = in ) {
            return new FluidTypeData(BlockTypeData.parse(new String(is.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    public static FluidTypeData load( File file ) throws IOException {
        if( !file.exists() ) {
            return null;
        }
        return new FluidTypeData(BlockTypeData.parse(Files.readString(file.toPath())));
    }

    public static void store( FluidTypeData data, File file ) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data.lines, StandardCharsets.UTF_8);
    }

    public List<String> getLines() {
        return Collections.unmodifiableList(lines);
    }

    /**
     *  Adds missing fluids and replaces changed ones by name.  Returns true if anything changed.
     */
    public boolean update( FluidTypeData other ) {
        boolean changed = false;
        outer:
        for( String line : other.lines ) {
            String name = line.split(" ")[0];
            for( int i = 0; i < lines.size(); i++ ) {
                if( lines.get(i).split(" ")[0].equals(name) ) {
                    if( !lines.get(i).equals(line) ) {
                        lines.set(i, line);
                        changed = true;
                    }
                    continue outer;
                }
            }
            lines.add(line);
            changed = true;
        }
        return changed;
    }

    public void writeIndex( File file ) throws IOException {
        List<String> out = new ArrayList<>();
        for( int i = 0; i < lines.size(); i++ ) {
            out.add((i + 1) + " " + lines.get(i).split(" ")[0]);
        }
        Files.write(file.toPath(), out, StandardCharsets.UTF_8);
    }
}
