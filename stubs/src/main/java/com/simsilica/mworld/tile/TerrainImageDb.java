// Stand-in for an engine library that is not available: keeps tile terrain images as files under the tile folder.
package com.simsilica.mworld.tile;

import java.io.*;

public class TerrainImageDb {
    private File root;

    public TerrainImageDb( File root ) {
        this.root = root;
    }

    private File getFile( Tile tile, TerrainImageType type ) {
        return new File(root, Long.toHexString(tile.getId().getId()) + "-" + tile.getResolution() + "-" + type + ".img");
    }

    public synchronized void load( Tile tile ) {
        for( TerrainImageType type : TerrainImageType.values() ) {
            File f = getFile(tile, type);
            if( !f.exists() ) {
                continue;
            }
            try( DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(f))) ) {
                TerrainImage img = new TerrainImage(in.readInt());
                for( int z = 0; z < img.getSize(); z++ ) {
                    for( int x = 0; x < img.getSize(); x++ ) {
                        img.setElevation(x, z, in.readFloat());
                        img.setType(x, z, in.readInt());
                    }
                }
                tile.setImage(type, img);
            } catch( IOException e ) {
                throw new RuntimeException("Error reading:" + f, e);
            }
        }
    }

    public synchronized void save( Tile tile ) {
        root.mkdirs();
        for( TerrainImageType type : TerrainImageType.values() ) {
            TerrainImage img = tile.getImage(type);
            File f = getFile(tile, type);
            if( img == null || f.exists() ) {
                continue;
            }
            try( DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f))) ) {
                out.writeInt(img.getSize());
                for( int z = 0; z < img.getSize(); z++ ) {
                    for( int x = 0; x < img.getSize(); x++ ) {
                        out.writeFloat(img.getElevation(x, z));
                        out.writeInt(img.getType(x, z));
                    }
                }
            } catch( IOException e ) {
                throw new RuntimeException("Error writing:" + f, e);
            }
        }
    }

    /**
     *  Returns a tile function that stores the tile's images not stored yet.
     */
    public TileFunction getSaveFunction() {
        return this::save;
    }
}
