package com.zoho.creator.ui.form;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.view.View;
import com.zoho.creator.ui.base.ZCBaseActivity;

import java.util.ArrayList;

/**
 * Hosts the annotation views. The static scale multiplies every stroke width, inset and handle
 * size, so all DrawView instances share one density factor.
 */
public class ImageAnnotateActivity extends ZCBaseActivity {
    public static float scale;
    Drawable cornerBall;
	/**
	 * Default stroke size that each new DrawView copies at construction time.
	 */
	int shapeSize;

        @SuppressLint({ "ClickableViewAccessibility", "NewApi" })
        public class DrawView extends View {
            private Paint paint;
            int viewType;
            int top;
            int right;
            int bottom;
            int left;
            boolean hasGainedFocus;
            RectF r;
            Point[] points;
            int groupId;
            public DrawView(Context context,int viewType) {
                super(context);
                getWindowManager().getDefaultDisplay().getWidth();
                getWindowManager().getDefaultDisplay().getHeight();
                groupId = -1;
                isDraggable = false;
                hasGainedFocus = true;
                // This value is replaced by the constructor argument at the end of the
                // constructor, so only the argument decides the shape.
                this.viewType = 1;
                points = new Point[4];

                r = new RectF(0,0,0,0);
                left =right=top= bottom=0;
                path = new Path();
                arrowHeadPath = new Path();
                arrowWidth = arrowHeight = 0;
                area = (float)0;
                colorCode = "#000000";
                endPointX = endPointY = startPointX = startPointY = 0;
                viewleft = viewright = viewtop = viewbottom = 0;
                rectF = new RectF();
                region = new Region();
                tempRegion = new Region();
                paint = new Paint();
                new PathMeasure();
                colorType = 5;
                transparentCode = "#20000000";
                // Copied once here, so later changes to the outer shapeSize do not resize shapes
                // that already exist.
                shapeSizeforEachElement = shapeSize;
                // -1 is the value setLength also stores for non-editable views.
                distFromTouchPoint = -1;
                isNonEditableView = false;
                setFocusable(true);
                paint = new Paint();
                new Canvas();
                this.viewType = viewType;
            }

            /*
             * left, right, top, bottom denote the values of the top left and bottom right
             * corner of the rectangle. viewType = 1 for rectangle, 2 for circle, 3 for line,
             * 4 for arrow. Left denotes x value of the top-left corner, top denotes y value
             * of the top left corner, right denotes x value of the bottom right corner and
             * bottom denotes y value of the bottom right corner. area is the area of the
             * shape to be drawn. colorCode denotes the color of the shape to be drawn.
             * endPointX is the x value of the endpoint of line/arrow. endPointY is the y
             * value of the endpoint of line/arrow. startPointX is the x value of the startpoint
             * of line/arrow. startPointY is the y value of the startpoint of line/arrow.
             */

            RectF rectF;
            int startPointX, startPointY,viewleft, viewtop, viewright, viewbottom,endPointX, endPointY;
            String transparentCode,colorCode;
            float area;
            Region region;
            Region tempRegion;
            Path arrowHeadPath,path;
            int arrowHeight, arrowWidth;
            private ArrayList<ColorBall> colorballs = new ArrayList<ColorBall>();
            private int balID = 0;
            int colorType;
            boolean isDraggable;
            int shapeSizeforEachElement;
            float distFromTouchPoint;
            boolean isNonEditableView;
            // A non-editable view always stores -1, whatever length is passed in.
            public void setLength(float length) {
                if (isNonEditableView == false)
                    this.distFromTouchPoint = length;
                else distFromTouchPoint = -1;
            }
            public float getLength() {
                return distFromTouchPoint;
            }
            RectF getRectF() {
                return rectF;
            }
            public Paint getPaint() {
                return paint;
            }

            public void setColorBalls(ArrayList<ColorBall> colorBalls) {
                this.colorballs = colorBalls;
            }

            public ArrayList<ColorBall> getColorBalls() {
                return colorballs;
            }

            public void setArrowWidth(int arrowWidth) {
                this.arrowWidth = arrowWidth;
            }

            public int getArrowWidth() {
                return arrowWidth;
            }

            public void setArrowHeight(int arrowHeight) {
                this.arrowHeight = arrowHeight;
            }

            public int getArrowHeight() {
                return arrowHeight;
            }

            public void setPoints(Point[] points)
            {
                this.points = points;
            }
            public Point[] getPoints()
            {
                return points;
            }

