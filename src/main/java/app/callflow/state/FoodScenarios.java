/*
 * Supplies fixed conversation missions as key/value entries: the key is a hyphenated mission id
 * and the value is the goal sentence the learner works toward. Besides meals and cafés, the
 * entries also cover getting around town, such as alleys, taxis, trains, bikes, buses, lockers and
 * escalators. Every method is static and builds a new entry on each call, so no instance of the
 * abstract class is needed. The entries are raw-typed, so key and value reach callers as Object
 * and need a cast to String.
 */
package app.callflow.state;

import java.util.AbstractMap;

/** Mission entries, each pairing a mission id with its goal text. */
public abstract class FoodScenarios {

  /**
   * The id is the value callers can match on; the goal text is free prose and can change without
   * touching that id.
   */
  public static AbstractMap.SimpleImmutableEntry decafAfterNine() {
    return new AbstractMap.SimpleImmutableEntry<>("decaf-after-nine",
        "Steer Ren toward decaf or a caffeine-free drink before tomorrow's early meetup");
  }

  /**
   * The bundle size of three exists only in the goal text; nothing in this class builds or counts
   * pastries.
   */
  public static AbstractMap.SimpleImmutableEntry closingTimeBakery() {
    return new AbstractMap.SimpleImmutableEntry<>("closing-time-bakery",
        "Agree on a varied 3-pastry closing bundle with Ren");
  }

  /**
   * The id names two flavors, matcha and hojicha, while the method name mentions only matcha, so
   * look entries up by the id string rather than by the method name.
   */
  public static AbstractMap.SimpleImmutableEntry matchaCakeChoice() {
    return new AbstractMap.SimpleImmutableEntry<>("matcha-or-hojicha-cake",
        "Pick one cake flavor for everyone to share");
  }

  /**
   * The id keeps "three" from the maximum level even though the goal asks for medium; match on the
   * id, not on words in the goal.
   */
  public static AbstractMap.SimpleImmutableEntry spicyLevelLimit() {
    return new AbstractMap.SimpleImmutableEntry<>("spicy-level-three",
        "Convince Ren to order medium spice instead of maximum level 3");
  }

  public static AbstractMap.SimpleImmutableEntry pizzaSplit() {
    return new AbstractMap.SimpleImmutableEntry<>("pizza-half-and-half",
        "Persuade Ren to split the pizza half-and-half");
  }

  public static AbstractMap.SimpleImmutableEntry midnightRamen() {
    return new AbstractMap.SimpleImmutableEntry<>("midnight-ramen-pot",
        "Talk Ren out of midnight ramen or agree on a lighter snack");
  }

  public static AbstractMap.SimpleImmutableEntry sushiPlateSpending() {
    return new AbstractMap.SimpleImmutableEntry<>("sushi-conveyor-plate",
        "Keep Ren from overspending on gold plates at conveyor-belt sushi");
  }

  public static AbstractMap.SimpleImmutableEntry barbecueFlipping() {
    return new AbstractMap.SimpleImmutableEntry<>("barbecue-flip-too-soon",
        "Get Ren to stop flipping the meat and hand over the tongs");
  }

  public static AbstractMap.SimpleImmutableEntry leftoverCurry() {
    return new AbstractMap.SimpleImmutableEntry<>("leftover-curry-transform",
        "Convince Ren to turn leftover curry into curry udon or doria");
  }

  /**
   * Each call returns a distinct object, but SimpleImmutableEntry equality compares key and value,
   * so the entries from two calls are equal.
   */
  public static AbstractMap.SimpleImmutableEntry streetSnackQueue() {
    return new AbstractMap.SimpleImmutableEntry<>("street-snack-queue",
        "Convince Ren to wait five minutes in line for warm street snacks");
  }

  public static AbstractMap.SimpleImmutableEntry saladSideSwap() {
    return new AbstractMap.SimpleImmutableEntry<>("salad-or-fried-side",
        "Swap one order of fries for a salad to balance the meal");
  }

  public static AbstractMap.SimpleImmutableEntry sharedPopcorn() {
    return new AbstractMap.SimpleImmutableEntry<>("shared-popcorn-flavor",
        "Persuade Ren to share a half-and-half popcorn bucket");
  }

