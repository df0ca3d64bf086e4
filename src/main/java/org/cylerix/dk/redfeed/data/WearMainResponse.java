/*
 * Carries one feed item between phone and watch as six string fields with one-letter names, each
 * with a plain getter and setter. Because it implements Serializable, the whole object can be
 * written with Java serialization; all fields are strings, so they serialise as well.
 */
package org.cylerix.dk.redfeed.data;

import java.io.Serializable;

/**
 * One feed item as sent between phone and watch: i full name, t title, a author, s subreddit,
 * d self text, r thumbnail url.
 */
public class WearMainResponse implements Serializable {

    private String i;
    private String t;
    private String a;
    private String s;
    private String d;
    private String r;

    public String getI() { return i; }
    public void setI(String i) { this.i = i; }
    public String getT() { return t; }
    public void setT(String t) { this.t = t; }
    public String getA() { return a; }
    public void setA(String a) { this.a = a; }
    public String getS() { return s; }
    public void setS(String s) { this.s = s; }
    public String getD() { return d; }
    public void setD(String d) { this.d = d; }
    public String getR() { return r; }
    public void setR(String r) { this.r = r; }
}
