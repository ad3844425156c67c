/*
 * The scan is launched through IntentIntegrator bound to this support fragment, so its result
 * comes back to this fragment's onActivityResult. That method puts the read text into txtScanCode,
 * or shows a short toast when nothing was read.
 */
package com.evrevik.sdocksdriver.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.evrevik.sdocksdriver.R;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

/**
 * Starts a barcode scan as soon as it is shown and then displays the code that was read.
 */
public class ScanFragment extends Fragment {
    private TextView txtScanCode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scan, container, false);
        txtScanCode = view.findViewById(R.id.txtScanCode);
        // Runs on every view creation, so returning to this fragment starts a new scan.
        IntentIntegrator.forSupportFragment(this).initiateScan();
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        try {
            // parseActivityResult gives null for a request code that is not the scanner's, and a
            // cancelled scan gives null contents; both cases end in the toast.
            if (scanningResult == null || scanningResult.getContents() == null) {
                throw new NoScanResultException("No scan data received!");
            }
            txtScanCode.setText(scanningResult.getContents());
        } catch (NoScanResultException e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
