/*
 * Covers planet and node selection, every billing way on an unpaid node, the community screens,
 * the game room and the key sequences that toggle debug overlays. gameMenu and nodes are shared
 * setup, and BattleIT uses nodes too. Results are read from screen fields, MainGame statics, the
 * test server's records and the console text Phone captures. The overlay test draws into a
 * Graphics that records each string instead of painting it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Jobs 9, 10 (unpaid), 13, 14 and 19: galaxy, billing ways, community, game room, debug overlays. */
public class GalaxyIT
{
	static Phone gameMenu(String name) throws Exception
	{
		return Phone.register(name).press(Phone.FIRE).at(2);
	}

	/** Waits for node select with its nodes loaded. */
	static Phone nodes(Phone phone) throws Exception
	{
		return phone.waitFor(new Phone.Check()
		{
			public boolean ok(Phone p) throws Exception
			{
				// State 5 alone is not enough: hasOptions must also be true, so later key presses
				// land on a filled node list.
				return p.state() == 5 && p.get("hasOptions").equals(Boolean.TRUE);
			}
		}, 20000);
	}

	@Test
	public void planetSelectScrollsThenShowsTheNodes() throws Exception
	{
		Phone phone = gameMenu("GUS").press(Phone.FIRE).at(4);
		assertEquals(1, phone.get("selectedIndex"));
		// For selectedIndex 1 the test reads planetCoords[2], and adding mapOffsetX to it gives 0.
		assertEquals("the selected planet is drawn at the centre", 0, ((Integer) phone.get("mapOffsetX")).intValue()
				+ ((int[]) phone.game("planetCoords"))[2]);
		assertTrue(Arrays.asList((String[]) phone.game("tickerTexts")).contains("THE GALAXY IS AT WAR"));
		// RIGHT and FIRE pass through state 30 before node select at 5, and the ticker then shows
		// a new first line.
		phone.press(Phone.RIGHT).press(Phone.FIRE).at(30).at(5);
		assertEquals(2, phone.game("lastSelection"));
		assertEquals("FIGHTING GOES ON AROUND CALYX", ((String[]) phone.game("tickerTexts"))[0]);
		phone.stop();
	}

