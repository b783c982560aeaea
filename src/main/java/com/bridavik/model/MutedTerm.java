/*
 * Plain record of one muted term and its subterm, with an id and a mute-until value.
 */
package com.bridavik.model;

public class MutedTerm {

	public long id;
	public String term;
	public String subterm;
	public long muted_until;
	
	public MutedTerm(long ID, String Term, String Subterm, long Muted_until)
	{
		this.id = ID;
		term = Term;
		subterm = Subterm;
		muted_until = Muted_until;
	}

}
