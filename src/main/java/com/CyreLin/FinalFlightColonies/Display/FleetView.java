/*
 * Shows one player fleet as a popup. The popup holds a grid of ship slots, with a tank section
 * above a fighter section, plus cost labels and a build button for each type, and a bottom row for
 * select-all, reload, transfer and moving between fleets. setFleet lays out every button and slot
 * for a fleet and fills the slots in the fleet's priority order. refresh runs after most presses
 * and every half second from update; it relabels the headers, empties slots of killed ships,
 * inserts newly seen ships, recolors the cost labels and enables buttons. The slot lists, the set
 * of ships that already have a slot, and the selection are shared by these methods. The selection
 * and transferSource survive a fleet change while a transfer is under way, so ships picked in one
 * fleet can be assigned to another.
 */
package com.CyreLin.FinalFlightColonies.Display;

import com.CyreLin.FinalFlightColonies.Game;
import com.CyreLin.FinalFlightColonies.R;
import com.CyreLin.FinalFlightColonies.buildings.Entity;
import com.CyreLin.FinalFlightColonies.buildings.Fleet;
import com.CyreLin.FinalFlightColonies.buildings.Ship;
import com.CyreLin.FinalFlightColonies.player.Player;
import com.CyreLin.FinalFlightColonies.player.TutorialManager;
import com.CyreLin.render.Color;
import com.CyreLin.render.FrameAnimation;
import com.CyreLin.render.Popup;
import com.CyreLin.render.Renderer;
import com.CyreLin.render.TextFont;
import com.CyreLin.render.TextureSet;
import com.CyreLin.util.SynchronizedArrayList;
import com.CyreLin.util.SynchronizedLinkedList;
import com.CyreLin.util.Vector2D;

import java.util.Locale;

public class FleetView extends Popup implements Popup.Listener {
    private Popup.Button fighterBaysLabel;
    private Popup.Button fighterAddLabel;
    /**
     * Seconds since the last refresh. update calls refresh once this passes 0.5, and refresh sets
     * it back to zero, so any press that refreshes also restarts the count.
     */
    private float refreshTimer;
    /**
     * Side length of one ship slot and of each build button. setFleet copies it from buttonSize
     * before any ShipSlot is made, because the ShipSlot constructor reads it.
     */
    private float slotSize;
    /**
     * The fleet on screen; every method reads it, and setFleet is the only place that assigns it.
     */
    private Fleet fleet;
    private Popup.Button prevFleetButton;
    private Popup.Button nextFleetButton;
    private Popup.Button selectAllButton;
    private Popup.Button refreshButton;
    private Popup.Button transferButton;
    private Popup.Button fighterHeader;
    private Popup.Button fighterInfoButton;
    private Popup.Button tankHeader;
    private Popup.Button tankInfoButton;
    private Popup.Button tankBuildButton;
    private Popup.Button tankMineralsLabel;
    private Popup.Button tankWaterLabel;
    private Popup.Button tankBaysLabel;
    private Popup.Button tankAddLabel;
    private Popup.Button fighterBuildButton;
    private Popup.Button fighterMineralsLabel;
    private Popup.Button fighterWaterLabel;
    private MainRenderer host;
    /**
     * True from the transfer press on the source fleet until the next transfer press. refresh also
     * clears it whenever no ship is selected.
     */
    private boolean transferring;
    /**
     * Ships picked for transfer, in the order they were picked. setFleet keeps them while
     * transferring, so the pick survives the move to the target fleet.
     */
    private final SynchronizedArrayList<Ship> selectedShips;
    /**
     * The fleet the selection was made in. While it equals fleet, slots can still be toggled and
     * the transfer button shows cancel; on any other fleet it shows add.
     */
    private Fleet transferSource;
    /**
     * Ships that already own a slot in this view. refresh treats any ship of the fleet missing
     * from here as new, tries placeShip on it, and counts those still missing as overflow for the
     * "+N" labels.
     */
    private final SynchronizedArrayList<Ship> assignedShips;
    /**
     * Tank slots in display order, row by row from the top-left of the tank section. placeShip
     * reorders entries and swaps positions so that list order and screen order stay equal. The
     * grid's last cell is not in here, because setFleet turns it into tankAddLabel.
     */
    private final SynchronizedLinkedList<ShipSlot> tankSlots;
    /**
     * Fighter slots, kept in display order the same way as tankSlots, without the cell used by
     * fighterAddLabel.
     */
    private final SynchronizedLinkedList<ShipSlot> fighterSlots;
    /**
     * Pixel size read from the button_size dimension; used for the bottom row buttons and copied
     * into slotSize.
     */
    private float buttonSize;
    /**
     * Badge textures drawn by ShipSlot.draw, loaded once in the constructor along with the three
     * below.
     */
    private TextureSet selectIcon;
    private TextureSet buildIcon;
    private TextureSet navigationIcon;
    private TextureSet warningIcon;

    /**
     * One grid cell. Every path that sets ship also sets usable, so usable is true
     * exactly when a ship sits here.
     */
    private class ShipSlot extends Popup.Button {
        Ship ship; // Is null if nothing sits in the slot
        /**
         * Set together with adding the ship to selectedShips, and cleared together with removing
         * it, in onPress and the select-all branch. placeShip and fillFreeSlot set it again for
         * ships picked while this fleet is transferSource.
         */
        boolean selected;

        /**
         * Copies the position into a new vector and sizes the cell from slotSize. A slot made with
         * a null ship starts unusable.
         */
        ShipSlot(Ship ship, Vector2D position) {
            super(null, null, new Vector2D(position), FleetView.this.slotSize);
            this.ship = ship;
            this.selected = false;
            this.usable = this.ship != null;
            setDefaultIcon(FleetView.this);
        }

