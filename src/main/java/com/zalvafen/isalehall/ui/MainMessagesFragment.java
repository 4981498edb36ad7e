/*
 * Runs a company chat screen that polls Chat.list for messages after the last one held, appends
 * them to data and lists them, and sends typed text with Chat.send. After each successful reply,
 * fetch schedules itself again through fetchHandler: at once if messages arrived, otherwise after
 * a delay. A static token discards replies from requests that a newer fetch has replaced.
 * isRunning, set in onResume and cleared in onPause, decides whether new messages refresh the list
 * or are reported through Listener.onNewChatIncoming; successful polling continues while the
 * fragment is paused. The current user's messages appear on the send side, and other messages on
 * the receive side with the sender's name looked up asynchronously.
 */
package com.zalvafen.isalehall.ui;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.Account;
import com.zalvafen.isalehall.net.Chat;
import com.zalvafen.isalehall.net.Server;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import network.ResultCallback;

import utility.Keyboard;

public class MainMessagesFragment extends Fragment {
    /**
     * Called when a fetch brings in messages while the fragment is not resumed.
     */
    public interface Listener {
        void onNewChatIncoming();
    }

    Listener listener;
    EditText editChat;
    ListView listView;

    public void setListener(Listener lis) {
        listener = lis;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.main_messages, null);
        // Tapping outside the input field hides the soft keyboard.
        result.setOnClickListener(onBackgroundClick);
        editChat = (EditText)result.findViewById(R.id.edit_chat);
        listView = (ListView)result.findViewById(R.id.list);
        listView.setAdapter(adapter);
        editChat.setOnEditorActionListener(onEditorAction);
        result.findViewById(R.id.btn_send).setOnClickListener(onSendClick);
        // Polling starts once the view is created; the fetch in onResume raises the token again,
        // so the reply to this first request is dropped.
        fetch();
        return result;
    }

    View.OnClickListener onBackgroundClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Keyboard.hideKeyboard(getActivity());
        }
    };

    TextView.OnEditorActionListener onEditorAction = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Every editor action sends the text, and returning true marks the action as handled.
            send();
            return true;
        }
    };

    View.OnClickListener onSendClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            send();
        }
    };

    void send() {
        String text = editChat.getText().toString();
        // Empty input sends nothing.
        if (text != null && text.length() != 0) {
            // Chat.send takes a list, so the one message is wrapped in a single-element list.
            final Chat.ChatPost post = new Chat.ChatPost(text);
            final List<Chat.ChatPost> posts = new ArrayList<Chat.ChatPost>();
            posts.add(post);

            Chat.send(Account.getCurrentAccount().ID, posts, new ResultCallback<Boolean>() {
                @Override
                public void onResult(Boolean succeed, String message, Boolean data) {
                    if (succeed) {
                        // A successful send is followed by a fetch, so the new message appears
                        // when the server returns it rather than being inserted locally.
                        fetch();
                    }
                }
            });

            // The input is cleared as soon as the request is issued, before its reply arrives.
            editChat.setText(null);
        }
    }

    /**
     * Static, so the counter is shared by every instance of this fragment; each fetch raises it,
     * and its callback compares against the value it captured.
     */
    static int fetch_token;
    List<Chat> data;
    Handler fetchHandler = new Handler();
    boolean isRunning;
    void fetch() {
        if (Account.getCurrentAccount() == null) {
            return;
        }

        // Responses from older requests are ignored once a newer fetch has started
        ++fetch_token;
        final int current_token = fetch_token;

        // With nothing held, lastId 0 asks for the initial batch; otherwise the last entry's ID is
        // sent so that only later messages are requested.
        long lastId = 0;
        if (data != null && data.size() != 0) {
            lastId = data.get(data.size() - 1).ID;
        }
        Chat.list(Account.getCurrentAccount().CompanyID, lastId, new ResultCallback<List<Chat>>() {
            @Override
            public void onResult(Boolean succeed, String message, List<Chat> result) {
                // Delay in milliseconds before the next poll after an empty reply, and before a
                // retry after a failure while resumed.
                int retryDelay = 1000;
                if (succeed) {
                    // A superseded reply is dropped without rescheduling, so only the newest chain
                    // of successful requests keeps polling.
                    if (current_token != fetch_token) {
                        return;
                    }

                    // The reply is reversed before it is appended, and data's last element then
                    // supplies lastId for the next request.
                    Collections.reverse(result);
                    if (data == null) {
                        data = result;
                    } else {
                        data.addAll(result);
                    }
                    if (isRunning) {
                        adapter.notifyDataSetChanged();
                    } else {
                        if (listener != null) {
                            listener.onNewChatIncoming();
                        }
                    }

                    // Polls again with no delay when messages arrived and after retryDelay
                    // otherwise: an empty reply waits 1000 ms, while a reply of five messages
                    // polls at once.
                    fetchHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            fetch();
                        }
                    }, (result == null || result.size() == 0) ? retryDelay : 0);
                } else {
                    // Retries after a failure only when ServerAddress equals the default, waiting
                    // 1000 ms while resumed and 5000 ms otherwise. With any other address, polling
                    // stops until fetch is called again by onResume or a successful send.
                    if (Server.DefaultServerAddress.equals(Server.ServerAddress)) {
                        fetchHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                fetch();
                            }
                        }, isRunning ? retryDelay : 5000);
                    }
                }
            }
        });
    }

    BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return data == null ? 0 : data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return data.get(position).ID;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View result = convertView;
            if (result == null) {
                result = LayoutInflater.from(getActivity()).inflate(R.layout.view_chat_item, null);
            }

            Chat chat = data.get(position);
            String dateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(chat.CreateTime);

            // Messages whose UserID matches the current account are drawn on the send side.
            if (chat.UserID == Account.getCurrentAccount().ID) {
                result.findViewById(R.id.group_send).setVisibility(View.VISIBLE);
                result.findViewById(R.id.group_recv).setVisibility(View.GONE);
                TextView textSend = (TextView)result.findViewById(R.id.text_send);
                TextView textSendDate = (TextView)result.findViewById(R.id.text_send_date);
                textSend.setText(chat.Content);
                textSendDate.setText(dateStr);
            } else {
                result.findViewById(R.id.group_send).setVisibility(View.GONE);
                result.findViewById(R.id.group_recv).setVisibility(View.VISIBLE);
                TextView textRecv = (TextView)result.findViewById(R.id.text_recv);
                TextView textRecvDate = (TextView)result.findViewById(R.id.text_recv_date);
                final TextView textRecvFrom = (TextView)result.findViewById(R.id.text_recv_from);
                textRecv.setText(chat.Content);
                textRecvDate.setText(dateStr);

                // UserID 0 is labelled as a system broadcast in red, and no name lookup is made.
                if (chat.UserID == 0) {
                    textRecvFrom.setText("系统广播");
                    textRecvFrom.setTextColor(Color.RED);
                } else {
                    // The placeholder also replaces any name left from the row's previous binding
                    // until the lookup returns.
                    textRecvFrom.setText("...");
                    textRecvFrom.setTextColor(Color.BLACK);
                    final Chat chatData = chat;
                    final View chatView = result;
                    // The row is tagged with its chat before the asynchronous lookup. The callback
                    // writes the name only if the row still holds that chat, since ListView may
                    // have recycled it for another message in the meantime.
                    chatView.setTag(chatData);
                    Account.getUserInfoWithCache(chat.UserID, new ResultCallback<Account>() {
                        @Override
                        public void onResult(Boolean succeed, String message, Account data) {
                            if (succeed && chatView.getTag() == chatData) {
                                textRecvFrom.setText(data.UserName);
                            }
                        }
                    });
                }
            }
            return result;
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getName());
        // While resumed, new messages refresh the adapter instead of going to the listener.
        isRunning = true;
        fetch();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
        isRunning = false;
    }
}
