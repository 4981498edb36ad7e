/*
 * Loads one order's detail by the id passed in the Intent and shows it as a base-info fragment, an
 * operation-log fragment and one view per action built by ShowOrderInfoController. Every load goes
 * through loadResouce, which shows a loading dialog and fetches the detail. Only on success does
 * it store the detail and call UIRefresh to rebuild the screen. Base-info edits, action
 * controllers, the refresh button and onResume all re-enter that path. The footer with resubmit
 * and cancel appears only for rejected orders; both buttons post a new status, then close the
 * screen on success or show the server message on failure.
 */
package com.zalvafen.isalehall.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.CRMInfo;
import com.zalvafen.isalehall.net.DetailActionList;
import com.zalvafen.isalehall.net.DetailData;
import com.zalvafen.isalehall.net.OrderInfo;
import com.zalvafen.isalehall.shows.ShowOrderInfoController;
import com.zalvafen.isalehall.ui.dlg.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import network.ResultCallback;

@SuppressLint({"InflateParams", "SimpleDateFormat"})
public class OrderActivity extends Activity {

	OrderActivityBaseInfoFragment baseInfoFragment;
	OrderActivityOperationLogsFragment operationLogsFragment;
	Button btnResubmit;
	Button btnCancelOrder;
	String actionType;			//入网类型
	long orderID;
	// Null until the first successful load; the resubmit and cancel handlers read the order's SN
	// from it.
	DetailData detailData;
	View groupFoot;
	LinearLayout layoutBasedinfo;
	View groupContent;
	// Controllers behind the action views now on screen; cleared together with layoutActions on
	// each refresh so repeated loads don't stack duplicate views.
	List<ShowOrderInfoController> controllers = new ArrayList<>();
	LinearLayout layoutActions;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to 0 when the Intent has no "orderid" extra.
        orderID = getIntent().getLongExtra("orderid", 0);
        actionType = getIntent().getStringExtra("actionType");
        setContentView(R.layout.order_show_main);
        findViewById(R.id.btn_back).setOnClickListener(onBackClick);
        findViewById(R.id.btn_refresh).setOnClickListener(onRefreshClick);
        btnResubmit = (Button)findViewById(R.id.btn_resubmit);
        btnResubmit.setOnClickListener(onResubmitClick);

        btnCancelOrder = (Button)findViewById(R.id.btn_cancelorder);
        btnCancelOrder.setOnClickListener(onCancelOrderClick);
        groupFoot = findViewById(R.id.group_foot);
        baseInfoFragment = (OrderActivityBaseInfoFragment)getFragmentManager().findFragmentById(R.id.frag_order_baseinfo);
        operationLogsFragment = (OrderActivityOperationLogsFragment)getFragmentManager().findFragmentById(R.id.frag_order_operation_logs);
        // An edit saved from either base-info dialog reloads the whole detail, so every section
        // shows the server's current state.
        baseInfoFragment.setListener(new OrderActivityBaseInfoFragment.Listener() {
			@Override
			public void onDataModified() {
				OrderActivity.this.loadResouce();
			}
		});
        layoutActions = (LinearLayout)findViewById(R.id.layout_actions);
        layoutBasedinfo = (LinearLayout)findViewById(R.id.group_basedinfo);
        groupContent = findViewById(R.id.group_content);
        loadResouce();
    }
    private void UIRefresh() {
    	// status 3: rejected in audit, order can be resubmitted or cancelled
    	if (detailData.detailOrderInfo.Status == OrderInfo.STATUS_REJECTED) {
    		groupFoot.setVisibility(View.VISIBLE);
    	} else {
    		groupFoot.setVisibility(View.GONE);
    	}
    	// The content group is made visible only here, so it appears only once a detail has
    	// loaded.
    	groupContent.setVisibility(View.VISIBLE);
    	baseInfoFragment.setDetailData(detailData, actionType);
    	operationLogsFragment.setData(detailData.detailRecords);
    	layoutActions.removeAllViews();
    	controllers.clear();
    	loadSubView();
    }
    // Builds one controller per action entry from that entry's raw data plus the shared CRM and
    // order info. Each successful creation adds its view to layoutActions and routes the
    // controller's refresh request back to loadResouce. A failed creation leaves that action out.
    // Views appear in the order the creation callbacks report success.
    void loadSubView() {
    	CRMInfo CRMInfo = detailData.detailCRMInfo;
    	for (int i = 0 ; i < detailData.detailActionList.size(); ++i) {
    		DetailActionList dtlActlst = detailData.detailActionList.get(i);
    		ShowOrderInfoController.create(this, dtlActlst.Raw, CRMInfo, detailData.detailOrderInfo, new ShowOrderInfoController.CreationCallback() {
				@Override
				public void onResult(Boolean succeed,
						ShowOrderInfoController controller) {
					if (succeed) {
						View actionView = controller.getView();
						controllers.add(controller);
						layoutActions.addView(actionView);
						controller.setListener(new ShowOrderInfoController.Listener() {
							@Override
							public void onRequestRefresh(
									ShowOrderInfoController sender) {
								OrderActivity.this.loadResouce();
							}
						});
					}
				}
			});
    	}
    }
    @Override
    protected void onResume() {
    	// Reloads whenever the screen returns to the foreground, so changes made elsewhere show
    	// up; on first start this follows the load already begun in onCreate.
    	loadResouce();
    	super.onResume();
		MobclickAgent.onResume(this);
    }
    @Override
    protected void onPause() {
    	super.onPause();
		MobclickAgent.onPause(this);
    }
    // The dialog is dismissed on every result. On failure, detailData and the screen keep their
    // previous content and the user is shown no message.
    void loadResouce() {
    	final LoadingDialog dlg = new LoadingDialog();
    	dlg.show(getFragmentManager(), null);
    	DetailData.getDetailData(orderID, new ResultCallback<DetailData>() {
			@Override
			public void onResult(Boolean succeed, String message,
					DetailData data) {
				dlg.dismiss();
				if (succeed) {
					detailData = data;
					UIRefresh();
				}
			}
		});
    }
    View.OnClickListener onBackClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
    View.OnClickListener onRefreshClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			loadResouce();
		}
	};
    View.OnClickListener onResubmitClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final LoadingDialog dlg = new LoadingDialog();
			dlg.show(getFragmentManager(), null);
			// Status 1 is the code the base-info fragment labels 待处理; on success the screen closes
			// instead of reloading.
			OrderInfo.postUpdateOrderStatus(detailData.detailOrderInfo.SN, 1, new ResultCallback<Object>() {
				@Override
				public void onResult(Boolean succeed, String message, Object data) {
					dlg.dismiss();
					if (succeed) {
						OrderActivity.this.finish();
					} else {
						new AlertDialog.Builder(OrderActivity.this)
						.setMessage(message)
						.show();
					}
				}
			});
		}
	};
    View.OnClickListener onCancelOrderClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final LoadingDialog dlg = new LoadingDialog();
			dlg.show(getFragmentManager(), null);

			// Status 10 is the code the base-info fragment labels 撤销; as with resubmit, success
			// closes the screen.
			OrderInfo.postUpdateOrderStatus(detailData.detailOrderInfo.SN, 10, new ResultCallback<Object>() {
				@Override
				public void onResult(Boolean succeed, String message, Object data) {
					dlg.dismiss();
					if (succeed) {
						OrderActivity.this.finish();
					} else {
						new AlertDialog.Builder(OrderActivity.this)
						.setMessage(message)
						.show();
					}
				}
			});
		}
	};
}
