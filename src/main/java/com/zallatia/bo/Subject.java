package com.zallatia.bo;

public class Subject{
	public long id;
	public String name;
		
}
