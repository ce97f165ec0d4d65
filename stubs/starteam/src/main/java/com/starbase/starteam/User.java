// Stand-in for the StarTeam SDK's User: a name from the repository's users.properties.
package com.starbase.starteam;

public class User {
	private final String name;

	User(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
