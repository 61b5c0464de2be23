import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 1 to 4, 16 and 17: start, language, sound, registration, a missing server, saved state. */
public class StartIT
{
	@Test
	public void splashThenLanguageSelectAndBackLeaves() throws Exception
	{
		Phone phone = Phone.start().at(0).at(1);
		assertEquals("ENGLISH\nFRANCAIS", phone.text().trim());
		for (int k = 0; k < 5; k++, Thread.sleep(30))
		{
			// Sampled five times, 30 ms apart, so the check covers about 150 ms rather than one
			// moment.
			assertTrue("an update comes once a frame (100 ms at 10 a second)", ((Integer) phone.get("elapsedTime")).intValue() >= 80);
		}
		Phone.start().at(0).press(Phone.BACK).left();
	}

	@Test
	public void chosenLanguageLoadsItsTextPack() throws Exception
	{
		// DOWN then FIRE picks FRANCAIS, the second line. The server's connect answers with the
		// pack whose entry 91 equals the locale sent in object 4.
		Phone phone = Phone.start().at(1).press(Phone.DOWN, Phone.FIRE).at(22);
		assertEquals("FR", phone.objectRegister(4));
		assertEquals("JOUER AVEC LE SON ?", phone.text());
		phone.stop();
	}

	@Test
	public void soundPromptSetsTheSoundFlag() throws Exception
	{
		Phone phone = Phone.start().at(1).press(Phone.FIRE).at(22).press(Phone.BACK).at(8);
		// Bit 0x2 of int register 12 is clear after BACK at the sound prompt and set after FIRE.
		assertEquals(0, phone.intRegister(12) & 0x2);
		phone.press(Phone.BACK).at(22).press(Phone.FIRE).at(8);
		assertEquals(0x2, phone.intRegister(12) & 0x2);
		phone.stop();
	}

	@Test
	public void registrationRefusesAnEmptyNameThenMakesAnAccount() throws Exception
	{
		Phone phone = Phone.start().at(1).press(Phone.FIRE).at(22).press(Phone.FIRE).at(8).type("", Phone.LETTERS).at(27);
		assertEquals("PLEASE ENTER A NAME.", phone.get("pendingText"));
		phone.press(Phone.FIRE).at(8).type("ADA", Phone.LETTERS).at(9).press(Phone.BACK).at(22).press(Phone.FIRE).at(8)
				.type("", Phone.LETTERS).at(9).press(Phone.LEFT, Phone.LEFT, Phone.UP);
		assertEquals("up on the top row's last cell stays there", 8, phone.get("selectedIndex"));
		phone.press(Phone.RIGHT, Phone.RIGHT).type("0612345", Phone.DIGITS).at(27);
		assertEquals("YOUR ACCOUNT IS READY. NOW CHOOSE YOUR CAMPAIGN.", phone.get("pendingText"));
		phone.press(Phone.FIRE).at(6).press(Phone.FIRE).at(7).press(Phone.FIRE).at(11).press(Phone.FIRE).at(3);
		standin.GameServer.Player player = Phone.server.player("ADA");
		assertEquals("0612345", player.number);
		assertEquals("W1-GCW", player.world);
		assertEquals("F11-RBA", player.faction);
		assertEquals(player.code, phone.objectRegister(3));
		phone.stop();
	}

	@Test
	public void missingServerShowsTheNetworkTextAndGoesBack() throws Exception
	{
		Phone.server();
		Phone.store = null;
		Phone phone = Phone.restart("localhost:1").at(1).press(Phone.FIRE).at(27, 60000);
		assertEquals("NETWORK ERROR. PLEASE TRY AGAIN LATER.", phone.get("pendingText"));
		phone.press(Phone.FIRE).at(1);
		phone.stop();
	}

	@Test
	public void savedStateBringsTheSamePlayerBack() throws Exception
	{
		Phone.register("SAM").stop();
		Phone phone = Phone.restart("localhost:" + Phone.server.port()).at(0).at(22).press(Phone.FIRE).at(3);
		assertEquals(Phone.server.player("SAM").clientId, phone.objectRegister(1));
		assertTrue(((String[]) phone.get("optionLabels")).length == 5);
		phone.stop();
		// Port 0 lets the system pick a free port. This server has no players, so byClient finds
		// nothing for the saved id and it raises code 80 with the text checked below.
		standin.GameServer forgetful = new standin.GameServer();
		forgetful.start(0);
		phone = Phone.restart("localhost:" + forgetful.port()).at(22).press(Phone.FIRE).at(27);
		assertEquals("YOUR ACCOUNT IS NOT KNOWN. PLEASE REGISTER AGAIN.", phone.get("pendingText"));
		phone.press(Phone.FIRE).at(8).type("", Phone.LETTERS).at(27).press(Phone.FIRE).at(6)
				.press(Phone.FIRE).at(7).press(Phone.FIRE).at(2);
		assertEquals(forgetful.player("SAM").clientId, phone.objectRegister(1));
		phone.stop();
		forgetful.stop();
	}
}
