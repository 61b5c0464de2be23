/*
 * Keeps a bank of int registers and a bank of object registers in step with a game server over
 * HTTP, using a worker thread that the constructor starts on this instance. The game sets
 * registers and queues their records into an in-memory request buffer. prepareRequest, or the poll
 * period held in int register 1, makes run call doSend, which wraps that buffer in a frame, POSTs
 * it and checks the frame of the reply. A valid reply is run as an opcode script by
 * processCommands, which can set registers, queue register records or raise an error code. On the
 * loop's next pass, notifyListener clears the buffer and reports the outcome to the GameView.
 * writeLock guards the request buffer and register writes, readLock guards reads and script
 * execution, and the static objectTypeCodes array also serves as a monitor around listener
 * callbacks.
 */
package com.sellevan.microedition.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Runs as its own worker; run keeps looping only while the static workerThread field still refers
 * to the thread executing it.
 */
public final class ServerConnection implements Runnable
{
	
	/*
	 * Register Groups
	 */
	private int[] intRegisters;
	/**
	 * Holds String, String[], byte[] or int[] values, matching object types 1 to 4; doSend casts
	 * index 0 (session id) and index 1 (client id) to String.
	 */
	private Object[] objectRegisters;
	
	/*
	 * Synchronizers
	 */
	private Object writeLock = new Object();
	/**
	 * Held by processCommands for a whole script, so getIntRegister and getObjectRegister never
	 * see a half-applied reply.
	 */
	private Object readLock = new Object();
	
	/**
	 * Also used as a lock in prepareRequest and notifyListener; because it is static, every
	 * instance shares this monitor.
	 */
	public static final int[] objectTypeCodes = 
	{ 
		1,
		2,
		3,
		4
	};

	/*
	 * For easier debugging
	 */
	private String[] intRegisterNames =
	{
		"REGISTER_NETWORK_FLAGS",
		"REGISTER_POLL_PERIOD",
		"REGISTER_MIDLET_STATUS",
		"REGISTER_DATA_VERSION",
		"REGISTER_PLAYER_GROUP_ID",
		"REGISTER_PLATFORM_ID",
		"REGISTER_PERFORM_ACTION",
		"REGISTER_NUMBER_OF_CREDITS",
		"REGISTER_REQUEST_RETRY_TIMES",
		"REGISTER_REQUEST_RETRY_PERIOD",
		"REGISTER_HANDSET_INFORMATION",
		"REGISTER_GAME_STATE"
	};
	/**
	 * Used only in log text; getRegisterName falls back to the number for any index past the end
	 * of this list.
	 */
	private String[] objectRegisterNames =
	{
		"REGISTER_SESSION_ID",
		"REGISTER_CLIENT_ID",
		"REGISTER_USERNAME",
		"REGISTER_VERIFICATION_CODE",
		"REGISTER_LOCALE",
		"REGISTER_MIDLET_VERSION",
		"REGISTER_RELEASE_ID",
		"REGISTER_BILLING_MECHANISM_CODE",
		"REGISTER_SUBID_KEY",
		"REGISTER_SUBID_VALUE",
		"REGISTER_SUBINFOS_KEYS",
		"REGISTER_SUBINFOS_VALUES",
		"REGISTER_SERVER_ERROR_MESSAGE",
		"REGISTER_BILLING_INFORMATION",
		"REGISTER_BILLING_RESPONSE",
		"REGISTER_TROUBLESOME_GUY_1",
		"REGISTER_TROUBLESOME_GUY_2",
		"REGISTER_TROUBLESOME_GUY_3",
		"REGISTER_TROUBLESOME_GUY_4",
		"REGISTER_TROUBLESOME_GUY_5",
		"REGISTER_MESSAGE_OF_THE_DAY",
		"REGISTER_SIGNUP_MESSAGE",
		"REGISTER_LEADER_BOARD",
		"REGISTER_AWARDS",
		"REGISTER_LANGUAGE_PACK",
		"REGISTER_TROUBLESOME_NETWORK_GUY_1",
		"REGISTER_TROUBLESOME_NETWORK_GUY_2",
		"REGISTER_TROUBLESOME_NETWORK_GUY_3",
		"REGISTER_TROUBLESOME_NETWORK_GUY_4",
		"REGISTER_TROUBLESOME_NETWORK_GUY_5"
	};
	/**
	 * Indexed by type + 1, so the int pseudo-type -1 maps to the first entry.
	 */
	private String[] typeNames =
	{
		"OBJECT_TYPE_INT",
		"OBJECT_TYPE_UNDEFINED",
		"OBJECT_TYPE_UTF",
		"OBJECT_TYPE_UTF_ARRAY",
		"OBJECT_TYPE_BYTE_ARRAY",
		"OBJECT_TYPE_INT_ARRAY"
	};
	/**
	 * Type -1 selects the int name table and every other type selects the object table; an index
	 * past the table yields its decimal string, e.g. int index 20 gives "20".
	 */
	private String getRegisterName(int index, int type)
	{
		if(type == -1) // int register
		{
			if(index < intRegisterNames.length)
				return intRegisterNames[index];
		}
		else
		{
			if(index < objectRegisterNames.length)
				return objectRegisterNames[index];
		}
		return index + "";
	}
	private String getTypeName(int type)
	{
		// Accepts -1 through 4; e.g. type 3 reads typeNames[4], "OBJECT_TYPE_BYTE_ARRAY", while 5
		// or -2 come back as plain numbers.
		if(type >= -1 && type < typeNames.length - 1)
			return typeNames[type + 1];
		return type + "";
	}

