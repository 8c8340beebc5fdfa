/*
 * Chooses card plays, discards, bids and whist decisions for computer players in a three-hand
 * trick-taking game, all working from one shared MatchData. Each decision first turns hands into
 * per-set CardSetInfo summaries through CardSetInfo.readCardSets, often together with a history of
 * cards already seen. Each card decision ends by encoding a rank and set index with
 * CardText.encodeCard. chooseGameMove is the general card-play routine; when a player has passed,
 * it first tries chooseSoloMove or chooseOpenWhistMove. chooseMisereMove and choosePassCard cover
 * the other contract kinds, decideBid and suggestDiscards share pickDiscards, and decideVist
 * judges whether to whist. chooseSoloMove, chooseOpenWhistMove and chooseMisereMove write
 * out-of-set marks into the PlayerData objects, so anything that reads matchData afterwards sees
 * those deductions.
 */
package app.game;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

import ru.bravevan.preference.model.CanVist;
import ru.bravevan.preference.model.CardSetInfo;
import ru.bravevan.preference.model.MatchData;
import ru.bravevan.preference.model.OpponentForceResult;
import ru.bravevan.preference.model.PlayerBidResult;
import ru.bravevan.preference.model.PlayerData;
import ru.bravevan.preference.model.TableData;

public class AiHelper {

    /**
     * Sends a non-fatal report through Crashlytics describing the whole deal: all three hands, the
     * prikup, the dropped cards, the dealer, round starter and turn seats, the table and the
     * last-round history. The caller's reason and the active convention form the prefix of the
     * message. It reads players 0, 1 and 2 directly, so it expects three seats to be present.
     */
    private static void logMoveFailure(String prefix, MatchData matchData) {

        ConventionRules.ConventionType convention = ConventionRules.conventionOf(matchData);
        String text = String.format(
                "0 : %s, 1 : %s, 2 : %s, prikup : %s, drop : %s, dealer %d starter %d turn %d, table: %s, history: %s",
                TextUtils.join(";", matchData.players.get(0).cards),
                TextUtils.join(";", matchData.players.get(1).cards),
                TextUtils.join(";", matchData.players.get(2).cards),
                TextUtils.join(";", matchData.table.cardsPrikup),
                TextUtils.join(";", matchData.droppedCards()),
                matchData.dealerIndex, matchData.table.roundStarterIndex, matchData.turnIndex,
                matchData.table.cardsPlayString(),
                matchData.table.lastRoundHistory
        );
        com.crashlytics.android.Crashlytics.logException(new Exception(prefix + ". " + convention.toString() + ". " + text));
    }

    /**
     * Proposes the cards for the turn player to drop. It reads that hand with no history and hands
     * the per-set summaries to pickDiscards, which can return null for a hand of fewer than twelve
     * cards when none of its rules yield two cards.
     */
    public static ArrayList<String> suggestDiscards(MatchData matchData) {
        return pickDiscards(CardSetInfo.readCardSets(matchData.players.get(matchData.turnIndex).cards, null));
    }

