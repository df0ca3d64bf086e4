// Stand-in for the licence library's AES cache obfuscator; nothing is cached, so it keeps nothing.
package com.google.android.vending.licensing;

public class AESObfuscator implements Obfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
