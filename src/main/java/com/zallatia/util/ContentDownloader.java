/*
 * Downloads a chapter's assets over HTTP on its own thread and installs them on external storage.
 * run() picks a writable root into the static uriPath, then calls download() for each
 * DownloadAsset not already present; download() fetches the file through getURLResponse into a
 * .tmp file under uriPath/tmp/download, moves it to its final name there and bumps
 * chapter.progress. After the loop, moveFiles() copies that folder's mobile/content and
 * mobile/assessment trees into uriPath/content and uriPath/assessment. kill() clears the
 * self-reference that isKilled() checks before each asset; the first failed asset ends the run.
 */
package com.zallatia.util;

import android.app.ProgressDialog;

import com.zallatia.CustomLogger;
import com.zallatia.bo.DownloadAsset;
import com.zallatia.bo.SyllabusNode;
import com.zallatia.model.IconceptModel;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Content Downloading functionality. Will receive the list of assets to be downloaded. will download the assets.
 */
public class ContentDownloader extends Thread {


	/**
	 * Root folder that every path here is built on. It is static, so all instances share it: run()
	 * sets it from findWritablePath(), and download() may switch it to secondary storage, so it
	 * must be set before the path methods run.
	 */
	public static String uriPath = null;

	private List<Object> downloadAssets = null;
	public boolean downloaded = false;
	public boolean resumedDownload = false;
	public String version = null;
	public SyllabusNode chapter = null;
	public int errorStatus = -1;
	public int  contentProgress = 0;
	/**
	 * Points at this thread until kill() clears it; it is volatile so that the download thread
	 * sees a clear made from another thread.
	 */
	private volatile Thread contentDownloader;
	public ProgressDialog dialog = null;
	private HttpClient downloader;
	
	public ContentDownloader(SyllabusNode chapter, List<Object> downloadAssets, ProgressDialog currDialog) {
		this.chapter = chapter;
		this.contentDownloader = this;
		this.downloadAssets = downloadAssets;
		this.downloader = new DefaultHttpClient();
		this.dialog = currDialog;
	}
	
	/**
	 * Sends a POST with the pairs as a URL-encoded form body when any are given, otherwise a GET,
	 * and adds each userHeaders entry as a request header. It returns the body stream only for
	 * status 200 with an entity; any other status or an empty response gives null, so callers must
	 * check for null as well as catch what execute() throws.
	 */
	public InputStream getURLResponse(String urlStr, Map<String, String> userHeaders, List<NameValuePair> nameValuePairs,String contentType)throws Exception{
		InputStream is = null;
        HttpClient httpClient = downloader;
        HttpRequestBase httpRequestBase = null;
        if (nameValuePairs != null && nameValuePairs.size() > 0) {
        	httpRequestBase = new HttpPost(urlStr);
        	((HttpPost)httpRequestBase).setEntity(new UrlEncodedFormEntity(nameValuePairs));
        } else {
        	httpRequestBase = new HttpGet(urlStr);
        }
       
        if (userHeaders != null) {
        	Header[] headers = new Header[userHeaders.size()];
        	Set<String> keys = userHeaders.keySet();
        	Iterator<String> keysItreator = keys.iterator();

        	while (keysItreator.hasNext()) {
        		String key = keysItreator.next();
        		String value = userHeaders.get(key);
        		httpRequestBase.addHeader(key, value);
        	}
        }
      
        HttpResponse response = httpClient.execute(httpRequestBase);
        
        if(response.getStatusLine().getStatusCode()!=200){
        	if (response.getEntity() != null) {
        		// Reads out the rejected body so the connection is released back to the client
        		// before null is returned.
        		response.getEntity().consumeContent();
        	}
	            return is;
	    }     
        HttpEntity entity = response.getEntity();
		if (entity == null) {
		    return is;
		}
        is = entity.getContent();
        return is;
	}
	
