/*
 * Implemented by monitor listeners. ReportDispatcher.send finds them by instanceof, ignores the
 * boolean from prepareSend, and calls exactly one of the two follow-ups per send.
 */
package com.tm.storage;

/**
 * A trace whose entries are kept in the database once they were sent: before a message is sent,
 * prepareSend takes the entries not stored yet; after it was sent, onDatabaseChanged stores them;
 * after a failed send, clearPending drops what was taken.
 */
public interface TraceSender {

    boolean prepareSend();

    void onDatabaseChanged(Database db);

    void clearPending();
}
