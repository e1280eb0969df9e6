/*
 * Runs the in-game tutorial as a script of steps. The constructor picks a starting step from the
 * mode. advance moves forward when the game reports the action the current step waits for, or when
 * the user taps on a text-only step. Every step change reloads that step's wrapped help text into
 * a shared list, which loadMessages refills and draw reads under the same lock. getTextPosition
 * places the text box per step, and containsPoint measures that same box so touch hit-testing
 * matches what draw shows.
 */
package com.CyreLin.FinalFlightColonies.player;

import com.CyreLin.FinalFlightColonies.R;
import com.CyreLin.render.BitmapRepository;
import com.CyreLin.render.Color;
import com.CyreLin.render.Renderer;
import com.CyreLin.render.TextFont;
import com.CyreLin.util.SynchronizedLinkedList;
import com.CyreLin.util.Vector2D;

public class TutorialManager {
    /**
     * Chooses the starting step in the constructor: BASIC, FLEET, COLONIZER and BATTLE_BASIC each
     * map to one step, while the other modes get no step and no text there.
     */
    public enum TutorialMode {
        BASIC, FLEET, COLONIZER, BATTLE_BASIC, BATTLE_TAKE_SYSTEM, ATTACK, DEFENSE
    }

    /**
     * Declaration order is the tutorial script: advance moves to the constant at ordinal + 1, so
     * inserting, removing or reordering constants changes which step follows which. For example
     * EXPLORE follows NAVIGATE. A touch on FINISH_BASIC, FINISH_FLEET, FINISH_COLONIZER or
     * BATTLE_FINISH ends the tutorial instead of stepping on.
     */
    public enum TutorialStep {
        /**
         * No mode starts here; advance treats it as a generic tap, and loadMessages has no text
         * for it.
         */
        TOUCH,
        EXPLAIN_TUTORIAL,
        SELECT_COLONIZER,
        NAVIGATE,
        EXPLORE,
        FIND_SYSTEM,
        VIEW_SYSTEM,
        VIEW_STAR,
        REQUEST_EXTRACTOR,
        EXTRACTOR_NEEDS,
        BUILD_EXTRACTOR,
        EARN_POINTS,
        TAKE_SYSTEM,
        VIEW_PLANET,
        REQUEST_COLONY,
        BUILD_COLONY,
        LEAVE_SOLAR_SYSTEM,
        FINISH_BASIC,
        EXPLAIN_FLEET,
        COLLECT_SHIP_YARD_MINERALS,
        CHOOSE_SHIP_YARD_SYSTEM,
        OPEN_SHIP_YARD_DIALOG,
        START_SHIP_YARD,
        REQUEST_SHIP_YARD,
        PENDING_SHIP_YARD,
        WAIT_FOR_SHIP_YARD_CONSTRUCTION,
        FLEET_BUTTONS,
        EXPLAIN_FLEET_DIALOG_1,
        EXPLAIN_FLEET_DIALOG_2,
        BUILD_TANK,
        BUILD_FIGHTER,
        EXPLAIN_FLEET_TRANSFER,
        SELECT_FLEET_SHIPS,
        START_FLEET_TRANSFER,
        GO_TO_ANOTHER_FLEET,
        FINISH_FLEET_TRANSFER,
        EXPLAIN_FLEET_TRANSFER_RESULT,
        FINISH_FLEET,
        EXPLAIN_COLONIZER,
        OPEN_EXISTING_SHIP_YARD_DIALOG,
        BUILD_COLONIZER,
        FINISH_COLONIZER,
        BATTLE_EXPLAIN,
        BATTLE_SELECT_SYSTEM,
        BATTLE_SHIP_YARD_DIALOG,
        BATTLE_BUILD_SHIP_YARD,
        BATTLE_WAIT_FOR_BUILD,
        BATTLE_SELECT_COLONIZER,
        BATTLE_EXPLORE,
        BATTLE_SHIP_YARD_READY,
        BATTLE_FLEET_DIALOG,
        BATTLE_BUILD_SHIPS,
        BATTLE_WAIT_FOR_SHIPS,
        BATTLE_SELECT_FLEET,
        BATTLE_ATTACK,
        BATTLE_FINISH,
        /**
         * Has no text in loadMessages, so reaching it leaves the message list empty and draw shows
         * nothing.
         */
        BATTLE_TAKE_SYSTEM
    }

