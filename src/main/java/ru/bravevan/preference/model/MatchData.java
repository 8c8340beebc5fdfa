/*
 * Holds the full state of one card match: the players list, the table, the dealer and turn
 * positions, the game mode, and a string map named namedParams that carries extra flags and
 * counters as text. Bidding, dealing, move and scoring steps read and change this shared state in
 * place. getActingPlayer, registerMove and storeLastRound all depend on table.roundStarterIndex
 * and table.cardsPlay staying in step. The whole object can be turned into JSON bytes, a map of
 * Serializable values, or a Parcel and rebuilt from each. The map and Parcel forms must write and
 * read fields in the same order.
 */
package ru.bravevan.preference.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import app.game.BetValues;
import app.game.CardText;
import app.game.ConventionRules;
import app.game.TurnMath;

import ru.bravevan.preference.model.PlayerData.PLayerMode;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Cloneable and Parcelable so a match can be deep-copied and passed between Android components.
 */
public class MatchData implements Cloneable,  Parcelable  {

    /**
     * Index into players, not a seat id; initNewGame chooses it through TurnMath.randomIndex(2).
     */
    public int dealerIndex = 0; //  = 0,1,2 -- positions in players[]
    public int playersNum = 3;
    /**
     * Left null by the no-argument constructor; initNewGame, fromMap, the Parcel constructor or
     * Gson fill it, and most methods here fail before that happens.
     */
    public ArrayList<PlayerData> players; // = [PlayerData(), PlayerData(), PlayerData()]
    public int pulyaSize = 5;
    public int vistPrice = 10;
    public TableData table = new TableData();
    public int moveNumber = 0;
    /**
     * Checked against table.roundStarterIndex by checkRoundComplete and copied into it by
     * registerRoundStart.
     */
    public int turnIndex = 0; // index of current user in players array
    public String matchName = "";
    /**
     * Holds values stored as strings under fixed keys such as "DroppedCards", "PassesGamesNum" and
     * "prevData". Each getter parses its value back and returns a default when the key is absent.
     */
    public HashMap<String, String> namedParams = new HashMap<String, String>();

    /**
     * Chooses the label from getTurnAction, switches on suit restriction in registerMove, and
     * gates checkHumanPresent.
     */
    public GameMode gameMode = GameMode.GameModeNone;
    
    public enum GameMode {
        GameModeHandshake,
        GameModeSendToPreDealer,
        GameModeSendToDealer,
        GameModeDealing,
        GameModeDealingDone,
        GameModePickAGame,
        GameModePrikupDisplay,
        GameModeRefine,
        GameModePasses,
        GameModeMiserDrop,  // drop for miser
        GameModeMiser,
        GameModeGameDrop,
        GameModeGame,        
        GameModeRoundFinished,
        GameModeGameFinished,
        GameModeQuit,
        GameModeNone
    }
    
    /**
     * Works out whose turn it is inside a trick: the round starter plus one seat for each card
     * already on the table, wrapped by 3. For example, starter 2 with two cards played gives
     * (2+2)%3 = 1.
     */
    public PlayerData getActingPlayer() {
        int index = (table.roundStarterIndex + table.cardsPlay.size()) % 3;
        return players.get(index);
    }
    
    /**
     * An absent key counts as not declined; setProposedOutcome(OutcomeNone) removes this key.
     */
    public boolean isProposedOutcomeDeclined() {
        String d = namedParams.get("ProposedOutcomeDeclined");
        if (d==null) return false;
        return Boolean.valueOf(d);
    }
    
    /**
     * The type is stored as an ordinal string by setProposedOutcome and turned back into an enum
     * by indexing values().
     */
    public OutcomeType proposedOutcome() {
        String t = namedParams.get("ProposedOutcomeType");
        if (t==null) return OutcomeType.OutcomeNone;
        int index = Integer.valueOf(t);
        return OutcomeType.values()[index];
    }

