/*
 * Declared in the order FREE, PREMIUM, PREMIUM_PP; the constants carry no data, so plan rules live
 * in the code that reads them.
 */
package com.renvalor.entity;

/**
 * A user's plan for one app (User keeps one per app). FREE is the plan of a user who pays for
 * nothing; PREMIUM is PRO and PREMIUM_PP is PRO++ (AppOffering.isPro and isProPlusPlus).
 */
public enum UserType {
	FREE,
	PREMIUM,
	PREMIUM_PP;
}
