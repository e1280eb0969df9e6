/*
 * Builds and runs a popup for one structure kind in a solar system, either a ship yard or a
 * defense pylon. It shows the kind's cost, energy and water usage and its status, plus an action
 * button that builds, cancels or toggles it. The constructors pick the structure or kind and call
 * layout, which places every button and then calls refreshState. update calls refreshState again
 * once more than 0.2 seconds have built up, so tints, labels and usability follow ownership,
 * resources and attacks. The arrow buttons step through the system's ship yards and then to the
 * pylons, rebuilding the layout each time, and presses go through onPress or, for unusable
 * buttons, onUnusablePress.
 */
package com.CyreLin.FinalFlightColonies.Display;

import com.CyreLin.FinalFlightColonies.Game.GameMode;
import com.CyreLin.FinalFlightColonies.R;
import com.CyreLin.FinalFlightColonies.player.Player;
import com.CyreLin.FinalFlightColonies.player.TutorialManager;
import com.CyreLin.FinalFlightColonies.buildings.DefenseStation;
import com.CyreLin.FinalFlightColonies.buildings.Entity;
import com.CyreLin.FinalFlightColonies.buildings.Ship;
import com.CyreLin.FinalFlightColonies.buildings.ShipYard;
import com.CyreLin.FinalFlightColonies.buildings.SolarSystem;
import com.CyreLin.FinalFlightColonies.buildings.Structure;
import com.CyreLin.render.Color;
import com.CyreLin.render.FrameAnimation;
import com.CyreLin.render.Popup;
import com.CyreLin.render.Renderer;
import com.CyreLin.render.TextFont;
import com.CyreLin.render.TextureSet;
import com.CyreLin.util.Vector2D;

import java.util.Locale;

/**
 * Acts as listener for the buttons it wires up, so onPress and onUnusablePress tell buttons apart
 * by comparing the pressed one against the stored fields.
 */
public class ColonyBuildDialog extends Popup implements Popup.Listener
{
    /**
     * Mineral cost of the current kind, set in layout and read by refreshState and
     * onUnusablePress; it is compared against the player's minerals and shown truncated to an int.
     */
    private float buildCost;
    /**
     * Buttons are assigned on each layout call; colonizerButton and the minerals, water and bays
     * labels are assigned only while laying out an existing ship yard.
     */
    private Popup.Button leftButton, rightButton, infoButton, actionButton, statusButton, addButton, titleLabel, colonizerButton, mineralsLabel, waterLabel,
      baysLabel;
    private TextureSet iconSprite;
    /**
     * Centre of the structure picture, a quarter width left of the popup centre; draw translates
     * to it, and the info and colonizer buttons are placed relative to it.
     */
    private Vector2D origin;
    private MainRenderer screenManager;
    private SolarSystem system;
    /**
     * Seconds added up by update since the last refreshState; every refreshState call sets it back
     * to zero.
     */
    private float refreshTimer;
    /**
     * The structure shown, or null while the system has none of buildingType; layout fills it in
     * once one appears, and cycling sets it back to null so layout picks the first of the new
     * kind.
     */
    private Structure building;
    private Entity.SubType buildingType;

    /**
     * Shared by both public constructors. With a structure, its subtype wins over pBuildingType;
     * without one, a null pBuildingType falls back to ship yard. Tutorial steps advance here
     * before layout runs, with the battle step chosen when the game is in battle mode.
     */
    private ColonyBuildDialog(MainRenderer pScreenManager, SolarSystem pSystem, Structure pBuilding, Entity.SubType pBuildingType,
      float pWidth, float pHeight)
    {
        super(pWidth, pHeight, pSystem.game.assets, pSystem.game.sounds, R.raw.sound_button, R.raw.sound_negative);
        enabled = false;

        screenManager = pScreenManager;
        system = pSystem;
        refreshTimer = 0;
        building = pBuilding;

        if(building != null)
        {
            buildingType = building.subType;

            if(building.subType == Entity.SubType.SHIP_YARD && system.game.player.tutorialManager != null)
                system.game.player.tutorialManager.advance(TutorialManager.TutorialStep.OPEN_EXISTING_SHIP_YARD_DIALOG);
        }
        else
        {
            if(pBuildingType != null)
                buildingType = pBuildingType;
            else
                buildingType = Entity.SubType.SHIP_YARD;

            if(system.game.player.tutorialManager != null)
            {
                if(system.game.mode == GameMode.BATTLE)
                {
                    system.game.player.tutorialManager.advance(TutorialManager.TutorialStep.BATTLE_SHIP_YARD_DIALOG);
                }
                else
                    system.game.player.tutorialManager.advance(TutorialManager.TutorialStep.OPEN_SHIP_YARD_DIALOG);
            }

        }

        // Runs last, after building and buildingType are settled, since layout reads both and may
        // still replace a null building with a matching structure.
        layout();
    }

