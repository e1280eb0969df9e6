/*
 * Keeps the set of bought upgrades and the set marked disabled, and stores both under the name
 * current.upgrades through DataObject. An upgrade is active only when it is bought and not
 * disabled. purchase and toggleDisabled change the sets in memory and then write them out in
 * toConfig's ordinal form, which is the form load reads back.
 */
package com.CyreLin.FinalFlightColonies.player;

import android.util.Log;

import com.CyreLin.util.DataObject;
import com.CyreLin.util.SynchronizedHashSet;

import java.io.File;
import java.io.IOException;

public class UpgradeManager {

    public enum Upgrade {
        INITIAL_MINERALS, INITIAL_COLONIZER, FORTIFY_HULLS, FORTIFY_SHIELDS, INCREASE_SHIP_BUILD_SPEED,
            UPGRADE_DEFENSE_PYLON_WEAPONS
    }

    public static final Upgrade[] DEFAULT_UPGRADES = { Upgrade.INITIAL_MINERALS, Upgrade.INITIAL_COLONIZER };

    private SynchronizedHashSet<Upgrade> purchased;
    private SynchronizedHashSet<Upgrade> disabled;
    /**
     * Location handed to DataObject together with the name current.upgrades; it is null when the
     * manager is built from a DataObject.
     */
    private File file;

    public UpgradeManager() {
        purchased = new SynchronizedHashSet<>();
        disabled = new SynchronizedHashSet<>();
    }

    /**
     * Builds the sets from an already parsed config; parse and format errors reach the caller.
     */
    public UpgradeManager(DataObject config) throws DataObject.JsonParseException, DataObject.BadFormatException {
        this();
        this.file = null;
        load(config);
    }

    /**
     * Any failure while reading is logged and swallowed, leaving whatever load added before it,
     * possibly nothing.
     */
    public UpgradeManager(File file) {
        this();

        this.file = file;
        if(this.file != null) {
            try {
                load(DataObject.load(this.file, "current.upgrades"));
            } catch (DataObject.JsonParseException | DataObject.InvalidValueException | DataObject.BadFormatException | IOException e) {
                Log.w("Upgrades", "Failed to load upgrades : " + e.toString());
            }
        }
    }

    /**
     * Writes each upgrade as a readable name, e.g. FORTIFY_HULLS as hulls, and unlike toConfig it
     * omits a group that is empty.
     */
    public DataObject toNamedConfig() {
        DataObject root = new DataObject("Upgrades");

        if(purchased.size() > 0) {
            DataObject config = new DataObject("purchased");
            for(Upgrade upgrade : purchased) {
                switch(upgrade) {
                    case INITIAL_MINERALS:
                        config.add("name", "minerals");
                        break;
                    case INITIAL_COLONIZER:
                        config.add("name", "colonizers");
                        break;
                    case FORTIFY_HULLS:
                        config.add("name", "hulls");
                        break;
                    case FORTIFY_SHIELDS:
                        config.add("name", "shields");
                        break;
                    case INCREASE_SHIP_BUILD_SPEED:
                        config.add("name", "ship_build_speed");
                        break;
                    case UPGRADE_DEFENSE_PYLON_WEAPONS:
                        config.add("name", "defense_pylon_weapons");
                        break;
                }
            }

            root.add(config);
        }

        if(disabled.size() > 0) {
            DataObject config = new DataObject("disabled");
            for(Upgrade upgrade : disabled) {
                switch(upgrade) {
                    case INITIAL_MINERALS:
                        config.add("name", "minerals");
                        break;
                    case INITIAL_COLONIZER:
                        config.add("name", "colonizers");
                        break;
                    case FORTIFY_HULLS:
                        config.add("name", "hulls");
                        break;
                    case FORTIFY_SHIELDS:
                        config.add("name", "shields");
                        break;
                    case INCREASE_SHIP_BUILD_SPEED:
                        config.add("name", "ship_build_speed");
                        break;
                    case UPGRADE_DEFENSE_PYLON_WEAPONS:
                        config.add("name", "defense_pylon_weapons");
                        break;
                }
            }

            root.add(config);
        }

        return root;
    }

    /**
     * Writes each upgrade as its enum ordinal, e.g. FORTIFY_HULLS as 2, so reordering or inserting
     * Upgrade constants changes what saved data means. Both groups are always written, even when
     * empty, matching load, which reads both children.
     */
    public DataObject toConfig() {
        DataObject root = new DataObject("Upgrades");
        DataObject config = new DataObject("purchased");

        for(Upgrade upgrade : purchased) {
            config.add("type", upgrade.ordinal());
        }

        root.add(config);

        config = new DataObject("disabled");
        for(Upgrade upgrade : disabled) {
            config.add("type", upgrade.ordinal());
        }

        root.add(config);

        return root;
    }

    /**
     * Adds to the current sets rather than replacing them; each stored ordinal maps back through
     * Upgrade.values(), and repeats collapse because both collections are sets.
     */
    public void load(DataObject config) throws DataObject.JsonParseException, DataObject.BadFormatException {
        for(DataObject node : config.getChild("purchased")) {
            purchased.add(Upgrade.values()[node.getIntValue()]);
        }

        for(DataObject node : config.getChild("disabled")) {
            disabled.add(Upgrade.values()[node.getIntValue()]);
        }
    }

    /**
     * Only an IOException is caught; it is logged and reported as false, and the in-memory change
     * stays in place.
     */
    private boolean save() {
        boolean saved = true;

        try {
            toConfig().save(file, "current.upgrades");
        } catch (IOException e) {
            Log.e("Upgrades", "Failed to write current upgrades file");
            saved = false;
        }

        return saved;
    }

    /**
     * Three tiers: 100000 for the two starting upgrades, 200000 for the two fortify upgrades and
     * 400000 for the other two; a constant added without a case costs 0.
     */
    public static int getUpgradeCost(Upgrade upgrade) {
        int cost = 0;

        switch(upgrade) {
            case INITIAL_MINERALS:
            case INITIAL_COLONIZER:
                cost = 100000;
                break;
            case FORTIFY_HULLS:
            case FORTIFY_SHIELDS:
                cost = 200000;
                break;
            case INCREASE_SHIP_BUILD_SPEED:
            case UPGRADE_DEFENSE_PYLON_WEAPONS:
                cost = 400000;
                break;
            default:
                cost = 0;
                break;
        }

        return cost;
    }

    /**
     * Buying an upgrade that is already bought changes nothing but still saves; the return value
     * is only the result of the save.
     */
    public boolean purchase(Upgrade upgrade) {
        purchased.add(upgrade);
        return save();
    }

    /**
     * Returns false without saving for an upgrade that is not bought; otherwise it moves the
     * upgrade into or out of disabled, so a false result can also mean a failed save.
     */
    public boolean toggleDisabled(Upgrade upgrade) {
        if(!purchased.contains(upgrade))
            return false;

        if(disabled.contains(upgrade))
            disabled.remove(upgrade);
        else
            disabled.add(upgrade);

        return save();
    }

    public boolean isPurchased(Upgrade upgrade) {
        return purchased.contains(upgrade);
    }

    public boolean isActive(Upgrade upgrade) {
        return purchased.contains(upgrade) && !disabled.contains(upgrade);
    }
}
