/*
 * Account data with name, email, password, a profile and a weight loss factor. Both nested objects
 * start non-null, and the weight loss factor defaults to id 1.
 */
package com.selrovik.foodcare.model;

import com.google.gson.annotations.Expose;

public class AccountInfo {

	@Expose(serialize = false)
	public AddressAttributes address;

	public String email;

	public UserProfile profile = new UserProfile();

	public String first_name;

	public String last_name;

	public String password;

	public int weight_loss_factor_id;

	public WeightLossFactor weight_loss_factor = new WeightLossFactor();

	public class UserProfile {

		@Expose(serialize = false)
		public AddressAttributes address_attributes = new AddressAttributes();

		public String activity_level;

		/**
		 * Under Gson's Expose filtering this is read but not written, while birthdate_mdy is
		 * written.
		 */
		@Expose(serialize = false)
		public String birthdate;
		
		public String birthdate_mdy;

		public String gender;

		public String height;

		public int[] profession_ids;
		
		public int[] sub_condition_ids;

		public String weight;
	}

	public static class WeightLossFactor {

		public int id = 1;

		public String name = "";
	}

}
