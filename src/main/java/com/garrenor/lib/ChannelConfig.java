/*
 * Plain holder for a channel's display name and data URL; both are null until set.
 */
package com.garrenor.lib;

/**
 * 一个频道：显示的名称和拉取数据的地址
 */
public class ChannelConfig {
	private String name;
	private String url;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
