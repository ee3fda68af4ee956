/*
 * Shows one compressed image in an applet. init starts a background thread, and that thread builds
 * the image from a URL parameter. It then stores either the image or the exception text back on
 * the applet. paint draws the image once the thread's loaded flag is set, or draws a centred error
 * message. The thread sets the flag only after assigning the image, and requests a repaint after
 * that.
 */
import ObriNix.TIFSImage;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.net.URL;

public class TIFSApplet extends Applet {
    private String FError;
    private TIFSImage FIFSImage;
    private Image FImage;
    private TIFSAppletLoader Loader;

    private void drawErrorString(Graphics graphics) {
        Dimension dimension = size();
        graphics.setColor(Color.white);
        graphics.fillRect(0, 0, dimension.width, dimension.height);
        graphics.setColor(Color.red);
        FontMetrics fontmetrics = graphics.getFontMetrics();
        int x = (dimension.width - fontmetrics.stringWidth(FError)) / 2;
        // The baseline sits half a text height below the middle: with height 100, ascent 12 and
        // descent 3, y is 57.
        int y = (fontmetrics.getAscent() + fontmetrics.getDescent() + dimension.height) / 2;

        graphics.drawString(FError, x, y);
        graphics.setColor(Color.black);
        graphics.drawRect(0, 0, dimension.width - 1, dimension.height - 1);
    }

    public String getAppletInfo() {
        return "Applet for viewing an IFS-compressed image. Example Lab, 1999.";
    }

    public void init() {
        FError = "";
        try {
            Loader = new TIFSAppletLoader(this);
            // Decoding runs at the highest thread priority.
            Loader.setPriority(Thread.MAX_PRIORITY);
            Loader.start();
        } catch (Exception e) {
            FIFSImage = null;
            FError = e.toString();
            System.out.println(FError);
        }
    }

    public void paint(Graphics g) {
        // Loader is null only if creating or starting the thread failed in init, and in that case
        // FError already holds the message.
        if (Loader == null) {
            drawErrorString(g);
        } else if (Loader.AppletLoaded) {
            g.drawImage(FImage, 0, 0, this);
        } else if (FError != "") {
            drawErrorString(g);
        }
    }

    public void start() {
    }

    /**
     * Calls paint directly, so the default background clear before drawing is skipped.
     */
    public void update(Graphics g) {
        paint(g);
    }

    private void updateAfterLoad() {
        // Repaints only the area the decoded image covers.
        repaint(0, 0, FImage.getWidth(this), FImage.getHeight(this));
    }

    // ------------------- For Applet ------------------------------------------
    private static class TIFSAppletLoader extends Thread {
        private final TIFSApplet applet;
        /**
         * Set to true only after FImage has been assigned, and never reset afterwards.
         */
        boolean AppletLoaded;

        TIFSAppletLoader(final TIFSApplet applet) {
            super("IFS-compressed image loader");
            this.applet = applet;
            AppletLoaded = false;
        }

        public void run() {
            try {
                // ObriNixURL is resolved relative to the applet's code base.
                URL url = new URL(applet.getCodeBase(),
                        applet.getParameter("ObriNixURL"));
                // Decoding runs here on the loader thread, so init returns without waiting for it.
                applet.FIFSImage = new TIFSImage(url, 7, true, 2, false);
                applet.FImage = applet.FIFSImage.getImage();
                AppletLoaded = true;
                applet.updateAfterLoad();
            } catch (Exception e) {
                // On any failure the message is stored for paint, and a full repaint shows it.
                applet.FIFSImage = null;
                applet.FError = e.toString();
                System.out.println(applet.FError);
                applet.repaint();
            }
        }
    }
}
