package com.CyreLin.FinalFlightColonies.player;

import com.CyreLin.FinalFlightColonies.Game;
import com.CyreLin.FinalFlightColonies.buildings.DefenseStation;
import com.CyreLin.FinalFlightColonies.buildings.Defensible;
import com.CyreLin.FinalFlightColonies.buildings.Entity;
import com.CyreLin.FinalFlightColonies.buildings.Fleet;
import com.CyreLin.FinalFlightColonies.buildings.Ship;
import com.CyreLin.FinalFlightColonies.buildings.SolarSystem;
import com.CyreLin.FinalFlightColonies.buildings.Structure;
import com.CyreLin.render.BitmapRepository;
import com.CyreLin.render.Color;
import com.CyreLin.render.Renderer;
import com.CyreLin.render.TextFont;
import com.CyreLin.render.TextureSet;
import com.CyreLin.util.DataObject;
import com.CyreLin.util.SynchronizedLinkedList;
import com.CyreLin.util.Vector2D;
import java.util.Locale;

public class Player
{
	public static strictfp enum EndReason
	{
		NONE, UNRECOVERABLE, SURRENDER, SURVIVE, DOMINATION;
	}
	
	static strictfp enum CommandType
	{
		NAVIGATION,
		LOCATION,
		BUILD,
		TOGGLE_ACTIVE, ASSIGN_FLEET, FLEET_TARGET, FLEET_PREFERRED_TARGET, FORM_FLEET, REMOVE_FLEET, RESEARCH,
	}
	
	static strictfp enum Phase
	{
		CREATE, COMPLETE,
	}
	
	// Static members
	private static Color highlightColor = new Color(1.0f, 0.8f, 0.2f, 1.0f);
	private static Color greenColor = new Color(0.0f, 0.8f, 0.0f, 1.0f);
	private static Color cyanColor = new Color(0.22f, 0.75f, 0.88f, 1.0f);
	
	/**
	 * Per-player counters, saved under whatever classification the caller supplies.
	 */
	public strictfp class CombatStats
	{
		public int built;
		public int lost;
		public int killed;
		
		public CombatStats()
		{
			built = 0;
			lost = 0;
			killed = 0;
		}
		
		public DataObject save(String classification)
		{
			DataObject result = new DataObject(classification);
			
			result.add("built", built);
			result.add("lost", lost);
			result.add("killed", killed);
			
			return result;
		}
		
		public void load(DataObject object)
			throws DataObject.JsonParseException, DataObject.BadFormatException
		{
			built = object.getInt("built");
			lost = object.getInt("lost");
			killed = object.getInt("killed");
		}
	}
	
