/*
 * Guideline for one nutrient, with day and meal goals as strings, a nullable score and a USDA sort
 * order.
 */
package com.selrovik.foodcare.model;

import java.io.Serializable;

public class Guideline implements Serializable {

	public GLNutrient nutrient;

	public String attribute_name;

	public String nutrient_goal_day;

	public String nutrient_goal_meal;

	public Double score;
	
	public String type;

	public class GLNutrient extends Nutrient {

		public Integer usda_sort_order;
	}
}
