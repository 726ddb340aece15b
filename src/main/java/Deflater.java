// Deflater - deflate state of a DeflateStream, handed on to JZlib
public final class Deflater {
    private final com.jcraft.jzlib.Deflater zlib = new com.jcraft.jzlib.Deflater();
    private DeflateStream stream;

    // init( DeflateStream, int ) -> int - start a zlib-wrapped stream at the given level
    public int init(DeflateStream stream, int level) {
        this.stream = stream;
        return zlib.init(level);
    }

    // deflate( int ) -> int - pass the positions and counts in, compress, read them back
    int deflate(int flush) {
        zlib.setInput(stream.input, stream.inputIndex, stream.availableIn, false);
        zlib.setOutput(stream.output, stream.outputIndex, stream.availableOut);
        int err = zlib.deflate(flush);
        stream.inputIndex = zlib.next_in_index;
        stream.availableIn = zlib.avail_in;
        stream.outputIndex = zlib.next_out_index;
        stream.availableOut = zlib.avail_out;
        stream.totalOut = zlib.total_out;
        return err;
    }

    // end() -> int - free the state
    public int end() {
        return zlib.end();
    }
}