	/**
	 * Enemy strength seen in one solar system, measured from this player's side.
	 */
	public strictfp class Squad
	{
		public SolarSystem system;
		public Player owner;
		public float shipStrength; // Computed from enemy ships
		public float structureStrength; // Computed from enemy fortifications
		
		float maxShipStrength; // Maximum computed ship strength
		float secondsSinceUpdate; // Elapsed seconds since update
		
		Squad(DataObject object)
			throws DataObject.JsonParseException, DataObject.InvalidValueException, DataObject.BadFormatException
		{
			// Loading fails outright when the named system cannot be found, so a squad is never
			// left without a system.
			system = game.findSystem(object.getString("systemName"));
			
			if(system == null)
				throw new DataObject.InvalidValueException("Solar system not found : " + object.getString("systemName"));
			
			// save() writes "owner" only for an owned system, so a missing key reads back as
			// unowned.
			if(object.has("owner"))
				owner = game.getPlayer(object.getInt("owner"));
			else
				owner = null;
			shipStrength = object.getFloat("enemyShipStrength");
			structureStrength = object.getFloat("enemyStructureStrength");
			maxShipStrength = object.getFloat("maxEnemyShipStrength");
			secondsSinceUpdate = object.getFloat("secondsSinceUpdate");
		}
		
		Squad(SolarSystem system)
		{
			this.system = system;
			
			recalculate();
		}
		
		public void recalculate()
		{
			// Reset
			secondsSinceUpdate = 0.0f;
			shipStrength = 0;
			structureStrength = 0;
			
			// Holding the list's monitor keeps writers that lock the same list from changing it
			// during the scan.
			synchronized(system.ships)
			{
				// A ship counts only if it is not a colonizer, is not ours, and the system is
				// ours, unowned, or held by that ship's own owner. Enemy ships sitting in a third
				// party's system are left out.
				for(Ship ship : system.ships)
					if((ship.subType != Entity.SubType.COLONIZER) && (ship.owner != Player.this) &&
					  ((system.owner == Player.this) || (system.owner == null) || (system.owner == ship.owner)))
						shipStrength += ship.getAttack();
			}
			
			synchronized(system.structures)
			{
				for(Structure structure : system.structures)
					if((structure.owner != Player.this) && structure.isActive() &&
					  (structure instanceof DefenseStation))
						structureStrength += ((DefenseStation)structure).getDamageRating();
			}
			
			// maxShipStrength only ever rises, so a later, weaker reading leaves the recorded peak
			// in place.
			if(shipStrength > maxShipStrength)
				maxShipStrength = shipStrength;
			
			// Owner is refreshed after the counts, so it matches the system as it stood for this
			// scan.
			owner = system.owner;
		}
		
		public void draw(Renderer renderer, float lineWidth)
		{
			system.drawOverlay(renderer, lineWidth, false, owner);
		}
		
		public DataObject save()
		{
			DataObject result = new DataObject();
			
			result.add("systemName", system.name);
			if(owner != null)
				result.add("owner", owner.playerId);
			result.add("enemyShipStrength", shipStrength);
			result.add("enemyStructureStrength", structureStrength);
			result.add("maxEnemyShipStrength", maxShipStrength);
			result.add("secondsSinceUpdate", secondsSinceUpdate);
			
			return result;
		}
	}
	
	public strictfp class Label
	{
		String text;
		Color color;
		float size;
		
		public Label(String text, Color color, float size)
		{
			this.text = text;
			this.color = color;
			this.size = size;
		}
	}
	
	strictfp class DestroyUpdate extends Command
	{
		Defensible target;
		boolean scuttle;
		
		DestroyUpdate(Defensible target, boolean scuttle)
		{
			kind = UpdateType.DESTROY;
			this.target = target;
			this.scuttle = scuttle;
			active = false;
		}
		
		DestroyUpdate(DataObject object)
			throws DataObject.JsonParseException, DataObject.InvalidValueException,
			DataObject.BadFormatException
		{
			super(object);
			
			Entity entity;
			
			// An entity that no longer exists loads as a null target, which execute() skips. An
			// entity that exists but is not defensible is rejected.
			entity = Player.this.game.findEntity(object.getInt("e"));
			if(entity == null)
				target = null;
			else if(entity instanceof Defensible)
				target = (Defensible)entity;
			else
				throw new DataObject.InvalidValueException(String.format(Locale.getDefault(),
				  "Destroy update not loaded : Entity %d (%s) not targetable", object.getInt("e"),
				  entity.getClassName()));
			scuttle = object.getBoolean("r");
		}
		
		@Override
		DataObject save()
		{
			DataObject result = super.save();
			
			result.add("e", target.getId());
			result.add("r", scuttle);
			
			return result;
		}
		
		@Override
		public String describe()
		{
			if(target == null)
				return "Destroy null";
			return String.format(Locale.US, "Destroy %s (%d)", target.subType.name(), target.getId());
		}
		
		@Override
		void execute()
		{
			super.execute();
			
			if(target != null)
				target.destroy(Player.this, scuttle);
		}
	}

	class FramesPerSendUpdate extends Command
	{
		int framesPerSend;
		
		FramesPerSendUpdate(int framesPerSend)
		{
			kind = UpdateType.FRAMES_PER_SEND;
			active = true;
			this.framesPerSend = framesPerSend;
		}
		
