/*
 * Shows the receipt files of one order page by page, downloading PDF files into the cache
 * directory for the PDF view and loading other addresses straight into a web view. The receipt set
 * arrives as the serializable "data" extra, reload picks the file at currentPage (which the
 * previous and next buttons move), and loadUrl then fetches or displays it. The print button lists
 * the company's printers and sends the current receipt to the one chosen. The sign button
 * registers the receipt for signing and hands off to a signature app, and a signature image
 * returned through onActivityResult is saved on the server and replaces the file list.
 */
package com.zalvafen.isalehall.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.joanzapata.pdfview.PDFView;
import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.Account;
import com.zalvafen.isalehall.net.CompanyInfo;
import com.zalvafen.isalehall.net.OrderInfo;
import com.zalvafen.isalehall.net.Printer;
import com.zalvafen.isalehall.net.Server;
import com.zalvafen.isalehall.net.Signature;
import com.zalvafen.isalehall.ui.dlg.LoadingDialog;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import filesystem.LocalStorage;

import java.io.File;
import java.util.List;

import network.HttpQuery;
import network.HttpQueryResultReceiver;
import network.ResultCallback;

import utility.Digest;

/**
 * JavaScript is switched on for the web view in onCreate, so that lint warning is suppressed for
 * the whole class.
 */
@SuppressLint("SetJavaScriptEnabled") public class DocumentViewerActivity extends Activity {
	PDFView pdfView;
	WebView webView;
	View progressLoading;
	View groupPagingButtons;
	TextView textPageNumber;
	View btnPrevPage, btnNextPage;
	
	Button signatureButton;
	
