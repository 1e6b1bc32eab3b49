/*
 * The kinds of punishment a record can hold. isBan and isMute group the kinds that keep a player
 * out or silence their chat, and fromString turns stored or synced names back into constants.
 */
package com.dradevan.ban.punish;

import java.util.Locale;

public enum PunishmentType {
    BAN, TEMPBAN, IPBAN, MUTE, TEMPMUTE, KICK, WARN, FREEZE;

    public boolean isBan() {
        return this == BAN || this == TEMPBAN || this == IPBAN;
    }

    public boolean isMute() {
        return this == MUTE || this == TEMPMUTE;
    }

    /**
     * Matches the constant name ignoring case and surrounding spaces. A null, blank or unknown
     * name gives TEMPBAN, the same fallback that loadData and PunishTemplate use, so callers can
     * call name() on the result.
     */
    public static PunishmentType fromString(String name) {
        if (name == null || name.isBlank()) return TEMPBAN;
        try {
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return TEMPBAN;
        }
    }
}
