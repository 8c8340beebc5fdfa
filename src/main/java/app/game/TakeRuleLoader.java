package app.game;

import java.util.List;

import ru.bravevan.preference.model.CardSetInfo;
import ru.bravevan.preference.model.TakeRule;

public class TakeRuleLoader {

    public static final TakeRuleLoader INSTANCE = new TakeRuleLoader();

    public TakeRule findRule(int cardsNum, String mask, String opponentCardNumbers, List<CardSetInfo> others) {
        return null;
    }
}
