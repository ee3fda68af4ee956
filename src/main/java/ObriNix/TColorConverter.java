/*
 * Converts a luma value and two chroma bytes into clamped red, green and blue components, using
 * lookup tables filled once when the class loads. Each chroma argument must lie in 0..255 because
 * it indexes a 256-entry table.
 */
package ObriNix;

public class TColorConverter {
    private static final int Cr2R[] = new int[256];
    private static final double Cb2G[] = new double[256];
    private static final double Cr2G[] = new double[256];
    private static final int Cb2B[] = new int[256];
    // Generate the tables for the YuV->RGB conversion:

    static {
        for (int I = 0; I < 256; ++I) {
            // Chroma is centred on 127, so 127 adds nothing; Cr 255 adds (int)(1.402*128) = 179 to
            // red.
            Cr2R[I] = (int)(1.402*(I - 127.0));
            Cb2G[I] = -0.3441*(I - 127.0);
            Cr2G[I] = -0.7141*(I - 127.0);
            Cb2B[I] = (int)(1.772*(I - 127.0));
        }
    }

    public final static int B(int y, int Cb) {
        return Bound0255(y + Cb2B[Cb]);
    }

    private static final int Bound0255(int I) {
        if (I < 0) {
            return 0;
        } else if (I > 255) {
            return 255;
        }
        return I;
    }

    public final static int G(int y, int Cb, int Cr) {
        // The two green terms stay doubles and are added before one truncation, then clamped to
        // 0..255.
        return Bound0255(y + (int)(Cb2G[Cb] + Cr2G[Cr]));
    }

    // Realise standard color transformation equations
    public final static int R(int y, int Cr) {
        return Bound0255(y + Cr2R[Cr]);
    }
}
