// Stand-in for the VK SDK's sign-in (a sign-in service, not rebuilt): the login screen's result is
// played by the caller through the result Intent's extras "user_id" and "access_token".
package com.vk.api.sdk.auth;

public class VKAccessToken {
    private final int userId;
    private final String accessToken;
    public VKAccessToken(int userId, String accessToken) { this.userId = userId; this.accessToken = accessToken; }
    public int getUserId() { return userId; }
    public String getAccessToken() { return accessToken; }
}