    /**
     * Set once in the constructor and afterwards only read through getMode.
     */
    private TutorialMode mode;
    /**
     * Current position in the TutorialStep script; it is changed only by the constructor, setStep
     * and advance, and each of them follows the change with loadMessages.
     */
    private TutorialStep step;
    /**
     * Becomes true on a touch at a finishing step; nothing in this class clears it, not even
     * setStep.
     */
    private boolean finished;
    /**
     * Wrapped lines of the current step's text. The list object is also the lock shared by
     * loadMessages and draw, so a frame never draws a half-rebuilt list.
     */
    private final SynchronizedLinkedList<String> messages;
    /**
     * Supplies the font, string resources, text wrapping, box measuring and drawing, and the
     * buttonSize used when placing the box.
     */
    private BitmapRepository bitmapRepository;
    /**
     * Used only for its width and height, for the wrap limit and box placement; drawing goes to
     * the Renderer passed to draw.
     */
    private Renderer screen;
    private TextFont textStyle;
    /**
     * Line-width limit passed to wrapText, computed once in the constructor, so later screen size
     * changes are not picked up.
     */
    private float textWidth;

    /**
     * The font and wrap width are assigned before the switch because loadMessages reads both.
     */
    public TutorialManager(Renderer screen, BitmapRepository bitmapRepository, TutorialMode mode) {
        this.mode = mode;
        this.bitmapRepository = bitmapRepository;
        this.screen = screen;
        messages = new SynchronizedLinkedList<>();
        textStyle = this.bitmapRepository.smallFont;
        // 40% of the screen width divided by the font size; for a 1000-wide screen and font size
        // 20 that is 1000 * 0.4 / 20 = 20.
        textWidth = screen.getWidth() * 0.4f / textStyle.getFontSize();
        finished = false;

        // Only these four modes get a starting step; BATTLE_TAKE_SYSTEM, ATTACK and DEFENSE leave
        // step unset and the message list empty.
        switch(mode) {
            case BASIC:
                step = TutorialStep.EXPLAIN_TUTORIAL;
                loadMessages();
                break;
            case FLEET:
                step = TutorialStep.EXPLAIN_FLEET;
                loadMessages();
                break;
            case COLONIZER:
                step = TutorialStep.EXPLAIN_COLONIZER;
                loadMessages();
                break;
            case BATTLE_BASIC:
                step = TutorialStep.BATTLE_EXPLAIN;
                loadMessages();
                break;
        }
    }

    public TutorialMode getMode() { return mode; }
    public TutorialStep getStep() { return step; }
    public boolean isFinished() { return finished; }

