/*
 * Holds one message exchanged with an external processing service and converts it to and from the
 * protobuf wire format. Its oneof carries exactly one of six HTTP stages (request or response
 * headers, bodies, trailers), alongside optional metadata, a string-to-Struct attribute map, a
 * boolean flag, protocol settings and two nested flow-control messages. Values are gathered in a
 * Builder that tracks presence in bitField0_ and requestCase_, and buildPartial copies them into a
 * new immutable instance. Parsing runs through the static PARSER, which drives Builder.mergeFrom
 * over the input. writeTo and getSerializedSize walk the same fields in ascending field-number
 * order, and size and hash are cached because a built message never changes.
 */
package net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Map;

import net.evrerel.client.jdbc.internal.google.protobuf.AbstractMessageLite;
import net.evrerel.client.jdbc.internal.google.protobuf.AbstractParser;
import net.evrerel.client.jdbc.internal.google.protobuf.ByteString;
import net.evrerel.client.jdbc.internal.google.protobuf.CodedInputStream;
import net.evrerel.client.jdbc.internal.google.protobuf.CodedOutputStream;
import net.evrerel.client.jdbc.internal.google.protobuf.Descriptors;
import net.evrerel.client.jdbc.internal.google.protobuf.ExtensionRegistryLite;
import net.evrerel.client.jdbc.internal.google.protobuf.GeneratedMessageV3;
import net.evrerel.client.jdbc.internal.google.protobuf.Internal;
import net.evrerel.client.jdbc.internal.google.protobuf.InvalidProtocolBufferException;
import net.evrerel.client.jdbc.internal.google.protobuf.MapEntry;
import net.evrerel.client.jdbc.internal.google.protobuf.MapField;
import net.evrerel.client.jdbc.internal.google.protobuf.MapFieldBuilder;
import net.evrerel.client.jdbc.internal.google.protobuf.MapFieldReflectionAccessor;
import net.evrerel.client.jdbc.internal.google.protobuf.Message;
import net.evrerel.client.jdbc.internal.google.protobuf.MessageOrBuilder;
import net.evrerel.client.jdbc.internal.google.protobuf.Parser;
import net.evrerel.client.jdbc.internal.google.protobuf.SingleFieldBuilderV3;
import net.evrerel.client.jdbc.internal.google.protobuf.Struct;
import net.evrerel.client.jdbc.internal.google.protobuf.StructOrBuilder;
import net.evrerel.client.jdbc.internal.google.protobuf.UninitializedMessageException;
import net.evrerel.client.jdbc.internal.google.protobuf.UnknownFieldSet;
import net.evrerel.client.jdbc.internal.google.protobuf.WireFormat;
import net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.config.core.v3.Metadata;
import net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.config.core.v3.MetadataOrBuilder;

/**
 * Immutable message: once buildPartial has filled its fields nothing in this class changes them
 * again, which is why getSerializedSize and hashCode can cache their results in memoizedSize and
 * memoizedHashCode without invalidation.
 */
