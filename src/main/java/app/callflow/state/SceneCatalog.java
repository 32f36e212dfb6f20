/*
 * Holds fixed scene tables and the static lookups that read them. The tables are English titles
 * and personas keyed by scene id, per-scene goals, per-language starter lines with readings,
 * per-language scene copy, and a list of phrase fragments aimed at the learner. The static
 * initializer fills every table once, so each method afterwards only reads them. buildOptions
 * merges a scenario's stored warmup list with lines that a ReadingLookup resolves for the learning
 * and native languages. resolve turns the first of those warmups, or a chain of fallbacks through
 * lines and forLanguage, into a Triple. titleFor tries the scenario's own Korean or Japanese title
 * first, then the titles table, and last a title cased from the id.
 */
package app.callflow.state;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Static scene content tables (titles, personas, goals, localized starter lines) and the lookups
 * built on them. Every table is built once at class load.
 */
public abstract class SceneCatalog {
    /** Stop-words kept lowercase in {@link #titleFor}'s fallback title casing. */
    public static final Set<String> stopWords = Set.of(
            "a", "an", "and", "at", "for", "from", "in", "of", "on", "or", "the", "to", "with");

    /**
     * English display title per scene id. titleFor only consults it after the Korean and Japanese
     * cases, and a miss here sends it to the title casing of the id.
     */
    public static final Map<String, String> titles;
    /**
     * Short English persona label per scene, listed under the same scene ids as titles.
     */
    public static final Map<String, String> personas;
    /**
     * Goal text per scene. The first four entries are written here as literals, and the rest come
     * as ready-made entries from helper methods of other classes.
     */
    public static final Map<String, String> goals;
    /**
     * Generic starter lines with readings, one PhrasesWithReadings per language. resolve reads its
     * partA only when no warmup can be built and the learning language is neither "ko" nor "ja".
     */
    public static final Map<String, PhrasesWithReadings> lines;
    /**
     * Per-language SceneTexts. forLanguage reads it and falls back to the "en" entry, and resolve
     * takes the partA of the chosen entry as a native-language line.
     */
    public static final Map<String, SceneTexts> localized;
    /**
     * Fixed fragments built by the static initializer below, exposed read-only as List<String>.
     */
    public static final List<String> learnerPhrases;

