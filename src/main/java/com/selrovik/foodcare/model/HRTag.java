/*
 * Tag text with an id and a custom flag, used in HRResource.
 */
package com.selrovik.foodcare.model;

import java.io.Serializable;

public class HRTag implements Serializable {

	public boolean custom;
	
	public int id;
	
	public String tag;

}