	@Test
	public void everyBillingWayEndsUnpaid() throws Exception
	{
		Phone phone = gameMenu("HAL").press(Phone.FIRE).at(4).press(Phone.FIRE).at(5);
		// mark is the length of the console output so far, so printedSince returns only what this
		// path printed, such as the SMS line.
		int mark = Phone.out.length();
		// No credit is given on the server in this test, so each billing way ends on a message at
		// state 27.
		phone.press(Phone.FIRE).at(46).press(Phone.FIRE).at(47).press(Phone.FIRE).at(27);
		// The printed SMS carries the player's clientId, so the server can tie the credit to this
		// player.
		assertTrue(Phone.printedSince(mark).contains("SMS to sms://80080: CREDIT " + Phone.server.player("HAL").clientId));
		assertTrue(phone.text().startsWith("NO PAYMENT\nNO PAYMENT HAS ARRIVED FOR HAL."));
		// Each further way starts again from a filled node list. The number of RIGHT presses
		// decides which way is taken: two reach the refusal through state 49, three reach the
		// no-credit message.
		nodes(phone.press(Phone.FIRE)).press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE).at(49).press(Phone.FIRE).at(27);
		assertTrue(phone.text().startsWith("PAYMENT REFUSED"));
		nodes(phone.press(Phone.FIRE)).press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE).at(27);
		assertTrue(phone.text().startsWith("NO CREDIT"));
		// This way leaves the game; afterwards the server still shows credit 0.
		nodes(phone.press(Phone.FIRE)).press(Phone.RIGHT, Phone.FIRE).at(48).press(Phone.FIRE).left();
		assertEquals(0, Phone.server.player("HAL").credit);
	}

	@Test
	public void communityShowsRankingAndAwards() throws Exception
	{
		Phone phone = gameMenu("IDA").press(Phone.DOWN, Phone.FIRE).at(17);
		assertEquals("RANKING, AWARDS, GAME ROOM", String.join(", ", (String[]) phone.get("optionLabels")));
		phone.press(Phone.FIRE).at(32);
		// The ranking at 32 lists IDA with 0, and the faction code on the next line.
		assertTrue(phone.text().contains(". IDA, 0\nF11-RBA"));
		phone.press(Phone.BACK).at(17).press(Phone.DOWN, Phone.FIRE).at(33);
		assertEquals("NOTHING YET.", phone.text());
		phone.stop();
	}

	@Test
	public void gameRoomRegistersThenOffersLeaderboardRatingAndRecommendation() throws Exception
	{
		// ABC is too short for a room name, so the flow stops at 27 with the rule and FIRE returns
		// to the name input at 43.
		Phone phone = gameMenu("JON").press(Phone.DOWN, Phone.FIRE).at(17).press(Phone.DOWN, Phone.DOWN, Phone.FIRE).at(43)
				.type("ABC", Phone.LETTERS).at(27);
		assertEquals("A NAME HAS 5 TO 15 LETTERS.", phone.get("pendingText"));
		// An empty number is refused the same way, and FIRE returns to the number input at 44.
		phone.press(Phone.FIRE).at(43).type("ABCDE", Phone.LETTERS).at(44).type("", Phone.DIGITS).at(27);
		assertEquals("A NUMBER HAS 1 TO 15 DIGITS.", phone.get("pendingText"));
		// back in the number input takes one digit off and keeps the room name
		phone.press(Phone.FIRE).at(44).press(Phone.UP, Phone.FIRE, Phone.BACK).type("0612", Phone.DIGITS).at(27).press(Phone.FIRE).at(38);
		assertEquals("ABCDE", Phone.server.player("JON").m7Name);
		assertEquals("0612", Phone.server.player("JON").m7Number);
		phone.press(Phone.FIRE).at(39);
		assertEquals("the first entry asks for W1-GCW", "NORTHERN FRONT", ((String[]) phone.get("optionLabels"))[0]);
		phone.press(Phone.FIRE).at(40);
		// The leaderboard at 40 lists the new room name first, with 0.
		assertTrue(phone.text().contains("1. ABCDE,\n0"));
		phone.press(Phone.BACK).at(39).press(Phone.BACK).at(38).press(Phone.DOWN, Phone.FIRE).at(41).press(Phone.RIGHT, Phone.RIGHT)
				.press(Phone.FIRE).at(45);
		// Two RIGHT presses before FIRE give a rating reported as 3 of 10.
		assertTrue(phone.text().contains("YOUR RATING: 3/10"));
		phone.press(Phone.FIRE).at(38).press(Phone.DOWN, Phone.DOWN, Phone.FIRE).at(45);
		assertTrue(phone.text().contains("ABCDE, TELL YOUR FRIENDS"));
		phone.stop();
		// After a restart on the same record store, the third community entry skips the name input
		// and goes straight to 27, showing the stored room name.
		phone = Phone.restart("localhost:" + Phone.server.port()).at(22).press(Phone.FIRE).at(3).press(Phone.FIRE).at(10)
				.press(Phone.FIRE).at(2).press(Phone.DOWN, Phone.FIRE).at(17).press(Phone.DOWN, Phone.DOWN, Phone.FIRE).at(27);
		assertTrue(phone.text().endsWith("\n\nABCDE"));
		phone.stop();
	}

	@Test
	public void keySequencesToggleTheDebugOverlays() throws Exception
	{
		Phone phone = Phone.start().at(1).press(Phone.FIRE).at(22).press('1', '1', '1', '*');
		final StringBuilder drawn = new StringBuilder();
		// A 240×320 image backs a MicroEmulator Graphics whose drawString only appends each string
		// and a newline to drawn, so the test reads text instead of pixels.
		java.awt.Graphics2D image = new java.awt.image.BufferedImage(240, 320, java.awt.image.BufferedImage.TYPE_INT_RGB).createGraphics();
		image.setClip(0, 0, 240, 320);
		javax.microedition.lcdui.Graphics graphics = new org.microemu.device.j2se.J2SEDisplayGraphics(image, null)
		{
			public void drawString(String text, int x, int y, int anchor)
			{
				drawn.append(text).append('\n');
			}
		};
		// The overlay is drawn under the screen's renderLock, so the game's own paint cannot run
		// at the same moment.
		synchronized (Phone.field(phone.access().getDisplayAccess().getCurrent(), "renderLock"))
		{
			Phone.call(phone.scene(), "drawDebugOverlay", graphics);
		}
		assertTrue(drawn.toString(), drawn.toString().contains("SubID K/V: Release / "));
		// Four '*' presses turn toggle 0 on and four more turn it off again. The '#' and digit
		// sequence turns on toggles 1 and 4.
		phone.press('*', '*', '*', '*');
		assertTrue(((boolean[]) phone.get("toggles"))[0]);
		phone.press('#', '#', '#', '#', '1', '2', '3', '0');
		assertTrue(((boolean[]) phone.get("toggles"))[1]);
		assertTrue(((boolean[]) phone.get("toggles"))[4]);
		phone.press('*', '*', '*', '*');
		assertEquals(false, ((boolean[]) phone.get("toggles"))[0]);
		// a dialog drawn after the overlays keeps its body, not its header or the overlay's lines
		phone.registerFromSoundPrompt("ADA").press(Phone.FIRE).at(2).press(Phone.DOWN, Phone.FIRE).at(17).press(Phone.DOWN, Phone.FIRE).at(33);
		drawn.setLength(0);
		synchronized (Phone.field(phone.access().getDisplayAccess().getCurrent(), "renderLock"))
		{
			// Layer -100 is queued right before the overlay is drawn.
			Phone.call(phone.scene(), "addLayer", (byte) -100);
			Phone.call(phone.scene(), "drawDebugOverlay", graphics);
		}
		assertTrue(drawn.toString(), drawn.toString().contains("NOTHING YET."));
		phone.stop();
	}
}
