/*
 * Builds a lookup table from Unicode script to a small case number, filled once when the class
 * initializes.
 */
package app.callflow.state;

// Switch case numbers for the Unicode scripts that are told apart.
public abstract class UnicodeScriptMap
{
    /**
     * Indexed by Character.UnicodeScript ordinal. HAN through CYRILLIC get 1 to 9 in the order set
     * below, and any script not listed keeps the array default of 0. For example, the slot at
     * HANGUL's ordinal holds 4.
     */
    public static final int[] $SwitchMap$java$lang$Character$UnicodeScript = new int[Character.UnicodeScript.values().length];
    
    static {
        // Each assignment sits in its own try, so a NoSuchFieldError for one constant still leaves
        // the others set.
        try {
            $SwitchMap$java$lang$Character$UnicodeScript[Character.UnicodeScript.HAN.ordinal()] = 1;
        }
        catch (final NoSuchFieldError e) {}
        try {
            $SwitchMap$java$lang$Character$UnicodeScript[Character.UnicodeScript.HIRAGANA.ordinal()] = 2;
        }
        catch (final NoSuchFieldError e) {}
        try {
            $SwitchMap$java$lang$Character$UnicodeScript[Character.UnicodeScript.KATAKANA.ordinal()] = 3;
        }
        catch (final NoSuchFieldError e) {}
        try {
            $SwitchMap$java$lang$Character$UnicodeScript[Character.UnicodeScript.HANGUL.ordinal()] = 4;
        }
        catch (final NoSuchFieldError e) {}
        try {
            $SwitchMap$java$lang$Character$UnicodeScript[Character.UnicodeScript.LATIN.ordinal()] = 5;
        }
        catch (final NoSuchFieldError e) {}
        try {
            $SwitchMap$java$lang$Character$UnicodeScript[Character.UnicodeScript.COMMON.ordinal()] = 6;
        }
        catch (final NoSuchFieldError e) {}
        try {
            $SwitchMap$java$lang$Character$UnicodeScript[Character.UnicodeScript.INHERITED.ordinal()] = 7;
        }
        catch (final NoSuchFieldError e) {}
        try {
            $SwitchMap$java$lang$Character$UnicodeScript[Character.UnicodeScript.UNKNOWN.ordinal()] = 8;
        }
        catch (final NoSuchFieldError e) {}
        try {
            $SwitchMap$java$lang$Character$UnicodeScript[Character.UnicodeScript.CYRILLIC.ordinal()] = 9;
        }
        catch (final NoSuchFieldError e) {}
    }
}
