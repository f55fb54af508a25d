/*
 * Prepares signed browser POST uploads to S3. build() fills this instance's policy, signature and
 * upload path, and the getters then return them, so the getters give null until build has run.
 * buildPolicyDocument picks the key prefix and size limit, assembles the JSON policy through
 * getPolicyDocument (which also records the credential scope) and Base64-encodes it;
 * buildSignature then signs that encoded text with the static keys. Static state set when the
 * class loads holds the keys, the product bucket name and the size-limit message, and
 * getBucketName resolves which bucket a request targets.
 */
package com.renvalor.util;

import com.amazonaws.auth.BasicAWSCredentials;
import com.renvalor.entity.Org;
import com.renvalor.framework.notification.EmailConfig;
import com.renvalor.lang.util.ChinaUtil;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Calendar;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is a multi-purpose utility.
 *
 * - Builds Amazon s3 form policy document and signature (AWS signature v4)
 * - Builds the file path on s3 for the uploads and license files
 * - Contains file size limits allowed by diff versions of the products
 */
public abstract class S3FormBuilder extends StorageUtil{
    private static final Logger s_logger = LogManager.getLogger(S3FormBuilder.class);

    private String policyDocument;
    private String signature;
    private String uploadFilePath;
    
    // access key for the policy
    private String AWSAccessKey = AWS_ACCESS_KEY;
    /**
     * Set once in the static block below from the locale check in getRenvalorBucketName, not from
     * getBucketName.
     */
    public  static String RENVALOR_BUCKET_NAME;
    public  static String AWS_ACCESS_KEY;
    public  static String AWS_SECRET_KEY;
    public  static final String AWS_SERVICE_S3 = "s3";
        
    static{
        // The keys are read here when the class loads; initAWSKeys repeats the read so later
        // storage-configuration changes take effect.
        RENVALOR_BUCKET_NAME = getRenvalorBucketName();
        AWS_ACCESS_KEY = StorageConfigurations.accessKey();
        AWS_SECRET_KEY = StorageConfigurations.secreteKey();
    }
    
    /**
     * Changes only the static keys that signing reads at call time; an instance's AWSAccessKey
     * keeps the value copied when it was constructed, so getAWSAccessKey can differ from the key
     * used by buildSignature.
     */
    public static void initAWSKeys(){
        AWS_ACCESS_KEY = StorageConfigurations.accessKey();
        AWS_SECRET_KEY = StorageConfigurations.secreteKey();
        s_logger.info("AWS keys initialized!");
    }
        
    /**
     * The returned URL goes into the policy's success_action_redirect condition, so it must match
     * the redirect the form actually posts.
     */
    public abstract String getSuccessURL(HttpServletRequest request);
    
    /** For unit tests */
    private static String unitTestBucket;
    /**
     * Any valid value overrides every other source in getBucketName until it is reset to an
     * invalid value.
     */
    public static void setUnitTestBucket(String unitTestB){
        unitTestBucket = unitTestB;
    }
        
    private static final String UNIT_TEST       = "Bucket name picked up from unit test";
    private static final String STORAGE_CONFIG  = "Bucket name picked up from storage configuration";
    private static final String ENTERPRISE_HOSTED = "Bucket name picked up from Enterprise Hosted";
    private static final String ENTERPRISE_STORAGE_CONFIG  = "Bucket name picked up from Enterprise storage configuration";
    private static final String DEFAULT         = "Bucket name picked up default";
    
    /**
     * Sources are tried in a fixed order and the first match wins: unit-test bucket, the org's own
     * bucket, null for dashboard or receiver instances, configured bucket, enterprise-hosted
     * default plus client suffix, the fixed enterprise bucket when storage is configured, then the
     * app default.
     */
    public static String getBucketName(App app, Org org){
        String bucket=null;
        String logMsg = null;
        try{
            if(StringUtil.isValid(unitTestBucket)){
                logMsg = UNIT_TEST;
                bucket = unitTestBucket;
                return bucket;
            }
            
            /**** Dashobard instance talks to only industry customers
             * There is no amazon storage here
             * So, no need for bucket name 
             */
            if(org!= null && StringUtil.isValid(org.getBucketName())){
                logMsg = " Org Name - "+org.getOrgName();
                bucket = org.getBucketName();
                return bucket;
            }
            else if(CloudUtil.isDashboardInstance() || CloudUtil.isReceiverInstance()){
                return null;
            }
            else if(StringUtil.isValid(StorageConfigurations.bucketName())){
                logMsg = STORAGE_CONFIG;
                bucket = StorageConfigurations.bucketName();
                return bucket;
            }
            else if(AppOffering.isEnterpriseHosted() ){
                logMsg = ENTERPRISE_HOSTED;
                bucket = CloudUtil.getDefaultBucketName(app) + "-"+AppOffering.getEnterpriseHostClient();
                return bucket;
            }
            else if(AppOffering.isEnterprise() && StorageConfigurations.isStorageConfigured()){
                logMsg = ENTERPRISE_STORAGE_CONFIG;
                // The Chinese variant is chosen by the same locale check that
                // getRenvalorBucketName uses.
                bucket = ChinaUtil.isChinese()? "ycrashdumps-cn" : "ycrashdumps";
                return bucket;
            }
            else {
                logMsg = DEFAULT;
                bucket = CloudUtil.getDefaultBucketName(app);
                return bucket;
            }
        }
        catch(Exception e){
            // Any exception during resolution falls back to the app default bucket rather than
            // propagating.
            s_logger.info("Failed to compute bucketName: "+ExceptionUtil.getDetails(e));
            bucket = CloudUtil.getDefaultBucketName(app);
            return bucket;
        }
        finally{
            // Runs on every return path, including the exception fallback; on the
            // dashboard/receiver path logMsg and bucket are both still null.
            s_logger.info(logMsg +". Computed bucket: "+bucket);
        }
    }

