/*
 * Force and happiness pair copied from a matched rule, or zeros when none applies.
 */
package ru.bravevan.preference.model;

public class OpponentForceResult {
    public int force;
    public int happiness;

    public OpponentForceResult(int force, int happiness) {
        this.force = force;
        this.happiness = happiness;
    }
}
