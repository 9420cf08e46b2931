/*
 * Exposes the R.id.wms_system_tts resource ID as a static constant.
 */
package resources;

public abstract class ResourceIds {

    public static final int resourceId = R.id.wms_system_tts;

}