    /**
     * The policy must be built first because buildSignature signs the encoded policyDocument; any
     * exception is logged and swallowed, leaving the fields as they were.
     */
    public void build(HttpServletRequest request, App app){
        try{
            buildPolicyDocument(request, app);
            buildSignature();
        }
        /** Catching just in case something goes wrong after all */
        catch(Exception e){
            s_logger.error("Severe error. MAJOR PROBLEM. Form will not be submitted: "+ExceptionUtil.getDetails(e));
        }
    }
    
    public static long PUBLIC_CONTENT_SIZE =  62914560; //60MB
    public static long PRO_CONTENT_SIZE =   314572800;                  // 300MB
    public static long ENTERPRISE_CONTENT_SIZE =  107374182400L;        //100GB 
    public static String ENTERPRISE_CONTENT_SIZE_TEXT = "100GB"; 
    
    
    private static String UPLOAD_DIR = "<<UPLOAD_DIR>>";
    private static String SUCCESS_URL = "<<SUCCESS_URL>>";
    
    /** Error messages */
    public static final String FT_CONTENT_SIZE_EXCEED_PUBLIC = "Apologies. We are offering this as a free service. Your file size is too large. We recommend:<br/>"+
                                                "1. Break down the file in to smaller files and upload once again<br/>"+
                                                "2. Please purchase <a href=\"ft-pricing.jsp\"><u>Enterprise Edition</u></a> for 10x faster, secure and unlimited file size uploads";
    public static final String FT_CONTENT_SIZE_EXCEED_ENTERPRISE = "Your file size greater than "+ENTERPRISE_CONTENT_SIZE_TEXT+
                                            ". We recommend:<br/>"+
                                            "1. Break down the file in to smaller files and upload once again<br/>"+
                                            "2. Reach out to "+ EmailConfig.supportEmail()+", if you would like file limit size to be increased.";
    /**
     * Evaluated once at class initialisation: the free-service message applies only when the
     * offering is neither enterprise nor enterprise-hosted.
     */
    public static final String FT_CONTENT_SIZE_EXCEED = !AppOffering.isEnterprise() && !AppOffering.isEnterpriseHosted()?
                                                        FT_CONTENT_SIZE_EXCEED_PUBLIC : FT_CONTENT_SIZE_EXCEED_ENTERPRISE;            

    private String testUploadDir;
    
    /**
     * Both the enterprise name and the email are Base64-encoded so each becomes a single path
     * segment.
     */
    public static String getLicenseDir(String enterprise, Calendar cal, String emailId){
        String monthStr = "";
        int month= cal.get(Calendar.MONTH)+1; // Calendar months are zero-based
        if( month< 10){
            monthStr = "0"+month;
        }
        else{
            monthStr = String.valueOf(month);
        }
        StringBuilder licenseDir = new StringBuilder();
        // Only the month is zero-padded; the day is appended as is, so month index 2 and day 7
        // give "03-7".
        licenseDir.append(S3_LICENSE_DIR) .append("/") .
                    append(CodecUtil.base64Encode(enterprise)).append("/").
                    append(CodecUtil.base64Encode(emailId)).append("/").
                    append(cal.get(Calendar.YEAR)).append("-").
                    append(monthStr).append("-").
                    append(cal.get(Calendar.DAY_OF_MONTH)).append("/");
        
        return licenseDir.toString();
    }
    
    public long permittedUploadSize(HttpServletRequest request){
        return AppOffering.permittedUploadSize(request);
    }
    
