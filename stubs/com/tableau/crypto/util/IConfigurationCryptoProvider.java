package com.tableau.crypto.util;

/**
 * Stand-in for the crypto library's provider of encrypted setting values.
 */
public interface IConfigurationCryptoProvider {
    boolean isEncryptedValue(String value);

    /**
     * @param name the setting's name
     * @param value the setting's value, encrypted or not
     * @return the plain value
     */
    Object decryptValueIfNecessary(String name, String value);
}
