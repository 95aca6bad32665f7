/*
 * Holds a named group of MV templates, each with an id, name, image URL and mvurl. The accessor
 * names differ from the fields: getTitle reads name, getMouldTypes reads list and getIcon reads
 * faceimg, so tools that bind by field name and tools that bind by accessor name see different
 * property names.
 */
package com.dalrara.topic.bean;

import java.util.List;

public class MvMould {
	private String name;
	private List<MvMouldType> list;

	public List<MvMouldType> getMouldTypes() {
		return list;
	}

	public String getTitle() {
		return name;
	}

	public void setMouldTypes(List<MvMouldType> mouldTypes) {
		this.list = mouldTypes;
	}

	public void setTitle(String title) {
		this.name = title;
	}

	public static class MvMouldType {
		private String id;
		private String name;
		private String faceimg;
		private String mvurl;

		public String getIcon() {
			return faceimg;
		}

		public String getId() {
			return id;
		}

		public String getMvurl() {
			return mvurl;
		}

		public String getTitle() {
			return name;
		}

		public void setIcon(String icon) {
			this.faceimg = icon;
		}

		public void setId(String id) {
			this.id = id;
		}

		public void setMvurl(String mvurl) {
			this.mvurl = mvurl;
		}

		public void setTitle(String title) {
			this.name = title;
		}
	}
}
