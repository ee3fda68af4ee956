/*
 * Tests TIFSImage by writing small IFS files with TIFSTestFile into a temporary folder and
 * decoding them from file URLs. Pixels are grabbed back as ARGB and compared with opaque greys, or
 * with colours worked out from the coefficients. The cases cover constant blocks, a true-colour
 * block, scaled output, seam smoothing, reduction modes, VQ blocks, and the eight symmetries with
 * inversion. The remaining tests feed in bad parameters, files, URLs and maps, and check each
 * exception type and its message.
 */
package ObriNix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.Image;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TIFSImageTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private URL write(TIFSTestFile f) throws IOException {
        return f.write(folder.newFile());
    }

    private URL write(byte[] data) throws IOException {
        File file = folder.newFile();
        Files.write(file.toPath(), data);
        return file.toURI().toURL();
    }

    private TIFSImage decode(TIFSTestFile f, int scale, boolean unmerge) throws Exception {
        // Every decode passes 7 and true as the second and third arguments, and
        // rejectsBadParameters shows that 0 in place of 7 is refused; scale 2 gives the image at
        // its stored size.
        return new TIFSImage(write(f), 7, true, scale, unmerge);
    }

    // Pixels as 0xAARRGGBB, checking the image's size on the way
    private static int[] pixels(TIFSImage image, int width, int height) throws InterruptedException {
        Image img = image.getImage();
        assertEquals(width, img.getWidth(null));
        assertEquals(height, img.getHeight(null));
        int[] result = new int[width * height];
        assertTrue(new PixelGrabber(img, 0, 0, width, height, result, 0, width).grabPixels());
        return result;
    }

    private static int grey(int v) {
        // Builds an opaque pixel with red, green and blue all equal to v, in the form PixelGrabber
        // returns.
        return 0xff000000 | v << 16 | v << 8 | v;
    }

    @Test
    public void decodesGreyImage() throws Exception {
        // Four 8x8 blocks make a 16x16 image; with contrast 0 each block is its offset, so the
        // four corners show 40, 220, 90 and 160.
        int[] p = pixels(decode(TIFSTestFile.fourBlocks(8, 40, 220, 90, 160), 2, true), 16, 16);
        assertEquals(grey(40), p[0]);
        assertEquals(grey(220), p[15]);
        assertEquals(grey(90), p[16 * 15]);
        assertEquals(grey(160), p[16 * 16 - 1]);
    }

    @Test
    public void trueColourImageWithHighCrIsRed() throws Exception {
        // 16x24: the top 16 rows are luma, the bottom 8 hold Cb (left half) and Cr (right half)
        TIFSTestFile f = new TIFSTestFile(16, 24, 8, 0, 0, true, 1, false).add(new int[30]);
        // Four luma blocks with offset 100, then the Cb block at 127 and the Cr block at 255.
        for (int I = 0; I < 4; ++I)
            f.coeff(0, 0, 0, 100, 0);
        f.coeff(0, 0, 0, 127, 0).coeff(0, 0, 0, 255, 0);
        int[] p = pixels(decode(f, 2, false), 16, 16);
        // 0xffff0964 is opaque with red 255, green 9 and blue 100, the full red the high Cr block
        // is expected to give.
        assertEquals(0xffff0964, p[0]);
        assertEquals(0xffff0964, p[16 * 16 - 1]);
    }

    @Test
    public void scaleDoublesOrHalvesTheImage() throws Exception {
        TIFSTestFile f = TIFSTestFile.fourBlocks(8, 40, 220, 90, 160);
        // Scale 4 doubles the image to 32x32, so the seam between the top blocks falls between x
        // 15 and x 16.
        int[] p = pixels(decode(f, 4, true), 32, 32);
        assertEquals(grey(40), p[15]);
        assertEquals(grey(220), p[16]);
        assertEquals(grey(160), p[32 * 32 - 1]);
        // Scale 1 halves the image to 8x8; the seam moves to between x 3 and x 4, and row 7 still
        // lies in the bottom-left block.
        p = pixels(decode(f, 1, true), 8, 8);
        assertEquals(grey(40), p[3]);
        assertEquals(grey(220), p[4]);
        assertEquals(grey(90), p[8 * 7]);
    }

    @Test
    public void smoothsSeamsUnlessUnmergeIsFlipped() throws Exception {
        TIFSTestFile f = TIFSTestFile.fourBlocks(8, 0, 240, 0, 240);
        // Blocks over 5 pixels flip the unmerge flag, so false smooths
        int[] p = pixels(decode(f, 2, false), 16, 16);
        // Only the pixel on each side of the seam at x 8 changes: 0 and 240 blend to a third and
        // two thirds of the step, 80 and 160, while x 6 keeps 0.
        assertEquals(grey(80), p[7]);
        assertEquals(grey(160), p[8]);
        assertEquals(grey(0), p[6]);
        p = pixels(decode(f, 2, true), 16, 16);
        assertEquals(grey(0), p[7]);
        assertEquals(grey(240), p[8]);
    }

    // 8x8, blocks of 4: the top left is split into four 2x2 VQ blocks, the top right copies the
    // whole image reduced, so does the bottom left, and the bottom right is 90.
    @Test
    public void reductionModesAndVQBlocks() throws Exception {
        // The array is indexed by reduction mode; mode 3 is left out of the loop because the
        // decoder rejects it, as rejectsBadParameters checks.
        int[] expected = {70, 52, 35, -1, 255, 191, 127};
        for (int mode : new int[] {0, 1, 2, 4, 5, 6}) {
            TIFSTestFile f = new TIFSTestFile(8, 8, 4, mode, 0, false, 1, true).add(new int[30]);
            f.coeff(0, 0, 1, 0, 16).coeff(2, 0, 1, 0, 0).coeff(0, 2, 1, 0, 0).coeff(4, 4, 1, 0, 0);
            f.coeff(0, 0, 1, 0, 0).coeff(0, 0, 1, 0, 0).coeff(0, 0, 0, 90, 0);
            int[] p = pixels(decode(f, 2, false), 8, 8);
            // The first VQ block is 255, 15 over 12, 0; the top right starts with its reduction
            assertEquals(Arrays.asList(grey(255), grey(15), grey(12), grey(0)),
                         Arrays.asList(p[0], p[1], p[8], p[9]));
            // The first pixel of the top right, a reduced copy of the whole image, is the one
            // value checked for each mode.
            assertEquals("mode " + mode, grey(expected[mode]), p[4]);
        }
    }

    // Same layout as above in a bit stream, the bottom left copying with the given symmetry and
    // inverse bit (level 0 blocks carry one)
    private TIFSTestFile symmetryFile(int symmetry, boolean inverse) {
        TIFSTestFile f = new TIFSTestFile(8, 8, 4, 0, 0, false, 3, true);
        // Level records: 1 contrast bit and 8 + 1 offset bits; level 1 takes X in steps of 2
        f.add(0, 0, 0, 0, 0x80, 0x19).add(0, 0x23, 0, 3, 0, 0x19).add(new int[18]);
        f.bits(1, 1).bits(0, 2).bits(0, 3).bits(0, 3).bits(1, 1).bits(0, 8).bits(1, 1).bits(0, 3);
        // Each of the other three VQ blocks has a 0 bit, X and Y in three bits each, one contrast
        // bit, nine offset bits and three symmetry bits.
        int[][] vq = {{1, 0}, {0, 2}, {2, 4}};
        for (int[] xy : vq)
            f.bits(0, 1).bits(xy[0], 3).bits(xy[1], 3).bits(1, 1).bits(0, 8).bits(1, 1).bits(0, 3);
        f.bits(0, 1).bits(1, 1).bits(0, 8).bits(1, 1).bits(0, 3).bits(0, 1);
        // The bottom left carries the chosen symmetry in three bits, then the inverse bit that
        // level 0 blocks carry.
        f.bits(0, 1).bits(1, 1).bits(0, 8).bits(1, 1).bits(symmetry, 3).bits(inverse ? 1 : 0, 1);
        return f.bits(0, 1).bits(0, 1).bits(90, 8).bits(1, 1).bits(0, 3).bits(0, 1);
    }

    @Test
    public void bitStreamSymmetriesAndInverseBlocks() throws Exception {
        for (int s = 0; s < 8; ++s) {
            for (boolean inverse : new boolean[] {false, true}) {
                int[] p = pixels(decode(symmetryFile(s, inverse), 2, false), 8, 8);
                assertEquals(grey(30), p[3]);
                // Bit 1 flips X, bit 2 flips Y, bit 4 swaps the axes
                for (int y = 0; y < 4; ++y) {
                    for (int x = 0; x < 4; ++x) {
                        // Axes are swapped first, then flipped: for s = 5 the bottom-left pixel at
                        // x 0, y 1 must equal the top-right pixel at x 3 - 1 = 2, y 0, which is
                        // p[6].
                        int sx = (s & 4) != 0 ? y : x, sy = (s & 4) != 0 ? x : y;
                        sx = (s & 1) != 0 ? 3 - sx : sx;
                        sy = (s & 2) != 0 ? 3 - sy : sy;
                        // The blue byte is the grey level of the top-right pixel.
                        int v = p[4 + sx + 8 * sy] & 0xff;
                        assertEquals("symmetry " + s + " inverse " + inverse + " at " + x + "," + y,
                                     grey(inverse ? 255 - v : v), p[x + 8 * (4 + y)]);
                    }
                }
            }
        }
    }

    @Test
    public void rejectsBadParameters() throws Exception {
        URL url = write(TIFSTestFile.fourBlocks(8, 40, 220, 90, 160));
        // A 0 as the second argument, where the other calls pass 7, is a bad parameter.
        assertThrows(EIFSFunctionParsError.class, () -> new TIFSImage(url, 0, true, 2, false));
        TIFSTestFile f = new TIFSTestFile(16, 16, 8, 3, 0, false, 1, false).add(new int[30]);
        for (int I = 0; I < 4; ++I)
            f.coeff(0, 0, 0, 40, 0);
        // Reduction type 3 is refused the same way.
        assertThrows(EIFSFunctionParsError.class, () -> decode(f, 2, false));
        // The reduced image is 8x8, so a source block of 8 can't start at x = 1
        TIFSTestFile g = new TIFSTestFile(16, 16, 8, 0, 0, false, 1, false).add(new int[30]);
        for (int I = 0; I < 4; ++I)
            g.coeff(I == 3 ? 1 : 0, 0, 1, 0, 0);
        assertEquals("IFS Error: Bad parameter 'Source block' in function 'TIFSImage.CopyFrom'!",
                     assertThrows(EIFSFunctionParsError.class, () -> decode(g, 2, false)).toString());
    }

    @Test
    public void rejectsBadFiles() throws Exception {
        assertThrows(EIFSImageURLReadError.class,
                     () -> new TIFSImage(new File(folder.getRoot(), "none.ifs").toURI().toURL(), 7, true, 2, false));
        URL bad = new URL(null, "nowhere:x", new URLStreamHandler() {
            protected URLConnection openConnection(URL u) throws IOException {
                throw new IOException();
            }
        });
        assertThrows(EIFSImageBadURL.class, () -> new TIFSImage(bad, 7, true, 2, false));
        byte[] good = TIFSTestFile.fourBlocks(8, 40, 220, 90, 160).toBytes();
        // Dropping the last byte cuts the final coefficient short.
        assertThrows(EIFSImageUnexpectedEOF.class,
                     () -> new TIFSImage(write(Arrays.copyOf(good, good.length - 1)), 7, true, 2, false));
        // Byte 1 is the second of the two 0x11 header bytes; changing it raises ENotObriNixError.
        good[1] = 0x12;
        assertThrows(ENotObriNixError.class, () -> new TIFSImage(write(good), 7, true, 2, false));
        EIFSError e = assertThrows(EIFSError.class,
                                   () -> decode(TIFSTestFile.fourBlocks(8, 1, 2, 3, 4).add(0, 0, 0, 0, 0, 0), 2, false));
        assertEquals("IFS Error: EOF had not been reached :(!", e.toString());
    }

    @Test
    public void rejectsBadMaps() throws Exception {
        // A block size of 0 is a map error.
        TIFSTestFile f = new TIFSTestFile(16, 16, 0, 0, 0, false, 1, false).add(new int[30]);
        assertThrows(EIFSDecompressionMapError.class, () -> decode(f, 2, false));
        // 5-bit coefficients for 256 blocks: the map, sized from the file's length, runs out
        TIFSTestFile g = new TIFSTestFile(32, 32, 2, 0, 0, false, 3, false).add(new int[30 + 60]);
        assertEquals("IFS Error: Decompression map error: Out of mem for the decompression map array!",
                     assertThrows(EIFSDecompressionMapError.class, () -> decode(g, 2, false)).toString());
    }
}
