import java.io.ByteArrayOutputStream;

// ExposedByteStream - a ByteArrayOutputStream that hands out its own buffer
public final class ExposedByteStream extends ByteArrayOutputStream {

    // construct with the given size
    public ExposedByteStream(int size) {
        super(size);
    }

    // getBuffer() -> byte[] - the buffer itself, not a copy
    public byte[] getBuffer() {
        return buf;
    }
}
