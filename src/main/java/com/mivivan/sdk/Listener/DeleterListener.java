/*
 * Callback given the UserItem of a locally saved account to remove.
 */
package com.mivivan.sdk.Listener;

import com.mivivan.sdk.common.UserItem;

/**
 * 删除本地保存的账号
 */
public interface DeleterListener {
    void delete(UserItem userItem);
}