            public void setHasGainedFocus(boolean hasGainedFocus)
            {
                this.hasGainedFocus = hasGainedFocus;
            }
            // A non-editable view always stores 0, so its area never counts.
            void setArea(float area) {
                if (isNonEditableView == false)
                    this.area = area;
                else this.area = 0;
            }

            float getArea() {
                return area;
            }

            void setColorCode(String colorCode)
            {
                this.colorCode = colorCode;
            }

            void setStartPointX(int startPointX)
            {
                this.startPointX = startPointX;
            }
            void setStartPointY(int startPointY)
            {
                this.startPointY = startPointY;
            }

            void setEndPointX(int endPointX)
            {
                this.endPointX = endPointX;
            }
            void setEndPointY(int endPointY)
            {
                this.endPointY = endPointY;
            }

            public void setCircleX(int circleX)
            {
            }
            public void setCircleY(int circleY)
            {
            }

            public void setCircleRadius(int circleRadius)
            {
            }

            Region getRegion()
            {
                return region;
            }
            Region getTempRegion()
            {
                return tempRegion;
            }
            // Maps a palette index to an opaque stroke color and a fill color with alpha 0x20,
            // about 12% opacity. Only 1 to 5 are mapped. Any other index still updates colorType
            // but keeps the previous color strings.
            void setColorCode(int colorType )
            {
                this.colorType = colorType;
                if(colorType==1)
                {
                    colorCode = "#FF0000";
                    transparentCode = "#20FB1B2E";
                }
                else if(colorType==2)
                {
                    colorCode = "#0CFF00";
                    transparentCode = "#2029FC2E";
                }
                else if(colorType==3)
                {
                    colorCode = "#013EFB";
                    transparentCode = "#20364EFA";
                }
                else if(colorType==4)
                {
                    colorCode = "#FFFF09";
                    transparentCode = "#20F7FD37";
                }
                else if(colorType==5)
                {
                    colorCode = "#000000";
                    transparentCode = "#20000000";
                }
            }

