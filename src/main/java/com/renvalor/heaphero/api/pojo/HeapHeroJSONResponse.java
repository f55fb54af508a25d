/*
 * Holds the heap analysis answer that buildResponseObject serializes: a problem flag and list,
 * heap totals as text, lists of large classes and objects, and summary objects for headers,
 * duplicates, inefficient holders, boxed numbers and finalization. The analysis fills it through
 * setters, and afterwards only getTotalSize is checked. Gson writes it using the field names,
 * while org.json's XML path builds it from the public getters, so a getter whose name differs from
 * its field appears under the getter's name in XML only.
 */
package com.renvalor.heaphero.api.pojo;

import com.renvalor.framework.api.BaseJSONResponse;
import com.renvalor.framework.api.pojo.Problem;

import java.util.List;

public class HeapHeroJSONResponse extends BaseJSONResponse {

	/**
	 * A boxed Boolean, so an unset flag stays null and is left out rather than written as false.
	 */
	private Boolean isProblem;
	/**
	 * Written only through setProblem; the JSON key is problems, taken from this field.
	 */
	private List<Problem> problems;

	/**
	 * Must hold a value that StringUtil.isValid accepts, or HeapHeroAPIServlet treats the whole
	 * analysis as failed.
	 */
	private String totalSize;
	private String objectCount;
	private String classCount;
	/**
	 * An Integer rather than an int, so a thread count that could not be parsed stays null instead
	 * of becoming 0.
	 */
	private Integer threadCount;
	private String wastedMemorySize;
	private String wastedMemoryPercentage;

	private List<Entity> largeClasses;
	private List<ObjectType> largeObjects;

	private ObjectsHeaderSummary objectsHeaderSummary;
	private DuplicatesSummary duplicateStringsSummary;
	private DuplicatesSummary duplicateObjectsSummary;
	/**
	 * The field and its accessors share this spelling, so both JSON and XML use
	 * duplicatePrimitveArraysSummary.
	 */
	private DuplicatesSummary duplicatePrimitveArraysSummary;
	/**
	 * Each of these three fields has two getters, spelled getInefficienct... and
	 * getInefficient..., that return the same value, so the XML output carries it under both names
	 * while JSON carries it once.
	 */
	private InefficientSummary inefficientCollectionsSummary;
	private InefficientSummary inefficientObjectArraysSummary;
	private InefficientSummary inefficientPrimitiveArraysSummary;

	private BoxedNumbersSummary boxedNumbersSummary;
	private ObjectsWaitingFinalization objectsWaitingFinalization;

	/**
	 * Plain text: the superpower builder strips the HTML from the heap size advice before setting
	 * it.
	 */
	private String heapSizeRecommendation;
	private String wastedMemory;

	/**
	 * Every field starts out null until a setter is called.
	 */
	public HeapHeroJSONResponse() {
	}

	public String getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(String totalSize) {
		this.totalSize = totalSize;
	}

	public String getObjectCount() {
		return objectCount;
	}

	public void setObjectCount(String objectCount) {
		this.objectCount = objectCount;
	}

	public String getClassCount() {
		return classCount;
	}

	public void setClassCount(String classCount) {
		this.classCount = classCount;
	}

	public Integer getThreadCount() {
		return threadCount;
	}

	public void setThreadCount(Integer threadCount) {
		this.threadCount = threadCount;
	}

	public String getWastedMemorySize() {
		return wastedMemorySize;
	}

	public void setWastedMemorySize(String wastedMemorySize) {
		this.wastedMemorySize = wastedMemorySize;
	}

	public String getWastedMemoryPercentage() {
		return wastedMemoryPercentage;
	}

	public void setWastedMemoryPercentage(String wastedMemoryPercentage) {
		this.wastedMemoryPercentage = wastedMemoryPercentage;
	}

	public List<Entity> getLargeClasses() {
		return largeClasses;
	}

	public void setLargeClasses(List<Entity> largeClasses) {
		this.largeClasses = largeClasses;
	}

	public List<ObjectType> getLargeObjects() {
		return largeObjects;
	}

	public void setLargeObjects(List<ObjectType> largeObjects) {
		this.largeObjects = largeObjects;
	}

	public ObjectsHeaderSummary getObjectsHeaderSummary() {
		return objectsHeaderSummary;
	}