		private FramesPerSendUpdate(DataObject object)
			throws DataObject.JsonParseException, DataObject.BadFormatException
		{
			super(object);
			framesPerSend = object.getInt("framesPerSend");
		}
		
		@Override
		public DataObject save()
		{
			DataObject result = super.save();
			
			result.add("framesPerSend", framesPerSend);
			
			return result;
		}
		
		@Override
		String describe()
		{
			return String.format(Locale.US, "Frames per send to %d", framesPerSend);
		}
		
		@Override
		void execute()
		{
			super.execute();
			
			Player.this.game.setFramesPerSend(framesPerSend);
		}
	}

	strictfp class GameOverUpdate extends Command
	{
		boolean won; // If true the user won, if false the user lost
		EndReason outcome; // Outcome of the game
		
		GameOverUpdate(boolean won, EndReason outcome)
		{
			kind = UpdateType.GAME_OVER;
			active = true;
			this.won = won;
			this.outcome = outcome;
		}
		
		GameOverUpdate(DataObject object)
			throws DataObject.JsonParseException, DataObject.BadFormatException
		{
			super(object);
			won = object.getBoolean("w");
			// The outcome is stored by ordinal, so reordering or inserting EndReason constants
			// changes what saved games mean. An ordinal past the end of the enum throws.
			outcome = EndReason.values()[object.getInt("r")];
		}
		
		@Override
		DataObject save()
		{
			DataObject result = super.save();
			
			result.add("w", won);
			result.add("r", outcome.ordinal());
			
			return result;
		}
		
		@Override
		public String describe()
		{
			if(won)
				return String.format(Locale.getDefault(), "Game Over : Win %s", outcome.name());
			else
				return String.format(Locale.getDefault(), "Game Over : Lose %s", outcome.name());
		}
		
		@Override
		void execute()
		{
			super.execute();
			
			finishGame(won, outcome);
		}
	}
	
	public TutorialManager settings;
	public Game game;
	public int playerId;
	protected TextFont.TextString header;
	public Color color;
	
	private float score;
	private TextureSet[] icons;
	private TextureSet coinIcon;
	private float barScale;
	private float columnWidth;
	
	public boolean highlighted;
	public boolean flagged;
	public int buildCount;
	public int gameOverTanks;
	public int gameOverFighters;
	
	public final ColonyResources credits;
	public final ColonyResources expense;
	private float elapsedSeconds;
	
	// Messages
	public final SynchronizedLinkedList<Label> messages;
	public boolean paused2;
	public TextureSet camera;
	public boolean defeated;
	public boolean finished2;
	private int selectionIndex;
	
	public final SynchronizedLinkedList<Ship> tanks;
	public final SynchronizedLinkedList<Ship> fighters;
	public final SynchronizedLinkedList<Ship> colonies;
	public final SynchronizedLinkedList<Fleet> buildings2;
	public final SynchronizedLinkedList<Structure> planets;
	public final SynchronizedLinkedList<Structure> fleetsRetreating;
	
