package com.renvalor.common;

/**
 * The Class Server.
 * 
 */
public class Server {

	/**
	 * The main method.
	 * 
	 * @param args
	 *            the arguments
	 * @throws Exception
	 *             the exception
	 */
	public static void main(String[] args) throws Exception {
	}

}
