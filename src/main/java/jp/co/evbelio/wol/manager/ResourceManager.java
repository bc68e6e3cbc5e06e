/*
 * Holds, as a process-wide singleton, the JSON resource object the server supplies, together with
 * the server time and the store's SKU details, and answers lookups from it: URLs, account
 * settings, notice texts, tips and the purchase list. init must run before getInstance, and it
 * replaces the JSON and empties the SKU list on every call, so setSkuDetails calls must follow the
 * latest init for store prices to reach getPurchaseItems. saveNotification turns the guild battle
 * schedule into local-time reminders stored in SharedPreferences, one preferences file per
 * distinct time plus a bit mask of the slots it filled.
 */
package jp.co.evbelio.wol.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.vending.billing.util.SkuDetails;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import jp.co.evbelio.wol.gcm.NotificationItem;
import jp.co.evbelio.wol.purchase.PurchaseItem;
import jp.co.evbelio.wol.resource.Decompress;
import jp.co.evbelio.wol.resource.R;
import jp.co.tordalix.util.Trace;

import org.json.JSONException;
import org.json.JSONObject;

public class ResourceManager
{
	/**
	 * Key strings naming entries of the resource JSON, for the getters further down.
	 */
	public static final String URL_NOTIFICATION_REQUEST = "notice_url";
	public static final String URL_KEY_HOME = "url_home";
	public static final String URL_KEY_PARTY = "url_party";
	public static final String URL_KEY_COLLECTION = "url_collection";
	public static final String URL_KEY_GUILD = "url_guild";
	public static final String URL_KEY_QUEST = "url_quest";
	public static final String URL_KEY_RAID = "url_raid";
	public static final String URL_KEY_SUMMON = "url_summon";
	public static final String URL_KEY_FUSION = "url_fusion";
	public static final String URL_KEY_TRADE = "url_trade";
	public static final String URL_KEY_SHOP = "url_shop";
	public static final String URL_KEY_HELP = "url_help";
	public static final String URL_KEY_PROFILE = "url_profile";
	public static final String URL_KEY_STAFF = "url_staff";
	public static final String URL_KEY_BATTLE = "url_battle";
	public static final String URL_KEY_FRIEND = "url_friend";
	public static final String URL_KEY_ITEM = "url_item";
	public static final String URL_KEY_MISSION = "url_mission";
	public static final String URL_KEY_SELL = "url_sell";
	public static final String URL_KEY_RANKING = "url_ranking";
	
	public static final String URL_KEY_PURCHASE_GET = "purchase_get_url";
	public static final String URL_KEY_PURCHASE_REQUEST = "purchase_req_url";
	public static final String URL_KEY_PURCHASE_ERROR = "purchase_error_url";
	
	public static final String PURCHASE_NOTICE_MESSAGE = "purchaseNoticeMessage";
	public static final String PURCHASE_NOTICE_TITLE = "purchaseNoticeTitle";
	
	public static final String URL_KEY_PURCHASE_COMPLETE = "purchase_iap_url";
	public static final String URL_KEY_PURCHASE_HELP_LAW = "purchase_help_law_url";
	
	public static final String URL_KEY_OPEN_URL = "open_url";
	
	public static final String URL_KEY_TWITTER_REQUEST = "twitter_post_url";
	
	public static final String URL_KEY_TWITTER_LOGOUT = "twitter_logout_url";
	
	public static final String URL_KEY_FACEBOOK_REQUEST = "facebook_post_url";
	
	public static final String URL_KEY_NEW_ATEAMID_HOME_REQUEST = "home_url";
	public static final String URL_KEY_NEW_ATEAMID_LOGIN_SCHEMA = "device_method";
	public static final String URL_KEY_NEW_ATEAMID_LOGIN_REQUEST = "post_login";
	public static final String URL_KEY_NEW_ATEAMID_LOGOUT_REQUEST = "post_logout";
	public static final String URL_KEY_NEW_ATEAMID_AUTH_REQUEST = "auth_url";
	public static final String URL_KEY_ATEAMID_REQUEST = "ateamid_post_url";
	
	public static final String URL_KEY_FACEBOOK_LOGOUT = "facebook_logout_url";
	
