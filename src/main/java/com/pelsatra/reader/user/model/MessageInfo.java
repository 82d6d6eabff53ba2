/*
 * Plain data holder for one user message, filled field by field, with no logic of its own.
 */
package com.pelsatra.reader.user.model;

/**
 * A user message as the server sends it (ApiParser.parseMessage).
 */
public class MessageInfo {
    public int id;
    public String title;
    public int senderId;
    public int receiverId;
    public int msgId;
    public int type;
    public int status;
    public int addTime;
    public String content;
    public String url;
    public String path;
}
