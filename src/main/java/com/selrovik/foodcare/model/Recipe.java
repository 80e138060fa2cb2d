/*
 * Recipe entry with an author, source, instructions, flags, and prep and cook times split into
 * amount and unit strings. Its RecipeEdible holds the names, pictures and score.
 */
package com.selrovik.foodcare.model;

import java.io.Serializable;

/**
 * This class is used to store the recipe data.
 */
public class Recipe extends ListItem implements Serializable {

	public RecipeEdible edible;

	public String author;

	public String brief_description;

	public String cook_time;

	public String cook_time_units;

	public String instructions;

	public boolean adapted;

	public boolean original_recipe;

	public String prep_time;

	public String prep_time_units;

	public String source;

	public String updated_at;
}
