package com.vk.api.sdk;

public final class R {
  private R() {}

  public static final class id {
    public static final int progress = 2131296570;
    public static final int webView = 2131296706;
    private id() {}
  }

  public static final class layout {
    public static final int vk_webview_auth_dialog = 2131492972;
    private layout() {}
  }

  public static final class string {
    public static final int vk_captcha_hint = 2131624174;
    public static final int vk_confirm = 2131624175;
    public static final int vk_retry = 2131624176;
    private string() {}
  }

  public static final class style {
    public static final int VK_Transparent = 2131689876;
    private style() {}
  }
}
