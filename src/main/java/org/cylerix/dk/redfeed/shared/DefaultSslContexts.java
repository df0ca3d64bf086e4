/*
 * Builds a new SSLContext for a protocol, taking the implementation from the installed providers,
 * a given Provider object or a provider name. Before returning it, each context is initialised
 * with the installed default key managers, trust managers and random source. The three factories
 * differ only in how getInstance finds the implementation; initWithDefaults does the one shared
 * step. Every call yields its own context, so nothing is shared between callers.
 */
package org.cylerix.dk.redfeed.shared;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;

import javax.net.ssl.SSLContext;

/**
 * Each factory returns an already initialised SSLContext; failures from getInstance reach the
 * caller as checked exceptions.
 */
public class DefaultSslContexts {

    /**
     * Only static factories; no instances.
     */
    private DefaultSslContexts() {
    }

    /**
     * Creates an SSLContext that validates certificates with the platform's default trust managers for use with
     * HttpsURLConnection and Volley.
     *
     * @param protocol The protocol to pass to {@link SSLContext#getInstance(String)}.
     * @return An SSLContext configured with the platform's default trust managers.
     * @throws NoSuchAlgorithmException If the requested {@code protocol} is unavailable.
     */
    public static SSLContext createSslContext(String protocol) throws NoSuchAlgorithmException {
        // Takes the protocol from the first installed provider, in preference order, that supports
        // it. If none does, NoSuchAlgorithmException is thrown before any initialisation.
        return initWithDefaults(SSLContext.getInstance(protocol));
    }

    /**
     * Creates an SSLContext that validates certificates with the platform's default trust managers for use with
     * HttpsURLConnection and Volley.
     *
     * @param protocol The protocol to pass to {@link SSLContext#getInstance(String)}.
     * @return An SSLContext configured with the platform's default trust managers.
     * @throws NoSuchAlgorithmException If the requested {@code protocol} is unavailable for the requested
     *                                  {@code provider}.
     */
    public static SSLContext createSslContext(String protocol, Provider provider) throws NoSuchAlgorithmException {
        // The Provider object is used directly, so no lookup by name and no
        // NoSuchProviderException.
        return initWithDefaults(SSLContext.getInstance(protocol, provider));
    }

    /**
     * Creates an SSLContext that validates certificates with the platform's default trust managers for use with
     * HttpsURLConnection and Volley.
     *
     * @param protocol The protocol to pass to {@link SSLContext#getInstance(String)}.
     * @param provider
     * @return An SSLContext configured with the platform's default trust managers.
     * @throws NoSuchAlgorithmException If the requested {@code protocol} is unavailable for the requested
     *                                  {@code provider}.
     * @throws NoSuchProviderException  If the provider is unknown.
     */
    public static SSLContext createSslContext(String protocol, String provider) throws NoSuchAlgorithmException,
            NoSuchProviderException {
        // The provider is looked up by name among the installed providers.
        return initWithDefaults(SSLContext.getInstance(protocol, provider));
    }

    /**
     * Initialises the given context in place and returns the same object, so each factory can
     * return getInstance's result in one expression.
     */
    private static SSLContext initWithDefaults(SSLContext context) {
        try {
            // Null key managers, trust managers and SecureRandom make init use the installed
            // defaults. A context must be initialised before use, or getSocketFactory() throws
            // IllegalStateException.
            context.init(null, null, null);
        }
        catch (KeyManagementException e) {
            // Wrapped as unchecked, so callers only handle the exceptions from getInstance.
            throw new RuntimeException("Failed to initialize an SSLContext.", e);
        }
        // Reached only after init succeeds, so callers never receive an uninitialised context.
        return context;
    }
}