	/**
	 * Fetches one asset and returns true only once it is at its final path under tmp/download;
	 * false tells run() to stop, and some failures also set chapter.errorMessage. The uri is
	 * appended both to the server base URL and to the temp folder, e.g. "/mobile/content/a.png" is
	 * written to uriPath/tmp/download/mobile/content/a.png.tmp and then moved to the same name
	 * without .tmp.
	 */
	private boolean download(String uri) {
		
		String url = IconceptModel.remoteServerBaseURL + uri;
		String contentUriPath = null;
		String filePath = uriPath + "/tmp/download" + uri+ ".tmp";
		String actualFilePath = uriPath + "/tmp/download" + uri;
		
		// Compares canonical paths, so a uri whose ".." segments resolve outside tmp/download is
		// refused before anything is written.
		if (!isInsideFolder(uriPath + "/tmp/download", filePath)
				|| !isInsideFolder(uriPath + "/tmp/download", actualFilePath)) {
			CustomLogger.i(getClass().toString(), "Invalid asset uri: " + uri);
			return false;
		}
		
		// Probes the temp content folder. If it is neither a directory nor writable, the secondary
		// storage root is tried and, when its folder can be made, becomes the static uriPath for
		// this and later calls.
		File f = new File(uriPath + "/tmp/download" + "/mobile/content");
		f.mkdirs();
		
		
		if(f.isDirectory()||f.canWrite())
		{
			contentUriPath = uriPath;
		}
		else
		{
			if(IconceptModel.externalStorageDirSecondary != null)
			{
				filePath  = IconceptModel.externalStorageDirSecondary + "/tmp/download" + uri+ ".tmp";
				actualFilePath= IconceptModel.externalStorageDirSecondary+ "/tmp/download" + uri;
				File file=new File(filePath);
				file.getParentFile().mkdirs();
				if(file.getParentFile().isDirectory())
				{
					contentUriPath = IconceptModel.externalStorageDirSecondary;
					uriPath = contentUriPath;
				}
			}
			else
			{
				contentUriPath = uriPath;
			}
		}
		// Null only when the secondary fallback was tried and its folder could not be created.
		if(contentUriPath==null)
		{
			chapter.errorMessage = "Not able to write Files.";
			return false;
		}
		
		long megaAvailable = IconceptUtil.getStorageMegAvailable(contentUriPath);
		CustomLogger.i("megaAvailable", String.valueOf(megaAvailable));
		// Refuses to start when getStorageMegAvailable reports 100 or less for the chosen root.
		if( megaAvailable <= 100)
		{
			chapter.errorMessage = "Can't proceed since sdcard is full !!" ;
			return false;
		}
		InputStream is = null;
		// Network errors are only logged here; they fall through to the null check below, which
		// reports failure without setting an error message.
		try {
			is = getURLResponse(url, null, null,null);
		} catch (Exception e) {
			CustomLogger.i(getClass().toString(), "server response error!");
			CustomLogger.e(getClass().toString(), "download()", e);
		}
		
		if (is == null) {
			CustomLogger.i(getClass().toString(), "server response Null!");
			return false;
		}
				
		FileOutputStream fos = null;
		try {
			byte[] buffer = new byte[1024];
			int len;
			int totalLen = 0;
			// Rebuilt from uriPath, which the secondary fallback above may have just changed; any
			// .tmp left by an earlier attempt is removed first.
			File tmpFile = new File(uriPath + "/tmp/download" + uri + ".tmp");
			tmpFile.getParentFile().mkdirs();

			if (tmpFile.exists())
				tmpFile.delete();

			fos = new FileOutputStream(tmpFile);

			// Copies the body in 1 KB chunks and counts the bytes, so that an empty response can
			// be rejected.
			while (true) {
				len = is.read(buffer);
				if (len == -1)
					break;
				fos.write(buffer, 0, len);
				totalLen += len;
			}
			fos.flush();
			fos.close();
			// A zero-byte body counts as failure; the empty .tmp file stays and is replaced on the
			// next attempt.
			if (totalLen == 0) {
				return false;
			}

		} catch (IOException e) {
			closeQuietly(fos);
			closeQuietly(is);
			CustomLogger.e(getClass().toString(), "Error while writing download content file ", e);
			chapter.errorMessage = "Please check the internet connectivity and try again";
			// When a primary storage root is known, the whole uriPath/tmp tree is removed, so
			// assets already fetched in this run are discarded as well.
			if (null != IconceptModel.externalStorageDirPrimary) {
				IconceptUtil.rmdir(new File(uriPath + "/tmp"));
			}

			return false;

		}
		
		
		// Progress counts finished assets and is raised before the move. It goes to the dialog if
		// one was given, otherwise to the chapter's list listener if one is set.
		chapter.progress++;
		if (dialog != null) {
			// Need to display the progress in Dialog box.
			dialog.setProgress(chapter.progress);
		} else {
			if (chapter.downloadListListener != null) {
				// User would have come to the list page.
				// Update the Progress bar info in the list for the current
				// chapter download
				chapter.downloadListListener.refreshListView();
			}

		}
		
		try {
			// A failed rename is logged, and the asset is reported as not downloaded.
			moveFiles(filePath, actualFilePath);
		} catch (Exception e) {
			CustomLogger.e(getClass().toString(),null, e);
			return false;
		}
		
		return true;

	}
	
