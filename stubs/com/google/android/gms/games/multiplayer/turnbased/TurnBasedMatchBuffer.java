// Stand-in for Play Games' TurnBasedMatchBuffer (a loaded list of matches).
package com.google.android.gms.games.multiplayer.turnbased;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Unlike Play Games' buffer, this one has no release().
 */
public class TurnBasedMatchBuffer implements Iterable<TurnBasedMatch> {

    private final List<TurnBasedMatch> matches;

    TurnBasedMatchBuffer(List<TurnBasedMatch> matches) {
        this.matches = new ArrayList<>(matches);
    }

    public int getCount() {
        return matches.size();
    }

    @Override
    public Iterator<TurnBasedMatch> iterator() {
        return matches.iterator();
    }
}
