/*
 * Runs a background RSS check. Each handled intent reads the stored feed settings from the
 * database, parses each feed and compares its items against the last link remembered for that
 * feed, then writes updated counts back. New items of auto-download feeds are gathered and handed
 * to the main activity in one batch. New items of other feeds are counted and shown in one
 * notification. An intent with the force-check action skips the background-data and periodic-check
 * gates, while any other intent must pass both.
 */
package com.sybeNor;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.sybeNor.ifies.Item;
import com.sybeNor.ifies.RssParser;
import com.sybeNor.rss.RssFeedSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Service that checks for new data depending on preferences
 */
public class AlarmService extends IntentService {

	private static final String TAG = "AlarmService";
	public static final String LOG_NAME = "aDownloaderAlarmService";

	/**
	 * Shared by all instances; it is created on the first notification and then reused.
	 */
	private static NotificationManager notificationManager = null;
	
	private static int notificationCounter = 0;
	private static final int MAX_NOTIFICATIONS = 5;
	/**
	 * Used as both the notification id and the PendingIntent request code, so each new RSS
	 * notification replaces the previous one instead of stacking.
	 */
	private static final int RSS_NOTIFICATION = 6;
	
	private int alarmInterval;
	private boolean enableAlarm;

	private int mPrefRssCheckInterval = 60;
	private boolean mPrefRssPeriodicCheck = false;

	/**
	 * Selectors for getRssItemLink: a URL to download versus a page to view.
	 */
	public static final int LINK_TYPE_DOWNLOAD = 1;
	public static final int LINK_TYPE_DETAILS = 2;
	
	
	public AlarmService() {
		super("AlarmService");
	}

	private boolean shouldCheckRssFeeds(){
		return mPrefRssPeriodicCheck;
	}

	/**
	 * The interval is stored as a string and parsed here, defaulting to "60"; a non-numeric stored
	 * value makes the Integer constructor throw NumberFormatException.
	 */
	public void loadPreferences(){
		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		mPrefRssCheckInterval = new Integer(myPrefs.getString("pref_rss_check_interval_key", "60"));
		mPrefRssPeriodicCheck = myPrefs.getBoolean("pref_rss_periodic_check_key", false);
	}

	
	/**
	 * Builds one RssFeedSettings per row of the RSS table, with the row id turned into a string
	 * key and isSelected always false. The list comes back empty when the database cannot be
	 * opened or the cursor is null or empty.
	 */
	private List<RssFeedSettings> readAllRssFeedSettings(){
		DownloadDbAdapter mdbAdapter = new DownloadDbAdapter(getApplicationContext());
		List<RssFeedSettings> feeds = new ArrayList<RssFeedSettings>();

		if (mdbAdapter.open()) {
			Cursor cur = mdbAdapter.fetchRss();
			if (cur!=null) {
				if (cur.moveToFirst()) {
					do{
						int itemId = cur.getInt(DownloadDbAdapter.KEY_RSS_SETTINGS_ID_NUM); 
						String itemTitle = cur.getString(DownloadDbAdapter.KEY_RSS_SETTINGS_TITLE_NUM); 
						String itmeUrl = cur.getString(DownloadDbAdapter.KEY_RSS_SETTINGS_URL_NUM); 
						int auto_download = cur.getInt(DownloadDbAdapter.KEY_RSS_SETTINGS_AUTO_DOWNLOAD_NUM);
						int check_interval = cur.getInt(DownloadDbAdapter.KEY_RSS_SETTINGS_CHECK_INTERVAL_NUM);
						int need_auth = cur.getInt(DownloadDbAdapter.KEY_RSS_SETTINGS_NEED_AUTH_NUM);
						String last_news = cur.getString(DownloadDbAdapter.KEY_RSS_SETTINGS_LAST_NEWS_NUM);
						String lastTime = cur.getString(DownloadDbAdapter.KEY_RSS_SETTINGS_LAST_TIME_NUM);
						int downloaded = cur.getInt(DownloadDbAdapter.KEY_RSS_SETTINGS_DOWNLOADED_NUM);
						int total = cur.getInt(DownloadDbAdapter.KEY_RSS_SETTINGS_TOTAL_NUM);
						int newCount = cur.getInt(DownloadDbAdapter.KEY_RSS_SETTINGS_NEW_COUNT_NUM);
						String preSaveNews = cur.getString(DownloadDbAdapter.KEY_RSS_SETTINGS_PRESAVE_NEWS_NUM);
						RssFeedSettings rssItem = new RssFeedSettings (
								String.valueOf(itemId), 
								itemTitle, 
								itmeUrl, 
								false, // isSelected 
								auto_download, 
								last_news, 
								lastTime, 
								downloaded, 
								total, 
								newCount, 
								preSaveNews
						);
						feeds.add(rssItem);
					} while (cur.moveToNext());
				}
				// The cursor is closed before the adapter, and a fresh adapter is opened and
				// closed on every call.
				cur.close();
			}
			mdbAdapter.close();
		}		
		return feeds;
	}



