package net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Map;

import net.evrerel.client.jdbc.internal.google.protobuf.AbstractMessageLite;
import net.evrerel.client.jdbc.internal.google.protobuf.AbstractParser;
import net.evrerel.client.jdbc.internal.google.protobuf.Any;
import net.evrerel.client.jdbc.internal.google.protobuf.AnyOrBuilder;
import net.evrerel.client.jdbc.internal.google.protobuf.ByteString;
import net.evrerel.client.jdbc.internal.google.protobuf.CodedInputStream;
import net.evrerel.client.jdbc.internal.google.protobuf.CodedOutputStream;
import net.evrerel.client.jdbc.internal.google.protobuf.Descriptors;
import net.evrerel.client.jdbc.internal.google.protobuf.Duration;
import net.evrerel.client.jdbc.internal.google.protobuf.DurationOrBuilder;
import net.evrerel.client.jdbc.internal.google.protobuf.ExtensionRegistryLite;
import net.evrerel.client.jdbc.internal.google.protobuf.GeneratedMessageV3;
import net.evrerel.client.jdbc.internal.google.protobuf.Internal;
import net.evrerel.client.jdbc.internal.google.protobuf.InvalidProtocolBufferException;
import net.evrerel.client.jdbc.internal.google.protobuf.MapEntry;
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
import net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.extensions.filters.http.ext_proc.v3.ProcessingMode;
import net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.extensions.filters.http.ext_proc.v3.ProcessingModeOrBuilder;

/**
 * <pre>
 * For every ProcessingRequest received by the server, the server will send
 * back zero or more ProcessingResponse messages to control the behavior
 * of the filter.
 * Next ID: 15
 * </pre>
 *
 * Protobuf type {@code envoy.service.ext_proc.v3.ProcessingResponse}
 */