        @Override
        public void draw(Renderer renderer) {
            // An invisible slot draws nothing, not even the base button.
            if(!visible) {
                return;
            }

            super.draw(renderer);

            // Only occupied slots get the ship picture and badges; the blend mode is touched only
            // inside this branch.
            if(ship != null) {
                renderer.pushMatrix();
                // The ship is drawn at 60% of the slot. With size 100 and a scaled size of 40,
                // scale is 1.5, so its 40 units span 60 pixels. The last translate cancels the
                // ship's world location, so a ship drawn where it stands lands on the slot center.
                float scale = size / ship.getScaledSize(false) * 0.6f;
                renderer.translate(position);
                renderer.scale(scale);
                renderer.translate(-ship.location.x, -ship.location.y);
                Fleet.ShipState state = Fleet.shipState(ship);

                // Queued, building and killed ships are drawn with drawMap, and any other state
                // with the plain body render. The same state value later picks the third-corner
                // badge.
                switch(state) {
                    case QUEUED:
                    case BUILDING:
                    case KILLED:
                        ship.drawMap(renderer, size);
                        break;

                    default:
                        ship.renderBodyPlain(renderer, size, false, true);
                        break;
                }

                renderer.popMatrix();
                // Badges are drawn translucent, at white with two-thirds alpha; the mode returns
                // to SOLID at the end of this branch.
                renderer.setBlendMode(Renderer.BlendMode.TRANSLUCENT);
                renderer.setColor(Color.WHITE.withAlpha(0.66f));

                // Each badge is 40% of the slot, centered a quarter slot from the center. The
                // warning sits at minus x, plus y and shows while the ship was attacked less than
                // Player.underAttackSeconds ago. The selection mark sits at plus x, minus y.
                if(ship.getSecondsSinceAttacked() < Player.underAttackSeconds) {
                    renderer.pushMatrix();
                    renderer.translate(position.x - size * 0.25f, position.y + size * 0.25f);
                    renderer.scale(size * 0.4f);
                    warningIcon.drawForSize(renderer, (int) (size * 0.4f));
                    renderer.popMatrix();
                }

                if(selected) {
                    renderer.pushMatrix();
                    renderer.translate(position.x + size * 0.25f, position.y - size * 0.25f);
                    renderer.scale(size * 0.4f);
                    selectIcon.drawForSize(renderer, (int) (size * 0.4f));
                    renderer.popMatrix();
                }

                // Only BUILDING and IN_TRANSIT states get a badge at minus x, minus y: the build
                // icon and the navigation icon respectively.
                switch(state) {
                    case BUILDING:
                        renderer.pushMatrix();
                        renderer.translate(position.x - size * 0.25f, position.y - size * 0.25f);
                        renderer.scale(size * 0.4f);
                        buildIcon.drawForSize(renderer, (int) (size * 0.4f));
                        renderer.popMatrix();
                        break;

                    case IN_TRANSIT:
                        renderer.pushMatrix();
                        renderer.translate(position.x - size * 0.25f, position.y - size * 0.25f);
                        renderer.scale(size * 0.4f);
                        navigationIcon.drawForSize(renderer, (int) (size * 0.4f));
                        renderer.popMatrix();
                        break;

                    default:
                        break;
                }

                renderer.setBlendMode(Renderer.BlendMode.SOLID);
            }
        }
    }

    /**
     * Sets the icons and buttonSize before setFleet, which builds every button and slot and reads
     * them. The build buttons stay null until setFleet creates them.
     */
    public FleetView(MainRenderer host, Fleet fleet, float panelWidth, float panelHeight) {
        super(panelWidth, panelHeight, fleet.game.assets, fleet.game.sounds, R.raw.sound_button, R.raw.sound_negative);
        this.host = host;
        this.enabled = false;
        this.transferring = false;
        this.selectedShips = new SynchronizedArrayList<>();
        this.transferSource = null;
        this.assignedShips = new SynchronizedArrayList<>();
        this.tankSlots = new SynchronizedLinkedList<>();
        this.fighterSlots = new SynchronizedLinkedList<>();
        this.buttonSize = bitmapRepository.resources.getDimensionPixelSize(R.dimen.button_size);
        this.selectIcon = bitmapRepository.getTexture("icon_select");
        this.buildIcon = bitmapRepository.getTexture("icon_build");
        this.navigationIcon = bitmapRepository.getTexture("icon_navigation");
        this.warningIcon = bitmapRepository.getTexture("icon_warning");
        this.tankBuildButton = null;
        this.fighterBuildButton = null;

        setFleet(fleet);
    }

    /**
     * Builds a title from the type name and the ships string, and takes the description and the
     * type's body texture. It then opens them through host as a MessageDialog the size of this
     * popup. Any subtype other than fighter or tank returns without a dialog.
     */
    private void openBuildDialog(Entity.SubType subType) {
        FrameAnimation icon;
        String text;
        String title;

        switch(subType) {
            case FIGHTER:
                title = bitmapRepository.resources.getString(R.string.fighter) + " " + bitmapRepository.resources.getString(R.string.ships);
                text = bitmapRepository.resources.getString(R.string.ship_fighter_description);
                icon = new FrameAnimation(bitmapRepository.getTexture("fighter_body"));
                break;

            case TANK:
                title = bitmapRepository.resources.getString(R.string.tank) + " " + bitmapRepository.resources.getString(R.string.ships);
                text = bitmapRepository.resources.getString(R.string.ship_tank_description);
                icon = new FrameAnimation(bitmapRepository.getTexture("ship_tank"));
                break;

            default:
                return;
        }

        if(title.length() > 0)
            host.showPopup(new MessageDialog(title, text, icon, fleet.game, width, height));
    }

