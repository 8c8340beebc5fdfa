/*
 * Three possible answers, with ordinals No 0, HalfVistOnly 1 and Yes 2.
 */
package ru.bravevan.preference.model;

public enum CanVist {
    No,

    HalfVistOnly,

    Yes
}
