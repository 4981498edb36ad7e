/*
 * Holds the user record parsed from server JSON, plus the static session logic around the
 * logged-in user. Login sends the username and password through Server.runWithAuth. On success it
 * builds an Account, stores it in the shared static currentAccount, binds the device push token,
 * reports to the caller, and saves the credentials encrypted to local storage. init must run
 * first: it sets runningContext, which every credential-path lookup needs, and then replays the
 * stored credentials through RetryLogin. Logout clears the session and the stored credentials.
 * getUserInfoWithCache keeps looked-up users per ID in a static SparseArray.
 */
package com.zalvafen.isalehall.net;

import android.content.Context;
import android.util.SparseArray;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalvafen.isalehall.common.Constants;

import filesystem.LocalStorage;

import java.io.Serializable;
import java.util.Date;

import network.HttpQuery;
import network.HttpQueryResultReceiver;
import network.ResultCallback;

import utility.Crypto;

public class Account implements Serializable {

	/**
	 * 用户实体类，封装服务器返回的账户数据，包含登录、注销、凭据存储等操作
	 */
	private static final long serialVersionUID = -8036577363859723899L;
	public int ID;
	public int CompanyID;
	public String CompanyName;
	public String UserName;
	public String Account;
	public int Type;
	public String Phone;
	public int Role;
	public Date CreateTime;
	public Date LastLoginTime;
	public String LastLoginIP;
	public int Status;
	public int Mode;
	public int WorkOrder;
	public int BroadBand;
	public CompanyInfo CompanyInfo;

	/**
	 * Copies fields from a server user object. getIntValue and getLongValue give 0 for a missing
	 * key, while getString gives null. CompanyName is read from the "Name" key.
	 */
	public Account(JSONObject obj) {
		ID = obj.getIntValue("ID");
		CompanyID = obj.getIntValue("CompanyID");
		CompanyName = obj.getString("Name");
		UserName = obj.getString("UserName");
		Account = (obj.getString("Account"));
		Type = obj.getIntValue("Type");
		Phone = obj.getString("Phone");
		Role = obj.getIntValue("Role");
		// 服务器返回的是秒级时间戳
		CreateTime = new Date(obj.getLongValue("CreateTime") * 1000l);
		LastLoginTime = new Date(obj.getLongValue("LoginTime") * 1000l);
		LastLoginIP = (obj.getString("LoginIP"));
		Status = obj.getIntValue("Status");
		Mode = obj.getIntValue("Mode");
		WorkOrder = obj.getIntValue("WorkOrder");
		BroadBand = obj.getIntValue("BroadBand");
		// Without a "CompanyInfo" key the field stays null, so callers must check it before use.
		if (obj.containsKey("CompanyInfo")) {
			CompanyInfo = new CompanyInfo(obj.getJSONObject("CompanyInfo"));
		}
	}

	/**
	 * Session state read and written by Login, refresh, Logout and bindPushID; null means nobody
	 * is logged in.
	 */
	static Account currentAccount;

	public static Account getCurrentAccount() {
		return currentAccount;
	}

	// 登录功能
	public static void Login(String username, String password, ResultCallback<Account> callback) {
		HttpQuery q = new HttpQuery();
		q.url = Server.getAPIAddress("login");
		q.params.put("username", username);
		q.params.put("password", password);
		Server.runWithAuth(q, new ResultCallback<Object>() {
			public void onResult(Boolean succeed, String message, Object data) {
				// Cleared before the result is checked, so a failed login also drops any previous
				// session.
				currentAccount = null;
				if (succeed) {
					try {
						JSONObject jsobj = (JSONObject) data;
						currentAccount = new Account(jsobj);
						// Runs after currentAccount is set, so the push binding carries the new
						// user's ID.
						bindPushID();
						callback.onResult(true, message, currentAccount);
						Cer cer = new Cer();
						cer.account = username;
						cer.password = password;
						// The path comes from runningContext, so init must have been called first;
						// Cer.encrypt turns the pair into an encrypted string.
						LocalStorage.writeObject(getCerSavePath(runningContext), cer.encrypt());
						syncService();
					} catch (Exception ex) {
						callback.onResult(false, ex.getMessage(), null);
					}
				} else {
					callback.onResult(false, message, null);
				}
			}
		});
	}

	// 本地保存的登录凭据，加密后写入存储
	public static class Cer {
		public String account;
		public String password;

		final static String key = "YOUR_CREDENTIAL_KEY";

		/**
		 * Builds {"account":..., "password":...} as JSON and encrypts it with the fixed key. If
		 * Crypto throws, the trace is printed and null is returned.
		 */
		public String encrypt() {
			JSONObject jsobj = new JSONObject();
			jsobj.put("account", this.account);
			jsobj.put("password", this.password);
			String json = jsobj.toJSONString();
			String s = null;
			try {
				s = Crypto.encrypt(key, json);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return s;
		}

		/**
		 * Reverses encrypt with the same key. Any failure, whether bad ciphertext, unparsable text
		 * or a null parse result, is caught and yields null instead of throwing.
		 */
		public static Cer decrypt(String encrypted) {
			Cer cer = null;
			try {
				String decrypted = Crypto.decrypt(key, encrypted);
				JSONObject jsobj = JSON.parseObject(decrypted);
				cer = new Cer();
				cer.account = jsobj.getString("account");
				cer.password = jsobj.getString("password");
			} catch (Exception e) {
				e.printStackTrace();
				cer = null;
			}
			return cer;
		}
	}

	/**
	 * Reads whatever object is stored at the credential path and decrypts its string form. Storage
	 * exceptions propagate, and RetryLogin catches them.
	 */
	public static Cer getStoredCer() {
		String encrypted = LocalStorage.readObject(getCerSavePath(runningContext)).toString();
		return Cer.decrypt(encrypted);
	}

