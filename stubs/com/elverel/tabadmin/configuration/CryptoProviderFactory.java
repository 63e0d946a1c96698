package com.elverel.tabadmin.configuration;

import com.tableau.crypto.util.IConfigurationCryptoProvider;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.jasypt.properties.PropertyValueEncryptionUtils;

/**
 * Stand-in for the service framework's crypto provider factory. Values written ENC(...) are
 * decrypted by Jasypt (its default algorithm) with the password held by the setting
 * {@link #ENCRYPTION_PASSWORD_CONFIG_PARAM}.
 */
public final class CryptoProviderFactory {
    public static final String ENCRYPTION_PASSWORD_CONFIG_PARAM = "configuration.encryption.password";

    private CryptoProviderFactory() {
    }

    public static IConfigurationCryptoProvider constructConfigurationCryptoProviderFromServiceConfiguration(
            final IConfiguration configuration) {
        return new IConfigurationCryptoProvider() {
            @Override
            public boolean isEncryptedValue(String value) {
                return PropertyValueEncryptionUtils.isEncryptedValue(value);
            }

            @Override
            public Object decryptValueIfNecessary(String name, String value) {
                if (!isEncryptedValue(value)) {
                    return value;
                }
                // The password is read at each call, so a setting changed after start is used.
                StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
                encryptor.setPassword(configuration.getProperty(ENCRYPTION_PASSWORD_CONFIG_PARAM));
                return PropertyValueEncryptionUtils.decrypt(value, encryptor);
            }
        };
    }
}
