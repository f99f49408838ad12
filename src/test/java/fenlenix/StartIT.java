/*
 * Checks that a phone with new storage shows the Welcome information first, then asks whether the
 * user is already registered.
 */
package fenlenix;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartIT extends Phone {

	@Test
	public void firstLaunchShowsInfoThenRegistrationQuestion() throws Exception {
		Phone.launch("new");
		assertTrue(Phone.await("Welcome").contains("Send photos, voice and text messages"));
		Phone.press("OK");
		assertTrue(Phone.await("Registration").contains("Are you already registered?"));
	}
}
