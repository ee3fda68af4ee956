/*
 * Decodes a quadtree block map from a TBralaBex stream into a flat array of TDecompressionMap
 * entries, each holding a destination block, its source position, contrast, shift, symmetry and
 * inverse flag. The constructor reads five level parameter records in byte mode first, because
 * TCoeff uses them. It then fills the per-level block sizes, because the recursive loader indexes
 * them. loadDecompressionMap walks the top-level blocks in row-major order and recurses into
 * sub-blocks whenever a coefficient's Tree value is nonzero.
 */
package ObriNix;

import BralaBex.EBralaBexBadMode;
import BralaBex.EBralaBexUnexpectedEOF;
import BralaBex.TBralaBex;

class TQTree {
    private TFractalHeader hdr;
    private TScale scale;
    /**
     * Count of quadtree levels; it also fixes how many level parameter records are read and how
     * many block sizes FTreeS holds.
     */
    protected static final int QTREE_LEVELS = 5;

    public TQTree(TFractalHeader hdr_, TBralaBex f_, TScale scale_) throws EIFSImageBadReadMode, EIFSFunctionParsError, EIFSImageUnexpectedEOF, EIFSDecompressionMapError {
    		hdr = hdr_;
    		scale = scale_;

    		FQTLevelParam = new TQTLevelParam[QTREE_LEVELS];
        for (int i = 0; i < QTREE_LEVELS; i++)
            FQTLevelParam[i] = new TQTLevelParam(f_);

        // Must run before loadDecompressionMap, whose recursive overload reads FTreeS for each
        // sub-block size.
        initQTreeCoeffs(hdr.getSize());
        loadDecompressionMap(f_);
    }

    public TDecompressionMap getDecMap(int index) throws EIFSFunctionParsError {
        if (index >= 0 && index < getDecMapCount())
            return FDecMap[index];
        throw new EIFSFunctionParsError("TQTree.getDecMap", "index");
    }

    public int getDecMapCount() { return FDecMapCount; }
    
    /**
     * Halves the block size once per level: an ASize of 16 gives FTreeS = {16, 8, 4, 2, 1}.
     */
    private void initQTreeCoeffs(int ASize) {
        FTreeS = new int[QTREE_LEVELS];
        for (int L = 0; L < QTREE_LEVELS; L++) {
            FTreeS[L] = ASize;
            ASize = ASize >>> 1;
        }
    }

    void loadDecompressionMap(TBralaBex f) throws EIFSImageBadReadMode, EIFSImageUnexpectedEOF, EIFSDecompressionMapError, EIFSFunctionParsError {
        int i = -1;
        if (hdr.getSize() <= 0)
            throw new EIFSDecompressionMapError("Invalid block size in the decompression map header");
        // Number of whole top-level blocks; integer division drops partial edges, e.g. width 64,
        // height 40, size 16 gives 4 * 2 = 8.
        int C = hdr.getWidth() / hdr.getSize() * (hdr.getHeight() / hdr.getSize());
        // Capacity of the map array is one entry per three stream bytes; the checks before each
        // write throw instead of overrunning it.
        int R = f.getByteLength() / 3;
        FDecMap = new TDecompressionMap[R];
        // Coefficients are read bit-packed only when the header says so; otherwise byte mode stays
        // in effect from the level parameter reads.
        if (hdr.isBitStream())
            f.setBitMode();
        for (int j = 0; j < C; j++) {
            if (i + 1 >= R)
                throw new EIFSDecompressionMapError ("Out of mem for the decompression map array");
            // Row-major placement: with width 64 and size 16, j = 5 gives X = 16, Y = 16.
            int X = hdr.getSize() * (j % (hdr.getWidth() / hdr.getSize()));
            int Y = hdr.getSize() * (j / (hdr.getWidth() / hdr.getSize()));
            TCoeff p = new TCoeff(f, 0);
            i++;
            if (p.Tree != 0) {
                i = loadDecompressionMap(f, R, i, p, p.Tree, 0, 0, X, Y);
            } else
                FDecMap[i] = new TDecompressionMap(p, hdr.getSize(), X, Y);
        }
        // i is the last written index, so with no top-level blocks the count stays 0.
        FDecMapCount = i + 1;
    }

