/*
 * Models a contract order that is built from backend JSON, kept on the device as a Java-serialized
 * file, and sent back to the server. The JSON constructor maps server keys onto the public fields
 * and the nested ProductOrder, StatusHistory and Receipt types, and postFinal writes the same
 * fields back under the same keys. Static methods wrap HTTP requests for listing, fetching,
 * creating and updating orders, and each reports through a ResultCallback. post first uploads four
 * ID-card images one after another. It writes the returned save paths into customer and agent, and
 * only then submits the order. The local cache is a single directory with one file per order,
 * named by creation time.
 */
package com.zalvafen.isalehall.net;

import android.annotation.SuppressLint;
import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import filesystem.LocalStorage;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import network.HttpQuery;
import network.HttpQueryResultReceiver;
import network.ResultCallback;

import org.apache.http.entity.mime.content.ByteArrayBody;

import utility.ByteArray;

/**
 * 合同订单信息，用于保存订单信息，并显示在我的订单列表上。
 */
@SuppressLint("SimpleDateFormat")
public class OrderInfo implements Serializable {
	/**
	 * Maps server status keywords to display labels. The static block fills it once, and
	 * translateStatus returns null for any keyword other than those five.
	 */
	private static HashMap<String, String> status_translate = new HashMap<String, String>();
	
	public long ID;
	public String SN;
	public Type type;
	// 客户资料
	public People customer = new People();
	// 自带代办资料
	public People agent = new People();
	// 上门安装时间
	public Date installDate;
	// 订购产品信息数组
	public ArrayList<ProductOrder> products = new ArrayList<ProductOrder>();
	// 号码资料
	public ArrayList<NumberInfo> numbers = new ArrayList<NumberInfo>();
	// 套餐资料
	public PlanInfo plan;
	/**
	 * Holds the same ID and name as plan. postFinal sends planItem, not plan, as PlanInfo.
	 */
	public PlanInfo.Item planItem;
	// 收货信息
	public String contactName;
	public String contactAddress;
	public String contactTel;
	// 合同创建时间
	public Date createTime = new Date();
	// 合同备注
	public String remarks;
	// 合计成交价格
	public float dealPrice;
	// 合约状态变更历史记录
	public ArrayList<StatusHistory> statusHistory = new ArrayList<StatusHistory>();
    // 省市
	public Address.Area city;
	// 地区
	public Address.Area area;
	public Address address;
	// 打印凭证路径
	public String receiptPath;
	// 合约用户账号
	public String accountNumber;
	// 合同名称
	public String CustomerName;
	// 模板凭证类型名称，如电信普通用户。
	public String TypeName;
	// 合约单所有步骤名称，以空格分隔。
	public String fullTypeListStr;
	// 后台取得的原始数据。
	public JSONObject raw;
	// 选用的模板类型
	public int TemplateType;
	// 凭证文件列表
	public ArrayList<Receipt> receipts;
	
	/**
	 * One receipt file as the backend lists it, used in the receipts list and inside ReceiptSet.
	 */
	public static class Receipt implements Serializable {
		// 服务器端数据库凭证ID
		public int ID;
		// 凭证文件的服务器端存储路径
		public String Path;

		// 从服务器端后台API取得的Json对象数据中生成对象
		public Receipt(JSONObject jsobj) {
			// fastjson's getIntValue yields 0 when the key is missing, so a receipt without an ID
			// gets ID 0.
			ID = jsobj.getIntValue("ID");
			Path = jsobj.getString("Path");
		}

		public Receipt() {
		}
	}

	public static class ReceiptSet implements Serializable {
		// 凭证文件列表
		public ArrayList<Receipt> Files;
		// 显示顺序
		public int DisplayIndex;
		// 关联订单的ID。
		public long OrderID;

		// 从服务器端后台API取得的Json对象数据中生成对象
		public ReceiptSet(JSONObject jsobj) {
			DisplayIndex = jsobj.getIntValue("DisplayIndex");
			OrderID = jsobj.getLongValue("OrderID");
			// The JSON must carry a Files array. If it is missing, files is null and the size()
			// call below throws.
			JSONArray files = jsobj.getJSONArray("Files");
			Files = new ArrayList<Receipt>();
			for (int i = 0; i < files.size(); i++) {
				Receipt receipt = new Receipt(files.getJSONObject(i));
				Files.add(receipt);
			}
		}

		public ReceiptSet() {
		}
	}

	/**
	 * One entry of an order's status-change log. Its serialVersionUID is fixed so cached orders
	 * containing history stay readable.
	 */
	public static class StatusHistory implements Serializable {
		private static final long serialVersionUID = -5753394670947418170L;
		// 操作员ID
		public int userID;
		// 操作时间 
		public Date time;
		// 当前状态
		public int status;
		// 操作员名称
		public String userName;
		// 操作时说明
		public String note;

