/*
 * Reports one action on the launcher and result page cards. Builder takes the operation, its
 * optional setters name the card that was shown, seen, clicked or recommended, and send builds the
 * event. The constructor passes the name and version "3" to super and adds only the fields that
 * were set, each card as its lower-case string.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import java.util.Map;

/**
 * YMK_Daily_Horoscope: what the user did with the cards of the launcher and result page (the daily
 * horoscope, trending, feature room and target action cards), and which card was shown, seen or
 * clicked.
 */
public class YMKDailyHoroscopeEvent extends AnalyticsEvent {

    public enum Operation {
        /**
         * NONE stands for no operation, and its empty string is never sent because the constructor
         * drops the operation key. For example, a builder made with NONE and given
         * setShownCard(TRENDING) sends only show_card "trending".
         */
        NONE(""),
        CLICK_POST("click_post"),
        SEE_MORE_HOROSCOPE("see_more_horoscope"),
        SLIP("slip"),
        FIND_INSPIRATION("find_inspiration");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public enum Card {
        DAILY_HOROSCOPE("daily_horoscope"),
        TARGET_ACTION("target_action"),
        FEATURE_ROOM_ACTION("feature_room_action"),
        TRENDING("trending");

        private final String name;

        Card(String name) {
            this.name = name;
        }
    }

    /**
     * Each card setter overwrites the earlier value for its slot, so only the last card set in
     * each slot is reported. The four slots are independent and can all be set together.
     */
    public static final class Builder {
        private final Operation operation;
        private Card shownCard;
        private Card seenCard;
        private Card clickedCard;
        private Card recommendShowCard;

        public Builder(Operation operation) {
            this.operation = operation;
        }

        public Builder setShownCard(Card card) {
            shownCard = card;
            return this;
        }

        public Builder setSeenCard(Card card) {
            seenCard = card;
            return this;
        }

        public Builder setClickedCard(Card card) {
            clickedCard = card;
            return this;
        }

        public Builder setRecommendShowCard(Card card) {
            recommendShowCard = card;
            return this;
        }

        public void send() {
            new YMKDailyHoroscopeEvent(this).send();
        }
    }

    private YMKDailyHoroscopeEvent(Builder builder) {
        super("YMK_Daily_Horoscope", "3");
        final Map<String, String> map = createParams();
        if (builder.operation != Operation.NONE) {
            map.put("operation", builder.operation.name);
        }
        if (builder.shownCard != null) {
            map.put("show_card", builder.shownCard.name);
        }
        if (builder.seenCard != null) {
            map.put("seen_card", builder.seenCard.name);
        }
        if (builder.clickedCard != null) {
            map.put("click_card", builder.clickedCard.name);
        }
        if (builder.recommendShowCard != null) {
            map.put("recommend_show_card", builder.recommendShowCard.name);
        }
        setParams(map);
    }
}
