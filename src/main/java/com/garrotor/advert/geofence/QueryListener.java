/*
 * NearbyRegionsTask calls either onQueryResult with the stored regions or onQueryError.
 */
package com.garrotor.advert.geofence;

import java.util.List;

/**
 * Receives the outcome of a query of the region server, on the main thread.
 */
interface QueryListener {

    void onQueryResult(List result);

    void onQueryError(Exception ex);

}