		public StatusHistory(JSONObject jsobj) {
			userID = jsobj.getIntValue("userid");
			// The server sends seconds and Date wants milliseconds. For example, 90 becomes 90000
			// ms after the epoch.
			time = new Date(jsobj.getLongValue("time") * 1000);
			note = jsobj.getString("note");
			userName = jsobj.getString("username");
			status = jsobj.getIntValue("status");
		}
	}
	
	/** 
	 * 合约单内产品订购信息。 
	 */
	public static class ProductOrder implements Serializable {
		// 订购产品信息
		public ProductInfo info;
		// 产品串号
		public String serial;
		// 订购产品成交价格
		public float dealPrice;
		
		private static final long serialVersionUID = -6712689046549035073L;
		
		/**
		 * Stores the references as given. The JSON constructor passes a fresh ProductInfo and then
		 * fills its fields itself.
		 */
		public ProductOrder(ProductInfo product, String serial, float dealPrice) {
			info = product;
			this.serial = serial;
			this.dealPrice = dealPrice;
		}
		
		public JSONObject toJsonObject() {
			// Works on a clone of info.raw, so the IMEI and dealPrice puts do not change the
			// product's own raw data. info.raw must not be null.
			JSONObject jsobj = (JSONObject) info.raw.clone();
			jsobj.put("IMEI", serial);
			jsobj.put("dealPrice", dealPrice);
			return jsobj;
		}
	}
	
	// 合约类型
	public enum Type {
		// 合约机（合约购机或存费送机）
		ComboCellphone, 
		// 裸机
		SoloCellphone, 
		// 宽带
		Broadband, 
		// 座机
		Telephone, 
		// 号卡
		SoloCard
	}
	
	/**
	 * 合约单状态
	 */
	public static final int STATUS_ALL = 0;
	/**
	 * These values go unchanged into the status filter of list, where STATUS_ALL (0) means no
	 * filter. Codes 2 and 6 to 9 have no constant.
	 */
	public static final int STATUS_SUBMITTED = 1;
	public static final int STATUS_REJECTED = 3;
	public static final int STATUS_SUCCEED = 4;
	public static final int STATUS_BILLING = 5;
	public static final int STATUS_FAILED = 10;

	/**
	 * Takes a keyword such as "billing", not one of the numeric STATUS constants.
	 */
	public static String translateStatus(String status) {
		return status_translate.get(status);
	}
	
	/**
	 * tp must not be null, because switching on a null enum throws.
	 */
	public static String getNameOfType(Type tp) {
		String s = "";
		switch (tp) {
		case ComboCellphone:
			s = "合约机";
			break;
		case SoloCellphone:
			s = "裸机";
			break;
		case Broadband:
			s = "宽带";
			break;
		case Telephone:
			s = "座机";
			break;
		case SoloCard:
			s = "号卡";
			break;
		}
		return s;
	}
	
	/**
	 * A null type yields 0. For example, Broadband gives 3 and Telephone gives 7.
	 */
	public static int getCodeOfType(Type type) {
		int i = 0; // 0为未定义
		if (type != null) {
			switch (type) {
			case ComboCellphone:
				i = 2; break;
			case SoloCellphone:
				i = 1; break;
			case Broadband:
				i = 3; break;
			case Telephone:
				i = 7; break;
			case SoloCard:
				i = 5; break;
			}
		}
		return i;
	}
	
	/**
	 * Accepts more codes than getCodeOfType produces: 4 reads as Broadband and 6 as SoloCard. Any
	 * other code, 0 included, falls back to ComboCellphone. A round trip is therefore lossy: a 4
	 * read here is posted back as 3.
	 */
	public static Type getTypeOfCode(int code) {
		Type type = Type.ComboCellphone;
		switch (code) {
		case 2:
			type = Type.ComboCellphone; break;
		case 1:
			type = Type.SoloCellphone; break;
		case 3:
		case 4:
			type = Type.Broadband; break;
		case 7:
			type = Type.Telephone; break;
		case 5:
		case 6:
			type = Type.SoloCard; break;
		}
		return type;
	}

	/**
	 * Changing this value makes openCachedOrder return null for every order saved before the
	 * change.
	 */
	private static final long serialVersionUID = 402018331784763472L;

	static {
		// Runs once when the class loads. After that the map is only read.
		status_translate.put("submitted", "已提交");
		status_translate.put("rejected", "退回修改");
		status_translate.put("billing", "待收银");
		status_translate.put("succeed", "成功");
		status_translate.put("failed", "失败");
	}

	/**
	 * Used for orders created in the app. ID stays 0 until the server assigns one, which postFinal
	 * relies on to omit OrderID.
	 */
	public OrderInfo() {
	}

