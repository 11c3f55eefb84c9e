/*
 * Finds mounted storage volumes and their free space, and parses vold configuration files into a
 * shared mount-point map. getStorageList reads /proc/mounts through readProcMounts, which filters
 * mount lines by path, builds one StorageInfo per kept mount point and sizes it through
 * getAvailableSpace and formatSize; getStorageList then drops entries that are not existing
 * directories. readVoldFSTAB and readVoldCONF both fill the static mountPointsMap, which
 * getStorageList does not read. readVoldFSTAB keeps an existing key while readVoldCONF replaces
 * it, so the result depends on which runs last.
 */
package com.zallatia.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class StorageUtils {

    private static final String TAG = "StorageUtils";

    /**
     * One storage volume: display_number is -1 for the primary storage added by readProcMounts and
     * counts from 1 for the others, and size is the formatted free space captured when the entry
     * was built.
     */
    public static class StorageInfo {
        public final String path;
        public final boolean internal;
        public final boolean readonly;
        public final int display_number;
        public final String size;

        StorageInfo(String path, boolean internal, boolean readonly, int display_number, String size) {
            this.path = path;
            this.internal = internal;
            this.readonly = readonly;
            this.display_number = display_number;
            this.size = size;
        }

        /**
         * For example, internal false, display_number 2 and readonly true give "External SD card 2
         * (Read only)"; a number of 1 or -1 leaves the number off.
         */
        public String getDisplayName() {
            StringBuilder res = new StringBuilder();
            if(internal) {
                res.append("Internal SD card");
            } else if(display_number > 1) {
                res.append("External SD card " + display_number);
            } else {
                res.append("External SD card");
            }
            if (readonly) {
                res.append(" (Read only)");
            }
            return res.toString();
        }
    }

    /**
     * Keyed by mount point, with the media paths listed for it in vold files; shared by all
     * callers because it is static.
     */
    public static Map<String, List<String>> mountPointsMap =new HashMap<String,List<String>>();
    /**
     * Returns all available SD-Cards in the system (include emulated)
     *
     * @return paths to all available SD-Cards in the system (include emulated)
     */
	public static List<StorageInfo> getStorageList(Context context) throws Exception {
	    // Stays null when /proc/mounts does not exist, so callers must handle null as well as an
	    // empty list.
	    List<StorageInfo> list = null;
		
		File proc_mounts = new File("/proc/mounts");
		if (proc_mounts.exists()) {
			list = readProcMounts();
		}
		// Removing paths that does not exist
		if (list != null) { // Only if a mount point has been added
			// Removing through the iterator avoids a ConcurrentModificationException while walking
			// the list.
			Iterator<StorageInfo> iterator = list.iterator();
			while (iterator.hasNext()) {
				StorageInfo storage = iterator.next();
				File f = new File(storage.path);
				if (!f.exists() || !f.isDirectory()) {
					iterator.remove();
				}
			}
		}
	  
		return list;
	}  
    	
    private static List<StorageInfo> readProcMounts() {
        List<StorageInfo> list = new ArrayList<StorageInfo>();
        String def_path = Environment.getExternalStorageDirectory().getPath();
        boolean def_path_removable = Environment.isExternalStorageRemovable();
        String def_path_state = Environment.getExternalStorageState();
        // Counts as available when mounted read-write or read-only; this only decides the fallback
        // entry added after the loop.
        boolean def_path_available = def_path_state.equals(Environment.MEDIA_MOUNTED)
                || def_path_state.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
        boolean def_path_readonly = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED_READ_ONLY);

        BufferedReader buf_reader = null;
        try {
            // Holds every mount point already listed, so a point mounted more than once is kept
            // only at its first line.
            HashSet<String> paths = new HashSet<String>();
            buf_reader = new BufferedReader(new FileReader("/proc/mounts"));
            String line;
            int cur_display_number = 1;

            while ((line = buf_reader.readLine()) != null) {
            	
				System.out.println("line "+line);
				
				// A cheap prefilter that matches these substrings anywhere in the line, not only
				// in the mount point field.
				if (line.contains("vfat")||line.contains("/mnt")||line.contains("/storage")) {
						
					// Tabs are tried first; if that gives fewer than two tokens the line is split
					// on spaces instead.
					StringTokenizer tokens = new StringTokenizer(line, "\t");
					if( tokens.countTokens() < 2 )
						tokens = new StringTokenizer(line, " ");
					
					if( tokens.countTokens() < 2 )
						continue;
					
					// Fields of a /proc/mounts line in order: device, mount point, filesystem
					// type, then comma-separated options.
					tokens.nextToken(); // Device (ignored)
					String mount_point = tokens.nextToken();
					if( paths.contains(mount_point) )
						continue;
					
					tokens.nextToken(); // Filesystem type (ignored)
					// Writable only if an option is exactly "rw": "rw,nosuid" gives writable,
					// "ro,relatime" gives read only.
					List<String> flags = Arrays.asList(tokens.nextToken().split(",")); // Flags (contains mount as read-only or read-write)
					boolean readonly = true;
					if( flags.contains("rw") )
						readonly = false;
					// The primary storage always goes to the front of the list and is marked
					// internal.
					if(mount_point.equals(def_path)) {
						paths.add(def_path);
						list.add(0, new StorageInfo(def_path, true, readonly,-1,getAvailableSpace(def_path)));
						System.out.println("path added 1 "+def_path);
					}else if(!mount_point.contains("/mnt/secure")&& !mount_point.contains("/mnt/asec")&& !mount_point.contains("/dev/mapper")
							&& !mount_point.contains("tmpfs")&& !mount_point.contains("/legacy")
							&& !mount_point.contains("/media_rw")&& !mount_point.contains("/obb")&& !mount_point.contains("/shell")
							&& !mount_point.contains("/firmware")&& !mount_point.contains("/cd-rom")&& !mount_point.contains("/knox")
							&& !mount_point.contains("/runtime") && !mount_point.equals("/mnt")  && !mount_point.contains("/self")  && !def_path.contains(mount_point)
							&& !mount_point.contains(def_path)) {
						paths.add(mount_point);
						// Post-increment numbers the kept external mounts 1, 2, 3 in the order
						// they appear in the file.
						list.add(new StorageInfo(mount_point, false, readonly, cur_display_number++,getAvailableSpace(mount_point)));
						System.out.println("path added 2 "+mount_point);
					}
					
				}
			}
            // Adds the primary storage at the front when it was not seen among the mounts but its
            // state says it is mounted.
            if(!paths.contains(def_path) && def_path_available) {
            	list.add(0, new StorageInfo(def_path, true, def_path_readonly,-1,getAvailableSpace(def_path)));
            	System.out.println("path added 3 "+def_path);
            }
        } catch (FileNotFoundException ex) {
        	ex.printStackTrace();
        } catch (IOException ex) {
        	ex.printStackTrace();
        } finally {
            if (buf_reader != null) {
                try {
                    buf_reader.close();
                } catch (IOException ex) {}
            }
        }
        return list;
    }
    
    /**
     * Expects lines shaped like "dev_mount label mount_point part path...": token 2 is the mount
     * point and tokens from index 4 on are the media paths, so exactly four tokens give an empty
     * list.
     */
    public static void readVoldFSTAB(File voldFstabFile) throws Exception {
		FileInputStream fis = new FileInputStream(voldFstabFile);
		BufferedReader br = new BufferedReader(new InputStreamReader(fis));
		String strLine;
		while ((strLine = br.readLine()) != null)   {
			String[] tokens = strLine.split("\t");
			if (tokens.length < 3 || (!tokens[0].equals("dev_mount") && !tokens[0].equals("dev_asec_mount"))) {
				 tokens = strLine.split(" ");
			}
			if (tokens.length >= 3 && (tokens[0].equals("dev_mount") || tokens[0].equals("dev_asec_mount"))) {
				String[] mountDevicesArr = Arrays.copyOfRange(tokens, 4, tokens.length);
				List<String> mediaPaths = Arrays.asList(mountDevicesArr);
				String mountPoint = tokens[2];
				// The first line for a mount point wins; later lines for the same key are ignored.
				if (mountPointsMap.get(mountPoint) == null) {
					mountPointsMap.put(mountPoint, mediaPaths);
				}
			}
		}
		br.close();
		 fis.close();
	}

	/**
	 * Works in two passes: it first gathers each block running from a line starting with volume_
	 * to a line holding only "}", then reads mount_point and media_path from each block.
	 */
	public static void readVoldCONF(File voldConfFile) throws Exception {
		FileInputStream fis = new FileInputStream(voldConfFile);
		BufferedReader br = new BufferedReader(new InputStreamReader(fis));
		String strLine;
		List<String> volumeMounts = new ArrayList<String>();
		String volumeMount = "";
		boolean patternFound = false;
		while ((strLine = br.readLine()) != null)   {
			
			// Looking for a line starting with volume_, ignoring surrounding whitespace, tabs and case.
			if (strLine.trim().toLowerCase().replaceAll("\t", "").startsWith("volume_")) {
				patternFound = true;
			}
			if (patternFound) {
				if (volumeMount.equals("")) {
					volumeMount = strLine;
				} else {
					volumeMount = volumeMount + "\n" + strLine;
				}
			}
			// if '}' is found, set the patternFound to false.
			if (strLine.trim().toLowerCase().replaceAll("\t", "").equals("}")) {
				patternFound = false;
				volumeMounts.add(volumeMount);
				volumeMount = "";
			}
		}
		Iterator<String> itr = volumeMounts.iterator();
		List<String> lineList;
		String[] lineTokens;
		List<String> mediaPaths;
		String mountPoint;
		while(itr.hasNext()) {
			String mount = itr.next();
			lineTokens = mount.split("\n");
			lineList = Arrays.asList(lineTokens);
			mediaPaths = new ArrayList<String>();
			mountPoint = null;
			for (String line:lineList) {
				String[] tokens = line.split("\t");
				// Index 1 here means the first non-empty token, skipping the empty strings that
				// leading or repeated separators leave: "\tmount_point\t/mnt/sdcard" splits into
				// "", "mount_point" and "/mnt/sdcard".
				String firstToken = getNonEmptyToken(tokens, 1);
				if (tokens.length < 2 || (!firstToken.equals("media_path") && !firstToken.equals("mount_point"))) {
					 tokens = line.split(" ");
				}
				firstToken = getNonEmptyToken(tokens, 1);
				if (tokens.length >= 2 && (firstToken.equals("media_path") || firstToken.equals("mount_point"))) {
					if (firstToken.equals("mount_point")) {
						mountPoint = getNonEmptyToken(tokens, 2);
					}
					if (firstToken.equals("media_path")) {
						int tokIndex = 2;
						String path = getNonEmptyToken(tokens, tokIndex);
						// Collects every remaining non-empty token on the line, stopping when
						// getNonEmptyToken returns null.
						while (path != null) {
							mediaPaths.add(path);
							path = getNonEmptyToken(tokens, ++tokIndex);
						}
					}
				}
			}
			if (mountPoint != null) {
				// Replaces any earlier value, including one stored by readVoldFSTAB or by an
				// earlier block with the same mount point.
				mountPointsMap.put(mountPoint, mediaPaths);
			}
		}
		br.close();
		 fis.close();
		
	}
	
	/**
	 * Returns the element whose position, counting only non-empty strings and starting at 1,
	 * equals the index; an index of 0 or one past the count gives null.
	 */
	private static String getNonEmptyToken(String[] tokens, int NonEmptyTokenIndex) {
		int tokenIncrementor = 0;
		for (int i =0; i<tokens.length; i++) {
			if (!"".equals(tokens[i])) {
				tokenIncrementor++;
				if (tokenIncrementor == NonEmptyTokenIndex) {
					return tokens[i];
				}
			}
		}
		return null;
	}
	
	private static String getAvailableSpace(String mountedpath){
		System.out.println("getAvailableSpace "+mountedpath);
		StatFs stat = new StatFs(mountedpath);
		// Both values are widened before multiplying so large volumes do not overflow int: 4096
		// bytes times 2,000,000 blocks is 8,192,000,000.
		long bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
		return formatSize(bytesAvailable);
	}
	
	/**
	 * Thresholds are strict, so exactly 1024 bytes prints "1024 bytes" and exactly 1 GB prints
	 * "1024 MB"; GB keeps two truncated decimals (1,610,612,736 gives "1.5 GB"), while MB and KB
	 * drop the remainder (1,572,864 gives "1 MB").
	 */
	public static String formatSize(long size) {
	    String sizeVal="";
	    
	    if (size<0) {
	    	size=-1*size;
	    	sizeVal="-";
	    }

	    long oneGB = 1073741824L;
	    if (size > oneGB) {
	        double sizeGB = (double) size / oneGB;
	        return sizeVal+Math.floor(100.0*sizeGB)/100.0+" GB";
	    }
	    long oneMB = 1048576L;
	    if (size > oneMB) {
	        size /= oneMB;
	        return sizeVal+((int)size)+" MB";
	    }
	    if (size > 1024) {
	        size /= 1024;
	        return sizeVal+((int)size)+" KB";
	    }
	    return sizeVal+((int)size)+" bytes";
	  }
    
    /**
     * Builds one entry per app-specific directory from getExternalFilesDirs: internal when its
     * path contains the primary storage path, read only when not writable, numbered by array index
     * from 0.
     */
    private static List<StorageInfo> mountPathForKitKat(Context context) {
    	List<StorageInfo> list = new ArrayList<StorageInfo>();
    	File[] externalFilesDirs = context.getExternalFilesDirs(null);
    	String defInternalPath=Environment.getExternalStorageDirectory().getPath();
    	for (int i = 0; i < externalFilesDirs.length; i++) {
    		File file = externalFilesDirs[i];
    		if (file.getAbsolutePath().contains(defInternalPath))
    		 list.add(new StorageInfo(file.getAbsolutePath(), true, !file.canWrite(), i,getAvailableSpace(file.getAbsolutePath())));
    		else
    		 list.add(new StorageInfo(file.getAbsolutePath(), false, !file.canWrite(), i,getAvailableSpace(file.getAbsolutePath())));
    	  }
    	
    	return list;
        
    }


}
