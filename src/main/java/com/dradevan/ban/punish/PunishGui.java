/*
 * Renders two 54-slot chest menus for one target player: a punish menu with template buttons and
 * action buttons, and a read-only history view. Clicks in either menu become PunishmentService
 * calls. Each opened inventory carries its own PunishHolder, which records the target, the silent
 * flag, the view kind and the slot-to-template map, so the click handler relies only on that
 * holder and not on fields of this object. Toggling silent mode or switching views opens a new
 * inventory rather than editing the open one, and every drag and click in these menus is cancelled
 * so items cannot be taken out.
 */
package com.dradevan.ban.punish;

import com.dradevan.ban.util.TextUtil;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/** Builds and dispatches the {@code /punish} punishment menu. */
public final class PunishGui implements Listener {

    /**
     * The 21 interior slots: rows 1 to 3, columns 1 to 7, which lie inside the border that
     * fillBorder paints. Both menus show at most this many entries and silently drop the rest, so
     * 25 templates still display as 21 buttons.
     */
    private static final int[] TEMPLATE_SLOTS = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34};

    private final PunishmentService service;

    public PunishGui(PunishmentService service) {
        this.service = service;
    }

    /**
     * The holder must exist before createInventory and then receive the inventory through
     * setInventory, so that getInventory answers with the menu it belongs to. The escalation
     * preview shown on each button is computed at open time, while the click handler recounts
     * offenses before acting.
     */
    public void openPunishMenu(Player staff, String targetName, boolean silentMode) {
        PunishHolder holder = new PunishHolder(targetName, silentMode, false);
        Inventory inv = Bukkit.createInventory(holder, 54,
                TextUtil.parseGui("<gradient:#8B5CF6:#38BDF8><bold>MINEVEXBAN</bold></gradient> <#64748B>» <#F8FAFC>" + targetName));
        holder.setInventory(inv);

        // The border goes in first so the head, the action buttons and the templates placed
        // afterwards overwrite the glass in their slots.
        fillBorder(inv);
        inv.setItem(4, buildTargetHead(targetName));

        List<PunishTemplate> templates = service.getTemplates();
        for (int i = 0; i < Math.min(templates.size(), TEMPLATE_SLOTS.length); i++) {
            PunishTemplate tpl = templates.get(i);
            // Offenses are counted per reason string, and resolveForOffense receives that count of
            // prior offenses. With 2 prior offenses, the preview therefore shows the step for the
            // third offense.
            int prior = service.countPriorOffenses(targetName, tpl.getReason());
            PunishTemplate.EscalationStep next = tpl.resolveForOffense(prior);

            ItemStack item = new ItemStack(tpl.getIcon());
            ItemMeta meta = item.getItemMeta();
            // When the meta is null, the bare icon is still placed and mapped, so clicking it
            // still executes the template.
            if (meta != null) {
                meta.displayName(TextUtil.parseGui("<#FF6B6B><bold>" + tpl.getName() + "</bold>"));
                List<Component> lore = new ArrayList<>();
                lore.add(TextUtil.parseGui("<#94A3B8>Category: <#E2E8F0>" + tpl.getCategory()));
                if (!tpl.getDescription().isEmpty()) {
                    lore.add(TextUtil.parseGui("<#64748B>" + tpl.getDescription()));
                }
                lore.add(Component.empty());
                lore.add(TextUtil.parseGui("<#94A3B8>Prior Offenses: <#FBBF24>" + prior));
                lore.add(TextUtil.parseGui("<#94A3B8>Next Action: <#FF5555><bold>" + next.getType().name() + "</bold> <#64748B>(<#FBBF24>" + PunishmentRecord.formatDuration(next.getDurationSeconds()) + "<#64748B>)"));
                lore.add(TextUtil.parseGui("<#94A3B8>Reason: <#F8FAFC>" + tpl.getReason()));
                lore.add(Component.empty());
                lore.add(TextUtil.parseGui("<#10B981>▶ Click to execute immediately"));
                meta.lore(lore);
                item.setItemMeta(meta);
            }
            int slot = TEMPLATE_SLOTS[i];
            // Only template slots go into the map. The action slots 45, 47, 49, 51 and 53 are
            // outside TEMPLATE_SLOTS, so a template can never shadow a button.
            holder.slotToTemplate.put(slot, tpl);
            inv.setItem(slot, item);
        }

        inv.setItem(45, namedItem(Material.BOOK, "<#38BDF8><bold>View History</bold>",
                List.of("<#94A3B8>Inspect past bans, mutes,", "<#94A3B8>warnings, and known alts.")));
        inv.setItem(47, namedItem(Material.PACKED_ICE, "<#22D3EE><bold>Freeze / ScreenShare</bold>",
                List.of("<#94A3B8>Freeze " + targetName + " in place", "<#94A3B8>for an instant screenshare.")));
        // The dye and label mirror this holder's flag, and clicking slot 49 reopens the menu with
        // the flag inverted.
        inv.setItem(49, namedItem(silentMode ? Material.LIME_DYE : Material.GRAY_DYE,
                silentMode ? "<#10B981><bold>Silent Mode: ON</bold>" : "<#94A3B8><bold>Silent Mode: OFF</bold>",
                List.of("<#64748B>When ON, only staff see the", "<#64748B>punishment broadcast.", "", "<#38BDF8>Click to toggle")));
        inv.setItem(51, namedItem(Material.EMERALD, "<#10B981><bold>Quick Unban / Unmute</bold>",
                List.of("<#94A3B8>Revoke active bans & mutes", "<#94A3B8>for " + targetName + ".")));
        inv.setItem(53, namedItem(Material.BARRIER, "<#FF5555><bold>Close</bold>", List.of()));

        staff.openInventory(inv);
    }

    public void openHistoryMenu(Player staff, String targetName) {
        // A history holder has silent mode off and an empty slotToTemplate map, so clicks on
        // record items do nothing.
        PunishHolder holder = new PunishHolder(targetName, false, true);
        Inventory inv = Bukkit.createInventory(holder, 54,
                TextUtil.parseGui("<#38BDF8><bold>HISTORY</bold> <#64748B>» <#F8FAFC>" + targetName));
        holder.setInventory(inv);
        fillBorder(inv);
        inv.setItem(4, buildTargetHead(targetName));

        List<PunishmentRecord> history = service.getHistory(targetName);
        for (int i = 0; i < Math.min(history.size(), TEMPLATE_SLOTS.length); i++) {
            PunishmentRecord r = history.get(i);
            // An active ban shows red, an active mute orange, any other active type cyan, and any
            // inactive record light grey.
            Material mat = r.isCurrentlyActive()
                    ? (r.getType().isBan() ? Material.RED_CONCRETE : (r.getType().isMute() ? Material.ORANGE_CONCRETE : Material.CYAN_CONCRETE))
                    : Material.LIGHT_GRAY_CONCRETE;
            List<String> lore = new ArrayList<>();
            lore.add("<#94A3B8>Case ID: <#FBBF24>#" + r.getCaseId());
            // A record that is not active counts as Revoked when it has a revocation time and as
            // Expired otherwise.
            lore.add("<#94A3B8>Status: " + (r.isCurrentlyActive() ? "<#10B981>Active" : (r.getRevokedAt() != null ? "<#94A3B8>Revoked" : "<#F59E0B>Expired")));
            lore.add("<#94A3B8>Remaining: <#F8FAFC>" + r.getFormattedRemaining());
            lore.add("<#94A3B8>Reason: <#F8FAFC>" + r.getReason());
            lore.add("<#94A3B8>Staff: <#E2E8F0>" + r.getStaffName());
            lore.add("<#94A3B8>Region: <#38BDF8>" + r.getRegionName() + " (" + r.getRegionCode() + ")");
            if (r.getRevokedBy() != null) {
                lore.add("<#64748B>Revoked by " + r.getRevokedBy());
            }
            inv.setItem(TEMPLATE_SLOTS[i], namedItem(mat, "<#F8FAFC><bold>" + r.getType().name() + "</bold> <#64748B>• #" + r.getCaseId(), lore));
        }
        inv.setItem(49, namedItem(Material.ARROW, "<#FBBF24><bold>Back to /punish</bold>", List.of("<#94A3B8>Return to punish menu")));
        inv.setItem(53, namedItem(Material.BARRIER, "<#FF5555><bold>Close</bold>", List.of()));
        staff.openInventory(inv);
    }

    /**
     * Drags are cancelled here because a drag spanning several slots fires this event and not
     * InventoryClickEvent.
     */
    @EventHandler
    public void onDrag(InventoryDragEvent e) {
        if (e.getInventory().getHolder() instanceof PunishHolder) {
            e.setCancelled(true);
        }
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent e) {
        // The holder type is what marks a menu as one of these. The event is cancelled before any
        // slot check, so even clicks in the player's own lower inventory are blocked while a menu
        // is open.
        if (!(e.getInventory().getHolder() instanceof PunishHolder holder)) {
            return;
        }
        e.setCancelled(true);
        if (!(e.getWhoClicked() instanceof Player staff)) {
            return;
        }
        // Raw slots 0 to 53 address the menu. Lower-inventory slots have raw numbers at or above
        // the size, and clicks outside the window give a negative value, so both are ignored.
        int slot = e.getRawSlot();
        if (slot < 0 || slot >= e.getInventory().getSize()) {
            return;
        }

        // Close is checked before the view split, so it works in both menus.
        if (slot == 53) {
            staff.closeInventory();
            return;
        }

        // In the history view only Back and Close react. Back always reopens the punish menu with
        // silent mode off, whatever it was before.
        if (holder.historyView) {
            if (slot == 49) {
                openPunishMenu(staff, holder.targetName, false);
            }
            return;
        }

        if (slot == 45) {
            openHistoryMenu(staff, holder.targetName);
            return;
        }
        // The menu closes before the service call. The call issues a FREEZE with a fixed reason
        // and the holder's silent flag.
        if (slot == 47) {
            staff.closeInventory();
            service.punish(PunishmentType.FREEZE, holder.targetName, null, null, "ScreenShare Requested", staff.getName(), holder.silentMode, true, null);
            return;
        }
        if (slot == 49) {
            openPunishMenu(staff, holder.targetName, !holder.silentMode);
            return;
        }
        // The revoke covers every ban and mute type in the set, and its return value drives the
        // message. A return of 2 reports "Revoked 2 active punishment(s)", and 0 reports that
        // nothing was found.
        if (slot == 51) {
            staff.closeInventory();
            int removed = service.revoke(holder.targetName,
                    EnumSet.of(PunishmentType.BAN, PunishmentType.TEMPBAN, PunishmentType.IPBAN, PunishmentType.MUTE, PunishmentType.TEMPMUTE),
                    staff.getName(), "Revoked via /punish GUI", true);
            staff.sendMessage(TextUtil.parse(removed > 0 ? "<#10B981>Revoked " + removed + " active punishment(s) for <#F8FAFC>" + holder.targetName + "<#10B981>." : "<#F59E0B>No active punishments found for <#F8FAFC>" + holder.targetName + "<#F59E0B>."));
            return;
        }

        // All remaining slots go through the template map. Border panes, the head and empty slots
        // are unmapped and return null, so clicking them does nothing.
        PunishTemplate tpl = holder.slotToTemplate.get(slot);
        if (tpl != null) {
            staff.closeInventory();
            // Offenses are recounted at click time, so a punishment added since the menu opened
            // moves the target to the next escalation step.
            int prior = service.countPriorOffenses(holder.targetName, tpl.getReason());
            PunishTemplate.EscalationStep step = tpl.resolveForOffense(prior);
            // The punishment is silent when either the menu toggle or the template's own flag is
            // set.
            service.punish(step.getType(), holder.targetName, null, step.getDurationSeconds(), tpl.getReason(),
                    staff.getName(), holder.silentMode || tpl.isSilent(), true, null);
        }
    }

    /**
     * The skull owner is set only when the server has the name in its offline-player cache, while
     * the name, region, punishment total and alt list always come from the service.
     */
    private ItemStack buildTargetHead(String targetName) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) head.getItemMeta();
        if (meta != null) {
            OfflinePlayer off = Bukkit.getOfflinePlayerIfCached(targetName);
            if (off != null) {
                meta.setOwningPlayer(off);
            }
            meta.displayName(TextUtil.parseGui("<#F8FAFC><bold>" + targetName + "</bold>"));
            WebSyncClient.GeoResult geo = service.getCachedRegion(targetName);
            List<String> alts = service.getKnownAlts(targetName);
            List<PunishmentRecord> hist = service.getHistory(targetName);
            List<Component> lore = new ArrayList<>();
            lore.add(TextUtil.parseGui("<#94A3B8>Region: <#38BDF8>" + geo.name() + " (" + geo.code() + ")"));
            lore.add(TextUtil.parseGui("<#94A3B8>Total Punishments: <#FBBF24>" + hist.size()));
            lore.add(TextUtil.parseGui("<#94A3B8>Known Alts: <#E2E8F0>" + (alts.isEmpty() ? "None" : String.join(", ", alts))));
            meta.lore(lore);
            head.setItemMeta(meta);
        }
        return head;
    }

    /**
     * On the 9-wide, 6-row grid, rows 0 and 5 and columns 0 and 8 are glass. Slot 17 is row 1,
     * column 8, so it gets glass, while slot 10 is row 1, column 1 and stays free for a template.
     */
    private void fillBorder(Inventory inv) {
        ItemStack glass = namedItem(Material.BLACK_STAINED_GLASS_PANE, " ", List.of());
        for (int i = 0; i < 54; i++) {
            int row = i / 9, col = i % 9;
            if (row == 0 || row == 5 || col == 0 || col == 8) {
                inv.setItem(i, glass);
            }
        }
    }

    /**
     * A null or empty lore list leaves the lore unset, which the glass pane and the Close button
     * rely on.
     */
    private ItemStack namedItem(Material mat, String name, List<String> loreLines) {
        ItemStack stack = new ItemStack(mat);
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            meta.displayName(TextUtil.parseGui(name));
            if (loreLines != null && !loreLines.isEmpty()) {
                List<Component> lore = new ArrayList<>();
                for (String line : loreLines) {
                    lore.add(TextUtil.parseGui(line));
                }
                meta.lore(lore);
            }
            stack.setItemMeta(meta);
        }
        return stack;
    }

    /**
     * Per-menu state that the click handler reads back from the event's inventory. Only
     * openPunishMenu fills slotToTemplate.
     */
    private static final class PunishHolder implements InventoryHolder {
        private final String targetName;
        private final boolean silentMode;
        private final boolean historyView;
        private final Map<Integer, PunishTemplate> slotToTemplate = new HashMap<>();
        private Inventory inventory;

        private PunishHolder(String targetName, boolean silentMode, boolean historyView) {
            this.targetName = targetName;
            this.silentMode = silentMode;
            this.historyView = historyView;
        }

        public void setInventory(Inventory inventory) {
            this.inventory = inventory;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}
