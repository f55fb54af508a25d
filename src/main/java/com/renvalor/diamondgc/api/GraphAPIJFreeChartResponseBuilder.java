/*
 * Renders GC analysis charts as PNG images and returns URLs where they can be fetched, but only
 * when the request asks for graphs. buildGraphs reads the "graphs" and "graphColor" parameters and
 * builds each JFreeChart plot. It hands each plot to writeToStorage, which either writes the image
 * to local disk and returns a servlet URL, or uploads it to a storage bucket and returns the
 * bucket-domain URL. Each stage catches Throwable and logs it, so a failed graph becomes a null
 * URL or a null Graphs rather than an exception.
 */
package com.renvalor.diamondgc.api;

import com.renvalor.diamondgc.api.pojo.Graphs;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCGraphType;
import com.renvalor.diamondgc.reporter.HTMLGCReporter;
import com.renvalor.diamondgc.reporter.JFreeChartBuilder;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.lang.util.ChinaUtil;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StorageUtil;
import com.renvalor.util.StorageWriter;
import com.renvalor.util.StringUtil;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;

public class GraphAPIJFreeChartResponseBuilder {
	
	private static final Logger s_logger = LogManager.getLogger(GraphAPIJFreeChartResponseBuilder.class);
	
	public static final String GRAPHS_PARAMETER = "graphs";
	public static final String GRAPHS_COLOR_PARAMETER = "graphColor";
	public static final String GRAPH_IMG_BUCKET_SUB_FOLDER = "graphs";
	/**
	 * Width and height in pixels, used both for the local PNG file and for the in-memory image
	 * that gets uploaded.
	 */
	public static final int JFREECHART_WIDTH = 1080;
	public static final int JFREECHART_HEIGHT = 600;
	
	public static final String GRAPH_IMG_BUCKET = "gceasydumps-graph";
	/**
	 * The uploaded file path is appended to this prefix to form the returned URL; it pairs with
	 * GRAPH_IMG_BUCKET.
	 */
	public static final String GRAPAH_IMG_S3_DOMAIN = "https://graphs.chartstore.example/";
	
	public static final String GRAPH_IMG_BUCKET_CN = "gceasydumps-graph-cn";
	public static final String GRAPAH_IMG_S3_DOMAIN_CN = "https://graphs-cn.chartstore.example/";
	
	
	public static final String GRAPH_EXTENSION = "png";
	
