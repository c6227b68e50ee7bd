package org.pjsip.pjsua2.custom_classes;

/**
 * Holds one contact's fields; nothing here fills in or checks them.
 */
class Contact {
    String name;
    String sipAddress;

    String phone;
    String login;
}
