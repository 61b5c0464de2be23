/*
 * Stand-in for the game's server, with its billing: a plain HTTP server on this machine that
 * answers the MIDlet's register frames (see ServerConnection) so the game's jobs can run. Players
 * live in memory while it runs. Billing stays in force: nobody has credit unless a test's own code
 * calls giveCredit, which the start and the game never reach.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class GameServer implements HttpHandler
{
	public static final int DEFAULT_PORT = 18080;

	static final byte[] MAGIC = { '%', '&', ',', '*' };

	static final String[] WORLDS = { "W1-GCW", "W2-CLW" };
	static final String[][] FACTIONS = { { "F11-RBA", "F12-GEP" }, { "F21-REP", "F22-CIS" } };
	static final String[] PLANETS = { "ARDEN", "BOREAS", "CALYX", "DRAVEN" };
	/** Planet x, y; the game starts on planet 1 and draws it at x = 0, the centre of the map. */
	static final int[] PLANET_XY = { -60, 0, 0, 12, 60, -8, 120, 6 };
	static final String[] NODE_NAMES = { "OUTPOST", "CANYON", "RIDGE", "HARBOUR", "CITADEL" };
	static final int[] NODE_POSITIONS = { 0, 1, 2, 3, 5 };

	/** One account. */
	public static final class Player
	{
		public String name, number, code, clientId, world = "", faction = "", m7Name = "", m7Number = "", node = "P1N1";
		public int points, credit, battles, wins, bestAccuracy = -1, rating;
	}

	final Map<String, Player> players = Collections.synchronizedMap(new HashMap<String, Player>());
	final List<String[]> packs = new ArrayList<String[]>();
	final Random random = new Random();
	HttpServer http;

	public GameServer()
	{
		packs.add(TextPack.english());
		packs.add(TextPack.french());
	}

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		new GameServer().start(port);
		System.out.println("game server stand-in listening on http://localhost:" + port + "/");
	}

	public void start(int port) throws IOException
	{
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this);
		http.start();
	}

	public void stop()
	{
		http.stop(0);
	}

	public int port()
	{
		return http.getAddress().getPort();
	}

	/** Gives a player credit for battles; for a test's own code only. */
	public void giveCredit(String name, int battles)
	{
		player(name).credit += battles;
	}

	public Player player(String name)
	{
		return players.get(name);
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		byte[] answer;
		int status = 200;
		try
		{
			if (!"POST".equals(exchange.getRequestMethod()))
			{
				throw new IOException("POST only");
			}
			answer = process(readAll(exchange.getRequestBody()));
		}
		catch (Exception e)
		{
			status = 400;
			answer = String.valueOf(e).getBytes("UTF-8");
		}
		exchange.sendResponseHeaders(status, answer.length);
		exchange.getResponseBody().write(answer);
		exchange.close();
	}

	static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
		{
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/** The registers a request set, and the answer being built. */
	static final class Frame
	{
		String sessionId, clientId;
		final Map<Integer, Integer> ints = new HashMap<Integer, Integer>();
		final Map<Integer, Object> objects = new HashMap<Integer, Object>();
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);

		boolean has(int index)
		{
			return ints.containsKey(index);
		}

		int i(int index)
		{
			Integer v = ints.get(index);
			return v == null ? 0 : v.intValue();
		}

		String s(int index)
		{
			Object v = objects.get(index);
			return v instanceof String ? (String) v : null;
		}

		void setInt(int index, int value) throws IOException
		{
			out.writeInt(1);
			out.writeInt(index);
			out.writeInt(value);
		}

		void setObject(int index, Object value) throws IOException
		{
			out.writeInt(3);
			out.writeInt(index);
			if (value instanceof String)
			{
				out.writeInt(1);
				out.writeUTF((String) value);
			}
			else if (value instanceof String[])
			{
				String[] strings = (String[]) value;
				out.writeInt(2);
				out.writeInt(strings.length);
				for (int k = 0; k < strings.length; k++)
				{
					out.writeUTF(strings[k]);
				}
			}
			else if (value instanceof byte[])
			{
				out.writeInt(3);
				out.writeInt(((byte[]) value).length);
				out.write((byte[]) value);
			}
			else
			{
				int[] values = (int[]) value;
				out.writeInt(4);
				out.writeInt(values.length);
				for (int k = 0; k < values.length; k++)
				{
					out.writeInt(values[k]);
				}
			}
		}

		void raise(int code, String message) throws IOException
		{
			setObject(12, message);
			out.writeInt(256);
			out.writeInt(code);
			out.writeByte(0);
		}
	}

	byte[] process(byte[] body) throws IOException
	{
		DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(body));
		byte[] magic = new byte[4];
		in.readFully(magic);
		if (!Arrays.equals(magic, MAGIC) || body.length < 20)
		{
			throw new IOException("bad frame");
		}
		Frame f = new Frame();
		int flags = in.readInt();
		if ((flags & 1) != 0)
		{
			f.sessionId = in.readUTF();
		}
		if ((flags & 2) != 0)
		{
			f.clientId = in.readUTF();
		}
		in.readInt(); // transaction id
		in.readInt(); // size
		for (int op = in.readInt(); op != 0; op = in.readInt())
		{
			int index = in.readInt();
			if (op == 1)
			{
				f.ints.put(index, in.readInt());
			}
			else if (op == 3)
			{
				f.objects.put(index, readObject(in, in.readInt()));
			}
			else
			{
				throw new IOException("opcode " + op);
			}
		}
		System.out.println("game server stand-in: ints " + f.ints + ", objects " + describe(f.objects));
		answer(f);
		f.out.writeInt(0);
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(frame);
		out.write(MAGIC);
		out.writeInt(f.bytes.size());
		out.write(f.bytes.toByteArray());
		out.write(MAGIC);
		return frame.toByteArray();
	}

	static Object readObject(DataInputStream in, int type) throws IOException
	{
		if (type == 1)
		{
			return in.readUTF();
		}
		int size = in.readInt();
		if (type == 2)
		{
			String[] strings = new String[size];
			for (int k = 0; k < size; k++)
			{
				strings[k] = in.readUTF();
			}
			return strings;
		}
		if (type == 3)
		{
			byte[] bytes = new byte[size];
			in.readFully(bytes);
			return bytes;
		}
		if (type == 4)
		{
			int[] values = new int[size];
			for (int k = 0; k < size; k++)
			{
				values[k] = in.readInt();
			}
			return values;
		}
		throw new IOException("object type " + type);
	}

	static String describe(Map<Integer, Object> objects)
	{
		StringBuilder text = new StringBuilder("{");
		for (Map.Entry<Integer, Object> e : objects.entrySet())
		{
			Object v = e.getValue();
			text.append(text.length() > 1 ? ", " : "").append(e.getKey()).append('=')
					.append(v instanceof String[] ? Arrays.toString((String[]) v) : v instanceof byte[] ? ((byte[]) v).length + " bytes" : v);
		}
		return text.append('}').toString();
	}

	/** Works out the answer from what the request set. */
	void answer(Frame f) throws IOException
	{
		int action = f.i(6), page = f.i(11);
		if (action == 4)
		{
			connect(f);
			return;
		}
		if (action == 1 && f.s(2) != null)
		{
			register(f);
			return;
		}
		if (action == 2 && f.s(3) != null)
		{
			Player p = byCode(f.s(3));
			if (p == null)
			{
				f.raise(95, "THIS ACCESS CODE IS NOT KNOWN.");
				return;
			}
			f.setObject(1, p.clientId);
			f.setObject(2, p.name);
			f.setObject(3, p.code);
			state(f, p);
			return;
		}
		Player p = f.clientId != null ? byClient(f.clientId) : byCode(f.s(3));
		if (p == null)
		{
			f.raise(80, "YOUR ACCOUNT IS NOT KNOWN. PLEASE REGISTER AGAIN.");
			return;
		}
		if (action == 3)
		{
			state(f, p);
		}
		else if (f.objects.containsKey(29) || f.objects.containsKey(30))
		{
			if (f.objects.containsKey(29))
			{
				p.world = f.s(29);
				if (p.world.length() == 0)
				{
					p.faction = "";
				}
			}
			if (f.objects.containsKey(30))
			{
				p.faction = f.s(30);
			}
			state(f, p);
			if (p.world.length() > 0 && p.faction.length() > 0)
			{
				f.setObject(21, "WELCOME, " + p.name + ". YOU FIGHT FOR " + factionName(p.faction) + ".");
			}
		}
		else if (action == 2 || (page >= 400 && page <= 404) || f.has(39) || f.objects.containsKey(73))
		{
			gameRoom(f, p, action, page);
		}
		else if (page == 2)
		{
			f.setInt(11, 2);
			info(f, p);
		}
		else if (page == 3)
		{
			galaxy(f);
		}
		else if (page == 4 || action == 1 || action == 7 || f.objects.containsKey(14))
		{
			battle(f, p, action);
		}
		else if (page == 5)
		{
			debrief(f, p);
		}
		else if (page == 100)
		{
			community(f, p);
		}
	}

	void connect(Frame f) throws IOException
	{
		String locale = f.s(4);
		String[] pack = packs.get(0);
		for (int k = 0; k < packs.size(); k++)
		{
			if (packs.get(k)[91].equals(locale))
			{
				pack = packs.get(k);
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int k = 0; k < 91; k++)
		{
			out.writeUTF(pack[k]);
		}
		String session = f.sessionId != null ? f.sessionId : "S" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
		f.setObject(24, bytes.toByteArray());
		f.setObject(0, session);
		f.setObject(10, new String[] { "_msisdn" });
		f.setObject(8, new String[] { "Release" });
	}

	void register(Frame f) throws IOException
	{
		String name = f.s(2);
		if (players.containsKey(name))
		{
			f.raise(40, "THE NAME " + name + " IS TAKEN. IF IT IS YOURS, LOG IN WITH YOUR ACCESS CODE.");
			return;
		}
		Player p = new Player();
		p.name = name;
		Object numbers = f.objects.get(11);
		p.number = numbers instanceof String[] && ((String[]) numbers).length > 0 ? ((String[]) numbers)[0] : "";
		p.clientId = "C" + (players.size() + 1) + Integer.toHexString(random.nextInt() & 0xfffff);
		do
		{
			p.code = Integer.toString(100000 + random.nextInt(900000));
		}
		while (byCode(p.code) != null);
		players.put(name, p);
		f.setObject(1, p.clientId);
		f.setObject(3, p.code);
		f.setInt(11, 1);
	}

	Player byCode(String code)
	{
		synchronized (players)
		{
			for (Player p : players.values())
			{
				if (p.code.equalsIgnoreCase(String.valueOf(code)))
				{
					return p;
				}
			}
		}
		return null;
	}

	Player byClient(String clientId)
	{
		synchronized (players)
		{
			for (Player p : players.values())
			{
				if (p.clientId.equals(clientId))
				{
					return p;
				}
			}
		}
		return null;
	}

	/** Sync: the player's state, or 1 while the world or faction is still to choose. */
	void state(Frame f, Player p) throws IOException
	{
		if (p.world.length() == 0 || p.faction.length() == 0)
		{
			f.setInt(11, 1);
			return;
		}
		f.setInt(11, 2);
		f.setObject(20, p.battles == 0 ? "WELCOME TO THE FRONT, " + p.name + ". YOUR FIRST BATTLE AWAITS." : "");
		f.setObject(29, p.world);
		f.setObject(30, p.faction);
		f.setObject(3, p.code);
		info(f, p);
	}

	void info(Frame f, Player p) throws IOException
	{
		f.setObject(35, p.name + " OF " + factionName(p.faction));
		f.setInt(13, p.points);
	}

	static String factionName(String code)
	{
		String[] names = { "THE NORTH GUARD", "THE IRON LEAGUE", "THE FREE STARS", "THE GREY PACT" };
		for (int w = 0; w < 2; w++)
		{
			for (int k = 0; k < 2; k++)
			{
				if (FACTIONS[w][k].equals(code))
				{
					return names[w * 2 + k];
				}
			}
		}
		return "NO FACTION";
	}

	void galaxy(Frame f) throws IOException
	{
		int n = PLANETS.length;
		int[] planetOrange = new int[n], planetGreen = new int[n], unlocked = new int[n], values = new int[n];
		String[] nodeNames = new String[n * 5], nodeCodes = new String[n * 5];
		int[] nodeOrange = new int[n * 5], nodeGreen = new int[n * 5], positions = new int[n * 5];
		List<String> keys = new ArrayList<String>(), texts = new ArrayList<String>();
		for (int k = 0; k < n; k++)
		{
			planetOrange[k] = 30 + 10 * k;
			planetGreen[k] = 100 - planetOrange[k];
			unlocked[k] = 1;
			values[k] = 100 * (k + 1);
			for (int j = 0; j < 5; j++)
			{
				int i = k * 5 + j;
				nodeNames[i] = PLANETS[k] + " " + NODE_NAMES[j];
				nodeCodes[i] = "P" + (k + 1) + "N" + (j + 1);
				nodeOrange[i] = 20 + 15 * j;
				nodeGreen[i] = 100 - nodeOrange[i];
				positions[i] = NODE_POSITIONS[j];
			}
			keys.add(nodeCodes[k * 5]);
			texts.add("FIGHTING GOES ON AROUND " + PLANETS[k]);
		}
		keys.add("GAL");
		texts.add("THE GALAXY IS AT WAR");
		keys.add("GAL");
		texts.add(players.size() + " COMMANDERS ON THE FRONT");
		f.setInt(11, 3);
		f.setObject(31, PLANETS);
		f.setObject(37, PLANET_XY);
		f.setObject(36, Placeholder.png(20 * n, 20, 0x336699));
		f.setObject(52, planetOrange);
		f.setObject(53, planetGreen);
		f.setObject(66, unlocked);
		f.setObject(67, values);
		f.setObject(32, nodeNames);
		f.setObject(39, nodeCodes);
		f.setObject(33, nodeOrange);
		f.setObject(34, nodeGreen);
		f.setObject(59, positions);
		f.setObject(43, keys.toArray(new String[0]));
		f.setObject(38, texts.toArray(new String[0]));
	}

	/** The billing check of a battle, its later steps, and the battle data with credit. */
	void battle(Frame f, Player p, int action) throws IOException
	{
		if (f.s(40) != null)
		{
			p.node = f.s(40);
		}
		String node = p.node;
		if ("-2".equals(f.s(14)))
		{
			f.setObject(13, new String[] { "", "", "", "", "", "", "NO PAYMENT", "NO PAYMENT HAS ARRIVED FOR " + p.name + "." });
			return;
		}
		if (action == 7)
		{
			f.setObject(14, "1");
			f.setObject(13, new String[] { "PAYMENT REFUSED", "THE PAYMENT FOR " + p.name + " WAS REFUSED." });
			f.setInt(7, p.credit);
			return;
		}
		if (p.credit <= 0 || action == 1)
		{
			int place = node.length() > 0 ? node.charAt(node.length() - 1) - '1' : 0;
			String cost = "ONE BATTLE COSTS ONE CREDIT.";
			if (place == 0)
			{
				f.setInt(11, 201);
				f.setObject(13, new String[] { "SMS TOP-UP", cost, "SEND AN SMS", "THE SMS WILL BE SENT TO 80080.", "80080", "CREDIT " + p.clientId });
			}
			else if (place == 1)
			{
				f.setInt(11, 202);
				f.setObject(13, new String[] { "WEB TOP-UP", cost, "http://localhost:" + port() + "/topup?client=" + p.clientId });
			}
			else if (place == 2)
			{
				f.setInt(11, 204);
				f.setObject(13, new String[] { "IN-GAME BILLING", cost });
			}
			else
			{
				f.setInt(11, 200);
				f.setObject(13, new String[] { "NO CREDIT", cost });
			}
			f.setInt(7, p.credit);
			return;
		}
		p.credit--;
		f.setInt(11, 4);
		f.setObject(46, "TAKE " + node + ": CLEAR THREE ROUNDS OF FIVE ENEMIES BEFORE THE TIME RUNS OUT.");
		f.setObject(47, new String[] { "EACH KILL", "10 POINTS", "VICTORY", "100 POINTS" });
		int[][] ints = { { 19, 60 }, { 20, 50 }, { 21, 50 }, { 22, 50 }, { 23, 1 }, { 24, 5 }, { 29, 5 }, { 30, 5 }, { 31, 10 },
				{ 32, 3 }, { 33, 1 }, { 34, 3000 }, { 35, 1 }, { 36, 1 } };
		for (int k = 0; k < ints.length; k++)
		{
			f.setInt(ints[k][0], ints[k][1]);
		}
		String[] slots = new String[45];
		for (int k = 0; k < 45; k++)
		{
			slots[k] = k % 2 == 0 ? "E1" : "E2";
		}
		f.setObject(41, slots);
		f.setObject(62, new String[] { "E1", "4", "0:1", "1:0", "2:1", "3", "2", "150", "E2", "4", "0:1", "1:0", "2:1", "3", "2", "150" });
		f.setObject(54, Placeholder.strip(3, 176, 160, 0x223344));
		f.setObject(55, new byte[0]);
		f.setObject(56, Placeholder.strip(3, 40, 30, 0x556655));
		f.setObject(57, Placeholder.strip(5, 30, 30, 0x666666));
		f.setObject(58, new int[] { 0 });
		f.setObject(60, Placeholder.strip(8, 32, 40, 0x884422));
		f.setObject(61, new byte[] { 0, 1, 0, 1, 1, 1, 0, 1, 0 });
	}

	void debrief(Frame f, Player p) throws IOException
	{
		int shots = f.i(15), kills = f.i(16), result = f.i(17), timeLeft = Math.max(0, f.i(27));
		int points = kills * 10 + (result == 4 ? 100 + timeLeft : 0);
		int accuracy = shots > 0 ? Math.min(100, kills * 100 / shots) : 0;
		p.points += points;
		p.battles++;
		if (result == 4)
		{
			p.wins++;
		}
		p.bestAccuracy = Math.max(p.bestAccuracy, accuracy);
		f.setInt(11, 5);
		f.setObject(65, String.valueOf(points));
		f.setObject(63, accuracy + "%");
		f.setObject(64, String.valueOf(p.points));
		f.setObject(36, Placeholder.png(20 * PLANETS.length, 20, 0x336699));
		f.setInt(16, kills);
		f.setInt(17, result);
		f.setInt(27, timeLeft);
	}

	List<Player> ranked(String world)
	{
		List<Player> list = new ArrayList<Player>();
		synchronized (players)
		{
			for (Player q : players.values())
			{
				if (world == null || (world.equals(q.world) && q.m7Name.length() > 0))
				{
					list.add(q);
				}
			}
		}
		Collections.sort(list, new Comparator<Player>()
		{
			public int compare(Player a, Player b)
			{
				return b.points - a.points;
			}
		});
		return list;
	}

	void community(Frame f, Player p) throws IOException
	{
		List<Player> list = ranked(null);
		String[] ranking = new String[list.size() * 3];
		for (int k = 0; k < list.size(); k++)
		{
			ranking[k * 3] = list.get(k).name;
			ranking[k * 3 + 1] = list.get(k).faction;
			ranking[k * 3 + 2] = String.valueOf(list.get(k).points);
		}
		List<String> awards = new ArrayList<String>();
		if (p.battles > 0)
		{
			awards.add("FIRST BATTLE");
			awards.add(p.battles + " BATTLE(S) FOUGHT");
		}
		if (p.wins > 0)
		{
			awards.add("VICTOR");
			awards.add(p.wins + " BATTLE(S) WON");
		}
		if (p.bestAccuracy >= 80)
		{
			awards.add("SHARPSHOOTER");
			awards.add("BEST ACCURACY " + p.bestAccuracy + "%");
		}
		f.setInt(11, 100);
		f.setInt(38, list.indexOf(p) + 1);
		f.setObject(22, ranking);
		f.setObject(23, awards.toArray(new String[0]));
	}

	void gameRoom(Frame f, Player p, int action, int page) throws IOException
	{
		if (action == 2 && f.s(69) != null && f.s(69).length() > 0)
		{
			p.m7Name = f.s(69);
			p.m7Number = String.valueOf(f.s(70));
		}
		if (p.m7Name.length() == 0)
		{
			// a number without a room name is refused: back to the room-name input
			if (action == 2 && f.s(70) != null && f.s(70).length() > 0)
			{
				f.raise(508, "A NAME HAS 5 TO 15 LETTERS.");
			}
			else
			{
				f.setInt(11, 401);
			}
			return;
		}
		if (f.objects.containsKey(73))
		{
			List<Player> list = ranked(f.s(73));
			String[] board = new String[list.size() * 2];
			for (int k = 0; k < list.size(); k++)
			{
				board[k * 2] = list.get(k).m7Name;
				board[k * 2 + 1] = String.valueOf(list.get(k).points);
			}
			f.setInt(11, 402);
			f.setObject(74, board);
			f.setInt(40, list.indexOf(p) + 1);
		}
		else if (f.has(39))
		{
			p.rating = f.i(39);
			int sum = 0, count = 0;
			synchronized (players)
			{
				for (Player q : players.values())
				{
					if (q.rating > 0)
					{
						sum += q.rating;
						count++;
					}
				}
			}
			f.setInt(11, 403);
			f.setObject(72, "THANK YOU, " + p.m7Name + ". YOUR RATING: " + p.rating + "/10. AVERAGE OF " + count + ": " + sum / count + "/10.");
		}
		else if (page == 404)
		{
			f.setInt(11, 404);
			f.setObject(75, p.m7Name + ", TELL YOUR FRIENDS: THEY CAN JOIN YOU ON THE " + (p.world.equals(WORLDS[1]) ? "SECOND" : "FIRST") + " CAMPAIGN.");
		}
		else
		{
			f.setInt(11, page == 402 || page == 403 ? page : 400);
			f.setObject(71, "PLAYING AS " + p.m7Name + " (" + p.m7Number + ").");
		}
	}
}
