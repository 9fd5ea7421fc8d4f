package me.dm7.barcodescanner.zxing.sample;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.Result;
import com.ixsatra.app.intents.FAINTENT;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Full-screen barcode scanner on the camera. The scanned text goes back to the caller as the
 * "barcode" extra of a RESULT_OK result; leaving without a scan gives RESULT_CANCELED.
 */
public class ScannerActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {

    /** Asks the showing list to scan a barcode into its search text. */
    public static class BarcodeScanToSearch extends FAINTENT {
    }

    /** Asks the showing form to scan a barcode into one of its fields. */
    public static class BarcodeScanToInput extends FAINTENT {
    }

    private ZXingScannerView scannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scannerView = new ZXingScannerView(this);
        setContentView(scannerView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        scannerView.stopCamera();
    }

    @Override
    public void handleResult(Result result) {
        Intent data = new Intent();
        data.putExtra("barcode", result.getText());
        setResult(Activity.RESULT_OK, data);
        finish();
    }
}
