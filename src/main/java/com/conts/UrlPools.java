package com.conts;

/**
 * Server addresses of the native client.
 */
public class UrlPools {

    /** Chat picture upload (multipart, file field "file"); SendMessageUtil appends its parameters. */
    public static String mChatUploadImg = "http://up.chatapp.example/msg/img";
}
