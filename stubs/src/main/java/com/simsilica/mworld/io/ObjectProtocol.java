// Stand-in for an engine library that is not available: writes and reads one kind of object as plain data.
package com.simsilica.mworld.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface ObjectProtocol<T> {
    public void write( T value, DataOutput out ) throws IOException;
    public T read( DataInput in ) throws IOException;
}