	/**
	 * True only when path resolves strictly below basePath. Appending the separator stops a
	 * sibling such as download2 from matching download, and basePath itself does not match. An
	 * IOException during canonicalisation counts as outside.
	 */
	private static boolean isInsideFolder(String basePath, String path) {
		try {
			String base = new File(basePath).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Closes c on error paths, ignoring a null argument and any IOException.
	 */
	private static void closeQuietly(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException e) {
			// ignored
		}
	}
	
	/**
	 * Replaces dest with a byte copy of src, creating dest's parent folders first. On an
	 * IOException both streams are closed and the exception is rethrown.
	 */
	public void copyFile(final File src, final File dest) throws Exception{
		
		if (dest.exists())
			dest.delete();
		dest.getParentFile().mkdirs();
		
		FileInputStream fis = new FileInputStream(src);
		FileOutputStream fos = null;
		try {
		fos = new FileOutputStream(dest);
		
		byte[] buffer= new byte[1024];
		int len;
		while((len = fis.read(buffer))!=-1){
			fos.write(buffer, 0, len);
		}
		} catch (IOException e) {
			closeQuietly(fis);
			closeQuietly(fos);
			throw e;
		}
		fis.close();
		fos.flush();
		fos.close();		
	}
	
	/**
	 * Installs the finished download. Each entry under tmp/download/mobile/content goes to
	 * uriPath/content and each under mobile/assessment goes to uriPath/assessment, dropping the
	 * mobile level; a source folder that does not exist is skipped.
	 */
	public void moveFiles() throws Exception{
		String tmpContentPath = uriPath + "/tmp/download" + "/mobile/content";
		String tmpAssessmentPath = uriPath + "/tmp/download" + "/mobile/assessment";
		String actualPath = uriPath;
		File tmpContentDir = new File(tmpContentPath);
		File tmpAssessmentDir = new File(tmpAssessmentPath);
		File actualPathDir = new File(actualPath);
		if(tmpContentDir.exists())
		{
			for(File child:tmpContentDir.listFiles()){
				String name = child.getName();
				String destFilePath =  actualPathDir.getAbsolutePath() + "/content/" + name;
				CustomLogger.i(getClass().toString(), "ENTER CONTENTDOWNLOADER : "+name);
				moveFiles(child.getAbsolutePath(),destFilePath);
			}
		}
		
		if(tmpAssessmentDir.exists())
		{
			for(File child:tmpAssessmentDir.listFiles()){
				String name = child.getName();
				String destFilePath =  actualPathDir.getAbsolutePath() + "/assessment/" + name;
				moveFiles(child.getAbsolutePath(),destFilePath);
			}
		}
	}
	
	/**
	 * Moves by copying and then deleting. It recurses into folders, so children are moved before
	 * their folder is deleted, since File.delete removes a folder only when it is empty.
	 */
	public void moveFiles(final String srcPath, final String destPath) throws Exception{
		
		File src = new File(srcPath);
		File dest = new File(destPath);
		
		if(src.isDirectory()){
			for(File child:src.listFiles()){
				String name = child.getName();
				String destFilePath = dest.getAbsolutePath() + "/" + name;
				moveFiles(child.getAbsolutePath(),destFilePath);
			}
		}
		if(src.isFile()){
			copyFile(src,dest);
		}
		src.delete();
	}
	public void clearDownloadFolder(){
		String tmpPath = uriPath + "/tmp/download";
		File f = new File(tmpPath);
		File files[] = f.listFiles();
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
		}
	}
	/**
	 * Creates the temporary download folder, falling back to the secondary storage.
	 */
	public static void createDownloadFolder(){
		// Works from the primary storage root rather than uriPath; the secondary tmp/download is
		// created only when the primary one cannot be made a directory.
		String tmpPath = IconceptModel.externalStorageDirPrimary + "/tmp/download";
		
		File f = new File(tmpPath);
		if (!f.exists())
			f.mkdirs();
		
		if(!f.isDirectory())
		{	
			if(IconceptModel.externalStorageDirSecondary != null)
			{	
				File secPath = new File(IconceptModel.externalStorageDirSecondary + "/tmp/download");
				if (!secPath.exists())
					secPath.mkdirs();
			}
		}
	}
	/**
	 * Deletes the files at the given path.
	 */
	public static void deleteDownloadFolder(String path){
		IconceptUtil.clearFiles(path);
	}
	
