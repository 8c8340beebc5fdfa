/*
 * Three outcome kinds, with ordinals 0 to 2 in the order declared.
 */
package ru.bravevan.preference.model;

public enum OutcomeType {
        OutcomeNone,

        OutcomeAllToPlayer,
        OutcomeAllToVister
}
