// Small replacement for the showcase library's status values, by the one-letter name the app calls:
// a = never shown (an unset status in the app's ShowcaseStatusStore reads as 0).
package uk.co.deanwild.materialshowcaseview;

public class PrefsManager {
    public static final int a = 0;
}
