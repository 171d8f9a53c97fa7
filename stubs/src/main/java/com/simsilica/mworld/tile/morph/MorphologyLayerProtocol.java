// Stand-in for an engine library that is not available: writes and reads a morphology layer, each fill through the protocol registered for its class.
package com.simsilica.mworld.tile.morph;

import java.io.*;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.simsilica.mworld.io.ObjectProtocol;

public class MorphologyLayerProtocol implements ObjectProtocol<MorphologyLayer> {
    private Map<String, ObjectProtocol<?>> protocols = new HashMap<>();

    public <T extends MorphFill> void registerProtocol( Class<T> type, ObjectProtocol<T> protocol ) {
        protocols.put(type.getName(), protocol);
    }

    @SuppressWarnings("unchecked")
    public void write( MorphologyLayer layer, DataOutput out ) throws IOException {
        List<MorphFill> fills = layer.getFills();
        out.writeInt(fills.size());
        for( MorphFill fill : fills ) {
            ObjectProtocol<MorphFill> p = (ObjectProtocol<MorphFill>)protocols.get(fill.getClass().getName());
            if( p == null ) {
                throw new IOException("No protocol registered for:" + fill.getClass());
            }
            out.writeUTF(fill.getClass().getName());
            p.write(fill, out);
        }
    }

    public MorphologyLayer read( DataInput in ) throws IOException {
        MorphologyLayer layer = new MorphologyLayer();
        for( int i = in.readInt(); i > 0; i-- ) {
            String name = in.readUTF();
            ObjectProtocol<?> p = protocols.get(name);
            if( p == null ) {
                throw new IOException("No protocol registered for:" + name);
            }
            layer.add((MorphFill)p.read(in));
        }
        return layer;
    }
}
