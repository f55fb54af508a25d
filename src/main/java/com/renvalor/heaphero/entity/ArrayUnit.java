/*
 * Describes an array object: an ObjectUnit whose type is reported as ARR and which carries a
 * settable element count.
 */
package com.renvalor.heaphero.entity;

public class ArrayUnit extends ObjectUnit
{
    private int elementCount;

    @Override
    public MemoryUnitType getType()
    {
        return MemoryUnitType.ARR;
    }

    public int getElementCount()
    {
        return elementCount;
    }

    public void setElementCount(int elementsCount)
    {
        this.elementCount = elementsCount;
    }
}
