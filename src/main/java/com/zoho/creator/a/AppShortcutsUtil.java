/*
 * Manages the app's launcher shortcuts on API 25 and above through four dynamic shortcut slots
 * (first to fourth action keys). Each slot has two records: one preferences file says what the
 * slot is mapped to, which may be a RECENTLY_ACCESSED_COMPONENT_n marker, and a second file holds
 * the id of the slot's currently published shortcut. initializeAppShortcuts writes default markers
 * into empty slots, and reInitializeRecentlyVisitedAppShortcuts then resolves each marker against
 * the recently visited list. For each resolved slot, addAppShortcutsToAppLauncher replaces the old
 * dynamic shortcut with one carrying a deep-link intent and a rendered font-icon bitmap, and
 * records the new id in the preferences and the records database. removeAllShortcuts undoes all of
 * this, and pinApplicationToLauncher separately asks the launcher to pin a shortcut that opens a
 * whole application.
 */
package com.zoho.creator.a;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.google.android.material.snackbar.Snackbar;
import com.zoho.bookings.a.R;
import com.zoho.creator.framework.interfaces.ZCRecordsDBHelper;
import com.zoho.creator.framework.model.ZCApplication;
import com.zoho.creator.framework.model.ZCEnvironment;
import com.zoho.creator.framework.model.components.ZCComponent;
import com.zoho.creator.framework.utils.ZOHOCreator;
import com.zoho.creator.ui.base.OpenUrlUtil;
import com.zoho.creator.ui.base.TypefaceManager;
import com.zoho.creator.ui.base.ZCBaseUtil;
import com.zoho.creator.ui.base.ZCCustomTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Uses {@link ShortcutInfo}'s in {@link ShortcutManager} to create dynamic or pinned app shortcuts
 */
public class AppShortcutsUtil {

    /**
     * ShortcutManager exists only from API level 25, so the public entry points check this before
     * calling it.
     */
    public static boolean isNougatAppShortcutFeaturesEnabled() {
        return Build.VERSION.SDK_INT >= 25;
    }

    /**
     * Fills every empty slot with its default marker, so slot first to fourth map to
     * RECENTLY_ACCESSED_COMPONENT_1 to _4. A fourth slot holding SHORTCUT_MAP_ACTION is also
     * reset. Example: on a first run all four keys read "", all four are written, and one refresh
     * publishes the shortcuts.
     */
    public static void initializeAppShortcuts(AppCompatActivity context) {
        if (isNougatAppShortcutFeaturesEnabled()) {
            boolean mappingChanged = false;
            SharedPreferences actionsMappingPreferences = context.getSharedPreferences("ShortcutsActionUserMappedPreferences", Context.MODE_PRIVATE);
            // One editor is shared by the four checks, and each apply() persists whatever has been
            // put on it so far.
            SharedPreferences.Editor editor = actionsMappingPreferences.edit();
            String firstShortCutAction = actionsMappingPreferences.getString("SHORTCUT_FIRST_ACTION", "");
            if (firstShortCutAction.isEmpty()) {
                editor.putString("SHORTCUT_FIRST_ACTION", "RECENTLY_ACCESSED_COMPONENT_1").apply();
                mappingChanged = true;
            }
            String secondShortCutAction = actionsMappingPreferences.getString("SHORTCUT_SECOND_ACTION", "");
            if (secondShortCutAction.isEmpty()) {
                editor.putString("SHORTCUT_SECOND_ACTION", "RECENTLY_ACCESSED_COMPONENT_2").apply();
                mappingChanged = true;
            }
            String thirdShortCutAction = actionsMappingPreferences.getString("SHORTCUT_THIRD_ACTION", "");
            if (thirdShortCutAction.isEmpty()) {
                editor.putString("SHORTCUT_THIRD_ACTION", "RECENTLY_ACCESSED_COMPONENT_3").apply();
                mappingChanged = true;
            }
            String fourthShortcutAction = actionsMappingPreferences.getString("SHORTCUT_FOURTH_ACTION", "");
            //if fourth action is not set/empty or set as SHORTCUT_MAP_ACTION then set as default RECENTLY_ACCESSED_COMPONENT_4
            if (fourthShortcutAction.isEmpty() || fourthShortcutAction.equals("SHORTCUT_MAP_ACTION")) {
                editor.putString("SHORTCUT_FOURTH_ACTION", "RECENTLY_ACCESSED_COMPONENT_4").apply();
                mappingChanged = true;
            }
            // The refresh runs only when a default was written, so launches with a complete
            // mapping do not rebuild shortcuts here.
            if (mappingChanged) {
                AppShortcutsUtil.reInitializeRecentlyVisitedAppShortcuts(context);
            }
        }
    }

