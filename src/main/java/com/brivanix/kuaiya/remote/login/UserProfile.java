package com.brivanix.kuaiya.remote.login;

/**
 * The account a sign-in platform reported.
 */
public class UserProfile {
    public String userId;
    public String nickname;
    public int platformType;
}
