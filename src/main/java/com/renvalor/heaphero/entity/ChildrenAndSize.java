/*
 * Accumulates a list of ObjectUnit children together with a running size total, so partial results
 * can be merged into one through add(ChildrenAndSize). The no-argument and size-only constructors
 * start from a fresh empty list.
 */
package com.renvalor.heaphero.entity;

import java.util.ArrayList;
import java.util.List;

public class ChildrenAndSize
{
    private List<ObjectUnit> children = new ArrayList<ObjectUnit>();
    private long size;

    public ChildrenAndSize()
    {
    }

    public ChildrenAndSize(long size)
    {
        this.size = size;
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later add calls grow that same list.
     */
    public ChildrenAndSize(List<ObjectUnit> children, long size)
    {
        this.children = children;
        this.size = size;
    }

    public boolean contains(ObjectUnit memoryUnit)
    {
        return this.children.contains(memoryUnit);
    }

    @Override
    public String toString()
    {
        return "ChildrenAndSize [children=" + children + ", size=" + size + "]";
    }

    /**
     * Appends the other object's children, adds its size and returns this so calls can be chained.
     * For example, size 100 merged with size -1 stays 100, but the other object's children are
     * still appended.
     */
    public ChildrenAndSize add(ChildrenAndSize otherObject)
    {
        if (otherObject == null)
        {
            return this;
        }
        if (otherObject.getChildren() != null)
            this.children.addAll(otherObject.getChildren());
        // -1 marks an unknown size
        if (otherObject.getSize() != -1L)
            this.add(otherObject.getSize());
        return this;
    }

    public void add(long newSize)
    {
        this.size += newSize;
    }

    public List<ObjectUnit> getChildren()
    {
        return this.children;
    }

    public void setChildren(List<ObjectUnit> children)
    {
        this.children = children;
    }

    public long getSize()
    {
        return this.size;
    }

    public void setSize(long size)
    {
        this.size = size;
    }
}
