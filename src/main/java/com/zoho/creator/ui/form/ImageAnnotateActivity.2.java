package com.zoho.creator.ui.form;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;

import com.zoho.creator.framework.model.ZCApplication;
import com.zoho.creator.framework.model.components.report.ZCRecordValue;
import com.zoho.creator.framework.utils.ZOHOCreator;
import com.zoho.creator.ui.base.SoftKeyboardHandledLinearLayout;
import com.zoho.creator.ui.base.ZCBaseActivity;
import com.zoho.creator.ui.base.ZCBaseUtil;
import com.zoho.creator.ui.base.ZCCustomTextView;
import com.zoho.creator.ui.base.theme.ui.ZCTheme;

import java.util.ArrayList;

/**
 * Screen for drawing annotations over one image: rectangles, circles, lines, arrows and text
 * boxes. Every child of rel carries a Boolean tag. False means a DrawView shape and true means a
 * TextRelativeLay text box. The touch code casts on that tag, so every child must get one right
 * after it is added.
 */
public class ImageAnnotateActivity extends ZCBaseActivity 
{
		public static float scale;
		float actualScaleX;
		float actualScaleY;
		float imageContainerLeftMargin;
		float imageContainerTopMargin;
		int moreWidth;
		float actionDownNormalX = 0;
		float actionDownNormalY = 0;
		RelativeLayout rel = null;
		int rectCount = 0;
		int circleCount = 0;
		int textCount = 0;
		int lineCount = 0;
		int arrowCount = 0;
		int rectXSize = 50;
		int circleRectSize = 55;
		int lineXSize = 65;
		int arrowXSize = 70;
		int textXSize = 300;
		int textXPosition = 40;
		View currentView = null;
		ImageView img = null;
		Matrix matrix = new Matrix();
		int devicewidth;
		int deviceheight;
		RelativeLayout parentlay;
		int maxHeight;
		int maxWidth;
		boolean doChanges;
		boolean move;
		boolean isSameView;
		Drawable cornerBall;
		Rect editbounds;
		int eventaction;
		RelativeLayout.LayoutParams textViewParams;
		boolean isTextLayoutMoved;
		LinearLayout compLayoutParent;
		boolean isRectCircleWindowOpened;
		boolean isLineArrowWindowOpened;
		RelativeLayout rectCirclePopUp;
		RelativeLayout linArrowPopUp;
		LinearLayout colorPopup;
		RelativeLayout sizePopup;
		RelativeLayout colorInPropertiesBar;
		RelativeLayout sizeInPropertiesBar;
		ZCCustomTextView deleteInPropertiesBar;
		boolean isColorWindowOpened;
		boolean isSizeWindowOpened;
		int currentlySelectedColor;
		ZCCustomTextView shapesizeicon;
		RelativeLayout textsizelayout;
		TextView textinprop;
		View lowsizeshape;
		View mediumsizeshape;
		View highsizeshape;
		View veryhighsizeshape;
		TextView lowSizeTextView;
		TextView mediumSizeTextView;
		TextView highSizeTextView;
		TextView veryHighSizeTextView;
		int shapeSize;
		int textSize;
		RelativeLayout lowSizeLayout;
		RelativeLayout mediumSizeLayout;
		RelativeLayout highSizeLayout;
		RelativeLayout veryHighSizeLayout;
		private boolean isRectAnimRunning;
		private boolean islineAnimRunning;
		private boolean isColorAnimRunning;
		private boolean isSizeAnimRunning;
		private int bmpWidth;
		private int bmpHeight;
		Matrix tempMatrix;
		Bitmap bitmap;
		ImageView img1;
		float[] tmpfloat;
		float scaledWidth;
		float scaledHeight;
		String filePath;
		SoftKeyboardHandledLinearLayout softlinLay;
		ZCRecordValue recValue;
		Toolbar toolbar;
		private boolean isModified;
		private boolean isCrossedBalls;
		private boolean isNonEditableImageAnnotation;
		int propertyBarSelectedPropertyColor;
		int propertyBarDefaultPropertyColor;
		int heightReducedFromDeviceHeight;
		int deviceWidthSmall;
		
    @SuppressLint("NewApi") @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
        // If the app process was restarted, control returns to the splash screen and nothing else
        // is set up here.
        if (ZCBaseUtil.startAppFromSplashIfAppKilled(this))
   		{
       		return;
   		}
        
        ZOHOCreator creator = ZOHOCreator.INSTANCE;
        ZCApplication application = creator.getCurrentApplication();
        ZCBaseUtil.setTheme(application.getThemeColor(),this);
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
		// A title-bar colour that starts with "#" replaces the colour derived from the theme
		// number.
		if(bgHexCode.startsWith("#")) {
			currentThemePrimaryColor = bgHexCode;
		}
        setContentView(R.layout.image_annotate);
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
		applyThemeAttributes();
 		
 		ZCCustomTextView title =findViewById(R.id.actionBarTitle);
 		title.setText(getResources().getString(R.string.form_mediafield_message_annotatephoto));
		setSupportActionBar(toolbar);
 		
