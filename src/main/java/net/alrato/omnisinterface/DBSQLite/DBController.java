package net.alrato.omnisinterface.DBSQLite;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

//--------------------------------------------------------------
public class DBController {

  private DBResponseThread mDbResponseThread = null;
  private DBInterface mDbInterface = null;
  private final Context mContext;

  //--------------------------------------------------------------
  public DBController(Context context, Handler callbackHandler, String dbaseName, String deviceID) {
    // Order matters: the bundled database is copied before DBInterface starts it, and the response
    // thread exists before any reply arrives.
    mContext = context;

    CheckForLocalDB(dbaseName);

    mDbResponseThread = new DBResponseThread(callbackHandler);
    mDbResponseThread.start();

    Handler.Callback dbResponseCallback = new Handler.Callback() {
      @Override
      public boolean handleMessage(Message msg) {
        // After close() a reply still on its way is dropped
        if (mDbResponseThread != null) mDbResponseThread.addResponse(msg);
        return true;
      }
    };
    // Binds to the constructing thread's Looper, so the constructor must run on a thread that has
    // one. Replies are queued rather than forwarded directly.
    Handler dbResponseCallbackHandler = new Handler(dbResponseCallback);

    //Local database specific -------------------------------------------------
    String dbName = getDbName(dbaseName);
    // deviceID passed into constructor.

    mDbInterface = new DBInterface(context, dbResponseCallbackHandler, dbName, deviceID);
  }

  /**
   * Interrupting ends each worker loop, which exits on InterruptedException from sleep.
   */
  public void close() {
    if (mDbResponseThread != null) {
      mDbResponseThread.interrupt();
      mDbResponseThread = null;
    }
    mDbInterface.close();
  }

  /**
   * On first run only, copies the asset of this name into filesDir/offline/, under the lower-case
   * name that getDbName opens. An existing file is never overwritten, and a missing asset is only
   * logged.
   */
  private void CheckForLocalDB(String dbaseName) {
    String dir = mContext.getFilesDir() + "/offline/";
    String file = dir + dbaseName.toLowerCase();
    File fileToCheck = new File(file);
    if (fileToCheck.exists()) return;//db already exists.

    AssetManager assetManager = mContext.getAssets();
    InputStream insTMP = null;
    OutputStream outTMP = null;
    try {
      insTMP = assetManager.open(dbaseName);

      // copy the database from the asset folder to the app's files
      int size;
      File fileTMP = new File(dir);
      fileTMP.mkdirs();
      outTMP = new FileOutputStream(file);
      // Copies in 1 KB chunks. read returns -1 at the end of the asset.
      byte[] buffer = new byte[1024];
      while ((size = insTMP.read(buffer)) != -1) {
        outTMP.write(buffer, 0, size);
      }
      insTMP.close();
      outTMP.flush();
      outTMP.close();
    } catch (IOException e) {
      Log.w("Scaf " + dbaseName + " not in resources", e.getMessage());
      // A failed copy closes its streams and leaves no partial file, so the next start copies again
      try {
        if (insTMP != null) insTMP.close();
        if (outTMP != null) outTMP.close();
      } catch (IOException ignored) {
      }
      fileToCheck.delete();
    }
  }

  //--------------------------------------------------------------
  private String getDbName(String db) {
    String name;
    String filePath;

    // The database file name is always lowercase.
    db = db.toLowerCase();

    // For example, "Songs.DB" becomes filesDir/offline/songs.db.
    name = mContext.getFilesDir() + "/offline/" + db;
    filePath = mContext.getFilesDir() + "/offline/";
    (new File(filePath)).mkdirs(); // create folder(s) if missing.

    return name;
  }

  /**
   * Renames the caller's fields: retID becomes ID and ULID becomes Request. Comms is always "1",
   * so sync requests are not refused. Throws JSONException if retID, ULID or Params is missing.
   */
  public boolean sendRequest(JSONObject obj) throws JSONException {

    JSONObject object = new JSONObject();
    object.put("ID", obj.get("retID"));
    object.put("Request", obj.get("ULID"));
    object.put("Params", obj.get("Params"));

    object.put("Comms", "1");

    return mDbInterface.dbInterfaceRequest(object.toString());
  }

  //--------------------------------------------------------------
  class DBResponseThread extends Thread {

    private boolean mStopThread = false;
    private final DBRequestQueue gQueue = new DBRequestQueue();
    private Handler mCallbackHandler;
    //--------------------------------------------------------------
    public DBResponseThread(Handler handler) {
      mCallbackHandler = handler;
    }

    //--------------------------------------------------------------
    public synchronized boolean getStopThread() {
      return mStopThread;
    }

    //--------------------------------------------------------------
    public boolean addResponse(Message msg) {
      // A null obj becomes the text "null". An empty string is refused by the queue.
      String pResponse = msg.obj + "";

      return gQueue.addRequest(pResponse);
    }

    //--------------------------------------------------------------
    //Response to Controller needs to be a Message
    private boolean processResponse(String pResponse) {
      // Same shape as the replies DBRequestThread sends: arg1 is 1 and the JSON text is in obj.
      Message msg = Message.obtain();
      msg.arg1 = 1;
      msg.obj = pResponse;
      mCallbackHandler.sendMessage(msg);
      return true;
    }

    //--------------------------------------------------------------
    @Override
    public void run() {
      // The head is removed only after it has been forwarded, so replies keep their order. Polls
      // every 100 ms.
      while (!getStopThread()) {
        String response = gQueue.getRequest0();
        if (response != null) {
          if (processResponse(response)) gQueue.removeRequest0();
        }
        try {
          Thread.sleep(100);
        } catch (InterruptedException ignored) {
          // close() interrupts the thread to stop it
          break;
        }
      }
    }
  }
}
