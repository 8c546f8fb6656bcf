package com.draritia.pppbase;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfNumber;
import com.itextpdf.text.pdf.PdfReader;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.File;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * Shows one protocol's PDF as a column of page views. Off-screen pages show a low-DPI full-page
 * image, and visible pages get a zoom-accurate layer over it.
 */
public class ProtocolFragment extends Fragment implements SettingsCallbacks, ZoomableLinearLayout.OnMatrixChangedListener, ZoomableLinearLayout.OnSingleTapListener {
  public ProtocolSet protocolSet;
  public ProtocolEntry entry;

  private ZoomableLinearLayout pageLayout;

  private String tabKey; // To keep track of which tab we live in.
  /**
   * A single thread, so renders run one at a time.
   */
  ScheduledExecutorService executor;
  ArrayList<ScheduledFuture<?>> pendingTasks;
  private PageState[] pages;
  /**
   * At most one spare exists: storing a new one recycles the previous one.
   */
  private Bitmap spareBitmap = null;

  // PDFium
  private PdfiumCore pdfiumCore;
  private PdfDocument pdfDocument;
  private ParcelFileDescriptor fileDescriptor;

  /**
   * A poorDpi of 0 means off-screen pages are cleared instead of rendered.
   */
  private int poorDpi;
  private int focusedDpi;


  static {
    // Register the Spongy Castle provider with top priority.
    Security.insertProviderAt(new BouncyCastleProvider(), 1);
  }

  private class PageState {
    int rotation = 0;
    Rectangle mediaBox;
    Rectangle cropBox;

    int renderedDpi = 0; // DPI of the drawable currently shown, -1 for a focused render.
    boolean rendering; // Waiting for the UI thread to apply a drawable?
    int pageNumber = -1; // Zero-based page index.
    Bitmap poorBitmap = null; // Last rendered bitmap at the poor DPI.
    Bitmap fullBitmap = null; // Last rendered full-page bitmap at the focused DPI.
    Bitmap focusedBitmap = null; // Last rendered focused bitmap shown on screen.
  }

  // Converts a link's rect string into page coordinates, accounting for the page's rotation.
  private RectF getPageRect(String protocolRectString, PageState pageState) {
    // The braces, commas and spaces are delimiters, so "{{10, 20}, {30, 40}}" yields four
    // numbers. Fewer than four tokens throws NoSuchElementException.
    StringTokenizer tokenizer = new StringTokenizer(protocolRectString, "{}, ");
    Rectangle box = pageState.cropBox;
    float x = Float.parseFloat(tokenizer.nextToken());
    float y = Float.parseFloat(tokenizer.nextToken());
    float width = Float.parseFloat(tokenizer.nextToken());
    float height = Float.parseFloat(tokenizer.nextToken());
    float left;
    float top;

    // Rotation is the page's value modulo 360. Java keeps the sign, so -90 stays -90 and takes the
    // default branch.
    switch (pageState.rotation) {
      case 0:
        left = x - box.getLeft();
        top = y - box.getBottom();
        break;
      case 90: {
        left = y - box.getBottom();
        top = box.getRight() - x;
        // Width and height swap for this rotation.
        float temp = -width;
        width = height;
        height = temp;
        break;
      }
      case 180:
        left = box.getRight() - x;
        top = box.getTop() - y;
        width = -width;
        height = -height;
        break;
      case 270: {
        left = box.getTop() - y;
        top = x - box.getLeft();
        // Width and height swap for this rotation.
        float temp = -height;
        height = width;
        width = temp;
        break;
      }
      default:
        Util.logError("Invalid rotation for page " + pageState.pageNumber + ": " + pageState.rotation);
        // Treat it like an unrotated page.
        left = x - box.getLeft();
        top = y - box.getBottom();
    }

    // Normalize negative sizes so the rect runs from left/top to right/bottom.
    if (width < 0) {
      // Example: at 180 degrees a width of 30 becomes -30, so a left of 100 becomes 70 with width
      // 30.
      left += width;
      width = -width;
    }
    if (height < 0) {
      top += height;
      height = -height;
    }

    // The right and bottom edges are the last pixel inside the link: left 5 and width 10 give
    // right 14.
    return new RectF(left, top, width + left - 1, height + top - 1);
  }

  // For debugging purposes only.
  private void drawDebugGrid(Bitmap b, int pageNumber, boolean isFocused) {
    int color;
    if (isFocused) {
      // Colors alternate with page parity so neighbouring pages differ; focused renders add green
      // 192.
      color = Color.argb(255, (pageNumber + 1) * 255 % 510 + pageNumber * 192 % 384, 192, pageNumber * 255 % 510 + (pageNumber + 1) * 192 % 384);
    } else {
      color = Color.argb(255, (pageNumber + 1) * 255 % 510, 0, pageNumber * 255 % 510);
    }

    int w = b.getWidth();
    int h = b.getHeight();

    Canvas canvas = new Canvas(b);
    Paint p = new Paint();
    p.setColor(color);
    p.setStrokeWidth(5);
    canvas.drawLine(0, 0, 0, h, p);
    canvas.drawLine(w/4, 0, w/4, h, p);
    canvas.drawLine(w/2, 0, w/2, h, p);
    canvas.drawLine(w*3/4, 0, w*3/4, h, p);
    canvas.drawLine(w, 0, w, h, p);

    canvas.drawLine(0, 0, w, 0, p);
    canvas.drawLine(0, h/4, w, h/4, p);
    canvas.drawLine(0, h/2, w, h/2, p);
    canvas.drawLine(0, h*3/4, w, h*3/4, p);
    canvas.drawLine(0, h, w, h, p);
  }

