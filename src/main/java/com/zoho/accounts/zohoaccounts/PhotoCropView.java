/*
 * Displays a bitmap fitted inside the view with a 14dp margin and lets the user drag a crop
 * rectangle over it, then cuts that region out of the bitmap. setBitmap stores the image and
 * requests layout. onLayout computes the usable area, and layoutImage fits the image and either
 * places a first crop or rescales the existing one. The touch listener moves or resizes the crop
 * in view pixels and invalidates, and onDraw paints the image, shading, border, corner marks and
 * thirds grid. getBitmap maps the crop back to bitmap pixels and records it in
 * cropX/cropY/cropWidth/cropHeight, which getImageCoordinates reports afterwards.
 */
package com.zoho.accounts.zohoaccounts;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.HashMap;

public class PhotoCropView extends FrameLayout {

    private BitmapDrawable bitmapDrawable;
    private Bitmap bitmap;

    /**
     * All three paints are created by initPaints in the constructor and used only by onDraw.
     */
    Paint borderPaint = null;
    Paint gridPaint = null;
    Paint shadowPaint = null;

    /**
     * Crop size in view pixels. The 600 starting values are replaced by layoutImage on the first
     * layout that has a bitmap.
     */
    float cropWidthF = 600;
    float cropHeightF = 600;
    /**
     * When false, corner drags change width and height by the same amount and the first crop is a
     * centred square. When true, the two sides follow the x and y deltas separately and the first
     * crop covers the whole image.
     */
    boolean lockAspect;

    /**
     * Size of the image as drawn after fitting it into viewWidth by viewHeight.
     */
    int scaledWidth;
    int scaledHeight;
    /**
     * View size minus 28dp, which leaves a 14dp margin on each side.
     */
    int viewWidth;
    int viewHeight;

    /**
     * -1 in both fields means no crop has been placed yet. layoutImage tests for this to choose
     * between first placement and rescaling.
     */
    float cropLeft = -1;
    float cropTop = -1;
    /**
     * Screen offset of the drawn image, including the 14dp margin.
     */
    int imageTop;
    int imageLeft;

    // 1-4: top-left, top-right, bottom-left, bottom-right corner; 5: whole crop area; 0: none
    int dragMode = 0;
    /**
     * Pointer position from the previous event. Each move applies only the delta since that event.
     */
    float lastTouchX = 0;
    float lastTouchY = 0;

    /**
     * Crop in bitmap pixels. These are written by getBitmap and stay 0 until it runs.
     */
    int cropWidth;
    int cropHeight;
    int cropX;
    int cropY;