    /**
     * Opens on a kind rather than a structure; layout still shows the first structure of that kind
     * in the system if one exists.
     */
    public ColonyBuildDialog(MainRenderer pScreenManager, SolarSystem pSystem, Entity.SubType pBuildingType, float pWidth, float pHeight)
    {
        this(pScreenManager, pSystem, null, pBuildingType, pWidth, pHeight);
    }

    /**
     * Opens on a given structure and takes the system from the structure's own localSystem.
     */
    public ColonyBuildDialog(MainRenderer pScreenManager, Structure pBuilding, float pWidth, float pHeight)
    {
        this(pScreenManager, pBuilding.localSystem, pBuilding, null, pWidth, pHeight);
    }

    /**
     * Rebuilds every button for the current building and buildingType and ends with refreshState,
     * so it must run again whenever either changes, as cycleNext and cyclePrevious do. It is
     * synchronized like refreshState, which can call it back.
     */
    synchronized void layout()
    {
        reset();

        if(building == null)
        {
            // Holds the structures lock while scanning so the list cannot change mid-iteration;
            // the first structure in list order that matches the kind is taken.
            synchronized(system.structures)
            {
                for(Structure candidate : system.structures)
                    if(candidate.subType == buildingType)
                    {
                        building = candidate;

                        if(building.subType == Entity.SubType.SHIP_YARD && system.game.player.tutorialManager != null)
                            system.game.player.tutorialManager.advance(TutorialManager.TutorialStep.OPEN_EXISTING_SHIP_YARD_DIALOG);

                        break;
                    }
            }
        }

        String title;
        float waterUsage, energyUsage = 0;
        // Kinds other than ship yard and defense pylon close the dialog at once and skip the rest
        // of layout, including refreshState.
        switch(buildingType)
        {
            case SHIP_YARD:
                // An existing ship yard shows its own name; pylons always show the generic plural
                // label.
                if(building != null)
                    title = building.name;
                else
                    title = bitmapRepository.resources.getString(R.string.ship_yard);
                iconSprite = bitmapRepository.getTexture("ship_yard");
                buildCost = ShipYard.getCost();
                energyUsage = ShipYard.getEnergyUsage();
                waterUsage = ShipYard.getWaterUsage();
                break;
            case DEFENSE_PYLON:
                title = bitmapRepository.resources.getString(R.string.defense_pylons);
                iconSprite = bitmapRepository.getTexture("defense_pylon");
                buildCost = DefenseStation.buildCost();
                energyUsage = DefenseStation.getEnergyUsage();
                waterUsage = DefenseStation.getWaterUsage();
                break;
            default:
                close();
                return;
        }

        origin = new Vector2D(-width / 4.0f, 0.0f);

        float rowY = height * 0.5f;

        // underPadding is the top of the next free row in the right column and drops as rows are
        // added; it starts one medium line below the top edge.
        float underPadding = rowY - bitmapRepository.mediumFont.getFontSize();
        // The right column spans x from 0 to 0.4 width, so its centre is 0.2 width; a width of
        // 1000 gives a column from 0 to 400 centred at 200.
        float centerX = (0.0f + width * 0.4f) / 2.0f;
        if(title != null)
        {
            float scale = bitmapRepository.mediumFont.getFontSize();
            float nameWidth = bitmapRepository.measureWidth(bitmapRepository.mediumFont, title) * scale;
            // Shrinks a title wider than the column to fit: with a 400 column and a measured width
            // of 500, the scale is multiplied by 0.8.
            if(nameWidth > width * 0.4f - 0.0f)
                scale *= ((width * 0.4f - 0.0f) / nameWidth);

            addButton(title, null, new Vector2D(centerX, rowY - bitmapRepository.mediumFont.getFontSize()),
              scale).alignment = TextFont.Alignment.Center;
            // With a title shown, the system name moves down one more medium line.
            underPadding = rowY - bitmapRepository.mediumFont.getFontSize() * 2.0f;
        }

        titleLabel = addButton(system.name, null,
          new Vector2D(centerX, underPadding), bitmapRepository.mediumFont.getFontSize());
        underPadding -= bitmapRepository.mediumFont.getFontSize();

        infoButton = addButton(null, new FrameAnimation(bitmapRepository.getTexture("icon_info")),
          new Vector2D(origin.x + width / 6, origin.y + width / 6), bitmapRepository.mediumFont.getFontSize());
        infoButton.setListener(this);

        // A thin bar, 0.2 of the small font high, stretched across the full column width below the
        // system name.
        addButton(null, new FrameAnimation(bitmapRepository.getTexture("white_square")),
          new Vector2D((0.0f + width * 0.4f) / 2.0f, underPadding),
          bitmapRepository.smallFont.getFontSize() * 0.2f).labelWidth = width * 0.4f - 0.0f;
        underPadding -= bitmapRepository.smallFont.getFontSize() * 2.0f;

        // The action button sits at the bottom margin, with the status line one and a quarter of
        // its size above it.
        actionButton = addButton(null, null,
          new Vector2D((0.0f + width * 0.4f) / 2.0f, -height / 2.0f + bitmapRepository.margin), bitmapRepository.mediumFont.getFontSize());
        actionButton.setIconNamed("rounded_rectangle", this);

        statusButton = addButton(null, null,
          new Vector2D((0.0f + width * 0.4f) / 2.0f,
            actionButton.position.y + actionButton.size * 1.25f), bitmapRepository.mediumFont.getFontSize());

        // This x is provisional; refreshState moves the button next to the action label once that
        // label is known.
        addButton = addButton(null, new FrameAnimation(bitmapRepository.getTexture("icon_add")),
          new Vector2D(actionButton.position.x + actionButton.size * 5.0f, actionButton.position.y), bitmapRepository.margin);
        addButton.setIconNamed("rounded_rectangle", this);

        // Each resource row takes 1.2 line scales, and 4.6 is reserved in all; if that does not
        // fit between underPadding and the top of the status button, lineScale shrinks to fit. A
        // medium font of 20 gives 30, which needs 138; with only 92 free it drops to 20.
        float lineScale = bitmapRepository.mediumFont.getFontSize() * 1.5f;
        if(lineScale * 4.6f > underPadding - (statusButton.position.y + statusButton.size))
            lineScale = (underPadding - (statusButton.position.y + statusButton.size)) / 4.6f;
        float labelScale = 0.8f * lineScale;
        float smallScale = 0.5f * lineScale;
        float miniScale = 0.3f * lineScale;

        // With lineScale L, the icon sits at underPadding - 0.2L, the kind name at underPadding +
        // 0.15L and the usage word at underPadding - 0.35L; L = 30 gives offsets of -6, +4.5 and
        // -10.5.
        float labelY = underPadding - 0.2f * lineScale;
        addButton(null, new FrameAnimation(bitmapRepository.getTexture("resource_energy")),
          new Vector2D(0.0f, labelY), lineScale).alignment = TextFont.Alignment.Left;
        labelY += 0.85f * lineScale - smallScale;

        addButton(bitmapRepository.resources.getString(R.string.energy), null,
          new Vector2D(0.0f + lineScale * 1.2f, labelY), smallScale).
          alignment = TextFont.Alignment.Left;
        labelY -= smallScale;
        Popup.Button usageButton = addButton(bitmapRepository.resources.getString(R.string.usage), null,
          new Vector2D(0.0f + lineScale * 1.2f, labelY), miniScale);
        usageButton.alignment = TextFont.Alignment.Left;
        usageButton.tint = Color.RED;
        // The per-second figure is right-aligned on the column's right edge, at underPadding
        // itself.
        Popup.Button energyButton = addButton(String.format(Locale.getDefault(), "%.1f/s", energyUsage), null,
          new Vector2D(width * 0.4f, underPadding), labelScale);
        energyButton.alignment = TextFont.Alignment.Right;
        energyButton.tint = Color.RED;
        // Moves down to the water row by one row height.
        underPadding -= lineScale * 1.2f;

        // The water row repeats the energy row's offsets.
        labelY = underPadding - 0.2f * lineScale;
        addButton(null, new FrameAnimation(bitmapRepository.getTexture("resource_water")),
          new Vector2D(0.0f, labelY), lineScale).alignment = TextFont.Alignment.Left;
        labelY += 0.85f * lineScale - smallScale;

        addButton(bitmapRepository.resources.getString(R.string.water), null,
          new Vector2D(0.0f + lineScale * 1.2f, labelY), smallScale).
          alignment = TextFont.Alignment.Left;
        labelY -= smallScale;
        usageButton = addButton(bitmapRepository.resources.getString(R.string.usage), null,
          new Vector2D(0.0f + lineScale * 1.2f, labelY), miniScale);
        usageButton.alignment = TextFont.Alignment.Left;
        usageButton.tint = Color.RED;
        Popup.Button waterButton = addButton(String.format(Locale.getDefault(), "%.1f/s", waterUsage), null,
          new Vector2D(width * 0.4f, underPadding), labelScale);
        waterButton.alignment = TextFont.Alignment.Right;
        waterButton.tint = Color.RED;

        // Colonizer controls exist only for an actual ship yard, and refreshState and onUnusablePress
        // cast building to ShipYard for them.
        if(buildingType == Entity.SubType.SHIP_YARD && building != null)
        {
            colonizerButton =
              addButton(null, new FrameAnimation(bitmapRepository.getTexture("icon_colonizer")),
                new Vector2D(origin.x + width / 6 - bitmapRepository.margin, origin.y - width / 6),
                bitmapRepository.margin);
            colonizerButton.setDefaultIcon(this);

            // The cost labels stack downward from just above the colonizer icon, one small line
            // apart, starting to its right.
            float x = colonizerButton.position.x + colonizerButton.size * 0.6f;
            float y = colonizerButton.position.y + bitmapRepository.smallFont.getFontSize() * 1.1f;

            mineralsLabel = addButton(String.format(Locale.getDefault(), "@resource_minerals %d",
              (int)Ship.getMineralCost(Entity.SubType.COLONIZER, system.game.player)), null,
              new Vector2D(x, y), bitmapRepository.smallFont.getFontSize());
            mineralsLabel.alignment =TextFont.Alignment.Left;
            y -= bitmapRepository.smallFont.getFontSize() * 1.1f;

            waterLabel = addButton(String.format(Locale.getDefault(), "@resource_water %.1f/s",
              Ship.getWaterUpkeep(Entity.SubType.COLONIZER, system.game.player)), null,
              new Vector2D(x, y), bitmapRepository.smallFont.getFontSize());
            waterLabel.alignment =TextFont.Alignment.Left;
            y -= bitmapRepository.smallFont.getFontSize() * 1.1f;

            // Fixed at one bay, matching the countEmptyBays() >= 1 test in refreshState and
            // onUnusablePress.
            baysLabel = addButton("@resource_bays 1", null,
              new Vector2D(x, y), bitmapRepository.smallFont.getFontSize());
            baysLabel.alignment =TextFont.Alignment.Left;
        }

        // The arrow buttons sit in the bottom corners, one margin in from each edge.
        leftButton = addButton(null, new FrameAnimation(bitmapRepository.getTexture("icon_left")),
          new Vector2D(-width / 2.0f + bitmapRepository.margin, -height / 2.0f + bitmapRepository.margin), bitmapRepository.margin);
        leftButton.setListener(this);
        leftButton.layout();
        rightButton = addButton(null, new FrameAnimation(bitmapRepository.getTexture("icon_right")),
          new Vector2D(width / 2.0f - bitmapRepository.margin, -height / 2.0f + bitmapRepository.margin), bitmapRepository.margin);
        rightButton.setListener(this);
        rightButton.layout();

        // Fills in tints, labels and usability now rather than waiting for the first update tick.
        refreshState();
    }

