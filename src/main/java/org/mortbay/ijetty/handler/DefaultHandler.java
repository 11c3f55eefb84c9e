/*
 * Serves stored files over Jetty, but only after checking an auth token of the form seed_value
 * that is carried in the first path segment. handle() logs memory statistics, then validates the
 * token: a request for the client swf is checked through the path in its Referer header via
 * validateURI, and every other request is checked against its own path inline. It then maps the
 * part of the path after "<token>/data" onto the primary or secondary storage directory held in
 * IconceptModel and rejects any path that resolves outside them. Content and client files are
 * loaded whole through ContentDataFunction.loadFile, swfs come from the app assets, and anything
 * else is streamed from disk.
 */
package org.mortbay.ijetty.handler;

import air.extensions.ContentDataFunction;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.Debug;

import com.zallatia.CustomLogger;
import com.zallatia.model.IconceptModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.util.ByteArrayISO8859Writer;

/**
 * Jetty handler that serves stored content files after checking the
 * auth token carried in the first segment of the request path.
 */
public class DefaultHandler extends org.eclipse.jetty.server.handler.DefaultHandler
{
	
	/**
	 * Returns 0 if the token in the URI is valid, -1 if it is malformed
	 * and -2 if it does not match the expected token.
	 */
	public int validateURI(String requestURI){
		// With "/123_abc/data/x" the split gives ["", "123_abc", "data", "x"], so the token is
		// tokens[1]. A bare "/" splits to an empty array and is rejected here.
		String[] tokens = requestURI.split("/");
		if(tokens.length < 2){
			return -1;
		}
		String authToken = tokens[1];
		// The token must have exactly two underscore-separated parts, and only the first is used,
		// as the seed.
		String []seedArray = authToken.split("_");
		if(seedArray.length != 2){
			return -1;
		}
		String seedStr = seedArray[0];
		int seed;
		try{
			seed = Integer.parseInt(seedStr);
		}catch(NumberFormatException nfe){
			return -1;
		}
		String deviceToken = IconceptModel.deviceToken;
		ContentDataFunction cdf = new ContentDataFunction();
		// startpos is found in the string without its leading slash, so startpos+1 is the index of
		// the slash after the token. For "/123_abc/data/x" that gives 7+1=8 and uriArg "/data/x",
		// so the expected token covers everything after the token segment.
		int startpos = requestURI.substring(1).indexOf('/');
		String uriArg = requestURI.substring(startpos+1);
		String actualAuthToken = cdf.formRequestToken(seed,uriArg,deviceToken);
		// Only an exact string match with the token built from the seed, path and device token
		// passes.
		if(!authToken.equals(actualAuthToken)){
			return -2;
		}else{
			return 0;
		}
	}

	/**
	 * Canonical paths resolve ".." and symlinks before comparing, so "base/../etc" fails. The
	 * trailing separator stops a sibling such as "/sdcard/data2" from matching a base of
	 * "/sdcard/data".
	 */
	private static boolean isWithin(String base, String path) throws IOException {
		String basePath = new File(base).getCanonicalPath();
		String targetPath = new File(path).getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}
	