    /**
     * Binds the slot named by actionKey to zcComponent and stores actionValue as that slot's
     * mapping. With a null component the slot's live dynamic shortcut is removed, its id is
     * cleared, and the method returns true; this is the only path that returns true. With a
     * component, a new shortcut is published under a fresh id and recorded on success, while on
     * failure both mappings for the slot are removed. If no deep-link URL can be built for the
     * component, nothing is changed at all.
     */
    public static boolean addAppShortcutsToAppLauncher(Context context, String actionKey, String actionValue, ZCComponent zcComponent) {
        if (Build.VERSION.SDK_INT >= 25) {
            SharedPreferences actionsMappingPreferences = context.getSharedPreferences("ShortcutsActionUserMappedPreferences", Context.MODE_PRIVATE);
            SharedPreferences idsMappingPreferences = context.getSharedPreferences("ShortcutsIDMappingPreferences", Context.MODE_PRIVATE);
            ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
            ZCRecordsDBHelper recordsDBHelper = ZOHOCreator.INSTANCE.getRecordDBHelper();
            if (zcComponent == null) {
                // remove the mapping from the DB from the another component
                String oldId = idsMappingPreferences.getString(actionKey, null);
                if (oldId != null) {
                    ShortcutInfo shortcutInfo = getAppShortcutInfo(context, oldId);
                    if (shortcutInfo != null) {
                        // The database row is kept for a pinned shortcut, because removing it from
                        // the dynamic list leaves the pinned copy on the launcher.
                        if (!shortcutInfo.isPinned()) {
                            recordsDBHelper.removeAppShorcutId(oldId);
                        }
                        // getAppShortcutInfo searches only dynamic shortcuts, so an id that is no
                        // longer dynamic skips this cleanup entirely.
                        shortcutManager.removeDynamicShortcuts(Collections.singletonList(oldId));
                    }
                }
                // In SharedPreferences, putting a null string is the same as removing the key.
                idsMappingPreferences.edit().putString(actionKey, null).apply();
                actionsMappingPreferences.edit().putString(actionKey, actionValue).apply();
                return true;
            } else {
                // The id is the current time in milliseconds written as a string; for example,
                // 12345 ms gives "12345".
                String newId = System.currentTimeMillis() + "";

                zcComponent.getType();
                // This type-based icon string is passed on twice: as the fallback glyph and as the
                // icon type description.
                String shortcutRecentlyVisitedDescription = ApplicationDashboardUtil.INSTANCE.getIconStringForComponentType(context, zcComponent);
                String urlForComponent = OpenUrlUtil.INSTANCE.constructURLWithoutPrefixForComponent(zcComponent);
                ZCEnvironment currentEnvironment = zcComponent.getZCApp().getCurrentEnvironment();
                // The theme colour becomes the background of the rendered icon bitmap.
                int appThemeColor = ZCBaseUtil.getThemeColor(zcComponent.getZCApp().getThemeColor(), context);
                String actionUrl = null;
                // The full link is the private deep-link scheme followed by the component URL.
                // When the component URL is null, the branch below is skipped, so the old shortcut
                // and both mappings stay as they were.
                if (urlForComponent != null) {
                    actionUrl = context.getString(R.string.deeplinking_private_url_scheme) + urlForComponent;
                }
                if (actionUrl != null) {
                    // The rank depends only on the shortcuts of the lower slots, never on this
                    // slot's own old shortcut, which is removed next.
                    int rankValue = getRankForActionKey(context, actionKey);
                    //code of deleting the oldid from db and the set the newId for all actionValue
                    String oldId = idsMappingPreferences.getString(actionKey, null);
                    if (oldId != null) {
                        ShortcutInfo shortcutInfo = getAppShortcutInfo(context, oldId);
                        if (shortcutInfo != null) {
                            if (!shortcutInfo.isPinned()) {
                                recordsDBHelper.removeAppShorcutId(oldId);
                            }
                            // Removing the old dynamic shortcut first frees its place under the
                            // per-activity limit that addOrUpdateAppShortcutsToAppLauncher checks.
                            shortcutManager.removeDynamicShortcuts(Collections.singletonList(oldId));
                        }
                    }
                    // The intent opens the deep link in this package only and clears any existing
                    // task, so the shortcut always starts from a fresh task. The extra marks the
                    // launch as coming from an app shortcut.
                    Intent shortcutIntent = new Intent();
                    shortcutIntent.setPackage(context.getPackageName());
                    shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    shortcutIntent.setAction(Intent.ACTION_VIEW);
                    shortcutIntent.putExtra("Is_App_Shortcut_Intent", true);
                    shortcutIntent.setData(Uri.parse(actionUrl));
                    if (AppShortcutsUtil.addOrUpdateAppShortcutsToAppLauncher(context, newId, shortcutIntent, shortcutRecentlyVisitedDescription, currentEnvironment, appThemeColor, zcComponent.getComponentName(), zcComponent.getComponentName(),
                            shortcutRecentlyVisitedDescription, zcComponent.getIconClassName(), rankValue)) {
                        // The row ties the new id to owner, app, environment and component link
                        // name. changeRecentlyVisitedAppShortcutIfRequired reads it later to see
                        // whether a slot already shows the right component.
                        recordsDBHelper.insertAppShortcutId(newId, zcComponent.getAppOwner(), zcComponent.getAppLinkName(), zcComponent.getZCApp().getCurrentEnvironment(), zcComponent.getComponentLinkName(), zcComponent.getComponentName());
                        idsMappingPreferences.edit().putString(actionKey, newId).apply();
                        actionsMappingPreferences.edit().putString(actionKey, actionValue).apply();
                    } else {
                        //if any error occurred while creating short cut delete the old mapping
                        idsMappingPreferences.edit().remove(actionKey).apply();
                        actionsMappingPreferences.edit().remove(actionKey).apply();
                    }
                }
            }
        }
        return false;
    }