    @Override
    public void onPress(Button button) {
        // A slot press toggles selection only outside a transfer or on the source fleet. On any
        // other fleet during a transfer the selection is frozen and a red message is shown
        // instead. Pressing an empty slot does nothing.
        if(button instanceof ShipSlot) {
            if(((ShipSlot) button).ship != null) {
                if(!transferring || fleet == transferSource) {
                    ((ShipSlot) button).selected = !((ShipSlot) button).selected;

                    if(((ShipSlot) button).selected) {
                        if(fleet.game.player.tutorialManager != null)
                            fleet.game.player.tutorialManager.advance(TutorialManager.TutorialStep.SELECT_FLEET_SHIPS);
                        selectedShips.add(((ShipSlot) button).ship);
                    } else {
                        selectedShips.remove(((ShipSlot) button).ship);
                    }

                    transferButton.usable = selectedShips.size() > 0;
                } else {
                    host.showMessage(bitmapRepository.resources.getString(R.string.transfer_in_progress), 0.5f,
                      Color.RED);
                }

                refresh();
            }

        } else if(button == tankBuildButton) {
            // The tutorial step depends on the game mode. queueBuild gets this fleet as its
            // target, and refresh then updates counts, costs and button states.
            if(fleet.owner.tutorialManager != null) {
                if(fleet.game.mode == Game.GameMode.BATTLE)
                    fleet.game.player.tutorialManager.advance(
                      TutorialManager.TutorialStep.BATTLE_BUILD_SHIPS);
                else
                    fleet.owner.tutorialManager.advance(TutorialManager.TutorialStep.BUILD_TANK);
            }
            fleet.owner.queueBuild(Entity.SubType.TANK, fleet);
            refresh();

        } else if(button == fighterBuildButton) {
            if(fleet.owner.tutorialManager != null)
                fleet.owner.tutorialManager.advance(TutorialManager.TutorialStep.BUILD_FIGHTER);
            fleet.owner.queueBuild(Entity.SubType.FIGHTER, fleet);
            refresh();

        } else if(button == fighterHeader) {
            openBuildDialog(Entity.SubType.FIGHTER);

        } else if(button == tankHeader) {
            openBuildDialog(Entity.SubType.TANK);

        } else if(button == prevFleetButton) {
            selectPreviousFleet();

        } else if(button == nextFleetButton) {
            if(fleet.game.player.tutorialManager != null)
                fleet.game.player.tutorialManager.advance(TutorialManager.TutorialStep.GO_TO_ANOTHER_FLEET);
            selectNextFleet();

        } else if(button == refreshButton) {
            if(fleet.game.player.tutorialManager != null)
                fleet.game.player.tutorialManager.advance(TutorialManager.TutorialStep.GO_TO_ANOTHER_FLEET);
            setFleet(fleet); // Forces a reset of the view from the current fleet

        } else if(button == transferButton) {
            // Worked example of the transfer flow. On fleet A with two ships picked, the first
            // press sets transferSource to A and shows the cancel icon. After moving to B,
            // setFleet keeps the pick and the icon becomes add. The next press queues both ships
            // for B, clears the pick and ends the transfer. Pressing again on A instead ends the
            // transfer and keeps the pick.
            if(transferring) {
                if(fleet != transferSource) {
                    if(fleet.game.player.tutorialManager != null)
                        fleet.game.player.tutorialManager.advance(
                          TutorialManager.TutorialStep.FINISH_FLEET_TRANSFER);
                    // Transfer selected ships to this fleet
                    for(Ship ship : selectedShips)
                        fleet.owner.queueFleetAssign(fleet, ship);
                    selectedShips.clear();
                }

                transferSource = null;
            } else {
                if(fleet.game.player.tutorialManager != null)
                    fleet.game.player.tutorialManager.advance(
                      TutorialManager.TutorialStep.START_FLEET_TRANSFER);
                transferSource = fleet;
            }

            // The toggle runs after both branches, so the second press always ends the transfer,
            // whichever fleet is shown.
            transferring = !transferring;
            refresh();

        } else if(button == selectAllButton) {
            // The first pass selects every slot holding an unselected ship. Only when it found
            // none, meaning every shown ship was already selected, does the second pass clear
            // everything. The button therefore flips between all and none.
            boolean selectNew = false;

            synchronized(items) {
                for(Popup.Button item : items) {
                    if(item instanceof ShipSlot && ((ShipSlot) item).ship != null &&
                      !((ShipSlot) item).selected) {
                        selectedShips.add(((ShipSlot) item).ship);
                        ((ShipSlot) item).selected = true;
                        selectNew = true;
                    }
                }
            }

            if(!selectNew) {
                // All ships are already selected
                selectedShips.clear();

                synchronized(items) {
                    for(Popup.Button item : items)
                        if(item instanceof ShipSlot && ((ShipSlot) item).ship != null)
                            ((ShipSlot) item).selected = false;
                }
            }

            if(fleet.game.player.tutorialManager != null)
                fleet.game.player.tutorialManager.advance(TutorialManager.TutorialStep.SELECT_FLEET_SHIPS);

            refresh();
        }
    }

