// Stand-in for the StarTeam SDK's DisembodiedItemException: the item is gone from the repository.
package com.starbase.starteam;

public class DisembodiedItemException extends RuntimeException {
	public DisembodiedItemException(String message) {
		super(message);
	}
}
