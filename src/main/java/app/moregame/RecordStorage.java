/*
 * Keeps one open record store plus static lists of arrays per value type, and moves them to and
 * from a single record in a fixed binary layout. Callers open the store, queue arrays with the add
 * methods, then save; or open, load, and take the arrays back with the next methods in the order
 * they were added. For each type in turn (byte, short, int, long, String, boolean) the record
 * holds an int count, then for each array an int length followed by its elements. Saving and
 * loading must walk the types in this same order, or every later field is misread. Closing the
 * store clears every list and read index.
 */
package app.moregame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * RMS read / write utilities.
 */
public final class RecordStorage {

	/** The only record store. */
	private static RecordStore store = null;
	
	/** Two-dimension array stores byte values. */
	private static byte[][] byteRecords;

	/** Two-dimension array stores short values. */
	private static short[][] shortRecords;
	
	/** Two-dimension array stores int values. */
	private static int[][] intRecords;
	
	/** Two-dimension array stores long values. */
	private static long[][] longRecords;
	
	/** Two-dimension array stores String values. */
	private static String[][] stringRecords;
	
	/** Two-dimension array stores boolean values. */
	private static boolean[][] booleanRecords;
	
	/** The index of the read int array of first dimension of intRecords array. */
	private static int intReadIndex;
	
	/** Read index for long array. */
	private static int longReadIndex;
	
	/** Read index for String array. */
	private static int stringReadIndex;
	
	/** Read index for boolean array. */
	private static int booleanReadIndex;
	
	/** Open (creating if needed) the record store with the given name; returns whether it already holds records. */
	public static boolean openStore(String storeName) {
		// A store that is already open is not reopened; the call goes to GfxUtil.onUnload and
		// reports false.
		if (store != null) {
			GfxUtil.onUnload();
			return false;
		}
		try {
			store = RecordStore.openRecordStore(storeName, true);
			// True only when the store already holds a record, which tells the caller whether load
			// has data to read; a newly created store gives false.
			return store.getNumRecords() != 0;
		} catch (RecordStoreFullException e) {
			GfxUtil.onError();
		} catch (RecordStoreNotFoundException e) {
			GfxUtil.onError();
		} catch (RecordStoreException e) {
			GfxUtil.onError();
		}
		return false;
	}
	
	/** Add an int array to current storage for saving later. */
	public static void addIntArray(int[] intRecord) {
		// Each call keeps a reference to the caller's array, not a copy, so changes made to it
		// before save are what get written.
		if (intRecords == null) {
			intRecords = new int[1][];
			intRecords[0] = intRecord;
		} else {
			// The list grows by exactly one slot per call, copying the existing references, so
			// adding n arrays costs about n²/2 copies in all.
			int[][] grown = new int[intRecords.length + 1][];
			
			for (int i = 0; i < intRecords.length; i++) {
				grown[i] = intRecords[i];
			}
			
			grown[intRecords.length] = intRecord;
			intRecords = grown;
		}
	}
	
	/** Add a long array to current storage for saving later. */
	public static void addLongArray(long[] longRecord) {
		// Same one-slot growth as the int list; add order is the order save writes and
		// nextLongArray returns.
		if (longRecords == null) {
			longRecords = new long[1][];
			longRecords[0] = longRecord;
		} else {
			long[][] grown = new long[longRecords.length + 1][];
			
			for (int i = 0; i < longRecords.length; i++) {
				grown[i] = longRecords[i];
			}
			grown[longRecords.length] = longRecord;
			longRecords = grown;
		}
	}
	
	/** Add a String array to current storage for saving later. */
	public static void addStringArray(String[] stringRecord) {
		// Same one-slot growth as the int list; null elements inside the added array are allowed
		// and handled by save.
		if (stringRecords == null) {
			stringRecords = new String[1][];
			stringRecords[0] = stringRecord;
		} else {
			String[][] grown = new String[stringRecords.length + 1][];
			
			for (int i = 0; i < stringRecords.length; i++) {
				grown[i] = stringRecords[i];
			}
			
			grown[stringRecords.length] = stringRecord;
			stringRecords = grown;
		}
	}
	
	/** Add a boolean array to current storage for saving later. */
	public static void addBooleanArray(boolean[] booleanRecord) {
		// Same one-slot growth as the int list.
		if (booleanRecords == null) {
			booleanRecords = new boolean[1][];
			booleanRecords[0] = booleanRecord;
		} else {
			boolean[][] grown = new boolean[booleanRecords.length + 1][];
			for (int i = 0; i < booleanRecords.length; i++) {
				grown[i] = booleanRecords[i];
			}
			
			grown[booleanRecords.length] = booleanRecord;
			booleanRecords = grown;
		}
	}
	