    /**
     * Tests the same three conditions that refresh uses to disable a build button, in the same
     * order, and reports the first one that fails. The order is: no free ship yard slot, then
     * minerals below the cost, then water below the upkeep. If none fails, nothing is shown.
     */
    @Override
    public void onUnusablePress(Button button) {
        if(button == tankBuildButton) {
            if(fleet.owner.getFreeSlots() == 0) {
                host.showMessage(bitmapRepository.resources.getString(R.string.not_enough) + " @ship_yard",
                                 0.5f, Color.RED);
            } else if(fleet.owner.spendableResources.minerals.amount <
                                                   Ship.getMineralCost(Entity.SubType.TANK, fleet.owner)) {
                host.showMessage(bitmapRepository.resources.getString(R.string.not_enough) +
                                                   " @resource_minerals", 0.5f, Color.RED);
            } else if(fleet.owner.spendableResources.water.getAmount() <
                                                  Ship.getWaterUpkeep(Entity.SubType.TANK, fleet.owner)) {
                host.showMessage(bitmapRepository.resources.getString(R.string.not_enough) +
                                                   " @resource_water", 0.5f, Color.RED);
            }

        } else if(button == fighterBuildButton) {
            if(fleet.owner.getFreeSlots() == 0) {
                host.showMessage(bitmapRepository.resources.getString(R.string.not_enough) + " @ship_yard",
                                 0.5f, Color.RED);
            } else if(fleet.owner.spendableResources.minerals.amount <
                                                 Ship.getMineralCost(Entity.SubType.FIGHTER, fleet.owner)) {
                host.showMessage(bitmapRepository.resources.getString(R.string.not_enough) +
                                                   " @resource_minerals", 0.5f, Color.RED);
            } else if(fleet.owner.spendableResources.water.getAmount() <
                                                Ship.getWaterUpkeep(Entity.SubType.FIGHTER, fleet.owner)) {
                host.showMessage(bitmapRepository.resources.getString(R.string.not_enough) + " @resource_water",
                                 0.5f, Color.RED);
            }
        }
    }

    /**
     * Brings the view in line with the fleet without rebuilding the layout, which only setFleet
     * does. It needs every button that setFleet creates to exist already.
     */
    public void refresh() {
        boolean freeBayAvailable;
        int fighterAdd;
        int tankAdd;
        int formed, total;

        // Restarting the timer here makes update wait another half second after any refresh,
        // whatever triggered it.
        refreshTimer = 0.0f;
        if(fleet.getSecondsSinceAttacked() < Player.underAttackSeconds)
            title = "@warning " + fleet.name;
        else
            title = fleet.name;

        // The header shows the formed count alone when every ship of the type is formed, and
        // formed/total otherwise. For example, 3 formed of 5 tanks gives "@tank 3/5" followed by
        // the tanks string, while 5 of 5 gives "@tank 5".
        formed = fleet.countFormedOfType(Entity.SubType.TANK);
        total = fleet.countAllOfType(Entity.SubType.TANK);
        if(formed == total)
            tankHeader.label = String.format(Locale.getDefault(), "@tank %d %s", formed,
              bitmapRepository.resources.getString(R.string.tanks));
        else
            tankHeader.label = String.format(Locale.getDefault(), "@tank %d/%d %s", formed, total,
              bitmapRepository.resources.getString(R.string.tanks));

        // layout runs before labelWidth is read. The info button then goes half a label width
        // right of the header position, at the header's size less one small-font height along y.
        tankHeader.layout();
        tankInfoButton.position.x = tankHeader.position.x + tankHeader.labelWidth * 0.5f;
        tankInfoButton.position.y =
          tankHeader.position.y + tankHeader.size - bitmapRepository.smallFont.getFontSize();
        formed = fleet.countFormedOfType(Entity.SubType.FIGHTER);
        total = fleet.countAllOfType(Entity.SubType.FIGHTER);

        if(formed == total)
            fighterHeader.label = String.format(Locale.getDefault(), "@fighter %d %s", formed,
              bitmapRepository.resources.getString(R.string.fighters));
        else
            fighterHeader.label = String.format(Locale.getDefault(), "@fighter %d/%d %s", formed,
              total, bitmapRepository.resources.getString(R.string.fighters));

        fighterHeader.layout();
        fighterInfoButton.position.x = fighterHeader.position.x + fighterHeader.labelWidth * 0.5f;
        fighterInfoButton.position.y =
          fighterHeader.position.y + fighterHeader.size - bitmapRepository.smallFont.getFontSize();

        // Look for ships that are killed and should not be shown
        synchronized(items) {
            for(Popup.Button item : items) {
                if(item instanceof ShipSlot && ((ShipSlot) item).ship != null &&
                  ((ShipSlot) item).ship.isKilled()) {
                    ((ShipSlot) item).ship = null;
                    ((ShipSlot) item).usable = false;
                }
            }
        }

        // Check for new ships to add
        for(Ship ship : fleet.getAllShips()) {
            if(!assignedShips.contains(ship)) {
                // New ship
                placeShip(ship);
            }
        }

        tankAdd = 0;
        fighterAdd = 0;

        // This second pass counts, per type, what still has no slot, for the "+N" labels; 4
        // unplaced fighters gives "+4". When a count is zero, the label only turns unusable and
        // keeps its old text.
        for(Ship ship : fleet.getAllShips()) {
            if(!assignedShips.contains(ship)) {
                switch(ship.subType) {
                    case FIGHTER:
                        fighterAdd++;
                        break;

                    case TANK:
                        tankAdd++;
                        break;

                    default:
                        break;
                }
            }
        }

        if(fighterAdd > 0) {
            fighterAddLabel.label = String.format(Locale.getDefault(), "+%d", fighterAdd);
            fighterAddLabel.usable = true;
        } else {
            fighterAddLabel.usable = false;
        }

        if(tankAdd > 0) {
            tankAddLabel.label = String.format(Locale.getDefault(), "+%d", tankAdd);
            tankAddLabel.usable = true;
        } else {
            tankAddLabel.usable = false;
        }

        // Each cost label shows green when that resource, or a free bay, is enough and red when
        // not. The build buttons use the same three tests joined together.
        freeBayAvailable = fleet.owner.getFreeSlots() > 0;

        if(freeBayAvailable) {
            tankBaysLabel.tint = Color.GREEN;
            fighterBaysLabel.tint = Color.GREEN;
        } else {
            tankBaysLabel.tint = Color.RED;
            fighterBaysLabel.tint = Color.RED;
        }

        if(fleet.owner.spendableResources.minerals.amount >= Ship.getMineralCost(Entity.SubType.TANK, fleet.owner))
            tankMineralsLabel.tint = Color.GREEN;
        else
            tankMineralsLabel.tint = Color.RED;

        if(fleet.owner.spendableResources.water.getAmount() >= Ship.getWaterUpkeep(Entity.SubType.TANK, fleet.owner))
            tankWaterLabel.tint = Color.GREEN;
        else
            tankWaterLabel.tint = Color.RED;

        if(fleet.owner.spendableResources.minerals.amount >=
                                     Ship.getMineralCost(Entity.SubType.FIGHTER, fleet.owner))
            fighterMineralsLabel.tint = Color.GREEN;
        else
            fighterMineralsLabel.tint = Color.RED;

        if(fleet.owner.spendableResources.water.getAmount() >=
                                    Ship.getWaterUpkeep(Entity.SubType.FIGHTER, fleet.owner))
            fighterWaterLabel.tint = Color.GREEN;
        else
            fighterWaterLabel.tint = Color.RED;

        // A build is enabled only when a bay is free and both minerals and water meet the cost.
        // With 20 minerals against a cost of 25, the button stays disabled even if bays and water
        // are fine.
        tankBuildButton.usable = freeBayAvailable && fleet.owner.spendableResources.minerals.amount >=
                                                                    Ship.getMineralCost(Entity.SubType.TANK,
                                                                      fleet.owner) &&
                                        fleet.owner.spendableResources.water.getAmount() >=
                                          Ship.getWaterUpkeep(Entity.SubType.TANK, fleet.owner);
        fighterBuildButton.usable = freeBayAvailable && fleet.owner.spendableResources.minerals.amount >=
                                                                       Ship.getMineralCost(
                                                                         Entity.SubType.FIGHTER,
                                                                         fleet.owner) &&
                                                 fleet.owner.spendableResources.water.getAmount() >=
                                                   Ship.getWaterUpkeep(Entity.SubType.FIGHTER,
                                                     fleet.owner);

        // An empty selection ends any transfer, so a transfer whose ships were all deselected or
        // assigned cannot stay open.
        if(selectedShips.size() == 0) {
            transferring = false;
            transferSource = null;
        }

        // During a transfer the icon is cancel on the source fleet and add on any other fleet;
        // outside a transfer it is the transfer icon. Each refresh makes a new FrameAnimation.
        if(transferring) {
            if(transferSource == fleet)
                transferButton.icon = new FrameAnimation(bitmapRepository.getTexture("icon_cancel"));
            else
                transferButton.icon = new FrameAnimation(bitmapRepository.getTexture("icon_add"));
        } else {
            transferButton.icon = new FrameAnimation(bitmapRepository.getTexture("icon_transfer"));
        }

        transferButton.usable = selectedShips.size() > 0;

        // The fleet arrows are usable only when the owner has at least two fleets.
        if(fleet.owner.ownedFleets.size() > 1) {
            prevFleetButton.usable = true;
            nextFleetButton.usable = true;
        } else {
            prevFleetButton.usable = false;
            nextFleetButton.usable = false;
        }
    }