	/**
	 * A non-empty key updates the existing row, but only if fetchRss finds it; a null or empty key
	 * inserts a new row. Returns the row id used, or -1 when the database does not open or the
	 * keyed row is missing. check_interval and need_auth are always written as 0.
	 */
	private long saveRssFeedSetting(RssFeedSettings rssFeed){
		DownloadDbAdapter mdbAdapter = new DownloadDbAdapter(getApplicationContext());
		long itemId = -1;
		List<RssFeedSettings> feeds = new ArrayList<RssFeedSettings>();
		if (mdbAdapter.open()) {
			String key = rssFeed.getKey();
			if (key!=null && key.length()>0){
				Cursor cur = mdbAdapter.fetchRss(key);
				if (cur!=null) {
					if (cur.moveToFirst()) {
						// The key is parsed as an integer: key "12" gives itemId 12, and a
						// non-numeric key throws here.
						itemId = (new Integer(rssFeed.getKey())).intValue(); 
						String itemTitle = rssFeed.getName(); 
						String itmeUrl = rssFeed.getUrl(); 
						int auto_download = rssFeed.autoDownload();
						int check_interval = 0;
						int need_auth = 0;
						String last_news = rssFeed.getLastNew();
						String lastTime = rssFeed.getLastTime();
						int downloaded = rssFeed.getDownloaded();
						int total = rssFeed.getTotal();
						int newCount = rssFeed.getNewCount();
						String presaveNews = rssFeed.getPreSaveNews();
						mdbAdapter.updateRssItem( 
								String.valueOf(itemId), 
								itemTitle, 
								itmeUrl, 
								auto_download, 
								check_interval, 
								need_auth, 
								last_news, 
								lastTime, 
								downloaded, 
								total, 
								newCount, 
								presaveNews
						);
					}
					cur.close();
				}				
			} else {
				String itemTitle = rssFeed.getName(); 
				String itmeUrl = rssFeed.getUrl(); 
				int auto_download = rssFeed.autoDownload();
				int check_interval = 0;
				int need_auth = 0;
				String last_news = rssFeed.getLastNew();
				String lastTime = rssFeed.getLastTime();
				int downloaded = rssFeed.getDownloaded();
				int total = rssFeed.getTotal();
				int newCount = rssFeed.getNewCount();
				String presaveNews = rssFeed.getPreSaveNews();
				itemId = mdbAdapter.createRssItem( 
						itemTitle, 
						itmeUrl, 
						auto_download, 
						check_interval, 
						need_auth, 
						last_news, 
						lastTime, 
						downloaded, 
						total, 
						newCount, 
						presaveNews
				);
			}
			mdbAdapter.close();
		}		
		return itemId;		
	}

