// Stand-in for an engine library that is not available: the id of a stored cell array.
package com.simsilica.mblock.db;

public class CellArrayId {
    private long id;

    protected CellArrayId() {
    }

    public CellArrayId( long id ) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public String toFileName() {
        return Long.toHexString(id) + ".ca";
    }

    /**
     *  Accepts "hex.ca" with an optional "c_" prefix.
     */
    public static CellArrayId fromFileName( String name ) {
        if( name.startsWith("c_") ) {
            name = name.substring(2);
        }
        if( name.endsWith(".ca") ) {
            name = name.substring(0, name.length() - 3);
        }
        return new CellArrayId(Long.parseUnsignedLong(name, 16));
    }

    @Override
    public boolean equals( Object o ) {
        return o instanceof CellArrayId && ((CellArrayId)o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return "CellArrayId[" + toFileName() + "]";
    }
}
