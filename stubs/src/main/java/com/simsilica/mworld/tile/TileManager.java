// Stand-in for an engine library that is not available: makes tiles by running the registered tile functions in order, and keeps recent ones.
package com.simsilica.mworld.tile;

import java.util.*;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.simsilica.mworld.TileId;

public class TileManager {
    static Logger log = LoggerFactory.getLogger(TileManager.class);

    private TerrainImageDb imageDb;
    private List<Resolution> resolutions = new ArrayList<>();
    private List<TileFunction> functions = new ArrayList<>();
    private Map<List<Object>, Tile> cache = new LinkedHashMap<>(16, 0.75f, true) {
        protected boolean removeEldestEntry( Map.Entry<List<Object>, Tile> e ) {
            return size() > 64;
        }
    };

    public TileManager( TerrainImageDb imageDb ) {
        this.imageDb = imageDb;
    }

    /**
     *  Adds functions that run for tiles of every resolution.
     */
    public void addTileFunction( TileFunction... fns ) {
        addTileFunction(null, fns);
    }

    public synchronized void addTileFunction( Resolution res, TileFunction... fns ) {
        for( TileFunction f : fns ) {
            resolutions.add(res);
            functions.add(f);
        }
    }

    public synchronized Tile getTile( TileId id, Resolution res ) {
        List<Object> key = Arrays.asList(id, res);
        Tile tile = cache.get(key);
        if( tile == null ) {
            long start = System.nanoTime();
            tile = new Tile(id, res);
            imageDb.load(tile);
            for( int i = 0; i < functions.size(); i++ ) {
                if( resolutions.get(i) == null || resolutions.get(i) == res ) {
                    functions.get(i).apply(tile);
                }
            }
            cache.put(key, tile);
            log.debug("Generated " + tile + " in " + (System.nanoTime() - start) / 1000000.0 + " ms");
        }
        return tile;
    }
}
