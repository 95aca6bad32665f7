/*
 * Holds one money record, with action, balance, amount and creation time all stored as Strings and
 * not parsed.
 */
package com.dalrara.topic.bean;

public class MoneyBean {
	private String action;
	private String balance;
	private String create_time;
	private String money;
	public String getAction() {
		return action;
	}
	public String getBalance() {
		return balance;
	}
	public String getCreate_time() {
		return create_time;
	}
	public String getMoney() {
		return money;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setBalance(String balance) {
		this.balance = balance;
	}

	public void setCreate_time(String create_time) {
		this.create_time = create_time;
	}

	public void setMoney(String money) {
		this.money = money;
	}


}
