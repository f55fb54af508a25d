/*
 * Computes mean, population variance, standard deviation and median over a double array, and
 * formats a standard deviation or average time for reports.
 */
package com.renvalor.util;

import com.renvalor.diamondgc.reporter.DataFormatter;

import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Statistics {
    /** For logger  */
    private final static Logger s_logger = LogManager.getLogger(Statistics.class);
    
    /**
     * The caller's array is held, not copied, and median sorts it in place, so the caller sees the
     * reordering.
     */
    double[] data;
    int size;

    public Statistics(double[] data) {
        this.data = data;
        size = data.length;
    }

    double getMean() {
        double sum = 0.0;
        for (double a : data)
            sum += a;
        return sum / size;
    }

    double getVariance() {
        double mean = getMean();
        double temp = 0;
        for (double a : data)
            temp += (mean - a) * (mean - a);
        // Divides by the element count (population variance); for 1 and 3 the mean is 2 and the
        // variance is 1.
        return temp / size;
    }

    double getStdDev() {
        return Math.sqrt(getVariance());
    }

    public double median() {
        Arrays.sort(data);
        // Even lengths average the two middle values after sorting: 4, 1, 3, 2 gives (2+3)/2 =
        // 2.5.
        if (data.length % 2 == 0){
            return (data[(data.length / 2) - 1] + data[data.length / 2]) / 2.0;
        }
        else{
            return data[data.length / 2];
        }
    }

    public static final String N_A = "n/a";
    /**
     * Returns "n/a" for a null or empty list or any exception; a null element becomes NaN and
     * makes the result NaN.
     */
    public static String computeStdDev(List<Float> floatListInSecs, boolean isNormalizedUnits){
        try{
            if(floatListInSecs==null || floatListInSecs.size() == 0){
                return N_A;
            }
            double[] floatArray = new double[floatListInSecs.size()];
            int i=0;
            for(Float f : floatListInSecs) {
                floatArray[i++] = (f != null ? f.floatValue() : Float.NaN); 
            }
           
            Statistics stat = new Statistics(floatArray);
            
            // The deviation is scaled by 1000 before formatting, so values 1 and 3 give 1000.
            return DataFormatter.prettyTime(stat.getStdDev()*1000, isNormalizedUnits);
        }
        catch(Exception e){
            s_logger.error("Failed to compute Std Deviation: "+ExceptionUtil.getDetails(e));
            return N_A;
        }
    }
    
    public static String computeAvgTime(long totalMilliSeconds, long count, boolean isNormalizedUnits){
        try{
            if(totalMilliSeconds==0 || count==0){
                return N_A;
            }

            // The long division truncates before rounding, so 1000 ms over 3 gives 333.
            long avgTime = Math.round(totalMilliSeconds/count);
            
            return DataFormatter.prettyTime(avgTime, isNormalizedUnits);
        }
        catch(Exception e){
            s_logger.error("Failed to compute Std Deviation: "+ExceptionUtil.getDetails(e));
            return N_A;
        }
    }
    
    public static float computeRawAvgTime(long totalMilliSeconds, long count){
        try{
            if(totalMilliSeconds==0 || count==0){
                return (float)0;
            }
            
            // Same truncating long division as computeAvgTime, so the float never carries a
            // fractional part.
            return (float)(totalMilliSeconds/count);
        }
        catch(Exception e){
            s_logger.error("Failed to compute Std Deviation: "+ExceptionUtil.getDetails(e));
            return (float)0;
        }
    }

}
