/*
 * Checks PushMsgAck's Wire encoding: a message with a repeated field and an unknown field survives
 * a round trip unchanged, and decoding bytes that lack Msgid throws.
 */
package com.ixtefen.android.gpnprotocol.gpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.squareup.wire.FieldEncoding;

import java.util.Arrays;

import org.junit.Test;

public class PushMsgAckTest {

  @Test public void encodesAndDecodesBackEqualKeepingUnknownFields() throws Exception {
    // Field 9 is held only as an unknown field, so the equality checks below hold only if unknown
    // fields are re-encoded.
    PushMsgAck ack = new PushMsgAck.Builder().Msgid(7).FailList(Arrays.asList(3, 5))
        .addUnknownField(9, FieldEncoding.VARINT, 42L).build();

    PushMsgAck decoded = PushMsgAck.ADAPTER.decode(PushMsgAck.ADAPTER.encode(ack));

    assertEquals(ack, decoded);
    assertEquals(Arrays.asList(3, 5), decoded.FailList);
    assertEquals(ack.unknownFields(), decoded.unknownFields());
  }

  @Test public void decodingWithoutMsgidFails() {
    // tag 2 (FailList) = 3, and no tag 1
    byte[] bytes = {0x10, 0x03};
    assertThrows(IllegalStateException.class, () -> PushMsgAck.ADAPTER.decode(bytes));
  }
}
