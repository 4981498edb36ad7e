/*
 * Shows a dialog for picking an ID card, either from a server list of scanned cards for the
 * signed-in account's company or by reading a card through a paired Bluetooth reader. Each
 * onResume reloads that list, refreshes the reader status and replays any Bluetooth result that
 * arrived while the dialog was paused. Tapping a list entry fetches the full card by its index ID.
 * A Bluetooth read runs on a worker thread and uploads the card. Both paths pass the card to the
 * listener and dismiss the dialog. While a read is running, the dialog cannot be closed until a
 * success or error handler re-enables exit.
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
import com.zalvafen.isalehall.net.People.IDCardIndexItem;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import network.ResultCallback;

@SuppressLint("InflateParams") 
public class IDCardListDialog extends BaseDialog {
	
	/**
	 * Receives the card from either path; when it is null, a successful pick or read still
	 * dismisses the dialog.
	 */
	IDCardReadingInterface listener;
	/**
	 * True only between onResume and onPause. A Bluetooth result that arrives while it is false
	 * waits in pendingResult for the next resume.
	 */
	boolean isShowing = false;
	/**
	 * Holds only the latest parked result. Running it again from onResume takes the success or
	 * error branch, because isShowing is already true by then.
	 */
	Runnable pendingResult;
	
	/**
	 * When the system re-creates this fragment it uses this constructor, and listener stays null.
	 */
	public IDCardListDialog() {
	}

	public IDCardListDialog(IDCardReadingInterface callback) {
		listener = callback;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dlg_idcard_list, null);
		listView = (ListView) view.findViewById(R.id.list);
		// listAdapter is a field initializer, so it exists before this runs; its getCount reports
		// 0 until the first list load fills listData.
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(onListItemClick);
		textBlutoothStatus = (TextView) view.findViewById(R.id.bluetooth_status);
		btnScan = view.findViewById(R.id.btn_scan);
		progressScan = view.findViewById(R.id.progress_scanning);
		
		btnScan.setOnClickListener(onBtnScanClick);
		// The spinner is shown only while a Bluetooth read is in progress.
		progressScan.setVisibility(View.GONE);
		
		return view;
	}
	
	//-------------- event listeners --------------
	
	AdapterView.OnItemClickListener onListItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
			// The index maps straight into listData, the same list the adapter counts and draws.
			IDCardIndexItem item = listData.get(index);
			onItemClicked(item);
		}
	};
	
	View.OnClickListener onBtnScanClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Copies the bonded set into a list so devices can be removed and later picked by
			// position; removal walks a separate copy so the list is not changed while it is being
			// iterated.
			final List<BluetoothDevice> devices = new ArrayList<>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
			List<BluetoothDevice> check = new ArrayList<>(devices);
			for ( BluetoothDevice dev : check ) {
				if ( !IDCardReader.isSupporting(dev) ) devices.remove(dev);
			}
			
			// With no supported device an alert is shown; with exactly one, it connects without
			// asking; with several, the user chooses by name.
			if ( devices.size() == 0 ) {
				new AlertDialog.Builder(getActivity())
					.setMessage("没有找到支持的蓝牙设备")
					.setNegativeButton("好", null)
					.show();
				;
			} else if ( devices.size() == 1 ) {
				connectAndReadBluetooth(devices.get(0));
			} else {
				String [] names = new String[devices.size()];
				for ( int i=0; i<names.length; i++ ) {
					names[i] = devices.get(i).getName();
				}
				
				new AlertDialog.Builder(getActivity())
					.setTitle("选择设备")
					.setNegativeButton("取消", null)
					.setItems(names, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// which is a position in names, and names was built in the same order
							// as devices.
							BluetoothDevice device = devices.get(which);
							connectAndReadBluetooth(device);
						}
					})
					.show();
			}
		}
	};
	
	void onItemClicked(IDCardIndexItem item) {
		// The loading dialog covers the fetch and is dismissed in the callback whether or not the
		// fetch succeeded.
		final LoadingDialog dlg = new LoadingDialog();
		dlg.show(getFragmentManager(), null);
		
		People.getIDCardOfIndex(item.ID, new ResultCallback<IDCardInfo>() {
			@Override
			public void onResult(Boolean succeed, String message, IDCardInfo data) {
				dlg.dismiss();
				
				// On failure this dialog stays open and shows no message.
				if ( succeed ) {
					if (listener != null)
						listener.onReadResult(data);
					dismiss();
				}
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getClass().getName());
		reloadIDCardList();
		checkBluetooth();
		
		// isShowing is set before the pending runnable runs, so the replay reaches
		// onBluetoothSucceed or onBluetoothError (which check it too) instead of parking itself
		// again.
		isShowing = true;
		if ( pendingResult != null ) {
			pendingResult.run();
			pendingResult = null;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getClass().getName());
		
		// From here until the next resume, results from the reader thread are parked in
		// pendingResult.
		isShowing = false;
	}
	
	
	protected static DataPage<IDCardIndexItem> data;
	
	static long lastCloseTime = System.currentTimeMillis();
	
	
	ListView listView;
	List<IDCardIndexItem> listData;
	/**
	 * Each row shows the holder's name as the key and the ID card number as the value; a recycled
	 * row view is reused when one is passed in.
	 */
	BaseAdapter listAdapter = new BaseAdapter() {
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if ( view == null ) {
				view = getActivity().getLayoutInflater().inflate(R.layout.view_simple_keyvalue_cell, null);
			}
			
			TextView textKey = (TextView) view.findViewById(R.id.text_key);
			TextView textValue = (TextView) view.findViewById(R.id.text_value);
			IDCardIndexItem indexItem = listData.get(position);
			
			textKey.setText(indexItem.Name);
			textValue.setText(indexItem.IDCardNumber);
			
			return view;
		}
		
		@Override
		public long getItemId(int position) {
			// The row id is the card's index ID, the same value onItemClicked sends to the server.
			return listData.get(position).ID;
		}
		
		@Override
		public Object getItem(int position) {
			return listData.get(position);
		}
		
		@Override
		public int getCount() {
			return listData == null ? 0 : listData.size();
		}
	};
	
	
	void reloadIDCardList() {
		// With no signed-in account nothing is requested, and the current list stays.
		if ( Account.getCurrentAccount() != null ) {
			People.listFromCenterIDCardScanner(Account.getCurrentAccount().CompanyID, null, 0, 
					new ResultCallback<DataPage<IDCardIndexItem>>() {
				@Override
				public void onResult(Boolean succeed, String message, final DataPage<IDCardIndexItem> data) {
					// A failed request leaves listData and the shown rows unchanged.
					if ( succeed ) {
						listData = data.data;
						listAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	}
	
	
    
	static final int Color_Gray = 0xffdddddd;
	static final int Color_Green = 0xff00ff00;
	static final int Color_Blue = 0xff0000ff;
	
	TextView textBlutoothStatus;
	View btnScan;
	View progressScan;
	
	/**
	 * The scan button is enabled only if some bonded device is a reader IDCardReader supports.
	 */
	void checkBluetooth() {
		// A device without Bluetooth has no adapter, so no reader (the scan button stays disabled).
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> devices = adapter == null ? new HashSet<BluetoothDevice>() : adapter.getBondedDevices();
		Set<BluetoothDevice> idReaders = new HashSet<>();
		for ( BluetoothDevice dev : devices ) {
			if ( IDCardReader.isSupporting(dev) ) {
				idReaders.add(dev);
			}
		}
		
		if ( idReaders.isEmpty() ) {
			textBlutoothStatus.setText("没有已配对的蓝牙阅读器");
			btnScan.setEnabled(false);
		} else {
			textBlutoothStatus.setText("蓝牙阅读器可用");
			btnScan.setEnabled(true);
		}
	}
	
	/**
	 * Hides the back button and blocks cancel, so the dialog stays open while the worker thread
	 * will post its result back to it.
	 */
	void disableExit() {
		getView().findViewById(R.id.btn_back).setVisibility(View.GONE);
		getDialog().setCancelable(false);
	}
	
	void enableExit() {
		getView().findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		getDialog().setCancelable(true);
	}
	
	void connectAndReadBluetooth(BluetoothDevice device) {
		final IDCardReader reader = IDCardReader.createReaderForDevice(getActivity(), device);
		// A null reader returns before any UI change, so the dialog looks as it did before the
		// tap.
		if ( reader == null ) return;
		
		textBlutoothStatus.setText("请将身份证放到蓝牙阅读器上，并打开设备电源");
		listView.setVisibility(View.GONE);
		btnScan.setVisibility(View.GONE);
		progressScan.setVisibility(View.VISIBLE);
		
		disableExit();
		
		// The activity is captured on the UI thread so the worker can post back through it without
		// calling getActivity from the background.
		final Activity activity = getActivity();
		new Thread(new Runnable(){
			@Override
			public void run() {
				// connect, read and disconnect all block on this worker thread; disconnect runs
				// after read whether or not read returned a card.
				if ( reader.connect() ) {
					final IDCardInfo card = reader.read();
					reader.disconnect();
					
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if ( !isShowing ) {
								// Parks this same runnable so onResume can run it later.
								pendingResult = this;
							} else if ( card != null ) {
								onBluetoothSucceed(card);
							} else {
								// A null card means the read failed; the reader's own message is
								// shown.
								onBluetoothError(reader.getMessage());
							}
						}
					});
				} else {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if ( !isShowing ) {
								pendingResult = this;
							} else {
								onBluetoothError("连接失败，请重试");
							}
						}
					});
				}
			}
		}).start();
	}
	
	void onBluetoothSucceed(IDCardInfo card) {
		if ( isShowing ) {
			enableExit();
			
			// The listener is notified and the dialog dismissed right away, without waiting for
			// the upload's callback.
			IDCardInfo.upload(card, new ResultCallback<Boolean>() {
				@Override
				public void onResult(Boolean succeed, String message, Boolean data) {
					
				}
			});
			
			if (listener != null)
				listener.onReadResult(card);
			dismiss();
		}
	}
	
	void onBluetoothError(String msg) {
		if ( isShowing ) {
			enableExit();
			
			textBlutoothStatus.setText(msg);
			// The scan button comes back so the user can try another read.
			btnScan.setVisibility(View.VISIBLE);
			progressScan.setVisibility(View.GONE);
		}
	}
	
}