    // gives the rest of the pulya to the player chosen by the proposed outcome
    public void applyProposedOutcome() {
        // Stays -1 unless the outcome names a recipient, so any other outcome only clears the
        // proposal.
        int gamePlayerIndex = -1;
        OutcomeType outcome = proposedOutcome();
        if (outcome == OutcomeType.OutcomeAllToPlayer)
            gamePlayerIndex = getGamePlayerIndex();
        else if (outcome == OutcomeType.OutcomeAllToVister)
            gamePlayerIndex = getPlayerWithMode(PLayerMode.PLAYER_MODE_VIST);
        
        // The proposal is cleared before any check that returns early, so it is used once whether
        // or not points are paid.
        setProposedOutcome(OutcomeType.OutcomeNone);
        if (gamePlayerIndex < 0) return;
        
        // pay all pulya
        int e = 10;
        // The points paid equal 10 minus the sum of the three scores. For scores 3, 2 and 1 the
        // sum is 6, so pp is 4, and a recipient holding 3 ends on 7. Nothing is paid when the
        // result would leave 0–10 or push the recipient above 10.
        int sum = players.get(0).score + players.get(1).score + players.get(2).score;
        int pp = e - sum;
        if (pp<0 || pp>10) return;
        if (players.get(gamePlayerIndex).score + pp > 10) return;
        
        players.get(gamePlayerIndex).score += pp;
        
        // remove all cards
        removeAllCards();
    }
    
    // Returns the suit of the current game bid, or -1
    public int currentAlphaSet() {
        // Returns -1 when no player is in game or misere mode.
        int gamePlayerIndex = getGamePlayerIndex();
        if (gamePlayerIndex < 0) return -1;
        int bidN = players.get(gamePlayerIndex).gameBid;
        if (bidN < 1) return -1;
        if (bidN == PlayerData.BID_MISERE) return -1;
        // Bid codes above BID_MISERE shift down one so the codes on either side of misere form one
        // run of five suits per level.
        if (bidN > PlayerData.BID_MISERE) bidN--;
        // The remainder picks the suit within a level. A bid of 7 below the misere code gives
        // (7-1)%5 = 1, which is then mapped through CardText.mapSuitOrder.
        bidN = (bidN-1) % 5;
        Log.d("MatchData", "bid alpha set : " + bidN);
        return CardText.mapSuitOrder(bidN);
    }

    // returns the number of tricks the current game bid requires
    public int currentGameTargetTakes() {
        // No check for -1 here, so the caller must make sure a game or misere player exists first.
        int gamePlayerIndex = getGamePlayerIndex();
        int bidN = players.get(gamePlayerIndex).gameBid;
        if (bidN < 1) return 0;
        if (bidN == PlayerData.BID_MISERE) return 0;
        if (bidN > PlayerData.BID_MISERE) bidN--;
        bidN--;
        // Each group of five bid codes adds one trick to a base of 6. Bid 1 gives 0/5 so 6 tricks,
        // and bid 7 gives 6/5 so 7 tricks, as long as both sit below the misere code.
        return 6 + (bidN / 5);
    }

    /**
     * Returns the first player whose mode is game or misere, reporting that player's turnIndex
     * field and not its position in the list.
     */
    public int getGamePlayerIndex() {
        for (PlayerData p : players) {
            if (p.mode == PLayerMode.PLAYER_MODE_GAME || p.mode == PLayerMode.PLAYER_MODE_MISER) {
                return p.turnIndex;
            }
        }
        return -1;
    }
    
    public int getSkipPlayerIndex() {
        for (PlayerData p : players) {
            if (p.mode == PLayerMode.PLAYER_MODE_SKIP) return p.turnIndex;
        }
        return -1;
    }

    public int getMiserPlayerIndex() {
        for (PlayerData p : players) {
            if (p.mode == PLayerMode.PLAYER_MODE_MISER) return p.turnIndex;
        }
        return -1;
    }

    /**
     * Player 0 is built with the two-argument PlayerData constructor and the other two with the
     * one-argument one. namedParams starts empty, so human count and flags fall back to their
     * getter defaults.
     */
    public static MatchData initNewGame(String matchName, int vistPrice, int pulyaSize) {
        MatchData md = new MatchData();
        md.matchName = matchName;
        md.vistPrice = vistPrice;
        md.pulyaSize = pulyaSize;

        md.players = new ArrayList<PlayerData>(3);
        md.players.add(new PlayerData(0, 0));
        md.players.add(new PlayerData(1));
        md.players.add(new PlayerData(2));
        
        md.dealerIndex = TurnMath.randomIndex(2);

        return md;
    }
    