    public PhotoCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    /**
     * Multiplies by the system display density and truncates. For example, at density 2.75, 14dp
     * gives 38.5, which becomes 38.
     */
    public static int dpToPx(int dp){
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    private void initPaints(){
        borderPaint = new Paint();
        // ARGB colour with a low alpha, so the border is faint and translucent.
        borderPaint.setColor(0x3FFAFAFA);
        borderPaint.setStrokeWidth(dpToPx(2));
        borderPaint.setStyle(Paint.Style.STROKE);

        gridPaint = new Paint();
        gridPaint.setColor(Color.WHITE);

        shadowPaint = new Paint();
        // Black with alpha 0xc8 (200 of 255), which darkens the image outside the crop.
        shadowPaint.setColor(0xc8000000);

        setBackgroundColor(Color.TRANSPARENT);

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float touchX = event.getX();
                float touchY = event.getY();
                // Hit slop around each corner: a touch within 14dp on both axes grabs that corner.
                float paddingPx = dpToPx(14);

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // The corners are tested in order top-left, top-right, bottom-left,
                    // bottom-right, and the earlier test wins where zones overlap. The interior
                    // (mode 5) is tested last, so a touch near a corner resizes rather than moves
                    // the crop.
                    if (cropLeft - paddingPx< touchX && cropLeft + paddingPx > touchX && cropTop - paddingPx< touchY && cropTop + paddingPx > touchY) {
                        dragMode = 1;
                    } else if (cropLeft - paddingPx + cropWidthF < touchX && cropLeft + paddingPx + cropWidthF > touchX && cropTop - paddingPx< touchY && cropTop + paddingPx > touchY) {
                        dragMode = 2;
                    } else if (cropLeft - paddingPx < touchX && cropLeft + paddingPx > touchX && cropTop - paddingPx + cropHeightF < touchY && cropTop + paddingPx + cropHeightF > touchY) {
                        dragMode = 3;
                    } else if (cropLeft - paddingPx + cropWidthF < touchX && cropLeft + paddingPx + cropWidthF > touchX && cropTop - paddingPx + cropHeightF < touchY && cropTop + paddingPx + cropHeightF > touchY) {
                        dragMode = 4;
                    } else if (cropLeft < touchX && cropLeft + cropWidthF > touchX && cropTop < touchY && cropTop + cropHeightF > touchY) {
                        dragMode = 5;
                    } else {
                        dragMode = 0;
                    }

                    if(dragMode != 0){
                        // Stops a parent such as a scrolling container from taking over the
                        // gesture while the crop is dragged.
                        requestDisallowInterceptTouchEvent(true);
                    }

                    lastTouchX = touchX;
                    lastTouchY = touchY;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    dragMode = 0;
                } else if (event.getAction() == MotionEvent.ACTION_MOVE && dragMode != 0) {
                    float changeX = touchX - lastTouchX;
                    float changeY = touchY - lastTouchY;

                    // Translates the crop, then clamps it inside the image. For example, with
                    // imageLeft 38, scaledWidth 1000 and cropWidthF 400, moving cropLeft from 630
                    // by 20 to 650 puts the right edge at 1050, past 1038, so cropLeft is set to
                    // 638.
                    if(dragMode == 5){
                        cropLeft += changeX;
                        cropTop += changeY;

                        if(cropLeft < imageLeft) cropLeft = imageLeft;
                        else if(cropLeft + cropWidthF > imageLeft + scaledWidth) cropLeft = imageLeft + scaledWidth - cropWidthF;

                        if(cropTop < imageTop) cropTop = imageTop;
                        else if(cropTop + cropHeightF > imageTop + scaledHeight) cropTop = imageTop + scaledHeight - cropHeightF;
                    } else if(dragMode == 1){
                        // Width may not drop below 160px. For example, width 200 with changeX 60
                        // would leave 140, so changeX is cut to 40. The next line then stops the
                        // left edge at the image's left edge.
                        if(cropWidthF - changeX < 160) changeX = cropWidthF - 160;
                        if((cropLeft + changeX) < imageLeft) changeX = imageLeft - cropLeft;

                        // In this mode only the x delta is used. It moves the top-left corner
                        // diagonally, so width and height shrink or grow by the same amount and
                        // changeY is ignored.
                        if(!lockAspect){
                            if(cropTop + changeX < imageTop) changeX = imageTop - cropTop;

                            cropLeft += changeX;
                            cropTop += changeX;

                            cropWidthF -= changeX;
                            cropHeightF -= changeX;
                        } else {
                            // Here the y delta drives the top edge on its own, with the same 160px
                            // floor and a stop at the image top.
                            if(cropHeightF - changeY < 160) changeY = cropHeightF - 160;
                            if((cropTop + changeY) < imageTop) changeY = imageTop - cropTop;

                            cropLeft += changeX;
                            cropTop += changeY;

                            cropWidthF -= changeX;
                            cropHeightF -= changeY;
                        }
                    } else if(dragMode == 2){
                        // Top-right corner: the right edge follows changeX, with the 160px minimum
                        // width and a stop at the image's right edge.
                        if((cropWidthF + changeX) < 160) changeX = -(cropWidthF - 160);
                        if((cropLeft + cropWidthF + changeX) > (imageLeft + scaledWidth)) changeX = imageLeft + scaledWidth - cropLeft - cropWidthF;

                        if(!lockAspect) {
                            // The top edge rises by changeX so the height grows with the width.
                            // The delta is cut so the top edge stays at or below imageTop.
                            if (cropTop - changeX < imageTop) changeX = cropTop - imageTop;

                            cropTop -= changeX;

                            cropWidthF += changeX;
                            cropHeightF += changeX;
                        } else {
                            if((cropHeightF - changeY) < 160) changeY = cropHeightF - 160;
                            if((cropTop + changeY) < imageTop) changeY = imageTop - cropTop;

                            cropTop += changeY;

                            cropWidthF += changeX;
                            cropHeightF -= changeY;
                        }
                    } else if(dragMode == 3){
                        // Bottom-left corner: the left edge follows changeX with the same minimum
                        // width and left stop as the top-left corner.
                        if(cropWidthF - changeX < 160) changeX = cropWidthF - 160;
                        if(cropLeft + changeX < imageLeft) changeX = imageLeft - cropLeft;

                        if(!lockAspect){
                            // The bottom edge is taken as cropTop + cropWidthF because in this
                            // mode the crop starts square and both sides always change together.
                            if(cropTop + cropWidthF - changeX > imageTop + scaledHeight) changeX = cropTop + cropWidthF - imageTop - scaledHeight;

                            cropLeft += changeX;

                            cropWidthF -= changeX;
                            cropHeightF -= changeX;
                        } else {
                            // The bottom edge follows changeY but may not pass the image's bottom
                            // edge.
                            if((cropTop + cropHeightF + changeY) > (imageTop + scaledHeight)) changeY = imageTop + scaledHeight - cropTop - cropHeightF;

                            cropLeft += changeX;

                            cropWidthF -= changeX;
                            cropHeightF += changeY;

                            // The 160px height floor is applied after the change here, not by
                            // limiting changeY.
                            if(cropHeightF < 160) cropHeightF = 160;
                        }
                    } else if(dragMode == 4){
                        // Bottom-right corner: the top-left stays fixed, and the right edge is
                        // stopped at the image's right edge.
                        if(cropLeft + cropWidthF + changeX > imageLeft + scaledWidth) changeX = imageLeft + scaledWidth - cropLeft - cropWidthF;

                        if(!lockAspect) {
                            if(cropTop + cropWidthF + changeX > imageTop + scaledHeight) changeX = imageTop + scaledHeight - cropTop - cropWidthF;

                            cropWidthF += changeX;
                            cropHeightF += changeX;
                        } else {
                            if(cropTop + cropHeightF + changeY > imageTop + scaledHeight) changeY = imageTop + scaledHeight - cropTop - cropHeightF;

                            cropWidthF += changeX;
                            cropHeightF += changeY;
                        }

                        // These floors apply to both branches after the change, so the
                        // bottom-right corner cannot shrink the crop below 160px on either side.
                        if(cropWidthF < 160) cropWidthF = 160;
                        if(cropHeightF < 160) cropHeightF = 160;
                    }

                    // Stored after processing, so the next move's delta is measured from this
                    // event, not from where the drag began.
                    lastTouchX = touchX;
                    lastTouchY = touchY;

                    // Redraws with the new crop geometry.
                    invalidate();
                }
                // Returning true for every event, ACTION_DOWN included, keeps the later move and
                // up events coming to this listener.
                return true;
            }
        });
    }

    private void layoutImage() {
        // Nothing can be fitted until the view has a positive usable size and setBitmap has
        // supplied an image.
        if (viewWidth == 0 || viewHeight == 0 || bitmap == null) {
            return;
        }

        // The crop's position and size are captured as fractions of the old displayed image so
        // they survive a resize. On the first call scaledWidth is 0, and float division yields
        // Infinity or NaN without throwing. Those values go unused because the -1 branch runs.
        float percentage_left = (cropLeft - imageLeft) / (float)scaledWidth;
        float percentage_top = (cropTop - imageTop) / (float)scaledHeight;
        float percentage_width = cropWidthF / (float)scaledWidth;
        float percentage_height = cropHeightF / (float)scaledHeight;

        float bitmapWidth = bitmap.getWidth();
        float bitmapHeight = bitmap.getHeight();
        float widthAspect = viewWidth / bitmapWidth;
        float heightAspect = viewHeight / bitmapHeight;
        // Fits the image inside the view while keeping its aspect ratio. For example, a 1000x800
        // view and a 2000x1000 bitmap give widthAspect 0.5 and heightAspect 0.8. The else branch
        // runs, giving scaledWidth 1000 and scaledHeight ceil(1000*0.5)=500.
        if (widthAspect > heightAspect) {
            scaledHeight = viewHeight;
            scaledWidth = (int)Math.ceil(bitmapWidth * heightAspect);
        }
        else {
            scaledWidth = viewWidth;
            scaledHeight = (int)Math.ceil(bitmapHeight * widthAspect);
        }

        // Centres the image in the usable area, then shifts it by the 14dp margin that viewWidth
        // and viewHeight exclude.
        imageLeft = (viewWidth - scaledWidth) / 2 + dpToPx(14);
        imageTop = (viewHeight - scaledHeight) / 2 + dpToPx(14);

        // First placement. Continuing the example without lockAspect, scaledWidth 1000 exceeds
        // 500, so the crop becomes a 500x500 square at the image top, with cropLeft (1000-500)/2
        // plus the margin.
        if(cropLeft == -1 && cropTop == -1) {
            if (lockAspect) {
                cropTop = imageTop;
                cropLeft = imageLeft;
                cropWidthF = scaledWidth;
                cropHeightF = scaledHeight;
            } else if (scaledWidth > scaledHeight) {
                cropTop = imageTop;
                cropLeft = (viewWidth - scaledHeight) / 2 + dpToPx(14);

                cropWidthF = scaledHeight;
                cropHeightF = scaledHeight;
            } else {
                cropLeft = imageLeft;
                cropTop = (viewHeight - scaledWidth) / 2 + dpToPx(14);

                cropWidthF = scaledWidth;
                cropHeightF = scaledWidth;
            }
        } else {
            // Later layouts rebuild the crop from the saved fractions, so it keeps the same part
            // of the image at the new size.
            cropLeft = imageLeft + (percentage_left * (float)scaledWidth);
            cropTop = imageTop + (percentage_top * (float)scaledHeight);
            cropWidthF = percentage_width * (float)scaledWidth;
            cropHeightF = percentage_height * (float)scaledHeight;
        }

        invalidate();
    }

    /**
     * Resizes to newWidth while keeping the aspect ratio, enlarging smaller images too. For
     * example, a 2000x1000 bitmap with newWidth 1000 has aspect 2.0 and becomes 1000x500.
     */
    public Bitmap scaleBitmap(Bitmap bm, int newWidth) {
        float aspectRatio = bm.getWidth() / (float)bm.getHeight();
        Bitmap scaledBitmap;

        if (aspectRatio > 0) {
            int newHeight = (int) (newWidth / aspectRatio);
            scaledBitmap = Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
        } else {
            int newWidthActual = (int) (newWidth * aspectRatio);
            scaledBitmap = Bitmap.createScaledBitmap(bm, newWidthActual, newWidth, true);
        }

        return scaledBitmap;
    }

    /**
     * Converts the view-space crop to bitmap pixels through fractions of the displayed size.
     * Height is divided by scaledWidth and multiplied by the bitmap width. Because the image is
     * scaled uniformly, that is the same factor as bitmap height over scaledHeight, apart from
     * ceil rounding. In the earlier example, a 500x500 crop at offset 250,0 gives left 500, top 0,
     * width 1000, height 1000.
     */
    public Bitmap getBitmap(){
        float percentage_left = (cropLeft - imageLeft) / (float)scaledWidth;
        float percentage_top = (cropTop - imageTop) / (float)scaledHeight;
        float percentage_width = cropWidthF / (float)scaledWidth;
        float percentage_height = cropHeightF / (float)scaledWidth;

        int left = (int)(percentage_left * (float)bitmap.getWidth());
        int top = (int)(percentage_top * (float)bitmap.getHeight());
        int width = (int)(percentage_width * (float)bitmap.getWidth());
        int height = (int)(percentage_height * (float)bitmap.getWidth());

        // Clamps the region to the bitmap so Bitmap.createBitmap is not asked for pixels beyond
        // its edges.
        if(left < 0) left = 0;
        if(top < 0) top = 0;

        if(left + width > bitmap.getWidth()) width = bitmap.getWidth() - left;
        if(top + height > bitmap.getHeight()) height = bitmap.getHeight() - top;

        // Recorded before extraction, so getImageCoordinates reports this region even if the
        // extraction below fails.
        cropX = left;
        cropY = top;
        cropWidth = width;
        cropHeight = height;

        Bitmap actualBitmap = null;

        try {
            // Cuts the region out and rescales it to 1000px wide.
            actualBitmap = scaleBitmap(Bitmap.createBitmap(bitmap, left, top, width, height),1000);
            return actualBitmap;
        } catch (Throwable e) {
            ErrorLogger.logWithContext(e, getContext());
            System.gc();

            try {
                actualBitmap = scaleBitmap(Bitmap.createBitmap(bitmap, left, top, width, height),1000);
                return actualBitmap;
            } catch (Throwable e2){
                ErrorLogger.logWithContext(e, getContext());
            }
        }
        return null;
    }

    /**
     * Reports the region recorded by the last getBitmap call, or all zeros before one. x and y are
     * the top-left corner, x2 and y2 are x+w and y+h, and w and h are the size.
     */
    public HashMap<String, Integer> getImageCoordinates(){
        HashMap<String, Integer> hashMap = new HashMap<>();
        hashMap.put("x", cropX);
        hashMap.put("y", cropY);
        hashMap.put("x2", cropX + cropWidth);
        hashMap.put("y2", cropY + cropHeight);
        hashMap.put("w", cropWidth);
        hashMap.put("h", cropHeight);

        return hashMap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing errors are logged so that the overlay below is still painted.
        if (bitmapDrawable != null) {
            try {
                bitmapDrawable.setBounds(imageLeft, imageTop, imageLeft + scaledWidth, imageTop + scaledHeight);
                bitmapDrawable.draw(canvas);
            } catch (Throwable e) {
                ErrorLogger.logWithContext(e, getContext());
            }
        }

        // These four rectangles cover the image outside the crop: a full-width band above, the
        // left and right sides beside it, and a full-width band below.
        canvas.drawRect(imageLeft, imageTop, imageLeft + scaledWidth, cropTop, shadowPaint);
        canvas.drawRect(imageLeft, cropTop, cropLeft, cropTop + cropHeightF, shadowPaint);
        canvas.drawRect(cropLeft + cropWidthF, cropTop, imageLeft + scaledWidth, cropTop + cropHeightF, shadowPaint);
        canvas.drawRect(imageLeft, cropTop + cropHeightF, imageLeft + scaledWidth, imageTop + scaledHeight, shadowPaint);

        canvas.drawRect(cropLeft, cropTop, cropLeft + cropWidthF, cropTop + cropHeightF, borderPaint);

        // Each corner gets an L made of two bars, 20dp long and two strokes thick, inset by one
        // stroke from the border.
        int strokeWeight = dpToPx(1);
        canvas.drawRect(cropLeft + strokeWeight, cropTop + strokeWeight, cropLeft + strokeWeight + dpToPx(20), cropTop + strokeWeight * 3, gridPaint);
        canvas.drawRect(cropLeft + strokeWeight, cropTop + strokeWeight, cropLeft + strokeWeight * 3, cropTop + strokeWeight + dpToPx(20), gridPaint);

        canvas.drawRect(cropLeft + cropWidthF - strokeWeight - dpToPx(20), cropTop + strokeWeight, cropLeft + cropWidthF - strokeWeight, cropTop + strokeWeight * 3, gridPaint);
        canvas.drawRect(cropLeft + cropWidthF - strokeWeight * 3, cropTop + strokeWeight, cropLeft + cropWidthF - strokeWeight, cropTop + strokeWeight + dpToPx(20), gridPaint);

        canvas.drawRect(cropLeft + strokeWeight, cropTop + cropHeightF - strokeWeight - dpToPx(20), cropLeft + strokeWeight * 3, cropTop + cropHeightF - strokeWeight, gridPaint);
        canvas.drawRect(cropLeft + strokeWeight, cropTop + cropHeightF - strokeWeight * 3, cropLeft + strokeWeight + dpToPx(20), cropTop + cropHeightF - strokeWeight, gridPaint);

        canvas.drawRect(cropLeft + cropWidthF - strokeWeight - dpToPx(20), cropTop + cropHeightF - strokeWeight * 3, cropLeft + cropWidthF - strokeWeight, cropTop + cropHeightF - strokeWeight, gridPaint);
        canvas.drawRect(cropLeft + cropWidthF - strokeWeight * 3, cropTop + cropHeightF - strokeWeight - dpToPx(20), cropLeft + cropWidthF - strokeWeight, cropTop + cropHeightF - strokeWeight, gridPaint);

        // With i = 1 and 2, this draws 1dp vertical and horizontal lines at one and two thirds of
        // the crop, splitting it into a 3x3 grid.
        for(int i = 1; i < 3; i++){
            canvas.drawRect(cropLeft + (cropWidthF / 3 * i), cropTop + strokeWeight, cropLeft + strokeWeight + (cropWidthF / 3 * i), cropTop + cropHeightF - strokeWeight, gridPaint);
            canvas.drawRect(cropLeft + strokeWeight,  cropTop + (cropHeightF / 3 * i), cropLeft - strokeWeight + cropWidthF, cropTop + (cropHeightF / 3 * i) + strokeWeight, gridPaint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Removes 14dp on each side. layoutImage adds the 14dp back as the image's offset.
        viewWidth = (right - left) - dpToPx(28);
        viewHeight = (bottom - top) - dpToPx(28);
        // Runs on every layout pass, so any size change refits the image and rescales the crop.
        layoutImage();
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // The drawable wraps the bitmap for onDraw. requestLayout leads to onLayout and so to
        // layoutImage. The crop fields are not reset, so a replacement bitmap keeps the current
        // crop proportions.
        bitmapDrawable = new BitmapDrawable(getResources(), this.bitmap);
        requestLayout();
    }
}
