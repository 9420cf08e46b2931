/*
 * Shows one picture and lets the user place, select, move, resize, recolor, restyle and delete up
 * to five of each kind of mark over it, then hands the marks back as JSON plus a flattened
 * snapshot. onCreate wires every toolbar and popup listener and applies EXIF rotation. After a 150
 * ms delay it reads the image matrix to learn scaledWidth and scaledHeight, sizes the overlay
 * container rel to exactly the drawn picture, and only then rebuilds saved marks through
 * constructView, parseCompJson and the construct*View helpers. One touch listener on rel does all
 * hit testing with findDistanceFromBorder and isPointLieOnLineArrow, picks the smallest touched
 * area, and then drags the whole mark or one of its handles, clamped to the picture. currentView
 * is the single shared selection that the property bar, the color and size popups and delete act
 * on, and constructJson stores positions as percentages of scaledWidth and scaledHeight, so it
 * gives sensible values only after the delayed setup has run.
 */
package com.zoho.creator.ui.form;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.zoho.creator.framework.model.ZCApplication;
import com.zoho.creator.framework.model.components.report.ZCRecordValue;
import com.zoho.creator.framework.utils.ZOHOCreator;
import com.zoho.creator.ui.base.SoftKeyboardHandledLinearLayout;
import com.zoho.creator.ui.base.ZCBaseActivity;
import com.zoho.creator.ui.base.ZCBaseUtil;
import com.zoho.creator.ui.base.ZCCustomTextView;
import com.zoho.creator.ui.base.theme.ui.ZCTheme;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Image annotation screen: draws rectangles, circles, lines, arrows and text boxes over one image.
 * Holds the shared state used while annotating (drawing counters, sizes, popup and property bar
 * views, image matrix data) with its starting values. Every child of rel carries a Boolean tag.
 * False means a DrawView shape and true means a TextRelativeLay text box. The touch code casts on
 * that tag, so every child must get one right after it is added. The static scale multiplies every
 * stroke width, inset and handle size, so all DrawView instances share one density factor.
 */
public class ImageAnnotateActivity extends ZCBaseActivity {    /**
     * Static, so every instance of this screen shares one value, and it persists after the
     * activity is gone.
     */
    public static float scale;
    /**
     * Filled from the X and Y scale entries of the image matrix in the delayed setup at the end of
     * onCreate; both stay 0 until then.
     */
    float actualScaleX, actualScaleY;
    /**
     * Translation of the picture inside its ImageView, copied from the image matrix in the delayed
     * setup; 0 until that runs.
     */
    float imageContainerLeftMargin, imageContainerTopMargin;
    /**
     * Touch-down position in rel coordinates, recorded on ACTION_DOWN. Move thresholds, the tap
     * test on ACTION_UP and every drag offset (current position minus this one) are measured from
     * it.
     */
    float actionDownNormalX = 0, actionDownNormalY = 0;
    /**
     * Set when a mark is added or a touch lands on one; onBackPressed asks for confirmation before
     * discarding only when it is true.
     */
    private boolean isModified;
    /**
     * Set during a drag of a line or arrow end when that end would come within 20 dp of the other
     * end on both axes; while set, ACTION_MOVE ignores the gesture until the next down or up
     * clears it.
     */
    private boolean isCrossedBalls;
    /**
     * True when the record's field has annotation type 2. parseCompJson uses it as the default for
     * each restored mark, and constructJson writes each mark's isnoneditable flag only when it is
     * true.
     */
    private boolean isNonEditableImageAnnotation;
    /**
     * Highlight and normal colors for the size options: the background of the stroke bars for
     * shapes, the text color of the number labels for text boxes.
     */
    int propertyBarSelectedPropertyColor = Color.parseColor("#E4E136");
    int propertyBarDefaultPropertyColor = Color.parseColor("#FFFFFF");
    /**
     * Overlay container holding every mark as a direct child; the delayed setup gives it the exact
     * pixel size of the drawn picture, so child coordinates and picture coordinates coincide.
     */
    RelativeLayout rel = null;
    /**
     * Per-kind counts of marks present. Each add button refuses once its count would exceed 5;
     * delete, removal of empty text boxes and restore keep them in step.
     */
    int rectCount = 0, circleCount = 0, textCount = 0, lineCount = 0, arrowCount = 0;
    /**
     * Cascade offsets in dp for the next new mark of each kind; each add moves the next one 20 dp
     * further along the diagonal. Delete resets rectXSize to 50 once it has reached 210, which
     * takes eight rectangle additions (50 + 8 × 20).
     */
    int rectXSize = 50, circleRectSize = 55;
    int lineXSize = 65, arrowXSize = 70;
    /**
     * Text box handle corners start here at 300 dp, while the box itself is placed by the
     * textXPosition margin; both step by 20 dp per text box.
     */
    int textXSize = 300;
    int textXPosition = 40;
    /**
     * currentView is the one selected mark that the property bar, popups, delete and touch
     * handling act on; previousView only holds it briefly while a new mark is being added.
     */
    View previousView = null, currentView = null;
    ImageView img = null;
    /**
     * Pixel width of the current text, measured by the text watchers after each edit.
     */
    int moreWidth;
    /**
     * Replaced by the measuring ImageView's own image matrix in the delayed setup and then applied
     * to the visible ImageView, so both show the picture with the same scale and offset.
     */
    Matrix matrix = new Matrix();
    /**
     * Full display size in pixels, read in onCreate; popup and option widths are a seventh of
     * devicewidth.
     */
    int devicewidth = 0, deviceheight = 0;
    RelativeLayout parentlay = null;
    /**
     * Space left for the picture below the toolbars, computed in onCreate only when the theme
     * resolves an action bar size. The delayed setup centres rel within it, and text drags are
     * limited by it.
     */
    int maxHeight = 0, maxWidth = 0;
    /**
     * Per-gesture flags reset on every ACTION_DOWN: doChanges turns on the drag code after a real
     * move, move records that the slop was passed, and isSameView marks a touch on the mark that
     * was already focused.
     */
    boolean doChanges = false, move = false,
            isSameView = false;
    /**
     * Handle drawable drawn at each corner of a focused rectangle; circles, lines and arrows load
     * their own copy on every draw.
     */
    Drawable cornerBall = null;
    /**
     * Reused rectangle that the text watchers fill with the text bounds, so no new Rect is made
     * per keystroke.
     */
    Rect editbounds = new Rect();
    /**
     * Raw action codes of the last event intercepted by a text box and of the last event seen by
     * rel.
     */
    int interceptmotionevent = 0, eventaction = 0;
    /**
     * Layout params of the text box being dragged; its margins are edited in place and then set
     * back on the view.
     */
    RelativeLayout.LayoutParams textViewParams = null;
    /**
     * Highlight drawn behind the selected swatch in the color popup; loaded in
     * applyThemeAttributes and used by setAndResetPopupColors.
     */
    Drawable colorPopUpSelectedColorBackgroundDrawable = null;
    //Declared for Text
    int actionDownInterceptX = 0, actionDownInterceptY = 0;
    /**
     * Set by a text box's intercept code once a move passes the slop; an ACTION_UP on a focused
     * box then shows the cursor and consumes the event.
     */
    boolean isTextMoved = false;
    int interceptX = 0, interceptY = 0;
    /**
     * True from the first move past the slop until the dragged text box has had its width and
     * height pinned to their current values.
     */
    boolean isTextLayoutMoved = false;
    /**
     * Bar holding the shape and property buttons; it is brought to the front before each popup is
     * shown or hidden so the popups slide behind it.
     */
    LinearLayout compLayoutParent = null;
    /**
     * Open flags for the four slide-down popups. Each show path sets its flag, each hide method
     * clears it at once, and a touch on the picture hides whichever popups are open.
     */
    boolean isRectCircleWindowOpened = false, isLineArrowWindowOpened = false;
    RelativeLayout rectCirclePopUp = null, linArrowPopUp = null;

    LinearLayout colorPopup = null;
    RelativeLayout sizePopup = null;
    RelativeLayout colorInPropertiesBar = null, sizeInPropertiesBar = null;
    ZCCustomTextView deleteInPropertiesBar = null;
    boolean isColorWindowOpened = false, isSizeWindowOpened = false;
    /**
     * Palette index 1 to 5 used for new marks; setAndResetPopupColors keeps it equal to the last
     * highlighted swatch.
     */
    int currentlySelectedColor = 5;
    /**
     * Stroke size icon shown in the property bar for shapes; textsizelayout and its number label
     * take its place when a text box is selected.
     */
    ZCCustomTextView shapesizeicon = null;
    RelativeLayout textsizelayout = null;
    TextView textinprop = null;// For Text
    /**
     * Stroke-width bars for the four shape sizes; whether a bar is visible tells the size
     * listeners they are serving a shape rather than a text box.
     */
    View lowsizeshape = null, mediumsizeshape = null,
            highsizeshape = null, veryhighsizeshape = null;
    /**
     * Number labels for the four text sizes 12, 14, 16 and 18, shown instead of the bars when a
     * text box is selected.
     */
    TextView lowSizeTextView = null, mediumSizeTextView = null,
            highSizeTextView = null, veryHighSizeTextView = null;
    /**
     * Defaults for the next mark: a new DrawView copies shapeSize as its thickness and a new text
     * box copies textSize. The size options update these as well as the selected mark.
     */
    int shapeSize = 2, textSize = 12;
    RelativeLayout lowSizeLayout = null, mediumSizeLayout = null,
            highSizeLayout = null, veryHighSizeLayout = null;
    /**
     * Guards for the show and hide slides; a popup is neither shown nor hidden while its own
     * animation runs, which keeps its open flag and final visibility in step.
     */
    private boolean isRectAnimRunning = false,
            islineAnimRunning = false, isColorAnimRunning = false,
            isSizeAnimRunning = false;
    /**
     * Pixel size of the bitmap after any EXIF rotation; multiplied by the image matrix scale to
     * get scaledWidth and scaledHeight.
     */
    private int bmpWidth = 0, bmpHeight = 0;
    /**
     * Receives a copy of the nine image matrix values in the delayed setup.
     */
    Matrix tempMatrix = new Matrix();

    /**
     * Picture being annotated; handed back as the BITMAPIMAGE user object when Done is pressed.
     */
    Bitmap bitmap = null;
    /**
     * Measuring ImageView: it shows the picture first so its image matrix can be read, then is
     * emptied and hidden once the visible img takes over.
     */
    ImageView img1 = null;
    /**
     * Scratch array for reading matrix values.
     */
    float tmpfloat[] = new float[9];
    /**
     * On-screen size in pixels of the drawn picture and therefore of rel. Every drag clamp and
     * every JSON percentage uses them, so they must be set before any mark is restored or saved;
     * they are 0 until the delayed setup runs.
     */
    float scaledWidth = 0, scaledHeight = 0;
    /**
     * Smaller of the display width and height; option and popup heights use it so they do not grow
     * in landscape.
     */
    int deviceWidthSmall = 0;
    /**
     * Path from the FILE_PATH extra; it is the EXIF source, and the bitmap source when no bitmap
     * was handed over in memory.
     */
    String filePath = "";
    /**
     * Root layout that reports soft keyboard changes; when the keyboard hides, popups close and
     * every text cursor is hidden.
     */
    SoftKeyboardHandledLinearLayout softlinLay = null;
    /**
     * Record value of the camera field; it supplies the annotation type and previously saved JSON,
     * and receives the new JSON on Done.
     */
    ZCRecordValue recValue = null;
    Toolbar toolbar = null;
    /**
     * Height in dp reserved for toolbars; applyThemeAttributes replaces the 110 with the title bar
     * height plus 59 before onCreate subtracts it for maxHeight.
     */
    int heightReducedFromDeviceHeight = 110;

		
    /**
     * Builds the screen in a fixed order: theme, layout and scale, toolbar, measurements,
     * listeners, bitmap, popup sizing, and finally a delayed step that sizes rel to the drawn
     * picture and restores marks. scale is set before anything converts dp, and the restore waits
     * for the delayed step because it needs scaledWidth and scaledHeight.
     */
    @SuppressLint("NewApi") @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
        // When the app process was killed, this hands off to the splash flow and returns before
        // any view is touched.
        if (ZCBaseUtil.startAppFromSplashIfAppKilled(this))
   		{
       		return;
   		}
        
        ZOHOCreator creator = ZOHOCreator.INSTANCE;
        ZCApplication application = creator.getCurrentApplication();
        ZCBaseUtil.setTheme(application.getThemeColor(),this);
        // Fallback primary color for the property bar, swapped per theme number below; a title bar
        // text color that starts with # then overrides the choice.
        String currentThemePrimaryColor = "#3E59AC";
		if(application.getThemeColor() != 1) {
			switch (application.getThemeColor()) {
				case 2:
					currentThemePrimaryColor = "#1F2024";
					break;
				case 3:
					currentThemePrimaryColor = "#B45C5B";
					break;
				case 4:
					currentThemePrimaryColor = "#1FB45A";
					break;
				case 5:
					currentThemePrimaryColor = "#EB912A";
					break;
				case 6:
					currentThemePrimaryColor = "#48BBB4";
					break;
				case 7:
					currentThemePrimaryColor = "#B45B70";
					break;
				case 8:
					currentThemePrimaryColor = "#F0477B";
					break;
				case 9:
					currentThemePrimaryColor = "#E64D4A";
					break;
			}
		}
		String bgHexCode = ZCTheme.Companion.getTitleBarTextColor(ImageAnnotateActivity.this);
		if(bgHexCode.startsWith("#")) {
			currentThemePrimaryColor = bgHexCode;
		}
        setContentView(R.layout.image_annotate);
        // Density factor used by every dp conversion here and in DrawView; it must be set before
        // the first shape, handle or popup size is computed.
        scale=getResources().getDisplayMetrics().density;
        RelativeLayout remLayout = findViewById(R.id.remlayout);
		compLayoutParent = findViewById(R.id.complayoutparent);
		setPropertyBarBackgroundColor(compLayoutParent, Color.parseColor(currentThemePrimaryColor));
		toolbar = findViewById(R.id.toolbar);
 		toolbar.bringToFront();
 		toolbar.setTitle("");
 		
 		ZCBaseUtil.setTitleBarFromTheme(this,toolbar, 2,"");
		setListenerForToolbarButtons(toolbar);
 		ZCBaseUtil.changeToolbarDrawable(this, toolbar, true, false);
		// Runs before the height computation below because it sets heightReducedFromDeviceHeight,
		// which that computation uses.
		applyThemeAttributes();
 		
 		ZCCustomTextView title =findViewById(R.id.actionBarTitle);
 		title.setText(getResources().getString(R.string.form_mediafield_message_annotatephoto));
		setSupportActionBar(toolbar);
 		