	public static boolean generateGraphs(HttpServletRequest request){
		try {
			String graphParameter = request.getParameter(GRAPHS_PARAMETER);
			if(StringUtil.isValid(graphParameter) == false) return Boolean.FALSE;
			// Boolean.valueOf gives true only for "true" in any letter case, so a value such as
			// "yes" or "1" turns graphs off.
			return Boolean.valueOf(graphParameter);
		}catch(Throwable e){
			s_logger.error("Failed to determine whether graphs needs to be generated: " + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
	}
	
	public static Color generateGraphColor(HttpServletRequest request) {
		String graphColorParameter = request.getParameter(GRAPHS_COLOR_PARAMETER);
		if(StringUtil.isValid(graphColorParameter) == false) return Color.decode("#1fb5ab");
		try {
			// A missing leading "#" is added, so "ff0000" becomes "#ff0000" and Color.decode reads
			// it as hex; a value it cannot decode falls back to the default colour.
			graphColorParameter = graphColorParameter.substring(0,1).equals("#") ? graphColorParameter : "#" + graphColorParameter;
			Color color = Color.decode(graphColorParameter);
			return color;
		}catch(Throwable e) {
			return Color.decode("#1fb5ab");
		}
	}
	
	public static Graphs buildGraphs(GCAnalysisResult result, HttpServletRequest request){
		try {
			if(generateGraphs(request) == false) return null;
			Color graphColor = generateGraphColor(request);
			// The date format and zone offset come from the parsed log and are shared by all plots
			// so their time axes match.
			String dateFormat = HTMLGCReporter.computeXAxisFormat(result.getGcLog()).getJFreeChartFormat();
			String timezone = new HTMLGCReporter().toZoneOffset(result.getGcLog());
			Graphs graphs = new Graphs();
			
			// One UUID per request, so every image of a report shares the same suffix and the file
			// names differ only by graph type.
			UUID uuid = UUID.randomUUID();
			
			XYPlot plot = JFreeChartBuilder.toHeapUsageAfterGCXYPlot(result, dateFormat, timezone, graphColor);
			String url = writeToStorage(plot, GCGraphType.HEAP_USAGE_AFTER_GC, uuid, request);
			graphs.setHeapAfterGCGraph(url);
			
			plot = JFreeChartBuilder.toHeapUsageBeforeGCXYPlot(result, dateFormat, timezone, graphColor);
			url = writeToStorage(plot, GCGraphType.HEAP_USAGE_BEFORE_GC, uuid, request);
			graphs.setHeapBeforeGCGraph(url);
			
			plot = JFreeChartBuilder.buildGCDurationXYPlot(result, dateFormat, timezone, graphColor);
			url = writeToStorage(plot, GCGraphType.GC_DURATION, uuid, request);
			graphs.setGcDurationGraph(url);
			
			// The pause-duration graph is built only when the HTML reporter would also show it;
			// otherwise its URL stays unset.
			if(HTMLGCReporter.displayPauseTimeGraph(result)) {
				plot = JFreeChartBuilder.buildGCPauseDurationXYPlot(result, dateFormat, timezone, graphColor);
				url = writeToStorage(plot, GCGraphType.GC_PAUSE_DURATION, uuid, request);
				graphs.setGcPauseDurationGCGraph(url);
			}
			
			return graphs;
		}catch(Throwable e){
			s_logger.error("Failed to build graph: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}
	
	public static String writeToStorage(XYPlot plot, GCGraphType graphType, UUID uuid, HttpServletRequest request){
		try {
			// Each chart is titled with its graph type and includes a legend.
			JFreeChart chart = new JFreeChart(graphType.title(), JFreeChart.DEFAULT_TITLE_FONT, plot, true);
			// The file name is the lowercased graph type, a hyphen, the UUID and ".png".
			String fileName = graphType.toString().toLowerCase() + "-" + uuid + "." + GRAPH_EXTENSION;
			String filePath = null;
			
			// Self-managed enterprise installs keep the image on local disk
			if(!(AppOffering.isEnterprise() == false || AppOffering.isEnterpriseHosted())) {
				String imgFilePath = FileUtil.generateGraphImageEnterpriseFilePath(fileName, GRAPH_IMG_BUCKET_SUB_FOLDER);
				writeJFreeChart(imgFilePath, chart);
				// The local image is served through the "/graph-image" endpoint with the file name
				// in "p". This URL is returned even if writeJFreeChart failed, because that method
				// only logs the error.
				return ShareURLUtil.urlPrefix(request) + "/graph-image" + "?" + "p" + "=" + fileName;
			}
			
			filePath = StorageUtil.buildS3FilePathWithName(fileName);
			InputStream is = getJFreeChartImageStream(chart);
			
			StorageWriter storageWriter = StorageUtil.getWriter();
			String bucketName = getGraphBucketName();
			String bucketDomain = getGraphBucketDomain();
			// A failed upload returns null, so that graph's setter in buildGraphs receives null
			// while the other graphs continue.
			boolean isUploaded = storageWriter.upload(bucketName, filePath, is, "image/png");
			return isUploaded ? bucketDomain + filePath : null;
			
		}catch(Throwable e){
			s_logger.error("Failed to store graph: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	private static void writeJFreeChart(String filePath, JFreeChart jFreeChart) {
		try {
			File file = new File(filePath);
			// The parent directory is created first so that saving the PNG does not fail on a
			// fresh install.
			FileUtil.createDirectory(file.getParent());
			ChartUtilities.saveChartAsPNG(file, jFreeChart, JFREECHART_WIDTH, JFREECHART_HEIGHT);
		}catch(Throwable e) {
			s_logger.error("Failed to write to file " + ExceptionUtil.getDetails(e));
		}
	}
	
	private static InputStream getJFreeChartImageStream(JFreeChart jfreeChart) {
		InputStream is = null;
		try {
			// Renders the chart into memory and encodes it as PNG; on failure the method logs the
			// error and returns null.
			BufferedImage objBufferedImage =jfreeChart.createBufferedImage(JFREECHART_WIDTH, JFREECHART_HEIGHT);  
			ByteArrayOutputStream baos = new ByteArrayOutputStream();  
			ImageIO.write(objBufferedImage, "png", baos);  
			byte[] buffer =baos.toByteArray();  
			is = new ByteArrayInputStream(buffer);
			return is;
		}catch(Throwable e) {
			s_logger.error("Failed to get chart image from JFreeChart API " + ExceptionUtil.getDetails(e));
		}
		return is;
	}
	
	private static String getGraphBucketName() {
		// Bucket name and bucket domain use the same check, so an uploaded file's URL always
		// points at the bucket it went to.
		if(ChinaUtil.isChinese()) {
			return GRAPH_IMG_BUCKET_CN;
		}
		return GRAPH_IMG_BUCKET;
	}
	
	private static String getGraphBucketDomain() {
		if(ChinaUtil.isChinese()) {
			return GRAPAH_IMG_S3_DOMAIN_CN;
		}
		return GRAPAH_IMG_S3_DOMAIN;
	}
	
}