    /**
     * General card choice for whoever is to move in a played contract. The mover seat is the round
     * starter plus the number of cards already on the table: starter 2 with two cards down gives
     * (2 + 2) % 3 = 1, the third hand. The routine branches on table size into leading,
     * second-hand and third-hand chains of rules, and the first rule that fires returns the
     * encoded card. It reaches the final null only when the table already holds three or more
     * cards.
     */
    public static String chooseGameMove(MatchData matchData) {

        TableData tableData = matchData.table;
        int moverIndex = (tableData.roundStarterIndex + tableData.cardsPlay.size()) % 3;
        int gamePlayerIndex = matchData.getGamePlayerIndex();
        int skipPlayerIndex = matchData.getSkipPlayerIndex();

        // with a passed player try the dedicated declarer and whister logic first
        if (skipPlayerIndex >= 0) {
            String card;
            // The declarer goes to chooseSoloMove and either whister goes to chooseOpenWhistMove.
            // A null from either means none of their rules applied, and play falls through to the
            // general rules below.
            if (gamePlayerIndex == moverIndex)
                card = chooseSoloMove(matchData);
            else
                card = chooseOpenWhistMove(matchData);

            if (card != null)
                return card;
        }

        // The declarer's hand is read without history. Later rules only ask
        // gameSets.get(setIndex).cardsNum to learn whether the declarer still holds a set.
        ArrayList<CardSetInfo> gameSets = CardSetInfo.readCardSets(matchData.players.get(gamePlayerIndex).cards, null);
        CardSetInfo chosen = null;

        ArrayList<String> table = tableData.cardsPlay;
        // The seen-card history is the last round's history plus the cards already on the table.
        // The dropped cards join it only when the mover is the declarer.
        ArrayList<String> history = tableData.lastRoundHistoryArray();
        for (String card : table)
            history.add(card);

        if (moverIndex == gamePlayerIndex) {
            for (String card : matchData.droppedCards())
                history.add(card);
        }

        // The mover's sets are read against that history. cardValuesOutThere, numAlive and the
        // alive and density flags used below all come from this call.
        ArrayList<CardSetInfo> moverSets = CardSetInfo.readCardSets(matchData.players.get(moverIndex).cards, history);

        // Leading: rules run from the most specific to the broadest, and each returns as soon as
        // it finds a card.
        if (table.size() <= 0) {

            // A whister first looks for a set in which the declarer or the other whister is marked
            // out, and leads that set's top card. otherIndex is the seat after the mover, moved on
            // once more when that seat is the declarer; for example, mover 0 with declarer 1 gives
            // otherIndex 2.
            if (gamePlayerIndex != moverIndex) {
                int playersNum = matchData.playersNum;
                int otherIndex = (moverIndex + 1) % playersNum;
                if (otherIndex == gamePlayerIndex) {
                    otherIndex++;
                    otherIndex %= playersNum;
                }

                for (CardSetInfo playerSet : moverSets) {
                    if (playerSet.cardsNum > 0 && (matchData.players.get(gamePlayerIndex).isOutOfSet(playerSet.setIndex)
                            || matchData.players.get(otherIndex).isOutOfSet(playerSet.setIndex)))
                        return CardText.encodeCard(playerSet.maximalValue, playerSet.setIndex);
                }
            }

            int nextIndex = moverIndex + 1;
            // When the declarer sits directly after the mover (nextIndex is reduced only in this
            // comparison), lead low through him. The first choice is a card of rank 0 or 1 from a
            // set of at least three cards that has no live top card.
            if (gamePlayerIndex == nextIndex % matchData.playersNum) {

                for (CardSetInfo playerSet : moverSets) {
                    if (playerSet.cardsNum >= 3 && !playerSet.gotMaximalAlive && playerSet.minimalValue <= 1)
                        return CardText.encodeCard(playerSet.minimalValue, playerSet.setIndex);
                }

                // Otherwise take the set whose cardsNum exceeds numAlive by the smallest positive
                // margin and lead its lowest card. Sets where cardsNum does not exceed numAlive
                // never qualify; with margins 2 and 1, the set with margin 1 is chosen.
                CardSetInfo weakest = null;
                for (CardSetInfo playerSet : moverSets) {
                    if (playerSet.cardsNum > playerSet.numAlive && (weakest == null
                            || weakest.cardsNum - weakest.numAlive > playerSet.cardsNum - playerSet.numAlive))
                        weakest = playerSet;
                }

                if (weakest != null)
                    return CardText.encodeCard(weakest.minimalValue, weakest.setIndex);
            }

            // currentAlphaSet yields a set index. Any value outside 0 to size - 1, such as a
            // negative one, leaves alphaSet null, and the else branch below then works without an
            // alpha set.
            int alphaSetIndex = matchData.currentAlphaSet();
            CardSetInfo alphaSet;
            if (alphaSetIndex >= 0 && alphaSetIndex < moverSets.size())
                alphaSet = moverSets.get(alphaSetIndex);
            else
                alphaSet = null;

            if (alphaSet != null) {

                // Rank 7 is the highest value the loops in this file reach, so holding it in the
                // alpha set means it is led at once.
                if (alphaSet.cardsNum > 0 && alphaSet.maximalValue == 7)
                    return CardText.encodeCard(alphaSet.maximalValue, alphaSet.setIndex);

                // With a live top card in the alpha set, lead it when the second-highest value (-1
                // for a singleton) beats the highest outstanding value, or whenever the mover is
                // the declarer. topOutValue falls back to -2 unless at least two values are
                // outstanding, so a singleton against one outstanding card compares -1 > -2 and
                // leads the top.
                if (alphaSet.cardsNum > 0 && alphaSet.gotMaximalAlive && alphaSet.numAlive > 0) {
                    int secondValue = alphaSet.cardsNum > 1 ? alphaSet.cardValues.get(alphaSet.cardsNum - 2) : -1;
                    int topOutValue = alphaSet.cardValuesOutThere.size() > 1
                            ? alphaSet.cardValuesOutThere.get(alphaSet.cardValuesOutThere.size() - 1) : -2;

                    if (secondValue > topOutValue || gamePlayerIndex == moverIndex)
                        return CardText.encodeCard(alphaSet.maximalValue, alphaSet.setIndex);
                }

                // Next, cash a live top card in another set using the same second-value test. Sets
                // with no live cards are passed over while the alpha set still has live ones. A
                // whister holding more than two cards also skips a set whose second value does not
                // clear the top outstanding value.
                for (CardSetInfo playerSet : moverSets) {

                    if (playerSet == alphaSet || playerSet.cardsNum <= 0 || !playerSet.gotMaximalAlive
                            || alphaSet.numAlive > 0 && playerSet.numAlive <= 0)
                        continue;

                    int secondValue = playerSet.cardsNum > 1 ? playerSet.cardValues.get(playerSet.cardsNum - 2) : -1;
                    int topOutValue = playerSet.cardValuesOutThere.size() > 1
                            ? playerSet.cardValuesOutThere.get(playerSet.cardValuesOutThere.size() - 1) : -2;

                    if (secondValue <= topOutValue && matchData.players.get(moverIndex).cards.size() > 2 && gamePlayerIndex != moverIndex)
                        continue;

                    return CardText.encodeCard(playerSet.maximalValue, playerSet.setIndex);
                }

                // A whister with nothing better leads from the alpha set: the second-highest card
                // when it holds two or more, otherwise its only card. The declarer instead falls
                // through to the set-by-set rules below.
                if (gamePlayerIndex != moverIndex) {
                    if (alphaSet.cardsNum > 1)
                        return CardText.encodeCard(alphaSet.cardValues.get(alphaSet.cardsNum - 2), alphaSet.setIndex);

                    if (alphaSet.cardsNum > 0)
                        return CardText.encodeCard(alphaSet.maximalValue, alphaSet.setIndex);
                }

            } else {

                // With no alpha set, lead the top card of the first set that has a live top card.
                // A whister passes over sets whose second value does not beat the highest
                // outstanding value.
                for (CardSetInfo playerSet : moverSets) {
                    if (playerSet.cardsNum > 0 && playerSet.gotMaximalAlive) {

                        int secondValue = playerSet.cardsNum > 1 ? playerSet.cardValues.get(playerSet.cardsNum - 2) : -1;
                        int topOutValue = playerSet.cardValuesOutThere.size() > 1
                                ? playerSet.cardValuesOutThere.get(playerSet.cardValuesOutThere.size() - 1) : -2;

                        if (secondValue <= topOutValue && gamePlayerIndex != moverIndex)
                            continue;

                        return CardText.encodeCard(playerSet.maximalValue, playerSet.setIndex);
                    }
                }
            }

            // The declarer looks at each non-alpha set for a whister marked out of it. If such a
            // whister is not also marked out of the alpha set, the lowest card is led. If every
            // whister out of the set is also out of the alpha set, the top card is led. Sets that
            // no whister is out of are skipped.
            if (gamePlayerIndex == moverIndex) {

                int playersNum = matchData.playersNum;
                int firstIndex = nextIndex % playersNum;
                int secondIndex = (moverIndex + 2) % playersNum;

                for (CardSetInfo playerSet : moverSets) {

                    if (playerSet.setIndex == alphaSetIndex || playerSet.cardsNum <= 0)
                        continue;

                    boolean firstOut = matchData.players.get(firstIndex).isOutOfSet(playerSet.setIndex);
                    boolean secondOut = matchData.players.get(secondIndex).isOutOfSet(playerSet.setIndex);
                    boolean firstOutOfAlpha = matchData.players.get(firstIndex).isOutOfSet(alphaSetIndex);
                    boolean secondOutOfAlpha = matchData.players.get(secondIndex).isOutOfSet(alphaSetIndex);

                    if (firstOut && !firstOutOfAlpha)
                        return CardText.encodeCard(playerSet.minimalValue, playerSet.setIndex);

                    if (secondOut && !secondOutOfAlpha)
                        return CardText.encodeCard(playerSet.minimalValue, playerSet.setIndex);

                    if (!firstOut && !secondOut)
                        continue;

                    return CardText.encodeCard(playerSet.maximalValue, playerSet.setIndex);
                }
            }

            // Among sets with gotDensity, a set replaces the current pick when its lastDensityMax
            // is higher or its span (lastDensityMax - lastDensityMin) is wider. The span's lowest
            // card is led. The alpha set is skipped unless the hand holds nothing else.
            CardSetInfo densest = null;
            for (CardSetInfo playerSet : moverSets) {

                if (playerSet.setIndex == alphaSetIndex && matchData.players.get(moverIndex).cards.size() > playerSet.cardsNum
                        || playerSet.cardsNum <= 0 || !playerSet.gotDensity)
                    continue;

                if (densest != null && playerSet.lastDensityMax <= densest.lastDensityMax
                        && playerSet.lastDensityMax - playerSet.lastDensityMin <= densest.lastDensityMax - densest.lastDensityMin)
                    continue;

                densest = playerSet;
            }

            if (densest != null)
                return CardText.encodeCard(densest.lastDensityMin, densest.setIndex);

            // Failing that, lead the second-highest card of the first set with more than two
            // cards, using the same alpha exclusion.
            for (CardSetInfo playerSet : moverSets) {

                if (playerSet.setIndex == alphaSetIndex && matchData.players.get(moverIndex).cards.size() > playerSet.cardsNum)
                    continue;

                if (playerSet.cardsNum > 2)
                    return CardText.encodeCard(playerSet.cardValues.get(playerSet.cardsNum - 2), playerSet.setIndex);
            }

            // Last resort: the set with the lowest minimal value, with the first set winning ties,
            // leading that card. logMoveFailure records the deal if no set qualifies.
            for (CardSetInfo playerSet : moverSets) {

                if (playerSet.setIndex == alphaSetIndex && matchData.players.get(moverIndex).cards.size() > playerSet.cardsNum
                        || playerSet.cardsNum <= 0 || chosen != null && playerSet.minimalValue >= chosen.minimalValue)
                    continue;

                chosen = playerSet;
            }

            if (chosen == null)
                logMoveFailure("null card on game move, first hand", matchData);

            return CardText.encodeCard(chosen.minimalValue, chosen.setIndex);
        }

        // Second hand. The mover sits one after the starter, so seat mover + 2 is the one that
        // led. When following suit and able to beat the lead, a whister plays low if no live value
        // above the lead is outstanding, and otherwise plays its top; the declarer plays its top.
        // When the declarer led, the whister plays its lowest card that beats the lead. Without a
        // higher card, the lowest card is played.
        if (table.size() == 1) {

            String first = table.get(0);
            int leadSuit = CardText.suitIndex(first);
            int leadRank = CardText.rankIndex(first);

            for (CardSetInfo playerSet : moverSets) {
                if (playerSet.cardsNum > 0 && playerSet.setIndex == leadSuit) {

                    if (playerSet.maximalValue > leadRank) {

                        if (gamePlayerIndex != (moverIndex + 2) % matchData.playersNum) {

                            boolean noHigherAlive = playerSet.maximalAliveValueOutThere <= leadRank;
                            if (gamePlayerIndex != moverIndex && noHigherAlive)
                                return CardText.encodeCard(playerSet.minimalValue, playerSet.setIndex);

                            return CardText.encodeCard(playerSet.maximalValue, playerSet.setIndex);
                        }

                        for (int i = 0; i < playerSet.cardsNum; i++) {
                            if (playerSet.cardValues.get(i) > leadRank)
                                return CardText.encodeCard(playerSet.cardValues.get(i), playerSet.setIndex);
                        }
                        continue;
                    }

                    return CardText.encodeCard(playerSet.minimalValue, playerSet.setIndex);
                }
            }

            // Void in the led set, and the lead was not alpha: ruff. When the declarer did not
            // lead, ruff high if the third seat (mover + 1) is marked out of the led set but not
            // out of the alpha set, and ruff low otherwise. When the declarer led, ruff low.
            int alphaSetIndex = matchData.currentAlphaSet();

            if (alphaSetIndex != leadSuit) {

                for (CardSetInfo playerSet : moverSets) {
                    if (playerSet.cardsNum > 0 && playerSet.setIndex == alphaSetIndex) {

                        int playersNum = matchData.playersNum;
                        if (gamePlayerIndex != (moverIndex + 2) % playersNum) {

                            int nextIndex = (moverIndex + 1) % playersNum;
                            boolean nextPlayerInSet = !matchData.players.get(nextIndex).isOutOfSet(leadSuit);
                            boolean nextPlayerInAlphaSet = !matchData.players.get(nextIndex).isOutOfSet(alphaSetIndex);

                            if (!nextPlayerInSet && nextPlayerInAlphaSet)
                                return CardText.encodeCard(playerSet.maximalValue, playerSet.setIndex);

                            return CardText.encodeCard(playerSet.minimalValue, playerSet.setIndex);
                        }

                        return CardText.encodeCard(playerSet.minimalValue, playerSet.setIndex);
                    }
                }
            }

            // With nothing to follow or ruff with, the sets are ranked for a discard. nextIndex
            // and afterNextIndex are the other two seats.
            int playersNum = matchData.playersNum;
            final int nextIndex = (moverIndex + 1) % playersNum;
            final int afterNextIndex = (moverIndex + 2) % playersNum;

            CardSetInfo[] aSetsSorted = new CardSetInfo[moverSets.size()];
            moverSets.toArray(aSetsSorted);
            // The first criterion puts first the sets in which more of the other two seats are
            // marked out; a set with no outstanding values counts as two. The second criterion
            // puts first the sets with more leading outstanding values below their own lowest
            // card. The result holds only when both criteria agree, otherwise the pair compares
            // equal; for example, outs 2 against 1 with below-counts 0 against 3 gives 0.
            Arrays.sort(aSetsSorted, new Comparator<CardSetInfo>() {
                @Override
                public int compare(CardSetInfo lhs, CardSetInfo rhs) {

                    int lhsOuts = (matchData.players.get(nextIndex).isOutOfSet(lhs.setIndex) ? 1 : 0) + (matchData.players.get(afterNextIndex).isOutOfSet(lhs.setIndex) ? 1 : 0);
                    int rhsOuts = (matchData.players.get(nextIndex).isOutOfSet(rhs.setIndex) ? 1 : 0) + (matchData.players.get(afterNextIndex).isOutOfSet(rhs.setIndex) ? 1 : 0);

                    if (lhs.cardValuesOutThere.size() <= 0)
                        lhsOuts = 2;
                    if (rhs.cardValuesOutThere.size() <= 0)
                        rhsOuts = 2;

                    int result1 = (lhsOuts > rhsOuts) ? -1 : (lhsOuts < rhsOuts ? 1 : 0);

                    // leading outstanding values below the own lowest card
                    Iterator<Integer> lhsIterator = lhs.cardValuesOutThere.iterator();
                    int lhsBelow = 0;
                    while (lhsIterator.hasNext() && lhsIterator.next() < lhs.minimalValue)
                        lhsBelow++;

                    Iterator<Integer> rhsIterator = rhs.cardValuesOutThere.iterator();
                    int rhsBelow = 0;
                    while (rhsIterator.hasNext() && rhsIterator.next() < rhs.minimalValue)
                        rhsBelow++;

                    int result2 = (lhsBelow > rhsBelow) ? -1 : (lhsBelow < rhsBelow ? 1 : 0);

                    if (result1 == result2)
                        return result1;

                    return 0;
                }
            });

            ArrayList<CardSetInfo> aSets = new ArrayList<>(Arrays.asList(aSetsSorted));

            // Each set that the declarer has none of, holds at least two cards, and does not have
            // a live top card while values are still outstanding replaces the pick. The last
            // qualifying set in sorted order therefore wins.
            for (CardSetInfo bort : aSets) {

                if (gameSets.get(bort.setIndex).cardsNum > 0)
                    continue;

                if (bort.cardsNum <= 1)
                    continue;

                if (bort.gotMaximalAlive && bort.cardValuesOutThere.size() > 0)
                    continue;

                chosen = bort;
            }

            // Fallbacks: the longest set the declarer lacks, then the longest set of all. The
            // lowest card of the pick is played.
            if (chosen == null) {

                for (CardSetInfo bort : aSets) {

                    if (gameSets.get(bort.setIndex).cardsNum > 0)
                        continue;

                    if (bort.cardsNum > 0 && (chosen == null || bort.cardsNum > chosen.cardsNum))
                        chosen = bort;
                }
            }

            if (chosen == null) {
                for (CardSetInfo bort : aSets) {
                    if (bort.cardsNum > 0 && (chosen == null || bort.cardsNum > chosen.cardsNum))
                        chosen = bort;
                }
            }

            if (chosen == null)
                logMoveFailure("null card on game move, second hand", matchData);

            return CardText.encodeCard(chosen.minimalValue, chosen.setIndex);
        }

        // Third hand: work out whether the partner is winning and which rank must be beaten. The
        // mover sits two after the starter, so seat mover + 1 led. If the declarer led, the
        // partner wins only by following higher. If the partner led and the declarer followed
        // higher, the declarer's rank becomes the target. A second card from another set never
        // counts as a partner win. For the declarer, firstRank becomes the higher of two same-set
        // cards.
        if (table.size() == 2) {

            String first = table.get(0);
            int firstSuit = CardText.suitIndex(first);
            int firstRank = CardText.rankIndex(first);

            String second = table.get(1);
            int secondSuit = CardText.suitIndex(second);
            int secondRank = CardText.rankIndex(second);

            boolean partnerWins;

            if (moverIndex != gamePlayerIndex) {
                if (secondSuit == firstSuit) {
                    if (gamePlayerIndex == (moverIndex + 1) % matchData.playersNum) {
                        partnerWins = firstRank < secondRank;
                    } else if (firstRank < secondRank) {
                        firstRank = secondRank;
                        partnerWins = false;
                    } else {
                        partnerWins = true;
                    }
                } else {
                    partnerWins = false;
                }
            } else {
                if (secondSuit == firstSuit && secondRank > firstRank)
                    firstRank = secondRank;
                partnerWins = false;
            }

            int alphaSetIndex = matchData.currentAlphaSet();

            // Following suit: play low when the partner is winning. Otherwise play the lowest card
            // above the target, unless the second card was an alpha ruff on a non-alpha lead. In
            // that case, or when no card beats the target, the lowest card is played.
            for (CardSetInfo playerSet : moverSets) {
                if (playerSet.cardsNum > 0 && playerSet.setIndex == firstSuit) {

                    if (partnerWins)
                        return CardText.encodeCard(playerSet.minimalValue, playerSet.setIndex);

                    if (playerSet.maximalValue > firstRank && (secondSuit != alphaSetIndex || firstSuit == alphaSetIndex)) {
                        for (int i = 0; i < playerSet.cardsNum; i++) {
                            if (playerSet.cardValues.get(i) > firstRank)
                                return CardText.encodeCard(playerSet.cardValues.get(i), playerSet.setIndex);
                        }
                        continue;
                    }

                    return CardText.encodeCard(playerSet.minimalValue, playerSet.setIndex);
                }
            }

            // Void in the led set, and the second card was an alpha ruff. isFirstChid is true when
            // the declarer led, which means the ruff came from the partner, and the mover then
            // plays its lowest alpha card. Otherwise the mover over-ruffs with its lowest alpha
            // card above the ruff, or plays its lowest alpha card when it cannot.
            if (secondSuit != firstSuit && secondSuit == alphaSetIndex) {

                boolean isFirstChid = gamePlayerIndex == (moverIndex + 1) % matchData.playersNum;
                for (CardSetInfo playerSet : moverSets) {
                    if (playerSet.cardsNum > 0 && playerSet.setIndex == alphaSetIndex) {

                        if (isFirstChid)
                            return CardText.encodeCard(playerSet.minimalValue, playerSet.setIndex);

                        if (playerSet.maximalValue > secondRank) {
                            for (int i = 0; i < playerSet.cardsNum; i++) {
                                if (playerSet.cardValues.get(i) > secondRank)
                                    return CardText.encodeCard(playerSet.cardValues.get(i), playerSet.setIndex);
                            }
                            continue;
                        }

                        return CardText.encodeCard(playerSet.minimalValue, playerSet.setIndex);
                    }
                }

                // Setting firstSuit to the alpha set makes it equal secondSuit, so the
                // declarer-discard rule below does not run for this case.
                firstSuit = alphaSetIndex;

            } else {

                // With no alpha ruff on the table, ruff with the lowest alpha card when the mover
                // has one.
                for (CardSetInfo playerSet : moverSets) {
                    if (playerSet.cardsNum > 0 && playerSet.setIndex == alphaSetIndex)
                        return CardText.encodeCard(playerSet.minimalValue, playerSet.setIndex);
                }
            }

            // When the declarer led and the second card came from another set, discard the lowest
            // card from a set the declarer has none of. The second card's set is allowed only when
            // thirdPlayerInFirstSet holds, meaning the declarer has no cards there or is marked
            // out of it.
            if (matchData.getGamePlayerIndex() == (moverIndex + 1) % matchData.playersNum && secondSuit != firstSuit) {

                boolean thirdPlayerInFirstSet = gameSets.get(secondSuit).cardsNum <= 0 || matchData.players.get(gamePlayerIndex).isOutOfSet(secondSuit);
                CardSetInfo izdevatel = null;
                for (CardSetInfo set : moverSets) {

                    if (gameSets.get(set.setIndex).cardsNum > 0)
                        continue;

                    if (set.cardsNum <= 0)
                        continue;

                    if (set.setIndex == secondSuit && !thirdPlayerInFirstSet)
                        continue;

                    if (izdevatel == null || set.minimalValue < izdevatel.minimalValue)
                        izdevatel = set;
                }

                if (izdevatel != null)
                    return CardText.encodeCard(izdevatel.minimalValue, izdevatel.setIndex);
            }

            // The final discard uses the same sort as the second hand. susp takes the last
            // qualifying set that has at least one card, and the fallback takes the longest set
            // regardless of what the declarer holds.
            int playersNum = matchData.playersNum;
            final int nextIndex = (moverIndex + 1) % playersNum;
            final int afterNextIndex = (moverIndex + 2) % playersNum;

            CardSetInfo[] aSetsSorted = new CardSetInfo[moverSets.size()];
            moverSets.toArray(aSetsSorted);
            Arrays.sort(aSetsSorted, new Comparator<CardSetInfo>() {
                @Override
                public int compare(CardSetInfo lhs, CardSetInfo rhs) {

                    int lhsOuts = (matchData.players.get(nextIndex).isOutOfSet(lhs.setIndex) ? 1 : 0) + (matchData.players.get(afterNextIndex).isOutOfSet(lhs.setIndex) ? 1 : 0);
                    int rhsOuts = (matchData.players.get(nextIndex).isOutOfSet(rhs.setIndex) ? 1 : 0) + (matchData.players.get(afterNextIndex).isOutOfSet(rhs.setIndex) ? 1 : 0);

                    if (lhs.cardValuesOutThere.size() <= 0)
                        lhsOuts = 2;
                    if (rhs.cardValuesOutThere.size() <= 0)
                        rhsOuts = 2;

                    int result1 = (lhsOuts > rhsOuts) ? -1 : (lhsOuts < rhsOuts ? 1 : 0);

                    // leading outstanding values below the own lowest card
                    Iterator<Integer> lhsIterator = lhs.cardValuesOutThere.iterator();
                    int lhsBelow = 0;
                    while (lhsIterator.hasNext() && lhsIterator.next() < lhs.minimalValue)
                        lhsBelow++;

                    Iterator<Integer> rhsIterator = rhs.cardValuesOutThere.iterator();
                    int rhsBelow = 0;
                    while (rhsIterator.hasNext() && rhsIterator.next() < rhs.minimalValue)
                        rhsBelow++;

                    int result2 = (lhsBelow > rhsBelow) ? -1 : (lhsBelow < rhsBelow ? 1 : 0);

                    if (result1 == result2)
                        return result1;

                    return 0;
                }
            });

            ArrayList<CardSetInfo> aSets = new ArrayList<>(Arrays.asList(aSetsSorted));
            CardSetInfo susp = null;

            for (CardSetInfo bort : aSets) {

                if (gameSets.get(bort.setIndex).cardsNum > 0)
                    continue;

                if (bort.cardsNum <= 0)
                    continue;

                if (bort.gotMaximalAlive && bort.cardValuesOutThere.size() > 0)
                    continue;

                susp = bort;
            }

            if (susp == null) {
                for (CardSetInfo bort : aSets) {
                    if (bort.cardsNum <= 0)
                        continue;

                    if (susp == null || bort.cardsNum > susp.cardsNum)
                        susp = bort;
                }
            }

            if (susp == null)
                logMoveFailure("null card on game move, third hand", matchData);

            return CardText.encodeCard(susp.minimalValue, susp.setIndex);
        }

        logMoveFailure("null card on game move, undefined hand", matchData);
        Log.e("AIHelper", "boom! no card found for bot move");

        return null;
    }

