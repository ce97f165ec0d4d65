/*
 * Entry point: builds the adaptor from the environment and runs its selected mode.
 */
package com.ibm.rational.brinonix.adaptor.starteam;

public class StarTeamInterface 
{
	public static void main(String[] args) 
	{
		BrinoNixAdaptor bfa = new BrinoNixAdaptor();
		bfa.process();		
	}
}
