/*
 * Wraps instructions and an ExtraEdible, which is a RecipeEdible with guidelines, ingredients and
 * nutrition facts. NutritionInfo reads each NutritionFact to choose an icon and text.
 */
package com.selrovik.foodcare.model;

import java.io.Serializable;
import java.util.List;

public class RealEdible implements Serializable {

	public ExtraEdible edible;

	public String instructions;

	public static class ExtraEdible extends RecipeEdible implements Serializable {

		public List<Guideline> guidelines;

		public List<Ingredient> ingredients;

		public List<NutritionFact> nutritional_facts;

		public static class Ingredient implements Serializable {

			public String measurement_unit;

			public String measurement_weight;

			public String name;
		}

		public static class NutritionFact implements Serializable {

			public Nutrient nutrient;

			public String nutritional_difference;

			public Float nutritional_value;

			public String nutritional_value_rounded;

			public String recommended_value;

			/**
			 * NutritionInfo parses this with Double.valueOf whenever nutritional_value is
			 * non-null, so it must then hold a number.
			 */
			public String score;
		}
	}
}