	/*
	 * Set register methods - write
	 */
	public final void setIntRegister(int index, int value)
	{
		// Shares writeLock with request building in run, so a value cannot change while doSend or
		// a listener callback runs.
		synchronized(writeLock)
		{
			storeIntRegister(index, value);
		}
	}
	public final void storeIntRegister(int index, int value)
	{
		// Index 0 is reserved because doSend overwrites it with the session/client presence bits;
		// an index past the array throws ArrayIndexOutOfBoundsException.
		if(index <= 0)
			throw new IllegalStateException("setRegister: invalid index: " + index + " (system index)");
		intRegisters[index] = value;
	}
	public final void setObjectRegister(int index, Object value)
	{
		synchronized(writeLock)
		{
			storeObjectRegister(index, value);
		}
	}
	public final void storeObjectRegister(int index, Object value)
	{
		// Indexes 0 and 1 hold the session and client ids that doSend writes into every frame, so
		// callers cannot set them; only a SET.O from the server script reaches them.
		if(index <= 1)
			throw new IllegalStateException("setRegister: invalid index: " + index + " (system index)");
		objectRegisters[index] = value;
	}
	
	/*
	 * Get register methods - read
	 */
	public final int getIntRegister(int index)
	{
		synchronized(readLock)
		{
			return	readIntRegister(index);
		}
	}
	/**
	 * Takes no lock, for callers already inside a locked section such as a script callback.
	 */
	public final int readIntRegister(int index)
	{
		return intRegisters[index];
	}
	public final Object getObjectRegister(int index)
	{
		synchronized(readLock)
		{
			return readObjectRegister(index);
		}
	}
	public final Object readObjectRegister(int index)
	{
		return objectRegisters[index];
	}
	
	/*
	 * Send register methods
	 */
	public final void sendRegister(int type, int index)
	{
		// Only appends the register's record to the request buffer; nothing reaches the server
		// until run sends the next request.
		synchronized(writeLock)
		{
			writeRegister(type, index, requestStream);
		}
	}
	/**
	 * Used by processCommands, which already runs inside run's writeLock block.
	 */
	public final void sendRegisterUnlocked(int type, int index)
	{
		writeRegister(type, index, requestStream);
	}
	/**
	 * The type decides the record: -1 queues the int register just set, while 1 to 4 queue the
	 * object register with the same index.
	 */
	public final void setIntAndSend(int index, int value, int type)
	{
		setIntRegister(index, value);
		sendRegister(type, index);
	}
	public final void setObjectAndSend(int index, Object value, int type)
	{
		setObjectRegister(index, value);
		sendRegister(type, index);
	}
	
