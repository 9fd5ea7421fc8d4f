/*
 * Writes a minimal PDF into the app's files directory and opens PTPDFViewerActivity with a docName
 * and a file uri as extras. It then checks that the title comes from docName and that the viewer's
 * control holds the loaded document.
 */
package com.ixsatra.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** A PDF attachment opened in the viewer, under the title its opener gives it. */
@RunWith(RobolectricTestRunner.class)
public class PdfViewerTest {

    @Test
    public void aPdfOpensUnderItsNameWithItsDocument() throws Exception {
        File pdf = new File(RuntimeEnvironment.getApplication().getFilesDir(), "work-order-1001.pdf");
        try (OutputStream out = new FileOutputStream(pdf)) {
            // The text is written as ISO-8859-1, so each character becomes exactly one byte in the
            // file.
            out.write("%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.ISO_8859_1));
        }
        // The viewer reads the title from "docName" and the file from "uri", so both keys must
        // match.
        Intent intent = new Intent().putExtra("docName", "Work order 1001").putExtra("uri", Uri.fromFile(pdf));

        PTPDFViewerActivity viewer = Robolectric.buildActivity(PTPDFViewerActivity.class, intent).setup().get();

        assertEquals("Work order 1001", viewer.getTitle().toString());
        // The document must be non-null and be the same object that the control displays.
        assertTrue(viewer.pdfViewCtrl.getDoc() == viewer.pdfDoc && viewer.pdfDoc != null);
        com.ixsatra.app.Screens.tapMenu(viewer, "Fill in the form");
    }
}
