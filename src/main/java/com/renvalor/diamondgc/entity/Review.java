/*
 * Holds one review's rating, comment, file path, transaction id, email and timestamp, and builds a
 * display byline from the email. presentablName joins name(), the text before "@", with
 * companyName(), the domain label after it. Labels in a fixed list are dropped, so only other
 * domains are shown.
 */
package com.renvalor.diamondgc.entity;

import com.renvalor.util.SecurityUtil;
import com.renvalor.util.StringUtil;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Review {

	private static final Logger s_logger = LogManager.getLogger(Review.class);
		
	private long id;
	private String       txnId;
	private int starRating;
	private String filePath;
	private String       email;
	private String       comment;
	private Date timeStamp;
	
	/**
	 * Static, shared by every instance and filled once at class load. Matching uses List.contains,
	 * so it is exact and case-sensitive: "Gmail" would be kept.
	 */
	private static List<String> ignoreEmailDomains = new ArrayList<String>();
	
	static {
		ignoreEmailDomains.add("gmail");
		ignoreEmailDomains.add("yahoo");
		ignoreEmailDomains.add("hotmail");
		ignoreEmailDomains.add("me");
		ignoreEmailDomains.add("icloud");
	}
	
	public String presentablName() {
	    
		String name = null;
	    String companyName = null;
	    
	    try {
	        
	        name = name();
	        companyName = companyName();
	        
    		StringBuilder builder = new StringBuilder();
    		if( StringUtil.isValid(name) )
    		    builder.append( "By " ).append( SecurityUtil.forHtmlContent( name ) );
    		if( StringUtil.isValid(companyName) )
    		    builder.append( ", <b>" ).append( SecurityUtil.forHtmlContent( companyName ) ).append("</b>");
    		return builder.toString();
        
	    } catch( Exception e ) {
	        s_logger.error( "Failed to compute the presentableName: " + name + ", " + companyName );
	    }
	    
	    return "";
	}
	
	public String name() {
	    
	    if( !StringUtil.isValid( email ) )
	        return "";
        
	    int endIndex = email.indexOf( "@" );
        if( endIndex != -1 )
            return email.substring( 0, endIndex);
        else 
            return email;
	}
	
	/**
	 * Takes the text between the first "@" and the first "." after it. Without "@", startIndex is
	 * -1 and the check fails even if a dot exists. "a@b", with no dot after "@", also returns "".
	 */
	public String companyName() {
	    
	    if( !StringUtil.isValid( email ) )
            return "";
	    
	    int startIndex = email.indexOf( "@" );
	    int endIndex = email.indexOf( ".", startIndex );
	    if( startIndex != -1 && endIndex != -1 ) {
	        String companyName = email.substring( startIndex+1, endIndex );
	        if( ignoreEmailDomains.contains( companyName ) )
	            return "";
	        else 
	            return companyName;
	    } else 
	        return "";
	}
	
	public Review() {
	}
	
	public Review( String email) {
		this.email = email;
	}
	
    public int getStarRating() {
        return starRating;
    }

    public void setStarRating(int starRating) {
        this.starRating = starRating;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

	public String getTxnId() {
		return txnId;
	}

	public void setTxnId(String txnId) {
		this.txnId = txnId;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setTimeStamp( Date date ) {
        this.timeStamp = date;
	}
	
	public Date getTimeStamp(){
	    return this.timeStamp;
	}
}
