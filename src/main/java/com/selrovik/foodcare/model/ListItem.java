package com.selrovik.foodcare.model;

import java.io.Serializable;

/**
 * This class is used to store the data common between the news, events,
 * recipes and edibles.
 */
public class ListItem implements Serializable {

	/**
	 * Shared by news, events, recipes and edibles, so changing a field here changes all of them.
	 */
	public long id;
	
	public int user_id;
}
