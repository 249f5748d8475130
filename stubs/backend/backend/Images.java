// Stand-in for the app's web services (the *.example hosts): placeholder PNG images, drawn at run time.
package backend;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Plain PNGs: a light background with one solid shape in the given colour. Needs no display. */
public final class Images {

    public enum Shape { RECT, CIRCLE, TRIANGLE, DIAMOND }

    private Images() {
    }

    public static byte[] png(int width, int height, Shape shape, String hexColor) {
        System.setProperty("java.awt.headless", "true");
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(0xF4, 0xF4, 0xF4));
        g.fillRect(0, 0, width, height);
        g.setColor(color(hexColor));
        int mx = width / 8;
        int my = height / 8;
        int w = width - 2 * mx;
        int h = height - 2 * my;
        switch (shape) {
            case CIRCLE:
                int d = Math.min(w, h);
                g.fillOval((width - d) / 2, (height - d) / 2, d, d);
                break;
            case TRIANGLE:
                g.fillPolygon(new int[]{width / 2, mx + w, mx}, new int[]{my, my + h, my + h}, 3);
                break;
            case DIAMOND:
                g.fillPolygon(new int[]{width / 2, mx + w, width / 2, mx}, new int[]{my, height / 2, my + h, height / 2}, 4);
                break;
            default:
                g.fillRect(mx, my, w, h);
        }
        g.dispose();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** "#RRGGBB" (or "#AARRGGBB", alpha ignored); grey when it cannot be read. */
    public static Color color(String hex) {
        try {
            String s = hex.trim().replace("#", "");
            return new Color(Integer.parseInt(s.substring(s.length() - 6), 16));
        } catch (RuntimeException e) {
            return Color.GRAY;
        }
    }
}
