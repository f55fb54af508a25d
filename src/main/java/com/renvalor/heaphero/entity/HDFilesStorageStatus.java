/*
 * Records where each of three artefacts is placed (the heap dump file, its JSON result and an
 * Eclipse file), as one remote and one local storage position per artefact. The constructors fill
 * progressively larger subsets: first the two remote positions, then also the two local ones, then
 * also the Eclipse pair. Anything not passed stays null and can be set later through the setters.
 * equals, hashCode and toString cover all six positions.
 */
package com.renvalor.heaphero.entity;

import com.renvalor.entity.LocalStoragePosition;
import com.renvalor.entity.RemoteStoragePosition;

public class HDFilesStorageStatus
{
    private RemoteStoragePosition storeHDFileRemotely;
    private LocalStoragePosition storeHDFileLocally;

    /**
     * The Eclipse pair is set only by the six-argument constructor or by the setters.
     */
    private RemoteStoragePosition storeEclipseFileRemotely;
    private LocalStoragePosition storeEclipseFileLocally;

    private RemoteStoragePosition storeHDJSONRemotely;
    private LocalStoragePosition storeHDJSONLocally;

    /**
     * Sets only the two remote positions; both local positions and both Eclipse positions stay
     * null.
     */
    public HDFilesStorageStatus(RemoteStoragePosition storeHDFileRemotely, RemoteStoragePosition storeHDJSONRemotely)
    {
        super();
        this.storeHDFileRemotely = storeHDFileRemotely;
        this.storeHDJSONRemotely = storeHDJSONRemotely;
    }

    public HDFilesStorageStatus(RemoteStoragePosition storeHDFileRemotely, RemoteStoragePosition storeHDJSONRemotely, LocalStoragePosition storeHDFileLocally,
            LocalStoragePosition storeHDJSONLocally)
    {
        super();
        this.storeHDFileRemotely = storeHDFileRemotely;
        this.storeHDFileLocally = storeHDFileLocally;
        this.storeHDJSONRemotely = storeHDJSONRemotely;
        this.storeHDJSONLocally = storeHDJSONLocally;
    }

    /**
     * The arguments are the three remote positions (HD, JSON, Eclipse) followed by the three local
     * ones in the same order, which differs from the field order. It delegates to the
     * four-argument constructor for the HD and JSON positions before setting the Eclipse pair.
     */
    public HDFilesStorageStatus(RemoteStoragePosition storeHDFileRemotely, RemoteStoragePosition storeHDJSONRemotely, RemoteStoragePosition storeEclipseFileRemotely,
            LocalStoragePosition storeHDFileLocally, LocalStoragePosition storeHDJSONLocally, LocalStoragePosition storeEclipseFileLocally)
    {
        this(storeHDFileRemotely, storeHDJSONRemotely, storeHDFileLocally, storeHDJSONLocally);
        this.storeEclipseFileRemotely = storeEclipseFileRemotely;
        this.storeEclipseFileLocally = storeEclipseFileLocally;
    }

    public RemoteStoragePosition getStoreHDFileRemotely()
    {
        return storeHDFileRemotely;
    }

    public LocalStoragePosition getStoreHDFileLocally()
    {
        return storeHDFileLocally;
    }

    public void setStoreHDFileLocally(LocalStoragePosition storeHDFileLocally)
    {
        this.storeHDFileLocally = storeHDFileLocally;
    }

    public LocalStoragePosition getStoreHDJSONLocally()
    {
        return storeHDJSONLocally;
    }

    public void setStoreHDJSONLocally(LocalStoragePosition storeHDJSONLocally)
    {
        this.storeHDJSONLocally = storeHDJSONLocally;
    }

    public void setStoreHDFileRemotely(RemoteStoragePosition storeHDFileRemotely)
    {
        this.storeHDFileRemotely = storeHDFileRemotely;
    }

    public RemoteStoragePosition getStoreHDJSONRemotely()
    {
        return storeHDJSONRemotely;
    }

    public void setStoreHDJSONRemotely(RemoteStoragePosition storeHDJSONRemotely)
    {
        this.storeHDJSONRemotely = storeHDJSONRemotely;
    }

    public RemoteStoragePosition getStoreEclipseFileRemotely()
    {
        return storeEclipseFileRemotely;
    }

    public void setStoreEclipseFileRemotely(RemoteStoragePosition storeEclipseFileRemotely)
    {
        this.storeEclipseFileRemotely = storeEclipseFileRemotely;
    }

    public LocalStoragePosition getStoreEclipseFileLocally()
    {
        return storeEclipseFileLocally;
    }

    public void setStoreEclipseFileLocally(LocalStoragePosition storeEclipseFileLocally)
    {
        this.storeEclipseFileLocally = storeEclipseFileLocally;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Each null position contributes 0. The six values are folded in Eclipse, HD, JSON order,
        // local before remote, using the usual 31-multiplier scheme.
        result = prime * result + ((storeEclipseFileLocally == null) ? 0 : storeEclipseFileLocally.hashCode());
        result = prime * result + ((storeEclipseFileRemotely == null) ? 0 : storeEclipseFileRemotely.hashCode());
        result = prime * result + ((storeHDFileLocally == null) ? 0 : storeHDFileLocally.hashCode());
        result = prime * result + ((storeHDFileRemotely == null) ? 0 : storeHDFileRemotely.hashCode());
        result = prime * result + ((storeHDJSONLocally == null) ? 0 : storeHDJSONLocally.hashCode());
        result = prime * result + ((storeHDJSONRemotely == null) ? 0 : storeHDJSONRemotely.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires the exact same runtime class, so a subclass never equals a base instance.
        if (getClass() != obj.getClass())
            return false;
        HDFilesStorageStatus other = (HDFilesStorageStatus) obj;
        // Compares each position with == rather than equals, so two statuses match only when every
        // slot holds the very same position instance or null in both.
        if (storeEclipseFileLocally != other.storeEclipseFileLocally)
            return false;
        if (storeEclipseFileRemotely != other.storeEclipseFileRemotely)
            return false;
        if (storeHDFileLocally != other.storeHDFileLocally)
            return false;
        if (storeHDFileRemotely != other.storeHDFileRemotely)
            return false;
        if (storeHDJSONLocally != other.storeHDJSONLocally)
            return false;
        if (storeHDJSONRemotely != other.storeHDJSONRemotely)
            return false;
        return true;
    }

    @Override
    public String toString()
    {
        // Lists the six positions grouped by artefact, remote before local.
        return "HDFilesStorageStatus [storeHDFileRemotely=" + storeHDFileRemotely + ", storeHDFileLocally=" + storeHDFileLocally + ", storeEclipseFileRemotely="
                + storeEclipseFileRemotely + ", storeEclipseFileLocally=" + storeEclipseFileLocally + ", storeHDJSONRemotely=" + storeHDJSONRemotely + ", storeHDJSONLocally="
                + storeHDJSONLocally + "]";
    }
}