	// 重新登录
	public static void RetryLogin(ResultCallback<Account> callback) {
		// There are three outcomes: a null Cer reports "no saved cer", an exception reports its
		// message, and otherwise the full Login flow runs, which also rewrites the stored
		// credentials.
		try {
			Cer cer = getStoredCer();
			if (cer != null) {
				Login(cer.account, cer.password, callback);
			} else {
				callback.onResult(false, "no saved cer", null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			callback.onResult(false, e.getMessage(), null);
		}
	}

	private static void syncService() {
	}

	// 注销登录
	public static void Logout() {
		// Because the session is cleared before bindPushID, the re-bind posts the device token
		// without a userID.
		currentAccount = null;
		LocalStorage.delete(getCerSavePath(runningContext));
		bindPushID();
		syncService();
	}

	/**
	 * Credentials live in a file named "server.account" under LocalStorage's save path for the
	 * given context.
	 */
	private static String getCerSavePath(Context ctx) {
		assert ctx != null;
		return LocalStorage.getSavePath(ctx, "server.account");
	}

	/**
	 * Set only by init; every credential read, write and delete depends on it.
	 */
	private static Context runningContext;

	/**
	 * The callback always reports true, even when auto-login fails. It only signals that
	 * initialization ended; login state is read from getCurrentAccount. HomeIcon.init runs before
	 * the login attempt.
	 */
	public static void init(Context ctx, final ResultCallback<Boolean> callback) {
		runningContext = ctx;
		HomeIcon.init(ctx);
		RetryLogin(new ResultCallback<Account>() {

			@Override
			public void onResult(Boolean succeed, String message, Account data) {
				if (succeed) {
					bindPushID();
				}
				callback.onResult(true, "Account init done", true);
			}

		});
		syncService();
	}

	/**
	 * Posts the old and new password for the given user ID. The Boolean result simply mirrors the
	 * request's success flag.
	 */
	public static void changePassword(int userID, String oldPassword, String newPassword, final ResultCallback<Boolean> callback) {
		final HttpQuery query = new HttpQuery();
		query.method = HttpQuery.HttpQueryMethod.Post;

		query.url = Server.getAPIAddress("postNewPassword");
		query.params.put("currentPassword", oldPassword);
		query.params.put("newPassword", newPassword);
		query.params.put("userID", userID);
		Server.runWithAuth(query, new ResultCallback<Object>() {

			@Override
			public void onResult(Boolean succeed, String message, Object data) {
				callback.onResult(succeed, message, succeed);
			}
		});

	}

	/**
	 * Keyed by user ID. This class only adds entries, and only after a successful fetch.
	 */
	static SparseArray<Account> userInfoCache = new SparseArray<Account>();

	/**
	 * Loads any user by ID without touching currentAccount. A parse error becomes a failure
	 * carrying the exception message.
	 */
	public static void getUserInfo(int userID, final ResultCallback<Account> callback) {
		HttpQuery query = new HttpQuery();
		query.url = Server.getAPIAddress("getUserInfo");
		query.params.put("UserID", userID);
		Server.runWithAuth(query, new ResultCallback<Object>() {

			@Override
			public void onResult(Boolean succeed, String message, Object data) {
				if (succeed) {
					try {
						Account acc = new Account((JSONObject) data);
						callback.onResult(true, message, acc);
					} catch (Exception ex) {
						callback.onResult(false, ex.getMessage(), null);
					}
				} else {
					callback.onResult(false, message, null);
				}
			}
		});
	}

	/**
	 * A hit answers synchronously with the cached object. On a miss, getUserInfo runs and a
	 * successful result is stored, so a second call for ID 42 sends no request. Failures are not
	 * cached, so the next call retries.
	 */
	public static void getUserInfoWithCache(final int userID, final ResultCallback<Account> callback) {
		Account account = userInfoCache.get(userID);
		if (account != null) {
			callback.onResult(true, "retrive from cache", account);
		} else {
			getUserInfo(userID, new ResultCallback<Account>() {
				@Override
				public void onResult(Boolean succeed, String message, Account data) {
					if (succeed) {
						userInfoCache.put(userID, data);
						callback.onResult(true, message, data);
					} else {
						callback.onResult(false, message, null);
					}
				}

			});
		}
	}

	/**
	 * Needs a session. It reloads the current user through getUserInfo, bypassing the cache,
	 * replaces currentAccount only on success, and then re-binds push.
	 */
	public static void refresh(final ResultCallback<Account> callback) {
		if (currentAccount == null) {
			callback.onResult(false, "not logged in", null);
			return;
		}

		getUserInfo(currentAccount.ID, new ResultCallback<Account>() {

			@Override
			public void onResult(Boolean succeed, String message, Account data) {

				if (succeed) {
					currentAccount = data;
					bindPushID();
				}
				callback.onResult(succeed, message, data);
			}

		});
	}

	/**
	 * Does nothing until the push token constant is set. It posts the token, adds userID only
	 * while logged in, and ignores the response.
	 */
	public static void bindPushID() {
		if (Constants.UMENG_PUSH_TOKEN != null) {
			HttpQuery query = new HttpQuery();
			query.url = Server.getAPIAddress("bindAndroidDeviceToken");
			query.method = HttpQuery.HttpQueryMethod.Post;
			query.params.put("deviceToken", Constants.UMENG_PUSH_TOKEN);
			if (currentAccount != null) {
				query.params.put("userID", currentAccount.ID);
			}
			query.callback = new HttpQueryResultReceiver() {
				@Override
				public void onResult(byte[] responseBody, Exception error) {
				}
			};
			query.start();
		}
	}

}
