/*
 * Holds static string constants for the LinkedIn and Twitter login credentials. Other code reads
 * these fields directly; the class has no state or behaviour of its own.
 */
package com.renvalor.auth;

/**
 * Client ids and keys used for the social logins.
 * 
 */
public class LoginC {


	public static final String LINKEDIN_CLIENT_ID = "YOUR_LINKEDIN_CLIENT_ID";
	
	
	public static final String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	public static final String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET"; 
	public static final String TWITTER_OAUTH2_ACCESS_TOKEN = "YOUR_TWITTER_OAUTH2_ACCESS_TOKEN";
	public static final String TWITTER_OAUTH2_ACCESS_TOKEN_SECRET = "YOUR_TWITTER_OAUTH2_ACCESS_TOKEN_SECRET";
	
}
