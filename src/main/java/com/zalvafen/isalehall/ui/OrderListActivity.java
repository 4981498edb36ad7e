/*
 * Shows today's orders for the current account in a list, and each row carries a progress badge
 * for that order's queue state. Each onResume reloads the orders through refresh and starts a
 * polling chain. In that chain, updateQueueStatus asks the server for the queue info of the
 * visible rows, caches it in mapOrderQueueInfo, redraws the matching rows through
 * refreshOrderQueueStatus, and schedules itself one second later. onPause clears isActive, bumps
 * pollChain and drops pending callbacks, so late answers stop their chain. Rows are matched to
 * orders by the SN stored in view tags, because the ListView reuses row views for other positions.
 */
package com.zalvafen.isalehall.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.Account;
import com.zalvafen.isalehall.net.OrderInfo;
import com.zalvafen.isalehall.net.OrderQueueInfo;
import com.zalvafen.isalehall.net.Server;
import com.zalvafen.isalehall.ui.dlg.AppsDialog;
import com.zalvafen.isalehall.ui.dlg.ChattingDialog;
import com.zalvafen.isalehall.ui.dlg.HistoryOrdersDialog;
import com.zalvafen.isalehall.ui.dlg.LoadingDialog;
import com.zalvafen.isalehall.ui.dlg.SettingsDialog;
import com.zalvafen.isalehall.ui.widgets.OrderStatusView;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import network.ResultCallback;

/**
 * 订单列表
 *
 */
public class OrderListActivity extends Activity
{
    View groupContent;
    View noDataView;
    ListView listView;
    List<OrderInfo> data;
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    Handler updateStatusHandler;
    /**
     * Every row view the adapter has inflated, searched by tag to find the row showing a given SN;
     * a reused view stays in the list and is not added again.
     */
    List<View> listViews = new ArrayList<View>(); //所有的listItemView
    /**
     * Last known queue info per order SN, kept across polls so a row that scrolls back into view
     * shows its previous status at once.
     */
    Map<String, OrderQueueInfo> mapOrderQueueInfo = new HashMap<String, OrderQueueInfo>(); //临时保存
    
    // 进度条相关资源---START---
    Bitmap bmpCheckmark; // 成功
    Bitmap bmpDelete; // 作废
    Bitmap bmpEdit; // 编辑
    Bitmap bmpMoney; // 计费
    Bitmap bmpWaiting; // 排队中
    // 进度条相关资源---E N D---
    