    /**
     * Inserts a ship into its section by rank, keeping list order equal to screen order. The
     * section's last slot is taken off, reused for the ship, and put back at the first index whose
     * slot is empty or for which Fleet.isBetterShip(ship, slotShip) holds. Returns false for other
     * subtypes, or when no such slot exists; in that case the last slot goes back to the end
     * unchanged.
     */
    private boolean placeShip(Ship ship) {
        Vector2D previousPosition;
        ShipSlot current;
        ShipSlot previous = null;
        boolean placed;
        int slotIndex;

        switch(ship.subType) {
            case FIGHTER:
                current = fighterSlots.removeLast();
                previousPosition = current.position;

                synchronized(fighterSlots) {
                    placed = false;
                    slotIndex = 0;

                    for(ShipSlot slot : fighterSlots) {
                        if(!placed && (slot.ship == null ||
                                         Fleet.isBetterShip(ship, slot.ship)))
                            placed = true;

                        // Shift trace: take slots A, B, C, D, where D is last and the ship belongs
                        // at B. D takes B's position, B takes C's, and C takes D's old one. D is
                        // then inserted at index 1, so the list reads A, D, B, C, matching the
                        // screen.
                        if(placed) {
                            // Move every slot from here on one place down
                            if(previous == null) {
                                current.position = slot.position;
                                current.layout();
                            } else {
                                previous.position = slot.position;
                                previous.layout();
                            }
                            previous = slot;
                        } else {
                            slotIndex++;
                        }
                    }
                }

                // previous is non-null here, because placed can only become true inside the loop,
                // which also sets previous. If the reused slot held a ship, that ship loses its
                // slot and its assignedShips entry.
                if(placed) {
                    previous.position = previousPosition;
                    previous.layout();
                    if(current.ship != null)
                        assignedShips.remove(current.ship);
                    current.ship = ship;
                    current.usable = true;
                    fighterSlots.add(slotIndex, current);
                    assignedShips.add(ship);
                    // Keeps a ship marked when it comes back into view during a transfer out of
                    // this same fleet.
                    if(transferSource == fleet && selectedShips.contains(ship))
                        current.selected = true;
                    return true;
                } else {
                    fighterSlots.add(current);
                    return false;
                }

            case TANK:
                // The tank branch follows the same steps as the fighter branch above, using
                // tankSlots.
                current = tankSlots.removeLast();
                previousPosition = current.position;

                synchronized(tankSlots) {
                    placed = false;
                    slotIndex = 0;

                    for(ShipSlot slot : tankSlots) {
                        if(!placed && (slot.ship == null ||
                                         Fleet.isBetterShip(ship, slot.ship)))
                            placed = true;

                        if(placed) {
                            // Move every slot from here on one place down
                            if(previous == null) {
                                current.position = slot.position;
                                current.layout();
                            } else {
                                previous.position = slot.position;
                                previous.layout();
                            }
                            previous = slot;
                        } else {
                            slotIndex++;
                        }
                    }
                }

                if(placed) {
                    previous.position = previousPosition;
                    previous.layout();
                    if(current.ship != null)
                        assignedShips.remove(current.ship);
                    current.ship = ship;
                    current.usable = true;
                    tankSlots.add(slotIndex, current);
                    assignedShips.add(ship);
                    if(transferSource == fleet && selectedShips.contains(ship)) {
                        current.selected = true;
                    }
                    return true;
                } else {
                    tankSlots.add(current);
                    return false;
                }

            default:
                return false;
        }
    }

