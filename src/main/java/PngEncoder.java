/*
 * Encodes an LCDUI Image or an ARGB pixel array into PNG or 24-bit BMP bytes in memory.
 * encodeImage and encodePng both go through encodeImageAuto, which lays the pixels out as
 * unfiltered RGBA scanlines. It then wraps them in a zlib stream, either as stored deflate blocks
 * with its own adler32 or as DeflateStream output at a chosen level. Finally it frames the result
 * as signature, IHDR, IDAT and IEND chunks through writeChunk. The CRC table used by writeChunk is
 * static, built on first use by updateCrc and dropped after each PNG is finished. encodeBmp swaps
 * header fields to little-endian with swapInt and swapShort and writes rows bottom-up.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class PngEncoder {
    private static int[] crcTable;


    /**
     * Pixels come back row-major with scanlength w, so pixel (x, y) sits at index y * w + x.
     */
    public static int[] toIntArray(Image img) {
        int w = img.getWidth();
        int h = img.getHeight();
        int[] src = new int[w * h];
        img.getRGB(src, 0, w, 0, 0, w, h);
        return src;
    }

    /**
     * Level 0 selects stored blocks; any Exception thrown while encoding yields null instead of
     * propagating.
     */
    public static byte[] encodeImage(Image image) {
        byte[] retVal = null;

        try {
            // uncompressed encoding without progress display
            retVal = (encodeImageAuto(image.getWidth(), image.getHeight(), image, null, false, 0));
        } catch (Exception e) {
            retVal = null;
        }

        return (retVal);
    }

    /**
     * Shows the busy state and compresses at Core.compressionLevel; a level of 0 still takes the
     * stored-block path.
     */
    public static byte[] encodePng(int width, int height, Image source, int[] pixels)
            throws IOException {
        return (encodeImageAuto(width, height, source, pixels, true, Core.compressionLevel));
    }

    private static byte[] encodeImageAuto(int w, int h, Image sourceImage,
                               Object imagePixels, boolean showProgress, int level)
            throws IOException {
        // The pixels arrive as Object and must be an int[] of at least w * h entries, or null to
        // read them from the image.
        int[] pixels = (int[]) imagePixels;
        if (showProgress) {
            Browser.screen.setBusy(true, Browser.screen.busyMode);
        }
        // read the pixels from the image when none were given
        if (pixels == null) {
            pixels = toIntArray(sourceImage);
        }
        // raw scanlines: filter byte 0, then RGBA per pixel
        int index = 0;
        int len = (w * h);
        // Each row holds one filter byte plus four bytes per pixel; a 10x2 image needs 80 + 2 = 82
        // bytes.
        byte[] buf = new byte[(len * 4) + h];
        int src = 0;
        for (int stride = 0; stride < h; stride++) {
            buf[index++] = 0;
            for (int col = 0; col < w; col++) {
                // The ARGB int is reordered to R, G, B, A, the byte order of PNG colour type 6.
                buf[index++] = ((byte) (pixels[src] >> 16));
                buf[index++] = ((byte) (pixels[src] >> 8));
                buf[index++] = (byte) pixels[src];
                buf[index++] = ((byte) (pixels[src++] >> 24));
            }
        }
        System.gc();
        System.gc();
        byte[] idatData;
        if (level == 0) {
            // zlib stream of stored (uncompressed) deflate blocks
            ByteArrayOutputStream baos = new ByteArrayOutputStream(buf.length + 6 +
                    ((buf.length / 32000) * 5));
            DataOutputStream idat = new DataOutputStream(baos);
            // zlib header
            idat.writeByte(8);
            // CMF 0x08 selects deflate; 0x081d is divisible by 31, as the zlib header check
            // requires.
            idat.writeByte(0x1d);
            // blocks of 32000 bytes, the last one flagged as final
            int offset;
            // Full 32000-byte blocks are written while more than 32000 bytes remain, and the rest
            // goes in the final block; 70000 bytes become 32000, 32000 and a final 6000. Every
            // length fits the 16-bit stored-block field.
            for (offset = 0; (buf.length - offset) > 32000; offset += 32000) {
                writeStoredBlock(idat, false, buf, offset, (char) 32000);
            }
            writeStoredBlock(idat, true, buf, offset, (char) (buf.length - offset));
            // The zlib trailer is the adler32 of the uncompressed scanlines, written big-endian.
            idat.writeInt(adler32(buf));
            idatData = baos.toByteArray();
            System.gc();
        } else {
            // compress with the given level; deflate can grow the data, so leave zlib's bound of room
            byte[] out = (new byte[buf.length + (buf.length >> 12) + (buf.length >> 14) + 64]);
            DeflateStream dos = new DeflateStream();
            dos.deflater = new Deflater();
            dos.deflater.init(dos, level);
            dos.input = (buf);
            dos.inputIndex = 0;
            dos.availableIn = buf.length;
            dos.output = out;
            dos.outputIndex = 0;
            dos.availableOut = out.length;
            // Input is fed first and the stream is then ended; afterwards totalOut tells how much
            // of out was filled.
            dos.deflate(0);
            dos.deflate(4);
            if (dos.deflater != null) {
                dos.deflater.end();
                dos.deflater = null;
            }
            System.gc();
            // keep only the compressed bytes
            idatData = (new byte[(int) dos.totalOut]);
            System.arraycopy(out, 0, idatData, 0, idatData.length);
            dos.input = null;
            dos.output = null;
            System.gc();
        }
        System.gc();
        // png signature (8 bytes)
        byte[] png = new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 26, '\n'};
        // header chunk: size, 8 bit depth, RGBA colour type
        ByteArrayOutputStream baos = new ByteArrayOutputStream(13);
        DataOutputStream hdr = new DataOutputStream(baos);
        hdr.writeInt(w);
        hdr.writeInt(h);
        // Bit depth 8, colour type 6 (RGBA), then compression, filter and interlace methods all 0.
        hdr.writeByte(8);
        hdr.writeByte(6);
        hdr.writeByte(0);
        hdr.writeByte(0);
        hdr.writeByte(0);
        byte[] ihdrChunk = (makeChunk("IHDR", baos.toByteArray()));
        // end chunk
        byte[] iendChunk = (makeChunk("IEND", new byte[0]));
        // signature, IHDR, IDAT and IEND into one buffer
        ExposedByteStream ebs = new ExposedByteStream(png.length + ihdrChunk.length +
                idatData.length + 12 + iendChunk.length);
        DataOutputStream dos = (new DataOutputStream(ebs));
        dos.write(png);
        dos.write(ihdrChunk);
        writeChunk("IDAT", idatData, dos);
        dos.write(iendChunk);
        // Frees the 256-entry table; the next updateCrc call rebuilds it.
        PngEncoder.crcTable = null;
        byte[] retVal = ebs.getBuffer();
        System.gc();

        return retVal;
    }

    private static byte[] makeChunk(String type, byte[] data) throws IOException {
        ByteArrayOutputStream baos = (new ByteArrayOutputStream(data.length + 12));
        writeChunk(type, data, (new DataOutputStream(baos)));
        byte[] chunk = (baos.toByteArray());
        System.gc();

        return (chunk);
    }

    /**
     * The length field counts only the data; the CRC covers type and data, starts at all ones and
     * is written inverted. The type must have at least four characters.
     */
    private static void writeChunk(String type, byte[] buf, DataOutputStream stream)
            throws IOException {
        // write length
        stream.writeInt(buf.length);
        // write type
        int crc = -1;
        byte[] tmp = new byte[4];
        for (int n = 0; n < 4; n++) {
            tmp[n] = (byte) type.charAt(n);
        }
        stream.write(tmp);
        // write data
        stream.write(buf);
        // write crc over type and data
        crc = updateCrc(crc, tmp);
        crc = updateCrc(crc, buf);
        stream.writeInt(~crc);
    }

    // CRC-32 update over buf; the table is built on first use
    private static int updateCrc(int crc, byte[] buf) {
        int k = 0, c = 0, n = 0;
        if (crcTable == null) {
            crcTable = (new int[256]);
            for (n = 0; n < 256; n++) {
                c = n;
                for (k = 0; k < 8; k++) {
                    if ((c & 1) > 0) {
                        c = 0xedb88320 ^ (c >>> 1);
                    } else c = (c >>> 1);
                }
                crcTable[n] = c;
            }
        }
        for (n = 0; n < buf.length; n++) {
            crc = crcTable[(crc ^ buf[n]) & 0xff] ^ (crc >>> 8);
        }

        return (crc);
    }

    // stored deflate block: final flag, length, inverted length, data
    private static void writeStoredBlock(DataOutputStream stream, boolean last, byte[] buf,
                                         int offset, char length)
            throws IOException {
        // The low bit is BFINAL and BTYPE is 00 (stored), so the rest of this byte is padding. LEN
        // and NLEN follow little-endian: 32000 (0x7D00) is written as 00 7D and then FF 82.
        stream.writeByte((byte) (last ? 1 : 0));    // 1 = last block
        stream.writeByte((byte) length);
        stream.writeByte((byte) (length >> 8));
        stream.writeByte((byte) (~length));
        stream.writeByte((byte) (~length >> 8));
        stream.write(buf, offset, length);
    }

    // adler-32 checksum of the data
    private static int adler32(byte[] buf) {
        int s1 = 1, s2 = 0, c = 0, n = 0;
        for (n = 0; n < buf.length; n++) {
            // Bytes are taken as unsigned, and both sums are reduced mod 65521 on each step, so
            // neither overflows.
            c = (buf[n] < 0 ? buf[n] + 256 : buf[n]);
            s1 = (s1 + c) % 65521;
            s2 = (s2 + s1) % 65521;
        }
        return (s2 << 16) + s1;
    }

    public static byte[] encodeBmp(int width, int height, Object imagePixels)
            throws IOException {
        int[] pix = (int[]) imagePixels;
        if (pix == null)
            pix = toIntArray(null);
        Browser.screen.setBusy(true, Browser.screen.busyMode);
        // rows are padded to a multiple of 4 bytes
        int rowZeroPadding = ((4 - ((width * 3) % 4)) % 4);
        // 14-byte file header plus 40-byte info header plus the padded rows.
        final int filesize = 14 + 40 + height * (rowZeroPadding + width * 3);
        ExposedByteStream ebs = new ExposedByteStream(filesize);
        DataOutputStream dataout = new DataOutputStream(ebs);
        // BITMAPFILEHEADER
        dataout.writeByte('B'); // bfType (start)
        dataout.writeByte('M'); // bfType (end)
        // BMP fields are little-endian, while DataOutputStream writes big-endian, hence the swap.
        dataout.writeInt(swapInt(filesize)); // bfSize
        dataout.writeInt(0x00000000); // bfReserved
        dataout.writeInt(swapInt(14 + 40)); // bfOffBits
        // BITMAPINFOHEADER
        dataout.writeInt(swapInt(40)); // biSize
        dataout.writeInt(swapInt(width)); // biWidth
        // A positive height means bottom-up rows, which is why the loop starts at the last image
        // row.
        dataout.writeInt(swapInt(height)); // biHeight
        dataout.writeShort(swapShort((short) 1)); // biPlanes
        dataout.writeShort(swapShort((short) 24)); // biBitCount
        dataout.writeInt(0x00000000); // biCompression
        dataout.writeInt(0x00000000); // biSizeImage
        dataout.writeInt(0x00000000); // biXPelsPerMeter
        dataout.writeInt(0x00000000); // biYPelsPerMeter
        dataout.writeInt(0x00000000); // biClrUsed
        dataout.writeInt(0x00000000); // biClrImportant
        // PIXELS, bottom row first
        int xoff = 0;
        int yoff = height - 1;
        int offset = xoff + width * yoff;
        int xx = 0, yy = 0;
        // The offset is reset to the first pixel of each row as yoff moves up.
        for (; yoff >= 0; yoff--, offset = xoff + width * yoff) {
            for (xx = 0; xx < width; xx++, offset++) {
                final int ix = pix[offset];
                dataout.writeByte((ix) & 0xFF);       // B
                dataout.writeByte((ix >>> 8) & 0xFF); // G
                dataout.writeByte((ix >>> 16) & 0xFF);// R
            }
            for (yy = 0; yy < rowZeroPadding; yy++) {
                dataout.writeByte((byte) 0);
            }
        }
        byte[] bmp = ebs.getBuffer();
        ebs.close();
        // Compares the written bytes with the computed size, so a header or padding mismatch fails
        // loudly.
        if (bmp.length != filesize) {
            throw new RuntimeException("bad math");
        }
        return bmp;
    }

    /**
     * Reverses byte order: 0x12345678 becomes 0x78563412.
     */
    private static int swapInt(int v) {
        return ((v) & 0xff) << 24 |
                ((v >> 8) & 0xff) << 16 |
                ((v >> 16) & 0xff) << 8 |
                ((v >> 24) & 0xff);
    }

    private static short swapShort(short v) {
        return ((short) (((v) & 0xff) << 8 | ((v >> 8) & 0xff)));
    }


}