	@Override
	public void handle(String path, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        // Another handler may already have answered this request, so nothing more is written.
        if (response.isCommitted() || baseRequest.isHandled())
            return;
        baseRequest.setHandled(true);
        String method = request.getMethod();
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType("text/html");
        ByteArrayISO8859Writer writer= new ByteArrayISO8859Writer(1500);
        String requestURI = request.getRequestURI();
        String remoteAddress = request.getRemoteAddr();
        int remotePort = request.getRemotePort();
        long VMHeapSize = Runtime.getRuntime().freeMemory();
        // Used heap is total minus free. The line above logs free memory under the label
        // VMHeapSize.
        long allocatedVMMemory = Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory();
        long VMHeapSizeLimit = Runtime.getRuntime().maxMemory();
        CustomLogger.i(this.getClass().toString(),"VMHeapSize"+VMHeapSize+"\n");
        CustomLogger.i(this.getClass().toString(),"allocatedVMMemory "+allocatedVMMemory+"\n");
        CustomLogger.i(this.getClass().toString(),"VMHeapSizeLimit "+VMHeapSizeLimit+"\n");
        long nativeHeapSize = Debug.getNativeHeapAllocatedSize();
        final ActivityManager activityManager = (ActivityManager)IconceptModel.context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);	 
        CustomLogger.i(this.getClass().toString(),"memoryInfo.availMem "+memoryInfo.availMem+"\n");	    	 
        CustomLogger.i(this.getClass().toString(),"memoryInfo.lowMemory "+memoryInfo.lowMemory+"\n");	    	 
        CustomLogger.i(this.getClass().toString(),"memoryInfo.threshold "+memoryInfo.threshold+"\n");	    	 
        CustomLogger.i(this.getClass().toString(),"activityManager.getLargeMemoryClass() "+activityManager.getLargeMemoryClass()+"\n");	    	 
        CustomLogger.i(this.getClass().toString(),"activityManager.getMemoryClass() "+activityManager.getMemoryClass()+"\n");	    	 
        List<RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();	    	 
        // The TreeMap orders processes by pid and keeps the name for each pid so that every
        // per-process report can be labelled.
        TreeMap<Integer, String> pidMap = new TreeMap<Integer, String>();
        for (RunningAppProcessInfo runningAppProcessInfo : runningAppProcesses) {
        	pidMap.put(runningAppProcessInfo.pid, runningAppProcessInfo.processName);
        }	    	 
        Collection<Integer> keys = pidMap.keySet();	    	 	    	 
        for(int key : keys) {
            int[] pids = new int[1];
            pids[0] = key;
            // Each call asks for a single pid, so the inner loop normally logs one entry per
            // process.
            android.os.Debug.MemoryInfo[] memoryInfoArray = activityManager.getProcessMemoryInfo(pids);
            for(android.os.Debug.MemoryInfo pidMemoryInfo: memoryInfoArray) {
            	CustomLogger.i(this.getClass().toString(),String.format("** MEMINFO in pid %d [%s] **\n",pids[0],pidMap.get(pids[0])));
            	CustomLogger.i(this.getClass().toString(),"pidMemoryInfo.getTotalPrivateDirty(): "+pidMemoryInfo.getTotalPrivateDirty()+"\n");
            	CustomLogger.i(this.getClass().toString(),"pidMemoryInfo.getTotalPss(): "+pidMemoryInfo.getTotalPss()+"\n");
            	CustomLogger.i(this.getClass().toString(),"pidMemoryInfo.getTotalSharedDirty(): "+pidMemoryInfo.getTotalSharedDirty()+"\n");                                                                    
            }
        }   
        CustomLogger.i(this.getClass().toString(),"Scheme:"+ request.getScheme());
        CustomLogger.i(this.getClass().toString(),"Url:"+request.getRequestURL().toString());
        CustomLogger.i(this.getClass().toString(),"URI:"+requestURI);
        String tokens[] = requestURI.split("/");
        CustomLogger.i(this.getClass().toString(),"URI 1 : "+requestURI);
        // Uses the same split rule as validateURI. A path with no first segment gets a plain 403
        // without an error code.
        if(tokens.length < 2){
        	CustomLogger.i(this.getClass().toString(),"URI 2 : "+requestURI);
        	response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        	String outputStr = "403 - Service not allowed for this request";
        	response.getOutputStream().write(outputStr.getBytes());
        	response.setContentLength(outputStr.length());
        	response.getOutputStream().flush();
        	response.getOutputStream().close();
        	return;
        }

