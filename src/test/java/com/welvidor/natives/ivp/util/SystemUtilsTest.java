package com.welvidor.natives.ivp.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import air.ivp.R;

import android.content.Context;

import com.welvidor.natives.ivp.CommonData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SystemUtilsTest {

	@Test
	public void compiledStringIdsResolveThroughTheStartOffset() {
		Context ctx = RuntimeEnvironment.getApplication();
		// as NativeANEActivity sets it
		CommonData.mStringIdOffset = ctx.getResources().getIdentifier("a_main_activity_title", "string",
				ctx.getPackageName()) - 2131165189;

		assertEquals(ctx.getString(R.string.toast_common_net_error),
				ctx.getString(SystemUtils.getStringResourceId(2131165366)));
		assertArrayEquals(ctx.getResources().getStringArray(R.array.charge_payway_choice_array),
				ctx.getResources().getStringArray(SystemUtils.getStringResourceId(R.string.app_name)));
	}

	@Test
	public void chatNamesSurviveTheUnicodeEscape() {
		// Escaping must leave no raw Chinese characters, and decoding must restore even a literal
		// backslash-u; plain text passes unchanged.
		String sent = SystemUtils.string2Unicode("小明a\\u");
		assertEquals(-1, sent.indexOf('小'));
		assertEquals("小明a\\u", SystemUtils.decodeUnicode(sent));
		assertEquals("plain 名字", SystemUtils.decodeUnicode("plain 名字"));
	}
}
