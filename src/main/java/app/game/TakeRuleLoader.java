/*
 * Holds one shared table of trick rules read from the take_rules.txt asset and answers lookups
 * against it. load parses every data line into a TakeRule and files it under its card count.
 * findRule then scans the rules for that count in file order, testing the letter pattern and the
 * colon-separated counts with partsMatch, where '?' fits any one part.
 */
package app.game;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.bravevan.preference.model.CardSetInfo;
import ru.bravevan.preference.model.TakeRule;

/**
 * The trick table of assets/take_rules.txt, grouped by the number of cards held. It is empty, and
 * findRule answers null, until the game screen has called load.
 */
public class TakeRuleLoader {

    /**
     * The single shared table; GameplayActivity.onCreate loads it before any match is shown.
     */
    public static final TakeRuleLoader INSTANCE = new TakeRuleLoader();

    /**
     * Each list keeps its rules in file order, so the earliest matching line in the file is the
     * one findRule returns.
     */
    private final HashMap<Integer, ArrayList<TakeRule>> rulesByCards = new HashMap<>();

    /**
     * Reads the table once. Each line holds cards, mask, opponents, happiness, tricks and a note;
     * empty lines and lines starting with '#' are skipped.
     */
    public void load(Context context) {
        // A later call finds the map filled and returns, so the rules are never added twice.
        if (!rulesByCards.isEmpty()) {
            return;
        }
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("take_rules.txt"), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // The limit of six fields keeps any spaces inside the trailing note, which is the
                // sixth field, instead of splitting it further.
                String[] fields = line.split("\\s+", 6);
                int cardsNum = Integer.parseInt(fields[0]);
                if (!rulesByCards.containsKey(cardsNum)) {
                    rulesByCards.put(cardsNum, new ArrayList<TakeRule>());
                }
                // The note column may be missing; a five-field line gets an empty note.
                rulesByCards.get(cardsNum).add(new TakeRule(fields[1], fields[2], fields.length > 5 ? fields[5] : "",
                        Integer.valueOf(fields[3]), Integer.parseInt(fields[4])));
            }
            reader.close();
        } catch (IOException e) {
            Log.e("TakeRuleLoader", "take rules not loaded", e);
        }
    }

    /**
     * The first rule for this card count whose pattern fits the mask and whose setup fits the
     * "max:min" counts wins. The table keys on the counts only, so others is not read.
     */
    public TakeRule findRule(int cardsNum, String mask, String opponentCardNumbers, List<CardSetInfo> others) {
        ArrayList<TakeRule> rules = rulesByCards.get(cardsNum);
        if (rules == null) {
            return null;
        }
        for (TakeRule rule : rules) {
            // Both tests must pass. For example, pattern "a?c" fits mask "abc", and setup "?:2"
            // fits counts "3:2" but not "3:1".
            if (partsMatch(rule.pattern.split(""), mask.split("")) && partsMatch(rule.setup.split(":"), opponentCardNumbers.split(":"))) {
                return rule;
            }
        }
        return null;
    }

    // Each part of the rule, a mask letter or a card count, must be equal or the wildcard '?'.
    private static boolean partsMatch(String[] ruleParts, String[] parts) {
        // With unequal lengths there is no match, so a '?' stands for exactly one letter or one
        // count, never for several.
        if (ruleParts.length != parts.length) {
            return false;
        }
        for (int i = 0; i < parts.length; i++) {
            if (!ruleParts[i].equals("?") && !ruleParts[i].equals(parts[i])) {
                return false;
            }
        }
        return true;
    }
}