    /*
     * Recursively reads the four sub-blocks of a quadtree node at level Level,
     * then continues one level up until level Tree is reached.
     * Returns the index of the last map entry written.
     */
    int loadDecompressionMap(TBralaBex f, int C, int i, TCoeff p_, int Level, int Tree, int InitTree, int X, int Y) throws EIFSImageBadReadMode, EIFSImageUnexpectedEOF, EIFSDecompressionMapError, EIFSFunctionParsError {
        TCoeff p = p_;
        int S = FTreeS[Level];
        if (i >= C)
            throw new EIFSDecompressionMapError("Out of mem for the decompression map array");
        // A size below 2 means the requested level is too deep to split further, so the stream is
        // rejected.
        if (S < 2)
            throw new EIFSDecompressionMapError ("Error in recursive loadDecompressionMap - Level: " + Level + ", i: " + i);
        // Bit 0 of j selects the right half and bit 1 the lower half, giving the order top-left,
        // top-right, bottom-left, bottom-right.
        for (int j = InitTree; j < 4; j++) {
            int Xcur = X;
            if ((j & 1) != 0)
                Xcur += S;
            int Ycur = Y;
            if ((j & 2) != 0)
                Ycur += S;
            // Quadrant 0 reuses the coefficient the caller already read, so each level reads only
            // three new coefficients.
            if (j != 0) {
                p = new TCoeff(f, Level);
                i++;
                if (i >= C)
                    throw new EIFSDecompressionMapError("Out of mem for the decompression map array");
            }
            // Quadrant 0 is stored directly even if its Tree is nonzero, since that value is what
            // caused the current split.
            if (!(j == 0 || p.Tree == 0))
                i = loadDecompressionMap(f, C, i, p, p.Tree, Level, 0, Xcur, Ycur);
            else
                FDecMap[i] = new TDecompressionMap(p, S, Xcur, Ycur);
        }
        if (Level - Tree > 1)
            i = loadDecompressionMap(f, C, i, p, Level - 1, Tree, 1, X, Y);
        return i;
    }
    
	/**
	 * Six bytes per level describe how the bit-mode coefficient fields are sized and scaled.
	 */
	private class TQTLevelParam {
		int XBeginFrom;
		int YBeginFrom;
	  int XBits;
	  int YBits;
	  int XStep;
	  int YStep;
	  int Size;
	  boolean Inverse;
	  int ContrastShift;
	  int OBits;

	  TQTLevelParam(TBralaBex f) throws EIFSImageBadReadMode, EIFSFunctionParsError, EIFSImageUnexpectedEOF {
        int P1, P2, P3, P4, P5, P6;
        try {
            f.setByteMode();
            P1 = f.ExtractByte();
            P2 = f.ExtractByte();
            P3 = f.ExtractByte();
            P4 = f.ExtractByte();
            P5 = f.ExtractByte();
            P6 = f.ExtractByte();
        } catch (EBralaBexUnexpectedEOF e) {
            throw new EIFSImageUnexpectedEOF("TQTree.TQTLevelParam constructor");
        } catch (EBralaBexBadMode e) {
            throw new EIFSImageBadReadMode();
        }
        XBeginFrom = P1;
        YBeginFrom = P3;
        // The low five bits give the field width; the top three give a step exponent that
        // StepForBitShift accepts only from 0 to 3.
        XBits = P2 & 31;
        XStep = StepForBitShift(P2 >> 5);
        YBits = P4 & 31;
        YStep = StepForBitShift(P4 >> 5);
        // The low seven bits give the size; the high bit enables a per-coefficient inverse bit.
        Size = P5 & 127;
        Inverse = (P5 & 128) != 0;
        OBits = P6 & 15;
        // The high nibble is used as the bit width of the contrast field in TCoeff.
        ContrastShift = P6 >> 4;
    }

    /**
     * Inverse of StepForBitShift: it maps a step of 1, 2, 4 or 8 back to a shift of 0 to 3.
     */
    int BitShiftForStep(int AStep) throws EIFSFunctionParsError {
        int r;
        switch (AStep) {
        case 1:
            r = 0;
            break;
        case 2:
            r = 1;
            break;
        case 4:
            r = 2;
            break;
        case 8:
            r = 3;
            break;
        default:
            throw new EIFSFunctionParsError("TQTLevelParam.BitShiftForStep", "AStep");
        }
        return r;
    }

    int StepForBitShift(int ABits) throws EIFSFunctionParsError {
        int r;
        switch (ABits) {
        case 0:
            r = 1;
            break;
        case 1:
            r = 2;
            break;
        case 2:
            r = 4;
            break;
        case 3:
            r = 8;
            break;
        default:
            throw new EIFSFunctionParsError("TQTLevelParam.StepForBitShift", "ABits");
        }
        return r;
    }
    
	};
	
	
    private TQTLevelParam[] FQTLevelParam;
    private int[] FTreeS;
    /**
     * Sized to the stream capacity; only the first FDecMapCount entries are filled, which
     * getDecMap enforces.
     */
    TDecompressionMap[] FDecMap = null;
    private int FDecMapCount = 0;
	
