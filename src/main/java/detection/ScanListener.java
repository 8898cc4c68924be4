package detection;

import barcode.ScanResult;

/** Told of each code decoded from a camera frame; called on the frame-processing thread. */
public interface ScanListener {

    void onScanResult(ScanResult detection);
}
