package com.dorbefen.locationmanager.data;

/**
 * The store that a LocationModel's caller hands in: it removes or unlocks the record.
 */
public interface LocationDAO {

    Boolean destroy(LocationModel location);

    Boolean unlock(LocationModel location);
}
