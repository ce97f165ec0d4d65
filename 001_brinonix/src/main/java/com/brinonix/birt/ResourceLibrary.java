/*
 * Declares library operations with a no-argument constructor; every method takes no arguments,
 * returns nothing and has an empty body.
 */
package com.brinonix.birt;

public class ResourceLibrary {
	
	public ResourceLibrary(){
		
	}
	
	public void createLibrary(){
		
	}
	
	public void addDataSource(){
		
		
	}
	
	public void addDataSet(){
		
		
	}
	
	public void openLibrary(){
		
	}
	
	public void getDataSource(){
		
	}
	
	public void getDataSets(){
		
	}
	
	public void saveLibrary(){
		
	}
}
