/*
 * Scores a three-player trick-taking round. evaluateRound works on res, the object returned by
 * matchData.clone(). It decides which card wins the trick just played and credits the winner. When
 * every hand is empty, it settles pulya, gora, vists and energy by game mode and by the convention
 * from ConventionRules. It then calls isGameFinished, which moves pulya above pulyaSize between
 * players, before the score history is stored and the next round is registered; the next mover is
 * returned in turnIndex.
 */
package app.game;

import android.util.Log;

import java.util.ArrayList;

import app.game.ConventionRules.ConventionType;
import ru.bravevan.preference.model.MatchData;
import ru.bravevan.preference.model.PlayerData;

/**
 * Holds only static methods and keeps no state between calls.
 */
public class EvalHelper {

    /**
     * Every update goes through res rather than through the matchData reference. Modes other than
     * the four listed below are logged, and res comes back as cloned.
     */
    public static MatchData evaluateRound(final MatchData matchData) {
        MatchData res = null;
        try {
            res = (MatchData) matchData.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        // Defaults the next mover to the current turn, which stands whenever no trick is evaluated
        // below.
        int papaIndexNew = res.turnIndex;
        if (res.gameMode == MatchData.GameMode.GameModeGame
            || res.gameMode == MatchData.GameMode.GameModePasses
            || res.gameMode == MatchData.GameMode.GameModeMiser
            || res.gameMode == MatchData.GameMode.GameModeRefine) {

            // A player's score rises by one per trick won (see below), so this sum is the number
            // of tricks credited so far in the round.
            int playersTotalCards = res.players.get(0).score + res.players.get(1).score + res.players.get(2).score;

            if (playersTotalCards < 10 && res.table.cardsPlay.size() > 0) {
                // место где раунд можно взять

                int absolutePapa = 0;

                // In passes under a non-Rostov convention, passesRestrictedSet can fix one set; -1
                // means none.
                int restrictedSet = -1;
                if (res.gameMode == MatchData.GameMode.GameModePasses && ConventionRules.isNotRostov(res)) {
                    restrictedSet = res.passesRestrictedSet();
                }

                // storeLastRound fills table.lastRound, which is read as the trick's cards in
                // order from the round starter; get(0) to get(2) need all three.
                res.storeLastRound();
                ArrayList<String> cardsArray = new ArrayList<String>(res.table.lastRound);

                // The first card leads, and papaSetIndex and papaRankIndex then track the best
                // card so far.
                int papaSetIndex = CardText.suitIndex(cardsArray.get(0));
                int papaRankIndex = CardText.rankIndex(cardsArray.get(0));

                // есть фиксированная партия - папы только в ней
                if (restrictedSet >= 0 && papaSetIndex != restrictedSet) {
                    // Rank -1 lets any card of the fixed set beat the lead; a lead outside that
                    // set still wins if no card of the fixed or alpha set follows.
                    papaSetIndex = restrictedSet;
                    papaRankIndex = -1;
                }

                int alphaSetIndex = res.currentAlphaSet();

                for ( int i = 1; i < 3; ++i ) {
                    int setIndex = CardText.suitIndex(cardsArray.get(i));
                    int rankIndex = CardText.rankIndex(cardsArray.get(i));
                    // A later card takes the trick when it is higher in the best card's set, or
                    // when it is of the alpha set while the best card is not. With set 1 as the
                    // alpha set, take set 0 rank 5, then set 1 rank 1, then set 0 rank 7: the
                    // second card wins, and the third no longer matches the best set.
                    if (setIndex == papaSetIndex || setIndex == alphaSetIndex) {
                        if ((rankIndex > papaRankIndex && setIndex == papaSetIndex)
                            || (setIndex == alphaSetIndex && papaSetIndex !=alphaSetIndex)) {
                            papaSetIndex = setIndex;
                            papaRankIndex = rankIndex;
                            absolutePapa = i;
                        }
                    }
                }

                // Turns the winner's position within the trick into a player index. Example:
                // starter 2, winning position 2, three players gives (2 + 2) % 3 = 1.
                papaIndexNew = (res.table.roundStarterIndex + absolutePapa) % res.playersNum;
                Log.d("EvalHelper", String.format("папа: %d, папаИндекс: %d", absolutePapa, papaIndexNew));

                // In Refine neither the winner's score nor the round starter changes; the Refine
                // branch below settles the round from the bid instead.
                if ( res.gameMode != MatchData.GameMode.GameModeRefine) {
                    res.players.get(papaIndexNew).score += 1;
                    res.table.roundStarterIndex = papaIndexNew;
                }
            }

            // Receives the trick winner, or the unchanged turn index when no trick was evaluated.
            res.setLastPapaIndex(papaIndexNew);

            // The round counts as over only when all three hands are empty.
            boolean gameFinished = true;
            for (int i = 0; i < 3; ++i) {
                gameFinished &= res.players.get(i).cards.size() <= 0;
            }



            if ( gameFinished ) {
                ConventionRules.ConventionType convention = ConventionRules.conventionOf(res);
                switch (res.gameMode) {
                    case GameModePasses:
                    {
                        // minScore is the lowest trick count, and every player at it counts as a
                        // winner.
                        int basePrice = ConventionRules.passesPriceAmount(res);

                        int minScore = res.players.get(0).score;
                        for ( int i = 1; i < 3; ++i)
                            minScore = minScore >= res.players.get(i).score ? res.players.get(i).score : minScore;

                        // winnersCount counts the players at the minimum, and energyAll totals all
                        // energyMult for sharing out below.
                        int winnersCount = 0;
                        float energyAll = 0;
                        for ( int i = 0; i < 3; ++i) {
                            int score = 0;
                            boolean isAI = false;

                            if ( res.players.get(i).score <= minScore ) {
                                winnersCount ++;
                                if ( res.isAIPlayer(i)) {
                                    isAI = true;
                                    score = res.players.get(i).score;
                                }
                            } else if (res.isAIPlayer(i)) {
                                isAI = true;
                            }

                            energyAll += res.players.get(i).energyMult;
                        }

                        if ( winnersCount == 0 ) winnersCount = 1;


                        for ( int i = 0; i < 3; ++i) {
                            int score = res.players.get(i).score;
                            // A player with no tricks is paid only under Sochi and Rostov:
                            // basePrice comes off gora if gora covers it, and otherwise goes to
                            // pulya. Example: basePrice 2 and gora 1 gives pulya + 2 with gora
                            // unchanged.
                            if (score == 0) {
                                switch ( convention ) {
                                    case ConventionSochi:
                                    case ConventionRostov: {
                                        if ( res.players.get(i).gora >= basePrice )
                                            res.players.get(i).gora += -basePrice;
                                        else
                                            res.players.get(i).pulya += basePrice;
                                    }
                                    break;
                                    default:
                                    break;
                                }
                            } else {
                                // Rostov pays the losers' tricks to the winners as vists; winners
                                // and losers are rebuilt for each player with tricks, and
                                // winnersCount is overwritten with winners.size().
                                if ( convention == ConventionType.ConventionRostov ) {

                                    ArrayList<Integer> winners = new ArrayList<Integer>();
                                    ArrayList<Integer> losers = new ArrayList<Integer>();
                                    for (int i1 = 0; i1 < res.playersNum; ++i1) {
                                        if (res.players.get(i1).score <= minScore) {
                                            winners.add(i1);
                                        }
                                        else
                                            losers.add(i1);
                                    }
                                    winnersCount = winners.size();

                                    for (Integer wIndex : winners) {
                                        for (Integer lIndex : losers) {
                                            // Each winner is credited 5 times every loser's score,
                                            // split among the winners, once: on the pass of this
                                            // loop that reaches that loser. Example: two winners
                                            // and a loser with 3 gives 5*3/2 = 7 each, rounded
                                            // down by integer division.
                                            if (lIndex == i)
                                                res.addVists(wIndex, lIndex, (5 * res.players.get(lIndex).score / winnersCount));
                                        }
                                    }

                                } else {
                                    // Other conventions charge basePrice in gora for each trick
                                    // above the minimum. Example: minimum 1, score 4 and basePrice
                                    // 2 give 6 gora; a player at the minimum with tricks pays 0.
                                    int priceGora = (score - minScore) * basePrice;
                                    res.players.get(i).gora += priceGora;
                                }
                            }
                            // Energy is split evenly among players at the minimum whose energyMult
                            // was positive; all others drop to 0. Example: energyAll 3 with two
                            // such winners gives 1.5 each.
                            res.players.get(i).energyMult = score <= minScore
                                    ? (res.players.get(i).energyMult > 0 ? 1 : 0) * energyAll / winnersCount : 0;
                        }
                        break;
                    }
                    case GameModeMiser:
                    {
                        float energyAll = 0;
                        for ( int i = 0; i < 3; ++i)
                            energyAll += res.players.get(i).energyMult;

                        // check game lose
                        int miserIndex = res.getMiserPlayerIndex();
                        int score = res.players.get(miserIndex).score;
                        boolean isAI = res.isAIPlayer(miserIndex);
                        // With no tricks, the miser player gains 10 pulya and all positive energy.
                        // Otherwise each trick costs baseScore in gora, and the two other players
                        // each get half of energyAll if theirs was positive.
                        if ( score == 0 ) {
                            res.players.get(miserIndex).pulya += 10;
                            res.players.get(miserIndex).energyMult = (res.players.get(miserIndex).energyMult > 0 ? 1 : 0) * energyAll;
                            res.players.get(TurnMath.nextIndex(miserIndex)).energyMult = 0;
                            res.players.get(TurnMath.previousIndex(miserIndex)).energyMult = 0;
                        } else { // score > 0
                            int priceGora = ConventionRules.baseScore(res);
                            res.players.get(miserIndex).gora += priceGora * score;
                            res.players.get(miserIndex).energyMult = 0;

                            PlayerData leftPlayer = res.players.get(TurnMath.nextIndex(miserIndex));
                            leftPlayer.energyMult = (leftPlayer.energyMult > 0 ? 1 : 0) * energyAll / 2;
                            PlayerData rightPlayer = res.players.get(TurnMath.previousIndex(miserIndex));
                            rightPlayer.energyMult = (rightPlayer.energyMult > 0 ? 1 : 0) * energyAll / 2;
                        }
                        // Under Sochi and Rostov the passes game count is reset after either miser
                        // result.
                        if ( convention == ConventionType.ConventionSochi
                                || convention == ConventionType.ConventionRostov ) {
                            res.resetPassesGamesNum();
                        }
                    }
                    break;
                    case GameModeGame :
                    {
                        // get game levels
                        float energyAll = 0;
                        for ( int i = 0; i < 3; ++i)
                            energyAll += res.players.get(i).energyMult;

                        for (int i = 0; i < 3; ++i) {
                            PlayerData currPlayer = res.players.get(i);
                            PlayerData.PLayerMode playerMode = currPlayer.mode;
                            // Only a player in PLAYER_MODE_GAME has a bid level; -1 sends the
                            // others to the vist or skip branches.
                            int level = playerMode == PlayerData.PLayerMode.PLAYER_MODE_GAME ? res.players.get(i).gameBid : -1;
                            boolean isAI = res.isAIPlayer(i);

                            if (level >= 1 && level <= 26) {
                                // Bids above 16 shift down by one and are grouped by five into the
                                // required trick count trickPrize; base is 2 per trick above five.
                                // Example: bid 7 gives trickPrize 6 / 5 + 6 = 7 and base 4; bid 17
                                // becomes 16, giving trickPrize 15 / 5 + 6 = 9 and base 8.
                                level = level > 16 ? level - 1 : level;
                                int trickPrize = ((level - 1) / 5 + 6);
                                int price = currPlayer.score;
                                int base = (trickPrize + 1 - 6) * 2;
                                // Making the bid adds base to pulya, gives the game player all
                                // positive energy and resets the passes count. Falling short costs
                                // base per missing trick in gora, doubled under Piter. Example:
                                // trickPrize 7, base 4 and 5 tricks give 8 gora, or 16 under
                                // Piter.
                                if (price >= trickPrize) {
                                    currPlayer.pulya += base;
                                    currPlayer.energyMult = (currPlayer.energyMult > 0 ? 1 : 0) * energyAll;
                                    res.resetPassesGamesNum();
                                } else {
                                    int goraAmount = base * (trickPrize - price);
                                    if ( convention == ConventionType.ConventionPiter ) {
                                        goraAmount *= 2; // otplata slamov x2 in piter
                                    }
                                    currPlayer.gora += goraAmount;
                                    currPlayer.energyMult = 0;

                                    if ( convention == ConventionType.ConventionRostov
                                            || convention == ConventionType.ConventionSochi) {
                                        res.resetPassesGamesNum();
                                    }
                                }
                            } else if (playerMode == PlayerData.PLayerMode.PLAYER_MODE_VIST) {
                                // A vister rebuilds trickPrize and base from the game player's bid
                                // in the same way.
                                int level2 = res.players.get(res.getGamePlayerIndex()).gameBid;
                                level2 = level2 > 16 ? level2 - 1 : level2;
                                int trickPrize = ((level2 - 1) / 5 + 6);
                                int base = (trickPrize + 1 - 6) * 2;
                                // baseSlam is the number of tricks the visters need: 4 against a
                                // six-trick game, 2 against seven, and 1 against eight or more.
                                int baseSlam = (trickPrize <= 7 ? (8 - trickPrize) * 2 : 1);
                                int prize = baseSlam; // tricks the visters have to take
                                int mustWin = prize;
                                int visterNum = 0;
                                int doneVistsAmount = 0;
                                // doneVistsAmount sums the tricks of every player in vist or skip
                                // mode; visterNum counts only the vist players.
                                for ( int j = 0; j < 3; ++j) {
                                    if ( res.players.get(j).mode == PlayerData.PLayerMode.PLAYER_MODE_VIST ) visterNum ++;
                                    if ( res.players.get(j).mode == PlayerData.PLayerMode.PLAYER_MODE_VIST ||
                                            res.players.get(j).mode == PlayerData.PLayerMode.PLAYER_MODE_SKIP) {
                                        doneVistsAmount += res.players.get(j).score;
                                    }
                                }

                                // vistPriceAmount starts as this vister's tricks plus those of the
                                // skip player, if there is one.
                                int vistPriceAmount = currPlayer.score;
                                int skipPairIndex = res.getSkipPlayerIndex();
                                vistPriceAmount += skipPairIndex >= 0 ? res.players.get(skipPairIndex).score : 0;
                                int goraAmount;
                                // When the defenders fall short of prize, the vister pays the
                                // missing tricks times base into gora, halved when
                                // hasHalfResponsibleVist holds. Example: prize 4, base 2, and a
                                // vister and skip partner with 3 tricks between them, without
                                // halving, gives (4 - 3) * 2 = 2 gora.
                                if ( doneVistsAmount < prize ) {
                                    int halfResponsible = (ConventionRules.hasHalfResponsibleVist(res) ? 2 : 1 );
                                    if (skipPairIndex >= 0) {
                                        goraAmount = (prize - vistPriceAmount) * base / halfResponsible;
                                        res.players.get(i).gora += goraAmount;
                                    } else {
                                        // With no skip partner each vister is responsible for half
                                        // the requirement, rounded down. A requirement of 1
                                        // becomes 0, and then only the player two seats after the
                                        // game player is charged, for the whole requirement.
                                        mustWin /= 2;
                                        if ( mustWin > 0 ) {
                                            if ( vistPriceAmount < mustWin ) {
                                                goraAmount = (mustWin - vistPriceAmount) * base / halfResponsible;
                                                res.players.get(i).gora += goraAmount;
                                            }
                                        } else {
                                            if (i == (res.getGamePlayerIndex() + 2) % res.playersNum) {
                                                goraAmount = (prize - vistPriceAmount) * base / halfResponsible;
                                                res.players.get(i).gora += goraAmount;
                                            }
                                        }
                                    }

                                    // Even after a shortfall, the vister's own tricks times base
                                    // are still written as vists, doubled under Piter.
                                    vistPriceAmount *= base;
                                    if ( convention == ConventionType.ConventionPiter )
                                        vistPriceAmount *= 2; // otplata slamov x2 in piter
                                } else if ( doneVistsAmount == prize ) {
                                    vistPriceAmount *= base;
                                    if ( convention == ConventionType.ConventionPiter )
                                        vistPriceAmount *= 2; // otplata slamov x2 in piter
                                } else { // play in visters
                                    vistPriceAmount *= base;
                                    goraAmount = (trickPrize - (res.players.get(res.getGamePlayerIndex())).score);
                                    if ( convention == ConventionType.ConventionPiter )  {
                                        // Under Piter, a skip player who is not a half vister also
                                        // receives this vister's trick vists; otherwise those
                                        // vists are doubled for the vister.
                                        if ( skipPairIndex >= 0 && !res.players.get(skipPairIndex).isHalfVister() ) {
                                            res.addVists(skipPairIndex, vistPriceAmount);
                                        } else {
                                            vistPriceAmount *= 2; // otplata slamov x2 in piter
                                        }
                                        if (skipPairIndex >= 0) {
                                            res.addVists(skipPairIndex, res.getGamePlayerIndex(), goraAmount * 2 * base);
                                        }
                                        vistPriceAmount += goraAmount * 2 * base;
                                    }
                                    if ( convention == ConventionType.ConventionSochi ) {
                                        if (skipPairIndex >= 0) {
                                            res.addVists(skipPairIndex, res.getGamePlayerIndex(), goraAmount * base);
                                        }
                                        vistPriceAmount += goraAmount * base;
                                    }
                                    if ( convention == ConventionType.ConventionRostov ) {
                                        if (skipPairIndex >= 0) {
                                            res.addVists(skipPairIndex, res.getGamePlayerIndex(), goraAmount * 10);
                                        }
                                        vistPriceAmount += goraAmount * 10;
                                    }
                                }

                                // The two-argument addVists records the vister's total.
                                res.addVists( i, vistPriceAmount);

                                // energy
                                if ( doneVistsAmount > prize ) {
                                    res.players.get(i).energyMult = (res.players.get(i).energyMult > 0 ? 1 : 0) * energyAll / (visterNum != 0 ? visterNum : 1);
                                } else {
                                    res.players.get(i).energyMult = 0;
                                }
                            } else if ( playerMode == PlayerData.PLayerMode.PLAYER_MODE_SKIP ) {
                                res.players.get(i).energyMult = 0;
                            }
                        }
                    }
                    break;

                }
                // After a finished round the turn passes to the next of the three seats after
                // turnIndex.
                papaIndexNew = (res.turnIndex + 1) % 3;

                MatchData.GameMode newGameMode = MatchData.GameMode.GameModeRoundFinished;
                // isGameFinished can move pulya, vists and gora on res, so it runs before
                // storeScoreHistory records the scores.
                if (isGameFinished(res))
                    newGameMode = MatchData.GameMode.GameModeGameFinished;

                res.storeScoreHistory();

                res.registerRoundStart(newGameMode);
                res.turnIndex = papaIndexNew;
            } else {

                // In Refine with cards still in hand, the round is settled without play: the game
                // player is paid as if the bid were made.
                if (res.gameMode == MatchData.GameMode.GameModeRefine) {
                    int pIndex = res.getGamePlayerIndex();
                    PlayerData currPlayer = res.players.get(pIndex);

                    // get game bid
                    int gameBid = currPlayer.gameBid;
                    gameBid = gameBid > 16 ? gameBid - 1 : gameBid;
                    int trickPrize = ((gameBid - 1) / 5 + 6);
                    int basePrice = (trickPrize + 1 - 6) * 2;
                    currPlayer.pulya += basePrice;


                    // add vists for the half vister
                    int halfVisterIndex = res.getPlayerWithMode(PlayerData.PLayerMode.PLAYER_MODE_HALF_VIST);
                    // A half vister gets half of base times the slam multiplier. Example:
                    // trickPrize 6 gives base 2 and multiplier 4, so 8 / 2 = 4 vists.
                    if ( halfVisterIndex >= 0 ){
                        int basePriceForVists = basePrice * (trickPrize <= 7 ? (8 - trickPrize) * 2 : 1);
                        res.addVists( halfVisterIndex, basePriceForVists / 2 );
                    }

                    float energyAll = 0;
                    for ( int i = 0; i < 3; ++i)
                        energyAll += res.players.get(i).energyMult;

                    // The game player takes all positive energy, and both other players get none.
                    res.players.get(res.getGamePlayerIndex()).energyMult = (res.players.get(res.getGamePlayerIndex()).energyMult > 0 ? 1 : 0 ) * energyAll;
                    res.players.get(TurnMath.nextIndex(res.getGamePlayerIndex())).energyMult = 0;
                    res.players.get(TurnMath.previousIndex(res.getGamePlayerIndex())).energyMult = 0;


                    // Remaining cards are cleared before the round-end steps, which run in the
                    // same order as above.
                    res.removeAllCards();

                    MatchData.GameMode newGameMode = MatchData.GameMode.GameModeRoundFinished;
                    if (isGameFinished(res))
                        newGameMode = MatchData.GameMode.GameModeGameFinished;

                    res.storeScoreHistory();

                    res.registerRoundStart(newGameMode);
                    papaIndexNew = TurnMath.nextIndex(res.turnIndex);
                    res.turnIndex = papaIndexNew;
                    if ( ConventionRules.hasExitPassesByUnvisted(res)) {
                        res.resetPassesGamesNum();
                    }
                } else {
                    // During a game, when the trick winner is in skip mode the lead goes to the
                    // vist player instead.
                    if (res.gameMode == MatchData.GameMode.GameModeGame
                            && res.players.get(papaIndexNew).mode == PlayerData.PLayerMode.PLAYER_MODE_SKIP
                            ) {
                        papaIndexNew = res.getPlayerWithMode(PlayerData.PLayerMode.PLAYER_MODE_VIST);
                    } else {
                        if ( res.gameMode == MatchData.GameMode.GameModePasses
                                && ConventionRules.isNotRostov(res) ) {
                            // In passes outside Rostov, once the last-round history holds exactly
                            // six entries, the lead returns to the seat after the dealer and a new
                            // round of the same mode is registered.
                            if ( res.table.lastRoundHistoryArray().size() == 6 ) {
                                papaIndexNew = (res.dealerIndex + 1) % res.playersNum;
                                res.turnIndex = papaIndexNew;
                                res.registerRoundStart( res.gameMode );
                            }
                        }
                    }
                }
            }
        } else {
            // This return skips both the ratings step and the final turnIndex update.
            Log.e( "EvalHelper", "unexpected game state!" );
            return res;
        }

        // rating
        if ( res.gameMode == MatchData.GameMode.GameModeRoundFinished
                || res.gameMode == MatchData.GameMode.GameModeGameFinished ) {
            // collectRatings runs only when the mode shows a finished round or game.
            res.collectRatings();
        }

        // In an unfinished round this gives the lead to the trick winner or to the redirected
        // player; for finished rounds it repeats the value already set.
        res.turnIndex = papaIndexNew;

        return res;
    }

    /**
     * Changes matchData in place and returns whether all three players have at least pulyaSize
     * pulya. Pulya above the target is moved, one donor at a time, to the other players, and each
     * point moved earns the donor 10 vists on the side it went to.
     */
    public static boolean isGameFinished(final MatchData matchData)
    {
        int target = matchData.pulyaSize;
        boolean finished = false;
        do {
            int pulyaIndex1 = -1;
            // Takes the first player in seat order whose pulya exceeds the target.
            for ( int i = 0; i < 3; ++i )
            {
                if ( matchData.players.get(i).pulya > target ){
                    pulyaIndex1 = i;
                    break;
                }
            }
            // With nobody over the target, the result is whether all three have reached it.
            if ( pulyaIndex1 < 0 ){
                finished = true;
                for ( int i = 0; i < 3; ++i )
                {
                    finished &= matchData.players.get(i).pulya >= target;
                }
                break;
            }

            // move the pulya above the target to one of the other players
            int redeal = 0;
            int pulyaIndex2 = (pulyaIndex1 + 1) % 3;
            int pulyaIndex3 = (pulyaIndex1 + 2) % 3;
            if ( pulyaIndex1 >= 0 ) {

                int pulyaTarget = -1;
                // pulyaIndex2 is chosen when it is below the target and either ahead of
                // pulyaIndex3 or pulyaIndex3 is already at the target; pulyaIndex3 is chosen by
                // the mirror rule, and equal players below the target fall to the next branch.
                // When both are at or over the target, nothing moves and redeal stays 0.
                if (!((matchData.players.get(pulyaIndex2).pulya <= matchData.players.get(pulyaIndex3).pulya
                        && matchData.players.get(pulyaIndex3).pulya < target)
                        || matchData.players.get(pulyaIndex2).pulya >= target )) {
                    pulyaTarget = pulyaIndex2;
                } else if (!((matchData.players.get(pulyaIndex3).pulya <= matchData.players.get(pulyaIndex2).pulya && matchData.players.get(pulyaIndex2).pulya < target)
                        || matchData.players.get(pulyaIndex3).pulya >= target )) {
                    pulyaTarget = pulyaIndex3;
                } else if ( matchData.players.get(pulyaIndex3).pulya == matchData.players.get(pulyaIndex2).pulya
                        && matchData.players.get(pulyaIndex3).pulya < target ) {
                    pulyaTarget = matchData.players.get(pulyaIndex2).gora < matchData.players.get(pulyaIndex3).gora
                        || matchData.players.get(pulyaIndex3).gora >= matchData.players.get(pulyaIndex2).gora
                            ? pulyaIndex2 : pulyaIndex3;
                }
                if ( pulyaIndex1 >= 0 && pulyaTarget >= 0 ) {
                    // The amount moved is capped at what the recipient still needs. Example:
                    // target 20 and pulya 26, 17, 10: three points go to the second player
                    // (vistsLeft + 30), the next pass moves three to the third (vistsRight + 30),
                    // and the loop ends at 20, 20, 13 with false.
                    int excess = matchData.players.get(pulyaIndex1).pulya - target;
                    redeal = excess;
                    if ( matchData.players.get(pulyaTarget).pulya + redeal > target )
                        redeal = target - matchData.players.get(pulyaTarget).pulya;

                    matchData.players.get(pulyaIndex1).pulya += -redeal;
                    matchData.players.get(pulyaTarget).pulya += redeal;

                    if (pulyaTarget == pulyaIndex2) {
                        matchData.players.get(pulyaIndex1).vistsLeft += redeal * 10;
                    } else if (pulyaTarget == pulyaIndex3) {
                        matchData.players.get(pulyaIndex1).vistsRight += redeal * 10;
                    }

                    // the part that could not be moved
                    redeal = excess - redeal;
                }
            }
            finished = true;
            for ( int i = 0; i < 3; ++i )
            {
                finished &= matchData.players.get(i).pulya >= target;
            }

            // Once all have reached the target, excess that could not be placed comes off the
            // donor and is added as gora to each other player. Example: target 20 and pulya 25,
            // 20, 18: two points go to the third player, then the remaining 3 leave the donor,
            // giving 20, 20, 20 and 3 gora to each of the others.
            if ( finished )
            {
                matchData.players.get(pulyaIndex1).pulya += -redeal;
                matchData.players.get(pulyaIndex2).gora += redeal;
                matchData.players.get(pulyaIndex3).gora += redeal;
            }
        } while ( !finished );

        return finished;
    }
}
