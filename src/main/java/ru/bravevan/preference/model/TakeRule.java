/*
 * Plain holder whose constructor sets its five public fields directly from its arguments.
 */
package ru.bravevan.preference.model;

public class TakeRule {
    public String pattern;
    public String setup;
    public String special;
    public Integer happiness;
    public int result;

    public TakeRule(String pat, String set, String spec, Integer happ, int res) {
        pattern = pat;
        setup = set;
        special = spec;
        happiness = happ;
        result = res;
    }
}
