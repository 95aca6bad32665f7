/*
 * Holds one page of tasks, the task types and a has_more string; toString prints the nested lists
 * through their own toString.
 */
package com.dalrara.topic.bean;

import java.util.List;

public class MainZRWbean {

	private String has_more;
	private List<Task> list;
	private List<TaskTypeBean> type;
	public String getHas_more() {
		return has_more;
	}

	public List<Task> getList() {
		return list;
	}

	public List<TaskTypeBean> getType() {
		return type;
	}

	public void setHas_more(String has_more) {
		this.has_more = has_more;
	}

	public void setList(List<Task> list) {
		this.list = list;
	}

	public void setType(List<TaskTypeBean> type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return "MainZRWbean{" +
				"has_more='" + has_more + '\'' +
				", list=" + list +
				", type=" + type +
				'}';
	}
}
