/*
 * Lets a request run directly, with the caller choosing whether to reply.
 */
package net.alrato.omnisinterface.DBSQLite;

//--------------------------------------------------------------
interface CallbackInterface {
  boolean callback(String pRequest, boolean pCallback);
}