	private strictfp void drawRatioBar(Renderer renderer, ColonyResources.ResourceRate rate, Color rateColor,
	  ColonyResources.ResourceRate reference, Color markerColor)
	{
		// In a shortfall the fill is production/consumption, otherwise consumption/production. For
		// example, production 3 against consumption 4 in a shortfall fills 0.75, and the remaining
		// 0.25 is red.
		Color remainderColor;
		float fraction;
		
		// A negative net rate shows the shortfall in red
		if(rate.netRate() < 0.0f)
		{
			remainderColor = Color.RED;
			fraction = rate.production / rate.consumption;
		}
		else if(rate.production == 0.0f)
		{
			remainderColor = Color.DARK_GRAY;
			fraction = 0.0f;
		}
		else
		{
			remainderColor = Color.DARK_GRAY;
			fraction = rate.consumption / rate.production;
		}
		
		float markerPosition;
		
		// The marker follows the same ratio rule for the reference rate. Its color is forced to
		// red or gray in the first two cases, and only a non-negative, producing reference keeps
		// the caller's color.
		if(reference.netRate() < 0.0f)
		{
			markerColor = Color.RED;
			markerPosition = reference.production / reference.consumption;
		}
		else if(reference.production == 0.0f)
		{
			markerColor = Color.DARK_GRAY;
			markerPosition = 0.0f;
		}
		else
			markerPosition = reference.consumption / reference.production;
		
		// No marker when it would sit on the bar's edge
		if(Math.abs(markerPosition - fraction) < 0.001f)
			markerPosition = 0.0f;
		
		BitmapRepository.SizeBucket bucket = BitmapRepository.sizeBucketFor((int)game.resources.smallFont.getFontSize());
		
		renderer.setBlendMode(Renderer.BlendMode.TRANSLUCENT);
		renderer.pushMatrix();
		renderer.translate(-0.5f - game.resources.smallFont.spaceAdvance, 0.0f);
		renderer.scale(columnWidth, 1.2f);
		// The half-fraction shift followed by the fraction scale lays a centered unit tile over
		// [0, fraction] of the column.
		renderer.translate(0.5f * fraction, 0.0f);
		renderer.scale(fraction, 1.0f);
		renderer.setColor(rateColor);
		camera.drawTile(renderer, bucket);
		renderer.popMatrix();
		renderer.pushMatrix();
		renderer.translate(-0.5f - game.resources.smallFont.spaceAdvance, 0.0f);
		renderer.scale(columnWidth, 1.2f);
		if(fraction < 1.0f)
		{
			// The remainder covers [fraction, 1]. With a fraction of 0.75 it is centered at 0.875
			// and is 0.25 wide.
			renderer.translate((1.0f - fraction) * 0.5f + fraction, 0.0f);
			renderer.scale(1.0f - fraction, 1.0f);
			renderer.setColor(remainderColor);
			camera.drawTile(renderer, bucket);
			// Undoing the remainder transform returns to the bar's start, so the marker offset is
			// measured from there in column widths.
			renderer.scale(1.0f / (1.0f - fraction), 1.0f);
			renderer.translate(-fraction - (1.0f - fraction) * 0.5f, 0.0f);
		}
		// A position of zero means no marker, so a marker at the very start of the bar is never
		// drawn.
		if(markerPosition != 0.0f)
		{
			renderer.translate(markerPosition, 0.0f);
			renderer.scale(0.02f, 1.0f);
			renderer.setColor(markerColor);
			camera.drawTile(renderer, bucket);
		}
		renderer.popMatrix();
		renderer.setBlendMode(Renderer.BlendMode.SOLID);
	}
	
	private strictfp void drawBar(Renderer renderer, float amount, Color color)
	{
		// Only the upper end is clamped, so any amount over 1 draws a full bar.
		if(amount > 1.0f)
			amount = 1.0f;
		BitmapRepository.SizeBucket bucket = BitmapRepository.sizeBucketFor((int)game.resources.smallFont.getFontSize());
		
		renderer.setBlendMode(Renderer.BlendMode.TRANSLUCENT);
		renderer.pushMatrix();
		renderer.translate(-0.5f - game.resources.smallFont.spaceAdvance, 0.0f);
		renderer.scale(columnWidth, 1.2f);
		renderer.translate(amount * 0.5f, 0.0f);
		renderer.scale(amount, 1.0f);
		renderer.setColor(color);
		camera.drawTile(renderer, bucket);
		renderer.popMatrix();
		renderer.pushMatrix();
		renderer.translate(-0.5f - game.resources.smallFont.spaceAdvance, 0.0f);
		renderer.scale(columnWidth, 1.2f);
		if(amount < 1.0f)
		{
			renderer.translate((1.0f - amount) * 0.5f + amount, 0.0f);
			renderer.scale(1.0f - amount, 1.0f);
			renderer.setColor(Color.DARK_GRAY);
			camera.drawTile(renderer, bucket);
		}
		renderer.popMatrix();
		renderer.setBlendMode(Renderer.BlendMode.SOLID);
	}
	
