package com.sybeNor;

interface IaDownloaderCbk {
	void onDownloadError(String itemId, String title, boolean http);
	void onDownloadFinished(String itemId, String title, long totalSize, String savePath, String saveDate, boolean http);
	void onDownloadProcess(String itemId, String title, int state, long totalSize, long totalUploaded, float progress, int downloadRate, int uploadRate, int totalPeers, int connectedPeers);
	void onParseTorrentReady(String localPath, String itemId, String itemTitle, String itemDesc, in String[] fileNameList, in long[] fileSizeList);
	void onUpdateDownloadProcessFinished();
	void onLoadIpFilterProgress(int progress, int totalSections);
	void onTorrentFilesProcess(String torrentUniqueId, String filePath, int fileIndex, long fileTotalSize, long fileProgress, int filePriority);
	void onShutdownBusy();
}
