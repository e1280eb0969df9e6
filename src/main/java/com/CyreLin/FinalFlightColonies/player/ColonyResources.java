/*
 * Tracks a colony's minerals, water and energy as three Resource objects, plus two ship yard bay
 * counts that this class only copies, stores and loads. Each Resource keeps live values (amount,
 * production, usage, capacity) and pending buffers. Calls to transfer, tick and addAmount add to
 * those buffers while they change amount, and commitAll then swaps the buffers into the live
 * rates. applyEffect, consume and refund instead change the live values directly, so their rate
 * changes last only until the next commit. toUsageRecord and loadFromRecord share one full format
 * that includes the buffers.
 */
package com.CyreLin.FinalFlightColonies.player;

import com.CyreLin.FinalFlightColonies.buildings.DefenseStation;
import com.CyreLin.FinalFlightColonies.buildings.Planet;
import com.CyreLin.FinalFlightColonies.buildings.ShipYard;
import com.CyreLin.FinalFlightColonies.buildings.Star;
import com.CyreLin.util.DataObject;

/**
 * Represents the state of the minerals, water and energy of a colony, and its ship yard bays.
 */
public class ColonyResources {
    public Resource minerals;
    public Resource water;
    public Resource energy;

    /**
     * Nothing in this class changes the bay counts except the constructor, copyFrom and
     * loadFromRecord.
     */
    public int shipYardBays;
    public int shipYardBaysUsed;

    public ColonyResources() {
        super();
        minerals = new Resource();
        water = new Resource();
        energy = new Resource();

        shipYardBays = 0;
        shipYardBaysUsed = 0;
    }

    /**
     * Copies field by field into this object's own Resource instances rather than sharing the
     * source's instances, so later changes to the source do not show up here.
     */
    public void copyFrom(ColonyResources source) {
        minerals.copyFrom(source.minerals);
        water.copyFrom(source.water);
        energy.copyFrom(source.energy);

        shipYardBays = source.shipYardBays;
        shipYardBaysUsed = source.shipYardBaysUsed;
    }

    /**
     * Closes an accumulation cycle. For each resource, the pending sums replace production, usage
     * and capacity, and the buffers restart at zero. The bay counts are left alone.
     */
    public void commitAll() {
        minerals.commit();
        water.commit();
        energy.commit();
    }

    /**
     * Adds to the live production and usage, not to the pending buffers, so the next commit
     * replaces these additions. Task types not listed here change nothing.
     */
    public void applyEffect(Task taskEffect) {
        switch(taskEffect.type) {
            case COLONIZE:
                // Mineral production is added only while the planet still has minerals left, but
                // the planet's water and energy figures are always added.
                if(((Planet)taskEffect.target).getMineralsRemaining() > 0f)
                    minerals.production += ((Planet)taskEffect.target).getMetalYield(taskEffect.taskOwner);
                water.production += ((Planet)taskEffect.target).getWaterProduction(taskEffect.taskOwner);
                water.usage += ((Planet)taskEffect.target).getWaterUsage(taskEffect.taskOwner);
                energy.usage += ((Planet)taskEffect.target).getEnergyUsage(taskEffect.taskOwner);

                break;

            case EXTRACTOR:
                energy.production += ((Star)taskEffect.target).getEnergyProduction(taskEffect.taskOwner);
                water.usage += ((Star)taskEffect.target).getWaterUsage(taskEffect.taskOwner);
                break;

            case SHIP_YARD:
                water.usage += ShipYard.getWaterUsage();
                energy.usage += ShipYard.getEnergyUsage();
                break;

            case DEFENSE_PYLON:
                water.usage += DefenseStation.getWaterUsage();
                energy.usage += DefenseStation.getEnergyUsage();
                break;
        }
    }

    /**
     * The multiplier only decides whether minerals are added, and its size is never used. For
     * example, a multiplier of 0 still adds the water and energy flows but skips minerals.
     */
    public void consume(ColonyResources orders, float multiplier) {
        if(multiplier > 0f)
            minerals.addFlow(orders.minerals);
        water.addFlow(orders.water);
        energy.addFlow(orders.energy);
    }

