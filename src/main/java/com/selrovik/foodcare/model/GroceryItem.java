/*
 * Adds nothing to RecipeEdible and only gives grocery items their own type.
 */
package com.selrovik.foodcare.model;

public class GroceryItem extends RecipeEdible {
}
