/*
 * Reads the 18-byte header at the front of an image stream through the byte reader. It checks the
 * signature first, then stores dimensions, block size, format codes and flags for later decoding
 * stages to query. The reader is put into byte mode and left just past the header, where body
 * decoding begins. Reader exceptions are translated into this package's image exceptions.
 */
package ObriNix;

import BralaBex.EBralaBexBadMode;
import BralaBex.EBralaBexUnexpectedEOF;
import BralaBex.TBralaBex;

// Initial header
class TFractalHeader {
    /**
     * Compared with the first little-endian short, so the stream must begin with the bytes 0x11
     * 0x11.
     */
    private static final int MAGIC_SIGN = 0x1111;
    private static final int TRUE_COLOR_FLAG = 0xff;
    /**
     * Codes for the stream-type byte; isBitStream tests only for BitStream.
     */
    protected final int ByteStream_5bytes = 1;
    protected final int ByteStream_4bytes = 2;
    protected final int BitStream         = 3;
    protected final int BitStream___Not_Def = 4;

    private int  MagicSign;
    private int  Width, Height;
    private int  Size; // Horizontal and Vertical size of range block
    private int  ComprType; // Compression format
    private int  ReducType; // Reduction format
    private int  Iterate;
    private int  Count;
    private int  ContrShift; // Bit shift applied to decompressed contrast
                             // values
    private boolean TrueColorFlag; // Image format:  8 bits (256 colors) or
                                // 24 bits (TrueColor)

    private int StreamType;
    private boolean IsUseVQFlag;


    TFractalHeader(final TBralaBex Fractal)
                      throws ENotObriNixError, EIFSImageUnexpectedEOF,
                             EIFSImageBadReadMode {
        try {
            // Byte mode is required for the ExtractByte and ExtractShort calls below, which would
            // otherwise throw.
            Fractal.setByteMode();
            MagicSign = Fractal.ExtractShort();
            // Checked before any other field, so a stream that does not match stops after its
            // first two bytes.
            if (MagicSign != MAGIC_SIGN) {
                throw new ENotObriNixError();
            }
            Width     = Fractal.ExtractShort();
            Height    = Fractal.ExtractShort();
            Size      = Fractal.ExtractByte();
            ComprType = Fractal.ExtractByte();
            ReducType = Fractal.ExtractByte();
            Iterate   = Fractal.ExtractByte();
            Count     = Fractal.ExtractShort();

            ContrShift = Fractal.ExtractByte();
            // Only the exact byte 0xff means true colour; every other value means 8-bit.
            TrueColorFlag = Fractal.ExtractByte() == TRUE_COLOR_FLAG;

            StreamType   = Fractal.ExtractByte();
            // Any nonzero byte turns the flag on.
            IsUseVQFlag  = Fractal.ExtractByte() != 0;

            // Read and discarded so that the offset ends after the complete header.
            Fractal.ExtractShort();   // Spare unused parameter
        } catch (EBralaBexUnexpectedEOF Exc) {
            throw new EIFSImageUnexpectedEOF("TFractalHeader constructor");
        } catch (EBralaBexBadMode Exc) {
            throw new EIFSImageBadReadMode();
        }
   }

    // Access to 'read-only' properties

    protected int getContrShift() {
        return ContrShift;
    }

    protected int getHeight() {
        return Height;
    }

    protected int getReducType() {
        return ReducType;
    }

    protected int getSize() {
        return Size;
    }

    protected int getWidth() {
        return Width;
    }

    /**
     * Only code 3 returns true; codes 1, 2, 4 and any other value return false.
     */
    protected boolean isBitStream() {
        return StreamType == BitStream;
    }

    protected boolean isTrueColor() {
        return TrueColorFlag;
    }

    protected boolean isUseVQ() {
        return IsUseVQFlag;
    }
}