    /**
     * Rebuilds the text for the current step. It clears the list, looks up that step's string
     * resource, splits it with wrapText into lines no wider than textWidth, and appends them.
     * Steps without a case, such as TOUCH and BATTLE_TAKE_SYSTEM, leave the list empty. The clear
     * and refill happen under one lock, so draw sees either the old text or the new text, never a
     * mix.
     */
    private void loadMessages() {
        synchronized (messages) {
            messages.clear();
            switch (step) {
                case EXPLAIN_TUTORIAL:
                    messages.addAll(bitmapRepository.wrapText(textStyle, bitmapRepository.resources.getString(R.string.tutorial_explain),
                        textWidth));
                    break;
                case SELECT_COLONIZER:
                    messages.addAll(bitmapRepository.wrapText(textStyle, bitmapRepository.resources.getString(R.string.tutorial_select_colonizer),
                        textWidth));
                    break;
                case NAVIGATE:
                    messages.addAll(bitmapRepository.wrapText(textStyle, bitmapRepository.resources.getString(R.string.tutorial_navigate),
                        textWidth));
                    break;
                case EXPLORE:
                    messages.addAll(bitmapRepository.wrapText(textStyle, bitmapRepository.resources.getString(R.string.tutorial_explore),
                        textWidth));
                    break;
                case FIND_SYSTEM:
                    messages.addAll(bitmapRepository.wrapText(textStyle, bitmapRepository.resources.getString(R.string.tutorial_find_system),
                        textWidth));
                    break;
                case VIEW_SYSTEM:
                    messages.addAll(bitmapRepository.wrapText(textStyle, bitmapRepository.resources.getString(R.string.tutorial_view_system),
                        textWidth));
                    break;
                case VIEW_STAR:
                    messages.addAll(bitmapRepository.wrapText(textStyle, bitmapRepository.resources.getString(R.string.tutorial_view_star),
                        textWidth));
                    break;
                case REQUEST_EXTRACTOR:
                    messages.addAll(bitmapRepository.wrapText(textStyle, bitmapRepository.resources.getString(R.string.tutorial_request_extractor),
                        textWidth));
                    break;
                case EXTRACTOR_NEEDS:
                    messages.addAll(bitmapRepository.wrapText(textStyle, bitmapRepository.resources.getString(R.string.tutorial_extractor_needs),
                        textWidth));
                    break;
                case BUILD_EXTRACTOR:
                    messages.addAll(bitmapRepository.wrapText(textStyle, bitmapRepository.resources.getString(R.string.tutorial_build_extractor),
                        textWidth));
                    break;
                case EARN_POINTS:
                    messages.addAll(bitmapRepository.wrapText(textStyle, bitmapRepository.resources.getString(R.string.tutorial_earn_coins),
                        textWidth));
                    break;
                case TAKE_SYSTEM:
                    messages.addAll(bitmapRepository.wrapText(textStyle, bitmapRepository.resources.getString(R.string.tutorial_take_system),
                        textWidth));
                    break;
                case VIEW_PLANET:
                    messages.addAll(bitmapRepository.wrapText(textStyle, bitmapRepository.resources.getString(R.string.tutorial_view_planet),
                        textWidth));
                    break;
                case REQUEST_COLONY:
                    messages.addAll(bitmapRepository.wrapText(textStyle, bitmapRepository.resources.getString(R.string.tutorial_request_colony),
                        textWidth));
                    break;
                case BUILD_COLONY:
                    messages.addAll(bitmapRepository.wrapText(textStyle, bitmapRepository.resources.getString(R.string.tutorial_build_colony),
                        textWidth));
                    break;
                case LEAVE_SOLAR_SYSTEM:
                    messages.addAll(bitmapRepository.wrapText(textStyle, bitmapRepository.resources.getString(R.string.tutorial_leave_solar_system),
                        textWidth));
                    break;
                case FINISH_BASIC:
                    messages.addAll(bitmapRepository.wrapText(textStyle, bitmapRepository.resources.getString(R.string.tutorial_finish_basic),
                        textWidth));
                    break;
                case EXPLAIN_FLEET:
                    messages.addAll(bitmapRepository.wrapText(textStyle, bitmapRepository.resources.getString(R.string.tutorial_explain_fleet),
                        textWidth));
                    break;
                case COLLECT_SHIP_YARD_MINERALS:
                    messages.addAll(bitmapRepository.wrapText(textStyle, bitmapRepository.resources.getString(R.string.tutorial_collect_ship_yard_minerals),
                        textWidth));
                    break;
                case CHOOSE_SHIP_YARD_SYSTEM:
                    messages.addAll(bitmapRepository.wrapText(textStyle, bitmapRepository.resources.getString(R.string.tutorial_choose_ship_yard_system),
                        textWidth));
                    break;
                case OPEN_SHIP_YARD_DIALOG:
                    messages.addAll(bitmapRepository.wrapText(textStyle, bitmapRepository.resources.getString(R.string.tutorial_open_build_dialog),
                        textWidth));
                    break;
                case START_SHIP_YARD:
                    messages.addAll(bitmapRepository.wrapText(textStyle, bitmapRepository.resources.getString(R.string.tutorial_start_ship_yard),
                        textWidth));
                    break;
                case REQUEST_SHIP_YARD:
                    messages.addAll(bitmapRepository.wrapText(textStyle, bitmapRepository.resources.getString(R.string.tutorial_request_ship_yard),
                        textWidth));
                    break;
                case PENDING_SHIP_YARD:
                    messages.addAll(bitmapRepository.wrapText(textStyle, bitmapRepository.resources.getString(R.string.tutorial_pending_ship_yard),
                        textWidth));
                    break;
                case WAIT_FOR_SHIP_YARD_CONSTRUCTION:
                    messages.addAll(bitmapRepository.wrapText(textStyle, bitmapRepository.resources.getString(R.string.tutorial_wait_for_ship_yard_construction),
                        textWidth));
                    break;
                case FLEET_BUTTONS:
                    messages.addAll(bitmapRepository.wrapText(textStyle, bitmapRepository.resources.getString(R.string.tutorial_open_fleet_dialog),
                        textWidth));
                    break;
                case EXPLAIN_FLEET_DIALOG_1:
                    messages.addAll(bitmapRepository.wrapText(textStyle, bitmapRepository.resources.getString(R.string.tutorial_explain_fleet_dialog_1),
                        textWidth));
                    break;
                case EXPLAIN_FLEET_DIALOG_2:
                    messages.addAll(bitmapRepository.wrapText(textStyle, bitmapRepository.resources.getString(R.string.tutorial_explain_fleet_dialog_2),
                        textWidth));
                    break;
                case BUILD_TANK:
                    messages.addAll(bitmapRepository.wrapText(textStyle, bitmapRepository.resources.getString(R.string.tutorial_build_tank),
                        textWidth));
                    break;
                case BUILD_FIGHTER:
                    messages.addAll(bitmapRepository.wrapText(textStyle, bitmapRepository.resources.getString(R.string.tutorial_build_fighter),
                        textWidth));
                    break;
                case EXPLAIN_FLEET_TRANSFER:
                    messages.addAll(bitmapRepository.wrapText(textStyle, bitmapRepository.resources.getString(R.string.tutorial_explain_fleet_transfer),
                        textWidth));
                    break;
                case SELECT_FLEET_SHIPS:
                    messages.addAll(bitmapRepository.wrapText(textStyle, bitmapRepository.resources.getString(R.string.tutorial_select_fleet_ships),
                        textWidth));
                    break;
                case START_FLEET_TRANSFER:
                    messages.addAll(bitmapRepository.wrapText(textStyle, bitmapRepository.resources.getString(R.string.tutorial_start_fleet_transfer),
                        textWidth));
                    break;
                case GO_TO_ANOTHER_FLEET:
                    messages.addAll(bitmapRepository.wrapText(textStyle, bitmapRepository.resources.getString(R.string.tutorial_go_to_another_fleet),
                        textWidth));
                    break;
                case FINISH_FLEET_TRANSFER:
                    messages.addAll(bitmapRepository.wrapText(textStyle, bitmapRepository.resources.getString(R.string.tutorial_finish_fleet_transfer),
                        textWidth));
                    break;
                case EXPLAIN_FLEET_TRANSFER_RESULT:
                    messages.addAll(bitmapRepository.wrapText(textStyle, bitmapRepository.resources.getString(R.string.tutorial_explain_fleet_transfer_result),
                        textWidth));
                    break;
                case FINISH_FLEET:
                    messages.addAll(bitmapRepository.wrapText(textStyle, bitmapRepository.resources.getString(R.string.tutorial_finish_fleet),
                        textWidth));
                    break;
                case EXPLAIN_COLONIZER:
                    messages.addAll(bitmapRepository.wrapText(textStyle, bitmapRepository.resources.getString(R.string.tutorial_colonizer_loss),
                        textWidth));
                    break;
                case OPEN_EXISTING_SHIP_YARD_DIALOG:
                    messages.addAll(bitmapRepository.wrapText(textStyle, bitmapRepository.resources.getString(R.string.tutorial_ship_yard_dialog),
                        textWidth));
                    break;
                case BUILD_COLONIZER:
                    messages.addAll(bitmapRepository.wrapText(textStyle, bitmapRepository.resources.getString(R.string.tutorial_build_colonizer),
                        textWidth));
                    break;
                case FINISH_COLONIZER:
                    messages.addAll(bitmapRepository.wrapText(textStyle, bitmapRepository.resources.getString(R.string.tutorial_finish_colonizer),
                        textWidth));
                    break;
                case BATTLE_EXPLAIN:
                    messages.addAll(bitmapRepository.wrapText(textStyle, bitmapRepository.resources.getString(R.string.tutorial_battle_explain),
                        textWidth));
                    break;
                case BATTLE_SELECT_SYSTEM:
                    messages.addAll(bitmapRepository.wrapText(textStyle, bitmapRepository.resources.getString(R.string.tutorial_battle_select_system),
                        textWidth));
                    break;
                case BATTLE_SHIP_YARD_DIALOG:
                    messages.addAll(bitmapRepository.wrapText(textStyle, bitmapRepository.resources.getString(R.string.tutorial_battle_ship_yard_dialog),
                        textWidth));
                    break;
                case BATTLE_BUILD_SHIP_YARD:
                    messages.addAll(bitmapRepository.wrapText(textStyle, bitmapRepository.resources.getString(R.string.tutorial_battle_build_ship_yard),
                        textWidth));
                    break;
                case BATTLE_WAIT_FOR_BUILD:
                    messages.addAll(bitmapRepository.wrapText(textStyle, bitmapRepository.resources.getString(R.string.tutorial_battle_wait_for_build),
                        textWidth));
                    break;
                case BATTLE_SELECT_COLONIZER:
                    messages.addAll(bitmapRepository.wrapText(textStyle, bitmapRepository.resources.getString(R.string.tutorial_battle_select_colonizer),
                        textWidth));
                    break;
                case BATTLE_EXPLORE:
                    messages.addAll(bitmapRepository.wrapText(textStyle, bitmapRepository.resources.getString(R.string.tutorial_battle_explore),
                        textWidth));
                    break;
                case BATTLE_SHIP_YARD_READY:
                    messages.addAll(bitmapRepository.wrapText(textStyle, bitmapRepository.resources.getString(R.string.tutorial_battle_ship_yard_ready),
                        textWidth));
                    break;
                case BATTLE_FLEET_DIALOG:
                    messages.addAll(bitmapRepository.wrapText(textStyle, bitmapRepository.resources.getString(R.string.tutorial_battle_fleet_dialog),
                        textWidth));
                    break;
                case BATTLE_BUILD_SHIPS:
                    messages.addAll(bitmapRepository.wrapText(textStyle, bitmapRepository.resources.getString(R.string.tutorial_battle_build_ships),
                        textWidth));
                    break;
                case BATTLE_WAIT_FOR_SHIPS:
                    messages.addAll(bitmapRepository.wrapText(textStyle, bitmapRepository.resources.getString(R.string.tutorial_battle_wait_for_ships),
                        textWidth));
                    break;
                case BATTLE_SELECT_FLEET:
                    messages.addAll(bitmapRepository.wrapText(textStyle, bitmapRepository.resources.getString(R.string.tutorial_battle_select_fleet),
                        textWidth));
                    break;
                case BATTLE_ATTACK:
                    messages.addAll(bitmapRepository.wrapText(textStyle, bitmapRepository.resources.getString(R.string.tutorial_battle_attack),
                        textWidth));
                    break;
                case BATTLE_FINISH:
                    messages.addAll(bitmapRepository.wrapText(textStyle, bitmapRepository.resources.getString(R.string.tutorial_battle_finish),
                        textWidth));
                    break;
            }
        }
    }

