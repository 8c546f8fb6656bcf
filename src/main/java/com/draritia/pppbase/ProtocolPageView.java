package com.draritia.pppbase;

import android.content.Context;
import android.widget.ImageView;

/**
 * One PDF page in ProtocolFragment's page column. The view's size is the page at screen width
 * (its minimum width and height). The default FIT_CENTER scale keeps a drawable at its intrinsic
 * size (a focused render's layers are laid out at the zoomed page size) and scales it into the
 * view; the ZoomableLinearLayout's matrix does the zooming.
 */
public class ProtocolPageView extends ImageView {
    int viewWidth; // Pixels, the page at screen width.
    int viewHeight;
    int pageWidth; // PDF points, as the renderer reports them.
    int pageHeight;
    int pageIndex; // Zero-based.

    public ProtocolPageView(Context context) {
        super(context);
    }

    /** A fresh view for the same page, used to swap a page's drawable by replacing its view. */
    public ProtocolPageView(ProtocolPageView other) {
        // The drawable and its state are not copied; the caller sets the new drawable.
        this(other.getContext());
        viewWidth = other.viewWidth;
        viewHeight = other.viewHeight;
        pageWidth = other.pageWidth;
        pageHeight = other.pageHeight;
        pageIndex = other.pageIndex;
        // onMeasure reports the minimum size, so copying it keeps the new view the same size in
        // the layout.
        setMinimumWidth(other.getMinimumWidth());
        setMinimumHeight(other.getMinimumHeight());
    }

    /**
     * Always the minimum size, whatever the drawable's size: focused renders carry the zoomed page
     * size and must not grow the page in the layout.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored, so the parent can neither shrink nor stretch the page.
        setMeasuredDimension(getMinimumWidth(), getMinimumHeight());
    }
}
