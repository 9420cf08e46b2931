package com.zoho.creator.ui.form;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import androidx.appcompat.widget.Toolbar;
import com.zoho.creator.framework.model.components.report.ZCRecordValue;
import com.zoho.creator.ui.base.ZCBaseActivity;
import com.zoho.creator.ui.base.ZCBaseUtil;
import com.zoho.creator.ui.base.ZCCustomTextView;
import com.zoho.creator.ui.base.theme.ui.ZCTheme;

import java.util.ArrayList;

public class ImageAnnotateActivity extends ZCBaseActivity{
	public class TextRelativeLay extends RelativeLayout {
		private ArrayList<ColorBall> colorballs;
		boolean isKeyBoardShown;
		Point[] points;
		Paint paint;
		String colorCode;
		int viewType;
		boolean hasGainedFocus;
		float area;
		int tempLeft;
		int tempTop;
		boolean revertWidthHeight;
		int tempHeight;
		String transparentCode;
		int textSize;
		int colorType;
		float distFromTouchPoint;
		boolean isNonEditableView;

		public TextRelativeLay(Context context, int viewType) {
			super(context);
			this.points = new Point[4];
			this.colorballs = new ArrayList<>();
			this.hasGainedFocus = true;
			this.viewType = 1;
			ImageAnnotateActivity.this.getWindowManager().getDefaultDisplay().getWidth();
			ImageAnnotateActivity.this.getWindowManager().getDefaultDisplay().getHeight();
			new RectF(0.0f, 0.0f, 0.0f, 0.0f);
			new Path();
			new Path();
			this.area = 0.0f;
			this.colorCode = "#000000";
			this.tempLeft = 0;
			this.tempTop = 0;
			this.revertWidthHeight = false;
			this.tempHeight = 0;
			this.transparentCode = "#20000000";
			this.textSize = 12;
			this.colorType = 5;
			this.distFromTouchPoint = -1.0f;
			this.isNonEditableView = false;
			setWillNotDraw(false);
			this.paint = new Paint();
			setFocusable(true);
			this.viewType = viewType;
		}


		/**
		 * colorType 1-4 pick red, green, blue and yellow, and 5 is black. Each comes with a tint
		 * whose 0x20 alpha is used for transparentCode. Values outside 1-5 leave both codes
		 * unchanged.
		 */
		void setColorCode(int colorType) {
			this.colorType = colorType;
			if (colorType == 1) {
				this.colorCode = "#FF0000";
				this.transparentCode = "#20FB1B2E";
			} else if (colorType == 2) {
				this.colorCode = "#0CFF00";
				this.transparentCode = "#2029FC2E";
			} else if (colorType == 3) {
				this.colorCode = "#013EFB";
				this.transparentCode = "#20364EFA";
			} else if (colorType == 4) {
				this.colorCode = "#FFFF09";
				this.transparentCode = "#20F7FD37";
			} else if (colorType == 5) {
				this.colorCode = "#000000";
				this.transparentCode = "#20000000";
			}
		}

		/**
		 * A non-editable view always reports -1, so touches never select it.
		 */
		public void setLength(float distFromTouchPoint) {
			if (!this.isNonEditableView) {
				this.distFromTouchPoint = distFromTouchPoint;
			} else {
				this.distFromTouchPoint = -1.0f;
			}
		}

		public float getLength() {
			return this.distFromTouchPoint;
		}

		public Paint getTextViewPaint() {
			return this.paint;
		}

		public void setColorBalls(ArrayList<ColorBall> colorballs) {
			this.colorballs = colorballs;
		}

		public ArrayList<ColorBall> getColorBalls() {
			return this.colorballs;
		}

		public void setPoints(Point[] points) {
			this.points = points;
		}

		public Point[] getPoints() {
			return this.points;
		}

		public void setHasGainedFocus(boolean hasGainedFocus) {
			this.hasGainedFocus = hasGainedFocus;
		}

		/**
		 * A non-editable view always reports area 0.
		 */
		void setArea(float area) {
			if (!this.isNonEditableView) {
				this.area = area;
			} else {
				this.area = 0.0f;
			}
		}

