/*
 * Lets the user pick compound types from a row of buttons built from the server's type list, tick
 * compounds in each type's list, and pass the ticked ones to a listener on confirm. onCreateView
 * inflates one of two layouts and starts loadCompoundTypes. Its callback adds one weighted button
 * per type and loads the first type's list, and each type button reloads the list through
 * loadCompoundList. Ticks are kept in selectedData across type switches and are matched by ID.
 * setPlanItemID is read when each list request is sent, so it is set before the dialog's view is
 * created.
 */
package com.zalvafen.isalehall.ui.dlg;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.Compound;
import com.zalvafen.isalehall.net.Compound.CompoundType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import network.ResultCallback;

import utility.Metrics;

public class CompoundSelectorDialog extends BaseDialog {
	/**
	 * Receives the ticked compounds as a new list on confirm; their order follows the hash set's
	 * iteration, not the order of clicks.
	 */
	public interface CompoundSelectedListener {
		public void onCompoundSelected(List<Compound> compound);
	}

	ListView listCompounds;
	View progressList;
	View progressTypes;
	LinearLayout groupTypeButtons;
	View groupList;
	View btnComfrim;
	List<Compound> listData;
	CompoundSelectedListener selectedListener;
	/**
	 * Ticks survive switching types because this set is never cleared; a compound fetched again as
	 * a new object still shows as ticked, since lookups compare IDs.
	 */
	Set<Compound> selectedData = new HashSet<Compound>();
	int planItemID;
	boolean isUsingPadUI;
	public void setPlanItemID(int planItemID) {
		this.planItemID = planItemID;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view;
		// The boolean resource chooses the pad layout or the lite layout, and loadCompoundTypes
		// also reads it to size the type buttons.
		isUsingPadUI = getResources().getBoolean(R.bool.use_pad_ui);
		if(isUsingPadUI)
			view = inflater.inflate(R.layout.dlg_compound_selector, null);
		else
			view = inflater.inflate(R.layout.dlg_compound_selector_lite, null);
		listCompounds = (ListView)view.findViewById(R.id.list_compounds);
		progressList = view.findViewById(R.id.progress_loading_list);
		progressTypes = view.findViewById(R.id.progress_loading_types);
		groupTypeButtons = (LinearLayout)view.findViewById(R.id.group_types);
		btnComfrim = view.findViewById(R.id.btn_confirm);
		groupList = view.findViewById(R.id.group_list);
		btnComfrim.setOnClickListener(onBtnComfrimClick);
		listCompounds.setAdapter(adapter);
		listCompounds.setOnItemClickListener(onListItemClick);
		loadCompoundTypes();
		return view;
	}
	
