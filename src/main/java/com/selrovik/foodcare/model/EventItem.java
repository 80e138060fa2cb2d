/*
 * Event entry that adds text, start and end strings, an owner, an address and a picture to
 * ListItem's ids.
 */
package com.selrovik.foodcare.model;

import java.io.Serializable;

/**
 * This class is used to store the events data.
 */
public class EventItem extends ListItem implements Serializable{

	public Address address;

	public String description;

	public String end_dt;

	public String owner;

	public Picture picture;

	public String start_dt;

	public String subTitle;

	public String title;

	public String url;

	/**
	 * This is an inner class, so serializing it also writes the enclosing EventItem.
	 */
	public class Address implements Serializable {

		public String city;

		public String latitude;

		public String location_name;

		public String longitude;

		public String state;

		public String street1;

		public String street2;

		public String zipcode;
	}

	public class Picture implements Serializable {

		public String medium;
	}
}
