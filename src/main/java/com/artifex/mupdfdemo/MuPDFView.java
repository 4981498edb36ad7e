/*
 * Shows one PDF page at a time as a bitmap the size of the view, lets the user drag it sideways to
 * flip to the next or previous page with an easing slide, and draws a "current / total" counter
 * near the bottom. open() loads the document through MuPDFCore and installs the touch handling.
 * Drags set offsetX directly, and lifting the finger picks a target dstOffsetX of minus one view
 * width, zero or one view width. onDraw then moves offsetX toward that target frame by frame and
 * changes page when it arrives. The page bitmap is re-rendered only when setPage or a size change
 * marks it stale.
 */
package com.artifex.mupdfdemo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

@SuppressLint("ClickableViewAccessibility")
public class MuPDFView extends View {
    public interface OpenUrlCallback {

        void onFinished(boolean isSuccessed, Exception exception);

    }

    MuPDFCore core = null;
    MuPDFCore.Cookie cookie = null;
    Bitmap pageBMP = null;
    /**
     * Set by setPage and onSizeChanged and cleared by onDraw once drawPage has filled pageBMP, so
     * an animation frame only repaints the cached bitmap.
     */
    boolean pageBMPInvliadated = true;
    Matrix transform = new Matrix();
    Rect pageCounterFrame = new Rect();
    Paint pageCounterBackgroundPaint = new Paint();
    Paint pageCounterTextPaint = new Paint();
    /**
     * Current horizontal shift of the page bitmap in pixels; when it differs from dstOffsetX,
     * onDraw animates it toward dstOffsetX.
     */
    float offsetX;
    float dstOffsetX;


    private GestureDetector.OnGestureListener onGestureReceived = new GestureDetector.OnGestureListener() {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Uses the distance from the gesture's first down event, not the step distanceX, so
            // the page tracks the finger; setting both fields to the same value stops onDraw from
            // animating during the drag.
            offsetX = dstOffsetX = e2.getX() - e1.getX();
            invalidate();
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Consumed, so the move and up events that scroll and turn the page follow.
            return true;
        }
    };

    GestureDetector gestureDetector = new GestureDetector(onGestureReceived);


    public MuPDFView(Context context) {
        super(context);
        init();
    }

    public MuPDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MuPDFView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    void init() {
        pageCounterBackgroundPaint.setColor(Color.BLACK);
        pageCounterBackgroundPaint.setAlpha(0x4D);
        pageCounterBackgroundPaint.setStyle(Paint.Style.FILL);
        pageCounterTextPaint.setColor(Color.WHITE);
        pageCounterTextPaint.setStyle(Paint.Style.FILL);
        pageCounterTextPaint.setTextSize(32);
    }

    /**
     * The new core is assigned only if its constructor returns, so a failing open leaves the
     * previous document loaded; only after that is the old core destroyed.
     */
    public void open(String file) throws Exception {
        MuPDFCore previous = core;
        core = new MuPDFCore(getContext(), file);
        if (previous != null) {
            previous.onDestroy();
        }
        cookie = core.new Cookie();

        setPage(0);
        invalidate();

        // On release, a drag past half the view width turns the page, if a page exists in that
        // direction; everything else goes to the gesture detector.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Integer half width, e.g. 1080 px wide gives 540: a drag to -600 on a page
                    // before the last targets -1080, while a drag to -500 springs back to 0.
                    if (offsetX < -getWidth() / 2 && getCurrentPage() < core.countPages() - 1) {
                        dstOffsetX = -getWidth();
                    } else if (offsetX > getWidth() / 2 && getCurrentPage() > 0) {
                        dstOffsetX = getWidth();
                    } else {
                        dstOffsetX = 0;
                    }

                    invalidate();
                    return true;
                }

                return gestureDetector.onTouchEvent(event);
            }
        });

    }


    /**
     * Reports 0 until a document has been opened; the getters below do the same.
     */
    public int getPagesCount() {
        if (core != null) {
            return core.countPages();
        }
        return 0;
    }

    public float getCurrentPageWidth() {
        return core != null ? core.getCurrentPageWidth() : 0;
    }

    public float getCurrentPageHeight() {
        return core != null ? core.getCurrentPageHeight() : 0;
    }

    public int getCurrentPage() {
        return core != null ? core.getCurrentPage() : 0;
    }

    public void setPage(int page) {
        if (core != null) {
            core.gotoPage(page);

            pageBMPInvliadated = true;
            invalidate();
        }

    }


    /**
     * The old bitmap is released here and onDraw allocates a new one at the new view size.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (pageBMP != null) {
            pageBMP.recycle();
            pageBMP = null;
        }
        // the replacement bitmap must be rendered again
        pageBMPInvliadated = true;

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (core == null) {
            return;
        }

        int vwidth = getWidth();
        int vheight = getHeight();

        if (pageBMP == null) {
            pageBMP = Bitmap.createBitmap(vwidth, vheight, Bitmap.Config.ARGB_8888);
        }

        int currentPage = getCurrentPage();

        if (pageBMPInvliadated) {
            pageBMP.eraseColor(Color.WHITE);
            // Renders the current page into the whole view-sized bitmap over a white background.
            core.drawPage(pageBMP, currentPage, vwidth, vheight, 0, 0, vwidth, vheight, cookie);
            pageBMPInvliadated = false;
        }


        transform.setTranslate(offsetX, 0);
        canvas.drawBitmap(pageBMP, transform, null);

        if (offsetX != dstOffsetX) {
            //animation
            offsetX += (dstOffsetX - offsetX) / 5;
            if (Math.abs(offsetX - dstOffsetX) < 1) {
                // Arriving at ±width turns the page, and the new page then starts at the opposite
                // edge with target 0, so it slides in after the old one leaves. Arriving at 0
                // snaps offsetX to exactly 0, which ends the animation.
                if (dstOffsetX > 0) {
                    if (getCurrentPage() > 0) {
                        setPage(getCurrentPage() - 1);
                        offsetX = -getWidth();
                    }
                } else if (dstOffsetX < 0) {
                    if (getCurrentPage() < core.countPages() - 1) {
                        setPage(getCurrentPage() + 1);
                        offsetX = getWidth();
                    }
                } else {
                    offsetX = 0;
                }

                dstOffsetX = 0;

            }

            // Keeps requesting frames until offsetX equals dstOffsetX.
            postInvalidate();
        }

        {
            // The counter is one-based.
            String pageCountStr = String.format("%d / %d", core.getCurrentPage() + 1, core.countPages());
            pageCounterTextPaint.getFontMetricsInt();
            pageCounterTextPaint.getTextBounds(pageCountStr, 0, pageCountStr.length(), pageCounterFrame);

            // Centres the text bounds horizontally and places them 24 px above the bottom edge.
            int x = (vwidth - pageCounterFrame.width()) / 2;
            int y = vheight - pageCounterFrame.height() - 24;

            pageCounterFrame.offsetTo(x, y);

            // Grows the rectangle by 12 px on each side for the translucent backdrop, then shrinks
            // it back so the text is positioned from the unpadded bounds, with the bounds' bottom
            // as the baseline.
            pageCounterFrame.inset(-12, -12);
            canvas.drawRect(pageCounterFrame, pageCounterBackgroundPaint);
            pageCounterFrame.inset(+12, 12);
            canvas.drawText(pageCountStr, pageCounterFrame.left, pageCounterFrame.bottom, pageCounterTextPaint);

        }

    }


}
