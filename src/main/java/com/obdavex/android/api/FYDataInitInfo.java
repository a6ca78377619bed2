/*
 * Plain holder with no checks of its own. The required fields are checked when FYData.start reads
 * it, which FYDataTest shows throwing IllegalArgumentException while any one of them is unset;
 * values stay null until set.
 */
package com.obdavex.android.api;

/**
 * The start info that FYData.start reads: app id, app key and channel id are required, region code
 * and game version are optional.
 */
public class FYDataInitInfo {

	/**
	 * AppActivity fills these three from string resources.
	 */
	private String appId;
	private String appKey;
	private String channelId;
	private String regionCode;
	private String gameVersion;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public String getChannelId() {
		return channelId;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public String getRegionCode() {
		return regionCode;
	}

	public void setRegionCode(String regionCode) {
		this.regionCode = regionCode;
	}

	public String getGameVersion() {
		return gameVersion;
	}

	public void setGameVersion(String gameVersion) {
		this.gameVersion = gameVersion;
	}
}
