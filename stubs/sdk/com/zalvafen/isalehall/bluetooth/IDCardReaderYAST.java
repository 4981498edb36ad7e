// Stand-in for the YAST ID-card reader SDK (the reader device can't be had): see SppIDCardReader.
package com.zalvafen.isalehall.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;

public class IDCardReaderYAST extends SppIDCardReader {
	public IDCardReaderYAST(Activity act, BluetoothDevice dev) {
		super(act, dev);
	}

	@Override
	String readCommand() {
		return "READ_YAST";
	}
}