    /**
     * Recomputes tints, labels and usability from game state, moving nothing except the add
     * button. Branches are tried in order: an existing structure, a pending one, a recent attack,
     * another owner, too few minerals, and otherwise buildable. Only the first that matches sets
     * the action and status buttons.
     */
    public synchronized void refreshState()
    {
        refreshTimer = 0;

        // Without a structure, checks whether one of this kind has appeared since the last call.
        if(building == null)
        {
            boolean foundAny = false;
            synchronized(system.structures)
            {
                for(Structure candidate : system.structures)
                    if(candidate.subType == buildingType)
                    {
                        foundAny = true;
                        break;
                    }
            }

            // A structure of this type now exists, so rebuild the layout around it
            if(foundAny)
            {
                // layout looks the structure up again and calls refreshState itself, so nothing
                // more is done here.
                layout();
                return;
            }
        }

        // An owned system's title takes the owner's colour and a @user_ tag with the owner's id
        // before the name; Locale.US keeps the id in ASCII digits whatever the device locale.
        if(system.owner != null)
        {
            titleLabel.tint = system.owner.color;
            titleLabel.label = String.format(Locale.US, "@user_%d %s", system.owner.playerId, system.name);
        }
        else
        {
            titleLabel.tint = Color.WHITE;
            titleLabel.label = system.name;
        }

        if(building != null)
        {
            // Tints reset to white first because the not-powered case below may turn the status
            // red.
            actionButton.tint = Color.WHITE;
            statusButton.tint = Color.WHITE;

            if(buildingType == Entity.SubType.SHIP_YARD)
            {
                // The bays label turns green or red by whether the yard has an empty bay, and the
                // mineral and water labels by whether the building's owner can cover the colonizer
                // costs.
                boolean atLeastOneEmptyBay = (((ShipYard)building).countEmptyBays() >= 1);
                if(atLeastOneEmptyBay)
                    baysLabel.tint = Color.GREEN;
                else
                    baysLabel.tint = Color.RED;
                if(building.owner.spendableResources.minerals.amount >= Ship.getMineralCost(Entity.SubType.COLONIZER, system.game.player))
                    mineralsLabel.tint = Color.GREEN;
                else
                    mineralsLabel.tint = Color.RED;
                if(building.owner.spendableResources.water.getAmount() >= Ship.getWaterUpkeep(Entity.SubType.COLONIZER, system.game.player))
                    waterLabel.tint = Color.GREEN;
                else
                    waterLabel.tint = Color.RED;
                // The colonizer button is usable only when a bay is empty and both mineral
                // and water costs are covered.
                colonizerButton.usable = atLeastOneEmptyBay &&
                  building.owner.spendableResources.minerals.amount >= Ship.getMineralCost(Entity.SubType.COLONIZER, system.game.player) &&
                  building.owner.spendableResources.water.getAmount() >= Ship.getWaterUpkeep(Entity.SubType.COLONIZER, system.game.player);

            }

            // Construction and repair both lock the toggle while still labelling it deactivate;
            // only a finished structure that needs no repair reaches the activate or deactivate
            // choice.
            if(!building.isConstructed())
            {
                statusButton.label = bitmapRepository.resources.getString(R.string.under_construction);
                actionButton.usable = false;
                actionButton.label = bitmapRepository.resources.getString(R.string.deactivate);
            }
            else if(building.needsRepair())
            {
                statusButton.label = bitmapRepository.resources.getString(R.string.under_repair);
                actionButton.usable = false;
                actionButton.label = bitmapRepository.resources.getString(R.string.deactivate);
            }
            else
            {
                // Asks the player whether the structure is effectively active, which decides both
                // the status word and which toggle label is offered.
                boolean structureDeactivated = !system.game.player.isEffectivelyActive(building);

                // Lack of power overrides the active or deactivated status word and is the one
                // case here shown in red.
                if(!building.isPowered())
                {
                    statusButton.label = bitmapRepository.resources.getString(R.string.not_powered);
                    statusButton.tint = Color.RED;
                }
                else
                    statusButton.label = structureDeactivated ? bitmapRepository.resources.getString(R.string.deactivated) :
                      bitmapRepository.resources.getString(R.string.active);

                // Only the structure's owner gets a usable toggle.
                actionButton.usable = building.owner == system.game.player;
                if(structureDeactivated)
                    actionButton.label = bitmapRepository.resources.getString(R.string.activate);
                else
                    actionButton.label = bitmapRepository.resources.getString(R.string.deactivate);
            }

            // The add button offers another ship yard only to its owner; pylons never get one.
            addButton.visible = buildingType == Entity.SubType.SHIP_YARD && building.owner == system.game.player;
        }
        else if(buildingType == Entity.SubType.DEFENSE_PYLON &&
          system.game.player.hasDefensePylonAt(system) ||
          buildingType == Entity.SubType.SHIP_YARD &&
            system.game.player.hasShipYardAt(system))
        {
            // A pending build of this kind with no structure yet: the action becomes a cancel,
            // which onPress routes to the owner's cancel call.
            actionButton.tint = Color.WHITE;
            actionButton.usable = true;
            actionButton.label = bitmapRepository.resources.getString(R.string.cancel);
            statusButton.tint = Color.WHITE;
            statusButton.label = bitmapRepository.resources.getString(R.string.pending);

            // Another ship yard can still be requested while one is pending.
            addButton.visible = buildingType == Entity.SubType.SHIP_YARD;
        }
        else if(system.getSecondsSinceAttacked() < Player.attackCooldownSeconds)
        {
            // Seconds since attack below Player.attackCooldownSeconds block building.
            actionButton.tint = Color.RED;
            actionButton.usable = false;
            // Blocked branches still show the cost on the action label, with the device locale's
            // grouping separators, so 12500 reads 12,500 in an English locale.
            actionButton.label = String.format(Locale.getDefault(), "@resource_minerals %,d", (int)buildCost);
            statusButton.tint = Color.RED;
            // Below Player.underAttackSeconds the status reads under attack. Otherwise it counts down the
            // remaining seconds, truncated, e.g. 12.7 s left shows 12s.
            if(system.getSecondsSinceAttacked() < Player.underAttackSeconds)
                statusButton.label = String.format(Locale.getDefault(), "@warning %s!", bitmapRepository.resources.getString(R.string.under_attack));
            else
                statusButton.label = String.format(Locale.getDefault(), "@warning %s %ds",
                  bitmapRepository.resources.getString(R.string.recently_attacked),
                  (int)(Player.attackCooldownSeconds - system.getSecondsSinceAttacked()));

            addButton.visible = false;
        }
        else if(system.owner != null && system.owner != system.game.player)
        {
            actionButton.tint = Color.RED;
            actionButton.usable = false;
            actionButton.label = String.format(Locale.getDefault(), "@resource_minerals %,d", (int)buildCost);
            statusButton.tint = Color.RED;
            // The status names the owning player with a @user_ tag, the colour as hex and the user
            // name.
            statusButton.label = String.format(Locale.US, "%s @user_%d %s %s", bitmapRepository.resources.getString(R.string.system_owned_by),
              system.owner.playerId, system.owner.color.toHex(), system.owner.getUserName());

            addButton.visible = false;
        }
        else if(buildCost > system.game.player.spendableResources.minerals.amount)
        {
            // The player's minerals fall short of buildCost.
            actionButton.tint = Color.RED;
            actionButton.usable = false;
            actionButton.label = String.format(Locale.getDefault(), "@resource_minerals %,d", (int)buildCost);
            statusButton.tint = Color.RED;
            statusButton.label = String.format(Locale.getDefault(),
              "@resource_minerals %s", bitmapRepository.resources.getString(R.string.required));

            addButton.visible = false;
        }
        else
        {
            // Every check passed: the action button is green and usable, and pressing it queues
            // the pylon or starts ship yard placement.
            actionButton.tint = Color.GREEN;
            actionButton.usable = true;
            actionButton.label = String.format(Locale.getDefault(), "@resource_minerals %,d", (int)buildCost);
            statusButton.tint = Color.GREEN;
            statusButton.label = bitmapRepository.resources.getString(R.string.build);
            addButton.visible = false;
        }

        // Lays out the action button first so its labelWidth matches the new label before the add
        // button is placed from it.
        actionButton.layout();
        // With the action at x 200, label width 100 and size 20, a margin of 10 and an add size of
        // 10, the add button lands at 200 + 50 + 4 + 10 + 6 = 270.
        if(addButton.visible)
        {
            // Puts the add button after the action label, separated by a fifth of the action size
            // plus bitmapRepository.margin, with its own centre 0.6 sizes further on.
            addButton.position.x = actionButton.position.x + actionButton.labelWidth * 0.5f +
              actionButton.size * 0.2f + bitmapRepository.margin + addButton.size * 0.6f;
            // Usable only when none of the three blocking branches above would apply: no attack
            // cooldown, the system unowned or the player's, and minerals covering buildCost.
            addButton.usable = !(system.getSecondsSinceAttacked() < Player.attackCooldownSeconds) &&
              (system.owner == null || system.owner == system.game.player) &&
              !(buildCost > system.game.player.spendableResources.minerals.amount);
            addButton.layout();
        }
    }

