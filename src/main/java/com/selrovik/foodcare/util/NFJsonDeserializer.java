/*
 * Builds a NutritionFact from a JSON object by reading each field by key through a separate plain
 * Gson instance, with special handling for score.
 */
package com.selrovik.foodcare.util;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.selrovik.foodcare.model.Nutrient;
import com.selrovik.foodcare.model.RealEdible;

import java.lang.reflect.Type;

public class NFJsonDeserializer implements JsonDeserializer<RealEdible.ExtraEdible.NutritionFact> {
    Gson gson;

    public NFJsonDeserializer() {
        // A plain Gson, not the passed context, decodes the fields, so adapters registered on the
        // calling Gson do not apply to them, including the nested Nutrient.
        gson = new Gson();
    }

    @Override
    public RealEdible.ExtraEdible.NutritionFact deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // json must be a JSON object; any other element fails this cast.
        JsonObject jsonObject = (JsonObject) json;
        RealEdible.ExtraEdible.NutritionFact nutritionFact = new RealEdible.ExtraEdible.NutritionFact();
        nutritionFact.nutritional_value = gson.fromJson(jsonObject.get("nutritional_value"), Float.class);
        nutritionFact.nutritional_value_rounded = gson.fromJson(jsonObject.get("nutritional_value_rounded"), String.class);
        nutritionFact.nutrient = gson.fromJson(jsonObject.get("nutrient"), Nutrient.class);
        nutritionFact.recommended_value = gson.fromJson(jsonObject.get("recommended_value"), String.class);
        nutritionFact.nutritional_difference = gson.fromJson(jsonObject.get("nutritional_difference"), String.class);
        JsonElement jsonElementScore = jsonObject.get("score");
        // Score keeps three cases apart: an absent key gives Java null, an explicit JSON null
        // gives the four-letter string "null", and anything else gives its string form, so 7
        // becomes "7".
        if (jsonElementScore == null) {
            nutritionFact.score = null;
        } else if (jsonElementScore.isJsonNull()) {
            nutritionFact.score = "null";
        } else {
            nutritionFact.score = jsonElementScore.getAsString();
        }
        return nutritionFact;
    }
}
