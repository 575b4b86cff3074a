package com.lorrafen.apps.agave.utils;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

/**
 * Hands a scan to a barcode scanner app by intent and reads its answer. The fragment that starts
 * the scan gets the answer in onActivityResult and passes it to parseActivityResult.
 */
public class BarcodeScanner {

    public static final String SCAN_ACTION = "com.google.zxing.client.android.SCAN";
    public static final String QR_CODE_TYPES = "QR_CODE_MODE";
    public static final int REQUEST_CODE = 2001;

    private final Fragment fragment;

    public BarcodeScanner(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Starts the scanner app in the given scan mode. Without a scanner app a toast says so.
     */
    public void initiateScan(String scanMode) {
        Intent intent = new Intent(SCAN_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("SCAN_MODE", scanMode);
        try {
            fragment.startActivityForResult(intent, REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(fragment.getActivity(), "No barcode scanner app is installed", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the scanned text for a finished scan of this class, or null for another request,
     * a cancelled scan or no answer.
     */
    public static ScanResult parseActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || resultCode != Activity.RESULT_OK || data == null) {
            return null;
        }
        return new ScanResult(data.getStringExtra("SCAN_RESULT"));
    }
}
