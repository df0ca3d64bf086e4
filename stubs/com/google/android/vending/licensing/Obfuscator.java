// Stand-in for the licence library's cache obfuscator type.
package com.google.android.vending.licensing;

public interface Obfuscator {
}
