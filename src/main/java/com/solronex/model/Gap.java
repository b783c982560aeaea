/*
 * Holds one timeline gap: the timeline name, the account, and the ids and timestamps on each side
 * of the gap. The string constants name the matching columns, and GAP_PROJECTION lists all six in
 * one fixed order for queries that read them back. Instances are plain mutable holders, and
 * nothing checks the values stored.
 */
package com.solronex.model;

/**
 * This class is a model class for representing gaps in a timeline.
 */
public class Gap {

    private String timeline;
    private long accountId;
    private long nextId;
    private long prevId;
    private long nextTimestamp;
    private long prevTimestamp;

    public static final String TIMELINE = "timeline";
    public static final String ACCOUNT_ID = "account_id";
    public static final String NEXT_ID = "next_id";
    public static final String PREV_ID = "prev_id";
    public static final String PREV_TIMESTAMP = "prev_timestamp";
    public static final String NEXT_TIMESTAMP = "next_timestamp";

    /**
     * The column order here differs from the constructor's parameter order. The projection lists
     * PREV_TIMESTAMP before NEXT_TIMESTAMP, while the constructor takes nextTimestamp before
     * prevTimestamp. Code that maps a row must match columns by name, not position.
     */
    public static final String[] GAP_PROJECTION = new String[]{TIMELINE,
        ACCOUNT_ID, NEXT_ID, PREV_ID, PREV_TIMESTAMP, NEXT_TIMESTAMP};


    /**
     * Every argument is stored as given. The timeline may be null, and the ids and timestamps may
     * be any long.
     */
    public Gap(String timeline, long account_id, long nextId, long prevId,
        long nextTimestamp, long prevTimestamp) {
        super();
        this.prevId = prevId;
        this.nextId = nextId;
        this.prevTimestamp = prevTimestamp;
        this.nextTimestamp = nextTimestamp;
        this.timeline = timeline;
        this.accountId = account_id;
    }

    public long getAccountId() {
        return accountId;
    }

    public long getNextId() {
        return nextId;
    }

    public long getNextTimestamp() {
        return nextTimestamp;
    }

    public long getPrevId() {
        return prevId;
    }

    public long getPrevTimestamp() {
        return prevTimestamp;
    }

    public String getTimeline() {
        return timeline;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }


    public void setNextId(long nextId) {
        this.nextId = nextId;
    }


    public void setNextTimestamp(long nextTimestamp) {
        this.nextTimestamp = nextTimestamp;
    }


    public void setPrevId(long prevId) {
        this.prevId = prevId;
    }


    public void setPrevTimestamp(long prevTimestamp) {
        this.prevTimestamp = prevTimestamp;
    }


    public void setTimeline(String timeline) {
        this.timeline = timeline;
    }

}