    /**
     * The declarer's move when a player has passed. It reads both other hands directly. The next
     * seat lands in partner and the seat after it in enemy. Returns null so the general logic
     * takes over when no rule applies.
     */
    public static String chooseSoloMove(MatchData matchData) {

        int player = matchData.turnIndex;
        int partner = (player + 1) % matchData.playersNum;
        int enemy = (player + 2) % matchData.playersNum;

        ArrayList<String> table = matchData.table.cardsPlay;
        // The history copies the last round's history, then adds the table and every dropped card.
        ArrayList<String> history = new ArrayList<>(matchData.table.lastRoundHistoryArray());

        for (String card : table)
            history.add(card);

        ArrayList<String> limitedDrops = matchData.droppedCards();

        for (String card : limitedDrops)
            history.add(card);

        // All three hands are read against the same history. partnerCardSet and enemyCardSet are
        // read with get(setIndex), just like playerCard.
        ArrayList<CardSetInfo> playerCard = CardSetInfo.readCardSets(matchData.players.get(matchData.turnIndex).cards, history);
        ArrayList<CardSetInfo> partnerCardSet = CardSetInfo.readCardSets(matchData.players.get(partner).cards, history);
        ArrayList<CardSetInfo> enemyCardSet = CardSetInfo.readCardSets(matchData.players.get(enemy).cards, history);

        // if one opponent holds all outstanding cards of a set, the other one is out of it

        for (CardSetInfo playersSet : playerCard) {
            // For example, with three values outstanding and the partner seat holding three cards
            // of that set, the enemy seat is marked out of it. The marks are set on the PlayerData
            // objects inside matchData, so any later reader of matchData sees them.
            CardSetInfo partnerSet = partnerCardSet.get(playersSet.setIndex);
            int inTableCnt = playersSet.cardValuesOutThere.size();
            if (inTableCnt == partnerSet.cardsNum)
                matchData.players.get(enemy).setOutOfSet(playersSet.setIndex);

            CardSetInfo enemySet = enemyCardSet.get(playersSet.setIndex);
            inTableCnt = playersSet.cardValuesOutThere.size();
            if (inTableCnt == enemySet.cardsNum)
                matchData.players.get(partner).setOutOfSet(playersSet.setIndex);
        }

        // Leading as declarer. cnt1, cnt2 and cnt3 are the alpha counts of the declarer, the
        // partner seat and the enemy seat; they are read only for an alpha index from 0 to 3.
        if (table.size() <= 0) {

            int alphaSetIndex = matchData.currentAlphaSet();
            int cnt1;
            int cnt2;
            int cnt3;

            if (alphaSetIndex >= 0 && alphaSetIndex < 4) {

                cnt1 = playerCard.get(alphaSetIndex).cardsNum;
                cnt2 = partnerCardSet.get(alphaSetIndex).cardsNum;
                cnt3 = enemyCardSet.get(alphaSetIndex).cardsNum;

                // With at least as many alpha cards as each opponent, while one of them still
                // holds some, lead the top alpha card when it is above both opponents' tops. For
                // example, an own top of 7 against 5 and 6 gives diffMax 1 and leads the 7.
                if (cnt1 > 0 && cnt1 >= cnt2 && cnt1 >= cnt3) {
                    if (cnt2 > 0 || cnt3 > 0) {

                        int lowestMax = Math.max(partnerCardSet.get(alphaSetIndex).maximalValue, enemyCardSet.get(alphaSetIndex).maximalValue);
                        int diffMax = playerCard.get(alphaSetIndex).maximalValue - lowestMax;
                        if (diffMax > 0) {

                            return CardText.encodeCard(playerCard.get(alphaSetIndex).maximalValue, alphaSetIndex);
                        }
                    }
                }

                // With strictly more alpha cards, allSusp counts the opponents' alpha cards above
                // the declarer's top. When exactly one is above, and the declarer's density span
                // reaches its own top and covers at least three values (lastDensityMax -
                // lastDensityMin >= 2), the span's lowest card is led.
                if (cnt1 > 0 && cnt1 > cnt2 && cnt1 > cnt3) {
                    if (cnt2 > 0 || cnt3 > 0) {

                        CardSetInfo otherCards1;
                        CardSetInfo otherCards2;

                        otherCards1 = partnerCardSet.get(alphaSetIndex);
                        otherCards2 = enemyCardSet.get(alphaSetIndex);
                        CardSetInfo otherCards3 = playerCard.get(alphaSetIndex);

                        int allSusp2 = 0;
                        for (Integer bort : otherCards1.cardValues)
                            if (bort > otherCards3.maximalValue)
                                allSusp2++;

                        int allSusp3 = 0;
                        for (Integer bort : otherCards2.cardValues)
                            if (bort > otherCards3.maximalValue)
                                allSusp3++;

                        int allSusp = allSusp2 + allSusp3;

                        if (allSusp == 1 && otherCards3.lastDensityMax == otherCards3.maximalValue && (otherCards3.lastDensityMax - otherCards3.lastDensityMin >= 2)) {

                            return CardText.encodeCard(otherCards3.lastDensityMin, otherCards3.setIndex);
                        }

                        // Otherwise, when an opponent is above the declarer's top, otherCards1
                        // becomes whichever opponent has the lower top. If that set is empty, the
                        // declarer leads its top; else it leads its lowest alpha card above that
                        // top, so own 3, 5, 6 against a top of 4 leads the 5.
                        if (otherCards1.maximalValue > otherCards3.maximalValue || otherCards2.maximalValue > otherCards3.maximalValue) {

                            if (otherCards1.maximalValue > otherCards2.maximalValue)
                                otherCards1 = otherCards2;

                            if (otherCards1.cardsNum <= 0) {

                                return CardText.encodeCard(otherCards3.maximalValue, otherCards3.setIndex);

                            } else {
                                for (int i = otherCards1.maximalValue + 1; i <= 7; i++) {
                                    if (otherCards3.hasCardValue(i)) {

                                        return CardText.encodeCard(i, otherCards3.setIndex);
                                    }
                                }
                            }
                        }
                    }
                }

                // needLottery is the last set the declarer holds that the partner seat lacks,
                // searched only when that seat has alpha cards. Failing that, it is the last set
                // the enemy seat lacks, searched when the enemy has alpha cards. Its lowest card
                // is led.
                CardSetInfo needLottery = null;
                if (cnt2 > 0) {
                    for (CardSetInfo plicCardSet : playerCard) {
                        if (plicCardSet.cardsNum <= 0)
                            continue;

                        if (partnerCardSet.get(plicCardSet.setIndex).cardsNum > 0)
                            continue;

                        needLottery = plicCardSet;
                    }
                }

                if (needLottery == null && cnt3 > 0) {

                    for (CardSetInfo plicCardSet : playerCard) {
                        if (plicCardSet.cardsNum <= 0)
                            continue;

                        if (enemyCardSet.get(plicCardSet.setIndex).cardsNum > 0)
                            continue;

                        needLottery = plicCardSet;
                    }
                }

                if (needLottery != null) {

                    return CardText.encodeCard(needLottery.minimalValue, needLottery.setIndex);
                }

                // While either opponent still holds alpha cards, the declarer stops here and the
                // general rules decide.
                if (cnt2 > 0 || cnt3 > 0)
                    return null;

            } else {
                cnt1 = 0;
                cnt2 = 0;
                cnt3 = 0;
            }

            // A live top card in any non-alpha set also leaves the decision to the general rules.
            for (CardSetInfo playerSet : playerCard) {
                if (playerSet.cardsNum > 0 && playerSet.gotMaximalAlive && playerSet.setIndex != alphaSetIndex)
                    return null;
            }

            // Special case: the declarer's top in a set is 6 with at least two cards, one opponent
            // holds the 7, and the other holds only the 5. The 6 is led. Opponent sets are matched
            // by list position through playerCard.indexOf.
            for (CardSetInfo playerSet : playerCard) {

                CardSetInfo partner2 = partnerCardSet.get(playerCard.indexOf(playerSet));
                CardSetInfo enemy2 = enemyCardSet.get(playerCard.indexOf(playerSet));

                if (playerSet.maximalValue == 6 && playerSet.cardsNum > 1 &&
                        (partner2.maximalValue == 7 && enemy2.cardsNum == 1 && enemy2.maximalValue == 5 || enemy2.maximalValue == 7 && partner2.cardsNum == 1 && partner2.maximalValue == 5)) {

                    return CardText.encodeCard(playerSet.maximalValue, playerSet.setIndex);
                }
            }

            // When only the declarer holds alpha cards, lead the top card of the non-alpha set
            // with the most countAlphaTricks. Only sets where the declarer is longer than at least
            // one opponent count, and the first set wins ties.
            if (cnt1 > 0 && cnt2 <= 0 && cnt3 <= 0) {

                CardSetInfo comi = null;
                for (CardSetInfo comiSet : playerCard) {

                    if (comiSet.setIndex == alphaSetIndex)
                        continue;

                    CardSetInfo set3 = partnerCardSet.get(playerCard.indexOf(comiSet));
                    CardSetInfo set4 = enemyCardSet.get(playerCard.indexOf(comiSet));

                    int tricks = comiSet.countAlphaTricks();
                    if (comiSet.cardsNum <= set3.cardsNum && comiSet.cardsNum <= set4.cardsNum
                            || comi != null && tricks <= comi.countAlphaTricks())
                        continue;

                    comi = comiSet;
                }

                if (comi != null) {

                    return CardText.encodeCard(comi.maximalValue, comi.setIndex);
                }
            }

            return null;

        } else if (table.size() == 1) {

            //ходит второй игрок

            String first = table.get(0);
            int firstSuit = CardText.suitIndex(first);

            // Second hand and void in the led set: when the next seat is also void there and both
            // hold alpha cards, play the lowest own alpha card above that seat's top alpha card.
            // For example, own 2, 4, 6 against a top of 3 plays the 4. In every other void case
            // the method returns null.
            if (playerCard.get(firstSuit).cardsNum <= 0) {

                CardSetInfo partnerSet = partnerCardSet.get(firstSuit);
                int alphaSetIndex = matchData.currentAlphaSet();

                if (partnerSet.cardsNum <= 0 && alphaSetIndex >= 0 && alphaSetIndex < 4) {

                    CardSetInfo partnerAlpha = partnerCardSet.get(alphaSetIndex);
                    CardSetInfo playerAlpha = playerCard.get(alphaSetIndex);

                    if (partnerAlpha.cardsNum > 0 && playerAlpha.cardsNum > 0) {
                        for (int value = playerAlpha.minimalValue; value <= 7; value++) {
                            if (playerAlpha.hasCardValue(value) && value > partnerAlpha.maximalValue) {

                                return CardText.encodeCard(value, alphaSetIndex);
                            }
                        }
                    }
                }

                return null;
            }

            CardSetInfo playerSet = playerCard.get(firstSuit);
            CardSetInfo partnerSet = partnerCardSet.get(firstSuit);
            int alphaSetIndex = matchData.currentAlphaSet();

            // If the next seat is void in the led set but holds alpha cards, play the lowest card
            // of the led set.
            if (partnerSet.cardsNum <= 0 && alphaSetIndex >= 0 && alphaSetIndex <= 3) {
                if (partnerCardSet.get(alphaSetIndex).cardsNum > 0) {

                    return CardText.encodeCard(playerSet.minimalValue, playerSet.setIndex);
                }
            }

            // If the next seat's top in the led set is above the declarer's, partnerSusp is that
            // seat's second-highest value (-1 for a singleton). cur walks down from the declarer's
            // top while values stay above partnerSusp and ends on the lowest card of that unbroken
            // run. For example, own 2, 4, 5 against 3, 6 gives partnerSusp 3 and plays the 4.
            if (partnerSet.maximalValue > playerSet.maximalValue) {

                int partnerSusp = -1;

                if (partnerSet.cardsNum > 1)
                    partnerSusp = partnerSet.cardValues.get(partnerSet.cardsNum - 2);

                int cur = playerSet.maximalValue;

                for (int i = playerSet.cardsNum - 1; i >= 0; i--) {

                    int t = playerSet.cardValues.get(i);
                    if (t > partnerSusp)
                        cur = t;
                    else
                        break;
                }

                return CardText.encodeCard(cur, playerSet.setIndex);
            }
        }

        return null;
    }

