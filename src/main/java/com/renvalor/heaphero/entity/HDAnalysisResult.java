/*
 * Collects the outputs of one heap analysis: overall statistics, a list of objects by shallow
 * size, and three maps from an ObjectUnit or tree Node to the NetworkGraph built for it. It also
 * keeps a reverse class dictionary from numeric class id to class name. It only stores and returns
 * references, and every field except the dictionary stays null until its setter runs.
 */
package com.renvalor.heaphero.entity;

import com.renvalor.framework.network.NetworkGraph;
import com.renvalor.framework.tree.Node;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HDAnalysisResult
{
    private HDStatistics statistics;
    private List<ObjectUnit> topShallowObjects;
    private Map<ObjectUnit, NetworkGraph<MemoryUnit>> shallowSizeGraphs;
    private Map<Node<MemoryUnit>, NetworkGraph<MemoryUnit>> retainedSizeGraphs;
    private Map<ObjectUnit, NetworkGraph<MemoryUnit>> accumulationPointsGraphs;

    /**
     * Defaults to a ConcurrentHashMap, which allows concurrent reads and writes; the setter can
     * replace it with any Map implementation.
     */
    private Map<Integer, String> classDictionaryInverse = new ConcurrentHashMap<Integer, String>();

    /**
     * Returns null for an id with no entry. With the default map, a null id throws
     * NullPointerException, because ConcurrentHashMap rejects null keys.
     */
    public String getClassName(Integer classId)
    {
        return classDictionaryInverse.get(classId);
    }

    public Map<Integer, String> getClassDictionaryInverse()
    {
        return classDictionaryInverse;
    }

    public void setClassDictionaryInverse(Map<Integer, String> classDictionaryInverse)
    {
        this.classDictionaryInverse = classDictionaryInverse;
    }

    public List<ObjectUnit> getTopShallowObjects()
    {
        return topShallowObjects;
    }

    public void setTopShallowObjects(List<ObjectUnit> topObjectsBySize)
    {
        this.topShallowObjects = topObjectsBySize;
    }

    public HDStatistics getStatistics()
    {
        return statistics;
    }

    public HDAnalysisResult()
    {
    }

    public void setStatistics(HDStatistics statistics)
    {
        this.statistics = statistics;
    }

    public Map<ObjectUnit, NetworkGraph<MemoryUnit>> getShallowSizeGraphs()
    {
        return shallowSizeGraphs;
    }

    public void setShallowSizeGraphs(Map<ObjectUnit, NetworkGraph<MemoryUnit>> objectsGraph)
    {
        this.shallowSizeGraphs = objectsGraph;
    }

    public Map<Node<MemoryUnit>, NetworkGraph<MemoryUnit>> getRetainedSizeGraphs()
    {
        return retainedSizeGraphs;
    }

    public void setRetainedSizeGraphs(Map<Node<MemoryUnit>, NetworkGraph<MemoryUnit>> topObjectsGraphByRetainedSize)
    {
        this.retainedSizeGraphs = topObjectsGraphByRetainedSize;
    }

    public Map<ObjectUnit, NetworkGraph<MemoryUnit>> getAccumulationPointsGraphs()
    {
        return accumulationPointsGraphs;
    }

    public void setAccumulationPointsGraphs(Map<ObjectUnit, NetworkGraph<MemoryUnit>> accumulationPointsGraphs)
    {
        this.accumulationPointsGraphs = accumulationPointsGraphs;
    }
}
