/*
 * Static distance helpers over Maps LatLng values, all built on Location.distanceBetween:
 * distances in several units, meters per degree at a point, degree spans for a radius, and a
 * near-equality test.
 */
package com.peldaria.qummute.model;

import com.google.android.gms.maps.model.LatLng;

public class Coordinates
{
	public static double distanceInMeters(LatLng coordinate1, LatLng coordinate2)
	{
		// distanceBetween writes its result into element 0 of a caller-supplied array.
		float[] distance = new float[1];
		android.location.Location.distanceBetween(coordinate1.latitude, coordinate1.longitude, coordinate2.latitude, coordinate2.longitude, distance);
		return distance[0];
	}
	
	public static double distanceInKilometers(LatLng coordinate1, LatLng coordinate2)
	{
		return distanceInMeters(coordinate1, coordinate2) / 1000;
	}
	
	public static double distanceInMiles(LatLng coordinate1, LatLng coordinate2)
	{
		// miles per kilometer
		return distanceInKilometers(coordinate1, coordinate2) * .6213709712028503;
	}
	
	public static double metersPerDegreeLatitudeAtCoordinate(LatLng coordinate)
	{
		// The two points lie half a degree on either side, so their distance covers one full
		// degree.
		LatLng oneDegreeNorth = new LatLng(coordinate.latitude + .5, coordinate.longitude);
		LatLng oneDegreeSouth = new LatLng(coordinate.latitude - .5, coordinate.longitude);
		return distanceInMeters(oneDegreeSouth, oneDegreeNorth);
	}
	
	public static double metersPerDegreeLongitudeAtCoordinate(LatLng coordinate)
	{
		LatLng oneDegreeEast = new LatLng(coordinate.latitude, coordinate.longitude + .5);
		LatLng oneDegreeWest = new LatLng(coordinate.latitude, coordinate.longitude - .5);
		return distanceInMeters(oneDegreeWest, oneDegreeEast);
	}
	
	public static double latitudeSpanForCoordinateAndRadius(LatLng coordinate, double radius)
	{
		// Gives the degrees covering the whole diameter; for example, a 500 m radius at about
		// 111,000 m per degree gives about 0.009 degrees.
		return (radius * 2) / metersPerDegreeLatitudeAtCoordinate(coordinate);
	}
	
	public static double longitudeSpanForCoordinateAndRadius(LatLng coordinate, double radius)
	{
		return (radius * 2) / metersPerDegreeLongitudeAtCoordinate(coordinate);
	}
	
	public static boolean coordinatesApproximatelyTheSame(LatLng coordinate1, LatLng coordinate2)
	{
		// Points closer than 10 meters count as the same place.
		return distanceInMeters(coordinate1, coordinate2) < 10;
	}
}
