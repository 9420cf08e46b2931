/*
 * Records one opened app component (app and component names, owner, type, access time, environment
 * and demo user) and formats its access time for display. getTime renders a 12-hour clock string,
 * and the date helpers give yyyy-MM-dd or dd-MM-yyyy text. Stored per-component JSON can be copied
 * onto a ZCComponent.
 */
package com.zoho.creator.a;

import com.zoho.creator.framework.model.ZCEnvironment;
import com.zoho.creator.framework.model.components.ZCComponent;
import com.zoho.creator.framework.model.components.ZCComponentType;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AccessedComponents {

    private String appName, appLinkName, componentName, componentLinkName, appOwner;
    private ZCComponentType componentType;
    private Timestamp timeStamp;
    private boolean isStoredOffline = false;
    /**
     * JSON text applied to a component by setComponentSpecificPropertiesInZCComponent; null or
     * empty means there is nothing to apply.
     */
    private String componentSpecificProperties = null;

    private ZCEnvironment currentEnvironment = null;

    private String demoUserId = null;

    public AccessedComponents(String appName, String appLinkName, String componentName, String componentLinkName,
                              String appOwner, ZCComponentType componentType, Timestamp timeStamp,
                              String componentSpecificProperties, ZCEnvironment currentEnvironment, String demoUserId) {
        this.appName = appName;
        this.appLinkName = appLinkName;
        this.componentName = componentName;
        this.componentLinkName = componentLinkName;
        this.appOwner = appOwner;
        this.componentType = componentType;
        this.timeStamp = timeStamp;
        this.componentSpecificProperties = componentSpecificProperties;
        this.currentEnvironment = currentEnvironment;
        this.demoUserId = demoUserId;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppLinkName() {
        return appLinkName;
    }

    public String getComponentName() {
        return componentName;
    }

    public String getComponentLinkName() {
        return componentLinkName;
    }

    public String getAppOwner() {
        return appOwner;
    }

    public ZCComponentType getComponentType() {
        return componentType;
    }

    public Timestamp getTimeStamp() {
        return timeStamp;
    }

    public String getTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(timeStamp);
        String amPm;
        // Date.toString() uses the form "EEE MMM dd HH:mm:ss zzz yyyy", so characters 11 to 13 are
        // the two-digit hour in the default time zone.
        int hours = Integer.parseInt(calendar.getTime().toString().substring(11, 13));
        // Hours 12 to 23 become PM with 12 subtracted, and hour 12 drops to 0 and is turned back
        // into 12; for example, hour 13 gives 1 PM.
        if(hours >= 12) {
            hours = hours -12;
            amPm = "PM";
            if(hours == 0) {
                hours = 12;
            }
        }
        else if(hours >= 12){
            amPm = null;
        }
        else {
            // Hours 0 to 11 are AM, with midnight (hour 0) shown as 12.
            amPm = "AM";
            if(hours == 0) {
                hours = 12;
            }
        }
        // Single-digit hours get a leading zero, and characters 13 to 16 are ":mm", so hour 13
        // with minute 5 yields "01:05 PM".
        if(hours < 10) {
            return "0" + hours + calendar.getTime().toString().substring(13, 16) + " " + amPm;
        }
        else {
            return hours + calendar.getTime().toString().substring(13, 16) + " " + amPm;
        }
    }

    /**
     * Shared yyyy-MM-dd formatter used by both getDateValue overloads.
     */
    private static final SimpleDateFormat DATE_FORMAT_FOR_DATE_VALUE_PARSING = new SimpleDateFormat("yyyy-MM-dd");

    public static String getDateValue(Timestamp timeStamp){
        Date date = new Date(timeStamp.getTime());
        return DATE_FORMAT_FOR_DATE_VALUE_PARSING.format(date);
    }

    public static String getDateValueInNormalDateFormat(Timestamp timeStamp){
        // Builds a fresh dd-MM-yyyy formatter on every call.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
        Date date = new Date(timeStamp.getTime());
        return simpleDateFormat.format(date);
    }

    public String getDateValue(){
        Date date = new Date(timeStamp.getTime());
        return DATE_FORMAT_FOR_DATE_VALUE_PARSING.format(date);
    }

    public boolean isStoredOffline() {
        return isStoredOffline;
    }

    public void setStoredOffline(boolean storedOffline) {
        isStoredOffline = storedOffline;
    }

    public void setComponentSpecificPropertiesInZCComponent(ZCComponent zcComponent) {
        // Skips null or empty JSON, so the component keeps its current properties.
        if(componentSpecificProperties != null && !componentSpecificProperties.isEmpty()) {
            ZCComponent.Companion.setComponentSpecificPropertiesFromJSON(zcComponent, componentSpecificProperties);
        }
    }

    public ZCEnvironment getCurrentEnvironment() {
        return currentEnvironment;
    }

    public String getDemoUserId() {
        return demoUserId;
    }
}
