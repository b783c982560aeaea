/*
 * Finds places near the current position, reusing the previous set when the position is no more
 * than 5 km from where that set was fetched. The caller passes the last set and its coordinates in
 * the params and gets back the set to use and the coordinates it belongs to, so copying the result
 * into the next call's params keeps the reuse working. Errors are stored in the result for
 * BaseAsyncTask to report.
 */
package com.bridavik.net.tasks;

import com.bridavik.BridavikApplication;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.model.twitter.Place;

import java.util.List;

public class GetPlacesAsyncTask extends BaseAsyncTask<GetPlacesAsyncTask.GetPlacesAsyncTaskParams, GetPlacesAsyncTask.GetPlacesResult> {
	
	public static class GetPlacesResult extends ExceptionHolder {
		public double placesLastLatitude;
		public double placesLastLongitude;
		public List<Place> lastPlacesSet;
	}
	
	public static class GetPlacesAsyncTaskParams {
		public double currentLatitude;
		public double currentLongitude;
		public double placesLastLatitude;
		public double placesLastLongitude;
		public List<Place> lastPlacesSet;
	}
	
	public GetPlacesAsyncTask(BridavikApplication application) {
		super(application);
	}
	
	public GetPlacesAsyncTask(TwitterApiPlus twitterApiPlus) {
	    super(twitterApiPlus);
	}
	
	@Override
	public GetPlacesResult inBackground(GetPlacesAsyncTaskParams... params) {
		// A null return here reaches the listener as success(null).
		if (params == null || params.length == 0 || getTwitterApiPlus() == null) {
			return null;
		}
		
		GetPlacesAsyncTaskParams taskParams = params[0];
		
		GetPlacesResult result = new GetPlacesResult();
		
		try {
			
			DistanceCalculator distanceCalculator = new DistanceCalculator();
			
			double km;
			double[] point1 = new double[2];
			double[] point2 = new double[2];
			point1[0] = taskParams.placesLastLatitude;
			point1[1] = taskParams.placesLastLongitude;
			point2[0] = taskParams.currentLatitude;
			point2[1] = taskParams.currentLongitude;			
			// Haversine distance in meters, converted to km. For example, moving 0.05 degrees of
			// latitude gives about 5561 m, or 5.56 km, which is over the limit and forces a fetch.
			// Because the test below is !(km > 5), exactly 5 km or a NaN distance also reuses the
			// set.
			km = distanceCalculator.CalculationByDistance(point1, point2) / 1000;
			
			// reuse the last places while the position has not moved far enough
			if ( !(km > 5) && taskParams.lastPlacesSet != null ) {
			    result.lastPlacesSet = taskParams.lastPlacesSet;
			    result.placesLastLatitude = taskParams.placesLastLatitude;  
			    result.placesLastLongitude = taskParams.placesLastLongitude;
			} else {
			    try {
			        // If getPlaces throws, searchPlaces is tried for the same position; if that
			        // also throws, the outer catch records the exception and the result's
			        // coordinates stay 0.
			        result.lastPlacesSet = BridavikApplication.getApp().getCachedApi().getTwitterApi().getPlaces(taskParams.currentLatitude, taskParams.currentLongitude);
			    } catch (Exception ex) {
			        result.lastPlacesSet = BridavikApplication.getApp().getCachedApi().getTwitterApi().searchPlaces(taskParams.currentLatitude, taskParams.currentLongitude);
			    }
			    result.placesLastLatitude = taskParams.currentLatitude;  
			    result.placesLastLongitude = taskParams.currentLongitude;      
			}
		
		} catch (Exception e) {
			result.setException(e);
		}
		
		return result;
	}
	
	/**
	 * Haversine great-circle distance between two {latitude, longitude} pairs in degrees, returned
	 * in meters on a sphere of radius EARTH_RADIUS_IN_METERS.
	 */
	private static class DistanceCalculator {
	    private static double EARTH_RADIUS_IN_METERS = 6372797.560856;

	    public double CalculationByDistance(double[] point1, double[] point2) {
	        double lat1 = (point1[0]), lng1 = point1[1], lat2 = point2[0], lng2 = point2[1];

	        double latDiffRad = Math.toRadians(lat2 - lat1);
	        double lngDiffRad = Math.toRadians(lng2 - lng1);

	        double latDiffSquaredSin = Math.sin(latDiffRad / 2);
	        latDiffSquaredSin = latDiffSquaredSin * latDiffSquaredSin;
	        double lat1Lat2CosMulti = (Math.cos(Math.toRadians(lat1))) * Math.cos(Math.toRadians(lat2));

	        // a is the squared half-chord, and c = 2·asin(√a) is the central angle in radians, so
	        // identical points give 0.
	        double a = latDiffSquaredSin + lat1Lat2CosMulti * Math.sin(lngDiffRad / 2) * Math.sin(lngDiffRad / 2);

	        double c = 2 * Math.asin(Math.sqrt(a));

	        return c * EARTH_RADIUS_IN_METERS;
	    }       
	}
}
