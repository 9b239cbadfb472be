package com.sdk;

import java.util.ArrayList;

/**
 * List of audit log entries, as returned by DeviceLogger.getEntries.
 */
public class LogEntryList extends ArrayList<LogEntry> {
}