  /** Draws a translucent highlight over each link on the page. */
  private void drawHighlights(Bitmap b, int pageNumber, Matrix scaleMatrix) {
    ArrayList<ArrayList<HashMap<String, Object>>> linksArray = protocolSet.fileIndex.files.get(entry.fileName).links;
    if (linksArray == null) {
      return;
    }

    final float pageHeight = pdfiumCore.getPageHeightPoint(pdfDocument, pageNumber);

    // Draw the rectangle with a yellow overlay.
    for (HashMap<String, Object> link : linksArray.get(pageNumber)) {
      String protocolRectString = (String) link.get("rect");
      RectF protocolRect = getPageRect(protocolRectString, pages[pageNumber]);

      float left = protocolRect.left;
      float top = protocolRect.top;
      float width = protocolRect.width();
      float height = protocolRect.height();
      // The y values are taken from the bottom edge (pageHeight minus top) and then mapped into
      // bitmap pixels by scaleMatrix.
      float[] points1 = {left, pageHeight - top, left + width - 1, pageHeight - (top + height - 1)};
      float[] points2 = new float[4];
      scaleMatrix.mapPoints(points2, points1);

      protocolRect = new RectF(points2[0], points2[1], points2[2], points2[3]);

      Canvas c = new Canvas(b);
      Paint paint = new Paint();
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(Color.argb(64, 255, 255, 0)); // Think highlighter marker.
      c.drawRect(protocolRect, paint);
    }
  }

  /** Closes pdfium document and frees resources. */
  private void closePdfDocument() {
    // If closing the descriptor throws, fileDescriptor stays non-null.
    pdfiumCore.closeDocument(pdfDocument);
    pdfDocument = null;
    try {
      fileDescriptor.close();
      fileDescriptor = null;
    } catch (Exception e) {
      Util.logException(e);
    }
  }

  /** Set up views and adjust DPIs as necessary. */
  private void setupPageViews() {
    int pageCount = pdfiumCore.getPageCount(pdfDocument);

    Util.logDebugMessage("MemoryClass is " + Util.getActivityManager().getMemoryClass());
    Util.logDebugMessage("LargeMemoryClass is " + Util.getActivityManager().getLargeMemoryClass());
    // Collects garbage first so freed memory counts. Headroom is the heap growth still allowed
    // plus the current free space. Example: max 256 MB, total 100 MB and free 20 MB give 176 MB.
    Runtime.getRuntime().gc();
    long memorySpare =
      Runtime.getRuntime().maxMemory() -
      Runtime.getRuntime().totalMemory() +
      Runtime.getRuntime().freeMemory(); // In bytes.
    Util.logDebugMessage("Available memory is " + memorySpare);

    // We start off with a focused DPI equal to our DPI setting.
    focusedDpi = AppState.getInstance().densityDpi;
    // ...and tentatively set the poor DPI to the same thing.
    poorDpi = focusedDpi;

    int screenWidth = Util.getScreenWidth();
    int largestPageBytes = 0; // Bytes of the largest page at full width.
    int totalPoorBytes = 0; // Bytes of all pages at full width.

    // Create all of our views; this assumes every page fills the screen width.
    for (int i = 0; i < pageCount; i++) {
      pdfiumCore.openPage(pdfDocument, i);
      // The page is scaled to the screen width, keeping its aspect ratio, at 4 bytes per pixel.
      // Example: width 1080 and a 612x792 page give a height of 1397 and 6,035,040 bytes.
      int height = (int) (screenWidth * ((float)pdfiumCore.getPageHeightPoint(pdfDocument, i) / pdfiumCore.getPageWidthPoint(pdfDocument, i)));
      int pageBytes = screenWidth * height * 4; // ARGB_8888
      largestPageBytes = Math.max(largestPageBytes, pageBytes);
      totalPoorBytes += pageBytes;

      ProtocolPageView imageView = new ProtocolPageView(Util.getContext());
      imageView.setMinimumWidth(screenWidth);
      imageView.setMinimumHeight(height);
      imageView.viewWidth = screenWidth;
      imageView.viewHeight = height;
      imageView.pageHeight = pdfiumCore.getPageHeightPoint(pdfDocument, i);
      imageView.pageWidth = pdfiumCore.getPageWidthPoint(pdfDocument, i);

      imageView.pageIndex = i;

      pageLayout.addView(imageView);
    }

    // Bytes of one full-screen ARGB_8888 bitmap.
    int screenBytes = Util.getScreenWidth() * Util.getScreenHeight() * 4;
    long freeForPages = memorySpare - screenBytes;
    // One full-screen bitmap plus two spare.
    int reservedBytes = screenBytes * 3;
    // The check below guarantees that reservedBytes fits, so the halving loop below ends. Example:
    // a page of 6,035,040 bytes and 24,883,200 reserved need 36,953,280. With 31,457,280 free, one
    // halving gives 27,900,720, and the DPI goes from 320 to 160.
    int requiredBytes = largestPageBytes * 2 + reservedBytes;

    // Shutting the executor down makes scheduleUnfocusedRender, onMatrixChanged and the page tasks
    // return early.
    if (reservedBytes > freeForPages) {
      Util.logError(Util.formatString(com.draritia.PPPLakesRegionEMSGuidelines.R.string.memoryLimitedFatal, protocolSet.display, entry.title, freeForPages/1024L/1024L, Util.getActivityManager().getMemoryClass(), Util.getActivityManager().getLargeMemoryClass()));
      executor.shutdown();
      return;
    }

    // Halve the DPIs until two of the largest page fit beside the reserved bitmaps.
    while (requiredBytes > freeForPages) {
      focusedDpi = (focusedDpi / 2);
      poorDpi = (poorDpi / 2);
      largestPageBytes /= 4; // Halving both dimensions quarters the area.
      requiredBytes = largestPageBytes * 2 + reservedBytes;
    }
    if (focusedDpi != AppState.getInstance().densityDpi) {
      String memoryLimited = Util.formatString(com.draritia.PPPLakesRegionEMSGuidelines.R.string.memoryLimited, protocolSet.display, entry.title, freeForPages/1024L/1024L, Util.getActivityManager().getMemoryClass(), Util.getActivityManager().getLargeMemoryClass());
      Util.queueMessage(com.draritia.PPPLakesRegionEMSGuidelines.R.string.memoryLimitedSubject, memoryLimited, protocolSet.protocolId, true, false, true, false);
    }

    // Never negative, because the loop above leaves requiredBytes within freeForPages. If the poor
    // halving reaches 0, every off-screen page is cleared, and onViewCreated stops before
    // rendering.
    long freeForPoor = freeForPages - requiredBytes;

    // Make the poor bitmaps of all pages fit into the memory that is left.
    while (totalPoorBytes > freeForPoor) {
      poorDpi = (poorDpi / 2);
      totalPoorBytes /= 4;
    }
  }

