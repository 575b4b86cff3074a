package com.lorrafen.apps.agave.utils;

/**
 * The text a scanner app read from a barcode, as handed back to BarcodeScanner.parseActivityResult.
 */
public class ScanResult {

    private final String contents;

    public ScanResult(String contents) {
        this.contents = contents;
    }

    public String getContents() {
        return contents;
    }
}
