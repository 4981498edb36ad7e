package com.zalvafen.isalehall.net;

/**
 * A push message as MainActivity's dealPush methods take it.
 */
public class PushMessage {
}
