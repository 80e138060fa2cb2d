/*
 * Named condition with sort order, two flags and its sub-conditions, each holding an id, name,
 * order and preChecked flag.
 */
package com.selrovik.foodcare.model;

import java.util.ArrayList;

public class Condition {

	public boolean has_guidelines;

	public boolean allow_multiple_sub_conditions;

	public ArrayList<SubCondition> sub_conditions;

	public int id;

	public String name;

	public int sort_order;
	
	public static class SubCondition {
		
		public int id;
		
		public String name;
		
		public int sort_order;
		
		public boolean preChecked;
		
	}
}
