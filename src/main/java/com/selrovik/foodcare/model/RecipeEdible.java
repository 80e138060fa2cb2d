/*
 * Edible fields shared by recipes, grocery items and ExtraEdible, such as names, three picture
 * sizes, serving data and a nullable score.
 */
package com.selrovik.foodcare.model;

import java.io.Serializable;

public class RecipeEdible extends ListItem implements Serializable {

	public String brand_name;

	public String description;

	public String name;

	public String common_name;

	public String servings_per;

	public String picture_medium;

	public String picture_original;

	public String picture_thumbnail;

	public String serving_size_description;

	public Double score;

	public String type;

	public String gram_weight;
}