	/** Write all values into the record storage. */
	public static void save() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(bytes);
		try {
			// Save byte
			if (byteRecords == null) {
				// A type with no arrays is written as a count of 0 so load still finds a count for
				// it and stays aligned.
				output.writeInt(0);
			} else {
				output.writeInt(byteRecords.length);
				for (int i = 0; i < byteRecords.length; i++) {
					if (byteRecords[i] == null) {
						// A null array is written as length 0; load turns any length 0 back into
						// null, so an empty array also comes back as null.
						output.writeInt(0);
					} else {
						output.writeInt(byteRecords[i].length);
						for (int j = 0; j < byteRecords[i].length; j++) {
							output.writeByte(byteRecords[i][j]);
						}
					}
				}
			}

			// Save short
			if (shortRecords == null) {
				output.writeInt(0);
			} else {
				output.writeInt(shortRecords.length);
				for (int i = 0; i < shortRecords.length; i++) {
					if (shortRecords[i] == null) {
						output.writeInt(0);
					} else {
						output.writeInt(shortRecords[i].length);
						for (int j = 0; j < shortRecords[i].length; j++) {
							output.writeShort(shortRecords[i][j]);
						}
					}
				}
			}

			// Save int
			if (intRecords == null) {
				output.writeInt(0);
			} else {
				output.writeInt(intRecords.length);
				for (int i = 0; i < intRecords.length; i++) {
					if (intRecords[i] == null) {
						output.writeInt(0);
					} else {
						output.writeInt(intRecords[i].length);
						for (int j = 0; j < intRecords[i].length; j++) {
							output.writeInt(intRecords[i][j]);
						}
					}
				}
			}
			
			// Save long
			if (longRecords == null) {
				output.writeInt(0);
			} else {
				output.writeInt(longRecords.length);
				for (int i = 0; i < longRecords.length; i++) {
					if (longRecords[i] == null) {
						output.writeInt(0);
					} else {
						output.writeInt(longRecords[i].length);
						for (int j = 0; j < longRecords[i].length; j++) {
							output.writeLong(longRecords[i][j]);
						}
					}
				}
			}

			// Save String
			if (stringRecords == null) {
				output.writeInt(0);
			} else {
				output.writeInt(stringRecords.length);
				for (int i = 0; i < stringRecords.length; i++) {
					if (stringRecords[i] == null) {
						output.writeInt(0);
					} else {
						output.writeInt(stringRecords[i].length);
						for (int j = 0; j < stringRecords[i].length; j++) {
							if (stringRecords[i][j] == null) {
								// A null string cannot be written with writeUTF, so a marker
								// string is written in its place and load maps it back to null.
								output.writeUTF("utf null");
							} else {
								output.writeUTF(stringRecords[i][j]);
							}
						}
					}
				}
			}
			
			// Save boolean
			if (booleanRecords == null) {
				output.writeInt(0);
			} else {
				output.writeInt(booleanRecords.length);
				for (int i = 0; i < booleanRecords.length; i++) {
					if (booleanRecords[i] == null) {
						output.writeInt(0);
					} else {
						output.writeInt(booleanRecords[i].length);
						for (int j = 0; j < booleanRecords[i].length; j++) {
							output.writeBoolean(booleanRecords[i][j]);
						}
					}
				}
			}

			// Example: one int array {7, 9} and nothing else gives ints 0, 0, 1, 2, 7, 9, 0, 0, 0,
			// that is 36 bytes.
			byte[] record = bytes.toByteArray();
			// The first record added to an empty store gets ID 1, so later saves overwrite record
			// 1 instead of adding more records.
			if (store.getNumRecords() == 0) {
				store.addRecord(record, 0, record.length);
			} else {
				store.setRecord(1, record, 0, record.length);
			}
		} catch (Exception e) {
			// Any failure here, including a store that was never opened, goes to GfxUtil.onError
			// and nothing is written.
			GfxUtil.onError();
		}
		
