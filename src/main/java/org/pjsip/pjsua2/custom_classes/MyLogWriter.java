/*
 * Sends every pjsua2 log entry's message to standard output.
 */
package org.pjsip.pjsua2.custom_classes;

import org.pjsip.pjsua2.LogEntry;
import org.pjsip.pjsua2.LogWriter;

public class MyLogWriter extends LogWriter {

    @Override
    public void write(LogEntry entry)
    {

        System.out.println(entry.getMsg());
    }

}
