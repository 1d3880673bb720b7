package com.brivanix.kuaiya.remote.login.sns;

import com.brivanix.kuaiya.remote.login.LoginCallback;

/**
 * LoginCallback under the name the SNS login screen implements.
 */
public interface LoginListener extends LoginCallback {
}
