/*
 * Two enum constants, PUBLISH and WALLET, with no fields or methods.
 */
package com.dalrara.topic.enums;

public enum MoneyIn {
	PUBLISH,WALLET;
}
