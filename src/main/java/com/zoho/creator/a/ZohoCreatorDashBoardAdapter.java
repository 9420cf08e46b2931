/*
 * Shows a grid of ZCApplication tiles on top of a dynamic-grid base adapter. Each tile is sized
 * from the screen width and column count, and its icon is drawn as a font glyph, as letters on a
 * colored rounded background, or as a bitmap. getView builds or reuses a ViewHolder, fills the
 * labels from the app's category and install state, and wires the click handlers. A click either
 * opens the app through mItemClickListener or, when the app has more than one environment, goes
 * through showEnvironmentDropdown and showDropdown to place a full-screen transparent dialog
 * listing environments over the tile. dropdownDialog lets only one such dialog exist at a time.
 */
package com.zoho.creator.a;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.zoho.bookings.a.R;
import com.zoho.creator.framework.model.ZCApplication;
import com.zoho.creator.framework.model.ZCEnvironment;
import com.zoho.creator.ui.base.CustomTooltipArrowView;
import com.zoho.creator.ui.base.TypefaceManager;
import com.zoho.creator.ui.base.ZCBaseUtil;
import com.zoho.creator.ui.base.ZCBaseUtilKt;
import com.zoho.creator.ui.base.ZCCustomTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;

public class ZohoCreatorDashBoardAdapter extends BaseDynamicGridAdapter {

    /**
     * Caches a tile's subviews so recycled tiles skip findViewById. noOfColumns records the column
     * count the tile's sizes were computed for, so getView can tell when a reused tile needs
     * resizing.
     */
    class ViewHolder {
        RelativeLayout gridItemContainer;
        RelativeLayout progressBarLayout;
        LinearLayout itemParentLayout;
        FrameLayout appIconContainer;
        ImageView gridItemImageView;
        ZCCustomTextView gridItemImageTextView;
        ZCCustomTextView gridItemLabel;
        ZCCustomTextView gridItemSubLabel;
        ZCCustomTextView gridItemInfoImageView;
        View rootLayout;
        ZCCustomTextView gridItemEnvironmentInfo;
        short noOfColumns = 3;
    }

    /**
     * onItemClick gets the tile's root view after the app's current environment has been set.
     * onItemLongClick's return value becomes the long-click listener's result.
     */
    interface OnItemClickListener {
        void onItemClick(View item, int position);
        boolean onItemLongClick(View item, int position);
    }

    /**
     * Cast to Activity in the constructor and to AppCompatActivity in showEnvironmentDropdown, so
     * it must be an AppCompatActivity.
     */
    private Context context;
    /**
     * Pixel width used to derive tile widths. It is read from the display at construction and
     * replaced through setScreenWidthValue.
     */
    private int screenWidth = 0;
    /**
     * 3 in portrait and 5 in landscape when set by the constructor; setScreenWidthValue can
     * override it.
     */
    private short noOfColumns = 3;
    private List<ZCApplication> zcAppsList = new ArrayList<ZCApplication>();
    /**
     * Keyed by application ID. A present key with a null bitmap falls back to the shared bm
     * placeholder, just like a missing key.
     */
    private HashMap<String,Bitmap> iconsMap = new HashMap<String,Bitmap>();
    /**
     * Keyed by the icon background color string, so every tile with the same color shares one
     * mutated LayerDrawable.
     */
    private HashMap<String,Drawable> drawableCacheHashMap = new HashMap<String,Drawable>();
    /**
     * Static placeholder bitmap shared by all instances, shown when an app has no usable bitmap
     * icon.
     */
    private static Bitmap bm;
    private SimpleDateFormat dateFormat;
    /**
     * Display density, used to turn dp values into pixels.
     */
    private float scale = 1;

    /**
     * The direct tile-click paths and the long-click path call this listener without checking it,
     * so it must be assigned before any tile is clicked. Only the dropdown's item click checks it
     * for null.
     */
    OnItemClickListener mItemClickListener = null;

    /**
     * Non-null while an environment dropdown is showing, which blocks a second one. The dialog's
     * dismiss listener resets it.
     */
    private Dialog dropdownDialog = null;

