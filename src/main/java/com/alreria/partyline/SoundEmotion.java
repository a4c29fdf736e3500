/*
 * Pairs a name with a checked flag, both package-visible fields.
 */
package com.alreria.partyline;

public  class SoundEmotion {
    String name;
    boolean checked;
}
