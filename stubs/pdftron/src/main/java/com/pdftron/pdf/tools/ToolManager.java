package com.pdftron.pdf.tools;

import com.pdftron.pdf.PDFViewCtrl;

/**
 * Stand-in for the PDFTron SDK (not served; a renderer): the tools that edit a document in the
 * view; with it set, form fields can be filled (fillField, what typing into a field does).
 */
public class ToolManager {
    private final PDFViewCtrl viewCtrl;
    private boolean showSavedSignatures = true;
    private boolean showSignatureFromImage = true;

    public ToolManager(PDFViewCtrl viewCtrl) {
        this.viewCtrl = viewCtrl;
    }

    public void setShowSavedSignatures(boolean show) {
        showSavedSignatures = show;
    }

    public void setShowSignatureFromImage(boolean show) {
        showSignatureFromImage = show;
    }

    /** Fills a form field of the view's document. */
    public void fillField(String name, String value) {
        if (viewCtrl.getToolManager() == this && viewCtrl.getDoc() != null && viewCtrl.isInteractionEnabled()) {
            viewCtrl.getDoc().setFieldValue(name, value);
        }
    }
}
