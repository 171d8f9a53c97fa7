// Stand-in for an engine library that is not available: one block type (name, rotation, bounds, materials per face).
package com.simsilica.mblock;

public class BlockType {
    private int id;
    private BlockName name;
    private int rotation;
    private boolean solid;
    private BlockFactory factory;
    private String[] materials;

    public BlockType( int id, BlockName name, int rotation, boolean solid, BlockFactory factory, String[] materials ) {
        this.id = id;
        this.name = name;
        this.rotation = rotation;
        this.solid = solid;
        this.factory = factory;
        this.materials = materials;
    }

    public int getId() {
        return id;
    }

    public BlockName getName() {
        return name;
    }

    public int getRotation() {
        return rotation;
    }

    public boolean isSolid() {
        return solid;
    }

    public BlockFactory getFactory() {
        return factory;
    }

    /**
     *  Face order as the side mask bits: +x, -x, +y, -y, +z, -z.
     */
    public String getMaterial( int face ) {
        return materials[face];
    }

    @Override
    public String toString() {
        return "BlockType[" + id + ", " + name + ", rot=" + rotation + "]";
    }
}
