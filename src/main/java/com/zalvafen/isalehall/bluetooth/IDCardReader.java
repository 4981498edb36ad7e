package com.zalvafen.isalehall.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;

public abstract class IDCardReader {
	
	BluetoothDevice device;
	Activity activity;
	
	protected String message;
	
	protected Activity getActivity() {
		return activity;
	}
	
	protected BluetoothDevice getDevice() {
		return device;
	}
	
	public String getMessage() {
		return message;
	}
	
	public IDCardReader(Activity act, BluetoothDevice dev) {
		activity = act;
		device = dev;
	}
	
	/**
	 * Picks the implementation by Bluetooth name: the prefixes "SS" and "YADR" plus four exact
	 * names. Returns null for any other name, or if the ChinaVision constructor throws.
	 */
	public static IDCardReader createReaderForDevice(Activity act, BluetoothDevice dev) {
		String name = dev.getName();
		// A device whose name is not known (null) is no reader, as in isSupporting.
		if (name == null) return null;
		IDCardReader reader = null;
		if (name.startsWith("SS")) {
			reader = new IDCardReaderSdses(act, dev);
		} else if (name.equals("CVR-100B") 
				|| name.equals("IDCReader")
				|| name.equals("COM2")
				|| name.equals("BOLUTEK")) {
			try {
				reader = new IDCardReaderChinaVision(act, dev);
			} catch (Exception e) {

			} 
		} else if (name.startsWith("YADR")) {
			reader = new IDCardReaderYAST(act, dev);
		}
		
		return reader;
	}
	
	/**
	 * This must accept exactly the names createReaderForDevice handles. Keep the two lists the
	 * same. A device whose name is not known (null) is no reader.
	 */
	public static boolean isSupporting(BluetoothDevice dev) {
		String name = dev.getName();
		return name != null && (name.startsWith("SS")
				|| name.equals("CVR-100B") 
				|| name.equals("IDCReader")
				|| name.equals("COM2")
				|| name.equals("BOLUTEK")
				|| name.startsWith("YADR"));
	}
	
	public abstract boolean connect();
	public abstract IDCardInfo read();
	public abstract void disconnect();
}
