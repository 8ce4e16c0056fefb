/*
 * Defines an immutable protobuf message holding two optional wrapped values: a Duration under
 * field number 1 and a UInt64Value under field number 2. It also defines the Builder that
 * assembles the message and the parser that decodes it. Presence of each field is tracked by bits
 * in bitField0_, and getters return the type's default instance whenever a field is absent.
 * Decoding runs through PARSER, which creates a Builder, feeds it the input through
 * mergeFrom(CodedInputStream) and finishes with buildPartial. Serialization writes the present
 * fields in field-number order and then any unknown fields, and the immutable message memoizes its
 * size and hash.
 */
package net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.config.overload.v3;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import net.evrerel.client.jdbc.internal.google.protobuf.AbstractParser;
import net.evrerel.client.jdbc.internal.google.protobuf.ByteString;
import net.evrerel.client.jdbc.internal.google.protobuf.CodedInputStream;
import net.evrerel.client.jdbc.internal.google.protobuf.CodedOutputStream;
import net.evrerel.client.jdbc.internal.google.protobuf.Descriptors;
import net.evrerel.client.jdbc.internal.google.protobuf.Duration;
import net.evrerel.client.jdbc.internal.google.protobuf.DurationOrBuilder;
import net.evrerel.client.jdbc.internal.google.protobuf.ExtensionRegistryLite;
import net.evrerel.client.jdbc.internal.google.protobuf.GeneratedMessageV3;
import net.evrerel.client.jdbc.internal.google.protobuf.InvalidProtocolBufferException;
import net.evrerel.client.jdbc.internal.google.protobuf.Message;
import net.evrerel.client.jdbc.internal.google.protobuf.Parser;
import net.evrerel.client.jdbc.internal.google.protobuf.SingleFieldBuilderV3;
import net.evrerel.client.jdbc.internal.google.protobuf.UInt64Value;
import net.evrerel.client.jdbc.internal.google.protobuf.UInt64ValueOrBuilder;
import net.evrerel.client.jdbc.internal.google.protobuf.UninitializedMessageException;
import net.evrerel.client.jdbc.internal.google.protobuf.UnknownFieldSet;

/**
 *
 *
 * <pre>
 * Configuration for the action of shrinking the heap.
 * </pre>
 *
 * Protobuf type {@code envoy.config.overload.v3.ShrinkHeapConfig}
 */
