/*
 * Shows a popup for one planet or star: its type and name, the energy, water and mineral rates the
 * local player would get from it, and a button that builds, cancels or toggles the colony or
 * extractor there. setTarget rebuilds every button for a new target and ends by calling
 * refreshLabels. refreshLabels recomputes the toggle button, the status line and the
 * training-difficulty hint lines from the live game state; update calls it every 0.2 s and onPress
 * calls it after each press. The left and right arrows step through the system's star and planets
 * in a cycle. Each step reuses the same panel through setTarget.
 */
package com.CyreLin.FinalFlightColonies.Display;

import com.CyreLin.FinalFlightColonies.Game;
import com.CyreLin.FinalFlightColonies.R;
import com.CyreLin.FinalFlightColonies.buildings.Defensible;
import com.CyreLin.FinalFlightColonies.buildings.Entity;
import com.CyreLin.FinalFlightColonies.buildings.Planet;
import com.CyreLin.FinalFlightColonies.buildings.Star;
import com.CyreLin.FinalFlightColonies.player.Player;
import com.CyreLin.FinalFlightColonies.player.TutorialManager;
import com.CyreLin.render.Color;
import com.CyreLin.render.FrameAnimation;
import com.CyreLin.render.Popup;
import com.CyreLin.render.Renderer;
import com.CyreLin.render.TextFont;
import com.CyreLin.render.TextureSet;
import com.CyreLin.util.Rect2;
import com.CyreLin.util.SynchronizedLinkedList;
import com.CyreLin.util.Vector2D;

import java.util.Collections;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Acts as its own Popup.Listener, so every button it creates reports presses back to onPress and
 * onUnusablePress.
 */
public class PlanetInfoPanel extends Popup implements Popup.Listener
{
	// Members
	private float refreshTimer;
	private Button toggleButton;
	private Button leftButton;
	private Button rightButton;
	private Button statusLabel;
	private Button titleLabel;
	private Button infoButton;
	/**
	 * Minerals needed to build on the target, computed once in setTarget from the player's colony
	 * or extractor cost and shown on the toggle button.
	 */
	private float mineralCost;
	private Entity target; // Planet or Star
	/**
	 * The local player's node for the target's system, looked up in setTarget; its owner decides
	 * the title colour and which build states apply.
	 */
	private Player.Squad system;
	/**
	 * World-to-screen factor for drawing the target body: the popup height divided by a per-type
	 * constant.
	 */
	private float scale;
	/**
	 * Screen rectangle around the drawn body, in the same coordinates as position; handleTouch
	 * opens the description when a touch lands inside it.
	 */
	private Rect2 bounds;
	private Vector2D position;
	private MainRenderer host;
	private TextureSet shape;
	/**
	 * Buttons holding the currently shown hint lines, so the next message change can remove
	 * exactly these items.
	 */
	private final SynchronizedLinkedList<Button> labels;
	/**
	 * String resource id of the hint now shown; 0 means none. refreshLabels only rebuilds the hint
	 * lines when this changes.
	 */
	private int messageId;
	/**
	 * Top edge of the status label; hint lines are stacked upward from here.
	 */
	private float contentTop;

