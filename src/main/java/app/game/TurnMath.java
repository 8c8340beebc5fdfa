/*
 * Seat arithmetic for three players, wrapping indices modulo 3.
 */
package app.game;

public class TurnMath {
    static public int nextIndex(int currentTurnIndex) {
        return (currentTurnIndex+1) % 3;
    }
    static public int previousIndex(int currentTurnIndex) {
        // Adding 3 keeps the operand non-negative, so 0 maps to 2 instead of -1.
        return ( 3 + (currentTurnIndex-1) ) % 3;
    }
    /**
     * The result ranges over 0..maxIndex inclusive.
     */
    static public int randomIndex(int maxIndex) {
        return (int)(Math.random() * (maxIndex + 1));
    }
    static public int offsetIndex(int baseIndex, int offset) {
        return (baseIndex+offset) % 3;
    }
}