    /**
     * Mirrors consume: the multiplier only gates the minerals, and water and energy flows are
     * always removed.
     */
    public void refund(ColonyResources orders, float multiplier) {
        if(multiplier > 0f)
            minerals.removeFlow(orders.minerals);
        water.removeFlow(orders.water);
        energy.removeFlow(orders.energy);
    }

    /**
     * Energy and water are written as rates (production and usage), while minerals are written as
     * a quantity (amount, production and capacity).
     */
    public DataObject toProductionRecord() {
        DataObject result = new DataObject("Resources");

        result.add("energy", energy.toRateRecord());
        result.add("water", water.toRateRecord());
        result.add("minerals", minerals.toQuantityRecord());
        result.add("shipYardBays", shipYardBays);
        result.add("shipYardBaysUsed", shipYardBaysUsed);

        return result;
    }

    /**
     * Writes every Resource field, pending buffers included, which is the format that
     * loadFromRecord reads back.
     */
    public DataObject toUsageRecord() {
        DataObject result = new DataObject("Resources");

        result.add("minerals", minerals.toRecord());
        result.add("water", water.toRecord());
        result.add("energy", energy.toRecord());
        result.add("shipYardBays", shipYardBays);
        result.add("shipYardBaysUsed", shipYardBaysUsed);

        return result;
    }

    /**
     * Expects minerals, water and energy children in the full toRecord format. If a bay key is
     * absent, that count is set to 0.
     */
    public void loadFromRecord(DataObject record) throws DataObject.JsonParseException, DataObject.BadFormatException {
        minerals.loadRecord(record.getChild("minerals"));
        water.loadRecord(record.getChild("water"));
        energy.loadRecord(record.getChild("energy"));

        if(record.has("shipYardBays"))
            shipYardBays = record.getInt("shipYardBays");
        else
            shipYardBays = 0;

        if(record.has("shipYardBaysUsed"))
            shipYardBaysUsed = record.getInt("shipYardBaysUsed");
        else
            shipYardBaysUsed = 0;
    }

