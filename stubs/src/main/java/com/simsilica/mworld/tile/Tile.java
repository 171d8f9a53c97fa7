// Stand-in for an engine library that is not available: one generated tile: its terrain images and its layers by class.
package com.simsilica.mworld.tile;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import com.simsilica.mworld.TileId;

public class Tile {
    private TileId id;
    private Resolution resolution;
    private Map<Class<?>, Object> layers = new HashMap<>();
    private Map<TerrainImageType, TerrainImage> images = new EnumMap<>(TerrainImageType.class);

    public Tile( TileId id, Resolution resolution ) {
        this.id = id;
        this.resolution = resolution;
    }

    public TileId getId() {
        return id;
    }

    public Resolution getResolution() {
        return resolution;
    }

    public <T> T get( Class<T> type ) {
        return type.cast(layers.get(type));
    }

    public <T> void set( Class<T> type, T layer ) {
        layers.put(type, layer);
    }

    public TerrainImage getImage( TerrainImageType type ) {
        return images.get(type);
    }

    public void setImage( TerrainImageType type, TerrainImage image ) {
        images.put(type, image);
    }

    @Override
    public String toString() {
        return "Tile[" + id + ", " + resolution + "]";
    }
}
