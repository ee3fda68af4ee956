/*
 * Loads a whole URL resource into memory up front, then hands it out as a sequential stream read
 * either as bytes and low-byte-first 16-bit values or as runs of single bits. One offset marks the
 * next unread byte for both kinds of read. The two modes exclude each other, and each read method
 * rejects the wrong one with an exception. Bit reads take each byte from its most significant bit
 * down and put the first bit read into bit 0 of the result. Switching to bit mode makes bit
 * reading start at the next whole byte.
 */
package BralaBex;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class TBralaBex {
    private byte FBytes[];
    private int FByteLength;
    private boolean FReadingBytes;
    private int FOffset;
    private int FCurByteValue;
    private int FCurBitNumber;

    public TBralaBex(URL url) throws EBralaBexBadURL,
                                             EBralaBexReadError {
        URLConnection URLCon;
        try {
            URLCon = url.openConnection();
        } catch (IOException exc) {
            throw new EBralaBexBadURL(url);
        }
        InputStream ins;
        try {
            URLCon.getDate();
            // The buffer is sized from this header, so an unknown length (-1) or a zero length is
            // rejected as a read error.
            FByteLength = URLCon.getContentLength();
            if (FByteLength <= 0) {
                throw new EBralaBexReadError();
            }
            FBytes = new byte[FByteLength];
            ins = URLCon.getInputStream();
            try {
                // A single read may return only part of the data
                int total = 0;
                while (total < FByteLength) {
                    int count = ins.read(FBytes, total, FByteLength - total);
                    if (count < 0) {
                        break;
                    }
                    total += count;
                }
                // A stream that ends before the advertised length is treated as a failed load, not
                // as a shorter buffer.
                if (total != FByteLength) {
                    throw new EBralaBexReadError();
                }
            } finally {
                ins.close();
            }
        } catch (IOException exc) {
            throw new EBralaBexReadError();
        }
        // The reader starts in byte mode at offset 0; the bit counters are set up only by
        // setBitMode.
        FReadingBytes   = true;
        FOffset         = 0;
    }

    private void CheckMode(boolean IsRightMode) throws EBralaBexBadMode {
        if (!IsRightMode)
            throw new EBralaBexBadMode();
    }

    /**
     * Compares byte positions only, so in bit mode this can report the end while unread bits
     * remain in the last byte loaded.
     */
    public boolean EOF() {
        return (getOffset() == getByteLength());
    }

    public int ExtractByte() throws EBralaBexBadMode,
                                    EBralaBexUnexpectedEOF {
        CheckMode(isByteMode());
        return InternalExtractByte();
    }

    public int ExtractShort() throws EBralaBexBadMode,
                                     EBralaBexUnexpectedEOF {
        CheckMode(isByteMode());
        // Java evaluates the left operand first, so the first byte is the low half: bytes 0x34
        // then 0x12 give 0x1234.
        return (ExtractByte() | (ExtractByte() << 8));
    }

    public int IUnpackBits(int Count) throws EBralaBexBadMode,
                                             EBralaBexUnexpectedEOF {
        // Only the low 32 bits of the long result survive the cast.
        return (int) LUnpackBits(Count);
    }

    private int InternalExtractByte()
                   throws EBralaBexUnexpectedEOF {
        int result = 0;
        try {
            // Masking maps the signed byte to 0..255, and the offset advances only after a
            // successful read, so at the end it stays unchanged.
            result = FBytes[FOffset] & 0xff;
            ++FOffset;
        } catch (ArrayIndexOutOfBoundsException exc) {
            throw new EBralaBexUnexpectedEOF();
        }
        return result;
    }

    public long LUnpackBits(int Count)
                     throws EBralaBexBadMode,
                            EBralaBexUnexpectedEOF {
        CheckMode(isBitMode());
        long result = 0;
        for (int I = 0; I < Count; ++I) {
            // A count of 8 means the current byte is used up, so the next byte is fetched before
            // taking a bit.
            if (FCurBitNumber == 8) {
                FCurByteValue = InternalExtractByte();
                FCurBitNumber = 0;
            }
            // Shifting left moves the byte's next highest bit into bit 8. For example, byte 0xA0
            // read with Count 3 gives bits 1, 0, 1 at positions 0, 1, 2, so the result is 5.
            FCurByteValue <<= 1;
            if ((FCurByteValue & 0x100) != 0) {
                result |= (1L << I);
            }
            ++FCurBitNumber;
        }
        return result;
    }

    public int getByteLength() {
        return FByteLength;
    }

    public int getOffset() {
        return FOffset;
    }

    public boolean isBitMode() {
        return !isByteMode();
    }

    public boolean isByteMode() {
        return FReadingBytes;
    }

    public void setBitMode() {
        if (isByteMode()) {
            // Marking all 8 bits as used forces the first bit read to load a fresh byte at the
            // current offset.
            FCurBitNumber = 8;
            FReadingBytes = false;
        }
    }

    public void setByteMode() {
        if (isBitMode()) {
            // Any bits left in the current byte are dropped, and byte reads resume at the offset
            // after it.
            FReadingBytes = true;
        }
    }

    public void setOffset(int Value)
                throws EBralaBexBadSeek {
        // A value equal to the length is allowed and puts the reader at its end; in bit mode the
        // rest of the current byte is still read first.
        if ((Value < 0) || (Value > getByteLength())) {
            throw new EBralaBexBadSeek();
        }
        FOffset = Value;
    }
}