            @Override
            protected void onDraw(Canvas canvas) {
            	paint.setAntiAlias(true);
                paint.setDither(true);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.parseColor(colorCode));
                if(viewType == 1)
                {
                	// The four corners are expected to be set in order, so a null last corner
                	// means the rectangle is not ready yet and nothing is drawn.
                	if(points[3]==null)return;
	                // Builds the bounding box from the four corners, so they may come in any
	                // order. For example, corners (50,80), (10,80), (10,20) and (50,20) give left
	                // 10, top 20, right 50 and bottom 80.
	                left= points[0].x;
	                top = points[0].y;
	                right = points[0].x;
	                bottom = points[0].y;
	                
	                for(int index=1; index<points.length; index++){
               	 	left= (left>points[index].x)?points[index].x:left;
               	 	right= (right<points[index].x)?points[index].x:right;
               	 	top= (top>points[index].y)?points[index].y:top;
               	 	bottom= (bottom<points[index].y)?points[index].y:bottom;
	                }
                 paint.setAntiAlias(true);
                 paint.setDither(true);
                 paint.setStrokeJoin(Paint.Join.ROUND);
                 paint.setStyle(Paint.Style.STROKE);
                 // When focused, a translucent fill is drawn first so the outline stroke lands on
                 // top of it.
                 if(hasGainedFocus)
                 {
                     paint.setStyle(Paint.Style.FILL);
                     paint.setStrokeWidth(ImageAnnotateActivity.scale*2);
                     paint.setColor(Color.parseColor(transparentCode));
                     canvas.drawRect(left, top, right, bottom, paint);
                 }
                 paint.setStyle(Paint.Style.STROKE);
                 paint.setStrokeWidth(shapeSizeforEachElement * ImageAnnotateActivity.scale);
                 paint.setColor(Color.parseColor(colorCode));
                 // The stroke is centered on the rectangle edge. Each size pulls the edge inward
                 // by a fixed amount: 2 gives 0, 4 gives 1, 6 gives 2, and any other size gives 3,
                 // all times scale. For example, size 6 with scale 2 draws a 12 px stroke on a box
                 // shrunk by 4 px on each side.
                 if(shapeSizeforEachElement==2)canvas.drawRect(left, top, right, bottom, paint);
                 else if(shapeSizeforEachElement==4)canvas.drawRect(left +1*ImageAnnotateActivity.scale, top +1*ImageAnnotateActivity.scale, right -1*ImageAnnotateActivity.scale,  bottom -1*ImageAnnotateActivity.scale, paint);
                 else if(shapeSizeforEachElement==6)canvas.drawRect(left +2*ImageAnnotateActivity.scale, top +2*ImageAnnotateActivity.scale, right -2*ImageAnnotateActivity.scale,  bottom -2*ImageAnnotateActivity.scale, paint);
                 else canvas.drawRect(left +3*ImageAnnotateActivity.scale, top +3*ImageAnnotateActivity.scale, right -3*ImageAnnotateActivity.scale,  bottom -3*ImageAnnotateActivity.scale, paint);
                 if(hasGainedFocus)
                 {
	                 // Handles are drawn last so they sit above the outline. Each one is a square
	                 // of 20*scale centered on its ball. This branch reuses the shared cornerBall
	                 // drawable from the outer class, so that drawable must be set before a
	                 // focused rectangle is drawn.
	                 for(int pos =0;pos<colorballs.size();pos++)
	                 {
	                     ColorBall tempBall = colorballs.get(pos);
	                     cornerBall.setBounds(tempBall.getX()-(int)(10*ImageAnnotateActivity.scale),tempBall.getY()- (int)(10*ImageAnnotateActivity.scale),tempBall.getX()+ (int)(10*ImageAnnotateActivity.scale),tempBall.getY()+(int)(10*ImageAnnotateActivity.scale));
	                     cornerBall.draw(canvas);
	                 }
                 }
                }
                else if(viewType == 2)
                {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(Color.parseColor(colorCode));
                    paint.setStrokeWidth(2 * ImageAnnotateActivity.scale);
                    // The same readiness rule as for rectangles applies: the oval is bounded by
                    // the box of the four corners.
                    if(points[3]==null)return;
	                left= points[0].x;
	                top = points[0].y;
	                right = points[0].x;
	                bottom = points[0].y;
	                for(int index=1; index<points.length; index++){
               	 		left= (left>points[index].x)?points[index].x:left;
                 		right= (right<points[index].x)?points[index].x:right;
               	 		top= (top>points[index].y)?points[index].y:top;
                 		bottom= (bottom<points[index].y)?points[index].y:bottom;
                 	}
                    paint.setAntiAlias(true);
                    paint.setDither(true);
                    paint.setStrokeJoin(Paint.Join.ROUND);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(2*ImageAnnotateActivity.scale);
                    paint.setColor(Color.parseColor(colorCode));
                    // When focused, a thin box outline and a translucent oval fill are drawn under
                    // the final oval stroke.
                    if(hasGainedFocus)
                    {
                        canvas.drawRect(left, top, right, bottom, paint);
                        paint.setStyle(Paint.Style.FILL);
                        paint.setStrokeWidth(2*ImageAnnotateActivity.scale);
                        paint.setColor(Color.parseColor(transparentCode));
                        r.left = left+3*ImageAnnotateActivity.scale;
                        r.top = top+3 * ImageAnnotateActivity.scale;
                        r.right = right-3*ImageAnnotateActivity.scale;
                        r.bottom = bottom-3*ImageAnnotateActivity.scale;
                        canvas.drawOval(r,paint);
                        for (int pos = 0; pos < colorballs.size(); pos++) {
                            ColorBall tempBall = colorballs.get(pos);
                            // Loads the handle drawable once for each ball on every draw. This
                            // does not use the shared cornerBall.
                            Drawable ballDrawable = getResources().getDrawable(R.drawable.cornerball);
                            ballDrawable.setBounds(tempBall.getX() - (int)(10 * ImageAnnotateActivity.scale), tempBall.getY() - (int)(10 * ImageAnnotateActivity.scale), tempBall.getX() + (int)(10 * ImageAnnotateActivity.scale), tempBall.getY() + (int)(10 * ImageAnnotateActivity.scale));
                            ballDrawable.draw(canvas);
                        }
                    }
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(shapeSizeforEachElement * ImageAnnotateActivity.scale);
                    paint.setColor(Color.parseColor(colorCode));
                    // The oval inset grows with stroke size: sizes 2, 4, 6 and 8 give 3, 4, 5 and
                    // 6 times scale. Any other size leaves r as it was last set. That is the
                    // focus-fill inset when focused, or otherwise the previous draw's values.
                    if(shapeSizeforEachElement==2)
                    {
                        r.left = left+3*ImageAnnotateActivity.scale;
                        r.top = top+3 * ImageAnnotateActivity.scale;
                        r.right = right-3*ImageAnnotateActivity.scale;
                        r.bottom = bottom-3*ImageAnnotateActivity.scale;
                    }
                    else if(shapeSizeforEachElement==4)
                    {
                        r.left = left+4*ImageAnnotateActivity.scale;
                        r.top = top+4 * ImageAnnotateActivity.scale;
                        r.right = right-4*ImageAnnotateActivity.scale;
                        r.bottom = bottom-4*ImageAnnotateActivity.scale;
                    }
                    else if(shapeSizeforEachElement==6)
                    {
                        r.left = left+5*ImageAnnotateActivity.scale;
                        r.top = top+5 * ImageAnnotateActivity.scale;
                        r.right = right-5*ImageAnnotateActivity.scale;
                        r.bottom = bottom-5*ImageAnnotateActivity.scale;
                    }
                    else if(shapeSizeforEachElement==8)
                    {
                        r.left = left+6*ImageAnnotateActivity.scale;
                        r.top = top+6 * ImageAnnotateActivity.scale;
                        r.right = right-6*ImageAnnotateActivity.scale;
                        r.bottom = bottom-6*ImageAnnotateActivity.scale;
                    }
                    canvas.drawOval(r, paint);

                }
                else if(viewType == 3)
                {
                    // A white line 3*scale wider is drawn under the colored line, so a focused
                    // line shows a light halo of 1.5*scale on each side.
                    if(hasGainedFocus)
                    {
                        paint.setStrokeWidth((shapeSizeforEachElement + 3) * ImageAnnotateActivity.scale);
                        paint.setColor(Color.parseColor("#FFFFFF"));
                        path.reset();
                        path.setFillType(Path.FillType.EVEN_ODD);
                        path.moveTo(startPointX, startPointY);
                        path.lineTo(endPointX, endPointY);
                        canvas.drawPath(path, paint);
                        paint.setAntiAlias(true);
                        paint.setDither(true);
                        paint.setStrokeJoin(Paint.Join.ROUND);
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setColor(Color.parseColor(colorCode));
                    }
                    // This stroke width must be set again after the halo pass, because the halo
                    // pass left a wider width on the paint.
                    paint.setStrokeWidth(shapeSizeforEachElement * ImageAnnotateActivity.scale);
                    path.reset();
                    path.setFillType(Path.FillType.EVEN_ODD);
                    path.moveTo(startPointX, startPointY);
                    path.lineTo(endPointX, endPointY);
                    canvas.drawPath(path, paint);
                    if(hasGainedFocus)
                    {
                        for(int pos = 0;pos<colorballs.size();pos++)
                        {
                            ColorBall tempBall = colorballs.get(pos);
                            Drawable ballDrawable = getResources().getDrawable(R.drawable.cornerball);
                            ballDrawable.setBounds(tempBall.getX() - (int) (10 * ImageAnnotateActivity.scale), tempBall.getY() - (int) (10 * ImageAnnotateActivity.scale), tempBall.getX() + (int) (10 * ImageAnnotateActivity.scale), tempBall.getY() + (int) (10 * ImageAnnotateActivity.scale));
                            ballDrawable.draw(canvas);
                        }
                    }


                }
                else if(viewType == 4)
                {
                    if(hasGainedFocus)
                    {
                        paint.setStrokeWidth((shapeSizeforEachElement + 3) * ImageAnnotateActivity.scale);
                        paint.setColor(Color.parseColor("#FFFFFF"));
                        path.reset();
                        arrowHeadPath.reset();
                        path.setFillType(Path.FillType.EVEN_ODD);
                        path.moveTo(startPointX, startPointY);
                        path.lineTo(endPointX, endPointY);
                        // The line direction in radians, measured from the start point toward the
                        // end point. atan2 handles vertical lines, where the x difference is 0.
                        double angle = Math.atan2((float) endPointY - startPointY, (float) endPointX - startPointX);

                        canvas.drawPath(path, paint);

                        paint.setStrokeWidth(shapeSizeforEachElement * ImageAnnotateActivity.scale);
                        // The halo head's tip is pushed 3*scale past the end point along the line,
                        // and its sides are 25*scale long instead of 20. This lets the white head
                        // stick out around the colored head drawn later.
                        float tipX = (float) (endPointX + ImageAnnotateActivity.scale *3 * Math.cos(angle)),
                                tipY = (float) (endPointY + ImageAnnotateActivity.scale *3 * Math.sin(angle));

                        arrowHeadPath.setFillType(Path.FillType.EVEN_ODD);
                        arrowHeadPath.moveTo(tipX, tipY);
                        // Each side of the head is turned 30 degrees (PI/6) away from the reversed
                        // line direction. For example, with angle 0, scale 1 and the end at
                        // (100,0), the sides run to about (82.7,-10) and (82.7,10).
                        arrowHeadPath.lineTo((float) (tipX - (ImageAnnotateActivity.scale *25) * Math.cos(angle - Math.PI / 6)), (float) (tipY - (ImageAnnotateActivity.scale *25) * Math.sin(angle - Math.PI / 6)));
                        arrowHeadPath.lineTo((float) (tipX - (ImageAnnotateActivity.scale *25) * Math.cos(angle + Math.PI / 6)), (float) (tipY - (ImageAnnotateActivity.scale *25) * Math.sin(angle + Math.PI / 6)));
                        arrowHeadPath.lineTo(tipX, tipY);

                        canvas.drawPath(arrowHeadPath, paint);

                        paint.setAntiAlias(true);
                        paint.setDither(true);
                        paint.setStrokeJoin(Paint.Join.ROUND);
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setColor(Color.parseColor(colorCode));

                    }
                    paint.setStrokeWidth(shapeSizeforEachElement * ImageAnnotateActivity.scale);
                    path.reset();
                    arrowHeadPath.reset();
	                path.setFillType(Path.FillType.EVEN_ODD);
                    path.moveTo(startPointX, startPointY);
                    path.lineTo(endPointX, endPointY);
                    // The angle is computed again here because the value in the focus block is
                    // local to that block.
                    double angle = Math.atan2((float) endPointY - startPointY, (float) endPointX - startPointX);

                    canvas.drawPath(path, paint);

                    //draw arrow head
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    arrowHeadPath.setFillType(Path.FillType.EVEN_ODD);
                    arrowHeadPath.moveTo(endPointX, endPointY);
                    arrowHeadPath.lineTo((float) (endPointX - (ImageAnnotateActivity.scale *20) * Math.cos(angle - Math.PI / 6)), (float) (endPointY - (ImageAnnotateActivity.scale *20) * Math.sin(angle - Math.PI / 6)));
                    arrowHeadPath.lineTo((float) (endPointX - (ImageAnnotateActivity.scale *20) * Math.cos(angle + Math.PI / 6)), (float) (endPointY - (ImageAnnotateActivity.scale *20) * Math.sin(angle + Math.PI / 6)));
                    arrowHeadPath.close();

                    canvas.drawPath(arrowHeadPath, paint);

                    // The region is clipped to the line's bounding box grown by 30 px on every
                    // side, so a line that is exactly horizontal or vertical still gets a clip box
                    // with non-zero height or width.
                    path.computeBounds(rectF, true);
                    rectF.set(rectF.left - 30, rectF.top - 30, rectF.right + 30, rectF.bottom + 30);
                    tempRegion.set((int)rectF.left, (int)rectF.top, (int)rectF.right, (int)rectF.bottom);
                    region.setPath(path, tempRegion);

                    // The path is closed only after the region has been built, so the region comes
                    // from the open line.
                    path.close();

                    if(hasGainedFocus)
                    {
                        for(int pos = 0;pos<colorballs.size();pos++)
                        {
                            ColorBall tempBall = colorballs.get(pos);
                            Drawable ballDrawable = getResources().getDrawable(R.drawable.cornerball);
                            ballDrawable.setBounds(tempBall.getX() - (int) (10 * ImageAnnotateActivity.scale), tempBall.getY() - (int) (10 * ImageAnnotateActivity.scale), tempBall.getX() + (int) (10 * ImageAnnotateActivity.scale), tempBall.getY() + (int) (10 * ImageAnnotateActivity.scale));
                            ballDrawable.draw(canvas);
                        }
                    }
                }
            }

            // Controls whether setLength and setArea store their values or fall back to -1 and 0.
            // Only values set after this call are affected.
            public void setIsNonEditableView(boolean isNonEditableView) {
                this.isNonEditableView = isNonEditableView;
            }

            public boolean isNonEditableView() {
                return isNonEditableView;
            }
        }
    }