    /**
     * Reverses toByteArray: the bytes are read as UTF-8 JSON and handed to Gson.
     */
    public static MatchData fromByteArray(byte[] bytes) {
        String jsonData = null;
        try {
            jsonData = new String(bytes, "UTF-8");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Gson gson = new Gson();
        return gson.fromJson(jsonData, MatchData.class);
    }

    /**
     * Gson writes every field, including namedParams and any nested "prevData" JSON it holds.
     */
    public byte[] toByteArray() {
        Gson gs = new Gson();
        String jsonData = gs.toJson(this);
        byte[] bytes = null;
        try {
            bytes = jsonData.getBytes("UTF-8");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return bytes;
    }
    
    /**
     * Each list is replaced with a new one, so the old lists are not cleared in place.
     */
    public void removeAllCards() {
        for (PlayerData p : players) {
            p.cards = new ArrayList<String>();
        }
        table.cardsPlay = new ArrayList<String>();
        table.cardsPrikup = new ArrayList<String>();
    }
    
    public void setHumanPlayersNum(int num) {
        namedParams.put("HumanPlayersNum", String.valueOf(num));
    }
    
    public int humanPlayersNum() {
        String strNum = namedParams.get("HumanPlayersNum");
        // With no stored value the match counts as having one human.
        if (strNum == null) return 1;
        return Integer.valueOf(strNum);
    }
    
    public void setLastPapaIndex(int idx) {
        namedParams.put("LastPapaIndex", String.valueOf(idx));
    }
    
    public int lastPapaIndex() {
        String strIndex = namedParams.get("LastPapaIndex");
        if (strIndex == null) return -1;
        return Integer.valueOf(strIndex);
    }
    
    /**
     * Indexes outside players are ignored. An AI seat's flag is stored on the human seat that
     * getMasterForAIPlayer picks for it.
     */
    public void setAutomoveFlagForPlayer(int pindex, boolean value) {
        if (pindex < 0 || pindex >= players.size()) return;
        if (isAIPlayer(pindex))
            pindex = getMasterForAIPlayer(pindex);
        players.get(pindex).setAutomoveFlag(value);
    }
    
    public boolean automoveFlagForPlayer(int playerIndex) {
        if (playerIndex < 0 || playerIndex >= players.size())
            return false;
        return players.get(playerIndex).automoveFlag();
    }
    
    /**
     * A negative humanIndex marks an AI seat; makePlayerAI sets it to -1.
     */
    public boolean isAIPlayer( int pIndex) {
        return players.get(pIndex).humanIndex < 0;
    }
    
    /**
     * Walks backwards from pindex around the table and returns true if pindexAI comes before any
     * human seat. With three players and pindex 0 it checks seats 2 and then 1. An AI in seat 2 is
     * reachable straight away, and seat 1 only when seat 2 is also AI.
     */
    public boolean isAIPlayerControlledByPlayer(int pindexAI, int pindex) {
        // iterate the list & allow if it's AI only
        for (int i = 1; i < playersNum; i++) {
            int index = (pindex - i + playersNum) % playersNum;
            if (index == pindexAI) return true;
            if (isAIPlayer(index)) continue;
            return false;
        }

        return true;
    }
    
    public int getPlayerIndexByHumanIndex(int humanIndex) {
        for (PlayerData p : players) {
            if (p.humanIndex == humanIndex)
                return players.indexOf(p);
        }
        return -1;
    }
    
    /**
     * Walks forward from the target and returns the first seat with humanIndex >= 0. With three
     * players and target 1 it checks 2 and then 0, and it falls back to 0 if neither is human.
     */
    public int getMasterForAIPlayer(int targetIndex) {
        for (int i = 1; i<this.playersNum; i++) {
            int index = (targetIndex + i + this.playersNum) % this.playersNum;
            if (this.players.get(index).humanIndex >= 0) return index;
        }
        Log.d("MatchData", "master for ai at index " + targetIndex + " not found - using 0");
        return 0;
    }
    
    /**
     * Out-of-range indexes are ignored. After the change, if one human or none remains, the
     * random-online flag is removed.
     */
    public void makePlayerAI(int playerIndex) {
        if (playerIndex >= players.size()) return;
        if (playerIndex < 0) return;
        
        players.get(playerIndex).humanIndex = -1;
        
        int hplayersNum = 0;
        for (PlayerData p : players) {
            if (p.humanIndex >= 0) hplayersNum++;
        }
        
        if (hplayersNum <= 1)
            setIsRandomOnline(false);
    }
    
    /**
     * False is stored by removing the key, so isRandomOnline reads null, which Boolean.valueOf
     * turns into false.
     */
    public void setIsRandomOnline(boolean value) {
        if (value) {
            namedParams.put("IsRandomOnline", String.valueOf(value));
        } else {
            namedParams.remove("IsRandomOnline");
        }
    }
    
    public boolean isRandomOnline() {
        return Boolean.valueOf(namedParams.get("IsRandomOnline"));
    }
    
    /**
     * During handshake or before any mode is set, nothing changes. Later, if no seat is human,
     * seat 0 is made human with humanIndex 0 so a match always has at least one person in control.
     */
    public void checkHumanPresent() {
        if (gameMode == GameMode.GameModeHandshake || gameMode == GameMode.GameModeNone)
            return;

        boolean hasHumanPlayers = false;
        for (PlayerData p : players) {
            hasHumanPlayers |= p.humanIndex >= 0;
        }
        
        if (!hasHumanPlayers && players.size()>0)
            players.get(0).humanIndex = 0;
    }
    
    /**
     * Cards are joined with ";" into one string; a null or empty list removes the key, and
     * droppedCards then returns an empty list.
     */
    public void storeDroppedCards(ArrayList<String> cards) {
        if (cards != null && cards.size() > 0) {
            String value = TextUtils.join(";", cards);
            namedParams.put("DroppedCards", value);
        } else
            resetDroppedCards();
    }
    
    public void setProposedOutcomeDeclined() {
            namedParams.put("ProposedOutcomeDeclined", String.valueOf(true));
    }
    
    /**
     * Setting OutcomeNone also drops the declined flag, so the next proposal starts undeclined.
     */
    public void setProposedOutcome(OutcomeType outcome) {
        if (outcome == OutcomeType.OutcomeNone) {
            namedParams.remove("ProposedOutcomeType");
            namedParams.remove("ProposedOutcomeDeclined");
        } else
            namedParams.put("ProposedOutcomeType", String.valueOf(outcome.ordinal()));
    }
    
    public void resetDroppedCards() {
        namedParams.remove("DroppedCards");
    }
    
    public ArrayList<String> droppedCards() {
        String d = namedParams.get("DroppedCards");
        if (d == null || d.isEmpty()) return new ArrayList<String>();
        // Splits the ";"-joined string written by storeDroppedCards and returns a new list each
        // time, so callers may change it.
        return new ArrayList<String>(Arrays.asList(TextUtils.split(d, ";")));
    }
    
    /**
     * Each convention value is stored as a string and overwrites any existing key of the same
     * name; getIntParam reads it back.
     */
    public void applyConventionSettings(HashMap<String, Integer> conv) {
        for (Map.Entry<String, Integer> e :  conv.entrySet()) {
            namedParams.put(e.getKey(), String.valueOf(e.getValue()));
        }
    }
    
    private void setRatingsCollected(boolean collected) {
        namedParams.put("RatingsCollected", String.valueOf(collected));
    }
    
    public boolean ratingsCollected() {
        if (!namedParams.containsKey("RatingsCollected")) return false;
        return Boolean.valueOf(namedParams.get("RatingsCollected")) ;
    }
    
    /**
     * Reads modes in seat order and stops at the first seat that has not yet spoken. The result is
     * a game mode only once all three have spoken. Three skips mean passes. Two skips mean the
     * remaining bidder's mode picks misere or a normal game. Any other mix returns None.
     */
    public GameMode checkSelectedGame() {
        int skippers = 0;
        PLayerMode gpMode = PLayerMode.PLAYER_MODE_NONE;
        
        int numSpoken = 0;
        for (int i=0; i<playersNum; i++) {
            PLayerMode mode = players.get(i).mode;
            if (mode == PLayerMode.PLAYER_MODE_NONE) break;
            numSpoken++;
            if (mode == PLayerMode.PLAYER_MODE_SKIP) skippers++;
            else gpMode = mode;
        }
        
        if (numSpoken < 3) return GameMode.GameModeNone;
        if (skippers >= 3) return GameMode.GameModePasses;
        if (skippers == 2) {
            return (gpMode == PLayerMode.PLAYER_MODE_MISER) ? GameMode.GameModeMiser : GameMode.GameModeGame;
        }
        return GameMode.GameModeNone;
    }
    
    public void addPassesGamesNum() {
        // Missing key reads as 0, so the first call stores 1.
        int currentVal = passesGamesNum();
        namedParams.put("PassesGamesNum", String.valueOf(currentVal+1));
    }
    
    public void resetPassesGamesNum() {
        namedParams.remove("PassesGamesNum");
    }
    
    public int passesGamesNum() {
        if (namedParams.containsKey("PassesGamesNum"))
            return Integer.valueOf(namedParams.get("PassesGamesNum")) ;
        return 0;
    }
    
    public int getAIHappiness() {
        if (namedParams.containsKey("AIHappiness"))
            return Integer.valueOf(namedParams.get("AIHappiness"));
        return 0;
    }

    public void setPrikupBonusApplied(boolean applied) {
        namedParams.put("PrikupBonusApplied", String.valueOf(applied));
    }
    
    public boolean isPrikupBonusApplied() {
        if (!namedParams.containsKey("PrikupBonusApplied")) return false;
        return Boolean.valueOf(namedParams.get("PrikupBonusApplied")) ;
    }
    
    // Removes the card from all hands
    public void removeCardFromAnyHand(String card) {
        for (PlayerData p : players) {
            if (p.cards.contains(card)) p.cards.remove(card);
        }
    }
    
    // Stores the finished round and clears the played cards
    public void storeLastRound() {
        table.storeLastRound();
        table.storeLastRoundHistoryWithStarterIndex(table.roundStarterIndex);
        
        table.cardsPlay = new ArrayList<String>();
    }
    
    public void applyDealingData(ArrayList<String> cds) {
        // Needs exactly three players and four strings: three hands followed by the prikup, each
        // ";"-joined. Any other shape is logged and ignored.
        if (players.size() != 3 || cds.size() != 4) {
            Log.d("MatchData", "not supported amount of players for dealing!");
            return;
        }
        for (int i=0; i<3; i++) {
            players.get(i).cards = new ArrayList<String>(Arrays.asList(TextUtils.split(cds.get(i), ";")));
                players.get(i).resetOutOfSetFlags();
            }
        table.cardsPrikup = new ArrayList<String>(Arrays.asList(TextUtils.split(cds.get(3), ";")));
            
        // A new deal clears dropped cards and the ratings and prikup-bonus flags. It also rolls a
        // new AIHappiness value and resets every player's mode, bid and score through
        // resetPlayersModes.
        resetDroppedCards();
        namedParams.put("AIHappiness", String.valueOf(TurnMath.randomIndex(100)));
        setRatingsCollected(false);
        resetPlayersModes();
        setPrikupBonusApplied(false);
    }
    
    /**
     * Looks only at the acting player's hand, as worked out by getActingPlayer.
     */
    public boolean currentPlayerHasCardSet(int palkaSet) {
        ArrayList<String> cards = getActingPlayer().cards;
        for (String c : cards) {
            int set = CardText.suitIndex(c);
            if (set == palkaSet) return true;
        }
        return false;
    }
    
    // suit restricted by the prikup cards during passes, or -1
    public int passesRestrictedSet() {
        int palka = -1;
        // The number of entries in the last round history chooses the prikup card. Null or at most
        // 2 entries use the first prikup card's suit. Three to five entries use the second. More
        // than five return -1.
        ArrayList<String> lastHistArr = table.lastRoundHistoryArray();
        ArrayList<String> prk = table.cardsPrikup;
        
        if (lastHistArr == null || lastHistArr.size() <= 2)
            palka = CardText.suitIndex(prk.get(0));
        else if (!(lastHistArr.size() < 3 || lastHistArr.size() > 5))
            palka = CardText.suitIndex(prk.get(1));

        return palka;
    }
    
    public void registerRoundStart(MatchData.GameMode mode) {
        this.gameMode = mode;
        
        // The current turn becomes the trick starter; getActingPlayer and checkRoundComplete count
        // from it.
        this.table.roundStarterIndex = turnIndex;
    }
    
    public void registerMove(String card) {
        PlayerData pd = getActingPlayer();
        Log.d("MatchData", "player " + pd.turnIndex + " go : " + card);
        int set = CardText.suitIndex(card);
        
        // The required suit normally comes from the cards already on the table.
        int palkaSet = table.mainSetOfPlay();
        
        // in passes the suit may be restricted by the prikup
        if (gameMode == GameMode.GameModePasses ) {
            int allowedSet = -1;
            // Outside the Rostov convention, passes may take their suit from the prikup, and that
            // suit replaces the table's suit when one applies.
            if (ConventionRules.isNotRostov(this))
                allowedSet = passesRestrictedSet();
            if (allowedSet >= 0) palkaSet = allowedSet;
        }
        
        // Playing off the required suit marks the player as out of it. No check stops the move
        // itself.
        if (palkaSet >= 0 && palkaSet != set) {
            pd.setOutOfSet(palkaSet);
            }
        
        // remove card from hand
        pd.cards.remove(card);

        // The card leaves the hand before it reaches the table; cardsPlay order then sets who
        // getActingPlayer returns next.
        table.cardsPlay.add(card);
    }
    
    /**
     * Clears score as well as mode and bid, so it runs at each deal through applyDealingData.
     */
    public void resetPlayersModes() {
        for (PlayerData p : players) {
            p.mode = PLayerMode.PLAYER_MODE_NONE;
            p.gameBid = 0;
            p.score = 0;
        }
    }

    public void resetHalfVisters() {
        for (PlayerData p : players) {
            p.setHalfVisterFlag(false);
        }
    }
    
    /**
     * True when the turn has come back round to the seat that started the trick.
     */
    public boolean checkRoundComplete() {
        return this.table.roundStarterIndex == turnIndex;
    }
    
    /**
     * Maps the current mode to a short Russian label for the action awaited. Modes not listed
     * return an empty string.
     */
    public String getTurnAction() {
        String act = "";
        switch (this.gameMode) {
            case GameModeSendToDealer:
            case GameModeDealing:
                act = "раздача";
                break;
            case GameModeSendToPreDealer:
                act = "съём";
                break;
            case GameModeGame:
            case GameModePasses:
            case GameModeMiser:
                act = "ход";
                break;
            case GameModePickAGame:
                act = "торг";
                break;
            case GameModeGameDrop:
            case GameModeMiserDrop:
                act = "снос";
                break;
            default: break;
        }
        return act;
    }
    
    public void addPrikupToPlayer(int playerIndex) {
        PlayerData p = players.get(playerIndex);
        // The prikup cards are added to the hand but stay in table.cardsPrikup.
        p.cards.addAll(table.cardsPrikup);
        
        String cards[] = new String[p.cards.size()];
        p.cards.toArray(cards);
        // Cards are compared as integers, so every card string must parse as a number, or
        // Integer.valueOf throws.
        Arrays.sort(cards, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
               Integer l = Integer.valueOf(lhs);
                Integer r = Integer.valueOf(rhs);
                return l.compareTo(r);
            }
        });
        p.cards = new ArrayList<String>(Arrays.asList(cards));
        
        // Keeps a separate copy of the sorted hand with the prikup in it, so later changes to the
        // hand do not affect it.
        table.miserCards = new ArrayList<String>(p.cards);
    }
    
