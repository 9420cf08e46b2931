/*
 * Carries a print-to-PDF request's action, file name, orientation, page size, reload-after-print
 * flag and window type; all are set once in the constructor and read through getters, with no
 * setters.
 */
package com.zoho.creator.ui.base;

import com.zoho.creator.framework.model.components.ZCOpenUrl;

// Holds the params that need to be passed for the PrintPDF action as a single object.
public class PrintPDFActionParams {
    /**
     * The only constructor assigns every field, so these initial values are always replaced, and a
     * null argument is stored as null.
     */
    private String filename="";
    private String orientation="";
    private String pdfSize="";
    private String action="";
    private boolean isReloadFormAfterPrint=false;
    private ZCOpenUrl.WindowType windowType= ZCOpenUrl.WindowType.NEW_WINDOW;

    public PrintPDFActionParams(String action,String filename,String orientation,String pdfSize,boolean isReloadFormAfterPrint,ZCOpenUrl.WindowType windowType){
        this.filename=filename;
        this.orientation=orientation;
        this.pdfSize=pdfSize;
        this.action=action;
        this.isReloadFormAfterPrint=isReloadFormAfterPrint;
        this.windowType=windowType;
    }

    public String getFilename() {
        return filename;
    }

    public String getOrientation() {
        return orientation;
    }

    public String getPdfSize() {
        return pdfSize;
    }

    public String getAction() {
        return action;
    }

    public boolean isReloadFormAfterPrint() {
        return isReloadFormAfterPrint;
    }

    public ZCOpenUrl.WindowType getWindowType() {
        return windowType;
    }
}
