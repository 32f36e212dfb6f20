/*
 * Provides string and list helpers together with fixed mission data. Each mission method builds a
 * new immutable entry whose key is the mission id and whose value is the goal text shown for that
 * scene.
 */
package app.util;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The app's string and list helpers, and the mission entries of ten scenes (mission id, goal text),
 * in the title order of SceneCatalog.
 */
public abstract class TextUtil {

  /** Joins two strings: concat("a", "b") gives "ab". */
  public static String concat(String first, String second) {
    // Java string concatenation turns null into "null", so concat(null, "b") gives "nullb".
    return first + second;
  }

  /** Joins three strings in order. */
  public static String concat(String first, String second, String third) {
    return first + second + third;
  }

  /** A new list holding the items, so later changes to the source do not show through. */
  public static List copyOf(Collection items) {
    // The copy has raw element types and is not checked against any type. A null collection throws
    // NullPointerException from the ArrayList constructor.
    return new ArrayList(items);
  }

  /**
   * A new entry is built on every call. SimpleImmutableEntry throws UnsupportedOperationException
   * from setValue, so the goal text cannot be changed through the returned entry.
   */
  public static AbstractMap.SimpleImmutableEntry oneStopTooFar() {
    return new AbstractMap.SimpleImmutableEntry<>("one-stop-too-far",
        "Get Ren off at the next stop and back to the right station in time");
  }

  public static AbstractMap.SimpleImmutableEntry movingDayBox() {
    return new AbstractMap.SimpleImmutableEntry<>("moving-day-box",
        "Keep Ren from opening the mystery box and agree which room it goes to");
  }

  public static AbstractMap.SimpleImmutableEntry karaokeFirstSong() {
    return new AbstractMap.SimpleImmutableEntry<>("karaoke-first-song",
        "Get the remote back from Ren and pick the first song together");
  }

  public static AbstractMap.SimpleImmutableEntry dinnerSubstitute() {
    return new AbstractMap.SimpleImmutableEntry<>("dinner-substitute",
        "Agree on an egg-free swap with Ren so dinner still works");
  }

  public static AbstractMap.SimpleImmutableEntry libraryForAFriend() {
    return new AbstractMap.SimpleImmutableEntry<>("library-for-a-friend",
        "Choose one book your friend will actually enjoy, not the one Ren admires");
  }

  public static AbstractMap.SimpleImmutableEntry photoBeforeTheBus() {
    return new AbstractMap.SimpleImmutableEntry<>("photo-before-the-bus",
        "Take one quick photo with Ren and still catch the bus");
  }

  public static AbstractMap.SimpleImmutableEntry twoHoursFree() {
    return new AbstractMap.SimpleImmutableEntry<>("two-hours-free",
        "Agree on a nearby plan for the two free hours that gets you back before the movie");
  }

  public static AbstractMap.SimpleImmutableEntry plantForTheWindow() {
    return new AbstractMap.SimpleImmutableEntry<>("plant-for-the-window",
        "Pick one housewarming plant with Ren that suits the window's light");
  }

  public static AbstractMap.SimpleImmutableEntry windowSeatOrTerrace() {
    return new AbstractMap.SimpleImmutableEntry<>("window-seat-or-terrace",
        "Talk Ren into the warm window seat instead of the windy patio");
  }

  /**
   * Like the other mission methods, the key uses lowercase words joined by hyphens, and the value
   * is the goal sentence.
   */
  public static AbstractMap.SimpleImmutableEntry icedDrinkInWinter() {
    return new AbstractMap.SimpleImmutableEntry<>("iced-drink-in-winter",
        "Convince Ren to fill the thermos with a hot drink for the cold day out");
  }
}
