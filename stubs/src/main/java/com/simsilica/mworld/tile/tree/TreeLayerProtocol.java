// Stand-in for an engine library that is not available: writes and reads a tree layer.
package com.simsilica.mworld.tile.tree;

import java.io.*;
import java.util.List;

import com.simsilica.mworld.io.ObjectProtocol;

public class TreeLayerProtocol implements ObjectProtocol<TreeLayer> {
    public void write( TreeLayer layer, DataOutput out ) throws IOException {
        List<Tree> trees = layer.getTrees();
        out.writeInt(trees.size());
        for( Tree t : trees ) {
            out.writeInt(t.x);
            out.writeInt(t.y);
            out.writeInt(t.z);
            out.writeByte(t.height);
            out.writeByte(t.radius);
        }
    }

    public TreeLayer read( DataInput in ) throws IOException {
        TreeLayer layer = new TreeLayer();
        for( int i = in.readInt(); i > 0; i-- ) {
            layer.add(new Tree(in.readInt(), in.readInt(), in.readInt(), in.readByte(), in.readByte()));
        }
        return layer;
    }
}