        String authToken = tokens[1];
        // Only the client swf is validated through its Referer instead of its own path. The
        // substring test matches this path anywhere in the URI.
        if(requestURI.indexOf("/client/LNAndroid.swf") != -1){
        	// The client swf is validated through the token in its referer
        	String headerName="";
        	boolean refererValidated = false;
        	Enumeration e = request.getHeaderNames();
        	while ( e.hasMoreElements() )  {
        	   headerName = (String)e.nextElement();
               // Header names are compared case-insensitively. If several Referer headers are
               // present, each one must validate.
               if(headerName.equalsIgnoreCase("referer")){
            	   Object headerNameObj = request.getHeader(headerName);
            	   String headerNameStr = (headerNameObj.toString());
            	   String externalURI;
            	   int pathStart;
            	   if(headerNameStr.indexOf("https://")!=-1){
            		   pathStart = headerNameStr.indexOf('/',"https://".length());
            	   }else{
            		   pathStart = headerNameStr.indexOf('/',"http://".length());
            	   }
            	   externalURI = pathStart != -1 ? headerNameStr.substring(pathStart) : null;
               
            	   int responseCode = externalURI != null ? validateURI(externalURI) : -1;
            	   if(responseCode != 0){
            		   response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            		   String outputStr =  "403 - Service denied for referer. Error code: "+(103);
            		   response.getOutputStream().write(outputStr.getBytes());
            		   response.setContentLength(outputStr.length());
            		   response.getOutputStream().flush();
            		   response.getOutputStream().close();
            		   return;
            	   }
            	   refererValidated = true;
               }
        	}
        	// A missing Referer is denied with the same code 103 as an invalid one.
        	if(!refererValidated){
        		response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        		String outputStr =  "403 - Service denied for referer. Error code: "+(103);
        		response.getOutputStream().write(outputStr.getBytes());
        		response.setContentLength(outputStr.length());
        		response.getOutputStream().flush();
        		response.getOutputStream().close();
        		return;
        	}
        }else{
        	// Error code 101 means a malformed token (not two parts, or a non-numeric seed), and
        	// 102 means a token that does not match.
        	String []seedArray = authToken.split("_");
        	if(seedArray.length != 2){
        		response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        		String outputStr =  "403 - Service not allowed for this request validity. Error code: "+(101);
        		response.getOutputStream().write(outputStr.getBytes());
        		response.setContentLength(outputStr.length());
        		response.getOutputStream().flush();
        		response.getOutputStream().close();
        		return;
        	}
        
        	String seedStr = seedArray[0];
        	int seed;
        	try{
        		seed = Integer.parseInt(seedStr);
        	}catch(NumberFormatException nfe){
        		response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        		String outputStr =  "403 - Service not allowed for this request validity. Error code: "+(101);
        		response.getOutputStream().write(outputStr.getBytes());
        		response.setContentLength(outputStr.length());
        		response.getOutputStream().flush();
        		response.getOutputStream().close();
        		return;
        	}
        	String deviceToken = IconceptModel.deviceToken;
        	ContentDataFunction cdf = new ContentDataFunction();
        	String subStr = requestURI.substring(1);
        	int startpos = subStr.indexOf('/');
        	// startpos comes from subStr but is applied to the full URI plus one, the same offset
        	// rule as in validateURI, so uriArg starts at the slash after the token.
        	String uriArg = requestURI.substring(startpos+1);
        	String actualAuthToken = cdf.formRequestToken(seed,uriArg,deviceToken);
        	System.out.println("SEED:"+seed+":URIARG:"+uriArg+":");
        	System.out.println("authToken:"+authToken+":seed:"+seed+":");
        	if(!authToken.equals(actualAuthToken)){
        		response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        		String outputStr =  "403 - Service validation failed. Error code: "+(102);
        		response.getOutputStream().write(outputStr.getBytes());
        		response.setContentLength(outputStr.length());
        		response.getOutputStream().flush();
        		response.getOutputStream().close();
        		return;
        	}
        }
        // The offset skips the token and the five characters of "/data". For
        // "/123_abc/data/content/x", indexOf returns 1 and 1+7+5=13, which leaves relPath
        // "/content/x".
        String relPath = requestURI.substring(requestURI.indexOf(authToken+"/data")+authToken.length()+5);
        String filepath = null;
        // relPath already begins with a slash, so it is joined to the primary directory directly,
        // while the secondary join adds its own separator.
        String primaryFilepath = IconceptModel.externalStorageDirPrimary + (relPath);
        // The request is refused if the path escapes the primary directory or, when a secondary
        // directory is set, escapes that one. Both checks run before any file is touched.
        if(!isWithin(String.valueOf(IconceptModel.externalStorageDirPrimary), primaryFilepath)
        		|| (IconceptModel.externalStorageDirSecondary!=null
        			&& !isWithin(String.valueOf(IconceptModel.externalStorageDirSecondary), IconceptModel.externalStorageDirSecondary+"/"+ relPath))){
        	response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        	String outputStr = "403 - Service not allowed for this request";
        	response.getOutputStream().write(outputStr.getBytes());
        	response.setContentLength(outputStr.length());
        	response.getOutputStream().flush();
        	response.getOutputStream().close();
        	return;
        }
        // filepath stays null when the file exists in neither location.
        File f = new File(primaryFilepath);
        if(!f.exists()){
        	// Fall back to the secondary storage location
        	if(IconceptModel.externalStorageDirSecondary!=null){
	        	String secondaryFilepath = IconceptModel.externalStorageDirSecondary+"/"+ relPath;
	        	if(new File(secondaryFilepath).exists()){
	        		filepath = secondaryFilepath;
	        	}
        	}
        }else{
        	filepath = primaryFilepath;
        }
        
