package com.zoho.creator.ui.form;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import com.zoho.creator.framework.model.components.report.ZCRecordValue;
import com.zoho.creator.ui.base.SoftKeyboardHandledLinearLayout;
import com.zoho.creator.ui.base.ZCBaseActivity;
import com.zoho.creator.ui.base.ZCCustomTextView;

/**
 * Image annotation screen. Holds the shared state used while annotating (drawing counters,
 * sizes, popup and property bar views, image matrix data) with its starting values.
 */
public class ImageAnnotateActivity extends ZCBaseActivity {
    /**
     * Static, so every instance of this screen shares one value, and it persists after the
     * activity is gone.
     */
    public static float scale;
    float actualScaleX, actualScaleY;
    float imageContainerLeftMargin, imageContainerTopMargin;
    float actionDownNormalX = 0, actionDownNormalY = 0;
    private boolean isModified;
    private boolean isCrossedBalls;
    private boolean isNonEditableImageAnnotation;
    /**
     * Color.parseColor runs when the activity is constructed and throws on a malformed string, so
     * any replacement value must stay in "#RRGGBB" or "#AARRGGBB" form.
     */
    int propertyBarSelectedPropertyColor = Color.parseColor("#E4E136");
    /**
     * Opaque white, the colour of a property that is not selected.
     */
    int propertyBarDefaultPropertyColor = Color.parseColor("#FFFFFF");
    RelativeLayout rel = null;
    /**
     * Per-shape counters start at zero for each new activity instance.
     */
    int rectCount = 0, circleCount = 0, textCount = 0, lineCount = 0, arrowCount = 0;
    int rectXSize = 50, circleRectSize = 55;
    int lineXSize = 65, arrowXSize = 70;
    int textXSize = 300;
    int textXPosition = 40;
    View previousView = null, currentView = null;
    ImageView img = null;
    int moreWidth;
    /**
     * A new Matrix starts as the identity, so until it is changed the image is drawn
     * untransformed.
     */
    Matrix matrix = new Matrix();
    int devicewidth = 0, deviceheight = 0;
    RelativeLayout parentlay = null;
    int maxHeight = 0, maxWidth = 0;
    boolean doChanges = false, move = false,
            isSameView = false;
    Drawable cornerBall = null;
    /**
     * Starts as an empty rectangle with all edges at 0.
     */
    Rect editbounds = new Rect();
    int interceptmotionevent = 0, eventaction = 0;
    RelativeLayout.LayoutParams textViewParams = null;
    Drawable colorPopUpSelectedColorBackgroundDrawable = null;
    //Declared for Text
    int actionDownInterceptX = 0, actionDownInterceptY = 0;
    boolean isTextMoved = false;
    int interceptX = 0, interceptY = 0;
    boolean isTextLayoutMoved = false;
    LinearLayout compLayoutParent = null;
    boolean isRectCircleWindowOpened = false, isLineArrowWindowOpened = false;
    RelativeLayout rectCirclePopUp = null, linArrowPopUp = null;

    LinearLayout colorPopup = null;
    RelativeLayout sizePopup = null;
    RelativeLayout colorInPropertiesBar = null, sizeInPropertiesBar = null;
    ZCCustomTextView deleteInPropertiesBar = null;
    boolean isColorWindowOpened = false, isSizeWindowOpened = false;
    int currentlySelectedColor = 5;
    ZCCustomTextView shapesizeicon = null;
    RelativeLayout textsizelayout = null;
    TextView textinprop = null;// For Text
    View lowsizeshape = null, mediumsizeshape = null,
            highsizeshape = null, veryhighsizeshape = null;
    TextView lowSizeTextView = null, mediumSizeTextView = null,
            highSizeTextView = null, veryHighSizeTextView = null;
    int shapeSize = 2, textSize = 12;
    RelativeLayout lowSizeLayout = null, mediumSizeLayout = null,
            highSizeLayout = null, veryHighSizeLayout = null;
    private boolean isRectAnimRunning = false,
            islineAnimRunning = false, isColorAnimRunning = false,
            isSizeAnimRunning = false;
    /**
     * Zero until a bitmap is measured, so anything divided by these before then must handle zero.
     */
    private int bmpWidth = 0, bmpHeight = 0;
    /**
     * Also starts as the identity and is kept apart from matrix, so either one can change without
     * altering the other.
     */
    Matrix tempMatrix = new Matrix();

    Bitmap bitmap = null;
    ImageView img1 = null;
    /**
     * Nine entries because an Android Matrix is 3x3 and Matrix.getValues writes exactly nine
     * floats; a shorter array would throw.
     */
    float tmpfloat[] = new float[9];
    float scaledWidth = 0, scaledHeight = 0;
    int deviceWidthSmall = 0;
    String filePath = "";
    SoftKeyboardHandledLinearLayout softlinLay = null;
    ZCRecordValue recValue = null;
    Toolbar toolbar = null;
    int heightReducedFromDeviceHeight = 110;
}