        // Loaded once and reused by every rectangle's onDraw for its corner handles.
        cornerBall = getResources().getDrawable(R.drawable.cornerball);
		TypedValue tv = new TypedValue();
		softlinLay = findViewById(R.id.linearlayout_scrollview);
		parentlay = findViewById(R.id.parentlay);
        rel = findViewById (R.id.parentlayout);
        img=findViewById(R.id.img);
        img1=findViewById(R.id.img1);
        // Title bar height in dp; converted to pixels with scale below.
        int actionBarHeight = ZCTheme.Companion.getTitleBarHeight(this);
        // maxHeight and maxWidth are filled only when the theme resolves actionBarSize; otherwise
        // both stay 0.
        if (getTheme().resolveAttribute (android.R.attr.actionBarSize, tv, true))
        {
            // maxHeight is the display height minus title bar pixels, the remaining reserved dp
            // and the status bar. With a 56 dp title bar, scale 2, a 48 px status bar and a 1920
            // px display, the reserve is 115 dp, the rest is 59 dp = 118 px, and maxHeight = 1920
            // − (112 + 118 + 48) = 1642. maxWidth is the whole display width.
            int actionBarHeightPixel = (int)((actionBarHeight)*scale);
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
            @SuppressWarnings("deprecation")
			int displayHeight = getWindowManager().getDefaultDisplay().getHeight();
            int heightFromActionBarLayout = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightReducedFromDeviceHeight - (actionBarHeight), getResources().getDisplayMetrics());
        	int resultheight=displayHeight-(actionBarHeightPixel+heightFromActionBarLayout+getStatusBarHeight());
        	maxHeight = resultheight;
        	@SuppressWarnings("deprecation")
			int displayWidth = getWindowManager().getDefaultDisplay().getWidth();
        	int resultWidth = displayWidth;
        	maxWidth = resultWidth;
        }
        ZOHOCreator.INSTANCE.addJAnalyticsEvent(4021);

        // Lets children of this root draw outside their own bounds, so the sliding popups are not
        // clipped while they move.
        softlinLay.setClipChildren(false);

 		final ZCCustomTextView rectCircleShape = findViewById(R.id.rectcircleshape);
 		
 		final ZCCustomTextView linArrowShape = findViewById(R.id.linearrowshape);
 		final ZCCustomTextView textShape = findViewById(R.id.textshape);
		colorInPropertiesBar = findViewById(R.id.colorinpropertiesbar);
		sizeInPropertiesBar = findViewById(R.id.size);
		deleteInPropertiesBar = findViewById(R.id.delete);
		rectCirclePopUp = findViewById(R.id.rectcirclepopup);
		linArrowPopUp = findViewById(R.id.linearrowpopup);
		colorPopup = findViewById(R.id.colorpopup);
		sizePopup = findViewById(R.id.sizepopup);
		RelativeLayout red = findViewById(R.id.red);
		RelativeLayout green = findViewById(R.id.green);
		RelativeLayout blue = findViewById(R.id.blue);
		RelativeLayout yellow = findViewById(R.id.yellow);
		RelativeLayout black = findViewById(R.id.black);
		lowSizeLayout = findViewById(R.id.lowsizelay);
	    mediumSizeLayout = findViewById(R.id.mediumsizelay);
	    highSizeLayout = findViewById(R.id.highsizelay);
	    veryHighSizeLayout = findViewById(R.id.veryhighsizelay);
	    View sizeSeparator = findViewById(R.id.view3);
		shapesizeicon = findViewById(R.id.shapeimageicon);
		textsizelayout = findViewById(R.id.textsizelayout);
		textinprop= findViewById(R.id.textsizenum);
		lowsizeshape = findViewById(R.id.low);
        mediumsizeshape= findViewById(R.id.medium);
        highsizeshape = findViewById(R.id.high);
        veryhighsizeshape = findViewById(R.id.veryhigh);
		lowSizeTextView = findViewById(R.id.lowtext);
        mediumSizeTextView = findViewById(R.id.mediumtext);
        highSizeTextView = findViewById(R.id.hightext);
        veryHighSizeTextView = findViewById(R.id.veryhightext);
        
        // Labels match the values the four size listeners assign to text: 12, 14, 16 and 18.
        lowSizeTextView.setText("12");
        mediumSizeTextView.setText("14");
        highSizeTextView.setText("16");
        veryHighSizeTextView.setText("18");
        
        // Without the extra, filePath stays empty.
        if (getIntent().hasExtra("FILE_PATH")) {
		    filePath = getIntent().getExtras().getString("FILE_PATH", "");
		}
		
        // A touch on the area around the picture closes every open popup and drops the selection.
        // A selected text box loses focus, cursor, border and keyboard, and is removed with
        // textCount lowered when it holds no text. The listener always consumes the touch.
        parentlay.setOnTouchListener(new View.OnTouchListener() 
        {
			@Override
			public boolean onTouch(View v, MotionEvent event) 
				{
				if(isLineArrowWindowOpened) {
					hideLinePopupWindow();
				}
				if(isRectCircleWindowOpened) {
					hideRectPopupWindow();
				}
				if(isColorWindowOpened) {
					hideColorPopupWindow();
				}
				if(isSizeWindowOpened) {
					hideSizePopupWindow();
				}
				if(currentView != null)
				{
					if(!(Boolean)currentView.getTag())
					{
						((DrawView)currentView).setArea(0);
						// setArea(0) has just run, so this test passes and a selected shape is
						// always unfocused here.
						if(((DrawView)currentView).getArea() == 0)
						{	((DrawView)currentView).setHasGainedFocus(false);
							currentView.invalidate();
						}
						hidePropertiesBar();
					}
					else
					{
						((TextRelativeLay)currentView).setArea(0);
						if(((TextRelativeLay)currentView).getArea() == 0)
						{	((TextRelativeLay)currentView).setHasGainedFocus(false);
						((TextRelativeLay)currentView).getChildAt(0).clearFocus();
						if(Build.VERSION.SDK_INT < 16){
							((TextRelativeLay)currentView).setBackgroundDrawable(null);
						}else{
							((TextRelativeLay)currentView).setBackground(null);}
						((EditText)((TextRelativeLay)currentView).getChildAt(0)).setCursorVisible(false);
						hideKeyboard();
						// An empty text box is not kept once it loses the selection.
						if(((EditText)((TextRelativeLay)currentView).getChildAt(0)) == null || (((EditText)((TextRelativeLay)currentView).getChildAt(0)).getText()!= null && ((EditText)((TextRelativeLay)currentView).getChildAt(0)).length() == 0))
						{
							textCount--;
							if(rel != null)
								rel.removeView(currentView);
						}
						hidePropertiesBar();
						}
				}
				}
					return true;
			}
		});
        // Toggles the rectangle and circle popup. Other popups are closed first so only one is
        // open; a tap while its own animation runs goes to the hide path, which also does nothing
        // until the animation ends.
        rectCircleShape.setOnClickListener(new View.OnClickListener() 
        {
			
			@Override
			public void onClick(View arg0) {
				compLayoutParent.bringToFront();
					if(isLineArrowWindowOpened) {
						hideLinePopupWindow();
					}
					if(isColorWindowOpened) {
						hideColorPopupWindow();
					}
					if(isSizeWindowOpened) {
						hideSizePopupWindow();
					}
					if(!isRectCircleWindowOpened && !isRectAnimRunning)
					{
						// Slides the popup from one popup height above its place down to 0 over
						// 200 ms; when it ends the running flag clears and the popup is raised in
						// front.
						final ObjectAnimator animation = ObjectAnimator.ofFloat(rectCirclePopUp, "translationY", -rectCirclePopUp.getHeight(), 0);
					        animation.setDuration(200);
					        isRectAnimRunning = true;
					        animation.start();
					        isRectCircleWindowOpened = true;
					        rectCirclePopUp.setVisibility(View.VISIBLE);
					        animation.addListener(new Animator.AnimatorListener() {
								
								@Override
								public void onAnimationStart(Animator arg0) {
								}
								
								@Override
								public void onAnimationRepeat(Animator arg0) {
								}
								
								@Override
								public void onAnimationEnd(Animator arg0) {
									rectCirclePopUp.bringToFront();
									isRectAnimRunning = false;
									
								}
								
								@Override
								public void onAnimationCancel(Animator arg0) {
								}
							});
					}
					else
					{
					hideRectPopupWindow();
					}
			}
		});
        // Same toggle as the rectangle and circle button, for the line and arrow popup.
        linArrowShape.setOnClickListener(new View.OnClickListener() 
        {
			
			@Override
			public void onClick(View arg0) {
				compLayoutParent.bringToFront();
					if(isRectCircleWindowOpened) {
						hideRectPopupWindow();
					}
					if(isColorWindowOpened) {
						hideColorPopupWindow();
					}
					if(isSizeWindowOpened) {
						hideSizePopupWindow();
					}
					if(!isLineArrowWindowOpened && !islineAnimRunning)
					{
						final ObjectAnimator animation = ObjectAnimator.ofFloat(linArrowPopUp, "translationY", -linArrowPopUp.getHeight(), 0);
					        animation.setDuration(200);
					        islineAnimRunning = true;
					        animation.start();
					        isLineArrowWindowOpened = true;
					        linArrowPopUp.setVisibility(View.VISIBLE);
					        animation.addListener(new Animator.AnimatorListener() {
								
								@Override
								public void onAnimationStart(Animator animation) {
								}
								
								@Override
								public void onAnimationRepeat(Animator animation) {
								}
								
								@Override
								public void onAnimationEnd(Animator animation) {
									linArrowPopUp.bringToFront();
									islineAnimRunning = false;
									
								}
								
								@Override
								public void onAnimationCancel(Animator animation) {
								}
							});
					}
					else {
					hideLinePopupWindow();
					}
			}
		});
        // Toggles the color popup; here the open flag is set before the animation starts, with the
        // same effect as in the shape popups.
        colorInPropertiesBar.setOnClickListener(new View.OnClickListener() 
        {
			
			@Override
			public void onClick(View arg0) {
				compLayoutParent.bringToFront();
				if(isRectCircleWindowOpened) {
					hideRectPopupWindow();
				}
				if(isLineArrowWindowOpened) {
					hideLinePopupWindow();
				}
				if(isSizeWindowOpened) {
					hideSizePopupWindow();
				}
				if(!isColorWindowOpened && !isColorAnimRunning) {
					isColorWindowOpened = true;
					final ObjectAnimator animation = ObjectAnimator.ofFloat(colorPopup, "translationY", -colorPopup.getHeight(), 0);
				        animation.setDuration(200);
				        isColorAnimRunning = true;
				        animation.start();
				        colorPopup.setVisibility(View.VISIBLE);
				        animation.addListener(new Animator.AnimatorListener() {
							
							@Override
							public void onAnimationStart(Animator animation) {
							}
							
							@Override
							public void onAnimationRepeat(Animator animation) {
							}
							
							@Override
							public void onAnimationEnd(Animator animation) {
								colorPopup.bringToFront();
								isColorAnimRunning = false;
								
							}
							
							@Override
							public void onAnimationCancel(Animator animation) {
							}
						});
				}
				else {
					hideColorPopupWindow();
				}
			}
		});
        // Before showing the size popup, switches it to the selected mark's mode: stroke bars for
        // a shape, number labels for a text box, highlighting the option equal to the mark's
        // current value. With nothing selected the popup still opens in whatever mode and
        // highlight it last had.
        sizeInPropertiesBar.setOnClickListener(new View.OnClickListener() 
        {
			
			@Override
			public void onClick(View arg0) {
				if(currentView!=null)
					{
						if(!(Boolean)currentView.getTag())
						{
							lowsizeshape.setVisibility(View.VISIBLE);
							mediumsizeshape.setVisibility(View.VISIBLE);
							highsizeshape.setVisibility(View.VISIBLE);
							veryhighsizeshape.setVisibility(View.VISIBLE);
							lowSizeTextView.setVisibility(View.GONE);
							mediumSizeTextView.setVisibility(View.GONE);
							highSizeTextView.setVisibility(View.GONE);
							veryHighSizeTextView.setVisibility(View.GONE);
							lowsizeshape.setBackgroundColor(propertyBarDefaultPropertyColor);
							mediumsizeshape.setBackgroundColor(propertyBarDefaultPropertyColor);
							highsizeshape.setBackgroundColor(propertyBarDefaultPropertyColor);
							veryhighsizeshape.setBackgroundColor(propertyBarDefaultPropertyColor);
							// A thickness other than 2, 4 or 6 highlights the largest bar, so
							// restored values such as 8 or 10 map there.
							if(((DrawView)currentView).shapeSizeforEachElement == 2)
								lowsizeshape.setBackgroundColor(propertyBarSelectedPropertyColor);
							else if(((DrawView)currentView).shapeSizeforEachElement == 4)
								mediumsizeshape.setBackgroundColor(propertyBarSelectedPropertyColor);
							else if(((DrawView)currentView).shapeSizeforEachElement == 6)
								highsizeshape.setBackgroundColor(propertyBarSelectedPropertyColor);
							else
								veryhighsizeshape.setBackgroundColor(propertyBarSelectedPropertyColor);
						}
						else
						{
							lowSizeTextView.setVisibility(View.VISIBLE);
							mediumSizeTextView.setVisibility(View.VISIBLE);
							highSizeTextView.setVisibility(View.VISIBLE);
							veryHighSizeTextView.setVisibility(View.VISIBLE);
							lowsizeshape.setVisibility(View.GONE);
							mediumsizeshape.setVisibility(View.GONE);
							highsizeshape.setVisibility(View.GONE);
							veryhighsizeshape.setVisibility(View.GONE);
							lowSizeTextView.setTextColor(propertyBarDefaultPropertyColor);
							mediumSizeTextView.setTextColor(propertyBarDefaultPropertyColor);
							highSizeTextView.setTextColor(propertyBarDefaultPropertyColor);
							veryHighSizeTextView.setTextColor(propertyBarDefaultPropertyColor);
							// Any text size other than 12, 14 or 16 highlights 18.
							if(((TextRelativeLay)currentView).textSize == 12){
								lowSizeTextView.setTextColor(propertyBarSelectedPropertyColor);
							}
							else if(((TextRelativeLay)currentView).textSize == 14){
								mediumSizeTextView.setTextColor(propertyBarSelectedPropertyColor);
							}
							else if(((TextRelativeLay)currentView).textSize == 16){
								highSizeTextView.setTextColor(propertyBarSelectedPropertyColor);
							}
							else
								veryHighSizeTextView.setTextColor(propertyBarSelectedPropertyColor);
						}
					}
					compLayoutParent.bringToFront();
					if(isRectCircleWindowOpened) {
						hideRectPopupWindow();
					}
					if(isColorWindowOpened) {
						hideColorPopupWindow();
					}
					if(isLineArrowWindowOpened) {
						hideLinePopupWindow();
					}
					if(!isSizeWindowOpened && !isSizeAnimRunning) 
					{	isSizeWindowOpened = true;
						final ObjectAnimator animation = ObjectAnimator.ofFloat(sizePopup, "translationY", -sizePopup.getHeight(), 0);
				        animation.setDuration(200);
				        isSizeAnimRunning = true;
				        animation.start();
				        sizePopup.setVisibility(View.VISIBLE);
				        animation.addListener(new Animator.AnimatorListener() {
							
							@Override
							public void onAnimationStart(Animator arg0) {
							}
							
							@Override
							public void onAnimationRepeat(Animator arg0) {
							}
							
							@Override
							public void onAnimationEnd(Animator arg0) {
								sizePopup.bringToFront();
								isSizeAnimRunning = false;
							}
							
							@Override
							public void onAnimationCancel(Animator arg0) {
							}
						});
					} else {
						hideSizePopupWindow();
					}
			}
		});
        // Deletes the selected mark: closes the property bar and popups, lowers the count of that
        // kind so another may be added, and resets the cascade offset once it has reached its
        // limit. Each limit is eight 20 dp steps past the start: 50 to 210, 55 to 215, 65 to 225,
        // 70 to 230, and 40 to 200 for text.
        deleteInPropertiesBar.setOnClickListener(new View.OnClickListener() {
			
		    @Override
			public void onClick(View arg0) {
				hidePropertiesBar();
				hidePropertyBarPopups();
				if(currentView != null)
				{
					if(!(Boolean)currentView.getTag())
					{
						if(((DrawView)currentView).viewType == 1)
						{
							rectCount--;
							if(rectXSize >= 210)
								rectXSize = 50;
						}
						else if(((DrawView)currentView).viewType == 2)
						{
							circleCount--;
							if(circleRectSize >= 215)
								circleRectSize = 55;
						}
						else if(((DrawView)currentView).viewType == 3)
						{
							lineCount--;
							if(lineXSize >= 225)
								lineXSize = 65;
						}
						else if(((DrawView)currentView).viewType == 4)
						{
							arrowCount--;
							if(arrowXSize >= 230)
								arrowXSize = 70;
						}
					}
					else
					{
						textCount--;
						if(textXPosition >= 200)
							textXPosition = 40;
						hideKeyboard();
					}
						rel.removeView(currentView);
				} 
			}
		});
        // The five swatches pass palette indices 1 to 5; setSelectedColor applies the index to the
        // selected mark and to the popup, and does nothing without a selection.
        red.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setSelectedColor(1);
			}
		});
        green.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setSelectedColor(2);
			}
		});
        blue.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setSelectedColor(3);
			}
            
        });
        yellow.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
					setSelectedColor(4);
				}
				
			
        });
        black.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
					setSelectedColor(5);
				}
				
			
        });
        // The four size options serve both kinds of mark. When the stroke bars are visible, an
        // option sets the shape default and the selected shape's thickness; otherwise it sets the
        // text default, the property bar label and the selected text box's size. Values are 2, 4,
        // 6, 8 for shapes and 12, 14, 16, 18 for text.
        lowSizeLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(lowsizeshape.getVisibility() == View.VISIBLE)
				{	shapeSize = 2;
					lowsizeshape.setBackgroundColor(propertyBarSelectedPropertyColor);
					mediumsizeshape.setBackgroundColor(propertyBarDefaultPropertyColor);
					highsizeshape.setBackgroundColor(propertyBarDefaultPropertyColor);
					veryhighsizeshape.setBackgroundColor(propertyBarDefaultPropertyColor);
					if(currentView != null)
					{
						// Only a shape takes the thickness; the redraw runs for any selection.
						if(!(Boolean)currentView.getTag())
							((DrawView)currentView).shapeSizeforEachElement = 2;
						currentView.invalidate();
					}
				}
				else
				{
					textSize = 12;
					textinprop.setText(""+textSize);
					if(currentView!=null)
					{
						// With a shape selected, only the shared text default and the label
						// change.
						if((Boolean)currentView.getTag())
						{
							((EditText)((TextRelativeLay)currentView).getChildAt(0)).setTextSize(textSize);
							((TextRelativeLay)currentView).textSize = 12;
							lowSizeTextView.setTextColor(propertyBarSelectedPropertyColor);
							mediumSizeTextView.setTextColor(propertyBarDefaultPropertyColor);
							highSizeTextView.setTextColor(propertyBarDefaultPropertyColor);
							veryHighSizeTextView.setTextColor(propertyBarDefaultPropertyColor);
						}
					}
				}
			}
		});
        mediumSizeLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mediumsizeshape.getVisibility() == View.VISIBLE)
				{	shapeSize = 4;
					lowsizeshape.setBackgroundColor(propertyBarDefaultPropertyColor);
					mediumsizeshape.setBackgroundColor(propertyBarSelectedPropertyColor);
					highsizeshape.setBackgroundColor(propertyBarDefaultPropertyColor);
					veryhighsizeshape.setBackgroundColor(propertyBarDefaultPropertyColor);
					if(currentView != null)
					{
						if(!(Boolean)currentView.getTag())
							((DrawView)currentView).shapeSizeforEachElement = 4;
						currentView.invalidate();
					}
				}
				else
				{
					textSize = 14;
					textinprop.setText(""+textSize);
					if(currentView!=null)
					{
						if((Boolean)currentView.getTag())
						{
							((EditText)((TextRelativeLay)currentView).getChildAt(0)).setTextSize(textSize);
							((TextRelativeLay)currentView).textSize = 14;
							lowSizeTextView.setTextColor(propertyBarDefaultPropertyColor);
							mediumSizeTextView.setTextColor(propertyBarSelectedPropertyColor);
							highSizeTextView.setTextColor(propertyBarDefaultPropertyColor);
							veryHighSizeTextView.setTextColor(propertyBarDefaultPropertyColor);
						}
					}
				}
			}
		});
        highSizeLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(highsizeshape.getVisibility() == View.VISIBLE)
				{	shapeSize = 6;
	            	lowsizeshape.setBackgroundColor(propertyBarDefaultPropertyColor);
					mediumsizeshape.setBackgroundColor(propertyBarDefaultPropertyColor);
					highsizeshape.setBackgroundColor(propertyBarSelectedPropertyColor);
					veryhighsizeshape.setBackgroundColor(propertyBarDefaultPropertyColor);
					if(currentView != null)
					{
						if(!(Boolean)currentView.getTag())
							((DrawView)currentView).shapeSizeforEachElement = 6;
						
						currentView.invalidate();
					}
				}
				else
				{
					textSize = 16;
					textinprop.setText(""+textSize);
					if(currentView!=null)
					{
						if((Boolean)currentView.getTag())
						{
							((EditText)((TextRelativeLay)currentView).getChildAt(0)).setTextSize(textSize);
							((TextRelativeLay)currentView).textSize = 16;
							lowSizeTextView.setTextColor(propertyBarDefaultPropertyColor);
							mediumSizeTextView.setTextColor(propertyBarDefaultPropertyColor);
							highSizeTextView.setTextColor(propertyBarSelectedPropertyColor);
							veryHighSizeTextView.setTextColor(propertyBarDefaultPropertyColor);
						}
					}
				}
			}
		});
        veryHighSizeLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(veryhighsizeshape.getVisibility() == View.VISIBLE)
				{	shapeSize = 8;
					lowsizeshape.setBackgroundColor(propertyBarDefaultPropertyColor);
					mediumsizeshape.setBackgroundColor(propertyBarDefaultPropertyColor);
					highsizeshape.setBackgroundColor(propertyBarDefaultPropertyColor);
					veryhighsizeshape.setBackgroundColor(propertyBarSelectedPropertyColor);
					if(currentView != null)
					{
						if(!(Boolean)currentView.getTag())
							((DrawView)currentView).shapeSizeforEachElement = 8;
						
						currentView.invalidate();
					}
				}
				else
				{
					textSize = 18;
					textinprop.setText(""+textSize);
					if(currentView!=null)
					{
						if((Boolean)currentView.getTag())
						{
							((EditText)((TextRelativeLay)currentView).getChildAt(0)).setTextSize(textSize);
							((TextRelativeLay)currentView).textSize = 18;
							lowSizeTextView.setTextColor(propertyBarDefaultPropertyColor);
							mediumSizeTextView.setTextColor(propertyBarDefaultPropertyColor);
							highSizeTextView.setTextColor(propertyBarDefaultPropertyColor);
							veryHighSizeTextView.setTextColor(propertyBarSelectedPropertyColor);
						}
					}
				}
			}
		});
        // Adds a rectangle unless five exist. The previous selection is unfocused first, then a
        // 100 dp square is placed at the cascade offset and becomes the selection. With scale 2
        // and rectXSize 50 the corners are (100,100), (100,300), (300,300) and (300,100) in
        // pixels.
        findViewById(R.id.rectshape).setOnClickListener(new View.OnClickListener() 
        {

            @Override
                public void onClick(View arg0) {
        				hideRectPopupWindow();
						if((rectCount+1)<=5) {
							rectCount=rectCount+1;
							isModified = true;
							setpreviousViewToNormalState();
							// Corner order matters: ball ids 0 to 3 are top-left, bottom-left,
							// bottom-right and top-right, and the touch code pairs 0 with 2 and 1
							// with 3 when resizing.
							ArrayList<ColorBall> cbs = new ArrayList<ColorBall>();
							int i =0,j=0;
							Point p[] = new Point[4];
							p[i]=new Point();
							p[i].x = (int)(rectXSize*scale);
							p[i].y = (int)(rectXSize*scale);
							
							i=i+1;
							
							p[i]=new Point();
							p[i].x = (int)(rectXSize*scale);
							p[i].y = (int)((rectXSize+100)*scale);
							
							i=i+1;
							p[i]=new Point();
							p[i].x = (int)((rectXSize+100)*scale);
							p[i].y = (int)((rectXSize+100)*scale);
							
							i=i+1;
							
							p[i]=new Point();
							p[i].x = (int)((rectXSize+100)*scale);
							p[i].y = (int)(rectXSize*scale);
							
							for(i=0,j=0;i<4;i=i+1,j=j+1)
							{
								cbs.add(new ColorBall(ImageAnnotateActivity.this, R.drawable.cornerball, p[i], j));
							}
							
							final DrawView rect = new DrawView(ImageAnnotateActivity.this, 1);
							rect.viewleft = (int)(rectXSize*scale);
							rect.viewtop = (int)(rectXSize*scale);
							rect.viewright = (int)((rectXSize+100)*scale);
							rect.viewbottom=(int)((rectXSize+100)*scale);
			        		// The color comes from the last chosen swatch.
			        		rect.setColorCode(currentlySelectedColor);
							rect.setColorBalls(cbs);
							rect.setPoints(p);
							RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
							rel.addView(rect, lp);
							currentView = rect;
							currentView.bringToFront();
							// The next rectangle starts 20 dp further along the diagonal.
							rectXSize = rectXSize + 20;
							currentView.setTag(false);
							showPropertiesBar();
						}
        			}
        });
        // Adds a circle inside a 100 dp square at circleRectSize, with the same corner order as
        // the rectangle; the offset advances before the handles are built, which does not change
        // these points.
        findViewById(R.id.circleshape).setOnClickListener(new View.OnClickListener()
        {

            @Override
                public void onClick(View arg0) 
				{
					hideRectPopupWindow();
					if((circleCount+1)<=5) {
						circleCount=circleCount+1;
						isModified = true;
						setpreviousViewToNormalState();
					ArrayList<ColorBall> cbs = new ArrayList<ColorBall>();
					int i=0,j=0;
					Point p[] = new Point[4];
					p[i]=new Point();
					p[i].x = (int)(circleRectSize*scale);
					p[i].y = (int)(circleRectSize*scale);
					
					i=i+1;
					
					p[i]=new Point();
					p[i].x = (int)(circleRectSize*scale);
					p[i].y = (int)((circleRectSize+100)*scale);
					
					i=i+1;
					p[i]=new Point();
					p[i].x = (int)((circleRectSize+100)*scale);
					p[i].y = (int)((circleRectSize+100)*scale);
					
					i=i+1;
					
					p[i]=new Point();
					p[i].x = (int)((circleRectSize+100)*scale);
					p[i].y = (int)((circleRectSize)*scale);
					
					circleRectSize=circleRectSize+20;
					
					for(i=0,j=0;i<4;i=i+1,j=j+1)
					{
 						cbs.add(new ColorBall(ImageAnnotateActivity.this, R.drawable.cornerball, p[i], j));
					}
					final DrawView circle = new DrawView(ImageAnnotateActivity.this, 2);
					// Bounds come from the top-left and bottom-right corners, the values hit
					// testing reads.
					circle.viewleft = p[0].x;
					circle.viewtop = p[0].y;
					circle.viewright = p[2].x;
					circle.viewbottom = p[2].y;
					circle.setColorBalls(cbs);
					circle.setPoints(p);
	        		circle.setColorCode(currentlySelectedColor);
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
					rel.addView(circle, lp);
					circle.bringToFront();
					currentView = circle;
					currentView.setTag(false);
					showPropertiesBar();
					}
			}
		});
        // Adds a horizontal 100 dp line at lineXSize; ball 0 is the start and ball 1 the end,
        // which the endpoint drag code relies on.
        findViewById(R.id.lineshape).setOnClickListener(new View.OnClickListener() 
        {

            @Override
				public void onClick(View arg0) 
				{
					hideLinePopupWindow();
					if((lineCount+1)<=5) {
						lineCount=lineCount+1;
						isModified = true;
						setpreviousViewToNormalState();
						DrawView line = new DrawView(ImageAnnotateActivity.this, 3);
						ArrayList<ColorBall> cbs = new ArrayList<ColorBall>();
						int i=0,j=0;
						Point p[] = new Point[2];
						p[i]=new Point();
						p[i].x = (int)(lineXSize*scale);
						p[i].y = (int)(lineXSize*scale);
						
						i=i+1;
						
						p[i]=new Point();
						p[i].x = (int)((lineXSize+100)*scale);
						p[i].y = (int)((lineXSize)*scale);
						
						for(i=0,j=0;i<2;i=i+1,j=j+1)
						{
 							cbs.add(new ColorBall(ImageAnnotateActivity.this, R.drawable.cornerball, p[i], j));
						}
						line.startPointX = (int)(lineXSize*scale);
						line.startPointY = (int)(lineXSize*scale);
						line.endPointX = (int)((lineXSize+100)*scale);
						line.endPointY = (int)((lineXSize)*scale);
						line.setColorBalls(cbs);
						line.setPoints(p);
						lineXSize=lineXSize+20;
			        	line.setColorCode(currentlySelectedColor);
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
						rel.addView(line, lp);
						line.bringToFront();
						currentView = line;
						currentView.setTag(false);
						showPropertiesBar();
					}
			}
		});
        // Same as the line button, for an arrow whose head is drawn at the end point.
        findViewById(R.id.arrowshape).setOnClickListener(new View.OnClickListener() 
        {
			

		    @Override
			public void onClick(View arg0) {
				hideLinePopupWindow();
				if((arrowCount+1)<=5) {
					arrowCount=arrowCount+1;
					isModified = true;
					setpreviousViewToNormalState();
					DrawView arrow = new DrawView(ImageAnnotateActivity.this, 4);
					ArrayList<ColorBall> cbs = new ArrayList<ColorBall>();
					int i=0,j=0;
					Point p[] = new Point[2];
					p[i]=new Point();
					p[i].x = (int)(arrowXSize * scale);
					p[i].y = (int)(arrowXSize* scale);
					
					i=i+1;
					
					p[i]=new Point();
					p[i].x = (int)((arrowXSize+100) * scale);
					p[i].y = (int)(arrowXSize * scale);
					
					for(i=0,j=0;i<2;i=i+1,j=j+1)
					{
						cbs.add(new ColorBall(ImageAnnotateActivity.this, R.drawable.cornerball, p[i], j));
					}
					arrow.startPointX = (int)(arrowXSize * scale);
					arrow.startPointY = (int)(arrowXSize * scale);
					arrow.endPointX = (int)((arrowXSize+100) * scale);
					arrow.endPointY = (int)(arrowXSize * scale);
					arrow.setColorBalls(cbs);
					arrow.setPoints(p);
					arrowXSize=arrowXSize+20;
				 	arrow.setColorCode(currentlySelectedColor);
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
					rel.addView(arrow, lp);
					arrow.bringToFront();
					currentView = arrow;
					currentView.setTag(false);
					showPropertiesBar();
					}
			}
		});
        
        // Real display size in pixels; deviceWidthSmall keeps the smaller side.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        devicewidth = size.x;
        deviceheight = size.y;
        
        deviceWidthSmall = devicewidth;
        if(deviceheight<deviceWidthSmall)
        	deviceWidthSmall = deviceheight;
        
        // The CAMERA_FIELD user object is required here; its field decides whether restored marks
        // default to non-editable.
        recValue = (ZCRecordValue)ZCBaseUtil.getUserObject("CAMERA_FIELD");
        if (recValue.getField().getAnnotationType() == 2) {
            isNonEditableImageAnnotation = true;
        }
        
        // A bitmap handed over through the user object is used before the one at filePath.
        // bmpWidth and bmpHeight are taken again from the final bitmap once it is rotated.
        if (ZCBaseUtil.getUserObject("BITMAPIMAGE") != null) {
        		Bitmap getsampleBitmapObjectImage= (Bitmap) ZCBaseUtil.getUserObject("BITMAPIMAGE");
                bmpHeight = getsampleBitmapObjectImage.getHeight();
                bmpWidth = getsampleBitmapObjectImage.getWidth();
                bitmap = getsampleBitmapObjectImage;
        } else {
            bitmap=ZCFormUtil.getImageFromPath(filePath);
        }
        // Applies the EXIF orientation of filePath by rotating the bitmap 90, 180 or 270 degrees;
        // a 90 or 270 degree turn swaps width and height. Any other orientation keeps the bitmap,
        // and an exception while reading the file leaves it unrotated.
        try {
            ExifInterface ei = new ExifInterface(filePath);
            Matrix m = new Matrix();
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    m.postRotate(90);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    m.postRotate(180);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    m.postRotate(270);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                break;
            }                        
        } catch(Exception e) {
        e.printStackTrace();
    }
        // Sizes come from the final, rotated bitmap, overriding the values read from a handed-over
        // bitmap.
        if (bitmap != null) {
            bmpWidth = bitmap.getWidth();
            bmpHeight = bitmap.getHeight();
        }
        // Puts the picture into the measuring view so its image matrix is ready when the delayed
        // setup reads it.
        setBitmap(bitmap);
        // Adds a text box unless five exist: a TextRelativeLay holding one EditText, placed by
        // margins at textXPosition, then selected with cursor and keyboard shown.
        textShape.setOnClickListener(new View.OnClickListener() 
        {

            @Override
                public void onClick(View arg0) 
				{
				if((textCount+1)<=5) {
					textCount=textCount+1;
					isModified = true;
					hidePropertyBarPopups();
					setpreviousViewToNormalState();
			        final TextRelativeLay solidBoxView = new TextRelativeLay(ImageAnnotateActivity.this, 5);
			        solidBoxView.setBackgroundResource(R.drawable.textborder);
			        solidBoxView.setColorCode(currentlySelectedColor);
			        final EditText editText = new EditText(ImageAnnotateActivity.this);
			        // Even an empty box measures at least 40 by 25 dp.
			        editText.setMinWidth((int)(40*scale));
			        editText.setMinHeight((int)(25*scale));
			        		// Both watchers act on currentView rather than on this box, and do
			        		// nothing unless the selection is a text box.
			        		editText.addTextChangedListener(new TextWatcher() 
			                {
			                	@Override
			                		public void afterTextChanged(Editable editable) 
			                		{
			                		if((Boolean)currentView.getTag())	
			                			{
			                				editText.getPaint().getTextBounds(editable.toString(), 0, editable.toString().length(), editbounds);
			            					moreWidth = editbounds.width();
			                			}
			            				}

			                	@Override
			                	public void beforeTextChanged(CharSequence arg0, int arg1,
			                			int arg2, int arg3) 
			                	{
			                		if((Boolean)currentView.getTag())	
			                			{
			                				// A drag pinned the box to a fixed width and height;
			                				// before the next edit it returns to WRAP_CONTENT with
			                				// the same margins so it can grow with the text.
			                				if(((TextRelativeLay)currentView).revertWidthHeight) {
			                					RelativeLayout.LayoutParams layoutParams =
			                		                       new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
			                		                    		   RelativeLayout.LayoutParams.WRAP_CONTENT);
			                		                         layoutParams.setMargins(((RelativeLayout.LayoutParams) currentView.getLayoutParams()).leftMargin,
			                		                        		 ((RelativeLayout.LayoutParams) currentView.getLayoutParams()).topMargin, 0, 0);
			                		                       currentView.setLayoutParams(layoutParams);
			                		                       currentView.requestLayout();
			                		                       ((TextRelativeLay)currentView).revertWidthHeight = false;
			                				}
			                			}
			            				}

			                	@Override
			                	public void onTextChanged(CharSequence arg0, int arg1, int arg2,
			                			int arg3) {
			                		
			                	}
			                }); 
			        if(Build.VERSION.SDK_INT < 16)  {editText.setBackgroundDrawable(null);}
			                else{editText.setBackground(null);}
			        editText.setGravity(Gravity.TOP);
			        editText.setTextColor(Color.parseColor(solidBoxView.colorCode));
			        solidBoxView.setHasGainedFocus(true);
			        ArrayList<ColorBall> cbs = new ArrayList<ColorBall>();
			        int i=0,j=0;
			        // Handle corners are built at textXSize like a shape's; the box's position
			        // comes from the margins below.
			        Point p[] = new Point[4];
					p[i]=new Point();
					p[i].x = (int)(textXSize*scale);
					p[i].y = (int)(textXSize*scale);
					
					i=i+1;
					
					p[i]=new Point();
					p[i].x = (int)(textXSize*scale);
					p[i].y = (int)((textXSize+100)*scale);
					
					i=i+1;
					p[i]=new Point();
					p[i].x = (int)((textXSize+100)*scale);
					p[i].y = (int)((textXSize+100)*scale);
					
					i=i+1;
					
					p[i]=new Point();
					p[i].x = (int)((textXSize+100)*scale);
					p[i].y = (int)(textXSize*scale);
					
					for(i=0,j=0;i<4;i=i+1,j=j+1)
					{
				   		cbs.add(new ColorBall(ImageAnnotateActivity.this, R.drawable.cornerball, p[i], j));
					}
					
					solidBoxView.setColorBalls(cbs);
					solidBoxView.setPoints(p);
					solidBoxView.textSize = textSize;
					
					// The EditText gets 6 dp by 3 dp padding and the box 2 dp, leaving room around
					// the text for the border drawable.
					editText.setPadding((int)(6 * scale), (int)(3 * scale), (int)(6 * scale), (int)(3 * scale));
					editText.setTextSize(textSize);
					
					solidBoxView.setPadding((int)(2 * scale), (int)(2 * scale), (int)(2 * scale), (int)(2 * scale));
			        // The EditText becomes child 0, the index every other text box path reads.
			        solidBoxView.addView(editText, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			        RelativeLayout.LayoutParams layoutParams =
			               new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			        layoutParams.setMargins((int)(textXPosition*scale), (int)(textXPosition*scale), 0, 0);
			        textXSize=textXSize+20;
			        textXPosition=textXPosition+20;
					solidBoxView.setColorBalls(cbs);
					solidBoxView.setPoints(p);
			        rel.addView(solidBoxView, layoutParams);
			        currentView = solidBoxView;
					solidBoxView.bringToFront();
					currentView.setTag(true);
					showPropertiesBar();
			        // The border drawable's type decides how it is colored: a ShapeDrawable gets
			        // its paint color, a GradientDrawable a translucent fill and a 1 dp stroke in
			        // the mark color.
			        if(solidBoxView.getBackground() instanceof ShapeDrawable) {
			        	Paint paintroundedCorner = ((ShapeDrawable) solidBoxView.getBackground()).getPaint();
	 					paintroundedCorner.setColor(Color.parseColor(solidBoxView.colorCode));
			        }
			        if(solidBoxView.getBackground() instanceof GradientDrawable) {
			        	GradientDrawable solidbox = (GradientDrawable) solidBoxView.getBackground();
			        	solidbox.setColor(Color.parseColor(solidBoxView.transparentCode));
						solidbox.setStroke((int) (1 * scale), Color.parseColor(solidBoxView.colorCode));
			        }
			        ((EditText)((TextRelativeLay)currentView).getChildAt(0)).setCursorVisible(true);
					((EditText)((TextRelativeLay)currentView).getChildAt(0)).requestFocus();
					// Shows the keyboard for the new box at once.
					InputMethodManager imm = (InputMethodManager) getSystemService(Context
							.INPUT_METHOD_SERVICE);
					imm.showSoftInput(((EditText)((TextRelativeLay)currentView).getChildAt(0)), 0);
					((TextRelativeLay)currentView).isKeyBoardShown = true;
					}
            }
		});
        // Returns false so a long press is not consumed.
        rel.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				return false;
			}
		});
        // Handles every touch on the picture. ACTION_DOWN picks the mark under the finger and any
        // handle; ACTION_MOVE resizes through a handle or starts a drag; the block after the
        // switch moves the whole mark; ACTION_UP turns a short tap on the already focused mark
        // into a switch to an overlapping mark or, for text, reopens the keyboard.
        rel.setOnTouchListener(new View.OnTouchListener() 
        {
        	@SuppressWarnings("deprecation")
			@SuppressLint("ClickableViewAccessibility") @Override
			public boolean onTouch (View view, MotionEvent event)
        	{
        		eventaction = event.getAction();
				int curX = (int) event.getX();
				int curY = (int) event.getY();
				// Masking drops the pointer index bits so multi-touch codes compare as their base
				// action.
				switch (eventaction & MotionEvent.ACTION_MASK) 
				{
				case MotionEvent.ACTION_DOWN:
					if(isLineArrowWindowOpened) {
						hideLinePopupWindow();
					}
					if(isRectCircleWindowOpened) {
					hideRectPopupWindow();
					}
					if(isColorWindowOpened) {
						hideColorPopupWindow();
					}
					if(isSizeWindowOpened) {
						hideSizePopupWindow();
					}
					
					// Gesture flags start clean on each down.
					doChanges=false;
					move = false;
					isSameView = false;
					isCrossedBalls = false;
					actionDownNormalX = event.getX();
					actionDownNormalY = event.getY();
					final long lastDownTime = System.currentTimeMillis();
					
					// compute the hit area and border distance of every annotation under the touch point
					for(int i = 0;i < rel.getChildCount();i++)
					{
						// Scores each child for this touch. A rectangle or circle is hit when the
						// point lies within its bounds grown by 10 dp; its area is width times
						// height and its length is 0 on the stroke, the extra distance when within
						// 10 dp past the stroke, else -1. With scale 2 and thickness 2 the stroke
						// band is 4 px, so a touch 9 px from the border gets length 5.
						if(!(Boolean)rel.getChildAt(i).getTag()) 
								{
								((DrawView)rel.getChildAt(i)).setArea(0);
								((DrawView)rel.getChildAt(i)).setLength(-1);
								if(((DrawView)rel.getChildAt(i)).viewType == 1 || ((DrawView)rel.getChildAt(i)).viewType == 2)
								{
								if( (((DrawView)rel.getChildAt(i)).viewleft - (10*scale)) < actionDownNormalX && (((DrawView)rel.getChildAt(i)).viewtop - (10*scale)) < actionDownNormalY && (((DrawView)rel.getChildAt(i)).viewright + (10*scale)) > actionDownNormalX  && (((DrawView)rel.getChildAt(i)).viewbottom + (10*scale)) > actionDownNormalY)
									{	
										
										((DrawView)rel.getChildAt(i)).setArea(Math.abs(((DrawView)rel.getChildAt(i)).viewtop - ((DrawView)rel.getChildAt(i)).viewbottom) * Math.abs(((DrawView)rel.getChildAt(i)).viewleft - ((DrawView)rel.getChildAt(i)).viewright));
										float Y = findDistanceFromBorder(((DrawView)rel.getChildAt(i)).viewleft, ((DrawView)rel.getChildAt(i)).viewright, ((DrawView)rel.getChildAt(i)).viewtop, ((DrawView)rel.getChildAt(i)).viewbottom, curX, curY, ((DrawView)rel.getChildAt(i)).viewType);
										if(Y <= ((DrawView)rel.getChildAt(i)).shapeSizeforEachElement *scale)
										((DrawView)rel.getChildAt(i)).setLength(0);
										
										else if((Y - ((DrawView)rel.getChildAt(i)).shapeSizeforEachElement*scale) < 10*scale)
										((DrawView)rel.getChildAt(i)).setLength(Y - ((DrawView)rel.getChildAt(i)).shapeSizeforEachElement*scale);
										else
										((DrawView)rel.getChildAt(i)).setLength(-1);
									}
								}
								else 
								{
									// A line or arrow counts as hit when isPointLieOnLineArrow
									// accepts the point; its area is then the larger of its
									// horizontal and vertical spans, so a line from (100,100) to
									// (300,140) scores 200. A miss leaves area 0.
									if(((DrawView)rel.getChildAt(i)).viewType == 3 || ((DrawView)rel.getChildAt(i)).viewType == 4)
									{
										float X = 0,Y = 0;
										if(isPointLieOnLineArrow(((DrawView)rel.getChildAt(i)).startPointX, ((DrawView)rel.getChildAt(i)).startPointY, ((DrawView)rel.getChildAt(i)).endPointX, ((DrawView)rel.getChildAt(i)).endPointY, curX, curY, ((DrawView)rel.getChildAt(i)).viewType, i))
										{
											X = Math.abs(((DrawView)rel.getChildAt(i)).endPointX - ((DrawView)rel.getChildAt(i)).startPointX);
											Y = Math.abs(((DrawView)rel.getChildAt(i)).endPointY - ((DrawView)rel.getChildAt(i)).startPointY);
										}
										float areaofview;
										if(Y > X)
											areaofview = Y;
										else 
											areaofview = X;
										((DrawView)rel.getChildAt(i)).setArea(areaofview);
									}
								}
							}
						else
							{
							((TextRelativeLay)rel.getChildAt(i)).setArea(0);
							((TextRelativeLay)rel.getChildAt(i)).setLength(-1);
							// A text box is hit only inside its laid-out bounds; its area is width
							// times height and its length is 0 anywhere inside.
							if(actionDownNormalX >= ((TextRelativeLay)rel.getChildAt(i)).getLeft() && actionDownNormalX <= (((TextRelativeLay)rel.getChildAt(i)).getLeft() + ((TextRelativeLay)rel.getChildAt(i)).getWidth()) && actionDownNormalY >= ((TextRelativeLay)rel.getChildAt(i)).getTop() && actionDownNormalY <= (((TextRelativeLay)rel.getChildAt(i)).getTop() + ((TextRelativeLay)rel.getChildAt(i)).getHeight()))
									{
										((TextRelativeLay)rel.getChildAt(i)).setArea((((TextRelativeLay)rel.getChildAt(i)).getWidth() * ((TextRelativeLay)rel.getChildAt(i)).getHeight()));
										float Y = findDistanceFromBorder(((TextRelativeLay)rel.getChildAt(i)).getLeft(), ((TextRelativeLay)rel.getChildAt(i)).getLeft() + ((TextRelativeLay)rel.getChildAt(i)).getWidth(), ((TextRelativeLay)rel.getChildAt(i)).getTop(), ((TextRelativeLay)rel.getChildAt(i)).getTop() + ((TextRelativeLay)rel.getChildAt(i)).getHeight(), curX, curY, ((TextRelativeLay)rel.getChildAt(i)).viewType);
										((TextRelativeLay)rel.getChildAt(i)).setLength(Y);
									}
							}
						}
					
					// pick the touched annotation with the smallest area
					View neareast = null;
					// Among children with nonzero area the smallest wins regardless of kind, and
					// on equal areas the earlier child stays. Touching a 50 by 30 text box lying
					// inside a 200 by 200 rectangle selects the text box (1500 against 40000).
					for(int i = 0;i < rel.getChildCount();i++)
					{
						if(!(Boolean)rel.getChildAt(i).getTag()) 
						{
						if(((DrawView)rel.getChildAt(i)).getArea() != 0)
						{
							if(neareast == null)
								neareast = (DrawView)rel.getChildAt(i);
							else 
							{
								if(neareast != ((DrawView)rel.getChildAt(i)))
								{
									if(!(Boolean)neareast.getTag())
									{
										if(((DrawView)neareast).getArea() > ((DrawView)rel.getChildAt(i)).getArea())
										{	
											neareast = (DrawView)rel.getChildAt(i);
										}
									}
									else
									{
										if(((TextRelativeLay)neareast).getArea() > ((DrawView)rel.getChildAt(i)).getArea())
										{	
											neareast = (DrawView)rel.getChildAt(i);
										}
									}
								}
							}
						}
						}
						else
						{
						if(((TextRelativeLay)rel.getChildAt(i)).getArea() != 0)
						{
							if(neareast == null)
								neareast = (TextRelativeLay)rel.getChildAt(i);
							else 
							{
								if(neareast != ((TextRelativeLay)rel.getChildAt(i)))
								{
									if(!(Boolean)neareast.getTag())
									{
										if(((DrawView)neareast).getArea() > ((TextRelativeLay)rel.getChildAt(i)).getArea())
										{	
											neareast = (TextRelativeLay)rel.getChildAt(i);
										}
									}
									else
									{
										if(((TextRelativeLay)neareast).getArea() > ((TextRelativeLay)rel.getChildAt(i)).getArea())
										{	
											neareast = (TextRelativeLay)rel.getChildAt(i);
										}
									}
								}
							}
						}
						}
					}
					// With a winner, a touch on the already focused selection sets isSameView, the
					// old selection is unfocused (an empty text box is removed), and the winner
					// becomes the focused selection and is raised.
					if(neareast != null)
					{
						isModified = true;
						if(neareast == currentView) {
							if(!(Boolean)currentView.getTag())
							{
								if(((DrawView)currentView).hasGainedFocus)
									isSameView = true;
							}
							else
							{
								if(((TextRelativeLay)currentView).hasGainedFocus)
									isSameView = true;
							}
						}
						if(neareast != currentView)
						{
							if(!(Boolean)currentView.getTag())
								((DrawView)currentView).setHasGainedFocus(false);
							else
							{
								((TextRelativeLay)currentView).setHasGainedFocus(false);
								if(Build.VERSION.SDK_INT < 16){
									((TextRelativeLay)currentView).setBackgroundDrawable(null);
									}else{
										((TextRelativeLay)currentView).setBackground(null);
									}
								((TextRelativeLay)currentView).getChildAt(0).clearFocus();
								((EditText)((TextRelativeLay)currentView).getChildAt(0)).setCursorVisible(false);
								hideKeyboard();
								if(((EditText)((TextRelativeLay)currentView).getChildAt(0)) == null || (((EditText)((TextRelativeLay)currentView).getChildAt(0)).getText()!= null && ((EditText)((TextRelativeLay)currentView).getChildAt(0)).length() == 0))
								{
									textCount--;
									rel.removeView(currentView);
								}
							}
							currentView.invalidate();
						}
							currentView = neareast;
							
							if(!(Boolean)currentView.getTag()) {
								((DrawView)currentView).setHasGainedFocus(true);
								currentView.invalidate();
							}
							else {
								((TextRelativeLay)currentView).setHasGainedFocus(true);
								((TextRelativeLay)currentView).setBackgroundResource(R.drawable.textborder);
								if(((TextRelativeLay)currentView).getBackground() instanceof GradientDrawable) {
						        	GradientDrawable solidbox = (GradientDrawable) ((TextRelativeLay)currentView).getBackground();
						        	solidbox.setColor(Color.parseColor(((TextRelativeLay)currentView).transparentCode));
									solidbox.setStroke((int) (1 * scale), Color.parseColor(((TextRelativeLay)currentView).colorCode));
						        }
								((TextRelativeLay)currentView).tempHeight = currentView.getHeight();
							}
							currentView.bringToFront();
							showPropertiesBar();
					}
					else
					{
						if(currentView != null)
						{
							if(!(Boolean)currentView.getTag())
							{	
							if(((DrawView)currentView).getArea() == 0)
							{	((DrawView)currentView).setHasGainedFocus(false);
								currentView.invalidate();
							}
							hidePropertiesBar();
							}
							else
							{
								if(((TextRelativeLay)currentView).getArea() == 0)
								{	((TextRelativeLay)currentView).setHasGainedFocus(false);
								((TextRelativeLay)currentView).getChildAt(0).clearFocus();
								if(Build.VERSION.SDK_INT < 16){
									((TextRelativeLay)currentView).setBackgroundDrawable(null);
									}else{
										((TextRelativeLay)currentView).setBackground(null);
									}
								((EditText)((TextRelativeLay)currentView).getChildAt(0)).setCursorVisible(false);
								hideKeyboard();
								if(((EditText)((TextRelativeLay)currentView).getChildAt(0)) == null || (((EditText)((TextRelativeLay)currentView).getChildAt(0)).getText()!= null && ((EditText)((TextRelativeLay)currentView).getChildAt(0)).length() == 0))
								{
									rel.removeView(currentView);
								}
								hidePropertiesBar();
								}
						}
					}
					}
					// For a hit rectangle or circle, stores each handle's position as the drag
					// origin, then looks for a handle within ball width of the touch; balID
					// becomes its id, and groupId is 1 after grabbing handle 0 or 2 and 2 after 1
					// or 3, telling the resize code which diagonal to keep. For a text box, its
					// left and top are stored as the drag origin instead.
					if(currentView != null)
					{
					if(!(Boolean)currentView.getTag())
					{
						if(((DrawView)currentView).getArea() > 0)
						{
							if(((DrawView)currentView).viewType == 1 || ((DrawView)currentView).viewType == 2 )
							{
								((DrawView)currentView).getColorBalls().get(0).setTempX(((DrawView)currentView).getColorBalls().get(0).getX());
								((DrawView)currentView).getColorBalls().get(0).setTempY(((DrawView)currentView).getColorBalls().get(0).getY());
								
								((DrawView)currentView).getColorBalls().get(1).setTempX(((DrawView)currentView).getColorBalls().get(1).getX());
								((DrawView)currentView).getColorBalls().get(1).setTempY(((DrawView)currentView).getColorBalls().get(1).getY());
								
								((DrawView)currentView).getColorBalls().get(2).setTempX(((DrawView)currentView).getColorBalls().get(2).getX());
								((DrawView)currentView).getColorBalls().get(2).setTempY(((DrawView)currentView).getColorBalls().get(2).getY());
								
								((DrawView)currentView).getColorBalls().get(3).setTempX(((DrawView)currentView).getColorBalls().get(3).getX());
								((DrawView)currentView).getColorBalls().get(3).setTempY(((DrawView)currentView).getColorBalls().get(3).getY());
								int viewx,viewy;
								((DrawView)currentView).balID = -1;
								((DrawView)currentView).groupId = -1;
								// Searches from handle 3 down and the first handle in reach wins;
								// the distance is measured from the view corner that matches each
								// index.
								for(int i = ((DrawView)currentView).colorballs.size() - 1;i >= 0;i--)
								{
									ColorBall cb = ((DrawView)currentView).colorballs.get(i);
									if(i == 3)
									{
										viewx = ((DrawView)currentView).viewright;
										viewy = ((DrawView)currentView).viewtop;
									}
									else if(i == 2)
									{
										viewx = ((DrawView)currentView).viewright;
										viewy = ((DrawView)currentView).viewbottom;
									}
									else if(i == 1)
									{
										viewx = ((DrawView)currentView).viewleft;
										viewy = ((DrawView)currentView).viewbottom;
									}
									else
									{
										viewx = ((DrawView)currentView).viewleft;
										viewy = ((DrawView)currentView).viewtop;
									}
										((DrawView)currentView).paint.setColor(Color.CYAN);
									// A touch exactly on a handle's x and y, before the view is
									// draggable, only makes it draggable and ends the search;
									// afterwards every touch-down measures distances.
									if((curX != cb.getX() && curY != cb.getY()) || ((DrawView)currentView).isDraggable)
									{
										int x = viewx - curX;
										int y = viewy - curY;
			
										if(Math.sqrt((x * x) + (y * y)) < cb.getWidthOfBall())
										{
											((DrawView)currentView).balID = cb.getID();
											if(((DrawView)currentView).balID == 1 || ((DrawView)currentView).balID == 3)
												((DrawView)currentView).groupId = 2;
											else
												((DrawView)currentView).groupId = 1;
											break;
										}
									}
									else
									{
										((DrawView)currentView).isDraggable=true;
										currentView.invalidate();
										break;
									}
								}
								// Grabbing a handle is a resize, so the coming ACTION_UP must not
								// be treated as a tap on the same view.
								if(((DrawView)currentView).groupId != -1)
								{
									isSameView = false;
								}
							}
							else if(((DrawView)currentView).viewType == 4 || ((DrawView)currentView).viewType == 3) 
							{
								((DrawView)currentView).getColorBalls().get(0).setTempX(((DrawView)currentView).getColorBalls().get(0).getX());
								((DrawView)currentView).getColorBalls().get(0).setTempY(((DrawView)currentView).getColorBalls().get(0).getY());
								
								((DrawView)currentView).getColorBalls().get(1).setTempX(((DrawView)currentView).getColorBalls().get(1).getX());
								((DrawView)currentView).getColorBalls().get(1).setTempY(((DrawView)currentView).getColorBalls().get(1).getY());
								
								// For a line or arrow, stores both ends as the drag origin and
								// sets balID to 1 when the touch is in reach of the end point, 0
								// for the start and -1 for neither; the end is checked first.
								int px,py;
								((DrawView)currentView).balID = -1;
								for(int i = ((DrawView)currentView).colorballs.size() - 1;i >= 0;i--)
								{
									ColorBall cb = ((DrawView)currentView).colorballs.get(i);
									if(i == 1)
									{
										px = ((DrawView)currentView).endPointX;
										py = ((DrawView)currentView).endPointY;
									}
									else
									{
										px = ((DrawView)currentView).startPointX;
										py = ((DrawView)currentView).startPointY;
									}
									
									int x = px - curX;
									int y = py - curY;
		
									if(Math.sqrt((x * x) + (y * y)) < cb.getWidthOfBall())
									{
										((DrawView)currentView).balID = cb.getID();
										break;
									}
								}
							}
						}
					}
					else
					{
						((TextRelativeLay)currentView).tempLeft = ((TextRelativeLay)currentView).getLeft();
						((TextRelativeLay)currentView).tempTop = ((TextRelativeLay)currentView).getTop();
					}
				}
				break;
				case MotionEvent.ACTION_UP:
					isCrossedBalls = false;
					img.getImageMatrix().getValues(tmpfloat);
					matrix.getValues(tmpfloat);
					// Tap handling runs only for a selection that was already focused at
					// touch-down, with no drag and a finger travel of at most 5 dp on each axis.
					if(currentView!=null && isSameView && !move && Math.abs(curX - actionDownNormalX) <= 5 * scale && Math.abs(curY - actionDownNormalY) <= 5 * scale) {
	        			if((Boolean)currentView.getTag()) {
	        				// For a text box, scans the other children: one whose area is nonzero
	        				// and no larger than this box's, or whose border distance is set and
	        				// no larger, becomes nearestIndex, and the last one in child order
	        				// wins. The same scan follows below for shapes.
	        				int nearestIndex=-1;
	    					float areaofview = 0,lengthofview = -1;
	    					for(int i = 0;i < rel.getChildCount();i++)
	    					{
	    						if(rel.getChildAt(i) != currentView || !(areaofview > ((TextRelativeLay)currentView).getArea()) || !(lengthofview > ((TextRelativeLay)currentView).getLength()))
	    						{
	    							if(rel.getChildAt(i) == currentView)
	    								continue;
	    							if(!(Boolean)rel.getChildAt(i).getTag() && ((DrawView)rel.getChildAt(i)).getArea() != 0 && ((DrawView)rel.getChildAt(i)).getArea() <= ((TextRelativeLay)currentView).getArea())
	    							{	areaofview = ((DrawView)rel.getChildAt(i)).getArea();
	    								nearestIndex = i;
	    							}
	    							else if((Boolean)rel.getChildAt(i).getTag() && ((TextRelativeLay)rel.getChildAt(i)).getArea() != 0 && ((TextRelativeLay)rel.getChildAt(i)).getArea() <= ((TextRelativeLay)currentView).getArea())
	    							{	areaofview = ((TextRelativeLay)rel.getChildAt(i)).getArea();
	    								nearestIndex = i;
	    							}
	    							if(!(Boolean)rel.getChildAt(i).getTag() && ((DrawView)rel.getChildAt(i)).getLength() != -1  && ((DrawView)rel.getChildAt(i)).getLength() <= ((TextRelativeLay)currentView).getLength())
	    							{
	    								lengthofview = ((DrawView)rel.getChildAt(i)).getLength();
	    							}
	    							else if((Boolean)rel.getChildAt(i).getTag() && ((TextRelativeLay)rel.getChildAt(i)).getLength() != -1  && ((TextRelativeLay)rel.getChildAt(i)).getLength() <= ((TextRelativeLay)currentView).getLength())
	    							{
	    								lengthofview = ((TextRelativeLay)rel.getChildAt(i)).getLength();
	    							}
	    							else
	    							{
	    								continue;
	    							}
	    						}
	    						nearestIndex = i;
	    					}
	    					// When another candidate exists it takes the selection and this box is
	    					// unfocused, or removed if empty. Otherwise the tap reopens the cursor
	    					// and keyboard on this box and the event is reported as not consumed.
	    					if(nearestIndex != -1 && rel.getChildAt(nearestIndex) != currentView)
	    					{
	    						currentView.invalidate();
	    					 	((TextRelativeLay)currentView).setHasGainedFocus(false);
								((TextRelativeLay)currentView).getChildAt(0).clearFocus();
								if(Build.VERSION.SDK_INT < 16){
									((TextRelativeLay)currentView).setBackgroundDrawable(null);
									}else{
										((TextRelativeLay)currentView).setBackground(null);
									}
								((EditText)((TextRelativeLay)currentView).getChildAt(0)).setCursorVisible(false);
								hideKeyboard();
								if(((EditText)((TextRelativeLay)currentView).getChildAt(0)) == null || (((EditText)((TextRelativeLay)currentView).getChildAt(0)).getText()!= null && ((EditText)((TextRelativeLay)currentView).getChildAt(0)).length() == 0))
								{
									rel.removeView(currentView);
								}
								hidePropertiesBar();
    							if(!(Boolean)rel.getChildAt(nearestIndex).getTag())
    							{
    								currentView = (DrawView)rel.getChildAt(nearestIndex);
    								
    								((DrawView)currentView).setHasGainedFocus(true);
    								currentView.invalidate();
    							}
    							else
    							{
    								currentView = (TextRelativeLay)rel.getChildAt(nearestIndex);
    								((TextRelativeLay)currentView).setHasGainedFocus(true);
    								((TextRelativeLay)currentView).setBackgroundResource(R.drawable.textborder);
    							}
    							// Leaves the switch, skipping the keyboard code; the drag block
    							// after the switch does nothing on ACTION_UP.
    							break;
	    					}
	        				((EditText)((TextRelativeLay)currentView).getChildAt(0)).setCursorVisible(true);
	        				((EditText)((TextRelativeLay)currentView).getChildAt(0)).requestFocus();
	        				InputMethodManager imm = (InputMethodManager) ImageAnnotateActivity.this.getSystemService(Context
	        						.INPUT_METHOD_SERVICE);
	        				imm.showSoftInput(((EditText)((TextRelativeLay)currentView).getChildAt(0)), 0);
	        				((TextRelativeLay)currentView).isKeyBoardShown = true;
	        				return false;
	        			}
	        			// For a focused shape, a repeat tap drops its focus; the scan below
	        			// selects another overlapping mark if one qualifies, otherwise the
	        			// property bar hides. Repeated taps where marks overlap can therefore move
	        			// the selection between them.
	        			int nearestIndex=-1;
	    				float areaofview = 0,lengthofview = -1;
	    				for(int i = 0;i < rel.getChildCount();i++)
	    				{
	    					if(rel.getChildAt(i) != currentView || !(areaofview > ((DrawView)currentView).getArea()) || !(lengthofview > ((DrawView)currentView).getLength()))
	    					{
	    						if(rel.getChildAt(i) == currentView)
	    							continue;
	    						if(!(Boolean)rel.getChildAt(i).getTag() && ((DrawView)rel.getChildAt(i)).getArea() != 0 && ((DrawView)rel.getChildAt(i)).getArea() <= ((DrawView)currentView).getArea())
	    						{	areaofview = ((DrawView)rel.getChildAt(i)).getArea();
	    							nearestIndex = i;
	    						}
	    						else if((Boolean)rel.getChildAt(i).getTag() && ((TextRelativeLay)rel.getChildAt(i)).getArea() != 0 && ((TextRelativeLay)rel.getChildAt(i)).getArea() <= ((DrawView)currentView).getArea())
	    						{	areaofview = ((TextRelativeLay)rel.getChildAt(i)).getArea();
	    							nearestIndex = i;
	    						}
	    						if(!(Boolean)rel.getChildAt(i).getTag() && ((DrawView)rel.getChildAt(i)).getLength() != -1  && ((DrawView)rel.getChildAt(i)).getLength() <= ((DrawView)currentView).getLength())
	    						{
	    							lengthofview = ((DrawView)rel.getChildAt(i)).getLength();
	    						}
	    						else if((Boolean)rel.getChildAt(i).getTag() && ((TextRelativeLay)rel.getChildAt(i)).getLength() != -1  && ((TextRelativeLay)rel.getChildAt(i)).getLength() <= ((DrawView)currentView).getLength())
	    						{
	    							lengthofview = ((TextRelativeLay)rel.getChildAt(i)).getLength();
	    						}
	    						else
	    						{
	    							continue;
	    						}
	    					}
	    					nearestIndex = i;
	    				}
	    				((DrawView)currentView).setHasGainedFocus(false);
	    				currentView.invalidate();
	    				if(nearestIndex != -1)
	    				{
	    					if(rel.getChildAt(nearestIndex) != currentView)
	    					{
	    						if(!(Boolean)rel.getChildAt(nearestIndex).getTag())
	    						{
	    							currentView = (DrawView)rel.getChildAt(nearestIndex);
	    							((DrawView)currentView).setHasGainedFocus(true);
	    							currentView.invalidate();
	    						}
	    						else
	    						{
	    							currentView = (TextRelativeLay)rel.getChildAt(nearestIndex);
	    							((TextRelativeLay)currentView).setHasGainedFocus(true);
	    							((TextRelativeLay)currentView).setBackgroundResource(R.drawable.textborder);
	    							if(((TextRelativeLay)currentView).getBackground() instanceof GradientDrawable) {
	    					        	GradientDrawable solidbox = (GradientDrawable) ((TextRelativeLay)currentView).getBackground();
	    					        	solidbox.setColor(Color.parseColor(((TextRelativeLay)currentView).transparentCode));
	    								solidbox.setStroke((int) (1 * scale), Color.parseColor(((TextRelativeLay)currentView).colorCode));
	    					        }
	    						}
	    						showPropertiesBar();
	    					}
	    					else
	    					{
	    						hidePropertiesBar();
	    					}
	    				}
	    				else
	    				{
	    					hidePropertiesBar();
	    				}
	        		}
	        		break;
				// A move counts once the finger has gone 8 dp horizontally or 5 dp vertically from
				// the touch-down point; only then do handle drags and whole-mark drags start.
				case MotionEvent.ACTION_MOVE:
					if(currentView != null && !isCrossedBalls)
					{
						if(Math.abs(curX - actionDownNormalX) >= (8 * scale) || Math.abs(curY - actionDownNormalY) >= (5 * scale))
						{	if(!move)
							{
								move = true;
								isTextLayoutMoved = true;
							}
						}
						// Nothing happens while the finger is back exactly on the down point.
						if(move && (curX - actionDownNormalX != 0 || curY - actionDownNormalY != 0))
						{
							doChanges = true;
							if(!(Boolean)currentView.getTag())
							{
								DrawView drawView = (DrawView)currentView;
								if(drawView.getArea() > 0)
								{
									if(drawView.viewType != 1 && drawView.viewType != 2)
									{
										// dragging one end of a line or arrow
										if((drawView.viewType == 3 || drawView.viewType == 4) && drawView.balID > -1 && drawView.balID < 2)
										{
											// The grabbed end follows the finger only while it
											// stays more than 20 dp from the other end on at least
											// one axis; otherwise isCrossedBalls stops the
											// gesture. Each coordinate changes only while it lies
											// strictly between 0 and scaledWidth or scaledHeight.
											ColorBall startBall = drawView.colorballs.get(0);
											ColorBall endBall = drawView.colorballs.get(1);
											if((drawView.balID == 0 && (Math.abs(endBall.getX() - curX) > 20 * scale || Math.abs(endBall.getY() - curY) > 20 * scale))
													|| (drawView.balID == 1 && (Math.abs(startBall.getX() - curX) > 20 * scale || Math.abs(curY - startBall.getY()) > 20 * scale)))
											{
												if(curX > 0 && curX < scaledWidth)
													drawView.colorballs.get(drawView.balID).setX(curX);
												if(curY > 0 && curY < scaledHeight)
													drawView.colorballs.get(drawView.balID).setY(curY);
												if(drawView.balID == 0)
												{
													if(curX > 0 && curX < scaledWidth)
														drawView.startPointX = curX;
													if(curY > 0 && curY < scaledHeight)
														drawView.startPointY = curY;
												}
												else
												{
													if(curX > 0 && curX < scaledWidth)
														drawView.endPointX = curX;
													if(curY > 0 && curY < scaledHeight)
														drawView.endPointY = curY;
												}
												currentView.invalidate();
											}
											else
											{
												isCrossedBalls = true;
											}
										}
									}
									else if(drawView.balID > -1 && drawView.balID < 4)
									{
										// resizing a rectangle or circle by one of its corners
										ColorBall ball0 = drawView.colorballs.get(0);
										ColorBall ball1 = drawView.colorballs.get(1);
										ColorBall ball2 = drawView.colorballs.get(2);
										ColorBall ball3 = drawView.colorballs.get(3);
										// The grabbed corner may only move so the box stays more
										// than 40 dp wide and high, checked per axis through
										// canMoveX and canMoveY. With scale 2 the minimum is 80
										// px: ball 0 at (100,100) and ball 2 dragged to (150,300)
										// leaves x alone (50 < 80) and moves y to 300.
										float minSize = 40 * scale;
										if((drawView.balID == 0 && (ball3.getX() - curX > minSize || ball1.getY() - curY > minSize))
												|| (drawView.balID == 1 && (ball3.getX() - curX > minSize || curY - ball0.getY() > minSize))
												|| (drawView.balID == 2 && (curX - ball0.getX() > minSize || curY - ball0.getY() > minSize))
												|| (drawView.balID == 3 && (curX - ball0.getX() > minSize || ball1.getY() - curY > minSize)))
										{
											boolean canMoveX = (drawView.balID == 0 || drawView.balID == 1) && ball3.getX() - curX > minSize;
											if((drawView.balID == 2 || drawView.balID == 3) && curX - ball0.getX() > minSize)
												canMoveX = true;
											boolean canMoveY = (drawView.balID == 0 || drawView.balID == 3) && ball1.getY() - curY > minSize;
											if((drawView.balID == 1 || drawView.balID == 2) && curY - ball0.getY() > minSize)
												canMoveY = true;
											if(curX > 0 && curX < scaledWidth && canMoveX)
												drawView.colorballs.get(drawView.balID).setX(curX);
											if(curY > 0 && curY < scaledHeight && canMoveY)
												drawView.colorballs.get(drawView.balID).setY(curY);
											// Once the box is valid, the two handles off the
											// grabbed diagonal are rebuilt from the two on it, and
											// the bounds follow handles 0 and 2.
											if(ball3.getX() - ball0.getX() > minSize && ball1.getY() - ball0.getY() > minSize)
											{
												if(drawView.groupId == 1)
												{
													ball1.setX(ball0.getX());
													ball1.setY(ball2.getY());
													ball3.setX(ball2.getX());
													ball3.setY(ball0.getY());
												}
												else
												{
													ball0.setX(ball1.getX());
													ball0.setY(ball3.getY());
													ball2.setX(ball3.getX());
													ball2.setY(ball1.getY());
												}
												drawView.viewleft = ball0.getX();
												drawView.viewright = ball2.getX();
												drawView.viewtop = ball0.getY();
												drawView.viewbottom = ball2.getY();
												currentView.invalidate();
											}
										}
									}
								}
							}
							else if(isTextLayoutMoved)
							{
								((RelativeLayout.LayoutParams)currentView.getLayoutParams()).width = currentView.getWidth();
								((RelativeLayout.LayoutParams)currentView.getLayoutParams()).height = currentView.getHeight();
								// On the first drag move of a text box its width and height are
								// pinned to their current values so it keeps its size while its
								// margins change; revertWidthHeight tells the text watchers to
								// undo this on the next edit.
								currentView.requestLayout();
								isTextLayoutMoved = false;
								((TextRelativeLay)currentView).revertWidthHeight = true;
							}
						}
					}
					break;
				}
				
				// move the selected annotation, keeping it inside the image
				if(currentView != null && eventaction != MotionEvent.ACTION_UP && doChanges)
				{
						// Runs for events other than ACTION_UP once a drag is under way, and only
						// for a mark hit at touch-down with no handle grabbed (balID below 0). New
						// positions are origin plus finger travel, after the finger position is
						// pulled back so the mark stays inside the picture. With ball 0 stored at
						// x 20, touch-down at 100 and the finger at 50, the left edge would be
						// -30, so curX becomes 100 − 20 + 2 = 82 and the left edge lands at 2.
						if(!(Boolean)currentView.getTag())
						{	if(((DrawView)currentView).getArea() > 0 && ((DrawView)currentView).balID < 0)
							{
							if(((DrawView)currentView).viewType == 1 || ((DrawView)currentView).viewType == 2)
							{
								if((int)(curX - actionDownNormalX + ((DrawView)currentView).getColorBalls().get(0).getTempX()) < 0  )
								{
									curX = (int) (actionDownNormalX - ((DrawView)currentView).getColorBalls().get(0).getTempX() + 2 * 1);
								}
								else if((int)(curX - actionDownNormalX + ((DrawView)currentView).getColorBalls().get(2).getTempX()) > scaledWidth)
								{
									curX = (int) (actionDownNormalX + scaledWidth - ((DrawView)currentView).getColorBalls().get(2).getTempX() - 1 * 1);
								}
								if((int)(curY - actionDownNormalY + ((DrawView)currentView).getColorBalls().get(3).getTempY()) < 0 )
								{
									curY = (int) (actionDownNormalY - ((DrawView)currentView).getColorBalls().get(3).getTempY() + 2 * 1);
								}
								else if((int)(curY - actionDownNormalY + ((DrawView)currentView).getColorBalls().get(2).getTempY()) > scaledHeight)
								{
									curY = (int) (actionDownNormalY + scaledHeight - ((DrawView)currentView).getColorBalls().get(2).getTempY() - 1 * 1);
								}
								if((int)(curX - actionDownNormalX + ((DrawView)currentView).getColorBalls().get(0).getTempX()) > 0)
								{
									if((int)(curX - actionDownNormalX + ((DrawView)currentView).getColorBalls().get(2).getTempX()) < scaledWidth)
									{
										((DrawView)currentView).viewleft = (int)(curX - actionDownNormalX + ((DrawView)currentView).getColorBalls().get(0).getTempX());
										((DrawView)currentView).viewright = (int)(curX - actionDownNormalX + ((DrawView)currentView).getColorBalls().get(2).getTempX());
									}
								}
								if((int)(curY - actionDownNormalY + ((DrawView)currentView).getColorBalls().get(2).getTempY()) < scaledHeight)
								{
									if((int)(curY - actionDownNormalY + ((DrawView)currentView).getColorBalls().get(3).getTempY()) > 0)
									{
										((DrawView)currentView).viewtop = (int)(curY - actionDownNormalY + ((DrawView)currentView).getColorBalls().get(3).getTempY());
										((DrawView)currentView).viewbottom = (int)(curY - actionDownNormalY + ((DrawView)currentView).getColorBalls().get(2).getTempY());
									}
								}
								// Handles follow the new bounds only on the axes where the mark
								// lies strictly inside the picture.
								if(((DrawView)currentView).viewleft > 0 || ((DrawView)currentView).viewright < scaledWidth || ((DrawView)currentView).viewbottom < scaledHeight || ((DrawView)currentView).viewtop > 0)
								{
									if(((DrawView)currentView).viewleft > 0 && ((DrawView)currentView).viewright < scaledWidth )
									{
									((DrawView)currentView).getColorBalls().get(0).setX(((DrawView)currentView).viewleft);
									((DrawView)currentView).getColorBalls().get(1).setX(((DrawView)currentView).viewleft);
									((DrawView)currentView).getColorBalls().get(2).setX(((DrawView)currentView).viewright);
									((DrawView)currentView).getColorBalls().get(3).setX(((DrawView)currentView).viewright);
									}
									if( ((DrawView)currentView).viewtop > 0 && ((DrawView)currentView).viewbottom < scaledHeight )
									{
									((DrawView)currentView).getColorBalls().get(0).setY(((DrawView)currentView).viewtop);
									((DrawView)currentView).getColorBalls().get(1).setY(((DrawView)currentView).viewbottom);
									((DrawView)currentView).getColorBalls().get(2).setY(((DrawView)currentView).viewbottom);
									((DrawView)currentView).getColorBalls().get(3).setY(((DrawView)currentView).viewtop);
									}
									((DrawView)currentView).invalidate();
								}
							}
							else if(((DrawView)currentView).viewType == 3 ||  ((DrawView)currentView).viewType == 4)
							{
								// Which end is further left or higher decides which handle is
								// checked against each edge, so a line drawn in either direction
								// is clamped the same way.
								if(((DrawView)currentView).startPointX < ((DrawView)currentView).endPointX)
								{
									if((int)(curX - actionDownNormalX + ((DrawView)currentView).getColorBalls().get(0).getTempX()) < 0  )
									{
										curX = (int) (actionDownNormalX - ((DrawView)currentView).getColorBalls().get(0).getTempX() + 2 * 1);
									}
									else if((int)(curX - actionDownNormalX + ((DrawView)currentView).getColorBalls().get(1).getTempX()) > scaledWidth)
									{
										curX = (int) (actionDownNormalX + scaledWidth - ((DrawView)currentView).getColorBalls().get(1).getTempX() - 1 * 1);
									}
									if((int)(curX - actionDownNormalX + ((DrawView)currentView).getColorBalls().get(0).getTempX()) > 0)
									{
										if((int)(curX - actionDownNormalX + ((DrawView)currentView).getColorBalls().get(1).getTempX()) < scaledWidth)
										{
											((DrawView)currentView).startPointX = (int)(curX - actionDownNormalX + ((DrawView)currentView).getColorBalls().get(0).getTempX());
											((DrawView)currentView).endPointX = (int)(curX - actionDownNormalX + ((DrawView)currentView).getColorBalls().get(1).getTempX());
										}
									}
								}
								else
								{
									if((int)(curX - actionDownNormalX + ((DrawView)currentView).getColorBalls().get(1).getTempX()) < 0)
									{
										curX = (int) (actionDownNormalX - ((DrawView)currentView).getColorBalls().get(1).getTempX() + 2 * 1);
									}
									else if((int)(curX - actionDownNormalX + ((DrawView)currentView).getColorBalls().get(0).getTempX()) > scaledWidth)
									{
										curX = (int) (actionDownNormalX + scaledWidth - ((DrawView)currentView).getColorBalls().get(0).getTempX() - 1 * 1);
									}
									if((int)(curX - actionDownNormalX + ((DrawView)currentView).getColorBalls().get(1).getTempX()) > 0)
									{
										if((int)(curX - actionDownNormalX + ((DrawView)currentView).getColorBalls().get(0).getTempX()) < scaledWidth)
										{
											((DrawView)currentView).startPointX = (int)(curX - actionDownNormalX + ((DrawView)currentView).getColorBalls().get(0).getTempX());
											((DrawView)currentView).endPointX = (int)(curX - actionDownNormalX + ((DrawView)currentView).getColorBalls().get(1).getTempX());
										}
									}
								}
								if(((DrawView)currentView).startPointY > ((DrawView)currentView).endPointY)
								{
									if((int)(curY - actionDownNormalY + ((DrawView)currentView).getColorBalls().get(1).getTempY()) < 0)
									{
										curY = (int) (actionDownNormalY - ((DrawView)currentView).getColorBalls().get(1).getTempY() + 2 * 1);
									}
									else if((int)(curY - actionDownNormalY + ((DrawView)currentView).getColorBalls().get(0).getTempY()) > scaledHeight)
									{
										curY = (int) (actionDownNormalY + scaledHeight - ((DrawView)currentView).getColorBalls().get(0).getTempY() - 1 * 1);
									}
									if((int)(curY - actionDownNormalY + ((DrawView)currentView).getColorBalls().get(0).getTempY()) < scaledHeight)
									{
										if((int)(curY - actionDownNormalY + ((DrawView)currentView).getColorBalls().get(1).getTempY()) > 0)
										{
											((DrawView)currentView).startPointY = (int)(curY - actionDownNormalY + ((DrawView)currentView).getColorBalls().get(0).getTempY());
											((DrawView)currentView).endPointY = (int)(curY - actionDownNormalY + ((DrawView)currentView).getColorBalls().get(1).getTempY());
										}
									}
								}
								else
								{
									if((int)(curY - actionDownNormalY + ((DrawView)currentView).getColorBalls().get(0).getTempY()) < 0)
									{
										curY = (int) (actionDownNormalY - ((DrawView)currentView).getColorBalls().get(0).getTempY() + 2 * 1);
									}
									else if((int)(curY - actionDownNormalY + ((DrawView)currentView).getColorBalls().get(1).getTempY()) > scaledHeight)
									{
										curY = (int) (actionDownNormalY + scaledHeight - ((DrawView)currentView).getColorBalls().get(1).getTempY() - 1 * 1);
									}
									if((int)(curY - actionDownNormalY + ((DrawView)currentView).getColorBalls().get(1).getTempY()) < scaledHeight)
									{
										if((int)(curY - actionDownNormalY + ((DrawView)currentView).getColorBalls().get(0).getTempY()) > 0)
										{
											((DrawView)currentView).startPointY = (int)(curY - actionDownNormalY + ((DrawView)currentView).getColorBalls().get(0).getTempY());
											((DrawView)currentView).endPointY = (int)(curY - actionDownNormalY + ((DrawView)currentView).getColorBalls().get(1).getTempY());
										}
									}
								}
								((DrawView)currentView).getColorBalls().get(0).setX(((DrawView)currentView).startPointX);
								((DrawView)currentView).getColorBalls().get(1).setX(((DrawView)currentView).endPointX);
								
								((DrawView)currentView).getColorBalls().get(0).setY(((DrawView)currentView).startPointY);
								((DrawView)currentView).getColorBalls().get(1).setY(((DrawView)currentView).endPointY);
								
								((DrawView)currentView).invalidate();
							}
						}
						}
				else
					{
						// Text boxes move by margins. Each axis is clamped with the stored left or
						// top, the box width or the height stored at selection, and a 1 dp border
						// allowance; the params are applied only if the box then lies inside
						// maxWidth horizontally or inside maxHeight vertically.
						if(((TextRelativeLay)currentView).getArea() > 0)
						{
							int curx=(int)(curX - actionDownNormalX + ((TextRelativeLay)currentView).tempLeft + (1 * scale));
							if(curx < 0  )
							{
								curX = (int) (actionDownNormalX - ((TextRelativeLay)currentView).tempLeft - (1 *scale) + 2);
							}
							else if((int)(curX - actionDownNormalX + ((TextRelativeLay)currentView).tempLeft + currentView.getWidth() + (1 *scale)) > scaledWidth)
							{
								curX = (int) (actionDownNormalX + scaledWidth - ((TextRelativeLay)currentView).tempLeft - currentView.getWidth() - (1 *scale) - 1);
							}
							if((int)(curY - actionDownNormalY + ((TextRelativeLay)currentView).tempTop + (1 * scale)) < 0 )
							{
								curY = (int) (actionDownNormalY - ((TextRelativeLay)currentView).tempTop - ( 1 * scale ) + 2);
							}
							else if((int)(curY - actionDownNormalY + ((TextRelativeLay)currentView).tempTop + ((TextRelativeLay)currentView).tempHeight + (1 * scale)) > scaledHeight)
							{
								curY = (int) (actionDownNormalY + scaledHeight - ((TextRelativeLay)currentView).tempTop - ((TextRelativeLay)currentView).tempHeight - (1 * scale) - 1);
							}
							textViewParams = (RelativeLayout.LayoutParams) currentView.getLayoutParams();
							if((int)(curX - actionDownNormalX + ((TextRelativeLay)currentView).tempLeft + (1 * scale)) > 0)
							{
								if((int)(curX - actionDownNormalX + ((TextRelativeLay)currentView).tempLeft + currentView.getWidth() + (1 * scale)) < scaledWidth)
									textViewParams.leftMargin = (int)(curX - actionDownNormalX + ((TextRelativeLay)currentView).tempLeft);
							}
							if((int)(curY - actionDownNormalY + ((TextRelativeLay)currentView).tempTop + (1 * scale)) > 0)
							{
								if((int)(curY - actionDownNormalY + ((TextRelativeLay)currentView).tempTop + ((TextRelativeLay)currentView).tempHeight + (1 * scale)) < scaledHeight)
									textViewParams.topMargin = (int)(curY - actionDownNormalY + ((TextRelativeLay)currentView).tempTop);
							}
							if(textViewParams.leftMargin > 0 && textViewParams.leftMargin + ((TextRelativeLay)currentView).getWidth() < maxWidth || textViewParams.topMargin + ((TextRelativeLay)currentView).tempHeight < maxHeight && textViewParams.topMargin > 0)
							currentView.setLayoutParams(textViewParams);
							}
					}
					}
					// Always consumes the event, so rel keeps receiving the rest of the gesture.
					return true;
			}
        });
                softlinLay.setOnSoftKeyboardVisibilityChangeListener(new SoftKeyboardHandledLinearLayout.SoftKeyboardVisibilityChangeListener() {
					@Override
					public void onSoftKeyboardShow() {

					}
					@Override
					public void onSoftKeyboardHide() {
						// When the keyboard goes away with a selection present, popups close and
						// every text box hides its cursor.
						if (currentView != null ) {
							hidePropertyBarPopups();
							for (int i = 0; i < rel.getChildCount(); i++) {
								if ((Boolean) rel.getChildAt(i).getTag()) {
									((EditText) ((TextRelativeLay) rel.getChildAt(i)).getChildAt(0)).setCursorVisible(false);
								}
							}
						}
					}
				});
	compLayoutParent.bringToFront();
	
	// Sizes the popups from the display: each option is a seventh of the width minus 10 dp wide
	// and a seventh of the smaller side minus 10 dp high, and the shape popups are two options
	// tall. On a 1080 by 1920 display with scale 3 an option is 154 − 30 = 124 px and the popup
	// 248 + 1 = 249 px.
	RelativeLayout.LayoutParams rectCircleParams = (RelativeLayout.LayoutParams) rectCirclePopUp.getLayoutParams();
	rectCircleParams.width = (int) (devicewidth / 7 - (10 * scale));
	rectCircleParams.height = (int) (deviceWidthSmall / 7 - (10 * scale)) * 2 + (int)(0.5 * scale);
	// Popups hang 50 dp from the top; the line and arrow popup is offset by one seventh of the
	// width, the color popup by four sevenths and the size popup by five.
	rectCircleParams.setMargins((int)(5 * scale), (int)(50 * scale), 0, 0);
	rectCirclePopUp.requestLayout();
	
	RelativeLayout.LayoutParams reactangleParams = (RelativeLayout.LayoutParams) findViewById(R.id.rectshape).getLayoutParams();
	reactangleParams.width = (int) (devicewidth / 7 - (10 * scale));
	reactangleParams.height = (int) (deviceWidthSmall / 7 - (10 * scale));
	findViewById(R.id.rectshape).requestLayout();
	
	RelativeLayout.LayoutParams circleParams = (RelativeLayout.LayoutParams) findViewById(R.id.circleshape).getLayoutParams();
	circleParams.width = (int) (devicewidth / 7 - (10 * scale));
	circleParams.height = (int) (deviceWidthSmall / 7 - (10 * scale));
	findViewById(R.id.circleshape).requestLayout();
	// The open flag starts false, so this always runs: a 10 ms slide, the flag set and the popup
	// made invisible, and then the hide call right after starts the 200 ms slide up that ends with
	// the popup gone. The popup therefore starts hidden above its place with its flag cleared; the
	// same pattern follows for the other three popups.
	if(!isRectCircleWindowOpened)
	{
		final ObjectAnimator animation = ObjectAnimator.ofFloat(rectCirclePopUp, "translationY", -((int)(deviceWidthSmall / 7 - (10 * scale)) * 2 + (int)(0.5 * scale)), 0);
        animation.setDuration(10);
        animation.start();
        isRectCircleWindowOpened = true;
        rectCirclePopUp.setVisibility(View.INVISIBLE);
        animation.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator arg0) {
			}
			
			@Override
			public void onAnimationRepeat(Animator arg0) {
			}
			
			@Override
			public void onAnimationEnd(Animator arg0) {
				rectCirclePopUp.bringToFront();
				
			}
			
			@Override
			public void onAnimationCancel(Animator arg0) {
			}
		});
	}
	hideRectPopupWindow();
	
	RelativeLayout.LayoutParams linarraowPopUpParams = (RelativeLayout.LayoutParams) linArrowPopUp.getLayoutParams();
	linarraowPopUpParams.width = (int) (devicewidth / 7 - (10 * scale));
	linarraowPopUpParams.height = (int) (deviceWidthSmall / 7 - (10 * scale)) * 2 + (int)(0.5 * scale);
	linarraowPopUpParams.setMargins((int)((devicewidth / 7) + (5 * scale)), (int)(50 * scale), 0, 0);
	linArrowPopUp.requestLayout();
	
	RelativeLayout.LayoutParams lineParams = (RelativeLayout.LayoutParams) findViewById(R.id.lineshape).getLayoutParams();
	lineParams.width = (int) (devicewidth / 7 - (10 * scale));
	lineParams.height = (int) (deviceWidthSmall / 7 - (10 * scale));
	findViewById(R.id.lineshape).requestLayout();
	
	RelativeLayout.LayoutParams arrowParams = (RelativeLayout.LayoutParams) findViewById(R.id.arrowshape).getLayoutParams();
	arrowParams.width = (int) (devicewidth / 7 - (10 * scale));
	arrowParams.height = (int) (deviceWidthSmall / 7 - (10 * scale));
	findViewById(R.id.arrowshape).requestLayout();
	if(!isLineArrowWindowOpened)
	{
		final ObjectAnimator animation = ObjectAnimator.ofFloat(linArrowPopUp, "translationY", -((int)(deviceWidthSmall / 7 - (10 * scale)) * 2 + (int)(0.5 * scale)), 0);
        animation.setDuration(10);
        animation.start();
        isLineArrowWindowOpened = true;
        linArrowPopUp.setVisibility(View.INVISIBLE);
        animation.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator arg0) {
			}
			
			@Override
			public void onAnimationRepeat(Animator arg0) {
			}
			
			@Override
			public void onAnimationEnd(Animator arg0) {
				linArrowPopUp.bringToFront();
			}
			
			@Override
			public void onAnimationCancel(Animator arg0) {
			}
		});
	}
	hideLinePopupWindow();
	
	
	
	//InPropertiesBar
	RelativeLayout.LayoutParams colorParameters = (RelativeLayout.LayoutParams) colorPopup.getLayoutParams();
	colorParameters.width = (int) (devicewidth / 7 - (10 * scale));
	// The color popup has a fixed height of 166 dp, the distance hideColorPopupWindow slides it.
	colorParameters.height = (int)(166 * scale);
	colorParameters.setMargins((int)((devicewidth / 7) * 4 + 5 * scale), (int)(50 * scale), 0, 0);
	colorPopup.requestLayout();
	if(!isColorWindowOpened)
	{	isColorWindowOpened = true;
		final ObjectAnimator animation = ObjectAnimator.ofFloat(colorPopup, "translationY", -(int)(166 * scale), 0);
        animation.setDuration(10);
        animation.start();
        colorPopup.setVisibility(View.INVISIBLE);
        animation.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator arg0) {
			}
			
			@Override
			public void onAnimationRepeat(Animator arg0) {
			}
			
			@Override
			public void onAnimationEnd(Animator arg0) {
				colorPopup.bringToFront();
				
			}
			
			@Override
			public void onAnimationCancel(Animator arg0) {
			}
		});
	}
	hideColorPopupWindow();
	
	
	
	//InPropertiesBar
	RelativeLayout.LayoutParams sizeParams = (RelativeLayout.LayoutParams) sizePopup.getLayoutParams();
	sizeParams.width = (int) (devicewidth / 7 - (10 * scale));
	// The size popup is four options tall.
	sizeParams.height = (int) (deviceWidthSmall / 7 - (10 * scale)) * 4 + (int)(0.5 * scale);
	sizeParams.setMargins((int)((devicewidth / 7) * 5 + 5 * scale), (int)(50 * scale), 0, 0);
	sizePopup.requestLayout();
	
	RelativeLayout.LayoutParams lowParams = (RelativeLayout.LayoutParams) findViewById(R.id.lowsizelay).getLayoutParams();
	lowParams.width = (int) (devicewidth / 7 - (10 * scale));
	lowParams.height = (int) (deviceWidthSmall / 7 - (10 * scale));
	findViewById(R.id.lowsizelay).requestLayout();
	
	RelativeLayout.LayoutParams medParams = (RelativeLayout.LayoutParams) findViewById(R.id.mediumsizelay).getLayoutParams();
	medParams.width = (int) (devicewidth / 7 - (10 * scale));
	medParams.height = (int) (deviceWidthSmall / 7 - (10 * scale));
	findViewById(R.id.mediumsizelay).requestLayout();
	
	RelativeLayout.LayoutParams highParams = (RelativeLayout.LayoutParams) findViewById(R.id.highsizelay).getLayoutParams();
	highParams.width = (int) (devicewidth / 7 - (10 * scale));
	highParams.height = (int) (deviceWidthSmall / 7 - (10 * scale));
	findViewById(R.id.highsizelay).requestLayout();
	
	RelativeLayout.LayoutParams veryhighParams = (RelativeLayout.LayoutParams) findViewById(R.id.veryhighsizelay).getLayoutParams();
	veryhighParams.width = (int) (devicewidth / 7 - (10 * scale));
	veryhighParams.height = (int) (deviceWidthSmall / 7 - (10 * scale));
	findViewById(R.id.veryhighsizelay).requestLayout();
	if(!isSizeWindowOpened)
	{	isSizeWindowOpened = true;
		final ObjectAnimator animation = ObjectAnimator.ofFloat(sizePopup, "translationY", -(int)(((deviceWidthSmall / 7) - 10 * scale)) * 4 + (int) (0.5 * scale), 0);
        animation.setDuration(10);
        animation.start();
        sizePopup.setVisibility(View.INVISIBLE);
        animation.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator arg0) {
			}
			
			@Override
			public void onAnimationRepeat(Animator arg0) {
			}
			
			@Override
			public void onAnimationEnd(Animator arg0) {
				sizePopup.bringToFront();
			}
			
			@Override
			public void onAnimationCancel(Animator arg0) {
			}
		});
	}	
	hideSizePopupWindow();
	
	// Highlights the fifth swatch to match the default currentlySelectedColor.
	setAndResetPopupColors(5);
        // Waits 150 ms so the measuring view has been laid out and its image matrix holds the fit
        // scale and offset. rel is then sized to the drawn picture and centred in maxWidth by
        // maxHeight, the picture moves to img with the same matrix, and only then are marks
        // restored. A 4000 by 3000 bitmap at matrix scale 0.27 gives 1080 by 810 px, placed 416 px
        // down when maxHeight is 1642.
        Handler handler= new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // From here matrix is the measuring view's own matrix object.
                matrix = img1.getImageMatrix();
                final float[] f = new float[9];
                matrix.getValues(f);
                imageContainerLeftMargin = f[Matrix.MTRANS_X];
                imageContainerTopMargin = f[Matrix.MTRANS_Y];
                scaledWidth = (f[Matrix.MSCALE_X] * bmpWidth);
                scaledHeight = (f[Matrix.MSCALE_Y] * bmpHeight);
                matrix.getValues(f);
                RelativeLayout.LayoutParams layoutParams =
                        new RelativeLayout.LayoutParams((int) (scaledWidth), (int) (scaledHeight));
                layoutParams.setMargins((int) ((maxWidth - scaledWidth) / 2), (int) ((maxHeight - scaledHeight) / 2), (int) ((maxWidth - scaledWidth) / 2), (int) ((maxHeight - scaledHeight) / 2));
                rel.setLayoutParams(layoutParams);
                
                img.setImageMatrix(matrix);
                
                final float[] x = {f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8]};
                
                tempMatrix.setValues(x);
                // img takes the bitmap only after rel has its final size.
                img.setImageBitmap(bitmap);
		        img1.setImageBitmap(null);
		        img1.setVisibility(View.GONE);
                actualScaleX=f[Matrix.MSCALE_X];
                actualScaleY=f[Matrix.MSCALE_Y];

				// Restore source: the JSON saved by onSaveInstanceState first, then the record's
				// temporary JSON; nothing is restored when neither is present and non-empty.
				if (savedInstanceState != null) {
					String jsonDuringConfigT = savedInstanceState.getString("TEMP_ANNOTATE_JSON_DURING_CONFIG");
					if (jsonDuringConfigT != null) {
						constructView(jsonDuringConfigT);
					} else if (recValue.getTempAnnotateJson() != null && recValue.getTempAnnotateJson().length() > 0) {
						constructView(recValue.getTempAnnotateJson());
					}
				} else if (recValue.getTempAnnotateJson() != null && recValue.getTempAnnotateJson().length() > 0) {
					constructView(recValue.getTempAnnotateJson());
				}
            }
        }, 150);
        
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


    /**
     * Leaving with changes asks for confirmation; OK, or an unchanged screen, goes through
     * cancelEdit, which ends the screen without saving new marks.
     */
    @Override
    public void onBackPressed() {
        if (isModified) {
            final AlertDialog alert = ZCBaseUtil.showAlertDialogWithPositiveAndNegativeButtons(this, "",
                    getResources().getString(R.string.form_photoannotation_warning_allannotationsdiscard),
                    getResources().getString(R.string.ui_label_ok));
            ZCBaseUtil.getAlertDialogButton(alert, DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cancelEdit();
                    alert.dismiss();
                }
            });
            ZCBaseUtil.getAlertDialogButton(alert, DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alert.dismiss();
                }
            });
        } else {
            cancelEdit();
        }
    }


    /**
     * Ends the screen without saving. DONE is true when an ANNOTATED_IMAGE user object is present.
     * An onload call returns RESULT_FIRST_USER with an empty path and the field id,
     * IS_CANCEL_REQUIRED returns RESULT_CANCELED, and everything else returns RESULT_OK.
     */
    private void cancelEdit() {
        Intent intent = new Intent();
        if (ZCBaseUtil.getUserObject("ANNOTATED_IMAGE") != null) {
            intent.putExtra("DONE", true);
        } else {
            intent.putExtra("DONE", false);
        }
        // The caller's IS_CANCEL_REQUIRED flag is echoed back as IS_IMAGE_SET_PROCESS.
        intent.putExtra("IS_IMAGE_SET_PROCESS", getIntent().getBooleanExtra("IS_CANCEL_REQUIRED", false));
        if (getIntent().hasExtra("IS_ONLOAD_CALL") && getIntent().getExtras().getBoolean("IS_ONLOAD_CALL")) {
            // Onload call: report an empty captured image path for the field
            Intent onLoadIntent = new Intent();
            onLoadIntent.putExtra("CAPTURED_IMAGE_FILE_PATH", "");
            if (getIntent().hasExtra("FIELD_ID")) {
                onLoadIntent.putExtra("FIELD_ID", getIntent().getExtras().getString("FIELD_ID"));
            }
            setResult(RESULT_FIRST_USER, onLoadIntent);
        } else if (getIntent().hasExtra("IS_CANCEL_REQUIRED")
                && getIntent().getBooleanExtra("IS_CANCEL_REQUIRED", false)) {
            setResult(RESULT_CANCELED, intent);
        } else {
            setResult(RESULT_OK, intent);
        }
        finish();
    }


    /**
     * A null bitmap leaves the measuring view as it was.
     */
    public void setBitmap(Bitmap bmp) {
        if (bmp != null) {
            img1.setImageBitmap(bmp);
        }
    }


    /**
     * Looks up the platform status bar height by resource name; 0 when the resource is absent.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }


    /**
     * Hides the keyboard through the focused view's window; with no focused view nothing happens.
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }



    /**
     * Called by the add buttons before a new mark is made: unfocuses the current selection and,
     * for a text box, clears its border, focus, cursor and keyboard, removing it and lowering
     * textCount when it is empty.
     */
    void setpreviousViewToNormalState() {
        previousView = currentView;

        if (previousView != null) {
            if (!(Boolean) previousView.getTag()) {

                ((DrawView) previousView).setHasGainedFocus(false);
                previousView.invalidate();
            } else {

                ((TextRelativeLay) previousView).setHasGainedFocus(false);
                ((TextRelativeLay) previousView).setBackgroundResource(0);
                ((TextRelativeLay) previousView).getChildAt(0).clearFocus();
                ((TextRelativeLay) previousView).isKeyBoardShown = false;
                ((EditText) ((TextRelativeLay) previousView).getChildAt(0)).setCursorVisible(false);
                hideKeyboard();

                // An empty text box is dropped when it loses focus
                if ((EditText) ((TextRelativeLay) previousView).getChildAt(0) == null
                        || (((EditText) ((TextRelativeLay) currentView).getChildAt(0)).getText() != null && ((EditText) ((TextRelativeLay) currentView).getChildAt(0)).length() == 0)) {

                    textCount--;
                    rel.removeView(currentView);
                }

            }

        }

    }


    /**
     * Slides the rectangle and circle popup up by two option heights over 200 ms, unless its
     * animation is running. The open flag clears at once, the view goes GONE when the slide ends,
     * and the bar is raised first so the popup slides behind it.
     */
    void hideRectPopupWindow() {

        if (!isRectAnimRunning) {
            compLayoutParent.bringToFront();
            ObjectAnimator oa = ObjectAnimator.ofFloat(rectCirclePopUp, "translationY",
                    0, -(int) (((float) (deviceWidthSmall / 7)) - (10f * scale)) * 2 + (int) (0.5 * scale));
            oa.setDuration(200); // animation duration in miliseconds
            isRectAnimRunning = true;
            oa.start();
            isRectCircleWindowOpened = false;
            // animation listener, called when animation is finished
            oa.addListener(new ObjectAnimator.AnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    rectCirclePopUp.setVisibility(View.GONE);
                    isRectAnimRunning = false;
                }

                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
    }


    /**
     * Same as hideRectPopupWindow for the line and arrow popup, also raising the toolbar.
     */
    void hideLinePopupWindow() {
        if (!islineAnimRunning) {
            compLayoutParent.bringToFront();
            ObjectAnimator oa = ObjectAnimator.ofFloat(linArrowPopUp, "translationY",
                    0, -((int) (((float) (deviceWidthSmall / 7)) - (10f * scale)) * 2 + (int) (0.5 * scale)));
            oa.setDuration(200); // animation duration in miliseconds
            islineAnimRunning = true;
            oa.start();
            isLineArrowWindowOpened = false;
            toolbar.bringToFront();
            // animation listener, called when animation is finished
            oa.addListener(new ObjectAnimator.AnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {

                    linArrowPopUp.setVisibility(View.GONE);
                    islineAnimRunning = false;
                }

                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
    }



    /**
     * Slides the color popup up by its fixed 166 dp height and hides it at the end; skipped while
     * its animation runs.
     */
    void hideColorPopupWindow() {
        if (!isColorAnimRunning) {
            compLayoutParent.bringToFront();
            ObjectAnimator oa = ObjectAnimator.ofFloat(colorPopup, "translationY",
                    0, -(int) (scale * 166));
            oa.setDuration(200); // animation duration in miliseconds
            isColorAnimRunning = true;
            oa.start();
            isColorWindowOpened = false;
            // animation listener, called when animation is finished
            oa.addListener(new ObjectAnimator.AnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    colorPopup.setVisibility(View.GONE);
                    isColorAnimRunning = false;
                }

                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
    }



    /**
     * Slides the size popup up by four option heights and hides it at the end; skipped while its
     * animation runs.
     */
    void hideSizePopupWindow() {
        if (!isSizeAnimRunning) {
            compLayoutParent.bringToFront();
            ObjectAnimator oa = ObjectAnimator.ofFloat(sizePopup, "translationY",
                    0, -(int) (((float) (deviceWidthSmall / 7)) - (10f * scale)) * 4 + (int) (0.5 * scale));
            oa.setDuration(200); // animation duration in miliseconds
            isSizeAnimRunning = true;
            oa.start();
            isSizeWindowOpened = false;
            // animation listener, called when animation is finished
            oa.addListener(new ObjectAnimator.AnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    sizePopup.setVisibility(View.GONE);
                    isSizeAnimRunning = false;
                }

                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
    }


    /**
     * Shows color, size and delete and syncs them to the selection: a shape shows the stroke icon,
     * a text box its size number, and the color popup highlights the mark's color. With no
     * selection only the three buttons appear.
     */
    void showPropertiesBar() {
        colorInPropertiesBar.setVisibility(View.VISIBLE);
        sizeInPropertiesBar.setVisibility(View.VISIBLE);
        deleteInPropertiesBar.setVisibility(View.VISIBLE);
        if (currentView != null) {
            if (!(Boolean) currentView.getTag()) {
                shapesizeicon.setVisibility(View.VISIBLE);
               setAndResetPopupColors(((DrawView) currentView).colorType);
               textsizelayout.setVisibility(View.GONE);
            } else {
                shapesizeicon.setVisibility(View.GONE);
               textsizelayout.setVisibility(View.VISIBLE);
               setAndResetPopupColors(((TextRelativeLay) currentView).colorType);
               textinprop.setText("" + ((TextRelativeLay) currentView).textSize);
            }
        }
    }


    /**
     * INVISIBLE rather than GONE keeps the bar's layout unchanged when the buttons disappear.
     */
    void hidePropertiesBar() {
        colorInPropertiesBar.setVisibility(View.INVISIBLE);
         sizeInPropertiesBar.setVisibility(View.INVISIBLE);
        deleteInPropertiesBar.setVisibility(View.INVISIBLE);
    }


    /**
     * Highlights swatch type among the color popup's first five children, which are cast to
     * RelativeLayout, and clears the others, giving all 5 dp padding. The fifth swatch's inner
     * circle swaps between two drawables. currentlySelectedColor changes only for a type from 1 to
     * 5, and the property bar icon takes the matching color.
     */
    void setAndResetPopupColors(int type) {
        for (int i = 1; i < 6; i++) {
            if (i == type) {

                currentlySelectedColor = type;
                (colorPopup.getChildAt(i - 1)).setBackgroundDrawable(colorPopUpSelectedColorBackgroundDrawable);
                (colorPopup.getChildAt(i - 1)).setPadding((int) (5 * scale), (int) (5 * scale), (int) (5 * scale), (int) (5 * scale));

                if (i == 5) {
                    ((RelativeLayout) colorPopup.getChildAt(i - 1)).getChildAt(0).setBackgroundResource(R.drawable.circle_for_black_color);
                }
            } else {
                ((RelativeLayout) colorPopup.getChildAt(i - 1)).setBackgroundResource(0);
                (colorPopup.getChildAt(i - 1)).setPadding((int) (5 * scale), (int) (5 * scale), (int) (5 * scale), (int) (5 * scale));
                if (i == 5) {
                    ((RelativeLayout) colorPopup.getChildAt(i - 1)).getChildAt(0).setBackgroundResource(R.drawable.circle_for_black_color_with_stroke);
                }
            }
        }
        setColorPopUpWindowBg(type);
    }


    /**
     * Applies palette index type to the selected mark and to the popup. For a text box, colorCode
     * and transparentCode always change, but its border fill, border stroke and text color only
     * when its background is a GradientDrawable.
     */
    void setSelectedColor(int type) {

        if (currentView != null) {
            setAndResetPopupColors(type);

            if (!(Boolean) currentView.getTag()) {

                ((DrawView) currentView).setColorCode(type);
                currentView.invalidate();
            } else {
                ((TextRelativeLay) currentView).setColorCode(type);

                if (currentView.getBackground() instanceof GradientDrawable) {
                    GradientDrawable g = (GradientDrawable) currentView.getBackground();
                    ((GradientDrawable) g).setColor(Color.parseColor(((TextRelativeLay) currentView).transparentCode));
                    ((GradientDrawable) g).setStroke((int) (1 * scale), Color.parseColor(((TextRelativeLay) currentView).colorCode));
                    ((EditText) (((TextRelativeLay) currentView).getChildAt(0))).setTextColor(Color.parseColor(((TextRelativeLay) currentView).colorCode));


                }
            }
        }
    }



    /**
     * Colors the property bar's color icon by filling one layer of its first child's
     * LayerDrawable; indices other than 1 to 4 take the last color.
     */
    void setColorPopUpWindowBg(int colorIndex) {
        int color;
        if (colorIndex == 1) {
            color = Color.parseColor("#FB1B2E");
        } else if (colorIndex == 2) {
            color = Color.parseColor("#29FC2E");
        } else if (colorIndex == 3) {
            color = Color.parseColor("#364EFA");
        } else if (colorIndex == 4) {
            color = Color.parseColor("#F7FD37");
        } else {
            color = Color.parseColor("#D9000000");
        }


        LayerDrawable arrowdrawable = (LayerDrawable) (colorInPropertiesBar.getChildAt(0)).getBackground();

        ((GradientDrawable) (arrowdrawable.findDrawableByLayerId(R.id.circle_for_color_in_property_bar_item))).setColor(color);
    }


    /**
     * Hides each popup whose open flag is set.
     */
    private void hidePropertyBarPopups() {
        if (isLineArrowWindowOpened) {
            hideLinePopupWindow();
        }

        if (isRectCircleWindowOpened) {
            hideRectPopupWindow();
        }

        if (isColorWindowOpened) {
            hideColorPopupWindow();
        }
        if (isSizeWindowOpened) {
            hideSizePopupWindow();
        }

    }

  
  /**
   * Serialises every mark in rel as JSON whose positions are percentages of scaledWidth and
   * scaledHeight, so they survive a different screen size. Returns an empty string when rel has no
   * children. updateScaledMetrics adds each mark's isnoneditable flag, only on a non-editable
   * screen; Done saves both forms and onSaveInstanceState the flagged one.
   */
  String constructJson(boolean updateScaledMetrics)
  {
    String returnJson = "";
    if (rel.getChildCount() > 0)
    {
      
      List rectangularViewsJson = new ArrayList();
      List circularViewsJson = new ArrayList();
      List arrowViewsJson = new ArrayList();
      List lineViewsJson = new ArrayList();
      List textViewsJson = new ArrayList();
      
      for (int i = 0; i < rel.getChildCount(); i++) {
        JSONObject rectObject;
        View currentView = rel.getChildAt(i);
        if ((Boolean) currentView.getTag() == false) {
          rectObject = new JSONObject();
          DrawView currentDrawView = (DrawView) currentView;
          // 1 = rectangle, 2 = circle
          if (currentDrawView.viewType == 1 || 
            currentDrawView.viewType == 2) 
          {
            
            // Uses the bounds onDraw last computed, not the viewleft family. A left of 216 px on a
            // 1080 px wide picture gives x = 20.
            float viewTop = ((float)currentDrawView.top / scaledHeight) * 100f;
            float viewLeft = ((float)currentDrawView.left / scaledWidth) * 100f;
            
            float width = ((float)(currentDrawView.right - currentDrawView.left) / scaledWidth) * 100f;
            float height = ((float)(currentDrawView.bottom - currentDrawView.top) / scaledHeight) * 100f;
            
            JSONObject colorObj = new JSONObject();
            JSONObject frameObj = new JSONObject();
            try {
              colorObj.put("colorcode", ((DrawView)currentView).colorCode);
              frameObj.put("y", viewTop);
              frameObj.put("x", viewLeft);
              frameObj.put("width", width);
              frameObj.put("height", height);
              
              // Written only in the flagged form on a non-editable screen, so the plain JSON never
              // carries it.
              if (updateScaledMetrics && isNonEditableImageAnnotation)
              {
                rectObject.put("isnoneditable", ((DrawView)currentView).isNonEditableView());
              }
              rectObject.put("color", colorObj);
              rectObject.put("frame", frameObj);
              rectObject.put("thickness", ((DrawView) currentView).shapeSizeforEachElement);
            } catch (JSONException e) {
              e.printStackTrace();
            }
            if (((DrawView) currentView).viewType == 1) {
              rectangularViewsJson.add(rectObject.toString());
            } else {
              circularViewsJson.add(rectObject.toString());
            }
          } 
          // 3 = line, 4 = arrow
          else if (currentDrawView.viewType == 3
              || currentDrawView.viewType == 4) 
          {
            
            float startPointY = (float)currentDrawView.startPointY / scaledHeight * 100f;
            float startPointX = (float)currentDrawView.startPointX / scaledWidth * 100f;
            float endPointY = (float)currentDrawView.endPointY / scaledHeight * 100f;
            float endPointX =  (float)currentDrawView.endPointX / scaledWidth * 100f;
            
            JSONObject lineObject = new JSONObject();
            try {
              JSONObject colorObj = new JSONObject();
              colorObj.put("colorcode", ((DrawView) currentView).colorCode);
              JSONObject frameObj = new JSONObject();
              frameObj.put("startPointY", startPointY);
              frameObj.put("startPointX", startPointX);
              frameObj.put("endPointY", endPointY);
              frameObj.put("endPointX", endPointX);

              if (updateScaledMetrics && isNonEditableImageAnnotation)
              {
                lineObject.put("isnoneditable",  ((DrawView)currentView).isNonEditableView());
              }
              lineObject.put("color", colorObj);
              lineObject.put("frame", frameObj);
              
              lineObject.put("thickness",  ((DrawView) currentView).shapeSizeforEachElement);
            } catch (JSONException e) {
              e.printStackTrace();
            }

            if (((DrawView) currentView).viewType == 3) {
              lineViewsJson.add(lineObject.toString());
            }
            else {
              arrowViewsJson.add(lineObject.toString());
            }
          }
        } else { // TAG == TRUE: text layout
          // A text box's x and y come from its layout margins and its size from its laid-out width
          // and height; its text size is stored under thickness.
          float topFrame;
          float leftFrame;
          float widthFrame;
          float heigthFrame;
          
          JSONObject textObject;
          TextRelativeLay textView = (TextRelativeLay) currentView;
          RelativeLayout.LayoutParams currentLayoutParams = (RelativeLayout.LayoutParams) textView.getLayoutParams();
          
          topFrame = (float)currentLayoutParams.topMargin / scaledHeight * 100f;
          leftFrame = (float)currentLayoutParams.leftMargin / scaledWidth * 100f;
          // Width and height are the laid-out size, so a box not yet laid out saves 0.
          widthFrame  = (float)(textView.getWidth())/ scaledWidth * 100f;
          heigthFrame  = (float)(textView.getHeight())/ scaledHeight * 100f;
          
          EditText editText = (EditText) textView.getChildAt(0);
          JSONObject colorObj = new JSONObject();
          JSONObject textPropObj = new JSONObject();
          JSONObject frameObj = new JSONObject();
          String textContent = editText.getText().toString();
          float textSize = textView.textSize;
          
           textObject = new JSONObject();
          try {
            colorObj.put("colorcode", ((TextRelativeLay) currentView).colorCode);
            
            textPropObj.put("fontColor", colorObj);
            textPropObj.put("text", textContent);
            textPropObj.put("thickness", textSize);
            
            frameObj.put("y", topFrame);
            frameObj.put("x", leftFrame);
            frameObj.put("width", widthFrame);
            frameObj.put("height", heigthFrame);
            
            if (updateScaledMetrics && isNonEditableImageAnnotation)
            {
              textObject.put("isnoneditable",  ((TextRelativeLay)currentView).isNonEditableView());
			}

            textObject.put("textProperties", textPropObj);
            textObject.put("frame", frameObj);
            
          } catch (JSONException e) {
            e.printStackTrace();
          }
          textViewsJson.add(textObject.toString());
        }
      }
      
      // Groups are emitted in the order rectangles, circles, lines, arrows, texts; appendJson gets
      // type k + 1, which names the array.
      List combinedList = new ArrayList();
      
      combinedList.add(rectangularViewsJson);
      combinedList.add(circularViewsJson);
      combinedList.add(lineViewsJson);
      combinedList.add(arrowViewsJson);
      combinedList.add(textViewsJson);
      
      // Built by hand: each non-empty group adds "name":[...] and a comma, and the final comma is
      // replaced by the closing brace. One rectangle and one text box give
      // {"rectangleViews":[{...}],"textViews":[{...}]}.
      String jsonString = "{";
      boolean isAtleastOneViewTypeAvailable = false;
      
      for (int k = 0; k < combinedList.size(); k++)
      {
        if (((List)combinedList.get(k)).size() > 0)
        {
          isAtleastOneViewTypeAvailable = true;
          jsonString = appendJson(jsonString, k + 1, (List)combinedList.get(k))+",";
        }
      }
      if (isAtleastOneViewTypeAvailable)
      {
        // Drops the trailing comma and closes the object; when every group is empty the text stays
        // "{".
        jsonString = jsonString.substring(0, jsonString.length()-1)+"}";
      }
      returnJson = jsonString;
    }
    return returnJson;
  }

 
  /**
   * Appends one named array to the partial JSON text; each list item is already the text of a JSON
   * object, and items are joined with commas. An empty list leaves the text unchanged, and a type
   * outside 1 to 5 keeps the rectangle name.
   */
  String appendJson(String jsonString, int type, List<String> viewJsonList)
  {
    String jsonArrayName ="rectangleViews";
    
    switch(type)
    {
     case 1 :
       jsonArrayName = "rectangleViews";
       break;
     case 2 :
       jsonArrayName = "circleViews";
       break;
     case 3 :
       jsonArrayName = "lineViews";
       break;
     case 4 :
       jsonArrayName = "arrowViews";
       break;
     case 5 :
       jsonArrayName = "textViews";
       break;
    }
    if (viewJsonList.size() > 0)
    {
      jsonString += "\""+jsonArrayName+"\":[";
      for(int i=0; i<viewJsonList.size(); i++)
      {
        if(i != viewJsonList.size() - 1 )
          jsonString += viewJsonList.get(i)+",";
        else
          jsonString += viewJsonList.get(i);
      }
      jsonString += "]";
    }
    return jsonString;
  }

  
  /**
   * Rebuilds marks from saved JSON by kind, in the order circles, rectangles, arrows, lines,
   * texts, so restored stacking follows kind rather than the saved order. Each restored mark
   * becomes currentView in turn. A JSON error is printed and ends the restore, and marks already
   * added stay.
   */
  void constructView(String imageJson)
  {
    try
    {
      JSONObject intialJsonObject = new JSONObject(imageJson);
      
      if(intialJsonObject.has("circleViews"))
      {
        JSONArray circularViews = intialJsonObject.getJSONArray("circleViews");
        parseCompJson(circularViews, 2);
      }
      if(intialJsonObject.has("rectangleViews"))
      {
        JSONArray rectangularViews = intialJsonObject.getJSONArray("rectangleViews");
        parseCompJson(rectangularViews, 1);
      }
      if(intialJsonObject.has("arrowViews"))
      {
        JSONArray arrowViews = intialJsonObject.getJSONArray("arrowViews");
        parseCompJson(arrowViews, 4);
      }
      if(intialJsonObject.has("lineViews"))
      {
        JSONArray lineViews = intialJsonObject.getJSONArray("lineViews");
        parseCompJson(lineViews, 3);
      }
      if(intialJsonObject.has("textViews"))
      {
        JSONArray textViews = intialJsonObject.getJSONArray("textViews");
        parseCompJson(textViews, 5);
      }
      
    }
    catch (JSONException e) {
      e.printStackTrace();
    } 
  }

  
  /**
   * Adds a restored rectangle (type 1) or circle (type 2) from pixel values, unfocused, with the
   * same corner order as the add buttons. Its count rises without the five-mark cap. The color is
   * set from the current swatch and then replaced from colorCode, and thickness replaces the
   * copied default.
   */
  void constructShapeView(float width, float height, float viewLeft,
      float viewTop, String colorCode, int viewType, int thickness, boolean nonEditable) {

    
    if (viewType == 1
        || viewType == 2) 
    {
      if (viewType == 1) 
      {
        
        RelativeLayout.LayoutParams params;
        DrawView rectView;
        rectCount++;
        ArrayList<ColorBall> cls = new ArrayList<ColorBall>();
                
        Point[] imagePoints = new Point[4];

        imagePoints[0] = new Point();
        imagePoints[0].x = (int) viewLeft;
        imagePoints[0].y = (int) viewTop;

        imagePoints[1] = new Point();
        imagePoints[1].x = (int) viewLeft;
        imagePoints[1].y = (int) (viewTop + height);

        imagePoints[2] = new Point();
        imagePoints[2].x = (int) (viewLeft + width);
        imagePoints[2].y = (int) (viewTop + height);

        imagePoints[3] = new Point();
        imagePoints[3].x = (int) (viewLeft + width);
        imagePoints[3].y = (int) viewTop;
        
        int colorBallId = 0;
        for (Point point : imagePoints) 
        {
          cls.add(new ColorBall(ImageAnnotateActivity.this, R.drawable.cornerball, point, colorBallId++));
        }
              
        rectView = new DrawView(ImageAnnotateActivity.this,
            viewType);

        rectView.hasGainedFocus = false;
        rectView.viewleft = (int) viewLeft;
        rectView.viewtop = (int) viewTop;
        rectView.viewright = (int) (viewLeft + width);
        rectView.viewbottom = (int) (viewTop + height);
        rectView.setColorCode(currentlySelectedColor);
        rectView.setColorBalls(cls);
        rectView.setPoints(imagePoints);

        params = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rectView.setIsNonEditableView(nonEditable);
        rel.addView(rectView, params);
        currentView = rectView;
        currentView.bringToFront();
        currentView.setTag(false);
        
        ((DrawView) currentView).shapeSizeforEachElement = thickness;
        // convertHashCodeToColor also redraws the shape.
        convertHashCodeToColor(colorCode, currentView, 1);
      }
      else
      {
        ArrayList<ColorBall> cls = new ArrayList<ColorBall>();
        RelativeLayout.LayoutParams params;
        DrawView DrawView;
        circleCount++;

        Point[] imagePoints = new Point[4];

        imagePoints[0] = new Point();
        imagePoints[0].x = (int) viewLeft;
        imagePoints[0].y = (int) viewTop;

        imagePoints[1] = new Point();
        imagePoints[1].x = (int) viewLeft;
        imagePoints[1].y = (int) (viewTop + height);

        imagePoints[2] = new Point();
        imagePoints[2].x = (int) (viewLeft + width);
        imagePoints[2].y = (int) (viewTop + height);

        imagePoints[3] = new Point();
        imagePoints[3].x = (int) (viewLeft + width);
        imagePoints[3].y = (int) viewTop;

        int colorBallId = 0;
        for (Point point : imagePoints) 
        {
          cls.add(new ColorBall(ImageAnnotateActivity.this, R.drawable.cornerball, point, colorBallId++));
        }
              
        DrawView = new DrawView(ImageAnnotateActivity.this,
            viewType);

        DrawView.hasGainedFocus = false;
        DrawView.viewleft = (int) viewLeft;
        DrawView.viewtop = (int) viewTop;
        DrawView.viewright = (int) (viewLeft + width);
        DrawView.viewbottom = (int) (viewTop + height);

        DrawView.setColorCode(currentlySelectedColor);
        DrawView.setColorBalls(cls);
        DrawView.setPoints(imagePoints);
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
        DrawView.setIsNonEditableView(nonEditable);
        rel.addView(DrawView, params);
        currentView = DrawView;
        currentView.bringToFront();
        currentView.setTag(false);
        
        ((DrawView) currentView).shapeSizeforEachElement = thickness;
        convertHashCodeToColor(colorCode, currentView, 1);
      }
    }
  }


  /**
   * Adds a restored line (3) or arrow (4) between two pixel points, unfocused; ball 0 is the start
   * and ball 1 the end, as with the add buttons. Counts rise without the cap and colorCode
   * replaces the swatch color.
   */
  void constructLineView(float startPointx, float startPointy, float endPointx,
      float endPointy, String colorCode, int viewType, int thickness, boolean nonEditable) {
    
    DrawView DrawView;
    if (viewType == 3
        || viewType == 4)
    {
      if (viewType == 3) 
      {
        RelativeLayout.LayoutParams params;
        lineCount++;
        DrawView = new DrawView(ImageAnnotateActivity.this,
            viewType);

        DrawView.hasGainedFocus = false;

        ArrayList<ColorBall> cls = new ArrayList<ColorBall>();
 
        Point[] imagePoints = new Point[2];

        imagePoints[0] = new Point();
        imagePoints[0].x = (int) startPointx;
        imagePoints[0].y = (int) startPointy;
        
        imagePoints[1] = new Point();
        imagePoints[1].x = (int) endPointx;
        imagePoints[1].y = (int) endPointy;
        
        int colorBallId = 0;
        for (Point point : imagePoints) 
        {
          cls.add(new ColorBall(ImageAnnotateActivity.this, R.drawable.cornerball, point, colorBallId++));
        }
              
        DrawView.startPointX = (int) startPointx;
        DrawView.startPointY = (int) startPointy;
        DrawView.endPointX = (int) endPointx;
        DrawView.endPointY = (int) endPointy;
        
        DrawView.setColorBalls(cls);
        DrawView.setPoints(imagePoints);
        DrawView.setColorCode(currentlySelectedColor);
        DrawView.setIsNonEditableView(nonEditable);
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
        rel.addView(DrawView, params);
        DrawView.bringToFront();
        currentView = DrawView;
        currentView.setTag(false);
        
        ((DrawView) currentView).shapeSizeforEachElement = thickness;
        convertHashCodeToColor(colorCode, currentView, 2);
      }
      else
      {
        RelativeLayout.LayoutParams params;
        arrowCount++;
        DrawView = new DrawView(ImageAnnotateActivity.this,
            viewType);

        DrawView.hasGainedFocus = false;
        ArrayList<ColorBall> cls = new ArrayList<ColorBall>();
        
        Point[] imagePoints = new Point[2];

        imagePoints[0] = new Point();
        imagePoints[0].x = (int) startPointx;
        imagePoints[0].y = (int) startPointy;
        
        imagePoints[1] = new Point();
        imagePoints[1].x = (int) endPointx;
        imagePoints[1].y = (int) endPointy;
        
        int colorBallId = 0;
        for (Point point : imagePoints) 
        {
          cls.add(new ColorBall(ImageAnnotateActivity.this, R.drawable.cornerball, point, colorBallId++));
        }
              
        DrawView.startPointX = (int) startPointx;
        DrawView.startPointY = (int) startPointy;
        DrawView.endPointX = (int) endPointx;
        DrawView.endPointY = (int) endPointy;
        
        DrawView.setColorBalls(cls);
        DrawView.setPoints(imagePoints);
        DrawView.setColorCode(currentlySelectedColor);
        DrawView.setIsNonEditableView(nonEditable);
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
        rel.addView(DrawView, params);
        DrawView.bringToFront();
        
        currentView = DrawView;
        currentView.setTag(false);
        
        ((DrawView) currentView).shapeSizeforEachElement = thickness;
        convertHashCodeToColor(colorCode, currentView, 2);
      }
    }
  }


  /**
   * Adds a restored text box, unfocused and without border, placed by margins at viewLeft and
   * viewTop with the given text. width and height only shape the handle corners, since the
   * laid-out box wraps its text. thickness becomes the text size, replacing the textSize default
   * applied first.
   */
  void constructTextView(float width, float height, float viewLeft, float viewTop,
      String colorCode, String text, int thickness, boolean nonEditable) {
    
    RelativeLayout.LayoutParams params = null;
    TextRelativeLay txtRelativeLayout = null;
    
    textCount++;
    txtRelativeLayout = new TextRelativeLay(ImageAnnotateActivity.this, 5);
    txtRelativeLayout.setBackgroundResource(0);
    txtRelativeLayout.setColorCode(currentlySelectedColor);
    final EditText tv = new EditText(ImageAnnotateActivity.this);
    tv.setMinWidth((int) (40 * ImageAnnotateActivity.scale));
    tv.setMinHeight((int) (25 * ImageAnnotateActivity.scale));
    tv.setBackgroundResource(0);
    tv.setGravity(Gravity.TOP);
    
    tv.setText(text);
    
    tv.setTextColor(Color.parseColor(txtRelativeLayout.colorCode));
    
    txtRelativeLayout.setIsNonEditableView(nonEditable);
    
    // Same watchers as a new text box: they act on currentView, restore WRAP_CONTENT after a drag
    // pinned the size, and measure the text width.
    TextWatcher textWatcher = new TextWatcher() {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) 
      {
      }
      
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {
        if ((Boolean) currentView.getTag())
        {
          if (((TextRelativeLay) currentView).revertWidthHeight) 
          {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(((RelativeLayout.LayoutParams) currentView.getLayoutParams()).leftMargin, 
                 ((RelativeLayout.LayoutParams) currentView.getLayoutParams()).topMargin, 0, 0);
            currentView.setLayoutParams(params);
            currentView.requestLayout();
            ((TextRelativeLay) currentView).revertWidthHeight = false;
    
          }
        }
      }

      @Override
      public void afterTextChanged(Editable s) {
        
        if ((Boolean) currentView.getTag()) 
        {
          tv.getPaint().getTextBounds(s.toString(), 0,
              s.toString().length(), editbounds);
          moreWidth = editbounds.width();
        }

      }
    };

    tv.addTextChangedListener(textWatcher);
    
    txtRelativeLayout.setHasGainedFocus(false);
    
    ArrayList<ColorBall> cls = new ArrayList<ColorBall>();
    
    Point[] imagePoints = new Point[4];

    imagePoints[0] = new Point();
    imagePoints[0].x = (int) viewLeft;
    imagePoints[0].y = (int) viewTop;

    imagePoints[1] = new Point();
    imagePoints[1].x = (int) viewLeft;
    imagePoints[1].y = (int) (viewTop + height);

    imagePoints[2] = new Point();
    imagePoints[2].x = (int) (viewLeft + width);
    imagePoints[2].y = (int) (viewTop + height);

    imagePoints[3] = new Point();
    imagePoints[3].x = (int) (viewLeft + width);
    imagePoints[3].y = (int) viewTop;
    
    int colorBallId = 0;
    for (Point point : imagePoints) 
    {
      cls.add(new ColorBall(ImageAnnotateActivity.this, R.drawable.cornerball, point, colorBallId++));
    }
    
    txtRelativeLayout.setColorBalls(cls);
    txtRelativeLayout.setPoints(imagePoints);
    
    
    txtRelativeLayout.textSize = textSize;
    
    tv.setPadding((int) (6 * ImageAnnotateActivity.scale),
        (int) (3 * ImageAnnotateActivity.scale),
        (int) (6 * ImageAnnotateActivity.scale),
        (int) (3 * ImageAnnotateActivity.scale));

    tv.setTextSize(textSize);
    
    txtRelativeLayout.setPadding((int) (2 * ImageAnnotateActivity.scale),
        (int) (2 * ImageAnnotateActivity.scale),
        (int) (2 * ImageAnnotateActivity.scale),
        (int) (2 * ImageAnnotateActivity.scale));

    
    params = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    txtRelativeLayout.addView(tv, params);
    
    params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    params.setMargins((int)viewLeft, (int)viewTop, 0, 0);
    
    txtRelativeLayout.setColorBalls(cls);
    txtRelativeLayout.setPoints(imagePoints);
    
    rel.addView(txtRelativeLayout, params);

    currentView = txtRelativeLayout;
    currentView.bringToFront();
    currentView.setTag(true);
    
    ((TextRelativeLay) currentView).textSize = thickness;
    ((EditText) ((TextRelativeLay) currentView).getChildAt(0)).setTextSize(thickness);
    convertHashCodeToColor(colorCode, currentView, 5);
  }

  
  /**
   * Turns each object of one kind's array into a mark. Missing optional keys fall back to the
   * screen's editability, thickness 2 and the default color; percentages become pixels through
   * scaledWidth and scaledHeight, so x 20 on a 1080 px wide picture gives 216 px. Lines and arrows
   * need all four endpoint keys, and an object with textProperties needs fontColor, or a
   * JSONException stops the parse.
   */
  void parseCompJson(JSONArray comObject, int viewType) throws JSONException
  {
    
    for(int i=0; i< comObject.length(); i++)
    {
      JSONObject currentObject = comObject.getJSONObject(i);
     
      // Each object may override the screen-wide default.
      boolean isNonEditable = isNonEditableImageAnnotation;

      if (currentObject.has("isnoneditable"))
      {
        isNonEditable = currentObject.getBoolean("isnoneditable");
      }
      
      int thickness = 2;
      if(currentObject.has("thickness"))
      {
        thickness = currentObject.getInt("thickness");
      }
      String colorCode = "#000000";
      if (currentObject.has("color")) {
        JSONObject colorObject = currentObject.getJSONObject("color");
        if (colorObject.has("alpha")) {
          colorObject.getInt("alpha");
        }
        if (colorObject.has("colorcode")) {

          colorCode = colorObject.getString("colorcode");
        }
      }

      float frameY = 0, frameX = 0, frameHeight = 0, frameWidth = 0;

      float startPointX = 0 , endPointX = 0, startPointY= 0, endPointY = 0;

      if (currentObject.has("frame"))
      {
        JSONObject frameObject = currentObject.getJSONObject("frame");
        
        if (viewType == 2
            || viewType == 1
            || viewType == 5) 
        {
          if (frameObject.has("height")) {
            frameHeight = (float)frameObject.getDouble("height");
          }
          if (frameObject.has("width")) {
            frameWidth = (float)frameObject.getDouble("width");
          }
          if (frameObject.has("x")) {
            frameX = (float)frameObject.getDouble("x");
          }
          if (frameObject.has("y")) {
            frameY = (float)frameObject.getDouble("y");
          }
          
        }
        else
        {
          endPointX = (float)frameObject.getDouble("endPointX");
          endPointY = (float)frameObject.getDouble("endPointY");
          startPointX = (float)frameObject.getDouble("startPointX");
          startPointY = (float)frameObject.getDouble("startPointY");
        }
      }
      
      String textPropValue="";
      
      if(currentObject.has("textProperties"))
      {
        JSONObject textPropObject = currentObject.getJSONObject("textProperties");

        JSONObject fontColor = textPropObject.getJSONObject("fontColor");
        if (fontColor.has("alpha")) {
          fontColor.getDouble("alpha");
        }
        if (fontColor.has("colorcode")) {

          colorCode = fontColor.getString("colorcode");
        }
        
        if(textPropObject.has("text"))
          textPropValue = textPropObject.getString("text");
        // Text size is read as a double and truncated, so 14.0 and 14.9 both become 14.
        if (textPropObject.has("thickness")) {
          thickness = (int)textPropObject.getDouble("thickness");
        }

      }
      
        // Any type other than 1 to 4 is built as a text box.
        switch (viewType) {

          case 2:
          case 1:  
            
            constructShapeView((frameWidth/100f) * scaledWidth,
                (frameHeight/100f) * scaledHeight, (frameX/100f) * scaledWidth, (frameY/100f) * scaledHeight, colorCode, viewType, thickness, isNonEditable);
          break;
          
          case 3:
          case 4:
            constructLineView((startPointX/100f) * scaledWidth, (startPointY/100f) * scaledHeight, (endPointX/100f) * scaledWidth,
                (endPointY/100f) * scaledHeight, colorCode, viewType, thickness, isNonEditable);
          break;
          
          default:
            constructTextView((frameWidth/100f) * scaledWidth,
                (frameHeight/100f) * scaledHeight, (frameX/100f) * scaledWidth, (frameY/100f) * scaledHeight, colorCode, textPropValue, thickness, isNonEditable);
          break;
        }
    }
  }

	/**
	 * Holds one text mark whose child 0 is its EditText. It keeps the same scoring fields as
	 * DrawView (area, length, handle corners) so the touch code can compare both kinds, plus drag
	 * origin, pinned-size flag and text size; tempLeft, tempTop and tempHeight are written by the
	 * rel touch listener at selection time.
	 */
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

		/**
		 * Starts focused, with palette index 5 and text size 12; viewType is replaced by the
		 * argument at the end.
		 */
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
		 * Maps palette index 1 to 5 to a stroke color and a translucent fill; any other index
		 * changes only colorType.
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
		 * A non-editable box always gets -1, the no-border-hit value, so the touch code never
		 * scores it.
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
		 * A non-editable box always gets area 0, which the touch code treats as not under the
		 * finger, so it can never be selected.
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

		/**
		 * Only prepares the paint; nothing is drawn here, so the box's look comes from its
		 * background and its EditText.
		 */
		protected void onDraw(Canvas canvas) {
			this.paint.setAntiAlias(true);
			this.paint.setDither(true);
			this.paint.setStrokeJoin(Paint.Join.ROUND);
			this.paint.setStyle(Paint.Style.STROKE);
			this.paint.setColor(Color.parseColor(this.colorCode));
		}

		/**
		 * Records the touch for the drag slop, closes the shape popups on down, and shows a
		 * focused box's cursor on an up after a drag or on a move past 8 dp. Every path returns
		 * true, so touches never reach the EditText directly; an unfocused box also hides its
		 * cursor.
		 */
		public boolean onInterceptTouchEvent(MotionEvent event) {
			ImageAnnotateActivity.this.interceptmotionevent = event.getAction();
			ImageAnnotateActivity.this.interceptX = (int) event.getX();
			ImageAnnotateActivity.this.interceptY = (int) event.getY();
			// 0, 1 and 2 are MotionEvent ACTION_DOWN, ACTION_UP and ACTION_MOVE.
			switch (ImageAnnotateActivity.this.interceptmotionevent) {
				case 0:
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


	/**
	 * Maps a saved hex color back to palette index 1 to 5 by exact string match; any other string
	 * becomes 5. viewType 5 recolors a text box and its EditText, and any other value treats the
	 * view as a DrawView and redraws it.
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
		// Works with the perpendicular from the point to the line. A vertical line has infinite
		// slope, so the foot is (startX, pointY); a horizontal one gives an infinite perpendicular
		// slope, so the foot is (pointX, startY). For (0,0) to (100,0) and point (50,8) the foot
		// is (50,0) and the result 8. The bounds test lets the foot lie up to 10 dp past either
		// end, for segments drawn in either direction.
		float slope = (endY - startY) / (endX - startX);
		float intercept;
		float perpendicularSlope;
		if (!Float.isNaN(slope) && !Float.isInfinite(slope)) {
			intercept = startY - (slope * startX);
			perpendicularSlope = (-1.0f) / slope;
		} else {
			perpendicularSlope = 0.0f;
			intercept = startX;
		}
		float perpendicularIntercept;
		if (!Float.isNaN(perpendicularSlope) && !Float.isInfinite(perpendicularSlope)) {
			perpendicularIntercept = pointY - (perpendicularSlope * pointX);
		} else {
			perpendicularIntercept = pointX;
		}
		float footX;
		float footY;
		if (!Float.isNaN(slope) && !Float.isNaN(perpendicularSlope) && !Float.isInfinite(slope) && !Float.isInfinite(perpendicularSlope)) {
			footX = (perpendicularIntercept - intercept) / (slope - perpendicularSlope);
			footY = (slope * footX) + intercept;
		} else if (!Float.isNaN(perpendicularSlope) && !Float.isInfinite(perpendicularSlope)) {
			footX = startX;
			footY = perpendicularIntercept;
		} else {
			footX = perpendicularIntercept;
			footY = startY;
		}
		float sqrt = (float) Math.sqrt((double) (((footX - pointX) * (footX - pointX)) + ((footY - pointY) * (footY - pointY))));
		if (((footX >= startX - boundaryValue() && footX <= boundaryValue() + endX) || (footX <= startX + boundaryValue() && footX >= endX - boundaryValue()))
				&& ((footY >= startY - boundaryValue() && footY <= boundaryValue() + endY) || (footY <= startY + boundaryValue() && footY >= endY - boundaryValue()))) {
			return sqrt;
		}
		return -1.0f;
	}


	/**
	 * Decides whether a touch is close enough to a line or arrow and sets the child's length as a
	 * side effect: 0 within the stroke width, the distance past the stroke when within another 10
	 * dp, -1 otherwise; it returns true only in the first two cases. With thickness 4 and scale 2
	 * the stroke is 8 px, so a distance of 12 gives length 4 and true, and 30 gives -1 and false.
	 * childIndex -1 always returns false.
	 */
	boolean isPointLieOnLineArrow(int startX, int startY, int endX, int endY, int touchX, int touchY, int shapeType, int childIndex) {
		float distance;
		if (shapeType == 4) {
			// for an arrow the two head strokes are checked as well
			double atan2 = Math.atan2((float) endY - startY, (float) endX - startX);
			// An arrow also tests its two head strokes, 20 dp long at 30 degrees either side of
			// the shaft like the head onDraw fills, and keeps the smallest valid distance.
			distance = isPointLieOnLine((float) startX, (float) startY, (float) endX, (float) endY, (float) touchX, (float) touchY);
			double firstHeadAngle = atan2 - 0.5235987755982988d;
			float firstHeadX = (float) (((double) endX) - (((double) (scale * 20.0f)) * Math.cos(firstHeadAngle)));
			float firstHeadY = (float) (((double) endY) - (((double) (scale * 20.0f)) * Math.sin(firstHeadAngle)));
			double secondHeadAngle = atan2 + 0.5235987755982988d;
			float secondHeadX = (float) (((double) endX) - (((double) (scale * 20.0f)) * Math.cos(secondHeadAngle)));
			float secondHeadY = (float) (((double) endY) - (((double) (scale * 20.0f)) * Math.sin(secondHeadAngle)));
			float firstHeadDistance = isPointLieOnLine(firstHeadX, firstHeadY, (float) endX, (float) endY, (float) touchX, (float) touchY);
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
	 * Slack of 10 dp allowed past a segment's ends.
	 */
	float boundaryValue() {
		return scale * 10.0f;
	}


	// Distance from the touch point to the shape's border; shape 5 counts any point inside as 0, -1 means no hit.
	float findDistanceFromBorder(int left, int right, int top, int bottom, int touchX, int touchY, int shapeType) {
		// For a rectangle (1) the result is the smallest axis distance to the four edge lines: for
		// left 100, right 300, top 100, bottom 200 and touch (110,150) the distances are 10, 190,
		// 50 and 50, giving 10.
		if (shapeType == 1) {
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
			// For a circle (2) the ellipse is inset 1.5 dp per side, the line through its center
			// and the touch point is intersected with it, and the nearer crossing's distance is
			// returned. A touch straight above or below the center, or on it, has no finite slope
			// and falls back to two opposite corners of the inset box.
			float centerY = (float) ((top + bottom) / 2);
			float radiusX = Math.abs((((float) (right - left)) - (scale * 3.0f)) / 2.0f);
			float radiusY = Math.abs((((float) (bottom - top)) - (scale * 3.0f)) / 2.0f);
			float pointY = (float) touchY;
			float pointX = (float) touchX;
			float slope = (pointY - centerY) / (pointX - centerX);
			float firstX;
			float secondX;
			float firstY;
			float secondY;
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
			return firstDistance < secondDistance ? firstDistance : secondDistance;
		} else {
			// A text box (5) scores 0 anywhere inside its bounds.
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


	/**
	 * Wires the toolbar: Done saves, and the back or cancel control runs onBackPressed.
	 */
	private void setListenerForToolbarButtons(Toolbar toolbar) {
		if (toolbar != null) {
			RelativeLayout doneActionLayout = (RelativeLayout) toolbar.findViewById(R.id.doneActionLayout);
			RelativeLayout backCancelActionLayout = (RelativeLayout) toolbar.findViewById(R.id.backCancelActionLayout);
			ZCCustomTextView cancelActionTextView = (ZCCustomTextView) backCancelActionLayout.findViewById(R.id.backCancelActionTextView);
			// Done builds the plain and the flagged JSON, unfocuses every mark so the snapshot
			// drawn from parentlay's drawing cache carries no handles, highlight or text border,
			// and stores both JSON forms on the record. The snapshot goes to ANNOTATED_IMAGE only
			// when there is at least one mark, and DONE says so. The bitmap without marks is
			// handed back as BITMAPIMAGE, and the result is RESULT_OK (-1).
			doneActionLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent();
					String annotateJson = ImageAnnotateActivity.this.constructJson(false);
					String tempAnnotateJson = ImageAnnotateActivity.this.constructJson(true);
					for (int i = 0; i < ImageAnnotateActivity.this.rel.getChildCount(); i++) {
						if (!(Boolean) ImageAnnotateActivity.this.rel.getChildAt(i).getTag()) {
							((DrawView) ImageAnnotateActivity.this.rel.getChildAt(i)).hasGainedFocus = false;
							((DrawView) ImageAnnotateActivity.this.rel.getChildAt(i)).invalidate();
						} else {
							((TextRelativeLay) ImageAnnotateActivity.this.rel.getChildAt(i)).hasGainedFocus = false;
							((TextRelativeLay) ImageAnnotateActivity.this.rel.getChildAt(i)).setBackgroundResource(0);
						}
					}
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


	/**
	 * Does nothing on network mode changes.
	 */
	protected void onToggleOfflineAndOnlineMode(boolean isOfflineMode, boolean isNetworkAvailable) {
	}


	/**
	 * Colors the scroll layout's shadow background, gives the picture area an 8 dp top margin,
	 * sets the reserved height to title bar + 1 + 50 + 8 dp, and loads the swatch highlight.
	 * onCreate calls it before computing maxHeight.
	 */
	public void applyThemeAttributes() {
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linearlayout_scrollview);
		LayerDrawable layerDrawable = (LayerDrawable) getResources().getDrawable(R.drawable.custom_shadow_drawable);
		layerDrawable.mutate();
		((GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.custom_shadow_drawable_view_background)).setColor(Color.parseColor("#ececec"));
		linearLayout.setBackgroundDrawable(layerDrawable);
		RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.parentlay);
		((ViewGroup.MarginLayoutParams) relativeLayout.getLayoutParams()).topMargin = (int) (scale * 8.0f);
		this.heightReducedFromDeviceHeight = ZCTheme.Companion.getTitleBarHeight(this) + 1 + 50 + 8;
		this.colorPopUpSelectedColorBackgroundDrawable = getResources().getDrawable(R.drawable.circle_for_color);
	}


	public void setPropertyBarBackgroundColor(LinearLayout linearLayout, int color) {
		linearLayout.setBackgroundColor(color);
	}


	/**
	 * Saves the marks as flagged JSON so the next onCreate's delayed setup can rebuild them after
	 * the activity is recreated.
	 */
	protected void onSaveInstanceState(Bundle bundle) {
		bundle.putString("TEMP_ANNOTATE_JSON_DURING_CONFIG", constructJson(true));
		super.onSaveInstanceState(bundle);
	}


	/**
	 * Returns true without inflating items, so the toolbar shows no menu entries.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}


        /**
         * Draws one shape mark, a rectangle (1), circle (2), line (3) or arrow (4), in rel's
         * coordinates. viewleft to viewbottom and the start and end points are the live geometry
         * that the touch code reads and writes; left to bottom are recomputed from points on each
         * draw and read by constructJson. colorballs holds the handles in the corner order the
         * touch code expects, and area, length and balID are per-touch scores set by the rel
         * listener.
         */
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
            // Which diagonal a corner resize keeps: 1 after grabbing handle 0 or 2, 2 after 1 or
            // 3, -1 otherwise.
            int groupId;
            // Thickness starts at the activity's current shapeSize; viewType is replaced by the
            // argument at the end.
            public DrawView(Context context,int viewType) {
                super(context);
                getWindowManager().getDefaultDisplay().getWidth();
                getWindowManager().getDefaultDisplay().getHeight();
                groupId = -1;
                isDraggable = false;
                hasGainedFocus = true;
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
                shapeSizeforEachElement = shapeSize;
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
            // Id of the handle under the finger, -1 for none; set on each touch-down.
            private int balID = 0;
            int colorType;
            // Set when a touch lands exactly on a rectangle handle's coordinates; from then on the
            // handle search at touch-down always measures distances.
            boolean isDraggable;
            int shapeSizeforEachElement;
            float distFromTouchPoint;
            boolean isNonEditableView;
            // A non-editable shape always gets -1, so it never counts as a border hit.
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
            // A non-editable shape always gets area 0, so the touch code never selects it.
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
            // Same palette as the text box: index 1 to 5 sets the stroke and translucent fill
            // colors, and other indices change only colorType.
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

            // Draws from the current fields on every invalidate; the focused look adds a
            // translucent fill or a white halo, and the handles.
            @Override
            protected void onDraw(Canvas canvas) {
            	paint.setAntiAlias(true);
                paint.setDither(true);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.parseColor(colorCode));
                if(viewType == 1)
                {
                	// Nothing is drawn until all four corners exist. The box is the min and max
                	// over the points, and constructJson reads the result.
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
                 // A focused rectangle gets its translucent fill first so the outline is drawn
                 // over it.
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
                 // The stroke is inset by 0, 1, 2 or 3 dp for thickness 2, 4, 6 and anything else,
                 // keeping thick strokes inside the box. With thickness 6 and scale 2 the stroke
                 // is 12 px and the inset 4 px.
                 if(shapeSizeforEachElement==2)canvas.drawRect(left, top, right, bottom, paint);
                 else if(shapeSizeforEachElement==4)canvas.drawRect(left +1*ImageAnnotateActivity.scale, top +1*ImageAnnotateActivity.scale, right -1*ImageAnnotateActivity.scale,  bottom -1*ImageAnnotateActivity.scale, paint);
                 else if(shapeSizeforEachElement==6)canvas.drawRect(left +2*ImageAnnotateActivity.scale, top +2*ImageAnnotateActivity.scale, right -2*ImageAnnotateActivity.scale,  bottom -2*ImageAnnotateActivity.scale, paint);
                 else canvas.drawRect(left +3*ImageAnnotateActivity.scale, top +3*ImageAnnotateActivity.scale, right -3*ImageAnnotateActivity.scale,  bottom -3*ImageAnnotateActivity.scale, paint);
                 if(hasGainedFocus)
                 {
	                 for(int pos =0;pos<colorballs.size();pos++)
	                 {
	                     ColorBall tempBall = colorballs.get(pos);
	                     // Each handle is a 20 dp square centred on its ball.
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
                    // A focused circle shows its bounding box outline and a translucent oval inset
                    // 3 dp, plus its handles.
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
                            Drawable ballDrawable = getResources().getDrawable(R.drawable.cornerball);
                            ballDrawable.setBounds(tempBall.getX() - (int)(10 * ImageAnnotateActivity.scale), tempBall.getY() - (int)(10 * ImageAnnotateActivity.scale), tempBall.getX() + (int)(10 * ImageAnnotateActivity.scale), tempBall.getY() + (int)(10 * ImageAnnotateActivity.scale));
                            ballDrawable.draw(canvas);
                        }
                    }
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(shapeSizeforEachElement * ImageAnnotateActivity.scale);
                    paint.setColor(Color.parseColor(colorCode));
                    // The outline oval is inset 3, 4, 5 or 6 dp for thickness 2, 4, 6 or 8; any
                    // other thickness keeps r from the step before.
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
                    // A focused line is first drawn 3 dp wider in white, leaving a halo around the
                    // colored stroke drawn next.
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
                    // A focused arrow gets the same white halo plus a 25 dp head outline whose tip
                    // is pushed 3 dp past the end point, so it surrounds the real head.
                    if(hasGainedFocus)
                    {
                        paint.setStrokeWidth((shapeSizeforEachElement + 3) * ImageAnnotateActivity.scale);
                        paint.setColor(Color.parseColor("#FFFFFF"));
                        path.reset();
                        arrowHeadPath.reset();
                        path.setFillType(Path.FillType.EVEN_ODD);
                        path.moveTo(startPointX, startPointY);
                        path.lineTo(endPointX, endPointY);
                        double angle = Math.atan2((float) endPointY - startPointY, (float) endPointX - startPointX);

                        canvas.drawPath(path, paint);

                        paint.setStrokeWidth(shapeSizeforEachElement * ImageAnnotateActivity.scale);
                        float tipX = (float) (endPointX + ImageAnnotateActivity.scale *3 * Math.cos(angle)),
                                tipY = (float) (endPointY + ImageAnnotateActivity.scale *3 * Math.sin(angle));

                        arrowHeadPath.setFillType(Path.FillType.EVEN_ODD);
                        arrowHeadPath.moveTo(tipX, tipY);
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
                    double angle = Math.atan2((float) endPointY - startPointY, (float) endPointX - startPointX);

                    canvas.drawPath(path, paint);

                    //draw arrow head
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    // The head is a filled triangle with 20 dp sides at 30 degrees either side of
                    // the shaft, meeting at the end point.
                    arrowHeadPath.setFillType(Path.FillType.EVEN_ODD);
                    arrowHeadPath.moveTo(endPointX, endPointY);
                    arrowHeadPath.lineTo((float) (endPointX - (ImageAnnotateActivity.scale *20) * Math.cos(angle - Math.PI / 6)), (float) (endPointY - (ImageAnnotateActivity.scale *20) * Math.sin(angle - Math.PI / 6)));
                    arrowHeadPath.lineTo((float) (endPointX - (ImageAnnotateActivity.scale *20) * Math.cos(angle + Math.PI / 6)), (float) (endPointY - (ImageAnnotateActivity.scale *20) * Math.sin(angle + Math.PI / 6)));
                    arrowHeadPath.close();

                    canvas.drawPath(arrowHeadPath, paint);

                    // Stores the shaft as a region clipped to its bounds grown by 30 px on each
                    // side.
                    path.computeBounds(rectF, true);
                    rectF.set(rectF.left - 30, rectF.top - 30, rectF.right + 30, rectF.bottom + 30);
                    tempRegion.set((int)rectF.left, (int)rectF.top, (int)rectF.right, (int)rectF.bottom);
                    region.setPath(path, tempRegion);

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

            public void setIsNonEditableView(boolean isNonEditableView) {
                this.isNonEditableView = isNonEditableView;
            }

            public boolean isNonEditableView() {
                return isNonEditableView;
            }
        }
}
