package com.zoho.creator.ui.form;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import com.zoho.creator.ui.base.ZCBaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageAnnotateActivity extends ZCBaseActivity {
  RelativeLayout rel = null;
  
  public static float scale;
  int rectCount = 0, circleCount = 0, textCount = 0, lineCount = 0,
      arrowCount = 0;
  View currentView = null;
  Rect editbounds;
  
  int currentlySelectedColor;

  int moreWidth;
  
  int textSize;

  float scaledWidth;
  float scaledHeight;
  private boolean isNonEditableImageAnnotation;
  
  String constructJson(boolean updateScaledMetrics)
  {
    // This returns an empty string when the layout has no children, and "{" when children exist
    // but none of them produced an entry.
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
        // Each child's tag marks its kind: false means a DrawView shape or line, true means a
        // TextRelativeLay text box; a child with a null tag would fail on unboxing here.
        if ((Boolean) currentView.getTag() == false) {
          rectObject = new JSONObject();
          DrawView currentDrawView = (DrawView) currentView;
          // 1 = rectangle, 2 = circle
          if (currentDrawView.viewType == 1 || 
            currentDrawView.viewType == 2) 
          {
            
            // Positions are stored as percentages of the scaled image size, so they survive a
            // change in display size. For example, top 150 on a scaledHeight of 600 gives 25.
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
              
              // The isnoneditable flag is written only when both the caller asks for it and the
              // activity is in non-editable annotation mode; otherwise the key is left out and
              // parseCompJson falls back to the activity-wide mode.
              if (updateScaledMetrics && isNonEditableImageAnnotation)
              {
                rectObject.put("isnoneditable", ((DrawView)currentView).isNonEditableView());
              }
              rectObject.put("color", colorObj);
              rectObject.put("frame", frameObj);
              // For rectangles and circles the thickness is the stroke size taken from
              // shapeSizeforEachElement.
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
          float topFrame;
          float leftFrame;
          float widthFrame;
          float heigthFrame;
          
          JSONObject textObject;
          TextRelativeLay textView = (TextRelativeLay) currentView;
          RelativeLayout.LayoutParams currentLayoutParams = (RelativeLayout.LayoutParams) textView.getLayoutParams();
          
          // A text box's position comes from its layout margins rather than its points, because
          // constructTextView places it with setMargins.
          topFrame = (float)currentLayoutParams.topMargin / scaledHeight * 100f;
          leftFrame = (float)currentLayoutParams.leftMargin / scaledWidth * 100f;
          // The width and height are measured sizes, so they are zero until the view has been laid
          // out.
          widthFrame  = (float)(textView.getWidth())/ scaledWidth * 100f;
          heigthFrame  = (float)(textView.getHeight())/ scaledHeight * 100f;
          
          // The EditText is assumed to be the first child, since constructTextView adds it first.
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
            // For text, "thickness" holds the font size, and parseCompJson reads it back as the
            // text size.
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
      
      List combinedList = new ArrayList();
      
      combinedList.add(rectangularViewsJson);
      combinedList.add(circularViewsJson);
      combinedList.add(lineViewsJson);
      combinedList.add(arrowViewsJson);
      combinedList.add(textViewsJson);
      
      String jsonString = "{";
      boolean isAtleastOneViewTypeAvailable = false;
      
      for (int k = 0; k < combinedList.size(); k++)
      {
        if (((List)combinedList.get(k)).size() > 0)
        {
          isAtleastOneViewTypeAvailable = true;
          // The key index k + 1 must follow appendJson's numbering (1 rectangle, 2 circle, 3 line,
          // 4 arrow, 5 text), so the order of combinedList cannot change without changing that
          // switch too.
          jsonString = appendJson(jsonString, k + 1, (List)combinedList.get(k))+",";
        }
      }
      if (isAtleastOneViewTypeAvailable)
      {
        // This drops the trailing comma left by the last appended array. When no list has entries,
        // the result stays "{" with no closing brace.
        jsonString = jsonString.substring(0, jsonString.length()-1)+"}";
      }
      returnJson = jsonString;
    }
    return returnJson;
  }
 
  /**
   * Each entry in viewJsonList is already a serialized JSON object, so entries are joined with
   * commas and wrapped in a named array. An unknown type falls back to the name "rectangleViews".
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
   * Arrays are rebuilt in the order circles, rectangles, arrows, lines, text. Each one is added on
   * top of the last, so text ends up above every shape. A malformed entry stops the rest of the
   * parse, and only the stack trace is printed.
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
   * Any viewType other than 1 or 2 is ignored. The four corner points run top-left, bottom-left,
   * bottom-right, top-right, and each gets a ColorBall handle whose id is its index.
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
        // This sets the current colour first; convertHashCodeToColor then applies the stored
        // colorCode afterwards.
        rectView.setColorCode(currentlySelectedColor);
        rectView.setColorBalls(cls);
        rectView.setPoints(imagePoints);

        params = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rectView.setIsNonEditableView(nonEditable);
        rel.addView(rectView, params);
        currentView = rectView;
        currentView.bringToFront();
        // A tag of false marks this child as a shape for constructJson and for the text watchers.
        currentView.setTag(false);
        
        ((DrawView) currentView).shapeSizeforEachElement = thickness;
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
   * Any viewType other than 3 or 4 is ignored. Lines and arrows have two handle points, with id 0
   * for the start and id 1 for the end.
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
   * Minimum size, padding and initial text size are multiplied by the static scale, so scale must
   * be set before this runs.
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
    
    // This parses the colour already on the layout; the colorCode that was passed in is applied
    // later by convertHashCodeToColor.
    tv.setTextColor(Color.parseColor(txtRelativeLayout.colorCode));
    
    txtRelativeLayout.setIsNonEditableView(nonEditable);
    
    TextWatcher textWatcher = new TextWatcher() {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) 
      {
      }
      
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {
        // The watcher checks the activity's currentView, not this text box, so it only acts if the
        // selected view is a text layout.
        if ((Boolean) currentView.getTag())
        {
          // While typing, a box that had a fixed size is switched back to wrap_content, keeping
          // its left and top margins, so it can grow with the text.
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
          // This measures the typed text into editbounds, which must already be allocated; the
          // width is kept in moreWidth.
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
    
    
    // The field textSize is set here first, then replaced below by the thickness value from the
    // stored JSON.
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
    // A tag of true is what marks this child as text for constructJson.
    currentView.setTag(true);
    
    ((TextRelativeLay) currentView).textSize = thickness;
    ((EditText) ((TextRelativeLay) currentView).getChildAt(0)).setTextSize(thickness);
    convertHashCodeToColor(colorCode, currentView, 5);
  }
  
  /**
   * Percent values are turned back into pixels against scaledWidth and scaledHeight, so both must
   * be set before this is called. For example, x 25 on a scaledWidth of 800 gives 200.
   */
  void parseCompJson(JSONArray comObject, int viewType) throws JSONException
  {
    
    for(int i=0; i< comObject.length(); i++)
    {
      JSONObject currentObject = comObject.getJSONObject(i);
     
      // The per-item flag overrides the activity-wide non-editable mode when it is present.
      boolean isNonEditable = isNonEditableImageAnnotation;

      if (currentObject.has("isnoneditable"))
      {
        isNonEditable = currentObject.getBoolean("isnoneditable");
      }
      
      // When no thickness is stored, the default is 2, and the default colour is black.
      int thickness = 2;
      if(currentObject.has("thickness"))
      {
        thickness = currentObject.getInt("thickness");
      }
      String colorCode = "#000000";
      if (currentObject.has("color")) {
        JSONObject colorObject = currentObject.getJSONObject("color");
        if (colorObject.has("alpha")) {
          // Alpha is read but never used.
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
          // Line and arrow frames need all four endpoint keys; if any one is missing, getDouble
          // throws.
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

        // Text colour comes from textProperties.fontColor and overrides the "color" value read
        // above. textProperties must contain fontColor, or the call throws.
        JSONObject fontColor = textPropObject.getJSONObject("fontColor");
        if (fontColor.has("alpha")) {
          fontColor.getDouble("alpha");
        }
        if (fontColor.has("colorcode")) {

          colorCode = fontColor.getString("colorcode");
        }
        
        if(textPropObject.has("text"))
          textPropValue = textPropObject.getString("text");
        if (textPropObject.has("thickness")) {
          thickness = (int)textPropObject.getDouble("thickness");
        }

      }
      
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
          
          // Every type other than 1 to 4 is treated as text.
          default:
            constructTextView((frameWidth/100f) * scaledWidth,
                (frameHeight/100f) * scaledHeight, (frameX/100f) * scaledWidth, (frameY/100f) * scaledHeight, colorCode, textPropValue, thickness, isNonEditable);
          break;
        }
    }
  }
  
}
