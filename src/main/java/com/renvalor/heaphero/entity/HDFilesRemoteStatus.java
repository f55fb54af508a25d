/*
 * Records two flags saying whether the heap dump file and its JSON result are to be stored
 * remotely, with equals, hashCode and toString all based on both flags.
 */
package com.renvalor.heaphero.entity;

public class HDFilesRemoteStatus
{
    /**
     * Names for true and false, usable as constructor arguments.
     */
    public static boolean UPLOAD = true;
    public static boolean NO_UPLOAD = false;

    private boolean storeHDFileRemotely;
    private boolean storeHDJSONRemotely;

    public HDFilesRemoteStatus(boolean storeHDFileRemotely, boolean storeHDJSONRemotely)
    {
        super();
        this.storeHDFileRemotely = storeHDFileRemotely;
        this.storeHDJSONRemotely = storeHDJSONRemotely;
    }

    public boolean isStoreHDFileRemotely()
    {
        return storeHDFileRemotely;
    }

    public void setStoreHDFileRemotely(boolean storeHDFileRemotely)
    {
        this.storeHDFileRemotely = storeHDFileRemotely;
    }

    public boolean isStoreHDJSONRemotely()
    {
        return storeHDJSONRemotely;
    }

    public void setStoreHDJSONRemotely(boolean storeHDJSONRemotely)
    {
        this.storeHDJSONRemotely = storeHDJSONRemotely;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false, so each of the
        // four flag combinations gets a distinct hash. For example, both true gives
        // 31*(31+1231)+1231 = 40353.
        result = prime * result + (storeHDFileRemotely ? 1231 : 1237);
        result = prime * result + (storeHDJSONRemotely ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires the exact same runtime class, so a subclass instance never equals a plain one.
        if (getClass() != obj.getClass())
            return false;
        HDFilesRemoteStatus other = (HDFilesRemoteStatus) obj;
        if (storeHDFileRemotely != other.storeHDFileRemotely)
            return false;
        if (storeHDJSONRemotely != other.storeHDJSONRemotely)
            return false;
        return true;
    }

    @Override
    public String toString()
    {
        return "HDFilesRemoteStatus [storeHDFileRemotely=" + storeHDFileRemotely + ", storeHDJSONRemotely=" + storeHDJSONRemotely + "]";
    }
}