    static {
        // Each entry pairs a scene id with its title, and entriesToMap turns the array into the
        // map. The array is a raw Map.Entry[] because Java cannot create an array of a generic
        // type, so the call compiles only as an unchecked conversion.
        titles = LocalizedTipCatalog.entriesToMap(new Map.Entry[]{
                new AbstractMap.SimpleImmutableEntry<>("last-pudding", "The Last Pudding"),
                new AbstractMap.SimpleImmutableEntry<>("rainy-picnic", "Rainy Picnic"),
                new AbstractMap.SimpleImmutableEntry<>("wrong-tote", "Swapped Tote Bags"),
                new AbstractMap.SimpleImmutableEntry<>("birthday-gift", "Surprise Birthday Gift"),
                new AbstractMap.SimpleImmutableEntry<>("one-stop-too-far", "One Stop Too Far"),
                new AbstractMap.SimpleImmutableEntry<>("moving-day-box", "Mystery Moving Box"),
                new AbstractMap.SimpleImmutableEntry<>("karaoke-first-song", "First Song at Karaoke"),
                new AbstractMap.SimpleImmutableEntry<>("dinner-substitute", "No Eggs for Dinner"),
                new AbstractMap.SimpleImmutableEntry<>("library-for-a-friend", "Picking a Book for a Friend"),
                new AbstractMap.SimpleImmutableEntry<>("photo-before-the-bus", "One Photo Before the Bus"),
                new AbstractMap.SimpleImmutableEntry<>("two-hours-free", "Two-Hour Movie Delay"),
                new AbstractMap.SimpleImmutableEntry<>("plant-for-the-window", "Housewarming Plant Debate"),
                new AbstractMap.SimpleImmutableEntry<>("window-seat-or-terrace", "Windy Patio vs. Window Seat"),
                new AbstractMap.SimpleImmutableEntry<>("iced-drink-in-winter", "Iced Coffee in the Thermos"),
                new AbstractMap.SimpleImmutableEntry<>("closing-time-bakery", "Closing-Time Bread Bundle"),
                new AbstractMap.SimpleImmutableEntry<>("matcha-or-hojicha-cake", "Matcha vs. Hojicha Cake"),
                new AbstractMap.SimpleImmutableEntry<>("study-cafe-whisper", "Seat Under the Speaker"),
                new AbstractMap.SimpleImmutableEntry<>("waffle-topping-overload", "Waffle Topping Overload"),
                new AbstractMap.SimpleImmutableEntry<>("latte-art-stir", "Save the Latte Art"),
                new AbstractMap.SimpleImmutableEntry<>("takeout-cup-carrier", "Four Takeout Drinks"),
                new AbstractMap.SimpleImmutableEntry<>("bingsu-flavor-clash", "Red Bean vs. Fruit Bingsu"),
                new AbstractMap.SimpleImmutableEntry<>("cafe-stamp-card", "Full Cafe Stamp Card"),
                new AbstractMap.SimpleImmutableEntry<>("decaf-after-nine", "Decaf After 9 PM"),
                new AbstractMap.SimpleImmutableEntry<>("spicy-level-three", "Level 3 Spice Dare"),
                new AbstractMap.SimpleImmutableEntry<>("pizza-half-and-half", "Half-and-Half Pizza Deal"),
                new AbstractMap.SimpleImmutableEntry<>("midnight-ramen-pot", "11 PM Ramen Temptation"),
                new AbstractMap.SimpleImmutableEntry<>("sushi-conveyor-plate", "Gold Plates on a Budget"),
                new AbstractMap.SimpleImmutableEntry<>("barbecue-flip-too-soon", "Tongs Tug-of-War"),
                new AbstractMap.SimpleImmutableEntry<>("leftover-curry-transform", "Leftover Curry Makeover"),
                new AbstractMap.SimpleImmutableEntry<>("street-snack-queue", "Winter Street-Snack Line"),
                new AbstractMap.SimpleImmutableEntry<>("salad-or-fried-side", "Fries vs. Fresh Salad"),
                new AbstractMap.SimpleImmutableEntry<>("shared-popcorn-flavor", "Half-and-Half Movie Popcorn"),
                new AbstractMap.SimpleImmutableEntry<>("convenience-store-combo", "Late-Night Snack Mashup"),
                new AbstractMap.SimpleImmutableEntry<>("last-dumpling-peace", "The Last Dumpling"),
                new AbstractMap.SimpleImmutableEntry<>("shortcut-alley-detour", "Sketchy Alley Shortcut"),
                new AbstractMap.SimpleImmutableEntry<>("taxi-or-last-subway", "Last Train or Split a Taxi"),
                new AbstractMap.SimpleImmutableEntry<>("train-window-shade", "Train Window Shade Tug"),
                new AbstractMap.SimpleImmutableEntry<>("bike-or-walk-riverside", "Windy Riverside Tandem"),
                new AbstractMap.SimpleImmutableEntry<>("bus-transfer-wait", "Walk or Wait 20 Minutes"),
                new AbstractMap.SimpleImmutableEntry<>("luggage-locker-size", "Coin Locker Squeeze"),
                new AbstractMap.SimpleImmutableEntry<>("escalator-or-stairs-bet", "Luggage Stairs Race"),
                new AbstractMap.SimpleImmutableEntry<>("wrong-exit-meetup", "Wrong Station Exit"),
                new AbstractMap.SimpleImmutableEntry<>("ferry-deck-wind", "Sea Spray on the Ferry Deck"),
                new AbstractMap.SimpleImmutableEntry<>("portable-charger-ten-percent", "One Bar Left on the Charger"),
                new AbstractMap.SimpleImmutableEntry<>("umbrella-for-three", "One Tiny Umbrella for Three"),
                new AbstractMap.SimpleImmutableEntry<>("hotel-bunk-top", "Hostel Top-Bunk Dibs"),
                new AbstractMap.SimpleImmutableEntry<>("morning-market-alarm", "5 AM Morning Market Alarm"),
                new AbstractMap.SimpleImmutableEntry<>("souvenir-magnet-limit", "Suitcase Weight Limit"),
                new AbstractMap.SimpleImmutableEntry<>("onsen-towel-forgotten", "Forgotten Hot-Spring Towels"),
                new AbstractMap.SimpleImmutableEntry<>("airport-gate-browse", "25 Minutes to Boarding"),
                new AbstractMap.SimpleImmutableEntry<>("museum-audio-guide", "10-Minute Museum Dash"),
                new AbstractMap.SimpleImmutableEntry<>("beach-parasol-spot", "Beach Parasol vs. High Tide"),
                new AbstractMap.SimpleImmutableEntry<>("postcard-stamp-choice", "Mail or Hand-Deliver Postcards"),
                new AbstractMap.SimpleImmutableEntry<>("night-view-observatory", "Skip the 90-Minute View Line"),
                new AbstractMap.SimpleImmutableEntry<>("suitcase-space-puzzle", "Bursting Suitcase Zipper"),
                new AbstractMap.SimpleImmutableEntry<>("breakfast-buffet-round-one", "Breakfast Buffet Pastry Mountain"),
                new AbstractMap.SimpleImmutableEntry<>("vintage-jacket-size", "Too-Short Vintage Jacket"),
                new AbstractMap.SimpleImmutableEntry<>("grocery-cart-snacks", "Two-Bag Snack Limit"),
                new AbstractMap.SimpleImmutableEntry<>("matching-keyring-color", "Neon Matching Keyrings"),
                new AbstractMap.SimpleImmutableEntry<>("stationery-pen-test", "12-Pack Highlighters vs. One Pen"),
                new AbstractMap.SimpleImmutableEntry<>("sofa-cushion-pattern", "Leopard-Print Sofa Cushion"),
                new AbstractMap.SimpleImmutableEntry<>("secondhand-board-game", "Check the Board Game Box"),
                new AbstractMap.SimpleImmutableEntry<>("umbrella-color-pick", "Skip the Clear Vinyl Umbrella"),
                new AbstractMap.SimpleImmutableEntry<>("mug-with-lid", "Quirky vs. Easy-Wash Mug"),
                new AbstractMap.SimpleImmutableEntry<>("phone-case-bulk", "Brick-Heavy Phone Armor"),
                new AbstractMap.SimpleImmutableEntry<>("candle-scent-vote", "Citrus vs. Sweet Caramel Candle"),
                new AbstractMap.SimpleImmutableEntry<>("bulk-tangerine-box", "Split a Box of Tangerines"),
                new AbstractMap.SimpleImmutableEntry<>("aircon-temp-war", "Air-Conditioner Temp War"),
                new AbstractMap.SimpleImmutableEntry<>("furniture-manual-skip", "Read the Assembly Manual"),
                new AbstractMap.SimpleImmutableEntry<>("laundry-sunny-window", "Storm-Cloud Laundry Rescue"),
                new AbstractMap.SimpleImmutableEntry<>("fridge-mystery-jar", "Mystery Jar in the Fridge"),
                new AbstractMap.SimpleImmutableEntry<>("recycling-day-sort", "Peel Labels Before Recycling"),
                new AbstractMap.SimpleImmutableEntry<>("wall-poster-crooked", "Crooked Hallway Poster"),
                new AbstractMap.SimpleImmutableEntry<>("alarm-snooze-five", "Ten 5-Minute Snooze Alarms"),
                new AbstractMap.SimpleImmutableEntry<>("lost-earbud-couch", "Lost Earbud in the Couch"),
                new AbstractMap.SimpleImmutableEntry<>("package-at-wrong-door", "Neighbor's Misdelivered Package"),
                new AbstractMap.SimpleImmutableEntry<>("spilled-coffee-rug", "Don't Scrub the Coffee Stain"),
                new AbstractMap.SimpleImmutableEntry<>("balcony-herb-watering", "Don't Overwater the Basil"),
                new AbstractMap.SimpleImmutableEntry<>("arcade-claw-last-coin", "One Last Claw-Machine Coin"),
                new AbstractMap.SimpleImmutableEntry<>("movie-seat-front-row", "Front Row vs. Middle Cinema Seats"),
                new AbstractMap.SimpleImmutableEntry<>("bowling-bumper-lane", "Bowling Gutter Rescue"),
                new AbstractMap.SimpleImmutableEntry<>("photo-booth-pose", "Final Photo-Booth Pose"),
                new AbstractMap.SimpleImmutableEntry<>("band-practice-volume", "Band Rehearsal Amp Volume"),
                new AbstractMap.SimpleImmutableEntry<>("puzzle-border-first", "Puzzle Edge Pieces First"),
                new AbstractMap.SimpleImmutableEntry<>("camping-campfire-wood", "Wet Twigs in the Campfire"),
                new AbstractMap.SimpleImmutableEntry<>("cycling-break-bench", "Riverside Cycling Water Break"),
                new AbstractMap.SimpleImmutableEntry<>("sketchbook-outdoor-spot", "Sketching in the Shade"),
                new AbstractMap.SimpleImmutableEntry<>("escape-room-hint-button", "Press the Escape-Room Hint Button"),
                new AbstractMap.SimpleImmutableEntry<>("fleamarket-price-tag", "Flea-Market Price Tag"),
                new AbstractMap.SimpleImmutableEntry<>("picnic-mat-under-cherry", "Picnic Under the Cherry Blossoms"),
                new AbstractMap.SimpleImmutableEntry<>("group-gift-wrapping", "Wrap the Gift Properly"),
                new AbstractMap.SimpleImmutableEntry<>("study-group-timer", "50-Minute Study Timer"),
                new AbstractMap.SimpleImmutableEntry<>("snowday-snowman-size", "Right-Sized Snowman"),
                new AbstractMap.SimpleImmutableEntry<>("festival-fireworks-spot", "Riverside Fireworks Spot"),
                new AbstractMap.SimpleImmutableEntry<>("autumn-park-hotdrink", "Hot Tea on an Autumn Walk"),
                new AbstractMap.SimpleImmutableEntry<>("new-year-wish-card", "Pick Three Realistic Goals"),
                new AbstractMap.SimpleImmutableEntry<>("surprise-party-timing", "Hold the Surprise Party Popper"),
                new AbstractMap.SimpleImmutableEntry<>("summer-fan-direction", "Oscillate the Electric Fan"),
                new AbstractMap.SimpleImmutableEntry<>("bakery-queue-split", "Tag-Team the Bakery Line"),
                new AbstractMap.SimpleImmutableEntry<>("goodbye-station-snack", "Train-Ride Farewell Snack")});
        // Lists the same scene ids as titles, in the same order, each with a persona label instead
        // of a title.
        personas = LocalizedTipCatalog.entriesToMap(new Map.Entry[]{
                new AbstractMap.SimpleImmutableEntry<>("last-pudding", "Stubborn Pudding Rival"),
                new AbstractMap.SimpleImmutableEntry<>("rainy-picnic", "No-Umbrella Romantic"),
                new AbstractMap.SimpleImmutableEntry<>("wrong-tote", "Suspicious Bag Owner"),
                new AbstractMap.SimpleImmutableEntry<>("birthday-gift", "Gag-Gift Fanatic"),
                new AbstractMap.SimpleImmutableEntry<>("one-stop-too-far", "Laid-Back Detour Lover"),
                new AbstractMap.SimpleImmutableEntry<>("moving-day-box", "Over-Curious Friend"),
                new AbstractMap.SimpleImmutableEntry<>("karaoke-first-song", "Remote-Hogging Friend"),
                new AbstractMap.SimpleImmutableEntry<>("dinner-substitute", "Hungry Kitchen Partner"),
                new AbstractMap.SimpleImmutableEntry<>("library-for-a-friend", "Snobby Book Critic"),
                new AbstractMap.SimpleImmutableEntry<>("photo-before-the-bus", "Perfectionist Photographer"),
                new AbstractMap.SimpleImmutableEntry<>("two-hours-free", "Restless Sightseer"),
                new AbstractMap.SimpleImmutableEntry<>("plant-for-the-window", "Eccentric Cactus Fan"),
                new AbstractMap.SimpleImmutableEntry<>("window-seat-or-terrace", "Patio Breeze Fanatic"),
                new AbstractMap.SimpleImmutableEntry<>("iced-drink-in-winter", "Winter Iced-Drink Diehard"),
                new AbstractMap.SimpleImmutableEntry<>("closing-time-bakery", "Mint-Choco Obsessive"),
                new AbstractMap.SimpleImmutableEntry<>("matcha-or-hojicha-cake", "Hojicha Purist"),
                new AbstractMap.SimpleImmutableEntry<>("study-cafe-whisper", "Volume-Blind Studier"),
                new AbstractMap.SimpleImmutableEntry<>("waffle-topping-overload", "All-Toppings Maximalist"),
                new AbstractMap.SimpleImmutableEntry<>("latte-art-stir", "Impatient Spoon Stirrer"),
                new AbstractMap.SimpleImmutableEntry<>("takeout-cup-carrier", "No-Carrier Juggler"),
                new AbstractMap.SimpleImmutableEntry<>("bingsu-flavor-clash", "Classic Patbingsu Purist"),
                new AbstractMap.SimpleImmutableEntry<>("cafe-stamp-card", "Max-Value Coupon Hoarder"),
                new AbstractMap.SimpleImmutableEntry<>("decaf-after-nine", "Late-Night Espresso Fan"),
                new AbstractMap.SimpleImmutableEntry<>("spicy-level-three", "Extreme-Spice Daredevil"),
                new AbstractMap.SimpleImmutableEntry<>("pizza-half-and-half", "Pineapple Pizza Loyalist"),
                new AbstractMap.SimpleImmutableEntry<>("midnight-ramen-pot", "Midnight Noodle Tempter"),
                new AbstractMap.SimpleImmutableEntry<>("sushi-conveyor-plate", "Gold-Plate Hunter"),
                new AbstractMap.SimpleImmutableEntry<>("barbecue-flip-too-soon", "Impatient Meat Flipper"),
                new AbstractMap.SimpleImmutableEntry<>("leftover-curry-transform", "Zero-Effort Leftover Fan"),
                new AbstractMap.SimpleImmutableEntry<>("street-snack-queue", "Straight-Home Walker"),
                new AbstractMap.SimpleImmutableEntry<>("salad-or-fried-side", "Double-Fries Loyalist"),
                new AbstractMap.SimpleImmutableEntry<>("shared-popcorn-flavor", "Caramel Popcorn Purist"),
                new AbstractMap.SimpleImmutableEntry<>("convenience-store-combo", "Weird-Combo Inventor"),
                new AbstractMap.SimpleImmutableEntry<>("last-dumpling-peace", "Last-Bite Defender"),
                new AbstractMap.SimpleImmutableEntry<>("shortcut-alley-detour", "Self-Proclaimed Human GPS"),
                new AbstractMap.SimpleImmutableEntry<>("taxi-or-last-subway", "Frugal Last-Train Sprinter"),
                new AbstractMap.SimpleImmutableEntry<>("train-window-shade", "Window-Glare Sightseer"),
                new AbstractMap.SimpleImmutableEntry<>("bike-or-walk-riverside", "Tandem-Bike Evangelist"),
                new AbstractMap.SimpleImmutableEntry<>("bus-transfer-wait", "Bus-Bench Regular"),
                new AbstractMap.SimpleImmutableEntry<>("luggage-locker-size", "Locker Tetris Optimist"),
                new AbstractMap.SimpleImmutableEntry<>("escalator-or-stairs-bet", "Reckless Stairs Challenger"),
                new AbstractMap.SimpleImmutableEntry<>("wrong-exit-meetup", "Stubborn Exit Anchor"),
                new AbstractMap.SimpleImmutableEntry<>("ferry-deck-wind", "Deck-Breeze Romantic"),
                new AbstractMap.SimpleImmutableEntry<>("portable-charger-ten-percent", "Battery-Level Optimist"),
                new AbstractMap.SimpleImmutableEntry<>("umbrella-for-three", "Three-Under-One Optimist"),
                new AbstractMap.SimpleImmutableEntry<>("hotel-bunk-top", "Top-Bunk Squatter"),
                new AbstractMap.SimpleImmutableEntry<>("morning-market-alarm", "Dawn-Alarm Enthusiast"),
                new AbstractMap.SimpleImmutableEntry<>("souvenir-magnet-limit", "Heavy-Carving Collector"),
                new AbstractMap.SimpleImmutableEntry<>("onsen-towel-forgotten", "Impulse Towel Buyer"),
                new AbstractMap.SimpleImmutableEntry<>("airport-gate-browse", "Last-Minute Duty-Free Browser"),
                new AbstractMap.SimpleImmutableEntry<>("museum-audio-guide", "Speed-Run Museum Goer"),
                new AbstractMap.SimpleImmutableEntry<>("beach-parasol-spot", "Front-Row Wave Chaser"),
                new AbstractMap.SimpleImmutableEntry<>("postcard-stamp-choice", "Suitcase Postman"),
                new AbstractMap.SimpleImmutableEntry<>("night-view-observatory", "Queue-Waiting Diehard"),
                new AbstractMap.SimpleImmutableEntry<>("suitcase-space-puzzle", "Full-Weight Zipper Presser"),
                new AbstractMap.SimpleImmutableEntry<>("breakfast-buffet-round-one", "Croissant-Only Believer"),
                new AbstractMap.SimpleImmutableEntry<>("vintage-jacket-size", "Cropped-Sleeve Defender"),
                new AbstractMap.SimpleImmutableEntry<>("grocery-cart-snacks", "Cart-Loading Snack Hoarder"),
                new AbstractMap.SimpleImmutableEntry<>("matching-keyring-color", "Neon-Yellow Evangelist"),
                new AbstractMap.SimpleImmutableEntry<>("stationery-pen-test", "Stationery Set Hoarder"),
                new AbstractMap.SimpleImmutableEntry<>("sofa-cushion-pattern", "Wild-Pattern Maximalist"),
                new AbstractMap.SimpleImmutableEntry<>("secondhand-board-game", "Impulse Flea-Market Buyer"),
                new AbstractMap.SimpleImmutableEntry<>("umbrella-color-pick", "Clear-Umbrella Collector"),
                new AbstractMap.SimpleImmutableEntry<>("mug-with-lid", "Novelty-Mug Collector"),
                new AbstractMap.SimpleImmutableEntry<>("phone-case-bulk", "Chunky-Bling Case Fan"),
                new AbstractMap.SimpleImmutableEntry<>("candle-scent-vote", "Bakery-Scent Fanatic"),
                new AbstractMap.SimpleImmutableEntry<>("bulk-tangerine-box", "Solo Tangerine Hoarder"),
                new AbstractMap.SimpleImmutableEntry<>("aircon-temp-war", "18°C Arctic Thermostat Hog"),
                new AbstractMap.SimpleImmutableEntry<>("furniture-manual-skip", "No-Manual Speed Builder"),
                new AbstractMap.SimpleImmutableEntry<>("laundry-sunny-window", "Sun-Dry Optimist"),
                new AbstractMap.SimpleImmutableEntry<>("fridge-mystery-jar", "Zero-Waste Taste Tester"),
                new AbstractMap.SimpleImmutableEntry<>("recycling-day-sort", "Zero-Prep Recycler"),
                new AbstractMap.SimpleImmutableEntry<>("wall-poster-crooked", "Avant-Garde Angle Defender"),
                new AbstractMap.SimpleImmutableEntry<>("alarm-snooze-five", "Ten-Alarm Sleeper"),
                new AbstractMap.SimpleImmutableEntry<>("lost-earbud-couch", "Couch-Flipping Detective"),
                new AbstractMap.SimpleImmutableEntry<>("package-at-wrong-door", "Put-It-Off-Till-Tomorrow Neighbor"),
                new AbstractMap.SimpleImmutableEntry<>("spilled-coffee-rug", "Frantic Stain Scrubber"),
                new AbstractMap.SimpleImmutableEntry<>("balcony-herb-watering", "Over-Enthusiastic Waterer"),
                new AbstractMap.SimpleImmutableEntry<>("arcade-claw-last-coin", "Just-One-More-Try Gamer"),
                new AbstractMap.SimpleImmutableEntry<>("movie-seat-front-row", "Row-A Immersion Fan"),
                new AbstractMap.SimpleImmutableEntry<>("bowling-bumper-lane", "Too-Proud-for-Bumpers Bowler"),
                new AbstractMap.SimpleImmutableEntry<>("photo-booth-pose", "Poker-Face Photo Purist"),
                new AbstractMap.SimpleImmutableEntry<>("band-practice-volume", "Full-Blast Guitarist"),
                new AbstractMap.SimpleImmutableEntry<>("puzzle-border-first", "Free-Spirit Puzzle Hunter"),
                new AbstractMap.SimpleImmutableEntry<>("camping-campfire-wood", "Burn-Anything Camper"),
                new AbstractMap.SimpleImmutableEntry<>("cycling-break-bench", "Nonstop Pace Cyclist"),
                new AbstractMap.SimpleImmutableEntry<>("sketchbook-outdoor-spot", "Direct-Sun Sketcher"),
                new AbstractMap.SimpleImmutableEntry<>("escape-room-hint-button", "No-Hint Pride Solver"),
                new AbstractMap.SimpleImmutableEntry<>("fleamarket-price-tag", "Full-Retail Secondhand Seller"),
                new AbstractMap.SimpleImmutableEntry<>("picnic-mat-under-cherry", "Far-Corner Lawn Purist"),
                new AbstractMap.SimpleImmutableEntry<>("group-gift-wrapping", "Plain-Paper-Bag Minimalist"),
                new AbstractMap.SimpleImmutableEntry<>("study-group-timer", "Nonstop Crammer"),
                new AbstractMap.SimpleImmutableEntry<>("snowday-snowman-size", "Record-Breaking Snowman Builder"),
                new AbstractMap.SimpleImmutableEntry<>("festival-fireworks-spot", "Center-Crowd Rusher"),
                new AbstractMap.SimpleImmutableEntry<>("autumn-park-hotdrink", "Chilly-Weather Iced-Soda Fan"),
                new AbstractMap.SimpleImmutableEntry<>("new-year-wish-card", "Twenty-Goal Overachiever"),
                new AbstractMap.SimpleImmutableEntry<>("surprise-party-timing", "Trigger-Happy Popper Holder"),
                new AbstractMap.SimpleImmutableEntry<>("summer-fan-direction", "Fan-Breeze Monopolist"),
                new AbstractMap.SimpleImmutableEntry<>("bakery-queue-split", "Line-Quitting Regular"),
                new AbstractMap.SimpleImmutableEntry<>("goodbye-station-snack", "No-Trouble Empty-Hands Guest")});
        // Mixes four literal id-to-goal entries with entries returned by static helpers spread
        // over several classes. Each helper's result must fit the raw Map.Entry array, and the
        // helper alone decides that entry's key.
        goals = LocalizedTipCatalog.entriesToMap(new Map.Entry[]{
                new AbstractMap.SimpleImmutableEntry<>("last-pudding", "Persuade Ren to protect the pudding or split it fairly"),
                new AbstractMap.SimpleImmutableEntry<>("rainy-picnic", "Convince Ren to move somewhere dry before lunch gets soaked"),
                new AbstractMap.SimpleImmutableEntry<>("wrong-tote", "Clear up the mix-up and get your real tote bag back"),
                new AbstractMap.SimpleImmutableEntry<>("birthday-gift", "Agree on one thoughtful birthday gift before the party"),
                app.util.TextUtil.oneStopTooFar(),
                app.util.TextUtil.movingDayBox(),
                app.util.TextUtil.karaokeFirstSong(),
                app.util.TextUtil.dinnerSubstitute(),
                app.util.TextUtil.libraryForAFriend(),
                app.util.TextUtil.photoBeforeTheBus(),
                app.util.TextUtil.twoHoursFree(),
                app.util.TextUtil.plantForTheWindow(),
                app.util.TextUtil.windowSeatOrTerrace(),
                app.util.TextUtil.icedDrinkInWinter(),
                FoodScenarios.closingTimeBakery(),
                FoodScenarios.matchaCakeChoice(),
                FoodScenarios.cafeWhisper(),
                FoodScenarios.waffleToppings(),
                FoodScenarios.latteArtStir(),
                FoodScenarios.takeoutCupCarrier(),
                FoodScenarios.bingsuFlavor(),
                FoodScenarios.cafeStampCard(),
                FoodScenarios.decafAfterNine(),
                FoodScenarios.spicyLevelLimit(),
                FoodScenarios.pizzaSplit(),
                FoodScenarios.midnightRamen(),
                FoodScenarios.sushiPlateSpending(),
                FoodScenarios.barbecueFlipping(),
                FoodScenarios.leftoverCurry(),
                FoodScenarios.streetSnackQueue(),
                FoodScenarios.saladSideSwap(),
                FoodScenarios.sharedPopcorn(),
                FoodScenarios.convenienceStoreCombo(),
                FoodScenarios.lastDumpling(),
                FoodScenarios.alleyShortcut(),
                FoodScenarios.taxiOrSubway(),
                FoodScenarios.trainWindowShade(),
                FoodScenarios.riversideBikeChoice(),
                FoodScenarios.busTransferWait(),
                FoodScenarios.luggageLockerSize(),
                FoodScenarios.escalatorBet(),
                TravelScenarios.wrongExitMeetup(),
                TravelScenarios.ferryDeckWind(),
                TravelScenarios.chargerSharing(),
                TravelScenarios.secondUmbrella(),
                TravelScenarios.hotelBunkBeds(),
                TravelScenarios.wakeUpAlarm(),
                TravelScenarios.souvenirMagnets(),
                TravelScenarios.onsenTowels(),
                TravelScenarios.airportGateBrowse(),
                TravelScenarios.museumAudioGuide(),
                TravelScenarios.beachParasolSpot(),
                TravelScenarios.postcardStamps(),
                TravelScenarios.nightViewObservatory(),
                TravelScenarios.suitcasePacking(),
                TravelScenarios.breakfastBuffet(),
                TravelScenarios.vintageJacketSize(),
                TravelScenarios.grocerySnacks(),
                TravelScenarios.keyringColor(),
                TravelScenarios.stationeryPens(),
                TravelScenarios.sofaCushionPattern(),
                TravelScenarios.secondhandBoardGame(),
                TravelScenarios.umbrellaColor(),
                TravelScenarios.insulatedMug(),
                TravelScenarios.phoneCase(),
                TravelScenarios.candleScent(),
                TravelScenarios.tangerineBox(),
                TravelScenarios.airconTemperature(),
                TipCatalog.furnitureManualSkipTip(),
                TipCatalog.laundrySunnyWindowTip(),
                TipCatalog.fridgeMysteryJarTip(),
                TipCatalog.recyclingDaySortTip(),
                TipCatalog.wallPosterCrookedTip(),
                TipCatalog.alarmSnoozeFiveTip(),
                TipCatalog.lostEarbudCouchTip(),
                TipCatalog.packageAtWrongDoorTip(),
                TipCatalog.spilledCoffeeRugTip(),
                TipCatalog.balconyHerbWateringTip(),
                TipCatalog.arcadeClawLastCoinTip(),
                TipCatalog.movieSeatFrontRowTip(),
                TipCatalog.bowlingBumperLaneTip(),
                TipCatalog.photoBoothPoseTip(),
                TipCatalog.bandPracticeVolumeTip(),
                TipCatalog.puzzleBorderFirstTip(),
                TipCatalog.campingCampfireWoodTip(),
                TipCatalog.cyclingBreakBenchTip(),
                TipCatalog.sketchbookOutdoorSpotTip(),
                TipCatalog.escapeRoomHintButtonTip(),
                TipCatalog.fleamarketPriceTagTip(),
                TipCatalog.picnicMatUnderCherryTip(),
                TipCatalog.groupGiftWrappingTip(),
                TipCatalog.studyGroupTimerTip(),
                TipCatalog.snowdaySnowmanSizeTip(),
                TipCatalog.festivalFireworksSpotTip(),
                TipCatalog.autumnParkHotDrinkTip(),
                TipCatalog.newYearWishCardTip(),
                LocalizedTipCatalog.surprisePartyTip(),
                LocalizedTipCatalog.summerFanTip(),
                LocalizedTipCatalog.bakeryQueueSplitTip(),
                LocalizedTipCatalog.goodbyeStationSnackTip()});
        // Each PhrasesWithReadings gets sixteen strings. There are three full lines, each followed
        // by its reading, then two short labels with no reading of their own, then four short
        // replies, each followed by a reading. English repeats every line as its own reading, and
        // several languages pass "" as the reading of the short replies. For example, Spanish
        // "¡Vale!" is followed by "". There is no Korean or Japanese entry, because resolve
        // returns the scenario's own starters for those learning languages before it ever reaches
        // this table.
        lines = LocalizedTipCatalog.entriesToMap(new Map.Entry[]{LocalizedTipCatalog.englishEntry(new PhrasesWithReadings(
                        "Hey, we spotted that first!",
                        "Hey, we spotted that first!",
                        "How about we meet halfway on this?",
                        "How about we meet halfway on this?",
                        "Let's decide quickly so we don't miss out!",
                        "Let's decide quickly so we don't miss out!",
                        "Ours first!",
                        "Split halfway?",
                        "Sounds good!", "",
                        "Any other idea?", "",
                        "What's next?", "",
                        "Why that?", "")),
                LocalizedTipCatalog.chineseEntry(new PhrasesWithReadings(
                        "喂，那个是我们先看中的！", "Wèi, nàge shì wǒmen xiān kànzhòng de!",
                        "不如我们各退一步怎么样？", "Bùrú wǒmen gè tuì yí bù zěnmeyàng?",
                        "快点决定吧，不然就来不及了！", "Kuài diǎn juédìng ba, bùrán jiù láibují le!",
                        "我们先选的！", "一人一半？", "好呀！", "Hǎo ya!",
                        "还有别的办法吗？", "Hái yǒu biéde bànfǎ ma?", "接下来呢？", "Jiē xiàlái ne?",
                        "为什么呀？", "Wèishénme ya?")),
                LocalizedTipCatalog.spanishEntry(new PhrasesWithReadings(
                        "¡Oye, nosotros lo vimos primero!", "O-ye, no-so-tros lo vi-mos pri-me-ro!",
                        "¿Y si llegamos a un punto medio?", "Y si lle-ga-mos a un pun-to me-dio?",
                        "¡Decidamos rápido antes de que sea tarde!", "De-ci-da-mos rá-pi-do an-tes de que se-a tar-de!",
                        "¡Fue nuestro!", "¿Mitad y mitad?", "¡Vale!", "",
                        "¿Otra idea?", "", "¿Y ahora qué?", "", "¿Por qué?", "")),
                LocalizedTipCatalog.frenchEntry(new PhrasesWithReadings(
                        "Hé, on l’a repéré en premier !", "É, on la re-pé-ré en pre-mier !",
                        "Et si on coupait la poire en deux ?", "É si on cou-pait la poire en deux ?",
                        "Décidons vite avant qu’il ne soit trop tard !", "Dé-ci-dons vite a-vant qu’il ne soit trop tard !",
                        "À nous d’abord !", "Moitié-moitié ?", "Ça marche !", "",
                        "Une autre idée ?", "", "Et ensuite ?", "", "Pourquoi ?", "")),
                LocalizedTipCatalog.germanEntry(new PhrasesWithReadings(
                        "Hey, das haben wir zuerst gesehen!", "Hey, das ha-ben wir zu-erst ge-se-hen!",
                        "Wie wär’s mit einem Kompromiss?", "Wie wär’s mit ei-nem Kom-pro-miss?",
                        "Entscheiden wir uns schnell, sonst wird’s knapp!", "Ent-schei-den wir uns schnell, sonst wird’s knapp!",
                        "Zuerst unseres!", "Halbe-halbe?", "Klingt gut!", "",
                        "Noch eine Idee?", "", "Was kommt jetzt?", "", "Warum denn?", "")),
                LocalizedTipCatalog.portugueseEntry(new PhrasesWithReadings(
                        "Ei, a gente escolheu isso primeiro!", "Ei, a gen-te es-co-lheu is-so pri-mei-ro!",
                        "Que tal chegarmos a um meio-termo?", "Que tal che-gar-mos a um mei-o ter-mo?",
                        "Vamos decidir logo antes que acabe!", "Va-mos de-ci-dir lo-go an-tes que a-ca-be!",
                        "Nosso primeiro!", "Meio a meio?", "Combinado!", "",
                        "Outra ideia?", "", "E agora?", "", "Por quê?", "")),
                LocalizedTipCatalog.italianEntry(new PhrasesWithReadings(
                        "Ehi, l’abbiamo visto prima noi!", "E-hi, l’ab-bia-mo vi-sto pri-ma noi!",
                        "Che ne dici di trovare una via di mezzo?", "Che ne di-ci di tro-va-re u-na via di mez-zo?",
                        "Decidiamo subito prima che sia tardi!", "De-ci-dia-mo su-bi-to pri-ma che si-a tar-di!",
                        "Prima noi!", "Facciamo a metà?", "Ci sto!", "",
                        "Un’altra idea?", "", "E poi?", "", "Perché?", "")),
                LocalizedTipCatalog.russianEntry(new PhrasesWithReadings(
                        "Эй, мы первые это заметили!", "Ey, my per-vy-ye e-to za-me-ti-li!",
                        "Давай договоримся по-честному!", "Da-vay do-go-vo-rim-sya po-chest-no-mu!",
                        "Решаем быстрее, пока не поздно!", "Re-sha-yem by-stre-ye, po-ka ne pozd-no!",
                        "Мы первые!", "Пополам?", "Хорошо!", "Khorosho!",
                        "Есть другой вариант?", "Yest drugoy variant?", "Что дальше?", "Shto dalshe?",
                        "Почему?", "Pochemu?")),
                LocalizedTipCatalog.vietnameseEntry(new PhrasesWithReadings(
                        "Này, tụi mình để ý cái này trước mà!", "Này, tụi mình để ý cái này trước mà!",
                        "Hay là tụi mình chia đôi cho công bằng nhé?", "Hay là tụi mình chia đôi cho công bằng nhé?",
                        "Quyết định nhanh đi kẻo muộn mất!", "Quyết định nhanh đi kẻo muộn mất!",
                        "Của tụi mình!", "Chia đôi nhé?", "Được đấy!", "",
                        "Còn cách khác không?", "", "Tiếp theo sao?", "", "Tại sao thế?", "")),
                LocalizedTipCatalog.indonesianEntry(new PhrasesWithReadings(
                        "Hei, kami yang lihat itu duluan!", "Hei, ka-mi yang li-hat i-tu du-lu-an!",
                        "Gimana kalau kita cari jalan tengah saja?", "Gi-ma-na ka-lau ki-ta ca-ri ja-lan te-ngah sa-ja?",
                        "Ayo putuskan cepat sebelum terlambat!", "A-yo pu-tus-kan ce-pat se-be-lum ter-lam-bat!",
                        "Punya kami dulu!", "Bagi dua saja?", "Boleh juga!", "",
                        "Ada ide lain?", "", "Lalu gimana?", "", "Kenapa begitu?", ""))});
        // Each SceneTexts gets ten strings: three starter lines, two emoji-prefixed choice labels,
        // four short replies and one closing goal sentence. Unlike lines, this table has Korean
        // and Japanese entries, which resolve's fallback reads through forLanguage("ko") and
        // forLanguage("ja").
        localized = LocalizedTipCatalog.entriesToMap(new Map.Entry[]{LocalizedTipCatalog.koreanPair(new SceneTexts(
                "저기, 그거 우리가 먼저 찜했어!",
                "우리 반씩 타협하면 어떨까?",
                "늦기 전에 얼른 하나 정하자!",
                "🙋 우리가 먼저야",
                "🤝 반씩 타협하자",
                "좋아",
                "다른 방법은?",
                "그다음은?",
                "왜?",
                "미카와 한 편이 되어 렌을 설득하거나 좋은 타협점을 찾아보세요")),
                LocalizedTipCatalog.englishPair(new SceneTexts(
                        "Hey, we had our eyes on that first!",
                        "How about we meet halfway on this?",
                        "Let's decide quickly before we miss out!",
                        "🙋 We were first", "🤝 Meet halfway", "Sounds good",
                        "Other ideas?", "What's next?", "Why?",
                        "Team up with Mika to persuade Ren or strike a fair deal")),
                LocalizedTipCatalog.japanesePair(new SceneTexts(
                        "ちょっと、それ私たちが先に目をつけてたよ！",
                        "お互い歩み寄って半分にしない？",
                        "手遅れになる前に早く決めよう！",
                        "🙋 私たちが先！", "🤝 歩み寄ろう", "いいね", "ほかには？",
                        "次は？", "どうして？",
                        "ミカと協力してレンを説得するか、納得できる妥協案を見つけよう")),
                LocalizedTipCatalog.chinesePair(new SceneTexts(
                        "喂，那是我们先看中的！",
                        "我们各退一步怎么样？",
                        "快决定吧，不然来不及了！",
                        "🙋 我们先选的", "🤝 折中一下", "好呀",
                        "还有别的吗？", "接下来呢？", "为什么？",
                        "和美香一起说服莲，或者达成折中方案")),
                LocalizedTipCatalog.spanishPair(new SceneTexts(
                        "¡Oye, nosotros lo vimos primero!",
                        "¿Y si llegamos a un punto medio?",
                        "¡Decidamos rápido antes de que sea tarde!",
                        "🙋 Fue nuestro", "🤝 Punto medio", "Vale",
                        "¿Otra idea?", "¿Y luego?", "¿Por qué?",
                        "Únete a Mika para convencer a Ren o llegar a un acuerdo")),
                LocalizedTipCatalog.frenchPair(new SceneTexts(
                        "Hé, on l’avait repéré en premier !",
                        "Et si on trouvait un compromis ?",
                        "Décidons vite avant qu’il soit trop tard !",
                        "🙋 À nous d’abord", "🤝 Compromis", "D’accord",
                        "Une autre idée ?", "Et après ?", "Pourquoi ?",
                        "Faites équipe avec Mika pour convaincre Ren ou négocier")),
                LocalizedTipCatalog.germanPair(new SceneTexts(
                        "Hey, das haben wir zuerst gesehen!",
                        "Wie wär’s mit einem Kompromiss?",
                        "Entscheiden wir schnell, bevor es zu spät ist!",
                        "🙋 Zuerst unseres", "🤝 Kompromiss", "Klingt gut",
                        "Andere Idee?", "Und dann?", "Warum?",
                        "Überzeuge Ren zusammen mit Mika oder finde einen Kompromiss")),
                LocalizedTipCatalog.portuguesePair(new SceneTexts(
                        "Ei, a gente escolheu isso primeiro!",
                        "Que tal chegarmos a um meio-termo?",
                        "Vamos decidir logo antes que acabe!",
                        "🙋 Nosso primeiro", "🤝 Meio-termo", "Combinado",
                        "Outra ideia?", "E depois?", "Por quê?",
                        "Junte-se a Mika para convencer Ren ou fazer um acordo")),
                LocalizedTipCatalog.italianPair(new SceneTexts(
                        "Ehi, l’abbiamo notato prima noi!",
                        "Che ne dici di trovare una via di mezzo?",
                        "Decidiamo subito prima che sia tardi!",
                        "🙋 Prima noi", "🤝 Via di mezzo", "Ci sto",
                        "Altre idee?", "E poi?", "Perché?",
                        "Alleati con Mika per convincere Ren o trovare un accordo")),
                LocalizedTipCatalog.russianPair(new SceneTexts(
                        "Эй, мы заметили это первыми!",
                        "Давай пойдём на компромисс!",
                        "Решим скорее, пока не стало поздно!",
                        "🙋 Мы первые", "🤝 Компромисс", "Хорошо",
                        "Другой вариант?", "Что дальше?", "Почему?",
                        "Объединитесь с Микой, чтобы убедить Рена или договориться")),
                LocalizedTipCatalog.vietnamesePair(new SceneTexts(
                        "Này, tụi mình để ý cái này trước mà!",
                        "Hay mình thỏa hiệp một nửa nhé?",
                        "Quyết định nhanh lên kẻo trễ!",
                        "🙋 Của mình trước", "🤝 Thỏa hiệp", "Được đấy",
                        "Ý khác thì sao?", "Rồi sao nữa?", "Tại sao?",
                        "Cùng Mika thuyết phục Ren hoặc tìm cách chia đều")),
                LocalizedTipCatalog.indonesianPair(new SceneTexts(
                        "Hei, kami yang lihat itu duluan!",
                        "Gimana kalau kita cari jalan tengah?",
                        "Ayo putuskan cepat sebelum terlambat!",
                        "🙋 Kami duluan", "🤝 Jalan tengah", "Setuju",
                        "Ide lain?", "Terus gimana?", "Kenapa?",
                        "Ajak Mika membujuk Ren atau cari kesepakatan yang adil"))}
        );
        // The result of toUnmodifiableList is cast through a raw List so it can be stored as
        // List<String>, an unchecked step that relies on every element being a String. Several
        // fragments end in a space, so a text match against them needs that space to follow the
        // word; "keep " does not match inside "keeper".
        learnerPhrases = (List) ObjectLists.toUnmodifiableList(new String[]{
                "let the learner", "guide the learner", "help the learner",
                "have the learner", "ask the learner", "encourage the learner",
                "prompt the learner", "only ", "save any", "wait until", "wait for",
                "hold off", "keep ", "stay ", "don't ", "do not ", "never ", "avoid ",
                "make sure", "bring up ", "mention "});
    }