	/**
	 * 从服务器端后台API取得的Json对象数据生成合同信息对象。
	 * 
	 * @param jsobj
	 */
	public OrderInfo(JSONObject jsobj) {
		// Keeps the whole source object alongside the parsed fields.
		raw = jsobj;
		ID = jsobj.getLongValue("ID");
		SN = jsobj.getString("SN");
		TemplateType = jsobj.getIntValue("TemplateType");
		// Without InstallDate the field stays null, and postFinal then omits it.
		if (jsobj.containsKey("InstallDate"))
			installDate = new Date(jsobj.getLongValue("InstallDate") * 1000);
		
		// 客户资料
		customer = new People();
		customer.Name = jsobj.getString("CTUserName");
		// The same Address key fills both customer.Address and contactAddress below.
		customer.Address = jsobj.getString("Address");
		customer.IDCardNumber = jsobj.getString("CTCardNumber");
		customer.IDCardPhotoFrontUrl = jsobj.getString("CTPictureHeads");
		customer.IDCardPhotoBackUrl = jsobj.getString("CTPictureTails");
		// 收货资料
		contactName = jsobj.getString("Consignee");
		// The delivery address comes from the same key as customer.Address, so the two start out
		// equal.
		contactAddress = jsobj.getString("Address");
		contactTel = jsobj.getString("Tel");
		
		// 自带代办
		agent = new People();
		agent.Name = jsobj.getString("AgentCTUserName");
		agent.IDCardNumber = jsobj.getString("AgentCTCardNumber");
		agent.Address = jsobj.getString("AgentCTAddress");
		agent.IDCardPhotoFrontUrl = jsobj.getString("AgentCTPictureHeads");
		agent.IDCardPhotoBackUrl = jsobj.getString("AgentCTPictureTails");
		
		// 合约创建时间
		createTime = new Date(jsobj.getLongValue("CreateTime") * 1000);
		// 合约备注
		remarks = jsobj.getString("Remarks");
		
		// 合约用户账号
		accountNumber = jsobj.getString("AccountNumber");
		// 合同名称
		CustomerName = jsobj.getString("CustomerName");
		
		
		// 成交金额
		dealPrice = jsobj.getFloatValue("Amount");
		// 合约类型
		type = getTypeOfCode(jsobj.getIntValue("Type"));
		
		// 地址
		address = new Address();
		// Only the title is taken here. city and area below also get just their titles.
		address.Title = jsobj.getString("CTAddress");
		
		city = new Address.Area();
		city.Title = jsobj.getString("AreaName");
		area = new Address.Area();
		area.Title = jsobj.getString("SubAreaName");
		
		receiptPath = jsobj.getString("ReceiptPath");
		TypeName = jsobj.getString("TypeName");
		
		// ActionList
		JSONArray jsarrActionList = jsobj.getJSONArray("ActionList");
		// Each step name is followed by one space, so the names A and B give "A B ". The string is
		// reassigned on every pass, and the last pass leaves the full list.
		if (jsarrActionList != null && jsarrActionList.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < jsarrActionList.size(); i++) {
				JSONObject jsarrItem = jsarrActionList.getJSONObject(i);
				String itemTypeName = jsarrItem.getString("TypeName");
				sb.append(itemTypeName);
				sb.append(' ');
				fullTypeListStr = sb.toString();
			}
		} else {
			fullTypeListStr = "";
		}
		
		// Receipt
		JSONArray jsarrReceipts = jsobj.getJSONArray("ReceiptArr");
		// A missing or empty ReceiptArr leaves receipts null rather than empty, so readers must
		// check for null.
		if (jsarrReceipts != null && jsarrReceipts.size() > 0) {
			receipts = new ArrayList<OrderInfo.Receipt>();
			for (int i = 0; i < jsarrReceipts.size(); i++) {
				receipts.add(new Receipt(
						jsarrReceipts.getJSONObject(i)));
			}
		} else {
			receipts = null;
		}
		