	/**
	 * Int records are opcode 1, index, value (12 bytes). Object records are opcode 3, index, type,
	 * then either one UTF string or an int count followed by the items, which is the same layout
	 * processCommands reads for SET.I and SET.O. An IOException is logged and swallowed, so a
	 * record may be left half written.
	 */
	public final void writeRegister(int type, int index, DataOutputStream stream)
	{
		try
		{
			switch(type)
			{
				case -1: // int
				{
					stream.writeInt(1); // opCode
					stream.writeInt(index); // Index
					stream.writeInt(intRegisters[index]); // Value
					System.out.println("-- C:\\eclipse\\workspace\\SwN40M2\\.genersys\\src\\com\\acmegames\\microedition\\game\\Connection.java(475): adding network data to the request: type = int, register = "
							 + getRegisterName(index, type) + ", value = " + intRegisters[index]);
					break;
				}
				default:
				{
					// Any type other than -1 and 1 to 4 throws before any byte is written; e.g.
					// type 0 or 5 is rejected.
					if(type <= 0 || type > 4) // Not a string, byte[] or int[]
						throw new IllegalStateException("send: invalid object type: " + type);
					int size;
					Object value;

					stream.writeInt(3); // opCode
					stream.writeInt(index); // Index
					stream.writeInt(type); // Type
					switch(type)
					{
						case 1: // utf
						{
							value = objectRegisters[index];
							// A null register is sent as an empty string, so the receiver cannot
							// tell null from "".
							stream.writeUTF(value == null ? "" : (String)value); // Value
							System.out.println("-- C:\\eclipse\\workspace\\SwN40M2\\.genersys\\src\\com\\acmegames\\microedition\\game\\Connection.java(490): adding network data to the request: type = utf, register = "
									+ getRegisterName(index, type) + ", value = " + value);
							break;
						}
						case 2: // utf[]
						{
							value = objectRegisters[index];
							// Example: a String[] of "a" and "b" writes count 2 and then two UTF
							// entries; null writes count 0 and no items.
							size = value == null ? 0 : ((String[])value).length;
							stream.writeInt(size); // Size
							if(value != null)
								for(int item = 0; item < size; item++)
									stream.writeUTF(((String[])value)[item]); // Value
							System.out.println("-- C:\\eclipse\\workspace\\SwN40M2\\.genersys\\src\\com\\acmegames\\microedition\\game\\Connection.java(498): adding network data to the request: type = utf[], register = "
									+ getRegisterName(index, type) + ", value = " + value);
							break;
						}
						case 3: // byte[]
						{
							value = objectRegisters[index];
							size = value == null ? 0 : ((byte[])value).length;
							stream.writeInt(size); // Size
							if(value != null)
								stream.write((byte[])value); // Value
							System.out.println("-- C:\\eclipse\\workspace\\SwN40M2\\.genersys\\src\\com\\acmegames\\microedition\\game\\Connection.java(506): adding network data to the request: type = byte[], register = "
									+ getRegisterName(index, type) + ", value = " + value);
							break;
						}
						case 4: // int[]
						{
							value = objectRegisters[index];
							// Each element takes 4 bytes, so an int[] of 3 values adds 4 + 12
							// bytes after the header.
							size = value == null ? 0 : ((int[])value).length;
							stream.writeInt(size); // Size
							if(value != null)
								for(int item = 0; item < size; item++)
									stream.writeInt(((int[])value)[item]); // Value
							System.out.println("-- C:\\eclipse\\workspace\\SwN40M2\\.genersys\\src\\com\\acmegames\\microedition\\game\\Connection.java(514): adding network data to the request: type = int[], register = "
									+ getRegisterName(index, type) + ", value = " + value);
							break;
						}
						default:
						{
							System.out.println("** C:\\eclipse\\workspace\\SwN40M2\\.genersys\\src\\com\\acmegames\\microedition\\game\\Connection.java(518): unsupported type received during transmission: "
									 + getTypeName(type) + ". Skipping it.");
							break;
						}
					}
				}
			}
		}
		catch(IOException exception)
		{
			System.out.println("** C:\\eclipse\\workspace\\SwN40M2\\.genersys\\src\\com\\acmegames\\microedition\\game\\Connection.java(525): Exception while setting data to send: " + exception);
		}
	}
	/**
	 * Executes instructions until a 0 opcode and returns the error code of the last RAISE, or 0
	 * when none came. Bit 2 of requestFlags skips bad register indexes instead of throwing, and
	 * bit 1 stops GET instructions from being answered; run passes 0, so both stay off.
	 */
	public final int processCommands(DataInputStream stream, int requestFlags) throws IOException
	{
		synchronized(readLock)
		{
			boolean forceWarnings = (requestFlags & 2) == 2;
			boolean forceInvalid = (requestFlags & 1) == 1;
			int errorCode = 0;
			int instruction = stream.readInt();
			// If the stream ends before the 0 terminator, readInt throws EOFException, which run
			// reports as -108.
			while(instruction != 0) // 0 ends the script
			{
				switch(instruction)
				{
					case 1: // SET.I
					{
						int register = stream.readInt();
						// Index 0 passes this check, so the server can write the register that
						// storeIntRegister refuses.
						if(register < 0 || register >= intRegisters.length)
						{
							if(!forceWarnings)
							{
								throw new IllegalStateException("processCommand: invalid int register: " + register);
							}
							// Consumes the value so the next readInt still lands on an opcode.
							stream.readInt();
							break;
						}
						else
							intRegisters[register] = stream.readInt();
						System.out.println("-- C:\\eclipse\\workspace\\SwN40M2\\.genersys\\src\\com\\acmegames\\microedition\\game\\Connection.java(570): processing opcode SET.I (register = "
								 + getRegisterName(register, -1)
								 + " <- new-value = " + intRegisters[register] + ")");
						if(listener != null)
						{
						}
						break;
					}
					case 2: // GET.I
					{
						if(!forceInvalid)
						{
							int index = stream.readInt();
							System.out.println("-- C:\\eclipse\\workspace\\SwN40M2\\.genersys\\src\\com\\acmegames\\microedition\\game\\Connection.java(578): processing opcode GET.I (register = "
									+ getRegisterName(index, -1) + ")");
							// The requested value is written into the request buffer rather than
							// returned.
							sendRegisterUnlocked(-1, index);
							break;
						}
						// falls through when GET requests are ignored
					}
					case 3: // SET.O
					{
						int index = stream.readInt();
						int type = stream.readInt();
						// Type 1 carries no size word; every other type reads one, even types that
						// turn out unsupported.
						int size = type == 1 ? 0 : stream.readInt();
						// For types 2 to 4 the size is bounded by the bytes left in the
						// buffer-backed stream, which limits allocation; e.g. an int[] of size 10
						// needs at least 10 bytes remaining here.
						if(type >= 2 && type <= 4 && (size < 0 || size > stream.available()))
							throw new IllegalStateException("processCommand: invalid object size: " + size);
						Object value = null;
						switch(type)
						{
							case 1:
							{
								value = stream.readUTF();
								break;
							}
							case 2:
							{
								String[] strings = new String[size];
								for(int item = 0; item < size; item++)
									strings[item] = stream.readUTF();
								value = strings;
								break;
							}
							case 3:
							{
								byte[] bytes = new byte[size];
								// A short read is only logged, and the array keeps zeros where no
								// data arrived.
								if(stream.read(bytes) != size)
									System.out.println("** C:\\eclipse\\workspace\\SwN40M2\\.genersys\\src\\com\\acmegames\\microedition\\game\\Connection.java(604): unable to complete the read of the byte[]");
								value = bytes;
								break;
							}
							case 4:
							{
								int[] ints = new int[size];
								for(int item = 0; item < size; item++)
									ints[item] = stream.readInt();
								value = ints;
								break;
							}
							// value stays null, so a valid index ends up cleared.
							default:
							{
								System.out.println("** C:\\eclipse\\workspace\\SwN40M2\\.genersys\\src\\com\\acmegames\\microedition\\game\\Connection.java(616): unsupported type received during transmission: "
										+ type + ". Skipping it."); //$NON-NLS-1$
								break;
							}
						}
						System.out.println("-- C:\\eclipse\\workspace\\SwN40M2\\.genersys\\src\\com\\acmegames\\microedition\\game\\Connection.java(618): processing opcode SET.O (register = "
								 + getRegisterName(index, type) + ", type = " + getTypeName(type) + ", size = " + size
								 + " <- new-value = " + value + ")");
						// The index is checked after its payload has been read, so skipping a bad
						// index with warnings on keeps the stream aligned.
						if(index < 0 || index >= objectRegisters.length)
						{
							if(!forceWarnings)
							{
								throw new IllegalStateException("processCommand: invalid object register: " + index);
							}
						}
						else
							objectRegisters[index] = value;
						if(listener != null)
						{
						}
						break;
					}
					case 4: // GET.O
					{
						if(!forceInvalid)
						{
							int index = stream.readInt();
							int type = stream.readInt();
							System.out.println("-- C:\\eclipse\\workspace\\SwN40M2\\.genersys\\src\\com\\acmegames\\microedition\\game\\Connection.java(637): processing opcode GET.O (register = "
									+ getRegisterName(index, type) + ", type = " + getTypeName(type) + ")");
							sendRegisterUnlocked(type, index);
							break;
						}
						// falls through when GET requests are ignored
					}
					case 256: // RAISE
					{
						// Each RAISE overwrites both codes, so only the last one in a script
						// reaches the caller and the listener.
						errorCode = stream.readInt();
						actionCode = stream.readByte();
						System.out.println("-- C:\\eclipse\\workspace\\SwN40M2\\.genersys\\src\\com\\acmegames\\microedition\\game\\Connection.java(646): processing opcode RAISE (error-code = "
								 + errorCode + ", action-code = " + actionCode + ")");
						if(listener != null)
						{
						}
						break;
					}
					// Writes two SET.O-shaped records into the request buffer: index -1 with type
					// 4 carrying every int register, then index -2 with type 0, a count and each
					// object register as UTF text, with "null" standing in for empty slots.
					case 512: // DUMP
					{
						System.out.println("-- C:\\eclipse\\workspace\\SwN40M2\\.genersys\\src\\com\\acmegames\\microedition\\game\\Connection.java(652): processing opcode DUMP");
						requestStream.writeInt(3);
						requestStream.writeInt(-1);
						requestStream.writeInt(4);
						requestStream.writeInt(intRegisters.length);
						for(int index = 0; index < intRegisters.length; index++)
							requestStream.writeInt(intRegisters[index]);
						requestStream.writeInt(3);
						requestStream.writeInt(-2);
						requestStream.writeInt(0);
						requestStream.writeInt(objectRegisters.length);
						for(int index = 0; index < objectRegisters.length; index++)
							requestStream.writeUTF(objectRegisters[index] == null ? "null" : objectRegisters[index].toString()); //$NON-NLS-1$
						break;
					}
					default:
					{
						if(listener != null)
						{
							// The listener reads its own operands from the stream and returns
							// false when it does not know the opcode; it must consume exactly its
							// operands or the next readInt is misaligned.
							if(!listener.handleEvent(instruction, -1, stream))
								System.out.println("** C:\\eclipse\\workspace\\SwN40M2\\.genersys\\src\\com\\acmegames\\microedition\\game\\Connection.java(672): invalid opcode: " + instruction + ". Skipping it.");
						}
						else
							System.out.println("** C:\\eclipse\\workspace\\SwN40M2\\.genersys\\src\\com\\acmegames\\microedition\\game\\Connection.java(676): invalid opcode: " + instruction + ". Skipping it.");
						break;
					}
				}
				instruction = stream.readInt();
			}
			return errorCode;
		}
	}
	/**
	 * While this bit is clear, run only sleeps in 80 ms steps and sends nothing, even after
	 * prepareRequest.
	 */
	public final void enablePolling()
	{
		stateFlags |= STATE_FLAG_POLLING_ON;
	}
	public final void disablePolling()
	{
		stateFlags &= ~STATE_FLAG_POLLING_ON;
	}
	/**
	 * Returns the transaction id the request will carry: with a retry pending it is the current
	 * id, otherwise run increments first. Example: transactionId 7 with retryCount 0 returns 8,
	 * and run bumps the field to 8 before sending.
	 */
	public final int prepareRequest()
	{
		int requestId = -1;
		// writeLock first, as the worker takes it before objectTypeCodes to notify the listener.
		synchronized(writeLock)
		{
			synchronized(objectTypeCodes)
			{
				requestId = transactionId + (retryCount > 0 ? 0 : 1);
				stateFlags |= STATE_FLAG_SEND_REQUEST;
			}
		}
		return requestId;
	}
	/**
	 * Despite the name, run handles this bit as an abort: it disables polling, drops retries,
	 * reports -109 to the listener and keeps the queued buffer.
	 */
	public final void requestSend()
	{
		synchronized(writeLock)
		{
			stateFlags |= STATE_FLAG_SEND_REQUEST_NOW;
		}
	}
	/**
	 * The URL is stored before locking; notify wakes run if it is blocked in wait() for a URL.
	 * Since run holds this monitor for a whole iteration, including doSend, this call can block
	 * until an in-flight request finishes.
	 */
	public final void setServerUrl(String url)
	{
		serverUrl = url;
		try
		{
			synchronized(this)
			{
				notify();
			}
		}
		catch(Exception exception)
		{
		}
	}
	public final String getServerUrl()
	{
		return serverUrl;
	}
	/**
	 * notifyListener runs under writeLock, so the listener cannot be swapped during a callback.
	 */
	public final void setListener(GameView listener)
	{
		synchronized(writeLock)
		{
			this.listener = listener;
		}
	}
	/**
	 * The arguments are added to the current sizes, not used as new sizes. Example: 12 int
	 * registers with newIntRegisters 3 gives 15, keeping the first 12 values and zeroing the rest;
	 * a negative argument shrinks the array and drops the tail. Locks are taken in
	 * writeLock-then-readLock order.
	 */
	public final void resizeRegisters(int newIntRegisters, int newObjectRegisters)
	{
		synchronized(writeLock)
		{
			synchronized(readLock)
			{
				int intLength = intRegisters.length + newIntRegisters;
				int objLength = objectRegisters.length + newObjectRegisters;
				int[] ints = new int[intLength];
				Object[] objs = new Object[objLength];
				for(int index = 0; index < intLength && index < intRegisters.length; index++)
					ints[index] = intRegisters[index];
				for(int index = 0; index < objLength && index < objectRegisters.length; index++)
					objs[index] = objectRegisters[index];
				intRegisters = ints;
				objectRegisters = objs;
				System.out.println("-- C:\\eclipse\\workspace\\SwN40M2\\.genersys\\src\\com\\acmegames\\microedition\\game\\Connection.java(776): resized register arrays: int[].length = " + intRegisters.length
						+ " (system registers: " + 12 + "), obj[].length = "
						+ objectRegisters.length + " (system registers: "
						+ 29 + ")");
			}
		}
	}