    /**
     * The timer has to pass 0.2 seconds before refreshState runs and sets it back to zero, so
     * refreshes come at most about five times a second; any other refreshState call also restarts
     * the wait.
     */
    @Override
    public void update(float pElapsedSeconds)
    {
        super.update(pElapsedSeconds);

        refreshTimer += pElapsedSeconds;
        if(refreshTimer > 0.2f)
            refreshState();
    }

    /**
     * Draws the background, then the player's resource rows at top left, then the structure or
     * ghost icon at origin, and last the buttons through drawContent so they sit on top.
     */
    @Override
    public void draw(Renderer pRenderer)
    {
        drawBackground(pRenderer);

        // Draw player info in the upper left
        pRenderer.pushMatrix();
        pRenderer.translate(width * -0.45f, height * 0.45f);
        pRenderer.scale(bitmapRepository.smallFont.getFontSize());
        system.game.player.drawRows(pRenderer, (int)bitmapRepository.smallFont.getFontSize(), true,
          true, true, false, false);
        pRenderer.popMatrix();

        // Draw structure
        pRenderer.pushMatrix();
        pRenderer.translate(origin);
        if(building != null)
        {
            pRenderer.pushMatrix();
            // Scales the structure so its scaled size fills a quarter of the popup width, then
            // shifts by its location so it draws centred at origin; a width of 800 and a scaled
            // size of 50 give a factor of 4.
            pRenderer.scale((width / 4.0f) / building.getScaledSize(false));
            pRenderer.translate(-building.location.x, -building.location.y);
            // Defense stations use their own draw routine and every other structure uses
            // renderBody, both given the same factor.
            if(building instanceof DefenseStation)
                ((DefenseStation)building).drawDefense(pRenderer, (width / 4.0f) / building.getScaledSize(false),
                  false, true, true);
            else
                building.renderBody(pRenderer, (width / 4.0f) / building.getScaledSize(false),
                  false, true);
            pRenderer.popMatrix();
        }
        else
        {
            pRenderer.scale(width / 4.0f);

            // With no structure, the kind's icon is drawn at 30 percent alpha unless one is
            // already pending for the player, and always while the player is highlighted; blend
            // mode and colour are restored afterwards so later drawing is unaffected.
            if(system.game.player.highlighted ||
              buildingType == Entity.SubType.DEFENSE_PYLON &&
              !system.game.player.hasDefensePylonAt(system) ||
              buildingType == Entity.SubType.SHIP_YARD &&
                !system.game.player.hasShipYardAt(system))
            {
                pRenderer.setBlendMode(Renderer.BlendMode.TRANSLUCENT);
                pRenderer.setColor(Color.WHITE.withAlpha(0.3f));
                iconSprite.drawForSize(pRenderer, (int)(width / 4.0f));
                pRenderer.setColor(Color.WHITE);
                pRenderer.setBlendMode(Renderer.BlendMode.SOLID);
            }
        }
        pRenderer.popMatrix();

        drawContent(pRenderer);
    }