    /**
     * Jumps straight to any step, bypassing the trigger checks in advance, and reloads its text.
     * It does not reset finished, so after the tutorial ends advance stays inert even though the
     * new text is shown.
     */
    public void setStep(TutorialStep step) {
        this.step = step;
        loadMessages();
    }

    /**
     * Called with the game event that just happened. If the event equals the step being waited on,
     * the script moves one constant forward: at NAVIGATE, the trigger NAVIGATE leads to EXPLORE.
     * Otherwise only TOUCH has an effect; any other trigger that does not match is ignored, and
     * everything is ignored once finished is set.
     */
    public void advance(TutorialStep triggered) {
        if(!isFinished()) {
            if(triggered == step) {
                // Relies on enum declaration order; the next step's text is loaded right after.
                step = TutorialStep.values()[step.ordinal() + 1];
                loadMessages();
            } else {
                switch (triggered) {
                    case TOUCH:
                        // Steps not listed below ignore a touch, so they move on only when advance
                        // receives their own step as the trigger.
                        switch (step) {
                            // Text-only steps that wait for no game action, so a tap moves on; at
                            // FIND_SYSTEM a touch brings up VIEW_SYSTEM's text.
                            case EXPLAIN_TUTORIAL:
                            case FIND_SYSTEM:
                            case EXTRACTOR_NEEDS:
                            case EARN_POINTS:
                            case TAKE_SYSTEM:
                            case EXPLAIN_FLEET:
                            case EXPLAIN_FLEET_DIALOG_1:
                            case EXPLAIN_FLEET_DIALOG_2:
                            case EXPLAIN_FLEET_TRANSFER:
                            case EXPLAIN_FLEET_TRANSFER_RESULT:
                            case EXPLAIN_COLONIZER:
                            case BATTLE_EXPLAIN:
                            case BATTLE_WAIT_FOR_BUILD:
                                step = TutorialStep.values()[step.ordinal() + 1];
                                loadMessages();
                                break;
                            // A touch here only marks the tutorial done; step and messages are
                            // left as they are.
                            case FINISH_BASIC:
                            case FINISH_FLEET:
                            case FINISH_COLONIZER:
                            case BATTLE_FINISH:
                                finished = true;
                                break;
                        }
                        break;
                }
            }
        }
    }

