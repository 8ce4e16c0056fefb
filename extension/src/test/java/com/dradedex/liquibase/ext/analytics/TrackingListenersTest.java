package com.dradedex.liquibase.ext.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;
import liquibase.Scope;
import liquibase.license.LicenseTrack;
import liquibase.license.LicenseTrackList;
import liquibase.license.LicenseTrackingFactory;
import org.junit.jupiter.api.Test;

class TrackingListenersTest {

    @Test
    void licenceTrackingSendsOnlyWhenItsSettingIsOn() throws Exception {
        List<String> received = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestURI().getPath() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            LicenseTrackList event = new LicenseTrackList();
            event.getLicenseTracks().add(new LicenseTrack("jdbc:postgresql://localhost/lbtest", "public", "lbtest"));
            String url = "http://localhost:" + server.getAddress().getPort();

            Scope.child(Map.of("liquibase.license.utility.url", url), () ->
                    Scope.getCurrentScope().getSingleton(LicenseTrackingFactory.class).handleEvent(event));
            assertTrue(received.isEmpty(), received.toString());

            Scope.child(Map.of("liquibase.license.utility.url", url, "liquibase.license.utility.enabled", true), () ->
                    Scope.getCurrentScope().getSingleton(LicenseTrackingFactory.class).handleEvent(event));
            assertEquals(1, received.size(), received.toString());
            assertTrue(received.get(0).startsWith("/v1/track {"), received.get(0));
            assertTrue(received.get(0).contains("\"jdbcUrl\":\"jdbc:postgresql://localhost/lbtest\""), received.get(0));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void analyticsListenerIsOffWhenAnalyticsAreDisabled() throws Exception {
        assertFalse(Scope.child(Map.of("liquibase.analytics.enabled", false), () -> new ProAnalyticsListener().isEnabled()));
    }
}
