/*
 * Drives TIFSApplet the way its host would, then captures what it paints. The helper gives the
 * applet a stub, sizes it, calls init and start, and waits until the applet asks for a repaint. It
 * then paints the applet into a blue-filled image, so any pixel left blue was not drawn. One test
 * checks a decoded grey image at its own 16x16 size; the other checks the printed and painted
 * error for a file that is not IFS.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ObriNix.TIFSTestFile;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs TIFSApplet as its host would: a stub hands it the code base and the ObriNixURL parameter,
 * and a repaint request paints it. Needs a display (Xvfb).
 */
public class TIFSAppletTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static class TTestApplet extends TIFSApplet {
        final CountDownLatch Repainted = new CountDownLatch(1);

        /**
         * Every repaint overload of Component funnels into this one, so counting down here catches
         * the applet's request without painting on a real screen.
         */
        public void repaint(long tm, int x, int y, int width, int height) {
            Repainted.countDown();
        }
    }

    // Starts the applet on the named file and paints it once it asks for a repaint
    private BufferedImage run(String name, int width, int height) throws Exception {
        final URL codeBase = folder.getRoot().toURI().toURL();
        TTestApplet applet = new TTestApplet();
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return codeBase; }
            public URL getCodeBase() { return codeBase; }
            // Only ObriNixURL gets an answer, the bare file name; the temporary folder serves as
            // both code base and document base.
            public String getParameter(String param) { return "ObriNixURL".equals(param) ? name : null; }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int w, int h) { }
        });
        applet.setSize(width, height);
        applet.init();
        applet.start();
        // Decoding may run off this thread, so the test waits up to 20 seconds for the request
        // before painting.
        assertTrue("no repaint asked for", applet.Repainted.await(20, TimeUnit.SECONDS));
        BufferedImage shot = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics g = shot.getGraphics();
        g.setColor(Color.blue);
        g.fillRect(0, 0, width, height);
        // update paints straight into the snapshot; blue shows wherever the applet draws nothing.
        applet.update(g);
        g.dispose();
        return shot;
    }

    @Test
    public void paintsImageAtItsOwnSize() throws Exception {
        TIFSTestFile.fourBlocks(8, 40, 220, 90, 160).write(new File(folder.getRoot(), "grey.ifs"));
        BufferedImage shot = run("grey.ifs", 40, 30);
        // Offsets 40, 220 and 160 appear as 0x28, 0xdc and 0xa0 greys; x 16 and y 16 lie past the
        // 16x16 image and stay blue.
        assertEquals(0x282828, shot.getRGB(0, 0) & 0xffffff);
        assertEquals(0xdcdcdc, shot.getRGB(15, 0) & 0xffffff);
        assertEquals(0xa0a0a0, shot.getRGB(15, 15) & 0xffffff);
        assertEquals(0x0000ff, shot.getRGB(16, 0) & 0xffffff);
        assertEquals(0x0000ff, shot.getRGB(0, 16) & 0xffffff);
    }

    @Test
    public void paintsErrorInRed() throws Exception {
        Files.write(new File(folder.getRoot(), "text.ifs").toPath(), "Just text".getBytes());
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is captured so the error line can be read, and it is restored in finally so
        // later tests print normally.
        System.setOut(new PrintStream(printed, true));
        BufferedImage shot;
        try {
            shot = run("text.ifs", 400, 60);
        } finally {
            System.setOut(out);
        }
        assertEquals("IFS Error: Bad header: This isn't an IFS image!", printed.toString().trim());
        // The corner pixel is black and the next one in is white; the count of pure red pixels
        // stands for the message text.
        assertEquals(0x000000, shot.getRGB(0, 0) & 0xffffff);
        assertEquals(0xffffff, shot.getRGB(1, 1) & 0xffffff);
        int red = 0;
        for (int x = 0; x < 400; ++x)
            for (int y = 0; y < 60; ++y)
                red += (shot.getRGB(x, y) & 0xffffff) == 0xff0000 ? 1 : 0;
        assertTrue("no red text", red > 20);
    }
}
