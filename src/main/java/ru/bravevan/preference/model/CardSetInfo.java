/*
 * Splits a hand's cards by suit and works out facts about each suit against the cards known to be
 * held elsewhere: counts, extremes, runs of touching ranks, ranks that are still unseen, and an
 * estimated trick count. Ranks run 0 to 7, so each suit has eight cards. readCardSets is the entry
 * point: it first builds per-suit sets for the other cards, then fills the own sets, sorts them
 * and computes the derived fields in a fixed order. calcForceWithOpponents turns a suit's rank
 * mask and two card counts into a key and looks up a rule with TakeRuleLoader.
 */
package ru.bravevan.preference.model;

import android.text.TextUtils;

import app.game.CardText;
import app.game.TakeRuleLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class CardSetInfo {
    /**
     * Set by computeDensities: true when the own top rank is the highest rank not held elsewhere,
     * e.g. own top 5 with 7 and 6 held elsewhere.
     */
    public boolean gotMaximalAlive;
    public boolean gotDensity;
    /**
     * True when this suit holds the lowest rank absent from the other cards, as found in
     * readCardSets.
     */
    public boolean gotMinimalAlive;
    public ArrayList<Integer> cardValues;
    /**
     * Ranks held neither here nor in the other cards, in ascending order; filled by
     * markOutThereCards.
     */
    public ArrayList<Integer> cardValuesOutThere;

    /**
     * Highest entry of cardValuesOutThere; stays 0 when that list is empty.
     */
    public int maximalAliveValueOutThere;
    /**
     * Both extremes start at -1, meaning no card; readCardSets sets them to the lowest and highest
     * own rank.
     */
    public int minimalValue;
    public int maximalValue;
    public boolean gotLongestPart;
    public int numAlive;
    /**
     * Groups of own ranks that touch, either directly or across gaps whose ranks are all held
     * elsewhere; each group has at least two ranks.
     */
    public ArrayList<ArrayList<Integer>> densities;
    /**
     * First and last rank of the last group in densities; set only when gotDensity is true.
     */
    public int lastDensityMin;
    public int lastDensityMax;

    public int cardsNum;

    public int setIndex;

    /**
     * Cached result of countAlphaTricks; -1 means not yet computed.
     */
    public int alphaTricks;

    public CardSetInfo (int setIndex) {
        cardValues = new ArrayList<>();
        cardValuesOutThere = new ArrayList<>();
        densities = new ArrayList<>();
        this.setIndex = setIndex; cardsNum = 0;
        gotMinimalAlive = false;
        minimalValue = -1;
        maximalValue = -1;
        gotLongestPart = false;
        alphaTricks = -1;
    }

    /**
     * Fills four suit sets from a card list, setting only cardValues and cardsNum and sorting
     * them. A null list gives four empty sets, and a suit index outside 0..3 throws.
     */
    private static ArrayList<CardSetInfo> buildCardSets(ArrayList<String> cards) {
        if (cards == null) {
            cards = new ArrayList<>();
        }

        ArrayList<CardSetInfo> sets = new ArrayList<>();
        sets.add(new CardSetInfo(0));
        sets.add(new CardSetInfo(1));
        sets.add(new CardSetInfo(2));
        sets.add(new CardSetInfo(3));

        for (String card : cards) {
            int kr = CardText.suitIndex(card);
            int vl = CardText.rankIndex(card);
            sets.get(kr).addCardValue(vl);
        }

        for (CardSetInfo set: sets) {
            set.sortCardValues();
        }

        return sets;

    }

    /**
     * Sorts cardValues into ascending order in place; computeDensities, countAlphaTricks and
     * getCardIdAtIndex rely on this order.
     */
    private void sortCardValues() {
        if (cardValues != null) {
            Integer[] integers = new Integer[cardValues.size()];
            cardValues.toArray(integers);

            Arrays.sort(integers, new Comparator<Integer>() {
                @Override
                public int compare(Integer lhs, Integer rhs) {

                    return lhs.compareTo(rhs);
                }
            });

            cardValues.clear();
            cardValues.addAll(Arrays.asList(integers));
        }
    }


    /**
     * Splits the own cards on semicolons; an empty text yields no cards because TextUtils.split
     * returns an empty array for it.
     */
    public static ArrayList<CardSetInfo> readCardSets(String ownCardsText, ArrayList<String> otherCards) {
        String[] myCards = TextUtils.split(ownCardsText, ";");
        return readCardSets(new ArrayList<>(Arrays.asList(myCards)), otherCards);
    }

    // Раскладывает свои карты по мастям и вычисляет характеристики каждой масти с учётом чужих карт
    public static ArrayList<CardSetInfo> readCardSets(ArrayList<String> ownCards, ArrayList<String> otherCards) {
        ArrayList<CardSetInfo> sets = new ArrayList<>();
        sets.add(new CardSetInfo(0));
        sets.add(new CardSetInfo(1));
        sets.add(new CardSetInfo(2));
        sets.add(new CardSetInfo(3));

        ArrayList<CardSetInfo> otherCardSets = buildCardSets(otherCards);

        // minimalAlives[kr] becomes the lowest rank not among the other cards of that suit: in the
        // sorted values, the first index that differs from its value is that rank. So [0,1,3]
        // gives 2, [0,1,2] gives 3, and no cards give 0.
        int[] minimalAlives = new int[] {0,0,0,0};
        for (int kr = 0; kr < 4; kr++) {
            ArrayList<Integer> oneSuite = otherCardSets.get(kr).cardValues;
            minimalAlives[kr] = oneSuite.size();
            for (int vl = 0; vl < oneSuite.size(); vl++) {
                if (vl != oneSuite.get(vl)) {
                    minimalAlives[kr] = vl;
                    break;
                }
            }
        }

        for (String card : ownCards) {
            int kr = CardText.suitIndex(card);
            int vl = CardText.rankIndex(card);

            CardSetInfo info = sets.get(kr);

            info.addCardValue(vl);

            // The -1 sentinel lets the first card set both extremes.
            if (vl < info.minimalValue || info.minimalValue < 0) info.minimalValue = vl;
            if (vl > info.maximalValue || info.maximalValue < 0) info.maximalValue = vl;
            if (minimalAlives[kr] == vl) info.gotMinimalAlive = true;
        }

        for (CardSetInfo info : sets) {
            // Sorting must come first, because computeDensities reads the last value as the
            // maximum and walks neighbouring pairs.
            info.sortCardValues();

            CardSetInfo otherInfo = otherCardSets.get(info.setIndex);
            // Compares the own count with half of the ranks not held elsewhere, rounded up: with 2
            // cards elsewhere, 6 ranks remain and ceil gives 3, so 4 own cards give true and 3
            // give false.
            info.gotLongestPart
                    = info.cardsNum > (int)Math.ceil((8 - otherInfo.cardsNum) / 2.0F);
            // Ranks held by nobody known, e.g. 8 minus 2 held elsewhere minus 3 own gives 3.
            info.numAlive = 8 - otherInfo.cardsNum - info.cardsNum;
            info.computeDensities(otherInfo);
            info.markOutThereCards(otherInfo);
        }

        return sets;
    }


    /**
     * Scans ranks in ascending order, so the last rank found becomes maximalAliveValueOutThere.
     */
    private void markOutThereCards(CardSetInfo otherCardInfo) {

        if (cardValuesOutThere == null) cardValuesOutThere = new ArrayList<>();

        for (int vl = 0; vl < 8; vl++) {
            if (cardValues.contains(vl)) continue;
            if (otherCardInfo.cardValues.contains(vl)) continue;
            cardValuesOutThere.add(vl);
            maximalAliveValueOutThere = vl;
        }
    }


    private void addCardValue(int value) {
        if (cardValues == null) cardValues = new ArrayList<>();
        cardValues.add(value);
        cardsNum = cardValues.size();
        // Any added card invalidates the cached trick count.
        alphaTricks = -1;
    }

    private void computeDensities(CardSetInfo otherInfo) {
        // An empty suit leaves gotMaximalAlive and gotDensity false and densities empty.
        if (cardValues == null || cardValues.size() < 1) return;

        maximalValue = cardValues.get(cardValues.size()-1);
        gotMaximalAlive = false;
        // Walks down from rank 7, skipping ranks held elsewhere. The first other rank decides: if
        // it is the own top rank the result is true, and if it is a rank nobody known holds the
        // result is false.
        for (int vl = 7; vl >= 0; vl--) {
            if (vl == maximalValue) { gotMaximalAlive = true; break; }
            else if (otherInfo.cardValues.contains(vl)) continue;
            else break;
        }

        densities = new ArrayList<>();

        ArrayList<Integer> oneDensity = new ArrayList<>();
        for (int ix = 0; ix < cardValues.size() - 1;) {
            int curVal = cardValues.get(ix);
            int nextVal = cardValues.get(ix + 1);
            // Two neighbours are dense when they are adjacent or when every rank between them is
            // held elsewhere. For example, own [2,4,6] with only 3 held elsewhere gives the group
            // [2,4], and 6 stands alone.
            boolean isDense = nextVal == curVal + 1;
            if (!isDense) {
                for (int vlBetween = curVal + 1; vlBetween < nextVal; vlBetween++) {
                    if (otherInfo.cardValues.contains(vlBetween)) {
                        if (vlBetween == nextVal - 1) {
                            isDense = true;
                        }
                    } else break;
                }
            }

            if (isDense) {
                // These checks stop a rank shared by two dense pairs from being added twice.
                if (!oneDensity.contains(cardValues.get(ix))) {
                    oneDensity.add(cardValues.get(ix));
                }

                if (!oneDensity.contains(cardValues.get(ix + 1))) {
                    oneDensity.add(cardValues.get(ix + 1));
                }
            } else {
                // A gap closes the current group, so a rank with no dense neighbour never forms a
                // group of its own.
                if (oneDensity.size() > 0) {
                    densities.add(oneDensity);
                    oneDensity = new ArrayList<>();
                }
            }

            ix++;
        }

        if (oneDensity.size() > 0) densities.add(oneDensity);
        gotDensity = densities.size() > 0;

        if (gotDensity) {
            ArrayList<Integer> densArr
                    = densities.get(densities.size() - 1);
            lastDensityMin = densArr.get(0);
            lastDensityMax = densArr.get(densArr.size() - 1);
        }
    }

    /**
     * otherCardInfos needs at least two entries, because their first two counts form the rule key.
     * An empty suit or no matching rule gives force 0 and happiness 0.
     */
    public OpponentForceResult calcForceWithOpponents(List<CardSetInfo> otherCardInfos) {
        if (cardsNum <= 0) {
            return new OpponentForceResult(0,0);
        }

        String mask = getPresenceMask();
        String sayMyOpponentCardNumbers
                = formatCardCounts(otherCardInfos);

        TakeRule rule = TakeRuleLoader.INSTANCE.findRule(cardsNum, mask,
                sayMyOpponentCardNumbers, otherCardInfos);
        if (rule != null) {
            return new OpponentForceResult(rule.result, rule.happiness);
        } else {
            return new OpponentForceResult(0, 0);
        }
    }

    public int countAlphaTricks() {
        // Значение кэшируется до изменения набора карт
        if (alphaTricks >= 0) return alphaTricks;

        // Перебираем свои карты сверху вниз: карта старше самой старшей чужой берёт взятку,
        // а соперник сбрасывает свою младшую; иначе старшая чужая карта бьёт мою.
        // Оставшиеся свои карты считаются взятками.
        ArrayList<Integer> myAlphaCards = new ArrayList<>(cardValues);
        ArrayList<Integer> outCardForExchange = new ArrayList<>(cardValuesOutThere);
        int aCount = myAlphaCards.size();
        int aIndex = aCount - 1;
        int result = 0;

        // Relies on cardValues being sorted and cardValuesOutThere being filled, as readCardSets
        // leaves them. Example: own [2,5,7] and out there [6]: 7 beats 6, so result is 1 and 6 is
        // dropped; the out list is now empty, so the remaining 2 and 5 add 2, for a total of 3.
        while (aIndex >= 0 && outCardForExchange.size() > 0) {
            // Своя карта старше самой старшей чужой
            if (myAlphaCards.get(aIndex) > outCardForExchange.get(outCardForExchange.size()-1)) {
                result++;
                outCardForExchange.remove(0);
            } else {
                // Старшая чужая карта бьёт мою
                outCardForExchange.remove(outCardForExchange.size()-1);
            }
            myAlphaCards.remove(aIndex);
            aIndex--;
        }

        if (myAlphaCards.size() > 0) result += myAlphaCards.size();

        alphaTricks = result;
        return result;
    }

    /**
     * The index counts into the ascending ranks, so 0 is the lowest own card; an index out of
     * range throws.
     */
    public String getCardIdAtIndex(int index) {
        return CardText.encodeCard(cardValues.get(index), setIndex);
    }

    public boolean hasCardValue(int cardValue) {
        return cardValues != null && cardValues.indexOf(cardValue) >= 0;
    }


    // маска наличия карт от старшей к младшей: "y" — карта есть, "n" — нет
    private String getPresenceMask() {
        // For example, own ranks 7, 5 and 0 give ynynnnny.
        String pattern = "";
        for (int vl = 7; vl >= 0; vl--) {
            pattern = String.format("%s%s", pattern, hasCardValue(vl) ? "y" : "n");
        }

        return pattern;
    }

    /**
     * The larger count comes first, so counts 2 and 4 give 4:2 in either order.
     */
    private String formatCardCounts(List< CardSetInfo > arr) {
        int counts0 = arr.get(0).cardsNum;
        int counts1 = arr.get(1).cardsNum;

        return String.format("%d:%d", Math.max(counts0, counts1), Math.min(counts0, counts1));
    }

}
