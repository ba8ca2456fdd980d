/*
 * Defines a protobuf acknowledgement message that carries a required UINT32 sequence number and a
 * repeated UINT32 list, serialized through the Wire library. The nested adapter writes Msgid as
 * tag 1, then each FailList entry under tag 2, then any unknown fields kept from decoding.
 * Decoding reads tags in any order into a Builder and finishes with build. Because build rejects a
 * null Msgid, every decoded or builder-built instance has one.
 */
package com.ixtefen.android.gpnprotocol.gpush;

import com.squareup.wire.FieldEncoding;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.ProtoReader;
import com.squareup.wire.ProtoWriter;
import com.squareup.wire.WireField;
import com.squareup.wire.internal.Internal;

import java.io.IOException;
import java.util.List;

import okio.ByteString;

public final class PushMsgAck extends Message<PushMsgAck, PushMsgAck.Builder> {
  public static final ProtoAdapter<PushMsgAck> ADAPTER = new ProtoAdapter_PushMsgAck();

  private static final long serialVersionUID = 0L;

  /**
   * Not used by build, which throws rather than substituting this value when Msgid is null.
   */
  public static final Integer DEFAULT_MSGID = 0;

  /**
   * 消息序列
   */
  @WireField(
      adapter = "com.squareup.wire.ProtoAdapter#UINT32",
      tag = 1,
      label = WireField.Label.REQUIRED
  )
  public final Integer Msgid;

  /**
   * Repeated uint32 field with tag 2; it is written unpacked, one tag per element, because the
   * adapter uses asRepeated.
   */
  @WireField(
      adapter = "com.squareup.wire.ProtoAdapter#UINT32",
      tag = 2,
      label = WireField.Label.REPEATED
  )
  public final List<Integer> FailList;

  public PushMsgAck(Integer Msgid, List<Integer> FailList) {
    this(Msgid, FailList, ByteString.EMPTY);
  }

  public PushMsgAck(Integer Msgid, List<Integer> FailList, ByteString unknownFields) {
    super(ADAPTER, unknownFields);
    this.Msgid = Msgid;
    this.FailList = Internal.immutableCopyOf("FailList", FailList);
  }

  @Override
  public Builder newBuilder() {
    Builder builder = new Builder();
    builder.Msgid = Msgid;
    // The builder gets its own mutable list, so edits made through it leave this message's list
    // unchanged.
    builder.FailList = Internal.copyOf("FailList", FailList);
    builder.addUnknownFields(unknownFields());
    return builder;
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof PushMsgAck)) return false;
    PushMsgAck o = (PushMsgAck) other;
    // Unknown fields count toward equality, so two acks with the same Msgid and FailList but
    // different unrecognized tags are not equal.
    return unknownFields().equals(o.unknownFields())
        && Msgid.equals(o.Msgid)
        && FailList.equals(o.FailList);
  }

  @Override
  public int hashCode() {
    // hashCode is the inherited cache field, and zero means not yet computed, so a hash that
    // really is zero is recomputed on each call.
    int result = hashCode;
    if (result == 0) {
      result = unknownFields().hashCode();
      result = result * 37 + Msgid.hashCode();
      result = result * 37 + FailList.hashCode();
      hashCode = result;
    }
    return result;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append(", Msgid=").append(Msgid);
    if (!FailList.isEmpty()) builder.append(", FailList=").append(FailList);
    // The first two characters are replaced, so for example Msgid=5 with an empty FailList becomes
    // "PushMsgAck{Msgid=5}".
    return builder.replace(0, 2, "PushMsgAck{").append('}').toString();
  }

  private static final class ProtoAdapter_PushMsgAck extends ProtoAdapter<PushMsgAck> {
    ProtoAdapter_PushMsgAck() {
      super(FieldEncoding.LENGTH_DELIMITED, PushMsgAck.class);
    }

    @Override
    public int encodedSize(PushMsgAck value) {
      // This size must match exactly what encode writes, because Wire uses it to size the length
      // prefix.
      return ProtoAdapter.UINT32.encodedSizeWithTag(1, value.Msgid)
          + ProtoAdapter.UINT32.asRepeated().encodedSizeWithTag(2, value.FailList)
          + value.unknownFields().size();
    }

    @Override
    public void encode(ProtoWriter writer, PushMsgAck value) throws IOException {
      ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.Msgid);
      ProtoAdapter.UINT32.asRepeated().encodeWithTag(writer, 2, value.FailList);
      writer.writeBytes(value.unknownFields());
    }

    @Override
    public PushMsgAck decode(ProtoReader reader) throws IOException {
      Builder builder = new Builder();
      long token = reader.beginMessage();
      // nextTag returns -1 at the end of this message's bytes; no tag order is assumed.
      for (int tag; (tag = reader.nextTag()) != -1;) {
        switch (tag) {
          case 1: builder.Msgid(ProtoAdapter.UINT32.decode(reader)); break;
          // Each tag-2 occurrence appends one value, so elements accumulate in wire order.
          case 2: builder.FailList.add(ProtoAdapter.UINT32.decode(reader)); break;
          default: {
            FieldEncoding fieldEncoding = reader.peekFieldEncoding();
            // An unrecognized tag is read raw according to its wire type and kept, so re-encoding
            // writes it back out.
            Object value = fieldEncoding.rawProtoAdapter().decode(reader);
            builder.addUnknownField(tag, fieldEncoding, value);
          }
        }
      }
      reader.endMessage(token);
      return builder.build();
    }

    @Override
    public PushMsgAck redact(PushMsgAck value) {
      Builder builder = value.newBuilder();
      // Only unknown fields are dropped, since neither declared field is marked as redacted.
      builder.clearUnknownFields();
      return builder.build();
    }
  }

  public static final class Builder extends Message.Builder<PushMsgAck, Builder> {
    public Integer Msgid;

    public List<Integer> FailList;

    public Builder() {
      FailList = Internal.newMutableList();
    }

    public Builder Msgid(Integer Msgid) {
      this.Msgid = Msgid;
      return this;
    }

    public Builder FailList(List<Integer> FailList) {
      // Null elements are rejected here, and the list is then stored as given.
      Internal.checkElementsNotNull(FailList);
      this.FailList = FailList;
      return this;
    }

    @Override
    public PushMsgAck build() {
      // A message without tag 1 fails here, whether it is built directly or decoded.
      if (Msgid == null) {
        throw Internal.missingRequiredFields(Msgid, "Msgid");
      }
      return new PushMsgAck(Msgid, FailList, super.buildUnknownFields());
    }
  }
}
