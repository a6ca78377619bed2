/*
 * Maps a service region code to the analytics API base URL, with a fixed default host.
 */
package com.obdavex.android.api;

public class FYDataConfig {

	/** Default value of base URL. */
    public final static String FYDATA_BASE_URL = "https://api.dc.analytics.example/da/v2.0/";
    
    /** Service region:亚太区，该值也用作服务器区域判断字段（选填） */
    public final static String FYDATA_REGION_CODE_ASIA_PACIFIC= "ap";

    /**
     * 根据服务区域代码(regionCode)获取请求URL
     * @param regionCode 服务区域代码.
     * @return 检测服务器的URL
     */
    public static String getRegionUrl(String regionCode){
    	// Any non-empty code is placed as a host label, e.g. "ap" goes between "api.dc." and
    	// ".analytics".
    	if (regionCode != null && regionCode.length() > 0) {
    		return "https://api.dc." + regionCode + ".analytics.example/da/v2.0/";
    	}
    	return FYDATA_BASE_URL;
    }
}
