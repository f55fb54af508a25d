/*
 * Represents a class entry in the heap data: a MemoryUnit typed CLASS that records its super type,
 * loader and domain as strings, filled in one parsed class line at a time.
 */
package com.renvalor.heaphero.entity;

import com.renvalor.heaphero.parser.simpleheapdump.HDClassParser;

public class ClassUnit extends MemoryUnit
{
    private String superType;
    private String loader;
    private String domain;

    public ClassUnit(String address, Integer classType)
    {
        super(address, classType);
    }

    @Override
    public MemoryUnitType getType()
    {
        return MemoryUnitType.CLASS;
    }

    /**
     * Routes the value to the field named by the line type and stores a new String copy. Any other
     * line type leaves all three fields unchanged, and a null value throws NullPointerException
     * from the String constructor.
     */
    public void setAddress(HDClassParser.ClassLineType type, String address)
    {
        switch (type)
        {
            case SUPER:
                this.setSuperType(new String(address));
                break;

            case LOADER:
                this.setLoader(new String(address));
                break;

            case DOMAIN:
                this.setDomain(new String(address));
                break;
        }
    }

    public String getSuperType()
    {
        return superType;
    }

    public void setSuperType(String superType)
    {
        this.superType = superType;
    }

    public String getLoader()
    {
        return loader;
    }

    public void setLoader(String loader)
    {
        this.loader = loader;
    }

    public String getDomain()
    {
        return domain;
    }

    public void setDomain(String domain)
    {
        this.domain = domain;
    }
}
