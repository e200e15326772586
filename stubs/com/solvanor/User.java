// Stand-in for the Skype client API: a user is only its id.
package com.solvanor;

public class User {
	private String id;

	public User(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
