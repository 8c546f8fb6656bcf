package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.ParcelFileDescriptor;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Stand-in for pdfium-android's PdfiumCore (not the vendor's library: its native renderer cannot
 * run on the JVM). Only the members the app calls: the page count and each page's size in points
 * come from the PDF through iText; rendering paints the requested area white.
 */
public class PdfiumCore {

    public PdfiumCore(Context context) {
    }

    /** Reads the whole file behind the descriptor; closeDocument closes the descriptor. */
    public PdfDocument newDocument(ParcelFileDescriptor fd) throws IOException {
        FileChannel channel = new FileInputStream(fd.getFileDescriptor()).getChannel();
        ByteBuffer bytes = ByteBuffer.allocate((int) channel.size());
        channel.position(0);
        while (bytes.hasRemaining() && channel.read(bytes) >= 0) {
        }
        return new PdfDocument(new PdfReader(bytes.array()), fd);
    }

    public int getPageCount(PdfDocument doc) {
        return doc.reader.getNumberOfPages();
    }

    /** Pages need no opening here; the index stands for the page. */
    public long openPage(PdfDocument doc, int pageIndex) {
        return pageIndex;
    }

    /** Width of the shown page (crop box, rotation applied) in points, as pdfium reports it. */
    public int getPageWidthPoint(PdfDocument doc, int index) {
        return (int) pageBox(doc, index).getWidth();
    }

    public int getPageHeightPoint(PdfDocument doc, int index) {
        return (int) pageBox(doc, index).getHeight();
    }

    /** Paints the page's area, as placed in the bitmap, white. */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int startX, int startY,
                                 int drawSizeX, int drawSizeY, boolean renderAnnot) {
        // Draws no page content and ignores renderAnnot. Pdfium draws the page itself, with
        // annotations when renderAnnot is true.
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        new Canvas(bitmap).drawRect(startX, startY, startX + drawSizeX, startY + drawSizeY, paint);
    }

    public void closeDocument(PdfDocument doc) {
        doc.reader.close();
        try {
            doc.parcelFileDescriptor.close();
        } catch (IOException ignored) {
        }
    }

    private static Rectangle pageBox(PdfDocument doc, int index) {
        PdfReader reader = doc.reader;
        Rectangle box = reader.getCropBox(index + 1);
        return reader.getPageRotation(index + 1) % 180 == 0 ? box : box.rotate();
    }
}
