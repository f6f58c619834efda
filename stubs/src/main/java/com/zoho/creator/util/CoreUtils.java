package com.zoho.creator.util;

/**
 * Stand-in for the host platform's password vault (com.zoho.creator.util.CoreUtils). The vault is
 * not rebuilt: a configured password is used as it stands, without decryption.
 */
public final class CoreUtils {

    private static final CoreUtils INSTANCE = new CoreUtils();

    private CoreUtils() {
    }

    public static CoreUtils getInstance() {
        return INSTANCE;
    }

    public String getDecryptedPassword(String password) {
        return password;
    }
}