  // poorDpi is dropped to 0 only once. Later out-of-memory failures therefore do not schedule
  // another clearing pass.
  private void stopOffScreenRendering() {
    Util.logDebugMessage("Ran out of memory during rendering. Ceasing off-screen rendering.");
    if (poorDpi != 0) { // prevent loop!
      poorDpi = 0;
      scheduleUnfocusedRender(true);
    }
  }

  // Discard existing runners and then set new ones for unfocused pages.
  private void scheduleUnfocusedRender(boolean updateLayout) {
    if (executor.isShutdown()) {
      Util.logDebugMessage("ExecutorService has been shut down.");
      return;
    }

    // Cancel any pending renders before the pages are cleared.
    onMatrixChanged(null, 0, 0);

    for (int i = 0; i < pageLayout.getChildCount(); i++) {
      // Tasks are queued with DPI 0, which clears each page to transparent. Callers set poorDpi to
      // 0 first, so this skip spares only pages already cleared.
      if (pages[i].renderedDpi == poorDpi) {
        continue;
      }
      UnfocusedPageTask t = new UnfocusedPageTask(i, 0);
      executor.submit(t);
    }

    if (updateLayout) {
      pageLayout.relayout();
    }
  }

  /** Convenience method to render a full page at the given DPI. */
  private Bitmap renderPage(final int index, final int dpi) {
    return renderPageWithMatrix(index, dpi, null);
  }


  private Bitmap renderPageWithMatrix(final int index, final int dpi, final Matrix matrix) {
    // Ensure we're ready to render the bitmap before we proceed.
    pdfiumCore.openPage(pdfDocument, index);

    // Both errors are rethrown. Out-of-memory is handled by callers, which drop poorDpi to 0. Any
    // other exception ends the task and is captured by its Future, which nothing reads, so only
    // the log shows it.
    try {
      return renderPageBitmap(index, dpi, matrix);
    }
    catch (OutOfMemoryError e) {
      Util.logDebugMessage("Ran out of memory rendering page " + index);
      throw e;
    } catch (Exception e) {
      Util.logDebugMessage(e.toString());
      Util.logDebugMessage(e.getMessage());
      Util.logDebugMessage("Failed to render page " + index + " due to unexpected exception.");
      throw e;
    }
  }


