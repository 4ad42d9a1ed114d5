/*
 * A first-in, first-out queue of request strings kept as a singly linked list whose head is
 * request 0. getRequest0 only peeks at the head, and removeRequest0 unlinks it, so a worker can
 * leave an item in place until handling succeeds. Every public method is synchronized, and a
 * boolean flag guards the list inside them.
 */
package net.alrato.omnisinterface.DBSQLite;

//--------------------------------------------------------------
class DBRequestQueue {

  private boolean mQueueMutex = false;
  private sRequest mRequestQueue = null;

  private void lockQueue() {
    // Waits in 100 ms steps while the flag is set.
    while (mQueueMutex) {
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
        e.printStackTrace();
        // Keep the interrupt, so the worker loop still sees it and stops
        Thread.currentThread().interrupt();
      }
    }
    mQueueMutex = true;
  }

  private void unlockQueue() {
    mQueueMutex = false;
  }

  //--------------------------------------------------------------
  public synchronized boolean addRequest(String pRequest) {

    // Rejects an empty string with false, so callers can tell it was not queued.
    if (pRequest.isEmpty()) return false;

    sRequest newRequest;
    lockQueue();
    newRequest = mRequestQueue;

    if (mRequestQueue == null) {
      mRequestQueue = new sRequest();
      newRequest = mRequestQueue;
    } else {
      while (newRequest.next != null) newRequest = newRequest.next;
      newRequest.next = new sRequest();
      newRequest = newRequest.next;
    }
    newRequest.request = pRequest;
    newRequest.next = null;
    unlockQueue();
    return true;
  }

  //--------------------------------------------------------------
  public synchronized String getRequest0() {

    String rtnVal;
    // Returns null on an empty queue, which the worker loops treat as nothing to do.
    if (mRequestQueue == null) return null;

    lockQueue();
    rtnVal = mRequestQueue.request;
    unlockQueue();

    return rtnVal;
  }

  //--------------------------------------------------------------
  public synchronized void removeRequest0() {

    lockQueue();
    if (mRequestQueue != null) {
      mRequestQueue.request = null;
      mRequestQueue = mRequestQueue.next;
    }
    unlockQueue();
  }

  private class sRequest {
    sRequest next;
    String request;
  }

}