		float getArea() {
			return this.area;
		}

		void setColorCode(String colorCode) {
			this.colorCode = colorCode;
		}

		protected void onDraw(Canvas canvas) {
			this.paint.setAntiAlias(true);
			this.paint.setDither(true);
			this.paint.setStrokeJoin(Paint.Join.ROUND);
			this.paint.setStyle(Paint.Style.STROKE);
			this.paint.setColor(Color.parseColor(this.colorCode));
		}

		/**
		 * Records every touch into the activity's shared intercept fields and always consumes the
		 * event, so children never get touches directly. case 0, 1 and 2 are ACTION_DOWN,
		 * ACTION_UP and ACTION_MOVE.
		 */
		public boolean onInterceptTouchEvent(MotionEvent event) {
			ImageAnnotateActivity.this.interceptmotionevent = event.getAction();
			ImageAnnotateActivity.this.interceptX = (int) event.getX();
			ImageAnnotateActivity.this.interceptY = (int) event.getY();
			switch (ImageAnnotateActivity.this.interceptmotionevent) {
				case 0:
					// A new touch closes any open shape popup first.
					if (ImageAnnotateActivity.this.isLineArrowWindowOpened) {
						ImageAnnotateActivity.this.hideLinePopupWindow();
					}
					if (ImageAnnotateActivity.this.isRectCircleWindowOpened) {
						ImageAnnotateActivity.this.hideRectPopupWindow();
					}
					ImageAnnotateActivity.this.actionDownInterceptX = (int) event.getX();
					ImageAnnotateActivity.this.actionDownInterceptY = (int) event.getY();
					break;
				case 1:
					if (this.hasGainedFocus && ImageAnnotateActivity.this.isTextMoved) {
						((EditText) getChildAt(0)).setCursorVisible(true);
						return true;
					}
					break;
				case 2:
					// a move beyond the touch slop counts as dragging the text
					if (Math.abs(ImageAnnotateActivity.this.interceptX - ImageAnnotateActivity.this.actionDownInterceptX) > ImageAnnotateActivity.scale * 8.0f || Math.abs(ImageAnnotateActivity.this.interceptY - ImageAnnotateActivity.this.actionDownInterceptY) > ImageAnnotateActivity.scale * 8.0f) {
						ImageAnnotateActivity.this.isTextMoved = true;
						if (this.hasGainedFocus) {
							((EditText) getChildAt(0)).setCursorVisible(true);
							return true;
						}
					}
					break;
			}
			if (!this.hasGainedFocus) {
				((EditText) getChildAt(0)).setCursorVisible(false);
			}
			return true;
		}

		public void setIsNonEditableView(boolean isNonEditableView) {
			this.isNonEditableView = isNonEditableView;
		}

		public boolean isNonEditableView() {
			return this.isNonEditableView;
		}
	}
	public static float scale;
	int actionDownInterceptX;
	int actionDownInterceptY;
	Bitmap bitmap;
	int heightReducedFromDeviceHeight;
	int interceptX;
	int interceptY;
	int interceptmotionevent;
	boolean isLineArrowWindowOpened;
	boolean isRectCircleWindowOpened;
	boolean isTextMoved;
	Drawable colorPopUpSelectedColorBackgroundDrawable;
	RelativeLayout parentlay;
	RelativeLayout rel = null;
	ZCRecordValue recValue;

	/**
	 * Maps a stored hex colour to its colorType 1-5. Any unknown hex falls back to 5, black.
	 * viewType 5 means view is a TextRelativeLay with its EditText at child 0; anything else is
	 * treated as a DrawView.
	 */
	void convertHashCodeToColor(String colorHex, View view, int viewType) {
		int colorType;
		if (colorHex.equals("#FF0000")) {
			colorType = 1;
		} else if (colorHex.equals("#0CFF00")) {
			colorType = 2;
		} else if (colorHex.equals("#013EFB")) {
			colorType = 3;
		} else if (colorHex.equals("#FFFF09")) {
			colorType = 4;
		} else {
			colorHex.equals("#000000");
			colorType = 5;
		}
		if (viewType == 5) {
			TextRelativeLay textRelativeLay = (TextRelativeLay) view;
			textRelativeLay.setColorCode(colorType);
			((EditText) textRelativeLay.getChildAt(0)).setTextColor(Color.parseColor(textRelativeLay.colorCode));
			return;
		}
		DrawView drawView = (DrawView) view;
		drawView.setColorCode(colorType);
		drawView.invalidate();
	}