		// Closing runs even after a failed write, so the streams are always closed.
		try {
			bytes.close();
			output.close();
		} catch (IOException e) {
			GfxUtil.onError();
		}
	}
	
	/** Load all values from RecordStore. */
	public static void load() {
		byte[] record = null;
		try {
			// Only record 1 is read, matching the single record that save writes.
			record = store.getRecord(1);
		} catch (RecordStoreNotOpenException e) {
			GfxUtil.onError();
		} catch (InvalidRecordIDException e) {
			GfxUtil.onError();
		} catch (RecordStoreException e) {
			GfxUtil.onError();
		}
		
		// If getRecord failed, record is null, and building the stream from it throws
		// instead of reaching the handler.
		ByteArrayInputStream input = new ByteArrayInputStream(record);
		DataInputStream inputData = new DataInputStream(input);
		
		int count;
		
		try {
			// Load byte
			count = inputData.readInt();
			// A count of 0 leaves the current list untouched instead of clearing it, so values
			// from an earlier load stay unless closeStore ran first.
			if (count > 0) {
				byteRecords = new byte[count][];
				for (int i = 0; i < byteRecords.length; i++) {
					int length = inputData.readInt();
					// Length 0 leaves this slot null, matching how save writes both null and empty
					// arrays.
					if (length > 0) {
						byteRecords[i] = new byte[length];
						for (int j = 0; j < byteRecords[i].length; j++) {
							byteRecords[i][j] = inputData.readByte();
						}
					}
				}
			}
			
			// Load short
			count = inputData.readInt();
			if (count > 0) {
				shortRecords = new short[count][];
				for (int i = 0; i < shortRecords.length; i++) {
					int length = inputData.readInt();
					if (length > 0) {
						shortRecords[i] = new short[length];
						for (int j = 0; j < shortRecords[i].length; j++) {
							shortRecords[i][j] = inputData.readShort();
						}
					}
				}
			}
			
			// Load int
			count = inputData.readInt();
			// Int arrays come third, after byte and short, following the write order in save.
			if (count > 0) {
				intRecords = new int[count][];
				for (int i = 0; i < intRecords.length; i++) {
					int length = inputData.readInt();
					if (length > 0) {
						intRecords[i] = new int[length];
						for (int j = 0; j < intRecords[i].length; j++) {
							intRecords[i][j] = inputData.readInt();
						}
					}
				}
			}
			
			// Load long
			count = inputData.readInt();
			if (count > 0) {
				longRecords = new long[count][];
				for (int i = 0; i < longRecords.length; i++) {
					int length = inputData.readInt();
					if (length > 0) {
						longRecords[i] = new long[length];
						for (int j = 0; j < longRecords[i].length; j++) {
							longRecords[i][j] = inputData.readLong();
						}
					}
				}
			}
			
			// Load String
			count = inputData.readInt();
			if (count > 0) {
				stringRecords = new String[count][];
				for (int i = 0; i < stringRecords.length; i++) {
					int length = inputData.readInt();
					if (length > 0) {
						stringRecords[i] = new String[length];
						for (int j = 0; j < stringRecords[i].length; j++) {
							stringRecords[i][j] = inputData.readUTF();
							
							// Restores the nulls that save replaced with the marker string.
							if (stringRecords[i][j].equals("utf null")) {
								stringRecords[i][j] = null;
							}
						}
					}
				}
			}
			
			// Load boolean
			
			count = inputData.readInt();
			// Booleans are the last section, so a complete read here consumes the whole record.
			if (count > 0) {
				booleanRecords = new boolean[count][];
				for (int i = 0; i < booleanRecords.length; i++) {
					int length = inputData.readInt();
					if (length > 0) {
						booleanRecords[i] = new boolean[length];
						for (int j = 0; j < booleanRecords[i].length; j++) {
							booleanRecords[i][j] = inputData.readBoolean();
						}
					}
				}
			}
			
		} catch (IOException e) {
			// A truncated or misaligned record stops reading at the first short read; lists filled
			// before that point keep their new values.
			GfxUtil.onError();
		}
		
		try {
			input.close();
			inputData.close();
		} catch (IOException e) {
			GfxUtil.onError();
		}
	}
	
	/**
	 * Returns int arrays in the order they were saved, starting from the first after closeStore;
	 * e.g. after saving a then b, the first call gives a, the second b, and a third throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static int[] nextIntArray() {
		return intRecords[intReadIndex++];
	}
	
	/**
	 * Same sequential read as nextIntArray, with its own index so types can be read in any
	 * interleaving.
	 */
	public static long[] nextLongArray() {
		return longRecords[longReadIndex++];
	}
	
	/**
	 * Strings that were null when saved come back as null elements.
	 */
	public static String[] nextStringArray() {
		return stringRecords[stringReadIndex++];
	}
	
	/**
	 * Throws if the boolean list is null, which happens when nothing was loaded or added.
	 */
	public static boolean[] nextBooleanArray() {
		return booleanRecords[booleanReadIndex++];
	}
	
	/** Close the record storage and reset all values to reinitialize next time. */
	public static void closeStore() {
		// Store must be open; calling this with no store open throws a NullPointerException that
		// these handlers do not catch.
		try {
			store.closeRecordStore();
			store = null;
		} catch (RecordStoreNotOpenException e) {
			GfxUtil.onError();
		} catch (RecordStoreException e) {
			GfxUtil.onError();
		}
		
		// Read indices go back to zero so the next load is read from its first array.
		intReadIndex = longReadIndex = stringReadIndex = booleanReadIndex = 0;
		
		// Clearing every list matters because load leaves a list unchanged when its count is 0.
		byteRecords = null;
		shortRecords = null;
		intRecords = null;
		longRecords = null;
		stringRecords = null;
		booleanRecords = null;
	}
}
