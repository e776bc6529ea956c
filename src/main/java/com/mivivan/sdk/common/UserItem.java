/*
 * Holds one saved account, its name and its password, as the saved-accounts list shows and fills
 * it.
 */
package com.mivivan.sdk.common;

/**
 * 本地保存的账号
 */
public class UserItem {
    public String username;
    public String pwd;

    public UserItem(String username, String pwd) {
        this.username = username;
        this.pwd = pwd;
    }
}