  /**
   * The id's "study-cafe" prefix does not appear in the method name, another case where name and
   * id diverge.
   */
  public static AbstractMap.SimpleImmutableEntry cafeWhisper() {
    return new AbstractMap.SimpleImmutableEntry<>("study-cafe-whisper",
        "Convince Ren to move from under the loud speaker to a quiet corner");
  }

  public static AbstractMap.SimpleImmutableEntry convenienceStoreCombo() {
    return new AbstractMap.SimpleImmutableEntry<>("convenience-store-combo",
        "Stop Ren's bizarre convenience-store combo and pick a tasty pairing");
  }

  public static AbstractMap.SimpleImmutableEntry lastDumpling() {
    return new AbstractMap.SimpleImmutableEntry<>("last-dumpling-peace",
        "Persuade Ren to split or fairly settle the last dumpling");
  }

  /**
   * Here the id "shortcut-alley-detour" reorders and extends the method name's words, so ids
   * cannot be derived from method names.
   */
  public static AbstractMap.SimpleImmutableEntry alleyShortcut() {
    return new AbstractMap.SimpleImmutableEntry<>("shortcut-alley-detour",
        "Steer Ren out of the dark alley shortcut back onto the main road");
  }

  public static AbstractMap.SimpleImmutableEntry taxiOrSubway() {
    return new AbstractMap.SimpleImmutableEntry<>("taxi-or-last-subway",
        "Convince Ren to split a taxi instead of sprinting with heavy bags");
  }

  /**
   * Keys are lowercase hyphenated words throughout, so they can be compared with String.equals
   * without case folding.
   */
  public static AbstractMap.SimpleImmutableEntry trainWindowShade() {
    return new AbstractMap.SimpleImmutableEntry<>("train-window-shade",
        "Negotiate lowering the sunny train window shade halfway");
  }

  public static AbstractMap.SimpleImmutableEntry riversideBikeChoice() {
    return new AbstractMap.SimpleImmutableEntry<>("bike-or-walk-riverside",
        "Pick safe single bikes or a walk instead of a tandem in strong wind");
  }

  /**
   * The 20-minute wait and the two stops are prose only; no timing value is exposed separately.
   */
  public static AbstractMap.SimpleImmutableEntry busTransferWait() {
    return new AbstractMap.SimpleImmutableEntry<>("bus-transfer-wait",
        "Convince Ren to walk two stops instead of waiting 20 minutes");
  }

  public static AbstractMap.SimpleImmutableEntry luggageLockerSize() {
    return new AbstractMap.SimpleImmutableEntry<>("luggage-locker-size",
        "Stop Ren from stuffing both bags into a tiny locker and share a large one");
  }

  public static AbstractMap.SimpleImmutableEntry escalatorBet() {
    return new AbstractMap.SimpleImmutableEntry<>("escalator-or-stairs-bet",
        "Talk Ren out of racing up five flights with heavy bags and take the escalator");
  }

  public static AbstractMap.SimpleImmutableEntry waffleToppings() {
    return new AbstractMap.SimpleImmutableEntry<>("waffle-topping-overload",
        "Trim the waffle order down to two or three balanced toppings");
  }

  public static AbstractMap.SimpleImmutableEntry latteArtStir() {
    return new AbstractMap.SimpleImmutableEntry<>("latte-art-stir",
        "Stop Ren from stirring the bear latte art until you get a photo");
  }

  public static AbstractMap.SimpleImmutableEntry takeoutCupCarrier() {
    return new AbstractMap.SimpleImmutableEntry<>("takeout-cup-carrier",
        "Convince Ren to grab a cup carrier before the drinks spill");
  }

  public static AbstractMap.SimpleImmutableEntry bingsuFlavor() {
    return new AbstractMap.SimpleImmutableEntry<>("bingsu-flavor-clash",
        "Compromise between classic red bean and fruit shaved ice");
  }

  /**
   * setValue on the returned entry throws UnsupportedOperationException, so a caller that needs a
   * different goal must build its own entry.
   */
  public static AbstractMap.SimpleImmutableEntry cafeStampCard() {
    return new AbstractMap.SimpleImmutableEntry<>("cafe-stamp-card",
        "Decide when to redeem your full cafe loyalty card");
  }
}