    /**
     * Returns the highest bid code among players, or 0 when nobody has bid.
     */
    public int checkTopBid() {
        int max = 0;
        for (PlayerData d : this.players) {
            if (d.gameBid > max) max = d.gameBid;
        }
        return max;
    }
    
    public String getMatchParamsReadable() {
        String str = "";
        int k = vistPrice;
        // Large prices are shortened by whole-number division, so 2500 becomes "2 тыс." and
        // 1500000 becomes "1 млн.".
        if (k >= 1000 && k < 1000000)
            str = String.format("%d тыс.", k / 1000);
        else if (k >= 1000000)
            str = String.format("%d млн.", k / 1000000);
        else str = String.format("%d", k);
        
        // Only a price of exactly 3 takes the other plural form of the coin word.
        str = String.format("Ставка: %s %s за вист", str, (k==3) ? "монеты" : "монет");
        
        str += String.format("\nРазмер пули: %d", pulyaSize);
        
        str += String.format("\nКонвенция: %s", ConventionRules.describeConvention(this));

        return str;
    }
    
    /**
     * Missing keys read as 0; a value that is not numeric makes Integer.valueOf throw.
     */
    public int getIntParam(String prmCode) {
        if (namedParams.containsKey(prmCode) == false) return 0;
        return Integer.valueOf(namedParams.get(prmCode));
    }
    
