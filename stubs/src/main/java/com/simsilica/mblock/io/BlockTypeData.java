// Stand-in for an engine library that is not available: the block set file: one block type per line
// "name shape solid rotations minX,minY,minZ maxX,maxY,maxZ material[,material x6 per face]".
package com.simsilica.mblock.io;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.function.Function;

import com.simsilica.mblock.BlockName;
import com.simsilica.mblock.BlockType;
import com.simsilica.mblock.BlockTypeIndex;

public class BlockTypeData {
    private final List<String> lines;

    public BlockTypeData( List<String> lines ) {
        this.lines = new ArrayList<>(lines);
    }

    public static BlockTypeData load( String resource ) throws IOException {
        List<String> lines = read(resource);
        return lines == null ? null : new BlockTypeData(lines);
    }

    public static BlockTypeData load( File file ) throws IOException {
        List<String> lines = read(file);
        return lines == null ? null : new BlockTypeData(lines);
    }

    public static void store( BlockTypeData data, File file ) throws IOException {
        write(data.lines, file);
    }

    /**
     *  Returns the parsed lines of the resource or null if there is none.
     */
    static List<String> read( String resource ) throws IOException {
        InputStream in = BlockTypeData.class.getResourceAsStream(resource);
        if( in == null ) {
            return null;
        }
        try( InputStream is = in ) {
            return parse(new String(is.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    static List<String> read( File file ) throws IOException {
        return file.exists() ? parse(Files.readString(file.toPath())) : null;
    }

    static void write( List<String> lines, File file ) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
    }

    /**
     *  Returns the lines that are not blank or "#" comments, trimmed and with single spaces.
     */
    public static List<String> parse( String text ) {
        List<String> result = new ArrayList<>();
        for( String s : text.split("\\R") ) {
            s = s.trim();
            if( !s.isEmpty() && !s.startsWith("#") ) {
                result.add(s.replaceAll("\\s+", " "));
            }
        }
        return result;
    }

    /**
     *  Adds the types of other that are missing and replaces the ones that differ,
     *  keeping the position (and so the ids) of existing types.  Returns true if anything changed.
     */
    public boolean update( BlockTypeData other ) {
        return merge(lines, other.lines, BlockTypeData::key);
    }

    /**
     *  Adds the lines of other whose key is missing from lines and replaces the ones that differ,
     *  keeping the position of existing lines.  Returns true if anything changed.
     */
    static boolean merge( List<String> lines, List<String> other, Function<String, String> key ) {
        boolean changed = false;
        for( String line : other ) {
            int i = indexOf(lines, key, key.apply(line));
            if( i < 0 ) {
                lines.add(line);
                changed = true;
            } else if( !lines.get(i).equals(line) ) {
                lines.set(i, line);
                changed = true;
            }
        }
        return changed;
    }

    private static int indexOf( List<String> lines, Function<String, String> key, String k ) {
        for( int i = 0; i < lines.size(); i++ ) {
            if( key.apply(lines.get(i)).equals(k) ) {
                return i;
            }
        }
        return -1;
    }

    private static String key( String line ) {
        String[] parts = line.split(" ");
        return parts[0] + ":" + parts[1];
    }

    /**
     *  Writes "id name:shape rotation" for every type id this data gives.
     */
    public void writeIndex( File file ) throws IOException {
        List<String> out = new ArrayList<>();
        int id = 1;
        for( String line : lines ) {
            String[] p = line.split(" ");
            int rotations = Integer.parseInt(p[3]);
            for( int r = 0; r < rotations; r++ ) {
                out.add((id++) + " " + p[0] + ":" + p[1] + " " + r);
            }
        }
        Files.write(file.toPath(), out, StandardCharsets.UTF_8);
    }

    /**
     *  Creates the block types in line order starting at firstId, one per rotation.
     *  Rotation r turns the bounds and face materials r * 90 degrees about the y axis.
     */
    public List<BlockType> createTypes( int firstId ) {
        List<BlockType> result = new ArrayList<>();
        int id = firstId;
        for( String line : lines ) {
            String[] p = line.split(" ");
            BlockName name = new BlockName(p[0], p[1]);
            boolean solid = Boolean.parseBoolean(p[2]);
            int rotations = Integer.parseInt(p[3]);
            double[] min = parseVec(p[4]);
            double[] max = parseVec(p[5]);
            String[] mats = p[6].split(",");
            String[] faces = new String[6];
            for( int f = 0; f < 6; f++ ) {
                faces[f] = mats[mats.length == 6 ? f : 0];
            }
            for( int r = 0; r < rotations; r++ ) {
                result.add(BlockTypeIndex.createType(id++, name, r, solid, min, max, faces));
            }
        }
        return result;
    }

    private static double[] parseVec( String s ) {
        String[] p = s.split(",");
        return new double[] { Double.parseDouble(p[0]), Double.parseDouble(p[1]), Double.parseDouble(p[2]) };
    }
}