public final class ProcessingRequest extends GeneratedMessageV3
    implements ProcessingRequestOrBuilder {
  /**
   * Fixed at zero so that serialized forms of this class stay compatible regardless of field
   * changes; Java serialization of protobuf messages goes through the base class's replacement
   * object rather than these fields.
   */
  private static final long serialVersionUID = 0L;
  /**
   * Presence bits for the four singular message fields: 0x1 metadataContext, 0x2 protocolConfig,
   * 0x4 flowControlInit, 0x8 clientWindowUpdate. Only Builder.buildPartial0 writes it, so a parsed
   * or built message reports presence exactly as the builder recorded it.
   */
  private int bitField0_;

  // Use ProcessingRequest.newBuilder() to construct.
  private ProcessingRequest(GeneratedMessageV3.Builder<?> builder) {
    // The base constructor takes over the builder's unknown fields; the known fields are assigned
    // afterwards by buildPartial0 and buildPartialOneofs, so the instance is not complete until
    // those return.
    super(builder);
  }

  /**
   * Leaves every field at its default (no oneof case, null message fields, false flag, no map),
   * which is the state DEFAULT_INSTANCE and newInstance rely on.
   */
  private ProcessingRequest() {}

  /**
   * Hook the base class calls to create an empty instance reflectively; the parameter exists only
   * to make this overload distinct and is ignored.
   */
  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(UnusedPrivateParameter unused) {
    return new ProcessingRequest();
  }

  /**
   * Schema descriptor owned by ExternalProcessorProto; hashCode mixes its hash in first, so two
   * message types with identical field values still hash differently.
   */
  public static final Descriptors.Descriptor getDescriptor() {
    return ExternalProcessorProto
        .internal_static_envoy_service_ext_proc_v3_ProcessingRequest_descriptor;
  }

  /**
   * Reflection entry point for map fields. Field 9 (attributes) is the only map in this message,
   * so any other number is a programming error and fails fast with a RuntimeException rather than
   * returning null.
   */
  @SuppressWarnings({"rawtypes"})
  @Override
  protected MapFieldReflectionAccessor internalGetMapFieldReflection(int number) {
    switch (number) {
      case 9:
        return internalGetAttributes();
      default:
        throw new RuntimeException("Invalid map field number: " + number);
    }
  }

  /**
   * The accessor table binds the descriptor's fields to this class and its Builder on first use;
   * ensureFieldAccessorsInitialized is idempotent, so repeated calls after the first are cheap.
   */
  @Override
  protected FieldAccessorTable internalGetFieldAccessorTable() {
    return ExternalProcessorProto
        .internal_static_envoy_service_ext_proc_v3_ProcessingRequest_fieldAccessorTable
        .ensureFieldAccessorsInitialized(ProcessingRequest.class, Builder.class);
  }

  /**
   * Nested message with four signed 64-bit fields and implicit presence: a value of 0 is
   * indistinguishable from unset, is never written by writeTo, and is never copied by mergeFrom.
   */
  public static final class FlowControlInit extends GeneratedMessageV3
      implements FlowControlInitOrBuilder {
    private static final long serialVersionUID = 0L;

    // Use FlowControlInit.newBuilder() to construct.
    private FlowControlInit(GeneratedMessageV3.Builder<?> builder) {
      super(builder);
    }

    /**
     * Default state has all four fields at 0, so this instance serializes to nothing except any
     * unknown fields.
     */
    private FlowControlInit() {}

    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(UnusedPrivateParameter unused) {
      return new FlowControlInit();
    }

    /**
     * Returns the nested type's own descriptor, distinct from the outer ProcessingRequest
     * descriptor, so reflection and hashing treat the two as separate types.
     */
    public static final Descriptors.Descriptor getDescriptor() {
      return ExternalProcessorProto
          .internal_static_envoy_service_ext_proc_v3_ProcessingRequest_FlowControlInit_descriptor;
    }

    @Override
    protected FieldAccessorTable internalGetFieldAccessorTable() {
      return ExternalProcessorProto
          .internal_static_envoy_service_ext_proc_v3_ProcessingRequest_FlowControlInit_fieldAccessorTable
          .ensureFieldAccessorsInitialized(FlowControlInit.class, Builder.class);
    }

    /**
     * Field numbers 1 to 4 are all varint-encoded, giving the wire tags 8, 16, 24 and 32 that
     * Builder.mergeFrom switches on (tag = number times 8 plus wire type 0).
     */
    public static final int INITIAL_WINDOW_DOWNSTREAM_TO_SIDESTREAM_FIELD_NUMBER = 1;
    private long initialWindowDownstreamToSidestream_ = 0L;

    @Override
    public long getInitialWindowDownstreamToSidestream() {
      return initialWindowDownstreamToSidestream_;
    }

    public static final int INITIAL_WINDOW_SIDESTREAM_TO_UPSTREAM_FIELD_NUMBER = 2;
    private long initialWindowSidestreamToUpstream_ = 0L;

    @Override
    public long getInitialWindowSidestreamToUpstream() {
      return initialWindowSidestreamToUpstream_;
    }

    public static final int INITIAL_WINDOW_UPSTREAM_TO_SIDESTREAM_FIELD_NUMBER = 3;
    private long initialWindowUpstreamToSidestream_ = 0L;

    @Override
    public long getInitialWindowUpstreamToSidestream() {
      return initialWindowUpstreamToSidestream_;
    }

    public static final int INITIAL_WINDOW_SIDESTREAM_TO_DOWNSTREAM_FIELD_NUMBER = 4;
    private long initialWindowSidestreamToDownstream_ = 0L;

    @Override
    public long getInitialWindowSidestreamToDownstream() {
      return initialWindowSidestreamToDownstream_;
    }

    /**
     * Cache for isInitialized: -1 means not yet checked, 1 means true, 0 means false. This type
     * has no required fields, so the value only ever moves from -1 to 1.
     */
    private byte memoizedIsInitialized = -1;

    /**
     * No required fields or nested required messages exist here, so the check always ends up true;
     * the memo only avoids redoing the trivial work.
     */
    @Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) {
        return true;
      }
      if (isInitialized == 0) {
        return false;
      }

      memoizedIsInitialized = 1;
      return true;
    }

    /**
     * Writes fields in ascending number order and skips any that equal 0, matching proto3 implicit
     * presence. Unknown fields are appended last so data from newer senders survives a
     * parse-and-reserialize round trip.
     */
    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
      if (initialWindowDownstreamToSidestream_ != 0L) {
        output.writeInt64(1, initialWindowDownstreamToSidestream_);
      }
      if (initialWindowSidestreamToUpstream_ != 0L) {
        output.writeInt64(2, initialWindowSidestreamToUpstream_);
      }
      if (initialWindowUpstreamToSidestream_ != 0L) {
        output.writeInt64(3, initialWindowUpstreamToSidestream_);
      }
      if (initialWindowSidestreamToDownstream_ != 0L) {
        output.writeInt64(4, initialWindowSidestreamToDownstream_);
      }
      getUnknownFields().writeTo(output);
    }

    /**
     * Computes the encoded length once and caches it in memoizedSize (-1 means not computed).
     * Example: field 1 = 300 costs 1 tag byte plus 2 varint bytes = 3, while a negative value such
     * as -1 costs 1 plus 10 = 11 because int64 negatives always use the full ten-byte varint.
     */
    @Override
    public int getSerializedSize() {
      int size = memoizedSize;
      if (size != -1) {
        return size;
      }

      // The cache is safe only because the message is immutable; the same arithmetic must stay in
      // step with writeTo or output buffers will be sized wrongly.
      size = 0;
      if (initialWindowDownstreamToSidestream_ != 0L) {
        size +=
            CodedOutputStream.computeInt64Size(1, initialWindowDownstreamToSidestream_);
      }
      if (initialWindowSidestreamToUpstream_ != 0L) {
        size += CodedOutputStream.computeInt64Size(2, initialWindowSidestreamToUpstream_);
      }
      if (initialWindowUpstreamToSidestream_ != 0L) {
        size += CodedOutputStream.computeInt64Size(3, initialWindowUpstreamToSidestream_);
      }
      if (initialWindowSidestreamToDownstream_ != 0L) {
        size += CodedOutputStream.computeInt64Size(4, initialWindowSidestreamToDownstream_);
      }
      size += getUnknownFields().getSerializedSize();
      memoizedSize = size;
      return size;
    }

    /**
     * Compares field values plus unknown fields. An argument that is some other Message type is
     * handed to the base-class comparison, which can still declare it equal when descriptor and
     * fields match.
     */
    @Override
    public boolean equals(final Object obj) {
      if (obj == this) {
        return true;
      }
      if (!(obj instanceof FlowControlInit)) {
        return super.equals(obj);
      }
      FlowControlInit other = (FlowControlInit) obj;

      if (getInitialWindowDownstreamToSidestream()
          != other.getInitialWindowDownstreamToSidestream()) {
        return false;
      }
      if (getInitialWindowSidestreamToUpstream() != other.getInitialWindowSidestreamToUpstream()) {
        return false;
      }
      if (getInitialWindowUpstreamToSidestream() != other.getInitialWindowUpstreamToSidestream()) {
        return false;
      }
      if (getInitialWindowSidestreamToDownstream()
          != other.getInitialWindowSidestreamToDownstream()) {
        return false;
      }
      if (!getUnknownFields().equals(other.getUnknownFields())) {
        return false;
      }
      return true;
    }

    /**
     * Hash is cached in memoizedHashCode with 0 meaning not computed, so a hash that genuinely
     * comes out as 0 is recomputed on every call but stays correct. Each field contributes its
     * number and then its value, so swapping values between fields changes the result.
     */
    @Override
    public int hashCode() {
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      // Starting at 41, the descriptor step gives 19*41 = 779 plus the descriptor hash; the
      // multipliers 37, 53 and 29 keep field number, value and unknown fields from cancelling one
      // another.
      int hash = 41;
      hash = (19 * hash) + getDescriptor().hashCode();
      hash = (37 * hash) + INITIAL_WINDOW_DOWNSTREAM_TO_SIDESTREAM_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(getInitialWindowDownstreamToSidestream());
      hash = (37 * hash) + INITIAL_WINDOW_SIDESTREAM_TO_UPSTREAM_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(getInitialWindowSidestreamToUpstream());
      hash = (37 * hash) + INITIAL_WINDOW_UPSTREAM_TO_SIDESTREAM_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(getInitialWindowUpstreamToSidestream());
      hash = (37 * hash) + INITIAL_WINDOW_SIDESTREAM_TO_DOWNSTREAM_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(getInitialWindowSidestreamToDownstream());
      hash = (29 * hash) + getUnknownFields().hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    /**
     * Every parseFrom overload delegates to PARSER; the byte-oriented ones throw
     * InvalidProtocolBufferException for malformed input, and a missing extension registry means
     * no extensions are recognised.
     */
    public static FlowControlInit parseFrom(ByteBuffer data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }

    public static FlowControlInit parseFrom(
        ByteBuffer data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }

    public static FlowControlInit parseFrom(ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }

    public static FlowControlInit parseFrom(
        ByteString data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }

    public static FlowControlInit parseFrom(byte[] data) throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }

    public static FlowControlInit parseFrom(
        byte[] data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }

    /**
     * Stream variants go through parseWithIOException so genuine I/O failures surface as
     * IOException rather than being wrapped as protocol errors.
     */
    public static FlowControlInit parseFrom(InputStream input) throws IOException {
      return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static FlowControlInit parseFrom(
        InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Reads a varint length prefix first and then exactly that many bytes, allowing several
     * messages to be read back to back from one stream.
     */
    public static FlowControlInit parseDelimitedFrom(InputStream input) throws IOException {
      return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
    }

    public static FlowControlInit parseDelimitedFrom(
        InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    public static FlowControlInit parseFrom(CodedInputStream input) throws IOException {
      return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static FlowControlInit parseFrom(
        CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Returns a fresh empty builder; reflective code uses this to create builders without knowing
     * the concrete type.
     */
    @Override
    public Builder newBuilderForType() {
      return newBuilder();
    }

    /**
     * Starting from DEFAULT_INSTANCE makes toBuilder take its short path and return an empty
     * Builder without merging anything.
     */
    public static Builder newBuilder() {
      return DEFAULT_INSTANCE.toBuilder();
    }

    /**
     * Copies the prototype through mergeFrom, so zero-valued fields in the prototype are simply
     * left at the builder's own zero.
     */
    public static Builder newBuilder(FlowControlInit prototype) {
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    /**
     * The default instance has nothing to merge, so it skips mergeFrom; any other instance is
     * copied field by field into a new builder.
     */
    @Override
    public Builder toBuilder() {
      return this == DEFAULT_INSTANCE ? new Builder() : new Builder().mergeFrom(this);
    }

    /**
     * Builder created as a child of an enclosing builder; the parent is notified through onChanged
     * when this builder is modified.
     */
    @Override
    protected Builder newBuilderForType(BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }

    /**
     * Mutable counterpart of FlowControlInit. Setters record presence in bitField0_ so
     * buildPartial copies only fields that were touched; all four fields live directly in the
     * builder because they are scalars.
     */
    public static final class Builder extends GeneratedMessageV3.Builder<Builder>
        implements FlowControlInitOrBuilder {
      public static final Descriptors.Descriptor getDescriptor() {
        return ExternalProcessorProto
            .internal_static_envoy_service_ext_proc_v3_ProcessingRequest_FlowControlInit_descriptor;
      }

      @Override
      protected FieldAccessorTable internalGetFieldAccessorTable() {
        return ExternalProcessorProto
            .internal_static_envoy_service_ext_proc_v3_ProcessingRequest_FlowControlInit_fieldAccessorTable
            .ensureFieldAccessorsInitialized(FlowControlInit.class, Builder.class);
      }

      /**
       * Standalone builder with no parent, so onChanged has nobody to notify.
       */
      private Builder() {}

      private Builder(BuilderParent parent) {
        super(parent);
      }

      /**
       * Resets the base state (unknown fields) and then every field and presence bit, leaving the
       * builder equivalent to a new one.
       */
      @Override
      public Builder clear() {
        super.clear();
        bitField0_ = 0;
        initialWindowDownstreamToSidestream_ = 0L;
        initialWindowSidestreamToUpstream_ = 0L;
        initialWindowUpstreamToSidestream_ = 0L;
        initialWindowSidestreamToDownstream_ = 0L;
        return this;
      }

      @Override
      public Descriptors.Descriptor getDescriptorForType() {
        return ExternalProcessorProto
            .internal_static_envoy_service_ext_proc_v3_ProcessingRequest_FlowControlInit_descriptor;
      }

      @Override
      public FlowControlInit getDefaultInstanceForType() {
        return FlowControlInit.getDefaultInstance();
      }

      /**
       * isInitialized is always true for this type, so the uninitialized-message exception can
       * never be thrown here; build and buildPartial behave the same.
       */
      @Override
      public FlowControlInit build() {
        FlowControlInit result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * When no presence bit is set the result keeps its default zeros and buildPartial0 is
       * skipped. onBuilt lets a parent builder know a message was produced from this one.
       */
      @Override
      public FlowControlInit buildPartial() {
        FlowControlInit result = new FlowControlInit(this);
        if (bitField0_ != 0) {
          buildPartial0(result);
        }
        onBuilt();
        return result;
      }

      /**
       * Copies only the fields whose bit is set. Example: bitField0_ = 0x5 (binary 0101) copies
       * fields 1 and 3, while fields 2 and 4 stay 0 in the result even if the builder holds other
       * values.
       */
      private void buildPartial0(FlowControlInit result) {
        int from_bitField0_ = bitField0_;
        if (((from_bitField0_ & 0x00000001) != 0)) {
          result.initialWindowDownstreamToSidestream_ = initialWindowDownstreamToSidestream_;
        }
        if (((from_bitField0_ & 0x00000002) != 0)) {
          result.initialWindowSidestreamToUpstream_ = initialWindowSidestreamToUpstream_;
        }
        if (((from_bitField0_ & 0x00000004) != 0)) {
          result.initialWindowUpstreamToSidestream_ = initialWindowUpstreamToSidestream_;
        }
        if (((from_bitField0_ & 0x00000008) != 0)) {
          result.initialWindowSidestreamToDownstream_ = initialWindowSidestreamToDownstream_;
        }
      }

      @Override
      public Builder clone() {
        return super.clone();
      }

      @Override
      public Builder setField(Descriptors.FieldDescriptor field, Object value) {
        return super.setField(field, value);
      }

      @Override
      public Builder clearField(Descriptors.FieldDescriptor field) {
        return super.clearField(field);
      }

      @Override
      public Builder clearOneof(Descriptors.OneofDescriptor oneof) {
        return super.clearOneof(oneof);
      }

      @Override
      public Builder setRepeatedField(
          Descriptors.FieldDescriptor field, int index, Object value) {
        return super.setRepeatedField(field, index, value);
      }

      @Override
      public Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value) {
        return super.addRepeatedField(field, value);
      }

      /**
       * Same-type messages take the typed fast path; any other Message is merged reflectively by
       * the base class, which relies on matching descriptors.
       */
      @Override
      public Builder mergeFrom(Message other) {
        if (other instanceof FlowControlInit) {
          return mergeFrom((FlowControlInit) other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      /**
       * Merging the default instance is a no-op. Otherwise each nonzero field in other overwrites
       * this builder's value and zeros are ignored: with this = 10 and other = 0 the field stays
       * 10, with other = 5 it becomes 5.
       */
      public Builder mergeFrom(FlowControlInit other) {
        if (other == FlowControlInit.getDefaultInstance()) {
          return this;
        }
        if (other.getInitialWindowDownstreamToSidestream() != 0L) {
          setInitialWindowDownstreamToSidestream(other.getInitialWindowDownstreamToSidestream());
        }
        if (other.getInitialWindowSidestreamToUpstream() != 0L) {
          setInitialWindowSidestreamToUpstream(other.getInitialWindowSidestreamToUpstream());
        }
        if (other.getInitialWindowUpstreamToSidestream() != 0L) {
          setInitialWindowUpstreamToSidestream(other.getInitialWindowUpstreamToSidestream());
        }
        if (other.getInitialWindowSidestreamToDownstream() != 0L) {
          setInitialWindowSidestreamToDownstream(other.getInitialWindowSidestreamToDownstream());
        }
        // Unknown fields from both sides are combined rather than replaced, so nothing either
        // message carried is lost.
        this.mergeUnknownFields(other.getUnknownFields());
        onChanged();
        return this;
      }

      /**
       * No required fields exist, so a builder is always ready to build.
       */
      @Override
      public final boolean isInitialized() {
        return true;
      }

      /**
       * Reads tag/value pairs until tag 0 (end of input) or an end-group tag. A field that appears
       * twice keeps the last value read, and unrecognised tags are preserved as unknown fields.
       */
      @Override
      public Builder mergeFrom(
          CodedInputStream input, ExtensionRegistryLite extensionRegistry)
          throws IOException {
        // A null registry is rejected up front, even though this type has no extensions, to keep
        // the contract identical to other messages.
        if (extensionRegistry == null) {
          throw new NullPointerException();
        }
        try {
          boolean done = false;
          while (!done) {
            int tag = input.readTag();
            switch (tag) {
              case 0:
                done = true;
                break;
              case 8:
                {
                  initialWindowDownstreamToSidestream_ = input.readInt64();
                  bitField0_ |= 0x00000001;
                  break;
                } // case 8
              case 16:
                {
                  initialWindowSidestreamToUpstream_ = input.readInt64();
                  bitField0_ |= 0x00000002;
                  break;
                } // case 16
              case 24:
                {
                  initialWindowUpstreamToSidestream_ = input.readInt64();
                  bitField0_ |= 0x00000004;
                  break;
                } // case 24
              case 32:
                {
                  initialWindowSidestreamToDownstream_ = input.readInt64();
                  bitField0_ |= 0x00000008;
                  break;
                } // case 32
              default:
                {
                  // parseUnknownField returns false only for an end-group tag, which ends this
                  // message when it is embedded as a group.
                  if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                    done = true; // was an endgroup tag
                  }
                  break;
                } // default:
            } // switch (tag)
          } // while (!done)
        } catch (InvalidProtocolBufferException e) {
          // Protocol errors that merely wrap an IOException are unwrapped so callers see the
          // underlying I/O failure.
          throw e.unwrapIOException();
        } finally {
          // Runs even when parsing fails, so a parent builder learns about fields that were read
          // before the error.
          onChanged();
        } // finally
        return this;
      }

      /**
       * Presence bits: 0x1 field 1, 0x2 field 2, 0x4 field 3, 0x8 field 4; only buildPartial0
       * reads them.
       */
      private int bitField0_;

      private long initialWindowDownstreamToSidestream_;

      @Override
      public long getInitialWindowDownstreamToSidestream() {
        return initialWindowDownstreamToSidestream_;
      }

      /**
       * Setting 0 still marks the field present, yet the built message then holds 0 and writeTo
       * omits it, so the result matches never having set it.
       */
      public Builder setInitialWindowDownstreamToSidestream(long value) {

        initialWindowDownstreamToSidestream_ = value;
        bitField0_ |= 0x00000001;
        onChanged();
        return this;
      }

      /**
       * Clearing the bit means buildPartial leaves the field at 0 in the result regardless of what
       * was stored before.
       */
      public Builder clearInitialWindowDownstreamToSidestream() {
        bitField0_ = (bitField0_ & ~0x00000001);
        initialWindowDownstreamToSidestream_ = 0L;
        onChanged();
        return this;
      }

      private long initialWindowSidestreamToUpstream_;

      @Override
      public long getInitialWindowSidestreamToUpstream() {
        return initialWindowSidestreamToUpstream_;
      }

      public Builder setInitialWindowSidestreamToUpstream(long value) {

        initialWindowSidestreamToUpstream_ = value;
        bitField0_ |= 0x00000002;
        onChanged();
        return this;
      }

      public Builder clearInitialWindowSidestreamToUpstream() {
        bitField0_ = (bitField0_ & ~0x00000002);
        initialWindowSidestreamToUpstream_ = 0L;
        onChanged();
        return this;
      }

      private long initialWindowUpstreamToSidestream_;

      @Override
      public long getInitialWindowUpstreamToSidestream() {
        return initialWindowUpstreamToSidestream_;
      }

      public Builder setInitialWindowUpstreamToSidestream(long value) {

        initialWindowUpstreamToSidestream_ = value;
        bitField0_ |= 0x00000004;
        onChanged();
        return this;
      }

      public Builder clearInitialWindowUpstreamToSidestream() {
        bitField0_ = (bitField0_ & ~0x00000004);
        initialWindowUpstreamToSidestream_ = 0L;
        onChanged();
        return this;
      }

      private long initialWindowSidestreamToDownstream_;

      @Override
      public long getInitialWindowSidestreamToDownstream() {
        return initialWindowSidestreamToDownstream_;
      }

      public Builder setInitialWindowSidestreamToDownstream(long value) {

        initialWindowSidestreamToDownstream_ = value;
        bitField0_ |= 0x00000008;
        onChanged();
        return this;
      }

      public Builder clearInitialWindowSidestreamToDownstream() {
        bitField0_ = (bitField0_ & ~0x00000008);
        initialWindowSidestreamToDownstream_ = 0L;
        onChanged();
        return this;
      }

      /**
       * Overridden only to narrow the return type to this Builder for chained calls.
       */
      @Override
      public final Builder setUnknownFields(final UnknownFieldSet unknownFields) {
        return super.setUnknownFields(unknownFields);
      }

      @Override
      public final Builder mergeUnknownFields(final UnknownFieldSet unknownFields) {
        return super.mergeUnknownFields(unknownFields);
      }
    }

    /**
     * Shared empty instance created once in the static initializer; identity comparisons against
     * it let mergeFrom and toBuilder skip work.
     */
    private static final FlowControlInit DEFAULT_INSTANCE;

    static {
      DEFAULT_INSTANCE = new FlowControlInit();
    }

    public static FlowControlInit getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    /**
     * Parser behind every parseFrom overload. It always returns a partial build; on failure the
     * message read so far is attached to the thrown exception, where callers can retrieve it with
     * getUnfinishedMessage.
     */
    private static final Parser<FlowControlInit> PARSER =
        new AbstractParser<FlowControlInit>() {
          @Override
          public FlowControlInit parsePartialFrom(
              CodedInputStream input, ExtensionRegistryLite extensionRegistry)
              throws InvalidProtocolBufferException {
            Builder builder = newBuilder();
            try {
              builder.mergeFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
              throw e.setUnfinishedMessage(builder.buildPartial());
            } catch (UninitializedMessageException e) {
              // Missing required fields would surface here as UninitializedMessageException; it is
              // converted so callers only ever see InvalidProtocolBufferException.
              throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
            } catch (IOException e) {
              // Any other IOException is wrapped as a protocol error, again with the partially
              // read message attached.
              throw new InvalidProtocolBufferException(e)
                  .setUnfinishedMessage(builder.buildPartial());
            }
            return builder.buildPartial();
          }
        };

    /**
     * Exposes the singleton parser so other messages and streaming code can parse this type
     * without reflection.
     */
    public static Parser<FlowControlInit> parser() {
      return PARSER;
    }

    @Override
    public Parser<FlowControlInit> getParserForType() {
      return PARSER;
    }

    @Override
    public FlowControlInit getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }
  }

  /**
   * Second nested message, two signed 64-bit fields with implicit presence; like FlowControlInit,
   * a value of 0 is neither written nor merged.
   */
  public static final class ClientWindowUpdate extends GeneratedMessageV3
      implements ClientWindowUpdateOrBuilder {
    private static final long serialVersionUID = 0L;

    // Use ClientWindowUpdate.newBuilder() to construct.
    private ClientWindowUpdate(GeneratedMessageV3.Builder<?> builder) {
      super(builder);
    }

    private ClientWindowUpdate() {}

    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(UnusedPrivateParameter unused) {
      return new ClientWindowUpdate();
    }

    public static final Descriptors.Descriptor getDescriptor() {
      return ExternalProcessorProto
          .internal_static_envoy_service_ext_proc_v3_ProcessingRequest_ClientWindowUpdate_descriptor;
    }

    @Override
    protected FieldAccessorTable internalGetFieldAccessorTable() {
      return ExternalProcessorProto
          .internal_static_envoy_service_ext_proc_v3_ProcessingRequest_ClientWindowUpdate_fieldAccessorTable
          .ensureFieldAccessorsInitialized(ClientWindowUpdate.class, Builder.class);
    }

    /**
     * Field numbers 1 and 2, both varint-encoded, match wire tags 8 and 16 in Builder.mergeFrom.
     */
    public static final int WINDOW_INCREMENT_SIDESTREAM_TO_UPSTREAM_FIELD_NUMBER = 1;
    private long windowIncrementSidestreamToUpstream_ = 0L;

    @Override
    public long getWindowIncrementSidestreamToUpstream() {
      return windowIncrementSidestreamToUpstream_;
    }

    public static final int WINDOW_INCREMENT_SIDESTREAM_TO_DOWNSTREAM_FIELD_NUMBER = 2;
    private long windowIncrementSidestreamToDownstream_ = 0L;

    @Override
    public long getWindowIncrementSidestreamToDownstream() {
      return windowIncrementSidestreamToDownstream_;
    }

    /**
     * -1 unchecked, 1 initialized; with no required fields it never becomes 0.
     */
    private byte memoizedIsInitialized = -1;

    @Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) {
        return true;
      }
      if (isInitialized == 0) {
        return false;
      }

      memoizedIsInitialized = 1;
      return true;
    }

    /**
     * Field 1 is written before field 2, zeros are skipped, and unknown fields come last so
     * unrecognised data is passed through unchanged.
     */
    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
      if (windowIncrementSidestreamToUpstream_ != 0L) {
        output.writeInt64(1, windowIncrementSidestreamToUpstream_);
      }
      if (windowIncrementSidestreamToDownstream_ != 0L) {
        output.writeInt64(2, windowIncrementSidestreamToDownstream_);
      }
      getUnknownFields().writeTo(output);
    }

    /**
     * Memoized length. Example: field 2 = 65536 needs a 3-byte varint plus a 1-byte tag, so 4
     * bytes; both fields at 0 with no unknown fields gives a size of 0.
     */
    @Override
    public int getSerializedSize() {
      int size = memoizedSize;
      if (size != -1) {
        return size;
      }

      size = 0;
      if (windowIncrementSidestreamToUpstream_ != 0L) {
        size +=
            CodedOutputStream.computeInt64Size(1, windowIncrementSidestreamToUpstream_);
      }
      if (windowIncrementSidestreamToDownstream_ != 0L) {
        size += CodedOutputStream.computeInt64Size(2, windowIncrementSidestreamToDownstream_);
      }
      size += getUnknownFields().getSerializedSize();
      memoizedSize = size;
      return size;
    }

    /**
     * Values are compared with plain long equality, then unknown fields; a different Message type
     * is left to the base-class comparison.
     */
    @Override
    public boolean equals(final Object obj) {
      if (obj == this) {
        return true;
      }
      if (!(obj instanceof ClientWindowUpdate)) {
        return super.equals(obj);
      }
      ClientWindowUpdate other = (ClientWindowUpdate) obj;

      if (getWindowIncrementSidestreamToUpstream()
          != other.getWindowIncrementSidestreamToUpstream()) {
        return false;
      }
      if (getWindowIncrementSidestreamToDownstream()
          != other.getWindowIncrementSidestreamToDownstream()) {
        return false;
      }
      if (!getUnknownFields().equals(other.getUnknownFields())) {
        return false;
      }
      return true;
    }

    /**
     * Each field's number and its Internal.hashLong value are mixed in even when the value is 0,
     * so the layout stays fixed regardless of which fields are set.
     */
    @Override
    public int hashCode() {
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      int hash = 41;
      hash = (19 * hash) + getDescriptor().hashCode();
      hash = (37 * hash) + WINDOW_INCREMENT_SIDESTREAM_TO_UPSTREAM_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(getWindowIncrementSidestreamToUpstream());
      hash = (37 * hash) + WINDOW_INCREMENT_SIDESTREAM_TO_DOWNSTREAM_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(getWindowIncrementSidestreamToDownstream());
      hash = (29 * hash) + getUnknownFields().hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    /**
     * All byte-level parsers share the single PARSER defined at the end of this class.
     */
    public static ClientWindowUpdate parseFrom(ByteBuffer data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }

    public static ClientWindowUpdate parseFrom(
        ByteBuffer data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }

    public static ClientWindowUpdate parseFrom(ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }

    public static ClientWindowUpdate parseFrom(
        ByteString data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }

    public static ClientWindowUpdate parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }

    public static ClientWindowUpdate parseFrom(
        byte[] data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }

    /**
     * InputStream overloads preserve IOException types by going through parseWithIOException.
     */
    public static ClientWindowUpdate parseFrom(InputStream input) throws IOException {
      return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static ClientWindowUpdate parseFrom(
        InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Length-prefixed read: one varint giving the byte count, then the message body.
     */
    public static ClientWindowUpdate parseDelimitedFrom(InputStream input) throws IOException {
      return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
    }

    public static ClientWindowUpdate parseDelimitedFrom(
        InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    public static ClientWindowUpdate parseFrom(CodedInputStream input) throws IOException {
      return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static ClientWindowUpdate parseFrom(
        CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() {
      return newBuilder();
    }

    /**
     * Builds from the default instance, which yields an empty Builder without merging.
     */
    public static Builder newBuilder() {
      return DEFAULT_INSTANCE.toBuilder();
    }

    public static Builder newBuilder(ClientWindowUpdate prototype) {
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    /**
     * Non-default instances are copied into the new builder through mergeFrom, so only nonzero
     * fields are transferred.
     */
    @Override
    public Builder toBuilder() {
      return this == DEFAULT_INSTANCE ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }

    /**
     * Mutable form of ClientWindowUpdate; bits 0x1 and 0x2 of bitField0_ record which of the two
     * fields were set.
     */
    public static final class Builder extends GeneratedMessageV3.Builder<Builder>
        implements ClientWindowUpdateOrBuilder {
      public static final Descriptors.Descriptor getDescriptor() {
        return ExternalProcessorProto
            .internal_static_envoy_service_ext_proc_v3_ProcessingRequest_ClientWindowUpdate_descriptor;
      }

      @Override
      protected FieldAccessorTable internalGetFieldAccessorTable() {
        return ExternalProcessorProto
            .internal_static_envoy_service_ext_proc_v3_ProcessingRequest_ClientWindowUpdate_fieldAccessorTable
            .ensureFieldAccessorsInitialized(ClientWindowUpdate.class, Builder.class);
      }

      private Builder() {}

      private Builder(BuilderParent parent) {
        super(parent);
      }

      /**
       * Returns both fields to 0 and clears both presence bits along with unknown fields.
       */
      @Override
      public Builder clear() {
        super.clear();
        bitField0_ = 0;
        windowIncrementSidestreamToUpstream_ = 0L;
        windowIncrementSidestreamToDownstream_ = 0L;
        return this;
      }

      @Override
      public Descriptors.Descriptor getDescriptorForType() {
        return ExternalProcessorProto
            .internal_static_envoy_service_ext_proc_v3_ProcessingRequest_ClientWindowUpdate_descriptor;
      }

      @Override
      public ClientWindowUpdate getDefaultInstanceForType() {
        return ClientWindowUpdate.getDefaultInstance();
      }

      /**
       * Never throws in practice because isInitialized is unconditionally true for this type.
       */
      @Override
      public ClientWindowUpdate build() {
        ClientWindowUpdate result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Skips the copy when nothing was set, leaving the result at its defaults, then reports
       * completion to any parent builder.
       */
      @Override
      public ClientWindowUpdate buildPartial() {
        ClientWindowUpdate result = new ClientWindowUpdate(this);
        if (bitField0_ != 0) {
          buildPartial0(result);
        }
        onBuilt();
        return result;
      }

      /**
       * Example: only setWindowIncrementSidestreamToDownstream was called, so bitField0_ = 0x2 and
       * only the second field reaches the result.
       */
      private void buildPartial0(ClientWindowUpdate result) {
        int from_bitField0_ = bitField0_;
        if (((from_bitField0_ & 0x00000001) != 0)) {
          result.windowIncrementSidestreamToUpstream_ = windowIncrementSidestreamToUpstream_;
        }
        if (((from_bitField0_ & 0x00000002) != 0)) {
          result.windowIncrementSidestreamToDownstream_ = windowIncrementSidestreamToDownstream_;
        }
      }

      @Override
      public Builder clone() {
        return super.clone();
      }

      @Override
      public Builder setField(Descriptors.FieldDescriptor field, Object value) {
        return super.setField(field, value);
      }

      @Override
      public Builder clearField(Descriptors.FieldDescriptor field) {
        return super.clearField(field);
      }

      @Override
      public Builder clearOneof(Descriptors.OneofDescriptor oneof) {
        return super.clearOneof(oneof);
      }

      @Override
      public Builder setRepeatedField(
          Descriptors.FieldDescriptor field, int index, Object value) {
        return super.setRepeatedField(field, index, value);
      }

      @Override
      public Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value) {
        return super.addRepeatedField(field, value);
      }

      @Override
      public Builder mergeFrom(Message other) {
        if (other instanceof ClientWindowUpdate) {
          return mergeFrom((ClientWindowUpdate) other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      /**
       * Zero values in other never overwrite existing values here, because implicit presence
       * cannot tell 0 from unset.
       */
      public Builder mergeFrom(ClientWindowUpdate other) {
        if (other == ClientWindowUpdate.getDefaultInstance()) {
          return this;
        }
        if (other.getWindowIncrementSidestreamToUpstream() != 0L) {
          setWindowIncrementSidestreamToUpstream(other.getWindowIncrementSidestreamToUpstream());
        }
        if (other.getWindowIncrementSidestreamToDownstream() != 0L) {
          setWindowIncrementSidestreamToDownstream(other.getWindowIncrementSidestreamToDownstream());
        }
        this.mergeUnknownFields(other.getUnknownFields());
        onChanged();
        return this;
      }

      @Override
      public final boolean isInitialized() {
        return true;
      }

      /**
       * Same decoding loop as FlowControlInit with just tags 8 and 16; everything else is stored
       * as an unknown field.
       */
      @Override
      public Builder mergeFrom(
          CodedInputStream input, ExtensionRegistryLite extensionRegistry)
          throws IOException {
        if (extensionRegistry == null) {
          throw new NullPointerException();
        }
        try {
          boolean done = false;
          while (!done) {
            int tag = input.readTag();
            switch (tag) {
              case 0:
                done = true;
                break;
              case 8:
                {
                  windowIncrementSidestreamToUpstream_ = input.readInt64();
                  bitField0_ |= 0x00000001;
                  break;
                } // case 8
              case 16:
                {
                  windowIncrementSidestreamToDownstream_ = input.readInt64();
                  bitField0_ |= 0x00000002;
                  break;
                } // case 16
              default:
                {
                  if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                    done = true; // was an endgroup tag
                  }
                  break;
                } // default:
            } // switch (tag)
          } // while (!done)
        } catch (InvalidProtocolBufferException e) {
          // Unwraps protocol exceptions that hide an I/O failure so callers handle a real
          // IOException.
          throw e.unwrapIOException();
        } finally {
          // Notifies any parent even after a failure, because fields read before the error are
          // already in this builder.
          onChanged();
        } // finally
        return this;
      }

      private int bitField0_;

      private long windowIncrementSidestreamToUpstream_;

      @Override
      public long getWindowIncrementSidestreamToUpstream() {
        return windowIncrementSidestreamToUpstream_;
      }

      /**
       * Any long is accepted, including negatives, and the bit is set even for 0.
       */
      public Builder setWindowIncrementSidestreamToUpstream(long value) {

        windowIncrementSidestreamToUpstream_ = value;
        bitField0_ |= 0x00000001;
        onChanged();
        return this;
      }

      /**
       * Clears both the bit and the value so buildPartial leaves this field at 0.
       */
      public Builder clearWindowIncrementSidestreamToUpstream() {
        bitField0_ = (bitField0_ & ~0x00000001);
        windowIncrementSidestreamToUpstream_ = 0L;
        onChanged();
        return this;
      }

      private long windowIncrementSidestreamToDownstream_;

      @Override
      public long getWindowIncrementSidestreamToDownstream() {
        return windowIncrementSidestreamToDownstream_;
      }

      public Builder setWindowIncrementSidestreamToDownstream(long value) {

        windowIncrementSidestreamToDownstream_ = value;
        bitField0_ |= 0x00000002;
        onChanged();
        return this;
      }

      public Builder clearWindowIncrementSidestreamToDownstream() {
        bitField0_ = (bitField0_ & ~0x00000002);
        windowIncrementSidestreamToDownstream_ = 0L;
        onChanged();
        return this;
      }

      @Override
      public final Builder setUnknownFields(final UnknownFieldSet unknownFields) {
        return super.setUnknownFields(unknownFields);
      }

      @Override
      public final Builder mergeUnknownFields(final UnknownFieldSet unknownFields) {
        return super.mergeUnknownFields(unknownFields);
      }
    }

    /**
     * Shared empty ClientWindowUpdate; toBuilder and mergeFrom compare against it by identity.
     */
    private static final ClientWindowUpdate DEFAULT_INSTANCE;

    static {
      DEFAULT_INSTANCE = new ClientWindowUpdate();
    }

    public static ClientWindowUpdate getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    /**
     * Parses into a fresh builder and returns buildPartial; failures carry the partial message on
     * the exception.
     */
    private static final Parser<ClientWindowUpdate> PARSER =
        new AbstractParser<ClientWindowUpdate>() {
          @Override
          public ClientWindowUpdate parsePartialFrom(
              CodedInputStream input, ExtensionRegistryLite extensionRegistry)
              throws InvalidProtocolBufferException {
            Builder builder = newBuilder();
            try {
              builder.mergeFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
              throw e.setUnfinishedMessage(builder.buildPartial());
            } catch (UninitializedMessageException e) {
              throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
            } catch (IOException e) {
              throw new InvalidProtocolBufferException(e)
                  .setUnfinishedMessage(builder.buildPartial());
            }
            return builder.buildPartial();
          }
        };

    public static Parser<ClientWindowUpdate> parser() {
      return PARSER;
    }

    @Override
    public Parser<ClientWindowUpdate> getParserForType() {
      return PARSER;
    }

    @Override
    public ClientWindowUpdate getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }
  }

  /**
   * Oneof discriminator: 0 when no member is set, otherwise the field number (2 to 7) of the
   * member stored in request_. Every accessor assumes request_ holds the matching class for the
   * case, so the two must always change together.
   */
  private int requestCase_ = 0;
  /**
   * Holds an HttpHeaders for cases 2 and 3, an HttpBody for 4 and 5, and an HttpTrailers for 6 and
   * 7; the casts in the accessors depend on this pairing.
   */
  private Object request_;

  /**
   * Each constant's number equals the field number of its oneof member, so requestCase_ converts
   * straight to a constant through forNumber.
   */
  public enum RequestCase
      implements Internal.EnumLite, AbstractMessageLite.InternalOneOfEnum {
    REQUEST_HEADERS(2),
    RESPONSE_HEADERS(3),
    REQUEST_BODY(4),
    RESPONSE_BODY(5),
    REQUEST_TRAILERS(6),
    RESPONSE_TRAILERS(7),
    REQUEST_NOT_SET(0);
    private final int value;

    private RequestCase(int value) {
      this.value = value;
    }

    /**
     * @param value The number of the enum to look for.
     * @return The enum associated with the given number.
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @Deprecated
    public static RequestCase valueOf(int value) {
      return forNumber(value);
    }

    /**
     * Numbers outside 0 and 2 to 7 yield null rather than throwing; for example, 1 or 8 return
     * null.
     */
    public static RequestCase forNumber(int value) {
      switch (value) {
        case 2:
          return REQUEST_HEADERS;
        case 3:
          return RESPONSE_HEADERS;
        case 4:
          return REQUEST_BODY;
        case 5:
          return RESPONSE_BODY;
        case 6:
          return REQUEST_TRAILERS;
        case 7:
          return RESPONSE_TRAILERS;
        case 0:
          return REQUEST_NOT_SET;
        default:
          return null;
      }
    }

    @Override
    public int getNumber() {
      return this.value;
    }
  };

  ;

  /**
   * Always non-null for a built message, because requestCase_ only ever holds 0 or 2 to 7.
   */
  @Override
  public RequestCase getRequestCase() {
    return RequestCase.forNumber(requestCase_);
  }

  public static final int REQUEST_HEADERS_FIELD_NUMBER = 2;

  @Override
  public boolean hasRequestHeaders() {
    return requestCase_ == 2;
  }

  /**
   * Never returns null: when another member is set, or none is, the HttpHeaders default instance
   * comes back, so hasRequestHeaders is the only way to tell set from unset.
   */
  @Override
  public HttpHeaders getRequestHeaders() {
    if (requestCase_ == 2) {
      return (HttpHeaders) request_;
    }
    return HttpHeaders.getDefaultInstance();
  }

  /**
   * On the immutable message the OrBuilder view is just the stored message, so this matches
   * getRequestHeaders.
   */
  @Override
  public HttpHeadersOrBuilder getRequestHeadersOrBuilder() {
    if (requestCase_ == 2) {
      return (HttpHeaders) request_;
    }
    return HttpHeaders.getDefaultInstance();
  }

  public static final int RESPONSE_HEADERS_FIELD_NUMBER = 3;

  @Override
  public boolean hasResponseHeaders() {
    return requestCase_ == 3;
  }

  /**
   * Field 3 shares the HttpHeaders type with field 2; only requestCase_ tells them apart, so a
   * value set as response headers is invisible through getRequestHeaders.
   */
  @Override
  public HttpHeaders getResponseHeaders() {
    if (requestCase_ == 3) {
      return (HttpHeaders) request_;
    }
    return HttpHeaders.getDefaultInstance();
  }

  @Override
  public HttpHeadersOrBuilder getResponseHeadersOrBuilder() {
    if (requestCase_ == 3) {
      return (HttpHeaders) request_;
    }
    return HttpHeaders.getDefaultInstance();
  }

  public static final int REQUEST_BODY_FIELD_NUMBER = 4;

  @Override
  public boolean hasRequestBody() {
    return requestCase_ == 4;
  }

  /**
   * Case 4 holds an HttpBody; any other case yields the HttpBody default instance.
   */
  @Override
  public HttpBody getRequestBody() {
    if (requestCase_ == 4) {
      return (HttpBody) request_;
    }
    return HttpBody.getDefaultInstance();
  }

  @Override
  public HttpBodyOrBuilder getRequestBodyOrBuilder() {
    if (requestCase_ == 4) {
      return (HttpBody) request_;
    }
    return HttpBody.getDefaultInstance();
  }

  public static final int RESPONSE_BODY_FIELD_NUMBER = 5;

  @Override
  public boolean hasResponseBody() {
    return requestCase_ == 5;
  }

  /**
   * Field 5 uses the same HttpBody type as field 4 and is distinguished only by requestCase_ being
   * 5.
   */
  @Override
  public HttpBody getResponseBody() {
    if (requestCase_ == 5) {
      return (HttpBody) request_;
    }
    return HttpBody.getDefaultInstance();
  }

  @Override
  public HttpBodyOrBuilder getResponseBodyOrBuilder() {
    if (requestCase_ == 5) {
      return (HttpBody) request_;
    }
    return HttpBody.getDefaultInstance();
  }

  public static final int REQUEST_TRAILERS_FIELD_NUMBER = 6;

  @Override
  public boolean hasRequestTrailers() {
    return requestCase_ == 6;
  }

  /**
   * Case 6 holds an HttpTrailers; request_ is cast only after the case is confirmed.
   */
  @Override
  public HttpTrailers getRequestTrailers() {
    if (requestCase_ == 6) {
      return (HttpTrailers) request_;
    }
    return HttpTrailers.getDefaultInstance();
  }

  @Override
  public HttpTrailersOrBuilder getRequestTrailersOrBuilder() {
    if (requestCase_ == 6) {
      return (HttpTrailers) request_;
    }
    return HttpTrailers.getDefaultInstance();
  }

  public static final int RESPONSE_TRAILERS_FIELD_NUMBER = 7;

  @Override
  public boolean hasResponseTrailers() {
    return requestCase_ == 7;
  }

  /**
   * Field 7 shares the HttpTrailers type with field 6; a mismatched case gives the default
   * instance, never null.
   */
  @Override
  public HttpTrailers getResponseTrailers() {
    if (requestCase_ == 7) {
      return (HttpTrailers) request_;
    }
    return HttpTrailers.getDefaultInstance();
  }

  @Override
  public HttpTrailersOrBuilder getResponseTrailersOrBuilder() {
    if (requestCase_ == 7) {
      return (HttpTrailers) request_;
    }
    return HttpTrailers.getDefaultInstance();
  }

  /**
   * Stays null until a builder sets it; presence is taken from bit 0x1, not from the null check,
   * and the getters substitute the default instance.
   */
  public static final int METADATA_CONTEXT_FIELD_NUMBER = 8;
  private Metadata metadataContext_;

  @Override
  public boolean hasMetadataContext() {
    // A message field explicitly set to an empty Metadata is still present here and is still
    // written as field 8.
    return ((bitField0_ & 0x00000001) != 0);
  }

  @Override
  public Metadata getMetadataContext() {
    return metadataContext_ == null ? Metadata.getDefaultInstance() : metadataContext_;
  }

  @Override
  public MetadataOrBuilder getMetadataContextOrBuilder() {
    return metadataContext_ == null ? Metadata.getDefaultInstance() : metadataContext_;
  }

  public static final int ATTRIBUTES_FIELD_NUMBER = 9;

  /**
   * Holder class so the map-entry prototype is created only when the attributes map is first used.
   * The prototype describes each entry as a nested message with a string key and a Struct value,
   * and supplies their default values.
   */
  private static final class AttributesDefaultEntryHolder {
    static final MapEntry<String, Struct> defaultEntry =
        MapEntry.<String, Struct>newDefaultInstance(
            ExternalProcessorProto
                .internal_static_envoy_service_ext_proc_v3_ProcessingRequest_AttributesEntry_descriptor,
            WireFormat.FieldType.STRING,
            "",
            WireFormat.FieldType.MESSAGE,
            Struct.getDefaultInstance());
  }

  /**
   * Null until a builder supplies a map; internalGetAttributes hides that by handing out an empty
   * field.
   */
  private MapField<String, Struct> attributes_;

  /**
   * Returns a shared empty map field when none was set rather than allocating one, so reads on an
   * unset map cost nothing.
   */
  private MapField<String, Struct> internalGetAttributes() {
    if (attributes_ == null) {
      return MapField.emptyMapField(AttributesDefaultEntryHolder.defaultEntry);
    }
    return attributes_;
  }

  /**
   * Counts distinct keys; duplicate keys seen while parsing have already collapsed to the last
   * value.
   */
  @Override
  public int getAttributesCount() {
    return internalGetAttributes().getMap().size();
  }

  /**
   * Null keys are rejected explicitly because the map forbids them and a silent false would hide
   * the caller's mistake.
   */
  @Override
  public boolean containsAttributes(String key) {
    if (key == null) {
      throw new NullPointerException("map key");
    }
    return internalGetAttributes().getMap().containsKey(key);
  }
  /** Use {@link #getAttributesMap()} instead. */
  @Override
  @Deprecated
  public Map<String, Struct> getAttributes() {
    return getAttributesMap();
  }

  @Override
  public java.util.Map<String, Struct> getAttributesMap() {
    return internalGetAttributes().getMap();
  }

  /**
   * Checks containsKey before get, so the supplied default is returned only for absent keys and a
   * stored Struct is never replaced by it.
   */
  @Override
  public /* nullable */ Struct getAttributesOrDefault(
      String key,
      /* nullable */
      Struct defaultValue) {
    if (key == null) {
      throw new NullPointerException("map key");
    }
    java.util.Map<String, Struct> map = internalGetAttributes().getMap();
    return map.containsKey(key) ? map.get(key) : defaultValue;
  }

  /**
   * An absent key raises IllegalArgumentException without a message; callers needing a fallback
   * should use getAttributesOrDefault instead.
   */
  @Override
  public Struct getAttributesOrThrow(String key) {
    if (key == null) {
      throw new NullPointerException("map key");
    }
    java.util.Map<String, Struct> map = internalGetAttributes().getMap();
    if (!map.containsKey(key)) {
      throw new IllegalArgumentException();
    }
    return map.get(key);
  }

  public static final int OBSERVABILITY_MODE_FIELD_NUMBER = 10;
  /**
   * Implicit presence: false is the default and is never written, so there is no way to record an
   * explicit false on the wire.
   */
  private boolean observabilityMode_ = false;

  @Override
  public boolean getObservabilityMode() {
    return observabilityMode_;
  }

  public static final int PROTOCOL_CONFIG_FIELD_NUMBER = 11;
  /**
   * Null until set; presence comes from bit 0x2 and the getters fall back to the default instance.
   */
  private ProtocolConfiguration protocolConfig_;

  @Override
  public boolean hasProtocolConfig() {
    return ((bitField0_ & 0x00000002) != 0);
  }

  @Override
  public ProtocolConfiguration getProtocolConfig() {
    return protocolConfig_ == null
        ? ProtocolConfiguration.getDefaultInstance()
        : protocolConfig_;
  }

  @Override
  public ProtocolConfigurationOrBuilder getProtocolConfigOrBuilder() {
    return protocolConfig_ == null
        ? ProtocolConfiguration.getDefaultInstance()
        : protocolConfig_;
  }

  public static final int FLOW_CONTROL_INIT_FIELD_NUMBER = 12;
  /**
   * Null until set; bit 0x4 records presence independently of the nested message's own field
   * values.
   */
  private FlowControlInit flowControlInit_;

  @Override
  public boolean hasFlowControlInit() {
    return ((bitField0_ & 0x00000004) != 0);
  }

  @Override
  public FlowControlInit getFlowControlInit() {
    return flowControlInit_ == null
        ? FlowControlInit.getDefaultInstance()
        : flowControlInit_;
  }

  @Override
  public FlowControlInitOrBuilder getFlowControlInitOrBuilder() {
    return flowControlInit_ == null
        ? FlowControlInit.getDefaultInstance()
        : flowControlInit_;
  }

  public static final int CLIENT_WINDOW_UPDATE_FIELD_NUMBER = 13;
  /**
   * Null until set; bit 0x8 decides presence, so a present but all-zero ClientWindowUpdate still
   * goes on the wire as an empty field 13.
   */
  private ClientWindowUpdate clientWindowUpdate_;

  @Override
  public boolean hasClientWindowUpdate() {
    return ((bitField0_ & 0x00000008) != 0);
  }

  @Override
  public ClientWindowUpdate getClientWindowUpdate() {
    return clientWindowUpdate_ == null
        ? ClientWindowUpdate.getDefaultInstance()
        : clientWindowUpdate_;
  }

  @Override
  public ClientWindowUpdateOrBuilder getClientWindowUpdateOrBuilder() {
    return clientWindowUpdate_ == null
        ? ClientWindowUpdate.getDefaultInstance()
        : clientWindowUpdate_;
  }

  /**
   * Memo for isInitialized; this message has no required fields, so it only ever goes from -1 to
   * 1.
   */
  private byte memoizedIsInitialized = -1;

  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) {
      return true;
    }
    if (isInitialized == 0) {
      return false;
    }

    memoizedIsInitialized = 1;
    return true;
  }

  /**
   * Fields go out in ascending number order. At most one of the six oneof branches can match,
   * because requestCase_ holds a single value.
   */
  @Override
  public void writeTo(CodedOutputStream output) throws IOException {
    if (requestCase_ == 2) {
      output.writeMessage(2, (HttpHeaders) request_);
    }
    if (requestCase_ == 3) {
      output.writeMessage(3, (HttpHeaders) request_);
    }
    if (requestCase_ == 4) {
      output.writeMessage(4, (HttpBody) request_);
    }
    if (requestCase_ == 5) {
      output.writeMessage(5, (HttpBody) request_);
    }
    if (requestCase_ == 6) {
      output.writeMessage(6, (HttpTrailers) request_);
    }
    if (requestCase_ == 7) {
      output.writeMessage(7, (HttpTrailers) request_);
    }
    // Message fields are written whenever their presence bit is set, even if the value is the
    // empty default: an empty Metadata costs 2 bytes (tag 66 and a zero length).
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeMessage(8, getMetadataContext());
    }
    // Each map entry is written as its own field-9 record holding the key and value, so a map with
    // three keys produces three separate records.
    GeneratedMessageV3.serializeStringMapTo(
        output,
        internalGetAttributes(),
        AttributesDefaultEntryHolder.defaultEntry,
        9);
    // Only true is written; false is the default and is omitted.
    if (observabilityMode_ != false) {
      output.writeBool(10, observabilityMode_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      output.writeMessage(11, getProtocolConfig());
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      output.writeMessage(12, getFlowControlInit());
    }
    if (((bitField0_ & 0x00000008) != 0)) {
      output.writeMessage(13, getClientWindowUpdate());
    }
    // Unknown fields are emitted last so data this schema does not know about still survives
    // re-serialization.
    getUnknownFields().writeTo(output);
  }

  /**
   * Must add up exactly what writeTo emits, field by field; the result is cached in memoizedSize.
   */
  @Override
  public int getSerializedSize() {
    int size = memoizedSize;
    if (size != -1) {
      return size;
    }

    size = 0;
    // computeMessageSize counts tag, length varint and body. An HttpHeaders whose body is 10 bytes
    // adds 1 + 1 + 10 = 12.
    if (requestCase_ == 2) {
      size +=
          CodedOutputStream.computeMessageSize(2, (HttpHeaders) request_);
    }
    if (requestCase_ == 3) {
      size +=
          CodedOutputStream.computeMessageSize(3, (HttpHeaders) request_);
    }
    if (requestCase_ == 4) {
      size +=
          CodedOutputStream.computeMessageSize(4, (HttpBody) request_);
    }
    if (requestCase_ == 5) {
      size +=
          CodedOutputStream.computeMessageSize(5, (HttpBody) request_);
    }
    if (requestCase_ == 6) {
      size +=
          CodedOutputStream.computeMessageSize(6, (HttpTrailers) request_);
    }
    if (requestCase_ == 7) {
      size +=
          CodedOutputStream.computeMessageSize(7, (HttpTrailers) request_);
    }
    if (((bitField0_ & 0x00000001) != 0)) {
      size += CodedOutputStream.computeMessageSize(8, getMetadataContext());
    }
    // Each entry is measured by building a real MapEntry, mirroring how serializeStringMapTo
    // writes it; the cost grows with the number of entries.
    for (java.util.Map.Entry<String, Struct> entry : internalGetAttributes().getMap().entrySet()) {
      MapEntry<String, Struct> attributes__ =
          AttributesDefaultEntryHolder.defaultEntry
              .newBuilderForType()
              .setKey(entry.getKey())
              .setValue(entry.getValue())
              .build();
      size += CodedOutputStream.computeMessageSize(9, attributes__);
    }
    // A true flag adds 2 bytes: a 1-byte tag (80) and a 1-byte value.
    if (observabilityMode_ != false) {
      size += CodedOutputStream.computeBoolSize(10, observabilityMode_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += CodedOutputStream.computeMessageSize(11, getProtocolConfig());
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      size += CodedOutputStream.computeMessageSize(12, getFlowControlInit());
    }
    if (((bitField0_ & 0x00000008) != 0)) {
      size += CodedOutputStream.computeMessageSize(13, getClientWindowUpdate());
    }
    size += getUnknownFields().getSerializedSize();
    memoizedSize = size;
    return size;
  }

  /**
   * For message fields presence is compared before value, so a field set to an empty message is
   * not equal to one left unset. The oneof case is then compared and only the active member's
   * value checked.
   */
  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof ProcessingRequest)) {
      return super.equals(obj);
    }
    ProcessingRequest other = (ProcessingRequest) obj;

    if (hasMetadataContext() != other.hasMetadataContext()) {
      return false;
    }
    if (hasMetadataContext()) {
      if (!getMetadataContext().equals(other.getMetadataContext())) {
        return false;
      }
    }
    // The attribute maps are compared as whole map fields, so key order does not matter but every
    // key and value must match.
    if (!internalGetAttributes().equals(other.internalGetAttributes())) {
      return false;
    }
    if (getObservabilityMode() != other.getObservabilityMode()) {
      return false;
    }
    if (hasProtocolConfig() != other.hasProtocolConfig()) {
      return false;
    }
    if (hasProtocolConfig()) {
      if (!getProtocolConfig().equals(other.getProtocolConfig())) {
        return false;
      }
    }
    if (hasFlowControlInit() != other.hasFlowControlInit()) {
      return false;
    }
    if (hasFlowControlInit()) {
      if (!getFlowControlInit().equals(other.getFlowControlInit())) {
        return false;
      }
    }
    if (hasClientWindowUpdate() != other.hasClientWindowUpdate()) {
      return false;
    }
    if (hasClientWindowUpdate()) {
      if (!getClientWindowUpdate().equals(other.getClientWindowUpdate())) {
        return false;
      }
    }
    // Both cases are non-null, because requestCase_ only ever holds 0 or 2 to 7, so calling equals
    // on them is safe.
    if (!getRequestCase().equals(other.getRequestCase())) {
      return false;
    }
    // The cases already match, so only the active member is compared; case 0 has nothing further
    // to check.
    switch (requestCase_) {
      case 2:
        if (!getRequestHeaders()
            .equals(other.getRequestHeaders())) return false;
        break;
      case 3:
        if (!getResponseHeaders()
            .equals(other.getResponseHeaders())) return false;
        break;
      case 4:
        if (!getRequestBody()
            .equals(other.getRequestBody())) return false;
        break;
      case 5:
        if (!getResponseBody()
            .equals(other.getResponseBody())) return false;
        break;
      case 6:
        if (!getRequestTrailers()
            .equals(other.getRequestTrailers())) return false;
        break;
      case 7:
        if (!getResponseTrailers()
            .equals(other.getResponseTrailers())) return false;
        break;
      case 0:
      default:
    }
    if (!getUnknownFields().equals(other.getUnknownFields())) {
      return false;
    }
    return true;
  }

  /**
   * Only present fields and the non-empty map are mixed in, keeping the hash consistent with
   * equals. The flag is always mixed, so true and false hash differently.
   */
  @Override
  public int hashCode() {
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasMetadataContext()) {
      hash = (37 * hash) + METADATA_CONTEXT_FIELD_NUMBER;
      hash = (53 * hash) + getMetadataContext().hashCode();
    }
    // An empty map adds nothing, so a message with an empty map hashes the same as one whose map
    // was never set; equals also treats them as equal because both see an empty map.
    if (!internalGetAttributes().getMap().isEmpty()) {
      hash = (37 * hash) + ATTRIBUTES_FIELD_NUMBER;
      hash = (53 * hash) + internalGetAttributes().hashCode();
    }
    hash = (37 * hash) + OBSERVABILITY_MODE_FIELD_NUMBER;
    hash = (53 * hash) + Internal.hashBoolean(getObservabilityMode());
    if (hasProtocolConfig()) {
      hash = (37 * hash) + PROTOCOL_CONFIG_FIELD_NUMBER;
      hash = (53 * hash) + getProtocolConfig().hashCode();
    }
    if (hasFlowControlInit()) {
      hash = (37 * hash) + FLOW_CONTROL_INIT_FIELD_NUMBER;
      hash = (53 * hash) + getFlowControlInit().hashCode();
    }
    if (hasClientWindowUpdate()) {
      hash = (37 * hash) + CLIENT_WINDOW_UPDATE_FIELD_NUMBER;
      hash = (53 * hash) + getClientWindowUpdate().hashCode();
    }
    // Mixes in the active member's field number before its value, so the same HttpHeaders stored
    // as request versus response headers produces different hashes.
    switch (requestCase_) {
      case 2:
        hash = (37 * hash) + REQUEST_HEADERS_FIELD_NUMBER;
        hash = (53 * hash) + getRequestHeaders().hashCode();
        break;
      case 3:
        hash = (37 * hash) + RESPONSE_HEADERS_FIELD_NUMBER;
        hash = (53 * hash) + getResponseHeaders().hashCode();
        break;
      case 4:
        hash = (37 * hash) + REQUEST_BODY_FIELD_NUMBER;
        hash = (53 * hash) + getRequestBody().hashCode();
        break;
      case 5:
        hash = (37 * hash) + RESPONSE_BODY_FIELD_NUMBER;
        hash = (53 * hash) + getResponseBody().hashCode();
        break;
      case 6:
        hash = (37 * hash) + REQUEST_TRAILERS_FIELD_NUMBER;
        hash = (53 * hash) + getRequestTrailers().hashCode();
        break;
      case 7:
        hash = (37 * hash) + RESPONSE_TRAILERS_FIELD_NUMBER;
        hash = (53 * hash) + getResponseTrailers().hashCode();
        break;
      case 0:
      default:
    }
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * Every parse entry point delegates to the single PARSER, which builds through
   * Builder.mergeFrom.
   */
  public static ProcessingRequest parseFrom(ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }

  public static ProcessingRequest parseFrom(
      ByteBuffer data, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }

  public static ProcessingRequest parseFrom(ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }

  public static ProcessingRequest parseFrom(
      ByteString data, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }

  public static ProcessingRequest parseFrom(byte[] data) throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }

  public static ProcessingRequest parseFrom(
      byte[] data, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }

  /**
   * The InputStream and CodedInputStream variants go through parseWithIOException so that real I/O
   * errors keep their type.
   */
  public static ProcessingRequest parseFrom(InputStream input) throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
  }

  public static ProcessingRequest parseFrom(
      InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }

  /**
   * Expects a varint byte count before the body, the framing used when several messages share one
   * stream.
   */
  public static ProcessingRequest parseDelimitedFrom(InputStream input) throws IOException {
    return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
  }

  public static ProcessingRequest parseDelimitedFrom(
      InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
    return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }

  public static ProcessingRequest parseFrom(CodedInputStream input) throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
  }

  public static ProcessingRequest parseFrom(
      CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() {
    return newBuilder();
  }

  /**
   * An empty builder obtained from the default instance without any merge.
   */
  public static Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }

  /**
   * Equivalent to newBuilder().mergeFrom(prototype): presence-tracked fields are copied only when
   * present, and the map is always merged.
   */
  public static Builder newBuilder(ProcessingRequest prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }

  /**
   * The default instance needs no merge; any other instance is fully copied so later builder edits
   * cannot touch this immutable message.
   */
  @Override
  public Builder toBuilder() {
    return this == DEFAULT_INSTANCE ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(BuilderParent parent) {
    Builder builder = new Builder(parent);
    return builder;
  }

  /**
   * Mutable builder. Each singular message field lives either as a plain value or inside a lazily
   * created SingleFieldBuilderV3, never both at once. Oneof members share request_ and
   * requestCase_ but each has its own lazily created field builder.
   */
  public static final class Builder extends GeneratedMessageV3.Builder<Builder>
      implements ProcessingRequestOrBuilder {
    public static final Descriptors.Descriptor getDescriptor() {
      return ExternalProcessorProto
          .internal_static_envoy_service_ext_proc_v3_ProcessingRequest_descriptor;
    }

    /**
     * Read-only map reflection: returns the builder's map without marking it present.
     */
    @SuppressWarnings({"rawtypes"})
    @Override
    protected MapFieldReflectionAccessor internalGetMapFieldReflection(int number) {
      switch (number) {
        case 9:
          return internalGetAttributes();
        default:
          throw new RuntimeException("Invalid map field number: " + number);
      }
    }

    /**
     * Mutable map reflection goes through internalGetMutableAttributes, which creates the map if
     * needed and sets presence bit 0x80.
     */
    @SuppressWarnings({"rawtypes"})
    @Override
    protected MapFieldReflectionAccessor internalGetMutableMapFieldReflection(int number) {
      switch (number) {
        case 9:
          return internalGetMutableAttributes();
        default:
          throw new RuntimeException("Invalid map field number: " + number);
      }
    }

    @Override
    protected FieldAccessorTable internalGetFieldAccessorTable() {
      return ExternalProcessorProto
          .internal_static_envoy_service_ext_proc_v3_ProcessingRequest_fieldAccessorTable
          .ensureFieldAccessorsInitialized(ProcessingRequest.class, Builder.class);
    }

    /**
     * Both constructors may create nested field builders eagerly, depending on a flag in the base
     * class.
     */
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }

    /**
     * When the base class's alwaysUseFieldBuilders flag is set, the four singular message fields
     * get field builders immediately instead of on first use; the oneof members are not affected.
     */
    private void maybeForceBuilderInitialization() {
      if (ProcessingRequest.alwaysUseFieldBuilders) {
        getMetadataContextFieldBuilder();
        getProtocolConfigFieldBuilder();
        getFlowControlInitFieldBuilder();
        getClientWindowUpdateFieldBuilder();
      }
    }

    /**
     * Oneof field builders are cleared but kept for reuse, whereas the four singular field
     * builders are disposed and dropped. requestCase_ and request_ are reset at the end, so no
     * member is active afterwards.
     */
    @Override
    public Builder clear() {
      super.clear();
      bitField0_ = 0;
      if (requestHeadersBuilder_ != null) {
        requestHeadersBuilder_.clear();
      }
      if (responseHeadersBuilder_ != null) {
        responseHeadersBuilder_.clear();
      }
      if (requestBodyBuilder_ != null) {
        requestBodyBuilder_.clear();
      }
      if (responseBodyBuilder_ != null) {
        responseBodyBuilder_.clear();
      }
      if (requestTrailersBuilder_ != null) {
        requestTrailersBuilder_.clear();
      }
      if (responseTrailersBuilder_ != null) {
        responseTrailersBuilder_.clear();
      }
      metadataContext_ = null;
      if (metadataContextBuilder_ != null) {
        metadataContextBuilder_.dispose();
        metadataContextBuilder_ = null;
      }
      // Clearing goes through the mutable accessor, which creates an empty map if none existed.
      internalGetMutableAttributes().clear();
      observabilityMode_ = false;
      protocolConfig_ = null;
      if (protocolConfigBuilder_ != null) {
        protocolConfigBuilder_.dispose();
        protocolConfigBuilder_ = null;
      }
      flowControlInit_ = null;
      if (flowControlInitBuilder_ != null) {
        flowControlInitBuilder_.dispose();
        flowControlInitBuilder_ = null;
      }
      clientWindowUpdate_ = null;
      if (clientWindowUpdateBuilder_ != null) {
        clientWindowUpdateBuilder_.dispose();
        clientWindowUpdateBuilder_ = null;
      }
      requestCase_ = 0;
      request_ = null;
      return this;
    }

    @Override
    public Descriptors.Descriptor getDescriptorForType() {
      return ExternalProcessorProto
          .internal_static_envoy_service_ext_proc_v3_ProcessingRequest_descriptor;
    }

    @Override
    public ProcessingRequest getDefaultInstanceForType() {
      return ProcessingRequest.getDefaultInstance();
    }

    /**
     * Never throws here, because isInitialized is unconditionally true for this builder.
     */
    @Override
    public ProcessingRequest build() {
      ProcessingRequest result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    /**
     * Singular fields are copied first (only when some presence bit is set), then the oneof is
     * always copied, then onBuilt notifies any parent builder.
     */
    @Override
    public ProcessingRequest buildPartial() {
      ProcessingRequest result = new ProcessingRequest(this);
      if (bitField0_ != 0) {
        buildPartial0(result);
      }
      buildPartialOneofs(result);
      onBuilt();
      return result;
    }

    // Builder presence bits 0x40..0x800 map onto the message's bits 0x1..0x8.
    private void buildPartial0(ProcessingRequest result) {
      // The oneof members set no bits here; their presence is requestCase_. Example: builder bits
      // 0x440 (metadata plus flow control) become message bits 0x1 | 0x4 = 0x5.
      int from_bitField0_ = bitField0_;
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000040) != 0)) {
        // A field builder, when present, owns the current value, so it is built here; otherwise
        // the plain value is used as is.
        result.metadataContext_ =
            metadataContextBuilder_ == null ? metadataContext_ : metadataContextBuilder_.build();
        to_bitField0_ |= 0x00000001;
      }
      if (((from_bitField0_ & 0x00000080) != 0)) {
        // Maps have no message presence bit; an immutable copy of the builder map is stored
        // whenever bit 0x80 is set.
        result.attributes_ =
            internalGetAttributes()
                .build(AttributesDefaultEntryHolder.defaultEntry);
      }
      // The flag is copied only when it was touched; an untouched builder leaves the result's
      // false default.
      if (((from_bitField0_ & 0x00000100) != 0)) {
        result.observabilityMode_ = observabilityMode_;
      }
      if (((from_bitField0_ & 0x00000200) != 0)) {
        result.protocolConfig_ =
            protocolConfigBuilder_ == null ? protocolConfig_ : protocolConfigBuilder_.build();
        to_bitField0_ |= 0x00000002;
      }
      if (((from_bitField0_ & 0x00000400) != 0)) {
        result.flowControlInit_ =
            flowControlInitBuilder_ == null ? flowControlInit_ : flowControlInitBuilder_.build();
        to_bitField0_ |= 0x00000004;
      }
      if (((from_bitField0_ & 0x00000800) != 0)) {
        result.clientWindowUpdate_ =
            clientWindowUpdateBuilder_ == null
                ? clientWindowUpdate_
                : clientWindowUpdateBuilder_.build();
        to_bitField0_ |= 0x00000008;
      }
      // OR-ed into the result's bits, which start at 0 on a freshly constructed message.
      result.bitField0_ |= to_bitField0_;
    }

    /**
     * Copies the case and the plain value first. If the active member has a field builder, its
     * build replaces request_, which is null in that state because the field builder took
     * ownership of the value.
     */
    private void buildPartialOneofs(ProcessingRequest result) {
      result.requestCase_ = requestCase_;
      result.request_ = this.request_;
      if (requestCase_ == 2 && requestHeadersBuilder_ != null) {
        result.request_ = requestHeadersBuilder_.build();
      }
      if (requestCase_ == 3 && responseHeadersBuilder_ != null) {
        result.request_ = responseHeadersBuilder_.build();
      }
      if (requestCase_ == 4 && requestBodyBuilder_ != null) {
        result.request_ = requestBodyBuilder_.build();
      }
      if (requestCase_ == 5 && responseBodyBuilder_ != null) {
        result.request_ = responseBodyBuilder_.build();
      }
      if (requestCase_ == 6 && requestTrailersBuilder_ != null) {
        result.request_ = requestTrailersBuilder_.build();
      }
      if (requestCase_ == 7 && responseTrailersBuilder_ != null) {
        result.request_ = responseTrailersBuilder_.build();
      }
    }

    @Override
    public Builder clone() {
      return super.clone();
    }

    @Override
    public Builder setField(Descriptors.FieldDescriptor field, Object value) {
      return super.setField(field, value);
    }

    @Override
    public Builder clearField(Descriptors.FieldDescriptor field) {
      return super.clearField(field);
    }

    @Override
    public Builder clearOneof(Descriptors.OneofDescriptor oneof) {
      return super.clearOneof(oneof);
    }

    @Override
    public Builder setRepeatedField(
        Descriptors.FieldDescriptor field, int index, Object value) {
      return super.setRepeatedField(field, index, value);
    }

    @Override
    public Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value) {
      return super.addRepeatedField(field, value);
    }

    /**
     * Typed fast path for ProcessingRequest; any other Message goes through the base class's
     * reflective merge.
     */
    @Override
    public Builder mergeFrom(Message other) {
      if (other instanceof ProcessingRequest) {
        return mergeFrom((ProcessingRequest) other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    /**
     * Merging the default instance changes nothing. Otherwise present message fields are merged
     * recursively, map entries from other overwrite matching keys, and the flag is copied only
     * when true.
     */
    public Builder mergeFrom(ProcessingRequest other) {
      if (other == ProcessingRequest.getDefaultInstance()) {
        return this;
      }
      if (other.hasMetadataContext()) {
        mergeMetadataContext(other.getMetadataContext());
      }
      // Bit 0x80 ends up set even when other's map is empty, so buildPartial will copy an empty
      // map.
      internalGetMutableAttributes().mergeFrom(other.internalGetAttributes());
      bitField0_ |= 0x00000080;
      if (other.getObservabilityMode() != false) {
        setObservabilityMode(other.getObservabilityMode());
      }
      if (other.hasProtocolConfig()) {
        mergeProtocolConfig(other.getProtocolConfig());
      }
      if (other.hasFlowControlInit()) {
        mergeFlowControlInit(other.getFlowControlInit());
      }
      if (other.hasClientWindowUpdate()) {
        mergeClientWindowUpdate(other.getClientWindowUpdate());
      }
      // When other's member matches this builder's case the two values are merged; a different
      // member replaces whatever was active, and REQUEST_NOT_SET leaves the current oneof
      // untouched.
      switch (other.getRequestCase()) {
        case REQUEST_HEADERS:
          {
            mergeRequestHeaders(other.getRequestHeaders());
            break;
          }
        case RESPONSE_HEADERS:
          {
            mergeResponseHeaders(other.getResponseHeaders());
            break;
          }
        case REQUEST_BODY:
          {
            mergeRequestBody(other.getRequestBody());
            break;
          }
        case RESPONSE_BODY:
          {
            mergeResponseBody(other.getResponseBody());
            break;
          }
        case REQUEST_TRAILERS:
          {
            mergeRequestTrailers(other.getRequestTrailers());
            break;
          }
        case RESPONSE_TRAILERS:
          {
            mergeResponseTrailers(other.getResponseTrailers());
            break;
          }
        case REQUEST_NOT_SET:
          {
            break;
          }
      }
      // Unknown fields from other are added to those already held.
      this.mergeUnknownFields(other.getUnknownFields());
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      return true;
    }

    /**
     * Tags are field number times 8 plus wire type: 18 to 58 are oneof fields 2 to 7, 66 is
     * metadata, 74 a map entry, 80 the varint flag, 90 to 106 fields 11 to 13. A repeated message
     * field merges into the existing field builder, and a later oneof tag switches the active
     * member.
     */
    @Override
    public Builder mergeFrom(
        CodedInputStream input, ExtensionRegistryLite extensionRegistry)
        throws IOException {
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      try {
        boolean done = false;
        while (!done) {
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            case 18:
              {
                // Reading through the field builder merges into any value already present for this
                // member; getRequestHeadersFieldBuilder also makes 2 the active case before the
                // read.
                input.readMessage(getRequestHeadersFieldBuilder().getBuilder(), extensionRegistry);
                requestCase_ = 2;
                break;
              } // case 18
            case 26:
              {
                input.readMessage(
                    getResponseHeadersFieldBuilder().getBuilder(), extensionRegistry);
                requestCase_ = 3;
                break;
              } // case 26
            case 34:
              {
                input.readMessage(getRequestBodyFieldBuilder().getBuilder(), extensionRegistry);
                requestCase_ = 4;
                break;
              } // case 34
            case 42:
              {
                input.readMessage(getResponseBodyFieldBuilder().getBuilder(), extensionRegistry);
                requestCase_ = 5;
                break;
              } // case 42
            case 50:
              {
                input.readMessage(
                    getRequestTrailersFieldBuilder().getBuilder(), extensionRegistry);
                requestCase_ = 6;
                break;
              } // case 50
            case 58:
              {
                input.readMessage(
                    getResponseTrailersFieldBuilder().getBuilder(), extensionRegistry);
                requestCase_ = 7;
                break;
              } // case 58
            case 66:
              {
                // The field builder starts from the current metadata, so a second field-8 record
                // merges into the first rather than replacing it.
                input.readMessage(getMetadataContextFieldBuilder().getBuilder(), extensionRegistry);
                bitField0_ |= 0x00000040;
                break;
              } // case 66
            case 74:
              {
                // Each field-9 record is a small key/value message; putting it into the builder
                // map means a repeated key keeps the last value read.
                MapEntry<String, Struct> attributes__ =
                    input.readMessage(
                        AttributesDefaultEntryHolder.defaultEntry.getParserForType(),
                        extensionRegistry);
                internalGetMutableAttributes()
                    .ensureBuilderMap()
                    .put(attributes__.getKey(), attributes__.getValue());
                bitField0_ |= 0x00000080;
                break;
              } // case 74
            case 80:
              {
                // Repeated field-10 values simply overwrite, so the last one read wins.
                observabilityMode_ = input.readBool();
                bitField0_ |= 0x00000100;
                break;
              } // case 80
            case 90:
              {
                input.readMessage(getProtocolConfigFieldBuilder().getBuilder(), extensionRegistry);
                bitField0_ |= 0x00000200;
                break;
              } // case 90
            case 98:
              {
                input.readMessage(getFlowControlInitFieldBuilder().getBuilder(), extensionRegistry);
                bitField0_ |= 0x00000400;
                break;
              } // case 98
            case 106:
              {
                input.readMessage(
                    getClientWindowUpdateFieldBuilder().getBuilder(), extensionRegistry);
                bitField0_ |= 0x00000800;
                break;
              } // case 106
            default:
              {
                // Anything the schema does not know is kept as an unknown field; only an end-group
                // tag stops the loop here.
                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                  done = true; // was an endgroup tag
                }
                break;
              } // default:
          } // switch (tag)
        } // while (!done)
      } catch (InvalidProtocolBufferException e) {
        // An IOException hidden inside a protocol error is rethrown directly.
        throw e.unwrapIOException();
      } finally {
        // Fires even after a failure so a parent builder sees the fields already merged.
        onChanged();
      } // finally
      return this;
    }

    /**
     * Builder copy of the discriminator: 0 means no member; 2 to 7 names the member held in
     * request_ or in its field builder.
     */
    private int requestCase_ =
        0;
    /**
     * Plain value of the active member; null once that member's field builder has taken ownership.
     */
    private Object request_;

    @Override
    public RequestCase getRequestCase() {
      return RequestCase.forNumber(requestCase_);
    }

    /**
     * Resets only the discriminator and plain value; a member's field builder, if one was created,
     * stays allocated.
     */
    public Builder clearRequest() {
      requestCase_ = 0;
      request_ = null;
      onChanged();
      return this;
    }

    /**
     * Presence bits: 0x40 metadata, 0x80 attributes, 0x100 flag, 0x200 protocol config, 0x400 flow
     * control, 0x800 window update.
     */
    private int bitField0_;

    /**
     * Created lazily by getRequestHeadersFieldBuilder; while case 2 is active and this exists, it
     * owns the value and request_ is null.
     */
    private SingleFieldBuilderV3<
            HttpHeaders, HttpHeaders.Builder, HttpHeadersOrBuilder>
        requestHeadersBuilder_;

    @Override
    public boolean hasRequestHeaders() {
      return requestCase_ == 2;
    }

    /**
     * Reads from the field builder when one exists, otherwise from request_, and gives the default
     * instance whenever case 2 is not active.
     */
    @Override
    public HttpHeaders getRequestHeaders() {
      if (requestHeadersBuilder_ == null) {
        if (requestCase_ == 2) {
          return (HttpHeaders) request_;
        }
        return HttpHeaders.getDefaultInstance();
      } else {
        if (requestCase_ == 2) {
          return requestHeadersBuilder_.getMessage();
        }
        return HttpHeaders.getDefaultInstance();
      }
    }

    /**
     * Null is rejected only on the plain path; on the field-builder path the value is handed to
     * setMessage. Either way case 2 becomes active, displacing any other member.
     */
    public Builder setRequestHeaders(HttpHeaders value) {
      if (requestHeadersBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        request_ = value;
        onChanged();
      } else {
        requestHeadersBuilder_.setMessage(value);
      }
      requestCase_ = 2;
      return this;
    }

    /**
     * builderForValue is built right away, so later edits to that builder do not reach this field.
     */
    public Builder setRequestHeaders(HttpHeaders.Builder builderForValue) {
      if (requestHeadersBuilder_ == null) {
        request_ = builderForValue.build();
        onChanged();
      } else {
        requestHeadersBuilder_.setMessage(builderForValue.build());
      }
      requestCase_ = 2;
      return this;
    }

    /**
     * With case 2 already holding a non-default value, value is merged into a copy of it;
     * otherwise value simply replaces the member. The default-instance check is by identity, so an
     * equal but distinct empty message is still merged.
     */
    public Builder mergeRequestHeaders(HttpHeaders value) {
      if (requestHeadersBuilder_ == null) {
        if (requestCase_ == 2 && request_ != HttpHeaders.getDefaultInstance()) {
          request_ =
              HttpHeaders.newBuilder((HttpHeaders) request_)
                  .mergeFrom(value)
                  .buildPartial();
        } else {
          request_ = value;
        }
        onChanged();
      } else {
        if (requestCase_ == 2) {
          requestHeadersBuilder_.mergeFrom(value);
        } else {
          requestHeadersBuilder_.setMessage(value);
        }
      }
      requestCase_ = 2;
      return this;
    }

    /**
     * Does nothing to the oneof unless case 2 is active; an existing field builder is cleared
     * either way.
     */
    public Builder clearRequestHeaders() {
      if (requestHeadersBuilder_ == null) {
        if (requestCase_ == 2) {
          requestCase_ = 0;
          request_ = null;
          onChanged();
        }
      } else {
        if (requestCase_ == 2) {
          requestCase_ = 0;
          request_ = null;
        }
        requestHeadersBuilder_.clear();
      }
      return this;
    }

    /**
     * Calling this makes request headers the active member, discarding any other member's value,
     * even if the returned builder is never edited.
     */
    public HttpHeaders.Builder getRequestHeadersBuilder() {
      return getRequestHeadersFieldBuilder().getBuilder();
    }

    @Override
    public HttpHeadersOrBuilder getRequestHeadersOrBuilder() {
      if ((requestCase_ == 2) && (requestHeadersBuilder_ != null)) {
        return requestHeadersBuilder_.getMessageOrBuilder();
      } else {
        if (requestCase_ == 2) {
          return (HttpHeaders) request_;
        }
        return HttpHeaders.getDefaultInstance();
      }
    }

    /**
     * On first use the field builder is seeded with the current value (or the default when another
     * case was active); ownership then moves into it and request_ is nulled. Case 2 is set on
     * every call.
     */
    private SingleFieldBuilderV3<
            HttpHeaders, HttpHeaders.Builder, HttpHeadersOrBuilder>
        getRequestHeadersFieldBuilder() {
      if (requestHeadersBuilder_ == null) {
        if (!(requestCase_ == 2)) {
          request_ = HttpHeaders.getDefaultInstance();
        }
        requestHeadersBuilder_ =
            new SingleFieldBuilderV3<
                HttpHeaders, HttpHeaders.Builder, HttpHeadersOrBuilder>(
                (HttpHeaders) request_, getParentForChildren(), isClean());
        request_ = null;
      }
      requestCase_ = 2;
      onChanged();
      return requestHeadersBuilder_;
    }

    /**
     * Field builder for field 3; same ownership rule as request headers, with case 3.
     */
    private SingleFieldBuilderV3<
            HttpHeaders, HttpHeaders.Builder, HttpHeadersOrBuilder>
        responseHeadersBuilder_;

    @Override
    public boolean hasResponseHeaders() {
      return requestCase_ == 3;
    }

    /**
     * Case 3 selects between the field builder and request_; any other case yields the HttpHeaders
     * default.
     */
    @Override
    public HttpHeaders getResponseHeaders() {
      if (responseHeadersBuilder_ == null) {
        if (requestCase_ == 3) {
          return (HttpHeaders) request_;
        }
        return HttpHeaders.getDefaultInstance();
      } else {
        if (requestCase_ == 3) {
          return responseHeadersBuilder_.getMessage();
        }
        return HttpHeaders.getDefaultInstance();
      }
    }

    /**
     * Makes case 3 active, so a value previously set as request headers (case 2) is dropped.
     */
    public Builder setResponseHeaders(HttpHeaders value) {
      if (responseHeadersBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        request_ = value;
        onChanged();
      } else {
        responseHeadersBuilder_.setMessage(value);
      }
      requestCase_ = 3;
      return this;
    }

    public Builder setResponseHeaders(HttpHeaders.Builder builderForValue) {
      if (responseHeadersBuilder_ == null) {
        request_ = builderForValue.build();
        onChanged();
      } else {
        responseHeadersBuilder_.setMessage(builderForValue.build());
      }
      requestCase_ = 3;
      return this;
    }

    /**
     * Merges into the existing value only when case 3 holds a non-default message; from any other
     * case it overwrites.
     */
    public Builder mergeResponseHeaders(HttpHeaders value) {
      if (responseHeadersBuilder_ == null) {
        if (requestCase_ == 3 && request_ != HttpHeaders.getDefaultInstance()) {
          request_ =
              HttpHeaders.newBuilder((HttpHeaders) request_)
                  .mergeFrom(value)
                  .buildPartial();
        } else {
          request_ = value;
        }
        onChanged();
      } else {
        if (requestCase_ == 3) {
          responseHeadersBuilder_.mergeFrom(value);
        } else {
          responseHeadersBuilder_.setMessage(value);
        }
      }
      requestCase_ = 3;
      return this;
    }

    /**
     * Resets the oneof only when case 3 is active; other members are untouched.
     */
    public Builder clearResponseHeaders() {
      if (responseHeadersBuilder_ == null) {
        if (requestCase_ == 3) {
          requestCase_ = 0;
          request_ = null;
          onChanged();
        }
      } else {
        if (requestCase_ == 3) {
          requestCase_ = 0;
          request_ = null;
        }
        responseHeadersBuilder_.clear();
      }
      return this;
    }

    /**
     * Obtaining this builder switches the oneof to response headers.
     */
    public HttpHeaders.Builder getResponseHeadersBuilder() {
      return getResponseHeadersFieldBuilder().getBuilder();
    }

    @Override
    public HttpHeadersOrBuilder getResponseHeadersOrBuilder() {
      if ((requestCase_ == 3) && (responseHeadersBuilder_ != null)) {
        return responseHeadersBuilder_.getMessageOrBuilder();
      } else {
        if (requestCase_ == 3) {
          return (HttpHeaders) request_;
        }
        return HttpHeaders.getDefaultInstance();
      }
    }

    /**
     * Seeds from request_ only when case 3 was already active; otherwise the field builder starts
     * from an empty HttpHeaders.
     */
    private SingleFieldBuilderV3<
            HttpHeaders, HttpHeaders.Builder, HttpHeadersOrBuilder>
        getResponseHeadersFieldBuilder() {
      if (responseHeadersBuilder_ == null) {
        if (!(requestCase_ == 3)) {
          request_ = HttpHeaders.getDefaultInstance();
        }
        responseHeadersBuilder_ =
            new SingleFieldBuilderV3<
                HttpHeaders, HttpHeaders.Builder, HttpHeadersOrBuilder>(
                (HttpHeaders) request_, getParentForChildren(), isClean());
        request_ = null;
      }
      requestCase_ = 3;
      onChanged();
      return responseHeadersBuilder_;
    }

    /**
     * Field builder for field 4 (request body); present only after getRequestBodyFieldBuilder has
     * run.
     */
    private SingleFieldBuilderV3<HttpBody, HttpBody.Builder, HttpBodyOrBuilder>
        requestBodyBuilder_;

    @Override
    public boolean hasRequestBody() {
      return requestCase_ == 4;
    }

    /**
     * Returns the HttpBody default, not null, whenever case 4 is not active.
     */
    @Override
    public HttpBody getRequestBody() {
      if (requestBodyBuilder_ == null) {
        if (requestCase_ == 4) {
          return (HttpBody) request_;
        }
        return HttpBody.getDefaultInstance();
      } else {
        if (requestCase_ == 4) {
          return requestBodyBuilder_.getMessage();
        }
        return HttpBody.getDefaultInstance();
      }
    }

    /**
     * Replaces whatever member was active with this body and sets case 4.
     */
    public Builder setRequestBody(HttpBody value) {
      if (requestBodyBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        request_ = value;
        onChanged();
      } else {
        requestBodyBuilder_.setMessage(value);
      }
      requestCase_ = 4;
      return this;
    }

    public Builder setRequestBody(HttpBody.Builder builderForValue) {
      if (requestBodyBuilder_ == null) {
        request_ = builderForValue.build();
        onChanged();
      } else {
        requestBodyBuilder_.setMessage(builderForValue.build());
      }
      requestCase_ = 4;
      return this;
    }

    /**
     * Example: case 4 holding a body plus a merge keeps fields from both, with set fields of value
     * winning; case 2 active plus a merge simply stores value as the body.
     */
    public Builder mergeRequestBody(HttpBody value) {
      if (requestBodyBuilder_ == null) {
        if (requestCase_ == 4 && request_ != HttpBody.getDefaultInstance()) {
          request_ =
              HttpBody.newBuilder((HttpBody) request_)
                  .mergeFrom(value)
                  .buildPartial();
        } else {
          request_ = value;
        }
        onChanged();
      } else {
        if (requestCase_ == 4) {
          requestBodyBuilder_.mergeFrom(value);
        } else {
          requestBodyBuilder_.setMessage(value);
        }
      }
      requestCase_ = 4;
      return this;
    }

    /**
     * Clears the oneof only if request body is the active member.
     */
    public Builder clearRequestBody() {
      if (requestBodyBuilder_ == null) {
        if (requestCase_ == 4) {
          requestCase_ = 0;
          request_ = null;
          onChanged();
        }
      } else {
        if (requestCase_ == 4) {
          requestCase_ = 0;
          request_ = null;
        }
        requestBodyBuilder_.clear();
      }
      return this;
    }

    /**
     * Switches the oneof to request body as a side effect.
     */
    public HttpBody.Builder getRequestBodyBuilder() {
      return getRequestBodyFieldBuilder().getBuilder();
    }

    @Override
    public HttpBodyOrBuilder getRequestBodyOrBuilder() {
      if ((requestCase_ == 4) && (requestBodyBuilder_ != null)) {
        return requestBodyBuilder_.getMessageOrBuilder();
      } else {
        if (requestCase_ == 4) {
          return (HttpBody) request_;
        }
        return HttpBody.getDefaultInstance();
      }
    }

    /**
     * Ownership moves from request_ into the field builder on its first creation; afterwards
     * request_ stays null while case 4 is active.
     */
    private SingleFieldBuilderV3<HttpBody, HttpBody.Builder, HttpBodyOrBuilder>
        getRequestBodyFieldBuilder() {
      if (requestBodyBuilder_ == null) {
        if (!(requestCase_ == 4)) {
          request_ = HttpBody.getDefaultInstance();
        }
        requestBodyBuilder_ =
            new SingleFieldBuilderV3<HttpBody, HttpBody.Builder, HttpBodyOrBuilder>(
                (HttpBody) request_, getParentForChildren(), isClean());
        request_ = null;
      }
      requestCase_ = 4;
      onChanged();
      return requestBodyBuilder_;
    }

    /**
     * Field builder for field 5 (response body), created on demand.
     */
    private SingleFieldBuilderV3<HttpBody, HttpBody.Builder, HttpBodyOrBuilder>
        responseBodyBuilder_;

    @Override
    public boolean hasResponseBody() {
      return requestCase_ == 5;
    }

    /**
     * Case 5 only; the plain and field-builder paths both fall back to the HttpBody default.
     */
    @Override
    public HttpBody getResponseBody() {
      if (responseBodyBuilder_ == null) {
        if (requestCase_ == 5) {
          return (HttpBody) request_;
        }
        return HttpBody.getDefaultInstance();
      } else {
        if (requestCase_ == 5) {
          return responseBodyBuilder_.getMessage();
        }
        return HttpBody.getDefaultInstance();
      }
    }

    /**
     * Setting response body makes it the active member, displacing a request body or headers.
     */
    public Builder setResponseBody(HttpBody value) {
      if (responseBodyBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        request_ = value;
        onChanged();
      } else {
        responseBodyBuilder_.setMessage(value);
      }
      requestCase_ = 5;
      return this;
    }

    public Builder setResponseBody(HttpBody.Builder builderForValue) {
      if (responseBodyBuilder_ == null) {
        request_ = builderForValue.build();
        onChanged();
      } else {
        responseBodyBuilder_.setMessage(builderForValue.build());
      }
      requestCase_ = 5;
      return this;
    }

    /**
     * Merges only into an existing non-default response body; otherwise value becomes the member.
     */
    public Builder mergeResponseBody(HttpBody value) {
      if (responseBodyBuilder_ == null) {
        if (requestCase_ == 5 && request_ != HttpBody.getDefaultInstance()) {
          request_ =
              HttpBody.newBuilder((HttpBody) request_)
                  .mergeFrom(value)
                  .buildPartial();
        } else {
          request_ = value;
        }
        onChanged();
      } else {
        if (requestCase_ == 5) {
          responseBodyBuilder_.mergeFrom(value);
        } else {
          responseBodyBuilder_.setMessage(value);
        }
      }
      requestCase_ = 5;
      return this;
    }

    /**
     * No-op on the oneof unless case 5 is active.
     */
    public Builder clearResponseBody() {
      if (responseBodyBuilder_ == null) {
        if (requestCase_ == 5) {
          requestCase_ = 0;
          request_ = null;
          onChanged();
        }
      } else {
        if (requestCase_ == 5) {
          requestCase_ = 0;
          request_ = null;
        }
        responseBodyBuilder_.clear();
      }
      return this;
    }

    /**
     * Selects response body as the active member.
     */
    public HttpBody.Builder getResponseBodyBuilder() {
      return getResponseBodyFieldBuilder().getBuilder();
    }

    @Override
    public HttpBodyOrBuilder getResponseBodyOrBuilder() {
      if ((requestCase_ == 5) && (responseBodyBuilder_ != null)) {
        return responseBodyBuilder_.getMessageOrBuilder();
      } else {
        if (requestCase_ == 5) {
          return (HttpBody) request_;
        }
        return HttpBody.getDefaultInstance();
      }
    }

    /**
     * Starts from an empty HttpBody unless case 5 was already active.
     */
    private SingleFieldBuilderV3<HttpBody, HttpBody.Builder, HttpBodyOrBuilder>
        getResponseBodyFieldBuilder() {
      if (responseBodyBuilder_ == null) {
        if (!(requestCase_ == 5)) {
          request_ = HttpBody.getDefaultInstance();
        }
        responseBodyBuilder_ =
            new SingleFieldBuilderV3<HttpBody, HttpBody.Builder, HttpBodyOrBuilder>(
                (HttpBody) request_, getParentForChildren(), isClean());
        request_ = null;
      }
      requestCase_ = 5;
      onChanged();
      return responseBodyBuilder_;
    }

    /**
     * Field builder for field 6 (request trailers).
     */
    private SingleFieldBuilderV3<
            HttpTrailers, HttpTrailers.Builder, HttpTrailersOrBuilder>
        requestTrailersBuilder_;

    @Override
    public boolean hasRequestTrailers() {
      return requestCase_ == 6;
    }

    /**
     * Outside case 6 this returns the HttpTrailers default instance.
     */
    @Override
    public HttpTrailers getRequestTrailers() {
      if (requestTrailersBuilder_ == null) {
        if (requestCase_ == 6) {
          return (HttpTrailers) request_;
        }
        return HttpTrailers.getDefaultInstance();
      } else {
        if (requestCase_ == 6) {
          return requestTrailersBuilder_.getMessage();
        }
        return HttpTrailers.getDefaultInstance();
      }
    }

    /**
     * Activates case 6 and stores value, replacing any other member.
     */
    public Builder setRequestTrailers(HttpTrailers value) {
      if (requestTrailersBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        request_ = value;
        onChanged();
      } else {
        requestTrailersBuilder_.setMessage(value);
      }
      requestCase_ = 6;
      return this;
    }

    public Builder setRequestTrailers(HttpTrailers.Builder builderForValue) {
      if (requestTrailersBuilder_ == null) {
        request_ = builderForValue.build();
        onChanged();
      } else {
        requestTrailersBuilder_.setMessage(builderForValue.build());
      }
      requestCase_ = 6;
      return this;
    }

    /**
     * Combines with an existing non-default request trailer; otherwise stores value outright.
     */
    public Builder mergeRequestTrailers(HttpTrailers value) {
      if (requestTrailersBuilder_ == null) {
        if (requestCase_ == 6 && request_ != HttpTrailers.getDefaultInstance()) {
          request_ =
              HttpTrailers.newBuilder((HttpTrailers) request_)
                  .mergeFrom(value)
                  .buildPartial();
        } else {
          request_ = value;
        }
        onChanged();
      } else {
        if (requestCase_ == 6) {
          requestTrailersBuilder_.mergeFrom(value);
        } else {
          requestTrailersBuilder_.setMessage(value);
        }
      }
      requestCase_ = 6;
      return this;
    }

    /**
     * Leaves other members alone when case 6 is not active.
     */
    public Builder clearRequestTrailers() {
      if (requestTrailersBuilder_ == null) {
        if (requestCase_ == 6) {
          requestCase_ = 0;
          request_ = null;
          onChanged();
        }
      } else {
        if (requestCase_ == 6) {
          requestCase_ = 0;
          request_ = null;
        }
        requestTrailersBuilder_.clear();
      }
      return this;
    }

    /**
     * Makes request trailers the active member.
     */
    public HttpTrailers.Builder getRequestTrailersBuilder() {
      return getRequestTrailersFieldBuilder().getBuilder();
    }

    @Override
    public HttpTrailersOrBuilder getRequestTrailersOrBuilder() {
      if ((requestCase_ == 6) && (requestTrailersBuilder_ != null)) {
        return requestTrailersBuilder_.getMessageOrBuilder();
      } else {
        if (requestCase_ == 6) {
          return (HttpTrailers) request_;
        }
        return HttpTrailers.getDefaultInstance();
      }
    }

    /**
     * Seeds with the stored trailers only when case 6 was active, else with an empty message.
     */
    private SingleFieldBuilderV3<
            HttpTrailers, HttpTrailers.Builder, HttpTrailersOrBuilder>
        getRequestTrailersFieldBuilder() {
      if (requestTrailersBuilder_ == null) {
        if (!(requestCase_ == 6)) {
          request_ = HttpTrailers.getDefaultInstance();
        }
        requestTrailersBuilder_ =
            new SingleFieldBuilderV3<
                HttpTrailers, HttpTrailers.Builder, HttpTrailersOrBuilder>(
                (HttpTrailers) request_, getParentForChildren(), isClean());
        request_ = null;
      }
      requestCase_ = 6;
      onChanged();
      return requestTrailersBuilder_;
    }

    /**
     * Field builder for field 7 (response trailers).
     */
    private SingleFieldBuilderV3<
            HttpTrailers, HttpTrailers.Builder, HttpTrailersOrBuilder>
        responseTrailersBuilder_;

    @Override
    public boolean hasResponseTrailers() {
      return requestCase_ == 7;
    }

    /**
     * Outside case 7 the HttpTrailers default is returned.
     */
    @Override
    public HttpTrailers getResponseTrailers() {
      if (responseTrailersBuilder_ == null) {
        if (requestCase_ == 7) {
          return (HttpTrailers) request_;
        }
        return HttpTrailers.getDefaultInstance();
      } else {
        if (requestCase_ == 7) {
          return responseTrailersBuilder_.getMessage();
        }
        return HttpTrailers.getDefaultInstance();
      }
    }

    /**
     * Sets case 7, overwriting whichever member was active.
     */
    public Builder setResponseTrailers(HttpTrailers value) {
      if (responseTrailersBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        request_ = value;
        onChanged();
      } else {
        responseTrailersBuilder_.setMessage(value);
      }
      requestCase_ = 7;
      return this;
    }

    public Builder setResponseTrailers(HttpTrailers.Builder builderForValue) {
      if (responseTrailersBuilder_ == null) {
        request_ = builderForValue.build();
        onChanged();
      } else {
        responseTrailersBuilder_.setMessage(builderForValue.build());
      }
      requestCase_ = 7;
      return this;
    }

    /**
     * Merges into a non-default response trailer already held under case 7; otherwise value
     * replaces the member.
     */
    public Builder mergeResponseTrailers(HttpTrailers value) {
      if (responseTrailersBuilder_ == null) {
        if (requestCase_ == 7 && request_ != HttpTrailers.getDefaultInstance()) {
          request_ =
              HttpTrailers.newBuilder((HttpTrailers) request_)
                  .mergeFrom(value)
                  .buildPartial();
        } else {
          request_ = value;
        }
        onChanged();
      } else {
        if (requestCase_ == 7) {
          responseTrailersBuilder_.mergeFrom(value);
        } else {
          responseTrailersBuilder_.setMessage(value);
        }
      }
      requestCase_ = 7;
      return this;
    }

    /**
     * Only an active case 7 is reset; the field builder is cleared regardless.
     */
    public Builder clearResponseTrailers() {
      if (responseTrailersBuilder_ == null) {
        if (requestCase_ == 7) {
          requestCase_ = 0;
          request_ = null;
          onChanged();
        }
      } else {
        if (requestCase_ == 7) {
          requestCase_ = 0;
          request_ = null;
        }
        responseTrailersBuilder_.clear();
      }
      return this;
    }

    /**
     * Switches the oneof to response trailers before returning the builder.
     */
    public HttpTrailers.Builder getResponseTrailersBuilder() {
      return getResponseTrailersFieldBuilder().getBuilder();
    }

    @Override
    public HttpTrailersOrBuilder getResponseTrailersOrBuilder() {
      if ((requestCase_ == 7) && (responseTrailersBuilder_ != null)) {
        return responseTrailersBuilder_.getMessageOrBuilder();
      } else {
        if (requestCase_ == 7) {
          return (HttpTrailers) request_;
        }
        return HttpTrailers.getDefaultInstance();
      }
    }

    /**
     * Takes ownership of the stored trailers when case 7 was active, or starts empty otherwise.
     */
    private SingleFieldBuilderV3<
            HttpTrailers, HttpTrailers.Builder, HttpTrailersOrBuilder>
        getResponseTrailersFieldBuilder() {
      if (responseTrailersBuilder_ == null) {
        if (!(requestCase_ == 7)) {
          request_ = HttpTrailers.getDefaultInstance();
        }
        responseTrailersBuilder_ =
            new SingleFieldBuilderV3<
                HttpTrailers, HttpTrailers.Builder, HttpTrailersOrBuilder>(
                (HttpTrailers) request_, getParentForChildren(), isClean());
        request_ = null;
      }
      requestCase_ = 7;
      onChanged();
      return responseTrailersBuilder_;
    }

    /**
     * Plain value for field 8; becomes null once metadataContextBuilder_ takes over.
     */
    private Metadata metadataContext_;

    /**
     * Created on demand by getMetadataContextFieldBuilder; while non-null it is the only holder of
     * the value.
     */
    private SingleFieldBuilderV3<Metadata, Metadata.Builder, MetadataOrBuilder>
        metadataContextBuilder_;

    @Override
    public boolean hasMetadataContext() {
      // Presence follows bit 0x40, not whether metadataContext_ is null, because the value may
      // live in the field builder.
      return ((bitField0_ & 0x00000040) != 0);
    }

    @Override
    public Metadata getMetadataContext() {
      if (metadataContextBuilder_ == null) {
        return metadataContext_ == null ? Metadata.getDefaultInstance() : metadataContext_;
      } else {
        return metadataContextBuilder_.getMessage();
      }
    }

    /**
     * Null is rejected on the plain path; presence is set and any parent is notified on both
     * paths.
     */
    public Builder setMetadataContext(Metadata value) {
      if (metadataContextBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        metadataContext_ = value;
      } else {
        metadataContextBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000040;
      onChanged();
      return this;
    }

    /**
     * The supplied builder is built immediately, so later edits to it are not reflected here.
     */
    public Builder setMetadataContext(Metadata.Builder builderForValue) {
      if (metadataContextBuilder_ == null) {
        metadataContext_ = builderForValue.build();
      } else {
        metadataContextBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000040;
      onChanged();
      return this;
    }

    /**
     * With metadata already present and non-default, value is merged through the field builder;
     * otherwise value replaces it. The trailing check sets presence when a plain value was stored;
     * on the field-builder path metadataContext_ stays null, so the bit is left as it was.
     */
    public Builder mergeMetadataContext(Metadata value) {
      if (metadataContextBuilder_ == null) {
        if (((bitField0_ & 0x00000040) != 0)
            && metadataContext_ != null
            && metadataContext_ != Metadata.getDefaultInstance()) {
          getMetadataContextBuilder().mergeFrom(value);
        } else {
          metadataContext_ = value;
        }
      } else {
        metadataContextBuilder_.mergeFrom(value);
      }
      if (metadataContext_ != null) {
        bitField0_ |= 0x00000040;
        onChanged();
      }
      return this;
    }

    /**
     * Drops both the plain value and any field builder, so the next access starts from the default
     * instance.
     */
    public Builder clearMetadataContext() {
      bitField0_ = (bitField0_ & ~0x00000040);
      metadataContext_ = null;
      if (metadataContextBuilder_ != null) {
        metadataContextBuilder_.dispose();
        metadataContextBuilder_ = null;
      }
      onChanged();
      return this;
    }

    /**
     * Marks the field present even if the returned builder is never edited, so build will emit an
     * empty field 8.
     */
    public Metadata.Builder getMetadataContextBuilder() {
      bitField0_ |= 0x00000040;
      onChanged();
      return getMetadataContextFieldBuilder().getBuilder();
    }

    /**
     * Prefers the field builder's live view when one exists, so callers see edits made through it.
     */
    @Override
    public MetadataOrBuilder getMetadataContextOrBuilder() {
      if (metadataContextBuilder_ != null) {
        return metadataContextBuilder_.getMessageOrBuilder();
      } else {
        return metadataContext_ == null ? Metadata.getDefaultInstance() : metadataContext_;
      }
    }

    /**
     * Seeded from getMetadataContext, which yields the default when nothing was set; after this
     * metadataContext_ is null and every read goes through the field builder.
     */
    private SingleFieldBuilderV3<Metadata, Metadata.Builder, MetadataOrBuilder>
        getMetadataContextFieldBuilder() {
      if (metadataContextBuilder_ == null) {
        metadataContextBuilder_ =
            new SingleFieldBuilderV3<Metadata, Metadata.Builder, MetadataOrBuilder>(
                getMetadataContext(), getParentForChildren(), isClean());
        metadataContext_ = null;
      }
      return metadataContextBuilder_;
    }

    /**
     * Map values may be stored as either Struct or Struct.Builder; build turns either form into a
     * Struct when the map is read or the message is built.
     */
    private static final class AttributesConverter
        implements MapFieldBuilder.Converter<String, StructOrBuilder, Struct> {
      @Override
      public Struct build(StructOrBuilder val) {
        if (val instanceof Struct) {
          return (Struct) val;
        }
        return ((Struct.Builder) val).build();
      }

      @Override
      public MapEntry<String, Struct> defaultEntry() {
        return AttributesDefaultEntryHolder.defaultEntry;
      }
    };

    /**
     * Stateless, so one shared instance serves every builder.
     */
    private static final AttributesConverter attributesConverter = new AttributesConverter();

    /**
     * Null until a mutating map call; reads on an unset map use a temporary empty builder instead.
     */
    private MapFieldBuilder<String, StructOrBuilder, Struct, Struct.Builder> attributes_;

    /**
     * Returns a new empty map builder without storing it, so read-only calls leave the builder
     * state untouched.
     */
    private MapFieldBuilder<String, StructOrBuilder, Struct, Struct.Builder>
        internalGetAttributes() {
      if (attributes_ == null) {
        return new MapFieldBuilder<>(attributesConverter);
      }
      return attributes_;
    }

    /**
     * Creates the map on first use, sets presence bit 0x80 and notifies any parent, so every
     * mutation path marks the map present.
     */
    private MapFieldBuilder<String, StructOrBuilder, Struct, Struct.Builder>
        internalGetMutableAttributes() {
      if (attributes_ == null) {
        attributes_ = new MapFieldBuilder<>(attributesConverter);
      }
      bitField0_ |= 0x00000080;
      onChanged();
      return attributes_;
    }

    @Override
    public int getAttributesCount() {
      // ensureBuilderMap gives the mutable view whose size equals the number of distinct keys.
      return internalGetAttributes().ensureBuilderMap().size();
    }

    @Override
    public boolean containsAttributes(String key) {
      if (key == null) {
        throw new NullPointerException("map key");
      }
      return internalGetAttributes().ensureBuilderMap().containsKey(key);
    }
    /** Use {@link #getAttributesMap()} instead. */
    @Override
    @Deprecated
    public Map<String, Struct> getAttributes() {
      return getAttributesMap();
    }

    @Override
    public java.util.Map<String, Struct> getAttributesMap() {
      // Returns an unmodifiable view built from the current entries; changes must go through the
      // put and remove methods.
      return internalGetAttributes().getImmutableMap();
    }

    @Override
    public /* nullable */ Struct getAttributesOrDefault(
        String key,
        /* nullable */
        Struct defaultValue) {
      if (key == null) {
        throw new NullPointerException("map key");
      }
      // Uses the mutable accessor, so even this lookup sets presence bit 0x80. A stored builder is
      // converted to a Struct before it is returned.
      java.util.Map<String, StructOrBuilder> map = internalGetMutableAttributes().ensureBuilderMap();
      return map.containsKey(key) ? attributesConverter.build(map.get(key)) : defaultValue;
    }

    @Override
    public Struct getAttributesOrThrow(String key) {
      if (key == null) {
        throw new NullPointerException("map key");
      }
      // An absent key raises IllegalArgumentException; a present value that is still a builder is
      // built first.
      java.util.Map<String, StructOrBuilder> map = internalGetMutableAttributes().ensureBuilderMap();
      if (!map.containsKey(key)) {
        throw new IllegalArgumentException();
      }
      return attributesConverter.build(map.get(key));
    }

    /**
     * Empties the map through the mutable accessor; buildPartial then copies an empty map.
     */
    public Builder clearAttributes() {
      bitField0_ = (bitField0_ & ~0x00000080);
      internalGetMutableAttributes().clear();
      return this;
    }

    /**
     * Removing an absent key is a no-op; null keys are rejected first.
     */
    public Builder removeAttributes(String key) {
      if (key == null) {
        throw new NullPointerException("map key");
      }
      internalGetMutableAttributes().ensureBuilderMap().remove(key);
      return this;
    }
    /** Use alternate mutation accessors instead. */
    @Deprecated
    public Map<String, Struct> getMutableAttributes() {
      bitField0_ |= 0x00000080;
      return internalGetMutableAttributes().ensureMessageMap();
    }

    /**
     * Replaces any existing value for the key; both key and value are checked for null before
     * anything is stored.
     */
    public Builder putAttributes(String key, Struct value) {
      if (key == null) {
        throw new NullPointerException("map key");
      }
      if (value == null) {
        throw new NullPointerException("map value");
      }
      internalGetMutableAttributes().ensureBuilderMap().put(key, value);
      bitField0_ |= 0x00000080;
      return this;
    }

    /**
     * All entries are validated before any is inserted, so a null key or value aborts without a
     * partial update. A null map fails on the entrySet call.
     */
    public Builder putAllAttributes(Map<String, Struct> values) {
      for (java.util.Map.Entry<String, Struct> e : values.entrySet()) {
        if (e.getKey() == null || e.getValue() == null) {
          throw new NullPointerException();
        }
      }
      internalGetMutableAttributes().ensureBuilderMap().putAll(values);
      bitField0_ |= 0x00000080;
      return this;
    }

    /**
     * Returns a builder that stays in the map. An absent key gets a new empty Struct.Builder; a
     * stored Struct is swapped for its toBuilder copy, so edits through the returned builder
     * appear in the next built message.
     */
    public Struct.Builder putAttributesBuilderIfAbsent(String key) {
      java.util.Map<String, StructOrBuilder> builderMap = internalGetMutableAttributes().ensureBuilderMap();
      StructOrBuilder entry = builderMap.get(key);
      if (entry == null) {
        entry = Struct.newBuilder();
        builderMap.put(key, entry);
      }
      if (entry instanceof Struct) {
        entry = ((Struct) entry).toBuilder();
        builderMap.put(key, entry);
      }
      return (Struct.Builder) entry;
    }

    /**
     * Builder copy of field 10; only reaches the message when bit 0x100 is set.
     */
    private boolean observabilityMode_;

    @Override
    public boolean getObservabilityMode() {
      return observabilityMode_;
    }

    /**
     * Marks the flag present even for false, but the message writer still omits false on the wire.
     */
    public Builder setObservabilityMode(boolean value) {

      observabilityMode_ = value;
      bitField0_ |= 0x00000100;
      onChanged();
      return this;
    }

    /**
     * Clears the bit so buildPartial leaves the message's default of false.
     */
    public Builder clearObservabilityMode() {
      bitField0_ = (bitField0_ & ~0x00000100);
      observabilityMode_ = false;
      onChanged();
      return this;
    }

    /**
     * Plain value for field 11; null once protocolConfigBuilder_ owns the value.
     */
    private ProtocolConfiguration protocolConfig_;

    private SingleFieldBuilderV3<
            ProtocolConfiguration,
            ProtocolConfiguration.Builder,
            ProtocolConfigurationOrBuilder>
        protocolConfigBuilder_;

    @Override
    public boolean hasProtocolConfig() {
      // Presence is read from bit 0x200 because the value may sit in the field builder.
      return ((bitField0_ & 0x00000200) != 0);
    }

    @Override
    public ProtocolConfiguration getProtocolConfig() {
      if (protocolConfigBuilder_ == null) {
        return protocolConfig_ == null
            ? ProtocolConfiguration.getDefaultInstance()
            : protocolConfig_;
      } else {
        return protocolConfigBuilder_.getMessage();
      }
    }

    /**
     * Null is rejected on the plain path; bit 0x200 is set on both paths.
     */
    public Builder setProtocolConfig(ProtocolConfiguration value) {
      if (protocolConfigBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        protocolConfig_ = value;
      } else {
        protocolConfigBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000200;
      onChanged();
      return this;
    }

    public Builder setProtocolConfig(ProtocolConfiguration.Builder builderForValue) {
      if (protocolConfigBuilder_ == null) {
        protocolConfig_ = builderForValue.build();
      } else {
        protocolConfigBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000200;
      onChanged();
      return this;
    }

    /**
     * Merges into an existing non-default config through its field builder; otherwise value simply
     * replaces it.
     */
    public Builder mergeProtocolConfig(ProtocolConfiguration value) {
      if (protocolConfigBuilder_ == null) {
        if (((bitField0_ & 0x00000200) != 0)
            && protocolConfig_ != null
            && protocolConfig_ != ProtocolConfiguration.getDefaultInstance()) {
          getProtocolConfigBuilder().mergeFrom(value);
        } else {
          protocolConfig_ = value;
        }
      } else {
        protocolConfigBuilder_.mergeFrom(value);
      }
      if (protocolConfig_ != null) {
        bitField0_ |= 0x00000200;
        onChanged();
      }
      return this;
    }

    /**
     * Drops any field builder too, so a later getProtocolConfigBuilder starts from the default
     * instance.
     */
    public Builder clearProtocolConfig() {
      bitField0_ = (bitField0_ & ~0x00000200);
      protocolConfig_ = null;
      if (protocolConfigBuilder_ != null) {
        protocolConfigBuilder_.dispose();
        protocolConfigBuilder_ = null;
      }
      onChanged();
      return this;
    }

    /**
     * Marks the config present even if the returned builder is never modified.
     */
    public ProtocolConfiguration.Builder getProtocolConfigBuilder() {
      bitField0_ |= 0x00000200;
      onChanged();
      return getProtocolConfigFieldBuilder().getBuilder();
    }

    @Override
    public ProtocolConfigurationOrBuilder getProtocolConfigOrBuilder() {
      if (protocolConfigBuilder_ != null) {
        return protocolConfigBuilder_.getMessageOrBuilder();
      } else {
        return protocolConfig_ == null
            ? ProtocolConfiguration.getDefaultInstance()
            : protocolConfig_;
      }
    }

    /**
     * First call seeds the field builder from the current value or the default and nulls
     * protocolConfig_.
     */
    private SingleFieldBuilderV3<
            ProtocolConfiguration,
            ProtocolConfiguration.Builder,
            ProtocolConfigurationOrBuilder>
        getProtocolConfigFieldBuilder() {
      if (protocolConfigBuilder_ == null) {
        protocolConfigBuilder_ =
            new SingleFieldBuilderV3<
                ProtocolConfiguration,
                ProtocolConfiguration.Builder,
                ProtocolConfigurationOrBuilder>(
                getProtocolConfig(), getParentForChildren(), isClean());
        protocolConfig_ = null;
      }
      return protocolConfigBuilder_;
    }

    /**
     * Plain value for field 12; becomes null once a field builder takes over.
     */
    private FlowControlInit flowControlInit_;

    private SingleFieldBuilderV3<
            FlowControlInit, FlowControlInit.Builder, FlowControlInitOrBuilder>
        flowControlInitBuilder_;

    @Override
    public boolean hasFlowControlInit() {
      // Bit 0x400 is the sole source of presence, regardless of the nested fields being zero.
      return ((bitField0_ & 0x00000400) != 0);
    }

    @Override
    public FlowControlInit getFlowControlInit() {
      if (flowControlInitBuilder_ == null) {
        return flowControlInit_ == null
            ? FlowControlInit.getDefaultInstance()
            : flowControlInit_;
      } else {
        return flowControlInitBuilder_.getMessage();
      }
    }

    /**
     * Stores value and marks field 12 present; a FlowControlInit with all four windows at 0 still
     * counts as present.
     */
    public Builder setFlowControlInit(FlowControlInit value) {
      if (flowControlInitBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        flowControlInit_ = value;
      } else {
        flowControlInitBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000400;
      onChanged();
      return this;
    }

    public Builder setFlowControlInit(FlowControlInit.Builder builderForValue) {
      if (flowControlInitBuilder_ == null) {
        flowControlInit_ = builderForValue.build();
      } else {
        flowControlInitBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000400;
      onChanged();
      return this;
    }

    /**
     * Example: existing windows (10, 0, 0, 0) merged with (0, 20, 0, 0) give (10, 20, 0, 0),
     * because nested zeros never overwrite.
     */
    public Builder mergeFlowControlInit(FlowControlInit value) {
      if (flowControlInitBuilder_ == null) {
        if (((bitField0_ & 0x00000400) != 0)
            && flowControlInit_ != null
            && flowControlInit_ != FlowControlInit.getDefaultInstance()) {
          getFlowControlInitBuilder().mergeFrom(value);
        } else {
          flowControlInit_ = value;
        }
      } else {
        flowControlInitBuilder_.mergeFrom(value);
      }
      if (flowControlInit_ != null) {
        bitField0_ |= 0x00000400;
        onChanged();
      }
      return this;
    }

    /**
     * Removes both value and field builder and clears bit 0x400.
     */
    public Builder clearFlowControlInit() {
      bitField0_ = (bitField0_ & ~0x00000400);
      flowControlInit_ = null;
      if (flowControlInitBuilder_ != null) {
        flowControlInitBuilder_.dispose();
        flowControlInitBuilder_ = null;
      }
      onChanged();
      return this;
    }

    /**
     * Sets presence before returning the nested builder, so the field is emitted even if left
     * empty.
     */
    public FlowControlInit.Builder getFlowControlInitBuilder() {
      bitField0_ |= 0x00000400;
      onChanged();
      return getFlowControlInitFieldBuilder().getBuilder();
    }

    @Override
    public FlowControlInitOrBuilder getFlowControlInitOrBuilder() {
      if (flowControlInitBuilder_ != null) {
        return flowControlInitBuilder_.getMessageOrBuilder();
      } else {
        return flowControlInit_ == null
            ? FlowControlInit.getDefaultInstance()
            : flowControlInit_;
      }
    }

    /**
     * Seeded from getFlowControlInit, so a builder with nothing set starts from the all-zero
     * default.
     */
    private SingleFieldBuilderV3<
            FlowControlInit, FlowControlInit.Builder, FlowControlInitOrBuilder>
        getFlowControlInitFieldBuilder() {
      if (flowControlInitBuilder_ == null) {
        flowControlInitBuilder_ =
            new SingleFieldBuilderV3<
                FlowControlInit, FlowControlInit.Builder, FlowControlInitOrBuilder>(
                getFlowControlInit(), getParentForChildren(), isClean());
        flowControlInit_ = null;
      }
      return flowControlInitBuilder_;
    }

    /**
     * Plain value for field 13, replaced by clientWindowUpdateBuilder_ once a nested builder is
     * requested.
     */
    private ClientWindowUpdate clientWindowUpdate_;

    private SingleFieldBuilderV3<
            ClientWindowUpdate, ClientWindowUpdate.Builder, ClientWindowUpdateOrBuilder>
        clientWindowUpdateBuilder_;

    @Override
    public boolean hasClientWindowUpdate() {
      // Presence comes from bit 0x800, not from the stored value.
      return ((bitField0_ & 0x00000800) != 0);
    }

    @Override
    public ClientWindowUpdate getClientWindowUpdate() {
      if (clientWindowUpdateBuilder_ == null) {
        return clientWindowUpdate_ == null
            ? ClientWindowUpdate.getDefaultInstance()
            : clientWindowUpdate_;
      } else {
        return clientWindowUpdateBuilder_.getMessage();
      }
    }

    /**
     * Field 13 becomes present with this value; null is rejected on the plain path.
     */
    public Builder setClientWindowUpdate(ClientWindowUpdate value) {
      if (clientWindowUpdateBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        clientWindowUpdate_ = value;
      } else {
        clientWindowUpdateBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000800;
      onChanged();
      return this;
    }

    public Builder setClientWindowUpdate(ClientWindowUpdate.Builder builderForValue) {
      if (clientWindowUpdateBuilder_ == null) {
        clientWindowUpdate_ = builderForValue.build();
      } else {
        clientWindowUpdateBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000800;
      onChanged();
      return this;
    }

    /**
     * Example: existing increments (5, 0) merged with (0, 7) give (5, 7); with no prior value,
     * value is stored as is.
     */
    public Builder mergeClientWindowUpdate(ClientWindowUpdate value) {
      if (clientWindowUpdateBuilder_ == null) {
        if (((bitField0_ & 0x00000800) != 0)
            && clientWindowUpdate_ != null
            && clientWindowUpdate_ != ClientWindowUpdate.getDefaultInstance()) {
          getClientWindowUpdateBuilder().mergeFrom(value);
        } else {
          clientWindowUpdate_ = value;
        }
      } else {
        clientWindowUpdateBuilder_.mergeFrom(value);
      }
      if (clientWindowUpdate_ != null) {
        bitField0_ |= 0x00000800;
        onChanged();
      }
      return this;
    }

    /**
     * Clears presence and releases any field builder so later reads return the default.
     */
    public Builder clearClientWindowUpdate() {
      bitField0_ = (bitField0_ & ~0x00000800);
      clientWindowUpdate_ = null;
      if (clientWindowUpdateBuilder_ != null) {
        clientWindowUpdateBuilder_.dispose();
        clientWindowUpdateBuilder_ = null;
      }
      onChanged();
      return this;
    }

    /**
     * Marks field 13 present up front, then hands out the nested builder.
     */
    public ClientWindowUpdate.Builder getClientWindowUpdateBuilder() {
      bitField0_ |= 0x00000800;
      onChanged();
      return getClientWindowUpdateFieldBuilder().getBuilder();
    }

    @Override
    public ClientWindowUpdateOrBuilder getClientWindowUpdateOrBuilder() {
      if (clientWindowUpdateBuilder_ != null) {
        return clientWindowUpdateBuilder_.getMessageOrBuilder();
      } else {
        return clientWindowUpdate_ == null
            ? ClientWindowUpdate.getDefaultInstance()
            : clientWindowUpdate_;
      }
    }

    /**
     * Creates the field builder from the current value and nulls clientWindowUpdate_ so the two
     * never hold competing copies.
     */
    private SingleFieldBuilderV3<
            ClientWindowUpdate, ClientWindowUpdate.Builder, ClientWindowUpdateOrBuilder>
        getClientWindowUpdateFieldBuilder() {
      if (clientWindowUpdateBuilder_ == null) {
        clientWindowUpdateBuilder_ =
            new SingleFieldBuilderV3<
                ClientWindowUpdate, ClientWindowUpdate.Builder, ClientWindowUpdateOrBuilder>(
                getClientWindowUpdate(), getParentForChildren(), isClean());
        clientWindowUpdate_ = null;
      }
      return clientWindowUpdateBuilder_;
    }

    /**
     * Overridden only to keep the Builder return type for chained calls.
     */
    @Override
    public final Builder setUnknownFields(final UnknownFieldSet unknownFields) {
      return super.setUnknownFields(unknownFields);
    }

    @Override
    public final Builder mergeUnknownFields(final UnknownFieldSet unknownFields) {
      return super.mergeUnknownFields(unknownFields);
    }
  }

  /**
   * Shared empty message; identity checks against it let mergeFrom and toBuilder skip work.
   */
  private static final ProcessingRequest DEFAULT_INSTANCE;

  static {
    DEFAULT_INSTANCE = new ProcessingRequest();
  }

  public static ProcessingRequest getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * Parser behind every static parseFrom. It builds through Builder.mergeFrom and returns
   * buildPartial; on any failure the partially read message is attached to the thrown
   * InvalidProtocolBufferException.
   */
  private static final Parser<ProcessingRequest> PARSER =
      new AbstractParser<ProcessingRequest>() {
        @Override
        public ProcessingRequest parsePartialFrom(
            CodedInputStream input, ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
          Builder builder = newBuilder();
          try {
            builder.mergeFrom(input, extensionRegistry);
          } catch (InvalidProtocolBufferException e) {
            throw e.setUnfinishedMessage(builder.buildPartial());
          } catch (UninitializedMessageException e) {
            throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
          } catch (IOException e) {
            // Plain I/O failures are wrapped as protocol errors here so this method's signature
            // holds, and the partial message is still attached.
            throw new InvalidProtocolBufferException(e).setUnfinishedMessage(builder.buildPartial());
          }
          return builder.buildPartial();
        }
      };

  /**
   * Singleton parser for callers that stream or nest this message without reflection.
   */
  public static Parser<ProcessingRequest> parser() {
    return PARSER;
  }

  @Override
  public Parser<ProcessingRequest> getParserForType() {
    return PARSER;
  }

  @Override
  public ProcessingRequest getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

  /**
   * Read-only view shared by ClientWindowUpdate and its Builder, letting callers read either
   * without building first.
   */
  public interface ClientWindowUpdateOrBuilder extends MessageOrBuilder {
    long getWindowIncrementSidestreamToUpstream();

    long getWindowIncrementSidestreamToDownstream();
  }

  /**
   * Read-only view implemented by both FlowControlInit and its Builder.
   */
  public interface FlowControlInitOrBuilder extends MessageOrBuilder {
    long getInitialWindowDownstreamToSidestream();

    long getInitialWindowSidestreamToUpstream();

    long getInitialWindowUpstreamToSidestream();

    long getInitialWindowSidestreamToDownstream();
  }
}
