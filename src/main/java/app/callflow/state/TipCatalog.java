/*
 * Static factories, each returning a fresh immutable pair of a hyphenated scenario id and an
 * English hint sentence. No state is shared, and call order does not matter. Because the class is
 * abstract with only static members, nothing is instantiated. The pairs share the String-to-String
 * shape of the hints in LocalizedTipCatalog, so both can be gathered into one array for
 * entriesToMap, which throws IllegalArgumentException on a repeated id.
 */
package app.callflow.state;

import java.util.AbstractMap;

/**
 * Mission hints: each entry pairs a scenario id with its hint text.
 */
public abstract class TipCatalog {

    /**
     * Two calls give equal but distinct objects: SimpleImmutableEntry compares and hashes key and
     * value, not identity.
     */
    public static AbstractMap.SimpleImmutableEntry<String, String> spilledCoffeeRugTip() {
        return new AbstractMap.SimpleImmutableEntry<>("spilled-coffee-rug", "Stop Ren from scrubbing the rug and dab the coffee spill gently");
    }

    /**
     * Ids are lowercase words joined by hyphens, and they are matched exactly, with no case
     * folding or trimming.
     */
    public static AbstractMap.SimpleImmutableEntry<String, String> balconyHerbWateringTip() {
        return new AbstractMap.SimpleImmutableEntry<>("balcony-herb-watering", "Check the damp soil with Ren and set a healthy watering schedule");
    }

    public static AbstractMap.SimpleImmutableEntry<String, String> furnitureManualSkipTip() {
        return new AbstractMap.SimpleImmutableEntry<>("furniture-manual-skip", "Stop Ren from guessing bolts and check the furniture manual together");
    }

    public static AbstractMap.SimpleImmutableEntry<String, String> laundrySunnyWindowTip() {
        return new AbstractMap.SimpleImmutableEntry<>("laundry-sunny-window", "Convince Ren to bring the wet laundry inside before the rain hits");
    }

    /**
     * A map holds the id string, not the method name; renaming the method changes nothing stored,
     * while editing the id breaks lookups by the old one.
     */
    public static AbstractMap.SimpleImmutableEntry<String, String> arcadeClawLastCoinTip() {
        return new AbstractMap.SimpleImmutableEntry<>("arcade-claw-last-coin", "Limit Ren to one final claw-machine coin or walk away together");
    }

    public static AbstractMap.SimpleImmutableEntry<String, String> movieSeatFrontRowTip() {
        return new AbstractMap.SimpleImmutableEntry<>("movie-seat-front-row", "Convince Ren to pick comfortable middle-row movie seats");
    }

    public static AbstractMap.SimpleImmutableEntry<String, String> bowlingBumperLaneTip() {
        // Only English text lives here; unlike the language-keyed entries, nothing selects a
        // translation by code.
        return new AbstractMap.SimpleImmutableEntry<>("bowling-bumper-lane", "Make bowling fun again with bumpers or a playful house rule");
    }

    public static AbstractMap.SimpleImmutableEntry<String, String> photoBoothPoseTip() {
        return new AbstractMap.SimpleImmutableEntry<>("photo-booth-pose", "Persuade Ren to match a fun pose on the last photo-booth frame");
    }

    public static AbstractMap.SimpleImmutableEntry<String, String> bandPracticeVolumeTip() {
        return new AbstractMap.SimpleImmutableEntry<>("band-practice-volume", "Convince Ren to turn down his guitar amp for a balanced band mix");
    }

    public static AbstractMap.SimpleImmutableEntry<String, String> puzzleBorderFirstTip() {
        // Hint sentences are plain text with no placeholders and are returned verbatim as the
        // entry value.
        return new AbstractMap.SimpleImmutableEntry<>("puzzle-border-first", "Team up with Ren to sort edge pieces and build the puzzle border first");
    }

    public static AbstractMap.SimpleImmutableEntry<String, String> campingCampfireWoodTip() {
        return new AbstractMap.SimpleImmutableEntry<>("camping-campfire-wood", "Keep damp wood out of the campfire and switch to dry firewood");
    }

    /**
     * Each method is independent; a HashMap built by entriesToMap keeps no declaration order,
     * since HashMap has no defined iteration order.
     */
    public static AbstractMap.SimpleImmutableEntry<String, String> cyclingBreakBenchTip() {
        return new AbstractMap.SimpleImmutableEntry<>("cycling-break-bench", "Convince Ren to pause at a shaded bench for water");
    }

    public static AbstractMap.SimpleImmutableEntry<String, String> sketchbookOutdoorSpotTip() {
        return new AbstractMap.SimpleImmutableEntry<>("sketchbook-outdoor-spot", "Move your outdoor sketching spot under a cool shaded tree");
    }

