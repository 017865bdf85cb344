/*
 * Keeps a flat list of slash-separated file paths, with their sizes and a parallel check-status
 * array, and presents it as a browsable folder tree. A current-folder path, changed by
 * enterDirectroy and upperDir, is put in front of every name passed to the status, select and
 * directory queries, so names are relative to the folder being browsed. Folders are not stored: a
 * name is a folder when some path starts with it plus "/". Selecting or querying a folder acts on
 * every file beneath it.
 */
package com.sybeNor;

import java.util.Vector;

class TorrentFilesTree {
	/**
	 * Per-file status values; partial is what getSelectStatus reports for folders whose files mix
	 * checked and unchecked.
	 */
	final static int CHECK_CHECKED=1;
	final static int CHECK_PARTTIAL_CHECKED=2;
	final static int CHECK_UNCHECKED=3;	
	/**
	 * Folder being browsed, as names joined by "/"; empty means the root.
	 */
	private String mCurrent="";
	String[] mFiles=null;
	long[] mFileSizes=null;
	/**
	 * Parallel to mFiles by index; entries stay 0, matching no constant, until initAutoSelectFiles
	 * or selectFile sets them.
	 */
	int[] mCheckStatus=null;
	public TorrentFilesTree(String[] fileNameList,long[] fileSizeList){
		mFiles=fileNameList;
		mFileSizes=fileSizeList;
		mCheckStatus=new int[mFiles.length];		
	}
	/**
	 * Returns the array itself, so changes the caller makes show up in this tree.
	 */
	public int[] getSelectStatusList(){
		return mCheckStatus;
	}
	/**
	 * A name not found reports unchecked; for a folder, files whose status is neither checked nor
	 * unchecked (such as 0 before auto-select) are skipped.
	 */
	public int getSelectStatus(String sFile,boolean isDir){
		int status=CHECK_UNCHECKED;
		boolean hasUnchecked=false;
		String sFull="";
		if(mCurrent.length()==0)
			sFull=sFile;
		else 
			sFull=mCurrent+"/"+sFile;
		// The trailing slash keeps folder "a" from matching files of a sibling such as "ab/x".
		if(isDir)
			sFull=sFull+"/";
		if(isDir){
			for(int i=0;i<mFiles.length;i++){
				if(mFiles[i].startsWith(sFull)){ //find the file that belongs to this folder
					// Checked once any file inside is checked; partial as soon as checked and
					// unchecked files are both found, in either order.
					if(status==CHECK_CHECKED&&mCheckStatus[i]==CHECK_UNCHECKED||hasUnchecked&&mCheckStatus[i]==CHECK_CHECKED)
						return CHECK_PARTTIAL_CHECKED;
					if(mCheckStatus[i]==CHECK_CHECKED)
						status=CHECK_CHECKED;				
					if(mCheckStatus[i]==CHECK_UNCHECKED)
						hasUnchecked=true;
				}
			}
		}
		else{
			for(int i=0;i<mFiles.length;i++){
				if(mFiles[i].equals(sFull)){
					status=mCheckStatus[i];
					break;
				}
			}
		}
		return status;
	}
	/**
	 * No check is made that the folder exists; if it doesn't, later listings simply come back
	 * empty.
	 */
	public void enterDirectroy(String sFile){
		if(mCurrent.length()==0)
			mCurrent=sFile;
		else 
			mCurrent=mCurrent+"/"+sFile;
	} 
	/**
	 * Returns false at the root; otherwise drops the last path segment, e.g. "a/b" becomes "a" and
	 * "a" becomes the root.
	 */
	public boolean upperDir(){
		if(mCurrent.length()==0)
			return false;
		else if(mCurrent.contains("/"))
			mCurrent=mCurrent.substring(0,mCurrent.lastIndexOf("/"));
		else
			mCurrent="";		
		return true;		
	}
	public int getSelectedNumber(){
		int num=0;
		for(int i=0;i<mCheckStatus.length;i++){
			if(mCheckStatus[i]==CHECK_CHECKED){
				num++;
			}
		}
		return num;
	}
	public long getSelectedFilesSize(){
		long size=0;
		for(int i=0;i<mCheckStatus.length;i++){
			if(mCheckStatus[i]==CHECK_CHECKED){
				size+=mFileSizes[i];
			}
		}
		return size;
	}
	public int getTotalNumber(){	
		return mCheckStatus.length;
	}
	public long getTotalFilesSize(){
		long size=0;
		for(int i=0;i<mCheckStatus.length;i++){
			size+=mFileSizes[i];
		}
		return size;
	}	
	/**
	 * Overwrites every entry, so any earlier selections are lost.
	 */
	public void initAutoSelectFiles(String sFilters){
		for(int i=0;i<mFiles.length;i++){
		boolean shouldChecked=true;		
		// An empty filter checks everything. Otherwise a file is unchecked when its extension is one
		// of the comma-separated entries, e.g. filter "mp3,txt" unchecks "x.txt" but not "x.tx";
		// names without an extension stay checked.
		if (sFilters.length()>0){
			String name=mFiles[i];
			int nIdex=name.lastIndexOf(".");
			if(nIdex>=0&&nIdex<name.length()-1){
				String ext=name.substring(nIdex+1, name.length());	
				if((","+sFilters+",").contains(","+ext+","))
					shouldChecked=false;
			}			
		}
		if(shouldChecked)
			mCheckStatus[i]=CHECK_CHECKED;
		else
			mCheckStatus[i]=CHECK_UNCHECKED;
		}		
	}
	/**
	 * A folder passes the status to every file below it at any depth; a file name that matches no
	 * path changes nothing.
	 */
	public void selectFile(String file,int status,boolean isDir){
		String sFull="";
		if(mCurrent.length()==0)
			sFull=file;
		else 
			sFull=mCurrent+"/"+file;
		if(isDir)
			sFull=sFull+"/";
		if(isDir){
			for(int i=0;i<mFiles.length;i++){
				if(mFiles[i].startsWith(sFull)){ //find the file that belongs to this folder
					mCheckStatus[i]=status;
				}
			}
		}
		else{
			for(int i=0;i<mFiles.length;i++){
				if(mFiles[i].equals(sFull)){
					mCheckStatus[i]=status;
					break;
				}
			}
		}
	
	}
	/**
	 * Returns the distinct first path segments below the current folder in first-seen order; e.g.
	 * at "a", the paths "a/b/c" and "a/d" give "b" and "d".
	 */
	public Vector<String>listFiles(){
		Vector<String> list=new Vector<String>();
		for(int i=0;i<mFiles.length;i++){
			if(mCurrent.length()==0||mFiles[i].startsWith(mCurrent+"/")){
				String result="";
				if(mCurrent.length()==0)
					result=mFiles[i];
				else
					result=mFiles[i].substring(mCurrent.length()+1, mFiles[i].length());
				if(result.contains("/"))
					result=result.substring(0,result.indexOf("/"));
				if(!list.contains(result)){
					list.add(result);
				}
			}
		}
		return list;
	}
	/**
	 * Fills the two lists in step: a folder entry gets size -1 and a file gets its own size. The
	 * contains check also skips names already in fileList before the call.
	 */
	public void listFiles(Vector<String> fileList,Vector<Long> sizeList){
		for(int i=0;i<mFiles.length;i++){
			if(mCurrent.length()==0||mFiles[i].startsWith(mCurrent+"/")){
				String result="";
				long fsize=0;
				if(mCurrent.length()==0)
					result=mFiles[i];
				else
					result=mFiles[i].substring(mCurrent.length()+1, mFiles[i].length());
				if(result.contains("/")){
					result=result.substring(0,result.indexOf("/"));
					fsize=-1;
				}else
					fsize=mFileSizes[i];
				if(!fileList.contains(result)){
					fileList.add(result);
					sizeList.add(fsize);
				}
			}
		}
	}
	/**
	 * A name counts as a folder only if some path goes on past it with a "/"; a file path equal to
	 * the name does not count.
	 */
	public boolean isDirectory(String sFile){
		String sFull="";
		if(mCurrent.length()==0)
			sFull=sFile;
		else 
			sFull=mCurrent+"/"+sFile;		
		for(int i=0;i<mFiles.length;i++){
			if(mFiles[i].startsWith(sFull+"/")&&mFiles[i].length()>sFull.length()){
				return true;		
			}
		}
		return false;
	}	
	private String TAG="TorrentFilesTree"; 	
}