	public static final String ATEAM_ID_VERSION = "version";
	public static final String KEY_IS_BLOCK_DEVICE = "isBlock";
	public static final String KEY_IS_BAN_PLAYER = "isBan";
	
	private static ResourceManager s_instance;
	
	/**
	 * The whole server resource object; every getter reads from it and setPurchases writes into
	 * it, and init replaces it wholesale.
	 */
	JSONObject m_jsonResources;
	/**
	 * App cache directory taken in init; storeResourceFile extracts archives into it.
	 */
	private File m_cacheDir;
	/**
	 * Server timestamp from init; saveNotification uses only its date part as the day on which
	 * battle times are placed.
	 */
	private String mServerTime;
	
	/**
	 * Store SKU details, emptied by init and filled by setSkuDetails; getPurchaseItems prefers
	 * their prices over the prices in the JSON.
	 */
	private List<SkuDetails> mSkuDetails = null;
	
	public ResourceManager()
	{
	}
	
	/**
	 * Unlike init, this never creates the instance, so calling it before init throws
	 * RuntimeException.
	 */
	public static ResourceManager getInstance()
	{
		if (s_instance == null)
		{
			throw new RuntimeException("Resource is not instantiate yet.");
		}
		return s_instance;
	}
	
	/**
	 * Formats a purchase record's price for display: "¥1200" loses every non-digit, parses to 1200
	 * and formats as "1,200". If parsing fails, for instance when no digits remain or the number
	 * is too large for an int, the exception is logged and price keeps the raw string. Only a
	 * missing "price" key or an empty string falls back to "charge_point", and a missing
	 * "charge_point" throws JSONException to the caller.
	 */
	private String getPrice(JSONObject record) throws JSONException
	{
		String price = null;
		
		// 通貨記号 等あればそれも入っている => 除去
		try
		{
			price = record.getString("price");
			
			// すべての数字以外を空文字に置き換える
			int value = Integer.parseInt(price.replaceAll( "[^0-9]", ""));
			
			// 三桁ごとにカンマを付加
			DecimalFormat df = new DecimalFormat( "#,###" );
			price = df.format( value );
		}
		catch ( Exception e )
		{
			Trace.log(Log.WARN, "Cannot found price property.", e);
		}
		
		// price無かったらcharge_pointを使う
		if ( price == null || "".equals(price) )
		{
			price = record.getString("charge_point");
		}
		
		return price;
	}
	
	/*****
	 * Instance
	 */
	public static void init(Context context, JSONObject resources, String serverTime)
	{
		// An existing instance is reused, so a second init overwrites the resources and server
		// time and drops any SKU details added before it.
		if (s_instance == null)
		{
			s_instance = new ResourceManager();
		}
		
		s_instance.m_jsonResources = resources;
		s_instance.m_cacheDir = context.getCacheDir();
		s_instance.mSkuDetails = new ArrayList<SkuDetails>();
		s_instance.mServerTime = serverTime;
	}
	
	/**
	 * Tells only whether init has run at least once; it does not look at the stored resources.
	 */
	public static boolean isInitialize()
	{
		return s_instance != null;
	}

	/*****
	 * Save Resources
	 */
	public void storeResourceFile(Context context, File unzipFile, String category, String version)
	{
		// Extracts the archive into the cache directory taken at init, then deletes the downloaded
		// zip.
		Decompress.unzipToCacheFile(unzipFile, m_cacheDir);
		unzipFile.delete();
	}
	
	private void removeCacheResource(Context context, String key)
	{
	}
	
	/**
	 * Removes every entry of the resource-version preferences file; commit runs only when the file
	 * had entries, so an empty file causes no write.
	 */
	public void deleteCacheAllResource(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.prefs_res_version), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = prefs.edit();
		Map<String, ?> m = prefs.getAll();
		