    /**
     * Returns the anchor of the text box in center-origin coordinates with y pointing up, the same
     * space containsPoint converts touches into. draw and containsPoint both pass it with centered
     * alignment and top vertical alignment. Each call builds a fresh vector from the current
     * screen size.
     */
    private Vector2D getTextPosition() {
        Vector2D position;

        switch(step) {
            case REQUEST_EXTRACTOR:
            case REQUEST_COLONY:
            case START_SHIP_YARD:
                // Same y as the default but x mirrored to the left: on an 800 x 480 screen with
                // buttonSize 64 this gives (-200, 176), against (136, 176) for the default.
                position = new Vector2D(screen.getWidth() * -0.25f,
                    screen.getHeight() * 0.5f - bitmapRepository.buttonSize);
                break;
            case BUILD_TANK:
                // Same x as the default but y at 30% of the height, so 144 instead of 176 on a
                // 480-high screen.
                position = new Vector2D(screen.getWidth() * 0.25f - bitmapRepository.buttonSize, screen.getHeight() * 0.3f);
                break;
            default:
                position = new Vector2D(screen.getWidth() * 0.25f - bitmapRepository.buttonSize,
                    screen.getHeight() * 0.5f - bitmapRepository.buttonSize);
                break;
        }
        return position;
    }

