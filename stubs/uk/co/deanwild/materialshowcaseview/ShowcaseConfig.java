// Small replacement for the showcase library's sequence settings, by the names the library gives them:
// setDelay(long) = delay in ms before each hint.
package uk.co.deanwild.materialshowcaseview;

public class ShowcaseConfig {
    long delay;

    public void setDelay(long delayMs) {
        delay = delayMs;
    }
}