    /** Localized scene copy for a language; unknown languages fall back to English. */
    public static SceneTexts forLanguage(String language) {
        // The key is looked up only after normalizeLanguage, so the keys of localized have to
        // match that method's output rather than the caller's raw string.
        final String code = Languages.normalizeLanguage(language);
        // A code with no entry, such as a language missing from the table, yields the English
        // SceneTexts instead of null, as long as the "en" entry exists.
        return localized.getOrDefault(code, localized.get("en"));
    }

    /**
     * Rewrites instructions phrased about the learner so they address the reader directly. Only
     * these four exact, case-sensitive forms are replaced, and anything else, such as "THE
     * LEARNER", is left as it is.
     */
    public static String toSecondPerson(String text) {
        // Possessives are replaced before the plain forms. For "The learner's turn", running "The
        // learner" first would give "You's turn", while this order gives "Your turn".
        return text.replace("The learner's", "Your")
                   .replace("the learner's", "your")
                   .replace("The learner", "You")
                   .replace("the learner", "you");
    }

    /**
     * Builds the three warmup lines of a scene for the pair's learning and native languages,
     * or returns null when they can't be resolved.
     */
    public static List<Warmup> buildOptions(Scenario scenario, LanguagePair pair,
                                          ReadingLookup reader) {
        // The id keys both the stored warmup lists and the ReadingLookup queries below.
        final String id = scenario.id;
        // pair is dereferenced without a check, so callers must pass a non-null pair; resolve
        // calls this only inside its pair != null branch.
        final String learning = pair.learningLanguage;
        // The trailing underscore only keeps the name apart from the Java keyword native.
        final String native_ = pair.nativeLanguage;

        // This is the stored list of three warmups that every output entry is built from,
        // whichever language lines are found later.
        List<Warmup> kWarmups;
        // Japanese learners read the first list of the scene's ListPair and every other learning
        // language reads the second; both branches use the same id in the same map.
        if ("ja".equals(learning)) {
            // Japanese learners use the first warmup list
            final ListPair ws = Scenario.warmupsById.get(id);
            // A scene id with no stored warmups leaves this null, and the size check below then
            // returns null.
            kWarmups = ws != null ? ws.first : null;
        } else {
            final ListPair ws = Scenario.warmupsById.get(id);
            // This is the same lookup as above, taking the second list for every learning language
            // other than Japanese.
            kWarmups = ws != null ? ws.second : null;
        }
        // Exactly three stored warmups are required. The loop also indexes the resolved lists
        // (koWarmups, koReadings, jaWarmups and legacy warmups) by the same positions 0 to 2, so
        // those must hold at least three entries too.
        if (kWarmups == null || kWarmups.size() != 3) {
            // Returning null tells resolve to use its fallback starters instead of a warmup.
            return null;
        }

        // t stays null for learning languages that SceneLoader does not support, and that null
        // later selects the stored-list or legacy branches.
        SceneLines t = null;
        if (SceneLoader.isSupportedLanguage(learning)) {
            // The reader resolves the scene lines for the learning language and this id.
            t = reader.resolve(learning, id);
            if (t == null) {
                // A supported language whose lines cannot be resolved aborts the whole build,
                // rather than mixing languages in one result.
                return null;
            }
        }
        // hasTrans means learning-language lines exist; the phrase and reading of every warmup are
        // then taken from t.
        final boolean hasTrans = t != null;
        // n is handled the same way as t, but for the native language, and it supplies the meaning
        // column.
        SceneLines n = null;
        if (SceneLoader.isSupportedLanguage(native_)) {
            n = reader.resolve(native_, id);
            if (n == null) {
                // Missing native lines for a supported native language also make the whole method
                // return null.
                return null;
            }
        }
        // When hasNative is true, the meaning of every warmup comes from n, whatever else was
        // found.
        final boolean hasNative = n != null;
        // This is true only when neither language was resolved, so each warmup is then copied from
        // the stored list's own phrase, reading and meaning.
        final boolean korean = !hasTrans && !hasNative;
        // The static find is tried only when native lines exist but learning lines do not, and it
        // serves only as a source of readings for the stored phrases.
        final Exercise legacy = (!hasTrans && hasNative)
                ? ReadingLookup.find(learning, id) : null;
        // With no learning or native lines and no legacy match, the readings default to "" further
        // down.
        final boolean hasLegacy = legacy != null;

        // The list is sized to the stored list, which the check above fixed at three.
        final List<Warmup> out = new ArrayList<>(kWarmups.size());
        for (int i = 0; i < kWarmups.size(); i++) {
            // k supplies the english field of every output entry and is the fallback for phrase,
            // reading and meaning.
            final Warmup k = kWarmups.get(i);
            // The learning-language phrase comes from the resolved lines' koWarmups when they
            // exist, and otherwise from the stored warmup's own phrase.
            final String w = hasTrans
                    ? t.koWarmups.get(i)
                    : k.phrase;

            // The reading is picked by a cascade: resolved lines first, then the stored reading
            // when nothing was resolved, then the legacy warmups, and last an empty string.
            final String a;
            if (hasTrans) {
                // Resolved readings are kept in step with the phrase taken from t.koWarmups at the
                // same index.
                a = t.koReadings.get(i);
            } else if (korean) {
                // With neither language resolved, the stored warmup's reading pairs with its own
                // stored phrase.
                a = k.reading;
            } else if (hasLegacy) {
                // Legacy warmups give readings for the stored phrase when only native lines were
                // found. For example, with native lines present and learning lines and legacy both
                // missing, the phrase is k.phrase and the reading is "".
                a = legacy.warmups.get(i);
            } else {
                // No source applies, so the phrase is emitted without a reading.
                a = "";
            }

            // The native-side text is picked by a cascade: resolved native lines, then the stored
            // phrase for Korean natives who have learning lines, then the stored meaning.
            String na;
            if (hasNative) {
                // Japanese learners take the native jaWarmups and everyone else the native
                // koWarmups, which mirrors the first/second list choice above.
                na = ("ja".equals(learning) ? n.jaWarmups : n.koWarmups).get(i);
            } else if (hasTrans && "ko".equals(native_)) {
                // With learning lines resolved and native "ko" unresolved, the stored phrase is
                // used as the native text. For example, learning "fr" with t found and native "ko"
                // gives phrase t.koWarmups[i], reading t.koReadings[i] and native text k.phrase.
                na = k.phrase;
            } else {
                // In every other case the stored meaning is used. For example, learning "fr" with
                // t found and an unresolved native "en" gives native text k.meaning.
                na = k.meaning;
            }

            // The arguments are, in order, the stored English text, the chosen phrase, its reading
            // and the native text; resolve later reads the second as .phrase and the fourth as
            // .meaning.
            out.add(new Warmup(k.english, w, a, na));
        }
        // The three warmups are returned wrapped as unmodifiable, so callers cannot change them.
        return Collections.unmodifiableList(out);
    }