	/**
	 * Returns the whole chapterInfo file under tmp/download, decoded with the platform default
	 * charset, or null when that file does not exist.
	 */
	public String getLastDownloadInfo()throws Exception{
		String tmpPath = uriPath + "/tmp/download";
		String downloadInfoPath = tmpPath + "/chapterInfo";
		
		File f = new File(downloadInfoPath);
		if(f.exists()){
			FileInputStream fis = new FileInputStream(f);
			byte[] buffer = new byte[1024];
			int len;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
			while((len = fis.read(buffer))!=-1){
				baos.write(buffer, 0, len);
			}
			} catch (IOException e) {
				closeQuietly(fis);
				throw e;
			}
			baos.flush();
			byte[] data = baos.toByteArray();
			baos.close();
			fis.close();
			return new String(data);
		}
		
		return null;
	}
	
	/**
	 * Overwrites chapterInfo with the given text. isDownloadResumed() compares it with chapter.id
	 * + ":" + version, so callers must pass that form for a resume to be detected.
	 */
	public void putDownloadInfo(String chapterId)throws Exception{
		String tmpPath = uriPath + "/tmp/download";
		String downloadInfoPath = tmpPath + "/chapterInfo";
		
		File f = new File(downloadInfoPath);
		if(f.exists()){
			f.delete();
		}
		f.createNewFile();
		FileOutputStream fos = new FileOutputStream(f);
		fos.write(chapterId.getBytes());
		fos.flush();
		fos.close();
	}
	
	public boolean isDownloadResumed(){
		String lastDownloadInfo = null;
		try {
			lastDownloadInfo = getLastDownloadInfo();
		} catch (Exception e) {
			CustomLogger.e(getClass().toString(), "isDownloadResumed", e);
		}
		// A read error counts as no resume. Example: chapter.id 12 with version 3 matches only a
		// file holding exactly 12:3.
		return (lastDownloadInfo != null && lastDownloadInfo.equals(chapter.id+":"+version));
	}
	
	/**
	 * Checks the final, non-.tmp name, so an asset completed by an earlier run is not fetched
	 * again, while a partial .tmp file does not count.
	 */
	public boolean isTmpFileAvailable(String uri){
		String filePath = uriPath + "/tmp/download" + uri;
		File f = new File(filePath);
		return f.exists();
	}

	/**
	 * Downloads the assets that are not yet available locally, then moves them into place.
	 */
	@Override
	public void run() {
		// This thread was built without a Runnable, so Thread.run() does nothing here; the work
		// follows.
		super.run();
		boolean success = true;
		if (downloadAssets != null) {
			// The writable root must be chosen before any of the paths below are built.
			uriPath = findWritablePath();
			
			createDownloadFolder();
		
			Iterator<Object> iter = downloadAssets.iterator();
			
			while (iter.hasNext()) {
				// Every element must be a DownloadAsset, or this cast throws.
				DownloadAsset download = (DownloadAsset) iter.next();
				
				// Checked before each asset, so kill() stops the loop at the next asset boundary.
				if (isKilled()) {
					return;
				}

				if (!isTmpFileAvailable(download.uri)) {
					if (chapter.version.equals("0")) {
					// For version "0", an asset whose data copy already exists is skipped. Every
					// "mobile" in the uri becomes "data", so "/mobile/content/a.png" is looked up
					// at uriPath/data/content/a.png.
					String URI = download.uri.replace("mobile", "data");
					String filePath = uriPath + URI;
					CustomLogger.i(getClass().toString() , "filepath>>>>>" + filePath);
					File f = new File(filePath);
					if (f.exists())
						continue;
					}
					
					CustomLogger.i(getClass().toString(), "Currently downloading filePath" + download.uri );
					success = download(download.uri);
					
					// The first failed asset ends the thread; downloaded stays false and nothing
					// is moved.
					if (!success)
						return;
				}
			}

			if (!isKilled()) {	

			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				CustomLogger.e(getClass().toString(),null, e);
			}
			
			// Marks the chapter as being in an indeterminate phase while the files are moved.
			chapter.indeterminateValue = true;
			if (chapter.downloadListListener != null) {
				chapter.downloadListListener.refreshListView();
			} 
			
			
			
			try {
				// A failed move ends the run with downloaded left false.
				moveFiles();
			} catch (Exception e) {
				CustomLogger.e(getClass().toString(),null, e);
				return;
			}
			
			try {
				Thread.sleep(4000);
			} catch (InterruptedException e) {
				CustomLogger.e(getClass().toString(),null, e);
			}
			
			downloaded = true;
			// Sets progress to the asset count, since skipped assets never raised it.
			chapter.progress = downloadAssets.size();
		
			
			
			if (chapter.downloadListListener != null) {
				chapter.downloadListListener.refreshListView();
				
			} 
		}
	} 
}
		
	/**
	 * Identifies whether we can write the files to the external storage (SD card) or not.
	 */
	private String findWritablePath() {
		
		// Tries primary and then secondary storage by writing a probe file and deleting it;
		// secondary is tried only when primary is non-null. If neither accepts the write, it falls
		// back to the app's external files folder plus /data.
		if(null!=IconceptModel.externalStorageDirPrimary)
		{
			Boolean writeSuccessPrimary = dummyWriting(IconceptModel.externalStorageDirPrimary + "/dummy.txt");
			
			if(writeSuccessPrimary)
			{
				deleteDownloadFolder(IconceptModel.externalStorageDirPrimary + "/dummy.txt");
				return IconceptModel.externalStorageDirPrimary;
			}
			else if(IconceptModel.externalStorageDirSecondary!=null){
				
				Boolean writeSuccessSecondary = dummyWriting(IconceptModel.externalStorageDirSecondary + "/dummy.txt");
				if(writeSuccessSecondary)
				{
					deleteDownloadFolder(IconceptModel.externalStorageDirSecondary + "/dummy.txt");
					return IconceptModel.externalStorageDirSecondary;
				}
			}
		}
		return IconceptModel.context.getExternalFilesDir(null)+"/data";
	}
	
	/**
	 * Copies the bundled iconcept.properties asset to path as a write test. It returns false if
	 * the asset cannot be opened or the file cannot be written.
	 */
	private Boolean dummyWriting(String path){
		
		try {
			InputStream in = IconceptModel.context.getAssets().open("iconcept.properties");
			int read=0;
			OutputStream out = null;
			try {
				out = new FileOutputStream(new File(path));
				byte[] bytes=new byte[1024];
				while((read=in.read(bytes))>0){
						out.write(bytes, 0, read);
				}
				out.close();
				in.close();
			} catch (IOException e) {
				return false;
			} finally {
				closeQuietly(out);
				closeQuietly(in);
			}
		} catch (IOException e) {
			return false;
		}
		
		return true;
		
	}

	/**
	 * Pause the content downloading thread.
	 */
	public void pause(){
		// Shuts down the HTTP client's connection manager, which closes its connections. Unlike
		// kill(), it leaves contentDownloader set.
		downloader.getConnectionManager().shutdown();
	}
	
	/**
	 * Kill the content downloading task.
	 */
	public void kill(){
		// Clearing the flag makes isKilled() true for the run loop's next check. A failure while
		// shutting down the connections is only logged.
		contentDownloader = null;
		try {
			downloader.getConnectionManager().shutdown();
		} catch (Exception e) {
			CustomLogger.e(getClass().toString(), null, e);
		}
	}

	/**
	 * Is download task killed
	 */
	public boolean isKilled() {
		return contentDownloader == null;
	}
	
	/**
	 * Is download task Paused
	 */
	public boolean isPaused(){
		return contentDownloader == null;
	}
		
}