		if ( m.size() > 0 )
		{
			for (String key : m.keySet())
			{
				prefEditor.remove(key);
				removeCacheResource(context, key);
			}
			prefEditor.commit();
		}
	}
	
	// ******************************************************
	// * Ateam Id
	// ******************************************************
	public boolean checkAteamIdVersion()
	{
		return true;
	}
	/**
	 * Reads a string from the nested "ateamId" object. A null or empty key throws
	 * IllegalArgumentException, while an absent "ateamId" object or a missing key yields null
	 * because the JSONException is swallowed.
	 */
	public String getAteamIdConfigs(String key)
	{
		if (key == null || key.length() == 0)
		{
			throw new IllegalArgumentException("key cannot be empty.");
		}
		
		try
		{
			if (getResources().isNull("ateamId") == false)
			{
				return getResources().getJSONObject("ateamId").getString(key);
			}
		}
		catch (JSONException e)
		{
		}
		
		return null;
	}
	
	
	// ******************************************************
	// * URL List from JSON
	// ******************************************************
	public String getUrl(String key)
	{
		// Looks the key up inside the "urlList" object; a missing list or key returns null, but a
		// null or empty key throws.
		if (key == null || "".equals(key))
		{
			throw new IllegalArgumentException("key cannot be empty.");
		}
		
		try
		{
			return getResources().getJSONObject("urlList").getString(key);
		}
		catch (JSONException e)
		{
			return null;
		}
	}
	
	// ******************************************************
	// * Set Detail
	// ******************************************************
	
	public void setSkuDetails(SkuDetails skuDetails)
	{
		// Null details are dropped; details for a SKU already held are appended as well, and
		// getSkuDetails then returns the first one added.
		if ( skuDetails != null )
		{
			mSkuDetails.add(skuDetails);
		}
	}
	
	/**
	 * Linear search by SKU string, returning the first match or null.
	 */
	public SkuDetails getSkuDetails(String sku)
	{
		int size = mSkuDetails.size();
		for ( int i = 0; i < size; ++i )
		{
			if ( sku.equals(mSkuDetails.get(i).getSku()) )
			{
				return mSkuDetails.get(i);
			}
		}
		
		return null;
	}
	/**
	 * Builds the display list from "purchaseList", reading the keys "record0" up to one less than
	 * the object's length, so records must be numbered from zero without gaps (length 3 means
	 * record0, record1, record2). Each item's price comes from a SKU detail with the same
	 * product_id, the last match winning, or else from getPrice's formatted JSON price. Returns
	 * null when the resources or the list are absent, and also when any record or field is
	 * missing, since a single JSONException abandons the whole list.
	 */
	public List<PurchaseItem> getPurchaseItems()
	{
		try
		{
			List<PurchaseItem> items = new ArrayList<PurchaseItem>();
			if ( getResources() == null )
			{
				return null;
			}
			if (getResources().isNull("purchaseList"))
			{
				return null;
			}
		
			JSONObject purchaseList = getResources().getJSONObject("purchaseList");
			
			int listSize = purchaseList.length();
			for ( int count = 0; count < listSize; ++count )
			{
				JSONObject record = purchaseList.getJSONObject(String.format("record%d", count));
				String price = null;
				
				int detailSize = mSkuDetails.size();
				for ( int i = 0; i < detailSize; ++i )
				{
					if ( record.getString("product_id").equals(mSkuDetails.get(i).getSku()) )
					{
						price = mSkuDetails.get(i).getPrice();
					}
				}
				if ( price != null )
				{
					items.add(new PurchaseItem(
							record.getString("product_id"),
							record.getString("product_name"),
							price,
							record.getString("charge_point"),
							record.getString("total_charge_point"),
							record.getBoolean("is_hot"),
							record.getString("detail"),
							record.getInt("type"),
							record.getBoolean("is_campaign"),
							record.getString("is_direct")));
				}
				else
				{
					items.add(new PurchaseItem(
						record.getString("product_id"),
						record.getString("product_name"),
						getPrice(record),
						record.getString("charge_point"),
						record.getString("total_charge_point"),
						record.getBoolean("is_hot"),
						record.getString("detail"),
						record.getInt("type"),
						record.getBoolean("is_campaign"),
						record.getString("is_direct")
						));
				}
			}
			return items;
		}
		catch (JSONException e)
		{
			Trace.log(Log.ERROR, "", e);
			return null;
		}
	}
	
	/**
	 * Keeps the items whose is_direct string equals the argument, in list order; it relies on
	 * getPurchaseItems returning a list.
	 */
	public List<PurchaseItem> getPurchaseItemsByIsDirect(String isDirect)
	{
		List<PurchaseItem> allItems = getPurchaseItems();
		List<PurchaseItem> extractedItems = new ArrayList<PurchaseItem>();
		
		for ( int index = 0; index < allItems.size(); ++index )
		{
			if ( allItems.get(index).getIsDirect().equals(isDirect) )
			{
				extractedItems.add(allItems.get(index));
			}
		}
		
		return extractedItems;
	}
	
	/**
	 * Returns the raw, unformatted "price" of the first record whose product_id matches, using the
	 * same zero-based record keys as getPurchaseItems. It returns null when no record matches, an
	 * input is missing or any record fails to parse.
	 */
	public String getPriceHTTP(String productId)
	{
		String price = null;
		
		if (getResources() == null)
		{
			return null;
		}
		
		if (getResources().isNull("purchaseList"))
		{
			return null;
		}

		if (productId == null)
		{
			return null;
		}

		try
		{
			JSONObject purchaseList = getResources().getJSONObject("purchaseList");
			int listSize = purchaseList.length();
			for (int count = 0; count < listSize; ++count)
			{
				JSONObject record = purchaseList.getJSONObject(String.format("record%d", count));

				if (productId.equals(record.getString("product_id")))
				{
					price = record.getString("price");
					break;
				}
			}
		}
		catch (JSONException e)
		{
			Trace.log(Log.ERROR, "", e);
			return null;
		}

		return price;
	}
	
	/**
	 * Same lookup as getPriceHTTP, but returns the matching record's "product_name".
	 */
	public String getTitleHTTP(String productId)
	{
		String title = null;
		
		if (getResources() == null)
		{
			return null;
		}
		
		if (getResources().isNull("purchaseList"))
		{
			return null;
		}

		if (productId == null)
		{
			return null;
		}

		try
		{
			JSONObject purchaseList = getResources().getJSONObject("purchaseList");
			int listSize = purchaseList.length();
			for (int count = 0; count < listSize; ++count)
			{
				JSONObject record = purchaseList.getJSONObject(String.format("record%d", count));

				if (productId.equals(record.getString("product_id")))
				{
					title = record.getString("product_name");
					break;
				}
			}
		}
		catch (JSONException e)
		{
			Trace.log(Log.ERROR, "", e);
			return null;
		}

		return title;
	}
	
	// ******************************************************
	// * Get Notice Message
	// ******************************************************
	public String getPurchaseNotice(String key)
	{
		// Reads a top-level string of the resource JSON, such as the ones named by
		// PURCHASE_NOTICE_TITLE and PURCHASE_NOTICE_MESSAGE; a missing key gives null.
		if ( key == null || "".equals(key) )
		{
			throw new IllegalArgumentException("key cannot be empty.");
		}
		
		try
		{
			return getResources().getString(key);
			
		}
		catch (JSONException e)
		{
			return null;
		}
	}
	
	/**
	 * Replaces the "purchaseList" entry that getPurchaseItems, getPriceHTTP and getTitleHTTP read;
	 * with the platform's JSONObject, a null object removes the key.
	 */
	public void setPurchases(Object object)
	{
		try
		{
			m_jsonResources.put("purchaseList", object);
		}
		catch (JSONException e)
		{
			Trace.log(Log.ERROR, "Notification: ", e);
		}
	}
	
	// ******************************************************
	// * Notification LocalPush
	// ******************************************************
	public void saveNotification(Context context)
	{
		// guildBattleScheduleが無い場合は処理なし.
		if (getResources().isNull("guildBattleSchedule")) return;
		
		// The server time is a date, then "T" or "Z", then a time. Turning both letters into
		// spaces and splitting on a space leaves the date alone, so "yyyy-MM-ddTHH:mm:ssZ" becomes
		// "yyyy-MM-dd", which is then split on "-" into year, month and day.
		String serverDate = mServerTime.replaceAll("T", " ").replaceAll("Z", " ").split(" ")[0];
		String[] dataArray = serverDate.split("-");
		int year = Integer.parseInt(dataArray[0]);
		int month = Integer.parseInt(dataArray[1]);
		int day = Integer.parseInt(dataArray[2]);
		
		List<NotificationItem> notificationList = new ArrayList<NotificationItem>();
		try
		{
			JSONObject guildBattleSchedule = getResources().getJSONObject("guildBattleSchedule");
			// The loop reads "game1" through "gameN", N being the number of keys, and skips absent
			// ones. With keys game1 and game3, N is 2, so game3 is never read.
			int datalength = guildBattleSchedule.length();
			for (int count = 0; count < datalength; ++count)
			{
				// game1, game2....という形式でjsonが保存されているので、ループを回す
				JSONObject game = null;
				String gameKey = String.format("game%d", count + 1, Locale.getDefault());
				
				// 存在しないgameはスキップ
				if (guildBattleSchedule.isNull(gameKey)) continue;
				
				game = guildBattleSchedule.getJSONObject(gameKey);
				
				
				// 時間を作る
				Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				// hh and mm are taken as GMT on the server date. Calendar months are zero-based,
				// hence month - 1, and seconds and milliseconds keep the current time's values.
				calendar.set(year, month - 1, day, game.getInt("hh"), game.getInt("mm"));
				long timeMillis = calendar.getTimeInMillis();
				
				Calendar newCalendar = Calendar.getInstance(TimeZone.getDefault());
				// Reading the same instant in the device zone gives the local hour and minute that
				// reminders are grouped and stored by; 12:00 GMT becomes 21:00 on a device nine
				// hours ahead.
				newCalendar.setTimeInMillis(timeMillis);
				
				// 同じ時間はくくる
				boolean flag = false;
				// Battles at the same local hour and minute share one item: the later game's
				// weekday string goes to that item's setWeekly instead of a new entry being added.
				for (int index = 0, size = notificationList.size(); index < size; ++index)
				{
					if (notificationList.get(index).getHour() == newCalendar.get(Calendar.HOUR_OF_DAY) &&
						notificationList.get(index).getMinute() == newCalendar.get(Calendar.MINUTE))
					{
						// 同じ時間のバトルがあるので、曜日を追加
						notificationList.get(index).setWeekly(game.getString("weekday"));
						
						// flagにtrueを設定
						flag = true;
						
						// forループから抜ける
						break;
					}
				}
				
				// Each weekday maps to one bit, Sunday 1 up to Saturday 64, so several days can
				// share one int; an unknown weekday string leaves 0.
				if (flag == false)
				{
					// 同じ時間のバトルはない
					// weeklyを設定
					int weekday = 0;
					if (game.getString("weekday").equals("sun"))
					{
						weekday = 1;
					}
					else if (game.getString("weekday").equals("mon"))
					{
						weekday = 2;
					}
					else if (game.getString("weekday").equals("tue"))
					{
						weekday = 4;
					}
					else if (game.getString("weekday").equals("wed"))
					{
						weekday = 8;
					}
					else if (game.getString("weekday").equals("thu"))
					{
						weekday = 16;
					}
					else if (game.getString("weekday").equals("fri"))
					{
						weekday = 32;
					}
					else if (game.getString("weekday").equals("sat"))
					{
						weekday = 64;
					}
					
					NotificationItem item = new NotificationItem(
						newCalendar.get(Calendar.HOUR_OF_DAY),
						newCalendar.get(Calendar.MINUTE),
						weekday,
						game.getString("message")
					);
					notificationList.add(item);
				}
			}
		}
		catch (JSONException e)
		{
			Trace.log(Log.ERROR, "Notification: ", e);
			return;
		}
		
		// localPush関連のprefを取得
		SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.prefs_app_name), Context.MODE_PRIVATE);
		
		// prefEditor生成
		SharedPreferences.Editor prefEditor = prefs.edit();
		
		// localPushデータの保存場所のkeyを登録
		prefEditor.putString(context.getString(R.string.pref_notification_key1), context.getString(R.string.pref_notification_data1));
		// These writes store, under five fixed keys in the main preferences, the names of the five
		// files that each hold one reminder.
		prefEditor.putString(context.getString(R.string.pref_notification_key2), context.getString(R.string.pref_notification_data2));
		prefEditor.putString(context.getString(R.string.pref_notification_key3), context.getString(R.string.pref_notification_data3));
		prefEditor.putString(context.getString(R.string.pref_notification_key4), context.getString(R.string.pref_notification_data4));
		prefEditor.putString(context.getString(R.string.pref_notification_key5), context.getString(R.string.pref_notification_data5));
		prefEditor.commit();

		// 保存するprefのkey
		String key = "";
		
		// byteで何個めのバトルがセットされたか保持
		int dataNum = 0;
		
		// Item index cnt picks file data(cnt+1) and sets bit cnt of dataNum, so three distinct
		// times give 0x07; the switch has cases only for the first five indexes.
		for (int cnt = 0; cnt < notificationList.size(); ++cnt)
		{
			switch (cnt)
			{
			case 0:
				// Byteで保持しているlocalPushがある場所をセット
				dataNum = dataNum | 0x01;
				key = context.getString(R.string.pref_notification_data1);
				break;
			case 1:
				// Byteで保持しているlocalPushがある場所をセット
				dataNum = dataNum | 0x02;
				key = context.getString(R.string.pref_notification_data2);
				break;
			case 2:
				// Byteで保持しているlocalPushがある場所をセット
				dataNum = dataNum | 0x04;
				key = context.getString(R.string.pref_notification_data3);
				break;
			case 3:
				// Byteで保持しているlocalPushがある場所をセット
				dataNum = dataNum | 0x08;
				key = context.getString(R.string.pref_notification_data4);
				break;
			case 4:
				// Byteで保持しているlocalPushがある場所をセット
				dataNum = dataNum | 0x10;
				key = context.getString(R.string.pref_notification_data5);
				break;
			default:
				break;
			}
			
			// Each reminder gets its own preferences file named by the slot string, holding hour,
			// minute, weekday bits, the app name as title, and the message.
			SharedPreferences subPref = context.getSharedPreferences(key, Context.MODE_PRIVATE);
			SharedPreferences.Editor subEditor = subPref.edit();
			
			// バトルの開始時間をpref保持
			subEditor.putInt(context.getString(R.string.pref_notice_hour_key), notificationList.get(cnt).getHour());
			subEditor.putInt(context.getString(R.string.pref_notice_minue_key), notificationList.get(cnt).getMinute());
			subEditor.putInt(context.getString(R.string.pref_notice_weekly_key), notificationList.get(cnt).getWeekly());
			subEditor.putString(context.getString(R.string.pref_notice_title_key), context.getString(R.string.app_name));
			subEditor.putString(context.getString(R.string.pref_notice_message_key), 
					notificationList.get(cnt).getMessage());
			subEditor.commit();
		}
		
		// バトルがセットされているbyteのデータを保存
		prefEditor = prefs.edit();
		// The mask is saved after every slot file has been committed. Files left from earlier runs
		// keep their data, but their bits stay clear, and an empty schedule stores 0.
		prefEditor.putInt(context.getString(R.string.pref_notice_data_num), dataNum);
		prefEditor.commit();
	}
	
	// ******************************************************
	// * Tips Content
	// ******************************************************
	public void getTipsContent()
	{
		// Passes each key and value of the "tips" object to LoadingViewManager. A JSONException
		// part way through is logged, and the tips already added stay.
		if (getResources().isNull("tips"))
		{
			return;
		}
		
		try
		{
			JSONObject tips = getResources().getJSONObject("tips");
			Iterator<String> iterator = tips.keys();
			while (iterator.hasNext())
			{
				String key = iterator.next();
				String contents = tips.getString(key);
				LoadingViewManager.getInstance().addTips(key, contents);
			}
		}
		catch (JSONException e)
		{
			Trace.log(Log.ERROR, "Notification: ", e);
		}
	}
	
	// ******************************************************
	// * Getter
	// ******************************************************
	public JSONObject getResources()
	{
		// Returns the live object held by the manager, so changes made by a caller are seen by
		// every getter.
		return m_jsonResources;
	}
}
