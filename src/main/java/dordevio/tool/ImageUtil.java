/*
 * Draws one image over another and saves the result in a chosen format. mixImages reads both
 * files, paints the first at the origin of a new canvas of its size and the second at (x, y) on
 * top, then writes the canvas with ImageIO. bThrow decides whether any failure, including an
 * unreadable image or a format with no writer, is rethrown or turns into a false return.
 */
package dordevio.tool;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * 图片处理
 */
public class ImageUtil {

    /**
     * 把图片2画到图片1的(x,y)处，按格式fmt写到dstPath（可以就是图片1，覆盖它）。
     * bThrow为false时出错返回false，为true时抛出异常。
     */
    public static boolean mixImages(String img1Path, String img2Path, int x, int y, String dstPath, String fmt, boolean bThrow) throws Exception {
        try {
            BufferedImage img1 = ImageIO.read(new File(img1Path));
            BufferedImage img2 = ImageIO.read(new File(img2Path));
            if (img1 == null || img2 == null) {
                throw new Exception("不能读取的图片格式！");
            }
            // The JPEG and BMP writers take no alpha channel, so those formats get an RGB canvas
            // and the rest keep ARGB.
            boolean alpha = !fmt.equalsIgnoreCase("jpg") && !fmt.equalsIgnoreCase("jpeg") && !fmt.equalsIgnoreCase("bmp");
            BufferedImage dst = new BufferedImage(img1.getWidth(), img1.getHeight(),
                    alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
            Graphics2D g = dst.createGraphics();
            try {
                g.drawImage(img1, 0, 0, null);
                // Drawn second, so it covers the first image where they overlap; any part beyond
                // the canvas is clipped.
                g.drawImage(img2, x, y, null);
            } finally {
                g.dispose();
            }
            // write returns false when no writer exists for fmt.
            if (!ImageIO.write(dst, fmt, new File(dstPath))) {
                throw new Exception("不支持的图片格式：" + fmt);
            }
            return true;
        } catch (Exception ex) {
            if (bThrow) {
                throw ex;
            }
            return false;
        }
    }
}
