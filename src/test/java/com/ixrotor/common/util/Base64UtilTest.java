package com.ixrotor.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

public class Base64UtilTest {

	@Test
	public void roundTripChineseIsExactAndUrlSafe() {
		for (String text : new String[] { "分组报表", "交叉报表/快照" }) {
			String encoded = Base64Util.Base64Encode(text);
			assertEquals(text, Base64Util.Base64Decode(encoded));
			assertEquals(encoded, Base64Util.Base64Encode(Base64Util.Base64Decode(encoded)));
			assertFalse(encoded.contains("/") || encoded.contains("+"), encoded);
		}
		// 标准Base64会含有'+'和'/'的值
		String standard = Base64.getEncoder().encodeToString("交叉报表/快照".getBytes(StandardCharsets.UTF_8));
		assertTrue(standard.contains("+") && standard.contains("/"));
		assertEquals("5Lqk5Y-J5oql6KGoL-W_q-eFpw==", Base64Util.Base64Encode("交叉报表/快照"));
	}
}