    /**
     * With no test directory set, the key prefix and file path come from the current time; with
     * one set, uploadFilePath keeps its previous value.
     */
    private void buildPolicyDocument(HttpServletRequest request, App app) throws Exception{
        String uploadDir = testMethodGetUploadDir();
        if( !StringUtil.isValid(uploadDir)){
            Calendar cal = Calendar.getInstance();
            // Hour, minute and second are not zero-padded, so 9:05:03 gives "9-5-3".
            String fileSuffix = cal.get(Calendar.HOUR_OF_DAY) + "-"+ cal.get(Calendar.MINUTE)+
                    "-"+ cal.get(Calendar.SECOND);
            uploadDir = getUploadDir(cal);
            uploadFilePath = getUploadFilePath(cal, uploadDir, fileSuffix);
        }
        
        // The same limit that permittedUploadSize reports becomes the content-length-range maximum
        // enforced by S3.
        long contentSize = AppOffering.permittedUploadSize(request);
        
        policyDocument = getPolicyDocument(uploadDir, contentSize, request, app);
        // The Base64 text, not the raw JSON, is what gets signed and posted, so stripping line
        // breaks keeps both identical.
        policyDocument = Base64.getEncoder().encodeToString(policyDocument.getBytes("UTF-8"))
                    .replaceAll("\n", "").replaceAll("\r", "");   
    }
    
    /**
     * The region and service passed here must match the credential scope string built in
     * getPolicyDocument.
     */
    private void buildSignature() throws Exception{
        S3AuthUtil s3AuthUtil = new S3AuthUtil(new BasicAWSCredentials(
                AWS_ACCESS_KEY, AWS_SECRET_KEY), StorageConfigurations.region(), AWS_SERVICE_S3);

        LocalDateTime localDateTime = LocalDateTime.now(ZoneOffset.UTC);
        
        signature = s3AuthUtil.getSignature(policyDocument, localDateTime).replaceAll("\n", "");
    }
    
    private String awsCredentials;
   
    private String getPolicyDocument( String uploadDir, long contentSize, HttpServletRequest request, final App app)  {
        
    	// UTC date in yyyyMMdd. It is used both in the credential scope and as x-amz-date
    	// at midnight ("T000000Z") of that day.
    	String dateStamp = LocalDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        // Stored on the instance as a side effect, so getAWSCredentials returns null until a
        // policy has been built; e.g. key/yyyyMMdd/region/s3/aws4_request.
        awsCredentials = AWS_ACCESS_KEY + "/" + dateStamp
                + "/" + StorageConfigurations.region() + "/" + AWS_SERVICE_S3 + "/aws4_request";

        // The bucket is resolved per request from the request's org, and the key condition only
        // requires the uploaded key to start with uploadDir.
        String policy = 
                  "{\"expiration\": \"" + EXPIRATION_DATE + "\", " +
                  " \"conditions\": [" +
                  "    {\"bucket\": \"" + getBucketName(app, CloudUtil.getOrg(request)) + "\"}," + 
                  "    [\"starts-with\", \"$key\", \"" + uploadDir + "\"]," +
                  "    {\"acl\": \"private\"}," +
                  "    {\"success_action_redirect\": \"" + getSuccessURL(request) + "\"}," +
                  "    [\"content-length-range\", 0, " + contentSize + "]," +
                  "    {\"x-amz-meta-uuid\": \"14365123651274\"}," +
                  "    {\"x-amz-server-side-encryption\": \"AES256\"}," +
                  "    {\"x-amz-credential\": \"" + awsCredentials+"\"}," +
                  "    {\"x-amz-algorithm\": \"AWS4-HMAC-SHA256\"}," +
                  "    {\"x-amz-date\": \"" + dateStamp + "T000000Z\"}" +
                  "  ]" +
                  "}";
        
        return policy;
    }

    private String getUSPolicy(String uploadDir, long contentSize, HttpServletRequest request, final App app){
    	return "{\"expiration\": \"" + EXPIRATION_DATE + "\", " +
                  " \"conditions\": [" +
                  "    {\"bucket\": \"" + getBucketName(app, CloudUtil.getOrg(request))+ "\"}," + 
                  "    [\"starts-with\", \"$key\", \"" + uploadDir + "\"]," +
                  "    {\"acl\": \"private\"}," +
                  "    {\"success_action_redirect\": \"" + getSuccessURL(request) + "\"}," +
                  "    [\"content-length-range\", 0, " + contentSize + "],"+
                  "" + 
                  "  ]" +
                  "}";
    }
    
    /**
     * Returns the Base64-encoded form set by build, not the JSON.
     */
    public String getPolicyDocument() {
        return policyDocument;
    }

    public String getSignature() {
        return signature;
    }

    public String getAWSAccessKey() {
        return AWSAccessKey;
    }
    
    /**
     * Set only by the time-based branch of buildPolicyDocument.
     */
    public String getUploadFilePath(){
        return uploadFilePath;
    }

    /**
     * A valid value here replaces the generated upload directory in buildPolicyDocument.
     */
    public String testMethodGetUploadDir(){
        return testUploadDir;
    }

    public void testMethodSetUploadDir(String testUploadDir){
        this.testUploadDir = testUploadDir;
    }
    
    
    public static String getRenvalorBucketName(){
        String renvalorBucketName =  ChinaUtil.isChinese() ? "renvalor.cn" : "renvalor.com";

        return renvalorBucketName;
    }
    
    public String getAWSCredentials(){
    	return awsCredentials;
    }
}
