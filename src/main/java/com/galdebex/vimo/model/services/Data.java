package com.galdebex.vimo.model.services;

/**
 * Target of the verifyOTP reply. Nothing reads its members, so it has none.
 */
public class Data {
}
