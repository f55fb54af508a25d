/*
 * Names six time units with short labels and converts float durations between them. parse maps a
 * label back to a unit, and textValues lists all labels. normalize(time, from, to) dispatches on
 * the target unit to a normalizeTo method. Each of those switches on the source unit, multiplies
 * or divides by fixed factors, and rounds through format to two decimals. The two-argument
 * normalize and normalizeSeconds apply a single factor of 1000.
 */
package com.renvalor.diamondgc.entity;

import com.renvalor.diamondgc.parser.PostParser;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum TimeUnitType {
	
	MICROSECOND	("us"),
	MILLISECOND	("ms"),
	SECOND		("sec"),
	MINUTE		("min"),
	HOUR		("hr"),
	DAY			("day");
	
	private String text;
	
	/**
	 * Registered under PostParser's class, so errors logged here appear under that logger name.
	 */
	private static final Logger s_logger = LogManager.getLogger(PostParser.class);
			
	/**
	 * Caches the joined label list after the first textValues call; it is static, so one copy
	 * serves all units.
	 */
	private static String s_textValue;  
  
	
	TimeUnitType( String text) {
		this.text = text;
	}
	
	/**
	 * Trims the input and compares labels ignoring case, so " MS " gives MILLISECOND. Blank or
	 * unknown input, or any exception, gives null instead of throwing.
	 */
	public static TimeUnitType parse(String text) {
		try {
			if(StringUtil.isValid(text)) {
				final String trimmedText = text.trim();
				for( TimeUnitType timeUnitType: values() ) {
					if( timeUnitType.getText().equalsIgnoreCase( trimmedText )) {
						return timeUnitType;
					}
				}
			}
		} catch( Exception e ) {}
		return null;
	}
	
	public String getText() {
		return text;
	}
	
	/**
	 * Returns the label, so string concatenation prints "ms" rather than MILLISECOND.
	 */
	@Override
	public String toString() {
		return text;
	}

	/**
	 * Builds "us, ms, sec, min, hr, day" in declaration order on the first call and returns the
	 * cached string afterwards.
	 */
	public static String textValues() {
		
		if( StringUtil.isValid( s_textValue ) ) 
			return s_textValue;
		
		boolean isFirstElement = Boolean.TRUE;
		StringBuilder builder = new StringBuilder();
		for( TimeUnitType timeUnitType: values() ) {
			if(!isFirstElement) 
				builder.append(", ");
			builder.append( timeUnitType.getText() );
			isFirstElement = Boolean.FALSE;
		}
		s_textValue = builder.toString();
		return s_textValue;
	}
	
	/**
	 * Multiplies by 1000 only for MILLISECOND: 2.5 with MILLISECOND gives 2500, and any other unit
	 * returns time unchanged.
	 */
	public static float normalize( float time, TimeUnitType tu) {
		try {
			return( tu == MILLISECOND? time * 1000:  time);
		} catch( Exception e ) {
			s_logger.error( "Failed to normalize: " + ExceptionUtil.getDetails( e ) );
		}
		return 0;
	}
	
	/**
	 * Every unit except SECOND is divided by 1000, including MINUTE and larger: 1500 with
	 * MILLISECOND gives 1.5.
	 */
	public static float normalizeSeconds( float time, TimeUnitType tu) {
		try {
			return( tu == SECOND? time: time/1000 );
		} catch( Exception e ) {
			s_logger.error( "Failed to normalizeToSeconds: " + ExceptionUtil.getDetails( e ) );
		}
		return 0;
	}
	
	/**
	 * Rounds to at most two decimals with DecimalFormat's default HALF_EVEN mode. Locale.ROOT
	 * keeps "." as the separator, so parseDouble can read the result back. Values below 0.005
	 * become 0.0: one microsecond in seconds, 0.000001, returns 0.0.
	 */
	public static double format(double data){
		DecimalFormat df = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
		return Double.parseDouble(df.format(data));
	}
	
	
	/**
	 * Switching on a null toTu throws, which is caught and logged, leaving -1. Because the finally
	 * block returns, anything thrown in the try is discarded and format(result) is always
	 * returned, so -1.0 marks an unconverted value. Example: normalize(90, SECOND, MINUTE) reaches
	 * normalizeToMinutes and yields 1.5.
	 */
	public static double normalize( float time, TimeUnitType fromTu, TimeUnitType toTu) {
		
		double result = -1;
		try {
			switch(toTu){
			case MICROSECOND:
				result = normalizeToMicroSeconds(time, fromTu);
				break;
			case MILLISECOND:
				result = normalizeToMilliSeconds(time, fromTu);
				break;
			case SECOND:
				result = normalizeToSeconds(time, fromTu);
				break;
			case MINUTE:
				result = normalizeToMinutes(time, fromTu);
				break;
			case HOUR:
				result = normalizeToHours(time, fromTu);
				break;
			case DAY:
				result = normalizeToDays(time, fromTu);
				break;
			default:
				break;
			}
		} catch( Exception e ) {
			s_logger.error( "Failed to normalizeToSeconds: " + ExceptionUtil.getDetails( e ) );
		}finally{
			return format(result);
		}
	}
	
	/**
	 * Products are computed in float before widening to double, so large results keep only float
	 * precision. 2 seconds gives 2000000. A null fromTu is caught and leaves -1, as in every
	 * normalizeTo method.
	 */
	public static double normalizeToMicroSeconds( float time, TimeUnitType fromTu) {
		double result = -1;
		try {
			switch(fromTu){
			case MICROSECOND:
				result = time;
				break;
			case MILLISECOND:
				result = time * 1000;
				break;
			case SECOND :
				result = (time * 1000 * 1000);
				break;
			case MINUTE:
				result = (time * 60 * 1000 * 1000);
				break;
			case HOUR:
				result = (time * 60 * 60 * 1000 * 1000);
				break;
			case DAY:
				result = (time * 24 * 60 * 60 * 1000 * 1000);
				break;
			default:
				break;
			}
		} catch( Exception e ) {
			s_logger.error( "Failed to normalizeToSeconds: " + ExceptionUtil.getDetails( e ) );
		}finally{
			return format(result);
		}
	}
	
	public static double normalizeToMilliSeconds( float time, TimeUnitType fromTu) {
		double result = -1;
		try {
			switch(fromTu){
			case MICROSECOND:
				result = time/1000;
				break;
			case MILLISECOND:
				result = time;
				break;
			case SECOND :
				result = (time * 1000);
				break;
			case MINUTE:
				result = (time * 60 * 1000);
				break;
			case HOUR:
				result = (time * 60 * 60 * 1000);
				break;
			case DAY:
				result = (time * 24 * 60 * 60 * 1000);
				break;
			default:
				break;
			}
		} catch( Exception e ) {
			s_logger.error( "Failed to normalizeToSeconds: " + ExceptionUtil.getDetails( e ) );
		}finally{
			return format(result);
		}
	}
	
	/**
	 * 2500000 microseconds divided in float by the int 1000000 gives 2.5.
	 */
	public static double normalizeToSeconds( float time, TimeUnitType fromTu) {
		double result = -1;
		try {
			switch(fromTu){
			case MICROSECOND:
				result = time/(1000*1000);
				break;
			case MILLISECOND:
				result = time/1000;
				break;
			case SECOND :
				result = time;
				break;
			case MINUTE:
				result = (time * 60);
				break;
			case HOUR:
				result = (time * 60 * 60);
				break;
			case DAY:
				result = (time * 24 * 60 * 60);
				break;
			default:
				break;
			}
		} catch( Exception e ) {
			s_logger.error( "Failed to normalizeToSeconds: " + ExceptionUtil.getDetails( e ) );
		}finally{
			return format(result);
		}
	}
	
	/**
	 * 90 seconds gives 1.5; one second gives 0.0166…, which format rounds to 0.02.
	 */
	public static double normalizeToMinutes( float time, TimeUnitType fromTu) {
		double result = -1;
		try {
			switch(fromTu){
			case MICROSECOND:
				result = time/(1000*1000*60);
				break;
			case MILLISECOND:
				result = time/(1000*60);
				break;
			case SECOND :
				result = (time /60);
				break;
			case MINUTE:
				result = time;
				break;
			case HOUR:
				result = (time * 60);
				break;
			case DAY:
				result = (time * 24 * 60);
				break;
			default:
				break;
			}
		} catch( Exception e ) {
			s_logger.error( "Failed to normalizeToSeconds: " + ExceptionUtil.getDetails( e ) );
		}finally{
			return format(result);
		}
	}
	
	public static double normalizeToHours( float time, TimeUnitType fromTu) {
		double result = -1;
		try {
			switch(fromTu){
			case MICROSECOND:
				// The 1000L keeps the divisor, 3600000000, in long arithmetic. As an int the
				// product would exceed 2147483647 and wrap.
				result = time/((((1000L*1000)*60)*60));
				break;
			case MILLISECOND:
				result = time/((1000*60)*60);
				break;
			case SECOND :
				result = (time /(60*60));
				break;
			case MINUTE:
				result = (time /60);
				break;
			case HOUR:
				result = (time);
				break;
			case DAY:
				result = (time * 24);
				break;
			default:
				break;
			}
		} catch( Exception e ) {
			s_logger.error( "Failed to normalizeToSeconds: " + ExceptionUtil.getDetails( e ) );
		}finally{
			return format(result);
		}
	}
	
	/**
	 * The microsecond divisor, 86400000000, needs the long literal, while the millisecond one,
	 * 86400000, fits in int. 36 hours gives 1.5, and one minute gives 0.000694…, which rounds to
	 * 0.0.
	 */
	public static double normalizeToDays( float time, TimeUnitType fromTu) {
		double result = -1;
		try {
			switch(fromTu){
			case MICROSECOND:
				result = time/(1000L*1000*60*60*24);
				break;
			case MILLISECOND:
				result =  time/(1000*60*60*24);
				break;
			case SECOND :
				result = (time /(60*60*24));
				break;
			case MINUTE:
				result = (time /(60*24));
				break;
			case HOUR:
				result = (time /24);
				break;
			case DAY:
				result = (time);
				break;
			default:
				break;
			}
		} catch( Exception e ) {
			s_logger.error( "Failed to normalizeToSeconds: " + ExceptionUtil.getDetails( e ) );
		}finally{
			return format(result);
		}
	}
}
