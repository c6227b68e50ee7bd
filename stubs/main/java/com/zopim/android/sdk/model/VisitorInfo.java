// Stand-in for the Zopim support chat SDK (a chat service, not rebuilt): keeps the visitor it is
// given; its chat screen is an empty Activity.
package com.zopim.android.sdk.model;

public class VisitorInfo {
    public final String name, email, phoneNumber;

    private VisitorInfo(Builder b) { name = b.name; email = b.email; phoneNumber = b.phoneNumber; }

    public static class Builder {
        private String name, email, phoneNumber;
        public Builder name(String name) { this.name = name; return this; }
        public Builder email(String email) { this.email = email; return this; }
        public Builder phoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber; return this; }
        public VisitorInfo build() { return new VisitorInfo(this); }
    }
}
