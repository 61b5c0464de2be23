/*
 * Drives the emulated game through Phone: each test starts or restarts a phone, walks the flow
 * with key presses, waits on flow states with at(), then checks screen fields, MainGame statics,
 * registers and the player records on the test server. Phone.register runs a whole new-game
 * registration, so most tests begin at state 3 with a fresh player. A test that needs a taken name
 * or a stored login registers first, stops, and starts again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 5 to 8 and 15: login with the access code, main menu, settings, game menu, options. */
public class AccountIT
{
	@Test
	public void takenNameLeadsToTheCodeLoginWhichRefusesAWrongCode() throws Exception
	{
		// start() drops the record store, so this second phone is a new game that tries a name the
		// server already holds.
		Phone.register("BEA").stop();
		String code = Phone.server.player("BEA").code;
		// A one-digit number after the taken name BEA ends at state 28, whose errorText is checked
		// next.
		Phone phone = Phone.start().at(1).press(Phone.FIRE).at(22).press(Phone.FIRE).at(8).type("BEA", Phone.LETTERS).at(9)
				.type("1", Phone.DIGITS).at(28);
		assertTrue(((String) phone.get("errorText")).contains("IS TAKEN"));
		// Always a wrong code: 999998 is typed only when the real code is 999999, otherwise
		// 999999.
		phone.press(Phone.DOWN, Phone.FIRE).at(29).type(code.equals("999999") ? "999998" : "999999", Phone.LETTERS).at(27);
		assertEquals("THIS ACCESS CODE IS NOT KNOWN.", phone.get("pendingText"));
		phone.press(Phone.FIRE).at(29);
		// After the refusal, the code input at 29 shows a body text of six characters.
		assertEquals(6, phone.text().length());
		// Six BACK presses come before the real code, each taking one character off. Once it is
		// accepted, object register 1 holds the server's clientId.
		phone.press(Phone.BACK, Phone.BACK, Phone.BACK, Phone.BACK, Phone.BACK, Phone.BACK).type(code, Phone.LETTERS).at(3);
		assertEquals(Phone.server.player("BEA").clientId, phone.objectRegister(1));
		phone.stop();
	}

	@Test
	public void mainMenuSynchronisesThenOffersItsEntries() throws Exception
	{
		Phone.register("CAL").stop();
		// restart keeps the record store of the registration, so the stored player CAL reaches the
		// main menu without registering again.
		Phone phone = Phone.restart("localhost:" + Phone.server.port()).at(22).press(Phone.FIRE).at(3);
		assertEquals("WELCOME TO THE FRONT, CAL. YOUR FIRST BATTLE AWAITS.", phone.game("messageOfTheDay"));
		phone.press(Phone.FIRE).at(10).press(Phone.FIRE).at(2).press(Phone.UP, Phone.FIRE).at(23).press(Phone.FIRE).at(3);
		phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE).at(14).press(Phone.DOWN);
		assertEquals(5, ((Short) phone.get("markIndex")).intValue());
		phone.press(Phone.FIRE).at(3).press(Phone.UP, Phone.UP, Phone.FIRE).at(13);
		assertEquals("A GALACTIC WAR GAME\n\nVER:1\n\n1", phone.text());
		// This path leaves the game, so left() waits for the game screen to go and no stop() is
		// needed.
		phone.press(Phone.FIRE).at(3).press(Phone.UP, Phone.FIRE).at(21).press(Phone.FIRE).left();
	}

	@Test
	public void settingsToggleSoundShowTheCodeAndListLanguages() throws Exception
	{
		Phone phone = Phone.register("DAN").press(Phone.DOWN, Phone.FIRE).at(12).press(Phone.FIRE).at(19);
		assertEquals("SOUND ON", ((String[]) phone.get("optionLabels"))[0]);
		phone.press(Phone.FIRE);
		assertEquals("SOUND OFF", ((String[]) phone.get("optionLabels"))[0]);
		// Sound off clears bit 0x2 of register 12, the register MainGame.setFlag and hasFlag work
		// on.
		assertEquals(0, phone.intRegister(12) & 0x2);
		phone.press(Phone.BACK).at(12).press(Phone.DOWN, Phone.FIRE).at(15);
		assertTrue(phone.text().contains(Phone.server.player("DAN").code));
		phone.press(Phone.FIRE).at(12).press(Phone.UP, Phone.FIRE).at(1);
		assertEquals("ENGLISH\nFRANCAIS", phone.text().trim());
		phone.stop();
	}

	@Test
	public void gameMenuShowsThePlayerFromTheServer() throws Exception
	{
		Phone phone = Phone.register("EVE").press(Phone.FIRE).at(2);
		assertEquals("GAME MENU", phone.get("headerText"));
		// Read through Phone.game from the game's own class loader; it is the server's form of the
		// name, not the typed EVE.
		assertEquals("EVE OF THE NORTH GUARD", phone.game("playerName"));
		assertEquals("PLAY, COMMUNITY, OPTIONS, LOG OUT", String.join(", ", (String[]) phone.get("optionLabels")));
		phone.press(Phone.UP, Phone.FIRE).at(23).press(Phone.BACK).at(2);
		phone.stop();
	}

	@Test
	public void optionsResetTheFactionAndTheCampaign() throws Exception
	{
		Phone phone = Phone.register("FAY").press(Phone.FIRE).at(2).press(Phone.DOWN, Phone.DOWN, Phone.FIRE)
				.at(18).press(Phone.FIRE).at(34).press(Phone.FIRE).at(7);
		// After the reset, the faction is already empty on the server while the flow waits at
		// state 7.
		assertEquals("", Phone.server.player("FAY").faction);
		phone.press(Phone.DOWN, Phone.FIRE).at(2);
		assertEquals("F12-GEP", Phone.server.player("FAY").faction);
		phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE).at(18).press(Phone.DOWN, Phone.FIRE).at(6);
		assertEquals("", Phone.server.player("FAY").world);
		phone.press(Phone.DOWN, Phone.FIRE).at(7).press(Phone.FIRE).at(2);
		assertEquals("W2-CLW", Phone.server.player("FAY").world);
		assertEquals("F22-CIS", Phone.server.player("FAY").faction);
		phone.stop();
	}
}
