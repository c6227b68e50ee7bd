// Stand-in for the VK SDK's sign-in (a sign-in service, not rebuilt): the login screen's result is
// played by the caller through the result Intent's extras "user_id" and "access_token".
package com.vk.api.sdk.auth;

public enum VKScope {
    PHONE, EMAIL, OFFLINE
}