	/*
	 *                Server Connection
	 */
	/*
	 * State flags
	 */
	private int stateFlags = 0;
	/**
	 * Bit values combined in stateFlags; run tests each one with a mask.
	 */
	private static final int STATE_FLAG_POLLING_ON = 1;
	private static final int STATE_FLAG_SEND_REQUEST = 2;
	private static final int STATE_FLAG_SEND_REQUEST_NOW = 4;
	
	/*
	 * Event listener
	 */
	private GameView listener;
	
	/**
	 * Synchronization
	 */
	private static volatile Thread workerThread;

	/*
	 * URL
	 */
	private String serverUrl = null;
	
	/*
	 * Request magic
	 */
	private static final byte[] requestMagic = { '%', '&', ',', '*' };
	
	/*
	 * Response magic
	 */
	private static final byte[] responseMagic = requestMagic; // Use the same magic!

	/*
	 * Minimum size of a response frame
	 */
	private static final int frameOverhead = requestMagic.length + responseMagic.length + 4;
	
	/*
	 * Streams
	 */
	private ByteArrayOutputStream requestBuffer;
	/**
	 * Set by doSend only after a reply frame passes its checks, and null otherwise; run treats
	 * null as a failed send.
	 */
	private DataInputStream responseStream;
	/**
	 * Wraps requestBuffer; resetRequestStream replaces both together, which discards every record
	 * queued so far.
	 */
	private DataOutputStream requestStream;
	
