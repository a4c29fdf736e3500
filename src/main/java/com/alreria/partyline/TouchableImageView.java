/*
 * Declares an empty public class with no members.
 */
package com.alreria.partyline;

public class TouchableImageView {
}