	// Distance from the point to its foot on the line, or -1 when the foot lies outside the segment's bounds.
	float isPointLieOnLine(float startX, float startY, float endX, float endY, float pointX, float pointY) {
		float slope = (endY - startY) / (endX - startX);
		float intercept;
		float perpendicularSlope;
		if (!Float.isNaN(slope) && !Float.isInfinite(slope)) {
			intercept = startY - (slope * startX);
			perpendicularSlope = (-1.0f) / slope;
		} else {
			// When the line is vertical the perpendicular is horizontal, so its slope is 0 and
			// intercept holds startX, the x every point on the line shares.
			perpendicularSlope = 0.0f;
			intercept = startX;
		}
		float perpendicularIntercept;
		if (!Float.isNaN(perpendicularSlope) && !Float.isInfinite(perpendicularSlope)) {
			perpendicularIntercept = pointY - (perpendicularSlope * pointX);
		} else {
			// Reached when slope is 0 (horizontal line): -1/0 is infinite, so the perpendicular is
			// vertical and its x is simply pointX.
			perpendicularIntercept = pointX;
		}
		float footX;
		float footY;
		if (!Float.isNaN(slope) && !Float.isNaN(perpendicularSlope) && !Float.isInfinite(slope) && !Float.isInfinite(perpendicularSlope)) {
			// Solves slope*x + intercept = perpendicularSlope*x + perpendicularIntercept. For a
			// line y = x (slope 1, intercept 0) and the point (0, 2): perpendicular slope -1,
			// intercept 2, so footX = 2/2 = 1 and footY = 1.
			footX = (perpendicularIntercept - intercept) / (slope - perpendicularSlope);
			footY = (slope * footX) + intercept;
		} else if (!Float.isNaN(perpendicularSlope) && !Float.isInfinite(perpendicularSlope)) {
			// Vertical line: the foot keeps the line's x and takes the point's y, which the
			// perpendicular intercept holds here.
			footX = startX;
			footY = perpendicularIntercept;
		} else {
			// Horizontal line: the foot takes the point's x and keeps the line's y.
			footX = perpendicularIntercept;
			footY = startY;
		}
		float sqrt = (float) Math.sqrt((double) (((footX - pointX) * (footX - pointX)) + ((footY - pointY) * (footY - pointY))));
		// Both coordinate checks accept start and end in either order, so segments drawn
		// right-to-left or bottom-to-top behave the same.
		if (((footX >= startX - boundaryValue() && footX <= boundaryValue() + endX) || (footX <= startX + boundaryValue() && footX >= endX - boundaryValue()))
				&& ((footY >= startY - boundaryValue() && footY <= boundaryValue() + endY) || (footY <= startY + boundaryValue() && footY >= endY - boundaryValue()))) {
			return sqrt;
		}
		return -1.0f;
	}

