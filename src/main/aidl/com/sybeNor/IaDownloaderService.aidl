package com.sybeNor;

import com.sybeNor.IaDownloaderCbk;

interface IaDownloaderService {
	void registerCallback(IaDownloaderCbk cb);
	void unregisterCallback(IaDownloaderCbk cb);
	int QueueDownload(String initUrl, String title);
	int CancelDownload(String itemId, int bRemoveFiles);
	void reloadPreferences();
	void loadHistory();
	void shutdown();
	int parseTorrent(String torrentPath);
	int queueTorrentDownload(String torrentPath, String torrentId, String torrentTitle, in int[] filePriorities);
	int pauseTorrent(String itemId);
	int resumeTorrent(String itemId);
	int setDetailsTorrent(String itemId);
	int updateFilePriority(String torrentId, int fileIndex, int priority);
	int forceTorrentRecheck(String torrentId);
	int IsTorrentFile(String torrentPath);
}