	/**
	 * Picks the URL by which host the feed URL contains, and the first matching branch wins. Known
	 * hosts get a rewritten item link for downloads and the plain item link for details. Any other
	 * feed uses the enclosure URL for downloads and getTheLink for details.
	 */
	public static String getRssItemLink(RssFeedSettings rssSetting, Item item, int type){
		String result = "";
		String feedLink = rssSetting.getUrl();
		if (feedLink.contains("btjunkie.org/")) {
			result = (type == LINK_TYPE_DOWNLOAD ? item.getLink() + "/download.torrent" : item.getLink());
		} else if (feedLink.contains("mininova.org/")) {
			// http://www.mininova.org/rss.xml?type=recent
			result = (type == LINK_TYPE_DOWNLOAD ? item.getLink().replace("/tor/", "/get/") : item.getLink());
		} else if (feedLink.contains("mininova.org/")) {
			// http://www.mininova.org/rss.xml?type=recent
			result = (type == LINK_TYPE_DOWNLOAD ? item.getLink().replace("/tor/", "/get/") : item.getLink());
		} else if (feedLink.contains("torrentdownloads.net/")) {
			// http://www.torrentdownloads.net/rss/tv-series+3/
			result = (type == LINK_TYPE_DOWNLOAD ? item.getLink().replace("/torrent/", "/download/") : item.getLink());
		} else if (feedLink.contains("vertor.com/")) {
			String linkStr = item.getLink();
			// The id is the path segment after the fixed torrents prefix, up to the next slash. A
			// link made of the prefix followed by 123/name gives id 123, so the link must start
			// with that prefix and contain a later slash.
			int torIDStart = "http://www.vertor.com/torrents/".length();
			String torID = linkStr.substring(
					torIDStart
					, linkStr.indexOf("/", torIDStart) 
			);
			result = (type == LINK_TYPE_DOWNLOAD 
					? "http://www.vertor.com/index.php?mod=download&id=" + torID 
							: "http://www.vertor.com/index.php?mod=view&id=" + torID );
		} else {
			result = (type == LINK_TYPE_DOWNLOAD ? item.getEnclosureUrl() : item.getTheLink());
		}
		return result;
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		// Preferences are reloaded on every intent, so a settings change takes effect at the next
		// check.
		this.loadPreferences();

		// Only an intent with exactly this action counts as forced; a null intent or action counts
		// as an ordinary check.
		boolean forcedCheck = (intent!=null && intent.getAction()!=null && intent.getAction().equals("com.sybeNor.RSS_FORCE_CHECK"));

		if (!forcedCheck){
			ConnectivityManager conn = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
			// When background data is turned off, an ordinary check ends here without notice.
			if ( !conn.getBackgroundDataSetting())
				return;
		}

		if (!forcedCheck && !shouldCheckRssFeeds()) {
			return ;
		}

		// Counts new items only from feeds without auto download; this total drives the
		// notification.
		int newItems = 0;

		List<RssFeedSettings> feeds;
		feeds = readAllRssFeedSettings();
		
		// Parallel lists: entry i of the names matches entry i of the urls, across all feeds.
		ArrayList<String> namesAutoAdd = new ArrayList<String>();
		ArrayList<String> urlsAutoAdd = new ArrayList<String>();

		for(RssFeedSettings feed:feeds){
			boolean isFound = false;
			// Each feed has its own try, so a parse or network failure skips only that feed and
			// leaves its stored settings as they were.
			try {
				RssParser parser = new RssParser(feed.getUrl());
				parser.parse();

				if (parser.getChannel() != null) {
					List<Item> items = parser.getChannel().getItems();
					// Items are sorted by Item's own ordering, reversed. The scan then stops at
					// the first item whose link equals the stored last link, and every item before
					// it counts as new. For example, sorted links A, B, C with stored last link C
					// give rssNewItems 2.
					Collections.sort(items, Collections.reverseOrder()); 
					int rssNewItems = 0;
					for (Item item: items) {
						// A feed with no stored last link (null, or "" as new feeds are stored), or
						// a null item or link, stops the scan and counts nothing new.
						if (feed.getLastNew()==null || feed.getLastNew().length()==0 || item==null ||item.getTheLink()==null){
							isFound = true;
							break;
						}
						isFound = item.getTheLink().equals(feed.getLastNew());
						if (isFound) {
							break;
						}
						if (feed.autoDownload()>0){
						    namesAutoAdd.add(item.getTitle());
							urlsAutoAdd.add(getRssItemLink(feed, item, LINK_TYPE_DOWNLOAD));
						} else {
							newItems++;
						}
						if (!isFound){
							rssNewItems++;							
						}
					}
					// The first sorted item's link is kept as the candidate last link. An empty
					// item list throws here, and the catch then skips the save for that feed.
					feed.setPreSaveNews( items.get(0).getTheLink() );
					feed.setTotal( items.size() );
					// MMMM -> full month name; MMM -> three letter abrv; MM -> Numerical (01-12); yyyy -> 4 digit year; yy -> 2 digit short form.
					SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss"); 
					// The stamp has month, day and time but no year, and uses the default locale
					// and time zone.
					String currentDateTimeString = dateFormat.format(new Date());
					feed.setLastTime(currentDateTimeString);
					// For an auto-download feed the newest link becomes the last link at once,
					// because its new items were queued. Other feeds keep their old last link and
					// store only the count, so the same items count as new again on each check
					// while that link stays unchanged.
					if (feed.autoDownload()>0){
						feed.setLastNew(feed.getPreSaveNews());
						feed.setNewCount( 0 );
					} else {
						feed.setNewCount( rssNewItems );
					}
					saveRssFeedSetting(feed);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// All auto-download items from every feed go out in one activity launch.
		if (namesAutoAdd.size()>0){
			addTorrents(namesAutoAdd, urlsAutoAdd);
		}
		
		if (newItems>0) {
		    newNotification( null, getString(R.string.service_newrssitems), getString(R.string.service_newrssitems_count, newItems), RSS_NOTIFICATION, DroiDownloader.class );
		}
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK is needed because a service has no activity task to start into.
	 */
	private void addTorrents(ArrayList<String> names, ArrayList<String> urls) {
		Intent i=new Intent(AlarmService.this, DroiDownloader.class);
		i.setAction("com.sybeNor.AddMultiples");
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		
		i.putStringArrayListExtra("com.sybeNor.TorrentNames", names);
		i.putStringArrayListExtra("com.sybeNor.TorrentUrls", urls);
		startActivity(i);
	}
	
	
	/**
	 * Built with the deprecated Notification constructor and setLatestEventInfo. The extra marks
	 * launches that come from the notification, and auto-cancel removes it once tapped.
	 */
	@SuppressWarnings("deprecation")
	private void newNotification( String ticker, String title, String text, int notifyID, Class<?> intentStart) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		Intent i = new Intent(this, intentStart);
		i.putExtra("RSS_NOTIFICATION", true);
		Notification newNotification = new Notification (R.drawable.rss_notification, ticker, System.currentTimeMillis() );														
		newNotification.flags = Notification.FLAG_AUTO_CANCEL;
		newNotification.setLatestEventInfo(getApplicationContext(), title, text, PendingIntent.getActivity(getApplicationContext(), notifyID, i, 0) );			  

		if (notificationManager == null) {
			notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		}
		notificationManager.notify(notifyID, newNotification);
	}
}
