/*
 * Callbacks that input controllers use to reach their host form: fetching CRM info, reporting
 * data, price and address changes, and asking to close.
 */
package com.zalvafen.isalehall.inputs;

import com.zalvafen.isalehall.net.Address;
import com.zalvafen.isalehall.net.Address.Area;
import com.zalvafen.isalehall.net.CRMInfo;

public interface AutoFormInputListener {
	CRMInfo onRequestCRMInfo();
	void onDataChanged();
	void onPriceChanged();
	void onAddressChanged(InputViewController inputVC, Area city, Area area, Address address);
	void onRequestClose();
}
