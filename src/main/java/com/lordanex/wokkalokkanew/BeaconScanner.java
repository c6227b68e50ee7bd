/*
 * Scans for Bluetooth LE advertisements, finds iBeacon-format frames, and reports each one's UUID,
 * major, minor and estimated distance to NativeFunctions.onBeaconDetected. The static start and
 * stop methods keep at most one scanner in the instance field. start builds it from
 * MainActivity.inst and keeps it only if the scan actually began. Below API 21 scanning uses the
 * adapter's LeScanCallback, and from API 21 on it uses BluetoothLeScanner; stopScan picks the
 * matching path with the same SDK check. Both callbacks pass the raw advertisement bytes to the
 * static parseScanData, which locates the frame, decodes its fields and passes them on.
 */
package com.lordanex.wokkalokkanew;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public  class BeaconScanner {
  private final Activity context;
  
  /**
   * Both callbacks are kept as fields so that stopping can pass the same callback object that was
   * registered; scanCallback is used from API 21 on, leCallback below it.
   */
  @SuppressLint("MissingPermission")
  BluetoothAdapter.LeScanCallback leCallback;
  ScanCallback scanCallback;
  private BluetoothLeScanner scanner;
  
  /**
   * Indexed by a 4-bit nibble value from 0 to 15 to get its uppercase hex digit.
   */
  final static private char[] hexArray = "0123456789ABCDEF".toCharArray();

  /**
   * The single live scanner; null means no scan is running, and isStart reports exactly that.
   */
  private static BeaconScanner instance = null;
  
  
  private static String TAG = "BeaconScanner"; 
  /**
   * Gates most logging in this class; the unsupported-SDK message in startScan is logged
   * regardless.
   */
  private static boolean DEBUG = true;

  /**
   * Set by startScan and reused by stopScan18, so the same adapter both starts and stops the
   * legacy scan.
   */
  private BluetoothAdapter adapter_;
  
  static public boolean isStart()
  {
	  return instance != null;
  }
  
  static public void start()
  {
	  // Stopping first means repeated start calls never leave an older scan running alongside the
	  // new one.
	  stop();
	  if(DEBUG) Log.i(TAG, "Starting...");
	  instance = new BeaconScanner(MainActivity.inst);
	  // If the scan could not begin (SDK too old, no adapter, or Bluetooth off), the instance is
	  // dropped, so isStart stays false and start has to be called again, for example after the
	  // user enables Bluetooth.
	  if(!instance.startScan())
	  {
		  instance = null;
	  }
 	  
  }
  
  static public void stop()
  {
	  if(instance != null)
	  {
		  if(DEBUG) Log.i(TAG, "Stopping...");
		  instance.stopScan();
		  instance = null;
	  }
  }
  
  private BeaconScanner(Activity context)
  {
	  this.context = context; 
  }
  
  /**
   * Uses getDefaultAdapter from API 21 on and the BLUETOOTH_SERVICE manager below it; startScan
   * treats a null result as no usable Bluetooth.
   */
  @SuppressWarnings("deprecation")
  private BluetoothAdapter createAdapter()
  {
	  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return BluetoothAdapter.getDefaultAdapter();
	  } else {
			BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			return  bluetoothManager.getAdapter();
	  }
  }  
  
  private boolean startScan()
  {
	  // LE scanning needs API 18, so older systems fail at once without touching the adapter.
	  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
		  Log.i(TAG, "SDK not supported: " + Build.VERSION.SDK_INT);
		  return false;
	  }
	  adapter_ = createAdapter();
	  // Scanning starts only with an existing, enabled adapter; otherwise the system's
	  // enable-Bluetooth request screen is opened and false is returned, so start keeps no
	  // scanner.
	  if (adapter_ != null && adapter_.isEnabled()) {
		  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			  startScan21();
		  } else {
			  startScan18();
		  }
		  return true;
	  } else {
		  if(DEBUG) Log.i(TAG, "Request access");
		  Intent requestBluetoothIntent = new Intent(
				  "android.bluetooth.adapter.action.REQUEST_ENABLE");
		  context.startActivity(requestBluetoothIntent);
	  }  
	  
	  return false;
  }
  
  @SuppressLint("MissingPermission")
  @SuppressWarnings("deprecation")
  private void startScan18()
  {
	  // The legacy callback delivers the raw advertisement bytes directly with the RSSI.
	  leCallback =new  BluetoothAdapter.LeScanCallback() {
		  public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
			  parseScanData(scanRecord, rssi, device);
		  }
	  }; 
	  adapter_.startLeScan(leCallback);
  }
  
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  @SuppressLint("MissingPermission")
  private void startScan21()
  {
	  scanCallback = new ScanCallback() {
		 @Override
		public void onScanResult(int callbackType,final ScanResult result) {
			  ScanRecord record = result.getScanRecord();
			  // Results without a scan record carry no payload to parse and are skipped.
			  if (record == null) {
				  return;
			  }
			  parseScanData(record.getBytes(), result.getRssi(), result.getDevice());
		};
		
	  };
	  // The scanner is kept for stopScan21, which skips stopping if the scanner was never
	  // obtained.
	  scanner = adapter_.getBluetoothLeScanner();
	  scanner.startScan(scanCallback);
  }
  
  
  private void stopScan()
  {
	  // Uses the same SDK test as startScan, so the stop call matches the callback style that was
	  // started.
	  if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		  stopScan21();
	  else
		  stopScan18();
  }
  
	@SuppressLint("MissingPermission")
	@SuppressWarnings("deprecation")
	private void stopScan18() {
		adapter_.stopLeScan(leCallback);
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@SuppressLint("MissingPermission")
	private void stopScan21() {
			if (scanner != null)
				scanner.stopScan(scanCallback);
	}
  /**
   * Searches offsets 2 to 5 for the two-byte iBeacon marker at startByte+2 and startByte+3. It
   * then reads the frame relative to that offset: UUID at +4..+19, major at +20..+21, minor at
   * +22..+23 and signed tx power at +24. Null data, no marker, a recognised proprietary layout or
   * a too-short record all end silently without reporting anything.
   */
  private static void parseScanData(byte[] scanData, int rssi, final BluetoothDevice device) {
    if (scanData == null) {
      return;
    }
    int startByte = 2;
    boolean patternFound = false;
    // The startByte+3 bound keeps every four-byte comparison inside the array; if the loop ends
    // without a match, patternFound stays false.
    while (startByte <= 5 && startByte + 3 < scanData.length) {
      if (((int) scanData[startByte + 2] & 0xff) == 0x02 && //Identifies an iBeacon
          ((int) scanData[startByte + 3] & 0xff) == 0x15) { //Identifies correct data length
        patternFound = true;
        break;
      }
      else if (((int) scanData[startByte] & 0xff) == 0x2d && //Identifies an Estimote beacon
          ((int) scanData[startByte + 1] & 0xff) == 0x24 &&
          ((int) scanData[startByte + 2] & 0xff) == 0xbf &&
          ((int) scanData[startByte + 3] & 0xff) == 0x16) {
    	  if(DEBUG) Log.d(TAG, "This is a proprietary Estimote beacon advertisement that does not meet the iBeacon standard.  Identifiers cannot be read.");
        // A proprietary layout ends the whole search at once instead of trying later offsets.
        return;
      } else if (((int) scanData[startByte] & 0xff) == 0xad && //Identifies an Gimbal beacon
          ((int) scanData[startByte + 1] & 0xff) == 0x77 &&
          ((int) scanData[startByte + 2] & 0xff) == 0x00 &&
          ((int) scanData[startByte + 3] & 0xff) == 0xc6) {
    	  if(DEBUG) Log.d(TAG, "This is a proprietary Gimbal beacon advertisement that does not meet the iBeacon standard.  Identifiers cannot be read.");
        return;
      }
      startByte++;
    }

    if (patternFound == false) {
      //This is not an iBeacon
      return;
    }

    // Byte startByte+24 must exist; with the marker at offset 5 the record needs at least 30
    // bytes.
    if (scanData.length <= startByte + 24) {
      return;
    }

    // These are big-endian 16-bit values: bytes 0x01 and 0x02 give 1*256+2 = 258, and masking with
    // 0xff keeps each byte unsigned.
    int major = (scanData[startByte+20] & 0xff) * 0x100 + (scanData[startByte+21] & 0xff);
    int minor = (scanData[startByte+22] & 0xff) * 0x100 + (scanData[startByte+23] & 0xff);
    // A byte of 0xC5 gives -59.
    int txPower = (int) scanData[startByte+24]; // this one is interpreted as signed
    byte[] uuidBytes = new byte[16];
    System.arraycopy(scanData, startByte+4, uuidBytes, 0, 16);
    String hexString = bytesToHex(uuidBytes);

    // The 32 hex digits are grouped 8-4-4-4-12 with hyphens, in the usual UUID text layout.
    String uuid =  hexString.substring(0,8) + "-" +
            hexString.substring(8,12) + "-" +
            hexString.substring(12,16) + "-" +
            hexString.substring(16,20) + "-" +
            hexString.substring(20,32);
    double proximity = calculateAccuracy(txPower, rssi);
    detectedBeacon(device, uuid, major, minor, proximity);

  }

	/**
	 * Forwards to the native side with the device's name, which Android may report as null when no
	 * name is known.
	 */
	private static void detectedBeacon(final BluetoothDevice device, final String uuid, final int major, final int minor, final double proximity) {
		if (DEBUG)
			Log.i(TAG, uuid + " Minor:" + major + " Major:" + minor + "  Distance: " + proximity + " Name: " + device.getName());

		NativeFunctions.onBeaconDetected(device.getName(), uuid, major, minor, proximity);
	}


  private static double calculateAccuracy(int txPower, double rssi) {
    if (rssi == 0) {
      return -1.0; // if we cannot determine accuracy, return -1.
    }

    // With ratio = rssi/txPower, a ratio below 1 is raised to the 10th power: rssi -50 and txPower
    // -59 give 0.847^10 ≈ 0.19. A ratio of 1 or more uses the second formula: equal values give
    // ratio 1 and 0.89976 + 0.111 = 1.01076.
    double ratio = rssi*1.0/txPower;
    if (ratio < 1.0) {
      return Math.pow(ratio,10);
    }
    else {
      double accuracy =  (0.89976)*Math.pow(ratio,7.7095) + 0.111;
      return accuracy;
    }
  }


  /**
   * Writes each byte as two uppercase hex characters, high nibble first, so 0xAB becomes "AB" and
   * the output is twice the input length.
   */
  private static String bytesToHex(byte[] bytes) {
    char[] hexChars = new char[bytes.length * 2];
    for ( int j = 0; j < bytes.length; j++ ) {
      int v = bytes[j] & 0xFF;
      hexChars[j*2] = hexArray[v >>> 4];
      hexChars[j*2 + 1] = hexArray[v & 0x0F];
    }
    return new String(hexChars);
  }

}