	/**
	 * Hit-tests a line, or an arrow when shapeType is 4, against a touch point. When childIndex is
	 * not -1 it also stores on that DrawView how far the touch lies beyond the stroke: 0 inside
	 * the stroke width, -1 on a miss.
	 */
	boolean isPointLieOnLineArrow(int startX, int startY, int endX, int endY, int touchX, int touchY, int shapeType, int childIndex) {
		float distance;
		if (shapeType == 4) {
			// for an arrow the two head strokes are checked as well
			double atan2 = Math.atan2((float) endY - startY, (float) endX - startX);
			distance = isPointLieOnLine((float) startX, (float) startY, (float) endX, (float) endY, (float) touchX, (float) touchY);
			// 0.5235987755982988 is pi/6, so each head stroke sits 30 degrees off the shaft and is
			// scale * 20 pixels long, ending at the arrow tip.
			double firstHeadAngle = atan2 - 0.5235987755982988d;
			float firstHeadX = (float) (((double) endX) - (((double) (scale * 20.0f)) * Math.cos(firstHeadAngle)));
			float firstHeadY = (float) (((double) endY) - (((double) (scale * 20.0f)) * Math.sin(firstHeadAngle)));
			double secondHeadAngle = atan2 + 0.5235987755982988d;
			float secondHeadX = (float) (((double) endX) - (((double) (scale * 20.0f)) * Math.cos(secondHeadAngle)));
			float secondHeadY = (float) (((double) endY) - (((double) (scale * 20.0f)) * Math.sin(secondHeadAngle)));
			float firstHeadDistance = isPointLieOnLine(firstHeadX, firstHeadY, (float) endX, (float) endY, (float) touchX, (float) touchY);
			// -1 means a miss, so a head stroke hit replaces the current distance only when the
			// current one missed or is farther.
			if (firstHeadDistance != -1.0f && (distance > firstHeadDistance || distance == -1.0f)) {
				distance = firstHeadDistance;
			}
			float secondHeadDistance = isPointLieOnLine(secondHeadX, secondHeadY, (float) endX, (float) endY, (float) touchX, (float) touchY);
			if (secondHeadDistance != -1.0f && (distance > secondHeadDistance || distance == -1.0f)) {
				distance = secondHeadDistance;
			}
		} else {
			distance = isPointLieOnLine((float) startX, (float) startY, (float) endX, (float) endY, (float) touchX, (float) touchY);
		}
		if (childIndex != -1) {
			int shapeSizeforEachElement = ((DrawView) this.rel.getChildAt(childIndex)).shapeSizeforEachElement;
			if (distance != -1.0f) {
				float shapeSize = (float) shapeSizeforEachElement;
				float currentScale = scale;
				// A touch counts within the stroke half-width plus a 10 * scale margin. With
				// shapeSizeforEachElement 4 and scale 2 that is 28 pixels, and a touch 12 pixels
				// away records a length of 4.
				if (distance <= (shapeSize * currentScale) + (10.0f * currentScale)) {
					if (distance <= shapeSize * currentScale) {
						((DrawView) this.rel.getChildAt(childIndex)).setLength(0.0f);
					} else {
						((DrawView) this.rel.getChildAt(childIndex)).setLength(distance - (shapeSize * scale));
					}
					return true;
				}
			}
			((DrawView) this.rel.getChildAt(childIndex)).setLength(-1.0f);
		}
		return false;
	}

	/**
	 * Tolerance in pixels, scaled by density; scale 2 gives 20.
	 */
	float boundaryValue() {
		return scale * 10.0f;
	}

