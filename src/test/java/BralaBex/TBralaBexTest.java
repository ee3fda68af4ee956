/*
 * Tests TBralaBex, a reader over a URL's bytes, by writing bytes to temporary files or serving
 * them through a custom URL handler. Each test builds a reader, moves it between byte mode and bit
 * mode, and checks values, offsets, the end flag, and the exceptions with their messages. The
 * served URLs let a test set the declared content length apart from the two bytes actually
 * delivered, or make opening fail.
 */
package BralaBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TBralaBexTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each int is cut to its low eight bits, so 0xC0 and 0xA5 land as single bytes; a new
     * temporary file per call keeps the readers apart.
     */
    private TBralaBex load(int... data) throws Exception {
        byte[] bytes = new byte[data.length];
        for (int I = 0; I < data.length; ++I)
            bytes[I] = (byte) data[I];
        File file = folder.newFile();
        Files.write(file.toPath(), bytes);
        return new TBralaBex(file.toURI().toURL());
    }

    // A URL whose connection declares Length bytes but sends only two; a negative length fails to open
    private static URL served(final int Length) throws Exception {
        return new URL(null, "test:x", new URLStreamHandler() {
            protected URLConnection openConnection(URL u) throws IOException {
                if (Length < 0)
                    throw new IOException();
                return new URLConnection(u) {
                    public void connect() {
                    }

                    public int getContentLength() {
                        return Length;
                    }

                    public InputStream getInputStream() {
                        return new ByteArrayInputStream(new byte[] {1, 2});
                    }
                };
            }
        });
    }

    @Test
    public void readsBytesShortsAndBits() throws Exception {
        TBralaBex f = load(0x34, 0x12, 0x7f, 0xC0, 0x0f, 0x01, 0xA5);
        assertEquals(7, f.getByteLength());
        // Shorts are little-endian: 0x34 then 0x12 read as 0x1234.
        assertEquals(0x1234, f.ExtractShort());
        assertEquals(0x7f, f.ExtractByte());
        f.setBitMode();
        // 0xC0 gives 1, 1, 0: the first bit read is bit 0
        assertEquals(3, f.IUnpackBits(3));
        // The rest of 0xC0, then 0x0f from its high bit: nine zeros, then four ones
        assertEquals(0x1E00L, f.LUnpackBits(13));
        // Both bits come from the high end of 0x01, and those bits are zero.
        assertEquals(0, f.IUnpackBits(2));
        // Byte reads resume after the byte partly used for bits
        f.setByteMode();
        assertEquals(0xA5, f.ExtractByte());
        // All seven bytes are used up here, so the reader is at its end; seeking back clears that.
        assertTrue(f.EOF());
        f.setOffset(2);
        assertFalse(f.EOF());
        assertEquals(0x7f, f.ExtractByte());
    }

    @Test
    public void rejectsWrongModeSeekAndEOF() throws Exception {
        TBralaBex f = load(1, 2, 3);
        assertThrows(EBralaBexBadMode.class, () -> f.IUnpackBits(1));
        assertThrows(EBralaBexBadSeek.class, () -> f.setOffset(-1));
        assertThrows(EBralaBexBadSeek.class, () -> f.setOffset(4));
        f.setOffset(2);
        // At offset 2 of three bytes only one byte remains, too few for a short.
        assertThrows(EBralaBexUnexpectedEOF.class, () -> f.ExtractShort());
        f.setBitMode();
        assertThrows(EBralaBexBadMode.class, () -> f.ExtractByte());
        assertThrows(EBralaBexUnexpectedEOF.class, () -> f.IUnpackBits(1));
        assertEquals("TBralaBex Error: Unexpected EOF!", new EBralaBexUnexpectedEOF().toString());
    }

    @Test
    public void rejectsUnreadableURLs() throws Exception {
        assertThrows(EBralaBexReadError.class,
                     () -> new TBralaBex(new File(folder.getRoot(), "none").toURI().toURL()));
        // An empty file is also a read error.
        assertThrows(EBralaBexReadError.class, () -> load());
        // A declared length of 3 with only two bytes delivered fails as a read error, while a
        // matching length of 2 loads.
        assertThrows(EBralaBexReadError.class, () -> new TBralaBex(served(3)));
        assertEquals(2, new TBralaBex(served(2)).getByteLength());
        // A connection that throws on opening gives a bad-URL error whose text names the URL.
        URL bad = served(-1);
        assertEquals("TBralaBex Error: Bad URL - test:x!",
                     assertThrows(EBralaBexBadURL.class, () -> new TBralaBex(bad)).toString());
    }
}
