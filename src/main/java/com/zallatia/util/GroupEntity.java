/*
 * Holds a named group with an id and a list of named items.
 */
package com.zallatia.util;

import java.util.ArrayList;
import java.util.List;

public class GroupEntity {
	public long id;
	public String Name;

	public List<GroupItemEntity> GroupItemCollection = new ArrayList<GroupItemEntity>();

	public class GroupItemEntity {
		public long id;
		public String Name;
	}
}