    /**
     * Opens a message dialog with the kind's full label, a description for ship yards and pylons,
     * and the current icon; nothing opens when the label has no characters.
     */
    private void showDescription()
    {
        String title, description;
        title = Entity.getFullLabel(bitmapRepository.resources, Entity.EntityType.STRUCTURE, buildingType);
        switch(buildingType)
        {
            case SHIP_YARD:
                description = bitmapRepository.resources.getString(R.string.ship_yard_description);
                break;
            case DEFENSE_PYLON:
                description = bitmapRepository.resources.getString(R.string.defense_pylon_description);
                break;
            default:
                description = "";
                break;
        }

        if(title.length() > 0)
            screenManager.showPopup(new MessageDialog(title, description,
              new FrameAnimation(iconSprite), system.game, width, height));
    }

    /**
     * Steps forward through the system's ship yards in structure list order, then to defense
     * pylons, then back to ship yards. With yards A, B and C it goes from B to C, from C to
     * pylons, and from pylons layout picks A again.
     */
    private void cycleNext()
    {
        Structure next;

        switch(buildingType)
        {
            case SHIP_YARD:
                if(building != null)
                {
                    boolean foundCurrent = false;

                    synchronized(system.structures)
                    {
                        next = null;

                        // foundCurrent flips at the current yard, so the next matching yard after
                        // it is taken; if the current one is no longer in the list, next stays
                        // null.
                        for(Structure candidate : system.structures)
                            if(candidate.subType == Entity.SubType.SHIP_YARD)
                            {
                                if(foundCurrent)
                                {
                                    next = candidate;
                                    break;
                                }
                                else if(building == candidate)
                                    foundCurrent = true;
                            }
                    }

                    // Already at end, go to first defense pylon
                    if(next == null)
                    {
                        // Done shipyards...
                        building = null;
                        // A null building lets layout pick the system's first pylon, if there is
                        // one.
                        buildingType = Entity.SubType.DEFENSE_PYLON;
                    }
                    else
                        building = next;
                }
                else
                {
                    // Done shipyards...
                    building = null;
                    buildingType = Entity.SubType.DEFENSE_PYLON;
                }
                break;
            case DEFENSE_PYLON:
                // Cycle to first shipyard
                building = null;
                buildingType = Entity.SubType.SHIP_YARD;
                break;
            default:
                break;
        }

        layout();
    }