    /**
     * Whister play when one player has passed and all hands are read openly. The mover's,
     * partner's and declarer's sets are read against the seen-card history, and leading and
     * second-hand rules are tried in order. A discard rule covers any non-empty table. Returns
     * null when no rule fits, so that chooseGameMove's general rules take over.
     */
    public static String chooseOpenWhistMove(MatchData matchData) {

        TableData tableData = matchData.table;
        // Same mover formula as chooseGameMove. afterNext is kept unreduced and reduced only where
        // it is compared.
        int moverIndex = (tableData.roundStarterIndex + tableData.cardsPlay.size()) % 3;
        int playersNum = matchData.playersNum;
        int nextIndex = (moverIndex + 1) % playersNum;
        int afterNext = moverIndex + 2;
        int afterNextIndex = afterNext % playersNum;

        ArrayList<String> table = tableData.cardsPlay;
        ArrayList<String> history = new ArrayList<>(tableData.lastRoundHistoryArray());
        for (String card : table)
            history.add(card);

        ArrayList<CardSetInfo> moverSets = CardSetInfo.readCardSets(matchData.players.get(moverIndex).cards, history);
        ArrayList<CardSetInfo> partnerSets = CardSetInfo.readCardSets(matchData.players.get(nextIndex).cards, history);
        ArrayList<CardSetInfo> declarerSets = CardSetInfo.readCardSets(matchData.players.get(afterNextIndex).cards, history);

        int gamePlayerIndex = matchData.getGamePlayerIndex();
        // The seat after the mover is read as partner and the one after that as declarer. When the
        // declarer actually sits next, the two lists are swapped so that each name matches its
        // seat.
        if (gamePlayerIndex == nextIndex) {
            ArrayList<CardSetInfo> swap = partnerSets;
            partnerSets = declarerSets;
            declarerSets = swap;
        }

        // high dropped cards of sets the declarer may still hold are counted as his
        ArrayList<String> drops = matchData.droppedCards();
        ArrayList<String> knownDrops = new ArrayList<>();
        // Drops in sets the declarer is marked out of go to knownDrops. The rest count as unknown,
        // and those of rank 5 or higher are added to a copy of the declarer's hand, which is then
        // re-read as declarerSets. For example, an unknown drop of rank 6 is counted as the
        // declarer's, but one of rank 3 is not.
        if (drops != null) {

            ArrayList<String> unknownDrops = new ArrayList<>();
            for (String card : drops) {
                int suit = CardText.suitIndex(card);
                if (!matchData.players.get(gamePlayerIndex).isOutOfSet(suit)) {
                    unknownDrops.add(card);
                    continue;
                }
                knownDrops.add(card);
            }

            if (unknownDrops.size() > 0) {

                ArrayList<String> highDrops = new ArrayList<>();
                for (String card : unknownDrops) {
                    if (CardText.rankIndex(card) >= 5)
                        highDrops.add(card);
                }

                if (highDrops.size() > 0) {
                    ArrayList<String> declarerCards = new ArrayList<>(matchData.players.get(gamePlayerIndex).cards);
                    declarerCards.addAll(highDrops);
                    declarerSets = CardSetInfo.readCardSets(declarerCards, history);
                }
            }
        }

        // When the outstanding count from the mover's view equals the partner's count in a set,
        // the declarer must have none, and he is marked out of that set on the shared PlayerData.
        for (CardSetInfo moverSet : moverSets) {
            CardSetInfo partnerSet = partnerSets.get(moverSet.setIndex);
            if (moverSet.cardValuesOutThere.size() == partnerSet.cardsNum)
                matchData.players.get(gamePlayerIndex).setOutOfSet(moverSet.setIndex);
        }

        // Leading: first, a non-alpha set in which the declarer holds either a single card that is
        // a live top, or no cards at all, gets the mover's lowest card.
        if (table.size() <= 0) {

            int alphaSetIndex = matchData.currentAlphaSet();

            for (CardSetInfo moverSet : moverSets) {

                if (moverSet.cardsNum <= 0)
                    continue;

                if (moverSet.setIndex == alphaSetIndex)
                    continue;

                CardSetInfo declarerSet = declarerSets.get(moverSet.setIndex);
                CardSetInfo partnerSet = partnerSets.get(moverSet.setIndex);

                if (declarerSet.cardsNum == 1 && declarerSet.gotMaximalAlive)
                    return CardText.encodeCard(moverSet.minimalValue, moverSet.setIndex);

                if (declarerSet.cardsNum <= 0)
                    return CardText.encodeCard(moverSet.minimalValue, moverSet.setIndex);
            }

            // In the alpha set, when the declarer and the mover each hold a single card and the
            // mover's is higher, that card is led.
            if (alphaSetIndex >= 0 && alphaSetIndex < 4) {

                CardSetInfo declarerAlpha = declarerSets.get(alphaSetIndex);
                CardSetInfo moverAlpha = moverSets.get(alphaSetIndex);

                if (declarerAlpha.cardsNum == 1 && moverAlpha.cardsNum == 1 && moverAlpha.maximalValue > declarerAlpha.maximalValue)
                    return CardText.encodeCard(moverAlpha.maximalValue, alphaSetIndex);
            }

            for (CardSetInfo moverSet : moverSets) {

                if (moverSet.cardsNum <= 0)
                    continue;

                if (moverSet.setIndex == alphaSetIndex)
                    continue;

                CardSetInfo declarerSet = declarerSets.get(moverSet.setIndex);
                CardSetInfo partnerSet = partnerSets.get(moverSet.setIndex);

                if (declarerSet.cardsNum == 1 && declarerSet.gotMaximalAlive)
                    return CardText.encodeCard(moverSet.minimalValue, moverSet.setIndex);
            }

            // estimated whist tricks per set, walking the three hands from the top
            int[] setTricks = new int[]{0, 0, 0, 0};
            for (CardSetInfo moverSet : moverSets) {

                CardSetInfo declarerSet = declarerSets.get(moverSet.setIndex);
                CardSetInfo partnerSet = partnerSets.get(moverSet.setIndex);

                // Each hand is consumed from both ends. A Top index moves down when a high card is
                // spent, and a Low index moves up when a low card is thrown. A hand counts as -1
                // once its Low passes its Top. One round is simulated for each declarer card.
                int moverTop = moverSet.cardsNum - 1;
                int partnerTop = partnerSet.cardsNum - 1;
                int declarerTop = declarerSet.cardsNum - 1;
                int declarerLow = 0;
                int moverLow = 0;
                int partnerLow = 0;
                int tricks = 0;

                for (int round = 0; round < declarerSet.cardsNum; round++) {

                    int declarerValue = (declarerTop >= 0 && declarerLow <= declarerTop) ? declarerSet.cardValues.get(declarerTop) : -1;
                    int moverValue = (moverTop >= 0 && moverLow <= moverTop) ? moverSet.cardValues.get(moverTop) : -1;
                    int partnerValue = (partnerTop >= 0 && partnerLow <= partnerTop) ? partnerSet.cardValues.get(partnerTop) : -1;

                    // With distinct values, the mover takes a round with its top when that top
                    // beats the declarer's top and either the partner cannot beat the declarer or
                    // the partner's winner is higher than the mover's. The partner then throws
                    // low, and the declarer spends a low card.
                    if (moverValue > declarerValue && (partnerValue < declarerValue || partnerValue > declarerValue && moverValue < partnerValue)) {
                        tricks++;
                        moverTop--;
                        partnerLow++;
                    } else {
                        // Otherwise the declarer takes the round with his top when neither whister
                        // beats it; both whisters throw low, and declarerLow stays put. In the
                        // remaining cases the partner wins, either as the only whister above the
                        // declarer or with the lower of two winners, and the mover throws low.
                        if (partnerValue <= declarerValue
                                || moverValue >= declarerValue && (moverValue <= declarerValue || partnerValue >= moverValue)) {
                            moverLow++;
                            partnerLow++;
                            declarerTop--;
                            continue;
                        }
                        tricks++;
                        partnerTop--;
                        moverLow++;
                    }
                    declarerLow++;
                }

                // Whister cards still left once the declarer runs out count as extra tricks, taken
                // from the longer whister's remainder. For example, a lone mover 7 against a lone
                // declarer 6 scores one trick with no remainder. With a declarer void, the longer
                // whister holding counts in full.
                int moverLeft = moverTop - moverLow + 1;
                int partnerLeft = partnerTop - partnerLow + 1;
                if (moverLeft > partnerLeft)
                    partnerLeft = moverLeft;
                if (partnerLeft > 0)
                    tricks += partnerLeft;

                setTricks[moverSet.setIndex] = tricks;
            }

            // bestSet is chosen among sets the mover holds with a positive estimate, skipping sets
            // where the mover has a live top and the declarer holds the value just below it plus
            // another card. A set replaces the pick when its estimate is higher, when the declarer
            // is marked out of it, or when it ties and the declarer holds fewer cards there than
            // the mover.
            int bestSet = -1;
            for (int setIndex = 0; setIndex < 4; setIndex++) {
                if (moverSets.get(setIndex).cardsNum > 0) {

                    CardSetInfo declarerSet = declarerSets.get(setIndex);
                    CardSetInfo moverSet = moverSets.get(setIndex);

                    if ((!moverSet.gotMaximalAlive || declarerSet.maximalValue != moverSet.maximalValue - 1 || declarerSet.cardsNum <= 1)
                            && setTricks[setIndex] > 0) {

                        if (bestSet >= 0 && setTricks[setIndex] <= setTricks[bestSet] && (!matchData.players.get(gamePlayerIndex).isOutOfSet(setIndex)
                                && (setTricks[setIndex] != setTricks[bestSet] || declarerSet.cardsNum >= moverSet.cardsNum)))
                            continue;

                        bestSet = setIndex;
                    }
                }
            }

            // Lead the mover's top when it beats the partner's top, otherwise the mover's lowest
            // card.
            if (bestSet >= 0) {

                CardSetInfo moverSet = moverSets.get(bestSet);
                CardSetInfo partnerSet = partnerSets.get(bestSet);

                if (moverSet.cardsNum > 0 && moverSet.maximalValue > partnerSet.maximalValue)
                    return CardText.encodeCard(moverSet.maximalValue, bestSet);

                if (moverSet.cardsNum > 0)
                    return CardText.encodeCard(moverSet.minimalValue, bestSet);
            }

            // Fallback: a set in which the two whisters together outnumber the declarer and one of
            // them holds a live top, excluding the case where the mover's top sits directly above
            // a declarer card. The mover leads high or low by the same partner comparison.
            for (CardSetInfo moverSet : moverSets) {

                CardSetInfo declarerSet = declarerSets.get(moverSet.setIndex);
                CardSetInfo partnerSet = partnerSets.get(moverSet.setIndex);

                if (moverSet.cardsNum + partnerSet.cardsNum > declarerSet.cardsNum && (moverSet.gotMaximalAlive || partnerSet.gotMaximalAlive)
                        && (!moverSet.gotMaximalAlive || declarerSet.maximalValue != moverSet.maximalValue - 1)) {

                    if (moverSet.cardsNum > 0 && moverSet.maximalValue > partnerSet.maximalValue)
                        return CardText.encodeCard(moverSet.maximalValue, moverSet.setIndex);

                    if (moverSet.cardsNum > 0 && partnerSet.cardsNum > 0)
                        return CardText.encodeCard(moverSet.minimalValue, moverSet.setIndex);
                }
            }

        } else if (table.size() == 1) {

            int leadSuit = CardText.suitIndex(table.get(0));
            int leadRank = CardText.rankIndex(table.get(0));
            int alphaSetIndex = matchData.currentAlphaSet();

            CardSetInfo moverSet = moverSets.get(leadSuit);
            CardSetInfo partnerSet = partnerSets.get(leadSuit);
            CardSetInfo partnerAlpha;
            if (alphaSetIndex >= 0 && alphaSetIndex < 4)
                partnerAlpha = partnerSets.get(alphaSetIndex);
            else
                partnerAlpha = null;
            CardSetInfo declarerSet = declarerSets.get(leadSuit);

            // As second hand, seat mover + 2 is the one that led, so this block runs only when the
            // declarer led.
            if (gamePlayerIndex == afterNext % matchData.playersNum) {

                // Both whisters can beat the lead. The mover plays low when the partner holds a
                // single card, or when every partner card beats the lead.
                if (moverSet.maximalValue > leadRank && partnerSet.maximalValue > leadRank) {

                    if (partnerSet.cardsNum == 1)
                        return CardText.encodeCard(moverSet.minimalValue, moverSet.setIndex);

                    if (partnerSet.minimalValue > leadRank)
                        return CardText.encodeCard(moverSet.minimalValue, moverSet.setIndex);

                    // The short flags apply only when the lead has rank 4 or 5 and the declarer
                    // holds exactly two cards including a 4 or a 5. partnerShort means the partner
                    // has 2 cards against the mover's 3, and moverShort means the reverse.
                    boolean partnerShort;
                    boolean moverShort;
                    if (leadRank != 5 && leadRank != 4 || declarerSet.cardsNum != 2 || !declarerSet.hasCardValue(4) && !declarerSet.hasCardValue(5)) {
                        partnerShort = false;
                        moverShort = false;
                    } else {
                        partnerShort = partnerSet.cardsNum == 2 && moverSet.cardsNum == 3;
                        moverShort = partnerSet.cardsNum == 3 && moverSet.cardsNum == 2;
                    }

                    // moverBeat and partnerBeat end on each hand's lowest card above the lead,
                    // found by scanning down from the top. Unless moverShort is set, the mover
                    // plays low when its beater is not lower than the partner's or when
                    // partnerShort is set. For example, a lead of 4 against mover 2, 5, 7 and
                    // partner 3, 6 gives beaters 5 and 6, so the mover plays its 5.
                    int moverBeat = moverSet.maximalValue;
                    int i = moverSet.cardsNum - 1;
                    while (i >= 0) {
                        int value = moverSet.cardValues.get(i);
                        if (value <= leadRank)
                            break;
                        i--;
                        moverBeat = value;
                    }

                    int partnerBeat = partnerSet.maximalValue;
                    int j = partnerSet.cardsNum - 1;
                    while (j >= 0) {
                        int value = partnerSet.cardValues.get(j);
                        if (value <= leadRank)
                            break;
                        j--;
                        partnerBeat = value;
                    }

                    if (!moverShort && (moverBeat >= partnerBeat || partnerShort))
                        return CardText.encodeCard(moverSet.minimalValue, moverSet.setIndex);

                    return CardText.encodeCard(moverBeat, moverSet.setIndex);
                }

                // If the partner is void in the led set but holds alpha cards, the mover plays low
                // even though it could beat the lead.
                if (moverSet.maximalValue > leadRank && partnerSet.cardsNum <= 0 && partnerAlpha != null && partnerAlpha.cardsNum > 0)
                    return CardText.encodeCard(moverSet.minimalValue, moverSet.setIndex);
            }
        }

        // Any non-empty table: if the mover can neither follow nor ruff, it discards. The discard
        // set is a non-alpha set the declarer is not marked out of, where the mover's lowest is
        // below the declarer's lowest and the mover is longer. A lower lowest card wins, and ties
        // go to the shorter set.
        if (table.size() > 0) {

            int leadSuit = CardText.suitIndex(table.get(0));
            int alphaSetIndex = matchData.currentAlphaSet();
            CardSetInfo moverSet = moverSets.get(leadSuit);
            CardSetInfo moverAlpha;
            if (alphaSetIndex >= 0 && alphaSetIndex < 4)
                moverAlpha = moverSets.get(alphaSetIndex);
            else
                moverAlpha = null;

            if (moverSet.cardsNum <= 0 && (moverAlpha == null || moverAlpha.cardsNum <= 0)) {

                CardSetInfo discard = null;
                for (CardSetInfo candidate : moverSets) {

                    if (candidate.cardsNum <= 0)
                        continue;

                    if (candidate.setIndex == alphaSetIndex)
                        continue;

                    CardSetInfo declarerSet = declarerSets.get(candidate.setIndex);
                    if (!matchData.players.get(gamePlayerIndex).isOutOfSet(candidate.setIndex)
                            && candidate.minimalValue < declarerSet.minimalValue && candidate.cardsNum > declarerSet.cardsNum) {

                        if (discard != null && candidate.minimalValue >= discard.minimalValue
                                && (candidate.minimalValue != discard.minimalValue || candidate.cardsNum >= discard.cardsNum))
                            continue;

                        discard = candidate;
                    }
                }

                if (discard != null)
                    return CardText.encodeCard(discard.minimalValue, discard.setIndex);
            }
        }

        return null;
    }