	public strictfp float computeRowHeight(boolean energy, boolean water, boolean minerals, boolean score,
	  boolean buildings)
	{
		// This must count rows under the same conditions as drawRows, including the finished2 gate
		// on the building row. Each row is 1.3 font units, so all five rows give 6.5.
		int result = 0;
		
		if(energy)
			result++;
		if(water)
			result++;
		if(minerals)
			result++;
		if(score)
			result++;
		if(buildings && finished2)
			result++;
		
		return result * (1.0f + 0.3f);
	}
	
	public strictfp Vector2D drawRows(Renderer renderer, int textureSize)
	{
		return drawRows(renderer, textureSize, true, true, true, true, true);
	}
	
	public strictfp Vector2D drawRows(Renderer renderer, int textureSize, boolean energy, boolean water,
	  boolean minerals, boolean score, boolean buildings)
	{
		Vector2D size = new Vector2D();
		final float lineSpacing = 0.3f;
		// This is one font unit of icon plus a space on each side. Each row translates back by it,
		// so the next row starts at the column's left edge.
		float advance = 1.0f + 2.0f * game.resources.smallFont.spaceAdvance;
		
		size.x = columnWidth + advance + game.resources.smallFont.spaceAdvance;
		
		if(energy)
		{  
			renderer.setColor(Color.WHITE);
			icons[0].drawForSize(renderer, textureSize);
			renderer.translate(advance, 0);
			drawRatioBar(renderer, credits.energy, highlightColor, expense.energy, Color.WHITE);

			if(highlighted && defeated)
				renderer.setColor(Color.RED);
			else
				renderer.setColor(Color.WHITE);

			game.resources.drawText(renderer, game.resources.smallFont,
			  String.format(Locale.getDefault(), "%.1f/s", credits.energy.netRate()));
			
			renderer.translate(-advance, -(1.0f + lineSpacing));
			size.y += 1.0f + lineSpacing;
		}
		
		if(water)
		{  
			renderer.setColor(Color.WHITE);
			icons[1].drawForSize(renderer, textureSize);
			renderer.translate(advance, 0);
			drawRatioBar(renderer, credits.water, cyanColor, expense.water, Color.WHITE);
			
			float efficiency = credits.water.efficiency();
			// Warning colors apply only to a highlighted player: red below -0.25 and yellow below
			// 0.
			if(efficiency < -0.25f && highlighted)
				renderer.setColor(Color.RED);
			else if(efficiency < 0.0f && highlighted)
				renderer.setColor(Color.YELLOW);
			else
				renderer.setColor(Color.WHITE);
			game.resources.drawText(renderer, game.resources.smallFont,
			  String.format(Locale.getDefault(), "%.1f/s", credits.water.netRate()));
			
			renderer.translate(-advance, -(1.0f + lineSpacing));
			size.y += 1.0f + lineSpacing;
		}
		
		if(minerals)
		{
			renderer.setColor(Color.WHITE);
			icons[2].drawForSize(renderer, textureSize);
			renderer.translate(advance, 0);
			drawBar(renderer, credits.minerals.amount / credits.minerals.capacity, greenColor);
			renderer.setColor(Color.WHITE);
			game.resources.drawText(renderer, game.resources.smallFont,
			  String.format(Locale.getDefault(), "%,d", (int)credits.minerals.amount));
			
			renderer.translate(-advance, -(1.0f + lineSpacing));
			size.y += 1.0f + lineSpacing;
		}
		
		if(score)
		{
			renderer.setColor(Color.WHITE);
			icons[3].drawForSize(renderer, textureSize);
			renderer.translate(advance, 0);
			drawBar(renderer, this.score / game.maxScore, color);
			renderer.setColor(Color.WHITE);
			game.resources.drawText(renderer, game.resources.smallFont,
			  String.format(Locale.getDefault(), "%d", selectionIndex));
			
			renderer.translate(columnWidth - 2.5f, 0.0f);
			// The credits figure appears only after 8 seconds have elapsed or while highlighted.
			if(elapsedSeconds > 8.0f || highlighted)
				game.resources.drawText(renderer, game.resources.smallFont,
				  String.format(Locale.getDefault(), "%,d", getScaledCredits()), TextFont.Alignment.Right);
			
			renderer.translate(1.0f, 0.0f);
			renderer.scale(barScale * 1.6f);
			coinIcon.drawForSize(renderer, (int)(game.resources.smallFont.getFontSize() * barScale * 1.6f));
			// The inverse scale makes the translates that follow work in font units again.
			renderer.scale(1.0f / (barScale * 1.6f));
			
			// This undoes the row's horizontal moves, since advance + (columnWidth - 2.5) + 1.0
			// equals advance + (columnWidth - 1.5).
			renderer.translate(-advance - (columnWidth - 1.5f), -(1.0f + lineSpacing));
			size.y += 1.0f + lineSpacing;
		}
		
		if(buildings && finished2)
		{  
			renderer.setColor(Color.WHITE);
			icons[5].drawForSize(renderer, textureSize);
			renderer.translate(advance, 0);
			drawBar(renderer, (float)credits.shipYardBaysUsed / (float)credits.shipYardBays, color);
			
			renderer.setColor(Color.WHITE);
			
			game.resources.drawText(renderer, game.resources.smallFont,
			  String.format(Locale.getDefault(), "%d/%d", credits.shipYardBaysUsed, credits.shipYardBays));
			
			renderer.translate(-advance, -(1.0f + lineSpacing));
			size.y += 1.0f + lineSpacing;
		}
		
		return size;
	}
	
