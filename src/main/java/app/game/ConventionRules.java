/*
 * Interprets a match's scoring convention: one of three ConventionType systems plus integer flags
 * stored under the ConventionParam key strings. The has… and …Amount methods resolve the system
 * through conventionOf. They then either read a flag from MatchData or apply a fixed rule for that
 * system. The …Text methods give display strings for the same choices. describeConvention joins
 * these results into one summary sentence, and defaultSettings builds the starting flag map.
 */
package app.game;

import android.content.Context;

import java.util.HashMap;

import ru.bravevan.preference.model.MatchData;

public class ConventionRules {
    public enum ConventionType {
        ConventionSochi,
        ConventionRostov,
        ConventionPiter;

        /**
         * Display names for the three systems. The final return is unreachable for enum constants
         * but required by the compiler.
         */
        @Override
        public String toString() {
            switch (this) {
                case ConventionSochi: return "Сочи";
                case ConventionRostov: return "Ростов";
                case ConventionPiter: return "Питер";
            }
            return "";
        }
    }


    public enum ConventionParam {
        CPSystem,
        CPProgressPassesExit,
        CPProgressPassesPrice,
        CPHalfResponsibleVist,
        CPExitPassesByUnvisted,
        CPPrikupBonus;

        /**
         * These strings are the lookup keys in settings maps and MatchData params, so changing one
         * makes existing lookups miss.
         */
        @Override
        public String toString() {
            switch (this) {
                case CPSystem: return "ConventionSystem";
                case CPProgressPassesExit: return "ProgressPassesExit";
                case CPProgressPassesPrice: return "ProgressPassesPrice";
                case CPHalfResponsibleVist: return "HalfResponsibleVist";
                case CPExitPassesByUnvisted: return "ExitPassesByUnvisted";
                case CPPrikupBonus: return "PrikupBonus";
            }
            return super.toString();
        }

        /**
         * Human-readable labels, separate from the key strings returned by toString.
         */
        public String label() {
            switch (this) {
                case CPSystem:
                    return "Конвенция";
                case CPProgressPassesExit:
                    return  "Выход из распасов";
                case CPProgressPassesPrice:
                    return  "Прогрессия распасов";
                case CPHalfResponsibleVist:
                    return "Полуответственный вист";
                case CPExitPassesByUnvisted:
                    return  "Выход по невисту";
                case CPPrikupBonus:
                    return  "Премия за прикуп";
            }
            return toString();
        }
    }

    // Конвенция
    public static ConventionType conventionFromMap(HashMap<String, Integer> conventions) {
        // The system is stored as a ConventionType ordinal. A missing key means 0, which is Sochi,
        // and an ordinal past the last constant also falls back to Sochi. Reordering the enum
        // changes what stored numbers mean.
        int key_no = 0;
        if (conventions.containsKey(ConventionParam.CPSystem.toString()))
            key_no = conventions.get(ConventionParam.CPSystem.toString());

        return (ConventionType.values().length > key_no) ? ConventionType.values()[key_no] : ConventionType.ConventionSochi;
    }

    public static ConventionType conventionOf(MatchData match) {
        // Same fallback as conventionFromMap, but the number is read from the match params.
        int key_no = match.getIntParam(ConventionParam.CPSystem.toString());
        return (ConventionType.values().length > key_no) ?
                ConventionType.values()[key_no] : ConventionType.ConventionSochi;
    }

    // Премия за прикуп (применяется Ростовом)
    public static boolean hasPrikupBonus(MatchData match) {
        ConventionType convention = conventionOf(match);
        // Only Rostov consults the flag; the other systems never award the bonus.
        if (convention == ConventionType.ConventionRostov)
            return match.getIntBoolParam(ConventionParam.CPPrikupBonus.toString());
        return false;
    }
    // Выход по невистованному контракту
    public static boolean hasExitPassesByUnvisted(MatchData match) {
        ConventionType convention = conventionOf(match);
        // Sochi leaves this to the flag, Piter never allows it, and Rostov always does.
        // hasHalfResponsibleVist follows the same pattern.
        if (convention == ConventionType.ConventionSochi)
            return match.getIntBoolParam(ConventionParam.CPExitPassesByUnvisted.toString());
        else if (convention == ConventionType.ConventionPiter)
            return false;
        else if (convention == ConventionType.ConventionRostov)
            return true;
        return false;
    }

    //Полуответственный вист
    public static boolean hasHalfResponsibleVist(MatchData match) {
        ConventionType convention = conventionOf(match);
        if (convention == ConventionType.ConventionSochi)
            return match.getIntBoolParam(ConventionParam.CPHalfResponsibleVist.toString());
        else if (convention == ConventionType.ConventionPiter)
            return false;
        else if (convention == ConventionType.ConventionRostov)
            return true;
        return false;
    }

    public static boolean isNotRostov(MatchData match) {
        return conventionOf(match) != ConventionType.ConventionRostov;
    }

    // Выход при распасах
    public static int passesExitAmount(MatchData match) {
        ConventionType convention = conventionOf(match);
        // Let n = passesGamesNum. Sochi progressive gives 0 for n = 1, 4, 7… and 5 otherwise, e.g.
        // n = 2 → 5. Sochi without progression gives 0. Piter progressive gives 5 for n = 1 and 10
        // beyond. Piter plain gives 0 at n = 1 and 5 beyond. Rostov, and any n ≤ 0, gives 0.
        if (convention == ConventionType.ConventionSochi)
            if(match.getIntBoolParam(ConventionParam.CPProgressPassesExit.toString()))
                if (match.passesGamesNum() > 0)
                    return (match.passesGamesNum() - 1) % 3 == 0 ? 0 : 5;
                else return 0;
            else return 0;
        else if (convention == ConventionType.ConventionPiter)
            if(match.getIntBoolParam(ConventionParam.CPProgressPassesExit.toString()))
                if (match.passesGamesNum() > 0)
                    return match.passesGamesNum() == 1 ? 5 : 10;
                else
                    return 0;
            else
                if (match.passesGamesNum() > 0)
                    return match.passesGamesNum() == 1 ? 0 : 5;
                else return 0;
        else if (convention == ConventionType.ConventionRostov)
            return 0;
        return 0;
    }

