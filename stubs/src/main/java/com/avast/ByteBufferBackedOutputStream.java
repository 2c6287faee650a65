package com.avast;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Stand-in for the maker's ByteBufferBackedOutputStream, a library that can't be had here:
 * an output stream that grows as it is written and gives its bytes as a ByteBuffer.
 */
public class ByteBufferBackedOutputStream extends ByteArrayOutputStream {

    public ByteBufferBackedOutputStream(int initialCapacity) {
        super(initialCapacity);
    }

    public synchronized ByteBuffer asByteBuffer() {
        return ByteBuffer.wrap(buf, 0, count);
    }
}
