/*
 * Stand-in for the tablet maker's interface library, which no registry serves: the barcode
 * callback an app hands to UgBleFactory.setScanBarCodeImpl.
 */
package com.ugee.pentabletinterfacelibrary;

public interface IScanningBarcode {
    void sendBarcodeCallBack(String barcode);
}
