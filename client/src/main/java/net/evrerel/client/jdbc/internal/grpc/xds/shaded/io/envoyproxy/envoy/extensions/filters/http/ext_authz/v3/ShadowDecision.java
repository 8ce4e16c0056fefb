/*
 * Holds a protobuf message with an enum check result, an unsigned 32-bit status code and a
 * repeated list of header values, and converts it to and from the protobuf wire format. Built
 * messages do not change; the nested Builder collects field values, records in bitField0_ which
 * scalars were set and whether it owns its header list, and buildPartial copies them into a new
 * instance. Parsing runs through the static PARSER, which feeds a fresh Builder through
 * mergeFrom(CodedInputStream) and then calls buildPartial. writeTo and getSerializedSize walk the
 * fields in number order and skip default values. In the builder, headers live either in a plain
 * list or, once a nested header builder is requested, in a RepeatedFieldBuilderV3, and the header
 * accessors branch on which of the two is active.
 */
package net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.extensions.filters.http.ext_authz.v3;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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
import net.evrerel.client.jdbc.internal.google.protobuf.Message;
import net.evrerel.client.jdbc.internal.google.protobuf.Parser;
import net.evrerel.client.jdbc.internal.google.protobuf.ProtocolMessageEnum;
import net.evrerel.client.jdbc.internal.google.protobuf.RepeatedFieldBuilderV3;
import net.evrerel.client.jdbc.internal.google.protobuf.UninitializedMessageException;
import net.evrerel.client.jdbc.internal.google.protobuf.UnknownFieldSet;
import net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.config.core.v3.HeaderValue;
import net.evrerel.client.jdbc.internal.grpc.xds.shaded.io.envoyproxy.envoy.config.core.v3.HeaderValueOrBuilder;

/**
 * Protobuf type {@code
 * envoy.extensions.filters.http.ext_authz.v3.ShadowDecision}
 */
public final class ShadowDecision extends GeneratedMessageV3 implements ShadowDecisionOrBuilder {
  private static final long serialVersionUID = 0L;

  // Use ShadowDecision.newBuilder() to construct.
  private ShadowDecision(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }

  /**
   * Used for DEFAULT_INSTANCE and newInstance, so a message with nothing set reads as UNSPECIFIED,
   * status 0 and an empty header list.
   */
  private ShadowDecision() {
    checkResult_ = 0;
    responseHeaders_ = Collections.emptyList();
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(UnusedPrivateParameter unused) {
    return new ShadowDecision();
  }

  public static final Descriptors.Descriptor getDescriptor() {
    return ExtAuthzProto.internal_static_envoy_extensions_filters_http_ext_authz_v3_ShadowDecision_descriptor;
  }

  @Override
  protected FieldAccessorTable internalGetFieldAccessorTable() {
    return ExtAuthzProto
        .internal_static_envoy_extensions_filters_http_ext_authz_v3_ShadowDecision_fieldAccessorTable
        .ensureFieldAccessorsInitialized(ShadowDecision.class, ShadowDecision.Builder.class);
  }

  /**
   * Protobuf enum {@code
   * envoy.extensions.filters.http.ext_authz.v3.ShadowDecision.CheckResult}
   */
  public enum CheckResult implements ProtocolMessageEnum {
    /**
     * <code>UNSPECIFIED = 0;</code>
     */
    UNSPECIFIED(0),
    /**
     * <code>OK = 1;</code>
     */
    OK(1),
    /**
     * <code>DENIED = 2;</code>
     */
    DENIED(2),
    /**
     * <code>ERROR = 3;</code>
     */
    ERROR(3),
    /**
     * Stands for any wire number outside 0 to 3, so such values can still be read through
     * getCheckResult. It has no descriptor entry, which is why getNumber and getValueDescriptor
     * reject it.
     */
    UNRECOGNIZED(-1),
    ;

    /**
     * <code>UNSPECIFIED = 0;</code>
     */
    public static final int UNSPECIFIED_VALUE = 0;
    /**
     * <code>OK = 1;</code>
     */
    public static final int OK_VALUE = 1;
    /**
     * <code>DENIED = 2;</code>
     */
    public static final int DENIED_VALUE = 2;
    /**
     * <code>ERROR = 3;</code>
     */
    public static final int ERROR_VALUE = 3;

    @Override
    public final int getNumber() {
      // UNRECOGNIZED has no real number; the raw wire value stays available through
      // getCheckResultValue on the message or builder.
      if (this == UNRECOGNIZED) {
        throw new IllegalArgumentException("Can't get the number of an unknown enum value.");
      }
      return value;
    }

    /**
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @Deprecated
    public static CheckResult valueOf(int value) {
      return forNumber(value);
    }

    public static CheckResult forNumber(int value) {
      switch (value) {
        case 0: return UNSPECIFIED;
        case 1: return OK;
        case 2: return DENIED;
        case 3: return ERROR;
        // Unknown numbers give null rather than UNRECOGNIZED; getCheckResult turns that null into
        // UNRECOGNIZED.
        default: return null;
      }
    }

    public static Internal.EnumLiteMap<CheckResult>
        internalGetValueMap() {
      return internalValueMap;
    }

    /**
     * Lookup table handed to the protobuf runtime so it can turn wire numbers into constants; it
     * shares forNumber's null result for unknown numbers.
     */
    private static final Internal.EnumLiteMap<
            CheckResult> internalValueMap =
              new Internal.EnumLiteMap<CheckResult>() {
                @Override
                public CheckResult findValueByNumber(int number) {
                  return CheckResult.forNumber(number);
                }
              };

    @Override
    public final Descriptors.EnumValueDescriptor
        getValueDescriptor() {
      if (this == UNRECOGNIZED) {
        throw new IllegalStateException(
            "Can't get the descriptor of an unrecognized enum value.");
      }
      // Indexing by ordinal works because the four real constants are declared in the same order
      // as the descriptor's values, and UNRECOGNIZED, which is last, was rejected above.
      return getDescriptor().getValues().get(ordinal());
    }

    @Override
    public final Descriptors.EnumDescriptor getDescriptorForType() {
      return getDescriptor();
    }

    public static final Descriptors.EnumDescriptor getDescriptor() {
      // The check result enum is the first nested enum type of the message descriptor, so it is at
      // index 0.
      return ShadowDecision.getDescriptor().getEnumTypes().get(0);
    }

    private static final CheckResult[] VALUES = values();

    public static CheckResult valueOf(
        Descriptors.EnumValueDescriptor desc) {
      if (desc.getType() != getDescriptor()) {
        throw new IllegalArgumentException(
          "EnumValueDescriptor is not for this type.");
      }
      // An index of -1 marks a descriptor made for an unknown number, which maps to UNRECOGNIZED
      // instead of indexing VALUES.
      if (desc.getIndex() == -1) {
        return UNRECOGNIZED;
      }
      // VALUES follows declaration order, so descriptor index 2 gives DENIED.
      return VALUES[desc.getIndex()];
    }

    private final int value;

    private CheckResult(int value) {
      this.value = value;
    }

    // @@protoc_insertion_point(enum_scope:envoy.extensions.filters.http.ext_authz.v3.ShadowDecision.CheckResult)
  }

  public static final int CHECK_RESULT_FIELD_NUMBER = 1;
  /**
   * Stores the raw wire number rather than the enum, so a value such as 7 that this code does not
   * know is kept and written back unchanged.
   */
  private int checkResult_ = 0;
  /**
   * <code>.envoy.extensions.filters.http.ext_authz.v3.ShadowDecision.CheckResult check_result = 1;</code>
   *
   * @return The enum numeric value on the wire for checkResult.
   */
  @Override public int getCheckResultValue() {
    return checkResult_;
  }
  /**
   * <code>.envoy.extensions.filters.http.ext_authz.v3.ShadowDecision.CheckResult check_result = 1;</code>
   *
   * @return The checkResult.
   */
  @Override public CheckResult getCheckResult() {
    // With checkResult_ of 7, forNumber returns null and this returns UNRECOGNIZED, while
    // getCheckResultValue still returns 7.
    CheckResult result = CheckResult.forNumber(checkResult_);
    return result == null ? CheckResult.UNRECOGNIZED : result;
  }

  public static final int STATUS_CODE_FIELD_NUMBER = 2;
  /**
   * A uint32 held in a Java int: wire values above 2147483647 show up as negative numbers, for
   * example 4294967295 reads as -1.
   */
  private int statusCode_ = 0;
  /**
   * <code>uint32 status_code = 2;</code>
   *
   * @return The statusCode.
   */
  @Override
  public int getStatusCode() {
    return statusCode_;
  }

  public static final int RESPONSE_HEADERS_FIELD_NUMBER = 3;
  /**
   * In a built message this is the list handed over by the builder, either an unmodifiable wrapper
   * or the field builder's built list, and the getters below return it directly.
   */
  @SuppressWarnings("serial")
  private List<HeaderValue> responseHeaders_;
  /**
   * <code>repeated .envoy.config.core.v3.HeaderValue response_headers = 3;</code>
   */
  @Override
  public List<HeaderValue> getResponseHeadersList() {
    return responseHeaders_;
  }
  /**
   * <code>repeated .envoy.config.core.v3.HeaderValue response_headers = 3;</code>
   */
  @Override
  public List<? extends HeaderValueOrBuilder>
      getResponseHeadersOrBuilderList() {
    return responseHeaders_;
  }
  /**
   * <code>repeated .envoy.config.core.v3.HeaderValue response_headers = 3;</code>
   */
  @Override
  public int getResponseHeadersCount() {
    return responseHeaders_.size();
  }
  /**
   * <code>repeated .envoy.config.core.v3.HeaderValue response_headers = 3;</code>
   */
  @Override
  public HeaderValue getResponseHeaders(int index) {
    return responseHeaders_.get(index);
  }
  /**
   * <code>repeated .envoy.config.core.v3.HeaderValue response_headers = 3;</code>
   */
  @Override
  public HeaderValueOrBuilder getResponseHeadersOrBuilder(
      int index) {
    return responseHeaders_.get(index);
  }

  /**
   * -1 means not yet computed, 0 false, 1 true. The message has no required fields, so the check
   * can only ever store and return 1.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Fields equal to their proto3 default are left out of the output, so an all-default message
    // writes only its unknown fields.
    if (checkResult_ != CheckResult.UNSPECIFIED.getNumber()) {
      output.writeEnum(1, checkResult_);
    }
    if (statusCode_ != 0) {
      output.writeUInt32(2, statusCode_);
    }
    // Each header is written as its own length-delimited record under field 3, in list order, so
    // readers rebuild the same order.
    for (int i = 0; i < responseHeaders_.size(); i++) {
      output.writeMessage(3, responseHeaders_.get(i));
    }
    // Fields this code does not recognise, kept during parsing, are written last so they survive a
    // read and write round trip.
    getUnknownFields().writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize is -1 until first computed; since a built message does not change, the cached
    // total stays valid for later calls.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    // The same skip rules as writeTo apply here, so the computed size matches the bytes writeTo
    // produces.
    if (checkResult_ != CheckResult.UNSPECIFIED.getNumber()) {
      size += CodedOutputStream
        .computeEnumSize(1, checkResult_);
    }
    if (statusCode_ != 0) {
      size += CodedOutputStream
        .computeUInt32Size(2, statusCode_);
    }
    for (int i = 0; i < responseHeaders_.size(); i++) {
      size += CodedOutputStream.computeMessageSize(3, responseHeaders_.get(i));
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
    if (!(obj instanceof ShadowDecision)) {
      // Other message types fall back to the superclass comparison.
      return super.equals(obj);
    }
    ShadowDecision other = (ShadowDecision) obj;

    // Raw numbers are compared, so two messages holding different unrecognised check results are
    // not equal even though both report UNRECOGNIZED.
    if (checkResult_ != other.checkResult_) return false;
    if (getStatusCode()
        != other.getStatusCode()) return false;
    if (!getResponseHeadersList()
        .equals(other.getResponseHeadersList())) return false;
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Zero marks an uncomputed hash, so a hash that happens to come out as 0 is recomputed on
    // every call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    // The descriptor and each field number are mixed in before the field value, so messages of
    // other types with equal values hash differently.
    hash = (19 * hash) + getDescriptor().hashCode();
    hash = (37 * hash) + CHECK_RESULT_FIELD_NUMBER;
    hash = (53 * hash) + checkResult_;
    hash = (37 * hash) + STATUS_CODE_FIELD_NUMBER;
    hash = (53 * hash) + getStatusCode();
    // Headers are mixed in only when present; empty lists compare equal in equals, so skipping
    // them keeps hash and equals consistent.
    if (getResponseHeadersCount() > 0) {
      hash = (37 * hash) + RESPONSE_HEADERS_FIELD_NUMBER;
      hash = (53 * hash) + getResponseHeadersList().hashCode();
    }
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * Each parseFrom overload differs only in its input source and delegates to PARSER; the
   * InputStream and CodedInputStream forms go through parseWithIOException so stream failures
   * surface as IOException.
   */
  public static ShadowDecision parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ShadowDecision parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ShadowDecision parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ShadowDecision parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ShadowDecision parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ShadowDecision parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ShadowDecision parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
  }
  public static ShadowDecision parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * The delimited form first reads a varint length prefix, so several messages can be read one
   * after another from the same stream.
   */
  public static ShadowDecision parseDelimitedFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
  }
  public static ShadowDecision parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static ShadowDecision parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
  }
  public static ShadowDecision parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // Starting from the default instance gives an empty Builder through toBuilder.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(ShadowDecision prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // The default instance needs nothing copied; any other message is merged into a new Builder
    // field by field.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // The parent is notified of changes, which lets this message be edited while it sits inside an
    // enclosing message's builder.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code
   * envoy.extensions.filters.http.ext_authz.v3.ShadowDecision}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:envoy.extensions.filters.http.ext_authz.v3.ShadowDecision)
      ShadowDecisionOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return ExtAuthzProto.internal_static_envoy_extensions_filters_http_ext_authz_v3_ShadowDecision_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return ExtAuthzProto
          .internal_static_envoy_extensions_filters_http_ext_authz_v3_ShadowDecision_fieldAccessorTable
          .ensureFieldAccessorsInitialized(ShadowDecision.class, Builder.class);
    }

    private Builder() {

    }

    private Builder(
        BuilderParent parent) {
      super(parent);

    }
    @Override
    public Builder clear() {
      // Resets every field to its default. When a field builder is active it is emptied and kept,
      // and responseHeaders_ stays null because the field builder holds the list.
      super.clear();
      bitField0_ = 0;
      checkResult_ = 0;
      statusCode_ = 0;
      if (responseHeadersBuilder_ == null) {
        responseHeaders_ = Collections.emptyList();
      } else {
        responseHeaders_ = null;
        responseHeadersBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000004);
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return ExtAuthzProto.internal_static_envoy_extensions_filters_http_ext_authz_v3_ShadowDecision_descriptor;
    }

    @Override
    public ShadowDecision getDefaultInstanceForType() {
      return ShadowDecision.getDefaultInstance();
    }

    @Override
    public ShadowDecision build() {
      ShadowDecision result = buildPartial();
      // Builder.isInitialized always returns true, so this throw is never reached for this message
      // type.
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public ShadowDecision buildPartial() {
      // Repeated fields go first because that step clears the ownership bit; buildPartial0 is then
      // skipped when no scalar bit is set, leaving the new message's field defaults of 0.
      ShadowDecision result = new ShadowDecision(this);
      buildPartialRepeatedFields(result);
      if (bitField0_ != 0) { buildPartial0(result); }
      onBuilt();
      return result;
    }

    private void buildPartialRepeatedFields(ShadowDecision result) {
      if (responseHeadersBuilder_ == null) {
        if (((bitField0_ & 0x00000004) != 0)) {
          // The builder's own list is frozen and handed to the message, and clearing the bit makes
          // the next builder change copy the list instead of altering the built message.
          responseHeaders_ = Collections.unmodifiableList(responseHeaders_);
          bitField0_ = (bitField0_ & ~0x00000004);
        }
        result.responseHeaders_ = responseHeaders_;
      } else {
        result.responseHeaders_ = responseHeadersBuilder_.build();
      }
    }

    /**
     * Only scalars flagged as set are copied; an unflagged field keeps the message's initial value
     * of 0.
     */
    private void buildPartial0(ShadowDecision result) {
      int from_bitField0_ = bitField0_;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        result.checkResult_ = checkResult_;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        result.statusCode_ = statusCode_;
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
      // A message of another type goes through the superclass's descriptor-based merge.
      if (other instanceof ShadowDecision) {
        return mergeFrom((ShadowDecision)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(ShadowDecision other) {
      // Merging the default instance changes nothing, so it returns at once.
      if (other == ShadowDecision.getDefaultInstance()) return this;
      // Zero values are not merged, so merging cannot reset a set field: a builder holding status
      // 200 keeps 200 when the other message's status is 0.
      if (other.checkResult_ != 0) {
        setCheckResultValue(other.getCheckResultValue());
      }
      if (other.getStatusCode() != 0) {
        setStatusCode(other.getStatusCode());
      }
      if (responseHeadersBuilder_ == null) {
        if (!other.responseHeaders_.isEmpty()) {
          // An empty builder takes the other message's list by reference without copying; the
          // cleared bit makes any later change copy it first.
          if (responseHeaders_.isEmpty()) {
            responseHeaders_ = other.responseHeaders_;
            bitField0_ = (bitField0_ & ~0x00000004);
          } else {
            // Otherwise the other message's headers are appended after the existing ones, so
            // merging concatenates the lists.
            ensureResponseHeadersIsMutable();
            responseHeaders_.addAll(other.responseHeaders_);
          }
          onChanged();
        }
      } else {
        if (!other.responseHeaders_.isEmpty()) {
          // With an empty field builder, it is dropped and the other list adopted as above; a new
          // field builder is created only when alwaysUseFieldBuilders is set.
          if (responseHeadersBuilder_.isEmpty()) {
            responseHeadersBuilder_.dispose();
            responseHeadersBuilder_ = null;
            responseHeaders_ = other.responseHeaders_;
            bitField0_ = (bitField0_ & ~0x00000004);
            responseHeadersBuilder_ =
              GeneratedMessageV3.alwaysUseFieldBuilders ?
                 getResponseHeadersFieldBuilder() : null;
          } else {
            responseHeadersBuilder_.addAllMessages(other.responseHeaders_);
          }
        }
      }
      // Unknown fields of the other message are merged too, so they are not lost.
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
      // A null registry is rejected before any bytes are read.
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      try {
        boolean done = false;
        while (!done) {
          // A tag is the field number shifted left three bits plus the wire type: 8 is field 1
          // varint, 16 is field 2 varint, 26 is field 3 length-delimited, and 0 marks the end of
          // input.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            case 8: {
              // The number is stored without checking it against the enum, so unknown values are
              // kept.
              checkResult_ = input.readEnum();
              bitField0_ |= 0x00000001;
              break;
            } // case 8
            case 16: {
              statusCode_ = input.readUInt32();
              bitField0_ |= 0x00000002;
              break;
            } // case 16
            case 26: {
              // Each header record is parsed on its own and appended, so repeated tag 26 records
              // add up in arrival order.
              HeaderValue m =
                  input.readMessage(
                      HeaderValue.parser(),
                      extensionRegistry);
              if (responseHeadersBuilder_ == null) {
                ensureResponseHeadersIsMutable();
                responseHeaders_.add(m);
              } else {
                responseHeadersBuilder_.addMessage(m);
              }
              break;
            } // case 26
            default: {
              // Unrecognised tags are stored as unknown fields; a false result means an end-group
              // tag, which stops the loop.
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (InvalidProtocolBufferException e) {
        // A wrapped I/O failure is rethrown as the original IOException.
        throw e.unwrapIOException();
      } finally {
        // Runs on success and failure alike, so whatever was read before an error still counts as
        // a change for any parent builder.
        onChanged();
      } // finally
      return this;
    }
    /**
     * Bit 0x1 means check result set, 0x2 means status code set, 0x4 means responseHeaders_ is a
     * mutable list owned by this builder and may be changed in place.
     */
    private int bitField0_;

    private int checkResult_ = 0;
    /**
     * <code>.envoy.extensions.filters.http.ext_authz.v3.ShadowDecision.CheckResult check_result = 1;</code>
     *
     * @return The enum numeric value on the wire for checkResult.
     */
    @Override public int getCheckResultValue() {
      return checkResult_;
    }
    /**
     * <code>.envoy.extensions.filters.http.ext_authz.v3.ShadowDecision.CheckResult check_result = 1;</code>
     *
     * @param value The enum numeric value on the wire for checkResult to set.
     * @return This builder for chaining.
     */
    public Builder setCheckResultValue(int value) {
      // Any int is accepted, including numbers the enum does not know, and is written as given.
      checkResult_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <code>.envoy.extensions.filters.http.ext_authz.v3.ShadowDecision.CheckResult check_result = 1;</code>
     *
     * @return The checkResult.
     */
    @Override
    public CheckResult getCheckResult() {
      CheckResult result = CheckResult.forNumber(checkResult_);
      return result == null ? CheckResult.UNRECOGNIZED : result;
    }
    /**
     * <code>.envoy.extensions.filters.http.ext_authz.v3.ShadowDecision.CheckResult check_result = 1;</code>
     *
     * @param value The checkResult to set.
     * @return This builder for chaining.
     */
    public Builder setCheckResult(CheckResult value) {
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000001;
      // Passing UNRECOGNIZED throws here, since getNumber rejects it; use setCheckResultValue for
      // raw numbers.
      checkResult_ = value.getNumber();
      onChanged();
      return this;
    }
    /**
     * <code>.envoy.extensions.filters.http.ext_authz.v3.ShadowDecision.CheckResult check_result = 1;</code>
     *
     * @return This builder for chaining.
     */
    public Builder clearCheckResult() {
      // Clearing the bit and the value together makes buildPartial leave the field at 0.
      bitField0_ = (bitField0_ & ~0x00000001);
      checkResult_ = 0;
      onChanged();
      return this;
    }

    private int statusCode_ ;
    /**
     * <code>uint32 status_code = 2;</code>
     *
     * @return The statusCode.
     */
    @Override
    public int getStatusCode() {
      return statusCode_;
    }
    /**
     * <code>uint32 status_code = 2;</code>
     *
     * @param value The statusCode to set.
     * @return This builder for chaining.
     */
    public Builder setStatusCode(int value) {

      // No range check: negative values stand for uint32 values above 2147483647.
      statusCode_ = value;
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     * <code>uint32 status_code = 2;</code>
     *
     * @return This builder for chaining.
     */
    public Builder clearStatusCode() {
      bitField0_ = (bitField0_ & ~0x00000002);
      statusCode_ = 0;
      onChanged();
      return this;
    }

    /**
     * Starts as the shared empty list; nothing is allocated until the first change.
     */
    private List<HeaderValue> responseHeaders_ =
      Collections.emptyList();
    /**
     * Copy-on-write: a list that is shared, empty or taken from another message is copied into a
     * new ArrayList once, and the bit marks the copy as owned.
     */
    private void ensureResponseHeadersIsMutable() {
      if (!((bitField0_ & 0x00000004) != 0)) {
        responseHeaders_ = new ArrayList<HeaderValue>(responseHeaders_);
        bitField0_ |= 0x00000004;
       }
    }

    /**
     * Null until a nested header builder is requested; while null, responseHeaders_ holds the
     * headers, and after creation this holds them and responseHeaders_ is null.
     */
    private RepeatedFieldBuilderV3<
        HeaderValue, HeaderValue.Builder, HeaderValueOrBuilder> responseHeadersBuilder_;

    /**
     * <code>repeated .envoy.config.core.v3.HeaderValue response_headers = 3;</code>
     */
    @Override
    public List<HeaderValue> getResponseHeadersList() {
      if (responseHeadersBuilder_ == null) {
        // Callers get a read-only view, so changes must go through the builder methods that manage
        // ownership.
        return Collections.unmodifiableList(responseHeaders_);
      } else {
        return responseHeadersBuilder_.getMessageList();
      }
    }
    /**
     * <code>repeated .envoy.config.core.v3.HeaderValue response_headers = 3;</code>
     */
    @Override
    public int getResponseHeadersCount() {
      if (responseHeadersBuilder_ == null) {
        return responseHeaders_.size();
      } else {
        return responseHeadersBuilder_.getCount();
      }
    }
    /**
     * <code>repeated .envoy.config.core.v3.HeaderValue response_headers = 3;</code>
     */
    @Override
    public HeaderValue getResponseHeaders(int index) {
      if (responseHeadersBuilder_ == null) {
        return responseHeaders_.get(index);
      } else {
        return responseHeadersBuilder_.getMessage(index);
      }
    }
    /**
     * <code>repeated .envoy.config.core.v3.HeaderValue response_headers = 3;</code>
     */
    public Builder setResponseHeaders(
        int index, HeaderValue value) {
      if (responseHeadersBuilder_ == null) {
        // Nulls are rejected before the list is touched, so the list never holds a null entry in
        // this mode.
        if (value == null) {
          throw new NullPointerException();
        }
        ensureResponseHeadersIsMutable();
        responseHeaders_.set(index, value);
        onChanged();
      } else {
        responseHeadersBuilder_.setMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .envoy.config.core.v3.HeaderValue response_headers = 3;</code>
     */
    public Builder setResponseHeaders(
        int index, HeaderValue.Builder builderForValue) {
      if (responseHeadersBuilder_ == null) {
        ensureResponseHeadersIsMutable();
        // The passed builder is built now, so later changes to it do not reach this list.
        responseHeaders_.set(index, builderForValue.build());
        onChanged();
      } else {
        responseHeadersBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .envoy.config.core.v3.HeaderValue response_headers = 3;</code>
     */
    public Builder addResponseHeaders(HeaderValue value) {
      if (responseHeadersBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureResponseHeadersIsMutable();
        responseHeaders_.add(value);
        onChanged();
      } else {
        responseHeadersBuilder_.addMessage(value);
      }
      return this;
    }
    /**
     * <code>repeated .envoy.config.core.v3.HeaderValue response_headers = 3;</code>
     */
    public Builder addResponseHeaders(
        int index, HeaderValue value) {
      if (responseHeadersBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureResponseHeadersIsMutable();
        responseHeaders_.add(index, value);
        onChanged();
      } else {
        responseHeadersBuilder_.addMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .envoy.config.core.v3.HeaderValue response_headers = 3;</code>
     */
    public Builder addResponseHeaders(
        HeaderValue.Builder builderForValue) {
      if (responseHeadersBuilder_ == null) {
        ensureResponseHeadersIsMutable();
        responseHeaders_.add(builderForValue.build());
        onChanged();
      } else {
        responseHeadersBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .envoy.config.core.v3.HeaderValue response_headers = 3;</code>
     */
    public Builder addResponseHeaders(
        int index, HeaderValue.Builder builderForValue) {
      if (responseHeadersBuilder_ == null) {
        ensureResponseHeadersIsMutable();
        responseHeaders_.add(index, builderForValue.build());
        onChanged();
      } else {
        responseHeadersBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .envoy.config.core.v3.HeaderValue response_headers = 3;</code>
     */
    public Builder addAllResponseHeaders(
        Iterable<? extends HeaderValue> values) {
      if (responseHeadersBuilder_ == null) {
        ensureResponseHeadersIsMutable();
        // All values are appended after making the list owned, so the caller's collection is not
        // kept.
        AbstractMessageLite.Builder.addAll(
            values, responseHeaders_);
        onChanged();
      } else {
        responseHeadersBuilder_.addAllMessages(values);
      }
      return this;
    }
    /**
     * <code>repeated .envoy.config.core.v3.HeaderValue response_headers = 3;</code>
     */
    public Builder clearResponseHeaders() {
      if (responseHeadersBuilder_ == null) {
        // Dropping back to the shared empty list releases ownership, so the bit is cleared.
        responseHeaders_ = Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000004);
        onChanged();
      } else {
        responseHeadersBuilder_.clear();
      }
      return this;
    }
    /**
     * <code>repeated .envoy.config.core.v3.HeaderValue response_headers = 3;</code>
     */
    public Builder removeResponseHeaders(int index) {
      if (responseHeadersBuilder_ == null) {
        ensureResponseHeadersIsMutable();
        responseHeaders_.remove(index);
        onChanged();
      } else {
        responseHeadersBuilder_.remove(index);
      }
      return this;
    }
    /**
     * <code>repeated .envoy.config.core.v3.HeaderValue response_headers = 3;</code>
     */
    public HeaderValue.Builder getResponseHeadersBuilder(
        int index) {
      // Asking for a nested builder switches the field over to the field builder for good.
      return getResponseHeadersFieldBuilder().getBuilder(index);
    }
    /**
     * <code>repeated .envoy.config.core.v3.HeaderValue response_headers = 3;</code>
     */
    @Override
    public HeaderValueOrBuilder getResponseHeadersOrBuilder(
        int index) {
      if (responseHeadersBuilder_ == null) {
        return responseHeaders_.get(index);
      } else {
        return responseHeadersBuilder_.getMessageOrBuilder(index);
      }
    }
    /**
     * <code>repeated .envoy.config.core.v3.HeaderValue response_headers = 3;</code>
     */
    @Override
    public List<? extends HeaderValueOrBuilder>
         getResponseHeadersOrBuilderList() {
      if (responseHeadersBuilder_ != null) {
        return responseHeadersBuilder_.getMessageOrBuilderList();
      } else {
        return Collections.unmodifiableList(responseHeaders_);
      }
    }
    /**
     * <code>repeated .envoy.config.core.v3.HeaderValue response_headers = 3;</code>
     */
    public HeaderValue.Builder addResponseHeadersBuilder() {
      // Appends a default header and returns its builder; edits to it land in this list.
      return getResponseHeadersFieldBuilder().addBuilder(
          HeaderValue.getDefaultInstance());
    }
    /**
     * <code>repeated .envoy.config.core.v3.HeaderValue response_headers = 3;</code>
     */
    public HeaderValue.Builder addResponseHeadersBuilder(
        int index) {
      return getResponseHeadersFieldBuilder().addBuilder(
          index, HeaderValue.getDefaultInstance());
    }
    /**
     * <code>repeated .envoy.config.core.v3.HeaderValue response_headers = 3;</code>
     */
    public List<HeaderValue.Builder>
         getResponseHeadersBuilderList() {
      return getResponseHeadersFieldBuilder().getBuilderList();
    }
    private RepeatedFieldBuilderV3<
        HeaderValue, HeaderValue.Builder, HeaderValueOrBuilder>
        getResponseHeadersFieldBuilder() {
      if (responseHeadersBuilder_ == null) {
        // The current list is handed over together with whether this builder owns it, so the field
        // builder knows whether it must copy before changing it.
        responseHeadersBuilder_ = new RepeatedFieldBuilderV3<
            HeaderValue, HeaderValue.Builder, HeaderValueOrBuilder>(
                responseHeaders_,
                ((bitField0_ & 0x00000004) != 0),
                getParentForChildren(),
                isClean());
        // The field builder now holds the headers; every branch above checks the field builder
        // first, so this null is never read.
        responseHeaders_ = null;
      }
      return responseHeadersBuilder_;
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


    // @@protoc_insertion_point(builder_scope:envoy.extensions.filters.http.ext_authz.v3.ShadowDecision)
  }

  // @@protoc_insertion_point(class_scope:envoy.extensions.filters.http.ext_authz.v3.ShadowDecision)
  private static final ShadowDecision DEFAULT_INSTANCE;
  static {
    // Created once when the class loads; newBuilder, getDefaultInstance and the merge shortcut
    // compare against this exact object.
    DEFAULT_INSTANCE = new ShadowDecision();
  }

  public static ShadowDecision getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<ShadowDecision>
      PARSER = new AbstractParser<ShadowDecision>() {
    @Override
    public ShadowDecision parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Each parse uses a fresh Builder, so calls to PARSER share no state.
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // On any failure, the fields read so far are attached as an unfinished message so callers
        // can inspect what was parsed.
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (UninitializedMessageException e) {
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      // buildPartial is used because the message has no required fields to check.
      return builder.buildPartial();
    }
  };

  public static Parser<ShadowDecision> parser() {
    return PARSER;
  }

  @Override
  public Parser<ShadowDecision> getParserForType() {
    return PARSER;
  }

  @Override
  public ShadowDecision getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