public final class ProcessingResponse
    extends GeneratedMessageV3 implements
    // @@protoc_insertion_point(message_implements:envoy.service.ext_proc.v3.ProcessingResponse)
    ProcessingResponseOrBuilder {
private static final long serialVersionUID = 0L;
  private int bitField0_;
  // Use ProcessingResponse.newBuilder() to construct.
  private ProcessingResponse(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }
  private ProcessingResponse() {
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    // Gives the base class a blank instance of this exact type.
    return new ProcessingResponse();
  }

  public static final Descriptors.Descriptor
      getDescriptor() {
    // Message and builder share this one descriptor from ExternalProcessorProto.
    return ExternalProcessorProto.internal_static_envoy_service_ext_proc_v3_ProcessingResponse_descriptor;
  }

  @SuppressWarnings({"rawtypes"})
  @Override
  protected MapFieldReflectionAccessor internalGetMapFieldReflection(
      int number) {
    switch (number) {
      // Field 13 is the only map field. Reflection asking for any other number throws.
      case 13:
        return internalGetTypedDynamicMetadata();
      default:
        throw new RuntimeException(
            "Invalid map field number: " + number);
    }
  }
  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // The reflective accessor table is bound to the message and builder classes on first use.
    return ExternalProcessorProto.internal_static_envoy_service_ext_proc_v3_ProcessingResponse_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.ProcessingResponse.class, net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.ProcessingResponse.Builder.class);
  }

  public interface ServerWindowUpdateOrBuilder extends
      // @@protoc_insertion_point(interface_extends:envoy.service.ext_proc.v3.ProcessingResponse.ServerWindowUpdate)
      MessageOrBuilder {

    /**
     * <pre>
     * The server has observed this many new bytes in the data frame received
     * from the side stream and is allowing this much more data from the peer.
     * This is the equivalent of downstream window_update_size.
     * This will equal window_update bytes sent to the downstream stream.
     * </pre>
     *
     * <code>int64 window_increment_downstream_to_sidestream = 1;</code>
     * @return The windowIncrementDownstreamToSidestream.
     */
    long getWindowIncrementDownstreamToSidestream();

    /**
     * <pre>
     * The server has observed this many new bytes in the data frame received
     * from the side stream and is allowing this much more data from the peer.
     * This is the equivalent of downstream window_update_size.
     * This will equal window_update bytes sent to the upstream stream.
     * </pre>
     *
     * <code>int64 window_increment_upstream_to_sidestream = 2;</code>
     * @return The windowIncrementUpstreamToSidestream.
     */
    long getWindowIncrementUpstreamToSidestream();
  }
  /**
   * <pre>
   * Window size increments granted by the server towards the side stream.
   * </pre>
   *
   * Protobuf type {@code envoy.service.ext_proc.v3.ProcessingResponse.ServerWindowUpdate}
   */
  public static final class ServerWindowUpdate extends
      GeneratedMessageV3 implements
      // @@protoc_insertion_point(message_implements:envoy.service.ext_proc.v3.ProcessingResponse.ServerWindowUpdate)
      ServerWindowUpdateOrBuilder {
  private static final long serialVersionUID = 0L;
    // Use ServerWindowUpdate.newBuilder() to construct.
    private ServerWindowUpdate(GeneratedMessageV3.Builder<?> builder) {
      super(builder);
    }
    private ServerWindowUpdate() {
    }

    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(
        UnusedPrivateParameter unused) {
      return new ServerWindowUpdate();
    }

    public static final Descriptors.Descriptor
        getDescriptor() {
      return ExternalProcessorProto.internal_static_envoy_service_ext_proc_v3_ProcessingResponse_ServerWindowUpdate_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return ExternalProcessorProto.internal_static_envoy_service_ext_proc_v3_ProcessingResponse_ServerWindowUpdate_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.ProcessingResponse.ServerWindowUpdate.class, net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.ProcessingResponse.ServerWindowUpdate.Builder.class);
    }

    /**
     * In ServerWindowUpdate, both fields are proto3 int64 values with no presence: 0 means "unset"
     * and "zero" alike.
     */
    public static final int WINDOW_INCREMENT_DOWNSTREAM_TO_SIDESTREAM_FIELD_NUMBER = 1;
    private long windowIncrementDownstreamToSidestream_ = 0L;
    /**
     * <pre>
     * The server has observed this many new bytes in the data frame received
     * from the side stream and is allowing this much more data from the peer.
     * This is the equivalent of downstream window_update_size.
     * This will equal window_update bytes sent to the downstream stream.
     * </pre>
     *
     * <code>int64 window_increment_downstream_to_sidestream = 1;</code>
     * @return The windowIncrementDownstreamToSidestream.
     */
    @Override
    public long getWindowIncrementDownstreamToSidestream() {
      return windowIncrementDownstreamToSidestream_;
    }

    public static final int WINDOW_INCREMENT_UPSTREAM_TO_SIDESTREAM_FIELD_NUMBER = 2;
    private long windowIncrementUpstreamToSidestream_ = 0L;
    /**
     * <pre>
     * The server has observed this many new bytes in the data frame received
     * from the side stream and is allowing this much more data from the peer.
     * This is the equivalent of downstream window_update_size.
     * This will equal window_update bytes sent to the upstream stream.
     * </pre>
     *
     * <code>int64 window_increment_upstream_to_sidestream = 2;</code>
     * @return The windowIncrementUpstreamToSidestream.
     */
    @Override
    public long getWindowIncrementUpstreamToSidestream() {
      return windowIncrementUpstreamToSidestream_;
    }

    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
      // memoizedIsInitialized is -1 when unknown, 1 for true and 0 for false. With no required
      // fields the first call stores 1.
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      memoizedIsInitialized = 1;
      return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      // Zero is not written, so a value of 0 and a field never set give the same bytes.
      if (windowIncrementDownstreamToSidestream_ != 0L) {
        output.writeInt64(1, windowIncrementDownstreamToSidestream_);
      }
      if (windowIncrementUpstreamToSidestream_ != 0L) {
        output.writeInt64(2, windowIncrementUpstreamToSidestream_);
      }
      getUnknownFields().writeTo(output);
    }

    @Override
    public int getSerializedSize() {
      // memoizedSize is -1 until first computed, and the value then stays fixed for this instance.
      int size = memoizedSize;
      if (size != -1) return size;

      size = 0;
      // Example: a value of 300 needs a 2-byte varint plus the 1-byte tag (8), 3 bytes in all. Any
      // negative int64 takes 10 varint bytes, so 11.
      if (windowIncrementDownstreamToSidestream_ != 0L) {
        size += CodedOutputStream
          .computeInt64Size(1, windowIncrementDownstreamToSidestream_);
      }
      if (windowIncrementUpstreamToSidestream_ != 0L) {
        size += CodedOutputStream
          .computeInt64Size(2, windowIncrementUpstreamToSidestream_);
      }
      size += getUnknownFields().getSerializedSize();
      memoizedSize = size;
      return size;
    }

    @Override
    public boolean equals(final Object obj) {
      if (obj == this) {
       return true;
      }
      // Other types go to the base class comparison rather than returning false directly.
      if (!(obj instanceof net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.ProcessingResponse.ServerWindowUpdate)) {
        return super.equals(obj);
      }
      net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.ProcessingResponse.ServerWindowUpdate other = (net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.ProcessingResponse.ServerWindowUpdate) obj;

      // Values compare by exact equality, so 0 and unset are equal.
      if (getWindowIncrementDownstreamToSidestream()
          != other.getWindowIncrementDownstreamToSidestream()) return false;
      if (getWindowIncrementUpstreamToSidestream()
          != other.getWindowIncrementUpstreamToSidestream()) return false;
      // Unknown fields take part, so messages that differ only in unknown fields are not equal.
      if (!getUnknownFields().equals(other.getUnknownFields())) return false;
      return true;
    }

    @Override
    public int hashCode() {
      // A cached 0 counts as "not computed"; a real hash of 0 is just recomputed each time.
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      // Each field number is mixed in before its value, so the same number stored in field 1 or in
      // field 2 hashes differently.
      int hash = 41;
      hash = (19 * hash) + getDescriptor().hashCode();
      hash = (37 * hash) + WINDOW_INCREMENT_DOWNSTREAM_TO_SIDESTREAM_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(
          getWindowIncrementDownstreamToSidestream());
      hash = (37 * hash) + WINDOW_INCREMENT_UPSTREAM_TO_SIDESTREAM_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(
          getWindowIncrementUpstreamToSidestream());
      // Unknown fields are mixed in last, matching their part in equals.
      hash = (29 * hash) + getUnknownFields().hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    public static net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.ProcessingResponse.ServerWindowUpdate parseFrom(
        ByteBuffer data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.ProcessingResponse.ServerWindowUpdate parseFrom(
        ByteBuffer data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.ProcessingResponse.ServerWindowUpdate parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.ProcessingResponse.ServerWindowUpdate parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.ProcessingResponse.ServerWindowUpdate parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.ProcessingResponse.ServerWindowUpdate parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.ProcessingResponse.ServerWindowUpdate parseFrom(InputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.ProcessingResponse.ServerWindowUpdate parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }
    public static net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.ProcessingResponse.ServerWindowUpdate parseDelimitedFrom(InputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input);
    }
    public static net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.ProcessingResponse.ServerWindowUpdate parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.ProcessingResponse.ServerWindowUpdate parseFrom(
        CodedInputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.ProcessingResponse.ServerWindowUpdate parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder() {
      // The default instance's toBuilder gives a blank builder without merging.
      return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.ProcessingResponse.ServerWindowUpdate prototype) {
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() {
      // The default instance holds nothing, so no merge is needed to copy it.
      return this == DEFAULT_INSTANCE
          ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * <pre>
     * Window size increments granted by the server towards the side stream.
     * </pre>
     *
     * Protobuf type {@code envoy.service.ext_proc.v3.ProcessingResponse.ServerWindowUpdate}
     */
    public static final class Builder extends
        GeneratedMessageV3.Builder<Builder> implements
        // @@protoc_insertion_point(builder_implements:envoy.service.ext_proc.v3.ProcessingResponse.ServerWindowUpdate)
        net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.ProcessingResponse.ServerWindowUpdateOrBuilder {
      public static final Descriptors.Descriptor
          getDescriptor() {
        return ExternalProcessorProto.internal_static_envoy_service_ext_proc_v3_ProcessingResponse_ServerWindowUpdate_descriptor;
      }

      @Override
      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return ExternalProcessorProto.internal_static_envoy_service_ext_proc_v3_ProcessingResponse_ServerWindowUpdate_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.ProcessingResponse.ServerWindowUpdate.class, net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.ProcessingResponse.ServerWindowUpdate.Builder.class);
      }

      // Construct using net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.ProcessingResponse.ServerWindowUpdate.newBuilder()
      private Builder() {
      }

      private Builder(
          BuilderParent parent) {
        super(parent);
      }
      @Override
      public Builder clear() {
        super.clear();
        // Both values go back to 0 and both builder bits are dropped.
        bitField0_ = 0;
        windowIncrementDownstreamToSidestream_ = 0L;
        windowIncrementUpstreamToSidestream_ = 0L;
        return this;
      }

      @Override
      public Descriptors.Descriptor
          getDescriptorForType() {
        return ExternalProcessorProto.internal_static_envoy_service_ext_proc_v3_ProcessingResponse_ServerWindowUpdate_descriptor;
      }

      @Override
      public net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.ProcessingResponse.ServerWindowUpdate getDefaultInstanceForType() {
        return net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.ProcessingResponse.ServerWindowUpdate.getDefaultInstance();
      }

      @Override
      public net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.ProcessingResponse.ServerWindowUpdate build() {
        net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.ProcessingResponse.ServerWindowUpdate result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      @Override
      public net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.ProcessingResponse.ServerWindowUpdate buildPartial() {
        net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.ProcessingResponse.ServerWindowUpdate result = new net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.ProcessingResponse.ServerWindowUpdate(this);
        // With no builder bit set, result keeps its zero defaults and the copy is skipped.
        if (bitField0_ != 0) { buildPartial0(result); }
        onBuilt();
        return result;
      }

      private void buildPartial0(net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.ProcessingResponse.ServerWindowUpdate result) {
        // Builder bits 0x1 and 0x2 mark fields written through this builder. The message itself
        // keeps no presence bits for these values.
        int from_bitField0_ = bitField0_;
        if (((from_bitField0_ & 0x00000001) != 0)) {
          result.windowIncrementDownstreamToSidestream_ = windowIncrementDownstreamToSidestream_;
        }
        if (((from_bitField0_ & 0x00000002) != 0)) {
          result.windowIncrementUpstreamToSidestream_ = windowIncrementUpstreamToSidestream_;
        }
      }

      @Override
      public Builder clone() {
        return super.clone();
      }
      @Override
      public Builder setField(
          Descriptors.FieldDescriptor field,
          Object value) {
        return super.setField(field, value);
      }
      @Override
      public Builder clearField(
          Descriptors.FieldDescriptor field) {
        return super.clearField(field);
      }
      @Override
      public Builder clearOneof(
          Descriptors.OneofDescriptor oneof) {
        return super.clearOneof(oneof);
      }
      @Override
      public Builder setRepeatedField(
          Descriptors.FieldDescriptor field,
          int index, Object value) {
        return super.setRepeatedField(field, index, value);
      }
      @Override
      public Builder addRepeatedField(
          Descriptors.FieldDescriptor field,
          Object value) {
        return super.addRepeatedField(field, value);
      }
      @Override
      public Builder mergeFrom(Message other) {
        if (other instanceof net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.ProcessingResponse.ServerWindowUpdate) {
          return mergeFrom((net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.ProcessingResponse.ServerWindowUpdate)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      public Builder mergeFrom(net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.ProcessingResponse.ServerWindowUpdate other) {
        // The default instance is recognised by identity, and merging it changes nothing.
        if (other == net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.ProcessingResponse.ServerWindowUpdate.getDefaultInstance()) return this;
        // Zeros in other are skipped, so a merge cannot reset a nonzero value to 0; that takes the
        // setter or the clear method.
        if (other.getWindowIncrementDownstreamToSidestream() != 0L) {
          setWindowIncrementDownstreamToSidestream(other.getWindowIncrementDownstreamToSidestream());
        }
        if (other.getWindowIncrementUpstreamToSidestream() != 0L) {
          setWindowIncrementUpstreamToSidestream(other.getWindowIncrementUpstreamToSidestream());
        }
        // Unknown fields from other are added to the ones already held.
        this.mergeUnknownFields(other.getUnknownFields());
        onChanged();
        return this;
      }

      @Override
      public final boolean isInitialized() {
        return true;
      }

      @Override
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        // A null registry fails before anything is read.
        if (extensionRegistry == null) {
          throw new NullPointerException();
        }
        try {
          boolean done = false;
          // Reads tags until end of input or an end-group tag; a repeated field overwrites, so the
          // last value read wins.
          while (!done) {
            int tag = input.readTag();
            switch (tag) {
              // readTag returns 0 at end of input.
              case 0:
                done = true;
                break;
              // Tag 8 is field 1 as a varint (1 << 3 | 0).
              case 8: {
                windowIncrementDownstreamToSidestream_ = input.readInt64();
                bitField0_ |= 0x00000001;
                break;
              } // case 8
              // Tag 16 is field 2 as a varint (2 << 3 | 0).
              case 16: {
                windowIncrementUpstreamToSidestream_ = input.readInt64();
                bitField0_ |= 0x00000002;
                break;
              } // case 16
              // Unknown tags are kept for re-serialization. A false return marks an end-group tag
              // and stops the loop.
              default: {
                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                  done = true; // was an endgroup tag
                }
                break;
              } // default:
            } // switch (tag)
          } // while (!done)
        } catch (InvalidProtocolBufferException e) {
          // An I/O failure hidden inside a protobuf exception is rethrown as the original
          // IOException.
          throw e.unwrapIOException();
        } finally {
          // Runs on failure too, so values read before an error stay in the builder.
          onChanged();
        } // finally
        return this;
      }
      private int bitField0_;

      private long windowIncrementDownstreamToSidestream_ ;
      /**
       * <pre>
       * The server has observed this many new bytes in the data frame received
       * from the side stream and is allowing this much more data from the peer.
       * This is the equivalent of downstream window_update_size.
       * This will equal window_update bytes sent to the downstream stream.
       * </pre>
       *
       * <code>int64 window_increment_downstream_to_sidestream = 1;</code>
       * @return The windowIncrementDownstreamToSidestream.
       */
      @Override
      public long getWindowIncrementDownstreamToSidestream() {
        return windowIncrementDownstreamToSidestream_;
      }
      /**
       * <pre>
       * The server has observed this many new bytes in the data frame received
       * from the side stream and is allowing this much more data from the peer.
       * This is the equivalent of downstream window_update_size.
       * This will equal window_update bytes sent to the downstream stream.
       * </pre>
       *
       * <code>int64 window_increment_downstream_to_sidestream = 1;</code>
       * @param value The windowIncrementDownstreamToSidestream to set.
       * @return This builder for chaining.
       */
      public Builder setWindowIncrementDownstreamToSidestream(long value) {

        // Even 0 sets the builder bit, so buildPartial copies it; it still writes nothing on the
        // wire.
        windowIncrementDownstreamToSidestream_ = value;
        bitField0_ |= 0x00000001;
        onChanged();
        return this;
      }
      /**
       * <pre>
       * The server has observed this many new bytes in the data frame received
       * from the side stream and is allowing this much more data from the peer.
       * This is the equivalent of downstream window_update_size.
       * This will equal window_update bytes sent to the downstream stream.
       * </pre>
       *
       * <code>int64 window_increment_downstream_to_sidestream = 1;</code>
       * @return This builder for chaining.
       */
      public Builder clearWindowIncrementDownstreamToSidestream() {
        // Dropping the bit together with the value makes buildPartial leave the message field at
        // its 0 default.
        bitField0_ = (bitField0_ & ~0x00000001);
        windowIncrementDownstreamToSidestream_ = 0L;
        onChanged();
        return this;
      }

      private long windowIncrementUpstreamToSidestream_ ;
      /**
       * <pre>
       * The server has observed this many new bytes in the data frame received
       * from the side stream and is allowing this much more data from the peer.
       * This is the equivalent of downstream window_update_size.
       * This will equal window_update bytes sent to the upstream stream.
       * </pre>
       *
       * <code>int64 window_increment_upstream_to_sidestream = 2;</code>
       * @return The windowIncrementUpstreamToSidestream.
       */
      @Override
      public long getWindowIncrementUpstreamToSidestream() {
        return windowIncrementUpstreamToSidestream_;
      }
      /**
       * <pre>
       * The server has observed this many new bytes in the data frame received
       * from the side stream and is allowing this much more data from the peer.
       * This is the equivalent of downstream window_update_size.
       * This will equal window_update bytes sent to the upstream stream.
       * </pre>
       *
       * <code>int64 window_increment_upstream_to_sidestream = 2;</code>
       * @param value The windowIncrementUpstreamToSidestream to set.
       * @return This builder for chaining.
       */
      public Builder setWindowIncrementUpstreamToSidestream(long value) {

        windowIncrementUpstreamToSidestream_ = value;
        bitField0_ |= 0x00000002;
        onChanged();
        return this;
      }
      /**
       * <pre>
       * The server has observed this many new bytes in the data frame received
       * from the side stream and is allowing this much more data from the peer.
       * This is the equivalent of downstream window_update_size.
       * This will equal window_update bytes sent to the upstream stream.
       * </pre>
       *
       * <code>int64 window_increment_upstream_to_sidestream = 2;</code>
       * @return This builder for chaining.
       */
      public Builder clearWindowIncrementUpstreamToSidestream() {
        bitField0_ = (bitField0_ & ~0x00000002);
        windowIncrementUpstreamToSidestream_ = 0L;
        onChanged();
        return this;
      }
      @Override
      public final Builder setUnknownFields(
          final UnknownFieldSet unknownFields) {
        return super.setUnknownFields(unknownFields);
      }

      @Override
      public final Builder mergeUnknownFields(
          final UnknownFieldSet unknownFields) {
        return super.mergeUnknownFields(unknownFields);
      }


      // @@protoc_insertion_point(builder_scope:envoy.service.ext_proc.v3.ProcessingResponse.ServerWindowUpdate)
    }

    // @@protoc_insertion_point(class_scope:envoy.service.ext_proc.v3.ProcessingResponse.ServerWindowUpdate)
    private static final net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.ProcessingResponse.ServerWindowUpdate DEFAULT_INSTANCE;
    static {
      // The shared empty instance that newBuilder, toBuilder and mergeFrom compare against by
      // identity.
      DEFAULT_INSTANCE = new net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.ProcessingResponse.ServerWindowUpdate();
    }

    public static net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.ProcessingResponse.ServerWindowUpdate getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static final Parser<ServerWindowUpdate>
        PARSER = new AbstractParser<ServerWindowUpdate>() {
      @Override
      public ServerWindowUpdate parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        // A fresh builder per parse, so no state carries over between calls.
        Builder builder = newBuilder();
        try {
          builder.mergeFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          // The partial message is attached to the exception for callers that want what was read.
          throw e.setUnfinishedMessage(builder.buildPartial());
        } catch (UninitializedMessageException e) {
          // A missing-field failure is reported as InvalidProtocolBufferException, one exception
          // type for all parse errors.
          throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
        } catch (IOException e) {
          // Other I/O failures are wrapped with the partial message attached.
          throw new InvalidProtocolBufferException(e)
              .setUnfinishedMessage(builder.buildPartial());
        }
        // Uses buildPartial, so no initialization check is made at this point.
        return builder.buildPartial();
      }
    };

    public static Parser<ServerWindowUpdate> parser() {
      return PARSER;
    }

    @Override
    public Parser<ServerWindowUpdate> getParserForType() {
      return PARSER;
    }

    @Override
    public net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.ProcessingResponse.ServerWindowUpdate getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

  }

  /**
   * responseCase_ holds the field number of the active oneof member, or 0 for none. response_
   * holds that member's value.
   */
  private int responseCase_ = 0;
  /**
   * Every reader casts response_ according to responseCase_, so the two must always change
   * together.
   */
  private Object response_;
  public enum ResponseCase
      implements net.evrerel.client.jdbc.internal.google.protobuf.Internal.EnumLite,
      AbstractMessageLite.InternalOneOfEnum {
    REQUEST_HEADERS(1),
    RESPONSE_HEADERS(2),
    REQUEST_BODY(3),
    RESPONSE_BODY(4),
    REQUEST_TRAILERS(5),
    RESPONSE_TRAILERS(6),
    IMMEDIATE_RESPONSE(7),
    /**
     * 11 belongs to the oneof even though 8 to 10 do not.
     */
    STREAMED_IMMEDIATE_RESPONSE(11),
    /**
     * 0 is the "no member set" case and maps to field number 0.
     */
    RESPONSE_NOT_SET(0);
    private final int value;
    private ResponseCase(int value) {
      this.value = value;
    }
    /**
     * @param value The number of the enum to look for.
     * @return The enum associated with the given number.
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @Deprecated
    public static ResponseCase valueOf(int value) {
      // Same lookup as forNumber, so it also returns null for unknown numbers.
      return forNumber(value);
    }

    /**
     * Returns null for numbers outside the oneof, including 8 to 10 and 12 to 14, which are plain
     * fields of this message.
     */
    public static ResponseCase forNumber(int value) {
      switch (value) {
        case 1: return REQUEST_HEADERS;
        case 2: return RESPONSE_HEADERS;
        case 3: return REQUEST_BODY;
        case 4: return RESPONSE_BODY;
        case 5: return REQUEST_TRAILERS;
        case 6: return RESPONSE_TRAILERS;
        case 7: return IMMEDIATE_RESPONSE;
        case 11: return STREAMED_IMMEDIATE_RESPONSE;
        case 0: return RESPONSE_NOT_SET;
        default: return null;
      }
    }
    @Override
    public int getNumber() {
      return this.value;
    }
  };

  public ResponseCase
  getResponseCase() {
    // responseCase_ is only ever set to 0 to 7 or 11 by the code here, so this lookup finds a
    // constant.
    return ResponseCase.forNumber(
        responseCase_);
  }

  public static final int REQUEST_HEADERS_FIELD_NUMBER = 1;
  /**
   * <pre>
   * The response type that is returned if the filter decides to override
   * the HttpHeaders request.
   * </pre>
   *
   * <code>.envoy.service.ext_proc.v3.HeadersResponse request_headers = 1;</code>
   * @return Whether the requestHeaders field is set.
   */
  @Override
  public boolean hasRequestHeaders() {
    return responseCase_ == 1;
  }
  /**
   * <pre>
   * The response type that is returned if the filter decides to override
   * the HttpHeaders request.
   * </pre>
   *
   * <code>.envoy.service.ext_proc.v3.HeadersResponse request_headers = 1;</code>
   * @return The requestHeaders.
   */
  @Override
  public HeadersResponse getRequestHeaders() {
    if (responseCase_ == 1) {
       return (HeadersResponse) response_;
    }
    return HeadersResponse.getDefaultInstance();
  }
  /**
   * <pre>
   * The response type that is returned if the filter decides to override
   * the HttpHeaders request.
   * </pre>
   *
   * <code>.envoy.service.ext_proc.v3.HeadersResponse request_headers = 1;</code>
   */
  @Override
  public HeadersResponseOrBuilder getRequestHeadersOrBuilder() {
    if (responseCase_ == 1) {
       return (HeadersResponse) response_;
    }
    return HeadersResponse.getDefaultInstance();
  }

  public static final int RESPONSE_HEADERS_FIELD_NUMBER = 2;
  /**
   * <pre>
   * The response type that is returned if the filter decides to override
   * the HttpHeaders response.
   * </pre>
   *
   * <code>.envoy.service.ext_proc.v3.HeadersResponse response_headers = 2;</code>
   * @return Whether the responseHeaders field is set.
   */
  @Override
  public boolean hasResponseHeaders() {
    return responseCase_ == 2;
  }
  /**
   * <pre>
   * The response type that is returned if the filter decides to override
   * the HttpHeaders response.
   * </pre>
   *
   * <code>.envoy.service.ext_proc.v3.HeadersResponse response_headers = 2;</code>
   * @return The responseHeaders.
   */
  @Override
  public HeadersResponse getResponseHeaders() {
    if (responseCase_ == 2) {
       return (HeadersResponse) response_;
    }
    return HeadersResponse.getDefaultInstance();
  }
  /**
   * <pre>
   * The response type that is returned if the filter decides to override
   * the HttpHeaders response.
   * </pre>
   *
   * <code>.envoy.service.ext_proc.v3.HeadersResponse response_headers = 2;</code>
   */
  @Override
  public HeadersResponseOrBuilder getResponseHeadersOrBuilder() {
    if (responseCase_ == 2) {
       return (HeadersResponse) response_;
    }
    return HeadersResponse.getDefaultInstance();
  }

  public static final int REQUEST_BODY_FIELD_NUMBER = 3;
  /**
   * <pre>
   * The response type that is returned if the filter decides to override
   * the HttpBody request.
   * </pre>
   *
   * <code>.envoy.service.ext_proc.v3.BodyResponse request_body = 3;</code>
   * @return Whether the requestBody field is set.
   */
  @Override
  public boolean hasRequestBody() {
    return responseCase_ == 3;
  }
  /**
   * <pre>
   * The response type that is returned if the filter decides to override
   * the HttpBody request.
   * </pre>
   *
   * <code>.envoy.service.ext_proc.v3.BodyResponse request_body = 3;</code>
   * @return The requestBody.
   */
  @Override
  public BodyResponse getRequestBody() {
    if (responseCase_ == 3) {
       return (BodyResponse) response_;
    }
    return BodyResponse.getDefaultInstance();
  }
  /**
   * <pre>
   * The response type that is returned if the filter decides to override
   * the HttpBody request.
   * </pre>
   *
   * <code>.envoy.service.ext_proc.v3.BodyResponse request_body = 3;</code>
   */
  @Override
  public BodyResponseOrBuilder getRequestBodyOrBuilder() {
    if (responseCase_ == 3) {
       return (BodyResponse) response_;
    }
    return BodyResponse.getDefaultInstance();
  }

  public static final int RESPONSE_BODY_FIELD_NUMBER = 4;
  /**
   * <pre>
   * The response type that is returned if the filter decides to override
   * the HttpBody response.
   * </pre>
   *
   * <code>.envoy.service.ext_proc.v3.BodyResponse response_body = 4;</code>
   * @return Whether the responseBody field is set.
   */
  @Override
  public boolean hasResponseBody() {
    return responseCase_ == 4;
  }
  /**
   * <pre>
   * The response type that is returned if the filter decides to override
   * the HttpBody response.
   * </pre>
   *
   * <code>.envoy.service.ext_proc.v3.BodyResponse response_body = 4;</code>
   * @return The responseBody.
   */
  @Override
  public BodyResponse getResponseBody() {
    if (responseCase_ == 4) {
       return (BodyResponse) response_;
    }
    return BodyResponse.getDefaultInstance();
  }
  /**
   * <pre>
   * The response type that is returned if the filter decides to override
   * the HttpBody response.
   * </pre>
   *
   * <code>.envoy.service.ext_proc.v3.BodyResponse response_body = 4;</code>
   */
  @Override
  public BodyResponseOrBuilder getResponseBodyOrBuilder() {
    if (responseCase_ == 4) {
       return (BodyResponse) response_;
    }
    return BodyResponse.getDefaultInstance();
  }

  public static final int REQUEST_TRAILERS_FIELD_NUMBER = 5;
  /**
   * <pre>
   * The response type that is returned if the filter decides to override
   * the HttpTrailers request.
   * </pre>
   *
   * <code>.envoy.service.ext_proc.v3.TrailersResponse request_trailers = 5;</code>
   * @return Whether the requestTrailers field is set.
   */
  @Override
  public boolean hasRequestTrailers() {
    return responseCase_ == 5;
  }
  /**
   * <pre>
   * The response type that is returned if the filter decides to override
   * the HttpTrailers request.
   * </pre>
   *
   * <code>.envoy.service.ext_proc.v3.TrailersResponse request_trailers = 5;</code>
   * @return The requestTrailers.
   */
  @Override
  public TrailersResponse getRequestTrailers() {
    if (responseCase_ == 5) {
       return (TrailersResponse) response_;
    }
    return TrailersResponse.getDefaultInstance();
  }
  /**
   * <pre>
   * The response type that is returned if the filter decides to override
   * the HttpTrailers request.
   * </pre>
   *
   * <code>.envoy.service.ext_proc.v3.TrailersResponse request_trailers = 5;</code>
   */
  @Override
  public TrailersResponseOrBuilder getRequestTrailersOrBuilder() {
    if (responseCase_ == 5) {
       return (TrailersResponse) response_;
    }
    return TrailersResponse.getDefaultInstance();
  }

  public static final int RESPONSE_TRAILERS_FIELD_NUMBER = 6;
  /**
   * <pre>
   * The response type that is returned if the filter decides to override
   * the HttpTrailers response.
   * </pre>
   *
   * <code>.envoy.service.ext_proc.v3.TrailersResponse response_trailers = 6;</code>
   * @return Whether the responseTrailers field is set.
   */
  @Override
  public boolean hasResponseTrailers() {
    return responseCase_ == 6;
  }
  /**
   * <pre>
   * The response type that is returned if the filter decides to override
   * the HttpTrailers response.
   * </pre>
   *
   * <code>.envoy.service.ext_proc.v3.TrailersResponse response_trailers = 6;</code>
   * @return The responseTrailers.
   */
  @Override
  public TrailersResponse getResponseTrailers() {
    if (responseCase_ == 6) {
       return (TrailersResponse) response_;
    }
    return TrailersResponse.getDefaultInstance();
  }
  /**
   * <pre>
   * The response type that is returned if the filter decides to override
   * the HttpTrailers response.
   * </pre>
   *
   * <code>.envoy.service.ext_proc.v3.TrailersResponse response_trailers = 6;</code>
   */
  @Override
  public TrailersResponseOrBuilder getResponseTrailersOrBuilder() {
    if (responseCase_ == 6) {
       return (TrailersResponse) response_;
    }
    return TrailersResponse.getDefaultInstance();
  }

  public static final int IMMEDIATE_RESPONSE_FIELD_NUMBER = 7;
  /**
   * <pre>
   * If specified, attempt to create a locally generated response, send it
   * downstream, stop processing additional filters, and ignore any
   * additional messages received from the remote server for this request
   * or response. If a response has already started, then  this will be
   * ignored.
   * </pre>
   *
   * <code>.envoy.service.ext_proc.v3.ImmediateResponse immediate_response = 7;</code>
   * @return Whether the immediateResponse field is set.
   */
  @Override
  public boolean hasImmediateResponse() {
    return responseCase_ == 7;
  }
  /**
   * <pre>
   * If specified, attempt to create a locally generated response, send it
   * downstream, stop processing additional filters, and ignore any
   * additional messages received from the remote server for this request
   * or response. If a response has already started, then  this will be
   * ignored.
   * </pre>
   *
   * <code>.envoy.service.ext_proc.v3.ImmediateResponse immediate_response = 7;</code>
   * @return The immediateResponse.
   */
  @Override
  public ImmediateResponse getImmediateResponse() {
    if (responseCase_ == 7) {
       return (ImmediateResponse) response_;
    }
    return ImmediateResponse.getDefaultInstance();
  }
  /**
   * <pre>
   * If specified, attempt to create a locally generated response, send it
   * downstream, stop processing additional filters, and ignore any
   * additional messages received from the remote server for this request
   * or response. If a response has already started, then  this will be
   * ignored.
   * </pre>
   *
   * <code>.envoy.service.ext_proc.v3.ImmediateResponse immediate_response = 7;</code>
   */
  @Override
  public ImmediateResponseOrBuilder getImmediateResponseOrBuilder() {
    if (responseCase_ == 7) {
       return (ImmediateResponse) response_;
    }
    return ImmediateResponse.getDefaultInstance();
  }

  public static final int STREAMED_IMMEDIATE_RESPONSE_FIELD_NUMBER = 11;
  /**
   * <pre>
   * Used by the server to send a streamed immediate response to
   * the proxy. This will be the last message sent from the
   * server back to the proxy no matter if it is server side streaming
   * or dual streaming mode.
   * </pre>
   *
   * <code>.envoy.service.ext_proc.v3.StreamedImmediateResponse streamed_immediate_response = 11;</code>
   * @return Whether the streamedImmediateResponse field is set.
   */
  @Override
  public boolean hasStreamedImmediateResponse() {
    return responseCase_ == 11;
  }
  /**
   * <pre>
   * Used by the server to send a streamed immediate response to
   * the proxy. This will be the last message sent from the
   * server back to the proxy no matter if it is server side streaming
   * or dual streaming mode.
   * </pre>
   *
   * <code>.envoy.service.ext_proc.v3.StreamedImmediateResponse streamed_immediate_response = 11;</code>
   * @return The streamedImmediateResponse.
   */
  @Override
  public StreamedImmediateResponse getStreamedImmediateResponse() {
    if (responseCase_ == 11) {
       return (StreamedImmediateResponse) response_;
    }
    return StreamedImmediateResponse.getDefaultInstance();
  }
  /**
   * <pre>
   * Used by the server to send a streamed immediate response to
   * the proxy. This will be the last message sent from the
   * server back to the proxy no matter if it is server side streaming
   * or dual streaming mode.
   * </pre>
   *
   * <code>.envoy.service.ext_proc.v3.StreamedImmediateResponse streamed_immediate_response = 11;</code>
   */
  @Override
  public StreamedImmediateResponseOrBuilder getStreamedImmediateResponseOrBuilder() {
    if (responseCase_ == 11) {
       return (StreamedImmediateResponse) response_;
    }
    return StreamedImmediateResponse.getDefaultInstance();
  }

  public static final int DYNAMIC_METADATA_FIELD_NUMBER = 8;
  private Struct dynamicMetadata_;
  /**
   * <pre>
   * Optional metadata that will be emitted as dynamic metadata to be consumed
   * by following filters. This metadata will be placed in the namespace(s)
   * specified by the top level field in the Struct.
   * </pre>
   *
   * <code>.google.protobuf.Struct dynamic_metadata = 8;</code>
   * @return Whether the dynamicMetadata field is set.
   */
  @Override
  public boolean hasDynamicMetadata() {
    // Message-side bit 0x1 records dynamic_metadata. The builder tracks the same field with bit
    // 0x100.
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <pre>
   * Optional metadata that will be emitted as dynamic metadata to be consumed
   * by following filters. This metadata will be placed in the namespace(s)
   * specified by the top level field in the Struct.
   * </pre>
   *
   * <code>.google.protobuf.Struct dynamic_metadata = 8;</code>
   * @return The dynamicMetadata.
   */
  @Override
  public Struct getDynamicMetadata() {
    // A null field means unset, and the default instance is returned instead, so callers never
    // receive null. Presence itself comes from bit 0x1.
    return dynamicMetadata_ == null ? Struct.getDefaultInstance() : dynamicMetadata_;
  }
  /**
   * <pre>
   * Optional metadata that will be emitted as dynamic metadata to be consumed
   * by following filters. This metadata will be placed in the namespace(s)
   * specified by the top level field in the Struct.
   * </pre>
   *
   * <code>.google.protobuf.Struct dynamic_metadata = 8;</code>
   */
  @Override
  public StructOrBuilder getDynamicMetadataOrBuilder() {
    return dynamicMetadata_ == null ? Struct.getDefaultInstance() : dynamicMetadata_;
  }

  public static final int TYPED_DYNAMIC_METADATA_FIELD_NUMBER = 13;
  /**
   * Nested holder class, so under Java class-init rules the default entry is built only when the
   * map is first used.
   */
  private static final class TypedDynamicMetadataDefaultEntryHolder {
    static final net.evrerel.client.jdbc.internal.google.protobuf.MapEntry<
        String, Any> defaultEntry =
            net.evrerel.client.jdbc.internal.google.protobuf.MapEntry
            .<String, Any>newDefaultInstance(
                ExternalProcessorProto.internal_static_envoy_service_ext_proc_v3_ProcessingResponse_TypedDynamicMetadataEntry_descriptor, 
                net.evrerel.client.jdbc.internal.google.protobuf.WireFormat.FieldType.STRING,
                "",
                net.evrerel.client.jdbc.internal.google.protobuf.WireFormat.FieldType.MESSAGE,
                Any.getDefaultInstance());
  }
  @SuppressWarnings("serial")
  private net.evrerel.client.jdbc.internal.google.protobuf.MapField<
      String, Any> typedDynamicMetadata_;
  private net.evrerel.client.jdbc.internal.google.protobuf.MapField<String, Any>
  internalGetTypedDynamicMetadata() {
    // An unset map reads as a shared empty map field rather than null, so no accessor here needs a
    // null check.
    if (typedDynamicMetadata_ == null) {
      return net.evrerel.client.jdbc.internal.google.protobuf.MapField.emptyMapField(
          TypedDynamicMetadataDefaultEntryHolder.defaultEntry);
    }
    return typedDynamicMetadata_;
  }
  public int getTypedDynamicMetadataCount() {
    // Unset and empty maps both count 0.
    return internalGetTypedDynamicMetadata().getMap().size();
  }
  /**
   * <pre>
   * Typed dynamic metadata (Protocol Buffers-based) to be consumed by
   * subsequent filters. Metadata added here will be placed in the
   * FilterProcessingRequest following this handling.
   * </pre>
   *
   * <code>map&lt;string, .google.protobuf.Any&gt; typed_dynamic_metadata = 13;</code>
   */
  @Override
  public boolean containsTypedDynamicMetadata(
      String key) {
    // Null keys are rejected before the map is consulted.
    if (key == null) { throw new NullPointerException("map key"); }
    return internalGetTypedDynamicMetadata().getMap().containsKey(key);
  }
  /**
   * Use {@link #getTypedDynamicMetadataMap()} instead.
   */
  @Override
  @Deprecated
  public Map<String, Any> getTypedDynamicMetadata() {
    return getTypedDynamicMetadataMap();
  }
  /**
   * <pre>
   * Typed dynamic metadata (Protocol Buffers-based) to be consumed by
   * subsequent filters. Metadata added here will be placed in the
   * FilterProcessingRequest following this handling.
   * </pre>
   *
   * <code>map&lt;string, .google.protobuf.Any&gt; typed_dynamic_metadata = 13;</code>
   */
  @Override
  public Map<String, Any> getTypedDynamicMetadataMap() {
    return internalGetTypedDynamicMetadata().getMap();
  }
  /**
   * <pre>
   * Typed dynamic metadata (Protocol Buffers-based) to be consumed by
   * subsequent filters. Metadata added here will be placed in the
   * FilterProcessingRequest following this handling.
   * </pre>
   *
   * <code>map&lt;string, .google.protobuf.Any&gt; typed_dynamic_metadata = 13;</code>
   */
  @Override
  public Any getTypedDynamicMetadataOrDefault(
      String key,
      Any defaultValue) {
    if (key == null) { throw new NullPointerException("map key"); }
    Map<String, Any> map =
        internalGetTypedDynamicMetadata().getMap();
    // Absent keys yield defaultValue unchanged, which may itself be null.
    return map.containsKey(key) ? map.get(key) : defaultValue;
  }
  /**
   * <pre>
   * Typed dynamic metadata (Protocol Buffers-based) to be consumed by
   * subsequent filters. Metadata added here will be placed in the
   * FilterProcessingRequest following this handling.
   * </pre>
   *
   * <code>map&lt;string, .google.protobuf.Any&gt; typed_dynamic_metadata = 13;</code>
   */
  @Override
  public Any getTypedDynamicMetadataOrThrow(
      String key) {
    if (key == null) { throw new NullPointerException("map key"); }
    Map<String, Any> map =
        internalGetTypedDynamicMetadata().getMap();
    // Absent keys throw IllegalArgumentException rather than returning null.
    if (!map.containsKey(key)) {
      throw new IllegalArgumentException();
    }
    return map.get(key);
  }

  public static final int MODE_OVERRIDE_FIELD_NUMBER = 9;
  private ProcessingMode modeOverride_;
  /**
   * <pre>
   * Optional mode override from the server side.
   * This field has the same functionality as ProcessingMode from the external_processor,
   * refer to it for more details.
   * </pre>
   *
   * <code>.envoy.extensions.filters.http.ext_proc.v3.ProcessingMode mode_override = 9;</code>
   * @return Whether the modeOverride field is set.
   */
  @Override
  public boolean hasModeOverride() {
    // Message bit 0x2 records mode_override (builder bit 0x400).
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * <pre>
   * Optional mode override from the server side.
   * This field has the same functionality as ProcessingMode from the external_processor,
   * refer to it for more details.
   * </pre>
   *
   * <code>.envoy.extensions.filters.http.ext_proc.v3.ProcessingMode mode_override = 9;</code>
   * @return The modeOverride.
   */
  @Override
  public ProcessingMode getModeOverride() {
    return modeOverride_ == null ? ProcessingMode.getDefaultInstance() : modeOverride_;
  }
  /**
   * <pre>
   * Optional mode override from the server side.
   * This field has the same functionality as ProcessingMode from the external_processor,
   * refer to it for more details.
   * </pre>
   *
   * <code>.envoy.extensions.filters.http.ext_proc.v3.ProcessingMode mode_override = 9;</code>
   */
  @Override
  public ProcessingModeOrBuilder getModeOverrideOrBuilder() {
    return modeOverride_ == null ? ProcessingMode.getDefaultInstance() : modeOverride_;
  }

  public static final int REQUEST_DRAIN_FIELD_NUMBER = 12;
  private boolean requestDrain_ = false;
  /**
   * <pre>
   * If true, the filter will send a request body as soon as possible but will not wait
   * for this server to respond. This is known as "observability mode" where the rest of
   * the HTTP filter chain gets the ability to run before this external server responds
   * with its mutation to the request body. If the external server responds after the filter
   * chain does with its responses, those responses will be discarded.
   * </pre>
   *
   * <code>bool request_drain = 12;</code>
   * @return The requestDrain.
   */
  @Override
  public boolean getRequestDrain() {
    // This field has no presence: false covers both "unset" and "explicitly false".
    return requestDrain_;
  }

  public static final int OVERRIDE_MESSAGE_TIMEOUT_FIELD_NUMBER = 10;
  private Duration overrideMessageTimeout_;
  /**
   * <pre>
   * Override how long the filter should wait for the server to respond to the current message
   * before sending whatever policy was set by FAIL_OPEN or FAIL_CLOSE.
   * The server can use this feature to "buy" additional time to respond to the change in the
   * timeout message from a few milliseconds to a few seconds as needed.
   * If this field is not provided, then the timer for receiving a response for that particular
   * message is the same as the value that is currently in the timer.
   * In that case, after this response is received, the timeout used returns to the original timeout
   * that was configured in the filter.
   * A server can override the timeout on every message, but the server must send an override
   * for each and every message.
   * </pre>
   *
   * <code>.google.protobuf.Duration override_message_timeout = 10;</code>
   * @return Whether the overrideMessageTimeout field is set.
   */
  @Override
  public boolean hasOverrideMessageTimeout() {
    // Message bit 0x4 records the timeout override (builder bit 0x1000).
    return ((bitField0_ & 0x00000004) != 0);
  }
  /**
   * <pre>
   * Override how long the filter should wait for the server to respond to the current message
   * before sending whatever policy was set by FAIL_OPEN or FAIL_CLOSE.
   * The server can use this feature to "buy" additional time to respond to the change in the
   * timeout message from a few milliseconds to a few seconds as needed.
   * If this field is not provided, then the timer for receiving a response for that particular
   * message is the same as the value that is currently in the timer.
   * In that case, after this response is received, the timeout used returns to the original timeout
   * that was configured in the filter.
   * A server can override the timeout on every message, but the server must send an override
   * for each and every message.
   * </pre>
   *
   * <code>.google.protobuf.Duration override_message_timeout = 10;</code>
   * @return The overrideMessageTimeout.
   */
  @Override
  public Duration getOverrideMessageTimeout() {
    return overrideMessageTimeout_ == null ? Duration.getDefaultInstance() : overrideMessageTimeout_;
  }
  /**
   * <pre>
   * Override how long the filter should wait for the server to respond to the current message
   * before sending whatever policy was set by FAIL_OPEN or FAIL_CLOSE.
   * The server can use this feature to "buy" additional time to respond to the change in the
   * timeout message from a few milliseconds to a few seconds as needed.
   * If this field is not provided, then the timer for receiving a response for that particular
   * message is the same as the value that is currently in the timer.
   * In that case, after this response is received, the timeout used returns to the original timeout
   * that was configured in the filter.
   * A server can override the timeout on every message, but the server must send an override
   * for each and every message.
   * </pre>
   *
   * <code>.google.protobuf.Duration override_message_timeout = 10;</code>
   */
  @Override
  public DurationOrBuilder getOverrideMessageTimeoutOrBuilder() {
    return overrideMessageTimeout_ == null ? Duration.getDefaultInstance() : overrideMessageTimeout_;
  }

  public static final int SERVER_WINDOW_UPDATE_FIELD_NUMBER = 14;
  private ServerWindowUpdate serverWindowUpdate_;
  /**
   * <pre>
   * Updates the Server's window size. Server will return this
   * message when it has new frames to provide to the client.
   * </pre>
   *
   * <code>.envoy.service.ext_proc.v3.ProcessingResponse.ServerWindowUpdate server_window_update = 14;</code>
   * @return Whether the serverWindowUpdate field is set.
   */
  @Override
  public boolean hasServerWindowUpdate() {
    // Message bit 0x8 records server_window_update (builder bit 0x2000).
    return ((bitField0_ & 0x00000008) != 0);
  }
  /**
   * <pre>
   * Updates the Server's window size. Server will return this
   * message when it has new frames to provide to the client.
   * </pre>
   *
   * <code>.envoy.service.ext_proc.v3.ProcessingResponse.ServerWindowUpdate server_window_update = 14;</code>
   * @return The serverWindowUpdate.
   */
  @Override
  public ServerWindowUpdate getServerWindowUpdate() {
    return serverWindowUpdate_ == null ? ServerWindowUpdate.getDefaultInstance() : serverWindowUpdate_;
  }
  /**
   * <pre>
   * Updates the Server's window size. Server will return this
   * message when it has new frames to provide to the client.
   * </pre>
   *
   * <code>.envoy.service.ext_proc.v3.ProcessingResponse.ServerWindowUpdate server_window_update = 14;</code>
   */
  @Override
  public ServerWindowUpdateOrBuilder getServerWindowUpdateOrBuilder() {
    return serverWindowUpdate_ == null ? ServerWindowUpdate.getDefaultInstance() : serverWindowUpdate_;
  }

  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // There are no required fields anywhere in this message, so the first check caches 1 and every
    // later call returns true.
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Fields are written in ascending field-number order, with oneof members (1 to 7 and 11) at
    // their own numbers. getSerializedSize tests the same conditions, and if the two drift apart
    // the memoized size no longer matches the bytes.
    if (responseCase_ == 1) {
      output.writeMessage(1, (HeadersResponse) response_);
    }
    if (responseCase_ == 2) {
      output.writeMessage(2, (HeadersResponse) response_);
    }
    if (responseCase_ == 3) {
      output.writeMessage(3, (BodyResponse) response_);
    }
    if (responseCase_ == 4) {
      output.writeMessage(4, (BodyResponse) response_);
    }
    if (responseCase_ == 5) {
      output.writeMessage(5, (TrailersResponse) response_);
    }
    if (responseCase_ == 6) {
      output.writeMessage(6, (TrailersResponse) response_);
    }
    if (responseCase_ == 7) {
      output.writeMessage(7, (ImmediateResponse) response_);
    }
    // Fields 8 to 10 and 14 follow the message presence bits, so a field that is set but empty is
    // still written as a zero-length message.
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeMessage(8, getDynamicMetadata());
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      output.writeMessage(9, getModeOverride());
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      output.writeMessage(10, getOverrideMessageTimeout());
    }
    // Case 11 is written between fields 10 and 12 to keep the order by number.
    if (responseCase_ == 11) {
      output.writeMessage(11, (StreamedImmediateResponse) response_);
    }
    // request_drain is written only when true, so false and unset produce the same bytes.
    if (requestDrain_ != false) {
      output.writeBool(12, requestDrain_);
    }
    // An empty map writes nothing, and each entry goes out as its own field-13 record.
    GeneratedMessageV3
      .serializeStringMapTo(
        output,
        internalGetTypedDynamicMetadata(),
        TypedDynamicMetadataDefaultEntryHolder.defaultEntry,
        13);
    if (((bitField0_ & 0x00000008) != 0)) {
      output.writeMessage(14, getServerWindowUpdate());
    }
    // Unknown fields kept from parsing are appended after all known fields.
    getUnknownFields().writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize is -1 until the first call. The message does not change after it is built, so
    // the cached size stays valid.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (responseCase_ == 1) {
      size += CodedOutputStream.computeMessageSize(1, (HeadersResponse) response_);
    }
    if (responseCase_ == 2) {
      size += CodedOutputStream.computeMessageSize(2, (HeadersResponse) response_);
    }
    if (responseCase_ == 3) {
      size += CodedOutputStream.computeMessageSize(3, (BodyResponse) response_);
    }
    if (responseCase_ == 4) {
      size += CodedOutputStream.computeMessageSize(4, (BodyResponse) response_);
    }
    if (responseCase_ == 5) {
      size += CodedOutputStream.computeMessageSize(5, (TrailersResponse) response_);
    }
    if (responseCase_ == 6) {
      size += CodedOutputStream.computeMessageSize(6, (TrailersResponse) response_);
    }
    if (responseCase_ == 7) {
      size += CodedOutputStream.computeMessageSize(7, (ImmediateResponse) response_);
    }
    if (((bitField0_ & 0x00000001) != 0)) {
      size += CodedOutputStream.computeMessageSize(8, getDynamicMetadata());
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += CodedOutputStream.computeMessageSize(9, getModeOverride());
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      size += CodedOutputStream.computeMessageSize(10, getOverrideMessageTimeout());
    }
    if (responseCase_ == 11) {
      size += CodedOutputStream.computeMessageSize(11, (StreamedImmediateResponse) response_);
    }
    // Example: computeBoolSize(12, true) is 2 bytes, a 1-byte tag (96) plus a 1-byte value.
    if (requestDrain_ != false) {
      size += CodedOutputStream
        .computeBoolSize(12, requestDrain_);
    }
    // Each entry is sized as its own field-13 entry message with key and value, matching how
    // serializeStringMapTo writes them; n entries carry n tag and length prefixes.
    for (Map.Entry<String, Any> entry
         : internalGetTypedDynamicMetadata().getMap().entrySet()) {
      net.evrerel.client.jdbc.internal.google.protobuf.MapEntry<String, Any>
      typedDynamicMetadata__ = TypedDynamicMetadataDefaultEntryHolder.defaultEntry.newBuilderForType()
          .setKey(entry.getKey())
          .setValue(entry.getValue())
          .build();
      size += CodedOutputStream.computeMessageSize(13, typedDynamicMetadata__);
    }
    if (((bitField0_ & 0x00000008) != 0)) {
      size += CodedOutputStream.computeMessageSize(14, getServerWindowUpdate());
    }
    size += getUnknownFields().getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    // Objects that are not ProcessingResponse fall through to the base class comparison instead of
    // returning false at once.
    if (!(obj instanceof ProcessingResponse)) {
      return super.equals(obj);
    }
    ProcessingResponse other = (ProcessingResponse) obj;

    // Presence is compared before the value, so an unset field and a field set to an empty message
    // are not equal.
    if (hasDynamicMetadata() != other.hasDynamicMetadata()) return false;
    if (hasDynamicMetadata()) {
      if (!getDynamicMetadata()
          .equals(other.getDynamicMetadata())) return false;
    }
    // Maps compare by contents, so an unset map equals an empty one.
    if (!internalGetTypedDynamicMetadata().equals(
        other.internalGetTypedDynamicMetadata())) return false;
    if (hasModeOverride() != other.hasModeOverride()) return false;
    if (hasModeOverride()) {
      if (!getModeOverride()
          .equals(other.getModeOverride())) return false;
    }
    // request_drain is compared by value alone, since it has no presence.
    if (getRequestDrain()
        != other.getRequestDrain()) return false;
    if (hasOverrideMessageTimeout() != other.hasOverrideMessageTimeout()) return false;
    if (hasOverrideMessageTimeout()) {
      if (!getOverrideMessageTimeout()
          .equals(other.getOverrideMessageTimeout())) return false;
    }
    if (hasServerWindowUpdate() != other.hasServerWindowUpdate()) return false;
    if (hasServerWindowUpdate()) {
      if (!getServerWindowUpdate()
          .equals(other.getServerWindowUpdate())) return false;
    }
    // The active cases must match before member values are compared, so messages with different
    // active members are never equal.
    if (!getResponseCase().equals(other.getResponseCase())) return false;
    switch (responseCase_) {
      case 1:
        if (!getRequestHeaders()
            .equals(other.getRequestHeaders())) return false;
        break;
      case 2:
        if (!getResponseHeaders()
            .equals(other.getResponseHeaders())) return false;
        break;
      case 3:
        if (!getRequestBody()
            .equals(other.getRequestBody())) return false;
        break;
      case 4:
        if (!getResponseBody()
            .equals(other.getResponseBody())) return false;
        break;
      case 5:
        if (!getRequestTrailers()
            .equals(other.getRequestTrailers())) return false;
        break;
      case 6:
        if (!getResponseTrailers()
            .equals(other.getResponseTrailers())) return false;
        break;
      case 7:
        if (!getImmediateResponse()
            .equals(other.getImmediateResponse())) return false;
        break;
      case 11:
        if (!getStreamedImmediateResponse()
            .equals(other.getStreamedImmediateResponse())) return false;
        break;
      case 0:
      default:
    }
    // Unknown fields take part: messages equal on every known field but carrying different unknown
    // fields are not equal.
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // A memoized hash of 0 means "not computed yet". A message whose real hash is 0 is simply
    // recomputed on each call, with the same result.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    // The descriptor's hash separates message types whose field values happen to match.
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasDynamicMetadata()) {
      hash = (37 * hash) + DYNAMIC_METADATA_FIELD_NUMBER;
      hash = (53 * hash) + getDynamicMetadata().hashCode();
    }
    // An empty map adds nothing, which keeps this consistent with equals treating unset and empty
    // as equal.
    if (!internalGetTypedDynamicMetadata().getMap().isEmpty()) {
      hash = (37 * hash) + TYPED_DYNAMIC_METADATA_FIELD_NUMBER;
      hash = (53 * hash) + internalGetTypedDynamicMetadata().hashCode();
    }
    if (hasModeOverride()) {
      hash = (37 * hash) + MODE_OVERRIDE_FIELD_NUMBER;
      hash = (53 * hash) + getModeOverride().hashCode();
    }
    // request_drain is mixed in even when false, unlike the message fields, which count only when
    // present.
    hash = (37 * hash) + REQUEST_DRAIN_FIELD_NUMBER;
    hash = (53 * hash) + Internal.hashBoolean(
        getRequestDrain());
    if (hasOverrideMessageTimeout()) {
      hash = (37 * hash) + OVERRIDE_MESSAGE_TIMEOUT_FIELD_NUMBER;
      hash = (53 * hash) + getOverrideMessageTimeout().hashCode();
    }
    if (hasServerWindowUpdate()) {
      hash = (37 * hash) + SERVER_WINDOW_UPDATE_FIELD_NUMBER;
      hash = (53 * hash) + getServerWindowUpdate().hashCode();
    }
    // Only the active oneof member contributes, tagged with its own field number.
    switch (responseCase_) {
      case 1:
        hash = (37 * hash) + REQUEST_HEADERS_FIELD_NUMBER;
        hash = (53 * hash) + getRequestHeaders().hashCode();
        break;
      case 2:
        hash = (37 * hash) + RESPONSE_HEADERS_FIELD_NUMBER;
        hash = (53 * hash) + getResponseHeaders().hashCode();
        break;
      case 3:
        hash = (37 * hash) + REQUEST_BODY_FIELD_NUMBER;
        hash = (53 * hash) + getRequestBody().hashCode();
        break;
      case 4:
        hash = (37 * hash) + RESPONSE_BODY_FIELD_NUMBER;
        hash = (53 * hash) + getResponseBody().hashCode();
        break;
      case 5:
        hash = (37 * hash) + REQUEST_TRAILERS_FIELD_NUMBER;
        hash = (53 * hash) + getRequestTrailers().hashCode();
        break;
      case 6:
        hash = (37 * hash) + RESPONSE_TRAILERS_FIELD_NUMBER;
        hash = (53 * hash) + getResponseTrailers().hashCode();
        break;
      case 7:
        hash = (37 * hash) + IMMEDIATE_RESPONSE_FIELD_NUMBER;
        hash = (53 * hash) + getImmediateResponse().hashCode();
        break;
      case 11:
        hash = (37 * hash) + STREAMED_IMMEDIATE_RESPONSE_FIELD_NUMBER;
        hash = (53 * hash) + getStreamedImmediateResponse().hashCode();
        break;
      case 0:
      default:
    }
    // Unknown fields are mixed in last, matching their part in equals.
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static ProcessingResponse parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    // The whole buffer must hold exactly one message; trailing bytes would be read as further
    // fields.
    return PARSER.parseFrom(data);
  }
  public static ProcessingResponse parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ProcessingResponse parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ProcessingResponse parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ProcessingResponse parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ProcessingResponse parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ProcessingResponse parseFrom(InputStream input)
      throws IOException {
    // These stream overloads declare IOException, so a failing stream reaches the caller as an
    // IOException.
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static ProcessingResponse parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static ProcessingResponse parseDelimitedFrom(InputStream input)
      throws IOException {
    // Reads a varint length prefix and then exactly that many bytes, so several messages can be
    // read back to back from one stream.
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static ProcessingResponse parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static ProcessingResponse parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static ProcessingResponse parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // The default instance's toBuilder returns a blank Builder without any merge.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.ProcessingResponse prototype) {
    // The prototype is merged onto a blank builder, and a prototype that is the default instance
    // returns at once.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // The default instance holds nothing, so a plain new Builder stands in for a copy.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // A builder with a parent notifies that parent when it changes.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * <pre>
   * For every ProcessingRequest received by the server, the server will send
   * back zero or more ProcessingResponse messages to control the behavior
   * of the filter.
   * Next ID: 15
   * </pre>
   *
   * Protobuf type {@code envoy.service.ext_proc.v3.ProcessingResponse}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:envoy.service.ext_proc.v3.ProcessingResponse)
      net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.ProcessingResponseOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return ExternalProcessorProto.internal_static_envoy_service_ext_proc_v3_ProcessingResponse_descriptor;
    }

    @SuppressWarnings({"rawtypes"})
    @Override
    protected MapFieldReflectionAccessor internalGetMapFieldReflection(
        int number) {
      switch (number) {
        // Read-side reflection for the builder exposes only map field 13.
        case 13:
          return internalGetTypedDynamicMetadata();
        default:
          throw new RuntimeException(
              "Invalid map field number: " + number);
      }
    }
    @SuppressWarnings({"rawtypes"})
    @Override
    protected MapFieldReflectionAccessor internalGetMutableMapFieldReflection(
        int number) {
      switch (number) {
        // Write-side reflection also exposes only map field 13; the accessor it reaches sets the
        // map bit and fires onChanged.
        case 13:
          return internalGetMutableTypedDynamicMetadata();
        default:
          throw new RuntimeException(
              "Invalid map field number: " + number);
      }
    }
    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return ExternalProcessorProto.internal_static_envoy_service_ext_proc_v3_ProcessingResponse_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.ProcessingResponse.class, net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.ProcessingResponse.Builder.class);
    }

    // Construct using net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.ProcessingResponse.newBuilder()
    private Builder() {
      // Builders made without a parent still honour the eager-builder flag.
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      // A child builder reports changes to its parent, and the eager-builder flag applies here
      // too.
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      // Builders for the four singular message fields are created eagerly only when the global
      // alwaysUseFieldBuilders flag is on. Oneof member builders stay lazy either way.
      if (net.evrerel.client.jdbc.internal.google.protobuf.GeneratedMessageV3
              .alwaysUseFieldBuilders) {
        getDynamicMetadataFieldBuilder();
        getModeOverrideFieldBuilder();
        getOverrideMessageTimeoutFieldBuilder();
        getServerWindowUpdateFieldBuilder();
      }
    }
    /**
     * Resets every field to its default; bitField0_ is zeroed first.
     */
    @Override
    public Builder clear() {
      super.clear();
      bitField0_ = 0;
      // Oneof member builders are emptied but kept for reuse. The singular message builders below
      // are instead disposed and dropped.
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
      if (immediateResponseBuilder_ != null) {
        immediateResponseBuilder_.clear();
      }
      if (streamedImmediateResponseBuilder_ != null) {
        streamedImmediateResponseBuilder_.clear();
      }
      dynamicMetadata_ = null;
      if (dynamicMetadataBuilder_ != null) {
        dynamicMetadataBuilder_.dispose();
        dynamicMetadataBuilder_ = null;
      }
      // Uses the mutable accessor, which sets bit 0x200 again right after bitField0_ was zeroed.
      // buildPartial0 then copies an empty map.
      internalGetMutableTypedDynamicMetadata().clear();
      modeOverride_ = null;
      if (modeOverrideBuilder_ != null) {
        modeOverrideBuilder_.dispose();
        modeOverrideBuilder_ = null;
      }
      requestDrain_ = false;
      overrideMessageTimeout_ = null;
      if (overrideMessageTimeoutBuilder_ != null) {
        overrideMessageTimeoutBuilder_.dispose();
        overrideMessageTimeoutBuilder_ = null;
      }
      serverWindowUpdate_ = null;
      if (serverWindowUpdateBuilder_ != null) {
        serverWindowUpdateBuilder_.dispose();
        serverWindowUpdateBuilder_ = null;
      }
      // The oneof is reset only after every member builder has been emptied.
      responseCase_ = 0;
      response_ = null;
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return ExternalProcessorProto.internal_static_envoy_service_ext_proc_v3_ProcessingResponse_descriptor;
    }

    @Override
    public net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.ProcessingResponse getDefaultInstanceForType() {
      return net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.ProcessingResponse.getDefaultInstance();
    }

    @Override
    public net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.ProcessingResponse build() {
      net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.ProcessingResponse result = buildPartial();
      // isInitialized is always true for this type, so build() never throws from this check.
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.ProcessingResponse buildPartial() {
      net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.ProcessingResponse result = new net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.ProcessingResponse(this);
      // This is skipped when no builder bit is set, and result then keeps its constructor defaults
      // for every non-oneof field.
      if (bitField0_ != 0) { buildPartial0(result); }
      // The oneof is copied on every build regardless of bitField0_, because its presence lives
      // only in responseCase_.
      buildPartialOneofs(result);
      onBuilt();
      return result;
    }

    /**
     * Builder presence bits start at 0x100: 0x100 is dynamic_metadata, 0x200 the map, 0x400
     * mode_override, 0x800 request_drain, 0x1000 the timeout and 0x2000 server_window_update. The
     * message packs its four message fields into 0x1 to 0x8. For example, builder bits 0x2500
     * (0x2000 | 0x400 | 0x100) become message bits 0xB (0x8 | 0x2 | 0x1).
     */
    private void buildPartial0(net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.ProcessingResponse result) {
      int from_bitField0_ = bitField0_;
      int to_bitField0_ = 0;
      // Either the plain value or the nested builder's build() is taken, whichever holds the field
      // now. When the builder exists, the plain reference is null.
      if (((from_bitField0_ & 0x00000100) != 0)) {
        result.dynamicMetadata_ = dynamicMetadataBuilder_ == null
            ? dynamicMetadata_
            : dynamicMetadataBuilder_.build();
        to_bitField0_ |= 0x00000001;
      }
      // The map gets no message presence bit. When the map is left unset, the message keeps null
      // and reads it as the shared empty map.
      if (((from_bitField0_ & 0x00000200) != 0)) {
        result.typedDynamicMetadata_ = internalGetTypedDynamicMetadata()
            .build(TypedDynamicMetadataDefaultEntryHolder.defaultEntry);
      }
      if (((from_bitField0_ & 0x00000400) != 0)) {
        result.modeOverride_ = modeOverrideBuilder_ == null
            ? modeOverride_
            : modeOverrideBuilder_.build();
        to_bitField0_ |= 0x00000002;
      }
      // request_drain has no message presence bit either. Only its value decides whether it is
      // serialized.
      if (((from_bitField0_ & 0x00000800) != 0)) {
        result.requestDrain_ = requestDrain_;
      }
      // The timeout override maps builder bit 0x1000 to message bit 0x4.
      if (((from_bitField0_ & 0x00001000) != 0)) {
        result.overrideMessageTimeout_ = overrideMessageTimeoutBuilder_ == null
            ? overrideMessageTimeout_
            : overrideMessageTimeoutBuilder_.build();
        to_bitField0_ |= 0x00000004;
      }
      // server_window_update maps builder bit 0x2000 to message bit 0x8.
      if (((from_bitField0_ & 0x00002000) != 0)) {
        result.serverWindowUpdate_ = serverWindowUpdateBuilder_ == null
            ? serverWindowUpdate_
            : serverWindowUpdateBuilder_.build();
        to_bitField0_ |= 0x00000008;
      }
      // OR-ed into result rather than assigned, so no bit already on result is lost.
      result.bitField0_ |= to_bitField0_;
    }

    private void buildPartialOneofs(net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.ProcessingResponse result) {
      // Case and raw value are copied first. When a field builder owns the active member,
      // response_ is null here, and the matching branch below replaces it with the built value.
      result.responseCase_ = responseCase_;
      result.response_ = this.response_;
      // Only the builder that belongs to the active case is built. Builders of inactive members
      // are left untouched and do not reach the message.
      if (responseCase_ == 1 &&
          requestHeadersBuilder_ != null) {
        result.response_ = requestHeadersBuilder_.build();
      }
      if (responseCase_ == 2 &&
          responseHeadersBuilder_ != null) {
        result.response_ = responseHeadersBuilder_.build();
      }
      if (responseCase_ == 3 &&
          requestBodyBuilder_ != null) {
        result.response_ = requestBodyBuilder_.build();
      }
      if (responseCase_ == 4 &&
          responseBodyBuilder_ != null) {
        result.response_ = responseBodyBuilder_.build();
      }
      if (responseCase_ == 5 &&
          requestTrailersBuilder_ != null) {
        result.response_ = requestTrailersBuilder_.build();
      }
      if (responseCase_ == 6 &&
          responseTrailersBuilder_ != null) {
        result.response_ = responseTrailersBuilder_.build();
      }
      if (responseCase_ == 7 &&
          immediateResponseBuilder_ != null) {
        result.response_ = immediateResponseBuilder_.build();
      }
      if (responseCase_ == 11 &&
          streamedImmediateResponseBuilder_ != null) {
        result.response_ = streamedImmediateResponseBuilder_.build();
      }
    }

    @Override
    public Builder clone() {
      return super.clone();
    }
    @Override
    public Builder setField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return super.setField(field, value);
    }
    @Override
    public Builder clearField(
        Descriptors.FieldDescriptor field) {
      return super.clearField(field);
    }
    @Override
    public Builder clearOneof(
        Descriptors.OneofDescriptor oneof) {
      return super.clearOneof(oneof);
    }
    @Override
    public Builder setRepeatedField(
        Descriptors.FieldDescriptor field,
        int index, Object value) {
      return super.setRepeatedField(field, index, value);
    }
    @Override
    public Builder addRepeatedField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return super.addRepeatedField(field, value);
    }
    @Override
    public Builder mergeFrom(Message other) {
      // Only a ProcessingResponse takes the typed path; any other message goes through the
      // reflective merge in the base class.
      if (other instanceof net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.ProcessingResponse) {
        return mergeFrom((net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.ProcessingResponse)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.ProcessingResponse other) {
      // Merging the default instance changes nothing; it is recognised by identity.
      if (other == net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.ProcessingResponse.getDefaultInstance()) return this;
      // Singular message fields are merged field by field when present in other, not replaced
      // outright.
      if (other.hasDynamicMetadata()) {
        mergeDynamicMetadata(other.getDynamicMetadata());
      }
      // Entries from other overwrite entries with the same key here, and keys only this builder
      // has are kept.
      internalGetMutableTypedDynamicMetadata().mergeFrom(
          other.internalGetTypedDynamicMetadata());
      // The map bit is set even when other's map is empty.
      bitField0_ |= 0x00000200;
      if (other.hasModeOverride()) {
        mergeModeOverride(other.getModeOverride());
      }
      // A false request_drain in other is skipped, so a merge can turn the flag on but never off.
      if (other.getRequestDrain() != false) {
        setRequestDrain(other.getRequestDrain());
      }
      if (other.hasOverrideMessageTimeout()) {
        mergeOverrideMessageTimeout(other.getOverrideMessageTimeout());
      }
      if (other.hasServerWindowUpdate()) {
        mergeServerWindowUpdate(other.getServerWindowUpdate());
      }
      // Other's active member is merged into the same member here. If a different member was
      // active here, it is replaced.
      switch (other.getResponseCase()) {
        case REQUEST_HEADERS: {
          mergeRequestHeaders(other.getRequestHeaders());
          break;
        }
        case RESPONSE_HEADERS: {
          mergeResponseHeaders(other.getResponseHeaders());
          break;
        }
        case REQUEST_BODY: {
          mergeRequestBody(other.getRequestBody());
          break;
        }
        case RESPONSE_BODY: {
          mergeResponseBody(other.getResponseBody());
          break;
        }
        case REQUEST_TRAILERS: {
          mergeRequestTrailers(other.getRequestTrailers());
          break;
        }
        case RESPONSE_TRAILERS: {
          mergeResponseTrailers(other.getResponseTrailers());
          break;
        }
        case IMMEDIATE_RESPONSE: {
          mergeImmediateResponse(other.getImmediateResponse());
          break;
        }
        case STREAMED_IMMEDIATE_RESPONSE: {
          mergeStreamedImmediateResponse(other.getStreamedImmediateResponse());
          break;
        }
        case RESPONSE_NOT_SET: {
          break;
        }
      }
      // Unknown fields from other are added to this builder's own unknown fields.
      this.mergeUnknownFields(other.getUnknownFields());
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      // There are no required fields, so a builder is always complete.
      return true;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      // A null registry is rejected before any byte is read, so this failure leaves the builder
      // exactly as it was.
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      try {
        boolean done = false;
        // Reads one tag per pass until end of input or an end-group tag. A field may appear any
        // number of times and in any order, and each occurrence is handled where it falls.
        while (!done) {
          // Each tag is (field number << 3) | wire type, so every case label below follows from a
          // field number. Wire type 2 is length-delimited and 0 is varint.
          int tag = input.readTag();
          switch (tag) {
            // readTag returns 0 at the end of the input. That is the normal end of a top-level
            // parse.
            case 0:
              done = true;
              break;
            // Tag 10 is field 1, length-delimited (1 << 3 | 2). Reading into the field builder
            // merges a second occurrence into the first instead of replacing it.
            case 10: {
              input.readMessage(
                  getRequestHeadersFieldBuilder().getBuilder(),
                  extensionRegistry);
              // The case is set after each read, so the oneof member read last is the one
              // buildPartialOneofs builds. Builders of other members stay allocated but are not
              // consulted while the case points elsewhere.
              responseCase_ = 1;
              break;
            } // case 10
            // Tag 18 is field 2 (2 << 3 | 2), response_headers.
            case 18: {
              input.readMessage(
                  getResponseHeadersFieldBuilder().getBuilder(),
                  extensionRegistry);
              responseCase_ = 2;
              break;
            } // case 18
            // Tag 26 is field 3 (3 << 3 | 2), request_body.
            case 26: {
              input.readMessage(
                  getRequestBodyFieldBuilder().getBuilder(),
                  extensionRegistry);
              responseCase_ = 3;
              break;
            } // case 26
            // Tag 34 is field 4 (4 << 3 | 2), response_body.
            case 34: {
              input.readMessage(
                  getResponseBodyFieldBuilder().getBuilder(),
                  extensionRegistry);
              responseCase_ = 4;
              break;
            } // case 34
            // Tag 42 is field 5 (5 << 3 | 2), request_trailers.
            case 42: {
              input.readMessage(
                  getRequestTrailersFieldBuilder().getBuilder(),
                  extensionRegistry);
              responseCase_ = 5;
              break;
            } // case 42
            // Tag 50 is field 6 (6 << 3 | 2), response_trailers.
            case 50: {
              input.readMessage(
                  getResponseTrailersFieldBuilder().getBuilder(),
                  extensionRegistry);
              responseCase_ = 6;
              break;
            } // case 50
            // Tag 58 is field 7 (7 << 3 | 2), immediate_response.
            case 58: {
              input.readMessage(
                  getImmediateResponseFieldBuilder().getBuilder(),
                  extensionRegistry);
              responseCase_ = 7;
              break;
            } // case 58
            // Tag 66 is field 8 (8 << 3 | 2). dynamic_metadata is not in the oneof, so only
            // builder bit 0x100 records it. A repeat on the wire merges into the same Struct
            // builder.
            case 66: {
              input.readMessage(
                  getDynamicMetadataFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00000100;
              break;
            } // case 66
            // Tag 74 is field 9 (9 << 3 | 2), mode_override. It is recorded in builder bit 0x400.
            case 74: {
              input.readMessage(
                  getModeOverrideFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00000400;
              break;
            } // case 74
            // Tag 82 is field 10 (10 << 3 | 2), the timeout override. It is recorded in builder
            // bit 0x1000.
            case 82: {
              input.readMessage(
                  getOverrideMessageTimeoutFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00001000;
              break;
            } // case 82
            // Tag 90 is field 11 (11 << 3 | 2). This oneof member is numbered after the plain
            // fields 8 to 10, so the oneof's numbers are not contiguous.
            case 90: {
              input.readMessage(
                  getStreamedImmediateResponseFieldBuilder().getBuilder(),
                  extensionRegistry);
              responseCase_ = 11;
              break;
            } // case 90
            // Tag 96 is field 12 as a varint (12 << 3 | 0). Bit 0x800 is set even when the bool
            // read is false, and a later occurrence overwrites an earlier one.
            case 96: {
              requestDrain_ = input.readBool();
              bitField0_ |= 0x00000800;
              break;
            } // case 96
            // Tag 106 is field 13 (13 << 3 | 2). Every map entry arrives as its own key/value
            // entry message, so a map with three keys is three tag-106 records.
            case 106: {
              net.evrerel.client.jdbc.internal.google.protobuf.MapEntry<String, Any>
              typedDynamicMetadata__ = input.readMessage(
                  TypedDynamicMetadataDefaultEntryHolder.defaultEntry.getParserForType(),
                  extensionRegistry);
              // put replaces, so when one key appears twice on the wire the later entry's value is
              // the one kept.
              internalGetMutableTypedDynamicMetadata().ensureBuilderMap().put(
                  typedDynamicMetadata__.getKey(), typedDynamicMetadata__.getValue());
              bitField0_ |= 0x00000200;
              break;
            } // case 106
            // Tag 114 is field 14 (14 << 3 | 2), server_window_update. It is recorded in builder
            // bit 0x2000.
            case 114: {
              input.readMessage(
                  getServerWindowUpdateFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00002000;
              break;
            } // case 114
            // Unrecognised tags go into the unknown-field set and are written back out by writeTo.
            // A false return means an end-group tag closed this message, so the loop stops.
            default: {
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (InvalidProtocolBufferException e) {
        // If the protobuf exception only wraps an I/O failure, the original IOException is
        // rethrown instead, so callers can tell I/O errors from malformed data.
        throw e.unwrapIOException();
      } finally {
        // Runs on success and on failure alike. Whatever was merged before an exception stays in
        // the builder, and listeners are told of it.
        onChanged();
      } // finally
      return this;
    }
    /**
     * Same encoding as in the message. While a member's field builder exists, response_ is null
     * and the builder holds the value.
     */
    private int responseCase_ = 0;
    private Object response_;
    public ResponseCase
        getResponseCase() {
      return ResponseCase.forNumber(
          responseCase_);
    }

    public Builder clearResponse() {
      // Only the case and the raw value are reset. Member field builders keep their contents.
      responseCase_ = 0;
      response_ = null;
      onChanged();
      return this;
    }

    private int bitField0_;

    private SingleFieldBuilderV3<
        HeadersResponse, HeadersResponse.Builder, HeadersResponseOrBuilder> requestHeadersBuilder_;
    /**
     * <pre>
     * The response type that is returned if the filter decides to override
     * the HttpHeaders request.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.HeadersResponse request_headers = 1;</code>
     * @return Whether the requestHeaders field is set.
     */
    @Override
    public boolean hasRequestHeaders() {
      return responseCase_ == 1;
    }
    /**
     * <pre>
     * The response type that is returned if the filter decides to override
     * the HttpHeaders request.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.HeadersResponse request_headers = 1;</code>
     * @return The requestHeaders.
     */
    @Override
    public HeadersResponse getRequestHeaders() {
      // Whenever request_headers is not the active member, the default instance comes back. Only
      // hasRequestHeaders tells "unset" apart from "set but empty".
      if (requestHeadersBuilder_ == null) {
        if (responseCase_ == 1) {
          return (HeadersResponse) response_;
        }
        return HeadersResponse.getDefaultInstance();
      } else {
        if (responseCase_ == 1) {
          return requestHeadersBuilder_.getMessage();
        }
        return HeadersResponse.getDefaultInstance();
      }
    }
    /**
     * <pre>
     * The response type that is returned if the filter decides to override
     * the HttpHeaders request.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.HeadersResponse request_headers = 1;</code>
     */
    public Builder setRequestHeaders(HeadersResponse value) {
      if (requestHeadersBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        response_ = value;
        onChanged();
      } else {
        requestHeadersBuilder_.setMessage(value);
      }
      responseCase_ = 1;
      return this;
    }
    /**
     * <pre>
     * The response type that is returned if the filter decides to override
     * the HttpHeaders request.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.HeadersResponse request_headers = 1;</code>
     */
    public Builder setRequestHeaders(
        HeadersResponse.Builder builderForValue) {
      if (requestHeadersBuilder_ == null) {
        // The given builder is built immediately. Later edits to it do not reach this message.
        response_ = builderForValue.build();
        onChanged();
      } else {
        requestHeadersBuilder_.setMessage(builderForValue.build());
      }
      responseCase_ = 1;
      return this;
    }
    /**
     * <pre>
     * The response type that is returned if the filter decides to override
     * the HttpHeaders request.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.HeadersResponse request_headers = 1;</code>
     */
    public Builder mergeRequestHeaders(HeadersResponse value) {
      if (requestHeadersBuilder_ == null) {
        // The merge happens field by field only into a non-default value of this same member; the
        // default instance is recognised by identity. In every other case the argument replaces
        // whatever member was active.
        if (responseCase_ == 1 &&
            response_ != HeadersResponse.getDefaultInstance()) {
          response_ = HeadersResponse.newBuilder((HeadersResponse) response_)
              .mergeFrom(value).buildPartial();
        } else {
          response_ = value;
        }
        onChanged();
      } else {
        // With a field builder, the merge is in place when this member is active. Otherwise the
        // builder is reset to the argument.
        if (responseCase_ == 1) {
          requestHeadersBuilder_.mergeFrom(value);
        } else {
          requestHeadersBuilder_.setMessage(value);
        }
      }
      // Merging always leaves request_headers as the active member, whatever member was set
      // before.
      responseCase_ = 1;
      return this;
    }
    /**
     * <pre>
     * The response type that is returned if the filter decides to override
     * the HttpHeaders request.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.HeadersResponse request_headers = 1;</code>
     */
    public Builder clearRequestHeaders() {
      if (requestHeadersBuilder_ == null) {
        // This clears only when request_headers is the active member. Calling it while another
        // member is active leaves that member in place.
        if (responseCase_ == 1) {
          responseCase_ = 0;
          response_ = null;
          onChanged();
        }
      } else {
        if (responseCase_ == 1) {
          responseCase_ = 0;
          response_ = null;
        }
        // The member's builder is emptied even when another member is active, so old contents do
        // not return if it is reactivated.
        requestHeadersBuilder_.clear();
      }
      return this;
    }
    /**
     * <pre>
     * The response type that is returned if the filter decides to override
     * the HttpHeaders request.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.HeadersResponse request_headers = 1;</code>
     */
    public HeadersResponse.Builder getRequestHeadersBuilder() {
      // This switches the oneof to request_headers and drops any other active member, whether or
      // not the returned builder is used.
      return getRequestHeadersFieldBuilder().getBuilder();
    }
    /**
     * <pre>
     * The response type that is returned if the filter decides to override
     * the HttpHeaders request.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.HeadersResponse request_headers = 1;</code>
     */
    @Override
    public HeadersResponseOrBuilder getRequestHeadersOrBuilder() {
      // While the member is in builder form, this returns the live builder view, which changes
      // with later edits.
      if ((responseCase_ == 1) && (requestHeadersBuilder_ != null)) {
        return requestHeadersBuilder_.getMessageOrBuilder();
      } else {
        if (responseCase_ == 1) {
          return (HeadersResponse) response_;
        }
        return HeadersResponse.getDefaultInstance();
      }
    }
    /**
     * <pre>
     * The response type that is returned if the filter decides to override
     * the HttpHeaders request.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.HeadersResponse request_headers = 1;</code>
     */
    private SingleFieldBuilderV3<
        HeadersResponse, HeadersResponse.Builder, HeadersResponseOrBuilder>
        getRequestHeadersFieldBuilder() {
      // The first call moves the member into builder form. If a different member is active, its
      // value is dropped and the new builder starts from the default instance.
      if (requestHeadersBuilder_ == null) {
        if (!(responseCase_ == 1)) {
          response_ = HeadersResponse.getDefaultInstance();
        }
        requestHeadersBuilder_ = new SingleFieldBuilderV3<
            HeadersResponse, HeadersResponse.Builder, HeadersResponseOrBuilder>(
                (HeadersResponse) response_,
                getParentForChildren(),
                isClean());
        // From here on the field builder owns the value, and response_ stays null as long as it
        // does.
        response_ = null;
      }
      // Fetching the builder always makes request_headers the active member, even if nothing is
      // then edited.
      responseCase_ = 1;
      onChanged();
      return requestHeadersBuilder_;
    }

    private SingleFieldBuilderV3<
        HeadersResponse, HeadersResponse.Builder, HeadersResponseOrBuilder> responseHeadersBuilder_;
    /**
     * <pre>
     * The response type that is returned if the filter decides to override
     * the HttpHeaders response.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.HeadersResponse response_headers = 2;</code>
     * @return Whether the responseHeaders field is set.
     */
    @Override
    public boolean hasResponseHeaders() {
      return responseCase_ == 2;
    }
    /**
     * <pre>
     * The response type that is returned if the filter decides to override
     * the HttpHeaders response.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.HeadersResponse response_headers = 2;</code>
     * @return The responseHeaders.
     */
    @Override
    public HeadersResponse getResponseHeaders() {
      if (responseHeadersBuilder_ == null) {
        if (responseCase_ == 2) {
          return (HeadersResponse) response_;
        }
        return HeadersResponse.getDefaultInstance();
      } else {
        if (responseCase_ == 2) {
          return responseHeadersBuilder_.getMessage();
        }
        return HeadersResponse.getDefaultInstance();
      }
    }
    /**
     * <pre>
     * The response type that is returned if the filter decides to override
     * the HttpHeaders response.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.HeadersResponse response_headers = 2;</code>
     */
    public Builder setResponseHeaders(HeadersResponse value) {
      if (responseHeadersBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        response_ = value;
        onChanged();
      } else {
        responseHeadersBuilder_.setMessage(value);
      }
      responseCase_ = 2;
      return this;
    }
    /**
     * <pre>
     * The response type that is returned if the filter decides to override
     * the HttpHeaders response.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.HeadersResponse response_headers = 2;</code>
     */
    public Builder setResponseHeaders(
        HeadersResponse.Builder builderForValue) {
      if (responseHeadersBuilder_ == null) {
        // The given builder is built now, and later edits to it are not seen.
        response_ = builderForValue.build();
        onChanged();
      } else {
        responseHeadersBuilder_.setMessage(builderForValue.build());
      }
      responseCase_ = 2;
      return this;
    }
    /**
     * <pre>
     * The response type that is returned if the filter decides to override
     * the HttpHeaders response.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.HeadersResponse response_headers = 2;</code>
     */
    public Builder mergeResponseHeaders(HeadersResponse value) {
      if (responseHeadersBuilder_ == null) {
        // The merge is field by field only into a non-default response_headers value; otherwise
        // the argument replaces the active member.
        if (responseCase_ == 2 &&
            response_ != HeadersResponse.getDefaultInstance()) {
          response_ = HeadersResponse.newBuilder((HeadersResponse) response_)
              .mergeFrom(value).buildPartial();
        } else {
          response_ = value;
        }
        onChanged();
      } else {
        if (responseCase_ == 2) {
          responseHeadersBuilder_.mergeFrom(value);
        } else {
          responseHeadersBuilder_.setMessage(value);
        }
      }
      responseCase_ = 2;
      return this;
    }
    /**
     * <pre>
     * The response type that is returned if the filter decides to override
     * the HttpHeaders response.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.HeadersResponse response_headers = 2;</code>
     */
    public Builder clearResponseHeaders() {
      if (responseHeadersBuilder_ == null) {
        // This acts only when response_headers is the active member.
        if (responseCase_ == 2) {
          responseCase_ = 0;
          response_ = null;
          onChanged();
        }
      } else {
        if (responseCase_ == 2) {
          responseCase_ = 0;
          response_ = null;
        }
        responseHeadersBuilder_.clear();
      }
      return this;
    }
    /**
     * <pre>
     * The response type that is returned if the filter decides to override
     * the HttpHeaders response.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.HeadersResponse response_headers = 2;</code>
     */
    public HeadersResponse.Builder getResponseHeadersBuilder() {
      // This switches the oneof to response_headers as a side effect.
      return getResponseHeadersFieldBuilder().getBuilder();
    }
    /**
     * <pre>
     * The response type that is returned if the filter decides to override
     * the HttpHeaders response.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.HeadersResponse response_headers = 2;</code>
     */
    @Override
    public HeadersResponseOrBuilder getResponseHeadersOrBuilder() {
      if ((responseCase_ == 2) && (responseHeadersBuilder_ != null)) {
        return responseHeadersBuilder_.getMessageOrBuilder();
      } else {
        if (responseCase_ == 2) {
          return (HeadersResponse) response_;
        }
        return HeadersResponse.getDefaultInstance();
      }
    }
    /**
     * <pre>
     * The response type that is returned if the filter decides to override
     * the HttpHeaders response.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.HeadersResponse response_headers = 2;</code>
     */
    private SingleFieldBuilderV3<
        HeadersResponse, HeadersResponse.Builder, HeadersResponseOrBuilder>
        getResponseHeadersFieldBuilder() {
      // Same switch as for request_headers: another active member is dropped, and the builder
      // starts from the default instance.
      if (responseHeadersBuilder_ == null) {
        if (!(responseCase_ == 2)) {
          response_ = HeadersResponse.getDefaultInstance();
        }
        responseHeadersBuilder_ = new SingleFieldBuilderV3<
            HeadersResponse, HeadersResponse.Builder, HeadersResponseOrBuilder>(
                (HeadersResponse) response_,
                getParentForChildren(),
                isClean());
        response_ = null;
      }
      responseCase_ = 2;
      onChanged();
      return responseHeadersBuilder_;
    }

    private SingleFieldBuilderV3<
        BodyResponse, BodyResponse.Builder, BodyResponseOrBuilder> requestBodyBuilder_;
    /**
     * <pre>
     * The response type that is returned if the filter decides to override
     * the HttpBody request.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.BodyResponse request_body = 3;</code>
     * @return Whether the requestBody field is set.
     */
    @Override
    public boolean hasRequestBody() {
      return responseCase_ == 3;
    }
    /**
     * <pre>
     * The response type that is returned if the filter decides to override
     * the HttpBody request.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.BodyResponse request_body = 3;</code>
     * @return The requestBody.
     */
    @Override
    public BodyResponse getRequestBody() {
      if (requestBodyBuilder_ == null) {
        if (responseCase_ == 3) {
          return (BodyResponse) response_;
        }
        return BodyResponse.getDefaultInstance();
      } else {
        if (responseCase_ == 3) {
          return requestBodyBuilder_.getMessage();
        }
        return BodyResponse.getDefaultInstance();
      }
    }
    /**
     * <pre>
     * The response type that is returned if the filter decides to override
     * the HttpBody request.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.BodyResponse request_body = 3;</code>
     */
    public Builder setRequestBody(BodyResponse value) {
      if (requestBodyBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        response_ = value;
        onChanged();
      } else {
        requestBodyBuilder_.setMessage(value);
      }
      responseCase_ = 3;
      return this;
    }
    /**
     * <pre>
     * The response type that is returned if the filter decides to override
     * the HttpBody request.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.BodyResponse request_body = 3;</code>
     */
    public Builder setRequestBody(
        BodyResponse.Builder builderForValue) {
      if (requestBodyBuilder_ == null) {
        // The given builder is built now, and later edits to it are not seen.
        response_ = builderForValue.build();
        onChanged();
      } else {
        requestBodyBuilder_.setMessage(builderForValue.build());
      }
      responseCase_ = 3;
      return this;
    }
    /**
     * <pre>
     * The response type that is returned if the filter decides to override
     * the HttpBody request.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.BodyResponse request_body = 3;</code>
     */
    public Builder mergeRequestBody(BodyResponse value) {
      if (requestBodyBuilder_ == null) {
        // The merge is field by field only into a non-default request_body; otherwise the argument
        // replaces the active member.
        if (responseCase_ == 3 &&
            response_ != BodyResponse.getDefaultInstance()) {
          response_ = BodyResponse.newBuilder((BodyResponse) response_)
              .mergeFrom(value).buildPartial();
        } else {
          response_ = value;
        }
        onChanged();
      } else {
        if (responseCase_ == 3) {
          requestBodyBuilder_.mergeFrom(value);
        } else {
          requestBodyBuilder_.setMessage(value);
        }
      }
      responseCase_ = 3;
      return this;
    }
    /**
     * <pre>
     * The response type that is returned if the filter decides to override
     * the HttpBody request.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.BodyResponse request_body = 3;</code>
     */
    public Builder clearRequestBody() {
      if (requestBodyBuilder_ == null) {
        // This acts only when request_body is the active member.
        if (responseCase_ == 3) {
          responseCase_ = 0;
          response_ = null;
          onChanged();
        }
      } else {
        if (responseCase_ == 3) {
          responseCase_ = 0;
          response_ = null;
        }
        requestBodyBuilder_.clear();
      }
      return this;
    }
    /**
     * <pre>
     * The response type that is returned if the filter decides to override
     * the HttpBody request.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.BodyResponse request_body = 3;</code>
     */
    public BodyResponse.Builder getRequestBodyBuilder() {
      // This switches the oneof to request_body as a side effect.
      return getRequestBodyFieldBuilder().getBuilder();
    }
    /**
     * <pre>
     * The response type that is returned if the filter decides to override
     * the HttpBody request.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.BodyResponse request_body = 3;</code>
     */
    @Override
    public BodyResponseOrBuilder getRequestBodyOrBuilder() {
      if ((responseCase_ == 3) && (requestBodyBuilder_ != null)) {
        return requestBodyBuilder_.getMessageOrBuilder();
      } else {
        if (responseCase_ == 3) {
          return (BodyResponse) response_;
        }
        return BodyResponse.getDefaultInstance();
      }
    }
    /**
     * <pre>
     * The response type that is returned if the filter decides to override
     * the HttpBody request.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.BodyResponse request_body = 3;</code>
     */
    private SingleFieldBuilderV3<
        BodyResponse, BodyResponse.Builder, BodyResponseOrBuilder>
        getRequestBodyFieldBuilder() {
      // Same switch for request_body: an earlier different member is lost, and the builder starts
      // empty.
      if (requestBodyBuilder_ == null) {
        if (!(responseCase_ == 3)) {
          response_ = BodyResponse.getDefaultInstance();
        }
        requestBodyBuilder_ = new SingleFieldBuilderV3<
            BodyResponse, BodyResponse.Builder, BodyResponseOrBuilder>(
                (BodyResponse) response_,
                getParentForChildren(),
                isClean());
        response_ = null;
      }
      responseCase_ = 3;
      onChanged();
      return requestBodyBuilder_;
    }

    private SingleFieldBuilderV3<
        BodyResponse, BodyResponse.Builder, BodyResponseOrBuilder> responseBodyBuilder_;
    /**
     * <pre>
     * The response type that is returned if the filter decides to override
     * the HttpBody response.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.BodyResponse response_body = 4;</code>
     * @return Whether the responseBody field is set.
     */
    @Override
    public boolean hasResponseBody() {
      return responseCase_ == 4;
    }
    /**
     * <pre>
     * The response type that is returned if the filter decides to override
     * the HttpBody response.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.BodyResponse response_body = 4;</code>
     * @return The responseBody.
     */
    @Override
    public BodyResponse getResponseBody() {
      if (responseBodyBuilder_ == null) {
        if (responseCase_ == 4) {
          return (BodyResponse) response_;
        }
        return BodyResponse.getDefaultInstance();
      } else {
        if (responseCase_ == 4) {
          return responseBodyBuilder_.getMessage();
        }
        return BodyResponse.getDefaultInstance();
      }
    }
    /**
     * <pre>
     * The response type that is returned if the filter decides to override
     * the HttpBody response.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.BodyResponse response_body = 4;</code>
     */
    public Builder setResponseBody(BodyResponse value) {
      if (responseBodyBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        response_ = value;
        onChanged();
      } else {
        responseBodyBuilder_.setMessage(value);
      }
      responseCase_ = 4;
      return this;
    }
    /**
     * <pre>
     * The response type that is returned if the filter decides to override
     * the HttpBody response.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.BodyResponse response_body = 4;</code>
     */
    public Builder setResponseBody(
        BodyResponse.Builder builderForValue) {
      if (responseBodyBuilder_ == null) {
        // The given builder is built now, and later edits to it are not seen.
        response_ = builderForValue.build();
        onChanged();
      } else {
        responseBodyBuilder_.setMessage(builderForValue.build());
      }
      responseCase_ = 4;
      return this;
    }
    /**
     * <pre>
     * The response type that is returned if the filter decides to override
     * the HttpBody response.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.BodyResponse response_body = 4;</code>
     */
    public Builder mergeResponseBody(BodyResponse value) {
      if (responseBodyBuilder_ == null) {
        // The merge is field by field only into a non-default response_body; otherwise the
        // argument replaces the active member.
        if (responseCase_ == 4 &&
            response_ != BodyResponse.getDefaultInstance()) {
          response_ = BodyResponse.newBuilder((BodyResponse) response_)
              .mergeFrom(value).buildPartial();
        } else {
          response_ = value;
        }
        onChanged();
      } else {
        if (responseCase_ == 4) {
          responseBodyBuilder_.mergeFrom(value);
        } else {
          responseBodyBuilder_.setMessage(value);
        }
      }
      responseCase_ = 4;
      return this;
    }
    /**
     * <pre>
     * The response type that is returned if the filter decides to override
     * the HttpBody response.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.BodyResponse response_body = 4;</code>
     */
    public Builder clearResponseBody() {
      if (responseBodyBuilder_ == null) {
        // This acts only when response_body is the active member.
        if (responseCase_ == 4) {
          responseCase_ = 0;
          response_ = null;
          onChanged();
        }
      } else {
        if (responseCase_ == 4) {
          responseCase_ = 0;
          response_ = null;
        }
        responseBodyBuilder_.clear();
      }
      return this;
    }
    /**
     * <pre>
     * The response type that is returned if the filter decides to override
     * the HttpBody response.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.BodyResponse response_body = 4;</code>
     */
    public BodyResponse.Builder getResponseBodyBuilder() {
      // This switches the oneof to response_body as a side effect.
      return getResponseBodyFieldBuilder().getBuilder();
    }
    /**
     * <pre>
     * The response type that is returned if the filter decides to override
     * the HttpBody response.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.BodyResponse response_body = 4;</code>
     */
    @Override
    public BodyResponseOrBuilder getResponseBodyOrBuilder() {
      if ((responseCase_ == 4) && (responseBodyBuilder_ != null)) {
        return responseBodyBuilder_.getMessageOrBuilder();
      } else {
        if (responseCase_ == 4) {
          return (BodyResponse) response_;
        }
        return BodyResponse.getDefaultInstance();
      }
    }
    /**
     * <pre>
     * The response type that is returned if the filter decides to override
     * the HttpBody response.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.BodyResponse response_body = 4;</code>
     */
    private SingleFieldBuilderV3<
        BodyResponse, BodyResponse.Builder, BodyResponseOrBuilder>
        getResponseBodyFieldBuilder() {
      // Same switch for response_body: an earlier different member is lost, and the builder starts
      // empty.
      if (responseBodyBuilder_ == null) {
        if (!(responseCase_ == 4)) {
          response_ = BodyResponse.getDefaultInstance();
        }
        responseBodyBuilder_ = new SingleFieldBuilderV3<
            BodyResponse, BodyResponse.Builder, BodyResponseOrBuilder>(
                (BodyResponse) response_,
                getParentForChildren(),
                isClean());
        response_ = null;
      }
      responseCase_ = 4;
      onChanged();
      return responseBodyBuilder_;
    }

    private SingleFieldBuilderV3<
        TrailersResponse, TrailersResponse.Builder, TrailersResponseOrBuilder> requestTrailersBuilder_;
    /**
     * <pre>
     * The response type that is returned if the filter decides to override
     * the HttpTrailers request.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.TrailersResponse request_trailers = 5;</code>
     * @return Whether the requestTrailers field is set.
     */
    @Override
    public boolean hasRequestTrailers() {
      return responseCase_ == 5;
    }
    /**
     * <pre>
     * The response type that is returned if the filter decides to override
     * the HttpTrailers request.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.TrailersResponse request_trailers = 5;</code>
     * @return The requestTrailers.
     */
    @Override
    public TrailersResponse getRequestTrailers() {
      if (requestTrailersBuilder_ == null) {
        if (responseCase_ == 5) {
          return (TrailersResponse) response_;
        }
        return TrailersResponse.getDefaultInstance();
      } else {
        if (responseCase_ == 5) {
          return requestTrailersBuilder_.getMessage();
        }
        return TrailersResponse.getDefaultInstance();
      }
    }
    /**
     * <pre>
     * The response type that is returned if the filter decides to override
     * the HttpTrailers request.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.TrailersResponse request_trailers = 5;</code>
     */
    public Builder setRequestTrailers(TrailersResponse value) {
      if (requestTrailersBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        response_ = value;
        onChanged();
      } else {
        requestTrailersBuilder_.setMessage(value);
      }
      responseCase_ = 5;
      return this;
    }
    /**
     * <pre>
     * The response type that is returned if the filter decides to override
     * the HttpTrailers request.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.TrailersResponse request_trailers = 5;</code>
     */
    public Builder setRequestTrailers(
        TrailersResponse.Builder builderForValue) {
      if (requestTrailersBuilder_ == null) {
        // The given builder is built now, and later edits to it are not seen.
        response_ = builderForValue.build();
        onChanged();
      } else {
        requestTrailersBuilder_.setMessage(builderForValue.build());
      }
      responseCase_ = 5;
      return this;
    }
    /**
     * <pre>
     * The response type that is returned if the filter decides to override
     * the HttpTrailers request.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.TrailersResponse request_trailers = 5;</code>
     */
    public Builder mergeRequestTrailers(TrailersResponse value) {
      if (requestTrailersBuilder_ == null) {
        // The merge is field by field only into a non-default request_trailers; otherwise the
        // argument replaces the active member.
        if (responseCase_ == 5 &&
            response_ != TrailersResponse.getDefaultInstance()) {
          response_ = TrailersResponse.newBuilder((TrailersResponse) response_)
              .mergeFrom(value).buildPartial();
        } else {
          response_ = value;
        }
        onChanged();
      } else {
        if (responseCase_ == 5) {
          requestTrailersBuilder_.mergeFrom(value);
        } else {
          requestTrailersBuilder_.setMessage(value);
        }
      }
      responseCase_ = 5;
      return this;
    }
    /**
     * <pre>
     * The response type that is returned if the filter decides to override
     * the HttpTrailers request.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.TrailersResponse request_trailers = 5;</code>
     */
    public Builder clearRequestTrailers() {
      if (requestTrailersBuilder_ == null) {
        // This acts only when request_trailers is the active member.
        if (responseCase_ == 5) {
          responseCase_ = 0;
          response_ = null;
          onChanged();
        }
      } else {
        if (responseCase_ == 5) {
          responseCase_ = 0;
          response_ = null;
        }
        requestTrailersBuilder_.clear();
      }
      return this;
    }
    /**
     * <pre>
     * The response type that is returned if the filter decides to override
     * the HttpTrailers request.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.TrailersResponse request_trailers = 5;</code>
     */
    public TrailersResponse.Builder getRequestTrailersBuilder() {
      // This switches the oneof to request_trailers as a side effect.
      return getRequestTrailersFieldBuilder().getBuilder();
    }
    /**
     * <pre>
     * The response type that is returned if the filter decides to override
     * the HttpTrailers request.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.TrailersResponse request_trailers = 5;</code>
     */
    @Override
    public TrailersResponseOrBuilder getRequestTrailersOrBuilder() {
      if ((responseCase_ == 5) && (requestTrailersBuilder_ != null)) {
        return requestTrailersBuilder_.getMessageOrBuilder();
      } else {
        if (responseCase_ == 5) {
          return (TrailersResponse) response_;
        }
        return TrailersResponse.getDefaultInstance();
      }
    }
    /**
     * <pre>
     * The response type that is returned if the filter decides to override
     * the HttpTrailers request.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.TrailersResponse request_trailers = 5;</code>
     */
    private SingleFieldBuilderV3<
        TrailersResponse, TrailersResponse.Builder, TrailersResponseOrBuilder>
        getRequestTrailersFieldBuilder() {
      // Same switch for request_trailers: an earlier different member is lost, and the builder
      // starts empty.
      if (requestTrailersBuilder_ == null) {
        if (!(responseCase_ == 5)) {
          response_ = TrailersResponse.getDefaultInstance();
        }
        requestTrailersBuilder_ = new SingleFieldBuilderV3<
            TrailersResponse, TrailersResponse.Builder, TrailersResponseOrBuilder>(
                (TrailersResponse) response_,
                getParentForChildren(),
                isClean());
        response_ = null;
      }
      responseCase_ = 5;
      onChanged();
      return requestTrailersBuilder_;
    }

    private SingleFieldBuilderV3<
        TrailersResponse, TrailersResponse.Builder, TrailersResponseOrBuilder> responseTrailersBuilder_;
    /**
     * <pre>
     * The response type that is returned if the filter decides to override
     * the HttpTrailers response.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.TrailersResponse response_trailers = 6;</code>
     * @return Whether the responseTrailers field is set.
     */
    @Override
    public boolean hasResponseTrailers() {
      return responseCase_ == 6;
    }
    /**
     * <pre>
     * The response type that is returned if the filter decides to override
     * the HttpTrailers response.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.TrailersResponse response_trailers = 6;</code>
     * @return The responseTrailers.
     */
    @Override
    public TrailersResponse getResponseTrailers() {
      if (responseTrailersBuilder_ == null) {
        if (responseCase_ == 6) {
          return (TrailersResponse) response_;
        }
        return TrailersResponse.getDefaultInstance();
      } else {
        if (responseCase_ == 6) {
          return responseTrailersBuilder_.getMessage();
        }
        return TrailersResponse.getDefaultInstance();
      }
    }
    /**
     * <pre>
     * The response type that is returned if the filter decides to override
     * the HttpTrailers response.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.TrailersResponse response_trailers = 6;</code>
     */
    public Builder setResponseTrailers(TrailersResponse value) {
      if (responseTrailersBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        response_ = value;
        onChanged();
      } else {
        responseTrailersBuilder_.setMessage(value);
      }
      responseCase_ = 6;
      return this;
    }
    /**
     * <pre>
     * The response type that is returned if the filter decides to override
     * the HttpTrailers response.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.TrailersResponse response_trailers = 6;</code>
     */
    public Builder setResponseTrailers(
        TrailersResponse.Builder builderForValue) {
      if (responseTrailersBuilder_ == null) {
        // The given builder is built now, and later edits to it are not seen.
        response_ = builderForValue.build();
        onChanged();
      } else {
        responseTrailersBuilder_.setMessage(builderForValue.build());
      }
      responseCase_ = 6;
      return this;
    }
    /**
     * <pre>
     * The response type that is returned if the filter decides to override
     * the HttpTrailers response.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.TrailersResponse response_trailers = 6;</code>
     */
    public Builder mergeResponseTrailers(TrailersResponse value) {
      if (responseTrailersBuilder_ == null) {
        // The merge is field by field only into a non-default response_trailers; otherwise the
        // argument replaces the active member.
        if (responseCase_ == 6 &&
            response_ != TrailersResponse.getDefaultInstance()) {
          response_ = TrailersResponse.newBuilder((TrailersResponse) response_)
              .mergeFrom(value).buildPartial();
        } else {
          response_ = value;
        }
        onChanged();
      } else {
        if (responseCase_ == 6) {
          responseTrailersBuilder_.mergeFrom(value);
        } else {
          responseTrailersBuilder_.setMessage(value);
        }
      }
      responseCase_ = 6;
      return this;
    }
    /**
     * <pre>
     * The response type that is returned if the filter decides to override
     * the HttpTrailers response.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.TrailersResponse response_trailers = 6;</code>
     */
    public Builder clearResponseTrailers() {
      if (responseTrailersBuilder_ == null) {
        // This acts only when response_trailers is the active member.
        if (responseCase_ == 6) {
          responseCase_ = 0;
          response_ = null;
          onChanged();
        }
      } else {
        if (responseCase_ == 6) {
          responseCase_ = 0;
          response_ = null;
        }
        responseTrailersBuilder_.clear();
      }
      return this;
    }
    /**
     * <pre>
     * The response type that is returned if the filter decides to override
     * the HttpTrailers response.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.TrailersResponse response_trailers = 6;</code>
     */
    public TrailersResponse.Builder getResponseTrailersBuilder() {
      // This switches the oneof to response_trailers as a side effect.
      return getResponseTrailersFieldBuilder().getBuilder();
    }
    /**
     * <pre>
     * The response type that is returned if the filter decides to override
     * the HttpTrailers response.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.TrailersResponse response_trailers = 6;</code>
     */
    @Override
    public TrailersResponseOrBuilder getResponseTrailersOrBuilder() {
      if ((responseCase_ == 6) && (responseTrailersBuilder_ != null)) {
        return responseTrailersBuilder_.getMessageOrBuilder();
      } else {
        if (responseCase_ == 6) {
          return (TrailersResponse) response_;
        }
        return TrailersResponse.getDefaultInstance();
      }
    }
    /**
     * <pre>
     * The response type that is returned if the filter decides to override
     * the HttpTrailers response.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.TrailersResponse response_trailers = 6;</code>
     */
    private SingleFieldBuilderV3<
        TrailersResponse, TrailersResponse.Builder, TrailersResponseOrBuilder>
        getResponseTrailersFieldBuilder() {
      // Same switch for response_trailers: an earlier different member is lost, and the builder
      // starts empty.
      if (responseTrailersBuilder_ == null) {
        if (!(responseCase_ == 6)) {
          response_ = TrailersResponse.getDefaultInstance();
        }
        responseTrailersBuilder_ = new SingleFieldBuilderV3<
            TrailersResponse, TrailersResponse.Builder, TrailersResponseOrBuilder>(
                (TrailersResponse) response_,
                getParentForChildren(),
                isClean());
        response_ = null;
      }
      responseCase_ = 6;
      onChanged();
      return responseTrailersBuilder_;
    }

    private SingleFieldBuilderV3<
        ImmediateResponse, ImmediateResponse.Builder, ImmediateResponseOrBuilder> immediateResponseBuilder_;
    /**
     * <pre>
     * If specified, attempt to create a locally generated response, send it
     * downstream, stop processing additional filters, and ignore any
     * additional messages received from the remote server for this request
     * or response. If a response has already started, then  this will be
     * ignored.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.ImmediateResponse immediate_response = 7;</code>
     * @return Whether the immediateResponse field is set.
     */
    @Override
    public boolean hasImmediateResponse() {
      return responseCase_ == 7;
    }
    /**
     * <pre>
     * If specified, attempt to create a locally generated response, send it
     * downstream, stop processing additional filters, and ignore any
     * additional messages received from the remote server for this request
     * or response. If a response has already started, then  this will be
     * ignored.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.ImmediateResponse immediate_response = 7;</code>
     * @return The immediateResponse.
     */
    @Override
    public ImmediateResponse getImmediateResponse() {
      if (immediateResponseBuilder_ == null) {
        if (responseCase_ == 7) {
          return (ImmediateResponse) response_;
        }
        return ImmediateResponse.getDefaultInstance();
      } else {
        if (responseCase_ == 7) {
          return immediateResponseBuilder_.getMessage();
        }
        return ImmediateResponse.getDefaultInstance();
      }
    }
    /**
     * <pre>
     * If specified, attempt to create a locally generated response, send it
     * downstream, stop processing additional filters, and ignore any
     * additional messages received from the remote server for this request
     * or response. If a response has already started, then  this will be
     * ignored.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.ImmediateResponse immediate_response = 7;</code>
     */
    public Builder setImmediateResponse(ImmediateResponse value) {
      if (immediateResponseBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        response_ = value;
        onChanged();
      } else {
        immediateResponseBuilder_.setMessage(value);
      }
      responseCase_ = 7;
      return this;
    }
    /**
     * <pre>
     * If specified, attempt to create a locally generated response, send it
     * downstream, stop processing additional filters, and ignore any
     * additional messages received from the remote server for this request
     * or response. If a response has already started, then  this will be
     * ignored.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.ImmediateResponse immediate_response = 7;</code>
     */
    public Builder setImmediateResponse(
        ImmediateResponse.Builder builderForValue) {
      if (immediateResponseBuilder_ == null) {
        // The given builder is built now, and later edits to it are not seen.
        response_ = builderForValue.build();
        onChanged();
      } else {
        immediateResponseBuilder_.setMessage(builderForValue.build());
      }
      responseCase_ = 7;
      return this;
    }
    /**
     * <pre>
     * If specified, attempt to create a locally generated response, send it
     * downstream, stop processing additional filters, and ignore any
     * additional messages received from the remote server for this request
     * or response. If a response has already started, then  this will be
     * ignored.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.ImmediateResponse immediate_response = 7;</code>
     */
    public Builder mergeImmediateResponse(ImmediateResponse value) {
      if (immediateResponseBuilder_ == null) {
        // The merge is field by field only into a non-default immediate_response; otherwise the
        // argument replaces the active member.
        if (responseCase_ == 7 &&
            response_ != ImmediateResponse.getDefaultInstance()) {
          response_ = ImmediateResponse.newBuilder((ImmediateResponse) response_)
              .mergeFrom(value).buildPartial();
        } else {
          response_ = value;
        }
        onChanged();
      } else {
        if (responseCase_ == 7) {
          immediateResponseBuilder_.mergeFrom(value);
        } else {
          immediateResponseBuilder_.setMessage(value);
        }
      }
      responseCase_ = 7;
      return this;
    }
    /**
     * <pre>
     * If specified, attempt to create a locally generated response, send it
     * downstream, stop processing additional filters, and ignore any
     * additional messages received from the remote server for this request
     * or response. If a response has already started, then  this will be
     * ignored.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.ImmediateResponse immediate_response = 7;</code>
     */
    public Builder clearImmediateResponse() {
      if (immediateResponseBuilder_ == null) {
        // This acts only when immediate_response is the active member.
        if (responseCase_ == 7) {
          responseCase_ = 0;
          response_ = null;
          onChanged();
        }
      } else {
        if (responseCase_ == 7) {
          responseCase_ = 0;
          response_ = null;
        }
        immediateResponseBuilder_.clear();
      }
      return this;
    }
    /**
     * <pre>
     * If specified, attempt to create a locally generated response, send it
     * downstream, stop processing additional filters, and ignore any
     * additional messages received from the remote server for this request
     * or response. If a response has already started, then  this will be
     * ignored.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.ImmediateResponse immediate_response = 7;</code>
     */
    public ImmediateResponse.Builder getImmediateResponseBuilder() {
      // This switches the oneof to immediate_response as a side effect.
      return getImmediateResponseFieldBuilder().getBuilder();
    }
    /**
     * <pre>
     * If specified, attempt to create a locally generated response, send it
     * downstream, stop processing additional filters, and ignore any
     * additional messages received from the remote server for this request
     * or response. If a response has already started, then  this will be
     * ignored.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.ImmediateResponse immediate_response = 7;</code>
     */
    @Override
    public ImmediateResponseOrBuilder getImmediateResponseOrBuilder() {
      if ((responseCase_ == 7) && (immediateResponseBuilder_ != null)) {
        return immediateResponseBuilder_.getMessageOrBuilder();
      } else {
        if (responseCase_ == 7) {
          return (ImmediateResponse) response_;
        }
        return ImmediateResponse.getDefaultInstance();
      }
    }
    /**
     * <pre>
     * If specified, attempt to create a locally generated response, send it
     * downstream, stop processing additional filters, and ignore any
     * additional messages received from the remote server for this request
     * or response. If a response has already started, then  this will be
     * ignored.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.ImmediateResponse immediate_response = 7;</code>
     */
    private SingleFieldBuilderV3<
        ImmediateResponse, ImmediateResponse.Builder, ImmediateResponseOrBuilder>
        getImmediateResponseFieldBuilder() {
      // Same switch for immediate_response: an earlier different member is lost, and the builder
      // starts empty.
      if (immediateResponseBuilder_ == null) {
        if (!(responseCase_ == 7)) {
          response_ = ImmediateResponse.getDefaultInstance();
        }
        immediateResponseBuilder_ = new SingleFieldBuilderV3<
            ImmediateResponse, ImmediateResponse.Builder, ImmediateResponseOrBuilder>(
                (ImmediateResponse) response_,
                getParentForChildren(),
                isClean());
        response_ = null;
      }
      responseCase_ = 7;
      onChanged();
      return immediateResponseBuilder_;
    }

    private SingleFieldBuilderV3<
        StreamedImmediateResponse, StreamedImmediateResponse.Builder, StreamedImmediateResponseOrBuilder> streamedImmediateResponseBuilder_;
    /**
     * <pre>
     * Used by the server to send a streamed immediate response to
     * the proxy. This will be the last message sent from the
     * server back to the proxy no matter if it is server side streaming
     * or dual streaming mode.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.StreamedImmediateResponse streamed_immediate_response = 11;</code>
     * @return Whether the streamedImmediateResponse field is set.
     */
    @Override
    public boolean hasStreamedImmediateResponse() {
      return responseCase_ == 11;
    }
    /**
     * <pre>
     * Used by the server to send a streamed immediate response to
     * the proxy. This will be the last message sent from the
     * server back to the proxy no matter if it is server side streaming
     * or dual streaming mode.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.StreamedImmediateResponse streamed_immediate_response = 11;</code>
     * @return The streamedImmediateResponse.
     */
    @Override
    public StreamedImmediateResponse getStreamedImmediateResponse() {
      if (streamedImmediateResponseBuilder_ == null) {
        if (responseCase_ == 11) {
          return (StreamedImmediateResponse) response_;
        }
        return StreamedImmediateResponse.getDefaultInstance();
      } else {
        if (responseCase_ == 11) {
          return streamedImmediateResponseBuilder_.getMessage();
        }
        return StreamedImmediateResponse.getDefaultInstance();
      }
    }
    /**
     * <pre>
     * Used by the server to send a streamed immediate response to
     * the proxy. This will be the last message sent from the
     * server back to the proxy no matter if it is server side streaming
     * or dual streaming mode.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.StreamedImmediateResponse streamed_immediate_response = 11;</code>
     */
    public Builder setStreamedImmediateResponse(StreamedImmediateResponse value) {
      if (streamedImmediateResponseBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        response_ = value;
        onChanged();
      } else {
        streamedImmediateResponseBuilder_.setMessage(value);
      }
      responseCase_ = 11;
      return this;
    }
    /**
     * <pre>
     * Used by the server to send a streamed immediate response to
     * the proxy. This will be the last message sent from the
     * server back to the proxy no matter if it is server side streaming
     * or dual streaming mode.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.StreamedImmediateResponse streamed_immediate_response = 11;</code>
     */
    public Builder setStreamedImmediateResponse(
        StreamedImmediateResponse.Builder builderForValue) {
      if (streamedImmediateResponseBuilder_ == null) {
        // The given builder is built now, and later edits to it are not seen.
        response_ = builderForValue.build();
        onChanged();
      } else {
        streamedImmediateResponseBuilder_.setMessage(builderForValue.build());
      }
      responseCase_ = 11;
      return this;
    }
    /**
     * <pre>
     * Used by the server to send a streamed immediate response to
     * the proxy. This will be the last message sent from the
     * server back to the proxy no matter if it is server side streaming
     * or dual streaming mode.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.StreamedImmediateResponse streamed_immediate_response = 11;</code>
     */
    public Builder mergeStreamedImmediateResponse(StreamedImmediateResponse value) {
      if (streamedImmediateResponseBuilder_ == null) {
        // The merge is field by field only into a non-default streamed immediate response;
        // otherwise the argument replaces the active member.
        if (responseCase_ == 11 &&
            response_ != StreamedImmediateResponse.getDefaultInstance()) {
          response_ = StreamedImmediateResponse.newBuilder((StreamedImmediateResponse) response_)
              .mergeFrom(value).buildPartial();
        } else {
          response_ = value;
        }
        onChanged();
      } else {
        if (responseCase_ == 11) {
          streamedImmediateResponseBuilder_.mergeFrom(value);
        } else {
          streamedImmediateResponseBuilder_.setMessage(value);
        }
      }
      responseCase_ = 11;
      return this;
    }
    /**
     * <pre>
     * Used by the server to send a streamed immediate response to
     * the proxy. This will be the last message sent from the
     * server back to the proxy no matter if it is server side streaming
     * or dual streaming mode.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.StreamedImmediateResponse streamed_immediate_response = 11;</code>
     */
    public Builder clearStreamedImmediateResponse() {
      if (streamedImmediateResponseBuilder_ == null) {
        // This acts only when case 11 is the active member.
        if (responseCase_ == 11) {
          responseCase_ = 0;
          response_ = null;
          onChanged();
        }
      } else {
        if (responseCase_ == 11) {
          responseCase_ = 0;
          response_ = null;
        }
        streamedImmediateResponseBuilder_.clear();
      }
      return this;
    }
    /**
     * <pre>
     * Used by the server to send a streamed immediate response to
     * the proxy. This will be the last message sent from the
     * server back to the proxy no matter if it is server side streaming
     * or dual streaming mode.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.StreamedImmediateResponse streamed_immediate_response = 11;</code>
     */
    public StreamedImmediateResponse.Builder getStreamedImmediateResponseBuilder() {
      // This switches the oneof to case 11 as a side effect.
      return getStreamedImmediateResponseFieldBuilder().getBuilder();
    }
    /**
     * <pre>
     * Used by the server to send a streamed immediate response to
     * the proxy. This will be the last message sent from the
     * server back to the proxy no matter if it is server side streaming
     * or dual streaming mode.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.StreamedImmediateResponse streamed_immediate_response = 11;</code>
     */
    @Override
    public StreamedImmediateResponseOrBuilder getStreamedImmediateResponseOrBuilder() {
      if ((responseCase_ == 11) && (streamedImmediateResponseBuilder_ != null)) {
        return streamedImmediateResponseBuilder_.getMessageOrBuilder();
      } else {
        if (responseCase_ == 11) {
          return (StreamedImmediateResponse) response_;
        }
        return StreamedImmediateResponse.getDefaultInstance();
      }
    }
    /**
     * <pre>
     * Used by the server to send a streamed immediate response to
     * the proxy. This will be the last message sent from the
     * server back to the proxy no matter if it is server side streaming
     * or dual streaming mode.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.StreamedImmediateResponse streamed_immediate_response = 11;</code>
     */
    private SingleFieldBuilderV3<
        StreamedImmediateResponse, StreamedImmediateResponse.Builder, StreamedImmediateResponseOrBuilder>
        getStreamedImmediateResponseFieldBuilder() {
      // Same switch for the streamed immediate response, case 11: an earlier different member is
      // lost, and the builder starts empty.
      if (streamedImmediateResponseBuilder_ == null) {
        if (!(responseCase_ == 11)) {
          response_ = StreamedImmediateResponse.getDefaultInstance();
        }
        streamedImmediateResponseBuilder_ = new SingleFieldBuilderV3<
            StreamedImmediateResponse, StreamedImmediateResponse.Builder, StreamedImmediateResponseOrBuilder>(
                (StreamedImmediateResponse) response_,
                getParentForChildren(),
                isClean());
        response_ = null;
      }
      responseCase_ = 11;
      onChanged();
      return streamedImmediateResponseBuilder_;
    }

    private Struct dynamicMetadata_;
    private SingleFieldBuilderV3<
        Struct, Struct.Builder, StructOrBuilder> dynamicMetadataBuilder_;
    /**
     * <pre>
     * Optional metadata that will be emitted as dynamic metadata to be consumed
     * by following filters. This metadata will be placed in the namespace(s)
     * specified by the top level field in the Struct.
     * </pre>
     *
     * <code>.google.protobuf.Struct dynamic_metadata = 8;</code>
     * @return Whether the dynamicMetadata field is set.
     */
    public boolean hasDynamicMetadata() {
      return ((bitField0_ & 0x00000100) != 0);
    }
    /**
     * <pre>
     * Optional metadata that will be emitted as dynamic metadata to be consumed
     * by following filters. This metadata will be placed in the namespace(s)
     * specified by the top level field in the Struct.
     * </pre>
     *
     * <code>.google.protobuf.Struct dynamic_metadata = 8;</code>
     * @return The dynamicMetadata.
     */
    public Struct getDynamicMetadata() {
      // With a field builder present, the value comes from it, including edits made through
      // getDynamicMetadataBuilder.
      if (dynamicMetadataBuilder_ == null) {
        return dynamicMetadata_ == null ? Struct.getDefaultInstance() : dynamicMetadata_;
      } else {
        return dynamicMetadataBuilder_.getMessage();
      }
    }
    /**
     * <pre>
     * Optional metadata that will be emitted as dynamic metadata to be consumed
     * by following filters. This metadata will be placed in the namespace(s)
     * specified by the top level field in the Struct.
     * </pre>
     *
     * <code>.google.protobuf.Struct dynamic_metadata = 8;</code>
     */
    public Builder setDynamicMetadata(Struct value) {
      if (dynamicMetadataBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        dynamicMetadata_ = value;
      } else {
        dynamicMetadataBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000100;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Optional metadata that will be emitted as dynamic metadata to be consumed
     * by following filters. This metadata will be placed in the namespace(s)
     * specified by the top level field in the Struct.
     * </pre>
     *
     * <code>.google.protobuf.Struct dynamic_metadata = 8;</code>
     */
    public Builder setDynamicMetadata(
        Struct.Builder builderForValue) {
      if (dynamicMetadataBuilder_ == null) {
        // The given builder is built now, and later edits to it are not seen.
        dynamicMetadata_ = builderForValue.build();
      } else {
        dynamicMetadataBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000100;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Optional metadata that will be emitted as dynamic metadata to be consumed
     * by following filters. This metadata will be placed in the namespace(s)
     * specified by the top level field in the Struct.
     * </pre>
     *
     * <code>.google.protobuf.Struct dynamic_metadata = 8;</code>
     */
    public Builder mergeDynamicMetadata(Struct value) {
      if (dynamicMetadataBuilder_ == null) {
        // The merge is field by field only into a present, non-default value. An unset or default
        // value is simply replaced by the argument.
        if (((bitField0_ & 0x00000100) != 0) &&
          dynamicMetadata_ != null &&
          dynamicMetadata_ != Struct.getDefaultInstance()) {
          getDynamicMetadataBuilder().mergeFrom(value);
        } else {
          dynamicMetadata_ = value;
        }
      } else {
        dynamicMetadataBuilder_.mergeFrom(value);
      }
      if (dynamicMetadata_ != null) {
        bitField0_ |= 0x00000100;
        onChanged();
      }
      return this;
    }
    /**
     * <pre>
     * Optional metadata that will be emitted as dynamic metadata to be consumed
     * by following filters. This metadata will be placed in the namespace(s)
     * specified by the top level field in the Struct.
     * </pre>
     *
     * <code>.google.protobuf.Struct dynamic_metadata = 8;</code>
     */
    public Builder clearDynamicMetadata() {
      // Bit, plain value and field builder are all reset. The builder is disposed and dropped, so
      // the next getDynamicMetadataBuilder starts fresh.
      bitField0_ = (bitField0_ & ~0x00000100);
      dynamicMetadata_ = null;
      if (dynamicMetadataBuilder_ != null) {
        dynamicMetadataBuilder_.dispose();
        dynamicMetadataBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Optional metadata that will be emitted as dynamic metadata to be consumed
     * by following filters. This metadata will be placed in the namespace(s)
     * specified by the top level field in the Struct.
     * </pre>
     *
     * <code>.google.protobuf.Struct dynamic_metadata = 8;</code>
     */
    public Struct.Builder getDynamicMetadataBuilder() {
      // The presence bit is set before any edit, so even an untouched builder makes
      // hasDynamicMetadata true and an empty Struct gets written.
      bitField0_ |= 0x00000100;
      onChanged();
      return getDynamicMetadataFieldBuilder().getBuilder();
    }
    /**
     * <pre>
     * Optional metadata that will be emitted as dynamic metadata to be consumed
     * by following filters. This metadata will be placed in the namespace(s)
     * specified by the top level field in the Struct.
     * </pre>
     *
     * <code>.google.protobuf.Struct dynamic_metadata = 8;</code>
     */
    public StructOrBuilder getDynamicMetadataOrBuilder() {
      // This returns the live builder view when one exists, otherwise the stored value or the
      // default instance.
      if (dynamicMetadataBuilder_ != null) {
        return dynamicMetadataBuilder_.getMessageOrBuilder();
      } else {
        return dynamicMetadata_ == null ?
            Struct.getDefaultInstance() : dynamicMetadata_;
      }
    }
    /**
     * <pre>
     * Optional metadata that will be emitted as dynamic metadata to be consumed
     * by following filters. This metadata will be placed in the namespace(s)
     * specified by the top level field in the Struct.
     * </pre>
     *
     * <code>.google.protobuf.Struct dynamic_metadata = 8;</code>
     */
    private SingleFieldBuilderV3<
        Struct, Struct.Builder, StructOrBuilder>
        getDynamicMetadataFieldBuilder() {
      // The builder is seeded from getDynamicMetadata(), which is the default instance when the
      // field is unset. The plain reference is then dropped so the builder is the only holder.
      if (dynamicMetadataBuilder_ == null) {
        dynamicMetadataBuilder_ = new SingleFieldBuilderV3<
            Struct, Struct.Builder, StructOrBuilder>(
                getDynamicMetadata(),
                getParentForChildren(),
                isClean());
        dynamicMetadata_ = null;
      }
      return dynamicMetadataBuilder_;
    }

    /**
     * Turns a stored map value back into an Any: a built Any is returned as it is, and a builder
     * is built.
     */
    private static final class TypedDynamicMetadataConverter implements net.evrerel.client.jdbc.internal.google.protobuf.MapFieldBuilder.Converter<String, AnyOrBuilder, Any> {
      @Override
      public Any build(AnyOrBuilder val) {
        if (val instanceof Any) { return (Any) val; }
        return ((Any.Builder) val).build();
      }

      @Override
      public MapEntry<String, Any> defaultEntry() {
        return TypedDynamicMetadataDefaultEntryHolder.defaultEntry;
      }
    };
    /**
     * The converter holds no state, so one shared instance serves every builder.
     */
    private static final TypedDynamicMetadataConverter typedDynamicMetadataConverter = new TypedDynamicMetadataConverter();

    private net.evrerel.client.jdbc.internal.google.protobuf.MapFieldBuilder<
        String, AnyOrBuilder, Any, Any.Builder> typedDynamicMetadata_;
    private net.evrerel.client.jdbc.internal.google.protobuf.MapFieldBuilder<String, AnyOrBuilder, Any, Any.Builder>
    internalGetTypedDynamicMetadata() {
      // The read path hands back a fresh, unsaved empty map builder when none exists. A pure read
      // therefore neither keeps state nor sets bit 0x200.
      if (typedDynamicMetadata_ == null) {
        return new MapFieldBuilder<>(typedDynamicMetadataConverter);
      }
      return typedDynamicMetadata_;
    }
    private net.evrerel.client.jdbc.internal.google.protobuf.MapFieldBuilder<String, AnyOrBuilder, Any, Any.Builder>
    internalGetMutableTypedDynamicMetadata() {
      // The write path creates and keeps the map builder. It always sets bit 0x200 and fires
      // onChanged, even if nothing is put afterwards.
      if (typedDynamicMetadata_ == null) {
        typedDynamicMetadata_ = new MapFieldBuilder<>(typedDynamicMetadataConverter);
      }
      bitField0_ |= 0x00000200;
      onChanged();
      return typedDynamicMetadata_;
    }
    public int getTypedDynamicMetadataCount() {
      // Counts through the builder-form map. On an unset field this is a throwaway empty map, so
      // the result is 0.
      return internalGetTypedDynamicMetadata().ensureBuilderMap().size();
    }
    /**
     * <pre>
     * Typed dynamic metadata (Protocol Buffers-based) to be consumed by
     * subsequent filters. Metadata added here will be placed in the
     * FilterProcessingRequest following this handling.
     * </pre>
     *
     * <code>map&lt;string, .google.protobuf.Any&gt; typed_dynamic_metadata = 13;</code>
     */
    @Override
    public boolean containsTypedDynamicMetadata(
        String key) {
      // Null keys are rejected explicitly; a non-null key only reads, with no side effect on the
      // bit.
      if (key == null) { throw new NullPointerException("map key"); }
      return internalGetTypedDynamicMetadata().ensureBuilderMap()
          .containsKey(key);
    }
    /**
     * Use {@link #getTypedDynamicMetadataMap()} instead.
     */
    @Override
    @Deprecated
    public Map<String, Any> getTypedDynamicMetadata() {
      return getTypedDynamicMetadataMap();
    }
    /**
     * <pre>
     * Typed dynamic metadata (Protocol Buffers-based) to be consumed by
     * subsequent filters. Metadata added here will be placed in the
     * FilterProcessingRequest following this handling.
     * </pre>
     *
     * <code>map&lt;string, .google.protobuf.Any&gt; typed_dynamic_metadata = 13;</code>
     */
    @Override
    public Map<String, Any> getTypedDynamicMetadataMap() {
      // The returned map is immutable, so changes must go through the put and remove methods.
      return internalGetTypedDynamicMetadata().getImmutableMap();
    }
    /**
     * <pre>
     * Typed dynamic metadata (Protocol Buffers-based) to be consumed by
     * subsequent filters. Metadata added here will be placed in the
     * FilterProcessingRequest following this handling.
     * </pre>
     *
     * <code>map&lt;string, .google.protobuf.Any&gt; typed_dynamic_metadata = 13;</code>
     */
    @Override
    public Any getTypedDynamicMetadataOrDefault(
        String key,
        Any defaultValue) {
      if (key == null) { throw new NullPointerException("map key"); }
      // This goes through the mutable accessor, so even a lookup sets bit 0x200 and fires
      // onChanged. A stored Any.Builder is built into an Any before it is returned.
      Map<String, AnyOrBuilder> map = internalGetMutableTypedDynamicMetadata().ensureBuilderMap();
      return map.containsKey(key) ? typedDynamicMetadataConverter.build(map.get(key)) : defaultValue;
    }
    /**
     * <pre>
     * Typed dynamic metadata (Protocol Buffers-based) to be consumed by
     * subsequent filters. Metadata added here will be placed in the
     * FilterProcessingRequest following this handling.
     * </pre>
     *
     * <code>map&lt;string, .google.protobuf.Any&gt; typed_dynamic_metadata = 13;</code>
     */
    @Override
    public Any getTypedDynamicMetadataOrThrow(
        String key) {
      if (key == null) { throw new NullPointerException("map key"); }
      // A lookup through the mutable accessor has the same side effect: bit 0x200 is set and
      // onChanged fires.
      Map<String, AnyOrBuilder> map = internalGetMutableTypedDynamicMetadata().ensureBuilderMap();
      if (!map.containsKey(key)) {
        // A missing key throws IllegalArgumentException rather than returning null.
        throw new IllegalArgumentException();
      }
      return typedDynamicMetadataConverter.build(map.get(key));
    }

    public Builder clearTypedDynamicMetadata() {
      // The bit cleared here is set again by internalGetMutableTypedDynamicMetadata on the next
      // line. The built message then carries an empty map instead of none, and both read back the
      // same.
      bitField0_ = (bitField0_ & ~0x00000200);
      internalGetMutableTypedDynamicMetadata().clear();
      return this;
    }
    /**
     * <pre>
     * Typed dynamic metadata (Protocol Buffers-based) to be consumed by
     * subsequent filters. Metadata added here will be placed in the
     * FilterProcessingRequest following this handling.
     * </pre>
     *
     * <code>map&lt;string, .google.protobuf.Any&gt; typed_dynamic_metadata = 13;</code>
     */

    public Builder removeTypedDynamicMetadata(
        String key) {
      if (key == null) { throw new NullPointerException("map key"); }
      // Removing a key that is not there changes nothing in the map, but bit 0x200 is still set.
      internalGetMutableTypedDynamicMetadata().ensureBuilderMap()
          .remove(key);
      return this;
    }
    /**
     * Use alternate mutation accessors instead.
     */
    @Deprecated
    public Map<String, Any>
    getMutableTypedDynamicMetadata() {
      // Hands out the map in message form, and edits made to it become the field's contents. It
      // marks the field present first.
      bitField0_ |= 0x00000200;
      return internalGetMutableTypedDynamicMetadata().ensureMessageMap();
    }
    /**
     * <pre>
     * Typed dynamic metadata (Protocol Buffers-based) to be consumed by
     * subsequent filters. Metadata added here will be placed in the
     * FilterProcessingRequest following this handling.
     * </pre>
     *
     * <code>map&lt;string, .google.protobuf.Any&gt; typed_dynamic_metadata = 13;</code>
     */
    public Builder putTypedDynamicMetadata(
        String key,
        Any value) {
      // Null keys and values are rejected before the map is touched, so a failed put leaves it
      // unchanged.
      if (key == null) { throw new NullPointerException("map key"); }
      if (value == null) { throw new NullPointerException("map value"); }

      internalGetMutableTypedDynamicMetadata().ensureBuilderMap()
          .put(key, value);
      bitField0_ |= 0x00000200;
      return this;
    }
    /**
     * <pre>
     * Typed dynamic metadata (Protocol Buffers-based) to be consumed by
     * subsequent filters. Metadata added here will be placed in the
     * FilterProcessingRequest following this handling.
     * </pre>
     *
     * <code>map&lt;string, .google.protobuf.Any&gt; typed_dynamic_metadata = 13;</code>
     */

    public Builder putAllTypedDynamicMetadata(
        Map<String, Any> values) {
      // Every entry is checked before any is added, so a single null key or value leaves the whole
      // map unchanged.
      for (java.util.Map.Entry<String, Any> e : values.entrySet()) {
        if (e.getKey() == null || e.getValue() == null) {
          throw new NullPointerException();
        }
      }
      // Existing keys are overwritten by values, and keys not named in values are kept.
      internalGetMutableTypedDynamicMetadata().ensureBuilderMap()
          .putAll(values);
      bitField0_ |= 0x00000200;
      return this;
    }
    /**
     * <pre>
     * Typed dynamic metadata (Protocol Buffers-based) to be consumed by
     * subsequent filters. Metadata added here will be placed in the
     * FilterProcessingRequest following this handling.
     * </pre>
     *
     * <code>map&lt;string, .google.protobuf.Any&gt; typed_dynamic_metadata = 13;</code>
     */
    public Any.Builder putTypedDynamicMetadataBuilderIfAbsent(
        String key) {
      // The key is looked up in the builder-form map, where a value may be an Any or an
      // Any.Builder.
      Map<String, AnyOrBuilder> builderMap = internalGetMutableTypedDynamicMetadata().ensureBuilderMap();
      AnyOrBuilder entry = builderMap.get(key);
      // A missing key gets a new empty Any builder stored under it right away, so the key exists
      // even if the builder is never edited.
      if (entry == null) {
        entry = Any.newBuilder();
        builderMap.put(key, entry);
      }
      // A built Any is swapped for its own builder in the map, so edits through the returned
      // builder are what the next build picks up.
      if (entry instanceof Any) {
        entry = ((Any) entry).toBuilder();
        builderMap.put(key, entry);
      }
      return (Any.Builder) entry;
    }

    private ProcessingMode modeOverride_;
    private SingleFieldBuilderV3<
        ProcessingMode, ProcessingMode.Builder, ProcessingModeOrBuilder> modeOverrideBuilder_;
    /**
     * <pre>
     * Optional mode override from the server side.
     * This field has the same functionality as ProcessingMode from the external_processor,
     * refer to it for more details.
     * </pre>
     *
     * <code>.envoy.extensions.filters.http.ext_proc.v3.ProcessingMode mode_override = 9;</code>
     * @return Whether the modeOverride field is set.
     */
    public boolean hasModeOverride() {
      return ((bitField0_ & 0x00000400) != 0);
    }
    /**
     * <pre>
     * Optional mode override from the server side.
     * This field has the same functionality as ProcessingMode from the external_processor,
     * refer to it for more details.
     * </pre>
     *
     * <code>.envoy.extensions.filters.http.ext_proc.v3.ProcessingMode mode_override = 9;</code>
     * @return The modeOverride.
     */
    public ProcessingMode getModeOverride() {
      if (modeOverrideBuilder_ == null) {
        return modeOverride_ == null ? ProcessingMode.getDefaultInstance() : modeOverride_;
      } else {
        return modeOverrideBuilder_.getMessage();
      }
    }
    /**
     * <pre>
     * Optional mode override from the server side.
     * This field has the same functionality as ProcessingMode from the external_processor,
     * refer to it for more details.
     * </pre>
     *
     * <code>.envoy.extensions.filters.http.ext_proc.v3.ProcessingMode mode_override = 9;</code>
     */
    public Builder setModeOverride(ProcessingMode value) {
      if (modeOverrideBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        modeOverride_ = value;
      } else {
        modeOverrideBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000400;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Optional mode override from the server side.
     * This field has the same functionality as ProcessingMode from the external_processor,
     * refer to it for more details.
     * </pre>
     *
     * <code>.envoy.extensions.filters.http.ext_proc.v3.ProcessingMode mode_override = 9;</code>
     */
    public Builder setModeOverride(
        ProcessingMode.Builder builderForValue) {
      if (modeOverrideBuilder_ == null) {
        modeOverride_ = builderForValue.build();
      } else {
        modeOverrideBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000400;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Optional mode override from the server side.
     * This field has the same functionality as ProcessingMode from the external_processor,
     * refer to it for more details.
     * </pre>
     *
     * <code>.envoy.extensions.filters.http.ext_proc.v3.ProcessingMode mode_override = 9;</code>
     */
    public Builder mergeModeOverride(ProcessingMode value) {
      if (modeOverrideBuilder_ == null) {
        // Field-by-field merge only into a present, non-default mode_override; otherwise the
        // argument replaces it.
        if (((bitField0_ & 0x00000400) != 0) &&
          modeOverride_ != null &&
          modeOverride_ != ProcessingMode.getDefaultInstance()) {
          getModeOverrideBuilder().mergeFrom(value);
        } else {
          modeOverride_ = value;
        }
      } else {
        modeOverrideBuilder_.mergeFrom(value);
      }
      if (modeOverride_ != null) {
        bitField0_ |= 0x00000400;
        onChanged();
      }
      return this;
    }
    /**
     * <pre>
     * Optional mode override from the server side.
     * This field has the same functionality as ProcessingMode from the external_processor,
     * refer to it for more details.
     * </pre>
     *
     * <code>.envoy.extensions.filters.http.ext_proc.v3.ProcessingMode mode_override = 9;</code>
     */
    public Builder clearModeOverride() {
      // Clears the bit, the value and the builder. The builder is disposed, not just emptied.
      bitField0_ = (bitField0_ & ~0x00000400);
      modeOverride_ = null;
      if (modeOverrideBuilder_ != null) {
        modeOverrideBuilder_.dispose();
        modeOverrideBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Optional mode override from the server side.
     * This field has the same functionality as ProcessingMode from the external_processor,
     * refer to it for more details.
     * </pre>
     *
     * <code>.envoy.extensions.filters.http.ext_proc.v3.ProcessingMode mode_override = 9;</code>
     */
    public ProcessingMode.Builder getModeOverrideBuilder() {
      // The presence bit is set before any edit, so an untouched builder still marks mode_override
      // present.
      bitField0_ |= 0x00000400;
      onChanged();
      return getModeOverrideFieldBuilder().getBuilder();
    }
    /**
     * <pre>
     * Optional mode override from the server side.
     * This field has the same functionality as ProcessingMode from the external_processor,
     * refer to it for more details.
     * </pre>
     *
     * <code>.envoy.extensions.filters.http.ext_proc.v3.ProcessingMode mode_override = 9;</code>
     */
    public ProcessingModeOrBuilder getModeOverrideOrBuilder() {
      if (modeOverrideBuilder_ != null) {
        return modeOverrideBuilder_.getMessageOrBuilder();
      } else {
        return modeOverride_ == null ?
            ProcessingMode.getDefaultInstance() : modeOverride_;
      }
    }
    /**
     * <pre>
     * Optional mode override from the server side.
     * This field has the same functionality as ProcessingMode from the external_processor,
     * refer to it for more details.
     * </pre>
     *
     * <code>.envoy.extensions.filters.http.ext_proc.v3.ProcessingMode mode_override = 9;</code>
     */
    private SingleFieldBuilderV3<
        ProcessingMode, ProcessingMode.Builder, ProcessingModeOrBuilder>
        getModeOverrideFieldBuilder() {
      // Seeded from getModeOverride() (the default when unset); the plain reference is dropped
      // once the builder holds the value.
      if (modeOverrideBuilder_ == null) {
        modeOverrideBuilder_ = new SingleFieldBuilderV3<
            ProcessingMode, ProcessingMode.Builder, ProcessingModeOrBuilder>(
                getModeOverride(),
                getParentForChildren(),
                isClean());
        modeOverride_ = null;
      }
      return modeOverrideBuilder_;
    }

    private boolean requestDrain_ ;
    /**
     * <pre>
     * If true, the filter will send a request body as soon as possible but will not wait
     * for this server to respond. This is known as "observability mode" where the rest of
     * the HTTP filter chain gets the ability to run before this external server responds
     * with its mutation to the request body. If the external server responds after the filter
     * chain does with its responses, those responses will be discarded.
     * </pre>
     *
     * <code>bool request_drain = 12;</code>
     * @return The requestDrain.
     */
    @Override
    public boolean getRequestDrain() {
      return requestDrain_;
    }
    /**
     * <pre>
     * If true, the filter will send a request body as soon as possible but will not wait
     * for this server to respond. This is known as "observability mode" where the rest of
     * the HTTP filter chain gets the ability to run before this external server responds
     * with its mutation to the request body. If the external server responds after the filter
     * chain does with its responses, those responses will be discarded.
     * </pre>
     *
     * <code>bool request_drain = 12;</code>
     * @param value The requestDrain to set.
     * @return This builder for chaining.
     */
    public Builder setRequestDrain(boolean value) {

      requestDrain_ = value;
      bitField0_ |= 0x00000800;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * If true, the filter will send a request body as soon as possible but will not wait
     * for this server to respond. This is known as "observability mode" where the rest of
     * the HTTP filter chain gets the ability to run before this external server responds
     * with its mutation to the request body. If the external server responds after the filter
     * chain does with its responses, those responses will be discarded.
     * </pre>
     *
     * <code>bool request_drain = 12;</code>
     * @return This builder for chaining.
     */
    public Builder clearRequestDrain() {
      bitField0_ = (bitField0_ & ~0x00000800);
      requestDrain_ = false;
      onChanged();
      return this;
    }

    private Duration overrideMessageTimeout_;
    private SingleFieldBuilderV3<
        Duration, Duration.Builder, DurationOrBuilder> overrideMessageTimeoutBuilder_;
    /**
     * <pre>
     * Override how long the filter should wait for the server to respond to the current message
     * before sending whatever policy was set by FAIL_OPEN or FAIL_CLOSE.
     * The server can use this feature to "buy" additional time to respond to the change in the
     * timeout message from a few milliseconds to a few seconds as needed.
     * If this field is not provided, then the timer for receiving a response for that particular
     * message is the same as the value that is currently in the timer.
     * In that case, after this response is received, the timeout used returns to the original timeout
     * that was configured in the filter.
     * A server can override the timeout on every message, but the server must send an override
     * for each and every message.
     * </pre>
     *
     * <code>.google.protobuf.Duration override_message_timeout = 10;</code>
     * @return Whether the overrideMessageTimeout field is set.
     */
    public boolean hasOverrideMessageTimeout() {
      return ((bitField0_ & 0x00001000) != 0);
    }
    /**
     * <pre>
     * Override how long the filter should wait for the server to respond to the current message
     * before sending whatever policy was set by FAIL_OPEN or FAIL_CLOSE.
     * The server can use this feature to "buy" additional time to respond to the change in the
     * timeout message from a few milliseconds to a few seconds as needed.
     * If this field is not provided, then the timer for receiving a response for that particular
     * message is the same as the value that is currently in the timer.
     * In that case, after this response is received, the timeout used returns to the original timeout
     * that was configured in the filter.
     * A server can override the timeout on every message, but the server must send an override
     * for each and every message.
     * </pre>
     *
     * <code>.google.protobuf.Duration override_message_timeout = 10;</code>
     * @return The overrideMessageTimeout.
     */
    public Duration getOverrideMessageTimeout() {
      if (overrideMessageTimeoutBuilder_ == null) {
        return overrideMessageTimeout_ == null ? Duration.getDefaultInstance() : overrideMessageTimeout_;
      } else {
        return overrideMessageTimeoutBuilder_.getMessage();
      }
    }
    /**
     * <pre>
     * Override how long the filter should wait for the server to respond to the current message
     * before sending whatever policy was set by FAIL_OPEN or FAIL_CLOSE.
     * The server can use this feature to "buy" additional time to respond to the change in the
     * timeout message from a few milliseconds to a few seconds as needed.
     * If this field is not provided, then the timer for receiving a response for that particular
     * message is the same as the value that is currently in the timer.
     * In that case, after this response is received, the timeout used returns to the original timeout
     * that was configured in the filter.
     * A server can override the timeout on every message, but the server must send an override
     * for each and every message.
     * </pre>
     *
     * <code>.google.protobuf.Duration override_message_timeout = 10;</code>
     */
    public Builder setOverrideMessageTimeout(Duration value) {
      if (overrideMessageTimeoutBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        overrideMessageTimeout_ = value;
      } else {
        overrideMessageTimeoutBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00001000;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Override how long the filter should wait for the server to respond to the current message
     * before sending whatever policy was set by FAIL_OPEN or FAIL_CLOSE.
     * The server can use this feature to "buy" additional time to respond to the change in the
     * timeout message from a few milliseconds to a few seconds as needed.
     * If this field is not provided, then the timer for receiving a response for that particular
     * message is the same as the value that is currently in the timer.
     * In that case, after this response is received, the timeout used returns to the original timeout
     * that was configured in the filter.
     * A server can override the timeout on every message, but the server must send an override
     * for each and every message.
     * </pre>
     *
     * <code>.google.protobuf.Duration override_message_timeout = 10;</code>
     */
    public Builder setOverrideMessageTimeout(
        Duration.Builder builderForValue) {
      if (overrideMessageTimeoutBuilder_ == null) {
        overrideMessageTimeout_ = builderForValue.build();
      } else {
        overrideMessageTimeoutBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00001000;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Override how long the filter should wait for the server to respond to the current message
     * before sending whatever policy was set by FAIL_OPEN or FAIL_CLOSE.
     * The server can use this feature to "buy" additional time to respond to the change in the
     * timeout message from a few milliseconds to a few seconds as needed.
     * If this field is not provided, then the timer for receiving a response for that particular
     * message is the same as the value that is currently in the timer.
     * In that case, after this response is received, the timeout used returns to the original timeout
     * that was configured in the filter.
     * A server can override the timeout on every message, but the server must send an override
     * for each and every message.
     * </pre>
     *
     * <code>.google.protobuf.Duration override_message_timeout = 10;</code>
     */
    public Builder mergeOverrideMessageTimeout(Duration value) {
      if (overrideMessageTimeoutBuilder_ == null) {
        // Field-by-field merge only into a present, non-default Duration; otherwise the argument
        // replaces it.
        if (((bitField0_ & 0x00001000) != 0) &&
          overrideMessageTimeout_ != null &&
          overrideMessageTimeout_ != Duration.getDefaultInstance()) {
          getOverrideMessageTimeoutBuilder().mergeFrom(value);
        } else {
          overrideMessageTimeout_ = value;
        }
      } else {
        overrideMessageTimeoutBuilder_.mergeFrom(value);
      }
      if (overrideMessageTimeout_ != null) {
        bitField0_ |= 0x00001000;
        onChanged();
      }
      return this;
    }
    /**
     * <pre>
     * Override how long the filter should wait for the server to respond to the current message
     * before sending whatever policy was set by FAIL_OPEN or FAIL_CLOSE.
     * The server can use this feature to "buy" additional time to respond to the change in the
     * timeout message from a few milliseconds to a few seconds as needed.
     * If this field is not provided, then the timer for receiving a response for that particular
     * message is the same as the value that is currently in the timer.
     * In that case, after this response is received, the timeout used returns to the original timeout
     * that was configured in the filter.
     * A server can override the timeout on every message, but the server must send an override
     * for each and every message.
     * </pre>
     *
     * <code>.google.protobuf.Duration override_message_timeout = 10;</code>
     */
    public Builder clearOverrideMessageTimeout() {
      // Clears the bit, the value and the builder. The builder is disposed, not just emptied.
      bitField0_ = (bitField0_ & ~0x00001000);
      overrideMessageTimeout_ = null;
      if (overrideMessageTimeoutBuilder_ != null) {
        overrideMessageTimeoutBuilder_.dispose();
        overrideMessageTimeoutBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Override how long the filter should wait for the server to respond to the current message
     * before sending whatever policy was set by FAIL_OPEN or FAIL_CLOSE.
     * The server can use this feature to "buy" additional time to respond to the change in the
     * timeout message from a few milliseconds to a few seconds as needed.
     * If this field is not provided, then the timer for receiving a response for that particular
     * message is the same as the value that is currently in the timer.
     * In that case, after this response is received, the timeout used returns to the original timeout
     * that was configured in the filter.
     * A server can override the timeout on every message, but the server must send an override
     * for each and every message.
     * </pre>
     *
     * <code>.google.protobuf.Duration override_message_timeout = 10;</code>
     */
    public Duration.Builder getOverrideMessageTimeoutBuilder() {
      // The presence bit is set before any edit, so an untouched builder still writes an empty
      // Duration.
      bitField0_ |= 0x00001000;
      onChanged();
      return getOverrideMessageTimeoutFieldBuilder().getBuilder();
    }
    /**
     * <pre>
     * Override how long the filter should wait for the server to respond to the current message
     * before sending whatever policy was set by FAIL_OPEN or FAIL_CLOSE.
     * The server can use this feature to "buy" additional time to respond to the change in the
     * timeout message from a few milliseconds to a few seconds as needed.
     * If this field is not provided, then the timer for receiving a response for that particular
     * message is the same as the value that is currently in the timer.
     * In that case, after this response is received, the timeout used returns to the original timeout
     * that was configured in the filter.
     * A server can override the timeout on every message, but the server must send an override
     * for each and every message.
     * </pre>
     *
     * <code>.google.protobuf.Duration override_message_timeout = 10;</code>
     */
    public DurationOrBuilder getOverrideMessageTimeoutOrBuilder() {
      if (overrideMessageTimeoutBuilder_ != null) {
        return overrideMessageTimeoutBuilder_.getMessageOrBuilder();
      } else {
        return overrideMessageTimeout_ == null ?
            Duration.getDefaultInstance() : overrideMessageTimeout_;
      }
    }
    /**
     * <pre>
     * Override how long the filter should wait for the server to respond to the current message
     * before sending whatever policy was set by FAIL_OPEN or FAIL_CLOSE.
     * The server can use this feature to "buy" additional time to respond to the change in the
     * timeout message from a few milliseconds to a few seconds as needed.
     * If this field is not provided, then the timer for receiving a response for that particular
     * message is the same as the value that is currently in the timer.
     * In that case, after this response is received, the timeout used returns to the original timeout
     * that was configured in the filter.
     * A server can override the timeout on every message, but the server must send an override
     * for each and every message.
     * </pre>
     *
     * <code>.google.protobuf.Duration override_message_timeout = 10;</code>
     */
    private SingleFieldBuilderV3<
        Duration, Duration.Builder, DurationOrBuilder>
        getOverrideMessageTimeoutFieldBuilder() {
      // Seeded from getOverrideMessageTimeout() (the default when unset); the plain reference is
      // dropped afterwards.
      if (overrideMessageTimeoutBuilder_ == null) {
        overrideMessageTimeoutBuilder_ = new SingleFieldBuilderV3<
            Duration, Duration.Builder, DurationOrBuilder>(
                getOverrideMessageTimeout(),
                getParentForChildren(),
                isClean());
        overrideMessageTimeout_ = null;
      }
      return overrideMessageTimeoutBuilder_;
    }

    private ServerWindowUpdate serverWindowUpdate_;
    private SingleFieldBuilderV3<
        ServerWindowUpdate, ServerWindowUpdate.Builder, ServerWindowUpdateOrBuilder> serverWindowUpdateBuilder_;
    /**
     * <pre>
     * Updates the Server's window size. Server will return this
     * message when it has new frames to provide to the client.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.ProcessingResponse.ServerWindowUpdate server_window_update = 14;</code>
     * @return Whether the serverWindowUpdate field is set.
     */
    public boolean hasServerWindowUpdate() {
      return ((bitField0_ & 0x00002000) != 0);
    }
    /**
     * <pre>
     * Updates the Server's window size. Server will return this
     * message when it has new frames to provide to the client.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.ProcessingResponse.ServerWindowUpdate server_window_update = 14;</code>
     * @return The serverWindowUpdate.
     */
    public ServerWindowUpdate getServerWindowUpdate() {
      if (serverWindowUpdateBuilder_ == null) {
        return serverWindowUpdate_ == null ? ServerWindowUpdate.getDefaultInstance() : serverWindowUpdate_;
      } else {
        return serverWindowUpdateBuilder_.getMessage();
      }
    }
    /**
     * <pre>
     * Updates the Server's window size. Server will return this
     * message when it has new frames to provide to the client.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.ProcessingResponse.ServerWindowUpdate server_window_update = 14;</code>
     */
    public Builder setServerWindowUpdate(ServerWindowUpdate value) {
      if (serverWindowUpdateBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        serverWindowUpdate_ = value;
      } else {
        serverWindowUpdateBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00002000;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Updates the Server's window size. Server will return this
     * message when it has new frames to provide to the client.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.ProcessingResponse.ServerWindowUpdate server_window_update = 14;</code>
     */
    public Builder setServerWindowUpdate(
        ServerWindowUpdate.Builder builderForValue) {
      if (serverWindowUpdateBuilder_ == null) {
        serverWindowUpdate_ = builderForValue.build();
      } else {
        serverWindowUpdateBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00002000;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Updates the Server's window size. Server will return this
     * message when it has new frames to provide to the client.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.ProcessingResponse.ServerWindowUpdate server_window_update = 14;</code>
     */
    public Builder mergeServerWindowUpdate(ServerWindowUpdate value) {
      if (serverWindowUpdateBuilder_ == null) {
        // Field-by-field merge only into a present, non-default update; otherwise the argument
        // replaces it.
        if (((bitField0_ & 0x00002000) != 0) &&
          serverWindowUpdate_ != null &&
          serverWindowUpdate_ != ServerWindowUpdate.getDefaultInstance()) {
          getServerWindowUpdateBuilder().mergeFrom(value);
        } else {
          serverWindowUpdate_ = value;
        }
      } else {
        serverWindowUpdateBuilder_.mergeFrom(value);
      }
      if (serverWindowUpdate_ != null) {
        bitField0_ |= 0x00002000;
        onChanged();
      }
      return this;
    }
    /**
     * <pre>
     * Updates the Server's window size. Server will return this
     * message when it has new frames to provide to the client.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.ProcessingResponse.ServerWindowUpdate server_window_update = 14;</code>
     */
    public Builder clearServerWindowUpdate() {
      // Clears the bit, the value and the builder. The builder is disposed, not just emptied.
      bitField0_ = (bitField0_ & ~0x00002000);
      serverWindowUpdate_ = null;
      if (serverWindowUpdateBuilder_ != null) {
        serverWindowUpdateBuilder_.dispose();
        serverWindowUpdateBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Updates the Server's window size. Server will return this
     * message when it has new frames to provide to the client.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.ProcessingResponse.ServerWindowUpdate server_window_update = 14;</code>
     */
    public ServerWindowUpdate.Builder getServerWindowUpdateBuilder() {
      // The presence bit is set before any edit, so an untouched builder still writes an empty
      // window update.
      bitField0_ |= 0x00002000;
      onChanged();
      return getServerWindowUpdateFieldBuilder().getBuilder();
    }
    /**
     * <pre>
     * Updates the Server's window size. Server will return this
     * message when it has new frames to provide to the client.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.ProcessingResponse.ServerWindowUpdate server_window_update = 14;</code>
     */
    public ServerWindowUpdateOrBuilder getServerWindowUpdateOrBuilder() {
      if (serverWindowUpdateBuilder_ != null) {
        return serverWindowUpdateBuilder_.getMessageOrBuilder();
      } else {
        return serverWindowUpdate_ == null ?
            ServerWindowUpdate.getDefaultInstance() : serverWindowUpdate_;
      }
    }
    /**
     * <pre>
     * Updates the Server's window size. Server will return this
     * message when it has new frames to provide to the client.
     * </pre>
     *
     * <code>.envoy.service.ext_proc.v3.ProcessingResponse.ServerWindowUpdate server_window_update = 14;</code>
     */
    private SingleFieldBuilderV3<
        ServerWindowUpdate, ServerWindowUpdate.Builder, ServerWindowUpdateOrBuilder>
        getServerWindowUpdateFieldBuilder() {
      // Seeded from getServerWindowUpdate() (the default when unset); the plain reference is
      // dropped afterwards.
      if (serverWindowUpdateBuilder_ == null) {
        serverWindowUpdateBuilder_ = new SingleFieldBuilderV3<
            ServerWindowUpdate, ServerWindowUpdate.Builder, ServerWindowUpdateOrBuilder>(
                getServerWindowUpdate(),
                getParentForChildren(),
                isClean());
        serverWindowUpdate_ = null;
      }
      return serverWindowUpdateBuilder_;
    }
    @Override
    public final Builder setUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.setUnknownFields(unknownFields);
    }

    @Override
    public final Builder mergeUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.mergeUnknownFields(unknownFields);
    }


    // @@protoc_insertion_point(builder_scope:envoy.service.ext_proc.v3.ProcessingResponse)
  }

  // @@protoc_insertion_point(class_scope:envoy.service.ext_proc.v3.ProcessingResponse)
  private static final net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.ProcessingResponse DEFAULT_INSTANCE;
  static {
    // The single empty instance. toBuilder and mergeFrom compare against it by identity, so it
    // must stay the one shared object.
    DEFAULT_INSTANCE = new net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.ProcessingResponse();
  }

  public static net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.ProcessingResponse getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<ProcessingResponse>
      PARSER = new AbstractParser<ProcessingResponse>() {
    @Override
    public ProcessingResponse parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Every parse starts from a blank builder, so nothing carries over between calls.
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // The fields read before the failure are attached to the exception, so callers can still
        // inspect the partial message.
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (UninitializedMessageException e) {
        // A missing-field failure is reported as InvalidProtocolBufferException, so parse callers
        // handle one exception type.
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (IOException e) {
        // Any other I/O failure is wrapped the same way, with the partial message attached.
        throw new InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      // Uses buildPartial, so no initialization check is made at this point.
      return builder.buildPartial();
    }
  };

  public static Parser<ProcessingResponse> parser() {
    return PARSER;
  }

  @Override
  public Parser<ProcessingResponse> getParserForType() {
    return PARSER;
  }

  @Override
  public net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.service.ext_proc.v3.ProcessingResponse getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