	/*
	 * State
	 */
	private static int transactionId = 0;
	/**
	 * Counts replies whose script raised no error; while it is 0, doSend adds the locale, version
	 * and release registers on a transaction's first try.
	 */
	private static int successCount = 0;
	/**
	 * Holds the action byte of the last RAISE and is not cleared between requests, so the listener
	 * receives it again until a new RAISE arrives.
	 */
	private byte actionCode;
	/**
	 * Number of tries of the current transaction; 0 means none is pending, and run increments it
	 * before each send.
	 */
	private byte retryCount = 0;
	
	private static int totalRequestCount = 0;
	
	public ServerConnection(String version, String releaseId)
	{
		/*
		 * Initialize defaults
		 */
		intRegisters = new int[12];
		// 29 object registers and 12 int registers are the system defaults that resizeRegisters
		// grows from.
		objectRegisters = new Object[29];
		intRegisters[1] = -1; // poll period: disabled
		intRegisters[7] = -1; // number of credits
		// Version and release id go into object registers 5 and 6, which doSend sends as UTF on a
		// first try before any success.
		objectRegisters[5] = version;
		objectRegisters[6] = releaseId;
		intRegisters[8] = 5; // retry times
		intRegisters[9] = 5 * 1000; // retry period: 5 seconds

		/*
		 * Open data streams
		 */
		resetRequestStream();
		
		// workerThread is static, so constructing a second instance makes the first instance's
		// loop exit at its next check.
		workerThread = new Thread(this);
		workerThread.start();
	}
	
	/**
	 * Drops the queued records and any parsed reply; a failure is only logged.
	 */
	private void resetRequestStream()
	{
		try
		{
			responseStream = null;

			/*
			 * Open data streams
			 */
			requestBuffer = new ByteArrayOutputStream();
			requestStream = new DataOutputStream(requestBuffer);
		}
		catch(Exception exception)
		{
			System.out.println("** C:\\eclipse\\workspace\\SwN40M2\\.genersys\\src\\com\\acmegames\\microedition\\game\\Connection.java(806): exception during request flow creation: " + exception);
		}
	}

	/**
	 * Clearing the static field ends run's loop at its next check. A notify is needed only without
	 * a URL, since that is the only case where run waits on this monitor.
	 */
	public final void stop()
	{
		workerThread = null;
		if(serverUrl == null)
		{
			/*
			 * Release the sync so when the thread awakes it will stop
			 */
			synchronized(this)
			{
				try
				{
					notify();
				}
				catch(Exception dontCare) {}
			}
		}
	}
	
	public static final int getTotalRequestCount()
	{
		return totalRequestCount;
	}
	
