package org.pjsip.pjsua2.service;

/**
 * Marks the SIP service; SwigSipService keeps its own action names and codes.
 */
public interface SipServiceConstants {
}