    public boolean getIntBoolParam(String prmCode) {
        // True only for a stored value of exactly 1.
        return (getIntParam(prmCode) == 1);
    }
    
    public void storeScoreHistory() {
        for (PlayerData p : players) {
            p.storeHistory();
        }
    }
    
    /**
     * Players with a positive energyMult gain rating. Every player is charged
     * BetValues.doubled(vistPrice) as wasted energy. The collected flag is then set for
     * ratingsCollected.
     */
    public void collectRatings() {
        for (int i = 0; i<players.size(); i++) {
            PlayerData p = players.get(i);
            if (p.energyMult > 0)
                p.addGainedRating(p.energyMult);
                
            p.addWastedEnergy(BetValues.doubled(vistPrice));
        }
        setRatingsCollected(true);
    }
    
    /**
     * Credits vists on the side facing the player in game or misere. If the next seat is that
     * player, vistsLeft grows. If the previous seat is, vistsRight grows. If neither is, nothing
     * changes.
     */
    public void addVists(int index, int value) {
        int nxtIndex = TurnMath.nextIndex(index);
        int prevIndex = TurnMath.previousIndex(index);
        
        PLayerMode nxtMode = players.get(nxtIndex).mode;
        PLayerMode prvMode = players.get(prevIndex).mode;
        
        if (nxtMode == PLayerMode.PLAYER_MODE_GAME || nxtMode == PLayerMode.PLAYER_MODE_MISER) {
            players.get(index).vistsLeft += value;
        } else if (prvMode == PLayerMode.PLAYER_MODE_GAME || prvMode == PLayerMode.PLAYER_MODE_MISER) {
            players.get(index).vistsRight += value;
        }
    }
    
