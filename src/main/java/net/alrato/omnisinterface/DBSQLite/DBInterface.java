/*
 * Runs database requests on a single worker thread. dbInterfaceRequest queues a JSON request
 * string. The thread's loop logs on to the database once, then takes the queue head, dispatches on
 * its Request name to the DBSQLite object, and posts a JSON reply to the handler given at
 * construction. The reply holds ResultSet, Info with ErrorCode and ErrorText, and the request's
 * ID. A request leaves the queue only after it has been handled, and close() interrupts the thread
 * to end the loop.
 */
package net.alrato.omnisinterface.DBSQLite;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

//--------------------------------------------------------------
public class DBInterface {
  /**
   * Counts down by one each loop pass while positive, and run() resets it to zero. While it is
   * above zero, any request whose name is not in the fixed list, syncinit and sync included, gets
   * a timeout error instead of running.
   */
  public int mInTimeout;
  public Context mContext;
  private DBRequestThread mDbRequestThread;

  //--------------------------------------------------------------
  public DBInterface(Context context, Handler callbackHandler, String dbaseName, String deviceID) {
    mContext = context;
    mDbRequestThread = new DBRequestThread(callbackHandler, dbaseName, deviceID, this);
    mDbRequestThread.start();
  }
  //--------------------------------------------------------------
  public void close() {
    if (mDbRequestThread != null) {
      mDbRequestThread.interrupt();
      mDbRequestThread = null;
    }
  }

  //--------------------------------------------------------------
  public boolean dbInterfaceRequest(String request) {
    return mDbRequestThread.addRequest(request);
  }

  //--------------------------------------------------------------
  class DBRequestThread extends Thread implements CallbackInterface {
    private boolean mStopThread = false;
    private final DBRequestQueue gQueue = new DBRequestQueue();
    private DBSQLite database = null;
    private final Handler mCallbackHandler;
    private String mDbaseName;
    public final DBInterface mDBInterface;
    //--------------------------------------------------------------
    public DBRequestThread(Handler handler, String dbaseName, String deviceID, DBInterface dbInterface) {
      mCallbackHandler = handler;
      mDbaseName = dbaseName;
      mDBInterface = dbInterface;
      // The thread passes itself to DBSQLite as a CallbackInterface, so requests can also reach
      // processRequest without going through the queue.
      database = new DBSQLite(this, deviceID, this);
    }

    //--------------------------------------------------------------
    public synchronized boolean getStopThread() {
      return mStopThread;
    }

    //--------------------------------------------------------------
    private boolean returnResult(String pRequest, boolean pCallback) throws JSONException {
      JSONObject id = null;
      String request = null;
      String params = null;
      int comms = 0;

      JSONObject obj = null;
      try {
        obj = new JSONObject(pRequest);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      if (obj != null) {
        try {
          // ID is only read as a JSON object; a string or number there leaves id null, and the
          // reply then has no ID key, because org.json put with null removes it.
          id = obj.getJSONObject("ID");
        } catch (JSONException ignored) {
        }
        try {
          request = obj.getString("Request");
        } catch (JSONException ignored) {
        }
        try {
          params = obj.getString("Params");
        } catch (JSONException ignored) {
        }
        try {
          // org.json turns a numeric string into an int, so "Comms":"1" gives 1; a missing or
          // non-numeric Comms stays 0 and blocks syncinit and sync.
          comms = obj.getInt("Comms");
        } catch (JSONException ignored) {
        }
      }

      JSONObject objResponse = new JSONObject();
      JSONObject resultSet = null;
      try {
        if (request == null) {
          Log.d("OMNIS_INTERFACE", "DBInterface Request Thread: Returned request is null.");
        } else if (request.compareTo("terminate") == 0) {
          // Ends the run loop; the request gets no reply
          mStopThread = true;
          // Returning false keeps the terminate request at the queue head; the loop ends anyway
          // because the stop flag is now set.
          return false;
        } else if (request.compareTo("execute") == 0) {
          database.execute(params);
        } else if (request.compareTo("selectfetch") == 0) {
          database.selectFetch(params);
        } else if (request.compareTo("selecttables") == 0) {
          database.selectTables(params);
        } else if (request.compareTo("selectcolumns") == 0) {
          database.selectColumns(params);
        } else if (request.compareTo("selectindexes") == 0) {
          database.selectIndexes(params);
        } else if (request.compareTo("fetch") == 0) {
          database.fetch(params);
        } else if (request.compareTo("insert") == 0) {
          database.insert(params);
        } else if (request.compareTo("update") == 0) {
          database.update(params);
        } else if (request.compareTo("delete") == 0) {
          database._delete(params);
        } else if (request.compareTo("response") == 0) {
          database.syncResponse(params);
        } else if (mInTimeout > 0) {
          database.setError(-1, "Request cancelled due to timeout");
        } else {
          if (request.compareTo("syncinit") == 0) {
            if (comms != 0) {
              database.syncInit(params);
            } else {
              database.setError(-1, "No connection to synchronisation server");
            }
          } else if (request.compareTo("sync") == 0) {
            if (comms != 0) {
              database.sync(params);
            } else {
              database.setError(-1, "No connection to synchronisation server");
            }
          }
        }
        // Skipped when a database call throws, so the reply's ResultSet key is then absent.
        resultSet = database.getResultSet();
      }//end of try
      catch (Exception e) {
        database.setError(-1, e.getMessage());
      }
      // The reply is always built, even for a null or unparsable request.
      objResponse.put("ResultSet", resultSet);
      JSONObject objInfoData = new JSONObject();
      objInfoData.put("ErrorCode", database.getErrorCode());
      objInfoData.put("ErrorText", database.getErrorText());
      objResponse.put("Info", objInfoData);
      objResponse.put("ID", id);

      String responseString = objResponse.toString();
      // When pCallback is false the reply is built but not sent, and the method still returns
      // true.
      if (pCallback) {
        Message msg = Message.obtain();
        msg.arg1 = 1;
        msg.obj = responseString;
        mCallbackHandler.sendMessage(msg);
      }
      return true;
    }

    //--------------------------------------------------------------
    public boolean addRequest(String request) {
      return gQueue.addRequest(request);
    }

    //--------------------------------------------------------------
    public boolean processRequest(String pRequest, boolean pCallback) {
      boolean rtnVal = false;
      try {
        // A JSONException while building the reply yields false, so run() leaves the request
        // queued and tries it again on the next pass.
        rtnVal = returnResult(pRequest, pCallback);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      return rtnVal;
    }

    //--------------------------------------------------------------
    @Override
    public void run() {
      // Logs on to the database on the worker thread itself, before any queued request is taken.
      database.logon(mDbaseName);
      mInTimeout = 0;//Add this field to JSON request?
      while (!getStopThread()) {
        String request = gQueue.getRequest0();
        if (request != null) {
          // Handles at most one request per pass, with a 10 ms sleep after each pass.
          if (processRequest(request, true)) {
            gQueue.removeRequest0();
          }
        }
        try {
          Thread.sleep(10);
        } catch (InterruptedException ignored) {
          // close() interrupts the thread to stop it
          break;
        }
        if (mInTimeout > 0) {
          mInTimeout--;
        }
      }
    }

    //--------------------------------------------------------------
    @Override
    public boolean callback(String pRequest, boolean pCallback) {
      // Runs the request at once on the calling thread, alongside whatever the loop is doing.
      return processRequest(pRequest, pCallback);
    }
  }
}