	public strictfp Vector2D drawSummary(Renderer renderer, int textureSize)
	{
		Vector2D size = new Vector2D();
		
		// The palette and header are drawn inside their own matrix, so the palette offset does not
		// shift the rows below.
		renderer.pushMatrix();
		
		if(getPalette() != null)
		{
			renderer.setColor(Color.WHITE);
			getPalette().drawForSize(renderer, (int)game.resources.smallFont.getFontSize());
			renderer.translate(1.1f, 0.0f);
		}
		
		renderer.setColor(color.opaque());
		header.draw(renderer);
		renderer.setColor(Color.WHITE);
		
		renderer.popMatrix();
		
		size.y += 1.0f + 0.3f;
		renderer.translate(0, -(1.0f + 0.3f));
		size.add(drawRows(renderer, textureSize));
		
		// Layout runs in font units, and scaling by the font size returns the extent in the same
		// units as that size.
		size.scale(game.resources.smallFont.getFontSize());
		
		return size;
	}
	
	// Returns the number of messages drawn
	public strictfp int drawMessages(Renderer renderer, int messageCount)
	{
		final int maxMessageCount = 5;
		int result = 0;
		
		renderer.setColor(Color.WHITE);
		
		// A non-empty list uses one slot of messageCount before any label is drawn, so a
		// messageCount of 1 draws no labels and returns 1.
		if(messages.size() > 0)
		{
			result++;
			
			if(result < messageCount)
			{
				synchronized(messages)
				{
					int count = 0;
					for(Label label : messages)
					{
						// count starts at 0, so up to six labels are drawn before "..." stands in
						// for the rest.
						if(count > maxMessageCount)
						{
							game.resources.smallFont.drawText(renderer, "...");
							renderer.translate(0.0f, -1.0f);
							break;
						}
						
						renderer.setColor(label.color);
						game.resources.drawText(renderer, game.resources.smallFont, label.text);
						renderer.setColor(Color.WHITE);
						renderer.translate(0.0f, -1.0f);
						
						count++;
						result++;
						if(result >= messageCount)
							break;
					}
				}
			}
		}
		
		return result;
	}
}