	private class TCoeff {
    int Shift;
    int X;
    int Y;
    int Cntr;
    boolean Inverse;
    int Symmetry;    
    int Tree;
    /**
     * In byte mode, A[4] packs the flags: bits 0-2 are symmetry, bit 3 negates the shift, bits 5
     * and 6 add 256 to X and Y, and bits 4 and 7 add 1 and 2 to Tree. For example, A[4] = 0xB5
     * gives symmetry 5, a positive shift, X plus 256 and Tree 3.
     */
    TCoeff(TBralaBex f, int Level_) throws EIFSImageBadReadMode, EIFSImageUnexpectedEOF, EIFSFunctionParsError {
        TQTLevelParam p = FQTLevelParam[Level_];
        try {
            if (f.isByteMode()) {
                int[] A = new int[5];
                for (int i = 0; i < 5; i++)
                    A[i] = f.ExtractByte();
                X = A[0];
                if ((A[4] & 32) != 0)
                    X += 256;
                Y = A[1];
                if ((A[4] & 64) != 0)
                    Y += 256;
                Cntr = A[2];
                if ((A[4] & 8) != 0)
                    Shift = -A[3];
                else
                    Shift = A[3];
                Symmetry = A[4] & 7;
                if ((A[4] & 16) != 0)
                    Tree = 1;
                else
                    Tree = 0;
                if ((A[4] & 128) != 0)
                    Tree += 2;
                Inverse = false;
            } else {
                if (f.IUnpackBits(1) == 0)
                    Tree = 0;
                else {
                    Tree = f.IUnpackBits(2) + 1;
                    // A split coefficient is decoded with the parameters of its target level
                    // instead of those of the caller's level.
                    p = FQTLevelParam[Tree];
                }
                // The value read is scaled by the level step, e.g. a 6-bit value of 10 with step 4
                // becomes X = 40.
                X = f.IUnpackBits(p.XBits);
                int StepShift = p.BitShiftForStep(p.XStep);
                if (StepShift != 0)
                    X = X << StepShift;
                Y = f.IUnpackBits(p.YBits);
                StepShift = p.BitShiftForStep(p.YStep);
                if (StepShift != 0)
                    Y = Y << StepShift;
                Cntr = f.IUnpackBits(p.ContrastShift);
                // A magnitude of OBits-1 bits is followed by a sign bit, where 0 means negative.
                Shift = f.IUnpackBits(p.OBits - 1);
                if (f.IUnpackBits(1) == 0)
                    Shift = -Shift;
                Symmetry = f.IUnpackBits(3);
                Inverse = false;
                if (p.Inverse)
                    Inverse = f.IUnpackBits(1) != 0;
            }
        } catch (EBralaBexBadMode e) {
            throw new EIFSImageBadReadMode();
        } catch (EBralaBexUnexpectedEOF e) {
            throw new EIFSImageUnexpectedEOF("TQTree.TCoeff constructor");
        }
    }
	}
	
	protected class TDecompressionMap {
		private int SourX;
		private int SourY;
		
	  private int DestX;
	  private int DestY;
	  private int Shift;
	  private int Cntr;
	  private int Size;
	  private int Symmetry;
	  private boolean Inverse;

	  TDecompressionMap (TCoeff c, int ASize, int AX, int AY) {
        // Size-2 blocks with VQ keep their raw source coordinates; in every other case the source
        // is scaled like the destination.
        if (hdr.getSize() == 2 && hdr.isUseVQ()) {
            SourX = c.X;
            SourY = c.Y;
        } else {
            SourX = scale.IScale(c.X);
            SourY = scale.IScale(c.Y);
        }
        DestX = scale.IScale(AX);
        DestY = scale.IScale(AY);
        Size = scale.IScale(ASize);
        Shift = c.Shift;
        Symmetry = c.Symmetry;
        Cntr = c.Cntr;
        Inverse = c.Inverse;
    }

    protected int getCntr() { return Cntr; }
    protected int getDestX() { return DestX; }
    protected int getDestY() { return DestY; }
    protected int getShift() { return Shift; }
		protected int getSize() { return Size; }
		protected int getSourX() { return SourX; }
		protected int getSourY() { return SourY; }
		protected int getSymmetry() { return Symmetry; }
		protected boolean isInverse() { return Inverse; }
	};	
};