	/**
	 * Branches are tried in a fixed order, and the first match sets the toggle button and the
	 * status line. The order is: a visible built colony, a visible built extractor, a pending
	 * build, a recent attack, another owner, too few minerals, and finally buildable. Every branch
	 * except the pending-build one clears active. The built-colony and built-extractor branches
	 * also set colony. So the hints below appear only when the site is attacked, foreign-owned,
	 * unaffordable or buildable.
	 */
	private synchronized void refreshLabels()
	{
		boolean active = true;
		Defensible colony = null;
		int newMessageId = 0;

		if(system.owner != null)
		{
			titleLabel.tint = system.owner.color;
			// Locale.US keeps the player id in ASCII digits inside the @user_ token, whatever the
			// device locale.
			titleLabel.label = String.format(Locale.US, "@user_%d %s", system.owner.playerId, target.getNameOrEmpty());
		}
		else
		{
			titleLabel.tint = Color.WHITE;
			titleLabel.label = target.getNameOrEmpty();
		}

		// A building's state is shown only when the player owns the system or can see the fleet at
		// the target. Otherwise the code falls through to the build branches.
		boolean visible = system.owner == target.game.player || target.game.player.canSeeFleet(target);

		if(visible && target instanceof Planet && ((Planet)target).colony != null)
		{
			toggleButton.tint = Color.WHITE;
			statusLabel.tint = Color.WHITE;
			colony = ((Planet)target).colony;
			// Under construction or under repair both lock the toggle and label it as deactivate.
			if(!((Planet)target).colony.isConstructed())
			{
				statusLabel.label = bitmapRepository.resources.getString(R.string.under_construction);
				active = false;
				toggleButton.usable = false;
				toggleButton.label = bitmapRepository.resources.getString(R.string.deactivate);
			}
			else if(((Planet)target).colony.needsRepair())
			{
				statusLabel.label = bitmapRepository.resources.getString(R.string.under_repair);
				active = false;
				toggleButton.usable = false;
				toggleButton.label = bitmapRepository.resources.getString(R.string.deactivate);
			}
			else
			{
				// For a finished colony, the status line shows power first, then whether it is
				// deactivated. Only the colony's owner may press the toggle.
				boolean deactivated = !target.game.player.isEffectivelyActive(((Planet)target).colony);
				if(!((Planet)target).colony.isPowered())
				{
					statusLabel.label = bitmapRepository.resources.getString(R.string.not_powered);
					statusLabel.tint = Color.RED;
				}
				else if(deactivated)
					statusLabel.label = bitmapRepository.resources.getString(R.string.deactivated);
				else
					statusLabel.label = bitmapRepository.resources.getString(R.string.active);
				active = false;
				toggleButton.usable = ((Planet)target).colony.owner == target.game.player;

				if(deactivated)
					toggleButton.label = bitmapRepository.resources.getString(R.string.activate);
				else
					toggleButton.label = bitmapRepository.resources.getString(R.string.deactivate);
			}
		}
		else if(visible && target instanceof Star && ((Star)target).extractor != null)
		{
			toggleButton.tint = Color.WHITE;
			statusLabel.tint = Color.WHITE;
			colony = ((Star)target).extractor;
			if(!((Star)target).extractor.isConstructed())
			{
				statusLabel.label = bitmapRepository.resources.getString(R.string.under_construction);
				active = false;
				toggleButton.usable = false;
				toggleButton.label = bitmapRepository.resources.getString(R.string.deactivate);
			}
			else if(((Star)target).extractor.needsRepair())
			{
				statusLabel.label = bitmapRepository.resources.getString(R.string.under_repair);
				active = false;
				toggleButton.usable = false;
				toggleButton.label = bitmapRepository.resources.getString(R.string.deactivate);
			}
			else
			{
				boolean deactivated = !target.game.player.isEffectivelyActive(((Star)target).extractor);
				if(!((Star)target).extractor.isPowered())
				{
					statusLabel.label = bitmapRepository.resources.getString(R.string.not_powered);
					statusLabel.tint = Color.RED;
				}
				else if(deactivated)
					statusLabel.label = bitmapRepository.resources.getString(R.string.deactivated);
				else
					statusLabel.label = bitmapRepository.resources.getString(R.string.active);
				active = false;
				toggleButton.usable = ((Star)target).extractor.owner == target.game.player;

				if(deactivated)
					toggleButton.label = bitmapRepository.resources.getString(R.string.activate);
				else
					toggleButton.label = bitmapRepository.resources.getString(R.string.deactivate);
			}
		}
		else if(target.game.player.hasBuildingOn(target))
		{
			toggleButton.tint = Color.WHITE;
			toggleButton.usable = true;
			toggleButton.label = bitmapRepository.resources.getString(R.string.cancel);
			statusLabel.tint = Color.WHITE;
			if(target instanceof Planet)
				statusLabel.label = String.format(Locale.getDefault(), "%s @colony", bitmapRepository.resources.getString(R.string.pending));
			else if(target instanceof Star)
				statusLabel.label = String.format(Locale.getDefault(), "%s @extractor", bitmapRepository.resources.getString(R.string.pending));
		}
		else if(system.system.getSecondsSinceAttacked() < Player.attackCooldownSeconds)
		{
			toggleButton.tint = Color.RED;
			toggleButton.usable = false;
			toggleButton.label = String.format(Locale.getDefault(), "@resource_minerals %,d", (int)mineralCost);
			statusLabel.tint = Color.RED;
			if(system.system.getSecondsSinceAttacked() < Player.underAttackSeconds)
				statusLabel.label = String.format(Locale.getDefault(), "@warning %s!", bitmapRepository.resources.getString(R.string.under_attack));
			else
				statusLabel.label = String.format(Locale.getDefault(), "@warning %s %ds", bitmapRepository.resources.getString(R.string.recently_attacked), (int)(Player.attackCooldownSeconds - system.system.getSecondsSinceAttacked()));
			active = false;
		}
		else if(system.owner != null && system.owner != target.game.player)
		{
			toggleButton.tint = Color.RED;
			toggleButton.usable = false;
			toggleButton.label = String.format(Locale.getDefault(), "@resource_minerals %,d", (int)mineralCost);
			statusLabel.tint = Color.RED;
			statusLabel.label = String.format(Locale.US, "%s @user_%d %s %s", bitmapRepository.resources.getString(R.string.system_owned_by), system.owner.playerId, system.owner.color.toHex(), system.owner.getUserName());
			active = false;
		}
		else if(mineralCost > target.game.player.spendableResources.minerals.amount)
		{
			toggleButton.tint = Color.RED;
			toggleButton.usable = false;
			toggleButton.label = String.format(Locale.getDefault(), "@resource_minerals %,d", (int)mineralCost);
			statusLabel.tint = Color.RED;
			statusLabel.label = String.format(Locale.getDefault(), "@resource_minerals %s", bitmapRepository.resources.getString(R.string.required));
			active = false;
		}
		else
		{
			toggleButton.tint = Color.GREEN;
			toggleButton.usable = true;
			toggleButton.label = String.format(Locale.getDefault(), "@resource_minerals %,d", (int)mineralCost);
			statusLabel.tint = Color.GREEN;
			if(target instanceof Planet)
				statusLabel.label = String.format(Locale.getDefault(), "%s @colony", bitmapRepository.resources.getString(R.string.build));
			else if(target instanceof Star)
				statusLabel.label = String.format(Locale.getDefault(), "%s @extractor", bitmapRepository.resources.getString(R.string.build));
			active = false;
		}

		// Re-layout because the label text and width may have changed above.
		toggleButton.layout();
		Color messageTint = Color.WHITE;
		// Hints only appear on training difficulty, for a site with no built structure, in a
		// system the player may build in. Subtypes without a case, or a HOT_NEPTUNE that fails its
		// test, leave newMessageId at 0, which removes any shown hint.
		if(target.game.difficulty == Game.Difficulty.TRAINING && !active && colony == null && target.game.player.isBuildable(target.localSystem))
			switch(target.subType)
			{
				case TERRESTRIAL:
					// For example, water net rate 0 gives terrestrial_need_water. Water 2 with
					// minerals 10 gives terrestrial_water_minerals. Minerals 20 gives
					// terrestrial_use.
					if(target.game.player.projectedResources.water.netRate() <= 0.0f)
					{
						newMessageId = R.string.terrestrial_need_water;
						messageTint = Color.GREEN;
					}
					else if(target.game.player.projectedResources.minerals.netRate() < 15.0f)
					{
						newMessageId = R.string.terrestrial_water_minerals;
						messageTint = Color.GREEN;
					}
					else
					{
						newMessageId = R.string.terrestrial_use;
						messageTint = Color.WHITE;
					}
					break;
				case LIQUID:
					if(target.game.player.projectedResources.water.netRate() <= 0.0f)
					{
						newMessageId = R.string.liquid_need_water;
						messageTint = Color.GREEN;
					}
					else if(target.game.player.projectedResources.minerals.netRate() > 10.0f)
					{
						newMessageId = R.string.liquid_water_for_ships;
						messageTint = Color.GREEN;
					}
					else
					{
						newMessageId = R.string.liquid_dont_need_water;
						messageTint = Color.RED;
					}
					break;
				case GASEOUS:
					newMessageId = R.string.gaseous_use;
					messageTint = Color.RED;
					break;
				case HOT_NEPTUNE:
					if(target.game.player.projectedResources.water.netRate() > 0.0f && target.game.player.projectedResources.minerals.netRate() < 15.0f)
					{
						newMessageId = R.string.hot_neptune_minerals;
						messageTint = Color.GREEN;
					}
					break;
				case CLASS_O:
					// Each star class advises against more energy when the projected energy
					// efficiency is above 0.2. Only the class-specific fallback message and its
					// tint differ between classes.
					if(target.game.player.projectedResources.energy.efficiency() > 0.2f)
					{
						newMessageId = R.string.dont_need_energy;
						messageTint = Color.RED;
					}
					else
					{
						newMessageId = R.string.class_o_star_use;
						messageTint = Color.GREEN;
					}
					break;
				case CLASS_F:
					if(target.game.player.projectedResources.energy.efficiency() > 0.2f)
					{
						newMessageId = R.string.dont_need_energy;
						messageTint = Color.RED;
					}
					else
					{
						newMessageId = R.string.class_f_star_use;
						messageTint = Color.GREEN;
					}
					break;
				case CLASS_K:
					if(target.game.player.projectedResources.energy.efficiency() > 0.2f)
					{
						newMessageId = R.string.dont_need_energy;
						messageTint = Color.RED;
					}
					else
					{
						newMessageId = R.string.class_k_star_use;
						messageTint = Color.WHITE;
					}
					break;
				case CLASS_M:
					if(target.game.player.projectedResources.energy.efficiency() > 0.2f)
					{
						newMessageId = R.string.dont_need_energy;
						messageTint = Color.RED;
					}
					else
					{
						newMessageId = R.string.class_m_star_use;
						messageTint = Color.RED;
					}
					break;
			}

		// Lines are rebuilt only when the message id changes, so a tint change with the same id
		// leaves the old lines in place.
		if(newMessageId != messageId)
		{
			// Remove old info messages
			synchronized(labels)
			{
				for(Button old : labels)
					removeItem(old);
			}
			labels.clear();

			messageId = newMessageId;

			if(messageId != 0)
			{
				// Create new info messages
				LinkedList<String> lines = bitmapRepository.wrapText(bitmapRepository.smallFont, bitmapRepository.resources.getString(messageId), width * 0.45f / bitmapRepository.smallFont.getFontSize());
				float lineX = width * 0.2f;
				float lineY = contentTop + bitmapRepository.smallFont.getFontSize();

				// Lines are placed from contentTop upward with increasing y, so reversing the list
				// leaves the first wrapped line on top.
				Collections.reverse(lines);
				for(String line : lines)
				{
					Button button = addButton(line, null, new Vector2D(lineX, lineY), bitmapRepository.smallFont.getFontSize());
					button.tint = messageTint;
					labels.add(button);
					lineY += bitmapRepository.smallFont.getFontSize() * 1.1f;
				}

				// For a star, a "need energy" line is added above the hint when projected net
				// energy is negative.
				if(target instanceof Star && target.game.player.projectedResources.energy.netRate() < 0.0f)
				{
					Button button = addButton(bitmapRepository.resources.getString(R.string.need_energy), null, new Vector2D(lineX, lineY), bitmapRepository.smallFont.getFontSize());
					button.tint = Color.GREEN;
					labels.add(button);
				}
			}
		}
	}

