/*
 * Holds either a text command or a MatchData object, and isCommand records which constructor built
 * it; the other field is left as an empty string or null.
 */
package ru.bravevan.preference.model;

public class DataStep {
    public String command;
    public boolean isCommand;
    public MatchData matchData;

    public DataStep(String command) {
        this.command = "";
        matchData = null;

        this.command = command;
        isCommand = true;
    }

    public DataStep(MatchData matchData) {
        command = "";
        this.matchData = null;

        this.matchData = matchData;
        isCommand = false;
    }
}