  private void renderInitialPages() {
    Util.logDebugMessage("Rendering initial pages.");
    long fixedSpare = Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory(); // In bytes.
    int pageCount = pdfiumCore.getPageCount(pdfDocument);

    for (int i = 0; i < pageCount; i++) {
      if (executor.isShutdown()) {
        return;
      }

      final PageState pageState = pages[i];
      // Pages 0 to 2 use focusedDpi. When both DPIs are equal, the branch below stores the bitmap
      // as poorBitmap because that test comes first.
      final int dpi = (i > 2 ? poorDpi : focusedDpi); // The first three pages are rendered at the focused DPI.

      final ProtocolPageView pageView = (ProtocolPageView) pageLayout.getChildAt(i);

      try {
        final Bitmap bitmap = renderPage(i, dpi);
        Util.logDebugMessage("bitmap allocated size is " + String.format(Locale.getDefault(),"%.2f",bitmap.getAllocationByteCount()/1024f/1024f) + "MB");
        Util.getTabsActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (!isAdded()) {
              return;
            }
            pageView.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
          }
        });
        // Set on the executor thread before the UI thread applies the drawable.
        pageState.renderedDpi = dpi;
        if (dpi == poorDpi) {
          pageState.poorBitmap = bitmap;
        } else if (dpi == focusedDpi) {
          pageState.fullBitmap = bitmap;
        } else {
          Util.logError("Unexpected DPI in renderInitialPages: " + dpi);
        }
      } catch (OutOfMemoryError t) {
        Util.getTabsActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (!isAdded()) {
              return;
            }
            pageView.setImageResource(android.R.color.transparent);
          }
        });
        pageState.renderedDpi = -1;
        if (pageState.poorBitmap != null) {
          pageState.poorBitmap.recycle();
          pageState.poorBitmap = null;
        }

        // poorDpi is set to 0 before scheduling, so the renderedDpi == poorDpi test skips only
        // pages already cleared. Rendering of the remaining pages stops here.
        poorDpi = 0;
        scheduleUnfocusedRender(false);

        String failMessage = Util.formatString(com.draritia.PPPLakesRegionEMSGuidelines.R.string.memoryLimited, protocolSet.display, entry.title, fixedSpare/1024L/1024L, Util.getActivityManager().getMemoryClass(), Util.getActivityManager().getLargeMemoryClass());
        Util.queueMessage(com.draritia.PPPLakesRegionEMSGuidelines.R.string.memoryLimitedSubject, failMessage, protocolSet.protocolId, true, false, true, false);

        return;
      }
    }

    Util.logDebugMessage("Done rendering initial pages.");
  }

  /**
   * With a null matrix, renders the whole page at dpi; otherwise renders the visible strip at the
   * current zoom. Returns null only for a focused page already off-screen.
   */
  private Bitmap renderPageBitmap(int index, int dpi, Matrix matrix) {
    ProtocolPageView pageView = (ProtocolPageView) pageLayout.getChildAt(index);

    int scaledWidth = Util.getScreenWidth();
    float pageWidth = pdfiumCore.getPageWidthPoint(pdfDocument, index);
    float pageHeight = pdfiumCore.getPageHeightPoint(pdfDocument, index);
    float aspectRatio = pageHeight / pageWidth;
    float screenWidth = scaledWidth;

    int scaledHeight = (int) (screenWidth * aspectRatio);
    float pixelsPerDpi = screenWidth / AppState.getInstance().densityDpi;

    Matrix newMatrix = new Matrix();
    newMatrix.postScale(screenWidth / pageWidth, scaledHeight / pageHeight);

    Bitmap bitmap;
    if (matrix != null) {
      newMatrix.postTranslate(0, pageView.getTop()); // Translate matrix to page's position.
      newMatrix.postConcat(matrix); // Append user matrix (e.g. scroll, zoom, etc.)

      // Check if the page is visible.
      float[] matrixPoints = {0f, pageView.getTop(),  0f, pageView.getBottom()};
      // Maps the page's top and bottom into screen rows and clamps them to the layout. Example:
      // top at -200 and bottom at 1200 with a layout 1000 high give rows 0 to 1000, so the bitmap
      // is 1000 rows tall.
      matrix.mapPoints(matrixPoints);

      final int minY = Math.max(0, (int) matrixPoints[1]);
      final int maxY = Math.min(pageLayout.getHeight(), (int) matrixPoints[3]);
      if (minY >= maxY) {
        Util.logDebugMessage("Page " + index + " is already off-screen. Cancelling rendering: " + minY + ", " + maxY);
        return null;
      }

      // The bitmap only covers the layout's width and the visible portion of the page.
      bitmap = Bitmap.createBitmap(pageLayout.getWidth(), maxY - minY, Bitmap.Config.ARGB_8888);

      Util.logDebugMessage("Page " + index + " created a focused bitmap of size " + bitmap.getWidth() + ", " + bitmap.getHeight() + " ( " + String.format(Locale.getDefault(), "%.2f", bitmap.getAllocationByteCount() / 1024f / 1024f) +"MB)");

      // Shift the matrix so the visible portion of the page is at the top of the bitmap.
      newMatrix.postTranslate(0, -minY);

      bitmap.eraseColor(Color.WHITE);
    } else {
      bitmap = null;
    }

    // Scale the page size to the requested DPI.
    if (dpi != AppState.getInstance().densityDpi) {
      // Example: screen width 1080 and a DPI setting of 320 give 3.375 pixels per DPI. A dpi of
      // 160 then yields 540 wide, with the height following the page's aspect ratio. When dpi
      // equals the DPI setting, the size stays at the screen width.
      scaledWidth = (int) (pixelsPerDpi * dpi);
      scaledHeight = (int) (scaledWidth * aspectRatio);
    }

    boolean isFocusedBitmap = bitmap != null;

    // Reuse the spare bitmap for a full-page render if possible.
    if (bitmap == null && spareBitmap != null) {
      // Only full-page renders reuse the spare; focused renders already hold a bitmap. reconfigure
      // throws IllegalArgumentException when the new size needs more than the spare's allocation.
      // In that case the spare is kept and a new bitmap is allocated below.
      spareBitmap.eraseColor(Color.WHITE);
      if (spareBitmap.getWidth() == scaledWidth && spareBitmap.getHeight() == scaledHeight) {
        bitmap = spareBitmap;
        spareBitmap = null;
        Util.logDebugMessage("Page " + index + ": Using DPI " + dpi + ", utilizing spare bitmap.");
      } else {
        try {
          spareBitmap.reconfigure(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
          bitmap = spareBitmap;
          spareBitmap = null;
          Util.logDebugMessage("Page " + index + ": Using DPI " + dpi + ", utilizing reconfigured spare bitmap.");
        } catch (IllegalArgumentException e) {
          Util.logDebugMessage("Unable to reconfigure spare.");
        }
      }
    }

    if (bitmap == null) {
      bitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
      Util.logDebugMessage("Page " + index + ": Using DPI " + dpi + ", bitmap allocated size is " + String.format(Locale.getDefault(), "%.2f", bitmap.getAllocationByteCount() / 1024f / 1024f) + "MB");
    }

    // A full-page render draws from 0,0 at scaledWidth x scaledHeight. A focused render overwrites
    // these with the page corners mapped through newMatrix, so the DPI scaling above has no effect
    // on it. The origin may be negative when the page starts above the screen.
    float[] matrixPoints = {0f, 0f, scaledWidth, scaledHeight};
    float matrixPointsTwo[] = {0f, 0f, pageWidth, pageHeight};

    // A focused render draws the page where the matrix places it.
    if (matrix != null) {
      newMatrix.mapPoints(matrixPoints, matrixPointsTwo);
    }

    int drawWidth = (int)(matrixPoints[2] - matrixPoints[0]);
    int drawHeight = (int)(matrixPoints[3] - matrixPoints[1]);

    pdfiumCore.renderPageBitmap(pdfDocument, bitmap, index, (int) matrixPoints[0], (int) matrixPoints[1], drawWidth, drawHeight, true);

    // Draw highlight rects if desired.
    if (Util.isHighlightingLinks()) {
      // Highlights run before the document is reopened, since drawHighlights reads the open
      // page's height from pdfDocument.
      drawHighlights(bitmap, index, newMatrix);
    }

    // Reopen the document after each render.
    closeAndReopenDocument();

    if (AppState.getInstance().showGridlines) {
      drawDebugGrid(bitmap, index, isFocusedBitmap);
    }

    return bitmap;
  }

  private void closeAndReopenDocument() {
    closePdfDocument();

    try {
      File pdfFile = Util.resolveFile(this.protocolSet.getPath() + this.entry.fileName, this.protocolSet.storageLocation);
      fileDescriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
      pdfDocument = pdfiumCore.newDocument(fileDescriptor);
    } catch (Exception e) {
      Util.logException(e);
    }
  }

  @Override
  public void onDoubleTap() {
    // Nothing to do.
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    Util.logCallerMethod();
    super.onSaveInstanceState(outState);
    // Saved under the same keys read back in onViewCreated.
    outState.putFloatArray("matrix", pageLayout.getMatrixValues());
    outState.putFloat("scaleFactor", pageLayout.getScaleFactor());
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    executor = Executors.newSingleThreadScheduledExecutor();
    pendingTasks = new ArrayList<>();

    pageLayout = view.findViewById(com.draritia.PPPLakesRegionEMSGuidelines.R.id.pdfViewZoomView);
    pageLayout.setOnMatrixChangedListener(this);
    pageLayout.setOnSingleTapListener(this);

    Bundle arguments = getArguments();
    if (null == arguments) {
      Util.logError("PDFViewFragment created without arguments.");
      return;
    }

    // getInt yields 0 when the key is missing.
    Integer pUID = arguments.getInt("protocol");
    Util.logDebugMessage("Found extras with protocol " + pUID);

    this.protocolSet = Util.getActiveProtocol();
    if (this.protocolSet == null) {
      // We have yet to load a protocol.
      ((TabsFragmentActivity) getActivity()).selectTab("Settings");
      return;
    }
    if (this.protocolSet.fileIndex.entries.get(pUID) == null) {
      Util.logFatalError("Passed protocol UID " + pUID + " to new PDFViewFragment but there is no such protocol.");
      return;
    }

    this.entry = this.protocolSet.fileIndex.entries.get(pUID);

    File pdfFile = Util.resolveFile(this.protocolSet.getPath() + this.entry.fileName, this.protocolSet.storageLocation);
    try {
      pdfiumCore = new PdfiumCore(Util.getContext());
      fileDescriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
      pdfDocument = pdfiumCore.newDocument(fileDescriptor);

      PdfReader pdfReader = new PdfReader(pdfFile.getAbsolutePath());

      // The array length follows pdfium's page count, and page views are indexed the same way.
      pages = new PageState[pdfiumCore.getPageCount(pdfDocument)];
      for (int i = 0; i < pdfiumCore.getPageCount(pdfDocument); i++) {
        PageState state = new PageState();
        state.pageNumber = i;
        PdfNumber rotate = pdfReader.getPageN(i+1).getAsNumber(PdfName.ROTATE);
        if (rotate != null) {
          // Example: 450 becomes 90. The iText page numbers are 1-based, hence i+1.
          state.rotation = rotate.intValue() % 360;
        }
        state.mediaBox = pdfReader.getBoxSize(i+1, "media");
        state.cropBox = pdfReader.getBoxSize(i+1, "crop");
        // Fall back to the MediaBox when there is no CropBox.
        if (state.cropBox == null) {
          Util.logDebugMessage("CropBox is null, using MediaBox.");
          state.cropBox = state.mediaBox;
        }
        pages[i] = state;
      }

      pdfReader.close();
    } catch (Exception e) {
      Util.logException(e);
      return;
    }

    // Create all of our views.
    setupPageViews();
    // A poorDpi of 0 here means memory halving reached zero, and a shut-down executor means too
    // little memory for any page, so nothing is rendered.
    if (poorDpi == 0 || executor.isShutdown()) { // Don't proceed unless we can handle this memory allocation.
      return;
    }

    // Render the first pages at the focused DPI and the rest at the poor DPI.
    executor.submit(new Runnable() {
      @Override
      public void run() {
        renderInitialPages();
      }
    });

    // Precedence: the matrix stored in arguments when the view was destroyed, then a 1-based start
    // page, then saved instance state.
    if (arguments.containsKey("matrix")) {
      pageLayout.restoreMatrix(arguments.getFloatArray("matrix"), arguments.getFloat("scaleFactor"));
    } else if (arguments.containsKey("page")) {
      pageLayout.initialPage = arguments.getInt("page") - 1; // Page numbers are 1-based.
    } else if (savedInstanceState != null) {
      pageLayout.restoreMatrix(savedInstanceState.getFloatArray("matrix"), savedInstanceState.getFloat("scaleFactor"));
    }
  }

  /** This method executes as the user is interacting with the view and must avoid unnecessary processing. */
  @Override
  public void onSingleTap(PointF point, int index) {
    ArrayList<ArrayList<HashMap<String, Object>>> linksArray = protocolSet.fileIndex.files.get(entry.fileName).links;
    if (linksArray == null) {
      return;
    }

    // The first link containing the point wins; the loop breaks after it.
    for (HashMap<String, Object> link : linksArray.get(index)) {
      String rectString = (String) link.get("rect");
      RectF rect = getPageRect(rectString, pages[index]);

      if (!rect.contains(point.x, point.y)) {
        continue;
      }

      if (link.get("targetUID") != null) {
        Integer targetUID = (Integer) link.get("targetUID");

        // A targetUID that is not a protocol is treated as a group and opens a ChapterFragment.
        if (protocolSet.fileIndex.entries.get(targetUID) == null) {
          Bundle args = new Bundle();
          args.putInt("group", targetUID);

          Fragment f = Fragment.instantiate(getActivity().getApplicationContext(), ChapterFragment.class.getName(), args);
          ((ChapterFragment) f).setTabKey(this.tabKey);
          ((TabsFragmentActivity) getActivity()).pushTabFragment(f, this.tabKey);
        } else {
          Bundle args = new Bundle();
          args.putInt("protocol", targetUID);

          if (link.get("targetUIDPage") != null) {
            args.putInt("page", (Integer) link.get("targetUIDPage"));
          }

          Fragment f = Fragment.instantiate(getActivity().getApplicationContext(), ProtocolFragment.class.getName(), args);
          ((ProtocolFragment) f).setTabKey(this.tabKey);
          ((TabsFragmentActivity) getActivity()).pushTabFragment(f, this.tabKey);
        }

      } else if (link.get("targetURI") != null) {
        Util.openUrl((String) link.get("targetURI"));
      } else {
        Util.logError("Invalid link: " + link.toString());
      }

      break;
    }
  }

  @Override
  public boolean canShowTab() {
    if (this.protocolSet == null || this.entry == null) {
      Toast.makeText(Util.getContext(), "No protocol selected.", Toast.LENGTH_LONG).show();
      return false;
    }
    return true;
  }

  // Cancels pending renders and schedules new ones after a short delay.
  // A null matrix only cancels the pending renders.
  @Override
  public synchronized void onMatrixChanged(Matrix matrix, int firstChild, int lastChild) {
    // Synchronized: a render task's out-of-memory pass clears pendingTasks from the executor
    // thread. Every change cancels the previous batch, and the new tasks wait 100 ms, so only the last
    // change in a quick series renders. cancel(false) does not stop a task already running.
    if (executor.isShutdown()) {
      Util.logDebugMessage("ExecutorService has been shut down.");
      return;
    }

    // Visible pages (firstChild to lastChild) get a focused render; all others fall back to
    // poorDpi unless already there.
    for (ScheduledFuture c : pendingTasks) {
      c.cancel(false);
    }
    pendingTasks.clear();

    if (matrix == null) {
      return;
    }

    // A copy, so queued tasks keep the matrix as it was when they were scheduled. The copy's
    // values are compared against the layout at apply time.
    Matrix matrixCopy = new Matrix(matrix);

    for (int i = 0; i < pageLayout.getChildCount(); i++) {
      if (i >= firstChild && i <= lastChild) {
        continue;
      }
      if (pages[i].renderedDpi == poorDpi) { // Already rendered at this DPI
        continue;
      }
      UnfocusedPageTask t = new UnfocusedPageTask(i, poorDpi);
      pendingTasks.add(executor.schedule(t, 100, TimeUnit.MILLISECONDS));
    }

    for (int i = firstChild; i <= lastChild; i++) {
      ProtocolPageView pageView = (ProtocolPageView) pageLayout.getChildAt(i);

      // Keeps only the page's size at the current zoom; this becomes the bounds of the background
      // layer. Example: a 1080x1397 view at scale 2 gives 0,0 to 2160,2794.
      float[] pageSize = {0F, 0F, pageView.viewWidth, pageView.viewHeight};
      float[] pageBounds = new float[4];
      matrixCopy.mapPoints(pageBounds, pageSize);
      // Keep only the size, positioned at 0x0.
      pageBounds[2] -= pageBounds[0];
      pageBounds[0] = 0;
      pageBounds[3] -= pageBounds[1];
      pageBounds[1] = 0;

      // Reduce this rect to the "onscreen" area.
      float[] pageRect = {0F, pageView.getTop(), pageView.getRight(), pageView.getBottom()};
      float[] screenPageRect = new float[4];
      matrixCopy.mapPoints(screenPageRect, pageRect);
      // The visible part of the page.
      float[] visibleRect = {0, Math.max(0, screenPageRect[1]), pageLayout.getWidth(), Math.min(pageLayout.getHeight(), screenPageRect[3])};
      // The insets of the visible part within the whole page.
      float[] insets = {visibleRect[0] - screenPageRect[0], visibleRect[1] - screenPageRect[1], screenPageRect[2] - visibleRect[2], screenPageRect[3] - visibleRect[3]};
      // Insets of the visible strip within the page. Example: the page mapped to rows -300 to 2494
      // on a layout 1920 high is visible from 0 to 1920, giving a top inset of 300 and a bottom
      // inset of 574.
      RenderPageTask t = new RenderPageTask(i, matrixCopy, visibleRect, pageBounds, insets);
      pendingTasks.add(executor.schedule(t, 100, TimeUnit.MILLISECONDS));
    }
  }

  private class RenderPageTask implements Runnable {
    Matrix matrix;
    int pageIndex;

    float[] pageBounds;
    float[] insets;

    RenderPageTask(int pageIndex, Matrix matrix, float[] visibleRect, float[] pageBounds, float[] insets) {
      this.matrix = matrix;
      this.pageIndex = pageIndex;
      this.pageBounds = pageBounds;
      this.insets = insets;
    }

    @Override
    public void run() {
      Util.logDebugMessage("Page " + pageIndex + " running...");
      final PageState pageState = pages[pageIndex];
      final ProtocolPageView pageView = (ProtocolPageView) pageLayout.getChildAt(pageIndex);

      final BitmapDrawable[] layers = new BitmapDrawable[2];

      // The focused layer is rendered at the DPI setting itself, not at focusedDpi, which may have
      // been halved for memory.
      int renderDpi = AppState.getInstance().densityDpi;

      // Use a full-page bitmap as the background layer, rendering one if needed.
      Bitmap refBitmap = (focusedDpi != poorDpi || pageState.poorBitmap == null ? pageState.fullBitmap : pageState.poorBitmap);
      if (refBitmap == null) {
        try {
          refBitmap = renderPage(pageIndex, focusedDpi);
        } catch (OutOfMemoryError e) {
          stopOffScreenRendering();
          refBitmap = null;
        }

        if (refBitmap == null) { // Failed to render... return.
          return;
        }

        if (focusedDpi == poorDpi) {
          pageState.poorBitmap = refBitmap;
        } else {
          pageState.fullBitmap = refBitmap;
        }
      }

      layers[0] = new BitmapDrawable(getResources(), refBitmap);

      Bitmap bitmap;
      try {
        bitmap = renderPageWithMatrix(pageIndex, renderDpi, matrix);
      } catch (OutOfMemoryError e) {
        stopOffScreenRendering();
        bitmap = null;
      }

      if (bitmap == null) {
        return;
      }

      layers[1] = new BitmapDrawable(getResources(), bitmap);

      if (executor.isShutdown()) {
        Util.logDebugMessage("ExecutorService has been shut down.");
        return;
      }

      final LayerDrawable layered = new LayerDrawable(layers);
      Runnable applyOnUiThread = new Runnable() {
        @Override
        public void run() {
          layers[0].setBounds((int) pageBounds[0], (int) pageBounds[1], (int) pageBounds[2], (int) pageBounds[3]);
          layered.setLayerInset(1, (int) insets[0], (int) insets[1], (int) insets[2], (int) insets[3]);

          // The render is applied only if the layout's matrix still equals the one it was
          // scheduled with. Otherwise its bitmap is recycled, and a newer task for the current
          // matrix supersedes it.
          float dstMatrix[] = new float[9];
          matrix.getValues(dstMatrix);
          // Only apply the render if the view hasn't moved since it was scheduled.
          if (Arrays.equals(dstMatrix, pageLayout.getMatrixValues())) {
            Util.logDebugMessage("Setting drawable for page " + pageIndex + ".");
            pageView.setImageDrawable(layered);
            pageLayout.invalidate();

            // The previous focused bitmap is recycled only after the new drawable is set, so the
            // view never draws a recycled bitmap.
            if (pageState.focusedBitmap != null) {
              Util.logDebugMessage("calling recycle on renderedBitmapFocused of size " + String.format(Locale.getDefault(),"%.2f",pageState.focusedBitmap.getAllocationByteCount()/1024f/1024f) + "MB");
              pageState.focusedBitmap.recycle();
              pageState.focusedBitmap = null;
            }

            pageState.focusedBitmap = layers[1].getBitmap();
          } else {
            Util.logDebugMessage("Not setting drawable for page " + pageIndex + " due to matrix mismatch.");
            layers[1].getBitmap().recycle();
          }

          // Inside this anonymous Runnable, `this` is the runnable itself, so this is the same
          // monitor the worker holds at its synchronized (applyOnUiThread) block. The worker
          // posts while holding that lock, so this block can only enter once the worker is in
          // wait(). That means the notify cannot be missed.
          synchronized (this) {
            pageState.rendering = false;
            this.notify();
          }
        }
      };

      try {
        // The flag is set and the runnable posted under the lock. The while loop keeps waiting
        // until the UI thread has cleared the flag, so the single executor thread does not start
        // another render until this one has been applied or discarded.
        synchronized (applyOnUiThread) {
          pageState.rendering = true;
          Util.getTabsActivity().runOnUiThread(applyOnUiThread);
          while (pageState.rendering) { applyOnUiThread.wait(); }
        }
      } catch (InterruptedException e) {
        // Task was interrupted. Simply allow the task to exit.
      }

      // After a focused render the page is marked -1, which never equals poorDpi. The next
      // unfocused pass therefore replaces it. This also runs when the wait was interrupted.
      pageState.renderedDpi = -1;
    }
  }

  private class UnfocusedPageTask implements Runnable {
    int dpi;
    int pageIndex;

    UnfocusedPageTask(int pageIndex, int dpi) {
      this.dpi = dpi;
      this.pageIndex = pageIndex;
    }

    @Override
    public void run() {
      final ProtocolPageView pageView = (ProtocolPageView) pageLayout.getChildAt(pageIndex);
      final PageState pageState = pages[pageIndex];
      Util.logDebugMessage("Running unfocused page " + pageIndex + ", renderedDpi = " + pageState.renderedDpi);

      // Skips pages already showing this DPI, including a cleared page when dpi is 0.
      if (pageState.renderedDpi == dpi) { // Already rendered at this DPI
        return;
      }

      Drawable drawable;

      if (dpi == 0) { // A DPI of 0 clears the page.
        drawable = new ColorDrawable(Color.TRANSPARENT);
      } else {
        Bitmap bitmap = null;

        // A cached poor bitmap is reused only when the request is for the current poorDpi.
        if (dpi == poorDpi && pageState.poorBitmap != null) {
          Util.logDebugMessage("Page " + pageIndex + ": Using renderBitmapPoor");
          bitmap = pageState.poorBitmap;
        } else {
          try {
            bitmap = renderPage(pageIndex, dpi);
          } catch (OutOfMemoryError e) {
            stopOffScreenRendering();
            return;
          }
          if (bitmap == null) {
            Util.logError("Received null bitmap from rendering unfocused. Please report this.");
            return;
          }

          if (dpi == poorDpi) {
            pageState.poorBitmap = bitmap;
          } else {
            Util.logDebugMessage("Unexpected request for " + dpi + " DPI when _poorDpi is " + poorDpi);
          }
        }

        drawable = new BitmapDrawable(getResources(), bitmap);
      }

      if (executor.isShutdown()) {
        Util.logDebugMessage("ExecutorService has been shut down.");
        return;
      }

      final Drawable finalDrawable = drawable;

      Runnable applyOnUiThread = new Runnable() {
        @Override
        public void run() {
          Util.logDebugMessage("Setting poorDpi " + poorDpi + " drawable for page " + pageIndex);
          ProtocolPageView replacementView = new ProtocolPageView(pageView);
          replacementView.setImageDrawable(finalDrawable);

          pageLayout.replaceView(replacementView, pageIndex);

          if (pageState.focusedBitmap != null) {
            Util.logDebugMessage("calling recycle on renderedBitmapFocused of size " + String.format(Locale.getDefault(),"%.2f",pageState.focusedBitmap.getAllocationByteCount()/1024f/1024f) + "MB");
            pageState.focusedBitmap.recycle();
            pageState.focusedBitmap = null;
          }

          // Keep the full-page bitmap as the spare for the next render.
          if (pageState.fullBitmap != null) {
            // A full-page bitmap becomes the spare for the next full-page render.
            if (spareBitmap != null) {
              spareBitmap.recycle();
            }
            Util.logDebugMessage("Recycling page " + pageIndex + " full bitmap to spare");
            spareBitmap = pageState.fullBitmap;
            pageState.fullBitmap = null;
          }

          // We only need to recycle the bitmap and gc the page if we're switching to the color drawable.
          if (finalDrawable instanceof ColorDrawable) {
            if (pageState.poorBitmap != null) {
              pageState.poorBitmap.recycle();
              pageState.poorBitmap = null;
            }
            Runtime.getRuntime().gc();
          }

          synchronized (this) {
            pageState.rendering = false;
            this.notify();
          }
        }
      };

      try {
        synchronized (applyOnUiThread) {
          pageState.rendering = true;
          Util.getTabsActivity().runOnUiThread(applyOnUiThread);
          while (pageState.rendering) { applyOnUiThread.wait(); }
        }
      } catch (InterruptedException e) {
        // Task was interrupted. Simply allow the task to exit.
      }

      // Recorded only after the UI thread has applied the drawable, or after the wait was
      // interrupted.
      pageState.renderedDpi = dpi;
    }
  }

  /** Tabs-API */
  @Override
  public void setTabKey(String tabKey) {
    this.tabKey = tabKey;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(com.draritia.PPPLakesRegionEMSGuidelines.R.layout.pdf_view, container, false);
  }

  @Override
  public void onDestroyView() {
    // Save the current matrix in the arguments so it can be restored when the view is recreated.
    Bundle arguments = getArguments();
    // Stored in the arguments so the first branch in onViewCreated restores the view.
    arguments.putFloatArray("matrix", pageLayout.getMatrixValues());
    arguments.putFloat("scaleFactor", pageLayout.getScaleFactor());

    // shutdownNow interrupts a task blocked in wait(), which then exits through its
    // InterruptedException handler. Later isShutdown checks make scheduled or running tasks return
    // without touching the UI.
    executor.shutdownNow();
    for (ScheduledFuture c : pendingTasks) {
      c.cancel(false); // This should not interrupt a currently running job.
    }
    pendingTasks.clear();

    try {
      // Waits up to 5 seconds for the running render before the document is closed below. If it
      // times out, the document is closed anyway.
      if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
        Util.logDebugMessage("Failed to shut down executor service.");
      }
    } catch (InterruptedException ex) {
      executor.shutdownNow(); // Force shutdown
      Thread.currentThread().interrupt(); // Reset the interrupted status
    }

    // Null when onViewCreated stopped before the document was opened.
    if (pdfDocument != null)
      closePdfDocument();

    Util.logDebugMessage("Removing all views.");
    pageLayout.removeAllViews();
    pages = null;
    spareBitmap = null;
    pdfiumCore = null;

    Runtime.getRuntime().gc();

    super.onDestroyView();
  }
}