		// 解析订购产品信息数据。
		Object productListObj = jsobj.get("GoodsInfo");
		// GoodsInfo may be an array or a single object. In the array case ProductInfo is filled by
		// hand from GoodsID, GoodsName and ReferencePrice, and Price becomes the deal price. A
		// single object is handed whole to ProductInfo(JSONObject). If GoodsInfo is neither,
		// products stays the empty list from the field initializer.
		if (productListObj instanceof JSONArray) {
			JSONArray productList = (JSONArray) productListObj;
			products = new ArrayList<OrderInfo.ProductOrder>();
			for (int i = 0; i < productList.size(); i++) {
				JSONObject pdtData = productList.getJSONObject(i);
				ProductOrder pdtOrder =
					new ProductOrder(new ProductInfo(), pdtData.getString("IMEI"), pdtData.getFloatValue("Price"));
				pdtOrder.info.ID = pdtData.getIntValue("GoodsID");
				pdtOrder.info.Name = pdtData.getString("GoodsName");
				pdtOrder.info.Price = pdtData.getFloatValue("ReferencePrice");
				products.add(pdtOrder);
			}
		} else if (productListObj instanceof JSONObject) {
			// This appends to the initializer's empty list instead of replacing it, so the order
			// ends up with exactly one product.
			JSONObject productInf = (JSONObject) productListObj;
			ProductOrder pdtOrder =
				new ProductOrder(new ProductInfo(productInf), productInf.getString("IMEI"), productInf.getFloatValue("Price"));
			products.add(pdtOrder);
		}
		
		// 解析订购号码标准信息数据。
		Object numberListObj = jsobj.get("PhoneInfo");
		// Only Phone and Price (read as the prefund) are taken. UIM is not read here, although
		// postFinal sends it.
		if (numberListObj instanceof JSONArray) {
			JSONArray numberList = (JSONArray) numberListObj;
			numbers = new ArrayList<NumberInfo>();
			for (int i = 0; i < numberList.size(); i++) {
				JSONObject nbrData = numberList.getJSONObject(i);
				NumberInfo numOrder = new NumberInfo();
				numOrder.Phone = nbrData.getString("Phone");
				numOrder.Prefund = nbrData.getFloatValue("Price");
				numbers.add(numOrder);
			}
		}

		// 解析套餐信息数据，只取第一项。
		Object planListObj = jsobj.get("PlanInfo");
		// Only element 0 is used. plan and planItem both get that element's ID and name, matching
		// the one-element array postFinal sends.
		if ( (planListObj instanceof JSONArray) && 
				((JSONArray)planListObj).size() > 0) {
			JSONObject planData = ((JSONArray) planListObj).getJSONObject(0);
			plan = new PlanInfo();
			plan.ID = planData.getIntValue("PlanID");
			plan.Name = planData.getString("PlanName");
			
			planItem = new PlanInfo.Item();
			planItem.ID = planData.getIntValue("PlanID");
			planItem.Name = planData.getString("PlanName");
		} 

