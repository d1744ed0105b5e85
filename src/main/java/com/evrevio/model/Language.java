/*
 * Language name and code, with a flag for whether it is selected.
 */
package com.evrevio.model;

public class Language {
    public CharSequence langName;
    public CharSequence langCode;
    public boolean selected;
}