    /**
     * Puts the ship in the first empty slot of its section, in list order, without moving any
     * slot. setFleet feeds ships in getShipsByPriority order, so slot order follows that order.
     * Returns false when the section is full or the subtype has no section.
     */
    private boolean fillFreeSlot(Ship ship) {
        // Find empty slot
        switch(ship.subType) {

            case FIGHTER:
                synchronized(fighterSlots) {
                    for(ShipSlot slot : fighterSlots) {
                        if(slot.ship == null) {
                            // Free slot found
                            slot.ship = ship;
                            slot.usable = true;
                            assignedShips.add(ship);
                            if(transferSource == fleet && selectedShips.contains(ship))
                                slot.selected = true;
                            return true;
                        }
                    }
                }
                return false;

            case TANK:
                synchronized(tankSlots) {
                    for(ShipSlot slot : tankSlots) {
                        if(slot.ship == null) {
                            // Free slot found
                            slot.ship = ship;
                            slot.usable = true;
                            assignedShips.add(ship);
                            if(transferSource == fleet && selectedShips.contains(ship))
                                slot.selected = true; // Select the ship slot
                            return true;
                        }
                    }
                }
                return false;

            default:
                return false;
        }
    }

    /**
     * Rebuilds the whole popup for newFleet: first the layout from top to bottom, then ship
     * placement, then a refresh. The refresh button also calls it to reload the current fleet.
     */
    private void setFleet(Fleet newFleet) {
        int statusLines;
        float rowHeight, shipsTop, fightersTop;
        ShipSlot tempSlot;
        int tankAdd, fighterAdd;
        float x, y, labelY, yLimit;
        float costLabelsX;
        float maxRowWidth;

        reset();

        // The slot lists and assignments are cleared because every slot is created anew below, so
        // nothing from the previous fleet carries over.
        assignedShips.clear();
        tankSlots.clear();
        fighterSlots.clear();
        // The selection is kept during a transfer, so ships picked in the source fleet stay picked
        // when the target fleet is shown.
        if(!transferring)
            selectedShips.clear();

        fleet = newFleet;

        fleet.game.player.selected = fleet;
        slotSize = buttonSize;
        // Cost labels are left-aligned at this x, one small-font height plus 1.05 slots in from
        // the right half-width. Each build button sits at costLabelsX plus 0.45 slots, 1.05 slots
        // below its section's first row.
        costLabelsX = (width * 0.5f - bitmapRepository.smallFont.getFontSize() - slotSize * 1.05f);

        if(fleet.game.player.tutorialManager != null)
            if(fleet.game.mode == Game.GameMode.BATTLE)
                fleet.game.player.tutorialManager.advance(TutorialManager.TutorialStep.BATTLE_FLEET_DIALOG);
            else
                fleet.game.player.tutorialManager.advance(TutorialManager.TutorialStep.FLEET_BUTTONS);

        // The origin is the panel center, and rows step toward the bottom buttons by decreasing y.
        // shipsTop is 0.45 of the height above center, less one slot. The player status rows take
        // statusLines small-font lines below that before the tank rows begin.
        shipsTop = height * 0.45f - slotSize;
        // Uses the same flags as the drawRows call in draw. Keep them matched so the tank section
        // starts below the block that call draws.
        statusLines =
          (int) fleet.owner.computeRowHeight(false, true, true, false, true);
        rowHeight = statusLines * bitmapRepository.smallFont.getFontSize();
        y = shipsTop - rowHeight;
        // The first cost label sits 1.25 small-font lines above the section's first row, and each
        // following label is 1.05 lines lower.
        labelY = bitmapRepository.smallFont.getFontSize() * 1.25f + y;

        // The header is placed 0.6 times (large-font height plus one slot) above the first row's
        // y. fightersTop uses the same offset negated, which puts the fighter header exactly at y
        // = 0.
        tankHeader = addButton(null, null, new Vector2D(0.0f,
                                                        (bitmapRepository.largeFont.getFontSize() + slotSize) *
                                                          0.6f + y),
                               bitmapRepository.largeFont.getFontSize());
        tankHeader.setListener(this);
        tankInfoButton = addButton(null, new FrameAnimation(bitmapRepository.getTexture("icon_info")),
                                   new Vector2D(), bitmapRepository.smallFont.getFontSize());

        tankMineralsLabel =
          addButton(String.format(Locale.getDefault(), "@resource_minerals %d",
            (int) Ship.getMineralCost(Entity.SubType.TANK, fleet.owner)),
            null, new Vector2D(costLabelsX, labelY), bitmapRepository.smallFont.getFontSize());
        tankMineralsLabel.alignment = TextFont.Alignment.Left;

        labelY -= bitmapRepository.smallFont.getFontSize() * 1.05f;
        tankWaterLabel = addButton(String
                                     .format(Locale.getDefault(), "@resource_water %.1f",
                                       Ship.getWaterUpkeep(Entity.SubType.TANK, fleet.owner)),
          null, new Vector2D(costLabelsX, labelY), bitmapRepository.smallFont.getFontSize());
        tankWaterLabel.alignment = TextFont.Alignment.Left;

        labelY -= bitmapRepository.smallFont.getFontSize() * 1.05f;
        tankBaysLabel = addButton("@resource_bays 1",
          null, new Vector2D(costLabelsX, labelY), bitmapRepository.smallFont.getFontSize());
        tankBaysLabel.alignment = TextFont.Alignment.Left;

        tankBuildButton = addButton(null, new FrameAnimation(bitmapRepository.getTexture("icon_build")),
                                    new Vector2D(costLabelsX - slotSize * 0.6f + slotSize * 1.05f,
                                      y - slotSize * 1.05f),
                                    slotSize);
        tankBuildButton.setDefaultIcon(this);

        // The fighter section starts just below the middle
        fightersTop = 0.6f * -(bitmapRepository.largeFont.getFontSize() + slotSize);
        // Grid columns start one slot in from the left edge and step by 1.05 slots while x stays
        // under half the width less two slots. With width 1000 and slot size 100, x runs -400,
        // -295, -190, -85, 20, 125, 230, giving 7 columns.
        maxRowWidth = width * 0.5f - slotSize * 2.0f;
        // Tank rows keep going while y stays above fightersTop plus two slots.
        yLimit = slotSize * 2.0f + fightersTop;

        while(y > yLimit) {
            for(x = width * -0.5f + slotSize; x < maxRowWidth; x += slotSize * 1.05f) {
                // Slots are only collected here. They join the popup's items through addItem
                // later, after each section's last cell has been split off.
                tempSlot = new ShipSlot(null, new Vector2D(x, y));
                tankSlots.add(tempSlot);
            }

            y -= slotSize * 1.05f;
        }

        y = fightersTop;
        labelY = bitmapRepository.smallFont.getFontSize() * 1.25f + y;

        fighterHeader = addButton(null, null, new Vector2D(0.0f,
                                                           (bitmapRepository.largeFont.getFontSize() + slotSize) *
                                                             0.6f + y),
                                  bitmapRepository.largeFont.getFontSize());
        fighterHeader.setListener(this);
        fighterInfoButton = addButton(null, new FrameAnimation(bitmapRepository.getTexture("icon_info")),
                                      new Vector2D(), bitmapRepository.smallFont.getFontSize());

        fighterMineralsLabel =
          addButton(String.format(Locale.getDefault(), "@resource_minerals %d",
            (int) Ship.getMineralCost(Entity.SubType.FIGHTER, fleet.owner)),
            null, new Vector2D(costLabelsX, labelY), bitmapRepository.smallFont.getFontSize());
        fighterMineralsLabel.alignment = TextFont.Alignment.Left;

        labelY -= bitmapRepository.smallFont.getFontSize() * 1.05f;
        fighterWaterLabel =
          addButton(String
                      .format(Locale.getDefault(), "@resource_water %.1f",
                        Ship.getWaterUpkeep(Entity.SubType.FIGHTER, fleet.owner)),
            null, new Vector2D(costLabelsX, labelY), bitmapRepository.smallFont.getFontSize());
        fighterWaterLabel.alignment = TextFont.Alignment.Left;

        labelY -= bitmapRepository.smallFont.getFontSize() * 1.05f;
        fighterBaysLabel =
          addButton("@resource_bays 1", null, new Vector2D(costLabelsX, labelY), bitmapRepository.smallFont.getFontSize());
        fighterBaysLabel.alignment = TextFont.Alignment.Left;

        fighterBuildButton =
          addButton(null, new FrameAnimation(bitmapRepository.getTexture("icon_build")),
            new Vector2D(costLabelsX - slotSize * 0.6f + slotSize * 1.05f, y - slotSize * 1.05f),
            slotSize);
        fighterBuildButton.setDefaultIcon(this);
        // The bottom row sits buttonSize above the lower edge: select-all at minus a quarter
        // width, reload at center, transfer at plus a quarter width, and the fleet arrows one
        // button in from each side.
        selectAllButton = addButton(null, new FrameAnimation(bitmapRepository.getTexture("icon_select_all")),
                                    new Vector2D(width * -0.25f, height * -0.5f + buttonSize),
                                    buttonSize);
        selectAllButton.setDefaultIcon(this);

        refreshButton = addButton(null, new FrameAnimation(bitmapRepository.getTexture("icon_refresh")),
                                  new Vector2D(0.0f, height * -0.5f + buttonSize), buttonSize);
        refreshButton.setDefaultIcon(this);
        // The transfer button gets no icon here; the refresh call at the end of this method sets
        // it.
        transferButton = addButton(null, null, new Vector2D(width * 0.25f, height * -0.5f + buttonSize),
                                   buttonSize);
        transferButton.setDefaultIcon(this);
        transferButton.usable = selectedShips.size() > 0;
        prevFleetButton =
          addButton(null, new FrameAnimation(bitmapRepository.getTexture("icon_left")),
            new Vector2D(width * -0.5f + buttonSize, height * -0.5f + buttonSize), buttonSize);
        prevFleetButton.setListener(this);
        prevFleetButton.layout();
        nextFleetButton =
          addButton(null, new FrameAnimation(bitmapRepository.getTexture("icon_right")),
            new Vector2D(width * 0.5f - buttonSize, height * -0.5f + buttonSize), buttonSize);
        nextFleetButton.setListener(this);
        nextFleetButton.layout();

        // Fighter rows stop half a slot above the top of the bottom row.
        yLimit = selectAllButton.position.y + selectAllButton.size * 0.5f + slotSize * 0.5f;

        while(y > yLimit) {
            for(x = width * -0.5f + slotSize; x < maxRowWidth; x += slotSize * 1.05f) {
                tempSlot = new ShipSlot(null, new Vector2D(x, y));
                fighterSlots.add(tempSlot);
            }

            y -= slotSize * 1.05f;
        }

        // The last slot of each section shows the count of ships that don't fit
        tempSlot = tankSlots.removeLast();
        tankAddLabel = addButton(null, null, new Vector2D(tempSlot.position), slotSize);
        tankAddLabel.labelSize = bitmapRepository.largeFont.getFontSize();
        tankAddLabel.setIconNamed("rounded_rectangle", null);
        for(ShipSlot slot : tankSlots)
            addItem(slot);

        tempSlot = fighterSlots.removeLast();
        fighterAddLabel = addButton(null, null, new Vector2D(tempSlot.position), slotSize);
        fighterAddLabel.labelSize = bitmapRepository.largeFont.getFontSize();
        fighterAddLabel.setIconNamed("rounded_rectangle", null);
        for(ShipSlot slot : fighterSlots)
            addItem(slot);

        tankAdd = 0;
        fighterAdd = 0;

        // Ships fill free slots in getShipsByPriority order. Any left over are counted per type
        // for the "+N" labels, and the closing refresh may still insert them through placeShip.
        for(Ship ship : fleet.getShipsByPriority()) {
            if(!fillFreeSlot(ship)) {
                switch(ship.subType) {
                    case FIGHTER:
                        fighterAdd++;
                        break;

                    case TANK:
                        tankAdd++;
                        break;

                    default:
                        break;
                }
            }
        }

        if(tankAdd > 0) {
            tankAddLabel.label = String.format(Locale.getDefault(), "+%d", tankAdd);
            tankAddLabel.usable = true;
        } else {
            tankAddLabel.usable = false;
        }

        if(fighterAdd > 0) {
            fighterAddLabel.label = String.format(Locale.getDefault(), "+%d", fighterAdd);
            fighterAddLabel.usable = true;
        } else {
            fighterAddLabel.usable = false;
        }

        refresh();
    }

