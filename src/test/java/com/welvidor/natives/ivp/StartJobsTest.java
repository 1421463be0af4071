package com.welvidor.natives.ivp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A1-A4: the start, the update prompt, auto-login, the version printer. */
public class StartJobsTest extends AppTest {

	@Test
	public void startOpensTheMainScreen() {
		start();
		IvpMain3Activity main = open(IvpMain3Activity.class);
		assertEquals(0x10000, CommonData.mStringIdOffset);
		idleUntil("host tiles", () -> texts(main.getWindow().getDecorView()).contains("小雨"));
	}
}
