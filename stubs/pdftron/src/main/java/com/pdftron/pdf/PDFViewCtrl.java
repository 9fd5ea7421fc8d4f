package com.pdftron.pdf;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.tools.ToolManager;

/**
 * Stand-in for the PDFTron SDK (not served; a renderer): the PDF view, which here draws nothing;
 * it holds the document, the tool manager and the view state, under the member names the viewer
 * calls (C1 closeTool, Q1 destroy, a4 pause, t4 resume, e4 purgeMemory).
 */
public class PDFViewCtrl extends FrameLayout {
    public enum PagePresentationMode {
        SINGLE, SINGLE_CONT, FACING, FACING_CONT
    }

    private PDFDoc doc;
    private ToolManager toolManager;
    private PagePresentationMode pagePresentationMode = PagePresentationMode.SINGLE_CONT;
    private boolean highlightFields;
    private boolean interactionEnabled = true;
    private boolean paused;

    public PDFViewCtrl(Context context) {
        super(context);
    }

    public PDFViewCtrl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDoc(PDFDoc doc) throws PDFNetException {
        this.doc = doc;
    }

    public PDFDoc getDoc() {
        return doc;
    }

    public void setToolManager(ToolManager toolManager) {
        this.toolManager = toolManager;
    }

    public ToolManager getToolManager() {
        return toolManager;
    }

    public void setPagePresentationMode(PagePresentationMode mode) {
        pagePresentationMode = mode;
    }

    public PagePresentationMode getPagePresentationMode() {
        return pagePresentationMode;
    }

    public void setHighlightFields(boolean highlight) throws PDFNetException {
        highlightFields = highlight;
    }

    public boolean getHighlightFields() {
        return highlightFields;
    }

    public void setInteractionEnabled(boolean enabled) {
        interactionEnabled = enabled;
    }

    public boolean isInteractionEnabled() {
        return interactionEnabled;
    }

    /** Closes the current tool. */
    public void C1() {
    }

    /** Releases the document and the tool manager. */
    public void Q1() {
        doc = null;
        toolManager = null;
    }

    /** Pauses rendering. */
    public void a4() {
        paused = true;
    }

    /** Resumes rendering. */
    public void t4() {
        paused = false;
    }

    /** Frees rendering memory. */
    public void e4() {
    }

    public boolean isPaused() {
        return paused;
    }
}