	/**
	 * Read from the launching intent; Files is the page list and DisplayIndex the page shown
	 * first.
	 */
	OrderInfo.ReceiptSet receiptSet;
	/**
	 * Zero-based index into receiptSet.Files; the paging buttons may push it out of range, and
	 * reload clamps it back before use.
	 */
	int currentPage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_document_viewer);
		
		PushAgent.getInstance(this).onAppStart();
		
		this.pdfView = (PDFView)this.findViewById(R.id.pdf_content);
		this.webView = (WebView)this.findViewById(R.id.web_content);
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.progressLoading = this.findViewById(R.id.progress_loading);
		this.groupPagingButtons = this.findViewById(R.id.group_paging_buttons);
		this.textPageNumber = (TextView) this.findViewById(R.id.text_pages);
		this.btnPrevPage = this.findViewById(R.id.btn_prev_page);
		this.btnNextPage = this.findViewById(R.id.btn_next_page);
		this.btnPrevPage.setOnClickListener(onPrevPageClick);
		this.btnNextPage.setOnClickListener(onNextPageClick);
		
		this.currentPage = 0;
		// A missing or unreadable extra makes the cast or the DisplayIndex read throw, which
		// closes the activity before any further listener is set.
		try {
			this.receiptSet = (OrderInfo.ReceiptSet)this.getIntent().getSerializableExtra("data");
			
			this.currentPage = this.receiptSet.DisplayIndex;
		} catch (Exception e) {
			this.finish();
			return;
		}
		this.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reports result code 1001 to the caller before closing.
				setResult(1001);
				finish();
			}
		});
		this.findViewById(R.id.btn_print).setOnClickListener(onPrintClick);
		this.signatureButton = (Button) this.findViewById(R.id.btn_sign);
		// Stays hidden until reload finds a server-relative path for a company that allows
		// signing.
		this.signatureButton.setVisibility(View.GONE);
		this.signatureButton.setOnClickListener(onSignClick);
		
		this.reload();
		
		try {
			this.getPackageManager().getPackageInfo("gzSignature", PackageManager.GET_PERMISSIONS);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	View.OnClickListener onPrintClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			loadPrinterList();
		}
	};
	View.OnClickListener onSignClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			goSignature();
		}
	};
	
	/**
	 * 将单据文件写入缓存目录，返回文件路径
	 */
	String cacheFile(String url, byte[] data) {
		String[] pieces = url.split("\\.");
		String cacheName; 
		
		if (pieces.length > 1) {
			String extension = pieces[pieces.length - 1];
			
			// Hashing the whole url gives each url its own file name, so fetching the same url
			// again overwrites the same file.
			cacheName = Digest.md5(url) + "." + extension;
		} else {
			cacheName = Digest.md5(url) + ".html";
		}
		File receiptDir = new File(this.getCacheDir(), "receipts");
		
		// Creates the receipts folder under the app cache directory on first use.
		if (!receiptDir.exists()) {
			receiptDir.mkdirs();
		}
		File file = new File(receiptDir, cacheName);
		String filePath = file.getAbsolutePath();
		
		LocalStorage.write(filePath, data);
		
		return filePath;
	}
	
	/**
	 * 读取文档
	 */
	void loadUrl(final String url) {
		// Only urls ending in .pdf are downloaded, because the PDF view opens local files;
		// anything else goes straight to the web view.
		if (url.endsWith(".pdf")) {
			// The spinner replaces both viewers and the paging buttons until the download ends.
			this.progressLoading.setVisibility(View.VISIBLE);
			this.pdfView.setVisibility(View.GONE);
			this.webView.setVisibility(View.GONE);
			this.groupPagingButtons.setVisibility(View.GONE);
			
			HttpQuery query = new HttpQuery();
			
			query.url = url;
			query.callback = new HttpQueryResultReceiver() {
				
				@Override
				public void onResult(final byte[] responseBody, final Exception error) {
					// Views can only be changed on the UI thread, so writing the file and showing
					// it are posted there.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							progressLoading.setVisibility(View.GONE);
							groupPagingButtons.setVisibility(View.VISIBLE);
							
							// The body is written first so the PDF view can open it by path;
							// onLoadUrlResult then decides what to do with error.
							String filePath = cacheFile(url, responseBody);
							
							onLoadUrlResult(filePath, error);
						}
					});
				}
			};
			query.start();
		} else {
			this.progressLoading.setVisibility(View.GONE);
			this.groupPagingButtons.setVisibility(View.VISIBLE);
			this.pdfView.setVisibility(View.GONE);
			this.webView.setVisibility(View.VISIBLE);
			this.webView.loadUrl(url);
		}
	}
	/**
	 * 加载单据文件后显示
	 */
	void onLoadUrlResult(String filePath, Exception error) {
		// A failed download closes the viewer.
		if (error != null) {
			this.finish();
		} else {
			try {
				// Paging is disabled while the file renders and enabled again one second later,
				// spacing out page changes.
				this.btnNextPage.setEnabled(false);
				this.btnPrevPage.setEnabled(false);
				
				// cacheFile keeps the url's extension, so a .pdf url yields a .pdf path here;
				// other paths open in the web view as local files.
				if (filePath.endsWith(".pdf")) {
					this.pdfView.setVisibility(View.VISIBLE);
					this.pdfView.fromFile(new File(filePath)).load();
				} else {
					this.webView.setVisibility(View.VISIBLE);
					this.webView.loadUrl("file://" + filePath);
				}
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						btnNextPage.setEnabled(true);
						btnPrevPage.setEnabled(true);
					}
				}, 1000);
			} catch (Exception e) {
				e.printStackTrace();
				this.finish();
			}
		}
	}
	/**
	 * 加载一页单据
	 */
	void reload() {
		// An empty file list leaves the screen unchanged.
		if (this.receiptSet.Files.size() > 0) {
			// Clamps currentPage to 0..size-1, e.g. pressing next on page 3 of 3 makes it 3, which
			// is reset to 2 so the last page simply reloads.
			if (this.currentPage < 0) {
				this.currentPage = 0;
			}
			if (this.currentPage >= this.receiptSet.Files.size()) {
				this.currentPage = this.receiptSet.Files.size() - 1;
			}
			// One-based counter such as "2/3".
			this.textPageNumber.setText(String.format("%d/%d", this.currentPage + 1, this.receiptSet.Files.size()));
			
			OrderInfo.Receipt receipt = this.receiptSet.Files.get(this.currentPage);
			String url = receipt.Path;
			
			// A receipt with a null path loads nothing.
			if (url != null) {
				boolean isSignEnabledCompany = false;
				Account acc = Account.getCurrentAccount();
				if (acc.CompanyInfo != null && acc.CompanyInfo.Signature) {
					isSignEnabledCompany = true;
				}
				// Full http urls load as given with the sign button hidden; other paths are joined
				// to Server.ServerAddress and show the sign button when the account's company has
				// Signature set, otherwise the button keeps its state.
				if (url.startsWith("http")) {
					this.signatureButton.setVisibility(View.GONE);
				} else {
					url = Server.ServerAddress + receipt.Path;
					
					if (isSignEnabledCompany) {
						this.signatureButton.setVisibility(View.VISIBLE);
					}
				}
				this.loadUrl(url);
			}
		}
	}
	
	View.OnClickListener onPrevPageClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// No bounds check here; reload clamps the index.
			currentPage--;
			reload();
		}
	};
	View.OnClickListener onNextPageClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			currentPage++;
			reload();
		}
	};
	
	void loadPrinterList() {
		// A non-cancelable loading dialog covers the request for the company's printers.
		final LoadingDialog dlg = new LoadingDialog();
		
		dlg.setCancelable(false);
		dlg.show(this.getFragmentManager(), null);
		
		Printer.list(Account.getCurrentAccount().CompanyID, new ResultCallback<List<Printer>>() {

			@Override
			public void onResult(Boolean succeed, String message, final List<Printer> data) {
				dlg.dismiss();
				
				// Printer names fill a pick list whose position indexes back into data; a failed
				// request or an empty list shows a no-printer message instead.
				if (succeed && data != null && data.size() > 0) {
					String[] items = new String[data.size()];
					
					for (int i = 0; i < items.length; i++) {
						items[i] = data.get(i).Name;
					}
					new AlertDialog.Builder(DocumentViewerActivity.this)
					.setItems(items, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							sendPrintRequest(data.get(which));
						}
					})
					.setNegativeButton("取消", null)
					.show();
				} else {
					new AlertDialog.Builder(DocumentViewerActivity.this)
					.setMessage("暂无可用打印机")
					.setNegativeButton("好", null)
					.show();
				}
			}
		});
	}
	/**
	 * 发送打印请求
	 */
	void sendPrintRequest(Printer ptr) {
		// Does nothing without a receipt set and file list.
		if (this.receiptSet != null && this.receiptSet.Files != null) {
			final LoadingDialog dlg = new LoadingDialog();
			
			dlg.setCancelable(false);
			dlg.show(this.getFragmentManager(), null);
			
			// Sends receipt ID 0 when the file list is empty, otherwise the ID of the page on
			// screen.
			int printReceiptID = 0;
			
			if (this.receiptSet.Files.size() > 0) {
				printReceiptID = this.receiptSet.Files.get(this.currentPage).ID;
			}
			Printer.sendRequest(
					this.receiptSet.OrderID, 
					ptr.ID, 
					printReceiptID, 
					new ResultCallback<Boolean>() {
						public void onResult(Boolean succeed, String message, Boolean data) {
							// Allowing state loss lets the dialog close even if the activity state
							// was saved before the reply arrived.
							dlg.dismissAllowingStateLoss();
							
							// A null server message is replaced by a success text or a
							// network-error text, chosen by succeed.
							if (message == null) {
								if (succeed) {
									message = "提交完毕";
								} else {
									message = "发生未知错误，请检查网络连接状况";
								}
							}
							new AlertDialog.Builder(DocumentViewerActivity.this)
							.setMessage(message)
							.setNegativeButton("好", null)
							.show();
						};
					});
		}
	}
	
	void goSignature() {
		Account current = Account.getCurrentAccount();
		// Fetches fresh company info for the current account before signing; on failure the user
		// is asked to retry.
		CompanyInfo.getCompanyInfo(current.CompanyID, new ResultCallback<CompanyInfo>() {

			@Override
			public void onResult(Boolean succeed, String message, CompanyInfo data) {
				if (succeed) {
					callSignatureActivity(data);
				} else {
					new AlertDialog.Builder(DocumentViewerActivity.this)
					.setMessage("无法获取网点信息，请重试")
					.setNegativeButton("好", null)
					.show();
				}
			}
		});
	}

	/**
	 * onActivityResult handles only results carrying this request code.
	 */
	static final int REQUESTCODE = 123;
	
	void callSignatureActivity(CompanyInfo companyInfo) {
		// Signs the page currently on screen.
		OrderInfo.Receipt receipt = this.receiptSet.Files.get(this.currentPage);
		final ProgressDialog dlg = new ProgressDialog(this);
		
		dlg.setMessage("请稍候");
		dlg.setCancelable(false);
		dlg.setCanceledOnTouchOutside(false);
		dlg.show();
		// Registers order, receipt ID and path; a sigid of "ok" shows an already-signed message,
		// any other reply goes to Signature.installSignatureApp.
		Signature.registerReceipt(companyInfo, this.receiptSet.OrderID, receipt.ID, receipt.Path, new ResultCallback<Signature>() {

			@Override
			public void onResult(Boolean succeed, String message, Signature data) {
				dlg.dismiss();
				if (succeed) {
					if (data.sigid.equals("ok")) {
						new AlertDialog.Builder(DocumentViewerActivity.this)
						.setMessage("已有签名")
						.show();
					} else {
						Signature.installSignatureApp(DocumentViewerActivity.this, data);
					}
				} else {
					new AlertDialog.Builder(DocumentViewerActivity.this)
					.setMessage(message)
					.show();
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Needs both this request code and a result intent; the intent's "img_url" extra is the
		// signature image path.
		if (requestCode == REQUESTCODE && data != null) {
			final LoadingDialog dlg = new LoadingDialog();
			
			dlg.show(this.getFragmentManager(), null);
			
			final String path = data.getStringExtra("img_url");

			// Attaches the image path to the receipt on screen on the server.
			OrderInfo.addReceiptSignature(this.receiptSet.OrderID, path, this.receiptSet.Files.get(this.currentPage).ID, 
					new ResultCallback<Boolean>() {
						@Override
						public void onResult(Boolean succeed, String message, Boolean data) {
							dlg.dismiss();
							if (!succeed) {
								new AlertDialog.Builder(DocumentViewerActivity.this)
								.setMessage(message)
								.show();
							} else {
								// On success the file list becomes one receipt built from a JSON
								// object holding only the image path, so reload shows it as page
								// "1/1".
								JSONObject jsobj = new JSONObject();
								jsobj.put("Path", path);
								OrderInfo.Receipt recp = new OrderInfo.Receipt(jsobj);
								
								receiptSet.Files.clear();
								receiptSet.Files.add(recp);
								reload();
							}
					}
					
			});
		}
	}

	/**
	 * Reports session resume and pause to the analytics agent.
	 */
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
