/*
 * Supplies conversation missions as raw key/value entries that pair a hyphenated id with the goal
 * sentence for the learner. The situations span trips, shopping and home life, including airports,
 * stations, beaches, hotels, stores, household items and room temperature. Each static method
 * builds a new immutable entry per call, and key and value come back as Object, so callers cast
 * them to String before use.
 */
package app.callflow.state;

import java.util.AbstractMap;

/** Mission entries, each pairing a mission id with its goal text. */
public abstract class TravelScenarios {

  /**
   * The id, not the method name, is the value to match on; the two differ for several entries in
   * this class.
   */
  public static AbstractMap.SimpleImmutableEntry airportGateBrowse() {
    return new AbstractMap.SimpleImmutableEntry<>("airport-gate-browse",
        "Pull Ren out of duty-free and head straight to the boarding gate");
  }

  public static AbstractMap.SimpleImmutableEntry wrongExitMeetup() {
    return new AbstractMap.SimpleImmutableEntry<>("wrong-exit-meetup",
        "Agree on a halfway meeting point inside the station");
  }

  public static AbstractMap.SimpleImmutableEntry ferryDeckWind() {
    return new AbstractMap.SimpleImmutableEntry<>("ferry-deck-wind",
        "Bring Ren inside the dry cabin window seats out of the sea spray");
  }

  public static AbstractMap.SimpleImmutableEntry museumAudioGuide() {
    return new AbstractMap.SimpleImmutableEntry<>("museum-audio-guide",
        "Slow Ren down for the audio guide on a few key masterpieces");
  }

  public static AbstractMap.SimpleImmutableEntry beachParasolSpot() {
    return new AbstractMap.SimpleImmutableEntry<>("beach-parasol-spot",
        "Move the beach parasol up onto dry sand before the tide hits");
  }

  /**
   * The method postcardStamps maps to the id "postcard-stamp-choice", so the two names differ.
   */
  public static AbstractMap.SimpleImmutableEntry postcardStamps() {
    return new AbstractMap.SimpleImmutableEntry<>("postcard-stamp-choice",
        "Convince Ren to buy local stamps and mail the postcards there");
  }

  public static AbstractMap.SimpleImmutableEntry nightViewObservatory() {
    return new AbstractMap.SimpleImmutableEntry<>("night-view-observatory",
        "Persuade Ren to skip the 90-minute tower line for the hilltop night view");
  }

  /**
   * The id "suitcase-space-puzzle" shares only its first word with the method name.
   */
  public static AbstractMap.SimpleImmutableEntry suitcasePacking() {
    return new AbstractMap.SimpleImmutableEntry<>("suitcase-space-puzzle",
        "Stop Ren from crushing the zipper and repack the suitcase neatly");
  }

  public static AbstractMap.SimpleImmutableEntry breakfastBuffet() {
    return new AbstractMap.SimpleImmutableEntry<>("breakfast-buffet-round-one",
        "Get Ren to add warm soup and fruit alongside his pastry pile");
  }

  public static AbstractMap.SimpleImmutableEntry vintageJacketSize() {
    return new AbstractMap.SimpleImmutableEntry<>("vintage-jacket-size",
        "Point out the short sleeves and help Ren pick a better-fitting jacket");
  }

  /**
   * The two-bag limit is stated only in prose; the id "grocery-cart-snacks" does not encode it.
   */
  public static AbstractMap.SimpleImmutableEntry grocerySnacks() {
    return new AbstractMap.SimpleImmutableEntry<>("grocery-cart-snacks",
        "Cut Ren's cart down to two snack bags so there is budget for dinner");
  }

  /**
   * The id says "matching" while the goal asks for different colors, so ids are labels rather than
   * summaries of the goal.
   */
  public static AbstractMap.SimpleImmutableEntry keyringColor() {
    return new AbstractMap.SimpleImmutableEntry<>("matching-keyring-color",
        "Convince Ren to pick different keyring colors that suit each bag");
  }

  /**
   * The "ten-percent" in the id appears nowhere in the goal text, so editing one does not update
   * the other.
   */
  public static AbstractMap.SimpleImmutableEntry chargerSharing() {
    return new AbstractMap.SimpleImmutableEntry<>("portable-charger-ten-percent",
        "Keep Ren from gaming so everyone saves battery for maps");
  }

