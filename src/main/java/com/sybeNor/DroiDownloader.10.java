package com.sybeNor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.view.View;
import android.widget.Toast;

import com.sybeNor.ifies.Item;
import com.sybeNor.rss.RssFeedListAdapter;
import com.sybeNor.rss.RssFeedSettings;
import com.sybeNor.rss.RssItemListAdapter;

import java.io.File;
import java.util.List;

/**
 * List screen for torrents, RSS feeds, RSS items and files, each reached through a long-press
 * style menu. Dialog callbacks use mThis as their Context, so it must be set before any of these
 * menus open.
 */
public class DroiDownloader extends ListActivity implements View.OnTouchListener {
	// System
	private static DroiDownloader mThis = null;
	private IaDownloaderService mService;

	private RssFeedListAdapter mRssFeedListAdpater;
	private RssItemListAdapter mRssItemListAdapter;
	TorrentListAdapter mTorrentListAdpater;
	TorrentListAdapter mDownloadedListAdpater;
	private String mCurrentDir;

	private int mCurrentListView;
	private Torrent mDetailsTorrent;

	RssFeedSettings mCurrentRssFeedSetting;
	RssFeedSettings mEditingRssFeed;

	/**
	 * removefiles 0 keeps the downloaded files and any other value deletes them. Nothing happens
	 * for a null or empty ID.
	 */
	private void confirm2Delete(Torrent targetItem, int removefiles) {
		final String targetId = targetItem.getUniqueID();
		int remove_file = removefiles;
		if (targetId != null && targetId.length() > 0) {
			String task_name = targetItem.getLabelName();
			AlertDialog.Builder confirmDlg = new AlertDialog.Builder(mThis);
			confirmDlg.setIcon(R.drawable.smal_logo);
			confirmDlg.setTitle(getString(R.string.confirm_delete));
			if (remove_file == 0)
				confirmDlg.setMessage(task_name + ":\n" + getString(R.string.confirm_delete_task));
			else
				confirmDlg.setMessage(task_name + ":\n" + getString(R.string.confirm_delete_task_and_files));

			confirmDlg.setPositiveButton(R.string.ok, new Dialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if (mService != null) {
						int nRet = -1;
						try {
							// nRet stays -1 if the remote call throws, which leaves the lists and
							// details untouched.
							nRet = mService.CancelDownload(targetId, remove_file);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						if (nRet >= 0) {
							// The details view is cleared before the item leaves the adapters, so
							// it never shows a removed torrent.
							if (mDetailsTorrent != null && mDetailsTorrent.equals(targetItem)) {
								mDetailsTorrent = null;
								updateDetailsTorrent();
							}
							// The item is removed from both adapters because either one may hold
							// it.
							if (mDownloadedListAdpater != null)
								mDownloadedListAdpater.remove(targetItem);
							if (mTorrentListAdpater != null)
								mTorrentListAdpater.remove(targetItem);

							// Only the list of the current view is resorted. Any other view value
							// skips sorting.
							if (mCurrentListView == 2)
								sortTorrents(mTorrentListAdpater);
							else if (mCurrentListView == 4)
								sortTorrents(mDownloadedListAdpater);

							invalidateListView();

						}

					} else
						Toast.makeText(mThis, getString(R.string.cannot_start_service), Toast.LENGTH_SHORT).show();
					dialog.dismiss();

				}

			});

			confirmDlg.setNegativeButton(R.string.cancel, new Dialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});

