/*
 * Collects the identity details of a customer and an optional agent for an input form: name, ID
 * number, address, the front and back ID-card photos and, for the customer, a certificate type.
 * Values reach the two People objects in three ways: text watchers on the edit fields, ID-card
 * reader results (from the reader dialog or setCustomerIDCard), and camera photos, which are
 * cached locally and uploaded so that the server's savePath can be kept. getData turns the stored
 * values into a JSON object, checkDataError validates the customer part, and setData fills
 * everything back in from a DetailOrderInfo. onCreateView must run before refresh, setData or any
 * card read, because each of these writes into the views it looks up.
 */
package com.zalvafen.isalehall.inputs;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.bluetooth.IDCardImage;
import com.zalvafen.isalehall.bluetooth.IDCardInfo;
import com.zalvafen.isalehall.common.Constants;
import com.zalvafen.isalehall.net.ActionFormData;
import com.zalvafen.isalehall.net.DetailOrderInfo;
import com.zalvafen.isalehall.net.OrderInfo;
import com.zalvafen.isalehall.net.People;
import com.zalvafen.isalehall.net.People.CertificateType;
import com.zalvafen.isalehall.net.Server;
import com.zalvafen.isalehall.shows.LoadURL;
import com.zalvafen.isalehall.ui.dlg.CameraDialog;
import com.zalvafen.isalehall.ui.dlg.IDCardListDialog;
import com.zalvafen.isalehall.ui.dlg.IDCardReadingInterface;
import com.zalvafen.isalehall.ui.dlg.LoadingDialog;

import filesystem.LocalStorage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import network.ResultCallback;

/**
 * getContext and getFragmentManager are not defined here and come from InputViewController.
 * onCreateView, getData, checkDataError and setData are overrides of its hooks.
 */
public class InputCustomerInfo extends InputViewController {
	/**
	 * Called only from onReadCardResult after a card read has filled customer. Typing into the
	 * fields and taking camera photos never call it.
	 */
	public interface Listener {
		void onCustomerChanged(People cus);
	}
	/**
	 * Holds the agent's details. The shown code only ever assigns it fresh People instances, so
	 * getData and the photo flows read it without needing a null check.
	 */
	People agent = new People();
	
	//-----------------------------------------选择证件类型
	List<CertificateType> certificateTypeDatas;
	FrameLayout btnSelectCertificatetype;
	Button btnShowContactInfo;
	LinearLayout linearAgent;
	TextView textCertificate;
	/**
	 * The chosen type, whose ID getData sends. A null Name means no type has been chosen yet,
	 * which lets the loaded list put in its first entry.
	 */
	CertificateType certificateTypeData;
	View groupContent;
	