    /**
     * Steps backward through ship yards, and from the first yard or from pylons moves the same way
     * cycleNext does. With A, B and C it goes from B to A, from A to pylons, and from pylons
     * layout picks A, the first yard, not C.
     */
    private void cyclePrevious()
    {
        Structure previous;

        switch(buildingType)
        {
            case SHIP_YARD:
                if(building != null)
                {
                    synchronized(system.structures)
                    {
                        previous = null;

                        // previous keeps the last yard seen before the current one; the loop stops
                        // on reaching the current one.
                        for(Structure candidate : system.structures)
                            if(candidate.subType == Entity.SubType.SHIP_YARD)
                            {
                                if(building == candidate)
                                    break;
                                previous = candidate;
                            }
                    }

                    // Already at start, go to defense pylons
                    if(previous == null)
                    {
                        // Done shipyards...
                        building = null;
                        buildingType = Entity.SubType.DEFENSE_PYLON;
                    }
                    else
                        building = previous;
                }
                else
                {
                    // Done shipyards...
                    building = null;
                    buildingType = Entity.SubType.DEFENSE_PYLON;
                }
                break;
            case DEFENSE_PYLON:
                // Cycle to first shipyard
                building = null;
                buildingType = Entity.SubType.SHIP_YARD;
                break;
            default:
                break;
        }

        layout();
    }

