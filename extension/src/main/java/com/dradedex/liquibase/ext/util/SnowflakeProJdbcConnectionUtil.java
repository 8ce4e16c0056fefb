/*
 * Loads the private key for key-pair (PKI) authentication from the PEM file named in
 * configuration, decrypting it when it is PKCS#8-encrypted. getPrivateKey reads the path setting,
 * checks that it is set and that the file exists, then parses the first PEM object in the file.
 * For an encrypted key it also reads the passphrase setting and decrypts with it. Each required
 * value goes through throwIfNotPresent, which turns null into a DatabaseException, and parsing or
 * decryption failures are wrapped the same way, so callers handle only that one exception type.
 */
package com.dradedex.liquibase.ext.util;

import com.dradedex.liquibase.ext.config.LiquibaseSnowflakeConfiguration;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.security.Security;

import liquibase.exception.DatabaseException;

import net.evrerel.client.jdbc.internal.org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import net.evrerel.client.jdbc.internal.org.bouncycastle.jce.provider.BouncyCastleProvider;
import net.evrerel.client.jdbc.internal.org.bouncycastle.openssl.PEMParser;
import net.evrerel.client.jdbc.internal.org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import net.evrerel.client.jdbc.internal.org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import net.evrerel.client.jdbc.internal.org.bouncycastle.operator.InputDecryptorProvider;
import net.evrerel.client.jdbc.internal.org.bouncycastle.operator.OperatorCreationException;
import net.evrerel.client.jdbc.internal.org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import net.evrerel.client.jdbc.internal.org.bouncycastle.pkcs.PKCSException;

/**
 * Utility class for handling Snowflake specific JDBC configurations
 */
public class SnowflakeProJdbcConnectionUtil {


    /**
     * Private constructor, since the class holds only static methods and is never instantiated.
     */
    private SnowflakeProJdbcConnectionUtil() {}

    /**
     * Retrieves private key used for PKI authentication. Key will be decrypted with
     * configured passphrase if any. If Private key is not specified 'DatabaseException'
     * will be thrown
     *
     * @return Decrypted private key
     */
    public static PrivateKey getPrivateKey() throws DatabaseException {
        final String privateKeyFilePath =
                LiquibaseSnowflakeConfiguration.PRIVATE_KEY_FILE_PATH.getCurrentValue();
        // A null path setting stops here with a DatabaseException naming the configuration key to
        // set.
        throwIfNotPresent(privateKeyFilePath,
                "For the PKI authentication type the 'snowflake-auth-private-key-path' configuration" +
                        " is required. Please specify the path to a valid Private Key file.");
        final File privateKey = Paths.get(privateKeyFilePath).toFile();
        if (!privateKey.exists()) {
            // Passing null makes throwIfNotPresent always throw, so this raises the missing-file
            // error.
            throwIfNotPresent(null,
                    String.format("No files found with specified path '%s'. ", privateKeyFilePath) +
                            "Please verify 'snowflake-auth-private-key-path' configuration.");
        }
        PrivateKeyInfo privateKeyInfo = null;
        // Registers the provider that the converter below selects by the name "BC"; getPrivateKey
        // relies on it being present.
        Security.addProvider(new BouncyCastleProvider());
        try (PEMParser pemParser = new PEMParser(new FileReader(privateKey))) {
            // Only the first PEM object in the file is read, and any later objects are ignored.
            final Object object = pemParser.readObject();
            if (object instanceof PKCS8EncryptedPrivateKeyInfo) {
                // Handle the case where the private key itself is encrypted
                PKCS8EncryptedPrivateKeyInfo encryptedPrivateKeyInfo = (PKCS8EncryptedPrivateKeyInfo) object;
                final String passphrase = LiquibaseSnowflakeConfiguration.PRIVATE_KEY_FILE_PASSPHRASE.getCurrentValue();
                // The passphrase is required only on this encrypted branch; an unencrypted key
                // never reads it.
                throwIfNotPresent(passphrase,
                        "Used Private key is encrypted with a passphrase. " +
                                "Please provide one in the 'snowflake-auth-private-key-passphrase' configuration");
                final InputDecryptorProvider pkcs8Prov =
                        new JceOpenSSLPKCS8DecryptorProviderBuilder().build(passphrase.toCharArray());
                throwIfNotPresent(pkcs8Prov,
                        "Wrong passphrase. " +
                                "Please provide correct passphrase in the 'snowflake-auth-private-key-passphrase' configuration");
                // A failure while decrypting throws PKCSException, which the catch below wraps.
                privateKeyInfo = encryptedPrivateKeyInfo.decryptPrivateKeyInfo(pkcs8Prov);
            } else if (object instanceof PrivateKeyInfo) {
                // Handle the case where the private key itself is not encrypted
                privateKeyInfo = (PrivateKeyInfo) object;
            }
            // Converts the ASN.1 key structure into a JCA PrivateKey; try-with-resources closes
            // the parser and its reader on both return and error.
            return new JcaPEMKeyConverter().setProvider("BC").getPrivateKey(privateKeyInfo);
        } catch (IOException | OperatorCreationException | PKCSException e) {
            // I/O, decryptor-building and decryption errors all become one DatabaseException that
            // keeps the original cause.
            throw new DatabaseException("Unable to process private key with current configuration. " +
                    "Please check 'snowflake-auth-private-key-path', 'snowflake-auth-private-key-passphrase' and " +
                    "Private Key validity", e);
        }
    }

    /**
     * Shared guard for required values: any non-null object passes, so an empty string is
     * accepted.
     */
    public static void throwIfNotPresent(final Object config, final String errorMessage)
            throws DatabaseException {
        if (config == null) {
            throw new DatabaseException(errorMessage);
        }
    }
}
