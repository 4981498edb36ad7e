/*
 * Helps the user pick an installation address by narrowing to a city, then a district, then a
 * keyword search, and shows the chosen address's telecom resources in an embedded
 * AddressResourceFragment. Each onStart runs loadAreas, whose reply selects a city; selectArea
 * runs loadSubAreas, whose reply selects a district; selectSubArea runs loadAddresses, whose reply
 * selects the first match. selectAddress then enables confirm and loads resources into the
 * fragment. District and address replies are compared with the current selection, so a late answer
 * for an earlier choice is dropped. Confirm reports the selection to the Listener and dismisses.
 */
package com.zalvafen.isalehall.ui.dlg;

import android.app.AlertDialog;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.Address;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import network.ResultCallback;

import utility.Keyboard;
import utility.Metrics;

/**
 * 地址列表的对话框，方便用户在输入安装地址时选择
 */
public class AddressListDialog extends BaseDialog {
	
	public interface Listener{
		/**
		 * 当地址被选中/选择后触发
		 * @param city 所属的地市
		 * @param area 所属的区县
		 * @param address 最终选中的地址
		 * @param keywords 检索地址所用的关键字
		 */
		void onAddressSelected(Address.Area city, Address.Area area, Address address, String keywords);
	}
	Listener listener;

	// 首选的城市，如果设置为-1，则不对城市做任何预选
	int preferredArea = -1;
	// 首选的区县，如果设置为-1，则不对区县做任何预选
	int preferredSubArea = -1;
	// 默认检索的关键字
	String preferredKeywords = null;
	
	View btnConfirm;
	FrameLayout groupResources;
	/**
	 * These hold the current choices: the district and address replies compare their captured city
	 * and district against them, and confirm passes them on. selectedAddress is cleared whenever a
	 * new search starts.
	 */
	Address.Area selectedArea;
	Address.Area selectedSubArea;
	Address selectedAddress;
	
	View progressLoading;
	TextView textAreaName, textSubAreaName;
	ListView listAddress;
	EditText editKeywords;
	/**
	 * These lists back the pickers and the address list; each is null while loading, which makes
	 * the picker buttons do nothing and empties the list.
	 */
	List<Address.Area> areas;
	List<Address.Area> subAreas;
	List<Address> addresses;
	AddressResourceFragment fragResources;
	
	/**
	 * A preferred ID takes effect only at the next loadAreas or loadSubAreas reply and is reset to
	 * -1 there. Setting one after the lists have loaded therefore waits for the next onStart or
	 * city change.
	 */
	public int getPreferredArea(){ return preferredArea; }
	public int getPreferredSubArea(){ return preferredSubArea; }
	public void setPreferredArea(int city){ preferredArea = city; }
	public void setPreferredSubArea(int area){ preferredSubArea = area; }

	public AddressListDialog(){
	}

	public AddressListDialog(Listener callback){
		listener = callback;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dlg_address_list, null);

