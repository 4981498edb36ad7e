/*
 * Lets the user obtain an ID card's details in one of two ways. The first fetches the company's
 * index of scanned cards and resolves a tapped entry through the server. The second reads a card
 * from a bonded Bluetooth reader on a worker thread. Both paths end by handing an IDCardInfo to
 * the listener and dismissing the dialog. Each resume reloads the index, re-checks which readers
 * are paired, and replays a Bluetooth outcome that arrived while the dialog was paused. While a
 * read runs, the back button and cancelling are disabled until success or error restores them.
 */
package com.zalvafen.isalehall.ui.dlg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.bluetooth.IDCardInfo;
import com.zalvafen.isalehall.bluetooth.IDCardReader;
import com.zalvafen.isalehall.net.Account;
import com.zalvafen.isalehall.net.DataPage;
import com.zalvafen.isalehall.net.People;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import network.ResultCallback;

@SuppressLint("InflateParams")
public class IDCardReaderDialog extends BaseDialog{

	/**
	 * Receives the card from either path; it stays null when the no-argument constructor is used,
	 * so each call site checks it first.
	 */
	IDCardReadingInterface listener;
	static final int Color_Green = 0xFF00FF00;
	static final int Color_Blue = 0xFF0000FF;
	static final int Color_Gray = 0xFFDDDDDD;
	static long lastCloseTime = System.currentTimeMillis();
	TextView textBlutoothStatus;
	protected static DataPage<People.IDCardIndexItem> data;
	/**
	 * Rows for the adapter, replaced as a whole by reloadIDCardList; null until the first
	 * successful load, which getCount treats as zero rows.
	 */
	List<People.IDCardIndexItem> listData;
	ListView listView;
	View btnScan;
	View progressScan;
	/**
	 * Set true in onResume and false in onPause. A Bluetooth result that arrives while the dialog
	 * is paused waits in pendingResult for the next resume.
	 */
	boolean isShowing = false;
	/**
	 * Holds the UI-thread runnable of a Bluetooth outcome that arrived while paused; onResume runs
	 * it once and then clears it.
	 */
	Runnable pendingResult;
	public IDCardReaderDialog() {
	}
	public IDCardReaderDialog(IDCardReadingInterface callback) {
		listener = callback;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dlg_idcard_list, null);
		view.findViewById(R.id.textscanner).setVisibility(View.GONE);
		listView = (ListView)view.findViewById(R.id.list);
		listView.setVisibility(View.GONE);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(onListItemClick);
		textBlutoothStatus = (TextView) view.findViewById(R.id.bluetooth_status);
		btnScan = view.findViewById(R.id.btn_scan);
		progressScan = view.findViewById(R.id.progress_scanning);
		btnScan.setOnClickListener(onBtnScanClick);
		progressScan.setVisibility(View.GONE);
		return view;
	}
	
	/**
	 * Shows each entry as its name in the key cell and its ID card number in the value cell,
	 * reusing the recycled row when one is passed in.
	 */
	BaseAdapter listAdapter = new BaseAdapter(){
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if(view == null){
				view = getActivity().getLayoutInflater().inflate(R.layout.view_simple_keyvalue_cell, null);
			}
			TextView textKey = (TextView)view.findViewById(R.id.text_key);
			TextView textValue = (TextView)view.findViewById(R.id.text_value);
			People.IDCardIndexItem indexItem = listData.get(position);
			textKey.setText(indexItem.Name);
			textValue.setText(indexItem.IDCardNumber);
			return view;
		}
		
		@Override
		public long getItemId(int position) {
			// The row id is the entry's server ID, the same value onItemClicked later passes to
			// People.getIDCardOfIndex.
			return listData.get(position).ID;
		}
		
		@Override
		public Object getItem(int position) {
			return listData.get(position);
		}
		
		@Override
		public int getCount() {
			return (listData == null) ? 0 : listData.size();
		}
	};

	AdapterView.OnItemClickListener onListItemClick = new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			People.IDCardIndexItem item = listData.get(position);
			onItemClicked(item);
		}
	};
	
	/**
	 * Re-lists bonded devices at click time and drops those IDCardReader does not support; zero
	 * left shows an alert, one connects at once, and more opens a picker.
	 */
	View.OnClickListener onBtnScanClick = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			final List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
			// Iterates a copy because removing from the list a for-each loop is walking would
			// throw ConcurrentModificationException.
			List<BluetoothDevice> check = new ArrayList<BluetoothDevice>(devices);
			for(BluetoothDevice dev : check){
				if(!IDCardReader.isSupporting(dev)){
					devices.remove(dev);
				}
			}
			if(devices.size() == 0){
				new AlertDialog.Builder(getActivity()).setMessage("没有找到支持的蓝牙设备").setNegativeButton("好", null).show();
			}else if(devices.size() == 1){
				connectAndReadBluetooth(devices.get(0));
			}else{
				// several supported readers: let the user pick one
				String[] names = new String[devices.size()];
				for(int i = 0 ; i < names.length ; i ++)
					names[i] = devices.get(i).getName();
				new AlertDialog.Builder(getActivity()).setTitle("选择设备").setNegativeButton("取消", null).setItems(names, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which indexes names, which were built in the same order as devices, so
						// it maps back to the chosen device.
						BluetoothDevice device = devices.get(which);
						connectAndReadBluetooth(device);
					}}).show();
			}
		}
	};
	
	/**
	 * Fetches the full card for a tapped entry behind a loading dialog; on success it hands the
	 * card to the listener and closes, while on failure only the loading dialog closes and this
	 * dialog stays open.
	 */
	void onItemClicked(final People.IDCardIndexItem item){
		final LoadingDialog dlg = new LoadingDialog();
		dlg.show(getFragmentManager(), null);
		People.getIDCardOfIndex(item.ID, new ResultCallback<IDCardInfo>() {
			@Override
			public void onResult(Boolean succeed, String message,
					IDCardInfo data) {
				dlg.dismissAllowingStateLoss();
				if(succeed){
					if (listener != null)
						listener.onReadResult(data);
					IDCardReaderDialog.this.dismissAllowingStateLoss();
				}
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(this.getClass().getName());
		// Runs on every resume, so pairing changes made while the dialog was away are picked up
		// before a parked result is replayed.
		reloadIDCardList();
		checkBluetooth();
		// Must become true before the replay, because the parked runnable re-checks isShowing and
		// would otherwise park itself again.
		isShowing = true;
		if(pendingResult != null){
			pendingResult.run();
			pendingResult = null;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getClass().getName());
		isShowing = false;
	}
	
	/**
	 * With no logged-in account nothing is requested; a failed request also leaves listData and
	 * the rows as they were.
	 */
	void reloadIDCardList(){
		if(Account.getCurrentAccount() != null)
			People.listFromCenterIDCardScanner(Account.getCurrentAccount().CompanyID, null, 0, new ResultCallback<DataPage<People.IDCardIndexItem>>() {
				@Override
				public void onResult(Boolean succeed, String message, DataPage<People.IDCardIndexItem> data) {
					if(succeed){
						IDCardReaderDialog.this.listData = data.data;
						listAdapter.notifyDataSetChanged();
					}
				}
			});
	}
	
	void checkBluetooth(){
		// A device without Bluetooth has no adapter, so no reader (the scan button stays disabled).
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> devices = adapter == null ? new HashSet<BluetoothDevice>() : adapter.getBondedDevices();
		Set<BluetoothDevice> idReaders = new HashSet<BluetoothDevice>();
		// ID card readers are recognised by their device name, as the scan click filters them
		for (BluetoothDevice dev : devices) {
			if(IDCardReader.isSupporting(dev)){
				idReaders.add(dev);
			}
		}
		
		// Scanning is enabled only when at least one bonded device passes
		// IDCardReader.isSupporting.
		if(idReaders.isEmpty()){
			textBlutoothStatus.setText("没有已配对的蓝牙阅读器");
			btnScan.setEnabled(false);
		}else{
			textBlutoothStatus.setText("蓝牙阅读器可用");
			btnScan.setEnabled(true);
		}
	}
	
	/**
	 * Keeps the dialog from being closed mid-read by hiding the back button and blocking cancel;
	 * enableExit undoes both.
	 */
	void disableExit(){
		getView().findViewById(R.id.btn_back).setVisibility(View.GONE);
		getDialog().setCancelable(false);
	}
	
	void enableExit(){
		getView().findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		getDialog().setCancelable(true);
	}
	
	/**
	 * Does nothing when createReaderForDevice returns null; otherwise it switches the UI to a
	 * waiting state, runs connect, read and disconnect on a new thread, and posts the outcome to
	 * the UI thread.
	 */
	void connectAndReadBluetooth(BluetoothDevice device){
		final IDCardReader reader = IDCardReader.createReaderForDevice(getActivity(), device);
		if(reader != null){

			textBlutoothStatus.setText("请将身份证放到蓝牙阅读器上，并打开设备电源");
			listView.setVisibility(View.GONE);
			btnScan.setVisibility(View.GONE);
			progressScan.setVisibility(View.VISIBLE);
			disableExit();
			// Captured on the UI thread so the worker never calls getActivity() later, when the
			// fragment may already be detached.
			final Activity activity = getActivity();
			new Thread(new Runnable(){

				@Override
				public void run() {
					if(reader.connect()){
						final IDCardInfo info = reader.read();
						// Disconnects right after the read and before the UI update, whether or
						// not a card was read.
						reader.disconnect();
						activity.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								if(!isShowing){
									// this is the posting runnable itself, so replaying it in
									// onResume takes the same branches with the values captured
									// here.
									pendingResult = this;
								}else if(info != null){
									onBluetoothSucceed(info);
								}else{
									// A null card means the read failed, and the reader supplies
									// the message shown.
									onBluetoothError(reader.getMessage());
								}
							}});
					}else{
						activity.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								if(!isShowing){
									pendingResult = this;
								}else{
									onBluetoothError("连接失败，请重试");
								}
							}});
					}
				}}).start();
		}
	}
	
	void onBluetoothSucceed(IDCardInfo card){
		if(!isShowing)return;
		enableExit();
		// The upload result is ignored; the listener is told and the dialog closes without waiting
		// for it.
		IDCardInfo.upload(card, new ResultCallback<Boolean>() {

			@Override
			public void onResult(Boolean succeed, String message, Boolean data) {
			}
		});
		if (listener != null)
			listener.onReadResult(card);
		this.dismissAllowingStateLoss();
	}
	
	/**
	 * Restores exit and the scan button so the user can retry; the list stays hidden.
	 */
	void onBluetoothError(String msg){
		if(!isShowing)return;
		enableExit();
		textBlutoothStatus.setText(msg);
		btnScan.setVisibility(View.VISIBLE);
		progressScan.setVisibility(View.GONE);
	}

}
