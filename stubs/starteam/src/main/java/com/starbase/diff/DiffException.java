// Stand-in for the StarTeam SDK's DiffException: two texts could not be compared.
package com.starbase.diff;

public class DiffException extends Exception {
	public DiffException(String message) {
		super(message);
	}
}