    /**
     * Routes each press by comparing it against the stored buttons; only the add and action paths
     * recheck that the player still owns the system.
     */
    @Override
    public void onPress(Popup.Button pButton)
    {
        if(pButton == rightButton)
            cycleNext();
        else if(pButton == leftButton)
            cyclePrevious();
        else if(pButton == infoButton)
            showDescription();
        else if(pButton == colonizerButton)
        {
            // Queues on building.owner with no credit or bay check here. onUnusablePress reports what is
            // missing.
            building.owner.queueColonizer((ShipYard)building);
            refreshState();
        }
        else if(pButton == addButton)
        {
            // If the system changed hands, shows a red warning for one second, refreshes the game
            // and closes instead.
            if(system.owner != system.game.player)
            {
                screenManager.showMessage(bitmapRepository.resources.getString(R.string.you_no_longer_own_system),
                  1.0f, Color.RED);
                system.game.refresh();
                close();
            }
            else
            {
                // Only ship yards have an add path: it arms the build command, asks the player to
                // pick a location and closes.
                switch(buildingType)
                {
                    case SHIP_YARD:
                        screenManager.setPendingCommand(bitmapRepository.resources.getString(R.string.build_ship_yard));
                        screenManager.showMessage(bitmapRepository.resources.getString(R.string.select_ship_yard_location));
                        close();
                        break;
                    default:
                        break;
                }
                refreshState();
            }
        }
        else if(pButton == actionButton)
        {
            if(system.owner != system.game.player)
            {
                screenManager.showMessage(bitmapRepository.resources.getString(R.string.you_no_longer_own_system),
                  1.0f, Color.RED);
                system.game.refresh();
                close();
            }
            else
            {
                if(building != null)
                {
                    // The pylon toggle queues a toggle for every pylon in the system, one call
                    // each, while a ship yard toggles alone.
                    switch(buildingType)
                    {
                        case DEFENSE_PYLON:
                            synchronized(system.structures)
                            {
                                for(Structure candidate : system.structures)
                                    if(candidate.subType == Entity.SubType.DEFENSE_PYLON)
                                        system.game.player.queueToggleActive(candidate);
                            }
                            break;
                        case SHIP_YARD:
                            system.game.player.queueToggleActive(building);
                            break;
                        default:
                            break;
                    }
                }
                else
                {
                    // With no structure the action builds or cancels, depending on whether one is
                    // already pending; system.owner is the player here, as just checked.
                    switch(buildingType)
                    {
                        case DEFENSE_PYLON:
                            if(system.game.player.hasDefensePylonAt(system))
                                system.owner.cancelDefensePylon(system);
                            else
                                system.owner.queueDefensePylon(system);
                            break;
                        case SHIP_YARD:
                            if(system.game.player.hasShipYardAt(system))
                                system.owner.cancelShipYard(system);
                            else
                            {
                                if(system.game.player.tutorialManager != null)
                                    system.game.player.tutorialManager.advance(TutorialManager.TutorialStep.START_SHIP_YARD);

                                // Ship yard placement happens outside the dialog: the pending
                                // command is set, a location prompt is shown and the dialog
                                // closes.
                                screenManager.setPendingCommand(bitmapRepository.resources.getString(R.string.build_ship_yard));
                                screenManager.showMessage(bitmapRepository.resources.getString(R.string.select_ship_yard_location));
                                close();
                            }
                            break;
                        default:
                            break;
                    }
                }

                // Refreshes at once so the labels show the queued or cancelled change without
                // waiting for update.
                refreshState();
            }
        }
    }