    /**
     * Moves to the fleet after the current one in ownedFleets, wrapping around to the first. If
     * the current fleet is no longer listed, takeNext is never set and the first fleet is shown.
     * setFleet runs while ownedFleets is locked.
     */
    private void selectNextFleet() {
        boolean found = false;

        synchronized(fleet.owner.ownedFleets) {
            boolean takeNext = false;

            for(Fleet nextFleet : fleet.owner.ownedFleets) {
                if(takeNext) {
                    setFleet(nextFleet);
                    found = true;
                    break;
                }

                if(nextFleet == fleet)
                    takeNext = true;
            }
        }

        if(!found) // Current fleet is last in list or no longer in it
            setFleet(fleet.owner.ownedFleets.getFirst());
    }

    /**
     * priorFleet ends as the fleet just before the current one. If the current fleet is first, it
     * stays null and the last fleet is shown. If the current fleet is not listed, the loop runs to
     * the end, so the last fleet is shown as well.
     */
    private void selectPreviousFleet() {
        Fleet priorFleet = null;

        synchronized(fleet.owner.ownedFleets) {
            for(Fleet nextFleet : fleet.owner.ownedFleets) {
                if(nextFleet == fleet)
                    break;

                priorFleet = nextFleet;
            }
        }

        if(priorFleet != null)
            setFleet(priorFleet);
        else
            setFleet(fleet.owner.ownedFleets.getLast());
    }

    /**
     * Checked every frame: once the fleet leaves its owner's list, selectNextFleet cannot find it
     * and shows the first fleet. Otherwise refresh runs after more than half a second has built up
     * since the last refresh.
     */
    @Override
    public void update(float frameSeconds) {
        super.update(frameSeconds);

        if(!fleet.owner.ownedFleets.contains(fleet)) {
            // Fleet is gone
            selectNextFleet();
        } else {
            refreshTimer += frameSeconds;
            if(refreshTimer > 0.5f) {
                refresh();
            }
        }
    }

    /**
     * Draws the background first, then the player's status rows near the top-left corner in
     * small-font units, then the buttons and slots via drawContent, so the content lands over the
     * rows.
     */
    @Override
    public void draw(Renderer renderer) {
        drawBackground(renderer);

        renderer.pushMatrix();
        renderer.translate(width * -0.45f, height * 0.45f);
        renderer.scale(fleet.game.assets.smallFont.getFontSize());
        fleet.game.player.drawRows(renderer, (int) fleet.game.assets.smallFont.getFontSize(), false, true, true,
                       false, true);
        renderer.popMatrix();
        drawContent(renderer);
    }
}
