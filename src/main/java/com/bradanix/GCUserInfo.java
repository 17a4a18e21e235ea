/*
 * Plain holder of user fields returned by GameCaffSDK.getUserInfo; isGuest starts false.
 */
package com.bradanix;

public class GCUserInfo {
    public boolean isGuest = false;
    public int uid;
    public String sid;
    public String uname;
    public String nickname;
}