    public static AbstractMap.SimpleImmutableEntry<String, String> fridgeMysteryJarTip() {
        return new AbstractMap.SimpleImmutableEntry<>("fridge-mystery-jar", "Stop Ren from tasting the mystery jar and make a fresh sauce instead");
    }

    public static AbstractMap.SimpleImmutableEntry<String, String> escapeRoomHintButtonTip() {
        return new AbstractMap.SimpleImmutableEntry<>("escape-room-hint-button", "Persuade Ren to press the hint button with under ten minutes left");
    }

    /**
     * The id spells fleamarket as one word, so a lookup with flea-market finds nothing.
     */
    public static AbstractMap.SimpleImmutableEntry<String, String> fleamarketPriceTagTip() {
        return new AbstractMap.SimpleImmutableEntry<>("fleamarket-price-tag", "Help Ren set fair secondhand prices so items actually sell");
    }

    public static AbstractMap.SimpleImmutableEntry<String, String> picnicMatUnderCherryTip() {
        return new AbstractMap.SimpleImmutableEntry<>("picnic-mat-under-cherry", "Convince Ren to spread the picnic mat right under the cherry blossoms");
    }

    public static AbstractMap.SimpleImmutableEntry<String, String> groupGiftWrappingTip() {
        return new AbstractMap.SimpleImmutableEntry<>("group-gift-wrapping", "Persuade Ren to wrap the shared gift nicely with paper and ribbon");
    }

    /**
     * Numbers in hints, such as 50 and 10 here, are text only; nothing parses them.
     */
    public static AbstractMap.SimpleImmutableEntry<String, String> studyGroupTimerTip() {
        return new AbstractMap.SimpleImmutableEntry<>("study-group-timer", "Convince Ren to use 50-minute study blocks with 10-minute breaks");
    }

    /**
     * snowday is likewise one word in this id.
     */
    public static AbstractMap.SimpleImmutableEntry<String, String> snowdaySnowmanSizeTip() {
        return new AbstractMap.SimpleImmutableEntry<>("snowday-snowman-size", "Finish a cute snowman before your hands freeze");
    }

    public static AbstractMap.SimpleImmutableEntry<String, String> festivalFireworksSpotTip() {
        return new AbstractMap.SimpleImmutableEntry<>("festival-fireworks-spot", "Claim clear-view riverside steps instead of squeezing into the crowd");
    }

    /**
     * This id ends in hotdrink, while the method name splits HotDrink; an id derived from the
     * method name would be autumn-park-hot-drink and would not match.
     */
    public static AbstractMap.SimpleImmutableEntry<String, String> autumnParkHotDrinkTip() {
        return new AbstractMap.SimpleImmutableEntry<>("autumn-park-hotdrink", "Convince Ren to warm up with hot tea during the autumn walk");
    }

    public static AbstractMap.SimpleImmutableEntry<String, String> newYearWishCardTip() {
        return new AbstractMap.SimpleImmutableEntry<>("new-year-wish-card", "Help Ren narrow twenty New Year's resolutions down to three");
    }

    /**
     * Hint text may hold apostrophes and digits, as in the previous entry; they are ordinary
     * string characters and need no escaping.
     */
    public static AbstractMap.SimpleImmutableEntry<String, String> recyclingDaySortTip() {
        return new AbstractMap.SimpleImmutableEntry<>("recycling-day-sort", "Get Ren to remove caps and labels before sorting plastic bottles");
    }

    public static AbstractMap.SimpleImmutableEntry<String, String> wallPosterCrookedTip() {
        return new AbstractMap.SimpleImmutableEntry<>("wall-poster-crooked", "Convince Ren to take down the crooked poster and hang it level");
    }

    /**
     * The id and the hint wording need not agree; only the id string is used for matching.
     */
    public static AbstractMap.SimpleImmutableEntry<String, String> alarmSnoozeFiveTip() {
        return new AbstractMap.SimpleImmutableEntry<>("alarm-snooze-five", "Negotiate cutting ten morning alarms down to one wake-up promise");
    }

    public static AbstractMap.SimpleImmutableEntry<String, String> lostEarbudCouchTip() {
        return new AbstractMap.SimpleImmutableEntry<>("lost-earbud-couch", "Calm Ren down and search the couch cushions systematically with a flashlight");
    }

    /**
     * Adding a scenario means adding a new method whose id is not used by any other entry, since
     * one repeated id makes entriesToMap reject the whole array.
     */
    public static AbstractMap.SimpleImmutableEntry<String, String> packageAtWrongDoorTip() {
        return new AbstractMap.SimpleImmutableEntry<>("package-at-wrong-door", "Convince Ren to return the neighbor's package right away");
    }
}
