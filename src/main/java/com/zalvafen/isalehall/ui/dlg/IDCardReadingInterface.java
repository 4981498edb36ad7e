/*
 * Callback that receives the ID card a reading dialog obtained.
 */
package com.zalvafen.isalehall.ui.dlg;

import com.zalvafen.isalehall.bluetooth.IDCardInfo;

public interface IDCardReadingInterface {
	void onReadResult(IDCardInfo cardinfo);
}