    /**
     * Ranks the slots so that each sits just above the nearest lower slot that still has a live
     * dynamic shortcut. The fourth slot is always rank 0. Example: the fourth slot has rank 0 and
     * the third has no live shortcut, so the second slot falls through to the fourth and gets 0 +
     * 1 = 1. A slot with no live lower neighbour, or an unknown key, gets 0.
     */
    private static int getRankForActionKey(Context context, String componentKey) {
        if (Build.VERSION.SDK_INT >= 25) {
            SharedPreferences idsMappingPreferences = context.getSharedPreferences("ShortcutsIDMappingPreferences", Context.MODE_PRIVATE);
            if (componentKey.equals("SHORTCUT_FOURTH_ACTION")) {
                return 0;
            } else if (componentKey.equals("SHORTCUT_THIRD_ACTION")) {
                String shortcutId = idsMappingPreferences.getString("SHORTCUT_FOURTH_ACTION", null);
                if (shortcutId != null) {
                    ShortcutInfo shortcutInfo = getAppShortcutInfo(context, shortcutId);
                    if (shortcutInfo != null) {
                        int rank = shortcutInfo.getRank();
                        return rank + 1;
                    }
                }
            } else if (componentKey.equals("SHORTCUT_SECOND_ACTION")) {
                String shortcutId = idsMappingPreferences.getString("SHORTCUT_THIRD_ACTION", null);
                if (shortcutId != null) {
                    ShortcutInfo shortcutInfo = getAppShortcutInfo(context, shortcutId);
                    if (shortcutInfo != null) {
                        int rank = shortcutInfo.getRank();
                        return rank + 1;
                    }
                }
                shortcutId = idsMappingPreferences.getString("SHORTCUT_FOURTH_ACTION", null);
                if (shortcutId != null) {
                    ShortcutInfo shortcutInfo = getAppShortcutInfo(context, shortcutId);
                    if (shortcutInfo != null) {
                        int rank = shortcutInfo.getRank();
                        return rank + 1;
                    }
                }
            } else if (componentKey.equals("SHORTCUT_FIRST_ACTION")) {
                String shortcutId = idsMappingPreferences.getString("SHORTCUT_SECOND_ACTION", null);
                if (shortcutId != null) {
                    ShortcutInfo shortcutInfo = getAppShortcutInfo(context, shortcutId);
                    if (shortcutInfo != null) {
                        int rank = shortcutInfo.getRank();
                        return rank + 1;
                    }
                }
                shortcutId = idsMappingPreferences.getString("SHORTCUT_THIRD_ACTION", null);
                if (shortcutId != null) {
                    ShortcutInfo shortcutInfo = getAppShortcutInfo(context, shortcutId);
                    if (shortcutInfo != null) {
                        int rank = shortcutInfo.getRank();
                        return rank + 1;
                    }
                }
                shortcutId = idsMappingPreferences.getString("SHORTCUT_FOURTH_ACTION", null);
                if (shortcutId != null) {
                    ShortcutInfo shortcutInfo = getAppShortcutInfo(context, shortcutId);
                    if (shortcutInfo != null) {
                        int rank = shortcutInfo.getRank();
                        return rank + 1;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Publishes one dynamic shortcut and returns whether the manager accepted it. The method
     * returns false when the dynamic list is already at the per-activity maximum, when an
     * IllegalArgumentException or IllegalStateException is thrown, or when addDynamicShortcuts
     * itself returns false, as it does when rate-limited.
     */
    private static boolean addOrUpdateAppShortcutsToAppLauncher(Context context, String id, Intent intent, String fallbackIconString, ZCEnvironment zcEnvironment, int labelColor, String shortLabelComponentName, String longLabelComponentName, String componentIconTypeDescription, String componentIconName, int rankValue) {
        if (Build.VERSION.SDK_INT >= 25) {
            try {
                ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
                // Only dynamic shortcuts count toward this limit; pinned ones do not.
                if (shortcutManager.getDynamicShortcuts().size() >= shortcutManager.getMaxShortcutCountPerActivity()) {
                    return false;
                }
                Bitmap shutcutBitmap = null;
                // With an icon name, the glyph comes from the string resource "zc_li_solid_" plus
                // that name, falling back to fallbackIconString if the resource is missing or
                // unreadable. Either way, the glyph is drawn with the solid font because false is
                // passed below. Without an icon name, the fallback glyph is drawn with the default
                // font-icon typeface. With neither, the shortcut has no icon.
                if (componentIconName != null && componentIconName.length() > 0) {
                    String shortcutIconString = fallbackIconString;
                    // getIdentifier returns 0 when no such resource exists, which keeps the
                    // fallback string.
                    int componentIconId = context.getResources().getIdentifier("zc_li_solid_" + componentIconName, "string", context.getPackageName());
                    if (componentIconId != 0) {
                        try {
                            shortcutIconString = context.getResources().getString(componentIconId);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                    shutcutBitmap = getBitmapForComponentFromFontIcon(context, shortcutIconString, zcEnvironment, labelColor, false);
                } else if (fallbackIconString != null && fallbackIconString.length() > 0) {
                    shutcutBitmap = getBitmapForComponentFromFontIcon(context, fallbackIconString, zcEnvironment, labelColor, true);
                }

                Icon shortcutIcon = null;
                if (shutcutBitmap != null) {
                    // Adaptive icons exist from API 26, which matches the 108dp canvas that
                    // getBitmapForComponentFromFontIcon draws on those versions.
                    if (Build.VERSION.SDK_INT >= 26) {
                        shortcutIcon = Icon.createWithAdaptiveBitmap(shutcutBitmap);
                    } else {
                        shortcutIcon = Icon.createWithBitmap(shutcutBitmap);
                    }
                }
                ShortcutInfo.Builder shortcutInfoBuilder = new ShortcutInfo.Builder(context, id).setShortLabel(shortLabelComponentName).setLongLabel(longLabelComponentName).setRank(rankValue).setIntent(intent);

                ShortcutInfo shortcutInfo;
                if (shortcutIcon != null) {
                    shortcutInfo = shortcutInfoBuilder.setIcon(shortcutIcon).build();
                } else {
                    shortcutInfo = shortcutInfoBuilder.build();
                }

                return shortcutManager.addDynamicShortcuts(Collections.singletonList(shortcutInfo));
            } catch (IllegalArgumentException | IllegalStateException exception) {
                exception.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Resets all shortcut state. An app cannot remove pinned shortcuts, so they are disabled
     * instead, which leaves them on the launcher but stops them from launching. Both preference
     * files and the database ids are then cleared. If the manager throws IllegalStateException
     * before these steps, the preferences and the database are left untouched.
     */
    public static void removeAllShortcuts(Context context) {
        if (Build.VERSION.SDK_INT >= 25) {
            try {
                ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
                shortcutManager.removeAllDynamicShortcuts();
                List<ShortcutInfo> pinnedShortcutInfos = shortcutManager.getPinnedShortcuts();
                List<String> pinnedShortcutIds = new ArrayList<>();
                for (int i = 0; i < pinnedShortcutInfos.size(); i++) {
                    pinnedShortcutIds.add(pinnedShortcutInfos.get(i).getId());
                }
                shortcutManager.disableShortcuts(pinnedShortcutIds);
                SharedPreferences actionsMappingPreferences = context.getSharedPreferences("ShortcutsActionUserMappedPreferences", Context.MODE_PRIVATE);
                SharedPreferences idMappingPreferences = context.getSharedPreferences("ShortcutsIDMappingPreferences", Context.MODE_PRIVATE);
                idMappingPreferences.edit().clear().apply();
                actionsMappingPreferences.edit().clear().apply();
                ZOHOCreator.INSTANCE.getRecordDBHelper().removeAppShorcutIds();
            } catch (IllegalStateException exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Searches the current dynamic shortcuts in a linear scan. It returns null for a null context,
     * for API below 25, and for an id that exists only as a pinned shortcut or not at all. Callers
     * treat null as "no live dynamic shortcut".
     */
    private static ShortcutInfo getAppShortcutInfo(Context context, String shortcutId) {
        if (Build.VERSION.SDK_INT >= 25) {
            if (context != null) {
                ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
                List<ShortcutInfo> recentlyVisitedInfoList = shortcutManager.getDynamicShortcuts();
                for (int i = 0; i < recentlyVisitedInfoList.size(); i++) {
                    ShortcutInfo shortcutInfo = recentlyVisitedInfoList.get(i);
                    if (shortcutInfo.getId().equals(shortcutId)) {
                        return shortcutInfo;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Draws the text glyph as a white character on a rounded square in labelColor. The square is
     * 108dp with 30dp text on API 26+ and 48dp with 22dp text below that. Example: at density 2.0
     * on API 26+, the bitmap is 216×216 px with a 20 px corner radius. Development and stage
     * environments get a full-size overlay drawn on top. The method returns null if the bitmap
     * cannot be allocated.
     */
    private static Bitmap getBitmapForComponentFromFontIcon(Context context, String text, ZCEnvironment zcEnvironment, int labelColor, boolean isDefaultColor) {
        try {
            float scale = context.getResources().getDisplayMetrics().density;
            LayoutInflater inflator = LayoutInflater.from(context);
            // The view is inflated without a parent and never attached, so it must be measured and
            // laid out by hand before draw().
            ZCCustomTextView shortcutIconTextView = (ZCCustomTextView) inflator.inflate(R.layout.app_shortcut_icon_layout, null, false);

            GradientDrawable mGradientDrawable = new GradientDrawable();
            mGradientDrawable.setShape(GradientDrawable.RECTANGLE);
            mGradientDrawable.setCornerRadius((float) 10 * scale);
            mGradientDrawable.setColor(labelColor);
            // This flag chooses the typeface, not the colour: true uses the default font-icon
            // typeface, false uses the zclive-solid.ttf font.
            if (isDefaultColor) {
                shortcutIconTextView.setTypeface(TypefaceManager.getInstance().getFontIconTypeface(context));
            } else {
                shortcutIconTextView.setTypeface(TypefaceManager.getFontIconTypeFaceForTTFFile(context, "zclive-solid.ttf"));
            }
            shortcutIconTextView.setTextColor(Color.WHITE);
            shortcutIconTextView.setBackground(mGradientDrawable);
            shortcutIconTextView.setText(text);

            int drawableSize = 0;

            if (Build.VERSION.SDK_INT >= 26) {
                shortcutIconTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
                drawableSize = (int) (108 * scale);//the dimension is 108dp for adaptive layout adjustment
            } else {
                shortcutIconTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
                drawableSize = (int) (48 * scale);
            }

            Drawable environmentOverlayDrawable = null;
            if (zcEnvironment == ZCEnvironment.DEVELOPMENT) {
                environmentOverlayDrawable = ContextCompat.getDrawable(context, R.drawable.ic_app_shortcuts_icon_label_for_dev_environment);
            } else if (zcEnvironment == ZCEnvironment.STAGE) {
                environmentOverlayDrawable = ContextCompat.getDrawable(context, R.drawable.ic_app_shortcuts_icon_label_for_stage_environment);
            }

            // EXACTLY forces the view to the square size whatever the text measures, so the
            // background fills the whole bitmap.
            int measureSpec = View.MeasureSpec.makeMeasureSpec(drawableSize, View.MeasureSpec.EXACTLY);
            shortcutIconTextView.measure(measureSpec, measureSpec);
            shortcutIconTextView.layout(0, 0, shortcutIconTextView.getMeasuredWidth(), shortcutIconTextView.getMeasuredHeight());
            // ARGB_4444 uses half the memory of ARGB_8888. Erasing to transparent keeps the area
            // outside the rounded corners clear.
            Bitmap bitmapForDrawable = Bitmap.createBitmap(drawableSize, drawableSize, Bitmap.Config.ARGB_4444);
            bitmapForDrawable.eraseColor(0x00000000);
            Canvas canvas = new Canvas(bitmapForDrawable);
            shortcutIconTextView.draw(canvas);
            // The overlay is drawn after the text so that it lies on top of the glyph.
            if (environmentOverlayDrawable != null) {
                environmentOverlayDrawable.setBounds(0, 0, drawableSize, drawableSize);
                environmentOverlayDrawable.draw(canvas);
            }
            return bitmapForDrawable;
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
        }
        return null;
    }

    /**
     * Re initialize the mapped app shortcuts for that the latest recently accessed components will be mapped to recently accessed components in the mapping preference
     */
    public static void reInitializeRecentlyVisitedAppShortcuts(Context context) {
        // Slots are processed from fourth to first, so when getRankForActionKey runs for a slot,
        // the lower slots have already been republished.
        if (isNougatAppShortcutFeaturesEnabled()) {
            // Entry i of this list is the component for the marker
            // RECENTLY_ACCESSED_COMPONENT_(i+1).
            List<AccessedComponents> newAccessedComponentsList = MobileUtil.getRecentlyVisited(context);
            changeRecentlyVisitedAppShortcutIfRequired(context, "SHORTCUT_FOURTH_ACTION", newAccessedComponentsList);
            changeRecentlyVisitedAppShortcutIfRequired(context, "SHORTCUT_THIRD_ACTION", newAccessedComponentsList);
            changeRecentlyVisitedAppShortcutIfRequired(context, "SHORTCUT_SECOND_ACTION", newAccessedComponentsList);
            changeRecentlyVisitedAppShortcutIfRequired(context, "SHORTCUT_FIRST_ACTION", newAccessedComponentsList);
        }
    }

    /**
     * Refreshes one slot, but only when its mapping is a recently-accessed marker. The marker _1
     * to _4 selects index 0 to 3 of the list, and a ZCComponent is built from that entry with its
     * environment and component-specific properties. If the slot's stored shortcut already points
     * to the same owner, app, component and environment, nothing changes. Otherwise
     * addAppShortcutsToAppLauncher is called, and the marker itself is passed back as the mapping
     * so the slot stays automatic.
     */
    private static void changeRecentlyVisitedAppShortcutIfRequired(Context context, String shortcutAction, List<AccessedComponents> newAccessedComponentsList) {
        if (Build.VERSION.SDK_INT >= 25) {
            SharedPreferences actionsMappingPreferences = context.getSharedPreferences("ShortcutsActionUserMappedPreferences", Context.MODE_PRIVATE);
            String componentKey = actionsMappingPreferences.getString(shortcutAction, null);

            //here shortcuts which are mapped to a component clicked by the user won't change their mapping
            if (componentKey != null && componentKey.contains("RECENTLY_ACCESSED_COMPONENT")) {
                SharedPreferences idsMappingPreferences = context.getSharedPreferences("ShortcutsIDMappingPreferences", Context.MODE_PRIVATE);
                String shortcutId = idsMappingPreferences.getString(shortcutAction, null);
                // A marker that matches none of the four names keeps -1, which is handled the same
                // way as a list that is too short.
                int componentIndexValue = -1;
                ZCRecordsDBHelper recordsDBHelper = ZOHOCreator.INSTANCE.getRecordDBHelper();

                if (componentKey.equals("RECENTLY_ACCESSED_COMPONENT_1")) {
                    componentIndexValue = 0;
                } else if (componentKey.equals("RECENTLY_ACCESSED_COMPONENT_2")) {
                    componentIndexValue = 1;
                } else if (componentKey.equals("RECENTLY_ACCESSED_COMPONENT_3")) {
                    componentIndexValue = 2;
                } else if (componentKey.equals("RECENTLY_ACCESSED_COMPONENT_4")) {
                    componentIndexValue = 3;
                }

                ZCComponent oldZCComponent = null;
                AccessedComponents newAccessedComponents = null;
                if (newAccessedComponentsList != null && componentIndexValue >= 0 && componentIndexValue < newAccessedComponentsList.size()) {
                    newAccessedComponents = newAccessedComponentsList.get(componentIndexValue);
                    oldZCComponent = new ZCComponent(newAccessedComponents.getAppOwner(), newAccessedComponents.getAppLinkName(), newAccessedComponents.getComponentType(), newAccessedComponents.getComponentName(), newAccessedComponents.getComponentLinkName(), -1);
                    oldZCComponent.getZCApp().setCurrentEnvironment(newAccessedComponents.getCurrentEnvironment());
                    newAccessedComponents.setComponentSpecificPropertiesInZCComponent(oldZCComponent);
                }

                // Example: if the list has 2 entries and this slot holds _3, index 2 is out of
                // range and the component stays null. The shortcut is then removed, but the _3
                // marker is kept, so a later refresh can fill the slot again.
                if (shortcutId != null && newAccessedComponents != null) {
                    ZCRecordsDBHelper.ShortcutTableInfo shorcutTableInfo = recordsDBHelper.getAppShortcutInfo(shortcutId);
                    if (shorcutTableInfo != null && newAccessedComponents.getAppOwner().equals(shorcutTableInfo.getAppOwner())
                            && newAccessedComponents.getAppLinkName().equals(shorcutTableInfo.getAppLinkName())
                            && newAccessedComponents.getComponentLinkName().equals(shorcutTableInfo.getCompLinkName())
                            && newAccessedComponents.getCurrentEnvironment().equals(shorcutTableInfo.getEnvironment())) {
                        //here the shouldn't create a new shortcut for the user the same shortcut already exist
                        return;
                    }
                }

                addAppShortcutsToAppLauncher(context, shortcutAction, componentKey, oldZCComponent);
            }
        }
    }

    /**
     * The URL is the private scheme, then the server domain, "/", the owner, "/" and the link
     * name. The id is owner + "_" + link name, so pinning the same application again is caught by
     * the duplicate check in pinIntentToShortCut. The extra Is_Pinned_Shortcut_Intent tells these
     * launches apart from dynamic shortcuts, which carry Is_App_Shortcut_Intent.
     */
    public static void pinApplicationToLauncher(Context context, ZCApplication zcApp, Bitmap applicationIconBitmap, View view) {
        //create a pinned launcher shortcut that opens the application
        String privateUrl = context.getString(R.string.deeplinking_private_url_scheme) + ZOHOCreator.getCreatorServerDomain() + '/' + zcApp.getAppOwner() + '/' + zcApp.getAppLinkName();
        Intent shortcutIntent = new Intent();
        shortcutIntent.setPackage(context.getPackageName());
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        shortcutIntent.setAction(Intent.ACTION_VIEW);
        shortcutIntent.putExtra("Is_Pinned_Shortcut_Intent", true);
        shortcutIntent.setData(Uri.parse(privateUrl));
        pinIntentToShortCut(context, zcApp.getAppOwner() + "_" + zcApp.getAppLinkName(), shortcutIntent, applicationIconBitmap, zcApp.getAppName(), zcApp.getAppName(), view);
    }

    /**
     * Does nothing when the launcher cannot accept pin requests. On API 25+, an id that is already
     * pinned only shows a snackbar on the given view. Below 25 that check is skipped and the
     * request is sent directly. No callback is passed, so the outcome of the user's confirmation
     * on the launcher is not reported back.
     */
    private static void pinIntentToShortCut(Context context, String id, Intent shortcutIntent, Bitmap shortcutIcon, String shortLabel, String longLabel, View view) {
        if (ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
            if (Build.VERSION.SDK_INT >= 25) {
                ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
                List<ShortcutInfo> pinnedShortcuts = shortcutManager.getPinnedShortcuts();
                for (ShortcutInfo shortcutInfo : pinnedShortcuts) {
                    if (shortcutInfo.getId().equals(id)) {
                        Snackbar.make(view, context.getResources().getString(R.string.creatordashboard_message_shortcutalreadyaddedforapp, shortLabel), Snackbar.LENGTH_LONG).show();
                        return;
                    }
                }
            }
            ShortcutInfoCompat.Builder shortcutBuilder = new ShortcutInfoCompat.Builder(context, id);
            shortcutBuilder.setShortLabel(shortLabel);
            shortcutBuilder.setLongLabel(longLabel);
            shortcutBuilder.setIcon(IconCompat.createWithAdaptiveBitmap(shortcutIcon));
            shortcutBuilder.setIntent(shortcutIntent);

            ShortcutInfoCompat zcPinnedShortcut = shortcutBuilder.build();
            ShortcutManagerCompat.requestPinShortcut(context, zcPinnedShortcut, null);
        }
    }
}