    /**
     * Play for a whister against a misere contract. The mover's hand and the other whister's hand
     * are read, together with the misere hand padded with dropped cards, all against the seen-card
     * history. Each misere set is scored for gaps, then the mover leads, follows or discards by
     * table size. Returns null when the table holds three or more cards, or at second hand when
     * the lead equals the misere player's lowest card and he is still to play.
     */
    public static String chooseMisereMove(MatchData matchData) {

        int me = matchData.turnIndex;
        int misereIndex = matchData.getGamePlayerIndex();
        // other1 is the other whister: the next seat, unless that seat is the misere player, in
        // which case it is the seat after.
        int other1 = (me + 1) % matchData.playersNum;

        if (other1 == misereIndex)
            other1 = (me + 2) % matchData.playersNum;

        TableData tableData = matchData.table;
        ArrayList<String> cardsPlay = tableData.cardsPlay;

        ArrayList<String> array = tableData.lastRoundHistoryArray();
        // lastRoundHistoryArray can be null here. The history then starts empty; otherwise it is a
        // fresh copy before table cards are added.
        ArrayList<String> history = array != null ? new ArrayList<>(array) : new ArrayList<String>();

        for (String card : cardsPlay)
            history.add(card);

        PlayerData turnPlayerDataUs = matchData.players.get(me);
        PlayerData otherPlayerData = matchData.players.get(other1);
        PlayerData miserePlayerData = matchData.players.get(misereIndex);

        ArrayList<CardSetInfo> usSet = CardSetInfo.readCardSets(turnPlayerDataUs.cards, history);
        ArrayList<CardSetInfo> otherSet = CardSetInfo.readCardSets(otherPlayerData.cards, history);

        ArrayList<String> discards = matchData.droppedCards();
        ArrayList<String> discards2 = new ArrayList<>();
        ArrayList<String> discards3 = new ArrayList<>();

        for (String card : discards) {
            int suit = CardText.suitIndex(card);
            // Discards of sets the misere player is not marked out of are added to his hand in
            // misereSets, so they are planned as his.
            if (!miserePlayerData.isOutOfSet(suit))
                discards3.add(card);
            else
                discards2.add(card);
        }

        // misereCards is a new list, so the misere player's own hand list is not changed by the
        // added drops.
        ArrayList<String> misereCards = new ArrayList<>(miserePlayerData.cards);
        if (discards3.size() > 0)
            misereCards.addAll(discards3);

        ArrayList<CardSetInfo> misereSets = CardSetInfo.readCardSets(misereCards, history);

        // 1. если все оставшиеся карты масти у другого игрока, у мизериста её нет
        for (CardSetInfo anUsSet : usSet) {
            CardSetInfo othersCard = otherSet.get(anUsSet.setIndex);
            int outCnt = anUsSet.cardValuesOutThere.size();
            if (outCnt == othersCard.cardsNum)
                miserePlayerData.setOutOfSet(anUsSet.setIndex);
        }

        // 2. оценка разрывов в мастях мизериста
        int[] vzyatok = new int[]{0, 0, 0, 0};
        int[] nadbavka = new int[]{0, 0, 0, 0};
        int[] cardIndex = new int[]{0, 0, 0, 0};
        // For a misere set with gotMinimalAlive, cardIndex starts at 1 and grows by one for each
        // pair of adjacent misere values that are consecutive, or whose gap is exactly filled by
        // pana. For any other gap, nadbavka becomes the number of values inside it held by either
        // whister. A later gap overwrites the count of an earlier one.
        for (CardSetInfo ourCard : misereSets) {
            int ourCards = ourCard.cardsNum - vzyatok[ourCard.setIndex];
            if (ourCards <= 0)
                continue;

            CardSetInfo theCards = usSet.get(ourCard.setIndex);
            CardSetInfo othersCard2 = otherSet.get(ourCard.setIndex);

            if (ourCard.gotMinimalAlive) {
                cardIndex[ourCard.setIndex] = 1;
                // trickPos is the misere player's place in the current trick: misere seat 0 with
                // starter 2 and three players gives (0 - 2 + 3) % 3 = 1, the second card. pana
                // takes that card's rank only when it is already on the table and belongs to this
                // set; otherwise it stays 0.
                int idx = matchData.getGamePlayerIndex() - matchData.table.roundStarterIndex;
                int trickPos = (idx + matchData.playersNum) % matchData.playersNum;
                int pana = 0;
                if (cardsPlay.size() >= trickPos + 1 && CardText.suitIndex(cardsPlay.get(trickPos)) == ourCard.setIndex)
                    pana = CardText.rankIndex(cardsPlay.get(trickPos));

                for (int k = 0; k < ourCard.cardsNum - vzyatok[ourCard.setIndex] - 1; k++) {
                    int lower = ourCard.cardValues.get(k);
                    int upper = ourCard.cardValues.get(k + 1);

                    if (upper == lower + 1 || pana == lower + 1) {
                        cardIndex[ourCard.setIndex] += 1;
                    } else {
                        int score2 = 0;
                        for (int value = lower + 1; value < upper; value++) {
                            if (theCards.hasCardValue(value) || othersCard2.hasCardValue(value))
                                score2++;
                        }
                        nadbavka[ourCard.setIndex] = score2;
                    }
                }
            } else {
                // Without a live lowest card, nadbavka is the misere's lowest value minus the
                // mover's lowest when that is alive, or minus the other whister's lowest
                // otherwise.
                nadbavka[ourCard.setIndex] = ourCard.minimalValue - (theCards.gotMinimalAlive ? theCards.minimalValue : othersCard2.minimalValue);
            }
        }

        // bestcards is the misere set with the largest positive nadbavka minus cardIndex. The
        // first set wins ties, and bestcards stays null when no score exceeds 0.
        CardSetInfo bestcards = null;
        for (CardSetInfo set : misereSets)
            if (nadbavka[set.setIndex] - cardIndex[set.setIndex] > ((bestcards != null) ? (nadbavka[bestcards.setIndex] - cardIndex[bestcards.setIndex]) : 0))
                bestcards = set;

        if (cardsPlay.size() <= 0) {

            // 3. ход под младшую карту мизериста
            CardSetInfo playerSetCard = null;
            // Lead the lowest own card in a set where the misere player is not out and still holds
            // cards, the other whister holds fewer cards than are outstanding, and both whisters'
            // lowest cards (when the other has any) sit below the misere's lowest. The last such
            // set wins.
            for (CardSetInfo turnPlayerDataUsCard : usSet) {
                if (turnPlayerDataUsCard.cardsNum > 0) {
                    CardSetInfo someCards = misereSets.get(turnPlayerDataUsCard.setIndex);
                    CardSetInfo temp = otherSet.get(turnPlayerDataUsCard.setIndex);
                    if (!miserePlayerData.isOutOfSet(turnPlayerDataUsCard.setIndex) && temp.cardsNum < turnPlayerDataUsCard.cardValuesOutThere.size() && (someCards.cardsNum - vzyatok[someCards.setIndex]) > 0) {
                        if (turnPlayerDataUsCard.minimalValue < someCards.minimalValue &&
                                (temp.cardsNum <= 0 || temp.minimalValue < someCards.minimalValue))
                            playerSetCard = turnPlayerDataUsCard;
                    }
                }
            }

            if (playerSetCard != null) {
                return CardText.encodeCard(playerSetCard.minimalValue, playerSetCard.setIndex);
            }

            // 4. то же для карт другого вистующего
            CardSetInfo playerCardSet = null;
            for (CardSetInfo otherPlayerCard : otherSet) {
                if (otherPlayerCard.cardsNum > 0) {
                    CardSetInfo others = misereSets.get(otherPlayerCard.setIndex);
                    CardSetInfo temp = usSet.get(otherPlayerCard.setIndex);

                    if (!miserePlayerData.isOutOfSet(otherPlayerCard.setIndex) && (others.cardsNum - vzyatok[others.setIndex]) > 0) {
                        if (otherPlayerCard.minimalValue < others.minimalValue &&
                                (temp.cardsNum <= 0 || temp.minimalValue < others.minimalValue))
                            playerCardSet = otherPlayerCard;
                    }
                }
            }

            // When only the other whister has such a set, pass the lead to him. passSet is the
            // last own set where the misere still holds cards and the other whister's top is above
            // the own lowest card. The mover plays its highest card below that top, scanning up
            // from the bottom; for example, own 1, 3, 6 against a top of 5 plays the 3.
            if (playerCardSet != null) {
                int diffTargetRangeMinMax = -1;
                CardSetInfo passSet = null;
                for (CardSetInfo turnPlayerDataUsCard : usSet) {
                    if (turnPlayerDataUsCard.cardsNum <= 0)
                        continue;

                    CardSetInfo sanyaCards = misereSets.get(turnPlayerDataUsCard.setIndex);
                    CardSetInfo otherCards = otherSet.get(turnPlayerDataUsCard.setIndex);
                    if (sanyaCards.cardsNum - vzyatok[sanyaCards.setIndex] <= 0)
                        continue;

                    if (otherCards.maximalValue > turnPlayerDataUsCard.minimalValue) {
                        passSet = turnPlayerDataUsCard;
                        diffTargetRangeMinMax = otherCards.maximalValue;
                    }
                }

                if (passSet != null) {
                    int fin = passSet.minimalValue;
                    for (int C = 1; C < passSet.cardsNum && passSet.cardValues.get(C) < diffTargetRangeMinMax; C++)
                        fin = passSet.cardValues.get(C);

                    return CardText.encodeCard(fin, passSet.setIndex);
                }
            }

            // 5. масть, где другой вистующий старше мизериста
            CardSetInfo lowerSet = null;
            // lowerSet is a set where the misere is not out and holds cards, the mover's lowest is
            // below the misere's lowest, and the other whister has cards with a top above the
            // misere's top.
            for (CardSetInfo U : usSet) {
                if (U.cardsNum <= 0)
                    continue;

                CardSetInfo M = misereSets.get(U.setIndex);
                CardSetInfo E = otherSet.get(U.setIndex);
                if (miserePlayerData.isOutOfSet(U.setIndex) || M.cardsNum - vzyatok[M.setIndex] <= 0
                        || U.minimalValue >= M.minimalValue || E.cardsNum <= 0 || E.maximalValue <= M.maximalValue)
                    continue;

                lowerSet = U;
            }

            // With lowerSet found, lead the lowest card of the first own set where the misere is
            // not out and still holds cards. lowerSet itself is skipped unless the misere is
            // longer there than the other whister, and sets where the other whister holds at least
            // as many cards as the mover are skipped.
            if (lowerSet != null) {
                for (CardSetInfo J : usSet) {
                    if (J.cardsNum <= 0)
                        continue;

                    CardSetInfo S = misereSets.get(J.setIndex);
                    CardSetInfo P = otherSet.get(J.setIndex);

                    if (miserePlayerData.isOutOfSet(J.setIndex))
                        continue;

                    if (S.cardsNum - vzyatok[S.setIndex] <= 0 || J == lowerSet && S.cardsNum <= P.cardsNum)
                        continue;

                    if (P.cardsNum > 0 && P.cardsNum >= J.cardsNum)
                        continue;

                    return CardText.encodeCard(J.minimalValue, J.setIndex);
                }
            }

            // Otherwise lead low in the last set where the misere's top is above both whisters'
            // tops.
            playerCardSet = null;
            for (CardSetInfo R : usSet) {
                if (R.cardsNum > 0) {
                    CardSetInfo J = misereSets.get(R.setIndex);
                    CardSetInfo C = otherSet.get(R.setIndex);
                    if (J.maximalValue > R.maximalValue && J.maximalValue > C.maximalValue)
                        playerCardSet = R;
                }
            }
            if (playerCardSet != null) {
                return CardText.encodeCard(playerCardSet.minimalValue, playerCardSet.setIndex);
            }

            // 6. масть с наибольшими разрывами у мизериста
            if (bestcards != null) {
                // Within this rule the first choice is the own set the other whister is void in,
                // with the largest gap score minus cardIndex; its lowest card is led.
                playerCardSet = null;
                for (CardSetInfo U : usSet) {
                    if (U.cardsNum <= 0)
                        continue;
                    if (otherSet.get(U.setIndex).cardsNum > 0)
                        continue;
                    if (!(playerCardSet == null || (nadbavka[playerCardSet.setIndex] - cardIndex[playerCardSet.setIndex]) < (nadbavka[U.setIndex] - cardIndex[U.setIndex])))
                        continue;
                    playerCardSet = U;
                }

                if (playerCardSet != null) {
                    return CardText.encodeCard(playerCardSet.minimalValue, playerCardSet.setIndex);
                }

                // Next, lead low in the bestcards set when the mover holds cards there and the
                // other whister holds more than one, with a lowest card under the misere's top.
                CardSetInfo m = otherSet.get(bestcards.setIndex);
                CardSetInfo u = usSet.get(bestcards.setIndex);
                if (u.cardsNum > 0 && m.cardsNum > 1 && m.minimalValue < bestcards.maximalValue) {
                    return CardText.encodeCard(u.minimalValue, u.setIndex);
                }

                // Then the first own set where both opponents hold cards and the misere's lowest
                // is alive; the aliveSet == null clause means only the first match is taken.
                CardSetInfo aliveSet = null;
                for (CardSetInfo U : usSet) {
                    if (U.cardsNum <= 0)
                        continue;

                    CardSetInfo M = misereSets.get(U.setIndex);
                    CardSetInfo E = otherSet.get(U.setIndex);
                    if (M.cardsNum > 0 && E.cardsNum > 0 && M.gotMinimalAlive
                            && (aliveSet == null || E.maximalValue >= aliveSet.minimalValue) && aliveSet == null)
                        aliveSet = U;
                }

                if (aliveSet != null) {
                    return CardText.encodeCard(aliveSet.minimalValue, aliveSet.setIndex);
                }
            }

            // Last resort: the lowest card in the mover's hand.
            CardSetInfo minimalCardSet = null;
            for (CardSetInfo someCard : usSet) {
                if (someCard.cardsNum <= 0)
                    continue;
                if (minimalCardSet == null || someCard.minimalValue < minimalCardSet.minimalValue) {
                    minimalCardSet = someCard;
                }
            }

            if (minimalCardSet == null)
                logMoveFailure("no card on misere, first hand", matchData);

            return CardText.encodeCard(minimalCardSet.minimalValue, minimalCardSet.setIndex);
        }

        if (cardsPlay.size() == 1) {

            //ходит второй игрок

            String card = cardsPlay.get(0);
            int b = CardText.suitIndex(card);
            int E = CardText.rankIndex(card);
            // isStart is true when the misere player led this trick; otherwise he plays third,
            // after the mover.
            boolean isStart = matchData.getGamePlayerIndex() == matchData.table.roundStarterIndex;

            CardSetInfo playerCardSet = usSet.get(b);
            CardSetInfo misereSet = misereSets.get(b);
            CardSetInfo othersCard = otherSet.get(b);

            if (playerCardSet.cardsNum > 0) {

                // If the misere player led and the other whister's lowest card is above the lead,
                // the mover plays its top. If the misere player plays third and the lead is above
                // his lowest card, the mover plays its lowest card above the lead, or its top when
                // it has none. A lead equal to his lowest returns null.
                if (isStart && othersCard.minimalValue > E) {
                    return CardText.encodeCard(playerCardSet.maximalValue, playerCardSet.setIndex);
                }

                if (!isStart) {
                    int misereMin = misereSet.minimalValue;
                    if (E >= misereMin) {
                        if (E > misereMin) {
                            int esc = playerCardSet.maximalValue;
                            for (int i = 0; i < playerCardSet.cardsNum; i++) {
                                if (playerCardSet.cardValues.get(i) > E) {
                                    esc = playerCardSet.cardValues.get(i);
                                    break;
                                }
                            }

                            return CardText.encodeCard(esc, playerCardSet.setIndex);
                        }
                        return null;
                    }
                }

                // Otherwise the mover ducks: its highest card below the lead, or its lowest card
                // when none is below.
                int under = playerCardSet.minimalValue;
                for (int i = playerCardSet.cardsNum - 1; i >= 0; i--) {
                    if (playerCardSet.cardValues.get(i) < E) {
                        under = playerCardSet.cardValues.get(i);
                        break;
                    }
                }

                return CardText.encodeCard(under, playerCardSet.setIndex);
            }

            // Void in the led set: throw the top of the bestcards set when the mover's top there
            // is above the misere's lowest card; otherwise throw the highest card in the hand.
            if (bestcards != null) {
                CardSetInfo cards1 = usSet.get(bestcards.setIndex);
                if (cards1.cardsNum > 0 && cards1.maximalValue > bestcards.minimalValue)
                    return CardText.encodeCard(cards1.maximalValue, cards1.setIndex);
            }

            CardSetInfo cards = null;
            for (CardSetInfo maks : usSet) {
                if (maks.cardsNum <= 0)
                    continue;
                if (cards == null || maks.maximalValue > cards.maximalValue)
                    cards = maks;
            }

            if (cards == null)
                logMoveFailure("no card on misere, second hand", matchData);

            return CardText.encodeCard(cards.maximalValue, cards.setIndex);

        } else if (cardsPlay.size() == 2) {

            //ходит третий игрок

            boolean playUnder = false;

            // Third hand: a is the rank the mover tries to stay under.
            String preSecond = cardsPlay.get(0);
            int beforeAll = CardText.suitIndex(preSecond);
            int a = CardText.rankIndex(preSecond);

            String firstCard = cardsPlay.get(1);
            int W = CardText.suitIndex(firstCard);
            int E = CardText.rankIndex(firstCard);

            // When the second card is in the led set: if the misere player played it above the
            // lead, that card becomes the limit; if the misere led and the second card went under,
            // the mover stays under the lead. When the second card is from another set, playUnder
            // is set only if the misere player led.
            if (W == beforeAll) {
                if (E > a && matchData.getGamePlayerIndex() != matchData.table.roundStarterIndex) {
                    a = E;
                    playUnder = true;
                } else if (E < a && matchData.getGamePlayerIndex() == matchData.table.roundStarterIndex) {
                    playUnder = true;
                }
            } else {
                playUnder = matchData.getGamePlayerIndex() == matchData.table.roundStarterIndex;
            }

            CardSetInfo S = usSet.get(beforeAll);

            if (S.cardsNum > 0) {

                // Playing under means the highest card below a. When none is below, under is left
                // at the lowest card, which is above a, and the top card is played instead. For
                // example, hand 2, 5, 6 with a = 4 plays the 2, and with a = 1 it plays the 6.
                if (playUnder) {
                    int under = S.minimalValue;
                    for (int i = S.cardsNum - 1; i >= 0; i--) {
                        if (S.cardValues.get(i) < a) {
                            under = S.cardValues.get(i);
                            break;
                        }
                    }

                    return CardText.encodeCard(under > a ? S.maximalValue : under, S.setIndex);
                }

                return CardText.encodeCard(S.maximalValue, S.setIndex);
            }

            // Void in the led set: the same bestcards discard as at second hand, then a set whose
            // range straddles the misere's lowest card (its top is thrown), then the highest card
            // in the hand.
            if (bestcards != null) {
                CardSetInfo cards1 = usSet.get(bestcards.setIndex);
                if (cards1.cardsNum > 0 && cards1.maximalValue > bestcards.minimalValue)
                    return CardText.encodeCard(cards1.maximalValue, cards1.setIndex);
            }

            for (CardSetInfo aSet : usSet) {
                if (aSet.cardsNum <= 0)
                    continue;

                CardSetInfo misereSet = misereSets.get(aSet.setIndex);
                if (aSet.minimalValue < misereSet.minimalValue && aSet.maximalValue > misereSet.minimalValue)
                    return CardText.encodeCard(aSet.maximalValue, aSet.setIndex);
            }

            CardSetInfo dd = null;
            for (CardSetInfo maks : usSet) {
                if (maks.cardsNum <= 0) {
                    continue;
                }

                if (dd == null || maks.maximalValue > dd.maximalValue) {
                    dd = maks;
                }
            }

            if (dd == null) {
                logMoveFailure("no card on misere, third hand", matchData);
            }

            return CardText.encodeCard(dd.maximalValue, dd.setIndex);
        }

        return null;
    }

