package org.cylerix.dk.redfeed.shared;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * Item animator of the feed and list screens.
 */
public class FeedItemAnimator extends DefaultItemAnimator {
}