	/**
	 * Rebuilds the whole panel for a new target. It calls reset, clears the hint state so
	 * refreshLabels recreates the lines, and looks up the system node. It then lays out the
	 * buttons from the top of the popup (y = height/2) downward, places the toggle at the bottom,
	 * and finishes with a refreshLabels call.
	 */
	private synchronized void setTarget(Entity newTarget)
	{
		reset();
		messageId = 0;
		labels.clear();
		target = newTarget;
		system = target.game.player.findNode(target.game.systemOf(target));

		scale = height;
		String typeName = null;

		// Viewing a star or planet advances the matching tutorial step when a tutorial is running.
		if(target.game.player.tutorialManager != null)
		{
			if(target instanceof Star)
				target.game.player.tutorialManager.advance(TutorialManager.TutorialStep.VIEW_STAR);
			else if(target instanceof Planet)
				target.game.player.tutorialManager.advance(TutorialManager.TutorialStep.VIEW_PLANET);
		}

		// The scale divisor depends on the target type. With height 800, a star gets 0.04, a
		// planet about 0.107 and anything else 0.08.
		if(target instanceof Star)
		{
			shape = bitmapRepository.getTexture("extractor_inactive");
			typeName = ((Star)target).sizeName() + " " + target.getFullTypeName();
			scale /= 20000.0f;
			mineralCost = ((Star)target).getExtractorCost(target.game.player);
		}
		else if(target instanceof Planet)
		{
			shape = bitmapRepository.getTexture("colony");
			typeName = ((Planet)target).getSizeName() + " " + target.getFullTypeName();
			scale /= 7500.0f;
			mineralCost = ((Planet)target).getColonyCost(target.game.player);
		}
		else
		{
			shape = null;
			scale /= 10000.0f;
			mineralCost = 0.0f;
		}

		float padding = 0.0f;
		// Half the drawn body size in screen units; it sets bounds and the info icon position.
		float halfSize = target.getScaledSize(false) * scale * 0.5f;
		// Top of the resource rows, matching the 0.45 × height offset that draw uses for drawRows.
		float tableTop = height * 0.45f;
		float smallSize = bitmapRepository.smallFont.getFontSize();
		float rowsHeight = target.game.player.computeRowHeight(true, true, true, false, false) * smallSize;
		float limitY = tableTop - rowsHeight;

		// Centres the body in the left-lower quarter of the popup.
		position = new Vector2D(width / -4.0f, (height / -2.0f) + (width / 4.0f));
		// Stars are pushed down so their top stays below the resource rows. For example, limitY
		// 300 with halfSize 300 and y −200 gives a top of 400, so y becomes 300 − 600 = −300.
		if(target instanceof Star && position.y + 2.0f * halfSize > limitY)
			position.y = limitY - 2.0f * halfSize;
		bounds = new Rect2(position.x - halfSize, position.y - halfSize, position.x + halfSize, position.y + halfSize);

		float columnWidth = width * 0.4f;
		float buttonSize = bitmapRepository.buttonSize;
		float offsetY = (height * 0.5f) - bitmapRepository.mediumFont.getFontSize();
		// Centre of the right-hand text column, which spans from padding to columnWidth.
		float labelX = (padding + columnWidth) / 2.0f;
		// Type Name
		if(typeName != null)
		{
			float size = bitmapRepository.mediumFont.getFontSize();
			// Measured width in screen units; this local shadows the popup width field within this
			// block.
			float width = bitmapRepository.measureWidth(bitmapRepository.mediumFont, typeName) * size;
			// An over-long type name is shrunk to fit. For example, a column of 400 and a text
			// width of 500 scale the font size by 0.8.
			if(width > columnWidth - padding)
				size *= (columnWidth - padding) / width;
			Button button = addButton(typeName, null, new Vector2D(labelX, offsetY), size);
			button.alignment = TextFont.Alignment.Center;
			offsetY -= bitmapRepository.mediumFont.getFontSize();
		}

		// The info icon sits at the body's upper-right corner.
		infoButton = addButton(null, new FrameAnimation(bitmapRepository.getTexture("icon_info")), new Vector2D(position.x + halfSize, halfSize + position.y), bitmapRepository.mediumFont.getFontSize());
		infoButton.setListener(this);

		// Name
		titleLabel = addButton(target.getNameOrEmpty(), null, new Vector2D(labelX, offsetY), bitmapRepository.mediumFont.getFontSize());
		offsetY -= bitmapRepository.mediumFont.getFontSize();

		// Separator
		Button button = addButton(null, new FrameAnimation(bitmapRepository.getTexture("white_square")), new Vector2D((padding + (columnWidth)) / 2.0f, offsetY), bitmapRepository.smallFont.getFontSize() * 0.2f);
		button.labelWidth = columnWidth - padding;
		offsetY -= bitmapRepository.smallFont.getFontSize() * 2.0f;

		// The toggle sits one button size above the bottom edge. Its rounded-rectangle icon also
		// registers this panel as the listener.
		toggleButton = addButton(null, null, new Vector2D((padding + (columnWidth)) / 2.0f, (height / -2.0f) + buttonSize), bitmapRepository.mediumFont.getFontSize());
		toggleButton.setIconNamed("rounded_rectangle", this);
		// The status line is placed 1.25 toggle sizes above the toggle.
		statusLabel = addButton(null, null, new Vector2D((padding + (columnWidth)) / 2.0f, toggleButton.position.y + (toggleButton.size * 1.25f)), bitmapRepository.mediumFont.getFontSize());
		contentTop = statusLabel.position.y + statusLabel.size;

		// Row spacing starts at 1.5 medium font sizes and is capped so 4.6 spacings fit between
		// the current offset and the top of the status line. For example, font 30 gives 45, but
		// 150 units available reduce it to about 32.6.
		float spacing = bitmapRepository.mediumFont.getFontSize() * 1.5f;
		float available = offsetY - (statusLabel.position.y + statusLabel.size);
		if(4.6f * spacing > available)
			spacing = available / 4.6f;
		float iconSize = spacing * 0.8f;
		float labelSize = spacing * 0.5f;
		float smallerLabelSize = spacing * 0.3f;

		// Energy Info
		// Top of the current resource row; the rate values are aligned to it
		float rowY = offsetY;
		// Each resource row puts its icon 0.2 spacing below the row top. The row name sits above
		// the icon's base, and a small sublabel sits one label height lower. The value is
		// right-aligned at columnWidth on the row top.
		offsetY -= spacing * 0.2f;
		addButton(null, new FrameAnimation(bitmapRepository.getTexture("resource_energy")), new Vector2D(padding, offsetY), spacing).alignment = TextFont.Alignment.Left;
		offsetY += (spacing * 0.85f) - labelSize;
		addButton(bitmapRepository.resources.getString(R.string.energy), null, new Vector2D(padding + spacing * 1.2f, offsetY), labelSize).alignment = TextFont.Alignment.Left;
		offsetY -= labelSize;
		// Stars show energy as green production, and planets show it as red usage.
		if(target instanceof Star)
		{
			button = addButton(bitmapRepository.resources.getString(R.string.production), null, new Vector2D(padding + spacing * 1.2f, offsetY), smallerLabelSize);
			button.alignment = TextFont.Alignment.Left;
			button.tint = Color.GREEN;

			button = addButton(String.format(Locale.getDefault(), "%.1f/s", ((Star)target).getEnergyProduction(target.game.player)), null, new Vector2D(columnWidth, rowY), iconSize);
			button.alignment = TextFont.Alignment.Right;
			button.tint = Color.GREEN;
		}
		else if(target instanceof Planet)
		{
			button = addButton(bitmapRepository.resources.getString(R.string.usage), null, new Vector2D(padding + spacing * 1.2f, offsetY), smallerLabelSize);
			button.alignment = TextFont.Alignment.Left;
			button.tint = Color.RED;

			button = addButton(String.format(Locale.getDefault(), "%.1f/s", ((Planet)target).getEnergyUsage(target.game.player)), null, new Vector2D(columnWidth, rowY), iconSize);
			button.alignment = TextFont.Alignment.Right;
			button.tint = Color.RED;
		}

		// Water Info
		rowY -= spacing * 1.2f;
		offsetY = rowY - spacing * 0.2f;
		addButton(null, new FrameAnimation(bitmapRepository.getTexture("resource_water")), new Vector2D(padding, offsetY), spacing).alignment = TextFont.Alignment.Left;
		offsetY += (spacing * 0.85f) - labelSize;
		addButton(bitmapRepository.resources.getString(R.string.water), null, new Vector2D(padding + spacing * 1.2f, offsetY), labelSize).alignment = TextFont.Alignment.Left;
		offsetY -= labelSize;
		// Stars show water as red usage; planets show net water.
		if(target instanceof Star)
		{
			button = addButton(bitmapRepository.resources.getString(R.string.usage), null, new Vector2D(padding + spacing * 1.2f, offsetY), smallerLabelSize);
			button.alignment = TextFont.Alignment.Left;
			button.tint = Color.RED;

			button = addButton(String.format(Locale.getDefault(), "%.1f/s", ((Star)target).getWaterUsage(target.game.player)), null, new Vector2D(columnWidth, rowY), iconSize);
			button.alignment = TextFont.Alignment.Right;
			button.tint = Color.RED;
		}
		else if(target instanceof Planet)
		{
			button = addButton(bitmapRepository.resources.getString(R.string.production), null, new Vector2D(padding + spacing * 1.2f, offsetY), smallerLabelSize);
			button.tint = Color.GREEN;
			button.alignment = TextFont.Alignment.Left;

			// Net water is water production minus water usage; green when zero or above.
			button = addButton(String.format(Locale.getDefault(), "%.1f/s", ((Planet)target).getWaterProduction(target.game.player) - ((Planet)target).getWaterUsage(target.game.player)), null, new Vector2D(columnWidth, rowY), iconSize);
			button.alignment = TextFont.Alignment.Right;
			if(((Planet)target).getWaterProduction(target.game.player) - ((Planet)target).getWaterUsage(target.game.player) >= 0.0f)
				button.tint = Color.GREEN;
			else
				button.tint = Color.RED;
		}

		// Minerals Info
		if(target instanceof Planet)
		{
			rowY -= spacing * 1.2f;
			offsetY = rowY - spacing * 0.2f;
			addButton(null, new FrameAnimation(bitmapRepository.getTexture("resource_minerals")), new Vector2D(padding, offsetY), spacing).alignment = TextFont.Alignment.Left;
			offsetY += (spacing * 0.85f) - labelSize;
			addButton(bitmapRepository.resources.getString(R.string.minerals), null, new Vector2D(padding + spacing * 1.2f, offsetY), labelSize).alignment = TextFont.Alignment.Left;
			offsetY -= labelSize;

			String info;
			float value;
			// A depleted planet shows a rate of 0 instead of its yield.
			if(((Planet)target).getMineralsRemaining() > 0.0f)
			{
				value = ((Planet)target).getMetalYield(target.game.player);
				info = String.format(Locale.getDefault(), "%s (%,d %s)", bitmapRepository.resources.getString(R.string.production), (int)((Planet)target).getMineralsRemaining(), bitmapRepository.resources.getString(R.string.remaining));
			}
			else
			{
				info = bitmapRepository.resources.getString(R.string.minerals_depleted);
				value = 0.0f;
			}
			button = addButton(info, null, new Vector2D(padding + spacing * 1.2f, offsetY), smallerLabelSize);
			button.alignment = TextFont.Alignment.Left;
			// The label is green while minerals remain and red once the planet is depleted.
			if(((Planet)target).getMineralsRemaining() > 0.0f)
				button.tint = Color.GREEN;
			else
				button.tint = Color.RED;

			button = addButton(String.format(Locale.getDefault(), "%.1f/s", value), null, new Vector2D(columnWidth, rowY), iconSize);
			button.alignment = TextFont.Alignment.Right;
			// The rate is green only when positive, so a depleted planet shows a red 0.0/s.
			if(value > 0.0f)
				button.tint = Color.GREEN;
			else
				button.tint = Color.RED;
		}

		// The arrow buttons sit one button size in from the bottom-left and bottom-right corners.
		leftButton = addButton(null, new FrameAnimation(bitmapRepository.getTexture("icon_left")), new Vector2D((width / -2.0f) + buttonSize, (height / -2.0f) + buttonSize), buttonSize);
		leftButton.setListener(this);
		leftButton.layout();

		rightButton = addButton(null, new FrameAnimation(bitmapRepository.getTexture("icon_right")), new Vector2D((width / 2.0f) - buttonSize, (height / -2.0f) + buttonSize), buttonSize);
		rightButton.setListener(this);
		rightButton.layout();

		refreshLabels();
	}

