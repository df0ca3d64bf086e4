// Small replacement for the showcase library's status values, by the names the library gives them:
// SEQUENCE_NEVER_STARTED = never shown (an unset status in the app's ShowcaseStatusStore reads as 0).
package uk.co.deanwild.materialshowcaseview;

public class PrefsManager {
    public static final int SEQUENCE_NEVER_STARTED = 0;
}