    /**
     * Card choice when every player passed. When a restricted set applies, the choice is steered
     * into that set or into the set the mover switches to. On each path the chosen set index ends
     * up in passesRestrictedSet and is encoded with cardValue. Returns null and logs an error when
     * no card value is found or the table already holds three or more cards.
     */
    public static String choosePassCard(MatchData matchData) {

        TableData tableData = matchData.table;
        ArrayList<String> table = tableData.cardsPlay;

        // The history is copied when present, and under isNotRostov the prikup cards join it as
        // seen cards.
        ArrayList<String> trickHistory = tableData.lastRoundHistoryArray();
        if (trickHistory == null)
            trickHistory = new ArrayList<>();
        else
            trickHistory = new ArrayList<>(trickHistory);

        for (String card : table)
            trickHistory.add(card);

        if (ConventionRules.isNotRostov(matchData)) {
            for (String card : matchData.table.cardsPrikup)
                trickHistory.add(card);
        }

        ArrayList<CardSetInfo> playerCardSets = CardSetInfo.readCardSets(matchData.players.get(matchData.turnIndex).cards, trickHistory);

        // online is read only when MatchInfoProvider reports not online. It holds the hand at
        // GameStateManager's playerIndex, read with the same history, and lead candidates are
        // skipped in sets where that hand is empty.
        ArrayList<CardSetInfo> online = null;
        if (!MatchInfoProvider.INSTANCE.isOnline()) {
            online = CardSetInfo.readCardSets(matchData.players.get(GameStateManager.getInstance().playerIndex).cards, trickHistory);
        }

        int nextIndex = TurnMath.nextIndex(matchData.turnIndex);
        int prevIndex = TurnMath.previousIndex(matchData.turnIndex);

        PlayerData nextPlayerData = matchData.players.get(nextIndex);
        PlayerData prevPlayerData = matchData.players.get(prevIndex);

        // For sets where both opponents are marked out and values remain outstanding, sets[]
        // records the outstanding count. The lead filter below then drops those sets, along with
        // sets that have nothing outstanding, because it requires sets[i] to be below the
        // outstanding count.
        ArrayList<String> suspects = new ArrayList<>();
        int[] sets = new int[]{0, 0, 0, 0};

        for (CardSetInfo playerSet : playerCardSets) {

            if (playerSet.cardValuesOutThere.size() <= 0)
                continue;

            boolean nextOut = nextPlayerData.isOutOfSet(playerSet.setIndex);
            boolean previousOut = prevPlayerData.isOutOfSet(playerSet.setIndex);

            if (!nextOut || !previousOut)
                continue;

            sets[playerSet.setIndex] = playerSet.cardValuesOutThere.size();

            for (int value : playerSet.cardValuesOutThere)
                suspects.add(CardText.encodeCard(value, playerSet.setIndex));
        }

        //one set only

        int oneSetIndex = -1;
        // oneSetIndex is the set index when the hand holds cards in exactly one set; a hand with
        // only set 2 gives 2, and two or more sets give -1.
        for (CardSetInfo playerSet : playerCardSets) {
            if (playerSet.cardsNum > 0) {
                if (oneSetIndex < 0)
                    oneSetIndex = playerSet.setIndex;
                else {
                    oneSetIndex = -1;
                    break;
                }
            }
        }

        //choose candidate sets

        CardSetInfo safeCardSet = null;
        CardSetInfo singleCardSet = null;
        CardSetInfo aliveSet = null;
        CardSetInfo longestPartSet = null;
        // Candidate sets: singleCardSet is the singleton with the most outstanding values;
        // longestPartSet is the last set with gotLongestPart; aliveSet is the last other set with
        // numAlive above two. A set can fill at most one of these three.
        for (CardSetInfo playerSet : playerCardSets) {

            if (playerSet.cardsNum <= 0)
                continue;

            if (safeCardSet == null)
                safeCardSet = playerSet;

            if (table.size() <= 0 && online != null && online.get(playerSet.setIndex).cardsNum <= 0
                    && oneSetIndex >= 0 && playerSet.setIndex != oneSetIndex)
                continue;

            if (playerSet.cardsNum == 1 && (singleCardSet == null || playerSet.cardValuesOutThere.size() > singleCardSet.cardValuesOutThere.size()))
                singleCardSet = playerSet;
            else if (playerSet.gotLongestPart)
                longestPartSet = playerSet;
            else if (playerSet.numAlive > 2)
                aliveSet = playerSet;

            // safeCardSet starts as the first non-empty set. It is replaced by a set in which
            // fewer opponents are marked out, and a set with nothing outstanding counts as two
            // outs. For example, a set with one opponent out replaces one where both are out.
            if (safeCardSet != null) {

                int curSetOutCount = (nextPlayerData.isOutOfSet(safeCardSet.setIndex) ? 1 : 0) + (prevPlayerData.isOutOfSet(safeCardSet.setIndex) ? 1 : 0);
                int maybeSetOutCount = (nextPlayerData.isOutOfSet(playerSet.setIndex) ? 1 : 0) + (prevPlayerData.isOutOfSet(playerSet.setIndex) ? 1 : 0);

                if (safeCardSet.cardValuesOutThere.size() <= 0)
                    curSetOutCount = 2;

                if (playerSet.cardValuesOutThere.size() <= 0)
                    maybeSetOutCount = 2;

                if (maybeSetOutCount < curSetOutCount)
                    safeCardSet = playerSet;

            } else
                safeCardSet = playerSet;
        }

        if (safeCardSet == null)
            logMoveFailure("null card on passes", matchData);

        //calc card

        int passesRestrictedSet;
        if (ConventionRules.isNotRostov(matchData))
            passesRestrictedSet = matchData.passesRestrictedSet();
        else
            passesRestrictedSet = -1;

        int setIndex;
        int cardValue;

        // Leading: candidates come only from sets that pass the sets[] filter and that the offline
        // hand also holds. smallSet is a singleton of rank 4 or more with numAlive above two.
        // Density sets are split by whether lastDensityMax is below 4. safeSet has a live lowest
        // card. longSet has live top and bottom with numAlive above cardsNum + 1. smallLInitalSet
        // has the lowest card.
        if (table.size() <= 0) {

            CardSetInfo restrictedSet = null;
            CardSetInfo smallSet = null;
            CardSetInfo safeSet = null;
            CardSetInfo longSet = null;
            CardSetInfo antiDensity = null;
            CardSetInfo density = null;
            CardSetInfo smallLInitalSet = null;

            for (CardSetInfo playerSet : playerCardSets) {

                if (playerSet.cardsNum <= 0)
                    continue;

                if (playerSet.setIndex == passesRestrictedSet)
                    restrictedSet = playerSet;

                if (sets[playerSet.setIndex] < playerSet.cardValuesOutThere.size()) {

                    if (online != null && online.get(playerSet.setIndex).cardsNum <= 0)
                        continue;

                    if (playerSet.cardsNum == 1 && playerSet.minimalValue >= 4 && playerSet.numAlive > 2)
                        smallSet = playerSet;

                    if (playerSet.gotDensity && playerSet.numAlive > 2) {
                        if (playerSet.lastDensityMax < 4)
                            antiDensity = playerSet;
                        else
                            density = playerSet;
                    }

                    if (playerSet.gotMinimalAlive)
                        safeSet = playerSet;

                    if (playerSet.gotMaximalAlive && playerSet.gotMinimalAlive && playerSet.numAlive > (playerSet.cardsNum + 1))
                        longSet = playerSet;

                    if (smallLInitalSet == null || smallLInitalSet.minimalValue > playerSet.minimalValue)
                        smallLInitalSet = playerSet;
                }
            }

            // When a restricted set applies but the hand lacks it, lead the lowest card of
            // smallSet if its lowest is not alive. Otherwise lead the top card of aliveSet, then
            // of longestPartSet, then of safeCardSet.
            if (passesRestrictedSet >= 0 && restrictedSet == null) {
                if (smallSet != null && !smallSet.gotMinimalAlive) {
                    setIndex = smallSet.setIndex;
                    cardValue = smallSet.minimalValue;
                } else if (aliveSet != null) {
                    setIndex = aliveSet.setIndex;
                    cardValue = aliveSet.maximalValue;
                } else if (longestPartSet != null) {
                    setIndex = longestPartSet.setIndex;
                    cardValue = longestPartSet.maximalValue;
                } else {
                    setIndex = safeCardSet.setIndex;
                    cardValue = safeCardSet.maximalValue;
                }
            } else {

                // ищем лучший сет

                if (passesRestrictedSet >= 0 && restrictedSet != null) {
                    // When the hand holds the restricted set, only candidates equal to that set
                    // survive. Without a restriction, restrictedSet is reused as the safeCardSet
                    // fallback at the end of the chain.
                    if (safeSet != restrictedSet)
                        safeSet = null;
                    if (longSet != restrictedSet)
                        longSet = null;
                    if (antiDensity != restrictedSet)
                        antiDensity = null;
                    if (density != restrictedSet)
                        density = null;
                    if (smallLInitalSet != restrictedSet)
                        smallLInitalSet = null;
                    if (smallSet != restrictedSet)
                        smallSet = null;
                } else
                    restrictedSet = safeCardSet;

                // Priority: smallSet low, antiDensity at its span top, density at its span bottom,
                // longSet top, safeSet low, smallLInitalSet low, and finally the fallback's lowest
                // card.
                if (smallSet != null) {

                    setIndex = smallSet.setIndex;
                    cardValue = smallSet.minimalValue;

                } else if (antiDensity != null) {

                    setIndex = antiDensity.setIndex;
                    cardValue = antiDensity.lastDensityMax;

                } else if (density != null) {

                    setIndex = density.setIndex;
                    cardValue = density.lastDensityMin;

                } else if (longSet != null) {

                    setIndex = longSet.setIndex;
                    cardValue = longSet.maximalValue;

                } else if (safeSet != null) {

                    setIndex = safeSet.setIndex;
                    cardValue = safeSet.minimalValue;

                } else if (smallLInitalSet != null) {

                    setIndex = smallLInitalSet.setIndex;
                    cardValue = smallLInitalSet.minimalValue;

                } else {

                    setIndex = restrictedSet.setIndex;
                    cardValue = restrictedSet.minimalValue;
                }
            }

            // The led set becomes the set encoded on return.
            passesRestrictedSet = setIndex;

        } else if (table.size() == 1) {

            String computerCard = table.get(0);
            setIndex = CardText.suitIndex(computerCard);
            int setValue = CardText.rankIndex(computerCard);

            // With a restriction on a set other than the led one, the mover must play in the
            // restricted set. setValue -1 means no card counts as under the lead, so the scan
            // below ends on the lowest card.
            if (passesRestrictedSet >= 0 && setIndex != passesRestrictedSet) {
                setIndex = passesRestrictedSet;
                setValue = -1;
            }

            CardSetInfo suitSet = playerCardSets.get(setIndex);
            // Holding the set: keep the top when it is already below the lead. Otherwise play the
            // highest card below the lead, scanning down, or the lowest card when all are above. A
            // two-card set with no longest part and more than one outstanding value keeps its top.
            // For example, a lead of 4 with 1, 3, 6 plays the 3.
            if (suitSet.cardsNum > 0) {
                cardValue = suitSet.maximalValue;
                if (cardValue >= setValue) {
                    if (suitSet.cardsNum != 2 || suitSet.gotLongestPart || suitSet.cardValuesOutThere.size() <= 1) {
                        cardValue = -1;
                        for (int i = suitSet.cardValues.size() - 1; i >= 0; i--) {
                            cardValue = suitSet.cardValues.get(i);
                            if (cardValue < setValue)
                                break;
                        }
                    } else {
                        cardValue = suitSet.maximalValue;
                    }
                }
            } else {
                // Void: the same fallback chain as an unmatched restriction at the lead, and the
                // chosen set becomes passesRestrictedSet.
                if (singleCardSet != null && !singleCardSet.gotMinimalAlive) {
                    setIndex = singleCardSet.setIndex;
                    cardValue = singleCardSet.minimalValue;
                } else if (aliveSet != null) {
                    setIndex = aliveSet.setIndex;
                    cardValue = aliveSet.maximalValue;
                } else if (longestPartSet != null) {
                    setIndex = longestPartSet.setIndex;
                    cardValue = longestPartSet.maximalValue;
                } else {
                    setIndex = safeCardSet.setIndex;
                    cardValue = safeCardSet.maximalValue;
                }
            }

            passesRestrictedSet = setIndex;

        } else if (table.size() == 2) {

            String first = table.get(0);
            int firstSuit = CardText.suitIndex(first);
            int firstRank = CardText.rankIndex(first);

            // firstRank is the rank to stay under. A restriction on another set makes it -1;
            // otherwise the led set becomes the restriction, and a second card in that set raises
            // the limit to the higher of the two ranks.
            if (passesRestrictedSet >= 0 && firstSuit != passesRestrictedSet)
                firstRank = -1;
            else
                passesRestrictedSet = firstSuit;

            if (CardText.suitIndex(table.get(1)) == passesRestrictedSet)
                firstRank = Math.max(firstRank, CardText.rankIndex(table.get(1)));

            CardSetInfo suitSet = playerCardSets.get(passesRestrictedSet);
            // If the hand straddles the limit, play the highest card below it, or the top card
            // when none is below. A two-card set with no longest part, values outstanding and a
            // live top plays its top. A hand entirely above or below the limit plays its top. For
            // example, limit 5 with 2, 4, 7 plays the 4.
            if (suitSet.cardsNum > 0) {
                cardValue = suitSet.maximalValue;
                if (cardValue >= firstRank && suitSet.minimalValue <= firstRank) {
                    if (suitSet.cardsNum == 2 && !suitSet.gotLongestPart && suitSet.cardValuesOutThere.size() > 0
                            && suitSet.gotMaximalAlive) {
                        cardValue = suitSet.maximalValue;
                    } else {
                        cardValue = -1;
                        for (int i = suitSet.cardValues.size() - 1; i >= 0; i--) {
                            cardValue = suitSet.cardValues.get(i);
                            if (cardValue < firstRank)
                                break;
                        }
                        if (cardValue > firstRank)
                            cardValue = suitSet.maximalValue;
                    }
                }
            } else if (singleCardSet != null && !singleCardSet.gotMinimalAlive) {
                passesRestrictedSet = singleCardSet.setIndex;
                cardValue = singleCardSet.minimalValue;
            } else if (aliveSet != null) {
                passesRestrictedSet = aliveSet.setIndex;
                cardValue = aliveSet.maximalValue;
            } else if (longestPartSet != null) {
                passesRestrictedSet = longestPartSet.setIndex;
                cardValue = longestPartSet.maximalValue;
            } else {
                passesRestrictedSet = safeCardSet.setIndex;
                cardValue = safeCardSet.maximalValue;
            }

        } else {
            // A table of three or more cards yields no card, and the failure is logged below.
            cardValue = -1;
            passesRestrictedSet = -1;
        }

        if (passesRestrictedSet >= 0 && cardValue >= 0)
            return CardText.encodeCard(cardValue, passesRestrictedSet);

        Log.e("AIHelper", "failed to calc bot card for passes!");
        return null;
    }