	/**
	 * The constructor starts disabled and creates labels before setTarget runs, because setTarget
	 * clears labels and refreshLabels iterates over it.
	 */
	PlanetInfoPanel(Entity initialTarget, MainRenderer hostRenderer, float width, float height)
	{
		super(width, height, initialTarget.game.assets, initialTarget.game.sounds, R.raw.sound_button, R.raw.sound_negative);
		enabled = false;
		shape = null;

		host = hostRenderer;
		labels = new SynchronizedLinkedList<Button>();
		messageId = 0;
		setTarget(initialTarget);
	}

	@Override
	public void draw(Renderer renderer)
	{
		// Draws in order: background, the player's resource rows, the target body with an optional
		// build marker, then the buttons on top.
		drawBackground(renderer);

		// Draw resource rows in background
		renderer.pushMatrix();
		renderer.translate(width * -0.45f, height * 0.45f);
		renderer.scale(bitmapRepository.smallFont.getFontSize());
		// The rows are drawn in small-font units after scaling by the small font size, starting
		// from the top-left corner of the table area.
		target.game.player.drawRows(renderer, (int)bitmapRepository.smallFont.getFontSize(), true, true, true, false, false);
		renderer.popMatrix();

		renderer.pushMatrix();
		renderer.translate(position);
		renderer.scale(scale);

		renderer.pushMatrix();
		// The body is drawn relative to its world location, so this translation moves it onto
		// position.
		renderer.translate(-target.location.x, -target.location.y);
		target.renderBody(renderer, scale, false, target.game.player.canSeeFleet(target));
		renderer.popMatrix();

		// Render markers
		if(((system.owner == null || system.owner == target.game.player) && ((target instanceof Planet && ((Planet)target).colony == null) || (target instanceof Star && ((Star)target).extractor == null))) && (!target.game.player.hasBuildingOn(target) || target.game.player.highlighted))
		{
			if(target instanceof Star)
			{
				// Stars and planets use different offsets and scales so the marker sits over the
				// body.
				renderer.scale((target.getScaledSize(false) + (target.size * 0.66f * 20.0f)) / 2.0f);
				renderer.translate(0.0f, 1.0f);
			}
			else if(target instanceof Planet)
			{
				renderer.translate(0.0f, target.getScaledSize(false) / 5.0f);
				renderer.scale(target.getScaledSize(false) / 3.0f);
			}
			renderer.setBlendMode(Renderer.BlendMode.TRANSLUCENT);
			// The marker is drawn at 30% alpha; white and solid blending are restored afterwards.
			renderer.setColor(Color.WHITE.withAlpha(0.3f));

			shape.drawForSize(renderer, target.getPixelSize(false, scale));

			renderer.setColor(Color.WHITE);
			renderer.setBlendMode(Renderer.BlendMode.SOLID);
		}

		renderer.popMatrix();

		drawContent(renderer);
	}

