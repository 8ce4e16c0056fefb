package net.evrerel.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.evrerel.client.jdbc.internal.google.protobuf.Any;
import net.evrerel.client.jdbc.internal.google.protobuf.ByteString;
import net.evrerel.client.jdbc.internal.google.protobuf.DynamicMessage;
import net.evrerel.client.jdbc.internal.google.protobuf.Duration;
import net.evrerel.client.jdbc.internal.google.protobuf.InvalidProtocolBufferException;
import net.evrerel.client.jdbc.internal.google.protobuf.Message;
import net.evrerel.client.jdbc.internal.google.protobuf.Struct;
import net.evrerel.client.jdbc.internal.google.protobuf.UInt64Value;
import net.evrerel.client.jdbc.internal.google.protobuf.Value;
import net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.config.core.v3.HeaderMap;
import net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.config.core.v3.HeaderValue;
import net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.config.core.v3.Metadata;
import net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.config.overload.v3.ShrinkHeapConfig;
import net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.extensions.filters.http.ext_authz.v3.ShadowDecision;
import net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.extensions.filters.http.ext_proc.v3.ProcessingMode;
import net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.HttpBody;
import net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.HttpHeaders;
import net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.ImmediateResponse;
import net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.ProcessingRequest;
import net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.ProcessingResponse;
import org.junit.jupiter.api.Test;

/** The four message classes of the client part, built against the relocated protobuf and envoy messages. */
class EnvoyMessagesTest {

    private static final Struct STRUCT = Struct.newBuilder()
            .putFields("k", Value.newBuilder().setStringValue("v").build()).build();

    /** Serialises, parses back equal, and checks the bytes against the message's descriptor alone. */
    private static <T extends Message> T roundTrip(T message) throws Exception {
        byte[] bytes = message.toByteArray();
        @SuppressWarnings("unchecked")
        T parsed = (T) message.getParserForType().parseFrom(bytes);
        assertEquals(message, parsed);
        assertEquals(message, parsed.toBuilder().build());
        assertEquals(message.hashCode(), parsed.hashCode());
        assertEquals(message.toString(),
                DynamicMessage.parseFrom(message.getDescriptorForType(), bytes).toString());
        return parsed;
    }

    @Test
    void shrinkHeapConfig() throws Exception {
        ShrinkHeapConfig parsed = roundTrip(ShrinkHeapConfig.newBuilder()
                .setTimerInterval(Duration.newBuilder().setSeconds(5).setNanos(7))
                .setMaxUnfreedMemoryBytes(UInt64Value.of(1L << 33)).build());
        assertEquals(5, parsed.getTimerInterval().getSeconds());
        assertEquals(7, parsed.getTimerInterval().getNanos());
        assertEquals(1L << 33, parsed.getMaxUnfreedMemoryBytes().getValue());
        assertTrue(parsed.hasTimerInterval());
    }

    @Test
    void shadowDecision() throws Exception {
        ShadowDecision parsed = roundTrip(ShadowDecision.newBuilder()
                .setCheckResult(ShadowDecision.CheckResult.DENIED).setStatusCode(403)
                .addResponseHeaders(HeaderValue.newBuilder().setKey("a").setValue("1"))
                .addResponseHeaders(HeaderValue.newBuilder().setKey("b").setValue("2")).build());
        assertEquals(ShadowDecision.CheckResult.DENIED, parsed.getCheckResult());
        assertEquals(403, parsed.getStatusCode());
        assertEquals(2, parsed.getResponseHeadersCount());
        assertEquals("b", parsed.getResponseHeaders(1).getKey());
    }

    @Test
    void processingRequest() throws Exception {
        ProcessingRequest parsed = roundTrip(ProcessingRequest.newBuilder()
                .setRequestHeaders(HttpHeaders.newBuilder().setEndOfStream(true).setHeaders(HeaderMap.newBuilder()
                        .addHeaders(HeaderValue.newBuilder().setKey(":path").setValue("/x"))))
                .setMetadataContext(Metadata.newBuilder().putFilterMetadata("f", STRUCT))
                .putAttributes("attr", STRUCT)
                .setObservabilityMode(true)
                .setFlowControlInit(ProcessingRequest.FlowControlInit.newBuilder()
                        .setInitialWindowDownstreamToSidestream(10).setInitialWindowSidestreamToDownstream(40))
                .build());
        assertEquals(ProcessingRequest.RequestCase.REQUEST_HEADERS, parsed.getRequestCase());
        assertEquals("/x", parsed.getRequestHeaders().getHeaders().getHeaders(0).getValue());
        assertEquals(STRUCT, parsed.getAttributesOrThrow("attr"));
        assertEquals(STRUCT, parsed.getMetadataContext().getFilterMetadataOrThrow("f"));
        assertTrue(parsed.getObservabilityMode());
        assertEquals(40, parsed.getFlowControlInit().getInitialWindowSidestreamToDownstream());

        // a oneof keeps its last member only
        ProcessingRequest body = parsed.toBuilder()
                .setRequestBody(HttpBody.newBuilder().setBody(ByteString.copyFromUtf8("b"))).build();
        assertEquals(ProcessingRequest.RequestCase.REQUEST_BODY, roundTrip(body).getRequestCase());
        assertTrue(!body.hasRequestHeaders());
    }

    @Test
    void processingResponse() throws Exception {
        ProcessingResponse parsed = roundTrip(ProcessingResponse.newBuilder()
                .setImmediateResponse(ImmediateResponse.newBuilder().setDetails("stop"))
                .setDynamicMetadata(STRUCT)
                .putTypedDynamicMetadata("t", Any.pack(STRUCT))
                .setModeOverride(ProcessingMode.newBuilder()
                        .setRequestBodyMode(ProcessingMode.BodySendMode.STREAMED))
                .setRequestDrain(true)
                .setOverrideMessageTimeout(Duration.newBuilder().setSeconds(3))
                .setServerWindowUpdate(ProcessingResponse.ServerWindowUpdate.newBuilder()
                        .setWindowIncrementUpstreamToSidestream(99))
                .build());
        assertEquals(ProcessingResponse.ResponseCase.IMMEDIATE_RESPONSE, parsed.getResponseCase());
        assertEquals("stop", parsed.getImmediateResponse().getDetails());
        assertTrue(parsed.hasDynamicMetadata());
        assertEquals(STRUCT, parsed.getTypedDynamicMetadataOrThrow("t").unpack(Struct.class));
        assertEquals(ProcessingMode.BodySendMode.STREAMED, parsed.getModeOverride().getRequestBodyMode());
        assertTrue(parsed.getRequestDrain());
        assertEquals(3, parsed.getOverrideMessageTimeout().getSeconds());
        assertEquals(99, parsed.getServerWindowUpdate().getWindowIncrementUpstreamToSidestream());
    }

    @Test
    void invalidBytesGiveTheLibraryError() {
        InvalidProtocolBufferException e = assertThrows(InvalidProtocolBufferException.class,
                () -> ProcessingResponse.parseFrom(new byte[] {(byte) 0x3a, 0x05, 0x01}));
        assertTrue(e.getMessage().contains("truncated"), e.getMessage());
    }
}