    /**
     * Explains why a disabled add or colonizer button is disabled: the first failing check is
     * shown in red for half a second, then the game refreshes whether or not a message appeared.
     */
    @Override
    public void onUnusablePress(Popup.Button pButton)
    {
        if(pButton == addButton)
        {
            // Checks run in a fixed order, so with too few minerals and a recent attack only the
            // mineral message appears.
            if(buildCost > system.game.player.spendableResources.minerals.amount)
                screenManager.showMessage(system.game.assets.resources.getString(R.string.not_enough) +
                  " @resource_minerals", 0.5f, Color.RED);
            else if(system.getSecondsSinceAttacked() < Player.attackCooldownSeconds)
                screenManager.showMessage("@warning " +
                  system.game.assets.resources.getString(R.string.recently_attacked), 0.5f, Color.RED);
            else if(system.owner != null && system.owner != system.game.player)
                screenManager.showMessage(system.game.assets.resources.getString(R.string.you_no_longer_own_system),
                  0.5f, Color.RED);
            system.game.refresh();
        }
        else if(pButton == colonizerButton)
        {
            // A bay shortage is reported before minerals and water, which are checked here against
            // the player's own resources.
            if(((ShipYard)building).countEmptyBays() < 1)
                screenManager.showMessage(system.game.assets.resources.getString(R.string.not_enough) +
                  " @resource_bays", 0.5f, Color.RED);
            else if(system.game.player.spendableResources.minerals.amount < Ship.getMineralCost(Entity.SubType.COLONIZER, system.game.player))
                screenManager.showMessage(system.game.assets.resources.getString(R.string.not_enough) +
                  " @resource_minerals", 0.5f, Color.RED);
            else if(system.game.player.spendableResources.water.getAmount() < Ship.getWaterUpkeep(Entity.SubType.COLONIZER, system.game.player))
                screenManager.showMessage(system.game.assets.resources.getString(R.string.not_enough) +
                  " @resource_water", 0.5f, Color.RED);
            system.game.refresh();
        }
    }
}
