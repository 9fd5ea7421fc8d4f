package com.pdftron.pdf;

import android.content.Context;

import com.pdftron.common.PDFNetException;

/**
 * Stand-in for the PDFTron SDK (not served; a renderer): printing, under the name the viewer calls
 * (j: start a print job). There is no printer here; the last job is kept.
 */
public final class Print {
    public static String lastJobName;
    public static PDFDoc lastDoc;

    private Print() {
    }

    public static void j(Context context, String jobName, PDFDoc doc, int copies, boolean annotations) throws PDFNetException {
        if (doc == null) {
            throw new PDFNetException("no document");
        }
        lastJobName = jobName;
        lastDoc = doc;
    }
}