			confirmDlg.show();

		}
	}

	/**
	 * Cancels with removefiles 0, so the files stay on disk. The UI changes only when the service
	 * returns a non-negative result.
	 */
	private void transfer2Downloaded(Torrent targetItem) {
		if (mService != null) {
			int nRet = -1;
			try {
				nRet = mService.CancelDownload(targetItem.getUniqueID(), 0);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			if (nRet >= 0) {
				if (mDownloadedListAdpater != null)
					mDownloadedListAdpater.remove(targetItem);
				if (mTorrentListAdpater != null)
					mTorrentListAdpater.remove(targetItem);

				if (mCurrentListView == 2)
					sortTorrents(mTorrentListAdpater);
				else if (mCurrentListView == 4)
					sortTorrents(mDownloadedListAdpater);

				invalidateListView();
			}

		} else
			Toast.makeText(mThis, getString(R.string.cannot_start_service), Toast.LENGTH_SHORT).show();

	}

	/**
	 * The recursive delete runs off the UI thread. Afterwards the listing of mCurrentDir is
	 * reloaded so the deleted entry disappears. A null or empty path does nothing.
	 */
	private void deleteFolderAsync(String sFolderPath) {
		class DeleteFolderThread implements Runnable {
			String mTopFolder = null;

			public DeleteFolderThread(Object parameter) {
				mTopFolder = (String) parameter;
			}

			public void run() {
				if (mTopFolder == null || mTopFolder.length() == 0)
					return;
				MyUtils.DeleteRecursive(mTopFolder);
				refreshFilesViewInThread(mCurrentDir);
			}

		}
		Runnable r = new DeleteFolderThread(sFolderPath);

		new Thread(r).start();
	}

	private void selectFileOperations(final File file) {
		final String string[] = { getString(R.string.open_file), getString(R.string.remove) };
		int checked = 0;

		AlertDialog.Builder selDlg = new AlertDialog.Builder(this);
		selDlg.setTitle(file.getName());
		selDlg.setSingleChoiceItems(string, checked, new Dialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				if (whichButton == 0) {// Open
					String name = file.getName();
					boolean isFolder = file.isDirectory();
					String filePath = mCurrentDir + "/" + name;

					// At the root, "/" + "sdcard" must give "/sdcard", not "//sdcard".
					if (mCurrentDir.equals("/"))
						filePath = mCurrentDir + name;
					else
						filePath = mCurrentDir + "/" + name;

					if (!isFolder) {
						// The suffix match is case-sensitive, so "a.TORRENT" goes to the media
						// player.
						if (filePath.endsWith(".torrent"))
							tryParseTorrent(filePath);
						else
							tryPlayMedia(filePath);
						return;
					}

					if (isFolder)
						refreshFilesViewInThread(filePath);
				} else if (whichButton == 1) {
					AlertDialog.Builder confirmDlg = new AlertDialog.Builder(mThis);
					confirmDlg.setIcon(R.drawable.smal_logo);
					confirmDlg.setTitle(getString(R.string.confirm_delete));

					confirmDlg.setMessage(getString(R.string.confirm_remove_files) + ":" + file.getName());

					confirmDlg.setPositiveButton(R.string.remove, new Dialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							deleteFolderAsync(file.getAbsolutePath());
						}
					});

					confirmDlg.setNegativeButton(R.string.cancel, new Dialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
						}
					});

					confirmDlg.show();
				}

				dialog.dismiss();
			}
		});

		selDlg.setNegativeButton(getString(R.string.cancel), new Dialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		selDlg.show();

	}

	private void selectRssFeedOperations(final RssFeedSettings feed) {
		final String string[] = { getString(R.string.refresh), getString(R.string.edit), getString(R.string.remove) };
		int checked = 0;
		AlertDialog.Builder selDlg = new AlertDialog.Builder(this);

		selDlg.setTitle(feed.getName());
		selDlg.setSingleChoiceItems(string, checked, new Dialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (whichButton == 0) { // Refresh
					Intent serviceIntent = new Intent(mThis, AlarmService.class);
					serviceIntent.setAction("com.sybeNor.RSS_FORCE_CHECK");
					mThis.startService(serviceIntent);
				} else if (whichButton == 1) { // Edit
					// showDialog(3) reads mEditingRssFeed, so the feed must be stored before the
					// dialog is shown.
					mEditingRssFeed = feed;
					showDialog(3);
				} else if (whichButton == 2) { // Remove
					AlertDialog.Builder confirmDlg = new AlertDialog.Builder(mThis);
					confirmDlg.setIcon(R.drawable.smal_logo);
					confirmDlg.setTitle(getString(R.string.confirm_delete));
					confirmDlg.setMessage(getString(R.string.confirm_remove_rss) + ":" + feed.getName());
					confirmDlg.setPositiveButton(R.string.remove, new Dialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							if (mRssFeedListAdpater != null) {
								// The feed is removed from the database first, then from the
								// adapter. If the adapter is null, neither happens.
								removeDbRssFeedSetting(feed);
								mRssFeedListAdpater.remove(feed);
								invalidateListView();
							}
						}
					});
					confirmDlg.setNegativeButton(R.string.cancel, new Dialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
						}
					});

					confirmDlg.show();
				}

				dialog.dismiss();
			}
		});

		selDlg.setNegativeButton(getString(R.string.cancel), new Dialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		selDlg.show();
	}

	/**
	 * type 1 asks for the download link and any other value asks for the page to view. Hosts are
	 * matched by substring of the feed URL and the first match wins. Unknown feeds fall back to
	 * the enclosure URL. The result may be null.
	 */
	String getRssItemLink(RssFeedSettings rssSetting, Item item, int type) {
		String s = null;
		String feedLink = rssSetting.getUrl();
		if (feedLink.contains("btjunkie.org/")) {
			if (type == 1)
				s = item.getLink() + "/download.torrent";
			else
				s = item.getLink(); // View
		} else if (feedLink.contains("mininova.org/")) {
			if (type == 1)
				s = item.getLink().replace("/tor/", "/get/");
			else
				s = item.getLink(); // View
		} else if (feedLink.contains("mininova.org/")) {
			if (type == 1)
				s = item.getLink().replace("/tor/", "/get/");
			else
				s = item.getLink(); // View
		} else if (feedLink.contains("torrentdownloads.net/")) {
			if (type == 1)
				s = item.getLink().replace("/torrent/", "/download/");
			else
				s = item.getLink(); // View
		} else if (feedLink.contains("vertor.com/")) {
			// The torrent ID is the path segment after the fixed prefix, which is 31 characters
			// long. For example, ".../torrents/12345/name" gives "12345". A '/' must follow the
			// ID, otherwise indexOf returns -1 and substring throws.
			String linkStr = item.getLink();
			int torIDStart = "http://www.vertor.com/torrents/".length();
			int torIDEnd = linkStr.indexOf("/", torIDStart);
			String torID = item.getLink().substring(torIDStart, torIDEnd);
			if (type == 1)
				s = "http://www.vertor.com/index.php?mod=download&id=" + torID;
			else
				s = "http://www.vertor.com/index.php?mod=view&id=" + torID;
		} else {
			if (type == 1)
				s = item.getEnclosureUrl();
			else
				s = item.getTheLink();
		}
		return s;
	}

	private void selectRssItemOperations(final Item rssItem) {
		final String string[] = { getString(R.string.download), getString(R.string.mark_read),
				getString(R.string.view_torrent_details) };
		int checked = 0;
		AlertDialog.Builder selDlg = new AlertDialog.Builder(this);

		selDlg.setTitle(rssItem.getTitle());
		selDlg.setSingleChoiceItems(string, checked, new Dialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (whichButton == 0) { // Download
					String downloadLink = rssItem.getLink();
					// Without a current feed setting, the item's raw link is used unchanged.
					if (mCurrentRssFeedSetting != null) {
						downloadLink = getRssItemLink(mCurrentRssFeedSetting, rssItem, 1);
					}
					if (downloadLink != null && downloadLink.length() > 0) {
						downloadTorrentEx(rssItem.getTitle(), downloadLink);
					}
				} else if (whichButton == 1) { // Mark Read
					if (mCurrentRssFeedSetting != null) {
						// Marking read moves lastNew up to the pre-saved newest entry and zeroes
						// the count. The setting is saved before both adapters refresh so they
						// show the stored state.
						mCurrentRssFeedSetting.setLastNew(mCurrentRssFeedSetting.getPreSaveNews());
						mCurrentRssFeedSetting.setNewCount(0);
						saveRssFeedSetting(mCurrentRssFeedSetting, true);
						if (mRssFeedListAdpater != null) {
							mRssFeedListAdpater.notifyDataSetChanged();
							mRssFeedListAdpater.notifyDataSetInvalidated();
						}
						if (mRssItemListAdapter != null) {
							mRssItemListAdapter.updateLastNews(mCurrentRssFeedSetting.getLastNew());
							mRssItemListAdapter.notifyDataSetChanged();
							mRssItemListAdapter.notifyDataSetInvalidated();
						}
						invalidateListView();
					}
				} else if (whichButton == 2) { // View Page
					String detailLink = rssItem.getLink();
					if (mCurrentRssFeedSetting != null) {
						detailLink = getRssItemLink(mCurrentRssFeedSetting, rssItem, 2);
					}
					if (detailLink != null && detailLink.length() > 0) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(detailLink));
						startActivity(browserIntent);
					}
				}

				dialog.dismiss();
			}
		});

		selDlg.setNegativeButton(getString(R.string.cancel), new Dialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		selDlg.show();
	}

	private boolean canViewMideaType(final Intent intent, final String mimeType) {
		boolean bMusicType;
		List<ResolveInfo> list = mThis.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		int listSize;
		if (list != null)
			listSize = list.size();
		else
			listSize = 0;

		// No handler means false. One handler counts only if its package is null or matches the
		// checked prefix and the MIME type ends in mp3, mp4 or 3gp. Two or more handlers always
		// mean true.
		if (listSize == 0) {
			bMusicType = false;
		} else if (listSize == 1) {
			String packageName = list.get(0).activityInfo.packageName;
			if (packageName == null || packageName.contains("com.google.android")) {
				if (mimeType.endsWith("/mp3") || mimeType.endsWith("/mp4") || mimeType.endsWith("/3gp"))
					bMusicType = true;
				else
					bMusicType = false;
			} else {
				bMusicType = false;
			}
		} else {
			bMusicType = true;
		}
		return bMusicType;
	}

	/**
	 * Returns column 5 of the first matching row. Returns null when the database does not open, no
	 * cursor comes back or there are no rows. The cursor is closed before the database.
	 */
	private String getDownloadUrlFromDb(String downloadId) {
		String retUrl = null;

		DownloadDbAdapter dbAdapter = new DownloadDbAdapter(getApplicationContext());

		if (dbAdapter.open()) {
			Cursor cur = dbAdapter.fetchDownloaded(downloadId);
			if (cur != null) {
				if (cur.moveToFirst()) {
					String name = cur.getString(0);
					String path = cur.getString(1);
					String uniqueID = cur.getString(2);
					long size = cur.getLong(3);
					long dldat = cur.getLong(4);
					String tracker = cur.getString(7);
					String trackerType = cur.getString(6);
					String itmeUrl = cur.getString(5);

					if (MyUtils.isHttpURL(itmeUrl)) {
					}

					long addDate = cur.getInt(9);
					String label = cur.getString(10);
					retUrl = itmeUrl;
				}
				cur.close();
			}
			dbAdapter.close();
		}
		return retUrl;
	}

	private void startBrowseFolder(String filePath) {
		if (filePath != null && filePath.length() > 0) {
			File file = new File(filePath);
			if (file.isDirectory()) {
				mCurrentDir = filePath;
				setFileListView();
			} else {
				// For a file, its parent folder is browsed: "/sdcard/a.mp3" gives "/sdcard". A
				// path whose only '/' is at index 0, or that has none, is ignored.
				int nIndex = filePath.lastIndexOf("/");
				if (nIndex > 0) {
					mCurrentDir = filePath.substring(0, nIndex);
					setFileListView();
				}
			}
		}
	}

	private void selectDownloadedOperations(final Torrent t) {
		final Torrent targetItem = t;
		final String string[] = { getString(R.string.open_file), getString(R.string.remove_task),
				getString(R.string.remove_task_files), getString(R.string.redownload),
				getString(R.string.sort_torrents) };
		int checked = 0;
		final int length = string.length;
		AlertDialog.Builder selDlg = new AlertDialog.Builder(this);

		selDlg.setTitle(t.getLabelName());
		selDlg.setSingleChoiceItems(string, checked, new Dialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (whichButton == 0) { // Open
					String filePath = targetItem.getLocationDir();
					if (filePath != null && filePath.length() > 0) {
						File fileTarget = new File(filePath);
						if (fileTarget.exists() && fileTarget.isDirectory())
							startBrowseFolder(filePath);
						else
							tryPlayMedia(filePath);
					} else {
						Toast.makeText(mThis, getString(R.string.save_path_missing), Toast.LENGTH_SHORT).show();
					}

					dialog.dismiss();
				} else if (whichButton == 1 || whichButton == 2) { // remove
					// Menu item 1 keeps the files (0) and item 2 deletes them (1).
					confirm2Delete(targetItem, whichButton == 1 ? 0 : 1);
					dialog.dismiss();
				} else if (whichButton == 3) { // Re-Download
					dialog.dismiss();
					// Dispatch follows the stored source. An http URL is fetched, a "magnet:" link
					// is added as a magnet, and any other non-null value is treated as a file
					// path. A null value does nothing.
					String url = getDownloadUrlFromDb(targetItem.getUniqueID());
					if (MyUtils.isHttpURL(url)) {
						AddTorrentByUrl(targetItem.getName(), url);
					} else if (url != null && url.startsWith("magnet:")) {
						AddTorrentByMagnetUrl(url);
					} else if (url != null) {
						AddTorrentByFile(url);
					}
				} else if (whichButton == 4) {
					dialog.dismiss();
					SelectSortType();
				}

			}
		});

		selDlg.setNegativeButton(getString(R.string.cancel), new Dialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});

		selDlg.show();
	}

	private void exePauseResumeTorrent(Torrent targetItem) {
		if (mService != null) {
			int nRet = -1;
			boolean paused = false;
			if (targetItem.getStatusCode() == TorrentStatus.Paused)
				paused = true;

			// The local status changes only if the remote call returns without throwing, even when
			// nRet is negative. The list is then resorted so the new status shows in place.
			try {
				if (paused) {
					nRet = mService.resumeTorrent(targetItem.getUniqueID());
					targetItem.setStatusCode(TorrentStatus.Waiting);
					if (mCurrentListView == 2)
						sortTorrents(mTorrentListAdpater);
					else if (mCurrentListView == 4)
						sortTorrents(mDownloadedListAdpater);
					invalidateListView();
				} else {
					nRet = mService.pauseTorrent(targetItem.getUniqueID());
					targetItem.setStatusCode(TorrentStatus.Paused);
					if (mCurrentListView == 2)
						sortTorrents(mTorrentListAdpater);
					else if (mCurrentListView == 4)
						sortTorrents(mDownloadedListAdpater);
					invalidateListView();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			if (nRet >= 0) {
				// paused holds the state before the call, so a paused task reports "resumed".
				if (paused)
					Toast.makeText(mThis, getString(R.string.task_resumed), Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(mThis, getString(R.string.task_paused), Toast.LENGTH_SHORT).show();
			}
		} else
			Toast.makeText(mThis, getString(R.string.cannot_start_service), Toast.LENGTH_SHORT).show();

	}

	private void selectDownloadingOperations(final Torrent t) {
		final Torrent targetItem = t;
		// Label positions must match the whichButton indices handled below. Slot 2 reads pause or
		// resume according to the current status.
		final String string[] = new String[6];
		string[0] = getString(R.string.remove_task);
		string[1] = getString(R.string.remove_task_files);

		if (t.getStatusCode() == TorrentStatus.Paused)
			string[2] = getString(R.string.resume_torrent);
		else
			string[2] = getString(R.string.pause_torrent);

		string[3] = getString(R.string.torrent_details);
		string[4] = getString(R.string.sort_torrents);
		string[5] = getString(R.string.force_recheck);

		int checked = 0;
		AlertDialog.Builder selDlg = new AlertDialog.Builder(this);

		selDlg.setTitle(t.getLabelName());
		selDlg.setSingleChoiceItems(string, checked, new Dialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (whichButton == 0 || whichButton == 1) { // remove
					// a finished task removed without its files is moved to the downloaded list
					if ((targetItem.getStatusCode() == TorrentStatus.Seeding
							|| (int) (targetItem.getPartDone() * 100) == 100) && whichButton == 0) {
						transfer2Downloaded(targetItem);
					} else {
						if (whichButton == 0)
							confirm2Delete(targetItem, 0);
						else
							confirm2Delete(targetItem, 1);
					}
					dialog.dismiss();
				} else if (whichButton == 2) { // Pause or Resume
					exePauseResumeTorrent(targetItem);
					dialog.dismiss();
				} else if (whichButton == 3) { // show details
					dialog.dismiss();
					showTorrentDetails(targetItem);
				} else if (whichButton == 4) {
					dialog.dismiss();
					SelectSortType();
				} else if (whichButton == 5) {
					// Without a service the recheck is skipped silently and the menu still closes.
					if (mService != null) {
						try {
							mService.forceTorrentRecheck(targetItem.getUniqueID());
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
					dialog.dismiss();
				}
			}
		});

		selDlg.setNegativeButton(getString(R.string.cancel), new Dialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});

		selDlg.show();
	}
}
