/*
 * Answers two questions for the home page: whether a product is licensed, and which API key to
 * show. Each method logs any exception and falls back to a fixed answer, false or DEFAULT_API_KEY,
 * so the failure reaches the log rather than the caller.
 */
package com.renvalor.common.home;

import com.renvalor.framework.servlet.LCFilter;
import com.renvalor.util.APIKeyBuilder;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.Product;
import com.renvalor.util.StringUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EEHomePageBuilder 
{
	private static final Logger s_logger = LogManager.getLogger(EEHomePageBuilder.class);
	public static final String DEFAULT_API_KEY = "YOUR_DEFAULT_API_KEY";
	public static final String API_KEY_LABEL = "{API_KEY_GIVEN_DURING_REGISTRATION}";
		
	public static boolean isSubscribed(Product product)
	{
		try 
		{
			// A free offering running on a dashboard instance counts as subscribed to every
			// product, and the configured list is not checked.
			if(AppOffering.isFree() && CloudUtil.isDashboardInstance())
			{
				return Boolean.TRUE;
			}

			//Fetching the products list
			List<Product> products = LCFilter.getConfiguredProducts();
			
			// Membership uses Product's equals. If the list is null, the call throws, the catch
			// logs it, and the method returns false.
			if (products.contains(product))
			{
				//If the given product exists in the products list then license 
				//subscription is there 
				return Boolean.TRUE;
			}
			
			s_logger.info("License subscription hasn't been purchased for " + product);
		}
		catch(Exception e)
		{	
			s_logger.error("Failed in isSubscribed: "+ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}
	
	public static String getApiKey()
	{
		return getApiKey(null);
	}
	
	public static String getApiKey(HttpServletRequest request)
	{
		try
		{
			String apiKey = APIKeyBuilder.getUserNoKey(request);
			// A key the builder returns that fails the validity check is replaced by
			// DEFAULT_API_KEY, the same value returned when the lookup throws.
			if(!StringUtil.isValid(apiKey))
			{
				return DEFAULT_API_KEY;
			}
			
			return apiKey;
		}
		catch(Exception ex)
		{
			s_logger.error("Failed to retrive API - "+ExceptionUtil.getDetails(ex));
		}
		
		return DEFAULT_API_KEY;
	}
}
