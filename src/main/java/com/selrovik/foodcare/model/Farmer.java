/*
 * Farmer listing with a name, type, schedule, transport and media links, and an address. It also
 * has one boolean for each item or payment option offered. Because these are primitives, each
 * boolean reads as false until a value is set.
 */
package com.selrovik.foodcare.model;

import java.io.Serializable;

public class Farmer implements Serializable {

	/**
	 * Address is an inner class, so serializing it also writes the enclosing Farmer.
	 */
	public Address address;

	public boolean accept_cc;

	public boolean baked_goods;

	public boolean beans;

	public boolean cheese;

	public boolean coffee;

	public boolean crafts;

	public boolean eggs;

	public String facebook_url;

	public boolean flowers;

	public boolean fruit;

	public boolean grains;

	public boolean herbs;

	public boolean honey;

	public boolean jams;

	public boolean juices;

	public boolean live_music;

	public boolean maple;

	public boolean meat;

	public boolean mushrooms;

	public String name;

	public boolean nursery;

	public boolean nuts;

	public boolean organic;

	public String other_media_url;

	public boolean pet_food;

	public boolean plants;

	public boolean poultry;

	public boolean prepared;

	public String public_transportation;

	public String schedule_text;

	public boolean seafood;

	public boolean senior_nutrition_program;

	public boolean sfmnp;

	public boolean snap;

	public boolean soap;

	/**
	 * This is kept apart from address.street1, and nothing in this class keeps the two in step.
	 */
	public String street1;

	public boolean tofu;

	public boolean trees;

	public String twitter_url;

	public String type;

	public String url;

	public boolean vegetables;

	public boolean wic_cash;

	public boolean wic_participation;

	public boolean wild_harvested;

	public boolean wine;

	public String youtube_url;

	public class Address implements Serializable {

		public long id;

		public String address_type;

		public String street1;

		public String street2;

		public String city;

		public String state;

		public String country;

		public String zipcode;

		/**
		 * These are primitive doubles, so an unset coordinate or distance reads as 0.0 rather than
		 * null and cannot be told apart from a real zero.
		 */
		public double longitude;

		public double latitude;

		public double distance;
	}
}
