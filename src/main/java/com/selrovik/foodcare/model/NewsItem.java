/*
 * News entry that adds an author, title, description, link and publication time to ListItem's ids.
 */
package com.selrovik.foodcare.model;

import java.io.Serializable;

public class NewsItem extends ListItem implements Serializable {

	public String author;

	public String description;

	public String link;

	public String published_at;

	public String title;
}
