package com.selrovik.foodcare.model;

import java.io.Serializable;

/**
 * This class is used to store the nutrient data.
 */
public class Nutrient implements Serializable {

	public String name;

	public String common_name;
	 
	/**
	 * Boxed, so an absent id or sort order stays null.
	 */
	public Integer nutrient_id;

    public String measurement_unit;
    
    public Integer sort_order;
    
}
