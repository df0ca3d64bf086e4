// Stand-in for net.dean.jraw.models.CommentSort: the order comments are asked for; the lower-case name is the
// value of the site's "sort" parameter.
package net.dean.jraw.models;

public enum CommentSort {
    CONFIDENCE, TOP, NEW, CONTROVERSIAL, OLD, QA
}