    /**
     * Chooses the side from the hero's position. A hero one seat after index, wrapping with
     * playersNum, counts as left, and any other seat as right.
     */
    public void addVists(int index, int indexOfHero, int value) {
        if ((indexOfHero == (index + 1) % playersNum)) {
            players.get(index).vistsLeft += value;
        } else {
            players.get(index).vistsRight += value;
        }
    }
    
    /**
     * Returns the turnIndex field of the first player with the given mode, or -1.
     */
    public int getPlayerWithMode(PLayerMode mode) {
        for (PlayerData p : players) {
            if (p.mode == mode) {
                return p.turnIndex;
            }
        }
        return -1;
    }
    
    public CharSequence getCardsOfPrikupReadable(Context ctx) {
        CharSequence[] crds = new CharSequence[table.cardsPrikup.size()];
        for (int i = 0; i < table.cardsPrikup.size(); i++) {
            String cd = table.cardsPrikup.get(i);
            crds[i] = CardText.formatCardWithIcon(ctx, cd);
        }
        // Text is built only when the prikup holds exactly two cards; any other count returns an
        // empty string.
        if (crds.length == 2)
            return TextUtils.concat(TextUtils.concat(crds[0], ", "), crds[1]);
        else return "";
    }
    
    /**
     * Rebuilds the snapshot saved by storePreviousData; returns null when none is stored.
     */
    public MatchData readPreviousData() {
        MatchData pmd = null;
        String serializedMatch = namedParams.get("prevData");
        if (serializedMatch != null) {
            Gson gs = new Gson();
            pmd  = gs.fromJson(serializedMatch, MatchData.class);
        }
        return pmd;
    }
    