    /**
     * Produces a scene's opening Triple: a learning-language line followed by two more texts,
     * taken from the first built warmup when possible and otherwise from stored starters or the
     * lines and localized tables.
     */
    public static Triple resolve(Scenario scenario, LanguagePair pair) {
        // A new ReadingLookup is created on each call and passed to buildOptions, its only user
        // here.
        final ReadingLookup reader = new ReadingLookup();
        // A null pair defaults to learning "ja" and native "en"; since the buildOptions branch
        // needs a non-null pair, a null pair always ends at scenario.jaStarter.
        final String learning = pair != null ? pair.learningLanguage : "ja";
        final String native_ = pair != null ? pair.nativeLanguage : "en";
        // korean is true when the native language is "ko" or "ja", and it decides whether the
        // second and third texts come from Korean and Japanese sources or from the native
        // language.
        final boolean korean = "ko".equals(native_) || "ja".equals(native_);
        // Pairs for which isKoreanJapanese is true skip buildOptions and go straight to the
        // fallbacks, where a "ko" or "ja" learning language returns the stored starter.
        if (pair != null && !pair.isKoreanJapanese()) {
            // A null result means the warmups could not be built, and control falls through to the
            // fallbacks.
            final List<Warmup> opts = buildOptions(scenario, pair, reader);
            if (opts != null) {
                // Only the first of the three warmups is used for the opening.
                final Warmup first = opts.get(0);
                // For Korean or Japanese natives, the second and third texts come from the stored
                // second list rather than from the built warmup.
                if (korean) {
                    // buildOptions returned a list only after finding this same id in warmupsById,
                    // so ws is expected to be present here.
                    final ListPair ws = Scenario.warmupsById.get(scenario.id);
                    // The cast is needed because the element type of the ListPair list is not
                    // known to be Warmup at compile time.
                    final Warmup koFirst = ws != null ? (Warmup) ws.second.get(0) : null;
                    // The learning-language phrase is paired with the stored first warmup's phrase
                    // and meaning.
                    return new Triple(first.phrase, koFirst.phrase, koFirst.meaning);
                }
                // All other natives get the first warmup's native text twice.
                return new Triple(first.phrase, first.meaning, first.meaning);
            }
        }

        // Fallbacks
        if ("ko".equals(learning)) {
            // Korean learners get the scenario's stored Korean starter unchanged, which is why
            // lines needs no Korean entry.
            return scenario.koStarter;
        }
        // Japanese learners, including every call with a null pair, get the stored Japanese
        // starter.
        if ("ja".equals(learning)) {
            return scenario.jaStarter;
        }
        // An unknown learning language falls back to the English line set. Unlike forLanguage, the
        // code is not normalized here, so it must already match the keys of lines.
        final PhrasesWithReadings l = lines.getOrDefault(learning, lines.get("en"));
        // The Korean and Japanese first lines are computed up front and are used only by the final
        // return for Korean or Japanese natives.
        final String koWarmup = forLanguage("ko").partA;
        final String jaWarmup = forLanguage("ja").partA;
        // Natives other than "ko" and "ja" get their own language's first localized line in both
        // remaining slots.
        if (!korean) {
            // forLanguage normalizes the code and falls back to English, so an unsupported native
            // language still gets a line.
            final String nativeWarmup = forLanguage(native_).partA;
            // For example, learning "de" and native "fr" without warmups give the German partA
            // from lines, followed by the French localized partA twice.
            return new Triple(l.partA, nativeWarmup, nativeWarmup);
        }
        // For example, learning "de" and native "ko" or "ja" without warmups give the German
        // partA, followed by the Korean and Japanese localized partA lines.
        return new Triple(l.partA, koWarmup, jaWarmup);
    }

