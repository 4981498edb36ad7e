// Stand-in for the ChinaVision ID-card reader SDK (the reader device can't be had): see SppIDCardReader.
package com.zalvafen.isalehall.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;

public class IDCardReaderChinaVision extends SppIDCardReader {
	public IDCardReaderChinaVision(Activity act, BluetoothDevice dev) {
		super(act, dev);
	}

	@Override
	String readCommand() {
		return "READ_CVR";
	}
}
