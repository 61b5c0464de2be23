/*
 * Runs the game's own classes inside the emulator that emulator() starts once. It checks the
 * ServerConnection command interpreter and its frame checks, the StateMachine graph, GameView's
 * record, text and font helpers, key masks, MainGame's text and flag helpers, and BattleScreen's
 * round logic. Commands are written as big-endian ints and read back by processCommands.
 * responseFramesAreChecked serves the static reply from a local HttpServer, and each case sets
 * reply before calling send. Flow and Probe subclass the game's abstract types to reach protected
 * members, and battle() sets BattleScreen fields directly instead of loading a level.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sellevan.microedition.game.GameView;
import com.sellevan.microedition.game.ServerConnection;
import com.sellevan.microedition.game.StateMachine;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** The rules the jobs rest on, run on the game's classes inside an initialised MicroEmulator. */
public class RulesIT
{
	@BeforeClass
	public static void emulator() throws Exception
	{
		// Starting and stopping one phone makes the lcdui classes used below, such as Font and
		// Image, run inside an initialised MicroEmulator.
		Phone.start().at(0).stop();
	}

	static ServerConnection connection()
	{
		ServerConnection c = new ServerConnection("1.0.0", "1");
		// Sized with the numbers MainGame's constructor sets as viewWidth and viewHeight.
		c.resizeRegisters(29, 47);
		return c;
	}

	static DataInputStream script(int... words) throws Exception
	{
		// Each word becomes a 4-byte big-endian int, the form processCommands reads; script(2, 13,
		// 4, 37, 4, 0) is 24 bytes.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int w : words)
		{
			out.writeInt(w);
		}
		return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}

	@Test
	public void processCommandsRunsEachOpcodeAndChecksRegisters() throws Exception
	{
		ServerConnection c = connection();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(1); out.writeInt(13); out.writeInt(42);
		// Opcode 3 stores an object as register, type code, then data. Type 1 is one UTF string,
		// type 2 a count and that many strings, type 3 a byte count and raw bytes, type 4 a count
		// and that many ints, as the asserts below read back.
		out.writeInt(3); out.writeInt(20); out.writeInt(1); out.writeUTF("hi");
		out.writeInt(3); out.writeInt(38); out.writeInt(2); out.writeInt(2); out.writeUTF("a"); out.writeUTF("b");
		out.writeInt(3); out.writeInt(24); out.writeInt(3); out.writeInt(2); out.write(new byte[] { 7, 8 });
		out.writeInt(3); out.writeInt(37); out.writeInt(4); out.writeInt(2); out.writeInt(5); out.writeInt(6);
		out.writeInt(777); // an unknown opcode is skipped
		// Opcode 256 reads an int and a byte, and processCommands returns that int, 95; the 0
		// after it ends the script.
		out.writeInt(256); out.writeInt(95); out.writeByte(1);
		out.writeInt(0);
		assertEquals(95, c.processCommands(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), 0));
		assertEquals(42, c.getIntRegister(13));
		assertEquals("hi", c.getObjectRegister(20));
		assertArrayEquals(new String[] { "a", "b" }, (String[]) c.getObjectRegister(38));
		assertArrayEquals(new byte[] { 7, 8 }, (byte[]) c.getObjectRegister(24));
		assertArrayEquals(new int[] { 5, 6 }, (int[]) c.getObjectRegister(37));

		// Opcodes 2 and 4 queue register values for the server. The request buffer then holds
		// opcode 1 with register 13 and 42, then opcode 3 with register 37, type 4, count 2, and
		// 5, 6.
		c.processCommands(script(2, 13, 4, 37, 4, 0), 0);
		DataInputStream request = new DataInputStream(new ByteArrayInputStream(
				((ByteArrayOutputStream) Phone.field(c, "requestBuffer")).toByteArray()));
		assertArrayEquals(new int[] { 1, 13, 42, 3, 37, 4, 2, 5, 6 }, new int[] { request.readInt(), request.readInt(), request.readInt(),
				request.readInt(), request.readInt(), request.readInt(), request.readInt(), request.readInt(), request.readInt() });