	/**
	 * Steps backward through the cycle of star and planets. From the star it goes to the last
	 * planet; from a planet, to the planet before it, or to the star from the first planet. For
	 * example, with planets A, B, C, B goes to A and A goes to the star.
	 */
	private void selectPrevious()
	{
		if(target.type == Entity.EntityType.STAR)
			setTarget(target.game.systemOf(target).planets.getLast());
		else if(target.type == Entity.EntityType.PLANET)
		{
			Planet previous = null;
			for(Planet planet : target.game.systemOf(target).planets)
			{
				if(planet == target)
					break;
				previous = planet;
			}
			if(previous != null)
				setTarget(previous);
			else
				setTarget(target.game.systemOf(target).star);
		}
	}

	/**
	 * Steps forward through the same cycle. From the star it goes to the first planet; from a
	 * planet, to the next one, or back to the star after the last planet.
	 */
	private void selectNext()
	{
		if(target.type == Entity.EntityType.STAR)
			setTarget(target.game.systemOf(target).planets.getFirst());
		else if(target.type == Entity.EntityType.PLANET)
		{
			boolean found = false;
			boolean foundTarget = false;
			for(Planet planet : target.game.systemOf(target).planets)
			{
				if(foundTarget)
				{
					setTarget(planet);
					found = true;
					break;
				}
				// The flag is set after the check, so the loop picks the planet right after the
				// target on the following iteration.
				foundTarget |= planet == target;
			}
			if(!found)
				setTarget(target.game.systemOf(target).star);
		}
	}