public final class ShrinkHeapConfig extends GeneratedMessageV3
    implements
    ShrinkHeapConfigOrBuilder {
  private static final long serialVersionUID = 0L;

  // Use ShrinkHeapConfig.newBuilder() to construct.
  private ShrinkHeapConfig(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }

  /**
   * Leaves both fields null and every presence bit clear; this form backs DEFAULT_INSTANCE and
   * newInstance.
   */
  private ShrinkHeapConfig() {}

  @java.lang.Override
  @SuppressWarnings({"unused"})
  protected java.lang.Object newInstance(UnusedPrivateParameter unused) {
    // Returns an empty instance with no fields set, identical in content to the default instance.
    return new ShrinkHeapConfig();
  }

  public static final Descriptors.Descriptor getDescriptor() {
    // Returns the shared descriptor held by OverloadProto; getDescriptorForType, the Builder and
    // hashCode all read the same descriptor.
    return OverloadProto
        .internal_static_envoy_config_overload_v3_ShrinkHeapConfig_descriptor;
  }

  @java.lang.Override
protected GeneratedMessageV3.FieldAccessorTable
      internalGetFieldAccessorTable() {
    // Binds the reflective field accessors for both the message and Builder classes on first use,
    // then returns the shared table.
    return OverloadProto
        .internal_static_envoy_config_overload_v3_ShrinkHeapConfig_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            ShrinkHeapConfig.class, ShrinkHeapConfig.Builder.class);
  }

  /**
   * Presence bits: 0x1 marks timer_interval and 0x2 marks max_unfreed_memory_bytes. Only
   * Builder.buildPartial0 writes them, so a built instance's presence never changes afterwards.
   */
  private int bitField0_;
  public static final int TIMER_INTERVAL_FIELD_NUMBER = 1;
  /**
   * Null when the field is absent; the getters below substitute Duration's default instance.
   */
  private Duration timerInterval_;
  /**
   *
   *
   * <pre>
   * The interval to check if the conditions exists to shrink the heap.
   * </pre>
   *
   * <code>.google.protobuf.Duration timer_interval = 1;</code>
   *
   * @return Whether the timerInterval field is set.
   */
  public boolean hasTimerInterval() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   *
   *
   * <pre>
   * The interval to check if the conditions exists to shrink the heap.
   * </pre>
   *
   * <code>.google.protobuf.Duration timer_interval = 1;</code>
   *
   * @return The timerInterval.
   */
  public Duration getTimerInterval() {
    // Never returns null, so a caller must use hasTimerInterval to tell an unset field from one
    // holding a zero duration.
    return timerInterval_ == null
        ? Duration.getDefaultInstance()
        : timerInterval_;
  }
  /**
   *
   *
   * <pre>
   * The interval to check if the conditions exists to shrink the heap.
   * </pre>
   *
   * <code>.google.protobuf.Duration timer_interval = 1;</code>
   */
  public DurationOrBuilder getTimerIntervalOrBuilder() {
    return timerInterval_ == null
        ? Duration.getDefaultInstance()
        : timerInterval_;
  }

  public static final int MAX_UNFREED_MEMORY_BYTES_FIELD_NUMBER = 2;
  /**
   * Null when absent; the getters substitute UInt64Value's default instance, whose value is zero.
   */
  private UInt64Value maxUnfreedMemoryBytes_;
  /**
   *
   *
   * <pre>
   * Set the max unfreed memory bytes in heap to trigger heap shrink.
   * </pre>
   *
   * <code>.google.protobuf.UInt64Value max_unfreed_memory_bytes = 2;</code>
   *
   * @return Whether the maxUnfreedMemoryBytes field is set.
   */
  public boolean hasMaxUnfreedMemoryBytes() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   *
   *
   * <pre>
   * Set the max unfreed memory bytes in heap to trigger heap shrink.
   * </pre>
   *
   * <code>.google.protobuf.UInt64Value max_unfreed_memory_bytes = 2;</code>
   *
   * @return The maxUnfreedMemoryBytes.
   */
  public UInt64Value getMaxUnfreedMemoryBytes() {
    // As with the timer interval, an unset field and an explicit zero look the same here;
    // hasMaxUnfreedMemoryBytes separates them.
    return maxUnfreedMemoryBytes_ == null
        ? UInt64Value.getDefaultInstance()
        : maxUnfreedMemoryBytes_;
  }
  /**
   *
   *
   * <pre>
   * Set the max unfreed memory bytes in heap to trigger heap shrink.
   * </pre>
   *
   * <code>.google.protobuf.UInt64Value max_unfreed_memory_bytes = 2;</code>
   */
  public UInt64ValueOrBuilder getMaxUnfreedMemoryBytesOrBuilder() {
    return maxUnfreedMemoryBytes_ == null
        ? UInt64Value.getDefaultInstance()
        : maxUnfreedMemoryBytes_;
  }

  /**
   * Memo for isInitialized: -1 means not yet computed, 1 true, 0 false.
   */
  private byte memoizedIsInitialized = -1;

  @java.lang.Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) {
      return true;
    }
    if (isInitialized == 0) {
      return false;
    }

    // The message has no required fields to check, so the first call records true and every later
    // call returns the cached value.
    memoizedIsInitialized = 1;
    return true;
  }

  @java.lang.Override
  public void writeTo(CodedOutputStream output)
      throws IOException {
    // Only fields whose presence bit is set are written, so an absent field costs no bytes on the
    // wire.
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeMessage(1, getTimerInterval());
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      output.writeMessage(2, getMaxUnfreedMemoryBytes());
    }
    // Unknown fields kept from parsing are written after the known ones, so they survive a
    // parse-and-reserialize round trip.
    getUnknownFields().writeTo(output);
  }

  @java.lang.Override
  public int getSerializedSize() {
    // memoizedSize uses -1 as its "not computed" sentinel; caching is sound because the message
    // cannot change after it is built.
    int size = memoizedSize;
    if (size != -1) {
      return size;
    }

    size = 0;
    if (((bitField0_ & 0x00000001) != 0)) {
      // computeMessageSize counts the tag, the length prefix and the body, which keeps this total
      // in step with what writeTo emits.
      size += CodedOutputStream.computeMessageSize(1, getTimerInterval());
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size +=
          CodedOutputStream.computeMessageSize(2, getMaxUnfreedMemoryBytes());
    }
    // Unknown fields count toward the size because writeTo emits them too.
    size += getUnknownFields().getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @java.lang.Override
  public boolean equals(final java.lang.Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof ShrinkHeapConfig)) {
      // Objects of other types fall back to the base-class equality rules instead of returning
      // false directly.
      return super.equals(obj);
    }
    ShrinkHeapConfig other = (ShrinkHeapConfig) obj;

    // Presence is compared before values, so a message whose timer_interval is set to the default
    // Duration differs from one without it, even though both getters return the same object.
    if (hasTimerInterval() != other.hasTimerInterval()) {
      return false;
    }
    if (hasTimerInterval()) {
      if (!getTimerInterval().equals(other.getTimerInterval())) {
        return false;
      }
    }
    if (hasMaxUnfreedMemoryBytes() != other.hasMaxUnfreedMemoryBytes()) {
      return false;
    }
    if (hasMaxUnfreedMemoryBytes()) {
      if (!getMaxUnfreedMemoryBytes().equals(other.getMaxUnfreedMemoryBytes())) {
        return false;
      }
    }
    // Two messages that match on known fields still differ if their preserved unknown fields
    // differ.
    if (!getUnknownFields().equals(other.getUnknownFields())) {
      return false;
    }
    return true;
  }

  @java.lang.Override
  public int hashCode() {
    // Zero marks "not computed", so a hash that happens to come out as 0 is recomputed on every
    // call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    // Mixing in the descriptor keeps messages of other types with the same field values apart.
    // With no fields set, the result is 29 * (19 * 41 + d) + u, where d is the descriptor hash and
    // u is the unknown-field hash.
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasTimerInterval()) {
      // The field number is mixed in before the value, so equal values in different fields give
      // different hashes.
      hash = (37 * hash) + TIMER_INTERVAL_FIELD_NUMBER;
      hash = (53 * hash) + getTimerInterval().hashCode();
    }
    if (hasMaxUnfreedMemoryBytes()) {
      hash = (37 * hash) + MAX_UNFREED_MEMORY_BYTES_FIELD_NUMBER;
      hash = (53 * hash) + getMaxUnfreedMemoryBytes().hashCode();
    }
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static ShrinkHeapConfig parseFrom(ByteBuffer data)
      throws InvalidProtocolBufferException {
    // The byte-oriented overloads report malformed input as InvalidProtocolBufferException
    // straight from PARSER.
    return PARSER.parseFrom(data);
  }

  public static ShrinkHeapConfig parseFrom(
      ByteBuffer data, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }

  public static ShrinkHeapConfig parseFrom(ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }

  public static ShrinkHeapConfig parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }

  public static ShrinkHeapConfig parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }

  public static ShrinkHeapConfig parseFrom(
      byte[] data, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }

  public static ShrinkHeapConfig parseFrom(InputStream input) throws IOException {
    // The stream overloads go through parseWithIOException, which lets genuine I/O failures
    // surface as IOException instead of a protocol error.
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
  }

  public static ShrinkHeapConfig parseFrom(
      InputStream input, ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(
        PARSER, input, extensionRegistry);
  }

  public static ShrinkHeapConfig parseDelimitedFrom(InputStream input)
      throws IOException {
    // Reads a varint length prefix first and then exactly that many bytes, which lets several
    // messages share one stream.
    return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
  }

  public static ShrinkHeapConfig parseDelimitedFrom(
      InputStream input, ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3.parseDelimitedWithIOException(
        PARSER, input, extensionRegistry);
  }

  public static ShrinkHeapConfig parseFrom(CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
  }

  public static ShrinkHeapConfig parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(
        PARSER, input, extensionRegistry);
  }

  @java.lang.Override
  public Builder newBuilderForType() {
    return newBuilder();
  }

  public static Builder newBuilder() {
    // toBuilder on the default instance takes its shortcut, so this yields a fresh, empty Builder.
    return DEFAULT_INSTANCE.toBuilder();
  }

  public static Builder newBuilder(ShrinkHeapConfig prototype) {
    // Only the prototype's present fields and unknown fields are copied, through
    // Builder.mergeFrom.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }

  @java.lang.Override
  public Builder toBuilder() {
    // The default instance has nothing to copy, so it skips the merge; any other instance is
    // merged into a new Builder.
    return this == DEFAULT_INSTANCE ? new Builder() : new Builder().mergeFrom(this);
  }

  @java.lang.Override
  protected Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
    // A builder created with a parent reports its changes through onChanged to the enclosing
    // builder that owns it.
    Builder builder = new Builder(parent);
    return builder;
  }

  /**
   *
   *
   * <pre>
   * Configuration for the action of shrinking the heap.
   * </pre>
   *
   * Protobuf type {@code envoy.config.overload.v3.ShrinkHeapConfig}
   */
  public static final class Builder extends GeneratedMessageV3.Builder<Builder>
      implements
      ShrinkHeapConfigOrBuilder {
    public static final Descriptors.Descriptor getDescriptor() {
      // Returns the same descriptor as the message class, so reflection sees the builder and the
      // message as one type.
      return OverloadProto
          .internal_static_envoy_config_overload_v3_ShrinkHeapConfig_descriptor;
    }

    @java.lang.Override
    protected FieldAccessorTable internalGetFieldAccessorTable() {
      return OverloadProto
          .internal_static_envoy_config_overload_v3_ShrinkHeapConfig_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              ShrinkHeapConfig.class, ShrinkHeapConfig.Builder.class);
    }

    // Construct using ShrinkHeapConfig.newBuilder()
    private Builder() {
      // Each constructor gives the field builders a chance to be created eagerly before first use.
      maybeForceBuilderInitialization();
    }

    private Builder(BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }

    private void maybeForceBuilderInitialization() {
      // When the base class's alwaysUseFieldBuilders flag is on, both SingleFieldBuilderV3
      // instances are created up front instead of lazily on first access.
      if (ShrinkHeapConfig.alwaysUseFieldBuilders) {
        getTimerIntervalFieldBuilder();
        getMaxUnfreedMemoryBytesFieldBuilder();
      }
    }

    @java.lang.Override
    public Builder clear() {
      super.clear();
      // Resets presence and both value slots. Disposing each field builder and dropping the
      // reference lets the next access create a fresh one from the default value.
      bitField0_ = 0;
      timerInterval_ = null;
      if (timerIntervalBuilder_ != null) {
        timerIntervalBuilder_.dispose();
        timerIntervalBuilder_ = null;
      }
      maxUnfreedMemoryBytes_ = null;
      if (maxUnfreedMemoryBytesBuilder_ != null) {
        maxUnfreedMemoryBytesBuilder_.dispose();
        maxUnfreedMemoryBytesBuilder_ = null;
      }
      return this;
    }

    @java.lang.Override
    public Descriptors.Descriptor getDescriptorForType() {
      return OverloadProto
          .internal_static_envoy_config_overload_v3_ShrinkHeapConfig_descriptor;
    }

    @java.lang.Override
    public ShrinkHeapConfig getDefaultInstanceForType() {
      return ShrinkHeapConfig.getDefaultInstance();
    }

    @java.lang.Override
    public ShrinkHeapConfig build() {
      // isInitialized has no required fields to check, so this never throws for this type and
      // behaves like buildPartial.
      ShrinkHeapConfig result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @java.lang.Override
    public ShrinkHeapConfig buildPartial() {
      // The constructor receives this builder so the base class can take over the builder's
      // unknown fields.
      ShrinkHeapConfig result = new ShrinkHeapConfig(this);
      // When no bit is set the copy is skipped, and the result keeps null fields and clear
      // presence bits.
      if (bitField0_ != 0) {
        buildPartial0(result);
      }
      onBuilt();
      return result;
    }

    private void buildPartial0(ShrinkHeapConfig result) {
      int from_bitField0_ = bitField0_;
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        // Takes the built message from the field builder when one exists, because
        // getTimerIntervalFieldBuilder nulls the plain field once the builder takes ownership.
        result.timerInterval_ =
            timerIntervalBuilder_ == null ? timerInterval_ : timerIntervalBuilder_.build();
        to_bitField0_ |= 0x00000001;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        // Same choice for field 2: the field builder's message if one exists, otherwise the plain
        // value.
        result.maxUnfreedMemoryBytes_ =
            maxUnfreedMemoryBytesBuilder_ == null
                ? maxUnfreedMemoryBytes_
                : maxUnfreedMemoryBytesBuilder_.build();
        to_bitField0_ |= 0x00000002;
      }
      // Only bits for fields actually copied are OR-ed into the result, so its has-methods match
      // what was set here.
      result.bitField0_ |= to_bitField0_;
    }

    @java.lang.Override
    public Builder clone() {
      return super.clone();
    }

    @java.lang.Override
    public Builder setField(
        Descriptors.FieldDescriptor field, java.lang.Object value) {
      return super.setField(field, value);
    }

    @java.lang.Override
    public Builder clearField(Descriptors.FieldDescriptor field) {
      return super.clearField(field);
    }

    @java.lang.Override
    public Builder clearOneof(Descriptors.OneofDescriptor oneof) {
      return super.clearOneof(oneof);
    }

    @java.lang.Override
    public Builder setRepeatedField(
        Descriptors.FieldDescriptor field,
        int index,
        java.lang.Object value) {
      return super.setRepeatedField(field, index, value);
    }

    @java.lang.Override
    public Builder addRepeatedField(
        Descriptors.FieldDescriptor field, java.lang.Object value) {
      return super.addRepeatedField(field, value);
    }

    @java.lang.Override
    public Builder mergeFrom(Message other) {
      // Instances of this exact type take the typed merge below; any other Message goes through
      // the base class's descriptor-driven merge.
      if (other instanceof ShrinkHeapConfig) {
        return mergeFrom((ShrinkHeapConfig) other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(ShrinkHeapConfig other) {
      // An identity check against the default instance skips both the work and the change
      // notification, since that instance has nothing to contribute.
      if (other == ShrinkHeapConfig.getDefaultInstance()) {
        return this;
      }
      // Sub-messages are merged, not replaced. For example, merging a Duration with only nanos 7
      // into an existing one with seconds 5 yields seconds 5 and nanos 7.
      if (other.hasTimerInterval()) {
        mergeTimerInterval(other.getTimerInterval());
      }
      if (other.hasMaxUnfreedMemoryBytes()) {
        mergeMaxUnfreedMemoryBytes(other.getMaxUnfreedMemoryBytes());
      }
      // Unknown fields from the other message are added to this builder's set.
      this.mergeUnknownFields(other.getUnknownFields());
      onChanged();
      return this;
    }

    @java.lang.Override
public final boolean isInitialized() {
      // No required fields exist, so a builder is always ready to build.
      return true;
    }

    @java.lang.Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      // The registry is checked up front so a null fails before any input is consumed.
      if (extensionRegistry == null) {
        throw new java.lang.NullPointerException();
      }
      try {
        boolean done = false;
        while (!done) {
          // readTag returns 0 at the end of the input, which ends the loop through case 0.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            // Tag 10 is (1 << 3) | 2: field 1 with the length-delimited wire type used for
            // embedded messages.
            case 10:
              {
                // The body is merged into the field builder's existing value, so if field 1
                // appears twice in the input the occurrences are merged rather than the last one
                // winning.
                input.readMessage(getTimerIntervalFieldBuilder().getBuilder(), extensionRegistry);
                bitField0_ |= 0x00000001;
                break;
              } // case 10
            // Tag 18 is (2 << 3) | 2: field 2, length-delimited.
            case 18:
              {
                input.readMessage(
                    getMaxUnfreedMemoryBytesFieldBuilder().getBuilder(), extensionRegistry);
                bitField0_ |= 0x00000002;
                break;
              } // case 18
            default:
              {
                // Unrecognized tags are kept in the unknown field set. A false return means an
                // end-group tag, which ends this message.
                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                  done = true; // was an endgroup tag
                }
                break;
              } // default:
          } // switch (tag)
        } // while (!done)
      } catch (InvalidProtocolBufferException e) {
        // If the protocol exception only wraps an underlying IOException, that IOException is
        // rethrown instead.
        throw e.unwrapIOException();
      } finally {
        // Runs even on failure, so fields read before an error stay in the builder and the parent
        // is still notified.
        onChanged();
      } // finally
      return this;
    }

    /**
     * Same bit layout as the message's bitField0_; buildPartial0 copies it across.
     */
    private int bitField0_;

    /**
     * Holds the value only while timerIntervalBuilder_ is null; once the field builder exists this
     * stays null and the builder owns the value.
     */
    private Duration timerInterval_;
    private SingleFieldBuilderV3<
            Duration, Duration.Builder, DurationOrBuilder>
        timerIntervalBuilder_;
    /**
     *
     *
     * <pre>
     * The interval to check if the conditions exists to shrink the heap.
     * </pre>
     *
     * <code>.google.protobuf.Duration timer_interval = 1;</code>
     *
     * @return Whether the timerInterval field is set.
     */
    public boolean hasTimerInterval() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     *
     *
     * <pre>
     * The interval to check if the conditions exists to shrink the heap.
     * </pre>
     *
     * <code>.google.protobuf.Duration timer_interval = 1;</code>
     *
     * @return The timerInterval.
     */
    public Duration getTimerInterval() {
      // The field builder is consulted first because it takes ownership of the value when it is
      // created.
      if (timerIntervalBuilder_ == null) {
        return timerInterval_ == null
            ? Duration.getDefaultInstance()
            : timerInterval_;
      } else {
        return timerIntervalBuilder_.getMessage();
      }
    }
    /**
     *
     *
     * <pre>
     * The interval to check if the conditions exists to shrink the heap.
     * </pre>
     *
     * <code>.google.protobuf.Duration timer_interval = 1;</code>
     */
    public Builder setTimerInterval(Duration value) {
      if (timerIntervalBuilder_ == null) {
        // The null check guards only the plain-field path; with a field builder present, the value
        // goes to setMessage instead.
        if (value == null) {
          throw new NullPointerException();
        }
        timerInterval_ = value;
      } else {
        timerIntervalBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     *
     *
     * <pre>
     * The interval to check if the conditions exists to shrink the heap.
     * </pre>
     *
     * <code>.google.protobuf.Duration timer_interval = 1;</code>
     */
    public Builder setTimerInterval(Duration.Builder builderForValue) {
      if (timerIntervalBuilder_ == null) {
        // The argument builder is built immediately, so later edits to builderForValue do not
        // reach this field.
        timerInterval_ = builderForValue.build();
      } else {
        timerIntervalBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     *
     *
     * <pre>
     * The interval to check if the conditions exists to shrink the heap.
     * </pre>
     *
     * <code>.google.protobuf.Duration timer_interval = 1;</code>
     */
    public Builder mergeTimerInterval(Duration value) {
      if (timerIntervalBuilder_ == null) {
        // A present, non-default value is merged through the sub-builder. Otherwise the incoming
        // value simply replaces it, which gives the same content as merging into an empty Duration
        // without allocating a builder.
        if (((bitField0_ & 0x00000001) != 0)
            && timerInterval_ != null
            && timerInterval_ != Duration.getDefaultInstance()) {
          getTimerIntervalBuilder().mergeFrom(value);
        } else {
          timerInterval_ = value;
        }
      } else {
        timerIntervalBuilder_.mergeFrom(value);
      }
      // The presence bit and the change notice follow here only when the plain field ended up
      // holding a message; the branch through getTimerIntervalBuilder sets the bit itself.
      if (timerInterval_ != null) {
        bitField0_ |= 0x00000001;
        onChanged();
      }
      return this;
    }
    /**
     *
     *
     * <pre>
     * The interval to check if the conditions exists to shrink the heap.
     * </pre>
     *
     * <code>.google.protobuf.Duration timer_interval = 1;</code>
     */
    public Builder clearTimerInterval() {
      // Clears the bit and both value slots, disposing the field builder so a later access starts
      // again from the default.
      bitField0_ = (bitField0_ & ~0x00000001);
      timerInterval_ = null;
      if (timerIntervalBuilder_ != null) {
        timerIntervalBuilder_.dispose();
        timerIntervalBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     *
     *
     * <pre>
     * The interval to check if the conditions exists to shrink the heap.
     * </pre>
     *
     * <code>.google.protobuf.Duration timer_interval = 1;</code>
     */
    public Duration.Builder getTimerIntervalBuilder() {
      // Presence is marked before the builder is returned, so calling this alone makes
      // hasTimerInterval true and the field is serialized as an empty Duration.
      bitField0_ |= 0x00000001;
      onChanged();
      return getTimerIntervalFieldBuilder().getBuilder();
    }
    /**
     *
     *
     * <pre>
     * The interval to check if the conditions exists to shrink the heap.
     * </pre>
     *
     * <code>.google.protobuf.Duration timer_interval = 1;</code>
     */
    public DurationOrBuilder getTimerIntervalOrBuilder() {
      if (timerIntervalBuilder_ != null) {
        // With a field builder in place this returns its live view, which reflects later edits
        // made through getTimerIntervalBuilder.
        return timerIntervalBuilder_.getMessageOrBuilder();
      } else {
        return timerInterval_ == null
            ? Duration.getDefaultInstance()
            : timerInterval_;
      }
    }
    /**
     *
     *
     * <pre>
     * The interval to check if the conditions exists to shrink the heap.
     * </pre>
     *
     * <code>.google.protobuf.Duration timer_interval = 1;</code>
     */
    private SingleFieldBuilderV3<
            Duration, Duration.Builder, DurationOrBuilder>
        getTimerIntervalFieldBuilder() {
      if (timerIntervalBuilder_ == null) {
        // Created lazily and seeded with the current value (the default instance when unset), the
        // parent link and the current clean state.
        timerIntervalBuilder_ =
            new SingleFieldBuilderV3<
                Duration,
                Duration.Builder,
                DurationOrBuilder>(
                getTimerInterval(), getParentForChildren(), isClean());
        // Dropping the plain reference leaves the field builder as the only holder of the value;
        // the getters and buildPartial0 rely on this.
        timerInterval_ = null;
      }
      return timerIntervalBuilder_;
    }

    /**
     * Plain slot for field 2. Like timerInterval_, it is null whenever
     * maxUnfreedMemoryBytesBuilder_ exists.
     */
    private UInt64Value maxUnfreedMemoryBytes_;
    private SingleFieldBuilderV3<
            UInt64Value, UInt64Value.Builder, UInt64ValueOrBuilder>
        maxUnfreedMemoryBytesBuilder_;
    /**
     *
     *
     * <pre>
     * Set the max unfreed memory bytes in heap to trigger heap shrink.
     * </pre>
     *
     * <code>.google.protobuf.UInt64Value max_unfreed_memory_bytes = 2;</code>
     *
     * @return Whether the maxUnfreedMemoryBytes field is set.
     */
    public boolean hasMaxUnfreedMemoryBytes() {
      return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     *
     *
     * <pre>
     * Set the max unfreed memory bytes in heap to trigger heap shrink.
     * </pre>
     *
     * <code>.google.protobuf.UInt64Value max_unfreed_memory_bytes = 2;</code>
     *
     * @return The maxUnfreedMemoryBytes.
     */
    public UInt64Value getMaxUnfreedMemoryBytes() {
      // Reads from the field builder first, for the same ownership reason as getTimerInterval.
      if (maxUnfreedMemoryBytesBuilder_ == null) {
        return maxUnfreedMemoryBytes_ == null
            ? UInt64Value.getDefaultInstance()
            : maxUnfreedMemoryBytes_;
      } else {
        return maxUnfreedMemoryBytesBuilder_.getMessage();
      }
    }
    /**
     *
     *
     * <pre>
     * Set the max unfreed memory bytes in heap to trigger heap shrink.
     * </pre>
     *
     * <code>.google.protobuf.UInt64Value max_unfreed_memory_bytes = 2;</code>
     */
    public Builder setMaxUnfreedMemoryBytes(UInt64Value value) {
      if (maxUnfreedMemoryBytesBuilder_ == null) {
        // The null check covers only the path without a field builder.
        if (value == null) {
          throw new NullPointerException();
        }
        maxUnfreedMemoryBytes_ = value;
      } else {
        maxUnfreedMemoryBytesBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     *
     *
     * <pre>
     * Set the max unfreed memory bytes in heap to trigger heap shrink.
     * </pre>
     *
     * <code>.google.protobuf.UInt64Value max_unfreed_memory_bytes = 2;</code>
     */
    public Builder setMaxUnfreedMemoryBytes(UInt64Value.Builder builderForValue) {
      if (maxUnfreedMemoryBytesBuilder_ == null) {
        // Built at call time, so later edits to builderForValue are not seen here.
        maxUnfreedMemoryBytes_ = builderForValue.build();
      } else {
        maxUnfreedMemoryBytesBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     *
     *
     * <pre>
     * Set the max unfreed memory bytes in heap to trigger heap shrink.
     * </pre>
     *
     * <code>.google.protobuf.UInt64Value max_unfreed_memory_bytes = 2;</code>
     */
    public Builder mergeMaxUnfreedMemoryBytes(UInt64Value value) {
      if (maxUnfreedMemoryBytesBuilder_ == null) {
        // Merges into a present, non-default value; otherwise it replaces the value outright,
        // since a UInt64Value merged into its default equals the incoming value.
        if (((bitField0_ & 0x00000002) != 0)
            && maxUnfreedMemoryBytes_ != null
            && maxUnfreedMemoryBytes_ != UInt64Value.getDefaultInstance()) {
          getMaxUnfreedMemoryBytesBuilder().mergeFrom(value);
        } else {
          maxUnfreedMemoryBytes_ = value;
        }
      } else {
        maxUnfreedMemoryBytesBuilder_.mergeFrom(value);
      }
      // Marks presence only when the plain slot holds a message; the sub-builder path sets bit 0x2
      // inside getMaxUnfreedMemoryBytesBuilder.
      if (maxUnfreedMemoryBytes_ != null) {
        bitField0_ |= 0x00000002;
        onChanged();
      }
      return this;
    }
    /**
     *
     *
     * <pre>
     * Set the max unfreed memory bytes in heap to trigger heap shrink.
     * </pre>
     *
     * <code>.google.protobuf.UInt64Value max_unfreed_memory_bytes = 2;</code>
     */
    public Builder clearMaxUnfreedMemoryBytes() {
      // Clears bit 0x2 and both slots, disposing any field builder.
      bitField0_ = (bitField0_ & ~0x00000002);
      maxUnfreedMemoryBytes_ = null;
      if (maxUnfreedMemoryBytesBuilder_ != null) {
        maxUnfreedMemoryBytesBuilder_.dispose();
        maxUnfreedMemoryBytesBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     *
     *
     * <pre>
     * Set the max unfreed memory bytes in heap to trigger heap shrink.
     * </pre>
     *
     * <code>.google.protobuf.UInt64Value max_unfreed_memory_bytes = 2;</code>
     */
    public UInt64Value.Builder getMaxUnfreedMemoryBytesBuilder() {
      // Like getTimerIntervalBuilder, this marks the field present even if the returned builder is
      // never changed.
      bitField0_ |= 0x00000002;
      onChanged();
      return getMaxUnfreedMemoryBytesFieldBuilder().getBuilder();
    }
    /**
     *
     *
     * <pre>
     * Set the max unfreed memory bytes in heap to trigger heap shrink.
     * </pre>
     *
     * <code>.google.protobuf.UInt64Value max_unfreed_memory_bytes = 2;</code>
     */
    public UInt64ValueOrBuilder getMaxUnfreedMemoryBytesOrBuilder() {
      if (maxUnfreedMemoryBytesBuilder_ != null) {
        // Returns the field builder's live view when one exists.
        return maxUnfreedMemoryBytesBuilder_.getMessageOrBuilder();
      } else {
        return maxUnfreedMemoryBytes_ == null
            ? UInt64Value.getDefaultInstance()
            : maxUnfreedMemoryBytes_;
      }
    }
    /**
     *
     *
     * <pre>
     * Set the max unfreed memory bytes in heap to trigger heap shrink.
     * </pre>
     *
     * <code>.google.protobuf.UInt64Value max_unfreed_memory_bytes = 2;</code>
     */
    private SingleFieldBuilderV3<
            UInt64Value, UInt64Value.Builder, UInt64ValueOrBuilder>
        getMaxUnfreedMemoryBytesFieldBuilder() {
      if (maxUnfreedMemoryBytesBuilder_ == null) {
        // Seeded with the current value or the default, linked to this builder's parent and clean
        // state.
        maxUnfreedMemoryBytesBuilder_ =
            new SingleFieldBuilderV3<
                UInt64Value,
                UInt64Value.Builder,
                UInt64ValueOrBuilder>(
                getMaxUnfreedMemoryBytes(), getParentForChildren(), isClean());
        // Nulled so the field builder alone owns field 2 from here on.
        maxUnfreedMemoryBytes_ = null;
      }
      return maxUnfreedMemoryBytesBuilder_;
    }

    @java.lang.Override
    public final Builder setUnknownFields(final UnknownFieldSet unknownFields) {
      // Replaces the whole unknown field set rather than merging into it.
      return super.setUnknownFields(unknownFields);
    }

    @java.lang.Override
    public final Builder mergeUnknownFields(
        final UnknownFieldSet unknownFields) {
      // Adds entries to the existing unknown field set; mergeFrom(ShrinkHeapConfig) uses this to
      // carry over another message's unknown fields.
      return super.mergeUnknownFields(unknownFields);
    }
  }

  private static final ShrinkHeapConfig DEFAULT_INSTANCE;

  static {
    // Built once at class load with no fields set. Builders use it as their default, and toBuilder
    // and mergeFrom compare against it by identity.
    DEFAULT_INSTANCE = new ShrinkHeapConfig();
  }

  public static ShrinkHeapConfig getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * Every parseFrom and parseDelimitedFrom overload funnels into this parser.
   */
  private static final Parser<ShrinkHeapConfig> PARSER =
      new AbstractParser<ShrinkHeapConfig>() {
        @java.lang.Override
        public ShrinkHeapConfig parsePartialFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
          // Decoding reuses the Builder's streaming mergeFrom and then takes the builder's partial
          // result.
          Builder builder = newBuilder();
          try {
            builder.mergeFrom(input, extensionRegistry);
          } catch (InvalidProtocolBufferException e) {
            // On every failure path the builder's partial result is attached to the exception, so
            // callers can inspect the fields read before the error.
            throw e.setUnfinishedMessage(builder.buildPartial());
          } catch (UninitializedMessageException e) {
            throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
          } catch (IOException e) {
            // A plain IOException is wrapped so this method's only checked exception stays
            // InvalidProtocolBufferException.
            throw new InvalidProtocolBufferException(e)
                .setUnfinishedMessage(builder.buildPartial());
          }
          // Returns without an initialization check, which is harmless here because this type has
          // no required fields.
          return builder.buildPartial();
        }
      };

  public static Parser<ShrinkHeapConfig> parser() {
    // Returns the same shared parser instance that the static parse methods use.
    return PARSER;
  }

  @java.lang.Override
  public Parser<ShrinkHeapConfig> getParserForType() {
    return PARSER;
  }

  @java.lang.Override
  public ShrinkHeapConfig getDefaultInstanceForType() {
    // The same shared empty instance that getDefaultInstance returns.
    return DEFAULT_INSTANCE;
  }
}
