// Stand-in for an engine library that is not available: keeps the layers of one kind per tile in memory and as one file per tile.
package com.simsilica.mworld.tile;

import java.io.*;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import com.simsilica.mworld.TileId;
import com.simsilica.mworld.io.ObjectProtocol;

public class LayerDb<T extends TileLayer> {
    private File root;
    private String ext;
    private Class<T> type;
    private ObjectProtocol<T> protocol;
    private Supplier<T> factory;
    private Map<TileId, T> layers = new HashMap<>();

    public LayerDb( File root, String ext, Class<T> type, ObjectProtocol<T> protocol, Supplier<T> factory ) {
        this.root = root;
        this.ext = ext;
        this.type = type;
        this.protocol = protocol;
        this.factory = factory;
    }

    public ObjectProtocol<T> getProtocol() {
        return protocol;
    }

    public void initialize() {
        root.mkdirs();
    }

    public synchronized void terminate() {
        layers.forEach(this::save);
    }

    /**
     *  Returns a tile function that puts the tile's layer into the tile: the one in memory, else
     *  the stored one, else a new empty one.
     */
    public TileFunction getLoadFunction() {
        return tile -> tile.set(type, load(tile.getId()));
    }

    /**
     *  Returns a tile function that stores the tile's layer if it changed.
     */
    public TileFunction getSaveFunction() {
        return tile -> {
            T layer = tile.get(type);
            layer.generated = true;
            save(tile.getId(), layer);
        };
    }

    private File getFile( TileId id ) {
        return new File(root, Long.toHexString(id.getId()) + "." + ext);
    }

    protected synchronized T load( TileId id ) {
        T layer = layers.get(id);
        if( layer != null ) {
            return layer;
        }
        File f = getFile(id);
        if( f.exists() ) {
            try( DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(f))) ) {
                layer = protocol.read(in);
                layer.generated = true;
            } catch( IOException e ) {
                throw new RuntimeException("Error reading:" + f, e);
            }
        } else {
            layer = factory.get();
        }
        layers.put(id, layer);
        return layer;
    }

    protected synchronized void save( TileId id, T layer ) {
        if( !layer.changed ) {
            return;
        }
        File f = getFile(id);
        try( DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f))) ) {
            protocol.write(layer, out);
            layer.changed = false;
        } catch( IOException e ) {
            throw new RuntimeException("Error writing:" + f, e);
        }
    }
}
