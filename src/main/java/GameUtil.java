/*
 * Static helpers shared by the game: a text table looked up by id, image loading that yields null
 * on failure, a non-negative random number source, and saving or reading one byte record in a
 * named RecordStore. soundOn, frame and counter are public fields for other classes to read and
 * write. Cell.drawFront uses frame to choose a band of the fire strip.
 */
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Utility class: texts, image loading, random numbers and record storage.
 */
public final class GameUtil {

  public static boolean soundOn;
  public static byte frame;

  public static int counter = 0;

  /**
   * Ids into texts in menu order: Start Game, Continue, Option, Help, About, Quit.
   */
  public static final short[] menuItems = {
      0, 1, 4, 2, 5, 7};

  //text ids of the names
  public static final short[] nameTextIds = {
      31, 32, 33, 34};

  //texts

  private static String[] texts = {
      "Start Game", "Continue", "Help", "Rank", "Option", "About", "", "Quit",
      "Playforge is a professional company which deals in mobile games and other mobile products, you can find the best and cheapest games here which can make your game experience much more wonderful, each game is selected carefully by our professional staffs in order to make you satisfied. If you have any questions or suggestions, please login our website www.playforge.example to find the answers or email us at support@playforge.example, we will be always there and waiting for you!",
      "HELP\nUnit Positioning:\n5/ok = confirm\n7 = rotate\n\nGame Controls:\n2/up = Move up\n8/down = Move down\n4/left = Move left\n6/right =Move right\n\n5/ok = Shoot",
      "使用规则",
      "操作方法", "客服信息", "", "", "",
      "",
      "Sound", "Load...", "OK", "Cancel", "请输入姓名：", "选择", "Back", "", "On", "Off", "",
      "", "",
      "",
      "Gorilla", "Rocketan", "BigBull", "Zen", ""
  };

  public static final String getText(int textID) {
    // An id outside the table throws ArrayIndexOutOfBoundsException.
    return texts[textID];
  }

  public static final Image loadImage(String name) {
    Image image = null;
    try {
      // Any failure is swallowed, so a missing or unreadable resource gives null to the caller.
      image = Image.createImage(name);
    }
    catch (Exception ex) {
    }
    return image;
  }

  private static Random random = new Random();

  /** returns Positive random n */
  public static int random() {
    // The left shift drops the sign bit and the unsigned right shift brings in a zero, giving 0 to
    // Integer.MAX_VALUE. For example, -1 becomes 0x7FFFFFFF.
    return (random.nextInt() << 1) >>> 1;
  }

  public static final byte[] accessRecord(boolean get, byte[] record,
                                          String name) {
    byte[] newRecord = null;
    // get true reads and get false writes; a write with no data returns at once.
    if (record == null && !get) {
      return null;
    }
    if (!get) {
      try {
        // Deleting first normally leaves the reopened store empty, so a write takes the addRecord
        // branch. setRecord on record 1 is reached only if the delete failed and records remain.
        RecordStore.deleteRecordStore(name);
      }
      catch (Exception recordStoreNotOpenException) {
      }
    }
    try {
      // Any RecordStore exception is swallowed: a read then returns null, and a write returns null
      // in every case because newRecord is set only on reads.
      RecordStore record_store = RecordStore.openRecordStore(name, true);
      if (record_store.getNumRecords() == 0) {
        if (!get) {
          record_store.addRecord(record, 0, record.length);
        }
      }
      else if (get) {
        newRecord = record_store.getRecord(1);
      }
      else {
        record_store.setRecord(1, record, 0, record.length);
      }

      record_store.closeRecordStore();
    }
    catch (Exception recordStoreException) {
    }
    return newRecord;
  }

  public GameUtil() {
  }
}