	public static final int getSuccessCount()
	{
		return successCount;
	}
	public static final int getTransactionId()
	{
		return transactionId;
	}
	/**
	 * Frames the buffer as: request magic, int flags from register 0, UTF session id and UTF
	 * client id when set, transaction id, data size, buffer bytes, int 0, response magic. Returns
	 * 0 or an error: -104 no URL, -100 HTTP or I/O failure, -103 too short, -101 bad leading
	 * magic, -102 bad trailing magic, -105 inner size mismatch, -121 access denied.
	 */
	private int doSend()
	{
		int error = 0;
		HttpConnection http = null;
		DataInputStream input = null;
		OutputStream output = null;
		DataOutputStream requestData = null;

		responseStream = null;

		if(serverUrl == null)
		{
			System.out.println("** C:\\eclipse\\workspace\\SwN40M2\\.genersys\\src\\com\\acmegames\\microedition\\game\\Connection.java(866): tried to send a request but the server URL is not set.");
			error = -104;
		}
		else
		{
			try
			{
				/** Cache the variable-size header object registers for use
				 */
				String sessionId = (String)objectRegisters[0];
				String clientId = (String)objectRegisters[1];
				
				/** Determine initialization state
				 */
				boolean sessionEmpty = sessionId == null || sessionId.length() <= 0;
				boolean clientEmpty = clientId == null || clientId.length() <= 0;
				// Bit 1 marks a session id and bit 2 a client id; e.g. only a client id gives 2.
				intRegisters[0] =
					(sessionEmpty ? 0 : 1) |
					(clientEmpty ? 0 : 2);
				
				// retryCount was incremented before this call, so 1 means first try; the buffer is
				// only reset by notifyListener, so these records stay in it for later retries.
				if(successCount == 0 && retryCount == 1)
				{
					/** On the first try before any success, also send the
					 * locale, midlet version and release ID registers.
					 */
					writeRegister(1, 4, requestStream);
					writeRegister(1, 5, requestStream);
					writeRegister(1, 6, requestStream);
				}

				/** Compute the complete size of the request; each ID is sent by writeUTF, as a
				 * two-byte length and its UTF-8 bytes
				 */
				requestStream.flush();
				requestBuffer.flush();
				// The 4 extra bytes cover the int 0 written after the buffer; e.g. one int record
				// of 12 bytes gives 16.
				int requestDataSize = 4 + requestBuffer.size();
				// The last three 4-byte terms are the flags, the transaction id and the data size.
				// Example: no ids and a 12-byte buffer gives 16 + 4 + 4 + 12 = 36, matching the
				// bytes written below.
				int requestSize =
					requestDataSize +
					requestMagic.length + responseMagic.length +
					(sessionEmpty ? 0 : 2 + sessionId.getBytes("UTF-8").length) +
					(clientEmpty ? 0 : 2 + clientId.getBytes("UTF-8").length) +
					4 +
					4 +
					4;
				
				/** Send the request
				 */
				http = (HttpConnection)Connector.open(serverUrl);
				http.setRequestMethod(HttpConnection.POST);
				http.setRequestProperty("Content-Length", Integer.toString(requestSize)); //$NON-NLS-1$
				http.setRequestProperty("Content-Type", "multipart/form-data"); //$NON-NLS-1$ //$NON-NLS-2$
				output = http.openOutputStream();
				requestData = new DataOutputStream(output);
				
				/** Build the request
				 * Build the request according to the specified structure.
				 */
				System.out.println("-- C:\\eclipse\\workspace\\SwN40M2\\.genersys\\src\\com\\acmegames\\microedition\\game\\Connection.java(914): sending the request NOW (transactionID = " + transactionId +
						", sessionID = " + (sessionEmpty ? "" + sessionId : "***") +
						", clientID = " + objectRegisters[1] +
						", request size = " + requestDataSize + ")");
				requestData.write(requestMagic);
				requestData.writeInt(intRegisters[0]);
				
				/*
				 * Session and client IDs are only sent when set
				 */
				if(!sessionEmpty)
					requestData.writeUTF(sessionId);
				if(!clientEmpty)
					requestData.writeUTF(clientId);

				/*
				 * Denote and add actual request now.
				 */
				requestData.writeInt(transactionId);
				requestData.writeInt(requestDataSize);
				requestData.write(requestBuffer.toByteArray());
				requestData.writeInt(0);
				requestData.write(responseMagic);
				// getResponseCode moves the connection out of Setup state, so the body written
				// above goes out before the status is read.
				if(http.getResponseCode() != HttpConnection.HTTP_OK)
				{
					error = -100;
					System.out.println("## C:\\eclipse\\workspace\\SwN40M2\\.genersys\\src\\com\\acmegames\\microedition\\game\\Connection.java(938): HTTP error: " + http.getResponseCode());
				}
				else
				{
					// getLength returns -1 when the server gives no length; the loop below then
					// reads until end of stream.
					int dataSize = (int)http.getLength();
					byte[] data;
					int receivedSize;
					input = http.openDataInputStream();
					if(dataSize > 0)
					{
						data = new byte[dataSize];
						// readFully throws EOFException on a shorter body, which the outer catch
						// turns into -100.
						input.readFully(data);
					}
					else
					{
						ByteArrayOutputStream stream = new ByteArrayOutputStream(1024);
						byte[] buffer = new byte[512];
						int readSize;
						
						while((readSize = input.read(buffer)) > 0)
						{
							stream.write(buffer, 0, readSize);
						}
						
						stream.close();
						data = stream.toByteArray();
					}
					receivedSize = data.length;
					
					/** Check if the length if the received data is valid
					 */
					if(data == null || receivedSize < frameOverhead)
						error = -103;
					else
					{
						/*
						 * Check request magic
						 */
						boolean requestMagicFound = true;
						for(int index = 0; requestMagicFound && index < requestMagic.length; index++)
							if(data[index] != requestMagic[index])
								requestMagicFound = false;
						boolean responseMagicFound = true;
						// The response magic is matched against the last bytes of the reply.
						for(int index = 0; responseMagicFound && index < responseMagic.length; index++)
							if(data[data.length + index - responseMagic.length] != responseMagic[index])
								responseMagicFound = false;
	
						/** Check both magic sequences
						 */
						if(!requestMagicFound)
							error = -101;
						else if (!responseMagicFound)
							error = -102;
						else
						{
							/** Use rewritten URL
							 */
							String rewritten;
							// A rewrite header replaces serverUrl for every later request.
							if((rewritten = http.getHeaderField("X-RewrittenURL")) != null)
								serverUrl = rewritten;
							
							/** Create a stream from the response
							 */
							responseStream = new DataInputStream(new ByteArrayInputStream(data, requestMagic.length,
									data.length - responseMagic.length));
							
							/** Check frame size of the inner request
							 */ 
							int innerSize = responseStream.readInt();
							// Example: a 40-byte reply with 4-byte magics must state an inner size
							// of 40 - 4 - 4 - 4 = 28.
							if(innerSize != data.length - requestMagic.length - responseMagic.length - 4)
								error = -105;
							else
							{
								System.out.println("-- C:\\eclipse\\workspace\\SwN40M2\\.genersys\\src\\com\\acmegames\\microedition\\game\\Connection.java(985): receiving network response");
							}
						}
					}
				}
			}
			catch (SecurityException e)
			{
				/** The user denied network access.
				 */
				error = -121;
				System.out.println("-- C:\\eclipse\\workspace\\SwN40M2\\.genersys\\src\\com\\acmegames\\microedition\\game\\Connection.java(993): the user refused the connection, notifying it.");
			}
			catch (Exception exception)
			{
				// Any other failure, including a thrown IOException, counts as a transport error
				// so run retries it.
				error = -100;
				System.out.println("## C:\\eclipse\\workspace\\SwN40M2\\.genersys\\src\\com\\acmegames\\microedition\\game\\Connection.java(998): doSend failed to send request: " + exception);
			}
			finally
			{
				try
				{
					if(input != null)
						input.close();
				}
				catch (IOException exception)
				{
				}
				try
				{
					if(output != null)
						output.close();
				}
				catch (IOException exception)
				{
				}
				try
				{
					if(requestData != null)
						requestData.close();
				}
				catch (IOException exception)
				{
				}
				try
				{
					if(http != null)
						http.close();
				}
				catch (Exception exception)
				{
				}
				System.gc();
			}
		}
		// Codes from -100 to -119 are transport errors that leave no usable reply; -121 lies
		// outside this range.
		if(error <= -100 && error > -120)
		{
			responseStream = null;
			System.out.println("## C:\\eclipse\\workspace\\SwN40M2\\.genersys\\src\\com\\acmegames\\microedition\\game\\Connection.java(1011): error while sending request. Error " + error);
		}
		return error;
	}
	
	
	/**
	 * Events
	 */
	private void notifyListener(int lastError, int errorCode)
	{
		// An abort (-109) sent nothing, so what the game queued since stays for its next request.
		if(errorCode != -109)
			resetRequestStream();
		// A nonzero code raised by the server's script takes precedence over the local error; e.g.
		// RAISE 5 reports 5 even when the send itself returned 0.
		if(listener != null)
		{
			synchronized(objectTypeCodes)
			{
				// Called from run while writeLock is held, then objectTypeCodes, the same order
				// prepareRequest uses.
				listener.onEvent(transactionId, lastError != 0 ? lastError : errorCode, actionCode);
			}
		}
	}
	
	
	/*
	 *                   Runnable
	 */
	public final void run()
	{
		/*
		 * Save thread reference to "sense" when it should end its execution
		 */
		Thread thisThread = Thread.currentThread();
		
		/*
		 * State
		 */
		long lastSend = 0;
		// Set by prepareRequest's flag, a due retry or an elapsed poll period; the send itself
		// happens only in the block at the end of the loop.
		boolean sendNow = false;

		/*
		 * Errors
		 */
		int lastReceivedErrorCode = 0;
		int errorCode = 0;

		/*
		 * Action
		 */
		boolean event = false;

		/*
		 * Thread run loop
		 */
		while(workerThread == thisThread)
		{
			// The whole iteration holds this monitor, which wait() releases while no URL is set.
			synchronized(this)
			{
				try
				{
					// Events raised during the previous iteration are delivered here, before any
					// new send.
					if(event)
					{
						event = false;
						
						/* Request garbage collection */
						System.gc();

						/* Notify listener */
						synchronized(writeLock)
						{
							notifyListener(lastReceivedErrorCode, errorCode);
						}
					}

					/* Wait until a server URL is set */
					if(serverUrl == null)
						wait();

					/**
					 * If not polling do nothing
					 */
					if((stateFlags & STATE_FLAG_POLLING_ON) != STATE_FLAG_POLLING_ON)
					{
						// continue ends this iteration and releases the monitor before the next
						// one.
						try
						{
							Thread.sleep(80);
						}
						catch(InterruptedException exception)
						{
						}
						continue;
					}

					boolean resend = retryCount > 0;
					
					// The abort check runs before the send checks, so a pending prepared request
					// is dropped for this pass.
					if((stateFlags & STATE_FLAG_SEND_REQUEST_NOW) == STATE_FLAG_SEND_REQUEST_NOW)
					{
						/* Reset flag */
						stateFlags &= ~STATE_FLAG_SEND_REQUEST_NOW;

						/* Disable polling */
						setIntRegister(1, -1);
						
						/* Notify the abort event */
						lastReceivedErrorCode = 0;
						errorCode = -109;
						event = true;
						sendNow = false;
						
						/* Reset retry counter */
						retryCount = 0;
					}

					else if(resend || !sendNow || intRegisters[1] >= 0)
					{
						/*
						 * Short sleep before checking the timers
						 */
						try
						{
							// This pause is skipped only when a prepared send is pending with no
							// retry and polling disabled, so that request goes out at once.
							Thread.sleep(20);
						}
						catch(InterruptedException exception)
						{
						}
					}
					
					/**
					 * Check if prepare
					 */
					if((stateFlags & STATE_FLAG_SEND_REQUEST) == STATE_FLAG_SEND_REQUEST)
						sendNow = true;

					/**
					 * Check for too many retries
					 */
					if(retryCount >= intRegisters[8])
					{
						// With the default limit of 5, this fires after the fifth failed try and
						// reports the last try's error code.
						event = true;
						retryCount = 0;
						sendNow = false;
					}
					
					/**
					 * Retry after the retry period, otherwise poll after the poll period
					 */
					else if(retryCount > 0 && (System.currentTimeMillis() - lastSend) >= intRegisters[9])
						sendNow = true;
					else if(intRegisters[1] >= 0 && !sendNow)
					{
						// Example: a poll period of 3000 with the last send 1000 ms ago leaves
						// 2000 ms, so nothing is sent yet.
						int poll = intRegisters[1];
						if(poll >= 0)
						{
							long wait = poll - System.currentTimeMillis() + lastSend;
							if(wait <= 0)
								sendNow = true;
						}
					}
					// A pending event blocks the send, so the listener is told of one outcome
					// before the next request starts.
					if(sendNow && !event)
					{
						synchronized(writeLock)
						{
							/*
							 * Sending request
							 */
							sendNow = false;
							stateFlags &= ~STATE_FLAG_SEND_REQUEST;
							
							// Only a fresh transaction gets a new id; retries resend the same id
							// with the same buffer.
							if(retryCount == 0)
								transactionId++;
							retryCount++;
							totalRequestCount++;
							lastReceivedErrorCode = 0;
							errorCode = 0;
							System.out.println("-- C:\\eclipse\\workspace\\SwN40M2\\.genersys\\src\\com\\acmegames\\microedition\\game\\Connection.java(1117): sending network request (polling = "
									+ intRegisters[1] + ", try number "
									+ retryCount + ")");
							try
							{
								/*
								 * Send the request
								 */
								errorCode = doSend();
								lastSend = System.currentTimeMillis();
								if(errorCode == 0)
								{
									if(responseStream == null)
										errorCode = -106;
									else
									{
										/*
										 * Clear retry counter
										 */
										retryCount = 0;
										
										/*
										 * Parse response and get error
										 */
										System.out.println("-- C:\\eclipse\\workspace\\SwN40M2\\.genersys\\src\\com\\acmegames\\microedition\\game\\Connection.java(1128): request successful, processing script");
										try
										{
											int flags = 0;
											// Flags 0 make bad register indexes throw and let GET
											// requests be answered.
											lastReceivedErrorCode = processCommands(responseStream, flags);
											if(lastReceivedErrorCode == 0)
												successCount++;
											System.out.println("-- C:\\eclipse\\workspace\\SwN40M2\\.genersys\\src\\com\\acmegames\\microedition\\game\\Connection.java(1133): script parsed and response generated (polling = "
													+ intRegisters[1] + ")");
										}
										catch(Exception exception)
										{
											// retryCount was already cleared, so a script failure
											// is reported without a retry.
											errorCode = -108;
											System.out.println("-- C:\\eclipse\\workspace\\SwN40M2\\.genersys\\src\\com\\acmegames\\microedition\\game\\Connection.java(1138): script parsing failed: " + exception
													+ ", the state may be unstable now.");
										}
										finally
										{
											/*
											 * Notify listener
											 */
											event = true;
										}
									}
								}
								else if(errorCode <= -120)
								{
									// Codes of -120 and below, such as -121 for refused access,
									// end the transaction at once; codes -100 to -119 leave
									// retryCount set, so the send is retried after the period in
									// register 9.
									event = true;
									retryCount = 0;
								}
							}
							catch(Exception exception)
							{
								System.out.println("** C:\\eclipse\\workspace\\SwN40M2\\.genersys\\src\\com\\acmegames\\microedition\\game\\Connection.java(1159): Exception while trying to send a request: " + exception);
								exception.printStackTrace();
								if(errorCode == 0)
									errorCode = -100;
							}
						}
					}
				}
				catch(Exception exception)
				{
					// Anything else thrown in the iteration, including from a listener callback,
					// is logged; the loop pauses 20 ms and continues.
					System.out.println("** C:\\eclipse\\workspace\\SwN40M2\\.genersys\\src\\com\\acmegames\\microedition\\game\\Connection.java(1169): Exception during execution of Connection run: " + exception);
					exception.printStackTrace();
					try
					{
						Thread.sleep(20);
					}
					catch(InterruptedException exception2)
					{
					}
				}
			}
		}
	}
}
