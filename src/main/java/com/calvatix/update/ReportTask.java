/*
 * Background job that sends one report command through ReportSender. UpdateHandler schedules it
 * after repeated checksum failures, and any exception is printed so none escapes run.
 */
package com.calvatix.update;

import com.calvatix.update.net.ReportSender;

final class ReportTask implements Runnable {
    final UpdateImpl owner;
    private final String command;

    ReportTask(UpdateImpl owner, String command) {
        this.owner = owner;
        this.command = command;
    }

    @Override
    public final void run() {
        try {
            new ReportSender().send(this.command, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