	public void setObjectsHeaderSummary(
			ObjectsHeaderSummary objectsHeaderSummary) {
		this.objectsHeaderSummary = objectsHeaderSummary;
	}

	public DuplicatesSummary getDuplicateStringsSummary() {
		return duplicateStringsSummary;
	}

	public void setDuplicateStringsSummary(
			DuplicatesSummary duplicateStringsSummary) {
		this.duplicateStringsSummary = duplicateStringsSummary;
	}

	public DuplicatesSummary getDuplicateObjectsSummary() {
		return duplicateObjectsSummary;
	}

	public void setDuplicateObjectsSummary(
			DuplicatesSummary duplicateObjectsSummary) {
		this.duplicateObjectsSummary = duplicateObjectsSummary;
	}

	public DuplicatesSummary getDuplicatePrimitveArraysSummary() {
		return duplicatePrimitveArraysSummary;
	}

	public void setDuplicatePrimitveArraysSummary(
			DuplicatesSummary duplicatePrimitveArraysSummary) {
		this.duplicatePrimitveArraysSummary = duplicatePrimitveArraysSummary;
	}

	public InefficientSummary getInefficienctCollectionsSummary() {
		return inefficientCollectionsSummary;
	}

	public void setInefficientCollectionsSummary(
			InefficientSummary inefficientCollectionsSummary) {
		this.inefficientCollectionsSummary = inefficientCollectionsSummary;
	}

	public InefficientSummary getInefficienctObjectArraysSummary() {
		return inefficientObjectArraysSummary;
	}

	/**
	 * Writes the same field as setInefficientObjectArraysSummary, so whichever of the two is
	 * called last wins.
	 */
	public void setInefficienctObjectArraysSummary(
			InefficientSummary inefficientObjectArraysSummary) {
		this.inefficientObjectArraysSummary = inefficientObjectArraysSummary;
	}

	public InefficientSummary getInefficienctPrimitiveArraysSummary() {
		return inefficientPrimitiveArraysSummary;
	}

	public void setInefficientPrimitiveArraysSummary(
			InefficientSummary inefficientPrimitiveArraysSummary) {
		this.inefficientPrimitiveArraysSummary = inefficientPrimitiveArraysSummary;
	}

	public BoxedNumbersSummary getBoxedNumbersSummary() {
		return boxedNumbersSummary;
	}

	public void setBoxedNumbersSummary(
			BoxedNumbersSummary boxedNumbersSummary) {
		this.boxedNumbersSummary = boxedNumbersSummary;
	}

	public ObjectsWaitingFinalization getObjectsWaitingFinalization() {
		return objectsWaitingFinalization;
	}

	public void setObjectsWaitingFinalization(
			ObjectsWaitingFinalization objectsWaitingFinalization) {
		this.objectsWaitingFinalization = objectsWaitingFinalization;
	}

	public String getHeapSizeRecommendation() {
		return heapSizeRecommendation;
	}

	public void setHeapSizeRecommendation(String heapSizeRecommendation) {
		this.heapSizeRecommendation = heapSizeRecommendation;
	}

	public String getWastedMemory() {
		return wastedMemory;
	}

	public void setWastedMemory(String wastedMemory) {
		this.wastedMemory = wastedMemory;
	}

	/**
	 * Because it is named getIsProblem, org.json lists it as isProblem, which matches the key Gson
	 * writes from the field.
	 */
	public Boolean getIsProblem() {
		return isProblem;
	}

	public void setIsProblem(Boolean isProblem) {
		this.isProblem = isProblem;
	}

	public List<Problem> getProblems() {
		return problems;
	}

	/**
	 * Sets the problems list despite its singular name; the matching getter is getProblems.
	 */
	public void setProblem(List<Problem> problems) {
		this.problems = problems;
	}

	public InefficientSummary getInefficientObjectArraysSummary() {
		return inefficientObjectArraysSummary;
	}

	public void setInefficientObjectArraysSummary(
			InefficientSummary inefficientObjectArraysSummary) {
		this.inefficientObjectArraysSummary = inefficientObjectArraysSummary;
	}

	public InefficientSummary getInefficientCollectionsSummary() {
		return inefficientCollectionsSummary;
	}

	public InefficientSummary getInefficientPrimitiveArraysSummary() {
		return inefficientPrimitiveArraysSummary;
	}

}
