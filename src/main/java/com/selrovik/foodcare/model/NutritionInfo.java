package com.selrovik.foodcare.model;

import com.selrovik.foodcare.R;

/**
 * This class contains the information about a recipe or a food item.
 * It also has the logic to define which icon needs to be displayed.
 */
public class NutritionInfo {

	/**
	 * Description.
	 */
	public String description;

	/**
	 * Image Id depending on the score.
	 */
	public int imageId;

	/**
	 * Generate the correct image id based on the score.
	 */
	private void generateImageId(Double score) {
		// Bands include their lower bound: null or below 0 is missing, under 0.5 fails, under 0.75
		// and under 0.95 warn, under 1 nearly passes, and 1 or more passes. For example, 0.75
		// gives warning_75_94 and 0.95 gives passing_95_99.
		if (score == null)
			imageId = R.drawable.missing_nutrient;
		else if (score < 0) {
			imageId = R.drawable.missing_nutrient;
		} else if (score < 0.5) {
			imageId = R.drawable.fail_0_49;
		} else if (score < 0.75) {
			imageId = R.drawable.warning_50_74;
		} else if (score < 0.95) {
			imageId = R.drawable.warning_75_94;
		} else if (score < 1) {
			imageId = R.drawable.passing_95_99;
		} else {
			imageId = R.drawable.passing_100;
		}
	}

	/**
	 * Create an info object for DishWarning.
	 */
	public static NutritionInfo createDishWarning(double score) {
		// Takes a primitive double, so the score is never null here and the null branch of
		// generateImageId is never reached.
		NutritionInfo ni = new NutritionInfo();
		ni.generateImageId(score);

		// These thresholds mirror generateImageId so the text agrees with the icon. Change both
		// together.
		if (score < 0) {
			// The descriptions hold <b> tags and need HTML rendering to display as intended.
			ni.description = "<b>Information Missing.</b> There is not enough " +
					"nutrient information about this dish for us to properly " +
					"guide you. Please consider another item.";
		} else if (score < 0.5) {
			ni.description = "<b>Warning!</b> Not a match for your food cares." +
					" There are nutrients or other preferences well above, " +
					"below or are forbidden by your food cares.";
		} else if (score < 0.75) {
			ni.description = "<b>Caution.</b> Nutrients are above/below your" +
					" food cares, or information is missing. Please balance " +
					"other meals today.";
		} else if (score < 0.95) {
			ni.description = "<b>Good Match.</b> There are some nutrients " +
					"outside of your food cares. Please balance other meals today.";
		} else if (score < 1) {
			ni.description = "<b>Very Good Match.</b> There are a few " +
					"nutrients slightly outside your food cares.";
		} else {
			ni.description = "<b>Perfect Match!</b> This item meets all of" +
					" your food cares.";
		}
		return ni;
	}

	/**
	 * Create an info object for NIRecipeDetail.
	 */
	public static NutritionInfo createNIRecipeDetail(double score) {
		// Same bands as createDishWarning; only the wording says recipe instead of item or dish.
		NutritionInfo ni = new NutritionInfo();
		ni.generateImageId(score);

		if (score < 0) {
			ni.description = "<b>Information Missing.</b> There is not enough nutrient information about this dish for us to properly guide you. Please consider another recipe.";
		} else if (score < 0.5) {
			ni.description = "<b>Warning!</b> Not a match for your food cares. There are nutrients or other preferences well above, below or are forbidden by your food cares.";
		} else if (score < 0.75) {
			ni.description = "<b>Caution.</b> Nutrients are above/below your food cares, or information is missing. Please balance other meals today.";
		} else if (score < 0.95) {
			ni.description = "<b>Good Match.</b> There are some nutrients outside of your food cares. Please balance other meals today.";
		} else if (score < 1) {
			ni.description = "<b>Very Good Match.</b> There are a few nutrients slightly outside your food cares.";
		} else {
			ni.description = "<b>Perfect Match!</b> This recipe meets all of your food cares.";
		}
		return ni;
	}

	/**
	 * Create an info object for NIWarning.
	 */
	public static NutritionInfo createNIWarning(
			RealEdible.ExtraEdible.NutritionFact nutritionFact) {
		NutritionInfo nutritionInfo = new NutritionInfo();
		String nutritionName = null;
		// Chooses the verb to match the name, for example "Calories are" but "Sodium is". A null
		// common_name gives "null is".
		if ("Calories".equals(nutritionFact.nutrient.common_name))
			nutritionName = nutritionFact.nutrient.common_name + " are";
		else
			nutritionName = nutritionFact.nutrient.common_name + " is";
		
		// A null nutritional_value or a negative score shows the missing icon and text. The score
		// is read only when a value is present.
		if(nutritionFact.nutritional_value == null || Double.valueOf(nutritionFact.score) < 0) {
			nutritionInfo.generateImageId(null);
			nutritionInfo.description = "Information about " + nutritionName + " missing. There is not " +
					"enough information for us to properly guide you.";
		} else {
			// Double.valueOf throws if score is null or not numeric.
			double score = Double.valueOf(nutritionFact.score);
			nutritionInfo.generateImageId(score);

			if (score < 0.5) {
				nutritionInfo.description = "<b>Warning.</b> " + nutritionName + 
						" not a match. It is well above or below your care guidelines.";
			} else if (score >= 0.5 && score < 0.75) {
				nutritionInfo.description = "<b>Caution.</b>  " + nutritionName +
						"  above or below what is recommended by your care guidelines.";
			} else if (score >= 0.75 && score < 0.95) {
				nutritionInfo.description = "<b>Good Match.</b> " + nutritionName +
						" acceptably close to what is recommended by your care guidelines.";
			} else if (score >= 0.95 && score < 1) {
				nutritionInfo.description = "<b>Very Good Match.</b> " + nutritionName +
						" very close to what is recommended by your care guidelines.";
			} else {
				nutritionInfo.description = "<b>Perfect Match!</b> " + nutritionName +
						" within your care guidelines.";
			}
		}
		return nutritionInfo;

	}

	/**
	 * Create an info object for NINutrition.
	 */
	public static NutritionInfo createNINutrition(
			RealEdible.ExtraEdible.NutritionFact nutritionFact) {
		// description is never set here and stays null. imageId stays 0 when there is no
		// recommended value.
		NutritionInfo ni = new NutritionInfo();

		// Without a recommended value no image is set
		if (nutritionFact.recommended_value != null) {
			if (nutritionFact.nutritional_value == null) {
				ni.generateImageId(null);
			} else {
				// As in createNIWarning, a null or non-numeric score string throws here.
				ni.generateImageId(Double.valueOf(nutritionFact.score));
			}
		}

		return ni;
	}

}