	// Distance from the touch point to the shape's border; shape 5 counts any point inside as 0, -1 means no hit.
	float findDistanceFromBorder(int left, int right, int top, int bottom, int touchX, int touchY, int shapeType) {
		if (shapeType == 1) {
			// For shape 1 each side is measured only along one axis, because the second term is
			// always 0. The smallest of the four edge distances wins; Math.sqrt never returns -1
			// here, so the -1 checks never fire.
			float distance = (float) Math.sqrt((double) (((left - touchX) * (left - touchX)) + ((touchY - touchY) * (touchY - touchY))));
			float rightDistance = (float) Math.sqrt((double) (((right - touchX) * (right - touchX)) + ((touchY - touchY) * (touchY - touchY))));
			if (rightDistance != -1.0f && (distance > rightDistance || distance == -1.0f)) {
				distance = rightDistance;
			}
			float topDistance = (float) Math.sqrt((double) (((top - touchY) * (top - touchY)) + ((touchX - touchX) * (touchX - touchX))));
			if (topDistance != -1.0f && (distance > topDistance || distance == -1.0f)) {
				distance = topDistance;
			}
			float bottomDistance = (float) Math.sqrt((double) (((bottom - touchY) * (bottom - touchY)) + ((touchX - touchX) * (touchX - touchX))));
			if (bottomDistance == -1.0f || (distance <= bottomDistance && distance != -1.0f)) {
				return distance;
			}
			return bottomDistance;
		} else if (shapeType == 2) {
			// ellipse: intersect the line through the center and the touch point with the ellipse
			float centerX = (float) ((left + right) / 2);
			float centerY = (float) ((top + bottom) / 2);
			// The 3 * scale inset brings the radii in to the stroke, and abs keeps them positive
			// when right < left or bottom < top.
			float radiusX = Math.abs((((float) (right - left)) - (scale * 3.0f)) / 2.0f);
			float radiusY = Math.abs((((float) (bottom - top)) - (scale * 3.0f)) / 2.0f);
			float pointY = (float) touchY;
			float pointX = (float) touchX;
			float slope = (pointY - centerY) / (pointX - centerX);
			float firstX;
			float secondX;
			float firstY;
			float secondY;
			// A touch straight above or below the center gives an infinite slope, and a touch on
			// the center gives NaN. In both cases the two corner-ish points center ± radii stand
			// in for the intersections.
			if (!Float.isInfinite(slope) && !Float.isNaN(slope)) {
				float slopeTimesCenterX = slope * centerX;
				float intercept = centerY - slopeTimesCenterX;
				float lineYAtCenter = slopeTimesCenterX + intercept;
				float slopedRadiusXSquare = (float) Math.pow((double) (radiusX * slope), 2.0d);
				double radiusYDouble = (double) radiusY;
				float denominator = slopedRadiusXSquare + ((float) Math.pow(radiusYDouble, 2.0d));
				float root = (float) Math.sqrt(denominator - Math.pow((double) lineYAtCenter, 2.0d) - Math.pow((double) centerY, 2.0d) + (lineYAtCenter * 2.0f * centerY));
				double centerXDouble = (double) centerX;
				double radiusYSquareTimesCenterX = Math.pow(radiusYDouble, 2.0d) * centerXDouble;
				double slopeDouble = (double) slope;
				double radiusXDouble = (double) radiusX;
				double radiusXSquareTimesSlope = Math.pow(radiusXDouble, 2.0d) * slopeDouble;
				double interceptOffset = (double) (intercept - centerY);
				double rootTerm = (double) (radiusX * radiusY * root);
				firstX = ((float) ((radiusYSquareTimesCenterX - (radiusXSquareTimesSlope * interceptOffset)) + rootTerm)) / denominator;
				secondX = ((float) (((Math.pow(radiusYDouble, 2.0d) * centerXDouble) - ((slopeDouble * Math.pow(radiusXDouble, 2.0d)) * interceptOffset)) - rootTerm)) / denominator;
				firstY = (slope * firstX) + intercept;
				secondY = (slope * secondX) + intercept;
			} else {
				firstX = centerX + radiusX;
				firstY = centerY + radiusY;
				secondX = centerX - radiusX;
				secondY = centerY - radiusY;
			}
			float firstDistance = (float) Math.sqrt((double) (((pointY - firstY) * (pointY - firstY)) + ((pointX - firstX) * (pointX - firstX))));
			float secondDistance = (float) Math.sqrt((double) (((pointY - secondY) * (pointY - secondY)) + ((pointX - secondX) * (pointX - secondX))));
			// Returns the distance to the nearer of the two points where the line meets the
			// ellipse, so shape 2 never yields -1.
			return firstDistance < secondDistance ? firstDistance : secondDistance;
		} else {
			// Shape 5 is a filled-area hit: any touch inside the bounds, edges included, is
			// distance 0.
			if (shapeType == 5) {
				if (touchX > right || touchX < left || touchY < top || touchY > bottom) {
					return -1.0f;
				}
				return 0.0f;
			}
			return -1.0f;
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private void setListenerForToolbarButtons(Toolbar toolbar) {
		if (toolbar != null) {
			RelativeLayout doneActionLayout = (RelativeLayout) toolbar.findViewById(R.id.doneActionLayout);
			RelativeLayout backCancelActionLayout = (RelativeLayout) toolbar.findViewById(R.id.backCancelActionLayout);
			ZCCustomTextView cancelActionTextView = (ZCCustomTextView) backCancelActionLayout.findViewById(R.id.backCancelActionTextView);
			doneActionLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent();
					String annotateJson = ImageAnnotateActivity.this.constructJson(false);
					String tempAnnotateJson = ImageAnnotateActivity.this.constructJson(true);
					// Each child's tag marks its kind: false is a DrawView and true is a
					// TextRelativeLay. The focus indicators are cleared before the drawing cache
					// is captured, so they stay out of the saved bitmap.
					for (int i = 0; i < ImageAnnotateActivity.this.rel.getChildCount(); i++) {
						if (!(Boolean) ImageAnnotateActivity.this.rel.getChildAt(i).getTag()) {
							((DrawView) ImageAnnotateActivity.this.rel.getChildAt(i)).hasGainedFocus = false;
							((DrawView) ImageAnnotateActivity.this.rel.getChildAt(i)).invalidate();
						} else {
							((TextRelativeLay) ImageAnnotateActivity.this.rel.getChildAt(i)).hasGainedFocus = false;
							((TextRelativeLay) ImageAnnotateActivity.this.rel.getChildAt(i)).setBackgroundResource(0);
						}
					}
					// An empty annotation JSON skips the bitmap capture and reports DONE as false;
					// the JSON is still saved on the record.
					if (annotateJson.length() > 0) {
						ImageAnnotateActivity.this.parentlay.setDrawingCacheEnabled(true);
						ImageAnnotateActivity.this.parentlay.buildDrawingCache();
						Bitmap annotatedBitmap = Bitmap.createBitmap(ImageAnnotateActivity.this.parentlay.getDrawingCache());
						ImageAnnotateActivity.this.recValue.setAnnotateJson(annotateJson, tempAnnotateJson);
						ZCBaseUtil.setUserObject("ANNOTATED_IMAGE",annotatedBitmap);
						intent.putExtra("DONE", true);
					} else {
						ImageAnnotateActivity.this.recValue.setAnnotateJson(annotateJson, tempAnnotateJson);
						intent.putExtra("DONE", false);
					}
					intent.putExtra("IS_IMAGE_SET_PROCESS", ImageAnnotateActivity.this.getIntent().getBooleanExtra("IS_CANCEL_REQUIRED", false));
					ZCBaseUtil.setUserObject("BITMAPIMAGE", ImageAnnotateActivity.this.bitmap);
					// -1 is RESULT_OK.
					ImageAnnotateActivity.this.setResult(-1, intent);
					ImageAnnotateActivity.this.finish();
				}
			});
			backCancelActionLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}
	}

	protected void onToggleOfflineAndOnlineMode(boolean isOfflineMode, boolean isModeChanged) {
	}

	public void applyThemeAttributes() {
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linearlayout_scrollview);
		LayerDrawable layerDrawable = (LayerDrawable) getResources().getDrawable(R.drawable.custom_shadow_drawable);
		// mutate() keeps the colour change from affecting other users of the same shared drawable.
		layerDrawable.mutate();
		((GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.custom_shadow_drawable_view_background)).setColor(Color.parseColor("#ececec"));
		linearLayout.setBackgroundDrawable(layerDrawable);
		RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.parentlay);
		((ViewGroup.MarginLayoutParams) relativeLayout.getLayoutParams()).topMargin = (int) (scale * 8.0f);
		// Height reserved above the canvas: title bar plus 1 + 50 + 8 units.
		this.heightReducedFromDeviceHeight = ZCTheme.Companion.getTitleBarHeight(this) + 1 + 50 + 8;
		this.colorPopUpSelectedColorBackgroundDrawable = getResources().getDrawable(R.drawable.circle_for_color);
	}

	public void setPropertyBarBackgroundColor(LinearLayout linearLayout, int color) {
		linearLayout.setBackgroundColor(color);
	}

	protected void onSaveInstanceState(Bundle bundle) {
		// Saves the working annotation under TEMP_ANNOTATE_JSON_DURING_CONFIG so it can be
		// restored after a configuration change.
		bundle.putString("TEMP_ANNOTATE_JSON_DURING_CONFIG", constructJson(true));
		super.onSaveInstanceState(bundle);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
}