		view.findViewById(R.id.btn_select_city).setOnClickListener(onSelectCityClick);
		view.findViewById(R.id.btn_select_area).setOnClickListener(onSelectAreaClick);
		editKeywords = (EditText)view.findViewById(R.id.edit_keywords);
		textAreaName = (TextView)view.findViewById(R.id.text_city_title);
		textSubAreaName = (TextView)view.findViewById(R.id.text_area_title);
		listAddress = (ListView)view.findViewById(R.id.list_address);
		// The adapter reads the addresses field directly, so every change to that field is
		// followed by notifyDataSetChanged.
		listAddress.setAdapter(adapter);
		listAddress.setOnItemClickListener(onAddressClick);
		listAddress.setOnItemLongClickListener(onAddressLongClick);
		editKeywords.setOnEditorActionListener(onSearchEditAction);
		editKeywords.setText(preferredKeywords);
		progressLoading = view.findViewById(R.id.progress_loading);
		btnConfirm = view.findViewById(R.id.btn_confirm);
		btnConfirm.setOnClickListener(onBtnConfirmClick);
		view.findViewById(R.id.btn_search).setOnClickListener(onBtnSearchClick);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The resource fragment is declared in the dialog's layout and found by ID through the
		// fragment manager; selectAddress depends on this field being set here.
		fragResources = (AddressResourceFragment)getFragmentManager().findFragmentById(R.id.frag_resources);
	}
	
	@Override
    public void onDestroyView() {
	    super.onDestroyView();
	    // The layout fragment is removed explicitly when the view is destroyed;
	    // commitAllowingStateLoss lets the removal run even after the activity has saved its
	    // state.
	    getFragmentManager().beginTransaction().remove(fragResources).commitAllowingStateLoss();
	    fragResources = null;
    }

	@Override
    public void onStart() {
	    super.onStart();
	    // Every start reloads from the top: city, then district, then addresses. This puts the
	    // preferred keywords back in the box and clears any results.
	    loadAreas();
    }

	/**
	 * 加载地市列表。在加载完成后会自动选择第一项，或者自动匹配preferredArea指定的项目 
	 */
	void loadAreas(){
		// 清空地市列表
		areas = null;
		subAreas = null;
		textAreaName.setText("加载中…");
		textSubAreaName.setText("加载中…");
		// Confirm stays disabled until a search reply selects an address.
		btnConfirm.setEnabled(false);
		editKeywords.setText(preferredKeywords);
		addresses = null;
		adapter.notifyDataSetChanged();
		
		// Parent ID 0 asks for the top-level list, the cities; loadSubAreas passes a city ID
		// instead.
		Address.listAreas(0, new ResultCallback<List<Address.Area>>(){
			@Override
            public void onResult(Boolean succeed, String message, List<Address.Area> data) {
				// On failure nothing changes: both labels keep their loading text, the pickers
				// stay inactive, and only another onStart retries.
				if(succeed){
					areas = data;
					// 设置默认的地市，如果指定了preferredArea，则选定之；否则，默认选择第一项
					Address.Area defaultSelectedArea = areas.isEmpty() ? null : areas.get(0);
					// Only a positive preference is looked up, and an unknown ID keeps the first
					// city. With preferredArea 12 and cities with IDs 10 and 12, the second city
					// is chosen and the field drops to -1, so the next reload picks the first
					// city.
					if(preferredArea > 0){
						for(Address.Area city : areas){
							if(city.ID == preferredArea){
								defaultSelectedArea = city;
								break;
							}
						}
						// 首选项值为一次性效果。设置该值后自动还原为-1
						preferredArea = -1;
					}
					
					// 选择地市。这一步操作会同时加载该地市下的区县
					selectArea(defaultSelectedArea);
				}
            }
		});
	}
	void selectArea(Address.Area area){
		selectedArea = area;
		// A null city, which comes from an empty list, leaves the label and the districts
		// untouched, so nothing further loads.
		if(area != null){
			textAreaName.setText(area.Title);
			loadSubAreas();
		}
	}
	OnClickListener onSelectCityClick = new OnClickListener(){
		@Override
        public void onClick(View v) {
	        // The picker opens only once the cities have loaded; its items follow the order of
	        // areas, so which indexes that list directly.
	        if(areas != null){
	        	String[]items = new String[areas.size()];
	        	for(int i = 0; i < items.length; ++i){
	        		items[i] = areas.get(i).Title;
	        	}
	        	
	        	new AlertDialog.Builder(getActivity())
	        		.setItems(items, new DialogInterface.OnClickListener() {
	        			@Override
				        public void onClick(DialogInterface dialog, int which) {
			                selectArea(areas.get(which));
	        			}
	        		})
	        		.show();
	        }
        }
	};

	/**
	 * 加载当前地市下的区县列表。
	 * 在地市名称改变或地市列表重新加载时，区县列表也随之清空。
	 * 区县列表加载完成后会自动选择第一项或匹配preferredSubArea
	 */
	void loadSubAreas(){
		subAreas = null;
		textSubAreaName.setText("加载中…");
		btnConfirm.setEnabled(false);
		addresses = null;
		adapter.notifyDataSetChanged();
		
		final Address.Area area = selectedArea;
		// This needs selectedArea to be non-null; selectArea calls it only when it has a city.
		Address.listAreas(area.ID, new ResultCallback<List<Address.Area>>(){
			@Override
            public void onResult(Boolean succeed, String message, List<Address.Area> data) {
				// The districts of a city no longer selected are dropped.
				if(succeed && area == selectedArea){
					subAreas = data;
					// 设置默认的区县，如果指定了preferredSubArea，则选定之；否则，默认选择第一项
					Address.Area defaultSelectedSubArea = data.isEmpty() ? null : data.get(0);
					// The district preference follows the same one-shot rule as the city. An empty
					// district list passes null to selectSubArea, which stops before any address
					// search.
					if(preferredSubArea > 0){
						for(Address.Area subarea : subAreas){
							if(subarea.ID == preferredSubArea){
								defaultSelectedSubArea = subarea;
								break;
							}
						}
						preferredSubArea = -1;
					}
					selectSubArea(defaultSelectedSubArea);
				}
            }});
	}
	
	OnClickListener onSelectAreaClick = new OnClickListener(){
		@Override
        public void onClick(View v) {
	        if(subAreas != null){
	        	String[]items = new String[subAreas.size()]; 
	        	for(int i = 0; i < items.length; ++i){
	        		items[i] = subAreas.get(i).Title;
	        	}
	        	new AlertDialog.Builder(getActivity())
	        	.setItems(items, new DialogInterface.OnClickListener() {
	        		@Override
			        public void onClick(DialogInterface dialog, int which) {
		                selectSubArea(subAreas.get(which));
	        		}
	        	})
	        	.show();
	        }
        }
	};
	/**
	 * A null district keeps the loading text that loadSubAreas put on the label, and no search
	 * runs.
	 */
	void selectSubArea(Address.Area area){
		selectedSubArea = area;
		if(selectedSubArea != null){
			textSubAreaName.setText(area.Title);
			addresses = null;
			adapter.notifyDataSetChanged();
			loadAddresses();
		}
	}
	
	OnClickListener onBtnSearchClick = new OnClickListener(){
		@Override
        public void onClick(View v) {
			Keyboard.hideKeyboard(getActivity());
			loadAddresses();
        }
	};

	// 在关键字文本框中按下回车键的时候自动执行搜索
	TextView.OnEditorActionListener onSearchEditAction = new TextView.OnEditorActionListener() {
		@Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Any editor action, not only the search key, triggers the search. The keyboard is
			// hidden 100 ms later, after the search has begun, and returning true consumes the
			// action.
			editKeywords.postDelayed(new Runnable(){
				@Override
                public void run() {
					Keyboard.hideKeyboard(getActivity());
                }}, 100);
			loadAddresses();
			return true;
        }
	};

	/**
	 * 根据指定的关键字和区县名称重新加载地址列表
	 */
	void loadAddresses(){
		// Empty keywords never reach the server; the keyboard is raised to ask for input instead.
		// Without a selected city and district nothing is searched; picking the district searches.
		if(editKeywords.getText().length() == 0){
			Keyboard.showKeyboard(editKeywords);
		}
		else if(selectedArea != null && selectedSubArea != null){
			// The keyword box stays disabled until the reply arrives, so the text being searched
			// cannot change mid-request.
			progressLoading.setVisibility(View.VISIBLE);
			editKeywords.setEnabled(false);
			selectedAddress = null;
			btnConfirm.setEnabled(false);
			final Address.Area area = selectedArea, subArea = selectedSubArea;
			Address.listAddresses(area.ID, subArea.ID, editKeywords.getText().toString(), new ResultCallback<List<Address>>(){
				@Override
                public void onResult(Boolean succeed, String message, List<Address> data) {
					// The spinner and the keyword box are restored for every reply, including
					// failed and dropped ones.
					progressLoading.setVisibility(View.GONE);
					editKeywords.setEnabled(true);
					// Dropped when the city or district changed meanwhile.
					if(succeed && area == selectedArea && subArea == selectedSubArea){
						addresses = data;
						adapter.notifyDataSetChanged();
						// The first match is selected at once, which enables confirm and loads its
						// resources; an empty result leaves confirm disabled.
						if(addresses.size() > 0){
							selectAddress(addresses.get(0));
						}
					}
                }
				
			});
		}
	}
	/**
	 * 地址单元格点击事件处理方法
	 */
	OnItemClickListener onAddressClick = new OnItemClickListener(){
		@Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			selectAddress(addresses.get(position));
        }
	};

	/**
	 * 长按地址列表选项时，使用剪切板管理器进行复制
	 */
	OnItemLongClickListener onAddressLongClick = new OnItemLongClickListener(){
		@Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                final int position, long id) {
			// A long press copies the title to the clipboard, vibrates for 200 ms where the device
			// can, and puts the title in the keyword box without searching. Returning true stops a
			// normal click from also firing.
			String text = addresses.get(position).Title;
			ClipboardManager cm = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
			cm.setPrimaryClip(ClipData.newPlainText("安装地址", text));
			
			Vibrator vib = (Vibrator) getActivity().getSystemService(Service.VIBRATOR_SERVICE);
			if(vib.hasVibrator()){
				vib.vibrate(200);
			}
			
			editKeywords.setText(text);
			editKeywords.clearFocus();
			editKeywords.requestFocus();
			return true;
        }
	};
	BaseAdapter adapter = new BaseAdapter(){

		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view;
            // A recycled row is reused only when it is a TextView; otherwise a padded row at least
            // 50 dp high is built.
            if(convertView != null && convertView instanceof TextView){
            	view =(TextView)convertView;
            }
            else{
            	view = new TextView(getActivity());
            	int dp10 = Metrics.dpToPixel(getActivity(), 10f);
 				view.setPadding(dp10, dp10, dp10, dp10);
            	view.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            	view.setMinHeight(Metrics.dpToPixel(getActivity(), 50f));
            	view.setBackgroundResource(R.drawable.bg_transparent_clickable);
            }
            Address address = addresses.get(position);
            view.setText(address.Title);
	        return view;
        }

		@Override
        public long getItemId(int position) {
	        return addresses.get(position).ID;
        }

		@Override
        public Object getItem(int position) {
	        return addresses.get(position);
        }

		@Override
        public int getCount() {
	        // A null list counts as empty, which is how the loads above clear the rows.
	        return addresses  == null ? 0 : addresses.size();
        }
		
	};

	/**
	 * 在地址选择时，重新加载标记对应地址的小区资源信息
	 * @param address 新选中的地址对象
	 */
	void selectAddress(Address address){
		// This needs fragResources and selectedArea to be set; the address supplies its site and
		// its own ID for the resource lookup.
		selectedAddress = address;
		btnConfirm.setEnabled(true);
		fragResources.setSiteName(address.SiteName);
		fragResources.loadResources(selectedArea.ID, selectedAddress.SiteID, selectedAddress.ID);
	}
	OnClickListener onBtnConfirmClick = new OnClickListener(){

		@Override
		public void onClick(View v) {
			// The keywords passed are the box's current text, which may differ from those used for
			// the last search. A dialog the system recreated has no listener; confirm only closes it.
			if(listener != null)
				listener.onAddressSelected(selectedArea, selectedSubArea, selectedAddress, editKeywords.getText().toString());
			dismiss();
		}
		
	};

	@Override
	public void onResume() {
		super.onResume();
		// 友盟统计
		MobclickAgent.onPageStart(this.getClass().getName());
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getClass().getName());
	}

	/**
	 * 设置默认填充的关键字
	 * @param keywords 默认填充的字符串
	 */
	public void setPreferredKeywords(String keywords) {
		// Before the view exists, the keywords wait for onCreateView; after that they show at
		// once. loadAreas also writes them back into the box on each onStart.
		preferredKeywords = keywords;
		if(editKeywords != null){
			editKeywords.setText(preferredKeywords);
		}
	}
	
}
