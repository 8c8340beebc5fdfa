/*
 * Describes one on/off convention setting for display. It stores the convention type, the
 * parameter and the current value, and fixes the labels for the true and false choices when it is
 * built. The title comes from the parameter's label(), and setValue changes only the value,
 * leaving both labels as they were.
 */
package ru.bravevan.preference.model;

import app.game.ConventionRules;

public class ConventionSwitchDescriptor {
    ConventionRules.ConventionType conventionKind;
    ConventionRules.ConventionParam property;
    boolean value;
    String trueTitle;
    String falseTitle;

    public ConventionSwitchDescriptor(ConventionRules.ConventionType conType,
                                      ConventionRules.ConventionParam property, boolean value) {
        conventionKind = conType;
        this.property = property;
        this.value = value;

        // Switching on a null property throws NullPointerException.
        switch (property) {
            // Both progress-pass parameters take their labels from ConventionRules for the given
            // convention type, so a descriptor built for one type keeps that type's wording.
            case CPProgressPassesExit:
                trueTitle = ConventionRules.exitPassesText(conventionKind, true);
                falseTitle = ConventionRules.exitPassesText(conventionKind, false);
                break;
            case CPProgressPassesPrice:
                trueTitle = ConventionRules.passesPriceText(conventionKind, true);
                falseTitle = ConventionRules.passesPriceText(conventionKind, false);
                break;
            // These three parameters use plain yes and no labels that do not depend on the
            // convention type.
            case CPPrikupBonus:
                trueTitle = "Да";
                falseTitle = "Нет";
                break;
            case CPExitPassesByUnvisted:
                trueTitle = "Да";
                falseTitle = "Нет";
                break;
            case CPHalfResponsibleVist:
                trueTitle = "Да";
                falseTitle = "Нет";
                break;
            // Any other parameter leaves both titles null, so callers of getTrueTitle and
            // getFalseTitle must handle null.
            default:
                break;
        }

    }

    public String getFalseTitle() { return falseTitle; }

    public ConventionRules.ConventionParam getProperty() { return property; }

    public String getTitle() { return property.label(); }

    public String getTrueTitle() { return trueTitle; }

    public boolean getValue() { return value; }

    public void setValue(boolean value) {
        this.value = value;
    }
}