	EditText editAgent;
	EditText editAgentAddress;				//地址
	EditText editAgentProfile;				//身份证号码
	
	
	/**
	 * Used only to produce the numeric part of cache file names in cacheFile.
	 */
	Random rand = new Random();
	Listener customerListener;
	/**
	 * The certificate-type request starts here, but its callback writes into textCertificate,
	 * which only onCreateView looks up.
	 */
	public InputCustomerInfo(Context context, ActionFormData inputData) {
		super(context, inputData);
		agent = new People();
		customer = new People();
		loadCertificatetypeList();
		certificateTypeData = new CertificateType();
	}
	public void setCustomerListener(Listener lis){
        this.customerListener = lis;
	}
	/**
	 * On success, stores the list and, if no type has a name yet, selects and shows the first
	 * entry. On failure nothing changes and the picker stays inactive.
	 */
	void loadCertificatetypeList(){
		People.listCertificateTypes(new ResultCallback<List<CertificateType>>() {
			@Override
			public void onResult(Boolean succeed, String message, List<CertificateType> data) {
				if(succeed){
				    certificateTypeDatas = data;
				    if(certificateTypeData.Name == null){
				    	certificateTypeData =  certificateTypeDatas.get(0);
				    	textCertificate.setText(certificateTypeData.Name);
				    }
                }
			}});
	}
	@Override
	protected View onCreateView(LayoutInflater inflater, ActionFormData inputData) {
		// Inflated without a parent; the view is returned for the base class to place.
		View view = inflater.inflate(R.layout.action_input_customer, null);
		btnReadIDCard 								= (ImageButton)view.findViewById(R.id.btn_read_idcard);
		groupContent 								= view.findViewById(R.id.group_content);
		textName 											= (EditText)view.findViewById(R.id.text_name);
		textCardNumber 								= (EditText)view.findViewById(R.id.text_idcard);
		textAddress 										= (EditText)view.findViewById(R.id.text_address);
		// From here on, every edit flows into customer through these watchers, including setText
		// calls made by refresh and setData.
		textName.addTextChangedListener(onNameChanged);
		textCardNumber.addTextChangedListener(onCardNumberChanged);
		textAddress.addTextChangedListener(onAddressChanged);
		
		imageCardFront 									= (ImageView)view.findViewById(R.id.image_card_front);
		imageCardBack 									= (ImageView)view.findViewById(R.id.image_card_back);

		// Opens the reader device list. The card data comes back through onReadCardResult.
		btnReadIDCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				IDCardListDialog dlg;
				dlg = new IDCardListDialog(onReadCardResult);

				if(dlg != null)
					dlg.show(getFragmentManager(), null);
			}});
		//---------------------------------------身份证拍照-----------------------------------
		view.findViewById(R.id.group_card_front).setOnClickListener(onGroupCardFrontClick);
		view.findViewById(R.id.group_card_back).setOnClickListener(onGroupCardBackClick);
		
		btnReadIDCard.setImageResource(R.drawable.icon_idcard);
		
		//---------------------------------------代理人信息-----------------------------------
		//代理人
		editAgent 								= (EditText)view.findViewById(R.id.edit_agent);
		editAgentAddress 								= (EditText)view.findViewById(R.id.edit_agent_address);
		editAgentProfile 								= (EditText)view.findViewById(R.id.edit_agent_profile);

		editAgent.addTextChangedListener(onAgentNameChanged);
		editAgentAddress.addTextChangedListener(onAgentAddressChanged);
		editAgentProfile.addTextChangedListener(onAgentCardNumberChanged);

		imageAgentCardFront 									= (ImageView)view.findViewById(R.id.agent_image_card_front);
		imageAgentCardBack 									= (ImageView)view.findViewById(R.id.agent_image_card_back);

		view.findViewById(R.id.agent_group_card_front).setOnClickListener(onAgentImageCardFrontClick);
		view.findViewById(R.id.agent_group_card_back).setOnClickListener(onAgentImageCardBackClick);

		btnAgentReadIDCard							= (ImageButton)view.findViewById(R.id.btn_agentread_idcard);
		btnAgentReadIDCard.setImageResource(R.drawable.icon_idcard);
		btnAgentReadIDCard.setOnClickListener(onAgentReadIDCardClick);
		
		btnShowContactInfo								= (Button)view.findViewById(R.id.btn_showcontactinfo);
		linearAgent											= (LinearLayout)view.findViewById(R.id.linear_agentedit);
		
		//--------------------------------------选择证件类型----------------------------------
		textCertificate								= (TextView)view.findViewById(R.id.text_certificate_title);
		btnSelectCertificatetype					= (FrameLayout)view.findViewById(R.id.btn_select_certificatetype);

		// Switches the agent section between VISIBLE and GONE and flips the label to match. Hidden
		// agent fields keep their values and are still sent by getData.
		btnShowContactInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (linearAgent.getVisibility() != View.VISIBLE) {
                    //显示
					linearAgent.setVisibility(View.VISIBLE);
					btnShowContactInfo.setText("隐藏代理人信息");
				} else {
                    //隐藏
					linearAgent.setVisibility(View.GONE);
					btnShowContactInfo.setText("显示代理人信息");
				}
			}});
		//--------------------------------------------选择证件类型----------------------------------
		btnSelectCertificatetype.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder buider=new AlertDialog.Builder(getContext());
	        	buider.setTitle("请选择证件类型");
	        	// Until certificateTypeDatas has loaded the tap does nothing. The item index
	        	// maps directly to the list position.
	        	if(certificateTypeDatas == null) return;
	        	String[] cretificate = new String[certificateTypeDatas.size()];
	        	for(int i = 0 ;i < cretificate.length; i++){
	        		cretificate[i] = certificateTypeDatas.get(i).Name;
	        	}
	        	buider.setItems(cretificate, new DialogInterface.OnClickListener() {				
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Changing the stored choice and the label together keeps the ID that
						// getData sends in step with the type name the user sees.
						certificateTypeData = certificateTypeDatas.get(which);
						textCertificate.setText(certificateTypeDatas.get(which).Name);
					}
				});
	        	buider.setNegativeButton("取消", null);
	        	buider.create().show();
			}});
		return view;
	}
	/**
	 * Each agent watcher copies the whole field text into agent after every change. Clearing a
	 * field stores "" rather than null.
	 */
	private TextWatcher onAgentNameChanged = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
		@Override
		public void afterTextChanged(Editable s) {
			if(agent == null)
				agent = new People();
			agent.Name = s.toString();
		}
	};
	private TextWatcher onAgentCardNumberChanged = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
		@Override
		public void afterTextChanged(Editable s) {
			if(agent == null)
				agent = new People();
			agent.IDCardNumber = s.toString();
		}
	};
	private TextWatcher onAgentAddressChanged = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
		@Override
		public void afterTextChanged(Editable s) {
			if(agent == null)
				agent = new People();
			agent.Address = s.toString();
		}
	};
	/**
	 * The agent photo is shown and cached before the upload starts. The upload result alone
	 * decides whether IDCardPhotoFrontUrl changes.
	 */
	private View.OnClickListener onAgentImageCardFrontClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			CameraDialog dlg =new CameraDialog(new CameraDialog.Listener() {
				@Override
				public void onResult(final Bitmap img) {
					imageAgentCardFront.setImageBitmap(img);
					
					//----------------cache file ----------------------
					agent.IDCardPhotoFrontCachePath = cacheFile(img);
					
					// Shown before the upload and dismissed first thing in its callback, whatever
					// the outcome.
					final LoadingDialog dlg = new LoadingDialog();
					dlg.show(getFragmentManager(), null);

					OrderInfo.uploadJPEGPicture(compressJPEG(img), new ResultCallback<String>() {
						@Override
						public void onResult(Boolean succeed, String message, String data) {
							dlg.dismiss();
							if(succeed){
								if(agent == null)
									agent = new People();
								
								imageAgentCardFront.setImageBitmap(img);
								
								// The upload response is a JSON string whose savePath field is
								// kept as the photo URL. setData later prefixes it with
								// Server.ServerAddress to load the image.
								agent.IDCardPhotoFrontUrl = JSON.parseObject(data).getString("savePath");
							}else{
								// On failure any earlier URL stays in place, and an alert appears
								// only when the server sent a message.
								if(message != null){
									new AlertDialog.Builder(InputCustomerInfo.this.getContext())
									.setMessage(message)
									.show();
								}
							}
						}});
				}	
			});
			
			dlg.show(getFragmentManager(), null);
		}};
	/**
	 * Same flow as the front photo, using the back image view, the back cache path and
	 * IDCardPhotoBackUrl.
	 */
	private View.OnClickListener onAgentImageCardBackClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			CameraDialog dlg =new CameraDialog(new CameraDialog.Listener() {
				@Override
				public void onResult(final Bitmap img) {
					imageAgentCardBack.setImageBitmap(img);
					
					//----------------cache file ----------------------
					agent.IDCardPhotoBackCachePath = cacheFile(img);
					
					final LoadingDialog dlg = new LoadingDialog();
					dlg.show(getFragmentManager(), null);
					
					OrderInfo.uploadJPEGPicture(compressJPEG(img), new ResultCallback<String>() {
						@Override
						public void onResult(Boolean succeed, String message, String data) {
							dlg.dismiss();
							if(succeed){
								if(agent == null)
									agent = new People();
								
								imageAgentCardBack.setImageBitmap(img);
								
								agent.IDCardPhotoBackUrl = JSON.parseObject(data).getString("savePath");
							}else{
								if(message != null){
									new AlertDialog.Builder(InputCustomerInfo.this.getContext())
									.setMessage(message)
									.show();
								}
							}
						}});
					}
			});
			
			dlg.show(getFragmentManager(), null);
		}};

	/**
	 * Name, address and number are copied from the card at once. Any card photos the reader
	 * supplies are then cached and uploaded together in one request.
	 */
	IDCardReadingInterface idAgentCardReadingCallback = new IDCardReadingInterface() {
		@Override
		public void onReadResult(IDCardInfo cardInfo) {
			if(cardInfo != null){
				if(agent == null)
					agent = new People();
				
				agent.Name = cardInfo.name;
				agent.Address = cardInfo.address;
				agent.IDCardNumber = cardInfo.idNumber;
				
				final IDCardImage img = IDCardImage.create(getContext(), cardInfo);
				if(img != null){
					//------------------chche file------------------
					agent.IDCardPhotoFrontCachePath = cacheFile(img.getFront());
					agent.IDCardPhotoBackCachePath = cacheFile(img.getBack());
					
					// The list order fixes the order of the response: index 0 is the front and
					// index 1 the back, which data.get(0) and data.get(1) below rely on.
					List<byte[]> files = new ArrayList<>();
					files.add(compressJPEG(img.getFront()));
					files.add(compressJPEG(img.getBack()));

					final LoadingDialog dlg = new LoadingDialog();
					dlg.show(getFragmentManager(), null);
					
					OrderInfo.uploadJPEGPictures(files, new ResultCallback<List<String>>() {
						@Override
						public void onResult(Boolean succeed, String message, List<String> data) {
							dlg.dismiss();
							if(succeed){
								// The views show the card images only after a successful upload.
								imageAgentCardFront.setImageBitmap(img.getFront());
								imageAgentCardBack.setImageBitmap(img.getBack());
								
								agent.IDCardPhotoFrontUrl = JSON.parseObject(data.get(0)).getString("savePath");
								agent.IDCardPhotoBackUrl = JSON.parseObject(data.get(1)).getString("savePath");
							}else{
								// On failure both URLs are cleared, so the agent never keeps one
								// new and one old photo URL.
								agent.IDCardPhotoFrontUrl = null;
								agent.IDCardPhotoBackUrl = null;
								if(message != null){
									new AlertDialog.Builder(InputCustomerInfo.this.getContext())
									.setMessage(message)
									.show();
								}
							}
							
						}});
				
				}else{
					// When the reader gives no images, the photo views and URLs are cleared and
					// the user is asked to take the photos with the camera instead.
					imageAgentCardFront.setImageBitmap(null);
					imageAgentCardBack.setImageBitmap(null);
					
					agent.IDCardPhotoFrontUrl = null;
					agent.IDCardPhotoBackUrl = null;
					new AlertDialog.Builder(getContext())
					.setMessage("未能读出身份证照片信息，请拍照")
					.setNegativeButton("好", null)
					.show();
				}
				// Runs as soon as the text fields are set, without waiting for the upload, and
				// rewrites the text views of both the customer and the agent.
				refresh();
			}else{
				// A null read drops every agent detail, including earlier photo URLs, but the
				// views are not refreshed.
				agent = new People();
			}
		}};
	
	/**
	 * Same reader dialog as the customer button, but the result goes to
	 * idAgentCardReadingCallback.
	 */
	private View.OnClickListener onAgentReadIDCardClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			DialogFragment dlg;
			dlg = new IDCardListDialog(idAgentCardReadingCallback);

			if(dlg != null)
				dlg.show(getFragmentManager(), null);
		}};
	
	
	/**
	 * Encodes the bitmap as JPEG at Constants.JPEGCompressQuality and writes it into the app cache
	 * directory under a random numeric name, then returns the full path. For example, a draw of
	 * -42 gives <cacheDir>/42.jpg. Uploads encode the bitmap a second time through compressJPEG.
	 */
	String cacheFile(Bitmap bmp){
		File cacheDir = getContext().getCacheDir();
		if(cacheDir.exists() == false)
			cacheDir.mkdirs();
		String filename = cacheDir.getAbsolutePath() + File.separator + Math.abs(rand.nextLong()) + ".jpg";  
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, Constants.JPEGCompressQuality, stream);
		LocalStorage.write(filename, stream.toByteArray());
		return filename;
	}
	
	/**
	 * Uses the same encoding as cacheFile but keeps the bytes in memory; these bytes are what gets
	 * uploaded.
	 */
	byte[] compressJPEG(Bitmap bmp){
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, Constants.JPEGCompressQuality, stream);
		return stream.toByteArray();
	}
	/**
	 * Copies the stored text into the views. Each setText fires the matching watcher, which writes
	 * the same text back. In a null branch the watchers create a new People holding empty strings.
	 * Only the customer null branch clears photos; with non-null data no image view is touched.
	 */
	public void refresh(){
		if(customer != null){				
			textName.setText(customer.Name);
			textCardNumber.setText(customer.IDCardNumber);
			textAddress.setText(customer.Address);
		}else{
			textName.setText(null);
			textCardNumber.setText(null);
			textAddress.setText(null);
			imageCardBack.setImageBitmap(null);
			imageCardFront.setImageBitmap(null);
		}
		if(agent != null){
			editAgent.setText(agent.Name);
			editAgentAddress.setText(agent.Address);
			editAgentProfile.setText(agent.IDCardNumber);
		}else{
			editAgent.setText(null);
			editAgentAddress.setText(null);
			editAgentProfile.setText(null);
		}
	}
	@Override
	public Object getData() {
		JSONObject json = new JSONObject();
		json.put("CustomerName", customer.Name);						// String 客户姓名
		json.put("CustomerIdentity", customer.IDCardNumber);		// String 客户身份证号码
		json.put("CustomerAddress", customer.Address);			// String 客户地址
		json.put("CustomerPhotoFront", customer.IDCardPhotoFrontUrl);	// String 客户身份证照片（正面）
		json.put("CustomerPhotoBack", customer.IDCardPhotoBackUrl);		// String 客户身份证照片（背面）
		json.put("AgentName", agent.Name);								// String 代理人姓名
		json.put("AgentIdentity", agent.IDCardNumber);			// String 代理人身份证号码
		json.put("AgentAddress", agent.Address);						// String 代理人地址
		json.put("AgentPhotoFront", agent.IDCardPhotoFrontUrl);			// String 代理人身份证照片（正面）
		json.put("AgentPhotoBack", agent.IDCardPhotoBackUrl);			// String 代理人身份证照片（背面）
		json.put("CustomerCertificateType", certificateTypeData.ID);   //int  客户证件类型ID
		
			
		return json;
	}

	/**
	 * Only the customer is validated, with the first missing field reported. A field typed into
	 * and then emptied holds "" and counts as missing. Agent data is never checked.
	 */
	@Override
	public String checkDataError(InputGroupController group) {
		if(customer.Name == null || customer.Name.length() == 0)
			return "请填写客户姓名";
		if(customer.IDCardNumber == null || customer.IDCardNumber.length() == 0)
			return "请填写客户身份证号码";
		if(customer.Address == null || customer.Address.length() == 0)
			return "请填写客户住址";
		// Photo URLs are checked for null only. A failed card-reader upload sets both to null and
		// so stops here, while a failed camera upload leaves any earlier URL in place.
		if(customer.IDCardPhotoFrontUrl == null)
			return "请添加客户身份证正面照";
		if(customer.IDCardPhotoBackUrl == null)
			return "请添加客户身份证背面照";
		return null;	
	}
	@Override
	public void setData(Object data) {
		// Any other data type, or null, leaves the form unchanged.
		if(data == null || data instanceof DetailOrderInfo == false)
			return;
		DetailOrderInfo detail = ((DetailOrderInfo)data);
		try{
			// Giving certificateTypeData a Name here stops loadCertificatetypeList from
			// overwriting it with the first type if the list arrives later. A new object, so a
			// loaded list's first entry is not overwritten.
			certificateTypeData = new CertificateType();
			certificateTypeData.ID = detail.CustomerCertificateType;
			certificateTypeData.Name = detail.CustomerCertificateTypeName;
			// Setting the customer fields first and the views afterwards means the watchers write
			// the same values again, so the model and the views stay in step.
			customer.Name = detail.CustomerName;
			customer.IDCardNumber = detail.CustomerIdentity;
			customer.Address = detail.CustomerAddress;
			customer.IDCardPhotoFrontUrl = detail.CustomerPhotoFront;
			customer.IDCardPhotoBackUrl = detail.CustomerPhotoBack;
			textCertificate.setText(detail.CustomerCertificateTypeName);
			textName.setText(customer.Name);
			textCardNumber.setText(customer.IDCardNumber);
			textAddress.setText(customer.Address);
			// setWidth takes pixels, so the address field becomes 350 pixels wide once the details
			// are loaded.
			textAddress.setWidth(350);
			// Stored photo paths are turned into full URLs by prefixing Server.ServerAddress, the
			// counterpart of keeping savePath after an upload.
			String urlFront = Server.ServerAddress + customer.IDCardPhotoFrontUrl;
			String urlBack = Server.ServerAddress + customer.IDCardPhotoBackUrl;
			new LoadURL().loadUrl(urlFront, imageCardFront, getContext());
			new LoadURL().loadUrl(urlBack, imageCardBack, getContext());
			
			// The agent part repeats the customer steps using the agent fields and views.
			agent.Name = detail.AgentName;
			agent.IDCardNumber = detail.AgentIdentity;
			agent.Address = detail.AgentAddress;
			agent.IDCardPhotoFrontUrl = detail.AgentPhotoFront;
			agent.IDCardPhotoBackUrl = detail.AgentPhotoBack;
			editAgent.setText(agent.Name);
			editAgentProfile.setText(agent.IDCardNumber);
			editAgentAddress.setText(agent.Address);
			editAgentAddress.setWidth(350);
			String urlAgentFront = Server.ServerAddress + agent.IDCardPhotoFrontUrl;
			String urlAgentBack = Server.ServerAddress + agent.IDCardPhotoBackUrl;
			new LoadURL().loadUrl(urlAgentFront, imageAgentCardFront, getContext());
			new LoadURL().loadUrl(urlAgentBack, imageAgentCardBack, getContext());
		}catch(Exception e){
			
		}
	}
	
	/**
	 * The customer counterpart of idAgentCardReadingCallback. It also notifies customerListener
	 * once the text fields are filled and the views are refreshed.
	 */
	IDCardReadingInterface onReadCardResult = new IDCardReadingInterface() {
		@Override
		public void onReadResult(final IDCardInfo cardInfo) {
			
			if(cardInfo != null){
				if(customer == null)
					customer = new People();
				
				customer.Name = cardInfo.name;
				customer.Address = cardInfo.address;
				customer.IDCardNumber = cardInfo.idNumber;
				
				final IDCardImage img = IDCardImage.create(getContext(), cardInfo);		//获取身份证照片
				if(img != null){
					//------------------chche file------------------
					customer.IDCardPhotoFrontCachePath = cacheFile(img.getFront());
					customer.IDCardPhotoBackCachePath = cacheFile(img.getBack());
					
					List<byte[]> files = new ArrayList<>();
					files.add(compressJPEG(img.getFront()));
					files.add(compressJPEG(img.getBack()));

					final LoadingDialog dlg = new LoadingDialog();
					dlg.show(getFragmentManager(), null);
					
					OrderInfo.uploadJPEGPictures(files, new ResultCallback<List<String>>() {
						@Override
						public void onResult(Boolean succeed, String message, List<String> data) {
							dlg.dismiss();
							if(succeed){
								imageCardFront.setImageBitmap(img.getFront());
								imageCardBack.setImageBitmap(img.getBack());
								
								customer.IDCardPhotoFrontUrl = JSON.parseObject(data.get(0)).getString("savePath");
								customer.IDCardPhotoBackUrl = JSON.parseObject(data.get(1)).getString("savePath");
							}else{
								customer.IDCardPhotoFrontUrl = null;
								customer.IDCardPhotoBackUrl = null;
								if(message != null){
									new AlertDialog.Builder(InputCustomerInfo.this.getContext())
									.setMessage(message)
									.show();
								}
							}
						}});
				
				}else{
					imageCardFront.setImageBitmap(null);
					imageCardBack.setImageBitmap(null);
					
					customer.IDCardPhotoFrontUrl = null;
					customer.IDCardPhotoBackUrl = null;
					new AlertDialog.Builder(getContext())
					.setMessage("未能读出身份证照片信息，请拍照")
					.setNegativeButton("好", null)
					.show();
				}
				refresh();
				// There is no null check here, so setCustomerListener must be called before any
				// card read reaches this point.
				customerListener.onCustomerChanged(customer);
			}else{
				// A null read resets customer to an empty People without refreshing the views or
				// notifying the listener.
				customer = new People();
			}
		}
	};
	
	//---------------------------------身份证拍照
	View.OnClickListener onGroupCardFrontClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			CameraDialog dlg = new CameraDialog(new CameraDialog.Listener() {
				@Override
				public void onResult(final Bitmap img) {
					//----------------cache file ----------------------
					customer.IDCardPhotoFrontCachePath = cacheFile(img);
					
					final LoadingDialog dlg = new LoadingDialog();
					dlg.show(getFragmentManager(), null);

					OrderInfo.uploadJPEGPicture(compressJPEG(img), new ResultCallback<String>() {
						@Override
						public void onResult(Boolean succeed, String message, String data) {
							dlg.dismiss();
							if(succeed){
								if(customer == null)
									customer = new People();
								
								imageCardFront.setImageBitmap(img);
								
								customer.IDCardPhotoFrontUrl = JSON.parseObject(data).getString("savePath");
							}else{
								if(message != null){
									new AlertDialog.Builder(InputCustomerInfo.this.getContext())
									.setMessage(message)
									.show();
								}
							}
						}});
				}
			});
			dlg.show(getFragmentManager(), null);
		}};
	/**
	 * Same as the front photo, writing the back image view, IDCardPhotoBackCachePath and
	 * IDCardPhotoBackUrl.
	 */
	View.OnClickListener onGroupCardBackClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {	
			CameraDialog dlg = new CameraDialog(new CameraDialog.Listener() {
				@Override
				public void onResult(final Bitmap img) {
					//----------------cache file ----------------------
					customer.IDCardPhotoBackCachePath = cacheFile(img);
					
					final LoadingDialog dlg = new LoadingDialog();
					dlg.show(getFragmentManager(), null);

					OrderInfo.uploadJPEGPicture(compressJPEG(img), new ResultCallback<String>() {
						@Override
						public void onResult(Boolean succeed, String message, String data) {
							dlg.dismiss();
							if(succeed){
								if(customer == null)
									customer = new People();
								
								imageCardBack.setImageBitmap(img);
								
								customer.IDCardPhotoBackUrl = JSON.parseObject(data).getString("savePath");
							}else{
								if(message != null){
									new AlertDialog.Builder(InputCustomerInfo.this.getContext())
									.setMessage(message)
									.show();
								}
							}
						}});
				}
			});
			dlg.show(getFragmentManager(), null);
		}};
	//--------------------------------------------------------
	private TextWatcher onNameChanged = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
		@Override
		public void afterTextChanged(Editable s) {
			if(customer == null)
				customer = new People();
			customer.Name = s.toString();
		}
	};
	private TextWatcher onCardNumberChanged = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
		@Override
		public void afterTextChanged(Editable s) {
			if(customer == null)
				customer = new People();
			customer.IDCardNumber = s.toString();
		}
	};
	private TextWatcher onAddressChanged = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
		@Override
		public void afterTextChanged(Editable s) {
			if(customer == null)
				customer = new People();
			customer.Address = s.toString();
		}
	};
	/**
	 * View references used by the listeners above; all of them are assigned in onCreateView.
	 */
	ImageButton btnReadIDCard, btnAgentReadIDCard;
	EditText textName, textCardNumber, textAddress;
	ImageView imageCardFront, imageCardBack, imageAgentCardFront,imageAgentCardBack;
	/**
	 * The customer's details. Like agent, it is only ever assigned fresh People instances,
	 * starting in the constructor.
	 */
	People customer;
	
	/**
	 * Feeds card data read elsewhere through the same path as the reader dialog, including the
	 * photo upload, refresh and the listener call.
	 */
	public void setCustomerIDCard(IDCardInfo cardInfo) {
		onReadCardResult.onReadResult(cardInfo);
	}
	
}
