/*
 * Turns the three players' gora, pulya and vist records into round scores whose sum is always
 * zero.
 */
package app.game;

import java.util.ArrayList;

import ru.bravevan.preference.model.MatchData;
import ru.bravevan.preference.model.PlayerData;

public class ScoreCalculator {

    /**
     * Unless force is set, returns zeros until every pulya reaches pulyaSize. Each score is the
     * player's gora plus the shortfall of their pulya, reduced by the lowest score.
     */
    public static ArrayList<Integer> calcRoundScores(MatchData match, boolean force) {
        if (match == null)
            return zeroScores();

        PlayerData p0 = match.players.get(0);
        PlayerData p1 = match.players.get(1);
        PlayerData p2 = match.players.get(2);

        // горы и пули игроков
        int gora0 = p0.gora;
        int gora1 = p1.gora;
        int gora2 = p2.gora;

        int pulya0 = p0.pulya;
        int pulya1 = p1.pulya;
        int pulya2 = p2.pulya;

        int target = match.pulyaSize;

        if (!force) {
            if (pulya0 < target || pulya1 < target || pulya2 < target) { //если кто-то не закрыл пулю, то счёт нулевой
                return zeroScores();
            }
        }

        // очки каждого: гора + недостающее до размера пули

        int score0 = gora0 + (target - pulya0);
        int score1 = gora1 + (target - pulya1);
        int score2 = gora2 + (target - pulya2);

        // минимальное из очков
        int minscore = ((score0 < score1) ? score0 : score1) < score2 ? ((score0 < score1) ? score0 : score1) : score2;

        // условные единицы, показывющие разницу
        score0 -= minscore;
        score1 -= minscore;
        score2 -= minscore;

        // вист
        int vist00 = p0.vistsLeft;
        int vist01 = p0.vistsRight;
        int vist10 = p1.vistsLeft;
        int vist11 = p1.vistsRight;
        int vist20 = p2.vistsLeft;
        int vist21 = p2.vistsRight;

        // рошки множим на десять, ибо не все могут разделиться на три. (важно..)
        score0 = score0 * 10 / 3;
        score1 = score1 * 10 / 3;
        score2 = score2 * 10 / 3;
        // Each flagwin is a pairwise balance between neighbours. With target 10, full pulyas, gora
        // 6, 3, 0 and no vists, the scaled scores 20, 10, 0 give flagwins -10, -10, 20.
        int flagwin0 = vist00 + score1 - (vist11 + score0);
        int flagwin1 = vist10 + score2 - (vist21 + score1);
        int flagwin2 = vist20 + score0 - (vist01 + score2);


        ArrayList<Integer> scores = new ArrayList<Integer>();
        // Each result is the player's own balance minus the previous player's; the example above
        // gives -30, 0, 30.
        scores.add(flagwin0 - flagwin2);
        scores.add(flagwin1 - flagwin0);
        scores.add(flagwin2 - flagwin1);
        return scores;
    }

    public static ArrayList<Integer> zeroScores() {
        return buildScores(0, 0, 0);
    }

    public static ArrayList<Integer> buildScores(int s0, int s1, int s2) {
        ArrayList<Integer> scores = new ArrayList<Integer>();
        scores.add(s0);
        scores.add(s1);
        scores.add(s2);
        return scores;
    }
}
