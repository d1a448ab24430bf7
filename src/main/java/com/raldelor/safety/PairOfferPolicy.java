/*
 * Static checks for pairing offers: ids are exactly 43 characters of [A-Za-z0-9_-], and a QR needs
 * the v1 type, a token equal to the id, and an expiry at most 180 s ahead.
 */
package com.raldelor.safety;

public final class PairOfferPolicy {
    private PairOfferPolicy() {}
    public static boolean validId(String value) { return value != null && value.matches("[A-Za-z0-9_-]{43}"); }
    public static boolean validQr(String type, String id, String token, long expires, long now) {
        return "az-safety-pair-v1".equals(type) && validId(id) && id.equals(token) && now > 0
                && expires > now && expires - now <= 180_000L;
    }
}
