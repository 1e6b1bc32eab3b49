/*
 * Holds one configurable punishment preset and picks the action for a player's next offense
 * against it. The constructor replaces missing values with defaults: category "Gameplay", an empty
 * description, the BARRIER icon, type TEMPBAN, and the name as reason. It also copies the
 * escalation list. resolveForOffense turns a prior-offense count into a step, and PunishGui calls
 * it both to preview a button and to execute it.
 */
package com.dradevan.ban.punish;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;

/** A configurable punishment preset with ordered escalation steps for repeat offenders. */
public final class PunishTemplate {

    /**
     * offense is the offense number this step applies to, compared against prior offenses plus
     * one. durationSeconds is a Long, so it can hold null.
     */
    public static final class EscalationStep {
        private final int offense;
        private final PunishmentType type;
        private final Long durationSeconds;
        private final String label;

        public EscalationStep(int offense, PunishmentType type, Long durationSeconds, String label) {
            this.offense = offense;
            this.type = type;
            this.durationSeconds = durationSeconds;
            this.label = label;
        }

        public int getOffense() {
            return offense;
        }

        public PunishmentType getType() {
            return type;
        }

        public Long getDurationSeconds() {
            return durationSeconds;
        }

        public String getLabel() {
            return label;
        }
    }

    private final String id;
    private final String name;
    private final String category;
    private final String description;
    private final Material icon;
    private final PunishmentType defaultType;
    private final Long defaultDurationSeconds;
    private final String reason;
    private final boolean silent;
    private final List<EscalationStep> escalations;

    public PunishTemplate(String id, String name, String category, String description, String iconName,
            PunishmentType defaultType, Long defaultDurationSeconds, String reason, boolean silent,
            List<EscalationStep> escalations) {
        this.id = id;
        this.name = name;
        this.category = category != null ? category : "Gameplay";
        this.description = description != null ? description : "";
        // matchMaterial gives null for an unknown name, and that case falls back to BARRIER as
        // well.
        Material mat = Material.matchMaterial(iconName != null ? iconName : "BARRIER");
        this.icon = mat != null ? mat : Material.BARRIER;
        this.defaultType = defaultType != null ? defaultType : PunishmentType.TEMPBAN;
        this.defaultDurationSeconds = defaultDurationSeconds;
        // Because PunishGui counts prior offenses by reason, templates that share a reason also
        // share an offense count.
        this.reason = reason != null ? reason : name;
        this.silent = silent;
        // List order matters, because the last element is the fallback step.
        this.escalations = escalations != null ? new ArrayList<>(escalations) : new ArrayList<>();
    }

    /** Resolve the escalation step for a player's prior offense count. */
    public EscalationStep resolveForOffense(int priorOffenses) {
        // A template with no steps yields a synthetic step 1 built from the defaults, labelled
        // with the formatted default duration.
        if (escalations.isEmpty()) {
            return new EscalationStep(1, defaultType, defaultDurationSeconds, PunishmentRecord.formatDuration(defaultDurationSeconds));
        }
        // With steps for offenses 1, 2 and 3, a prior count of 1 targets 2 and picks step 2, while
        // a prior count of 5 targets 6, finds no match and gets the last element. The first match
        // wins when offense numbers repeat.
        int target = priorOffenses + 1;
        // Falls back to the last step when no step matches the exact offense number.
        EscalationStep chosen = escalations.get(escalations.size() - 1);
        for (EscalationStep step : escalations) {
            if (step.getOffense() == target) {
                chosen = step;
                break;
            }
        }
        return chosen;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public String getDescription() {
        return description;
    }

    public Material getIcon() {
        return icon;
    }

    public PunishmentType getDefaultType() {
        return defaultType;
    }

    public Long getDefaultDurationSeconds() {
        return defaultDurationSeconds;
    }

    public String getReason() {
        return reason;
    }

    public boolean isSilent() {
        return silent;
    }

    /**
     * This is the internal list itself, so changes made through it also change what
     * resolveForOffense returns.
     */
    public List<EscalationStep> getEscalations() {
        return escalations;
    }
}
