/*
 * Holds a board's numeric id and name as public fields, with no behaviour.
 */
package com.zallatia.bo;

public class Board
{	
	public long id;
	public String name;
	
}