    /**
     * Stores the match as JSON inside namedParams; if md itself carries a "prevData" entry, that
     * snapshot is nested too. Passing null removes the entry.
     */
    public void storePreviousData(MatchData md) {
        if (md != null) {
            Gson gs = new Gson();
            String serializedMatch = gs.toJson(md);
            namedParams.put("prevData", serializedMatch);
        } else namedParams.remove("prevData");

    }
    
    /**
     * Table and players are turned into their own maps, so fromMap must read them back in the same
     * shape.
     */
    public HashMap<String, Serializable> toMap() {
        HashMap<String, Serializable> md = new HashMap<String, Serializable>();
        md.put("gameMode", gameMode);
        md.put("namedParams", namedParams);
        md.put("dealerIndex", dealerIndex);
        md.put("playersNum", playersNum);
        md.put("pulyaSize", pulyaSize);
        md.put("vistPrice", vistPrice);
        md.put("moveNumber", moveNumber);
        md.put("turnIndex", turnIndex);
        md.put("matchName", matchName);
        
        md.put("table", table.toMap());

        ArrayList<Object> playersMaps = new ArrayList<Object>();
        for (PlayerData p : players) {
            playersMaps.add(p.toMap());
        }
        md.put("players", playersMaps);
        
        return md;
    }