        ContentDataFunction cdf = new ContentDataFunction();        
        // Content and client files are read whole through loadFile rather than streamed, and the
        // response buffer is sized to the full byte count.
        if(requestURI.indexOf("/data/content")!=-1 || requestURI.indexOf("/client/")!=-1){
        	// Only /data/content paths get this content type here. Client files keep text/html
        	// unless the line after the write changes it.
        	if(requestURI.indexOf("/data/content")!=-1){
        		response.setContentType("application/x-shockwave-flash");
        	}
                 
        	System.out.println("filepath "+filepath);
            byte []decryptedData = cdf.loadFile(filepath);                       
            CustomLogger.i(this.getClass().toString(),"After d:"+System.currentTimeMillis());
            CustomLogger.i(this.getClass().toString(),"Data d length1:"+decryptedData.length);           
            // The buffer and the declared length both equal the full byte count before the single
            // write.
            response.setBufferSize(decryptedData.length);
            CustomLogger.i(this.getClass().toString(),"decryptedData length:"+decryptedData.length);
            response.setContentLength(decryptedData.length);
            int contentLength = decryptedData.length;
            response.getOutputStream().write(decryptedData);
            response.getOutputStream().flush();
            response.setContentType("application/x-shockwave-flash");
        }else{
	        InputStream is;
	        CustomLogger.i(this.getClass().toString(),"request.getRequestURI() : " + request.getRequestURI());
	        // Swfs are looked up in the app assets by their last path segment only, so any
	        // directories in relPath are ignored.
	        if(request.getRequestURI().indexOf("/data/swfs/") != -1){
	        	String filename = relPath.substring(relPath.lastIndexOf("/") +1);
	    	    
	        	CustomLogger.i(this.getClass().toString(),"filename : " + filename);
	        	is = IconceptModel.context.getAssets().open(filename);
	        } else {
	        is = new FileInputStream(filepath != null ? filepath : primaryFilepath);
	        }
	        
	        byte buf[] = new byte[1024];
	        int len;
	        int currentContentLength=0;
	        try{
	        // Copies in 1 KB chunks for as long as available() reports bytes. The finally block
	        // closes the input even if a write throws.
	        while ((is.available()) > 0) {
	            len = is.read(buf);
	            response.getOutputStream().write(buf, 0, len);
	            currentContentLength+=len;
	        }
	        }finally{
	        	is.close();
	        }
	        // The length is declared only after the bytes have been copied, using the total
	        // counted in the loop.
	        response.setContentLength(currentContentLength);                                                    
        }
        // Both branches end here, so every successful response is flushed and closed.
        response.getOutputStream().flush();
        response.getOutputStream().close();
    }
}
