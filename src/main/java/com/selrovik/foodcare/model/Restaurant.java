/*
 * Restaurant with an address, cuisine types, phones, tags and scored dishes. Each nested type is
 * an inner class, so it holds a reference to its Restaurant. Serializing one dish therefore also
 * writes the whole restaurant.
 */
package com.selrovik.foodcare.model;

import java.io.Serializable;
import java.util.List;

public class Restaurant implements Serializable {

	public class Address implements Serializable {

		public String address_type;

		public String city;

		public String country;

		public double distance;

		public long id;

		public double latitude;

		public double longitude;

		public String state;

		public String street1;

		public String street2;

		public String zipcode;
	}

	public class CuisineType implements Serializable {

		public long id;

		public String name;
	}

	public class Dish implements Serializable {

		public String description;

		public long id;

		public String name;

		public String res_name;

		/**
		 * This is a primitive double, unlike RecipeEdible's Double score, so a missing score reads
		 * as 0.0.
		 */
		public double score;

		public String serving_size_description;

		public int servings_per;

		public List<Tag> tags;

		public String type;
	}

	public class Phone implements Serializable {

		public long id;

		public String number;

		public String phone_type;
	}

	public class Tag implements Serializable {

		public String logo_url;

		public String name;

		public String tagger;
	}

	public Address address;

	public List<CuisineType> cuisine_types;

	public List<Dish> dishes;

	public long id;

	public int matched_dishes;

	public int menu_id;

	public String name;

	public List<Phone> phones;

	public List<Tag> tags;

}