    /**
     * The casts must match the types toMap put in; a missing key or wrong type throws while
     * unboxing or casting.
     */
    public static MatchData fromMap(HashMap<String, Serializable> map) {
        MatchData md = new MatchData();
        md.gameMode = (GameMode)map.get("gameMode");
        md.namedParams = (HashMap<String, String>)map.get("namedParams");
        md.dealerIndex = (Integer)map.get("dealerIndex");
        md.playersNum = (Integer)map.get("playersNum");
        md.pulyaSize = (Integer)map.get("pulyaSize");
        md.vistPrice = (Integer)map.get("vistPrice");
        md.moveNumber = (Integer)map.get("moveNumber");
        md.turnIndex = (Integer)map.get("turnIndex");
        md.matchName = (String)map.get("matchName");

        md.table = TableData.fromMap((HashMap<String, Serializable>)map.get("table"));

        md.players = new ArrayList<PlayerData>();
        for (HashMap<String, Serializable> pmap : (ArrayList<HashMap<String, Serializable>>)map.get("players")) {
            md.players.add(PlayerData.fromMap(pmap));
        }

        return md;
    }

    @Override
    public MatchData clone() throws CloneNotSupportedException {
        // super.clone copies field references, so namedParams, table and players are replaced
        // with copies below.
        MatchData md = (MatchData)super.clone();
        
        // A new map, so changing the clone's params leaves the original unchanged.
        md.namedParams = new HashMap<String, String>(namedParams);
        md.table = table.clone();

        // Each PlayerData is cloned on its own, so hands and scores are not shared between copies.
        md.players = new ArrayList<PlayerData>();
        for (PlayerData p : players) {
            md.players.add(p.clone());
        }
        
        return md;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<MatchData> CREATOR = new Parcelable.Creator<MatchData>() {
        public MatchData createFromParcel(Parcel in) {
            return new MatchData(in);
        }

        public MatchData[] newArray(int size) {
            return new MatchData[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor field for
        // field, with the table next and then the player count followed by each player.
        dest.writeSerializable(gameMode);
        dest.writeSerializable(namedParams);
        dest.writeInt(dealerIndex);
        dest.writeInt(playersNum);
        dest.writeInt(pulyaSize);
        dest.writeInt(vistPrice);
        dest.writeInt(moveNumber);
        dest.writeInt(turnIndex);
        dest.writeString(matchName);

        table.writeToParcel(dest, 0);

        // The count goes first so the reader knows how many PlayerData records follow.
        dest.writeInt(players.size());
        for (PlayerData pd : players) {
            pd.writeToParcel(dest, 0);
        }
    }

    /**
     * Leaves players null; used by Gson and the factory methods, which fill it afterwards.
     */
    public MatchData() {
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them; the table is rebuilt through
     * TableData.CREATOR before the players.
     */
    public MatchData(Parcel pc) {
            gameMode = (GameMode)pc.readSerializable();
            namedParams = (HashMap<String, String>)pc.readSerializable();
        dealerIndex = pc.readInt();
        playersNum = pc.readInt();
        pulyaSize = pc.readInt();
        vistPrice = pc.readInt();
        moveNumber = pc.readInt();
        turnIndex = pc.readInt();
        matchName = pc.readString();

        table = TableData.CREATOR.createFromParcel(pc);

        int playersSize = pc.readInt();
        players = new ArrayList<>();
        for (int i = 0; i < playersSize; i++) {
            players.add(PlayerData.CREATOR.createFromParcel(pc));
        }
    }

}
