/*
 * Fixed after construction; only the letter has a getter, so index is stored but never read
 * through this class.
 */
package me.torrenor.mobilecg.model;

/**
 * A letter row of the contact list, placed before the first contact whose name starts with it;
 * index is the header's number in the list.
 */
public class LetterHeader {
    private int index;
    private String letter;

    public LetterHeader(int index, String letter) {
        this.index = index;
        this.letter = letter;
    }

    public String getLetter() {
        return letter;
    }
}