		for (int opcode : new int[] { 1, 3 })
		{
			try
			{
				// Register 999 is out of range, so with flags 0 processCommands throws
				// IllegalStateException.
				c.processCommands(opcode == 1 ? script(1, 999, 5, 0) : script(3, 999, 4, 0, 0), 0);
				fail("a bad register is refused without the warnings flag");
			}
			catch (IllegalStateException e)
			{
				// refused
			}
			// With flag 2 the bad command is skipped and the rest runs: the opcode 1 after it
			// still sets register 14 to 9, and the result is 0.
			assertEquals(0, c.processCommands(opcode == 1 ? script(1, 999, 5, 1, 14, 9, 0) : script(3, 999, 4, 0, 1, 14, 9, 0), 2));
			assertEquals(9, c.getIntRegister(14));
			// Register 14 is reset so the next pass proves the write again.
			c.setIntRegister(14, 0);
		}
		try
		{
			// A count of 1000 ints claims more data than the 20-byte script holds, and it is
			// refused.
			c.processCommands(script(3, 20, 4, 1000, 0), 0);
			fail("an object bigger than the frame is refused");
		}
		catch (IllegalStateException e)
		{
			// refused
		}
	}

	/** Answers every request with the bytes of reply. */
	static byte[] reply;

	static int send(ServerConnection c) throws Exception
	{
		// doSend is private, so it is reached by reflection; its int result is the status code
		// each case compares.
		Method doSend = ServerConnection.class.getDeclaredMethod("doSend");
		doSend.setAccessible(true);
		return ((Integer) doSend.invoke(c)).intValue();
	}

	/**
	 * Lays out a response as four head bytes, the declared inner size, the command words, then
	 * four tail bytes.
	 */
	static byte[] frame(byte[] head, int innerSize, byte[] tail, int... commands) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(head);
		out.writeInt(innerSize);
		for (int w : commands)
		{
			out.writeInt(w);
		}
		out.write(tail);
		return bytes.toByteArray();
	}

	@Test
	public void responseFramesAreChecked() throws Exception
	{
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws java.io.IOException
			{
				exchange.sendResponseHeaders(200, reply.length);
				exchange.getResponseBody().write(reply);
				exchange.close();
			}
		});
		http.start();
		try
		{
			ServerConnection c = connection();
			// Before a server URL is set, send gives -104.
			assertEquals(-104, send(c));
			c.setServerUrl("http://localhost:" + http.getAddress().getPort() + "/swbm/mrs");
			byte[] magic = { '%', '&', ',', '*' }, bad = { '%', '&', ',', '-' };
			// With the marker at both ends and size 16, matching the four command words 1, 13, 7,
			// 0, send returns 0.
			reply = frame(magic, 16, magic, 1, 13, 7, 0);
			assertEquals(0, send(c));
			// A wrong head byte gives -101, a wrong tail -102, a declared size of 12 for 16 bytes
			// of commands -105, and a reply cut off after the head -103.
			reply = frame(bad, 16, magic, 1, 13, 7, 0);
			assertEquals(-101, send(c));
			reply = frame(magic, 16, bad, 1, 13, 7, 0);
			assertEquals(-102, send(c));
			reply = frame(magic, 12, magic, 1, 13, 7, 0);
			assertEquals(-105, send(c));
			reply = new byte[] { '%', '&', ',', '*', 0, 0, 0 };
			assertEquals(-103, send(c));
		}
		finally
		{
			// The server stops in finally, so its port is released even when an assert fails.
			http.stop(0);
		}
	}

	/** entry -> 1, 1 <-> 2, 2 -> exit; 1 lists 3 as a successor, but 3 only accepts 2. */
	static final class Flow extends StateMachine
	{
		int updates;
		final StringBuilder drawn = new StringBuilder();

		Flow()
		{
			super("flow");
			// addNode takes the state, the states it accepts before it, and its successors; in the
			// graph above, -125 is the entry and -124 the exit.
			addNode((byte) 1, new byte[] { -125, 2 }, new byte[] { 2, 3 });
			addNode((byte) 2, new byte[] { 1 }, new byte[] { 1, -124 });
			addNode((byte) 3, new byte[] { 2 }, new byte[] { 2 });
		}

		protected boolean canLeave()
		{
			return true;
		}

		protected boolean canEnter()
		{
			return true;
		}

		protected void onUpdate()
		{
			updates++;
		}

		protected void onTransition(byte state, byte layer)
		{
			drawn.append(layer);
		}

		String draw(int... layers)
		{
			// The layer ids are queued after initLayers(4); render(null) then reaches onTransition
			// once per layer, which appends the id, so the string shows the draw order.
			initLayers((byte) 4);
			for (int layer : layers)
			{
				addLayer((byte) layer);
			}
			render(null);
			return drawn.toString();
		}

		void go(int state)
		{
			navigateTo((byte) state);
		}

		int step()
		{
			// tick applies the pending navigation, so getCurrentState changes only after step.
			tick();
			return getCurrentState();
		}

		int previous(int steps)
		{
			// 0 asks for the previous node; any other value asks for the state that many steps
			// back.
			return steps == 0 ? getPreviousNode() : getPreviousState(steps);
		}
	}

	@Test
	public void stateMachineFollowsItsGraph() throws Exception
	{
		Flow flow = new Flow();
		try
		{
			flow.go(2);
			fail("2 is no entry successor");
		}
		catch (IllegalArgumentException e)
		{
			// refused
		}
		flow.go(1);
		try
		{
			// go(1) stays pending until the next tick, and a second call meanwhile throws
			// IllegalStateException.
			flow.go(1);
			fail("a second navigation while one is pending is refused");
		}
		catch (IllegalStateException e)
		{
			// refused
		}
		assertEquals(1, flow.step());
		// Right after entering 1, the previous node is the entry, -125.
		assertEquals(-125, flow.previous(0));
		for (int refused : new int[] { 3, 4 })
		{
			try
			{
				flow.go(refused);
				fail(refused + " does not follow 1");
			}
			catch (IllegalArgumentException e)
			{
				// 3 does not accept 1 as its predecessor; 4 is no state
			}
		}
		flow.go(2);
		assertEquals(2, flow.step());
		assertEquals(1, flow.previous(0));
		flow.go(1);
		assertEquals(1, flow.step());
		// After the path 1, 2, 1, one step back is 2 and two steps back is 1.
		assertEquals(2, flow.previous(1));
		assertEquals(1, flow.previous(2));
		flow.go(2);
		flow.step();
		assertEquals(0, flow.getFlags() & 0x8);
		flow.go(-124);
		flow.step();
		// Flag 0x8 appears only after going to the exit, -124, and the tick that applies it.
		assertEquals(0x8, flow.getFlags() & 0x8);
		assertEquals(0, flow.delayFactor);
		assertEquals("queued layers are drawn in ascending order", "123", new Flow().draw(3, 1, 2));
	}

	/** A bare view on a connection, to reach GameView's record and text helpers. */
	static final class Probe extends GameView
	{
		Probe(ServerConnection connection)
		{
			super("probe");
			// loader is the connection GameView's helpers read and write registers on.
			loader = connection;
		}

		protected void render(Graphics graphics)
		{
		}

		protected void tick()
		{
		}

		int save(String store, int[] pairs)
		{
			return saveScript(store, 1, pairs);
		}

		int load(String store)
		{
			return loadRecord(store, 1);
		}

		int split(String text, int width)
		{
			setContainer(0, 0, width, 200, NO_CLIP);
			// splitLines breaks text into lines within the container width set just before, and
			// lines holds the result.
			splitLines(text, 0, 0, Graphics.TOP | Graphics.LEFT, 1 | 1 << 4);
			return lines.size();
		}

		int fontId(int size, int style, int colour)
		{
			return makeFontId(size, style, colour).intValue();
		}
	}

	@Test
	public void viewSavesAndLoadsRecordsSplitsTextAndPacksFontIds() throws Exception
	{
		ServerConnection c = connection();
		Probe probe = new Probe(c);
		// Loading a store that does not exist gives -92.
		assertEquals(-92, probe.load("Nothing"));
		c.setIntRegister(12, 6);
		c.setObjectRegister(2, "ADA");
		assertTrue(probe.save("SWData", new int[] { 12, -1, 2, 1 }) >= 0);
		// Both registers are cleared after saving, so the load must bring 6 and ADA back from the
		// record store.
		c.setIntRegister(12, 0);
		c.setObjectRegister(2, "");
		assertEquals(0, probe.load("SWData"));
		assertEquals(6, c.getIntRegister(12));
		assertEquals("ADA", c.getObjectRegister(2));

		// A newline always splits: ONE\nTWO gives 2 lines at width 170, while six words at width
		// 40 wrap to more than 2.
		assertEquals(2, probe.split("ONE\nTWO", 170));
		assertTrue(probe.split("ONE TWO THREE FOUR FIVE SIX", 40) > 2);
		// The colour 0x00BB00 sits in the low 24 bits, and the high byte 0x28 carries size 8 and
		// style 1.
		assertEquals(0x2800BB00, probe.fontId(8, 1, 0x00BB00));
		Phone.call(probe, "applyFont", probe.fontId(0, 4, 0), 1);
		assertEquals("an underlined font id gives an underlined system font", 4,
				((javax.microedition.lcdui.Font) Phone.field(probe, "font")).getStyle());
		// a bitmap font without its file and the tile of an image that has no slice size give nothing
		Phone.call(probe, "loadBmfFont", 77, "missing");
		((java.util.Hashtable<String, Object>) Phone.field(probe, "imagePool")).put("map", javax.microedition.lcdui.Image.createImage(4, 4));
		// map#1 asks for tile 1 of the 4×4 image stored as map.
		assertEquals(null, Phone.call(probe, "getImage", "map#1"));
	}

	@Test
	public void keysMapToTheirMasks() throws Exception
	{
		Phone phone = Phone.start().at(1).press(Phone.FIRE).at(22);
		Object screen = phone.access().getDisplayAccess().getCurrent();
		// Pairs of key code and expected mask. FIRE (-5) includes the 0x10 fire bit, and the soft
		// keys -6 and -7 must leave that bit clear.
		int[][] cases = { { -5, 0x20000010 }, { -6, 0x8000000 }, { -1, 0x1 }, { -2, 0x2 }, { -3, 0x4 }, { -4, 0x8 },
				{ '*', 0x100000 }, { '#', 0x80000 }, { '0', 0x200 }, { '9', 0x40000 }, { -7, 0x10000000 } };
		for (int[] k : cases)
		{
			phone.access().getDisplayAccess().keyPressed(k[0]);
			Thread.sleep(50);
			int state = ((Integer) Phone.field(screen, "keyState")).intValue();
			assertEquals("key " + k[0], k[1], state & k[1]);
			assertEquals("soft key " + k[0] + " is no fire", k[0] == -6 || k[0] == -7 ? 0 : state & 0x10, state & 0x10);
			phone.access().getDisplayAccess().keyReleased(k[0]);
			Thread.sleep(50);
			// Releasing a key clears its bits, so keyState is back to 0 before the next case.
			assertEquals(0, ((Integer) Phone.field(screen, "keyState")).intValue());
		}
		phone.stop();
	}

	@Test
	public void mainGameFormatsTextAndKeepsFlagsInRegister12() throws Exception
	{
		assertEquals("a and b", MainGame.formatText("{0} and {1}", new String[] { "a", "b" }));
		assertEquals("z", MainGame.formatText("{0}", new String[] { "{1}", "z" }));
		assertEquals("axb{0}", MainGame.replaceFirst("a{0}b{0}", "{0}", "x"));
		ServerConnection c = connection();
		// clearFlags gives 14 (0xE). Setting 0x10 makes 0x1E, and clearing 0x2 then leaves 0x1C.
		MainGame.clearFlags(c);
		assertEquals(14, c.getIntRegister(12));
		MainGame.setFlag(c, (byte) 0x10, true);
		MainGame.setFlag(c, (byte) 0x2, false);
		assertEquals(0x1C, c.getIntRegister(12));
		// 0x18 needs bits 0x10 and 0x8, both set; 0x3 fails on bit 0x1; mask 0 always passes.
		assertTrue(MainGame.hasFlag(c, (byte) 0x18));
		assertFalse(MainGame.hasFlag(c, (byte) 0x3));
		assertTrue(MainGame.hasFlag(c, (byte) 0));
	}

	static BattleScreen battle(ServerConnection c) throws Exception
	{
		BattleScreen b = new BattleScreen("test");
		java.lang.reflect.Field loader = GameView.class.getDeclaredField("loader");
		loader.setAccessible(true);
		// loader is protected in GameView, so it is set by reflection; the other fields replace a
		// loaded level.
		loader.set(b, c);
		b.state = 0;
		b.renderLevel = 0;
		b.typeNames = new String[] { "E1" };
		b.typeAnims = new byte[][] { { 0, 1, 2, 3, 4 } };
		// These ends let the pickups below show up as slotKind 5 and 6.
		BattleScreen.medAnimEnd = 5;
		BattleScreen.nadeAnimEnd = 6;
		return b;
	}

	static void frame(BattleScreen b, int keys)
	{
		b.updateFrame(1000, 20, keys, 0);
	}

	@Test
	public void battleParsesListsRunsRoundsTakesPickupsAndStoresResults() throws Exception
	{
		ServerConnection c = connection();
		BattleScreen b = battle(c);
		assertArrayEquals(new int[] { 0, 1, 2 }, b.parseIntList("0:1:2"));
		try
		{
			// Items are split on ':', and an empty item throws NumberFormatException.
			b.parseIntList("1::2");
			fail("an empty item is refused");
		}
		catch (NumberFormatException e)
		{
			// refused
		}

		c.setObjectRegister(58, new int[] { 1, 0, 100, 0, 1, 0, 10, 20 });
		c.setObjectRegister(55, new byte[0]);
		b.loadStep = 20;
		// With register 58 holding the level list and loadStep 20, queueLevel fills fxPlacements
		// from it.
		b.queueLevel();
		assertArrayEquals("one effect, then its placement: level 1, effect 0 at 10, 20", new int[] { 1, 10, 20, 0 }, b.fxPlacements[0]);

		String[] slots = new String[45];
		java.util.Arrays.fill(slots, "E1");
		slots[15 + 4] = "GONE";
		c.setObjectRegister(41, slots);
		c.setIntRegister(24, 5);
		b.roundDuration = 60;
		b.roundTime = 60;
		// roundTime equals roundDuration (60), so startRound leaves level and blockedCount at 0.
		b.startRound();
		assertEquals(0, b.level);
		assertEquals(0, b.blockedCount);
		b.roundTime = 10;
		// With 10 left the round adds 60, giving 70. Slot 4, whose name at 15 + 4 is GONE, takes
		// state 5 and counts as blocked.
		b.startRound();
		assertEquals(70, b.roundTime);
		assertEquals(5, b.slotState[4]);
		assertEquals(1, b.blockedCount);

		b.selCol = 2;
		b.selRow = 1;
		b.slotState[7] = 3;
		b.slotKind[7] = 1;
		b.hp = 3;
		b.maxHp = 5;
		// Column 2 of row 1 is slot 7 (1 × 5 + 2). FIRE on its state 3 raises hp from 3 to 4 under
		// maxHp 5, counts one pickup and fires no shot.
		frame(b, 0x10);
		assertEquals(4, b.hp);
		assertEquals(1, b.medPickups);
		assertEquals(5, b.slotKind[7]);
		assertEquals(0, b.shotCount);

		b.slotState[7] = 4;
		b.slotKind[7] = 1;
		b.maxGrenadeAmmo = 1;
		// State 4 with maxGrenadeAmmo 1 adds one grenade and sets kind 6, nadeAnimEnd.
		frame(b, 0x10);
		assertEquals(1, b.grenadeAmmo);
		assertEquals(6, b.slotKind[7]);

		b.slotState[7] = 0;
		b.slotState[8] = 0;
		b.slotKind[7] = 0;
		b.slotKind[8] = 0;
		// 0x40000, the '9' mask in keysMapToTheirMasks, spends the grenade: slots 7 and 8, both in
		// state 0, take kind 3 and killCount becomes 2.
		frame(b, 0x40000);
		assertEquals(0, b.grenadeAmmo);
		assertEquals(3, b.slotKind[7]);
		assertEquals(3, b.slotKind[8]);
		assertEquals(2, b.killCount);

		b.state = 3;
		b.resultCode = 4;
		b.roundTime = 33;
		// In state 3 the frame stores results: register 17 gets resultCode 4 and register 27 the
		// 33 left. sceneId 2 makes MainGame.createScene build a GameFlowScreen next.
		frame(b, 0);
		assertEquals(1, c.getIntRegister(28));
		assertEquals(4, c.getIntRegister(17));
		assertEquals(33, c.getIntRegister(27));
		assertEquals(2, c.getIntRegister(16));
		assertEquals(0, c.getIntRegister(15));
		assertEquals(2, MainGame.sceneId);
	}
}
