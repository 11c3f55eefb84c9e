/*
 * Sends app logging to logcat and to a log4j file under LNLog on external storage. The static
 * block runs once, when the class is first used: it makes the folder, renames the two newest .log
 * files to lnApp0.log and lnApp1.log, deletes older ones, then configures log4j to write
 * lnApp.log, rolling at 1 MB with 3 backups. i writes only to the file; d, w and e also go to
 * logcat, and e passes the throwable to both.
 */
package com.zallatia;

import android.os.Environment;
import android.util.Log;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.log4j.Logger;

public class CustomLogger {
	/**
	 * Accepts names ending in the given extension, ignoring case on both sides.
	 */
	public static class MyFileNameFilter implements FilenameFilter {
		private String ext;
	    public MyFileNameFilter(String ext) {
	      this.ext = ext.toLowerCase();
	    }   // Constructor

	    @Override
	    public boolean accept(File dir, String name)
	    {
	      return name.toLowerCase().endsWith(ext);
	    }
	  }  	

	private final static Logger fileLog = Logger.getLogger(CustomLogger.class);
	static {
		final String dir = new StringBuilder(Environment.getExternalStorageDirectory().getPath()).append("/LNLog/").toString();
		final String ext=".log";
	      
		File mydir = new File(dir);
	  	if (!mydir.exists()) {
	  		mydir.mkdirs();
	  	} else {
	  		Log.d("error", "dir. already exists");
	  	}
	  	String fileName = Environment.getExternalStorageDirectory()+"/LNLog/lnApp.log";
		String filePattern = " %d{MM-dd-yyyy HH:mm:ss} - %p (%l) : %m%n";
		int maxBackupSize = 3;
		// 1024 * 1024 = 1,048,576 bytes per file before log4j rolls it.
		long maxFileSize = 1024 * 1024;

	    String[] all; // to store all the file names
	    File f= new File(dir);
	    // flist is sorted newest first, so the two most recent files are kept.
	    File[] flist=f.listFiles(new MyFileNameFilter(ext));
	    // listFiles returns null when the folder is missing or unreadable, for example if mkdirs
	    // failed; an empty array then skips the rotation.
	    if (flist == null) flist = new File[0];
	    Arrays.sort(flist, new Comparator<File>() {
	    	@Override
	    	public int compare(File a, File b) {
	    		long x = a.lastModified(), y = b.lastModified();
	    		return x > y ? -1 : (x < y ? 1 : 0);
	    	}
	    });
	    all=f.list(new MyFileNameFilter(ext));
	    // rotate the old log files: keep two, delete the rest
	    for(int i =flist.length-1;i>=0;i--)
	    {
	    	
	    	// With three files, i=2 deletes the oldest. flist[1] then becomes lnApp1.log and
	    	// flist[0] becomes lnApp0.log.
	    	if(i>1){
	    		File deleteFile=flist[i];
	    		boolean deleted=deleteFile.delete();
	    		System.out.println("deleted file :"+deleteFile.getAbsolutePath()+" "+deleted);
	    	} else { 
     		
	    		
		         System.out.println("processing file: "+flist[i].getAbsolutePath());
		         
		         File oldfile =flist[i];	
		         // lnApp.log also ends in .log, so when it is the newest file it becomes
		         // lnApp0.log here and the configured appender starts a new lnApp.log.
		         File newfile =new File(dir+"/lnApp"+i+".log");
		         System.out.println("......The file will be renamed to "+newfile);
		         //Rename file (or directory)
		         boolean success = !oldfile.equals(newfile) && newfile.exists() ? false : oldfile.renameTo(newfile);
	
		         if (success) {
		            // File was successfully renamed
		        	 System.out.println("......File has been renamed");
		         } else {
		            // File was not successfully renamed
		        	 System.out.println("......Error renaming the file");
		         }
	    	}
	      }
	    
	    
		final LogConfigurator logConfigurator = new LogConfigurator();
		logConfigurator.setFileName(fileName);
		logConfigurator.setFilePattern(filePattern);
		logConfigurator.setMaxBackupSize(maxBackupSize);
		logConfigurator.setMaxBackupSize(maxBackupSize);
		logConfigurator.setMaxFileSize(maxFileSize);
		logConfigurator.configure();

	}

	public static void i( String TAG, String message ){
		// Info messages go to the file only, not to logcat.
		fileLog.info( TAG+ " : " + message);
	}
	
	public static void d( String TAG, String message ){
		Log.d( TAG, message );
		fileLog.debug( TAG+ " : " + message );
	}

	public static void e( String TAG, String message, Throwable e ){
		Log.e( TAG, message, e );
		// The tag, message and throwable reach the file.
		fileLog.error( TAG+ " : " + message, e );
	}

	public static void w( String TAG, String message ){
		Log.w( TAG, message );
		fileLog.warn( TAG+ " : " + message );
	}
}
