/*
 * Mutable record of one whitelist application, created PENDING with a random id. Its status, UUID,
 * reason, reviewer and update time can change afterwards through the setters. WebServer returns
 * these objects through Gson, so every field reaches the JSON, including message, reason and the
 * timestamps, which have no getters.
 */
package com.renteno.data;

import java.util.UUID;

/**
 * 白名单申请
 */
public class Application {

    public enum Status { PENDING, APPROVED, REJECTED }

    private final String id;
    private final String username;
    private String uuid;
    private final String contact;
    private final String contactType;
    private final String message;
    private Status status;
    private String reason;
    private String reviewedBy;
    private final long createdAt;
    private long updatedAt;

    public Application(String username, String contact, String contactType, String message) {
        // This random UUID string is the id the web API takes as a path segment for approve and
        // reject.
        this.id = UUID.randomUUID().toString();
        this.username = username;
        this.contact = contact;
        this.contactType = contactType;
        this.message = message;
        this.status = Status.PENDING;
        this.createdAt = System.currentTimeMillis();
        // updatedAt starts equal to createdAt, and no setter touches it, so a caller changing
        // status has to call setUpdatedAt itself.
        this.updatedAt = createdAt;
    }

    public String getId() { return id; }
    public String getUsername() { return username; }
    public String getUuid() { return uuid; }
    public String getContact() { return contact; }
    public String getContactType() { return contactType; }
    public Status getStatus() { return status; }

    public void setUuid(String uuid) { this.uuid = uuid; }
    public void setStatus(Status status) { this.status = status; }
    public void setReason(String reason) { this.reason = reason; }
    public void setReviewedBy(String reviewedBy) { this.reviewedBy = reviewedBy; }
    public void setUpdatedAt(long updatedAt) { this.updatedAt = updatedAt; }
}