	/**
	 * Buttons get the touch first. An unclaimed touch on the body opens the description. Anything
	 * else returns false, so the touch is not consumed.
	 */
	@Override
	public boolean handleTouch(Vector2D position)
	{
		boolean result = true;
		if(!super.handleTouch(position))
		{
			if(bounds.contains(position))
				showDescription();
			else
				result = false;
		}

        return result;
    }

    @Override
    public void update(float delta)
    {
    	super.update(delta);
    	refreshTimer += delta;

    	// Refreshes about five times a second. The timer resets to zero, so any overshoot past 0.2
    	// s is dropped.
    	if(refreshTimer > 0.2f)
    	{
    		refreshTimer = 0.0f;
			refreshLabels();
    	}
    }

	@Override
	public void onPress(Button button)
	{
		if(button == rightButton)
			selectNext();
		else if(button == leftButton)
			selectPrevious();
		else if(button == infoButton)
			showDescription();
		else if(button == toggleButton)
		{
			// The toggle does one of three things: toggles a built structure, cancels a queued
			// build, or queues a new one.
			if(target instanceof Star)
			{
				// A built structure is toggled only when its hull is above half. Otherwise the
				// press does nothing beyond the refresh.
				if(system.owner != null && ((Star)target).extractor != null) // Extractor is built
				{
					if(((Star)target).extractor.getHullFraction() > 0.5)
						target.game.player.queueToggleActive(((Star)target).extractor);
				}
				else if(target.game.player.hasBuildingOn(target)) // Extractor is in build queue
					target.game.player.cancelBuild(target);
				else // Extractor is buildable
					target.game.player.enqueue(target);
			}
			else if(target instanceof Planet)
			{
				if(system.owner != null && ((Planet)target).colony != null) // Colony is built
				{
					if(((Planet)target).colony.getHullFraction() > 0.5)
						target.game.player.queueToggleActive(((Planet)target).colony);
				}
				else if(target.game.player.hasBuildingOn(target)) // Colony is in build queue
					target.game.player.cancelBuild(target);
				else // Colony is buildable
					target.game.player.enqueue(target);
			}
		}
		// Refreshing right away shows the result of the press without waiting for the next update
		// tick.
		refreshLabels();
	}

