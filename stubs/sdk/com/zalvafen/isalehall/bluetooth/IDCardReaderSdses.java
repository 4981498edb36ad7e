// Stand-in for the Sdses ID-card reader SDK (the reader device can't be had): see SppIDCardReader.
package com.zalvafen.isalehall.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;

public class IDCardReaderSdses extends SppIDCardReader {
	public IDCardReaderSdses(Activity act, BluetoothDevice dev) {
		super(act, dev);
	}

	@Override
	String readCommand() {
		return "READ_SDSES";
	}
}
