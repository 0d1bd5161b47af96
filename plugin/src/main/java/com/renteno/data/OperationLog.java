/*
 * Immutable audit entry: managers pass action codes such as ADMIN_ADD or BLACKLIST_ADD, and the
 * timestamp is taken when the entry is built.
 */
package com.renteno.data;

/**
 * 操作日志条目
 */
public class OperationLog {

    private final String action;
    private final String operator;
    private final String target;
    private final String details;
    private final long timestamp;

    public OperationLog(String action, String operator, String target, String details) {
        this.action = action;
        this.operator = operator;
        this.target = target;
        this.details = details;
        this.timestamp = System.currentTimeMillis();
    }
}