    /**
     * Bid for the turn player. With afterDrop false the prikup is still untaken: it is added to
     * the hand, and the drops come from pickDiscards. With afterDrop true the recorded drops are
     * used, and a game bid is always returned. Passing returns 0 with PLAYER_MODE_SKIP.
     */
    public static PlayerBidResult decideBid(MatchData matchData, boolean afterDrop) {

        ArrayList<String> ourcards = new ArrayList<>(matchData.players.get(matchData.turnIndex).cards);

        if (!afterDrop)
            ourcards.addAll(matchData.table.cardsPrikup);

        ArrayList<CardSetInfo> ourcardSets = CardSetInfo.readCardSets(ourcards, null);
        ArrayList<String> drops = afterDrop ? matchData.droppedCards() : pickDiscards(ourcardSets);

        ArrayList<String> nextHand = new ArrayList<>(matchData.players.get(TurnMath.nextIndex(matchData.turnIndex)).cards);
        ArrayList<String> prevHand = new ArrayList<>(matchData.players.get(TurnMath.previousIndex(matchData.turnIndex)).cards);

        ArrayList<CardSetInfo> nextSets = CardSetInfo.readCardSets(nextHand, null);
        ArrayList<CardSetInfo> prevSets = CardSetInfo.readCardSets(prevHand, null);

        // Each drop is added to one opponent's hand copy. It goes to the previous seat when the
        // next seat holds more of that set, counted before any drops are added, and to the next
        // seat otherwise. Before the drop it is also removed from ourcards.
        for (String drop : drops) {
            int suit = CardText.suitIndex(drop);
            if (nextSets.get(suit).cardsNum > prevSets.get(suit).cardsNum)
                prevHand.add(drop);
            else
                nextHand.add(drop);

            if (!afterDrop)
                ourcards.remove(drop);
        }

        // maxCardSets is the longest set of the hand including the prikup, with ties broken by
        // higher force against the two opponents; it acts as the trump candidate below.
        // nonEmptySets counts the sets that hold cards.
        CardSetInfo maxCardSets = null;
        int susp = 0;
        int nonEmptySets = 0;

        for (CardSetInfo cardSet : ourcardSets) {

            ArrayList<CardSetInfo> set = new ArrayList<>();
            set.add(nextSets.get(cardSet.setIndex));
            set.add(prevSets.get(cardSet.setIndex));

            int force = cardSet.calcForceWithOpponents(set).force;

            if (maxCardSets != null) {
                if (cardSet.cardsNum > maxCardSets.cardsNum ||
                        (cardSet.cardsNum == maxCardSets.cardsNum && force > susp)) {
                    maxCardSets = cardSet;
                    susp = force;
                }
            } else {
                maxCardSets = cardSet;
                susp = force;
            }

            if (cardSet.cardsNum > 0)
                nonEmptySets += 1;
        }

        // firstNext is true when the turn player sits right after the dealer.
        boolean firstNext = matchData.turnIndex == (matchData.dealerIndex + 1) % matchData.playersNum;

        int points = 0;
        int strength = 0;
        int topHappiness = 0;
        int[] forces = new int[]{0, 0, 0, 0};
        // These re-reads pick up the drops just added: the opponent sets now include the assigned
        // drops, and keptSets is the hand after the drop.
        ArrayList<CardSetInfo> nextSet = CardSetInfo.readCardSets(nextHand, null);
        ArrayList<CardSetInfo> prevSet = CardSetInfo.readCardSets(prevHand, null);
        ArrayList<CardSetInfo> keptSets = CardSetInfo.readCardSets(ourcards, null);

        String text = "";
        for (CardSetInfo cardSet : keptSets) {

            ArrayList<CardSetInfo> set = new ArrayList<>();
            set.add(nextSet.get(cardSet.setIndex));
            set.add(prevSet.get(cardSet.setIndex));

            // Each set's force adds to strength. topHappiness keeps the largest happiness strictly
            // between 0 and 100.
            OpponentForceResult result = cardSet.calcForceWithOpponents(set);
            int force = result.force;
            int happiness = result.happiness;

            if (happiness > topHappiness && happiness < 100)
                topHappiness = happiness;

            forces[cardSet.setIndex] = force;
            strength += force;

            int pointsBefore = points;

            // Points from density spans: a span ending at 7 scores its width, so 5 to 7 gives 3; a
            // span ending at 6 scores its width minus one; a span ending at 5 scores its width
            // minus two, but only when it covers four or more values, so 2 to 5 gives 2. A top 7
            // outside such a span adds one.
            if (cardSet.gotDensity) {
                if (cardSet.lastDensityMax == 7)
                    points += cardSet.lastDensityMax - cardSet.lastDensityMin + 1;
                else if (cardSet.lastDensityMax == 6)
                    points += cardSet.lastDensityMax - cardSet.lastDensityMin + 1 - 1;
                else if (cardSet.lastDensityMax == 5)
                    points += (cardSet.lastDensityMax - cardSet.lastDensityMin > 2) ? (cardSet.lastDensityMax - cardSet.lastDensityMin + 1 - 2) : 0;
            }

            if (cardSet.maximalValue == 7)
                if (!cardSet.gotDensity || cardSet.lastDensityMax != 7)
                    points += 1;

            // the trump candidate counts its alpha tricks instead
            if (cardSet.setIndex == maxCardSets.setIndex || nonEmptySets == 2) {
                // countAlphaTricks replaces whatever points this set earned. It is reduced by one,
                // but not below zero, unless the player sits after the dealer or the hand has
                // exactly two sets.
                int tricks = cardSet.countAlphaTricks();
                if (!firstNext && nonEmptySets != 2)
                    if (--tricks < 0)
                        tricks = 0;

                points = pointsBefore + tricks;
            }

            // text gathers one entry per set with the force, the points gained and the set symbol;
            // only set 3 omits the separator.
            text += String.format("%d (%d) %s%s", force, points - pointsBefore, CardText.suitSymbol(cardSet.setIndex), (cardSet.setIndex == 3) ? "" : " + ");
        }

        if (points > 6) {
            boolean isGood = maxCardSets.gotMaximalAlive;
        }

        // reduce
        int summ = 0;
        // Reductions to strength depend on the seat. For any player other than the one after the
        // dealer, tSet is the next seat's sets when the turn player is the dealer and the previous
        // seat's otherwise, and tSet2 is the other one.
        if (matchData.turnIndex != (matchData.dealerIndex + 1) % 3) {

            ArrayList<CardSetInfo> tSet = matchData.turnIndex == matchData.dealerIndex ? nextSet : prevSet;
            ArrayList<CardSetInfo> tSet2 = matchData.turnIndex == matchData.dealerIndex ? prevSet : nextSet;

            boolean S = false;
            // summ starts at 1 when some non-trump set of ours is held by tSet but not by tSet2,
            // and tSet2 holds trump-candidate cards.
            for (CardSetInfo cardSet : keptSets) {
                if (cardSet.cardsNum > 0 && cardSet.setIndex != maxCardSets.setIndex &&
                        tSet.get(cardSet.setIndex).cardsNum > 0 && tSet2.get(cardSet.setIndex).cardsNum <= 0) {
                    S = true;
                    break;
                }
            }

            summ = S && (tSet2.get(maxCardSets.setIndex).cardsNum > 0) ? 1 : 0;
            // With a trump candidate of five cards or fewer, each set with positive force and no 7
            // counts once, plus one more if there are any. For example, two such sets add 3.
            if (maxCardSets != null && maxCardSets.cardsNum <= 5) {
                int T = 0;
                for (int i = 0; i < 4; i++) {
                    if (forces[i] > 0 && keptSets.get(i).maximalValue != 7)
                        T++;
                }
                summ += (T > 0) ? T + 1 : T;
            }

            // When the candidate's top is not 7 and exactly one opponent holds cards in it, add
            // one more for a single card there, or two for more.
            if (maxCardSets != null && maxCardSets.maximalValue != 7) {

                int all1 = nextSet.get(maxCardSets.setIndex).cardsNum;
                int all2 = prevSet.get(maxCardSets.setIndex).cardsNum;

                if (all1 == 0 && all2 > 0 || all1 > 0 && all2 == 0) {
                    if (all1 + all2 == 1)
                        summ += 1;
                    else
                        summ += 2;
                }
            }

        } else if (maxCardSets != null && maxCardSets.cardsNum <= 5) {
            // The seat after the dealer only takes the plain per-set count, without the extra one.
            for (int i = 0; i < 4; i++) {
                if (forces[i] > 0 && keptSets.get(i).maximalValue != 7)
                    summ++;
            }
        }

        if (summ > 0) {
            text += String.format(", -%d", summ);
            strength -= summ;
        }

        // When matchData.getAIHappiness() is above topHappiness, strength drops by one.
        if (topHappiness < 100 && topHappiness > 0) {

            int happines = matchData.getAIHappiness();

            if (happines > topHappiness) {
                text += String.format(", :( %d%%", topHappiness);
                strength--;
            } else
                text += String.format(", :) %d%%", topHappiness);
        }

        // With strength of at least 6, or after the drop, compare with the highest bid so far, or
        // with passesExitAmount when that is larger.
        if (strength >= 6 || afterDrop) {

            int passesExit = ConventionRules.passesExitAmount(matchData);

            int maxGameBid = 0;
            for (int i = 0; i < matchData.playersNum; i++) {
                if (matchData.players.get(i).gameBid > maxGameBid)
                    maxGameBid = matchData.players.get(i).gameBid;
            }

            int someBid = Math.max(passesExit, maxGameBid);

            int prevSusp = -1;
            int prevAlpha = -1;

            // Code 16 is handled apart: before the drop it makes the player pass. Other codes
            // decode after subtracting one, and one more above 16, into level C / 5 + 6 and set C
            // % 5. For example, 7 gives level 7 set 1, and 18 gives level 9 set 1.
            if (someBid < 1 || someBid == 16) {
                if (someBid == 16 && !afterDrop)
                    return new PlayerBidResult(0, PlayerData.PLayerMode.PLAYER_MODE_SKIP);

            } else {
                int C = someBid - 1;

                if (someBid > 16)
                    C--;

                prevAlpha = C % 5;
                prevSusp = C / 5 + 6;
            }

            // After the drop the player declares at level 6 or higher. The code is (strength - 6)
            // * 5 + 1 + alpha, plus one from level 9 up to step over 16. For example, strength 7
            // with alpha 2 gives 8, and strength 9 with alpha 0 gives 17, which decodes back to
            // level 9 set 0.
            if (afterDrop) {

                if (strength < 6)
                    strength = 6;

                // map the set index to the suit order of bids
                int alpha = maxCardSets != null ? maxCardSets.setIndex : 4;
                if (alpha == 1)
                    alpha = 3;
                else if (alpha == 2)
                    alpha = 1;
                else if (alpha == 3)
                    alpha = 2;

                int B = (strength - 6) * 5 + 1 + alpha;
                if (strength >= 9)
                    B++;

                return new PlayerBidResult(B, PlayerData.PLayerMode.PLAYER_MODE_GAME);
            }

            int alpha = maxCardSets.setIndex;
            if (alpha == 1)
                alpha = 3;
            else if (alpha == 2)
                alpha = 1;
            else if (alpha == 3)
                alpha = 2;

            // startIndex is the round starter, unless that player has passed, in which case it is
            // the turn player.
            int turnIndex = matchData.turnIndex;
            int startIndex;

            if (matchData.players.get(matchData.table.roundStarterIndex).mode == PlayerData.PLayerMode.PLAYER_MODE_SKIP)
                startIndex = turnIndex;
            else
                startIndex = matchData.table.roundStarterIndex;

            PlayerData.PLayerMode turnMode = matchData.players.get(turnIndex).mode;
            int turnGameBid = matchData.players.get(turnIndex).gameBid;
            // canHold needs a passed player and an existing bid. A turn player other than
            // startIndex may hold only when the starter's bid is higher and the turn player has
            // already bid.
            boolean canHold = matchData.getSkipPlayerIndex() >= 0 && maxGameBid >= 1;

            if (canHold && turnIndex != startIndex) {
                canHold = matchData.players.get(startIndex).gameBid > turnGameBid && turnGameBid >= 1;
            }

            // mayHoldBid additionally requires that there is no misere player.
            boolean mayHoldBid = matchData.getMiserPlayerIndex() < 0 & canHold;

            // Raise when strength beats the standing level, or ties it with a higher set in bid
            // order. The raise is the next code, jumping from 16 to 17. With no standing bid,
            // prevSusp is -1 and any entry into this block raises. Repeating the same bid is
            // allowed only with mayHoldBid.
            if (strength > prevSusp || strength == prevSusp && alpha > prevAlpha) {

                int bid = someBid + 1;
                bid = (bid == 16) ? (bid + 1) : bid;
                return new PlayerBidResult(bid, PlayerData.PLayerMode.PLAYER_MODE_GAME);

            } else if (strength == prevSusp && alpha == prevAlpha && mayHoldBid) {
                return new PlayerBidResult(someBid, PlayerData.PLayerMode.PLAYER_MODE_GAME);
            }
        }

        return new PlayerBidResult(0, PlayerData.PLayerMode.PLAYER_MODE_SKIP);
    }

