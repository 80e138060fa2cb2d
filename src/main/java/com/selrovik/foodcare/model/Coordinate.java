package com.selrovik.foodcare.model;

/**
 * This class is used to store the coordinate.
 */
public class Coordinate {

	/**
	 * Latitude.
	 */
	public double latitude;

	/**
	 * Longitude.
	 */
	public double longitude;
}