    public static int baseScore(MatchData match) {
        ConventionType convention = conventionOf(match);
        // Piter uses 20; every other system uses 10.
        if (convention == ConventionType.ConventionPiter)
            return 20;
        return 10;
    }

    // Прогрессия exit passes
    public static String exitPassesLabel(MatchData match) {
        // The text depends only on the system and the progression flag, not on how many passes
        // games have been played.
        return exitPassesText(
                conventionOf(match),
                match.getIntBoolParam(ConventionParam.CPProgressPassesExit.toString())
        );
    }


    // Стоимость распасов
    public static int passesPriceAmount(MatchData match) {
        ConventionType convention = conventionOf(match);
        // Sochi progressive cycles 1, 2, 3 as 1 + (n - 1) % 3, so n = 4 gives 1 again. Plain Sochi
        // and Rostov give 1. Piter gives 2 at n ≤ 0 and 4 at n = 1. After that it gives 8 if
        // progressive or 6 if not, matching the strings from passesPriceText.
        if (convention == ConventionType.ConventionSochi)
                if(match.getIntBoolParam(ConventionParam.CPProgressPassesPrice.toString()))
                    if (match.passesGamesNum() > 0)
                        return 1 + (match.passesGamesNum() - 1) % 3;
                    else return 1;
                else return 1;
        else if (convention == ConventionType.ConventionPiter)
                if(match.getIntBoolParam(ConventionParam.CPProgressPassesPrice.toString()))
                    if (match.passesGamesNum() > 0)
                        return match.passesGamesNum() == 1 ? 4 : 8;
                    else return 2;
                else
                    if (match.passesGamesNum() > 0)
                        return match.passesGamesNum() == 1 ? 4 : 6;
                    else return 2;
        else if (convention == ConventionType.ConventionRostov)
            return 1;
        return 1;
    }
    // Прогрессия passes price
    public static String passesPriceLabel(MatchData match) {
        return passesPriceText(
                conventionOf(match),
                match.getIntBoolParam(ConventionParam.CPProgressPassesPrice.toString())
        );
    }

    public static HashMap<String, Integer> defaultSettings() {
        HashMap<String, Integer> rules = new HashMap<>();
        // Defaults: Sochi, both progressions off, half-responsible vist off, and exit by unvisted
        // and prikup bonus on. The bonus flag only matters under Rostov.
        rules.put(ConventionParam.CPSystem.toString(), ConventionType.ConventionSochi.ordinal());
        rules.put(ConventionParam.CPProgressPassesExit.toString(), 0);
        rules.put(ConventionParam.CPProgressPassesPrice.toString(), 0);
        rules.put(ConventionParam.CPHalfResponsibleVist.toString(), 0);
        rules.put(ConventionParam.CPExitPassesByUnvisted.toString(), 1);
        rules.put(ConventionParam.CPPrikupBonus.toString(), 1);
        return rules;
    }

    public static HashMap<String, Integer> loadSettings(final Context context) {
        // Returns a fresh defaults map; the context is not read.
        return defaultSettings();
    }

    public static String passesPriceText(ConventionType convention, boolean isProgressive) {
        if (convention == ConventionType.ConventionSochi) {
            // The Sochi progressive text "1,2,3,1" follows passesPriceAmount for n = 1..4.
            // Non-progressive Sochi and Rostov show "нет (1)".
            if (isProgressive)
                return "1,2,3,1";
            else
                return String.format("%s (1)", "нет");
        }
        else if (convention == ConventionType.ConventionPiter) {
            if (isProgressive)
                return "2,4,8,8";
            else
                return "2,4,6,6";
        }
        else if (convention == ConventionType.ConventionRostov)
            return String.format("%s (1)","нет");

        return String.format("%s (1)", "нет");
    }

    public static String exitPassesText(ConventionType convention, boolean isProgressive) {
        // Fixed labels for the exit schedule per system and flag. Rostov and any other system get
        // "6".
        if (convention == ConventionType.ConventionSochi) {
            if (isProgressive)
                return "6-7-7-6";
            else
                return "6";
        }
        else if (convention == ConventionType.ConventionPiter) {
            if (isProgressive)
                return "6-7-8-8";
            else
                return "6-7-7-7";
        }
        return "6";
    }

    public static String describeConvention(MatchData match) {

        String hasExit = hasExitPassesByUnvisted(match)?"да":"нет";
        String vistTxt = hasHalfResponsibleVist(match) ?
                "полуответственный" : "ответственный";
        String bonusTxt = hasPrikupBonus(match) ? "да" : "нет";

        // Eleven %s slots take eleven arguments, mostly in caption/value pairs. The adjacent %s%s
        // glues "Вист " to vistTxt, giving for example "Вист ответственный.".
        return String.format("%s. %s %s. %s: %s. %s: %s. %s%s. %s %s.",
                conventionOf(match).toString(),
                "Выход из распасов",
                exitPassesLabel(match),
                "Выход по невистованному контракту",
                hasExit,
                "Прогрессия стоимости распасов",
                passesPriceLabel(match),
                "Вист ", vistTxt,
                "Премия за прикуп:", bonusTxt
        );
    }
}
