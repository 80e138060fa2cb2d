/*
 * Resource entry with a title, owner, contact details, url and a list of HRTag objects, which are
 * also Serializable.
 */
package com.selrovik.foodcare.model;

import java.io.Serializable;
import java.util.List;

public class HRResource implements Serializable {

	public int id;
	
	public int hometown_id;

	public String owner;

	public String title;

	public String description;

	public String contact_email;

	public String contact_phone;

	public String details;

	public String type;

	public String url;

	public String tip_provider;
	
	public List<HRTag> tags;

}