	View.OnClickListener onTypeButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			CompoundType type = (CompoundType)v.getTag();
			// Only the clicked button stays selected; its tag, set in loadCompoundTypes, carries
			// the type to load.
			for(int i=0;i<groupTypeButtons.getChildCount();i++){
				View btn = groupTypeButtons.getChildAt(i);
				btn.setSelected(btn == v);
			}
			loadCompoundList(type);
		}
	};
	
	void loadCompoundTypes() {
		// The list stays hidden until a type is chosen, and old buttons are removed so a repeated
		// call does not duplicate them.
		groupList.setVisibility(View.GONE);
		progressTypes.setVisibility(View.VISIBLE);
		groupTypeButtons.removeAllViews();
		Compound.listTypes(new ResultCallback<List<CompoundType>>(){
			@Override
			public void onResult(Boolean succeed, String message, List<CompoundType> data) {
				progressTypes.setVisibility(View.GONE);
				if(succeed) {
					// The weight sum equals the type count and each button has weight 1, so with 4
					// types each button takes a quarter of the width, less 5dp margins on each
					// side.
					groupTypeButtons.setWeightSum(data.size());
					for(CompoundType type : data) {
						Button btn = new Button(getActivity());
						btn.setBackgroundResource(R.drawable.button_option);
						btn.setTextColor(getResources().getColorStateList(R.color.option_text_color));
						btn.setText(type.Name);
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
								LinearLayout.LayoutParams.MATCH_PARENT);
						// The lite layout gets 10sp text and a fixed 60-pixel height instead of
						// matching the parent.
						if(!isUsingPadUI) {
							btn.setTextSize(10);
							btn.setHeight(15);
							lp = new LinearLayout.LayoutParams(0, 60);
						}
						lp.weight = 1;
						lp.leftMargin = lp.rightMargin = Metrics.dpToPixel(getActivity(), 5);
						btn.setTag(type);
						btn.setOnClickListener(onTypeButtonClick);
						groupTypeButtons.addView(btn, lp);
					}
					// The first type is preselected and its list loaded, so the dialog opens with
					// content; with no types the list group stays hidden.
					if(data.size()>0) {
						groupTypeButtons.getChildAt(0).setSelected(true);
						loadCompoundList(data.get(0));
					}
				} else {
					// On failure the server message is shown and no type buttons are added.
					new AlertDialog.Builder(getActivity()).setMessage(message).show();
				}
			}
		});
	}
	
	View.OnClickListener onBtnComfrimClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(selectedListener!=null) {
				List<Compound> lst = new ArrayList<Compound>();
				for(Compound item : selectedData) {
					lst.add(item);
				}
				selectedListener.onCompoundSelected(lst);
			}
			// The dialog closes whether or not a listener is set; allowing state loss lets it
			// dismiss after the activity has saved state.
			dismissAllowingStateLoss();
		}
	};
	
	
	/*
	 * when clicked to select or de-select an compound item.
	 * 当用户点击了选择或者取消选择某一个合约之后
	 */
	private AdapterView.OnItemClickListener onListItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			Compound item = listData.get(position);
			if(isItemSelected(item))
				removeItem(item);
			else
				addItem(item);
			// Confirm stays enabled only while something is ticked, and the refresh redraws the
			// checkmarks.
			btnComfrim.setEnabled(!selectedData.isEmpty());
			adapter.notifyDataSetChanged();
		}
	};
	
	/**
	 * A linear scan by ID, so an object from another load with the same ID counts as selected.
	 */
	boolean isItemSelected(Compound item) {
		for(Compound selected : selectedData) {
			if(selected.ID == item.ID)
				return true;
		}
		return false;
	}
	
	void addItem(Compound item) {
		if(!isItemSelected(item)) {
			selectedData.add(item);
			btnComfrim.setEnabled(true);
		}
	}
	
	void removeItem(Compound item) {
		// Removes the stored instance with the same ID, which may differ from item, and breaks
		// right away so iteration does not continue over the changed set.
		for(Compound selected : selectedData) {
			if(selected.ID == item.ID){
				selectedData.remove(selected);
				break;
			}
		}
		btnComfrim.setEnabled(!selectedData.isEmpty());
	}

	/**
	 * The list is shown again when the reply arrives, whatever succeed is; listData takes the
	 * returned data, and getCount treats null as empty.
	 */
	void loadCompoundList(CompoundType type) {
		groupList.setVisibility(View.VISIBLE);
		progressList.setVisibility(View.VISIBLE);
		listCompounds.setVisibility(View.GONE);
		Compound.list(planItemID, type.ID, new ResultCallback<List<Compound>>(){
			@Override
			public void onResult(Boolean succeed, String message, List<Compound> data) {
				progressList.setVisibility(View.GONE);
				listCompounds.setVisibility(View.VISIBLE);
				listData = data;
				adapter.notifyDataSetChanged();
			}
		});
	}
	
	BaseAdapter adapter = new BaseAdapter() {
		@Override
		public Object getItem(int position) {
			return listData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return listData.get(position).ID;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// A recycled row is reused, but its description listener is replaced on every bind so
			// it always refers to the current item.
			if(view == null)
				view = LayoutInflater.from(getActivity()).inflate(R.layout.view_text_with_question_button_and_checkmark, null);
			final Compound item = listData.get(position);
			TextView textName = (TextView)view.findViewById(R.id.text_content);
			textName.setText(item.Name);
			final View progressView = view.findViewById(R.id.progress_loading);
			final View btnDescription = view.findViewById(R.id.btn_description);
			View checkmark = view.findViewById(R.id.img_checkmark);
			// INVISIBLE keeps the checkmark's space, so the row text does not shift when toggled.
			checkmark.setVisibility(isItemSelected(item)?View.VISIBLE:View.INVISIBLE);
			btnDescription.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The button is hidden while the detail loads, so it cannot be tapped again
					// until the reply restores it.
					btnDescription.setVisibility(View.GONE);
					progressView.setVisibility(View.VISIBLE);
					Compound.getDetail(item.ID, new ResultCallback<String>() {
						@Override
						public void onResult(Boolean succeed, String message, String data) {
							btnDescription.setVisibility(View.VISIBLE);
							progressView.setVisibility(View.GONE);
							if(succeed){
								new MessageDialog(item.Name,data).show(getFragmentManager(), null);
							}
							else {
								new AlertDialog.Builder(getActivity()).setMessage(message).show();
							}
						}
					});
				}
			});
			return view;
		}

		@Override
		public int getCount() {
			// listData is null until the first list reply, so the list starts empty.
			return listData == null?0:listData.size();
		}
	};
	
	public void setOnCompoundSelectedListener(CompoundSelectedListener lis) {
		selectedListener = lis;
	}

	
	/**
	 * Entries are added directly, without the ID check in addItem; a null list is ignored. Called
	 * before the list loads, these show as checkmarks by ID.
	 */
	public void setSelectedCompounds(List<Compound> selectedCompounds) {
		if(selectedCompounds != null) {
			for(Compound item : selectedCompounds)
				selectedData.add(item);
		}
	}
}
