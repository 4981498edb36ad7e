/*
 * Shows a company chat as a list and keeps it current by polling: fetch calls Chat.list with the
 * ID of the last held message, appends the answer and schedules itself again. A static token
 * shared by all instances drops answers from any fetch that a later one has superseded, so only
 * the newest chain continues. Sending posts the typed text through Chat.send and fetches on
 * success. While paused, answers notify the Listener instead of refreshing the list, and
 * onDestroyView stops polling.
 */
package com.zalvafen.isalehall.ui.dlg;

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

public class ChattingDialog extends BaseDialog {

	/**
	 * Told when a fetch succeeds while the dialog is paused.
	 */
	public static interface Listener {
		public void onNewChatIncoming();
	}

	/**
	 * Static, so shared across dialogs; each fetch takes the next value, and its answer is used
	 * only if no fetch has started since.
	 */
	static int fetch_token;

	Handler fetchHandler = new Handler();

	EditText editChat;
	ListView listView;

	List<Chat> data;

	BaseAdapter adapter = new BaseAdapter() {

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Rows are recycled, so every branch below sets both groups' visibility for the row's
			// current message.
			if (view == null) {
				view = LayoutInflater.from(getActivity()).inflate(
						R.layout.view_chat_item, null);
			}
			final Chat chat = data.get(position);
			String dateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
					.format(chat.CreateTime);
			// Messages from the current account go in the sent group; all others go in the
			// received group.
			if (chat.UserID == Account.getCurrentAccount().ID) {
				view.findViewById(R.id.group_send).setVisibility(View.VISIBLE);
				view.findViewById(R.id.group_recv).setVisibility(View.GONE);
				TextView textSend = (TextView) view
						.findViewById(R.id.text_send);
				TextView textSendDate = (TextView) view
						.findViewById(R.id.text_send_date);
				textSend.setText(chat.Content);
				textSendDate.setText(dateStr);
			} else {
				view.findViewById(R.id.group_send).setVisibility(View.GONE);
				view.findViewById(R.id.group_recv).setVisibility(View.VISIBLE);
				TextView textRecv = (TextView) view
						.findViewById(R.id.text_recv);
				TextView textRecvDate = (TextView) view
						.findViewById(R.id.text_recv_date);
				final TextView textRecvFrom = (TextView) view
						.findViewById(R.id.text_recv_from);
				textRecv.setText(chat.Content);
				textRecvDate.setText(dateStr);
				// User ID 0 marks a system message, shown with a fixed red label and no user
				// lookup.
				if (chat.UserID == 0) {
					textRecvFrom.setText("系统广播");
					textRecvFrom.setTextColor(Color.RED);
				} else {
					textRecvFrom.setText("...");
					textRecvFrom.setTextColor(Color.BLACK);

					// The row is tagged with its chat so the asynchronous name lookup can tell
					// whether the row has since been reused for another message; if the tag
					// changed, the name is dropped instead of landing on the wrong row.
					final View chatView = view;
					chatView.setTag(chat);
					Account.getUserInfoWithCache(chat.UserID,
							new ResultCallback<Account>() {
								@Override
								public void onResult(Boolean succeed,
										String message, Account data) {
									if (succeed) {
										if (chatView.getTag() == chat) {
											textRecvFrom.setText(data.UserName);
										}
									}
								}
							});
				}
			}
			return view;
		}

		@Override
		public long getItemId(int position) {
			return data.get(position).ID;
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public int getCount() {
			// Data stays null until the first successful fetch, so the list is empty until then.
			return data == null ? 0 : data.size();
		}
	};

	View.OnClickListener onBackgroundClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Keyboard.hideKeyboard(getActivity());
		}
	};

	/**
	 * Any editor action, such as the keyboard's done key, sends; returning true consumes it.
	 */
	TextView.OnEditorActionListener onEditorAction = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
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

	Listener listener;

	public void setListener(Listener lis) {
		this.listener = lis;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.dlg_chatting, null);
		view.setOnClickListener(onBackgroundClick);

		editChat = (EditText) view.findViewById(R.id.edit_chat);
		listView = (ListView) view.findViewById(R.id.list);
		listView.setAdapter(adapter);

		editChat.setOnEditorActionListener(onEditorAction);
		view.findViewById(R.id.btn_send).setOnClickListener(onSendClick);

		fetch();

		return view;
	}

	void send() {
		String text = editChat.getText().toString();
		// Empty input is ignored.
		if (text == null || text.length() == 0)
			return;
		// The text goes out as a one-item post list; after success a fetch pulls the sent message
		// into the list.
		Chat.ChatPost post = new Chat.ChatPost(text);
		List<Chat.ChatPost> lst = new ArrayList<Chat.ChatPost>();
		lst.add(post);
		Chat.send(Account.getCurrentAccount().ID, lst,
				new ResultCallback<Boolean>() {
					@Override
					public void onResult(Boolean succeed, String message,
							Boolean data) {
						if (succeed) {
							fetch();
						}
					}
				});
		// The field is cleared at once, before the send result arrives, so the text is not kept if
		// sending fails.
		editChat.setText(null);
	}

	void fetch() {
		// Without an account no request is made, which also ends polling.
		if (Account.getCurrentAccount() == null)
			return;
		fetch_token++;
		final int current_token = fetch_token;
		// 0 is passed when nothing is held yet; otherwise the ID of the last appended message.
		long lastID = 0;
		if (data == null || data.size() == 0) {
			lastID = 0;
		} else {
			lastID = data.get(data.size() - 1).ID;
		}
		Chat.list(Account.getCurrentAccount().CompanyID, lastID,
				new ResultCallback<List<Chat>>() {
					@Override
					public void onResult(Boolean succeed, String message,
							List<Chat> result) {
						if (succeed) {
							if (current_token == fetch_token) {
								// Each batch is reversed before being appended at the end of data.
								Collections.reverse(result);
								if (data == null) {
									data = result;
								} else {
									data.addAll(result);
								}

								// While paused the list is not refreshed; the listener is told
								// instead, on every successful answer.
								if (isRunning) {
									adapter.notifyDataSetChanged();
								} else {
									if (listener != null) {
										listener.onNewChatIncoming();
									}
								}

								// An empty batch waits 1000 ms before polling again; a non-empty
								// one polls at once, so a backlog is read batch after batch.
								fetchHandler.postDelayed(
										new Runnable() {
											@Override
											public void run() {
												fetch();
											}
										},
										result == null || result.size() == 0 ? 1000
												: 0);
							}
						} else {
							// After a failure polling continues only when the server address
							// equals this fixed address, retrying after 1000 ms while running or
							// 5000 ms while paused; otherwise it stops until the next resume or
							// successful send.
							if ("http://www.chat-server.example"
									.equals(Server.ServerAddress)) {
								fetchHandler.postDelayed(new Runnable() {

									@Override
									public void run() {
										fetch();
									}
								}, !isRunning ? 5000 : 1000);
							}
						}
					}
				});
	}

	/**
	 * True between onResume and onPause; decides whether answers refresh the list or notify the
	 * listener.
	 */
	boolean isRunning;

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getClass().getName());
		isRunning = true;

		// Starting a fetch here supersedes any answer still pending from before the pause.
		fetch();

	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getClass().getName());
		isRunning = false;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Polling ends with the dialog: the waiting poll is dropped, and a new token keeps an
		// answer still on its way from scheduling another.
		fetch_token++;
		fetchHandler.removeCallbacksAndMessages(null);
	}
}
