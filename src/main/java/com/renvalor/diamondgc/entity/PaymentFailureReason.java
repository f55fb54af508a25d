/*
 * Turns raw failure codes into customer-facing messages. Each constant carries a fixed sentence
 * that getDisplayText returns, and isValid maps a raw string to one of these constants so callers
 * can show its sentence.
 */
package com.renvalor.diamondgc.entity;

import com.renvalor.util.StringUtil;

public enum PaymentFailureReason {

	DECLINED_CARD				("Your card was declined."),
	PROCESSING_FAILED			("An error occurred while processing your card. Try again in a little bit."),
	INVALIDE_CVC                ("Your card's security code is incorrect."),
	EXPIRED_CARD			    ("Your card has expired."),
	DEFAULT_MESSAGE             ("Your subscription failed."),
	INVOICE_FAILED			    ("Payment failed due to expired card or low balance or invalid card."),
	SUBSCRIPTION_CANCELED			("Subscription canceled, since no payments was made.");

    
    private String message;
	
	PaymentFailureReason(String text){
		this.message = text;
	}
	
	public String getDisplayText(){
		return message;
	}
	
	/**
	 * Matches the input against constant names, ignoring case, and not against the message texts,
	 * because toString is not overridden. For example "expired_card" yields EXPIRED_CARD, while
	 * "Your card has expired." falls through. Input rejected by StringUtil.isValid and any
	 * unmatched string both yield DEFAULT_MESSAGE, so a constant is always returned.
	 */
	public static PaymentFailureReason isValid(String failureMessage){
		
		if(!StringUtil.isValid(failureMessage)){
			return DEFAULT_MESSAGE;
		}
		if(failureMessage.equalsIgnoreCase(PaymentFailureReason.DECLINED_CARD.toString())){
			return PaymentFailureReason.DECLINED_CARD;
		}
		if(failureMessage.equalsIgnoreCase(PaymentFailureReason.PROCESSING_FAILED.toString())){
			return PaymentFailureReason.PROCESSING_FAILED;
		}
		if(failureMessage.equalsIgnoreCase(PaymentFailureReason.INVALIDE_CVC.toString())){
			return PaymentFailureReason.INVALIDE_CVC;
		}
				
		if(failureMessage.equalsIgnoreCase(PaymentFailureReason.EXPIRED_CARD.toString())){
		 	return PaymentFailureReason.EXPIRED_CARD;
		}
		
		if(failureMessage.equalsIgnoreCase(PaymentFailureReason.INVOICE_FAILED.toString())){
			return PaymentFailureReason.INVOICE_FAILED;
		}
		
		if(failureMessage.equalsIgnoreCase(PaymentFailureReason.SUBSCRIPTION_CANCELED.toString())){
			return PaymentFailureReason.SUBSCRIPTION_CANCELED;
		}
		
		return DEFAULT_MESSAGE;
		
	}
}
