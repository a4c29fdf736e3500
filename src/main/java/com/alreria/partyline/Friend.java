/*
 * Plain record of a friend's display name and numeric user ID.
 */
package com.alreria.partyline;

public class Friend {
	String displayName;
	long userID;
}
