package com.selrovik.foodcare.model;

/**
 * Sign-in credentials. Serialised with Gson, so the field names are the JSON keys sent in the
 * "user" form field.
 */
public class UserLogin {

	public String email;

	public String password;

	public UserLogin(String email, String password) {
		this.email = email;
		this.password = password;
	}
}
