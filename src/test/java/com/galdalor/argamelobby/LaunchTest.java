/*
 * Checks that a resumed FactoryActivity returns the launch intent's gameParam extra, or null when
 * there is none, and the version code, which is 1 here.
 */
package com.galdalor.argamelobby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void resumedActivityGivesTheGameParamAndVersionCode() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FactoryActivity.class);
		intent.putExtra("gameParam", "room=7");
		FactoryActivity activity = Robolectric.buildActivity(FactoryActivity.class, intent).setup().get();
		assertEquals("room=7", activity.getExternalAppParam());
		assertEquals(1, activity.getVersionCode());

		FactoryActivity plain = Robolectric.buildActivity(FactoryActivity.class).setup().get();
		// Without the extra the result is null, not an empty string, so callers must handle null.
		assertNull(plain.getExternalAppParam());
	}
}
