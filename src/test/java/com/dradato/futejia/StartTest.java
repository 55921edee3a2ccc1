package com.dradato.futejia;

import static org.junit.Assert.assertEquals;

import com.dradato.futejia.ui.GuideActivity;
import com.dradato.futejia.ui.MainActivity;
import com.dradato.futejia.ui.SplashActivity;
import com.dradato.futejia.utils.ToolsUtils;

import org.junit.Test;

public class StartTest extends AppTestBase {
	@Test
	public void firstStartOpensTheGuideThenHome() {
		SplashActivity splash = start(SplashActivity.class, null);
		assertEquals(GuideActivity.class.getName(), next(splash).getComponent().getClassName());
		ToolsUtils.setBoolean(app(), "IsGuide", true);
		splash = start(SplashActivity.class, null);
		assertEquals(MainActivity.class.getName(), next(splash).getComponent().getClassName());
	}
}