    /** 刷新排队中状态 */
    void refreshOrderQueueStatus(String sn)
    {
        // Finds the row currently bound to this SN through tag_new; if no row shows it (scrolled
        // away or reused for another order), there is nothing to draw.
        View view = null;
        for (View v : listViews)
        {
            if (sn.equals(v.getTag(R.id.tag_new)))
            {
                view = v;
                break;
            }
        }
        if (view == null) return;

        // The order itself is looked up by SN in the current data list, so a poll answer for an
        // order no longer listed is ignored.
        OrderInfo orderInfo = null;
        for (OrderInfo inf : data)
        {
            if (inf.SN.equals(sn))
            {
                orderInfo = inf;
                break;
            }
        }
        
        if (orderInfo == null) return;

        OrderQueueInfo queueInfo = mapOrderQueueInfo.get(sn);
        
        TextView textCustomerName = (TextView) view.findViewById(R.id.text_customer_name);
        TextView textOrderType = (TextView) view.findViewById(R.id.text_order_type);
        TextView textCreateTime = (TextView) view.findViewById(R.id.text_createtime);
        TextView textPrice = (TextView) view.findViewById(R.id.text_price);
        OrderStatusView statusView = (OrderStatusView) view.findViewById(R.id.status);
        
        textCustomerName.setText(orderInfo.CustomerName);
        textOrderType.setText(orderInfo.fullTypeListStr);
        textCreateTime.setText(dateFormat.format(orderInfo.createTime));
        textPrice.setText(String.format("¥%.2f", orderInfo.dealPrice));

        if (queueInfo != null)
        {
            // tag_old holds the SN this view last drew with queue info; the progress animates only
            // when the same view showed the same order before, so a reused row jumps to its value
            // instead of animating from another order's progress.
            Object oldsn = view.getTag(R.id.tag_old);
            boolean animatedProgress = sn.equals(oldsn);

            textPrice.setTextColor(Color.RED);

            // Status 1 shows "受理中" with a full ring, 2 shows the queue rank, 3 a red edit icon, 4
            // a green checkmark, 5 an orange billing icon, and any other value greys out both
            // badge and price with the delete icon.
            switch (queueInfo.Status)
            {
                case 1:
                {
                    statusView.setColor(0xff7ccecb);
                    statusView.setIcon(null);
                    statusView.setText("受理中");
                    statusView.setProgress(1, animatedProgress);
                    statusView.setColor(0xff7ccecb);
                }
                    break;
                case 2:
                {
                    statusView.setColor(0xff7ccecb);
                    statusView.setIcon(null);
                    statusView.setText(String.format("%d", queueInfo.Rank));
                    // With a Total of zero the ring is drawn full, which also keeps the division
                    // below from dividing by zero.
                    if (queueInfo.Total == 0)
                    {
                        statusView.setProgress(1, animatedProgress);
                    }
                    else
                    {
                        // Progress grows as the rank nears the front, e.g. Rank 3 of Total 10
                        // gives (10 - 3) / 10 = 0.7; the float cast makes the division fractional.
                        statusView.setProgress((float) (queueInfo.Total - queueInfo.Rank) / queueInfo.Total, animatedProgress);
                    }
                }
                    break;
                case 3:
                {
                    statusView.setColor(Color.RED);
                    statusView.setIcon(bmpEdit);
                    statusView.setText(null);
                    statusView.setProgress(1, animatedProgress);
                }
                    break;
                case 4:
                {
                    statusView.setColor(0xff03a31d);
                    statusView.setIcon(bmpCheckmark);
                    statusView.setText(null);
                    statusView.setProgress(1, animatedProgress);
                }
                    break;
                case 5:
                {
                    statusView.setColor(0xffff9001);
                    statusView.setIcon(bmpMoney);
                    statusView.setText(null);
                    statusView.setProgress(1, animatedProgress);
                }
                    break;
                default:
                {
                    textPrice.setTextColor(0xffd2d2d2);
                    statusView.setColor(0xffd2d2d2);
                    statusView.setIcon(bmpDelete);
                    statusView.setText(null);
                    statusView.setProgress(1, animatedProgress);
                }
                    break;
            }

            view.setTag(R.id.tag_old, sn);
        }
        else
        {
            // With no queue info yet, the row shows the waiting icon over an empty ring with no
            // animation.
            statusView.setColor(0xff7ccecb);
            statusView.setProgress(0, false);
            statusView.setIcon(bmpWaiting);
            statusView.setText(null);
        }
    }
    
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_order_list);
        
        // Created on the main thread, so the delayed polls posted to it run on the UI thread where
        // the views are touched.
        updateStatusHandler = new Handler();

        groupContent = findViewById(R.id.group_content);
        listView = (ListView) findViewById(R.id.list);
        noDataView = findViewById(R.id.image_no_data);
        
        
        // Status icons are decoded once and shared by all rows.
        bmpCheckmark = BitmapFactory.decodeResource(getResources(), R.drawable.icon_status_succeed);
        bmpDelete = BitmapFactory.decodeResource(getResources(), R.drawable.icon_status_deleted);
        bmpEdit = BitmapFactory.decodeResource(getResources(), R.drawable.icon_status_edit);
        bmpMoney = BitmapFactory.decodeResource(getResources(), R.drawable.icon_status_billing);
        bmpWaiting = BitmapFactory.decodeResource(getResources(), R.drawable.icon_status_waiting);

        // The classic mode screen replaces this one, since finish() closes the list after starting
        // it.
        findViewById(R.id.btn_go_classic_mode).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // 进入经典模式
                Intent itnt = new Intent(OrderListActivity.this, MainActivity.class);
                startActivity(itnt);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
            }
        });

        findViewById(R.id.btn_history).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                new HistoryOrdersDialog().show(getFragmentManager(), null);
            }
        });
        findViewById(R.id.btn_config).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // 显示配置界面
                new SettingsDialog().show(getFragmentManager(), null);
            }
        });
        findViewById(R.id.btn_apps).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // 应用界面
                AppsDialog dlg = new AppsDialog();
                dlg.show(getFragmentManager(), null);
            }
        });

        findViewById(R.id.btn_chat).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // 聊天界面
                ChattingDialog dlg = new ChattingDialog();
                dlg.show(getFragmentManager(), null);
                
            }
        });

        // 新建订单
        findViewById(R.id.btn_add).setOnClickListener(onRequestCreateNewOrder);

        TextView textBanner = (TextView) findViewById(R.id.text_banner);
        textBanner.setText(Account.getCurrentAccount().CompanyName);

        // The adapter reads the data field, which is null until the first successful load, so the
        // list starts empty.
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(onListItemClick);
    }
    
    BaseAdapter adapter = new BaseAdapter()
    {
        public View getView(int position, View view, ViewGroup parent)
        {
            if (view == null)
            {
                // Only newly inflated views are recorded, so listViews grows to the number of
                // distinct row views the ListView creates.
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_order_item_with_progress, null);
                listViews.add(view);
            }
            OrderInfo orderInfo = data.get(position);
            // The tag must be set before refreshOrderQueueStatus, which finds this row only
            // through it.
            view.setTag(R.id.tag_new, orderInfo.SN);
            // Draws the row from the cached queue info, so the status appears without waiting for
            // the next poll.
            refreshOrderQueueStatus(orderInfo.SN);
            return view;
        }

        public long getItemId(int position)
        {
            // The row id passed to click listeners is the order's ID.
            return data.get(position).ID;
        }

        public Object getItem(int position)
        {
            return data.get(position);
        }

        public int getCount()
        {
            // Reports zero rows until data has been loaded.
            return data == null ? 0 : data.size();
        }
    };
    boolean isActive = false; // 由于是周期性调用，所以需要时返回时暂停
    /**
     * Bumped on each pause, so an answer to a poll sent before it ends its chain even when the
     * screen is active again.
     */
    int pollChain;

    /** 请求创建一个新的订单 */
    View.OnClickListener onRequestCreateNewOrder = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // 启动弹出式activity
            Intent itnt = new Intent(OrderListActivity.this, ActionActivity.class);
            itnt.putExtra("slideDownWhenFinish", true);
            startActivity(itnt);
            // The new screen slides in from the bottom while this one slides out at the top.
            overridePendingTransition(R.anim.slide_bottom_in, R.anim.slide_top_out);
        }
    };

    /** 列表上有数据被点击时触发 */
    AdapterView.OnItemClickListener onListItemClick = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // TemplateType 2 opens a web page for the order, built from the server address, an
            // encoded verify string, the account ID and the SN; any other type opens the native
            // order screen with ID, type text and SN.
            OrderInfo order = data.get(position);

            Intent itnt;
            
            if (order.TemplateType == 2)
            {
                itnt = new Intent(OrderListActivity.this, WebActivity.class);
                String url = String.format("%s/index.php/api/Storewap/orderinfo/client/touch/verify/%s/userid/%d/sn/%s", Server.ServerAddress, Server.makeEncStr(), Account.getCurrentAccount().ID, order.SN);
                itnt.putExtra("url", url);
            }
            else
            {
                itnt = new Intent(OrderListActivity.this, OrderActivity.class);

                // 跳到订单界面
                itnt.putExtra("orderid", order.ID);
                itnt.putExtra("actionType", order.fullTypeListStr);
                itnt.putExtra("SN", order.SN);
            }
            
            startActivity(itnt);
        }
    };

    void updateQueueStatus()
    {
        // 获取当前显示的items
        int startPos = listView.getFirstVisiblePosition();
        int endPos = listView.getLastVisiblePosition();
        // 获取列表中的订单数据
        List<String> snlst = new ArrayList<String>();
        // The chain number at send time is captured so the answer can tell whether a pause
        // happened in between.
        final int chain = pollChain;
        // Only the rows visible right now are polled, from the first to the last visible position
        // inclusive.
        for (int i = startPos ; i <= endPos ; i++)
        {
            snlst.add(data.get(i).SN);
        }
        // 批量从服务器获取各自的队列信息
        OrderQueueInfo.list(snlst, new ResultCallback<List<OrderQueueInfo>>()
        {
            @Override
            public void onResult(Boolean succeed, String message, List<OrderQueueInfo> data)
            {
                // An answer that arrives after a pause, or one that belongs to an older chain,
                // returns without rescheduling, which ends that chain.
                if (isActive == false || chain != pollChain) return;

                if (succeed)
                {
                    // Here data is the callback's list of queue infos, which shadows the order
                    // list field.
                    for (OrderQueueInfo oqueue : data)
                    {
                        mapOrderQueueInfo.put(oqueue.SN, oqueue);
                        // 把新获取到的更新到视图上
                        refreshOrderQueueStatus(oqueue.SN);
                    }
                }
                // The next poll is scheduled even after a failed request, one second after this
                // answer, so polls never overlap within one chain.
                updateStatusHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        updateQueueStatus();
                    }
                }, 1000);
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        MobclickAgent.onResume(this);
        isActive = true;
        
        // Every resume reloads the order list and starts a fresh polling chain alongside it.
        refresh();

        updateQueueStatus();
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        MobclickAgent.onPause(this);
        isActive = false;
        // A poll still waiting for its second would otherwise run beside the chain onResume starts.
        pollChain++;
        // Clears every pending poll on this handler, because the handler is used only for those
        // polls.
        updateStatusHandler.removeCallbacksAndMessages(null);
    }

    /** 刷新 */
    void refresh()
    {
        Account acc = Account.getCurrentAccount();
        if (acc == null)
        {
            finish();
        }

        // The non-cancelable loading dialog blocks the screen until the order list answer arrives.
        final LoadingDialog dlg = new LoadingDialog();
        dlg.setCancelable(false);
        dlg.show(getFragmentManager(), null);

        OrderInfo.listTodays(new ResultCallback<List<OrderInfo>>()
        {
            @Override
            public void onResult(Boolean succeed, String message, List<OrderInfo> lst)
            {
                // dismissAllowingStateLoss is used because the answer can come after the activity
                // has saved its state.
                dlg.dismissAllowingStateLoss();
                if (succeed)
                {
                    // The list is replaced wholesale, and the empty-data image is shown for both a
                    // null and an empty result.
                    data = lst;
                    if (data == null || data.size() == 0)
                    {
                        noDataView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        noDataView.setVisibility(View.GONE);
                    }

                    // Rebinds the visible rows through getView, which also redraws their cached
                    // queue status.
                    adapter.notifyDataSetChanged();
                }
                else
                {
                    // On failure the old list stays on screen and the server's message is shown in
                    // a dialog.
                    new AlertDialog.Builder(OrderListActivity.this).setMessage(message).setPositiveButton("好", null).show();
                }
            }
        });
    }
}
