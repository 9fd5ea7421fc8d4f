package com.pdftron.common;

/**
 * Stand-in for the PDFTron SDK (not served; a renderer): a failure of a PDF call.
 */
public class PDFNetException extends Exception {
    public PDFNetException(String message) {
        super(message);
    }
}
