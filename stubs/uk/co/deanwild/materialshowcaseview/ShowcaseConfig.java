// Small replacement for the showcase library's sequence settings, by the one-letter names the app calls:
// a(long) = delay in ms before each hint.
package uk.co.deanwild.materialshowcaseview;

public class ShowcaseConfig {
    long delay;

    public void a(long delayMs) {
        delay = delayMs;
    }
}
