/*
 * Pairs a uri with a signature. equals and hashCode use only the uri, so assets that share a uri
 * but differ in signature collapse into one entry in hash sets.
 */
package com.zallatia.bo;

public class DownloadAsset {

	public String uri;
	public String signature;
	
	@Override
	public boolean equals(Object object)
	{
		boolean result = false;
		if(object != null && object instanceof DownloadAsset)
		{
			DownloadAsset a = (DownloadAsset)object;
			result = a.uri == null ? this.uri == null : a.uri.equals(this.uri);
		}
		return result;
	}
	
	@Override
	public int hashCode()
	{
		return uri == null ? 0 : uri.hashCode();
	}
	
}