    public ZohoCreatorDashBoardAdapter(Context context, List<ZCApplication> tempZCAppsList, HashMap<String,Bitmap> iconsMap) {
        super(context, tempZCAppsList, 2);
        this.context = context;
        // Items are read through the base adapter's own item list rather than the list passed in,
        // so getCount, getItem and getView work on whatever the base class holds.
        this.zcAppsList = (List<ZCApplication>) (List) this.getItems();
        this.iconsMap = iconsMap;

        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();

        // Landscape gets 5 columns and anything else gets 3.
        if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.noOfColumns = 5;
        } else {
            this.noOfColumns = 3;
        }

        // Raw display width in pixels at construction time; rotation does not update it unless
        // setScreenWidthValue is called.
        this.screenWidth = display.getWidth();

        // Formats a category-1 app's creation time as abbreviated month, two-digit day and
        // four-digit year in the device locale.
        dateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
        scale = getContext().getResources().getDisplayMetrics().density;
    }

    @Override
    public int getCount() {
        return zcAppsList.size();
    }

    @Override
    public ZCApplication getItem(int position) {
        return zcAppsList.get(position);
    }

    @Override
    public View getView(final int position, View gridItem, ViewGroup parent) {
        final ZCApplication zcApp = zcAppsList.get(position);
        ViewHolder viewHolder = null;
        // When the default is PRODUCTION and the app lists environments, the last listed one is
        // displayed instead. For example, [PRODUCTION, DEVELOPMENT] displays DEVELOPMENT and shows
        // the badge.
        ZCEnvironment defaultEnvironment = zcApp.getDefaultEnvironment();
        ZCEnvironment currentEnvironment = defaultEnvironment;
        if (defaultEnvironment == ZCEnvironment.PRODUCTION && zcApp.getListOfEnvironments() != null && !zcApp.getListOfEnvironments().isEmpty()) {
            currentEnvironment = zcApp.getListOfEnvironments().get(zcApp.getListOfEnvironments().size() - 1);
        }
        // The environment badge is hidden only when the displayed environment is PRODUCTION.
        boolean isDefaultEnvironment = currentEnvironment == ZCEnvironment.PRODUCTION;

        // Height in dp reserved below the icon for the badge; the extra 5 dp is added wherever
        // this is used.
        int environmentInfoHeight = 12;
        if (isDefaultEnvironment) {
            environmentInfoHeight = 0;
        }

        // No view to recycle, so the tile is inflated and every size is set from scratch.
        if (gridItem == null) {
            viewHolder = new ViewHolder();

            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            viewHolder.noOfColumns = this.noOfColumns;
            gridItem = inflater.inflate(R.layout.grid_item_zoho_creator_dashboard, null);

            // Subtracts 30 dp of outer margin plus 20 dp per gap between columns, then divides the
            // rest evenly. Example: width 1080, scale 3, 3 columns gives (30 + 40) × 3 = 210, and
            // (1080 − 210) / 3 = 290 px.
            int itemWidth = (screenWidth - (int) ((30 + 20 * (noOfColumns - 1))*scale)) / noOfColumns;
            int itemIconHeight = ZCBaseUtil.sp2px(57, context);
            int itemLabelHeight = ZCBaseUtil.sp2px(12, context);
            int itemView = (int)(5*scale);
            // Tile height is the square icon plus 57 sp and 12 sp for the text rows and 5 dp of
            // spacing; both sp values scale with the user's font size.
            int itemHeight = itemWidth + itemIconHeight + itemLabelHeight + itemView;
            viewHolder.rootLayout = gridItem;

            viewHolder.gridItemContainer = (RelativeLayout) gridItem.findViewById(R.id.gridItemContainer);
            LinearLayout.LayoutParams gridItemContainerLayoutParams = new LinearLayout.LayoutParams(itemWidth, itemHeight);
            viewHolder.gridItemContainer.setLayoutParams(gridItemContainerLayoutParams);

            viewHolder.itemParentLayout = (LinearLayout) gridItem.findViewById(R.id.app_Layout_ZohoCreator);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(itemWidth, itemHeight);
            viewHolder.itemParentLayout.setLayoutParams(layoutParams);

            viewHolder.appIconContainer = (FrameLayout) gridItem.findViewById(R.id.app_icon_container);
            // The icon container is the square icon plus badge room. With itemWidth 290 and scale
            // 3 that is 290 + 17 × 3 = 341 px with a badge, and 290 + 15 = 305 px without.
            LinearLayout.LayoutParams appIconContainerLayoutParams = new LinearLayout.LayoutParams(itemWidth, (int)(itemWidth + ((environmentInfoHeight+5)*scale)));
            viewHolder.appIconContainer.setLayoutParams(appIconContainerLayoutParams);

            // One square params object shared by the image, the text icon and the progress
            // overlay, so all three overlap exactly.
            FrameLayout.LayoutParams frameLayout = new FrameLayout.LayoutParams(itemWidth, itemWidth);
            viewHolder.gridItemImageView = (ImageView) gridItem.findViewById(R.id.grid_item_image);
            viewHolder.gridItemInfoImageView = (ZCCustomTextView) gridItem.findViewById(R.id.grid_item_info_image);
            viewHolder.gridItemImageTextView = (ZCCustomTextView) gridItem.findViewById(R.id.grid_item_txt_image);
            viewHolder.gridItemLabel = (ZCCustomTextView) gridItem.findViewById(R.id.grid_item_label);
            viewHolder.gridItemSubLabel = (ZCCustomTextView) gridItem.findViewById(R.id.grid_item_sublabel);
            viewHolder.progressBarLayout= (RelativeLayout) gridItem.findViewById(R.id.grid_item_progressbar_layout);
            viewHolder.gridItemEnvironmentInfo = (ZCCustomTextView) gridItem.findViewById(R.id.grid_item_environment_info);
            ProgressBar progressBar = (ProgressBar) gridItem.findViewById(R.id.grid_item_progressbar);
            // The drawable is mutated before tinting so the white filter does not change other
            // drawables loaded from the same resource.
            Drawable drawable = progressBar.getIndeterminateDrawable();
            if (drawable != null) {
                drawable = drawable.mutate();
                drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                progressBar.setIndeterminateDrawable(drawable);
            }
            ZCCustomTextView progress_bar_textview = (ZCCustomTextView)gridItem.findViewById(R.id.grid_item_loading_text);
            // The loading text never changes, so it is set once here and not on every bind.
            String progress_bar_text = context.getResources().getString(R.string.creatordashboard_galleryinstall_message_installing)+"...";
            progress_bar_textview.setText(progress_bar_text);
            viewHolder.gridItemImageView.setLayoutParams(frameLayout);
            viewHolder.gridItemImageTextView.setLayoutParams(frameLayout);
            viewHolder.progressBarLayout.setLayoutParams(frameLayout);

            gridItem.setTag(viewHolder);
        } else {
            // Reuse path. The icon container height is recomputed on every bind because a recycled
            // tile may move between apps with and without a badge.
            viewHolder = (ViewHolder) gridItem.getTag();
            int itemWidth = (screenWidth - (int) ((30 + 20 * (noOfColumns - 1))*scale) ) / noOfColumns;
            LinearLayout.LayoutParams appIconContainerLayoutParams = new LinearLayout.LayoutParams(itemWidth, (int)(itemWidth + ((environmentInfoHeight+5)*scale)));
            viewHolder.appIconContainer.setLayoutParams(appIconContainerLayoutParams);
            /**
             * if rotation changed update grid icons size
             */
            if (viewHolder.noOfColumns != this.noOfColumns) {
                int itemHeight = itemWidth + ZCBaseUtil.sp2px(57, context) + ZCBaseUtil.sp2px(12, context) + (int)(5*scale);
                viewHolder.gridItemContainer.setLayoutParams(new LinearLayout.LayoutParams(itemWidth, itemHeight));
                viewHolder.itemParentLayout.setLayoutParams(new RelativeLayout.LayoutParams(itemWidth, itemHeight));
                FrameLayout.LayoutParams frameLayout = new FrameLayout.LayoutParams(itemWidth, itemWidth);
                viewHolder.gridItemImageView.setLayoutParams(frameLayout);
                viewHolder.gridItemImageTextView.setLayoutParams(frameLayout);
                viewHolder.progressBarLayout.setLayoutParams(frameLayout);
                // Stored so later binds of this view skip the resize until the count changes
                // again.
                viewHolder.noOfColumns = this.noOfColumns;
            }
        }

        // Reset first because a recycled tile may still show the sharing glyph of the app it
        // showed before.
        viewHolder.gridItemInfoImageView.setVisibility(View.GONE);
        String appName = zcApp.getAppName();
        String appLinkName = zcApp.getApplicationID();

        viewHolder.gridItemLabel.setText(appName);

        // A non-null installation task id marks an install in progress. The label is replaced with
        // the installing text and the progress overlay is shown further down.
        if (zcApp.getInstallationTaskId() != null) {
            String installingAppText = context.getResources().getString(R.string.creatordashboard_galleryinstall_message_installing)+"...";
            viewHolder.gridItemLabel.setText(installingAppText);
        }

        // setLines fixes the sub label at one line, and the installing case then widens the
        // maximum to two.
        viewHolder.gridItemSubLabel.setLines(1);

        // Category 1 shows the app name while installing, otherwise the creation date, and hides
        // the sub label when there is none. Every other category shows the owner.
        if(zcApp.getAppCategory() ==  1){
            if (zcApp.getInstallationTaskId() != null) {
                viewHolder.gridItemSubLabel.setMaxLines(2);
                viewHolder.gridItemSubLabel.setVisibility(View.VISIBLE);
                viewHolder.gridItemSubLabel.setText(appName);
            } else if (zcApp.getCreatedTime() == null) {
                viewHolder.gridItemSubLabel.setVisibility(View.GONE);
            } else {
                viewHolder.gridItemSubLabel.setVisibility(View.VISIBLE);
                viewHolder.gridItemSubLabel.setText(dateFormat.format(zcApp.getCreatedTime()));
            }
        }else{
            viewHolder.gridItemSubLabel.setVisibility(View.VISIBLE);
            viewHolder.gridItemSubLabel.setText(zcApp.getAppOwner());
            String gridItemInfoText = null;

            // Category 2 adds a white glyph: one for sharing with the user directly (12 sp) and
            // another when a shared group name exists (11 sp).
            if (zcApp.getAppCategory() ==  2 && zcApp.getAppSharedGroupName() == null ) {
                gridItemInfoText = context.getResources().getString(R.string.icon_sharedwith_me);
                viewHolder.gridItemInfoImageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                viewHolder.gridItemInfoImageView.setPadding(0, ZCBaseUtil.dp2px(5, context), 0, 0);
            } else if(zcApp.getAppCategory() ==  2 && zcApp.getAppSharedGroupName() != null){
                gridItemInfoText = context.getResources().getString(R.string.icon_sharedwithgroup);
                viewHolder.gridItemInfoImageView.setPadding(0, ZCBaseUtil.dp2px(5, context), 0, 0);
                viewHolder.gridItemInfoImageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            }

            if (gridItemInfoText != null) {
                viewHolder.gridItemInfoImageView.setTextColor(Color.WHITE);
                viewHolder.gridItemInfoImageView.setText(gridItemInfoText);
                viewHolder.gridItemInfoImageView.setVisibility(View.VISIBLE);
            }
        }

        // Icon types 1 and 3 are drawn as text (font icon or letters) instead of a bitmap
        if (zcApp.getAppIconType() == 3 || zcApp.getAppIconType() == 1) {
            // Type 1 takes the icon text, turns hyphens into underscores (for example "a-b"
            // becomes "a_b") and looks it up as a string resource. That resource's text is drawn
            // in the brand icon font at 40 sp.
            if (zcApp.getAppIconType() == 1) {
                String iconName = zcApp.getAppIconText().replace("-", "_");
                Typeface fontIcon = TypefaceManager.getFontIconTypeFaceForTTFFile(context, "zc-app-brand-icons.ttf");
                viewHolder.gridItemImageTextView.setTypeface(fontIcon);
                int resID = context.getResources().getIdentifier(iconName,"string",context.getPackageName());
                String iconText = "";
                // A lookup that finds no resource returns 0 and leaves the glyph text empty; a
                // failed read also leaves it empty.
                if(resID!=0){
                    try{
                        iconText = context.getResources().getString(resID);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                viewHolder.gridItemImageTextView.setText(iconText);
                viewHolder.gridItemImageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
            } else {
                // Type 3 draws the icon text uppercased at 32 sp.
                viewHolder.gridItemImageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
                viewHolder.gridItemImageTextView.setTextAppearance(context, android.R.attr.textAppearanceMedium);
                viewHolder.gridItemImageTextView.setText(zcApp.getAppIconText().toUpperCase());
            }
            viewHolder.gridItemImageTextView.setVisibility(View.VISIBLE);

            // Color.parseColor throws on an unparseable string, so a bad foreground color falls
            // back to white after being logged.
            if (zcApp.getAppIconForegroundColor() != null) {
                try {
                    viewHolder.gridItemImageTextView.setTextColor(Color.parseColor(zcApp.requireAppIconForegroundColor()));
                } catch (Exception e) {
                    Log.e("Adapter",e.getMessage());
                    viewHolder.gridItemImageTextView.setTextColor(Color.WHITE);
                }
            } else {
                viewHolder.gridItemImageTextView.setTextColor(Color.WHITE);
            }
            viewHolder.gridItemImageView.setVisibility(View.GONE);
            // The background drawable is looked up by color string so tiles with the same color
            // reuse one instance.
            LayerDrawable drawable = (LayerDrawable)drawableCacheHashMap.get(zcApp.requireAppIconBackgroundColor(context));
            if(drawable==null){
                // Mutated so setting this color does not recolor other drawables from the same
                // resource. If parsing fails the error is logged and the drawable is still cached
                // without the app's color.
                drawable = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.round_corner_app_icon).mutate();
                GradientDrawable toRound = (GradientDrawable)drawable.findDrawableByLayerId(R.id.shape_app_icon);
                try {
                    toRound.setColor(Color.parseColor(zcApp.requireAppIconBackgroundColor(context)));
                } catch (Exception e) {
                    Log.e("Adapter",e.getMessage());
                }
                drawableCacheHashMap.put(zcApp.requireAppIconBackgroundColor(context), drawable);
            }
            viewHolder.gridItemImageTextView.setBackground(drawable);
        }else if (iconsMap.containsKey(appLinkName)) {
            Bitmap bitmap = iconsMap.get(appLinkName);
            if (bitmap != null) {
                viewHolder.gridItemImageView.setImageBitmap(MobileUtil.roundCornerImage(bitmap, 10.0F));
            } else {
                viewHolder.gridItemImageView.setImageBitmap(bm);
            }
            viewHolder.gridItemImageTextView.setVisibility(View.GONE);
            viewHolder.gridItemImageView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.gridItemImageView.setImageBitmap(bm);
            viewHolder.gridItemImageTextView.setVisibility(View.GONE);
            viewHolder.gridItemImageView.setVisibility(View.VISIBLE);
        }

        // The badge shows the displayed environment's label whenever it is not PRODUCTION.
        if (isDefaultEnvironment) {
            viewHolder.gridItemEnvironmentInfo.setVisibility(View.GONE);
        } else {
            viewHolder.gridItemEnvironmentInfo.setVisibility(View.VISIBLE);
            String environmentInfoText = getStringForEnvironment(currentEnvironment);
            viewHolder.gridItemEnvironmentInfo.setText(environmentInfoText);
        }

        final ViewHolder holder = viewHolder;
        // Offline with PRODUCTION available opens PRODUCTION straight away without the dropdown.
        // Otherwise, more than one environment opens the dropdown. Anything else opens the first
        // listed environment, or the default when none are listed. Every direct-open path clears
        // the demo user first.
        View.OnClickListener itemOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!ZCBaseUtil.isNetworkAvailable(context) && zcApp.getListOfEnvironments() != null && zcApp.getListOfEnvironments().contains(ZCEnvironment.PRODUCTION)) {
                    zcApp.setCurrentEnvironment(ZCEnvironment.PRODUCTION);
                    zcApp.setCurrentDemoUser(null);
                    mItemClickListener.onItemClick(holder.rootLayout, position);
                } else if (showDropdownForApp(zcApp)) {
                    showEnvironmentDropdown(holder, zcApp, position);
                } else {
                    if (zcApp.getListOfEnvironments() == null || zcApp.getListOfEnvironments().isEmpty()) {
                        zcApp.setCurrentEnvironment(zcApp.getDefaultEnvironment());
                    } else {
                        zcApp.setCurrentEnvironment(zcApp.getListOfEnvironments().get(0));
                    }
                    zcApp.setCurrentDemoUser(null);
                    mItemClickListener.onItemClick(holder.rootLayout, position);
                }
            }
        };

        // The badge gets the same handler so tapping it behaves like tapping the tile.
        viewHolder.gridItemEnvironmentInfo.setOnClickListener(itemOnClick);
        viewHolder.rootLayout.setOnClickListener(itemOnClick);

        viewHolder.rootLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return mItemClickListener.onItemLongClick(view, position);
            }
        });

        // The overlay is set on every bind so a recycled tile does not keep a previous app's
        // install spinner.
        if(zcApp.getInstallationTaskId() !=null){
            viewHolder.progressBarLayout.setVisibility(View.VISIBLE);
        }else {
            viewHolder.progressBarLayout.setVisibility(View.GONE);
        }

        return gridItem;
    }

    /**
     * Takes effect on the next getView. Recycled tiles resize their outer layout only if
     * noOfColumns differs from the count they were built with.
     */
    public void setScreenWidthValue(int screenWidth, short noOfColumns) {
        this.screenWidth = screenWidth;
        this.noOfColumns = noOfColumns;
    }

    public int getNoOfColumns() {
        return this.noOfColumns;
    }

    public int getScreenWidth() {
        return this.screenWidth;
    }

    /**
     * Maps an environment to its badge label; any other value gives an empty string.
     */
    private String getStringForEnvironment(ZCEnvironment environment) {
        switch (environment) {
            case DEVELOPMENT:
                return context.getString(R.string.ui_label_environment_dev);
            case STAGE:
                return context.getString(R.string.ui_label_environment_stage);
            case PRODUCTION:
                return context.getString(R.string.ui_label_environment_production);
        }
        return "";
    }

    /**
     * The dropdown is offered only when more than one environment is listed.
     */
    private boolean showDropdownForApp(final ZCApplication zcApp) {
        return zcApp.getListOfEnvironments() != null && zcApp.getListOfEnvironments().size() > 1;
    }

    private void showEnvironmentDropdown(final ViewHolder holder, final ZCApplication zcApp, final int position) {
        // Returns while a dialog is already showing, so rapid taps cannot open two.
        if (dropdownDialog != null) {
            return;
        }

        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

        int[] appIconContainerLocationArr = new int[2];
        holder.appIconContainer.getLocationOnScreen(appIconContainerLocationArr);

        // Screen y of the icon container's bottom. If that lies below the screen, the tile is
        // partly off-screen and no dropdown is shown.
        int iconBottomHeight = appIconContainerLocationArr[1] + holder.appIconContainer.getHeight();

        if (iconBottomHeight > screenHeight) {
            return;
        }

        // The content view's screen position is used to turn the icon's screen y into a padding
        // offset inside the full-screen dialog.
        int[] activityRootLocationArr = new int[2];
        AppCompatActivity activity = (AppCompatActivity) context;
        android.view.Window window = activity.getWindow();
        View androidDecorView = window.findViewById(android.R.id.content);
        androidDecorView.getLocationOnScreen(activityRootLocationArr);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layoutParent = (LinearLayout) inflater.inflate(R.layout.layout_for_environment_selection_in_dashboard, null);
        CustomTooltipArrowView arrowViewTop = layoutParent.findViewById(R.id.TooltipArrow_Up);
        CustomTooltipArrowView arrowViewBottom = layoutParent.findViewById(R.id.TooltipArrow_Down);
        FrameLayout frameLayout = layoutParent.findViewById(R.id.environment_selection_layout_list_parent);
        ListView listView = layoutParent.findViewById(R.id.environment_selection_layout_list_view);
        ImageView imageView = layoutParent.findViewById(R.id.environment_selection_layout_image_view);
        // The arrow shadow layers are turned off when dark mode is applied.
        if (ZCBaseUtilKt.INSTANCE.isDarkModeApplied(context)) {
            arrowViewTop.setDisableArrowShadowLayer(true);
            arrowViewBottom.setDisableArrowShadowLayer(true);
        }

        // Snapshots the icon container into a transparent bitmap shown in the dialog at the tile's
        // position. The container must already be laid out, because a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(holder.appIconContainer.getWidth(), holder.appIconContainer.getHeight(), Bitmap.Config.ARGB_4444);
        bitmap.eraseColor(Color.TRANSPARENT);

        Canvas canvas = new Canvas(bitmap);
        holder.appIconContainer.draw(canvas);

        imageView.setImageBitmap(bitmap);

        List<ZCEnvironment> listOfEnvironments = zcApp.getListOfEnvironments();
        listView.setBackground(ZCBaseUtilKt.INSTANCE.getDrawableWithDarkModeSupport(context, R.drawable.tooltip_popup_white_bg, R.color.fifteen_percent_white));

        EnvironmentListDropdownAdapter environmentListDropdownAdapter = new EnvironmentListDropdownAdapter(context, zcApp, listOfEnvironments);
        listView.setAdapter(environmentListDropdownAdapter);

        // Measures the whole popup with the screen size as an upper bound, so the measured sizes
        // exist before the dialog is shown.
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(screenHeight, View.MeasureSpec.AT_MOST);
        layoutParent.measure(widthMeasureSpec, heightMeasureSpec);

        // If the icon top plus the list frame and snapshot heights runs past the content top plus
        // the screen height, the list is placed above the icon with the bottom arrow.
        int totalHeightRequired = appIconContainerLocationArr[1] + frameLayout.getMeasuredHeight() + imageView.getMeasuredHeight();
        boolean showDropdownOnTop = false;

        if (totalHeightRequired > (activityRootLocationArr[1] + screenHeight)) {
            showDropdownOnTop = true;

            arrowViewTop.setVisibility(View.GONE);
            arrowViewBottom.setVisibility(View.VISIBLE);

            // The inflated layout's first child is removed and the snapshot moved to index 1,
            // reordering the stack for placement above the icon.
            layoutParent.removeViewAt(0);
            layoutParent.addView(imageView, 1);
        }

        // Padding and margins are applied to the measured views before they are handed to the
        // dialog.
        showDropdown(holder, showDropdownOnTop, appIconContainerLocationArr, activityRootLocationArr,
                layoutParent, imageView, frameLayout, listView, arrowViewTop, arrowViewBottom);

        // The dialog fills the window so the padding and margins computed from screen coordinates
        // line up with the tile.
        final Dialog dialog = new Dialog(context, R.style.FullScreenTransparentDialog);
        dialog.setContentView(layoutParent);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.show();
        // Clearing the field on dismiss lets the next tap open a new dropdown.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dropdownDialog = null;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int listViewPosition, long listViewId) {
                // The list position indexes the app's environment list, the same list given to the
                // dropdown adapter. An unavailable environment is ignored and the dialog stays
                // open.
                ZCEnvironment environment = zcApp.getListOfEnvironments().get(listViewPosition);
                if (!zcApp.isEnvironmentAvailable(environment)) {
                    // Environment not reachable
                    return;
                }
                zcApp.setCurrentEnvironment(environment);
                zcApp.setCurrentDemoUser(null);
                dialog.dismiss();
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(holder.rootLayout, position);
                }
            }
        });

        // Tapping anywhere on the popup outside the list dismisses it without opening the app.
        layoutParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dropdownDialog = dialog;
    }

    /**
     * Places the list, the snapshot and the visible arrow by setting padding on the popup root and
     * left margins on the children. arrowPointerView is switched to the bottom arrow when the list
     * goes above the icon.
     */
    private void showDropdown(final ViewHolder holder, final boolean showDropdownOnTop, final int[] appIconContainerLocationArr, final int[] activityRootLocationArr,
                              View layoutParent, ImageView imageView, FrameLayout frameLayout, ListView listView, View arrowPointerView, View arrowViewBottom) {

        float scale = context.getResources().getDisplayMetrics().density;
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

        int dropdownMargin = (int) (4 * scale);
        int topMargin = 0;

        // Above the icon, the top padding ends the list 4 dp over the icon. Example: icon top 800,
        // content top 75, frame height 400, scale 3 gives 800 − 75 − (400 + 12) = 313 px.
        if (showDropdownOnTop) {
            int frameLayoutWidth = frameLayout.getMeasuredHeight();
            ViewGroup.MarginLayoutParams listFrameLayoutParams = (ViewGroup.MarginLayoutParams) frameLayout.getLayoutParams();
            listFrameLayoutParams.topMargin = topMargin;
            listFrameLayoutParams.bottomMargin = dropdownMargin;

            int paddingTop = (int) (appIconContainerLocationArr[1] - activityRootLocationArr[1] - (frameLayoutWidth + 4 * scale));
            layoutParent.setPadding(0, paddingTop, 0, 0);
            arrowPointerView = arrowViewBottom;

        } else {
            // Below the icon, the popup starts at the icon's top relative to the content view, so
            // the snapshot covers the tile.
            int paddingTop = appIconContainerLocationArr[1] - activityRootLocationArr[1];
            layoutParent.setPadding(0, paddingTop, 0, 0);
        }

        ViewGroup.MarginLayoutParams imageViewLayoutParams = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
        imageViewLayoutParams.leftMargin = appIconContainerLocationArr[0];

        int leftMarginValue = appIconContainerLocationArr[0];
        int rightEnd = appIconContainerLocationArr[0] + listView.getMeasuredWidth();

        // Clamps the list to the right screen edge. Example: width 1080, icon left 800 and list
        // width 400 give a right end of 1200, so the left margin becomes 680.
        if (rightEnd > screenWidth) {
            leftMarginValue = screenWidth - listView.getMeasuredWidth();
        }

        ViewGroup.MarginLayoutParams environmentSelectionListLayoutParams = (ViewGroup.MarginLayoutParams) frameLayout.getLayoutParams();
        environmentSelectionListLayoutParams.leftMargin = leftMarginValue;

        // The arrow is offset from the list's left edge to the icon, plus a quarter of the
        // container width. When the list is below and the badge is visible, the badge's left is
        // added instead. Continuing the example with width 290 gives 120 + 72 = 192 px.
        int leftMarginForArrowPointer = appIconContainerLocationArr[0] - leftMarginValue;

        int halfWidthForArrowPointer = holder.appIconContainer.getWidth() / 4;

        if (holder.gridItemEnvironmentInfo.getVisibility() == View.VISIBLE && !showDropdownOnTop) {
            halfWidthForArrowPointer = holder.gridItemEnvironmentInfo.getLeft();
        }

        leftMarginForArrowPointer += halfWidthForArrowPointer;

        ViewGroup.MarginLayoutParams arrowPointerLayoutParams = (ViewGroup.MarginLayoutParams) arrowPointerView.getLayoutParams();
        arrowPointerLayoutParams.leftMargin = leftMarginForArrowPointer;
    }

}
