/*
 * Runs the game's MIDlet: it starts the game, reads the application properties and keeps a small
 * user record in the record store. startApp shows a first Game canvas and starts a worker thread.
 * That thread reads the properties (loading the stored record first), builds the request URL, then
 * runs the game loop until it quits. Saved state is written as length-prefixed strings plus a long
 * and an int, then enciphered in 8-byte blocks; loading reverses those steps. The same block
 * cipher also hides part of the subscriber id inside the request URL.
 */
package game.playw.commandos;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import game.Game;

public class Mid extends MIDlet
  implements Runnable
{
  public Display display;
  public Thread thread;
  public static Mid instance;
  public static String appVersion;
  public static Game canvas;
  public static String subscriberId = "";
  public static String userName = "";
  public static String userToken = "";
  public static String sourceCountry = "";
  public static String sourceId = "";
  public static String rapsCode = "";
  public static String operation;
  public static String serviceId = "";
  public static String mgInfoUrl = "";
  public static String extendedData = "";
  public static boolean gmgEnabled = false;
  public static String gmgMode = "";
  public static String gmgUrl = "";
  public static long timestamp = 0L;
  public static String pwCu;
  public static String pgServer;
  public static String requestUrl;
  public static boolean tabSupported = false;
  public static boolean newlineSupported = false;
  public static boolean onlineEnabled = true;
  public static boolean extraEnabled = false;
  public static boolean soundOn;
  /**
   * indices and the three language arrays each hold five entries, and operatorIndex is either -1
   * or a value 0 to 4 set by detectOperatorIndex.
   */
  public static short[] indices = { 0, 1, 2, 3, 4 };
  public static final String[] languageKeys = { "LANGUAGE", "LANGUE", "SPRACHE", "LINGUA", "IDIOMA" };
  public static final String[] languageNames = { "ENGLISH", "FRANÇAIS", "DEUTSCH", "ITALIANO", "ESPAÑOL" };

  public static String[] languageCodes = { "en", "fr", "de", "it", "es" };
  /**
   * -1 means no index is known yet; it is stored with the user record so detection runs only while
   * it stays -1.
   */
  public static int operatorIndex = -1;
  // key placeholder
  public static int[] cipherKey = { 0, 0, 0, 0 };

  public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
  }

  public final void quit() {
	  try {
		  destroyApp(true); notifyDestroyed();
	  } catch (MIDletStateChangeException e) {
		  e.printStackTrace();
	  }
  }

  public void pauseApp()
  {
    // canvas is null between startApp clearing it and run creating the real one, so the check
    // avoids a null call during that gap.
    if (canvas != null)
      canvas.hideNotify();
  }

  public void startApp()
  {
    // The instance guard makes the setup run only on the first start; later resumes just show the
    // current canvas again.
    if (instance == null) {
      display = Display.getDisplay(this);
      canvas = new Game();
      Game.started = false;
      display.setCurrent(canvas);
      canvas.repaint();
      // Clearing canvas makes run build a fresh Game after the properties are read, while the
      // first one stays on screen until then.
      canvas = null;
      // instance must be set before the thread starts, because readAppProperties reads properties
      // through it.
      instance = this;
      display = Display.getDisplay(this);
      thread = new Thread(this);
      thread.start();
    }
    if (canvas != null)
      display.setCurrent(canvas);
    
  }

  public void run()
  {
    readAppProperties();
    if (canvas == null) {
      canvas = new Game();
      display.setCurrent(canvas);
    }
    // runGame blocks this worker thread until the game ends, and then the MIDlet is destroyed.
    canvas.runGame();
    quit();
  }

  public static void saveState()
  {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // Field order here (name, token, timestamp, operatorIndex) must match the reads in
      // loadState.
      out.write(encodeString(userName));
      out.write(encodeString(userToken));
      out.writeLong(timestamp);
      out.writeInt(operatorIndex);
      writeRecordStream("ud", bytes);
      out.close();
      bytes.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void loadState() {
	  try {
		  // A null stream means the store could not be opened or read, and it is handled like a
		  // first run.
		  DataInputStream in = openRecordInput("ud");
		  if (in != null) {
			  userName = readString(in);
			  userToken = readString(in);
			  timestamp = in.readLong();
			  operatorIndex = in.readInt();
		  } else {
			  subscriberId = "";
			  userName = "";
			  userToken = "";
			  // Defaults are saved at once, so the next load finds a record stamped with the time
			  // of that first run.
			  timestamp = System.currentTimeMillis();
			  operatorIndex = -1;
			  saveState();
		  }
	  } catch (Exception e) {
		  subscriberId = "";
		  userName = "";
		  userToken = "";
		  timestamp = System.currentTimeMillis();
		  operatorIndex = -1;
		  saveState();
	  }
  }

  public static void readAppProperties()
  {
    appVersion = instance.getAppProperty("MIDlet-Version");
    // loadState runs before zedid is read because its fallback clears subscriberId; the property
    // read after it keeps that value in place.
    loadState();
    subscriberId = instance.getAppProperty("zedid");
    if (subscriberId == null)
      subscriberId = "";
    pwCu = instance.getAppProperty("pw_cu");
    if (pwCu == null)
      pwCu = "NONE";
    gmgMode = instance.getAppProperty("GMG-Mode");
    if (gmgMode == null)
      gmgMode = "";
    gmgUrl = instance.getAppProperty("GMG-URL");
    if (gmgUrl == null)
      gmgUrl = "";
    // GMG is on only when the mode is exactly on, ON or On and a non-empty URL is given.
    gmgEnabled = (((gmgMode.equals("on")) || (gmgMode.equals("ON")) || (gmgMode.equals("On"))) && (!gmgUrl.equals("")));
    serviceId = instance.getAppProperty("serviceid");
    if (serviceId == null)
      serviceId = "2";
    pgServer = instance.getAppProperty("pg_server");
    String flags = instance.getAppProperty("sflags");
    sourceId = instance.getAppProperty("sourceid");
    if (sourceId == null)
      sourceId = "";
    sourceCountry = instance.getAppProperty("sourcecountry");
    if (sourceCountry == null)
      sourceCountry = "";
    rapsCode = instance.getAppProperty("rapscode");
    if (rapsCode == null)
      rapsCode = "";
    extendedData = instance.getAppProperty("optextendeddata");
    if (extendedData == null)
      extendedData = "";
    mgInfoUrl = instance.getAppProperty("mginfourl");
    if (mgInfoUrl == null)
      mgInfoUrl = "WWW.GAMES.EXAMPLE";
    operation = instance.getAppProperty("zggwoperation");
    if (operation == null)
      operation = "5";
    // In sflags, only characters 1 and 2 are read, and each is true only when it is '1'; shorter
    // strings leave both flags false.
    if ((flags != null) && (flags.length() >= 3)) {
      newlineSupported = flags.charAt(1) == '1';
      extraEnabled = flags.charAt(2) == '1';
    }
    if (pgServer == null)
      onlineEnabled = false;
    tabSupported = true;
    // GMG overrides the flags above, turning on online mode and newline support even without
    // pg_server.
    if (gmgEnabled) {
      onlineEnabled = true;
      newlineSupported = true;
    }
    if (gmgEnabled) {
      requestUrl = gmgUrl;
      mgInfoUrl = gmgUrl;
    } else {
      requestUrl = buildRequestUrl(buildPageUrl(1));
    }
    // This must run after newlineSupported and tabSupported are final, since it drops menu entries
    // based on them.
    filterMapRows();
    if ((operatorIndex == -1) && (detectOperatorIndex() != -1))
      saveState();
  }

  public static String buildRequestUrl(String url) {
	  StringBuffer builder = new StringBuffer();
	  builder.append(operation);
	  builder.append('&');
	  builder.append(149);
	  builder.append('&');
	  // The first three characters of the subscriber id stay as they are; the rest is read as hex,
	  // enciphered and written back as uppercase hex. For example, "044A1B2" keeps "044", turns
	  // "A1B2" into 2 bytes, pads them to one block and appends 16 hex characters.
	  if ((subscriberId != null) && (subscriberId.length() >= 3)) {
		  builder.append(subscriberId.substring(0, 3));
		  builder.append(toHex(encrypt(hexToBytes(subscriberId.substring(3))), false));
	  }
	  // Each field is separated by '&' even when it is empty, so positions stay fixed; empty
	  // fields show up as two '&' in a row.
	  builder.append('&');
	  if (rapsCode != null)
		  builder.append(rapsCode);
	  builder.append('&');
	  if (sourceId != null)
		  builder.append(sourceId);
	  builder.append('&');
	  if (sourceCountry != null)
		  builder.append(sourceCountry);
	  builder.append('&');
	  builder.append(serviceId);
	  builder.append('&');
	  if (extendedData != null)
		  builder.append(extendedData);

	  String newUrl = url + "?" + builder.toString();
	  System.out.println(newUrl);
	  return newUrl;
  }

  public static byte[] hexToBytes(String hexData) {
    // Two hex digits make one byte, and an odd trailing digit is ignored: "0AFF" gives {10, -1}. A
    // non-hex pair makes Integer.parseInt throw NumberFormatException.
    byte[] bytes = new byte[hexData.length() / 2];

    for (int i = 0; i < bytes.length; i++)
    {
      int j = i * 2;
      bytes[i] = (byte)Integer.parseInt(hexData.substring(j, j + 2), 16);
    }
    return bytes;
  }

  public static void filterMapRows() {
    // The new length drops one slot for each disabled character kind. For example, 5 entries with
    // tab supported but newline not gives 4.
    int i = Game.menus[0].length;
    if (!newlineSupported)
      i--;
    if (!tabSupported)
      i--;
    short[] array = new short[i];
    int k = 0;

    for (int j = 0; j < Game.menus[0].length; j++)
      if ((newlineSupported) || (Game.menus[0][j] != '\n'))
        if ((tabSupported) || (Game.menus[0][j] != '\t'))
        {
          array[(k++)] = Game.menus[0][j];
        }
    Game.menus[0] = array;
  }

  public static String buildPageUrl(int requestType) {
	  StringBuffer builder = new StringBuffer("http://");
	  builder.append(pgServer);
	  builder.append("/pg/");
	  // Type 0 gives the path /pg/miv3 and type 1 gives /pg/dg; any other value leaves the URL
	  // ending in /pg/.
	  switch (requestType) {
	  case 0: 
		  builder.append("miv3");
		  break;
	  case 1: 
		  builder.append("dg");
	  }

	  return builder.toString();
  }

  public static int detectOperatorIndex() {
	  int i = -1;
	  if ((subscriberId != null) && (subscriberId.length() >= 3)) {
		  // The first three characters must be digits or parseInt throws; "044" parses to 44,
		  // which maps to index 0.
		  int j = Integer.parseInt(subscriberId.substring(0, 3));
		  switch (j) {
		  case 1:
		  case 27:
		  case 44:
		  case 353:
			  i = 0;
			  operatorIndex = i;
			  break;
		  case 33:
			  i = 1;
			  operatorIndex = i;
			  break;
		  case 34:
			  i = 4;
			  operatorIndex = i;
			  break;
		  case 49:
			  i = 2;
			  operatorIndex = i;
			  break;
		  case 39:
			  i = 3;
			  operatorIndex = i;
			  break;
		  }
		  // A prefix with no case leaves operatorIndex as it was and returns it.
		  return operatorIndex;
	  }
	  return i;
  }

  public static void writeRecordStream(String recordName, ByteArrayOutputStream bytes) {
	  writeRecordBytes(recordName, bytes.toByteArray());
	  try {
		  bytes.close();
	  } catch (IOException e) {
		  e.printStackTrace();
	  }
  }

  public static void writeRecordBytes(String recordName, byte[] data)
  {
    try {
      RecordStore store = RecordStore.openRecordStore(recordName, true);
      // Every existing record is deleted first, so the store holds only the one record just
      // written.
      RecordEnumeration records = store.enumerateRecords(null, null, false);
      while (records.hasNextElement())
        store.deleteRecord(records.nextRecordId());
      data = encrypt(data);
      store.addRecord(data, 0, data.length);
      store.closeRecordStore();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static DataInputStream openRecordInput(String recordName) {
    try {
      // Opening without create makes a missing store throw, which gives null; only the first
      // record is read and decrypted.
      RecordStore store = RecordStore.openRecordStore(recordName, false);
      RecordEnumeration records = store.enumerateRecords(null, null, false);
      ByteArrayInputStream bytes = new ByteArrayInputStream(decrypt(records.nextRecord()));
      DataInputStream in = new DataInputStream(bytes);
      // The stream reads from a byte array in memory, so it can still be read after the store is
      // closed.
      store.closeRecordStore();
      return in;
    } catch (Exception e) {
    }
    return null;
  }

  public static String readString(DataInputStream in) {
    try {
      // The length byte is read as signed, and zero or negative gives an empty string.
      int length = in.readByte();
      if (length <= 0)
        return "";
      byte[] bytes = new byte[length];
      for (int j = 0; j < length; j++) {
        bytes[j] = in.readByte();
      }
      return new String(bytes);
    } catch (Exception e) {
      return "";
    }
  }

  public static byte[] encodeString(String s)
  {
    // The result is one length byte followed by the bytes in the platform default encoding: "abc"
    // becomes {3, 'a', 'b', 'c'}.
    byte[] bytes = s.getBytes();
    byte[] record = new byte[bytes.length + 1];
    record[0] = (byte)bytes.length;
    for (int j = 0; j < bytes.length; j++) {
      record[j + 1] = bytes[j];
    }

    return record;
  }
  
  // Pads to whole 8-byte blocks with zeros and enciphers each block.
  public static final byte[] encrypt(byte[] input) {
	  // Rounds up to whole blocks: 13 bytes give 2 blocks and 16 output bytes, and empty input
	  // gives an empty array.
	  int blockCount = input.length / 8;
	  if (input.length % 8 > 0) {
		  blockCount++;
	  }
	  byte[] padded = new byte[blockCount * 8];
	  byte[] output = new byte[padded.length];
	  System.arraycopy(input, 0, padded, 0, input.length);
	  for (int counter = 0; counter < blockCount; counter++) {
		  System.arraycopy(processBlock(padded, counter * 8, false), 0, output, counter * 8, 8);
	  }
	  return output;
  }
  
  // XTEA round function over one little-endian 8-byte block, 32 cycles.
  public static final byte[] processBlock(byte[] input, int offset, boolean decrypt) {
	  // The top byte is not masked, because the shift by 24 pushes out any sign extension.
	  int i = input[offset++] & 0xff | ((input[offset++] & 0xff) << 8) | ((input[offset++] & 0xff) << 16) | (input[offset++] << 24);
	  int j = input[offset++] & 0xff | ((input[offset++] & 0xff) << 8) | ((input[offset++] & 0xff) << 16) | (input[offset] << 24);
	  int counter = 32;
	  if (!decrypt) {
		  int sum = 0;
		  while (counter-- > 0) {
			  i += (j << 4 ^ j >> 5) + j ^ sum + cipherKey[sum & 3];
			  sum -= 1640531527;
			  j += (i << 4 ^ i >> 5) + i ^ sum + cipherKey[sum >> 11 & 3];
		  }
	  } else {
		  // The decrypt loop starts sum at the value the encrypt loop reaches after its 32 steps.
		  // It then undoes the halves in reverse order, j before i.
		  int sum = -957401312;
		  while (counter-- > 0) {
			  j -= (i << 4 ^ i >> 5) + i ^ sum + cipherKey[sum >> 11 & 3];
			  sum += 1640531527;
			  i -= (j << 4 ^ j >> 5) + j ^ sum + cipherKey[sum & 3];
		  }
	  }
	  byte[] output = new byte[8];
	  // The halves are written back little-endian, in the same layout they were read in.
	  output[0] = (byte)i;
	  output[1] = (byte)(i >>> 8);
	  output[2] = (byte)(i >>> 16);
	  output[3] = (byte)(i >>> 24);
	  output[4] = (byte)j;
	  output[5] = (byte)(j >>> 8);
	  output[6] = (byte)(j >>> 16);
	  output[7] = (byte)(j >>> 24);
	  return output;
  }
  
  public static byte[] decrypt(byte[] input) {
	  byte[] output = new byte[input.length];
	  // Only whole blocks are processed, which fits encrypt's output, whose length is always a
	  // multiple of 8.
	  int counter = input.length / 8;
	  for (int block = 0; block < counter; block++) {
		  System.arraycopy(processBlock(input, block * 8, true), 0, output, block * 8, 8);
	  }
	  return output;
  }
  
  public static final String toHex(byte[] input, boolean separate) {
	  StringBuffer hex = new StringBuffer(input.length * 2);
	  for (int counter = 0; counter < input.length; counter++) {
		  int value = input[counter] & 0xff;
		  // Values below 16 get a leading zero, so each byte always takes two digits: 10 becomes
		  // "0A" and -1 becomes "FF".
		  if (value < 16) {
			  hex.append('0');
		  }
		  hex.append(Integer.toHexString(value));
		  if (separate) {
			  // With separate set, a space follows every byte, including the last one.
			  hex.append(' ');
		  }
	  }
	  return hex.toString().toUpperCase();
  }
  
  public static char mapKeyCode(int value) {
    // Each listed negative key code maps to a small control character, with -16 and -8 both giving
    // a tab. Any other code gives a backspace.
    switch (value) {
    case -1:
      return '\005';
    case -2:
      return '\006';
    case -3:
      return '\003';
    case -4:
      return '\004';
    case -5:
      return '\002';
    case -6:
      return '\0';
    case -16:
    case -8:
      return '\t';
    case -7:
      return '\001';
    }
    return '\b';
  }
}