	/**
	 * Picks the description text from the target's subtype, falling back to an empty string. The
	 * dialog opens only when the target has a non-empty type name.
	 */
	private void showDescription()
	{
		String typeName = target.getFullTypeName();
		String description;
		switch(target.subType)
		{
			case TERRESTRIAL:
				description = bitmapRepository.resources.getString(R.string.planet_terrestrial_description);
				break;
			case HOT_NEPTUNE:
				description = bitmapRepository.resources.getString(R.string.planet_hot_neptune_description);
				break;
			case LIQUID:
				description = bitmapRepository.resources.getString(R.string.planet_liquid_description);
				break;
			case GASEOUS:
				description = bitmapRepository.resources.getString(R.string.planet_gaseous_description);
				break;
			case CLASS_O:
				description = bitmapRepository.resources.getString(R.string.star_class_o_description);
				break;
			case CLASS_F:
				description = bitmapRepository.resources.getString(R.string.star_class_f_description);
				break;
			case CLASS_K:
				description = bitmapRepository.resources.getString(R.string.star_class_k_description);
				break;
			case CLASS_M:
				description = bitmapRepository.resources.getString(R.string.star_class_m_description);
				break;
			default:
				description = "";
				break;
		}
		if(typeName.length() > 0)
			host.showPopup(new MessageDialog(typeName, description, target.animation, target.game, width, height));
	}

	/**
	 * Presses on unusable buttons are passed on to the game.
	 */
	@Override
	public void onUnusablePress(Button button)
	{
		target.game.onUnusableButtonPressed();
	}
}
