package com.dradedex.liquibase.ext.snapshot;

import liquibase.Scope;
import liquibase.configuration.ConfigurationValueProvider;
import liquibase.configuration.LiquibaseConfiguration;
import liquibase.configuration.core.EnvironmentValueProvider;
import liquibase.configuration.core.SystemPropertyValueProvider;

/**
 * Installs caching configuration value providers for a single snapshot operation
 * and restores the original providers when closed.
 *
 * <p>Usage:
 * <pre>{@code
 * try (var ignored = SnapshotConfigurationOptimizer.install()) {
 *     // ... perform snapshot work ...
 * }
 * }</pre>
 *
 * <p>Fresh caching providers are created on every install. A provider is only
 * swapped when the corresponding original provider is registered; otherwise
 * nothing is installed for it.
 */
public class SnapshotConfigurationOptimizer implements AutoCloseable {

    private final LiquibaseConfiguration configuration;
    private final EnvironmentValueProvider originalEnvironmentProvider;
    private final SystemPropertyValueProvider originalSystemPropertyProvider;
    private final CachingEnvironmentValueProvider cachingEnvironmentProvider;
    private final CachingSystemPropertyValueProvider cachingSystemPropertyProvider;

    private SnapshotConfigurationOptimizer(
            LiquibaseConfiguration configuration,
            EnvironmentValueProvider originalEnvironmentProvider,
            SystemPropertyValueProvider originalSystemPropertyProvider,
            CachingEnvironmentValueProvider cachingEnvironmentProvider,
            CachingSystemPropertyValueProvider cachingSystemPropertyProvider) {
        this.configuration = configuration;
        this.originalEnvironmentProvider = originalEnvironmentProvider;
        this.originalSystemPropertyProvider = originalSystemPropertyProvider;
        this.cachingEnvironmentProvider = cachingEnvironmentProvider;
        this.cachingSystemPropertyProvider = cachingSystemPropertyProvider;
    }

    /**
     * Installs the caching providers and returns an instance that restores the
     * originals when closed. Always swaps in fresh caches.
     *
     * @return the optimizer with original providers to restore on close
     */
    public static SnapshotConfigurationOptimizer install() {
        LiquibaseConfiguration configuration = Scope.getCurrentScope().getSingleton(LiquibaseConfiguration.class);

        EnvironmentValueProvider originalEnvironmentProvider =
                findProvider(configuration, EnvironmentValueProvider.class);
        SystemPropertyValueProvider originalSystemPropertyProvider =
                findProvider(configuration, SystemPropertyValueProvider.class);

        CachingEnvironmentValueProvider cachingEnvironmentProvider =
                swapProvider(configuration, originalEnvironmentProvider, new CachingEnvironmentValueProvider());
        CachingSystemPropertyValueProvider cachingSystemPropertyProvider =
                swapProvider(configuration, originalSystemPropertyProvider, new CachingSystemPropertyValueProvider());

        if (cachingEnvironmentProvider != null || cachingSystemPropertyProvider != null) {
            Scope.getCurrentScope()
                    .getLog(SnapshotConfigurationOptimizer.class)
                    .fine("Installed caching configuration providers for snapshot optimization");
        }

        return new SnapshotConfigurationOptimizer(
                configuration,
                originalEnvironmentProvider,
                originalSystemPropertyProvider,
                cachingEnvironmentProvider,
                cachingSystemPropertyProvider);
    }

    @SuppressWarnings("unchecked")
    private static <T extends ConfigurationValueProvider> T findProvider(
            LiquibaseConfiguration configuration, Class<T> providerClass) {
        for (ConfigurationValueProvider provider : configuration.getProviders()) {
            if (provider.getClass() == providerClass) {
                return (T) provider;
            }
        }
        return null;
    }

    /**
     * Replaces the original provider with the caching replacement. When no
     * original was found, nothing is swapped and null is returned.
     */
    private static <T extends ConfigurationValueProvider> T swapProvider(
            LiquibaseConfiguration configuration, ConfigurationValueProvider original, T replacement) {
        if (original == null) {
            return null;
        }
        configuration.unregisterProvider(original);
        configuration.registerProvider(replacement);
        return replacement;
    }

    @Override
    public void close() {
        if (cachingEnvironmentProvider != null) {
            configuration.unregisterProvider(cachingEnvironmentProvider);
            configuration.registerProvider(originalEnvironmentProvider);
        }
        if (cachingSystemPropertyProvider != null) {
            configuration.unregisterProvider(cachingSystemPropertyProvider);
            configuration.registerProvider(originalSystemPropertyProvider);
        }
    }
}
