/*
 * Holds one date group of album entries: albumdate labels the group, and albums holds one map per
 * entry, which toString reads through its "id" and "img" keys.
 */
package com.dalrara.topic.mycenter;

import java.util.ArrayList;
import java.util.Map;

/**
 *	我的相册的实体
 */
public class MyAlbumBean {
	String albumdate;
	ArrayList<Map<String, Object>> albums;

	public String getAlbumdate() {
		return albumdate;
	}

	public void setAlbumdate(String albumdate) {
		this.albumdate = albumdate;
	}

	public ArrayList<Map<String, Object>> getAlbums() {
		return albums;
	}

	public void setAlbums(ArrayList<Map<String, Object>> albums) {
		this.albums = albums;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("[data:" + albumdate + "]");
		sb.append("[albums:");
		// albums must be set before toString is called. Each entry is written as id and img, for
		// example [data:d][albums:id:1 | img:a ； ].
		for (Map<String, Object> item : albums) {
			sb.append("id:" + item.get("id"));
			sb.append(" | ");
			sb.append("img:" + item.get("img"));
			sb.append(" ； ");
		}
		sb.append("]");
		return sb.toString();
	}
}