    /**
     * Decides whether the turn player whists against the contract, returning Yes, No or
     * HalfVistOnly. The highest bid is decoded as in decideBid. The declarer's tricks are then
     * estimated against both of his neighbours and compared with the contract level and the whist
     * quota.
     */
    public static CanVist decideVist(MatchData matchData) {

        int gameBid = 0;

        for (int i = 0; i < matchData.playersNum; i++)
            if (matchData.players.get(i).gameBid > gameBid)
                gameBid = matchData.players.get(i).gameBid;

        int bidLevel = -1;
        int bidSetIndex = -1;

        // Code 16 returns Yes at once. With no bid at all, bidLevel stays -1.
        if (gameBid < 1 || gameBid == 16) {
            if (gameBid == 16) {
                return CanVist.Yes;
            } else {
                bidLevel = -1;
            }

        } else {
            if (gameBid > 16)
                gameBid--;

            gameBid--;

            bidSetIndex = gameBid % 5;
            bidLevel = gameBid / 5 + 6;
        }

        // bidWin is 4 at level 6, 2 at level 7 and 1 above that; a missing bid (level -1) gives
        // 18. susp below is half of bidWin with a minimum of 1, so 2 at level 6.
        int bidWin = 1;
        if (bidLevel <= 7)
            bidWin = (8 - bidLevel) * 2;

        ArrayList<CardSetInfo> ourSets = CardSetInfo.readCardSets(matchData.players.get(matchData.turnIndex).cards, null);

        int allSusp = 0;
        CardSetInfo biggestCardSet = null;
        // biggestCardSet is the longest set, with ties going to more alpha tricks.
        for (CardSetInfo cardSet : ourSets) {

            if (biggestCardSet == null || cardSet.cardsNum > biggestCardSet.cardsNum || (cardSet.cardsNum == biggestCardSet.cardsNum && cardSet.countAlphaTricks() > biggestCardSet.countAlphaTricks()))
                biggestCardSet = cardSet;

            allSusp += cardSet.cardsNum;
        }

        ArrayList<CardSetInfo> nextSets = CardSetInfo.readCardSets(matchData.players.get(TurnMath.nextIndex(matchData.turnIndex)).cards, null);
        ArrayList<CardSetInfo> prevSets = CardSetInfo.readCardSets(matchData.players.get(TurnMath.previousIndex(matchData.turnIndex)).cards, null);

        int suspicion = 0;
        for (CardSetInfo cardSet : ourSets) {

            ArrayList<CardSetInfo> set = new ArrayList<>();
            set.add(nextSets.get(cardSet.setIndex));
            set.add(prevSets.get(cardSet.setIndex));

            int setForce = cardSet.calcForceWithOpponents(set).force;

            // suspicion uses the same span scoring as points in decideBid.
            if (cardSet.gotDensity) {
                if (cardSet.lastDensityMax == 7) {
                    suspicion += cardSet.lastDensityMax - cardSet.lastDensityMin + 1;
                } else if (cardSet.lastDensityMax == 6) {
                    suspicion += cardSet.lastDensityMax - cardSet.lastDensityMin + 1 - 1;
                } else if (cardSet.lastDensityMax == 5) {
                    suspicion += (cardSet.lastDensityMax - cardSet.lastDensityMin > 2) ? (cardSet.lastDensityMax - cardSet.lastDensityMin + 1 - 2) : 0;
                }
            }

            if (cardSet.maximalValue == 7)
                if (!(cardSet.gotDensity && cardSet.lastDensityMax == 7))
                    suspicion++;
        }

        if (suspicion > 6) {
            boolean isGood = biggestCardSet.gotMaximalAlive;
        }

        int susp = 1;
        if (bidWin > 1)
            susp = bidWin / 2;

        int tricks = 0;
        int vists = 0;
        int weSetBid = 0;

        // The declarer's hand is scored against copies of his two neighbours' hands, one of which
        // belongs to the turn player. Each drop goes to the next neighbour when it holds fewer
        // cards of that set than the previous one, and to the previous neighbour otherwise.
        ArrayList<String> hand = new ArrayList<>(matchData.players.get(matchData.getGamePlayerIndex()).cards);

        PlayerData nextPlayerData = matchData.players.get(TurnMath.nextIndex(matchData.getGamePlayerIndex()));
        PlayerData previousPlayerData = matchData.players.get(TurnMath.previousIndex(matchData.getGamePlayerIndex()));

        ArrayList<CardSetInfo> sets2 = CardSetInfo.readCardSets(nextPlayerData.cards, null);
        ArrayList<CardSetInfo> sets3 = CardSetInfo.readCardSets(previousPlayerData.cards, null);
        ArrayList<String> discards = new ArrayList<>(nextPlayerData.cards);
        ArrayList<String> discards2 = new ArrayList<>(previousPlayerData.cards);

        ArrayList<String> dropCards = matchData.droppedCards();
        for (String card : dropCards) {
            CardSetInfo nextSet = sets2.get(CardText.suitIndex(card));
            CardSetInfo prevSet = sets3.get(CardText.suitIndex(card));

            if (nextSet.cardsNum < prevSet.cardsNum)
                discards.add(card);
            else
                discards2.add(card);
        }

        sets2 = CardSetInfo.readCardSets(discards, null);
        sets3 = CardSetInfo.readCardSets(discards2, null);

        int[] suspects = new int[]{0, 0, 0, 0};

        ArrayList<CardSetInfo> myCardsSet = CardSetInfo.readCardSets(hand, null);
        // partnerCards is the other whister. When the turn player sits right after the declarer,
        // it is the declarer's previous neighbour (sets3); otherwise it is the next one (sets2).
        ArrayList<CardSetInfo> partnerCards = (matchData.turnIndex == (matchData.getGamePlayerIndex() + 1) % 3) ? sets3 : sets2;

        // tricks sums the declarer's force per set. The set's remaining cards (sat, cardsNum minus
        // force) go to vists when our top in that set beats the partner's top and we do not hold a
        // lone card below 7; otherwise they go to weSetBid.
        for (CardSetInfo cardSet : myCardsSet) {
            ArrayList<CardSetInfo> set = new ArrayList<>();
            set.add(sets2.get(cardSet.setIndex));
            set.add(sets3.get(cardSet.setIndex));

            int cardSetForce = cardSet.calcForceWithOpponents(set).force;

            tricks += cardSetForce;

            int sat = cardSet.cardsNum - suspects[cardSet.setIndex] - cardSetForce;
            CardSetInfo ourSet = ourSets.get(cardSet.setIndex);
            if (sat > 0 && ourSet.maximalValue > partnerCards.get(cardSet.setIndex).maximalValue
                    && (ourSet.cardsNum != 1 || ourSet.maximalValue >= 7)) {
                vists += sat;
                continue;
            }

            if (sat > 0)
                weSetBid += sat;
        }

        String test = String.format("игрок возьмёт %d из %d, я %d из %d, сосед %d", tricks, bidLevel, vists, susp, weSetBid);

        // Yes when the declarer's estimate falls short of the level. At exactly the level, Yes
        // when vists reach susp, or when the turn player sits right after the passed player and
        // vists + weSetBid reach bidWin; otherwise No. Above the level the same seat test can
        // still give Yes; failing it gives HalfVistOnly.
        if (tricks < bidLevel)
            return CanVist.Yes;
        if (tricks == bidLevel) {
            if (vists >= susp)
                return CanVist.Yes;

            if (matchData.getSkipPlayerIndex() >= 0 && TurnMath.nextIndex(matchData.getSkipPlayerIndex()) == matchData.turnIndex) {
                if (vists + weSetBid >= bidWin)
                    return CanVist.Yes;
            }

            return CanVist.No;
        }

        if (matchData.getSkipPlayerIndex() >= 0 && TurnMath.nextIndex(matchData.getSkipPlayerIndex()) == matchData.turnIndex) {
            if (vists + weSetBid >= bidWin)
                return CanVist.Yes;
        }

        return CanVist.HalfVistOnly;
    }

    /**
     * Picks two cards to drop, working from per-set summaries. Singletons go first, then the good
     * group, then the bad group, with a random fill as the last step. maxCardSet is the set to
     * keep: it is excluded from the groups unless it holds three cards, skipped when discarding
     * from them, and never drawn in the random fill. Returns null when the groups give fewer than
     * two cards and the hand holds fewer than twelve cards.
     */
    private static ArrayList<String> pickDiscards(ArrayList<CardSetInfo> cardSets) {

        ArrayList<String> discards = new ArrayList<>();

        CardSetInfo maxCardSet = null;
        // maxCardSet is replaced whenever a later set is longer or has more alpha tricks, so the
        // last set to pass either test wins.
        for (CardSetInfo cardSet : cardSets) {
            if (maxCardSet == null || cardSet.cardsNum > maxCardSet.cardsNum || cardSet.countAlphaTricks() > maxCardSet.countAlphaTricks())
                maxCardSet = cardSet;
        }

        // gotLong means five or more cards, or exactly four with a top of at least 6. gotSecond
        // applies the same test with a top of at least 5 to the longest other set, where the first
        // of equal length wins.
        boolean gotLong = maxCardSet.cardsNum >= 4;
        if (maxCardSet.cardsNum == 4)
            gotLong = gotLong && maxCardSet.maximalValue >= 6;

        CardSetInfo secondCardSet = null;
        for (CardSetInfo cardSet : cardSets) {

            if (cardSet == maxCardSet)
                continue;

            if (secondCardSet != null && secondCardSet.cardsNum >= cardSet.cardsNum)
                continue;

            secondCardSet = cardSet;
        }

        boolean gotSecond = secondCardSet.cardsNum >= 4;
        if (secondCardSet.cardsNum == 4)
            gotSecond = gotSecond && secondCardSet.maximalValue >= 5;

        ArrayList<CardSetInfo> oneCardSets = new ArrayList<>();
        ArrayList<CardSetInfo> goodCardSets = new ArrayList<>();
        ArrayList<CardSetInfo> badCardSets = new ArrayList<>();

        // Each non-empty set goes into at most one group, by the first rule it matches.
        for (CardSetInfo cardSet : cardSets) {

            if (cardSet == maxCardSet && cardSet.cardsNum != 3)
                continue;

            if (cardSet.cardsNum <= 0)
                continue;

            // Three-card sets with a lowest card of 0 or 1 are good when their middle card is
            // below 3, or below 5 with a 7 on top.
            if (cardSet.cardsNum >= 3 && cardSet.cardsNum < 4 && cardSet.minimalValue <= 1 && cardSet.cardValues.get(1) < 3) {
                goodCardSets.add(cardSet);
                continue;
            }

            if (cardSet.cardsNum >= 3 && cardSet.cardsNum < 4 && cardSet.minimalValue <= 1 && cardSet.cardValues.get(1) < 5 &&
                    cardSet.maximalValue == 7) {
                goodCardSets.add(cardSet);
                continue;
            }

            // When both long sets exist, any other set without a live top and with at least two
            // cards is good.
            boolean med = gotLong && gotSecond && cardSet != secondCardSet && !cardSet.gotMaximalAlive && cardSet.cardsNum > 1;
            if (med && cardSet.cardsNum >= 2) {
                goodCardSets.add(cardSet);
                continue;
            }
            if (med) {
                badCardSets.add(cardSet);
                continue;
            }

            // Three cards with a lowest of 2 or less are bad if the density span reaches 7 and
            // good otherwise. Two cards: a 7 with a gap below it is bad, a top 6 is good with
            // gotSecond, and a top under 6 with a low card under 4 is good. Singletons up to 6 go
            // to oneCardSets.
            if (cardSet.cardsNum > 2 && cardSet.cardsNum < 4 && cardSet.minimalValue <= 2) {
                if (cardSet.lastDensityMax == 7)
                    badCardSets.add(cardSet);
                else
                    goodCardSets.add(cardSet);
                continue;
            }
            if (cardSet.cardsNum == 2 && cardSet.maximalValue > 6 && cardSet.minimalValue < cardSet.maximalValue - 1) {
                badCardSets.add(cardSet);
                continue;
            }
            if (cardSet.cardsNum == 2 && cardSet.maximalValue == 6 && gotSecond) {
                goodCardSets.add(cardSet);
                continue;
            }

            if (cardSet.cardsNum == 2 && cardSet.maximalValue < 6 && cardSet.minimalValue < 4) {
                goodCardSets.add(cardSet);
                continue;
            }

            if (cardSet.cardsNum == 1 && cardSet.maximalValue <= 6) {
                oneCardSets.add(cardSet);
                continue;
            }
        }

        // Each singleton gives its only card, stopping as soon as two are chosen.
        for (CardSetInfo susp : oneCardSets) {
            discards.add(susp.getCardIdAtIndex(0));
            if (discards.size() == 2)
                return discards;
        }

        // When both groups are empty, the non-max set with the fewest alpha tricks becomes good.
        // Sets where a 7 stands alone, sets where a 7 tops a span reaching down to the set's
        // lowest card, and singletons already used are left out.
        if ((goodCardSets.size() <= 0 && badCardSets.size() <= 0)) {

            CardSetInfo biggest = null;
            for (CardSetInfo cardSet : cardSets) {

                if (cardSet.setIndex == maxCardSet.setIndex)
                    continue;

                if (cardSet.cardsNum <= 0)
                    continue;

                if (cardSet.maximalValue == 7 && (cardSet.cardsNum == 1 ||
                        (cardSet.lastDensityMax == 7 && cardSet.lastDensityMin == cardSet.minimalValue)))
                    continue;

                if (oneCardSets.contains(cardSet))
                    continue;

                if (biggest != null && cardSet.countAlphaTricks() >= biggest.countAlphaTricks())
                    continue;

                biggest = cardSet;
            }

            if (biggest != null)
                goodCardSets.add(biggest);
        }

        if (goodCardSets.size() > 0) {

            CardSetInfo[] sets = new CardSetInfo[goodCardSets.size()];
            goodCardSets.toArray(sets);

            // Both groups are sorted by alpha tricks descending, with ties putting the higher
            // lowest card first, and are consumed from the end. Sets with the fewest alpha tricks
            // therefore go first; each gives its card at index 0 and, if room remains, its card at
            // index 1.
            Arrays.sort(sets, new Comparator<CardSetInfo>() {
                @Override
                public int compare(CardSetInfo lhs, CardSetInfo rhs) {
                    if (lhs.countAlphaTricks() < rhs.countAlphaTricks())
                       return 1;
                    if (lhs.countAlphaTricks() == rhs.countAlphaTricks())
                        return (lhs.minimalValue >= rhs.minimalValue) ? -1 : 1;
                    return -1;
                }
            });

            goodCardSets = new ArrayList<>(Arrays.asList(sets));
        }

        for (int i = goodCardSets.size() - 1; i >= 0; i--) {

            CardSetInfo curSet = goodCardSets.get(i);

            if (curSet != maxCardSet && curSet != null) {

                discards.add(curSet.getCardIdAtIndex(0));

                if (discards.size() < 2 && curSet.cardsNum > 1)
                    discards.add(curSet.getCardIdAtIndex(1));
            }

            goodCardSets.remove(curSet);

            if (discards.size() == 2)
                return discards;
        }

        if (badCardSets.size() > 0) {

            CardSetInfo[] sets = new CardSetInfo[badCardSets.size()];
            badCardSets.toArray(sets);

            Arrays.sort(sets, new Comparator<CardSetInfo>() {
                @Override
                public int compare(CardSetInfo lhs, CardSetInfo rhs) {
                    if (lhs.countAlphaTricks() < rhs.countAlphaTricks())
                        return 1;
                    if (lhs.countAlphaTricks() == rhs.countAlphaTricks())
                        return (lhs.minimalValue >= rhs.minimalValue) ? -1 : 1;
                    return -1;
                }
            });

            badCardSets = new ArrayList<>(Arrays.asList(sets));
        }

        for (int i = badCardSets.size() - 1; i >= 0; i--) {

            CardSetInfo curSet = badCardSets.get(i);

            if (curSet != maxCardSet)
                discards.add(curSet.getCardIdAtIndex(0));

            badCardSets.remove(curSet);

            if (discards.size() == 2)
                return discards;
        }

        // susp is the total number of cards; with fewer than twelve, the function returns null.
        int susp = 0;
        for (CardSetInfo cardSet : cardSets)
            susp += cardSet.cardsNum;

        if (susp < 12)
            return null;

        // gotBad ends true only when exactly one non-max set holds cards with a lowest value below
        // 6.
        boolean gotBad = false;
        for (CardSetInfo cardSet : cardSets) {

            if (cardSet == maxCardSet)
                continue;

            if (cardSet.cardsNum <= 0)
                continue;

            if (cardSet.minimalValue >= 6)
                continue;

            if (gotBad) {
                gotBad = false;
                break;
            }
            gotBad = true;
        }

        // Random fill: draw a set other than maxCardSet that holds cards. Take its card at index 0
        // when that card is new and below rank 6, or in any case when gotBad is set, then possibly
        // its card at index 1 when that one is new and below rank 6.
        while (discards.size() < 2) {

            int rand = TurnMath.randomIndex(cardSets.size() - 1);
            if (rand == maxCardSet.setIndex)
                continue;

            CardSetInfo randCardSet = cardSets.get(rand);
            if (randCardSet.cardsNum <= 0)
                continue;

            String card = randCardSet.getCardIdAtIndex(0);
            int cardRank = CardText.rankIndex(card);

            if ((!discards.contains(card) && cardRank < 6) || gotBad) {

                if (!discards.contains(card))
                    discards.add(card);

                if (discards.size() < 2 && randCardSet.cardsNum > 1) {
                    card = randCardSet.getCardIdAtIndex(1);
                    cardRank = CardText.rankIndex(card);
                    if (!discards.contains(card) && cardRank < 6)
                        discards.add(card);
                }

            }
        }

        return discards;
    }
}
