/*
 * Section whose content is a plain empty View and whose refresh() is the inherited empty one, so
 * setting an order changes nothing on screen.
 */
package com.zalvafen.isalehall.ui.section;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class PriceSection extends BaseSection {

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
		return new View(getActivity());
	}
	
}
