/*
 * Zipcode with coordinates that Gson Expose filtering reads but never writes.
 */
package com.selrovik.foodcare.model;

import com.google.gson.annotations.Expose;

public class AddressAttributes {

	@Expose(serialize = false)
	public Double latitude;

	@Expose(serialize = false)
	public Double longitude;

	public String zipcode;
}
