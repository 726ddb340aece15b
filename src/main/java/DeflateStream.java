// DeflateStream - input and output of a zlib stream, compressed by its Deflater
public final class DeflateStream {
    public Deflater deflater;
    public byte[] input;
    public int inputIndex;
    public int availableIn;
    public byte[] output;
    public int outputIndex;
    public int availableOut;
    public long totalOut;

    // deflate( int ) -> int - compress with flush 0 (none) or 4 (finish); zlib's return code
    public int deflate(int flush) {
        return deflater.deflate(flush);
    }
}