    /**
     * Declared strictfp so float arithmetic in the rate and amount calculations gives the same
     * results on every platform.
     */
    public strictfp class Resource {
        // Real.
        public float amount;
        public float production;
        public float usage;

        /**
         * Acts as a floor for capacity in commit, addFlow and removeFlow. Outside this class only
         * copyFrom and loadRecord set it, and other code may also assign it because the field is
         * public.
         */
        public float minCapacity;
        public float capacity;

        // Buffers.
        private float pendingProduction;
        private float pendingUsage;
        private float pendingCapacity;

        public Resource() {
            super();

            amount = 0f;
            production = 0f;
            usage = 0f;

            minCapacity = 0f;
            capacity = 0f;

            pendingProduction = 0f;
            pendingUsage = 0f;
            pendingCapacity = 0f;
        }

        public void copyFrom(Resource source) {
            amount = source.amount;
            production = source.production;
            usage = source.usage;
            minCapacity = source.minCapacity;
            capacity = source.capacity;

            pendingProduction = source.pendingProduction;
            pendingUsage = source.pendingUsage;
            pendingCapacity = source.pendingCapacity;
        }

        /**
         * Each buffer is read and then zeroed, so a second commit with no transfers in between
         * sets production, usage and capacity to 0 (then raised to minCapacity).
         */
        public void commit() {
            production = pendingProduction;
            pendingProduction = 0f;
            usage = pendingUsage;
            pendingUsage = 0f;
            capacity = pendingCapacity;
            pendingCapacity = 0f;

            if(capacity < minCapacity)
                capacity = minCapacity;
        }

        public DataObject toQuantityRecord() {
            DataObject result = new DataObject("ResourceQuantity");

            result.add("amount", amount);
            result.add("production", production);
            result.add("capacity", capacity);

            return result;
        }

        public DataObject toRateRecord() {
            DataObject result = new DataObject("ResourceRate");

            result.add("production", production);
            result.add("usage", usage);

            return result;
        }

        public DataObject toRecord() {
            DataObject result = new DataObject("Resource");

            result.add("amount", amount);
            result.add("production", production);
            result.add("usage", usage);
            result.add("minCapacity", minCapacity);
            result.add("capacity", capacity);

            result.add("pendingProduction", pendingProduction);
            result.add("pendingUsage", pendingUsage);
            result.add("pendingCapacity", pendingCapacity);

            return result;
        }

        public void loadRecord(DataObject record) throws DataObject.JsonParseException, DataObject.BadFormatException {
            amount = record.getFloat("amount");
            production = record.getFloat("production");
            usage = record.getFloat("usage");

            minCapacity = record.getFloat("minCapacity");
            capacity = record.getFloat("capacity");

            pendingProduction = record.getFloat("pendingProduction");
            pendingUsage = record.getFloat("pendingUsage");
            pendingCapacity = record.getFloat("pendingCapacity");
        }

        /**
         * When the flow has no capacity, its net rate is applied to amount once, not per second,
         * and amount is not clipped. For example, production 5, usage 2 and capacity 0 gives
         * production +5, usage +2 and amount +3. A flow with capacity leaves amount unchanged.
         */
        public void addFlow(Resource flow) {
            production += flow.production;
            usage += flow.usage;

            if(flow.capacity == 0f)
                amount += flow.production - flow.usage;

            capacity += flow.capacity;

            if(capacity < minCapacity)
                capacity = minCapacity;
        }

        /**
         * Reverses addFlow. The same flow of production 5, usage 2 and capacity 0 takes 3 back off
         * amount.
         */
        public void removeFlow(Resource flow) {
            production -= flow.production;
            usage -= flow.usage;

            if(flow.capacity == 0f)
                amount += flow.usage - flow.production;

            capacity -= flow.capacity;

            if(capacity < minCapacity)
                capacity = minCapacity;
        }

        /**
         * Runs transfer with no limit and a bias of 1, so production counts in full.
         */
        public float tick(float timeDelta, Resource flow) {
            return transfer(timeDelta, flow, -1.0F, 1.0F);
        }

        // Applies the flow over the time delta, limited by capacity and, when limit is not negative, by limit.
        public float transfer(float timeDelta, Resource flow, float limit, float bias) {
            float amountDelta;

            // When both rates are zero, amount and the rate buffers stay unchanged, but the flow's
            // capacity is still buffered below.
            if(flow.production != 0 || flow.usage != 0f) {
                // Bias scales only production. For example, production 4, usage 1, bias 1 and a
                // timeDelta of 0.5 give (4 − 1) × 0.5 = 1.5.
                amountDelta = (flow.production * bias - flow.usage) * timeDelta; // amount / sec * time.
                pendingProduction += flow.production;
                pendingUsage += flow.usage;

                // A capacity of 0 or less means no cap. Only increases are clipped: with amount 9,
                // capacity 10 and a delta of 3, the delta becomes 1. A negative delta is never
                // clipped, so amount can drop below zero.
                if(capacity > 0 && amount + amountDelta > capacity)
                    amountDelta = capacity - amount;

                // A negative limit disables this cap. The cap only bounds gains, so a loss larger
                // than the limit passes through.
                if(limit >= 0f && amountDelta > limit)
                    amountDelta = limit;

                amount += amountDelta;
            }
            else
                amountDelta = 0f;

            // Capacity is gathered from every flow, even idle ones, so that commit rebuilds the
            // full capacity.
            pendingCapacity += flow.capacity;

            return amountDelta;
        }

        public float netRate() {
            return production - usage;
        }

        public float getAmount() {
            return amount;
        }

        /**
         * Returns −1 when there is no production, to avoid dividing by zero. For example,
         * production 4 and usage 1 give 3 / 4 = 0.75.
         */
        public float efficiency() {
            return production == 0f ? -1f : netRate() / production;
        }

        public void addAmount(float deltaSeconds, float ratePerSecond) {
            // pendingProduction grows by ratePerSecond while the amount grows by deltaSeconds × ratePerSecond. Example:
            // deltaSeconds 2, ratePerSecond 3 adds 3 to the buffer and up to 6 to the amount.
            pendingProduction += ratePerSecond;
            float delta = deltaSeconds * ratePerSecond;

            // Uses the same upward-only capacity clip as transfer. The buffer above still records
            // the full rate even when the amount gets clipped.
            if(capacity > 0 && amount + delta > capacity)
                delta = capacity - amount;
            amount += delta;
        }
    }
}