		// 解析状态历史记录数据。
		Object statusHistoryObj = jsobj.get("StatusInfo");
		// Appends to the list from the field initializer, keeping the server's order of entries.
		if (statusHistoryObj instanceof JSONArray) {
			JSONArray statusHistoryArr = (JSONArray) statusHistoryObj;
			for (int i = 0; i < statusHistoryArr.size(); i++) {
				statusHistory.add(new StatusHistory(statusHistoryArr.getJSONObject(i)));
			}
		}
	}
	
	/**
	 * 计算合约机总售价。
	 */
	public float computeTotalPrice() {
		// Adds every product's deal price and every number's prefund. For example, products at
		// 1999 and 0 plus one number at 100 give 2099. postFinal sends this sum as
		// ReferenceAmount, separately from dealPrice.
		float price = 0;
		if (products != null) {
			for (ProductOrder pdt : products) {
				price += pdt.dealPrice;
			}
		}
		if (numbers != null) {
			for (NumberInfo nbr : numbers) {
				price += nbr.Prefund;
			}
		}
		return price;
	}

	/** Today's orders of the current user. */
	public static void listTodays(final ResultCallback<List<OrderInfo>> callback) {
		// The user ID comes from the current account, so an account must be logged in before this
		// is called.
		HttpQuery query = new HttpQuery();
		query.url = Server.getAPIAddress("getTodayOrders");
		query.params.put("userid", Account.getCurrentAccount().ID);
		Server.runWithAuth(query, new ResultCallback<Object>() {
			@Override
			public void onResult(Boolean succeed, String message, Object data) {
				if (succeed) {
					try {
						// Any cast or parse error below is reported as a failure with a fixed
						// message and null data.
						JSONArray jsarr = (JSONArray) data;
						List<OrderInfo> orders = new ArrayList<OrderInfo>();
						for (int i = 0; i < jsarr.size(); i++)
							orders.add(new OrderInfo(jsarr.getJSONObject(i)));
						callback.onResult(true, message, orders);
					} catch (Exception e) {
						callback.onResult(false, "数据不可用", null);
					}
				} else {
					callback.onResult(false, message, null);
				}
			}
		});
	}

	/**
	 * 列出我的订单。
	 * @param CompanyID 目前账号所在公司ID
	 * @param UserID 目前登录的用户ID
	 * @param page 要浏览的页码
	 * @param status 订单状态，使用OrderInfo内的STATUS开头的常数，或输入0代表浏览所有状态的订单。
	 * @param keyword 搜索关键字
	 * @param callback 请求完成后的回调引用。
	 */
	public static void list(final int CompanyID, final int UserID, final int page, final int status,
			final String keyword, final ResultCallback<DataPage<OrderInfo>> callback) {
		// Builds a GET-style query by default, since only the POST methods set query.method.
		HttpQuery query = new HttpQuery();
		query.url = Server.getAPIAddress("getOrders");
		query.params.put("companyid", CompanyID);
		query.params.put("userid", UserID);
		// With status 0 the key is left out entirely, which asks for all statuses.
		if (status != 0)
			query.params.put("status", status);
		query.params.put("keyword", keyword);
		query.params.put("p", page);

		Server.runWithAuth(query, new ResultCallback<Object>() {

			@Override
			public void onResult(Boolean succeed, String message, Object data) {
				if (succeed) {
					try {
						JSONObject jsobj = (JSONObject) data;
						// DataPage reads its own fields from the whole response. Its data list is
						// then always replaced, with an empty list when "data" is not an array.
						DataPage<OrderInfo> page = new DataPage<OrderInfo>(jsobj);
						Object jsobjdata = jsobj.get("data");
						if (jsobjdata instanceof JSONArray) {
							JSONArray jsarr = (JSONArray) jsobjdata;

							page.data = new ArrayList<OrderInfo>();
							for (int i = 0; i < jsarr.size(); i++) {
								page.data.add(new OrderInfo(jsarr.getJSONObject(i)));
							}
						} else {
							page.data = new ArrayList<OrderInfo>();
						}
						callback.onResult(true, message, page);
					} catch (Exception e) { // 远端数据不支持。
						callback.onResult(false, "数据不可用", null);
					}
				} else {
					callback.onResult(false, message, null);
				}
			}
		});
	}
	
	/**
	 * 取得合约单保存的本地路径，目录不存在时会创建。
	 * @param ctx
	 */
	public static String getOrderInfoCachePath(Context ctx) {
		// The directory is created on demand. The result of mkdirs is not checked.
		File file = new File(LocalStorage.getSavePath(ctx, "local_orders"));
		if (!file.exists()) {
			file.mkdirs();
		}
		return file.getAbsolutePath();
	}

	/**
	 * 将合约单存储到本地路径，使用的文件名格式是yyyyMMddHHmmss。<br />
	 * 保存过程会进行序列化，因此序列化格式若变动，会造成之前的序列化文件无法被反序列化还原数据。
	 * 
	 * @param ctx
	 * @param orderInfo 要保存的合约单
	 */
	public static void save(Context ctx, OrderInfo orderInfo) {
		String path = OrderInfo.getOrderInfoCachePath(ctx);

		// The name is createTime to the second as 14 digits. Two orders created within the same
		// second therefore map to the same path.
		String filename = new SimpleDateFormat("yyyyMMddHHmmss").format(orderInfo.createTime);
		path = path + '/' + filename;
		LocalStorage.writeObject(path, orderInfo);
	}

	/**
	 * 列出本地保存的所有合约单，按文件名倒序排列。
	 * 
	 * @param ctx
	 */
	public static String[] listCachedOrders(Context ctx) {
		File folder = new File(OrderInfo.getOrderInfoCachePath(ctx));
		String[] files = folder.list();
		// Sorts the names in reverse string order. Because they are fixed-width timestamps, this
		// puts the newest order first.
		Arrays.sort(files, new Comparator<String>() {

			@Override
			public int compare(String lhs, String rhs) {
				return rhs.compareTo(lhs);
			}
		});
		return files;
	}

	/**
	 * 读取指定合约单文件数据，读取失败时返回null。
	 * 
	 * @param ctx
	 * @param file
	 */
	public static OrderInfo openCachedOrder(Context ctx, String file) {
		String path = OrderInfo.getOrderInfoCachePath(ctx);
		path = path + '/' + file;
		OrderInfo info = null;
		try {
			// Any read or cast failure, including an unreadable older serialization, ends as null.
			info = (OrderInfo) LocalStorage.readObject(path);
		} catch (Exception e) {
		}
		return info;
	}

	/**
	 * 删除指定的合约单文件。
	 * 
	 * @param ctx
	 * @param file
	 */
	public static void deleteCachedOrder(Context ctx, String file) {
		String path = OrderInfo.getOrderInfoCachePath(ctx);
		path = path + '/' + file;
		LocalStorage.delete(path);
	}

	/**
	 * 删除本地缓存的所有合约单文件。
	 * 
	 * @param ctx
	 */
	public static void cleanCachedOrder(Context ctx) {
		// Removes the cache directory itself. The next getOrderInfoCachePath call creates it
		// again.
		LocalStorage.delete(OrderInfo.getOrderInfoCachePath(ctx));
	}

	/**
	 * 将JPG图片上传的服务器，使用HTTP上传方式，上传成功后，回调中result字段返回服务器的响应文本。
	 * 
	 * @param jpg 要上传的JPEG文件数据
	 * @param callback 回调指针
	 */
	public static void uploadJPEGPicture(byte[] jpg, final ResultCallback<String> callback) {
		// A null image is reported as a success with an empty result and no request. This lets a
		// batch continue when a photo is absent.
		if (jpg == null) {
			callback.onResult(true, "jpg is null", "");
			return;
		}
		
		HttpQuery query = new HttpQuery();
		// Uses a fixed path on the server address rather than getAPIAddress. The image goes as a
		// multipart field named myfile.
		query.url = Server.ServerAddress + "/index.php/api/common/upload";
		query.method = HttpQuery.HttpQueryMethod.Post;
		@SuppressWarnings("deprecation")
		ByteArrayBody body = new ByteArrayBody(jpg, "image/jpeg", "myfile.jpg");
		query.params.put("myfile", body);
		query.callback = new HttpQueryResultReceiver() {

			@Override
			public void onResult(byte[] responseBody, Exception error) {
				if (error != null) {
					callback.onResult(false, error.getMessage(), null);
				} else {
					// The raw response text is passed as both message and result. Callers such as
					// post parse it with getSavePath.
					String message = ByteArray.byteArrayToString(responseBody);
					callback.onResult(true, message, message);
				}
			}
		};
		query.start();
	}

	// 分组批量生成图片上传任务，用于保证多个负荷数据能够按照添加顺序排队进行上传。
	static void uploadJPEGPictures(final List<byte[]> files, final int index, final List<String> result,
			final ResultCallback<List<String>> callback) {
		// Each upload starts inside the previous upload's callback, so requests run one at a time
		// and result keeps the order of files. index must be below files.size(), so an empty list
		// throws here. The first failure stops the chain and drops the earlier results. Both
		// outcomes are delivered through postRunnableOnMainContext.
		uploadJPEGPicture(files.get(index), new ResultCallback<String>() {

			@Override
			public void onResult(Boolean succeed, final String message, String path) {
				if (succeed) {
					result.add(path);

					int nextIndex = index + 1;
					if (nextIndex < files.size()) {
						uploadJPEGPictures(files, nextIndex, result, callback);
					} else {
						Server.postRunnableOnMainContext(new Runnable() {

							@Override
							public void run() {
								callback.onResult(true, message, result);
							}
						});
					}
				} else {
					Server.postRunnableOnMainContext(new Runnable() {

						@Override
						public void run() {
							callback.onResult(false, message, null);
						}
					});
				}
			}
		});
	}

	/**
	 * 将JPG图片上传的服务器，使用HTTP上传方式，上传成功后，回调中result字段返回值是各次上传的响应文本列表。
	 * 
	 * @param files 要上传的JPEG文件数据列表。每一项必须是一个byte[]的byte数组。
	 * @param callback 回调指针
	 */
	public static void uploadJPEGPictures(final List<byte[]> files, final ResultCallback<List<String>> callback) {
		// Starts the chain at index 0 with a fresh list that the recursive calls fill.
		uploadJPEGPictures(files, 0, new ArrayList<String>(), callback);
	}

	/**
	 * 从服务器请求返回上传结果中获取savePath的值。
	 * 
	 * @param result
	 */
	private static String getSavePath(String result) {
		// Returns "" when parsing yields null. Otherwise it returns the savePath value, which may
		// itself be null.
		JSONObject jsobj = JSON.parseObject(result);
		return jsobj == null ? "" : jsobj.getString("savePath");
	}

	/**
	 * 先将证件图片上传至服务器，再提交合约机订单信息。 回调中result字段返回值是指提交是否成功。
	 * 
	 * @param CompanyID 目前登录的账号所在公司ID
	 * @param UserID 目前登录的账号ID
	 * @param orderInfo 合同信息对象
	 */
	public static void post(final int CompanyID, final int UserID, final OrderInfo orderInfo,
			final ResultCallback<Boolean> callback) {
		// 统一上传图片。
		List<byte[]> files = new ArrayList<byte[]>();
		// The order here fixes the indexes 0 to 3 used in the callback: customer front, customer
		// back, agent front, agent back. An entry that reads as null is skipped by
		// uploadJPEGPicture but still holds its place in the results.
		files.add(LocalStorage.read(orderInfo.customer.IDCardPhotoFrontCachePath));
		files.add(LocalStorage.read(orderInfo.customer.IDCardPhotoBackCachePath));
		files.add(LocalStorage.read(orderInfo.agent.IDCardPhotoFrontCachePath));
		files.add(LocalStorage.read(orderInfo.agent.IDCardPhotoBackCachePath));

		OrderInfo.uploadJPEGPictures(files, new ResultCallback<List<String>>() {

			@Override
			public void onResult(Boolean succeed, String message, List<String> data) {
				if (succeed) { // 上传图片成功。
					// These URLs must be set before postFinal runs, because postFinal reads them
					// into the CTPicture and AgentCTPicture parameters.
					orderInfo.customer.IDCardPhotoFrontUrl = getSavePath(data.get(0));
					orderInfo.customer.IDCardPhotoBackUrl = getSavePath(data.get(1));
					orderInfo.agent.IDCardPhotoFrontUrl = getSavePath(data.get(2));
					orderInfo.agent.IDCardPhotoBackUrl = getSavePath(data.get(3));

					// 然后再上传订单
					OrderInfo.postFinal(CompanyID, UserID, orderInfo, callback);
				} else {
					callback.onResult(false, message, false);
				}
			}

		});
	}

	/**
	 * Sends the order as one POST form. Lists are serialized as JSON strings under the same keys
	 * the JSON constructor reads.
	 */
	private static void postFinal(final int CompanyID, final int UserID, final OrderInfo orderInfo,
			final ResultCallback<Boolean> callback) {

		HttpQuery query = new HttpQuery();
		query.url = Server.getAPIAddress("postCreateOrder");
		query.method = HttpQuery.HttpQueryMethod.Post;
		// ID is only positive for an order that came from the server, so a new order leaves
		// OrderID out.
		if (orderInfo.ID > 0)
			query.params.put("OrderID", orderInfo.ID); // OrderID
		if (orderInfo.installDate != null)
			query.params.put("InstallDate", orderInfo.installDate.getTime() / 1000);
		// A null type is sent as 0.
		query.params.put("Type", getCodeOfType(orderInfo.type));
		query.params.put("CompanyID", CompanyID);
		query.params.put("UserID", UserID);

		JSONArray jsarr;
		// 订购产品信息
		if (orderInfo.products != null && orderInfo.products.size() > 0) {
			jsarr = new JSONArray(orderInfo.products.size());
			for (ProductOrder product : orderInfo.products) {
				JSONObject jsobj = new JSONObject();
				jsobj.put("GoodsID", product.info.ID);
				jsobj.put("GoodsName", product.info.Name);
				jsobj.put("IMEI", product.serial);
				jsobj.put("ReferencePrice", product.info.Price);
				jsobj.put("Price", product.dealPrice);
				jsarr.add(jsobj);
			}
			query.params.put("GoodsInfo", JSON.toJSONString(jsarr));
		}
		// 套餐信息
		if (orderInfo.planItem != null) {
			// Only planItem's ID and name are sent, wrapped in a one-element array.
			JSONArray jsarr1 = new JSONArray(1);
			JSONObject jsobj = new JSONObject();
			jsobj.put("PlanID", orderInfo.planItem.ID);
			jsobj.put("PlanName", orderInfo.planItem.Name);
			jsarr1.add(jsobj);
			query.params.put("PlanInfo", JSON.toJSONString(jsarr1));
		}
		// 号码信息
		if (orderInfo.numbers != null && orderInfo.numbers.size() > 0) {
			jsarr = new JSONArray(orderInfo.numbers.size());
			for (NumberInfo number : orderInfo.numbers) {
				JSONObject jsobj = new JSONObject();
				jsobj.put("Phone", number.Phone);
				jsobj.put("Price", number.Prefund);
				jsobj.put("UIM", number.UIM);
				jsarr.add(jsobj);
			}
			query.params.put("PhoneInfo", JSON.toJSONString(jsarr));
		}
		// 客户资料
		if (orderInfo.customer != null) {
			// The customer's Address is not sent. The server's Address key is filled from
			// contactAddress further down.
			query.params.put("CTUserName", orderInfo.customer.Name);
			query.params.put("CTCardNumber", orderInfo.customer.IDCardNumber);
			query.params.put("CTPictureTails", orderInfo.customer.IDCardPhotoBackUrl);
			query.params.put("CTPictureHeads", orderInfo.customer.IDCardPhotoFrontUrl);
		}
		// 自带代办资料
		if (orderInfo.agent != null) {
			query.params.put("AgentCTUserName", orderInfo.agent.Name);
			query.params.put("AgentCTAddress", orderInfo.agent.Address);
			query.params.put("AgentCTCardNumber", orderInfo.agent.IDCardNumber);
			query.params.put("AgentCTPictureTails", orderInfo.agent.IDCardPhotoBackUrl);
			query.params.put("AgentCTPictureHeads", orderInfo.agent.IDCardPhotoFrontUrl);
		}
		if (orderInfo.city != null)
			query.params.put("CTCityID", orderInfo.city.ID);
		if (orderInfo.area != null)
			query.params.put("CTAreaID", orderInfo.area.ID);
		if (orderInfo.address != null)
			query.params.put("CTAddress", orderInfo.address.Title);

		// ReferenceAmount is the computed sum of parts, while Amount is the agreed deal price
		// stored on the order.
		query.params.put("ReferenceAmount", orderInfo.computeTotalPrice());
		query.params.put("Amount", orderInfo.dealPrice);
		query.params.put("Consignee", orderInfo.contactName);
		query.params.put("Address", orderInfo.contactAddress);
		query.params.put("Tel", orderInfo.contactTel);
		query.params.put("Remarks", orderInfo.remarks);

		Server.runWithAuth(query, new ResultCallback<Object>() {

			@Override
			public void onResult(Boolean succeed, String message, Object data) {
				// The response data is ignored, and the Boolean result simply repeats succeed.
				callback.onResult(succeed, message, succeed);
			}
		});
	}

	/**
	 * 取得订单信息。
	 * 
	 * @param orderID 订单id
	 */
	public static void getInfo(long orderID, final ResultCallback<OrderInfo> callback) {
		// Unlike the list methods, a parse failure here reports the exception's own message.
		HttpQuery query = new HttpQuery();
		query.url = Server.getAPIAddress("getOrderInfo");
		query.params.put("orderid", orderID);

		Server.runWithAuth(query, new ResultCallback<Object>() {

			@Override
			public void onResult(Boolean succeed, String message, Object data) {
				if (succeed) { // 服务器请求成功。
					try {
						OrderInfo orderInfo = new OrderInfo((JSONObject) data);
						callback.onResult(true, message, orderInfo);
					} catch (Exception ex) { // 远端数据不支持。
						callback.onResult(false, ex.getMessage(), null);
					}
				} else {
					callback.onResult(false, message, null);
				}
			}
		});
	}
	
	/**
	 * 上传签名。
	 * 
	 * @param orderID 订单id
	 * @param path 签名文件路径
	 * @param receiptID 凭证ID
	 */
	public static void addReceiptSignature(long orderID, String path, int receiptID, final ResultCallback<Boolean> callback) {
		// Sends only references: the order ID, the stored signature path and the receipt ID. No
		// file is uploaded here.
		HttpQuery http = new HttpQuery();
		http.url = Server.getAPIAddress("addSignReceipt");
		http.method = HttpQuery.HttpQueryMethod.Post;
		http.params.put("orderid", orderID);
		http.params.put("signpath", path);
		http.params.put("receiptid", receiptID);
		Server.runWithAuth(http, new ResultCallback<Object>() {

			@Override
			public void onResult(Boolean succeed, String message, Object data) {
				callback.onResult(succeed, message, succeed);
			}

		});
	}

	/**
	 * 使用JSON数据创建合约单, 
	 * @param json
	 * @param callback
	 */
	public static void postOrderJson(JSONObject json, ResultCallback<Object> callback) {
		// Uses the same endpoint as postFinal but sends the whole order as a single data field,
		// tagged with the current account's user and company IDs. The callback gets the server's
		// raw data.
		HttpQuery query = new HttpQuery();
		query.url = Server.getAPIAddress("postCreateOrder");
		query.method = HttpQuery.HttpQueryMethod.Post;
		query.params.put("userid", Account.getCurrentAccount().ID);
		query.params.put("companyid", Account.getCurrentAccount().CompanyID);
		query.params.put("data", json.toString());
		Server.runWithAuth(query, callback);
	}
	
	/**
	 * 使用JSON数据更新合约单。
	 * @param json 目前合约单在本地生成的修改后的JSON数据对象。
	 * @param callback
	 */
	public static void postUpdateOrder(JSONObject json, ResultCallback<Object> callback) {
		// No account IDs are added, so the JSON itself must identify the order being updated.
		HttpQuery query = new HttpQuery();
		query.url = Server.getAPIAddress("postUpdateOrder");
		query.method = HttpQuery.HttpQueryMethod.Post;
		query.params.put("data", json.toString());
		Server.runWithAuth(query, callback);
	}
	
	/**
	 * Identifies the order by its serial number. status takes a numeric code, for example
	 * STATUS_SUCCEED (4).
	 */
	public static void postUpdateOrderStatus(String orderSerialNumber, int status, ResultCallback<Object> callback) {
		HttpQuery query = new HttpQuery();
		query.url = Server.getAPIAddress("postUpdateOrderStatus");
		query.method = HttpQuery.HttpQueryMethod.Post;
		query.params.put("SN", orderSerialNumber);
		query.params.put("Status", status);
		Server.runWithAuth(query, callback);
	}
}
