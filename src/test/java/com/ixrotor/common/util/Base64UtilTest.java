/*
 * Checks that Base64Util decodes a URL-safe parameter from the proxy request into Chinese text,
 * and that its own encode and decode round-trip the same text.
 */
package com.ixrotor.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.ixrotor.WebAppServer;

public class Base64UtilTest {

	@Test
	public void decodesTheUrlSafeParameterAndRoundTrips() {
		String text = "交叉报表/快照";
		// 页面以 URL 安全的字母表（'-'、'_'）编码参数
		assertEquals(text, Base64Util.Base64Decode("resName", WebAppServer.request(Map.of("resName", "5Lqk5Y-J5oql6KGoL-W_q-eFpw=="), null)));
		assertEquals(text, Base64Util.Base64Decode(Base64Util.Base64Encode(text)));
	}
}
