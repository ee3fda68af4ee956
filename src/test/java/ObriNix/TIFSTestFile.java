package ObriNix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

/**
 * Test helper: writes IFS files in the layout that TFractalHeader and TQTree read, from a few bytes.
 */
public class TIFSTestFile {
    private final ByteArrayOutputStream FBytes = new ByteArrayOutputStream();
    private int FBitValue, FBitCount;

    /**
     * 18-byte header; stream type 3 means a bit stream. No level records are written.
     */
    public TIFSTestFile(int Width, int Height, int Size, int ReducType, int ContrShift,
                        boolean TrueColor, int StreamType, boolean VQ) {
        add(0x11, 0x11, Width & 0xff, Width >> 8, Height & 0xff, Height >> 8,
            Size, 1, ReducType, 7, 0, 0, ContrShift, TrueColor ? 0xff : 0, StreamType, VQ ? 1 : 0, 0, 0);
    }

    /**
     * A byte-stream grey image of four constant blocks of size x size, the level records left zero.
     */
    public static TIFSTestFile fourBlocks(int Size, int TL, int TR, int BL, int BR) {
        TIFSTestFile f = new TIFSTestFile(2 * Size, 2 * Size, Size, 0, 0, false, 1, false);
        f.add(new int[30]);
        for (int Shift : new int[] {TL, TR, BL, BR})
            f.coeff(0, 0, 0, Shift, 0);
        return f;
    }

    public TIFSTestFile add(int... Bytes) {
        for (int b : Bytes)
            FBytes.write(b);
        return this;
    }

    /**
     * One 5-byte coefficient; Flags holds the symmetry, the split bits and the high bits of X and Y.
     */
    public TIFSTestFile coeff(int X, int Y, int Cntr, int Shift, int Flags) {
        return add(X & 0xff, Y & 0xff, Cntr, Math.abs(Shift), Flags | (Shift < 0 ? 8 : 0));
    }

    /**
     * Writes Value's low Count bits, bit 0 first, each byte filled from its high bit down.
     */
    public TIFSTestFile bits(int Value, int Count) {
        for (int I = 0; I < Count; ++I) {
            FBitValue = (FBitValue << 1) | ((Value >> I) & 1);
            if (++FBitCount == 8) {
                add(FBitValue);
                FBitValue = 0;
                FBitCount = 0;
            }
        }
        return this;
    }

    public byte[] toBytes() {
        if (FBitCount != 0)
            bits(0, 8 - FBitCount);
        return FBytes.toByteArray();
    }

    public URL write(File FileName) throws IOException {
        try (FileOutputStream out = new FileOutputStream(FileName)) {
            out.write(toBytes());
        }
        return FileName.toURI().toURL();
    }
}
