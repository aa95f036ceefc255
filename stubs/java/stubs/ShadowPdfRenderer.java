/*
 * Stand-in for the phone's PDF reader, used by every Robolectric run (robolectric.properties
 * registers it and its Page). Robolectric has no native half for PdfRenderer, so this one reads the
 * descriptor's bytes with Apache PDFBox: pages keep their size in points, and render draws a page
 * with PDFBox's renderer scaled to fill the given Bitmap. Bytes that PDFBox cannot parse throw
 * IOException, as PdfRenderer does.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject private PdfRenderer renderer;
    private PDDocument doc;
    private ParcelFileDescriptor input;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // like PdfRenderer, it owns the descriptor from here on, and closes it when it fails
        this.input = input;
        try {
            doc = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
        } catch (IOException e) {
            input.close();
            throw e;
        }
    }

    @Implementation
    protected int getPageCount() {
        return doc.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, renderer), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() {
        try {
            doc.close();
            input.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private PDDocument doc;
        private int index;
        private PDRectangle box;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            doc = ((ShadowPdfRenderer) Shadow.extract(renderer)).doc;
            this.index = index;
            box = doc.getPage(index).getCropBox();
        }

        @Implementation
        protected int getWidth() {
            return Math.round(box.getWidth());
        }

        @Implementation
        protected int getHeight() {
            return Math.round(box.getHeight());
        }

        @Implementation
        protected void render(Bitmap target, Rect clip, Matrix transform, int mode) {
            int w = target.getWidth(), h = target.getHeight();
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            try {
                new PDFRenderer(doc).renderPageToGraphics(index, g, w / box.getWidth(), h / box.getHeight());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } finally {
                g.dispose();
            }
            // only what the page draws covers the bitmap, as with PdfRenderer
            int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
            new Canvas(target).drawBitmap(Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888), 0, 0, null);
        }

        @Implementation
        protected void close() {
        }
    }
}
