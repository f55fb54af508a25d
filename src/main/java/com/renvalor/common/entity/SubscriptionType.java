/*
 * Three subscription tiers, with a lookup that matches names case-insensitively and returns null
 * for null or unknown text.
 */
package com.renvalor.common.entity;

public enum SubscriptionType
{
	BASIC,
	PRO,
	PRO_PP;
	
	public static SubscriptionType lineantValueOf(String subscriptionTypeString){
		if(subscriptionTypeString==null){
			return null;
		}
		if(subscriptionTypeString.equalsIgnoreCase(BASIC.toString())){
			return BASIC;
		}
		if(subscriptionTypeString.equalsIgnoreCase(PRO.toString())){
			return PRO;
		}
		// Each test compares the whole string, so "pro_pp" matches only PRO_PP.
		if(subscriptionTypeString.equalsIgnoreCase(PRO_PP.toString())){
			return PRO_PP;
		}
		return null;
	}
}
