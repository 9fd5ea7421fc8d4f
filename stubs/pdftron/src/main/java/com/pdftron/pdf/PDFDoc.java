package com.pdftron.pdf;

import com.pdftron.common.PDFNetException;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the PDFTron SDK (not served; a renderer): a PDF document read from a stream, under
 * the member names the viewer calls (B isModified, T tryLock, U unlock, Q save, d close). Form
 * field values set through the tool manager are kept and written after the document's bytes on
 * save, as PDF comment lines.
 */
public class PDFDoc {
    private final byte[] bytes;
    private final Map<String, String> fieldValues = new LinkedHashMap<>();
    private boolean modified;
    private boolean locked;
    private boolean closed;

    public PDFDoc(InputStream stream) throws PDFNetException, IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = stream.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        bytes = out.toByteArray();
        if (!new String(bytes, 0, Math.min(5, bytes.length), StandardCharsets.ISO_8859_1).equals("%PDF-")) {
            throw new PDFNetException("not a PDF document");
        }
    }

    /** Whether the document changed since it was opened or saved. */
    public boolean B() throws PDFNetException {
        return modified;
    }

    /** Locks the document for writing; false if it is already locked. */
    public synchronized boolean T() throws PDFNetException {
        if (locked) {
            return false;
        }
        locked = true;
        return true;
    }

    /** Unlocks the document. */
    public synchronized void U() throws PDFNetException {
        locked = false;
    }

    /** Saves the document to the path (flags and progress monitor are not used here). */
    public void Q(String path, long flags, Object progressMonitor) throws PDFNetException, IOException {
        if (closed) {
            throw new PDFNetException("document closed");
        }
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(bytes);
            for (Map.Entry<String, String> field : fieldValues.entrySet()) {
                out.write(("\n% field " + field.getKey() + "=" + field.getValue()).getBytes(StandardCharsets.UTF_8));
            }
        }
        modified = false;
    }

    /** Closes the document. */
    public void d() throws PDFNetException {
        closed = true;
    }

    /** Sets a form field's value, as filling it in the viewer does. */
    public void setFieldValue(String name, String value) {
        fieldValues.put(name, value);
        modified = true;
    }

    public Map<String, String> getFieldValues() {
        return fieldValues;
    }
}
