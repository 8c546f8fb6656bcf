package com.shockwave.pdfium;

import android.os.ParcelFileDescriptor;

import com.itextpdf.text.pdf.PdfReader;

/**
 * Stand-in for pdfium-android's PdfDocument (not the vendor's library, which needs a native
 * Android library): an open PDF as PdfiumCore hands it out, read by iText.
 */
public class PdfDocument {
    final PdfReader reader;
    final ParcelFileDescriptor parcelFileDescriptor;

    PdfDocument(PdfReader reader, ParcelFileDescriptor parcelFileDescriptor) {
        this.reader = reader;
        this.parcelFileDescriptor = parcelFileDescriptor;
    }
}
