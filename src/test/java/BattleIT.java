/*
 * Covers the paid stage brief, a battle the test wins by pressing keys, one lost by waiting, and
 * pausing the host. stageBrief and battle are the shared setup: a registered player, one credit
 * given on the server, the first node through GalaxyIT.nodes, and the brief at state 31. battle
 * then waits up to 30 s for a loaded BattleScreen. Results are read from the debrief text,
 * registers 17 and 65, and the server's win, battle and credit counts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 10 (paid), 11, 12 and 18: stage brief, battle, debrief, pause and resume. */
public class BattleIT
{
	/** A registered player with one credit, on the stage brief of the first node. */
	static Phone stageBrief(String name) throws Exception
	{
		Phone phone = Phone.register(name).press(Phone.FIRE).at(2);
		// The credit is given after registration and before the node is chosen, so the entry is
		// paid and the paid test sees credit 0 afterwards.
		Phone.server.giveCredit(name, 1);
		return GalaxyIT.nodes(phone.press(Phone.FIRE).at(4).press(Phone.FIRE)).press(Phone.FIRE).at(31);
	}

	static Phone battle(String name) throws Exception
	{
		return stageBrief(name).press(Phone.FIRE).waitFor(new Phone.Check()
		{
			public boolean ok(Phone p) throws Exception
			{
				Object scene = p.scene();
				// Compared by class name, since the game's classes come from the emulator's own
				// class loader, as Phone.game shows.
				return scene != null && scene.getClass().getName().equals("BattleScreen") && Boolean.TRUE.equals(p.get("loaded"));
			}
		}, 30000);
	}

	static int battleState(Phone phone) throws Exception
	{
		return ((Byte) phone.get("state")).intValue();
	}

	@Test
	public void paidEntryShowsTheStageBriefWithEveryReward() throws Exception
	{
		Phone phone = stageBrief("KAI");
		assertTrue(phone.text().endsWith("REWARDS\n\nEACH KILL: 10 POINTS\nVICTORY: 100 POINTS\n"));
		assertEquals(0, Phone.server.player("KAI").credit);
		phone.stop();
	}

	@Test
	public void battleRunsThreeRoundsToVictoryAndTheDebrief() throws Exception
	{
		Phone phone = battle("LEO");
		long end = System.currentTimeMillis() + 150000;
		// Plays for at most 150 s; the loop ends once the flow shows the debrief at state 26.
		while (phone.state() != 26 && System.currentTimeMillis() < end)
		{
			Object scene = phone.scene();
			// Keys are pressed only while a BattleScreen is in state 0; otherwise the loop sleeps
			// and polls again.
			if (scene == null || !scene.getClass().getName().equals("BattleScreen") || battleState(phone) != 0)
			{
				Thread.sleep(100);
				continue;
			}
			byte[] slots = (byte[]) phone.get("slotState");
			int target = -1;
			for (int i = 0; i < 15 && target < 0; i++)
			{
				// Takes the first of the 15 slots in state 0: a non-zero slot resets target to -1
				// and the loop stops at the first hit, e.g. slot states {2, 2, 0, …} give 2.
				target = slots[i] == 0 ? i : -1;
			}
			if (target < 0)
			{
				Thread.sleep(50);
				continue;
			}
			int column = ((Integer) phone.get("selCol")).intValue();
			// One key per pass. Slots run in rows of five, so target % 5 is the wanted column,
			// e.g. 7 gives column 2. The selection steps toward it and FIRE goes once the column
			// matches; the row is not steered.
			phone.press(column < target % 5 ? Phone.RIGHT : column > target % 5 ? Phone.LEFT : Phone.FIRE);
		}
		phone.at(26);
		// Register 17 holds 4 after this victory and 3 after the defeat below, as BattleScreen
		// stores its result code there.
		assertEquals(4, phone.intRegister(17));
		assertTrue(phone.text().startsWith("VICTORY"));
		assertEquals(1, Phone.server.player("LEO").wins);
		assertEquals(String.valueOf(Phone.server.player("LEO").points), phone.objectRegister(65));
		phone.stop();
	}

	@Test
	public void lostBattleShowsTheServersDebrief() throws Exception
	{
		// With no keys pressed the battle runs to a defeat; up to 120 s are allowed for the
		// debrief.
		Phone phone = battle("MIA").at(26, 120000);
		assertEquals(3, phone.intRegister(17));
		assertTrue(phone.text().startsWith("DEFEAT\n\nPOINTS:\n0\n"));
		assertEquals(1, Phone.server.player("MIA").battles);
		phone.press(Phone.FIRE).at(5);
		phone.stop();
	}

	/** Hides and shows the game three times as the host does on iconify / restore; it runs again each time. */
	static void hideAndShow(Phone phone) throws Exception
	{
		for (int k = 0; k < 3; k++)
		{
			phone.access().pauseApp();
			Thread.sleep(300);
			phone.access().startApp();
			Thread.sleep(500);
			// runTime is taken after startApp, so the check passes only when the game loop
			// advances it again.
			final Object frame = phone.get("runTime");
			phone.waitFor(new Phone.Check()
			{
				public boolean ok(Phone p) throws Exception
				{
					return !p.get("runTime").equals(frame);
				}
			}, 3000);
		}
	}

	@Test
	public void hiddenGameRunsAgainAndABattleComesBackOnItsPauseMenu() throws Exception
	{
		Phone phone = Phone.start().at(1);
		hideAndShow(phone);
		phone.press(Phone.DOWN);
		assertEquals(1, phone.get("selectedIndex"));
		phone.stop();
		phone = battle("NED");
		hideAndShow(phone);
		// After the pauses a battle comes back in state 4, its pause menu, instead of running on.
		assertEquals(4, battleState(phone));
		phone.press(Phone.FIRE);
		// The first pause entry clears bit 0x2 of register 12, the same bit the sound option
		// clears.
		assertEquals(0, phone.intRegister(12) & 0x2);
		phone.press(Phone.DOWN, Phone.FIRE);
		assertEquals(12, battleState(phone));
		phone.press(Phone.BACK);
		assertEquals(4, battleState(phone));
		// Leaving from the pause menu returns to node select without a battle counted on the
		// server.
		phone.press(Phone.FIRE, Phone.FIRE).at(5);
		assertEquals(0, Phone.server.player("NED").battles);
		phone.stop();
	}
}