    /**
     * Hit-tests a screen touch against the text box by measuring it with the same font, lines,
     * anchor and alignment that draw uses. Any change to draw's layout arguments must be mirrored
     * here, or taps will stop matching the visible box.
     */
    public boolean containsPoint(Vector2D point) {
        // Screen coordinates to center-origin coordinates with y pointing up
        Vector2D converted = new Vector2D(point.x - screen.getWidth()/2.0f,
                screen.getHeight()/2.0f - point.y);
        // On an 800 x 480 screen, a touch at (400, 240) becomes (0, 0), and one at (536, 64)
        // becomes (136, 176), the default anchor.
        return bitmapRepository.measureBox(textStyle, messages, getTextPosition(), TextFont.Alignment.Center,
                BitmapRepository.VerticalAlign.TOP).contains(converted);
    }

    /**
     * Draws nothing while the list is empty, as happens for steps without text; holding the lock
     * keeps loadMessages from clearing the list mid-draw.
     */
    public void draw(Renderer renderer) {
        synchronized (messages) {
            if(messages.size() > 0)
                bitmapRepository.drawBox(renderer, textStyle, Color.WHITE, messages, getTextPosition(), TextFont.Alignment.Center,
                        BitmapRepository.VerticalAlign.TOP);
        }
    }
}
