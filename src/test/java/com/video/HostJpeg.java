package com.video;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import android.graphics.Rect;
import android.graphics.YuvImage;

/**
 * The device's JPEG encoder for camera frames (YuvImage's native part, which Robolectric lacks):
 * NV21 to colour (BT.601), then a baseline JPEG at the quality asked.
 */
@Implements(YuvImage.class)
public class HostJpeg {

    @RealObject
    private YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect r, int quality, OutputStream out) {
        byte[] yuv = real.getYuvData();
        int w = real.getWidth();
        int h = real.getHeight();
        BufferedImage img = new BufferedImage(r.width(), r.height(), BufferedImage.TYPE_INT_RGB);
        for (int y = r.top; y < r.bottom; y++) {
            for (int x = r.left; x < r.right; x++) {
                int lum = yuv[y * w + x] & 0xFF;
                int uv = w * h + (y / 2) * w + (x / 2) * 2;
                int v = (yuv[uv] & 0xFF) - 128;
                int u = (yuv[uv + 1] & 0xFF) - 128;
                int red = clamp(lum + 1.402 * v);
                int green = clamp(lum - 0.344 * u - 0.714 * v);
                int blue = clamp(lum + 1.772 * u);
                img.setRGB(x - r.left, y - r.top, (red << 16) | (green << 8) | blue);
            }
        }
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
        ImageWriter writer = writers.next();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            ImageWriteParam p = writer.getDefaultWriteParam();
            p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            p.setCompressionQuality(Math.max(0, Math.min(100, quality)) / 100f);
            writer.setOutput(ios);
            writer.write(null, new IIOImage(img, null, null), p);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            writer.dispose();
        }
    }

    private static int clamp(double c) {
        return (int) Math.max(0, Math.min(255, Math.round(c)));
    }
}