        cornerBall = getResources().getDrawable(R.drawable.cornerball);
		TypedValue tv = new TypedValue();
		softlinLay = findViewById(R.id.linearlayout_scrollview);
		parentlay = findViewById(R.id.parentlay);
        rel = findViewById (R.id.parentlayout);
        img=findViewById(R.id.img);
        img1=findViewById(R.id.img1);
        int actionBarHeight = ZCTheme.Companion.getTitleBarHeight(this);
        if (getTheme().resolveAttribute (android.R.attr.actionBarSize, tv, true))
        {
            // maxHeight is the display height minus the action bar, the status bar and the extra
            // reserved area. maxWidth is the full display width.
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
        
        lowSizeTextView.setText("12");
        mediumSizeTextView.setText("14");
        highSizeTextView.setText("16");
        veryHighSizeTextView.setText("18");
        
        if (getIntent().hasExtra("FILE_PATH")) {
		    filePath = getIntent().getExtras().getString("FILE_PATH", "");
		}
		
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
					// Touches outside the image area close any open popup and deselect the current
					// annotation. An empty text box is removed as it loses focus.
					if(!(Boolean)currentView.getTag())
					{
						((DrawView)currentView).setArea(0);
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
						// An empty text box is dropped as soon as it loses focus, so blank boxes
						// are never kept.
						if(((EditText)((TextRelativeLay)currentView).getChildAt(0)) == null || (((EditText)((TextRelativeLay)currentView).getChildAt(0)).getText()!= null && ((EditText)((TextRelativeLay)currentView).getChildAt(0)).length() == 0))
						{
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
						// Each popup slides down from minus its own height to 0 over 200 ms. The
						// running flag blocks a second open while the animation is in progress.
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
        sizeInPropertiesBar.setOnClickListener(new View.OnClickListener() 
        {
			
			@Override
			public void onClick(View arg0) {
				// The size popup shows bars for shapes or numbers for text. It highlights the
				// current value: stroke 2, 4 or 6 map to the first three rows, and any other
				// stroke to the last. Text sizes 12, 14 and 16 work the same way, and any other
				// size maps to the last row.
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
        deleteInPropertiesBar.setOnClickListener(new View.OnClickListener() {
			
		    @Override
			public void onClick(View arg0) {
				hidePropertiesBar();
				hidePropertyBarPopups();
				if(currentView != null)
				{
					if(!(Boolean)currentView.getTag())
					{
						// Deleting frees one slot of that shape's limit of five. The cascading
						// start offset wraps back to its first value once it has reached its end.
						// For example, a rectangle starts at 50 and wraps at 210, which is 50 +
						// 8*20.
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
        lowSizeLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Which size meaning applies is decided by which row is visible, the shape bars or
				// the text numbers.
				if(lowsizeshape.getVisibility() == View.VISIBLE)
				{	shapeSize = 2;
					lowsizeshape.setBackgroundColor(propertyBarSelectedPropertyColor);
					mediumsizeshape.setBackgroundColor(propertyBarDefaultPropertyColor);
					highsizeshape.setBackgroundColor(propertyBarDefaultPropertyColor);
					veryhighsizeshape.setBackgroundColor(propertyBarDefaultPropertyColor);
					if(currentView != null)
					{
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
        findViewById(R.id.rectshape).setOnClickListener(new View.OnClickListener() 
        {

            @Override
                public void onClick(View arg0) {
        				hideRectPopupWindow();
						// Each kind of annotation is limited to five at once. Every new one starts
						// 20 dp further down and to the right, so new shapes do not stack exactly
						// on top of each other.
						if((rectCount+1)<=5) {
							rectCount=rectCount+1;
							isModified = true;
							setpreviousViewToNormalState();
							ArrayList<ColorBall> cbs = new ArrayList<ColorBall>();
							int i =0,j=0;
							// The corner balls are ordered top-left, bottom-left, bottom-right,
							// top-right. The hit test, resize and move code rely on this order.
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
			        		rect.setColorCode(currentlySelectedColor);
							rect.setColorBalls(cbs);
							rect.setPoints(p);
							RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
							rel.addView(rect, lp);
							currentView = rect;
							currentView.bringToFront();
							rectXSize = rectXSize + 20;
							// The tag must be set before the next touch because the touch handlers
							// cast children by it.
							currentView.setTag(false);
							showPropertiesBar();
						}
        			}
        });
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
					circle.viewleft = (int)(circleRectSize*scale);
					circle.viewtop = (int)(circleRectSize*scale);
					circle.viewright = (int)((circleRectSize+100)*scale);
					circle.viewbottom=(int)((circleRectSize+100)*scale);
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
						// A line or arrow has two balls: index 0 is the start point and index 1 is
						// the end point.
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
        
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        devicewidth = size.x;
        deviceheight = size.y;
        
        deviceWidthSmall = devicewidth;
        // The shorter screen side is used for cell heights so that the popups still fit in
        // landscape.
        if(deviceheight<deviceWidthSmall)
        	deviceWidthSmall = deviceheight;
        
        // Annotation type 2 marks this image as not editable.
        recValue = (ZCRecordValue)ZCBaseUtil.getUserObject("CAMERA_FIELD");
        if (recValue.getField().getAnnotationType() == 2) {
            isNonEditableImageAnnotation = true;
        }
        
        // A bitmap handed over through the user object is used before the one at filePath.
        // bmpWidth and bmpHeight are set only on this branch.
        if (ZCBaseUtil.getUserObject("BITMAPIMAGE") != null) {
        		Bitmap getsampleBitmapObjectImage= (Bitmap) ZCBaseUtil.getUserObject("BITMAPIMAGE");
                bmpHeight = getsampleBitmapObjectImage.getHeight();
                bmpWidth = getsampleBitmapObjectImage.getWidth();
                bitmap = getsampleBitmapObjectImage;
        } else {
            bitmap=ZCFormUtil.getImageFromPath(filePath);
        }
        // The bitmap is rotated to match its EXIF orientation. If the file cannot be read, the
        // exception is printed and the bitmap is used as it is.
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
        setBitmap(bitmap);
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
			        editText.setMinWidth((int)(40*scale));
			        editText.setMinHeight((int)(25*scale));
			        		editText.addTextChangedListener(new TextWatcher() 
			                {
			                	@Override
			                		public void afterTextChanged(Editable arg0) 
			                		{
			                		// This listener assumes currentView is the text box being
			                		// edited when text changes.
			                		if((Boolean)currentView.getTag())	
			                			{
			                				// The width of the typed text is measured into
			                				// editbounds and kept in moreWidth.
			                				editText.getPaint().getTextBounds(arg0.toString(), 0, arg0.toString().length(), editbounds);
			            					moreWidth = editbounds.width();
			                			}
			            				}

			                	@Override
			                	public void beforeTextChanged(CharSequence arg0, int arg1,
			                			int arg2, int arg3) 
			                	{
			                		if((Boolean)currentView.getTag())	
			                			{
			                				if(((TextRelativeLay)currentView).revertWidthHeight) {
			                					// Before new text is applied, a box that was frozen
			                					// during a drag goes back to wrap_content. Its
			                					// current margins are kept so that it grows from the
			                					// same place.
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
					
					editText.setPadding((int)(6 * scale), (int)(3 * scale), (int)(6 * scale), (int)(3 * scale));
					editText.setTextSize(textSize);
					
					solidBoxView.setPadding((int)(2 * scale), (int)(2 * scale), (int)(2 * scale), (int)(2 * scale));
			        solidBoxView.addView(editText, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			        RelativeLayout.LayoutParams layoutParams =
			               new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			        // A text box is placed by its layout margins, which start at 40 dp and step by
			        // 20 dp for each new box.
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
			        // The border takes the selected colour. A GradientDrawable also gets the
			        // translucent fill and a 1*scale stroke.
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
					// A new text box opens straight into editing: it takes focus and the soft
					// keyboard is shown.
					InputMethodManager imm = (InputMethodManager) getSystemService(Context
							.INPUT_METHOD_SERVICE);
					imm.showSoftInput(((EditText)((TextRelativeLay)currentView).getChildAt(0)), 0);
					((TextRelativeLay)currentView).isKeyBoardShown = true;
					}
            }
		});
        rel.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Returning false leaves long presses unconsumed, so they do not interrupt the
				// touch stream.
				return false;
			}
		});
        rel.setOnTouchListener(new View.OnTouchListener() 
        {
        	@SuppressWarnings("deprecation")
			@SuppressLint("ClickableViewAccessibility") @Override
			public boolean onTouch (View arg0, MotionEvent arg1)
        	{
        		eventaction = arg1.getAction();
				int curX = (int) arg1.getX();
				int curY = (int) arg1.getY();
				// ACTION_MASK strips the pointer index, so a second finger's events are not
				// mistaken for the primary pointer's actions.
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
					
					doChanges=false;
					move = false;
					isSameView = false;
					isCrossedBalls = false;
					actionDownNormalX = arg1.getX();
					actionDownNormalY = arg1.getY();
					final long lastDownTime = System.currentTimeMillis();
					
					// compute the hit area and border distance of every annotation under the touch point
					for(int i = 0;i < rel.getChildCount();i++)
					{
						// On DOWN every child is scored. Area is set to a non-zero value only when
						// the touch falls on or near that child. Length holds the distance to the
						// child's border, and -1 means the touch is not close to the border.
						if(!(Boolean)rel.getChildAt(i).getTag()) 
								{
								((DrawView)rel.getChildAt(i)).setArea(0);
								((DrawView)rel.getChildAt(i)).setLength(-1);
								if(((DrawView)rel.getChildAt(i)).viewType == 1 || ((DrawView)rel.getChildAt(i)).viewType == 2)
								{
								// Rectangles and circles accept touches up to 10*scale outside
								// their bounds, so a thin shape is still easy to grab.
								if( (((DrawView)rel.getChildAt(i)).viewleft - (10*scale)) < actionDownNormalX && (((DrawView)rel.getChildAt(i)).viewtop - (10*scale)) < actionDownNormalY && (((DrawView)rel.getChildAt(i)).viewright + (10*scale)) > actionDownNormalX  && (((DrawView)rel.getChildAt(i)).viewbottom + (10*scale)) > actionDownNormalY)
									{	
										
										((DrawView)rel.getChildAt(i)).setArea(Math.abs(((DrawView)rel.getChildAt(i)).viewtop - ((DrawView)rel.getChildAt(i)).viewbottom) * Math.abs(((DrawView)rel.getChildAt(i)).viewleft - ((DrawView)rel.getChildAt(i)).viewright));
										float Y = findDistanceFromBorder(((DrawView)rel.getChildAt(i)).viewleft, ((DrawView)rel.getChildAt(i)).viewright, ((DrawView)rel.getChildAt(i)).viewtop, ((DrawView)rel.getChildAt(i)).viewbottom, curX, curY, ((DrawView)rel.getChildAt(i)).viewType);
										// A touch within the stroke width
										// (shapeSizeforEachElement*scale) counts as length 0. Up
										// to 10*scale beyond the stroke it records the extra
										// distance. Anything farther counts as -1.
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
									if(((DrawView)rel.getChildAt(i)).viewType == 3 || ((DrawView)rel.getChildAt(i)).viewType == 4)
									{
										float X = 0,Y = 0;
										// Lines and arrows use the larger of their X and Y extent
										// as their area. If the touch is off the line, X and Y
										// stay 0, so the area stays 0 and the line is not hit.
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
							// Text boxes are hit-tested against their laid-out bounds with no
							// extra tolerance.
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
					// The hit child with the smallest area is selected. This lets a small shape
					// drawn inside a larger one still be picked. When areas are equal, the child
					// that comes earlier in rel wins.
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
						// Switching the selection strips the old view's focus look. A text box
						// that was left empty is removed at this point.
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
									rel.removeView(currentView);
								}
							}
							currentView.invalidate();
						}
							// Touching the already-selected view again keeps it selected.
							// isSameView records this so that a tap without movement on UP can
							// cycle to another overlapping annotation or reopen the keyboard.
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
					if(currentView != null)
					{
					if(!(Boolean)currentView.getTag())
					{
						if(((DrawView)currentView).getArea() > 0)
						{
							if(((DrawView)currentView).viewType == 1 || ((DrawView)currentView).viewType == 2 )
							{
								((ColorBall)((DrawView)currentView).getColorBalls().get(0)).setTempX(((ColorBall)((DrawView)currentView).getColorBalls().get(0)).getX());
								((ColorBall)((DrawView)currentView).getColorBalls().get(0)).setTempY(((ColorBall)((DrawView)currentView).getColorBalls().get(0)).getY());
								
								((ColorBall)((DrawView)currentView).getColorBalls().get(1)).setTempX(((ColorBall)((DrawView)currentView).getColorBalls().get(1)).getX());
								((ColorBall)((DrawView)currentView).getColorBalls().get(1)).setTempY(((ColorBall)((DrawView)currentView).getColorBalls().get(1)).getY());
								
								((ColorBall)((DrawView)currentView).getColorBalls().get(2)).setTempX(((ColorBall)((DrawView)currentView).getColorBalls().get(2)).getX());
								((ColorBall)((DrawView)currentView).getColorBalls().get(2)).setTempY(((ColorBall)((DrawView)currentView).getColorBalls().get(2)).getY());
								
								((ColorBall)((DrawView)currentView).getColorBalls().get(3)).setTempX(((ColorBall)((DrawView)currentView).getColorBalls().get(3)).getX());
								((ColorBall)((DrawView)currentView).getColorBalls().get(3)).setTempY(((ColorBall)((DrawView)currentView).getColorBalls().get(3)).getY());
								int viewx,viewy;
								((DrawView)currentView).balID = -1;
								((DrawView)currentView).groupId = -1;
								// Corners are tested from index 3 down to 0. The first corner
								// within the ball radius of the touch becomes balID. Balls 1 and 3
								// form group 2 and balls 0 and 2 form group 1. That decides which
								// diagonal pair drives the resize.
								for(int i = ((DrawView)currentView).colorballs.size() - 1;i >= 0;i--)
								{
									ColorBall cb = (ColorBall) ((DrawView)currentView).colorballs.get(i);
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
									// When the touch lands exactly on a ball's X and Y and the
									// shape is not yet draggable, the shape is marked draggable
									// and the search stops without picking a ball.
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
								// Grabbing a corner is a resize and not a tap. Clearing isSameView
								// keeps UP from changing the selection.
								if(((DrawView)currentView).groupId != -1)
								{
									isSameView = false;
								}
							}
							else if(((DrawView)currentView).viewType == 4 || ((DrawView)currentView).viewType == 3) 
							{
								((ColorBall)((DrawView)currentView).getColorBalls().get(0)).setTempX(((ColorBall)((DrawView)currentView).getColorBalls().get(0)).getX());
								((ColorBall)((DrawView)currentView).getColorBalls().get(0)).setTempY(((ColorBall)((DrawView)currentView).getColorBalls().get(0)).getY());
								
								((ColorBall)((DrawView)currentView).getColorBalls().get(1)).setTempX(((ColorBall)((DrawView)currentView).getColorBalls().get(1)).getX());
								((ColorBall)((DrawView)currentView).getColorBalls().get(1)).setTempY(((ColorBall)((DrawView)currentView).getColorBalls().get(1)).getY());
								
								int px,py;
								((DrawView)currentView).balID = -1;
								// For lines and arrows, ball 1 is the end point and ball 0 is the
								// start point. balID stays -1 when neither end is under the touch,
								// and then the whole line is moved.
								for(int i = ((DrawView)currentView).colorballs.size() - 1;i >= 0;i--)
								{
									ColorBall cb = (ColorBall) ((DrawView)currentView).colorballs.get(i);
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
					// tmpfloat is filled from the image matrix and then overwritten by matrix, so
					// it ends up holding matrix's values.
					img.getImageMatrix().getValues(tmpfloat);
					matrix.getValues(tmpfloat);
					// A tap counts only if the selected view was touched again, nothing moved, and
					// the finger stayed within 5*scale of the DOWN point. For example, with a
					// density scale of 3 that is 15 px.
					if(currentView!=null && isSameView && !move && Math.abs(curX - actionDownNormalX) <= 5 * scale && Math.abs(curY - actionDownNormalY) <= 5 * scale) {
	        			if((Boolean)currentView.getTag()) {
	        				int neareast=-1;
	    					float areaofview = 0,lengthofview = -1;
	    					for(int i = 0;i < rel.getChildCount();i++)
	    					{
	    						// This scan looks for another hit child whose area and border
	    						// distance are no larger than those of the selected view. The
	    						// selection can then cycle through overlapping annotations on
	    						// repeated taps.
	    						if(rel.getChildAt(i) != currentView || !(areaofview > ((TextRelativeLay)currentView).getArea()) || !(lengthofview > ((TextRelativeLay)currentView).getLength()))
	    						{
	    							if(rel.getChildAt(i) == currentView)
	    								continue;
	    							if(!(Boolean)rel.getChildAt(i).getTag() && ((DrawView)rel.getChildAt(i)).getArea() != 0 && ((DrawView)rel.getChildAt(i)).getArea() <= ((TextRelativeLay)currentView).getArea())
	    							{	areaofview = ((DrawView)rel.getChildAt(i)).getArea();
	    								neareast = i;
	    							}
	    							else if((Boolean)rel.getChildAt(i).getTag() && ((TextRelativeLay)rel.getChildAt(i)).getArea() != 0 && ((TextRelativeLay)rel.getChildAt(i)).getArea() <= ((TextRelativeLay)currentView).getArea())
	    							{	areaofview = ((TextRelativeLay)rel.getChildAt(i)).getArea();
	    								neareast = i;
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
	    						neareast = i;
	    					}
	    					// A tap that finds no other candidate on a text box reopens editing.
	    					// The cursor is shown and the keyboard is raised.
	    					if(neareast != -1 && rel.getChildAt(neareast) != currentView)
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
    							if(!(Boolean)rel.getChildAt(neareast).getTag())
    							{
    								currentView = (DrawView)rel.getChildAt(neareast);
    								
    								((DrawView)currentView).setHasGainedFocus(true);
    								currentView.invalidate();
    							}
    							else
    							{
    								currentView = (TextRelativeLay)rel.getChildAt(neareast);
    								((TextRelativeLay)currentView).setHasGainedFocus(true);
    								((TextRelativeLay)currentView).setBackgroundResource(R.drawable.textborder);
    							}
    							break;
	    					}
	        				((EditText)((TextRelativeLay)currentView).getChildAt(0)).setCursorVisible(true);
	        				((EditText)((TextRelativeLay)currentView).getChildAt(0)).requestFocus();
	        				InputMethodManager imm = (InputMethodManager) ImageAnnotateActivity.this.getSystemService(Context
	        						.INPUT_METHOD_SERVICE);
	        				imm.showSoftInput(((EditText)((TextRelativeLay)currentView).getChildAt(0)), 0);
	        				((TextRelativeLay)currentView).isKeyBoardShown = true;
	        				// Returning false here ends this event early, so the shared move block
	        				// below is skipped for this UP.
	        				return false;
	        			}
	        			int neareast=-1;
	    				float areaofview = 0,lengthofview = -1;
	    				for(int i = 0;i < rel.getChildCount();i++)
	    				{
	    					if(rel.getChildAt(i) != currentView || !(areaofview > ((DrawView)currentView).getArea()) || !(lengthofview > ((DrawView)currentView).getLength()))
	    					{
	    						if(rel.getChildAt(i) == currentView)
	    							continue;
	    						if(!(Boolean)rel.getChildAt(i).getTag() && ((DrawView)rel.getChildAt(i)).getArea() != 0 && ((DrawView)rel.getChildAt(i)).getArea() <= ((DrawView)currentView).getArea())
	    						{	areaofview = ((DrawView)rel.getChildAt(i)).getArea();
	    							neareast = i;
	    						}
	    						else if((Boolean)rel.getChildAt(i).getTag() && ((TextRelativeLay)rel.getChildAt(i)).getArea() != 0 && ((TextRelativeLay)rel.getChildAt(i)).getArea() <= ((DrawView)currentView).getArea())
	    						{	areaofview = ((TextRelativeLay)rel.getChildAt(i)).getArea();
	    							neareast = i;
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
	    					neareast = i;
	    				}
	    				((DrawView)currentView).setHasGainedFocus(false);
	    				currentView.invalidate();
	    				if(neareast != -1)
	    				{
	    					if(rel.getChildAt(neareast) != currentView)
	    					{
	    						if(!(Boolean)rel.getChildAt(neareast).getTag())
	    						{
	    							currentView = (DrawView)rel.getChildAt(neareast);
	    							((DrawView)currentView).setHasGainedFocus(true);
	    							currentView.invalidate();
	    						}
	    						else
	    						{
	    							currentView = (TextRelativeLay)rel.getChildAt(neareast);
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
				case MotionEvent.ACTION_MOVE:
					if(currentView != null && !isCrossedBalls)
					{
						// Dragging starts once the finger has moved 8*scale horizontally or
						// 5*scale vertically from the DOWN point. Smaller jitter stays a tap.
						if(Math.abs(curX - actionDownNormalX) >= (8 * scale) || Math.abs(curY - actionDownNormalY) >= (5 * scale))
						{	if(!move)
							{
								move = true;
								isTextLayoutMoved = true;
							}
						}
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
											ColorBall startBall = (ColorBall)drawView.colorballs.get(0);
											ColorBall endBall = (ColorBall)drawView.colorballs.get(1);
											// Line ends must stay more than 20*scale apart on at
											// least one axis. If a drag would bring them closer,
											// isCrossedBalls is set and the rest of the gesture is
											// ignored until the next DOWN.
											if((drawView.balID == 0 && (Math.abs(endBall.getX() - curX) > 20 * scale || Math.abs(endBall.getY() - curY) > 20 * scale))
													|| (drawView.balID == 1 && (Math.abs(startBall.getX() - curX) > 20 * scale || Math.abs(curY - startBall.getY()) > 20 * scale)))
											{
												// Each coordinate is applied only while it lies
												// strictly inside the image, so an end point can
												// slide along an edge but never leave it.
												if(curX > 0 && curX < scaledWidth)
													((ColorBall)drawView.colorballs.get(drawView.balID)).setX(curX);
												if(curY > 0 && curY < scaledHeight)
													((ColorBall)drawView.colorballs.get(drawView.balID)).setY(curY);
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
										ColorBall ball0 = (ColorBall)drawView.colorballs.get(0);
										ColorBall ball1 = (ColorBall)drawView.colorballs.get(1);
										ColorBall ball2 = (ColorBall)drawView.colorballs.get(2);
										ColorBall ball3 = (ColorBall)drawView.colorballs.get(3);
										// Resizing keeps at least 40*scale between opposite
										// corners. With scale 2 that is 80 px.
										float minSize = 40 * scale;
										if((drawView.balID == 0 && (ball3.getX() - curX > minSize || ball1.getY() - curY > minSize))
												|| (drawView.balID == 1 && (ball3.getX() - curX > minSize || curY - ball0.getY() > minSize))
												|| (drawView.balID == 2 && (curX - ball0.getX() > minSize || curY - ball0.getY() > minSize))
												|| (drawView.balID == 3 && (curX - ball0.getX() > minSize || ball1.getY() - curY > minSize)))
										{
											// Each axis is checked on its own, so a corner can
											// still slide along one axis while the other axis is
											// at the minimum size.
											boolean canMoveX = (drawView.balID == 0 || drawView.balID == 1) && ball3.getX() - curX > minSize;
											if((drawView.balID == 2 || drawView.balID == 3) && curX - ball0.getX() > minSize)
												canMoveX = true;
											boolean canMoveY = (drawView.balID == 0 || drawView.balID == 3) && ball1.getY() - curY > minSize;
											if((drawView.balID == 1 || drawView.balID == 2) && curY - ball0.getY() > minSize)
												canMoveY = true;
											if(curX > 0 && curX < scaledWidth && canMoveX)
												((ColorBall)drawView.colorballs.get(drawView.balID)).setX(curX);
											if(curY > 0 && curY < scaledHeight && canMoveY)
												((ColorBall)drawView.colorballs.get(drawView.balID)).setY(curY);
											// After one corner moves, the two corners next to it
											// are rebuilt from the moved diagonal pair. This keeps
											// the four balls an axis-aligned rectangle, and the
											// view bounds are then read back from balls 0 and 2.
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
						if(!(Boolean)currentView.getTag())
						{	if(((DrawView)currentView).getArea() > 0 && ((DrawView)currentView).balID < 0)
							{
							if(((DrawView)currentView).viewType == 1 || ((DrawView)currentView).viewType == 2)
							{
								// Clamping rewrites curX so the left edge lands at about 2 px.
								// Example: with ball 0 saved at tempX 30 and a DOWN at x 100, a
								// finger at x 60 gives 60 - 100 + 30 = -10. curX becomes 100 - 30
								// + 2 = 72, so the left edge ends at 2.
								if((int)(curX - actionDownNormalX + ((ColorBall)((DrawView)currentView).getColorBalls().get(0)).getTempX()) < 0  )
								{
									curX = (int) (actionDownNormalX - ((ColorBall)((DrawView)currentView).getColorBalls().get(0)).getTempX() + 2 * 1);
								}
								else if((int)(curX - actionDownNormalX + ((ColorBall)((DrawView)currentView).getColorBalls().get(2)).getTempX()) > scaledWidth)
								{
									// This is the right-edge counterpart of the clamp above. It
									// uses ball 2, the opposite corner, so the right edge stops 1
									// px inside scaledWidth.
									curX = (int) (actionDownNormalX + scaledWidth - ((ColorBall)((DrawView)currentView).getColorBalls().get(2)).getTempX() - 1 * 1);
								}
								// The top is clamped with ball 3 and the bottom with ball 2. Both
								// sit on the view's top and bottom edges.
								if((int)(curY - actionDownNormalY + ((ColorBall)((DrawView)currentView).getColorBalls().get(3)).getTempY()) < 0 )
								{
									curY = (int) (actionDownNormalY - ((ColorBall)((DrawView)currentView).getColorBalls().get(3)).getTempY() + 2 * 1);
								}
								else if((int)(curY - actionDownNormalY + ((ColorBall)((DrawView)currentView).getColorBalls().get(2)).getTempY()) > scaledHeight)
								{
									curY = (int) (actionDownNormalY + scaledHeight - ((ColorBall)((DrawView)currentView).getColorBalls().get(2)).getTempY() - 1 * 1);
								}
								if((int)(curX - actionDownNormalX + ((ColorBall)((DrawView)currentView).getColorBalls().get(0)).getTempX()) > 0)
								{
									if((int)(curX - actionDownNormalX + ((ColorBall)((DrawView)currentView).getColorBalls().get(2)).getTempX()) < scaledWidth)
									{
										((DrawView)currentView).viewleft = (int)(curX - actionDownNormalX + ((ColorBall)((DrawView)currentView).getColorBalls().get(0)).getTempX());
										((DrawView)currentView).viewright = (int)(curX - actionDownNormalX + ((ColorBall)((DrawView)currentView).getColorBalls().get(2)).getTempX());
									}
								}
								if((int)(curY - actionDownNormalY + ((ColorBall)((DrawView)currentView).getColorBalls().get(2)).getTempY()) < scaledHeight)
								{
									if((int)(curY - actionDownNormalY + ((ColorBall)((DrawView)currentView).getColorBalls().get(3)).getTempY()) > 0)
									{
										((DrawView)currentView).viewtop = (int)(curY - actionDownNormalY + ((ColorBall)((DrawView)currentView).getColorBalls().get(3)).getTempY());
										((DrawView)currentView).viewbottom = (int)(curY - actionDownNormalY + ((ColorBall)((DrawView)currentView).getColorBalls().get(2)).getTempY());
									}
								}
								// The corner balls follow viewleft, viewright, viewtop and
								// viewbottom only on an axis where both edges stayed strictly
								// inside the image. On the other axis the balls keep their last
								// position.
								if(((DrawView)currentView).viewleft > 0 || ((DrawView)currentView).viewright < scaledWidth || ((DrawView)currentView).viewbottom < scaledHeight || ((DrawView)currentView).viewtop > 0)
								{
									if(((DrawView)currentView).viewleft > 0 && ((DrawView)currentView).viewright < scaledWidth )
									{
									((ColorBall)((DrawView)currentView).getColorBalls().get(0)).setX(((DrawView)currentView).viewleft);
									((ColorBall)((DrawView)currentView).getColorBalls().get(1)).setX(((DrawView)currentView).viewleft);
									((ColorBall)((DrawView)currentView).getColorBalls().get(2)).setX(((DrawView)currentView).viewright);
									((ColorBall)((DrawView)currentView).getColorBalls().get(3)).setX(((DrawView)currentView).viewright);
									}
									if( ((DrawView)currentView).viewtop > 0 && ((DrawView)currentView).viewbottom < scaledHeight )
									{
									((ColorBall)((DrawView)currentView).getColorBalls().get(0)).setY(((DrawView)currentView).viewtop);
									((ColorBall)((DrawView)currentView).getColorBalls().get(1)).setY(((DrawView)currentView).viewbottom);
									((ColorBall)((DrawView)currentView).getColorBalls().get(2)).setY(((DrawView)currentView).viewbottom);
									((ColorBall)((DrawView)currentView).getColorBalls().get(3)).setY(((DrawView)currentView).viewtop);
									}
									((DrawView)currentView).invalidate();
								}
							}
							else if(((DrawView)currentView).viewType == 3 ||  ((DrawView)currentView).viewType == 4)
							{
								// A line can point either way. The end with the smaller X is
								// clamped against 0 and the other end against scaledWidth. The
								// same choice is made for Y below.
								if(((DrawView)currentView).startPointX < ((DrawView)currentView).endPointX)
								{
									if((int)(curX - actionDownNormalX + ((ColorBall)((DrawView)currentView).getColorBalls().get(0)).getTempX()) < 0  )
									{
										curX = (int) (actionDownNormalX - ((ColorBall)((DrawView)currentView).getColorBalls().get(0)).getTempX() + 2 * 1);
									}
									else if((int)(curX - actionDownNormalX + ((ColorBall)((DrawView)currentView).getColorBalls().get(1)).getTempX()) > scaledWidth)
									{
										curX = (int) (actionDownNormalX + scaledWidth - ((ColorBall)((DrawView)currentView).getColorBalls().get(1)).getTempX() - 1 * 1);
									}
									if((int)(curX - actionDownNormalX + ((ColorBall)((DrawView)currentView).getColorBalls().get(0)).getTempX()) > 0)
									{
										if((int)(curX - actionDownNormalX + ((ColorBall)((DrawView)currentView).getColorBalls().get(1)).getTempX()) < scaledWidth)
										{
											((DrawView)currentView).startPointX = (int)(curX - actionDownNormalX + ((ColorBall)((DrawView)currentView).getColorBalls().get(0)).getTempX());
											((DrawView)currentView).endPointX = (int)(curX - actionDownNormalX + ((ColorBall)((DrawView)currentView).getColorBalls().get(1)).getTempX());
										}
									}
								}
								else
								{
									if((int)(curX - actionDownNormalX + ((ColorBall)((DrawView)currentView).getColorBalls().get(1)).getTempX()) < 0)
									{
										curX = (int) (actionDownNormalX - ((ColorBall)((DrawView)currentView).getColorBalls().get(1)).getTempX() + 2 * 1);
									}
									else if((int)(curX - actionDownNormalX + ((ColorBall)((DrawView)currentView).getColorBalls().get(0)).getTempX()) > scaledWidth)
									{
										curX = (int) (actionDownNormalX + scaledWidth - ((ColorBall)((DrawView)currentView).getColorBalls().get(0)).getTempX() - 1 * 1);
									}
									if((int)(curX - actionDownNormalX + ((ColorBall)((DrawView)currentView).getColorBalls().get(1)).getTempX()) > 0)
									{
										if((int)(curX - actionDownNormalX + ((ColorBall)((DrawView)currentView).getColorBalls().get(0)).getTempX()) < scaledWidth)
										{
											((DrawView)currentView).startPointX = (int)(curX - actionDownNormalX + ((ColorBall)((DrawView)currentView).getColorBalls().get(0)).getTempX());
											((DrawView)currentView).endPointX = (int)(curX - actionDownNormalX + ((ColorBall)((DrawView)currentView).getColorBalls().get(1)).getTempX());
										}
									}
								}
								if(((DrawView)currentView).startPointY > ((DrawView)currentView).endPointY)
								{
									if((int)(curY - actionDownNormalY + ((ColorBall)((DrawView)currentView).getColorBalls().get(1)).getTempY()) < 0)
									{
										curY = (int) (actionDownNormalY - ((ColorBall)((DrawView)currentView).getColorBalls().get(1)).getTempY() + 2 * 1);
									}
									else if((int)(curY - actionDownNormalY + ((ColorBall)((DrawView)currentView).getColorBalls().get(0)).getTempY()) > scaledHeight)
									{
										curY = (int) (actionDownNormalY + scaledHeight - ((ColorBall)((DrawView)currentView).getColorBalls().get(0)).getTempY() - 1 * 1);
									}
									if((int)(curY - actionDownNormalY + ((ColorBall)((DrawView)currentView).getColorBalls().get(0)).getTempY()) < scaledHeight)
									{
										if((int)(curY - actionDownNormalY + ((ColorBall)((DrawView)currentView).getColorBalls().get(1)).getTempY()) > 0)
										{
											((DrawView)currentView).startPointY = (int)(curY - actionDownNormalY + ((ColorBall)((DrawView)currentView).getColorBalls().get(0)).getTempY());
											((DrawView)currentView).endPointY = (int)(curY - actionDownNormalY + ((ColorBall)((DrawView)currentView).getColorBalls().get(1)).getTempY());
										}
									}
								}
								else
								{
									if((int)(curY - actionDownNormalY + ((ColorBall)((DrawView)currentView).getColorBalls().get(0)).getTempY()) < 0)
									{
										curY = (int) (actionDownNormalY - ((ColorBall)((DrawView)currentView).getColorBalls().get(0)).getTempY() + 2 * 1);
									}
									else if((int)(curY - actionDownNormalY + ((ColorBall)((DrawView)currentView).getColorBalls().get(1)).getTempY()) > scaledHeight)
									{
										curY = (int) (actionDownNormalY + scaledHeight - ((ColorBall)((DrawView)currentView).getColorBalls().get(1)).getTempY() - 1 * 1);
									}
									if((int)(curY - actionDownNormalY + ((ColorBall)((DrawView)currentView).getColorBalls().get(1)).getTempY()) < scaledHeight)
									{
										if((int)(curY - actionDownNormalY + ((ColorBall)((DrawView)currentView).getColorBalls().get(0)).getTempY()) > 0)
										{
											((DrawView)currentView).startPointY = (int)(curY - actionDownNormalY + ((ColorBall)((DrawView)currentView).getColorBalls().get(0)).getTempY());
											((DrawView)currentView).endPointY = (int)(curY - actionDownNormalY + ((ColorBall)((DrawView)currentView).getColorBalls().get(1)).getTempY());
										}
									}
								}
								((ColorBall)((DrawView)currentView).getColorBalls().get(0)).setX(((DrawView)currentView).startPointX);
								((ColorBall)((DrawView)currentView).getColorBalls().get(1)).setX(((DrawView)currentView).endPointX);
								
								((ColorBall)((DrawView)currentView).getColorBalls().get(0)).setY(((DrawView)currentView).startPointY);
								((ColorBall)((DrawView)currentView).getColorBalls().get(1)).setY(((DrawView)currentView).endPointY);
								
								((DrawView)currentView).invalidate();
							}
						}
						}
				else
					{
						// A text box moves through its layout margins rather than stored points.
						// tempLeft and tempTop come from DOWN, and a 1*scale border allowance is
						// added on each side.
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
							// The new margins are applied only while the box still fits inside
							// maxWidth horizontally or inside maxHeight vertically.
							if(textViewParams.leftMargin > 0 && textViewParams.leftMargin + ((TextRelativeLay)currentView).getWidth() < maxWidth || textViewParams.topMargin + ((TextRelativeLay)currentView).tempHeight < maxHeight && textViewParams.topMargin > 0)
							currentView.setLayoutParams(textViewParams);
							}
					}
					}
					// Returning true keeps rel receiving the rest of the gesture, including MOVE
					// and UP.
					return true;
			}
        });
                softlinLay.setOnSoftKeyboardVisibilityChangeListener(new SoftKeyboardHandledLinearLayout.SoftKeyboardVisibilityChangeListener() {
					@Override
					public void onSoftKeyboardShow() {

					}
					@Override
					public void onSoftKeyboardHide() {
						// When the keyboard closes, open popups are hidden and every text box's
						// cursor is turned off.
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
	
	RelativeLayout.LayoutParams rectCircleParams = (RelativeLayout.LayoutParams) rectCirclePopUp.getLayoutParams();
	rectCircleParams.width = (int) (devicewidth / 7 - (10 * scale));
	// Each popup cell is one seventh of the screen width minus a 10*scale gap. Its height uses the
	// shorter screen side. For example, 1080 / 7 = 154 and 154 - 30 = 124 at scale 3, so two rows
	// give 248 plus half a dp of spacing.
	rectCircleParams.height = (int) (deviceWidthSmall / 7 - (10 * scale)) * 2 + (int)(0.5 * scale);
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
	// Each popup is opened once with a 10 ms animation and then hidden right away. This leaves its
	// open and closed flags and its position in step before the user first taps it.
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
	// The line and arrow popup is placed one cell to the right of the shape popup.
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
	colorParameters.height = (int)(166 * scale);
	// The colour popup starts at the fifth cell and the size popup at the sixth, each offset
	// 5*scale from the cell edge.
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
		// The size popup holds four rows, so its starting offset is four cell heights.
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
	
	// The popups start with colour 5 selected.
	setAndResetPopupColors(5);
        Handler handler= new Handler();
        // Reading the image matrix waits 150 ms for img1 to be laid out. Before layout the matrix
        // does not yet hold the fitted scale and offset.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                matrix = img1.getImageMatrix();
                final float[] f = new float[9];
                matrix.getValues(f);
                imageContainerLeftMargin = f[Matrix.MTRANS_X];
                imageContainerTopMargin = f[Matrix.MTRANS_Y];
                // The drawable area is the bitmap size times the fitted scale. For example, 2000
                // px at scale 0.5 gives 1000 px. All move and resize clamps rely on scaledWidth
                // and scaledHeight.
                scaledWidth = (f[Matrix.MSCALE_X] * bmpWidth);
                scaledHeight = (f[Matrix.MSCALE_Y] * bmpHeight);
                matrix.getValues(f);
                RelativeLayout.LayoutParams layoutParams =
                        new RelativeLayout.LayoutParams((int) (scaledWidth), (int) (scaledHeight));
                // This centres the annotation layer over the fitted image. For example, a maxWidth
                // of 1080 and a scaledWidth of 1000 give a margin of 40 on each side.
                layoutParams.setMargins((int) ((maxWidth - scaledWidth) / 2), (int) ((maxHeight - scaledHeight) / 2), (int) ((maxWidth - scaledWidth) / 2), (int) ((maxHeight - scaledHeight) / 2));
                rel.setLayoutParams(layoutParams);
                
                img.setImageMatrix(matrix);
                
                // The values are copied into a new array, so tempMatrix holds a snapshot and not
                // the live image matrix.
                final float[] x = {f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8]};
                
                tempMatrix.setValues(x);
                img.setImageBitmap(bitmap);
		        // img1 is used only to measure the fit. Once the matrix is copied to img, img1 is
		        // cleared and hidden.
		        img1.setImageBitmap(null);
		        img1.setVisibility(View.GONE);
                actualScaleX=f[Matrix.MSCALE_X];
                actualScaleY=f[Matrix.MSCALE_Y];

				// Saved annotations are restored from the instance-state JSON first, for example
				// after a rotation. The record's temporary JSON is used otherwise, and only when
				// it is non-empty.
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
    
}
