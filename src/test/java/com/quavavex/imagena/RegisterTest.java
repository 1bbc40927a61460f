/*
 * Fills RegisterActivity's form and presses register. The first test checks the refusals shown on
 * screen for an empty field and for passwords that differ. The second registers a fresh address
 * with the stub service, confirms that it can log in, and then sees the same address refused.
 */
package com.quavavex.imagena;

import android.widget.EditText;

import com.quavavex.imagena.activities.RegisterActivity;
import com.quavavex.imagena.service.ApiMethods;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Job 10: registering a new user, and the register screen's refusals. */
public class RegisterTest extends AppTestBase {

	/**
	 * Builds a new activity on each call, so every form starts empty. The last name is always
	 * filled, and the other fields vary.
	 */
	private static RegisterActivity fill(String name, String email, String pass, String confirm) {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		((EditText) register.findViewById(R.id.et_name)).setText(name);
		((EditText) register.findViewById(R.id.et_last_name)).setText("Pérez");
		((EditText) register.findViewById(R.id.et_email)).setText(email);
		((EditText) register.findViewById(R.id.et_pass)).setText(pass);
		((EditText) register.findViewById(R.id.et_confirm_pass)).setText(confirm);
		register.findViewById(R.id.btn_register).performClick();
		return register;
	}

	@Test
	public void emptyFieldOrDifferentPasswordsAreRefusedOnScreen() {
		RegisterActivity register = fill("", "ana@example.com", "clave1", "clave1");
		// The empty first name is refused with the empty-fields toast.
		assertEquals(register.getString(R.string.empty_fields), ShadowToast.getTextOfLatestToast());
		register = fill("Ana", "ana@example.com", "clave1", "clave2");
		// With all fields filled, the differing passwords give their own toast.
		assertEquals(register.getString(R.string.pass_doesnt_match), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void serviceRegistersNewUserAndRefusesExistingEmail() throws Exception {
		// A random address each run, so the service has not seen it before the first registration.
		String email = UUID.randomUUID() + "@example.com";
		RegisterActivity register = fill("Ana", email, "clave1", "clave1");
		// Both outcomes finish the activity; only the toast tells them apart.
		waitFor(register::isFinishing);
		assertEquals(register.getString(R.string.user_registered), ShadowToast.getTextOfLatestToast());
		// A successful login with the new password shows the user really exists on the service.
		assertNotNull(ApiMethods.login(email, "clave1"));
		register = fill("Ana", email, "clave1", "clave1");
		waitFor(register::isFinishing);
		assertEquals(register.getString(R.string.user_exists), ShadowToast.getTextOfLatestToast());
	}
}