    /** Display title of a scene in the given language; falls back to a title built from the scene id. */
    public static String titleFor(Scenario scenario, String language) {
        // The id is used for the title table and for the fallback casing below.
        final String id = scenario.id;
        // The language is normalized first, so the "ko" and "ja" checks see the normalized code
        // rather than the caller's spelling.
        final String l = Languages.normalizeLanguage(language);
        if ("ko".equals(l)) {
            // Korean titles come from the scenario itself, not from the titles table.
            return scenario.koTitle;
        }
        if ("ja".equals(l)) {
            // Japanese titles likewise come from the scenario itself.
            return scenario.jaTitle;
        }
        // Every other language shares the English titles table.
        String t = titles.get(id);
        if (t != null) {
            // A table hit is returned as written, with no casing applied.
            return t;
        }
        // Title-case the dash-separated id, keeping stop words lowercase after the first word
        if (id == null) {
            // A scenario with a null id gets a fixed generic title rather than a failure.
            return "Daily Scene";
        }
        // The scan walks the id by code points, so supplementary characters are stepped over whole
        // before isWhitespace is checked.
        boolean hasContent = false;
        for (int i = 0, len = id.length(); i < len; ) {
            int cp = id.codePointAt(i);
            // The scan stops at the first non-whitespace code point, since one is enough to prove
            // the id has content.
            if (!Character.isWhitespace(cp)) { hasContent = true; break; }
            i += Character.charCount(cp);
        }
        // An empty id never enters the loop, so it takes this branch too and gets the generic
        // title, as does an id made only of whitespace.
        if (!hasContent) {
            return "Daily Scene";
        }
        // String.split drops trailing empty strings but keeps leading ones, so "-tea-" splits into
        // "" and "tea" and "tea" has index 1.
        final String[] parts = id.trim().split("-");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            final String w = parts[i];
            // Empty parts left by leading or doubled dashes produce no word. For example,
            // "rain--day" splits into "rain", "" and "day" and becomes "Rain Day".
            if (w.isEmpty()) {
                continue;
            }
            // A space is added only between emitted words, so skipped parts never leave a double
            // or leading space.
            if (sb.length() > 0) {
                sb.append(' ');
            }
            // The stop-word test uses the array index, which also counts skipped empty parts.
            // "walk-in-the-park" gives "Walk in the Park", and "-the-end" gives "the End" because
            // "the" sits at index 1.
            if (i > 0 && stopWords.contains(w.toLowerCase(Locale.ROOT))) {
                // Stop words are forced to lowercase with Locale.ROOT, so "The" in the middle of
                // an id also comes out as "the".
                sb.append(w.toLowerCase(Locale.ROOT));
            } else {
                // Each non-stop word gets an uppercase first char, and the rest is lowercased, so
                // "ALL-CAPS" becomes "All Caps".
                sb.append(Character.toUpperCase(w.charAt(0)));
                // A one-letter word is just its uppercased letter, so nothing more is appended for
                // it.
                if (w.length() > 1) {
                    sb.append(w.substring(1).toLowerCase(Locale.ROOT));
                }
            }
        }
        // The result is only the cased words joined by single spaces, with no trailing separator.
        return sb.toString();
    }
}