  public static AbstractMap.SimpleImmutableEntry stationeryPens() {
    return new AbstractMap.SimpleImmutableEntry<>("stationery-pen-test",
        "Recommend a practical 3-color pen instead of a bulky 12-highlighter set");
  }

  public static AbstractMap.SimpleImmutableEntry sofaCushionPattern() {
    return new AbstractMap.SimpleImmutableEntry<>("sofa-cushion-pattern",
        "Steer Ren toward a softer cushion pattern that matches the living room");
  }

  public static AbstractMap.SimpleImmutableEntry secondhandBoardGame() {
    return new AbstractMap.SimpleImmutableEntry<>("secondhand-board-game",
        "Get Ren to check for missing game pieces before paying");
  }

  /**
   * This entry is separate from secondUmbrella below, with a different id and goal, so both can be
   * offered without a key collision.
   */
  public static AbstractMap.SimpleImmutableEntry umbrellaColor() {
    return new AbstractMap.SimpleImmutableEntry<>("umbrella-color-pick",
        "Convince Ren to buy a distinct colored umbrella instead of another clear one");
  }

  /**
   * The id describes the lid while the method name says insulated mug; match by the id string.
   */
  public static AbstractMap.SimpleImmutableEntry insulatedMug() {
    return new AbstractMap.SimpleImmutableEntry<>("mug-with-lid",
        "Steer Ren toward an easy-to-clean insulated mug with a lid");
  }

  public static AbstractMap.SimpleImmutableEntry phoneCase() {
    return new AbstractMap.SimpleImmutableEntry<>("phone-case-bulk",
        "Recommend a lighter everyday phone case instead of the giant armored one");
  }

  public static AbstractMap.SimpleImmutableEntry candleScent() {
    return new AbstractMap.SimpleImmutableEntry<>("candle-scent-vote",
        "Vote for a gentle citrus candle instead of overpowering caramel");
  }

  public static AbstractMap.SimpleImmutableEntry tangerineBox() {
    return new AbstractMap.SimpleImmutableEntry<>("bulk-tangerine-box",
        "Persuade Ren to buy one box of winter tangerines and split it half-and-half");
  }

  public static AbstractMap.SimpleImmutableEntry airconTemperature() {
    return new AbstractMap.SimpleImmutableEntry<>("aircon-temp-war",
        "Negotiate setting the AC to a comfortable 25\u00b0C");
  }

  /**
   * The count of three people lives only in the id; the goal just says everyone.
   */
  public static AbstractMap.SimpleImmutableEntry secondUmbrella() {
    return new AbstractMap.SimpleImmutableEntry<>("umbrella-for-three",
        "Convince Ren to buy a second umbrella before everyone gets soaked");
  }

  /**
   * This goal lists several acceptable outcomes (assignments, outlets or a swap) in one sentence.
   */
  public static AbstractMap.SimpleImmutableEntry hotelBunkBeds() {
    return new AbstractMap.SimpleImmutableEntry<>("hotel-bunk-top",
        "Negotiate bunk assignments, power outlets, or a halfway swap");
  }

  /**
   * Both alarm times are written into the goal text only; no numeric values are exposed.
   */
  public static AbstractMap.SimpleImmutableEntry wakeUpAlarm() {
    return new AbstractMap.SimpleImmutableEntry<>("morning-market-alarm",
        "Convince Ren to push the 5 AM wake-up alarm back to 7 AM");
  }

  public static AbstractMap.SimpleImmutableEntry souvenirMagnets() {
    return new AbstractMap.SimpleImmutableEntry<>("souvenir-magnet-limit",
        "Steer Ren toward light magnets or postcards instead of a heavy carving");
  }

  /**
   * The entry is immutable, so setValue throws UnsupportedOperationException; build a new entry
   * for a different goal.
   */
  public static AbstractMap.SimpleImmutableEntry onsenTowels() {
    return new AbstractMap.SimpleImmutableEntry<>("onsen-towel-forgotten",
        "Rent towels or walk back instead of buying brand-new bath towels");
  }
}
