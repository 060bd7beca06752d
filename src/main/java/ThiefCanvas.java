/*
 * Runs a complete handheld role-playing game on one MIDP Canvas. It has a splash screen, a title
 * menu with help and options, a town with quest dialogue, shops and a settings panel, a tile-map
 * field where the thief fights monsters, and closing credits. Almost all state is in static
 * fields: sceneId chooses the draw and key handler that paint and keyPressed dispatch to, and
 * subState, menuState or townMode choose the panel inside a scene. run repaints and requeues
 * itself through callSerially, so each frame advances animation, movement, monster behaviour and
 * effects inside the draw methods, while key handlers only change state. loadScene drops and
 * reloads images per scene, and progress and options persist in two RMS record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so that the display's callSerially can call run once per frame as the game
 * loop.
 */
public final class ThiefCanvas extends Canvas implements Runnable {

    /**
     * Screen centre, set on the first paint. Nearly all layout is offset from it, and the 128x128
     * play area starts at centerX - 64, centerY - 64.
     */
    static int centerX = 0;
    /**
     * Vertical centre. drawMainMenu temporarily shifts it up by 5 pixels and restores it
     * afterwards, so code that reads it mid-draw sees the shifted value.
     */
    static int centerY = 0;
    static int sceneId = 0; // CI=0;MAIN=1,TOWN=2,GAME=3,CREDIT END=4
    /**
     * Panel inside the current scene. In the splash scene 0 and 1 pick the image. On the title, 0
     * is the blinking prompt and 1 the menu. In town, 0 is dialogue and 1 the location menu. In
     * the field, 0 is play, 1 the main menu and 2 a banner.
     */
    static int subState = 0;

    /**
     * Image slots shared by all scenes and filled by loadScene. Slots 28..38 hold monster sheets
     * at 28 + type. loadScene nulls all 41 slots first, so only the current scene's art stays
     * referenced.
     */
    static Image[] images = new Image[41];
    /**
     * Makes paint compute the screen centre once, on the first call, when the canvas size is
     * known.
     */
    static boolean firstFrame = true;

    /**
     * Two 48x48 layers of tile ids read from the map resource. The ground layer is bytes 0..2303
     * and the object layer starts at +2304. 0 means empty, and any other value is a 1-based index
     * into the tile or object strip and its flag table.
     */
    static byte[] mapData;

    /**
     * Monster sheet path per monster type. loadMonsterImage stores type t in images[28 + t], so
     * the order must match the type numbers used by monsterData, monsterStats and spawnTable.
     */
    static String[] imagePaths = {"/pecoegg_9.png", "/pul_9.png", "/pic_16.png", "/mastering_24.png",
                "/antegg_14.png", "/andre_21.png", "/metler_26.png", "/scor_27.png", "/d_wolf_35.png",
                "/mummy_25.png", "/driller_30.png"
            };

    /**
     * Half-width of the splash reveal clip. It grows by 10 each frame up to centerX and returns to
     * 0 on each splash key, so every splash image opens from the middle outward.
     */
    static int slideOffset = 0;

    /**
     * Prompt drawn on the title until the first key; it is centred using 6 pixels per character.
     */
    static String pressAnyKeyText = "PRESS ANY KEY";
    /**
     * Time of the last blink toggle. drawTitle flips blinkVisible once more than 500 ms have
     * passed since this value.
     */
    static long blinkTime = 0;
    static long currentTime = 0;
    /**
     * Whether the prompt is shown this frame; it alternates about twice a second.
     */
    static boolean blinkVisible = false;

    // intro
    static int menuState = 0;
    /**
     * Text pages for the title. Page 0 is the main menu, 1 the options (applyOptions rewrites its
     * first two entries), 2 the about screen, 4..23 the help pages stepped by menuIndex, and 24
     * the help navigation hint. Each entry is drawn as one centred line of 6-pixel glyphs, so long
     * entries spill past the panel.
     */
    static final String[][] menuTexts = {
        {"1.NEW GAME", "2.LOAD GAME", "3.HELP", "4.OPTIONS", "5.ABOUT", "6.EXIT"},
        {"1.SOUND-ON", "2.SPEED-FAST", "3.CANCEL"},
        {"Ragnarok Thief", "Published by", "Sample Media Inc.", "Developed by", "STUDIO NORTH",
                "Copyright(C)2005", "STUDIO NORTH.", "All rights reserved."},
        {"No saved data"},
        {"Help your", "Thief", "develop skills", "and experience", "by guiding"},
        {"him through", "various quests.", "", "", "" },
        {"CONTROLS", "Use the nav key", "or 2,4,6,8 to", "move the", "thief."},
        {"Press FIRE or 5", "to Attack,", "# for the", "Game Menu and", "* for Shortcut"},
        {"TOWN INFO", "Trade shop-", "Sell items here", "for zeny.", ""},
        {"Store-", "Use zeny to", "buy items here.", "", ""},
        {"Kafra Service-", "Save, load,", "exit or change", "game settings", "here."},
        {"Field-", "Come here to", "fight monsters", "and find items", "for your quests."},
        {"SKILLS", "Each quest you", "complete will", "reward you with",
         "a skill."},
        {"Assign the skill", "of your choice",
         "to the Shortcut", "key (*) so you",
         "can use it easily"}, {"in combat.", "", "", "", ""},
        {"1.Double attack", "A passive skill", "that enables the", "thief to make two",
         "quick attacks"},
        {"with a right", "hand dagger", "2.Stone fling",
         "Stuns a target", "from a distance"},
        {"with a well-placed", "stone throw",
         "3.Improve Dodge", "A passive skill", "that helps the"},
        {"thief dodge attacks", "by increasing",
         "flee rate", "4.Steal",
         "lets the thief grab"}, {"one item from a", "monster from a", "distance",
                     "", ""},
        {"ITEMS", "There are 4 kinds", "of items in", "the game-",
         "potions,"},
        {"quest items,", "weapons and armor.", "To use an item,",
         "press FIRE", "or '5' to-"}, {"-drink a potion", "-equip a weapon", "-equip armor",
                           "", ""},
        {"Note-", "Quest items are", "special items", "that cannot be",
         "used or equipped."},
        {"*PREV 0CANCEL #NEXT"}
    };

    /**
     * Sound option, persisted in the RagTOption store. When it is false, applyOptions and
     * saveOptions stop audio.
     */
    static boolean soundOn = true;
    /**
     * Speed option. When it is false, run sleeps 100 ms before each repaint, which slows every
     * animation and movement step.
     */
    static boolean speedFast = true;

    /**
     * Lines that drawMenu and drawSubMenu lay out. titleKey sets it when the menu opens, so it is
     * never null while subState is 1.
     */
    static String[] currentLines = null;

    /**
     * Four-line confirmation used for New Game on the title (menuState 1) and for Load in the town
     * (optionIndex 5); key 1 confirms and key 2 cancels.
     */
    static String[] overwriteLines = {"Previous data", "will be deleted.", "Continue?",
                "(1.OK/2.CANCEL)"
            };

    /**
     * Help page offset: the page shown is menuTexts[4 + menuIndex], and menuKey keeps it in 0..19
     * so it never reaches the hint page at 24.
     */
    static int menuIndex = 0;

    // town
    static String[] locationNames = {"FIELD", "TRADE SHOP", "STORE", "KAFRA SERVICE"
            };
    /**
     * Credits scroll offset. It starts 128 pixels down and drops 2 pixels per frame until the last
     * line passes the top.
     */
    static int scrollY = 128;
    /**
     * 0 while the ending image and text scroll, 1 while "Thank you" fades in on black.
     */
    static int creditsPhase = 0;
    /**
     * Grey level of the fading text. It grows by 10 per frame, is clamped to white above 255, and
     * returns to the title after it passes 400.
     */
    static int fadeLevel = 0;
    /**
     * Town panel. 0 is the location pointer, 1 the trade shop (selling), 2 the store (buying) and
     * 3 the save/option service. townMenuKey sets it to the chosen locationCursor.
     */
    static int townMode = 0;
    /**
     * Selected town location, 0..3, also used by the shop code to tell buying from selling.
     */
    static int locationCursor = 0;
    /**
     * Pointer position per location as x,y pairs, added to the corner of the 176x176 village
     * image; location n reads entries 2n and 2n+1.
     */
    static byte[] cursorOffsets = {46, 124, 54, 61,
                127, 42, 120, 118
            };

    /**
     * Label drawn under town panels and the field menu; key 0 closes them.
     */
    static String cancelLabel = "(0)CANCEL";
    /**
     * Rows of the town service menu. drawOptions rewrites entries 2 and 3 before each draw to
     * match soundOn and speedFast. optionIndex 5 is not a row; it marks the load confirmation.
     */
    static String[] optionLabels = {"SAVE", "LOAD", "SOUND-ON",
                "SPEED-FAST", "GAME EXIT"
            };
    /**
     * Cursor row in the town service menu, 0..4, or 5 while the load confirmation is shown.
     */
    static int optionIndex = 0;
    /**
     * Item ids sold by the store, in list order. The buy list reads shopItemIds[shopPage +
     * shopRow], while the sell list uses that sum directly as an item id.
     */
    static final byte[] shopItemIds = {0, 1, 2, 3, 4, 10, 11, 12, 13, 14, 15, 16, 17, 18};
    /**
     * Index of the first of the four visible shop rows. shopKey only advances it while rows
     * remain, so page + 3 never passes the last index.
     */
    static int shopPage = 0;
    /**
     * Cursor row within the visible shop page, 0..3.
     */
    static int shopRow = 0;
    /**
     * Shop texts read by index: 0 SELL and 1 BUY for the title, 2 cancel, 3 zeny, 4 the weight
     * line with a gap for the current weight, 5 quantity, and 6..10 the effect line for each item
     * kind.
     */
    static final String[] shopLabels = {"SELL", "BUY", "(0)CANCEL",
                "ZENY", "WEIGHT       /", "QUANTITY", "HP + ",
                "SP + ", "ATK + ", "DEF + ",
                "QUEST ITEM"
            };
    /**
     * Mixed-case labels drawn with drawChars; drawEquipList uses entry 5 for weapons and entry 6
     * for armor.
     */
    static final char[][] labelChars = {
        { 'Z', 'e', 'n', 'y' }, {'W', 'e', 'i', 'g', 'h',
                    't', ' ', ' ', ' ', ' ',
                    '/'
                },
        {'Q', 'u', 'a', 'n', 't',
                    'i', 't', 'y'
                }, {'I', 'n', 'f', 'o'},
        { 'H', 'P', ' ', '+' }, {'A', 'T', 'K',
                    ' ', '+'
                }, {'D', 'E', 'F', ' ', '+'},
        {'N', 'o', ' ', 'E', 'f',
                    'f', 'e', 'c', 't'
                }, {
            'S', 'P', ' ', '+'
        }
    };

    /**
     * Opening dialogue per quest, one text box per entry, spoken in turn by two alternating
     * portraits. Entry 5 is not a quest; drawCredits scrolls it line by line, so its lines are
     * kept short.
     */
    static final String[][] questDialogues = {
        {
            "Hello? Is this the Thieves'Guild?",
            "Who are you?", "I'm Zara... I want to be a great thief like Zoro!!!",
            "What?", "I want to take the test to join the Guild!",
            "Hmm... Okay,here's your test-Go to the field and catch 30 Pickies if you can!"
        },
        {
            "Have you seen the announcement? Monsters are terrorizing the castle!",
            "Yes,I hear there are too many monsters now!",
            "Why don't you try and help? There's a good reward, you know.",
            "M-Me? Help?", "Sure,why not? Bring honor to the Guild!",
            "Uh... yeah... okay.(Breathes deeply) For the honor of the Guild! Monsters, beware of my Double Attack!"
        },
        {
            "Did you call me?", "Yes. Catch 20 Metallers, please. Hurry!", "Yes, sir"
        },
        {
            "Who are you!?!", "Oops!(Turns to run)", "Stop!Wait!(Giggles)",
            "I-I'm sorry, sir.Please f-forgive me.(Sobs)", "If you give me 30 Oridecons I'll forgive you.He he he.",
            "Fine! Greedy, greedy...(Grumbles)"
        },
        {
            "Hey... Have you heard of the Pharaoh's Crown?",
            "Yeah, I heard it was stolen when the monsters invaded, about 5 years ago.",
            "Right. Many heroes tried to get it back but none have since returned. Now, traders say they've seen the crown recently.",
            "Really?", "Yes!They say either a Driller- or a Mummy- has it.",
            "I'll get it! Bye!(Leaves)", "Wha-? Rats."
        },
        {
            "Envenom...", "",
            "I've never seen", "",
            "a skill like this!", "",
            "I feel stronger", "",
            "than everyone else!", "",
            "Have I become like", "",
            "Zoro, the great", "",
            "thief?", "",
            "My blood is burning",
            "",
            "now!", "",
            "From now on,", "",
            "my name will be", "",
            "Zoro the Justice!", "",
            "I will steal only", "",
            "from the rich and", "",
            "be a champion of", "",
            "the poor!", "",
            "This is my true", "",
            "calling!", "",
            "I must go now...", "",
            "my days of", "",
            "glory await!"
        }
    };

    /**
     * Reply shown, indexed by questIndex, when the player reports back before meeting the quest's
     * goal.
     */
    static final String[] failureLines = {
        "Hey, Let's try harder~!!", "The great thief? What a joke.",
        "So bad.. Hurry up!!", "That's not enough!!",
        "It's none of your business. Nothing!"
    };

    /**
     * Completion dialogue per quest. nextDialogueLine draws the last line of each one in a narrow
     * box without a portrait.
     */
    static final String[][] completionLines = {
        {
            "Very good! You are now a member. However, keep in mind- NEVER betray the Guild!",
            "I have mastered the Double Attack!"
        },
        {
            "Hahaha! Here you are- the reward from the castle! And because you have brought honor to the Guild, here is a skill book for you!",
            "I have mastered the Stone Fling!"
        },
        {
            "So, do you feel your powers increasing?", "Yes! (Nope, not really.)",
            "Good! Here, this is a gift for you.",
            "I have mastered Improved Dodge!"
        },
        {
            "Okay, this is your last chance!",
            "Yeah, thank you! It's such a long path to be like Zoro... (Sobs) Wait, what's this I'm feeling? Hahaha! I feel power- I'll be like Zoro soon!",
            "I have mastered Steal!"
        },
        {
            "Wonderful! I have the Pharaoh's Crown! Huh? Where's that glow coming from? Is this cursed? Let me try it on...",
            "I have mastered Envenom!"
        }
    };

    /**
     * Current quest, 0..4. startDialogue advances it only after the previous quest is complete and
     * the player's level reaches the next threshold.
     */
    static int questIndex = 0;
    /**
     * Quest progress. 0 means the quest's opening dialogue is due, 1 that the quest is underway, 2
     * that the completion dialogue is running, and 3 that the quest is complete and waiting for
     * the level gate. nextDialogueLine increments it when a dialogue ends.
     */
    static int dialoguePhase = 0;
    /**
     * Full text of the current box. fillTextLines copies it a page at a time into textLines,
     * starting at textPos.
     */
    static char[] textBuffer = null;
    /**
     * Current page as rows of characters, sized by setTextBox from the box. A row ends early with
     * '\n', which drawChars treats as the end of the row.
     */
    static char[][] textLines = null;
    /**
     * Next unread character in textBuffer. hasMoreText compares it with the buffer length to
     * decide between paging and moving to the next line.
     */
    static int textPos = 0;
    /**
     * Portrait row in the NPC sheet, or -1 for none. Row 2 is drawn at the left edge of the box
     * and any other row at the right.
     */
    static int speaker = 0;
    /**
     * Top-left corner and size of the text box as set by setTextBox; drawTextBox animates only the
     * drawn panel height around them.
     */
    static int boxX;
    static int boxY;
    static int boxWidth;
    static int boxHeight;
    /**
     * Opening animation counter. drawTextBox shifts the panel half-height and the portrait slide
     * right by it and decrements it once per frame, and text and key input wait until it reaches
     * 0.
     */
    static int boxDelay;
    /**
     * Time the current box finished opening. updateBanner accepts keys only 500 ms after it, and
     * resets it to 0 when the banner closes.
     */
    static long pauseStart = 0;
    /**
     * The first five entries give each quest giver's portrait row. An entry at 5 + questIndex
     * equal to 1 makes portrait 2 speak the quest's first line instead.
     */
    static byte[] portraitIds = {
        0, 0, 0, 1, 0,
        1, 0, 1, 0, 0
    };
    /**
     * Dialogue being stepped through, or null when the box holds a lone message such as the town
     * name.
     */
    static String[] currentDialogue = null;
    /**
     * Entry of currentDialogue shown in the text box.
     */
    static int lineIndex = 0;

    /**
     * Kills of the monster type that counts for the current quest. Quests 0..2 reset it when the
     * quest is turned in.
     */
    static int killCount = 0;
    /**
     * Pharaoh's Crown finds for the final quest; each find comes from a kill of monster type 9 or
     * above.
     */
    static int pharaohCount = 0;
    /**
     * Current screen in the 6x6 world grid. Each screen is 8x8 tiles of 16 pixels, and
     * checkScreenEdges changes these values when the player walks off an edge.
     */
    static int mapX = 0;
    static int mapY = 0;
    /**
     * When set, the field banner is drawn on black instead of only the box; enterFight sets it for
     * the quest title and updateBanner clears it.
     */
    static boolean bannerActive = false;
    /**
     * Field subState to go back to when a banner closes.
     */
    static int returnSubState = 0;

    /**
     * Quest goal shown as a banner when the field is entered during an active quest.
     */
    static String[] questTitles = {"Catch 30 Pickies!!", "30 Andres and 20 Eluniums!!",
                "Gather 20 Metallers!!", "Gather 30 Oridecons!!",
                "Gather 30 Pharaoh's Crowns!!"
            };

    /**
     * Titles of the five field-menu tabs, indexed by menuTab.
     */
    char[][] tabNames = {
        { 'S', 'T', 'A', 'T', 'U',
                   'S' }, { 'S', 'K', 'I', 'L',
                   'L' }, {
            'E', 'Q', 'U', 'I', 'P'
        },
        {'I', 'T', 'E', 'M'}, { 'S', 'Y', 'S', 'T', 'E',
                   'M' }
    };
    /**
     * Field-menu labels. 0..6 are the status lines (HP, SP, ATK, DEF, flee, critical, weight),
     * 7..12 the six stat rows, 13 the points caption and 14 the close hint. The padded entries
     * leave room for numbers drawn over the gaps.
     */
    static char[][] statusLabels = {
        {'H', 'P', ' ', ' ', ' ',
                    ' ', '/' }, {'S', 'P', ' ',
                    ' ', ' ', ' ',
                    '/'
                },
        { 'A', 'T', 'K' }, { 'D', 'E', 'F' }, {'F', 'L', 'E', ' ',
                    ' ', ' ', ' ', '%'
                },
        {'C', 'R', 'I', ' ', ' ',
                    ' ', ' ', '%'
                }, { 'W', 'E', 'I', 'G', 'H',
                    'T', ' ', ' ', ' ',
                    ' ', ' ', '/'
                },
        {'S', 'T', 'R'}, { 'V', 'I', 'T' }, {
            'I', 'N', 'T'
        },
        {'D', 'E', 'X'}, { 'L', 'U', 'K' }, {
            'A', 'G', 'I'
        },
        {'P', 'O', 'I', 'N', 'T'},
        { '0', '-', 'C', 'L', 'O',
                    'S', 'E'
                }
    };
    /**
     * Hint under the stat list for the selected row, in the same order as rows 7..12 of
     * statusLabels.
     */
    static String[] bonusLabels = {"ATK,WEIGHT Inc.", "HP Inc.",
                "SP,MAGIC Inc.", "DEF Inc.",
                "CRITICAL Inc.", "EVASION Inc."
            };
    /**
     * Field-menu tab, 0..4, switched with LEFT and RIGHT and wrapping at both ends.
     */
    static int menuTab = 0;
    /**
     * Cursor row, 0..2, in the three visible stat rows.
     */
    static int subRow = 0;
    /**
     * First visible stat row; statKey keeps statScroll + subRow within 0..5.
     */
    static int statScroll = 0;
    /**
     * Cursor row, 0..2, in the skill list.
     */
    static int skillRow = 0;
    /**
     * First visible skill; three of the four skills show at a time.
     */
    static int skillScroll = 0;
    /**
     * Caption before the name of the skill assigned to the * key.
     */
    static String shortcutLabel = "SET(*) ";
    /**
     * First visible equipment item, counted from item 10.
     */
    static int equipScroll = 0;
    /**
     * Cursor row, 0..2, in the equipment list.
     */
    static int equipRow = 0;
    /**
     * Cursor row, 0..2, in the item list.
     */
    static int itemRow = 0;
    /**
     * First visible item; the list covers items 0..9.
     */
    static int itemScroll = 0;
    /**
     * Hint under the item list: potions (items 0..4) can be used with FIRE, and the rest are quest
     * items.
     */
    String[] itemHints = {"FIRE - USE", "QUEST ITEM" };
    /**
     * Rows of the field system tab. Entries 4 and 5 are the off variants of rows 1 and 2, reached
     * by adding 3 to the row index.
     */
    static String[] systemLabels = {"SAVE", "SOUND-ON", "SPEED-FAST",
                "GAME EXIT", "SOUND-OFF",
                "SPEED-SLOW"
            };
    /**
     * Cursor row, 0..3, in the system tab.
     */
    static int systemCursor = 0;
    /**
     * Message shown after a save, both in town and in the field.
     */
    static String savedMessage = "Game saved";
    /**
     * HUD captions drawn with drawChars: HP, SP, level, the shortcut star, zeny and the menu hint,
     * plus two further entries.
     */
    static char[][] hudLabels = {
        { 'H', 'P', ' ', ' ', ' ',
                   ' ' }, { 'S', 'P', ' ',
                   ' ', ' ', ' ' }, {
            'L', 'v', '.', ' ', ' ',
            '(', ' ', ' ', '%', ')'
        },
        {'*'},
        { 'Z', 'e', 'n', 'y'
                }, {
            'S', '.', 'S', 'h', 'o',
            't'
        }, { 'C', '.', 'R', 'e', 'v' },
        {'#', 'M', 'E', 'N', 'U'}
    };

    // main
    static int playerDir = 0;
    /**
     * Player action state; playerDir is 0 left, 1 right, 2 up, 3 down. 0 is idle, 1 walking, 4
     * attacking, 5 and 6 casting stone fling or steal, 7 hit recoil, 8 dying, 9 resting while HP
     * or SP refills, and 10 and 11 aiming stone fling or steal.
     */
    static int playerState = 0;
    /**
     * Player position in pixels within the 128x128 screen, measured at the feet: the sprite is
     * drawn 16 pixels left and 28 up from it.
     */
    static int playerX = 0;
    static int playerY = 0;
    /**
     * Frame within the current animation. Walking cycles 0..2, attacking and casting use 0..1 and
     * dying 0..4.
     */
    static int animFrame = 0;
    /**
     * Offset of the slash effect from the player, one entry per direction, paired with
     * attackOffsetY.
     */
    static final byte[] attackOffsetX = {26, 7, 8, 24
                };
    static final byte[] attackOffsetY = {5, 5, -3, 3
                };
    /**
     * Time of the last resting tick; HP and SP rise at most once per 500 ms.
     */
    static long lastStatTime = 0;
    /**
     * Banner shown when stone fling stuns the target.
     */
    String flingMessage = "Fling stone success!";
    /**
     * Monster slot, 0..2, aimed at by stone fling and steal.
     */
    int targetIndex = 0;
    /**
     * Vertical bob, 0..3, of the target marker; it moves one pixel per frame and wraps.
     */
    int effectFrame = 0;
    /**
     * Banner shown when * is pressed without enough SP for the shortcut skill.
     */
    static String notEnoughSpText = "Not enough SP!";

    /**
     * Passability of each ground tile, indexed by tile id minus one. Each 4-bit group blocks one
     * side, as canMove tests it: bits 0..3 the bottom, 4..7 the top, 8..11 the right and 12..15
     * the left. For example, moving down checks the current tile's bottom and the next tile's top.
     */
    static final int[] tileFlags = {
        0, 0, 0, 4112, 16, 272, 4369,
        4369, 4369, 4369, 4369, 0, 0,
        4096, 256, 4369, 4369, 4369,
        4369, 4369, 4369, 4369, 4369,
        4369, 4369, 4369, 4369, 4369,
        0, 0, 0, 0, 0
    };
    /**
     * Flags per object id minus one. canMove refuses to step onto an object whose flag is not 0.
     */
    static final int[] objectFlags = {
        0, 0, 4369, 0, 4369, 0, 4369,
        4369, 0, 0, 4369
    };
    /**
     * Five bytes per monster type. Byte 0 is the frame width, byte 2 the walk frames per facing
     * and byte 3 the attack frames per facing, all read through the accessors below.
     */
    static byte[] monsterData = {
        9, 99, 1, 0, 0, 9, 99, 1, 0, 0, 16, 99, 2, 0, 1,
        24, 99, 2, 0, 1, 14, 99, 1, 0, 0, 21, 99, 2, 2, 1, 26,
        99, 2, 1, 1, 27, 99, 2, 1, 1, 35, 99, 2, 0, 1, 25, 99, 2, 2,
        1, 30, 99, 2, 1, 1
    };
    /**
     * Set when a quest goal or crown find is reached during a kill. While it is set, lootMonster
     * returns at once, so nothing is counted or dropped twice before the banner closes.
     */
    boolean missionDone = false;

    /**
     * Nine values per monster type. Value 0 is the level, 1 the starting HP, 2 and 3 the damage
     * range, 4 the defence, 6 the dodge percent, 7 the critical percent and 8 the experience
     * reward.
     */
    static final short[] monsterStats = {
        1, 20, 0, 0, 50, 100, 25, 0, 0, 1, 15, 0, 0, 50, 100,
        25, 0, 0, 3, 50, 7, 10, 0, 5, 20, 5, 3, 7, 1500, 30, 45, 5, 25,
        25, 15, 155, 4, 350, 0, 0, 0, 20, 25, 0, 0, 18, 150, 12, 15, 5,
        0, 20, 10, 10, 22, 330, 24, 29, 0, 5, 30, 20, 30, 24, 500, 46,
        55, 0, 0, 25, 25, 72, 27, 950, 58, 70, 10, 30, 15, 15, 125, 37,
        2300, 104, 126, 10, 5, 20, 20, 261, 52, 4200, 240, 285, 15, 25,
        25, 20, 390
    };
    /**
     * Four monster types per screen, 36 rows indexed mapY * 6 + mapX. spawnMonsters takes three
     * consecutive entries, wrapping, after a random start.
     */
    static final byte[][] spawnTable = {
        {1, 2, 5, 6 }, {1, 2, 2, 5}, {
            0, 2, 2, 5
        }, {2, 4, 5, 6}, { 0, 5, 6, 8 },
        {1, 6, 8, 9}, { 0, 2, 5, 6 }, {
            0, 2, 5, 6
        }, {1, 2, 2, 6}, { 1, 2, 5, 6 },
        {4, 6, 7, 8}, { 4, 6, 7, 9 }, {
            1, 2, 5, 6
        }, {0, 5, 6, 7 }, { 2, 5, 6, 7 },
        {2, 4, 5, 6}, { 0, 6, 7, 9 }, {
            6, 7, 8, 9
        }, {0, 2, 6, 7 }, { 1, 5, 6, 8 },
        {2, 5, 6, 7}, { 1, 2, 5, 7 }, {
            4, 7, 8, 9
        }, {6, 7, 8, 9 }, { 0, 5, 8, 9 },
        {1, 2, 6, 8}, { 2, 4, 6, 8 }, {
            4, 7, 8, 9
        }, {0, 7, 8, 9 }, { 1, 7, 8, 9 },
        {4, 5, 6, 9}, { 0, 6, 7, 9 }, {
            0, 5, 8, 9
        }, {1, 6, 7, 8 }, { 4, 7, 8, 9 },
        {0, 7, 8, 9}
    };
    /**
     * Percent chance, per monster type, that a kill drops a random item from 0..9.
     */
    static final byte[] dropChance = {
        100, 100, 25, 15, 100, 15, 10,
        15, 10, 5, 3
    };

    /**
     * Type per monster slot. The slots are parallel arrays indexed 0..2, and spawnMonsters refills
     * them on every screen change.
     */
    static int[] monsterTypes = new int[3];
    static int[] monsterStates = new int[3]; // -1=dead
    /**
     * Monster position in screen pixels at the bottom centre of its sprite; walking keeps x and y
     * inside 5..124.
     */
    static int[] monsterX = new int[3];
    static int[] monsterY = new int[3];
    /**
     * Walking direction, using the same numbering as playerDir.
     */
    static int[] monsterDir = new int[3];
    /**
     * Animation frame, counted separately for walk, attack and stun cycles.
     */
    static int[] monsterFrame = new int[3];
    /**
     * Remaining HP; the monster dies once a hit takes it below zero.
     */
    static int[] monsterHp = new int[3];
    /**
     * Set for every spawned monster. updateMonster requires it before a monster may face or attack
     * a player within 20 pixels.
     */
    static boolean[] monsterActive = new boolean[3];
    /**
     * Idle countdown for updateMonster. It falls by one per idle frame, and a new random action is
     * chosen once it reaches 0.
     */
    static int[] monsterIdleTimer = new int[3];
    /**
     * Sheet for each slot. Two slots of the same type share one image.
     */
    static Image[] monsterImages = new Image[3];

    /**
     * Shared generator behind randomInt, used for combat rolls, drops and spawn placement.
     */
    static Random random = new Random();

    /**
     * Ring buffer of 20 short-lived effects. Type -1 marks a free slot, and effectIndex is the
     * next slot to overwrite, so a 21st effect replaces the oldest.
     */
    static int[] effectTypes = new int[20];
    static int[] effectValues = new int[20];
    static int[] effectFrames = new int[20];
    static int[] effectXs = new int[20];
    static int[] effectYs = new int[20];
    static int[] effectFlags = new int[20];
    static int effectIndex = 0;
    /**
     * Frame counter incremented by run. It paces resting, cursor wobble and the town pointer bob,
     * and wraps to 0 after ten million.
     */
    static int tick = 0;
    /**
     * Scratch buffer for drawText, so a string drawn that way must be at most 100 characters.
     */
    static char[] drawBuffer = new char[100];
    /**
     * Digits of the number being drawn, filled from index 19 backward by drawNumber.
     */
    static byte[] digitBuffer = new byte[20];

    // player
    static byte skillPoints = 0;
    /**
     * Unspent stat points; 24 at a new game and one more per level.
     */
    static byte statPoints = 0;
    /**
     * The six stat values, raised one point at a time from the stat tab. atkStat adds to attack
     * and carrying capacity, vitStat to HP, intStat to SP and its refill, defStat to defence,
     * critStat to critical chance and fleeStat to flee.
     */
    static byte atkStat = 0;
    static byte vitStat = 0;
    static byte intStat = 0;
    static byte fleeStat = 0;
    static byte defStat = 0;
    static byte critStat = 0;
    /**
     * Current HP and SP as shorts. Compound additions narrow back to short, and the code clamps
     * them to maxHp and maxSp after changes.
     */
    static short currentHp = 0;
    static short currentSp = 0;
    /**
     * Total carried weight, rebuilt by recalcWeight from itemCounts and item weights.
     */
    static short currentWeight = 0;
    /**
     * Player level, 1..50; a value of 0 after loadGame means no save was read.
     */
    static short level = 0;
    /**
     * Money, used for store purchases and earned from kills and sales.
     */
    static int zeny = 0;
    /**
     * Experience toward the next level; gainExp resets it to 0 on each level-up.
     */
    static short exp = 0;
    /**
     * Level per skill: -1 not learned, 0 learned with no points, up to 10. Quests set a skill to
     * 0, and points raise it.
     */
    static byte[] skillLevels = new byte[4];
    /**
     * Entry 0 is the skill on the * key as skill index + 1, or 0 for none; only values 2 and 4 can
     * be set.
     */
    static byte[] shortcutSkill = new byte[2];
    /**
     * Entry 0 is the weapon and entry 1 the armor, each stored as item id + 1 with 0 meaning
     * nothing equipped.
     */
    static byte[] equippedItems = new byte[2];

    /**
     * Long and short name per skill, in pairs, so skill n uses entries 2n and 2n + 1.
     */
    static final String[] skillShortNames = {
        "D.ATK", "D.A", "S.FLING", "S.F", "IMP DODGE",
        "I.D", "STEAL", "S.T"
    };
    /**
     * SP cost and effect per skill and level, read only through skillBonus.
     */
    static final short[] skillEffects = {
        0, 5, 0, 10, 0, 15, 0, 20, 0, 25,
        0, 30, 0, 35, 0, 40, 0, 45, 0, 50,
        3, 10, 3, 10, 4, 15, 4, 15, 5, 20,
        5, 20, 6, 25, 6, 25, 7, 30, 7, 30,
        0, 2, 0, 4, 0, 6, 0, 8, 0, 10,
        0, 12, 0, 14, 0, 16, 0, 18, 0, 20,
        20, 13, 20, 16, 20, 19, 20, 22, 20, 25,
        20, 28, 20, 31, 20, 34, 20, 37, 20, 40
    };
    /**
     * Item names by id. 0..4 are potions usable from the item tab, 5..9 other loot, 10..15 weapons
     * and 16..18 armor.
     */
    static final String[] itemNames = {
        "RED POTION", "BLUE POTION", "YELLOW POTION",
        "WHITE POTION", "HONEY", "JELLOPY",
        "ELUNIUM", "REDBLOOD", "ORIDEOCON",
        "Y.JAMSTONE", "KNIFE", "MAIN GAUCHE",
        "DAGGER", "STILETTO", "DAMASCUS",
        "SUCSMAD", "NINJA SUIT", "ARMOR",
        "THIEF CLOTH"
    };

    /**
     * Four values per item: price, weight, kind and amount. Kind 0 heals HP, 4 restores SP, 2 adds
     * attack, 3 adds defence and 1 marks a quest item. For example, the store charges the price
     * and the trade shop pays half of it.
     */
    static final int[] itemStats = {
        40, 20, 0, 45,
        150, 50, 4, 40, 180, 40, 0, 105, 200, 60, 4,
        150, 250, 40, 0, 150, 4, 1, 1, 0, 10, 1, 1, 0,
        30, 1, 1, 0, 100, 1, 1, 0, 300, 50, 1, 0, 1000,
        70, 2, 5, 5000, 90, 2, 20, 10000, 120, 2, 50,
        20000, 150, 2, 70, 50000, 180, 2, 90, 100000,
        200, 2, 130, 5000, 130, 3, 10, 30000, 170, 3,
        20, 80000, 210, 3, 40
    };
    /**
     * How many of each item the player holds, indexed by item id and sized to match itemNames.
     */
    static byte[] itemCounts = new byte[itemNames.length];

    /**
     * Called when the canvas leaves the screen; playback stops so it does not continue behind
     * other displays.
     */
    public final void hideNotify() {
        stopAudio(true);
    }

    /**
     * Loads the splash art before the first paint, then reads the saved options, and applyOptions
     * syncs the menu text and stops audio when sound is off.
     */
    ThiefCanvas() {
        loadScene(0);
        loadOptions();
        applyOptions();
    }

    /**
     * Dispatches drawing by scene; in the field and credits scenes the draw methods also advance
     * the game.
     */
    protected final void paint(Graphics g) {
        // Width and height are read on the first paint instead of in the constructor.
        if (firstFrame) {
            centerX = getWidth() / 2;
            centerY = getHeight() / 2;
            firstFrame = false;
        }

        switch (sceneId) {
            case 0:
                drawSplash(g);
                break;
            case 1:
                drawTitle(g);
                break;
            case 2:
                drawTown(g);
                break;
            case 3:
                drawField(g);
                break;
            case 4:
                drawCredits(g);
                break;
        }
    }

    /**
     * Dispatches keys by scene. The credits scene has no handler, so keys are ignored until it
     * returns to the title.
     */
    protected final void keyPressed(int key) {
        switch (sceneId) {
            case 0:
                splashKey(key);
                break;
            case 1:
                titleKey(key);
                break;
            case 2:
                townKey(key);
                break;
            case 3:
                fieldKey(key);
                break;
        }
    }

    /**
     * Loads one image into a slot. A failed load is ignored and leaves the slot null.
     */
    public final void loadImage(int slot, String path) {
        try {
            images[slot] = Image.createImage(path);
        } catch (Exception ignored) {
        }
    }

    /**
     * Frees every image slot and loads the fonts, digits and cursor shared by all scenes, then the
     * art for the given scene. Scene 3 also reads the map into mapData.
     */
    public final void loadScene(int scene) {
        try {
            for (int i = 0; i < 41; ++i) {
                images[i] = null;
            }

            // Nulling the slots first and collecting before each batch lets the previous scene's
            // images be reclaimed before new ones are allocated.
            System.gc();

            loadImage(0, "/cursor.png");
            loadImage(1, "/words_s.png");
            loadImage(2, "/number.png");
            loadImage(3, "/words.png");
            loadImage(39, "/etc.png");
            loadImage(18, "/number2.png");

            System.gc();
            switch (scene) {
                case 0: {
                    loadImage(4, "/ci.png");
                    loadImage(5, "/widerthan.png");
                    break;
                }
                case 1: {
                    loadImage(6, "/title.png");
                    loadImage(7, "/title_176_176.png");
                    break;
                }
                // Village
                case 2: {
                    loadImage(8, "/village_176_176.png");
                    loadImage(9, "/NPC_32_32_33.png");
                    loadImage(40, "/vill_cursor.png");
                    loadImage(22, "/shop.png");
                    loadImage(25, "/ending.png");
                    break;
                }
                case 3: {
                    // Fight
                    loadImage(10, "/effect_recover_13_12.png");
                    loadImage(11, "/thief_tiles_16_16.png");
                    loadImage(12, "/thief_objs_16_16.png");
                    loadImage(13, "/thief_cha_32_30_33.png"); // player thief
                    loadImage(14, "/icon_12_12_12.png");
                    loadImage(15, "/atk_eff_33_26.png");
                    loadImage(16, "/critical.png");
                    loadImage(17, "/eff_hit_24_24_25.png");
                    loadImage(19, "/levelup_angel_50_31_51.png");
                    loadImage(20, "/levelup_font_45_10_46.png");
                    loadImage(21, "/miss.png");
                    loadImage(24, "/skill_steal_35_31_36.png");
                    loadImage(26, "/stun_16_12_17.png");
                    loadImage(27, "/target.png");

                    System.gc();
                    InputStream f = this.getClass().getResourceAsStream(
                            "/baba2.map");
                    // 4608 bytes are read: 2304 for the ground layer and 2304 for the object
                    // layer.
                    mapData = new byte[4608];

                    // the map file stores each tile as two bytes; only the first is used
                    for (int i = 0; i < 4608; i++) {
                        mapData[i] = (byte) f.read();
                        f.read();
                    }

                    f.close();
                    System.gc();

                    break;
                }
            }

            System.gc();

        }
        catch (Exception error) {
            // An error stops loading part way, so slots loaded later in this call stay null.
            error.printStackTrace();
        }
    }

    /**
     * Loads one monster sheet into slot 28 + type; spawnMonsters calls it before reading monster
     * heights from the image.
     */
    final void loadMonsterImage(int type) {
        try {
            images[28 + type] = Image.createImage(imagePaths[type]);
            System.gc();

        } catch (Exception ignored) {
        }
    }

    /**
     * The clip is a vertical band 2 * slideOffset wide around the centre, so the image is revealed
     * from the middle outward over a few frames.
     */
    public final void drawSplash(Graphics g) {
        g.setClip(centerX - slideOffset, 0, slideOffset << 1,
                  getHeight());

        // Each frame widens the band by 20 pixels in total until it covers the screen.
        if (slideOffset < centerX) {
            slideOffset += 10;
        } else {
            slideOffset = centerX;
        }

        switch (subState) {
            case 0:
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.drawImage(images[5], centerX - (images[5].getWidth() / 2),
                            centerY - (images[5].getHeight() / 2), 0);
                break;
            case 1:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.drawImage(images[4], centerX - (images[4].getWidth() / 2),
                            centerY - (images[4].getHeight() / 2), 0);
                break;
        }
    }

    /**
     * The first key switches from the first splash image to the second. The second key opens the
     * title, loads its art and starts sound track 0.
     */
    public final void splashKey(int key) {
        switch (subState) {
            case 0:
                subState = 1;
                slideOffset = 0;
                break;
            case 1:
                subState = 0;
                sceneId = 1;
                slideOffset = 0;
                loadScene(1);
                playSound(0);
                break;
        }
    }

    /**
     * Draws the title art on black, then the blinking prompt or the menu depending on subState.
     */
    public final void drawTitle(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, getWidth(), getHeight());

        g.drawImage(images[7], centerX - (images[7].getWidth() / 2), 0, 0);

        switch (subState) {
            case 0:
                // The blink is timed by the system clock rather than by frames, so it keeps its
                // rate when speedFast is off.
                currentTime = System.currentTimeMillis();

                if (currentTime - blinkTime > 500) {
                    blinkVisible = !blinkVisible;
                    blinkTime = currentTime;
                }

                if (blinkVisible) {
                    // Centring uses 6 pixels per glyph: "PRESS ANY KEY" is 13 characters, 78
                    // pixels wide, so it starts at centerX - 39.
                    drawText(pressAnyKeyText, centerX - (pressAnyKeyText.length() * 6) / 2,
                             centerY + 30, g);
                }
                break;
            case 1:
                drawMenu(g);
                break;
        }
    }

    /**
     * Any key leaves the prompt and shows the main menu; after that, keys go to menuKey.
     */
    public final void titleKey(int key) {
        switch (subState) {
            case 0:
                subState = 1;
                currentLines = menuTexts[0];
                break;
            case 1:
                menuKey(key);
                break;
        }
    }

    /**
     * Rewrites the first two option lines to match soundOn and speedFast. Turning sound off also
     * stops playback at once.
     */
    public final void applyOptions() {
        if (soundOn) {
            menuTexts[1][0] = "1.SOUND-ON";
        } else {
            menuTexts[1][0] = "1.SOUND-OFF";
            stopAudio(true);
        }

        if (speedFast) {
            menuTexts[1][1] = "2.SPEED-FAST";
        } else {
            menuTexts[1][1] = "2.SPEED-SLOW";
        }

        System.gc();

    }

    /**
     * menuState 1 shows the new-game confirmation, 3 a help page, 5 the about screen on a
     * full-screen panel, and any other state the current lines in a panel sized to fit them.
     */
    public final void drawMenu(Graphics g) {
        if (menuState == 1) {
            drawOverwriteConfirm(g);
            return;
        }

        if (menuState == 3) {
            drawSubMenu(g);
            return;
        }

        if (menuState != 5) {
            // The panel is 15 pixels per line plus 14. For the six-line main menu, it is 104
            // pixels high starting at centerY - 52.
            drawPanel(centerX - 52,
                centerY - (currentLines.length * 15) / 2 - 7, 104,
                currentLines.length * 15 + 14, g);
        } else {
            drawPanel(0, 0, getWidth(), getHeight(), g);
        }

        int y = centerY - (currentLines.length * 15) / 2;
        int j = 0;

        while (j < currentLines.length) {
            // Each line is centred on its own width of 6 pixels per character.
            int x = centerX - (currentLines[j].length() * 6) / 2;
            drawText(currentLines[j], x, y + (j * 15) + 3, g);
            ++j;
        }

    }

    /**
     * Draws the four confirmation lines in a fixed-width panel, each line centred.
     */
    public final void drawOverwriteConfirm(Graphics g) {
        drawPanel(centerX - 50 - 2, centerY - (overwriteLines.length * 15) / 2 - 5 - 2,
                  104,
                  overwriteLines.length * 15 + 14, g);

        for (int i = 0; i < overwriteLines.length; ++i) {
            int x = centerX - (overwriteLines[i].length() * 6) / 2;
            drawText(overwriteLines[i], x, centerY -
                     (overwriteLines.length * 15) / 2 + i * 15, g);
        }

    }

    /**
     * Help pages use a fixed 128x115 panel with the navigation hint at its bottom, so every page
     * has the same frame whatever its line count.
     */
    public final void drawSubMenu(Graphics g) {
        drawPanel(centerX - 64 - 2, centerY - 54 - 2, 128, 115, g);
        int x = centerX - (menuTexts[24][0].length() * 6) / 2;
        drawText(menuTexts[24][0], x, centerY + 54 - 7, g);

        int y = centerY - (currentLines.length * 15) / 2;

        for (int j = 0; j < currentLines.length; ++j) {
            int xx = centerX - (currentLines[j].length() * 6) / 2;
            drawText(currentLines[j], xx, y + j * 15, g);
        }

    }

    /**
     * Handles title menu keys by menuState. 0 is the main menu, 1 the new-game confirmation, 3
     * help, 4 options and 5 about. Keys a state does not handle are ignored.
     */
    public final void menuKey(int key) {
        switch (menuState) {
            case 0:
                switch (key) {
                    case KEY_NUM1:
                        currentLines = menuTexts[0];
                        menuState = 1;
                        menuIndex = 0;
                        break;
                    // Loads the save and enters the town. loadGame starts a new game when no save
                    // could be read and level is still 0.
                    case KEY_NUM2:
                        menuState = 0;
                        menuIndex = 0;
                        ++sceneId;
                        loadGame();
                        enterTown();
                        break;
                    case KEY_NUM3:
                        // Help opens on page 4 with menuIndex 0.
                        menuState = 3;
                        currentLines = menuTexts[4];
                        break;
                    case KEY_NUM4:
                        currentLines = menuTexts[1];
                        menuState = 4;
                        break;
                    case KEY_NUM5:
                        currentLines = menuTexts[2];
                        menuState = 5;
                        break;
                    case KEY_NUM6:
                        // Stops audio before ending the application through the platform's
                        // notifyDestroyed.
                        stopAudio(true);
                        RagThief.instance.notifyDestroyed();
                }
                break;
            case 1:
                switch (key) {
                    case KEY_NUM1:
                        // Confirming starts a fresh game and enters the town; the title menu is
                        // then reset for the next visit.
                        ++sceneId;
                        initNewGame();
                        enterTown();
                        // falls through to reset the title menu
                    case KEY_NUM2:
                        currentLines = menuTexts[0];
                        menuState = 0;
                        menuIndex = 0;
                        break;
                }
                break;
            case 2:
                menuState = 0;
                currentLines = menuTexts[0];
                break;
            case 3:
                switch (key) {
                    // * steps back one help page; nothing happens on the first page.
                    case KEY_STAR:
                        if (menuIndex > 0) {
                            --menuIndex;
                            currentLines = menuTexts[4 + menuIndex];
                        }
                        break;
                    case KEY_NUM0:
                        menuState = 0;
                        currentLines = menuTexts[0];
                        menuIndex = 0;
                        break;
                    case KEY_POUND:
                        // # steps forward; the limit of 19 keeps the page at 23 or below, so the
                        // hint page is never shown as content.
                        if (menuIndex < 19) {
                            ++menuIndex;
                            currentLines = menuTexts[4 + menuIndex];
                        }
                        break;
                }
                break;
            case 4:
                switch (key) {
                    case KEY_NUM1:
                        // Toggling sound or speed applies at once through applyOptions, which also
                        // updates the menu text.
                        soundOn = !soundOn;
                        applyOptions();
                        System.gc();
                        break;
                    case KEY_NUM2:
                        speedFast = !speedFast;
                        applyOptions();
                        System.gc();
                        break;
                    case KEY_NUM3:
                        // Cancel goes back to the main menu.
                        menuState = 0;
                        currentLines = menuTexts[0];
                }
                break;
            case 5:
                // Any key closes the about screen.
                currentLines = menuTexts[0];
                menuState = 0;
                break;
            case 6:
                stopAudio(true);
                RagThief.instance.notifyDestroyed();
        }

    }

    /**
     * Resets the town to the location menu and runs startDialogue, which chooses the quest
     * dialogue or the town-name box and sets subState. It then loads the town art and starts track
     * 0. Every return to the town, whether by walking, dying, loading or starting a game, goes
     * through here.
     */
    final void enterTown() {
        locationCursor = 0;
        townMode = 0;
        subState = 0;
        sceneId = 2;
        startDialogue();
        loadScene(2);
        playSound(0);
    }

    /**
     * The village art is centred, and the dialogue box or the town menu is drawn over it.
     */
    final void drawTown(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(images[8], centerX - (images[8].getWidth() / 2),
                    centerY - (images[8].getHeight() / 2), 0);
        switch (subState) {
            case 0:
                drawDialogue(g);
                break;
            case 1:
                drawTownMenu(g);
                break;
        }
    }

    /**
     * Keys go to the dialogue while subState is 0 and to the location menu or its panels while it
     * is 1.
     */
    final void townKey(int key) {
        switch (subState) {
            case 0:
                dialogueKey(key);
                break;
            case 1:
                townMenuKey(key);
                break;
        }
    }

    /**
     * Starts the ending. No images are loaded: it is entered from the town, where slot 25 already
     * holds the ending art.
     */
    final void startCredits() {
        sceneId = 4;
        scrollY = 128;
        creditsPhase = 0;
        fadeLevel = 0;
    }

    /**
     * Phase 0 draws the ending image and scrolls the credit lines upward; phase 1 fades "Thank
     * you" in on black and then returns to the title.
     */
    final void drawCredits(Graphics g) {
        g.setColor(0, 0, 0);
        if (creditsPhase == 0) {
            drawClipped(images[25], centerX - 88, centerY - 88, 0, 0, 176, 176,
                        g);
        } else {
            g.fillRect(0, 0, getWidth(), getHeight());
        }

        if (creditsPhase == 0) {
            // Moves all lines up 2 pixels per frame; line i sits i * 10 pixels below the first.
            scrollY -= 2;

            for (int i = 0; i < questDialogues[5].length; ++i) {
                drawText(questDialogues[5][i], centerX - 64, centerY - 64 + scrollY
                         + i * 10, g);
            }

            // Switches phase once the bottom of the last line has moved above the top edge.
            if (centerY - 64 + scrollY + questDialogues[5].length * 10 < 0) {
                creditsPhase = 1;
            }
        } else {
            // setColor needs 0..255, so the text stays white while fadeLevel keeps rising toward
            // 400, which holds the finished message for several frames.
            if (fadeLevel > 255) {
                g.setColor(255, 255, 255);
            } else {
                g.setColor(fadeLevel, fadeLevel, fadeLevel);
            }

            g.drawString("Thank you", centerX, centerY, Graphics.TOP | Graphics.HCENTER);
            fadeLevel += 10;

            // After about 40 frames of fading, the title art is loaded and the title scene
            // resumes.
            if (fadeLevel > 400) {
                loadScene(1);
                sceneId = 1;
            }
        }
    }

    /**
     * Puts the town back on the location pointer with the field selected.
     */
    final void resetTownMenu() {
        locationCursor = 0;
        townMode = 0;
    }

    /**
     * The pointer image sits at the location's offset and bobs by tick % 3 pixels; the location
     * name is shown in a panel at the bottom edge.
     */
    final void drawLocationMenu(Graphics g) {
        drawClipped(images[40], centerX - 88 - 9
                    + cursorOffsets[locationCursor * 2],
                          centerY - 88
                          - 18 + cursorOffsets[locationCursor * 2 + 1]
                          + tick % 3, 0, 0, images[40].getWidth(),
                          images[40].getHeight(), g);
        drawPanel(centerX - 55 - 2, getHeight() - 18 - 2 - 2, 114, 22, g);
        drawText(locationNames[locationCursor], centerX - 50, getHeight()
                 - 14 - 2, g);
    }

    /**
     * Location 0 uses the pointer, locations 1 and 2 the shop, and location 3 the service panel
     * with its cancel label.
     */
    final void drawTownMenu(Graphics g) {
        switch (townMode) {
            case 0:
                drawLocationMenu(g);
                break;
            case 1:
            case 2:
                drawShop(g);
                break;
            case 3:
                drawOptions(g);
                drawCancelLabel(g);
        }

    }

    /**
     * Centres the cancel label in a small panel 58 pixels below the centre.
     */
    final void drawCancelLabel(Graphics g) {
        drawPanel(centerX - (cancelLabel.length() * 6) / 2 - 4,
                  centerY + 58 - 11 - 1, cancelLabel.length() * 6 + 8, 12, g);
        drawText(cancelLabel, centerX - (cancelLabel.length() * 6) / 2,
                 centerY + 58 - 10, g);
    }

    /**
     * Maps 2, 4, 6, 8 and 5 to the game actions UP, LEFT, RIGHT, DOWN and FIRE. '0' stays
     * KEY_NUM0, and any other key goes through getGameAction.
     */
    final int keyToAction(int key) {
        // -1 marks an unmapped key, which then falls back to the platform's game action.
        int result = -1;

        switch (key) {
            case KEY_NUM0:
                result = KEY_NUM0;
                break;
            case KEY_NUM2:
                result = UP;
                break;
            case KEY_NUM4:
                result = LEFT;
                break;
            case KEY_NUM5:
                result = FIRE;
                break;
            case KEY_NUM6:
                result = RIGHT;
                break;
            case KEY_NUM8:
                result = DOWN;
        }

        if (result == -1) {
            result = getGameAction(key);
        }

        return result;
    }

    /**
     * LEFT steps forward through the four locations and RIGHT steps back, wrapping at both ends.
     * FIRE opens the selected one.
     */
    final void townMenuKey(int key) {
        int action = keyToAction(key);

        switch (townMode) {
            case 0:
                switch (action) {
                    case LEFT:
                        ++locationCursor;

                        if (locationCursor > 3) {
                            locationCursor = 0;
                        }
                        break;
                    case RIGHT:
                        --locationCursor;

                        if (locationCursor < 0) {
                            locationCursor = 3;
                        }
                        break;
                    // Location 0 leaves for the field at once. townMode is still set to 0, so the
                    // town is ready for the next return.
                    case FIRE:
                        if (locationCursor == 0) {
                            enterFight();
                        }

                        townMode = locationCursor;
                }
                break;
            case 1:
            case 2:
                shopKey(key);
                break;
            case 3:
                optionsKey(key);
        }

    }

    /**
     * While optionIndex is 5, only the load confirmation is drawn. Otherwise the toggle labels are
     * refreshed from the current options and the five rows are centred with a wobbling cursor.
     */
    final void drawOptions(Graphics g) {
        if (optionIndex == 5) {
            drawOverwriteConfirm(g);
            return;
        }

        if (!soundOn) {
            optionLabels[2] = "SOUND-OFF";
            System.gc();
        } else {
            optionLabels[2] = "SOUND-ON";
        }

        if (!speedFast) {
            optionLabels[3] = "SPEED-SLOW";
        } else {
            optionLabels[3] = "SPEED-FAST";
        }

        System.gc();
        drawPanel(centerX - 50, centerY - 30, 100, 60, g);

        for (int i = 0; i < optionLabels.length; ++i) {
            drawText(optionLabels[i], centerX - (optionLabels[i].length() * 6 >> 1),
                     centerY - 25 + i * 10, g);
        }

        // The cursor sits 7 pixels left of the selected row's centred text.
        drawBlinkingCursor(0, centerX - (optionLabels[optionIndex].length() * 6 >> 1) - 7,
                          centerY - 25
                          + optionIndex * 10, g);
    }

    /**
     * While the load confirmation is up, 1 loads the save and re-enters the town, and 2 returns to
     * the location menu.
     */
    final void optionsKey(int key) {
        if (optionIndex == 5) {
            switch (key) {
                case KEY_NUM1:
                    loadGame();
                    optionIndex = 0;
                    enterTown();
                    resetTownMenu();
                    break;
                case KEY_NUM2:
                    townMode = 0;
                    optionIndex = 0;
                    resetTownMenu();
                    break;
            }
        }

        switch (keyToAction(key)) {
            case UP:
                // UP and DOWN move within rows 0..4 without wrapping.
                if (optionIndex > 0) {
                    --optionIndex;
                }
                break;
            case DOWN:
                if (optionIndex < optionLabels.length - 1) {
                    ++optionIndex;
                }
                break;
            case FIRE:
                switch (optionIndex) {
                    case 0:
                        // Saves, then shows "Game saved" as a town text box. subState 0 makes the
                        // town draw the box and send the next key to dialogueKey.
                        saveGame();
                        setTextBox(savedMessage, -1, 5, centerX - 55, centerY - 10, 110, 14);
                        fillTextLines();
                        subState = 0;
                        break;
                    case 1:
                        // Load asks for confirmation first: optionIndex 5 switches both drawing
                        // and key handling to the confirmation.
                        optionIndex = 5;
                        break;
                    case 2:
                        // Toggles are saved at once through saveOptions, which also stops audio
                        // when sound is turned off.
                        soundOn = !soundOn;
                        saveOptions();
                        break;
                    case 3:
                        speedFast = !speedFast;
                        saveOptions();
                        break;
                    case 4:
                        stopAudio(true);
                        RagThief.instance.notifyDestroyed();
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        // Key 0 leaves the service panel from any row.
        if (key == KEY_NUM0) {
            townMode = 0;
            optionIndex = 0;
            resetTownMenu();
        }

    }

    /**
     * Lays out the shop panel from its top-left corner: mode title and cancel, money, weight as
     * current/maximum, the item list, the held quantity and the selected item's effect line.
     */
    final void drawShop(Graphics g) {
        drawClipped(images[22], centerX - 60, centerY - 64, 0, 0, 120, 128,
                    g);
        int x = centerX - 60;
        int y = centerY - 64;
        drawText(shopLabels[locationCursor != 1 ? 1 : 0], x + 6, y + 4, g);
        drawText(shopLabels[2], x + 120 - shopLabels[2].length() * 6 - 6, y + 4,
                 g);
        drawText(shopLabels[3], x + 6, y + 18, g);
        drawNumber(zeny, x + 120 - 6, y + 18, g, 1, false);
        drawText(shopLabels[4], x + 6, y + 31, g);
        drawNumber(maxWeight(), x + 120 - 6, y + 31, g, 1, false);
        drawNumber(currentWeight, x + shopLabels[4].length() * 6, y + 31, g, 1,
                   false);
        drawText(shopLabels[5], x + 6, y + 95, g);
        int i = 0;
        // Selling lists every item by id; buying lists only the store's ids, so the row index goes
        // through shopItemIds.
        if (locationCursor == 1) {
            i = shopPage + shopRow;
        } else {
            i = shopItemIds[shopPage + shopRow];
        }

        drawNumber(itemCounts[i], x + 120 - 6, y + 95, g, 1, false);

        // The effect line depends on the item's kind. For example, a kind-2 item shows "ATK + "
        // followed by its amount.
        switch (itemStats[i * 4 + 2]) {
            case 0:
            case 4:
                if (itemStats[i * 4 + 2] == 0) {
                    drawText(shopLabels[6], x + 6, y + 112, g);
                } else {
                    drawText(shopLabels[7], x + 6, y + 112, g);
                }

                drawNumber(itemStats[i * 4 + 3], x + 6 + shopLabels[7].length() * 6,
                           y + 112, g, 0, false);
                break;
            case 1:
                drawText(shopLabels[10], x + 6, y + 112, g);
                break;
            case 2:
                drawText(shopLabels[8], x + 6, y + 112, g);
                drawNumber(itemStats[i * 4 + 3], x + 6 + shopLabels[8].length() * 6,
                           y + 112, g, 0, false);
                break;
            case 3:
                drawText(shopLabels[9], x + 6, y + 112, g);
                drawNumber(itemStats[i * 4 + 3], x + 6 + shopLabels[9].length() * 6,
                           y + 112, g, 0, false);
        }

        drawShopList(x + 6, y + 48, g);
    }

    /**
     * Prices in the buy list are the full price; in the sell list they are half the price, rounded
     * down, which matches what a sale pays before the steal bonus.
     */
    final void drawShopList(int x, int y, Graphics g) {
        int selectedItem = locationCursor != 2 ? shopPage + shopRow
                : shopItemIds[shopPage + shopRow];
        if (locationCursor == 2) {
            // shopKey keeps shopPage at most length - 4, so four rows always remain and the first
            // branch of the bound holds.
            for (int i = shopPage; i < (shopItemIds.length - shopPage >= 4 ? shopPage
                            + 4 : shopItemIds.length - shopPage); ++i) {
                drawText(itemNames[shopItemIds[i]], x, y + (i - shopPage) * 10, g);
                drawNumber(itemStats[shopItemIds[i] * 4], x + 110,
                           y + (i - shopPage) * 10, g, 1, false);
            }
        } else {
            for (int i = shopPage; i < (itemNames.length - shopPage >= 4 ? shopPage
                            + 4 : shopItemIds.length - shopPage); ++i) {
                drawText(itemNames[i], x, y + (i - shopPage) * 10, g);
                drawNumber(itemStats[i * 4] >> 1, x + 110, y + (i - shopPage) * 10,
                           g, 1, false);
            }
        }

        // The blinking cursor sits just right of the selected item's name.
        drawBlinkingCursor(1, x + itemNames[selectedItem].length() * 6 + 2, y +
               shopRow * 10 + 2, g);
    }

    /**
     * UP and DOWN move the cursor, scrolling the page at rows 0 and 3, and return early. FIRE buys
     * or sells one of the selected item. Key 0 leaves the shop.
     */
    final void shopKey(int key) {
        int action = keyToAction(key);
        int selectedItem = locationCursor != 2 ? shopPage + shopRow
                : shopItemIds[shopPage + shopRow];
        int lastIndex = locationCursor != 2 ? itemNames.length - 1
                : shopItemIds.length - 1;
        switch (action) {
            case UP:
                if (shopRow == 0) {
                    if (shopPage != 0) {
                        --shopPage;
                    }
                } else {
                    --shopRow;
                }

                return;
            default:
                break;
            case DOWN:
                if (shopPage + shopRow != lastIndex) {
                    if (shopRow == 3) {
                        ++shopPage;
                    } else {
                        ++shopRow;
                    }
                }

                return;
            case FIRE:
                if (locationCursor == 2) {
                    // A purchase needs enough zeny and enough free weight for one more of the
                    // item; otherwise FIRE does nothing.
                    if (zeny >= itemStats[selectedItem * 4]
                            && currentWeight + itemStats[selectedItem * 4 + 1] <= maxWeight()) {
                        ++itemCounts[selectedItem];
                        zeny -= itemStats[selectedItem * 4];
                        recalcWeight();
                    }
                } else if (itemCounts[selectedItem] > 0) {
                    --itemCounts[selectedItem];
                    int bonus = 0;

                    // Selling pays half the price plus the steal skill's effect as a percent of
                    // that half. For a price of 40 and an effect of 13: 20 + 20 * 13 / 100 = 22.
                    if (skillLevels[3] != -1) {
                        bonus = itemStats[selectedItem * 4] / 2 * skillBonus(3, false)
                                / 100;
                    }

                    zeny += itemStats[selectedItem * 4] / 2 + bonus;
                    recalcWeight();
                }
        }

        if (key == KEY_NUM0) {
            shopRow = 0;
            shopPage = 0;
            resetTownMenu();
        }

        // Runs after every non-movement key so that selling the last equipped piece also unequips
        // it.
        clampShop();
    }

    /**
     * Clears a weapon or armor slot whose item count has dropped to zero, so attack and defence
     * stop counting it.
     */
    final void clampShop() {
        for (int i = 0; i < 2; ++i) {
            if (equippedItems[i] != 0 && itemCounts[equippedItems[i] - 1] <= 0) {
                equippedItems[i] = 0;
            }
        }
    }

    /**
     * Copies the text and sizes the page: rows = (h - 4) / 10 and columns = (w - 10) / 6. A 110x40
     * box holds 3 rows of 16 characters. Callers must then call fillTextLines to load the first
     * page.
     */
    final void setTextBox(String text, int speakerId, int delay, int x, int y,
                               int w, int h) {
        textBuffer = new char[text.length()];
        text.getChars(0, text.length(), textBuffer, 0);
        textPos = 0;
        boxX = x;
        boxY = y;
        boxWidth = w;
        boxHeight = h;
        speaker = speakerId;
        boxDelay = delay;
        textLines = new char[(boxHeight - 4) / 10][(boxWidth - 10) / 6];
    }

    /**
     * True while characters remain for another page of the current box.
     */
    final boolean hasMoreText() {
        return textPos < textBuffer.length;
    }

    /**
     * The panel grows from its vertical centre: half-height is (h / 2) >> boxDelay. For a 40-pixel
     * box and a delay of 5, the drawn height goes 0, 1, 2, 5, 10, then 20 over six frames. The
     * portrait slides 37 >> boxDelay pixels in from its side at the same time.
     */
    final void drawTextBox(Graphics g) {
        int y = boxY + (boxHeight >> 1);
        int h = boxHeight >> 1 >> boxDelay;
        drawPanel(boxX - 2, y - h - 2, boxWidth + 4, (h << 1) + 4, g);
        if (speaker == 2) {
            drawClipped(images[9], centerX - 92 + (37 >> boxDelay),
                              boxY - 33,
                              0, speaker * 33, 32, 32, g);
        } else if (speaker != -1) {
            drawClipped(images[9], centerX + 60 - (37 >> boxDelay),
                              boxY - 33,
                              0, speaker * 33, 32, 32, g);
        }

        // Text appears only once the box is fully open.
        if (boxDelay == 0) {
            for (int j = 0; j < textLines.length; ++j) {
                drawChars(textLines[j], boxX + 5, boxY + 2 + j * 10,
                          textLines[j].length, g);
            }
        }

        // The delay counts down one per drawn frame; when it reaches 0, the open time is recorded
        // for the banner's 500 ms wait.
        if (boxDelay != 0 && --boxDelay == 0) {
            pauseStart = System.currentTimeMillis();
        }

    }

    /**
     * Fills each row with characters until the row is full, a ';' forces a break, or the text
     * ends. Lines are cut at the column limit even mid-word: in a 16-column box, "Hello? Is this
     * the Thieves'Guild?" begins its first row with "Hello? Is this t". Once the text ends, every
     * remaining row starts with '\n' and draws empty.
     */
    final void fillTextLines() {
        for (int i = 0; i < textLines.length; ++i) {
            for (int j = 0; j < textLines[0].length; ++j) {
                if (textPos >= textBuffer.length) {
                    textLines[i][j] = '\n';
                    break;
                }

                char ch = textBuffer[textPos];

                if (ch == ';') {
                    textLines[i][j] = '\n';
                    ++textPos;
                    break;
                }

                textLines[i][j] = ch;
                ++textPos;
            }
        }

    }

    final void startDialogue() {
        // After a quest's completion dialogue (phase 3), the next quest opens only at level 11,
        // 21, 28 or 35. Until then, a plain town-name box is shown instead.
        if (dialoguePhase > 2) {
            switch (questIndex) {
                case 0:
                    if (level >= 11) {
                        ++questIndex;
                        dialoguePhase = 0;
                    }
                    break;
                case 1:
                    if (level >= 21) {
                        ++questIndex;
                        dialoguePhase = 0;
                    }
                    break;
                case 2:
                    if (level >= 28) {
                        ++questIndex;
                        dialoguePhase = 0;
                    }
                    break;
                case 3:
                    if (level >= 35) {
                        ++questIndex;
                        dialoguePhase = 0;
                    }
                    break;
            }

            // The phase is still 3 here, so the level gate was not met. With currentDialogue null,
            // nextDialogueLine sends the next key straight to the location menu.
            if (dialoguePhase != 0) {
                String str = "MOROCO TOWN";
                int w = str.length() * 6 + 10;
                setTextBox(str, -1, 5, centerX - (w >> 1),
                                 centerY - 8, w,
                                 14);
                fillTextLines();
                currentDialogue = null;
                subState = 0;
                return;
            }
        }

        // Phase 0 opens the quest's first dialogue line in the lower box; the portrait flag at 5 +
        // questIndex decides who speaks first.
        if (dialoguePhase == 0) {
            currentDialogue = questDialogues[questIndex];
            setTextBox(currentDialogue[0], portraitIds[5 + questIndex] != 1
                            ? portraitIds[questIndex]
                            : 2, 5, centerX - 55, centerY +
                             50 - 40, 110, 40);
            fillTextLines();
            lineIndex = 0;
            subState = 0;
        } else if (dialoguePhase == 1) {
            // Phase 1 checks the quest goal on every return to town: kills for quests 0 and 2,
            // kills plus 20 of item 6 for quest 1, 30 of item 8 for quest 3, and 30 crown finds
            // for quest 4.
            boolean ok = false;

            switch (questIndex) {
                case 0:
                    if (killCount >= 30) {
                        killCount = 0;
                        skillLevels[0] = 0;
                        ok = true;
                    }
                    break;
                case 1:
                    if (itemCounts[6] >= 20 && killCount >= 30) {
                        killCount = 0;
                        itemCounts[6] -= 20;
                        recalcWeight();
                        skillLevels[1] = 0;
                        ok = true;
                    }
                    break;
                case 2:
                    if (killCount >= 20) {
                        killCount = 0;
                        skillLevels[2] = 0;
                        ok = true;
                    }
                    break;
                case 3:
                    if (itemCounts[8] >= 30) {
                        skillLevels[3] = 0;
                        ok = true;
                    }
                    break;
                case 4:
                    if (pharaohCount >= 30) {
                        pharaohCount = 0;
                        ok = true;
                    }
            }

            // On success the completion dialogue starts in phase 2. The final quest is spoken by
            // portrait 2, the others by the quest giver.
            if (ok) {
                currentDialogue = completionLines[questIndex];
                if (questIndex == 4) {
                    setTextBox(currentDialogue[0], 2, 5, centerX -
                                     55, centerY + 50 - 40, 110,
                                     40);
                } else {
                    setTextBox(currentDialogue[0],
                                     portraitIds[questIndex], 5, centerX -
                                     55, centerY + 50 - 40, 110,
                                     40);
                }

                fillTextLines();
                lineIndex = 0;
                dialoguePhase = 2;
                subState = 0;
            } else {
                // Otherwise the failure reply for this quest is shown and the phase stays 1, so
                // the next key goes straight to the location menu.
                setTextBox(failureLines[questIndex], portraitIds[questIndex],
                           5, centerX - 55, centerY + 50 - 40,
                                 110, 40);
                fillTextLines();
                lineIndex = 0;
                subState = 0;
                dialoguePhase = 1;
            }
        }

    }

    /**
     * Advances after the current box is fully read. In phase 1, it simply opens the location menu.
     * In other phases it shows the next dialogue line, or when the lines run out it moves to the
     * next phase and returns to the menu. After the final quest's completion, it starts the
     * credits instead.
     */
    final void nextDialogueLine() {
        if (dialoguePhase == 1) {
            subState = 1;
        } else {
            ++lineIndex;

            if (currentDialogue == null) {
                subState = 1;
                resetTownMenu();
                return;
            }

            if (lineIndex < currentDialogue.length) {
                byte portrait;
                // Lines alternate between the quest giver's portrait and portrait 2 by flipping on
                // the current speaker.
                if (speaker == 2) {
                    portrait = portraitIds[questIndex];
                } else {
                    portrait = 2;
                }

                // The last completion line is drawn in a narrow centred box with no portrait.
                if (dialoguePhase == 2 && lineIndex == currentDialogue.length - 1) {
                    setTextBox(currentDialogue[lineIndex], -1, 5, centerX
                                     - 55, centerY - 8, 110, 16);
                } else {
                    setTextBox(currentDialogue[lineIndex], portrait, 5, centerX
                                     - 55, centerY + 50 - 40, 110,
                                     40);
                }

                fillTextLines();
            } else {
                ++dialoguePhase;
                subState = 1;

                if (dialoguePhase > 2 && questIndex == 4) {
                    startCredits();
                } else {
                    resetTownMenu();
                }
            }
        }

    }

    /**
     * The town's dialogue view is just the shared text box.
     */
    final void drawDialogue(Graphics g) {
        drawTextBox(g);
    }

    /**
     * Keys are ignored while the box opens. Afterwards each key shows the next page, and when the
     * text is used up, moves to the next line.
     */
    final void dialogueKey(int key) {
        if (boxDelay != 0) {
            return;
        }

        if (hasMoreText()) {
            fillTextLines();
        } else {
            nextDialogueLine();
        }

        System.gc();
    }

    /**
     * Switches to the field on screen (1, 0) with the player at pixel (48, 3) facing down.
     * loadScene must come before spawnMonsters, which reads mapData when placing monsters.
     */
    final void enterFight() {
        sceneId = 3;
        subState = 0;
        tick = 0;

        if (dialoguePhase == 1) {
            // During an active quest, the goal appears as a banner on a black screen before play
            // starts.
            showBanner(questTitles[questIndex], centerX - 50,
                               centerY - 15, 100, 30, 5);
            bannerActive = true;
        }

        mapX = 1;
        mapY = 0;
        loadScene(3);
        playerX = 48;
        playerY = 3;
        animFrame = 0;
        playerState = 0;
        playerDir = 3;
        spawnMonsters();
        playSound(1);
    }

    /**
     * Play draws back to front: map, monsters, player, effects, target marker, HUD. The monster
     * and player draws also move, attack and animate.
     */
    final void drawField(Graphics g) {
        switch (subState) {
            case 0:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, getWidth(), getHeight());
                drawMap(g);
                drawMonsters(g);
                drawPlayer(g);
                drawEffects(g);
                drawTarget(g);
                drawHud(g);
                break;
            case 1:
                drawMainMenu(g);
                break;
            case 2:
                if (bannerActive) {
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, getWidth(), getHeight());
                }

                drawBannerText(g);
        }

    }

    /**
     * Maps keys as keyToAction does but keeps #, * and 0 as raw key codes, so the field can open
     * the menu and use the skill shortcut.
     */
    final void fieldKey(int key) {
        int keyCode = -1;

        switch (key) {
            case KEY_POUND:
                keyCode = KEY_POUND;
                break;
            case KEY_STAR:
                keyCode = KEY_STAR;
                break;
            case KEY_NUM0:
                keyCode = KEY_NUM0;
                break;
            case KEY_NUM2:
                keyCode = UP;
                break;
            case KEY_NUM4:
                keyCode = LEFT;
                break;
            case KEY_NUM5:
                keyCode = FIRE;
                break;
            case KEY_NUM6:
                keyCode = RIGHT;
                break;
            case KEY_NUM8:
                keyCode = DOWN;
        }

        if (keyCode == -1) {
            keyCode = getGameAction(key);
        }

        switch (subState) {
            case 0:
                // # opens the field menu; the key still reaches playerKey, which ignores it.
                if (keyCode == KEY_POUND) {
                    subState = 1;
                }

                playerKey(keyCode);
                break;
            case 1:
                mainMenuKey(keyCode);
                break;
            case 2:
                updateBanner(keyCode);
        }

    }

    /**
     * Draws a 12x12 block of tiles from -2 to 9 around the 8x8 screen, so a display wider than 128
     * pixels shows the neighbouring tiles. The screen's top-left tile is at index mapY * 384 +
     * mapX * 8; screen (1, 0) starts at index 8.
     */
    final void drawMap(Graphics g) {
        int x = centerX - 64;
        int y = centerY - 64;
        int offset = mapY * 48 * 8 + mapX * 8;
        int edge = 0;

        for (int i = -2; i < 10; ++i) {
            for (int j = -2; j < 10; ++j) {
                int currentMapX = mapX;
                int currentMapY = mapY;

                // Cells past the edge of the 6x6 world are read from the screen on the far side
                // instead of outside the array.
                if ((currentMapX == 0 && i < 0)
                        || (currentMapY == 0 && j < 0)
                        || (currentMapX == 5 && i > 7)
                        || (currentMapY == 5 && j > 7)) {
                    edge = 1;
                }

                byte tile;
                if (edge != 0) {
                    // tile lies outside the current screen: wrap to the neighbouring map block
                    int tx = i;
                    int ty = j;

                    if (currentMapX == 0 && i < 0) {
                        currentMapX = 5;
                        tx = 8 + tx;
                        ty--;
                    }

                    if (currentMapY == 0 && j < 0) {
                        currentMapY = 5;
                        ty = 8 + ty;
                    }

                    if (currentMapX == 5 && i > 7) {
                        currentMapX = 0;
                        tx -= 2;
                    }

                    if (currentMapY == 5 && j > 7) {
                        currentMapY = 0;
                        ty -= 2;
                    }

                    // An index below zero draws tile 30 in place of a map cell.
                    int mapIdx = currentMapY * 48 * 8 + currentMapX * 8 + tx + (ty * 48);
                    if (mapIdx < 0) {
                        tile = 30;
                    } else {
                        tile = mapData[mapIdx];
                    }
                } else {
                    // Inside the world, tile (i, j) of the screen is at offset + i + j * 48,
                    // because each map row is 48 tiles wide.
                    tile = mapData[(offset + i + (j * 48))];
                }

                // Id 0 is empty; other ids select a 16-pixel column of the tile strip at (id - 1)
                // * 16.
                if (tile != 0) {
                    drawClipped(images[11], x + i * 16, y + j * 16,
                                      (tile - 1) * 16, 0, 16, 16, g);
                }

                edge = 0;
            }
        }

        // In the object pass, cells past the world edge are skipped, not wrapped.
        offset = offset + 2304;

        for (int i = -2; i < 10; ++i) {
            for (int j = -2; j < 10; ++j) {
                byte tile;
                // Object cells beyond the world edge are not drawn; the conditions short-circuit
                // before the array read.
                if ((mapX != 0 || i >= 0) && (mapY != 0 || j >= 0)
                        && (mapX != 5 || i <= 7) && (mapY != 5 || j <= 7)
                        && (tile = mapData[offset + i + j * 48]) != 0) {
                    drawClipped(images[12], x + i * 16, y + j * 16, (tile - 1) * 16,
                                      0, 16, 16, g);
                }
            }
        }
    }

    /**
     * Shows a text box over the field and routes keys to updateBanner. The previous subState is
     * kept only when no banner is already up, so a banner raised over another still returns to
     * play or the menu.
     */
    final void showBanner(String text, int x, int y, int w, int h, int delay) {
        setTextBox(text, -1, delay, x, y, w, h);
        fillTextLines();

        if (subState != 2) {
            returnSubState = subState;
        }

        subState = 2;
    }

    final void drawBannerText(Graphics g) {
        drawTextBox(g);
    }

    /**
     * Keys do nothing while the box opens or within 500 ms of it opening. After that, a key shows
     * the next page or, at the end, closes the banner. Closing restores the saved subState and
     * clears the blackout and missionDone.
     */
    final void updateBanner(int key) {
        if (boxDelay != 0) {
            return;
        }

        if (System.currentTimeMillis() - pauseStart >= 500L && pauseStart != 0L) {
            if (hasMoreText()) {
                fillTextLines();
            } else {
                pauseStart = 0L;
                subState = returnSubState;
                bannerActive = false;
                missionDone = false;
            }

            System.gc();
        }

    }

    /**
     * The whole field menu draws 5 pixels higher: centerY is shifted for the duration and restored
     * afterwards.
     */
    final void drawMainMenu(Graphics g) {
        int originalY = centerY;
        centerY -= 5;
        drawStatusPanel(g);

        switch (menuTab) {
            case 0:
                drawStatUpgrade(g);
                break;
            case 1:
                drawSkillList(g);
                break;
            case 2:
                drawEquipList(g);
                break;
            case 3:
                drawItemList(g);
                break;
            case 4:
                drawSystemTab(g);
        }

        centerY = originalY;
    }

    /**
     * Key 0 closes the menu and resets it to the first tab. LEFT and RIGHT switch tabs, and other
     * keys go to the current tab's handler.
     */
    final void mainMenuKey(int key) {
        if (key == KEY_NUM0) {
            subState = 0;
            menuTab = 0;
        }

        switch (key) {
            case LEFT:
                --menuTab;

                if (menuTab < 0) {
                    menuTab = 4;
                }
                break;
            case RIGHT:
                ++menuTab;

                if (menuTab >= 5) {
                    menuTab = 0;
                }
                break;
            default:
                switch (menuTab) {
                    case 0:
                        statKey(key);
                        break;
                    case 1:
                        skillKey(key);
                        break;
                    case 2:
                        equipKey(key);
                        break;
                    case 3:
                        itemKey(key);
                        break;
                    case 4:
                        systemKey(key);
                }
        }

    }

    /**
     * Draws the shared top of every tab: tab title with arrows, HP and SP as current/maximum,
     * critical percent, then a right-hand column of attack, defence and flee, then weight.
     */
    final void drawStatusPanel(Graphics g) {
        drawPanel(centerX - 61 - 2, centerY - 51 - 2, 126, 106, g);
        int y = centerY - 50;
        int x = centerX - 60;

        drawChars(tabNames[menuTab], x + 60
                 - (tabNames[menuTab].length * 6 >> 1), y,
                 tabNames[menuTab].length, g);

        g.setColor(107, 74, 82);
        g.drawLine(x, y + 10, x + 120, y + 10);
        drawCursor(1, x + 1, y + 1, g, false);
        drawCursor(0, x + 114, y + 1, g, false);
        y += 10;

        drawChars(statusLabels[0], x + 5, y + 2, statusLabels[0].length, g);
        drawNumber(currentHp, x + 5 + 35, y + 2, g, 1, false);
        drawNumber(maxHp(), x + 5 + 35 + 6, y + 2, g, 0, false);
        y += 10;

        drawChars(statusLabels[1], x + 5, y + 2, statusLabels[1].length, g);
        drawNumber(currentSp, x + 5 + 35, y + 2, g, 1, false);
        drawNumber(maxSp(), x + 5 + 35 + 6, y + 2, g, 0, false);
        y += 10;

        drawChars(statusLabels[5], x + 5, y + 2, statusLabels[5].length, g);
        drawNumber(critRate(), x + 5 + 42 - 2, y + 2, g, 1, false);

        y += 10;
        // Returns to the first line to start the right-hand column beside the HP, SP and critical
        // lines.
        y -= 30;

        drawChars(statusLabels[2], x + 70, y + 2, statusLabels[2].length, g);
        drawNumber(avgAttack(), x + 118, y + 2, g, 1, false);
        y += 10;

        drawChars(statusLabels[3], x + 70, y + 2, statusLabels[3].length, g);
        drawNumber(defense(), x + 118, y + 2, g, 1, false);
        y += 10;

        drawChars(statusLabels[4], x + 70, y + 2, statusLabels[4].length, g);
        drawNumber(fleeRate(), x + 70 + 42 - 2, y + 2, g, 1, false);
        y += 10;

        drawChars(statusLabels[6], x + 5, y + 2, statusLabels[6].length, g);
        drawNumber(currentWeight, x + 5 + 66, y + 2, g, 1, false);
        drawNumber(maxWeight(), x + 5 + 66 + 6, y + 2, g, 0, false);
        y += 10;

        g.drawLine(x, y + 2, x + 120, y + 2);
        // The cancel label is positioned from the unshifted centre, matching its place in the town
        // panels.
        centerY += 5;
        drawCancelLabel(g);
        centerY -= 5;
    }

    /**
     * Shows three of the six stat rows with their values, the unspent points and the hint for the
     * selected row.
     */
    final void drawStatUpgrade(Graphics g) {
        int y = centerY - 50;
        int x = centerX - 60;
        byte value = 0;

        for (int i = statScroll; i < statScroll + 3; ++i) {
            drawChars(statusLabels[7 + i], x + 10, y + 55 + (i - statScroll) * 10,
                      statusLabels[7 + i].length, g);

            // Row i shows the stat that statKey raises for that row.
            switch (i) {
                case 0:
                    value = atkStat;
                    break;
                case 1:
                    value = vitStat;
                    break;
                case 2:
                    value = intStat;
                    break;
                case 3:
                    value = defStat;
                    break;
                case 4:
                    value = critStat;
                    break;
                case 5:
                    value = fleeStat;
            }

            drawNumber(value, x + 10 + 24, y + 55 + (i - statScroll) * 10, g,
                       0, false);
        }

        drawPanel(x + 80, y + 54 - 2, 38, 24, g);
        drawChars(statusLabels[13], x + 85, y + 55, statusLabels[13].length, g);
        drawNumber(statPoints, x + 85 + statusLabels[13].length * 6, y + 65, g, 1,
                   false);
        drawBlinkingCursor(0, x + 2, y + 56 + subRow * 10, g);
        g.setColor(107, 74, 82);
        g.drawLine(x, y + 100 - 13, x + 120, y + 100 - 13);
        drawText(bonusLabels[statScroll + subRow], x + 5, y + 100
                  - 11, g);
    }

    /**
     * UP and DOWN move the cursor and scroll the three-row window over rows 0..5. FIRE spends one
     * point on the selected row's stat; with no points, it does nothing.
     */
    final void statKey(int key) {
        switch (key) {
            case UP:
                if (subRow > 0) {
                    --subRow;
                } else if (statScroll > 0) {
                    --statScroll;
                    subRow = 0;
                }
                break;
            case DOWN:
                if (subRow < 2) {
                    ++subRow;
                } else if (statScroll + subRow < 5) {
                    ++statScroll;
                    subRow = 2;
                }
                break;
            case FIRE:
                if (statPoints <= 0) {
                    return;
                }

                // The rows STR, VIT, INT, DEX, LUK, AGI map to atkStat, vitStat, intStat, defStat,
                // critStat and fleeStat, matching statusLabels[7..12] and bonusLabels.
                switch (statScroll + subRow) {
                    case 0:
                        ++atkStat;
                        break;
                    case 1:
                        ++vitStat;
                        break;
                    case 2:
                        ++intStat;
                        break;
                    case 3:
                        ++defStat;
                        break;
                    case 4:
                        ++critStat;
                        break;
                    case 5:
                        ++fleeStat;
                }

                --statPoints;
        }

    }

    /**
     * Shows three of the four skills with their levels and unspent points, plus the skill assigned
     * to the * key.
     */
    final void drawSkillList(Graphics g) {
        int y = centerY - 50;
        int x = centerX - 60;
        for (int i = skillScroll; i < skillScroll + 3; ++i) {
            drawText(skillShortNames[i * 2], x + 10, y + 55 + (i - skillScroll) * 10, g);
            drawNumber(skillLevels[i], x + 10 + 54 + 3, y + 55 + (i - skillScroll)
                       * 10, g, 0, false);
        }

        drawPanel(x + 80, y + 54 - 2, 38, 24, g);
        drawChars(statusLabels[13], x + 85, y + 55, statusLabels[13].length, g);
        drawNumber(skillPoints, x + 85 + statusLabels[13].length * 6, y + 65, g, 1,
                   false);
        drawBlinkingCursor(0, x + 2, y + 56 + skillRow * 10, g);
        g.setColor(107, 74, 82);
        g.drawLine(x, y + 100 - 13, x + 120, y + 100 - 13);
        drawText(shortcutLabel, x + 5, y + 100 - 11, g);

        if (shortcutSkill[0] != 0) {
            drawText(skillShortNames[(shortcutSkill[0] - 1) * 2], x + 5 + bonusLabels.length
                     * 6, y + 100 - 11, g);
        }

    }

    /**
     * * assigns the selected learned skill to the shortcut, and FIRE spends a skill point on it.
     * Unlearned skills (-1) accept neither.
     */
    final void skillKey(int key) {
        if (key == KEY_STAR) {
            if (skillLevels[skillScroll + skillRow] == -1) {
                return;
            }

            // only stone fling (1) and steal (3) are active skills
            if (skillScroll + skillRow == 1 || skillScroll + skillRow == 3) {
                // The skill is stored as index + 1, so stone fling is 2 and steal 4, the values
                // playerKey checks.
                shortcutSkill[0] = (byte) (skillScroll + skillRow + 1);
            } else {
                showBanner("Passive skill!!", centerX - 50,
                           centerY - 8, 100, 16, sceneId);
            }

            return;
        }

        switch (key) {
            case UP:
                if (skillRow > 0) {
                    --skillRow;
                } else if (skillScroll > 0) {
                    --skillScroll;
                    skillRow = 0;
                }
                break;
            case DOWN:
                if (skillRow < 2) {
                    ++skillRow;
                } else if (skillScroll + skillRow < 3) {
                    ++skillScroll;
                    skillRow = 2;
                }
                break;
            case FIRE:
                if (skillLevels[skillScroll + skillRow] == -1) {
                    return;
                }

                if (skillPoints <= 0) {
                    return;
                }

                // Skills stop at level 10, the last level in skillEffects.
                if (skillLevels[skillScroll + skillRow] == 10) {
                    return;
                }

                ++skillLevels[skillScroll + skillRow];
                --skillPoints;
        }

    }

    /**
     * Lists three of the equipment items 10..18 with their counts. The icon column marks the
     * equipped weapon with the first 12x12 icon and the armor with the second.
     */
    final void drawEquipList(Graphics g) {
        int y = centerY - 50;
        int x = centerX - 60;
        for (int j = equipScroll; j < equipScroll + 3; ++j) {
            drawText(itemNames[10 + j], x + 15, y + 55 + (j - equipScroll) * 10, g);
            drawNumber(itemCounts[10 + j], x + 120 - 5, y + 55 + (j - equipScroll)
                       * 10, g, 1, false);

            if (equippedItems[0] - 1 == j + 10) {
                drawClipped(images[14], x + 2, y + 56 + (j - equipScroll) * 10 - 2,
                                  0, 0, 12, 12, g);
            } else if (equippedItems[1] - 1 == j + 10) {
                drawClipped(images[14], x + 2, y + 56 + (j - equipScroll) * 10 - 2,
                                  12, 0, 12, 12, g);
            }
        }

        drawBlinkingCursor(0, x + 2, y + 56 + equipRow * 10, g);
        g.setColor(107, 74, 82);
        g.drawLine(x, y + 100 - 13, x + 120, y + 100 - 13);

        // Rows 0..5 are weapons, so the hint shows their attack amount; later rows are armor and
        // show defence.
        if (equipScroll + equipRow < 6) {
            drawChars(labelChars[5], x + 5, y + 100 - 11, labelChars[5].length, g);
        } else {
            drawChars(labelChars[6], x + 5, y + 100 - 11, labelChars[6].length, g);
        }

        drawNumber(itemStats[(equipRow + equipScroll + 10) * 4 + 3], x + 5
                   + labelChars[6].length * 6, y + 100 - 11, g, 0, false);
    }

    /**
     * FIRE toggles the selected item in its slot, weapon or armor, if at least one is held.
     * Choosing the equipped item again clears the slot.
     */
    final void equipKey(int key) {
        switch (key) {
            case UP:
                if (equipRow > 0) {
                    --equipRow;
                } else if (equipScroll > 0) {
                    --equipScroll;
                    equipRow = 0;
                }
                break;
            case DOWN:
                if (equipRow < 2) {
                    ++equipRow;
                } else if (equipScroll + equipRow < 8) {
                    ++equipScroll;
                    equipRow = 2;
                }
                break;
            case FIRE:
                if (itemCounts[equipScroll + equipRow + 10] <= 0) {
                    return;
                }

                // the first six equipment items are weapons, the rest armor
                if (equipScroll + equipRow < 6) {
                    if (equippedItems[0] != equipScroll + equipRow + 10 + 1) {
                        equippedItems[0] = (byte) (equipScroll + equipRow + 10 + 1);
                    } else {
                        equippedItems[0] = 0;
                    }
                } else if (equippedItems[1] != equipScroll + equipRow + 10 + 1) {
                    equippedItems[1] = (byte) (equipScroll + equipRow + 10 + 1);
                } else {
                    equippedItems[1] = 0;
                }
        }

    }

    /**
     * Lists three items from 0..9 with their counts and a hint that tells potions from quest
     * items.
     */
    final void drawItemList(Graphics g) {
        int y = centerY - 50;
        int x = centerX - 60;
        for (int i = itemScroll; i < itemScroll + 3; ++i) {
            drawText(itemNames[i], x + 10, y + 55 + (i - itemScroll) * 10, g);
            drawNumber(itemCounts[i], x + 120 - 5, y + 55 + (i - itemScroll) * 10,
                       g, 1, false);
        }

        drawBlinkingCursor(0, x + 2, y + 56 + itemRow * 10, g);
        g.setColor(107, 74, 82);
        g.drawLine(x, y + 100 - 13, x + 120, y + 100 - 13);

        if (itemScroll + itemRow < 5) {
            drawText(itemHints[0], x + 5, y + 100 - 11, g);
        } else {
            drawText(itemHints[1], x + 5, y + 100 - 11, g);
        }

    }

    /**
     * FIRE uses one potion from items 0..4: items 0, 2 and 4 add HP and items 1 and 3 add SP by
     * the item's amount, capped at the maximum. Other rows cannot be used.
     */
    final void itemKey(int key) {
        switch (key) {
            case UP:
                if (itemRow > 0) {
                    --itemRow;
                } else if (itemScroll > 0) {
                    --itemScroll;
                    itemRow = 0;
                }
                break;
            case DOWN:
                if (itemRow < 2) {
                    ++itemRow;
                } else if (itemScroll + itemRow < 9) {
                    ++itemScroll;
                    itemRow = 2;
                }
                break;
            case FIRE:
                if (itemRow + itemScroll >= 5) {
                    return;
                }

                if (itemCounts[itemRow + itemScroll] <= 0) {
                    return;
                }

                --itemCounts[itemRow + itemScroll];
                recalcWeight();

                switch (itemRow + itemScroll) {
                    case 0:
                    case 2:
                    case 4:
                        currentHp += itemStats[(itemRow + itemScroll) * 4 + 3];

                        if (currentHp > maxHp()) {
                            currentHp = (short) maxHp();
                        }
                        break;
                    case 1:
                    case 3:
                        currentSp += itemStats[(itemRow + itemScroll) * 4 + 3];

                        if (currentSp > maxSp()) {
                            currentSp = (short) maxSp();
                        }
                        break;
                }
        }

    }

    /**
     * Draws four rows; rows 1 and 2 switch to their off labels, 3 entries further on, when that
     * option is off.
     */
    final void drawSystemTab(Graphics g) {
        int y = centerY - 50;
        int x = centerX - 60;

        for (int i = 0; i < 4; ++i) {
            int label = i;

            if (i == 1 && !soundOn) {
                label = i + 3;
            }

            if (i == 2 && !speedFast) {
                label = i + 3;
            }

            drawText(systemLabels[label], x + 15, y + 55 + i * 10, g);
        }

        drawBlinkingCursor(0, x + 2, y + 56 + systemCursor * 10, g);
    }

    /**
     * FIRE saves with a banner, toggles and saves sound or speed, or ends the application.
     */
    final void systemKey(int key) {
        switch (key) {
            case UP:
                if (systemCursor > 0) {
                    --systemCursor;
                }
                break;
            case DOWN:
                if (systemCursor < 3) {
                    ++systemCursor;
                }
                break;
            case FIRE:
                switch (systemCursor) {
                    case 0:
                        saveGame();
                        showBanner(savedMessage, centerX - 50,
                                   centerY - 8, 100, 14, 3);
                        break;
                    case 1:
                        soundOn = !soundOn;
                        saveOptions();
                        break;
                    case 2:
                        speedFast = !speedFast;
                        saveOptions();
                        break;
                    case 3:
                        stopAudio(true);
                        RagThief.instance.notifyDestroyed();
                    default:
                }
        }

    }

    /**
     * The HUD sits 20 pixels above the bottom, or at y 156 on screens taller than 176, so it stays
     * just under the 128-pixel play area.
     */
    final void drawHud(Graphics g) {
        int x = centerX - 64;
        int y = getHeight() - 20;

        if (getHeight() > 176) {
            y = 156;
        }

        // hp
        drawChars(hudLabels[0], x + 5, y, hudLabels[0].length, g);
        g.setColor(255, 255, 255);
        // Bars are 18 pixels at full. HP 30 of 60 gives 30 * 100 / 60 = 50, then 50 * 18 / 100 = 9
        // pixels. maxHp is at least 35 and maxSp at least 10, so neither divisor is zero.
        g.fillRect(x + 5 + 10 + 4, y, 20, 9);
        g.setColor(200, 0, 0);
        g.fillRect(x + 5 + 10 + 4 + 1, y + 1, 
                             currentHp * 100 / maxHp()
                             * 18 / 100, 7);

        drawChars(hudLabels[1], x + 5, y + 11, hudLabels[0].length, g);
        g.setColor(255, 255, 255);
        g.fillRect(x + 5 + 10 + 4, y + 11, 20, 9);
        g.setColor(0, 0, 255);
        g.fillRect(x + 5 + 10 + 4 + 1, y + 11 + 1,
                             currentSp * 100 / maxSp()
                             * 18 / 100, 7);

        // lv.(%)
        drawChars(hudLabels[2], x + 128 - 60 + 2, y, hudLabels[2].length, g);
        drawNumber(level, x + 128 - 30 + 2, y, g, 1, false);
        // Experience needed for the next level: level^3 / 2 - 2 * level^2 + level + 10. Level 1
        // needs 9 and level 10 needs 500 - 200 + 10 + 10 = 320. gainExp uses the same formula.
        int nextLevelExp = level * level * level / 2 - 2 * (level * level)
                           + level + 10;
        int finalLevelPercentage = 0;
        if (exp == 0) {
            finalLevelPercentage = 0;
        } else {
            finalLevelPercentage = exp * 100 / nextLevelExp;
        }
        // gainExp levels up only when exp exceeds the threshold, so exp can equal it; the percent
        // is capped at 99.
        if (finalLevelPercentage >= 100) {
            finalLevelPercentage = 99;
        }
        drawNumber(finalLevelPercentage, x + 128 - 12 + 2, y, g, 1, false);

        if (shortcutSkill[0] != 0) {
            drawChars(hudLabels[3], x + 128 - 24, y - 10, hudLabels[3].length,
                      g);
            drawText(skillShortNames[(shortcutSkill[0] - 1) * 2 + 1],
                     x + 128 - 24 + hudLabels[3].length * 6, y - 10, g);
        }

        // zeny
        drawChars(hudLabels[4], x + 128 - 24, y + 11, hudLabels[4].length, g);
        drawNumber(zeny, x + 128 - 24 - 3, y + 11, g, 1, false);

        // The menu hint is drawn at the screen corner, outside the play area.
        drawChars(hudLabels[7], 3, 3, hudLabels[7].length, g);
    }

    /**
     * Updates and draws the player each frame. Idle may start resting, resting refills HP and SP,
     * and walking moves 4 pixels if canMove allows. It then draws the frame for the state, ends
     * finished attacks, recoils and casts, and checks for leaving the screen.
     */
    final void drawPlayer(Graphics g) {
        Image sheet = images[13];

        movement: {
            switch (playerState) {
                case 0:
                    // When idle with HP or SP below maximum, resting starts on ticks that are
                    // multiples of 30 and shows a recovery effect.
                    if ((maxHp() > currentHp || maxSp() > currentSp)
                         && tick % 30 == 0) {
                        playerState = 9;
                        addEffect(5, playerX - 16, playerY - 14);
                    }
                    break;
                case 1:
                    break;
                case 9:
                    if (tick % 15 == 0) {
                        addEffect(5, playerX - 16, playerY - 14);
                    }

                    // Every 500 ms of rest adds 1 HP and 1 + intStat / 10 SP (3 SP with intStat
                    // 25), clamps both, and returns to idle once both are full.
                    if (System.currentTimeMillis() - lastStatTime >= 500L) {
                        if (maxHp() > currentHp) {
                            currentHp += 1;
                        }

                        int spDiffStep = 1 + intStat / 10;

                        if (maxSp() > currentSp) {
                            currentSp += spDiffStep;
                        }

                        if (maxHp() < currentHp) {
                            currentHp = (short) maxHp();
                        }

                        if (maxSp() < currentSp) {
                            currentSp = (short) maxSp();
                        }

                        if (maxHp() == currentHp && maxSp() == currentSp) {
                            playerState = 0;
                        }

                        lastStatTime = System.currentTimeMillis();
                    }
                    // Resting and every state from 2 upward skip the walking step.
                    break movement;
                default:
                    break movement;
            }

            if (playerState == 0) {
                animFrame = 0;
            } else {
                switch (playerDir) {
                    case 0:
                        if (canMove(playerX, playerY, -4, 0)) {
                            playerX -= 4;
                        }
                        break;
                    case 1:
                        if (canMove(playerX, playerY, 4, 0)) {
                            playerX += 4;
                        }
                        break;
                    case 2:
                        if (canMove(playerX, playerY, 0, -4)) {
                            playerY -= 4;
                        }
                        break;
                    case 3:
                        if (canMove(playerX, playerY, 0, 4)) {
                            playerY += 4;
                        }
                        break;
                }
            }
        }

        // Walking and idle use three frames per direction, 33 pixels apart in the sheet: frame
        // playerDir * 3 + animFrame.
        if (playerState < 4) {
            drawClipped(
                sheet, centerX - 64 + playerX - 16,
                centerY - 65 + playerY - 28, 33
                * (playerDir * 3 + animFrame), 0, 32, 30, g);
            animFrame++;

            if (animFrame > 2) {
                animFrame = 0;
            }
        } else if (playerState == 4) {
            if (animFrame == 0) {
                drawClipped(
                    sheet, centerX - 64 + playerX - 16, centerY - 65
                    + playerY - 28,
                    33 * (playerDir * 3 + animFrame), 0, 32,
                    30, g);
            } else if (animFrame == 1) {
                drawClipped(sheet, centerX - 64 + playerX - 16,
                                  centerY - 65 + playerY - 28,
                                  396 + 33 * playerDir, 0, 32, 30, g);
                drawClipped(images[15], centerX - 64 + playerX
                                  - attackOffsetX[playerDir], centerY - 65
                                  + playerY - 28
                                  + attackOffsetY[playerDir],
                                  34 * playerDir, 0, 33, 26, g);
            }

            animFrame++;

            if (animFrame > 1) {
                animFrame = 0;
                playerState = 0;
                checkMonsterHits();
            }
        } else if (playerState != 5 && playerState != 6) {
            // Recoil shows one frame per direction for two frames, then returns to idle.
            if (playerState == 7) {
                drawClipped(sheet, centerX - 64 + playerX - 16, centerY
                                 - 65 + playerY - 28, 33 * (16 + playerDir), 0,
                                 32, 30, g);
                animFrame++;

                if (animFrame > 1) {
                    animFrame = 0;
                    playerState = 0;
                }
            } else if (playerState == 8) {
                drawClipped(sheet, centerX - 64 + playerX - 16, centerY
                                 - 65 + playerY - 28, 33 * (16 + animFrame), 0,
                                 32, 30, g);
                animFrame++;

                if (animFrame > 4) {
                    animFrame = 0;
                    playerState = 0;
                    currentHp = (short) (maxHp() / 2);
                    currentSp = (short) (maxSp() / 2);
                    exp -= (exp / 10);
                    enterTown();
                }
            } else if (playerState == 9) {
                drawClipped(sheet, centerX - 64 + playerX - 16, centerY
                                 - 65 + playerY - 28, 693, 0, 32, 30, g);
            } else if (playerState == 10 || playerState == 11) {
                drawClipped(sheet, centerX - 64 + playerX - 16, centerY
                                 - 65 + playerY - 28, 33 * (playerDir * 3), 0, 32,
                                 30, g);
            }
        } else {
            int xDiff = (playerX - monsterX[targetIndex]);
            int yDiff = (playerY - monsterY[targetIndex]);

            // Casting turns the player along the larger axis of the gap to the target: a target 30
            // pixels right and 10 up makes the player face right.
            if (Math.abs(xDiff) > Math.abs(yDiff)) {
                if (xDiff < 0) {
                    playerDir = 1;
                } else {
                    playerDir = 0;
                }
            } else {
                if (yDiff < 0) {
                    playerDir = 3;
                } else {
                    playerDir = 2;
                }
            }

            if (animFrame == 0) {
                drawClipped(sheet, centerX - 64 + playerX - 16, centerY
                                 - 65 + playerY - 28,
                                 33 * (playerDir * 3 + animFrame), 0, 32, 30, g);
            } else if (animFrame == 1) {
                drawClipped(sheet, centerX - 64 + playerX - 16, centerY
                                 - 65 + playerY - 28, 396 + 33 * playerDir,
                                 0, 32, 30, g);
            }

            // The cast runs two frames. Its cost and effect apply only on the first, since the
            // state is reset to idle before the check on the second.
            animFrame++;

            if (animFrame > 1) {
                animFrame = 0;
                playerState = 0;
            }

            if (playerState == 5) {
                currentSp -= skillBonus(1, true);
                addEffect(2, monsterX[targetIndex],
                                    monsterY[targetIndex] - 20);
                flingStone();
            } else if (playerState == 6) {
                currentSp -= skillBonus(3, true);
                addEffect(6, monsterX[targetIndex],
                                    monsterY[targetIndex] - 20);
                stealFromTarget();
            }
        }

        // Runs after movement so a step across an edge switches screens in the same frame.
        checkScreenEdges();
    }

    /**
     * Every live monster within 20 pixels on both axes takes one damage roll. The double attack
     * skill gives a percent chance of two summed rolls. Otherwise a critical roll deals the full
     * maximum attack without defence, and a normal roll deals minimum attack plus a random spread
     * minus defence, never below 1.
     */
    final void checkMonsterHits() {
        for (int i = 0; i < 3; ++i) {
            if (monsterStates[i] != -1
                     && Math.abs(playerX - monsterX[i]) < 20
                     && Math.abs(playerY - monsterY[i]) < 20) {
                int dmg = 0;

                if (randomInt(100) < skillBonus(0, false)) {
                    dmg = minAttack()
                                 + randomInt(maxAttack() - minAttack())
                                 
                                 + (minAttack()
                         + randomInt(maxAttack() - minAttack())) - monsterDef(
                         monsterTypes[i]);
                } else if (randomInt(100) < critRate()) {
                    dmg = maxAttack();
                } else {
                    dmg = minAttack()
                           + randomInt(maxAttack() - minAttack())
                           - monsterDef(monsterTypes[i]);
                }

                if (dmg <= 0) {
                    dmg = 1;
                }

                // The monster's dodge percent can turn the hit into a miss effect with no damage.
                if (randomInt(100) < monsterDodge(monsterTypes[i])) {
                    playSound(7);
                    addEffect(4, monsterX[i], monsterY[i] - 20);
                } else {
                    playSound(2);
                    // The critical effect appears whenever the damage equals maximum attack; other
                    // hits show a spark and the number.
                    if (dmg == maxAttack()) {
                        addEffect(1, monsterX[i],
                                            monsterY[i] - (monsterHeight(monsterTypes[i]) >> 1));
                    } else {
                        addEffect(2, monsterX[i], monsterY[i] - 20);
                        addDamageText(dmg, monsterX[i],
                                            monsterY[i] - (monsterHeight(monsterTypes[i]) >> 1), 0);
                    }

                    monsterHp[i] -= dmg;

                    // A kill pays level * 3 zeny, awards experience and rolls loot. A surviving
                    // monster stops walking or attacking unless it is stunned (state 3), which
                    // stays.
                    if (monsterHp[i] < 0) {
                        zeny += monsterLevel(monsterTypes[i]) * 3;
                        monsterStates[i] = -1;
                        gainExp(monsterExp(monsterTypes[i]));
                        lootMonster(monsterTypes[i], false);
                    } else if (monsterStates[i] != 3) {
                        monsterStates[i] = 0;
                    }
                }
            }
        }

    }

    /**
     * On success, chosen with the steal skill's effect as the percent chance, loot is taken with
     * the steal flag set, which always picks an item.
     */
    final void stealFromTarget() {
        if (randomInt(100) < skillBonus(3, false)) {
            lootMonster(targetIndex, true);
        }
    }

    /**
     * On success, chosen with the stone fling skill's effect as the percent chance, the target is
     * stunned. Stunned monsters neither walk nor attack, and hits leave the stun in place.
     */
    final void flingStone() {
        if (randomInt(100) < skillBonus(1, false)) {
            monsterStates[targetIndex] = 3;
            showBanner(flingMessage, centerX - 50, centerY - 10,
                                     100, 20, 5);
            playSound(3);
        }
    }

    /**
     * Walking up past y 15 on the top row of screens returns to the town. Crossing any other edge
     * moves to the neighbouring screen, puts the player at the opposite edge and respawns
     * monsters.
     */
    final void checkScreenEdges() {
        if (mapY == 0 && playerY < 15 && playerDir == 2
                 && playerState == 1) {
            sceneId = 2;
            enterTown();
            return;
        }

        if (playerX < 0) {
            mapX -= 1;
            playerX = 128;
            spawnMonsters();
        }

        if (playerX > 128) {
            mapX += 1;
            playerX = 0;
            spawnMonsters();
        }

        if (playerY < 0) {
            mapY -= 1;
            playerY = 128;
            spawnMonsters();
        }

        if (playerY > 128) {
            mapY += 1;
            playerY = 0;
            spawnMonsters();
        }
    }

    /**
     * While aiming, a marker bobs above the target's head, its height read from the monster's
     * image.
     */
    final void drawTarget(Graphics g) {
        if (playerState == 10 || playerState == 11) {
            drawClipped(images[27], centerX - 64 + monsterX[targetIndex] - 14,
                    centerY - 64 - 14 + monsterY[targetIndex] - monsterHeight(monsterTypes[targetIndex]) - 5
                    + effectFrame, 0, 0, 28, 28, g);
            effectFrame++;

            if (effectFrame > 3) {
                effectFrame = 0;
            }
        }
    }

    /**
     * Picks the highest-numbered live monster as the target, or cancels aiming when all three are
     * dead.
     */
    final void updateTarget() {
        if (monsterStates[0] != -1 || monsterStates[1] != -1 || monsterStates[2] != -1) {
            for (int i = 0; i < 3; ++i) {
                if (monsterStates[i] != -1) {
                    targetIndex = i;
                }
            }
        } else {
            playerState = 0;
        }
    }

    /**
     * Moves the target to the next live slot, wrapping. It is called only while aiming, which
     * updateTarget allows only when some slot is alive.
     */
    final void cycleTarget() {
        int current = targetIndex;
        while (true) {

            ++current;

            if (current > 2) {
                current = 0;
            }

            if (monsterStates[current] != -1) {
                break;
            }

        }

        targetIndex = current;
    }

    /**
     * While aiming, LEFT and RIGHT change the target and FIRE casts. States 2..8 ignore input.
     * Otherwise a direction starts walking that way, and the same direction again while walking
     * stops; FIRE attacks and * aims the shortcut skill.
     */
    final void playerKey(int key) {
        if (playerState == 10 || playerState == 11) {
            if (key == LEFT || key == RIGHT) {
                cycleTarget();
            }

            // aiming state 10/11 turns into casting state 5/6
            if (key == FIRE) {
                // Aiming states 10 and 11 become casting states 5 and 6.
                playerState -= 5;
            }
        } else if (playerState > 1 && playerState < 9) {
            return;
        } else {
            switch (key) {
                case UP:
                    if (playerDir == 2 && playerState == 1) {
                        playerState = 0;
                        return;
                    }
                    playerState = 1;
                    animFrame = 0;
                    playerDir = 2;
                    break;
                case LEFT:
                    if (playerDir == 0 && playerState == 1) {
                        playerState = 0;
                        return;
                    }
                    playerState = 1;
                    animFrame = 0;
                    playerDir = 0;
                    break;
                case RIGHT:
                    if (playerDir == 1 && playerState == 1) {
                        playerState = 0;
                        return;
                    }
                    playerState = 1;
                    animFrame = 0;
                    playerDir = 1;
                    break;
                case DOWN:
                    if (playerDir == 3 && playerState == 1) {
                        playerState = 0;
                        return;
                    }
                    playerState = 1;
                    animFrame = 0;
                    playerDir = 3;
                    break;
                case FIRE:
                    if (playerState != 4) {
                        playerState = 4;
                        animFrame = 0;
                    }
                    break;
            }

            // Aiming needs at least the skill's SP cost, read from skillEffects; the SP is
            // deducted when the cast runs.
            if (key == KEY_STAR) {
                if (shortcutSkill[0] == 2) {
                    if (currentSp >= skillBonus(1, true)) {
                        playerState = 10;
                        animFrame = 0;
                        updateTarget();
                    } else {
                        showBanner(notEnoughSpText, centerX - 50,
                                                 centerY - 10, 100, 20, 5);
                    }
                } else if (shortcutSkill[0] == 4) {
                    if (currentSp >= skillBonus(3, true)) {
                        playerState = 11;
                        animFrame = 0;
                        updateTarget();
                    } else {
                        showBanner(notEnoughSpText, centerX - 50,
                                                 centerY - 10, 100, 20, 5);
                    }
                }
            }
        }
    }

    /**
     * Tests a move by (dx, dy) from pixel (x, y) using the side flags of the current tile and of
     * the tile entered. A blocking object on the destination refuses the move. Within one tile,
     * only the current tile's side facing the move is checked. Crossing from x 46 to 50 moves from
     * tile 2 to tile 3, so tile 2's right side and tile 3's left side must both be open.
     */
    final boolean canMove(int x, int y, int dx, int dy) {
        int aTile;
        if (x + dx < 0) {
            if (mapX == 0) {
                return false;
            }
        }

        aTile = mapData[mapY * 48 * 8 + mapX * 8 + (x / 16 + y / 16 * 48)] - 1;

        int bTile = mapData[mapY * 48 * 8 + mapX * 8 + (x + dx) / 16 + (y + dy) / 16 * 48]
                         - 1;
        int object = -1;

        if ((object = mapData[mapY * 48 * 8 + mapX * 8 + (x + dx) / 16
                    + (y + dy) / 16 * 48 + 2304]
                - 1) > -1 && objectFlags[object] != 0) {
            return false;
        }

        if (dx != 0 && x / 16 == (x + dx) / 16) {
            if (dx > 0) {
                if ((tileFlags[aTile] & 3840) == 0) {
                    return true;
                }
            } else if (dx < 0) {
                if ((tileFlags[aTile] & 61440) == 0) {
                    return true;
                }
            }

            return false;
        }

        if (dy != 0 && y / 16 == (y + dy) / 16) {
            if (dy > 0) {
                if ((tileFlags[aTile] & 15) == 0) {
                    return true;
                }
            } else if (dy < 0) {
                if ((tileFlags[aTile] & 240) == 0) {
                    return true;
                }
            }

            return false;
        }

        if (dx > 0) {
            if ((tileFlags[aTile] & 3840) == 0
                     && (tileFlags[bTile] & 61440) == 0) {
                return true;
            }
        } else if (dx < 0) {
            if ((tileFlags[aTile] & 61440) == 0
                     && (tileFlags[bTile] & 3840) == 0) {
                return true;
            }
        }

        if (dy > 0) {
            if ((tileFlags[aTile] & 15) == 0
                     && (tileFlags[bTile] & 240) == 0) {
                return true;
            }
        } else if (dy < 0) {
            if ((tileFlags[aTile] & 240) == 0
                     && (tileFlags[bTile] & 15) == 0) {
                return true;
            }
        }

        if (dy == 0 && dx == 0) {
            return true;
        }
        return false;
    }

    /**
     * A cell is open for spawning when its object layer is empty or holds an object with flag
     * 1111, and its ground tile exists and does not have flag value 4369.
     */
    final boolean isOpenTile(int x, int y) {
        int aTile = mapData[mapY * 48 * 8 + mapX * 8 + (x / 16 + y / 16 * 48)] - 1;

        int object = mapData[mapY * 48 * 8 + mapX * 8 + x / 16 + y / 16 * 48 + 2304]
                - 1;

        if (object >= 0 && objectFlags[object] != 1111) {
            return false;
        }

        if (aTile >= 0 && tileFlags[aTile] != 4369) {
            return true;
        }

        return false;
    }

    /**
     * Frame width of a monster type, used for sprite offsets and sheet columns.
     */
    static final int monsterWidth(int monsterType) {
        return monsterData[monsterType * 5];
    }

    /**
     * Height comes from the loaded sheet, so the type's image must be in slot 28 + type before
     * this is called.
     */
    static final int monsterHeight(int monsterType) {
        return images[28 + monsterType].getHeight();
    }

    /**
     * Walk frames per facing; the sheet holds one row of these for each of two facings.
     */
    static final int monsterFrames(int monsterType) {
        return monsterData[monsterType * 5 + 2];
    }

    /**
     * Attack frames per facing, placed after both walk rows; 0 means the attack reuses the walk
     * frames.
     */
    static final int monsterAttackFrames(int monsterType) {
        return monsterData[monsterType * 5 + 3];
    }

    /**
     * stolen is true for a steal and false for a kill. While missionDone is set, all loot is
     * blocked; updateBanner clears it when the "Mission complete!" banner is dismissed.
     */
    final void lootMonster(int monsterType, boolean stolen) {
        int i = -1;
        if (missionDone) {
            return;
        }

        // Quest counting applies only to kills during an active quest. Quest 0's monster and quest
        // 1's main monster add to killCount and drop nothing themselves.
        if (!stolen && dialoguePhase == 1) {
            switch (questIndex) {
                case 0:
                    if (monsterType == 2) {
                        ++killCount;

                        if (killCount >= 30) {
                            showBanner("Mission complete!",
                                                     centerX - 50,
                                                     centerY - 10, 100, 20, 5);
                            missionDone = true;
                            return;
                        }

                        return;
                    }
                    break;
                case 1:
                    // Once quest 1 has 30 kills, other kills drop item 6 half the time instead of
                    // a random item.
                    if (monsterType == 5) {
                        ++killCount;

                        if (itemCounts[6] >= 20 && killCount >= 30) {
                            showBanner("Mission complete!",
                                                     centerX - 50,
                                                     centerY - 10, 100, 20, 5);
                            missionDone = true;
                            return;
                        }

                        return;
                    } else {
                        if (killCount >= 30) {
                            if (randomInt(100) > 50) {
                                i = 6;
                            }
                        }
                    }
                    break;
                case 2:
                    // Quest 2 kills count and, unlike quests 0 and 1, can still drop an item.
                    if (monsterType == 6) {
                        ++killCount;

                        if (killCount >= 20) {
                            showBanner("Mission complete!",
                                                     centerX - 50,
                                                     centerY - 10, 100, 20, 5);
                            missionDone = true;
                            return;
                        }
                    }
                    break;
                case 3:
                    // Quest 3 completes on any kill once 30 of item 8 are held, and that kill
                    // drops nothing.
                    if (itemCounts[8] >= 30) {
                        showBanner("Mission complete!",
                                                 centerX - 50,
                                                 centerY - 10, 100, 20, 5);
                        missionDone = true;
                        return;
                    }
                    break;
                case 4:
                    // Monster types 9 and above give a crown find half the time. Each find shows a
                    // banner and sets missionDone, so further loot waits until the banner is
                    // dismissed.
                    if (monsterType >= 9) {
                        if (randomInt(100) > 50) {
                            ++pharaohCount;

                            if (pharaohCount >= 30) {
                                showBanner(
                                        "Mission complete!", centerX - 50,
                                        centerY - 10, 100, 20, 5);
                                missionDone = true;
                                return;
                            }

                            showBanner("Got pharaoh!", centerX - 50,
                                                     centerY - 10, 100, 20, 5);
                            missionDone = true;
                            return;
                        }
                    }
            }
        }

        // A steal always picks an item. A kill picks one with dropChance[type] percent. Only
        // items 0..9 can drop.
        if (stolen || i == -1 && randomInt(100) < dropChance[monsterType]) {
            i = randomInt(10);
        }

        if (i != -1) {
            // An item that would pass the weight limit is not added and no banner is shown.
            if (currentWeight + itemStats[i * 4 + 1] <= maxWeight()) {
                String str;

                if (stolen) {
                    playSound(4);
                    str = "Steal " + itemNames[i] + "!";
                } else {
                    str = "Got " + itemNames[i] + "!";
                }

                showBanner(str, centerX - 50, centerY
                                         - 10, 100, 20, 5);
                itemCounts[i]++;
                recalcWeight();
            }
        }
    }

    /**
     * Subtracted from the player's normal and double attack rolls.
     */
    static final int monsterDef(int monsterType) {
        return monsterStats[monsterType * 9 + 4];
    }

    // monster attack
    static final int monsterMinDmg(int monsterType) {
        // Damage range used by drawMonsters: a critical hit deals the maximum, any other hit the
        // midpoint.
        return monsterStats[monsterType * 9 + 2];
    }

    static final int monsterMaxDmg(int monsterType) {
        return monsterStats[monsterType * 9 + 3];
    }

    /**
     * Percent chance that a player hit on this monster type misses.
     */
    static final int monsterDodge(int monsterType) {
        return monsterStats[monsterType * 9 + 6];
    }

    static final int monsterCrit(int monsterType) {
        return monsterStats[monsterType * 9 + 7];
    }

    /**
     * Also gates spawning: a type more than 5 levels above the player is not spawned.
     */
    static final int monsterLevel(int monsterType) {
        return monsterStats[monsterType * 9];
    }

    static final int monsterExp(int monsterType) {
        return monsterStats[monsterType * 9 + 8];
    }

    /**
     * Returns a value in 0..max-1 from the remainder of a random int with its sign removed. For
     * example, -17 with max 5 gives -2 and then 2. A max of 0 returns 0, as does a raw value of 0.
     */
    final int randomInt(int max) {
        int randomValue = 0;

        if ((randomValue = random.nextInt()) == 0 || max == 0) {
            return 0;
        }

        randomValue = randomValue % max;

        if (randomValue < 0) {
            randomValue *= -1;
        }

        return randomValue;
    }

    /**
     * Drops the old monster sheets, picks three types from the screen's spawn row, and places each
     * spawned one on a random open tile centre.
     */
    final void spawnMonsters() {
        for (int i = 0; i < 3; ++i) {
            monsterImages[i] = null;
        }

        for (int i = 28; i < 39; ++i) {
            images[i] = null;
        }

        System.gc();
        // Taking three entries after a random start skips exactly one of the four: start 2 uses
        // entries 3, 0 and 1.
        int startIndex = randomInt(4);
        int currentIndex = startIndex;

        for (int i = 0; i < 3; ++i) {
            ++currentIndex;

            if (currentIndex > 3) {
                currentIndex = 0;
            }

            monsterTypes[i] = spawnTable[mapY * 6 + mapX][currentIndex];

            // Types more than 5 levels above the player are left dead. At level 3, a level-9 type
            // is skipped because 3 < 9 - 5.
            if (level < monsterLevel(monsterTypes[i]) - 5) {
                monsterStates[i] = -1;
            } else {
                loadMonsterImage(monsterTypes[i]);
                monsterStates[i] = 0;
                monsterDir[i] = 0;
                monsterFrame[i] = 0;
                monsterImages[i] = images[28 + monsterTypes[i]];
                monsterHp[i] = monsterStats[monsterTypes[i] * 9 + 1];
                monsterActive[i] = true;
                monsterIdleTimer[i] = 0;

                int currentX;
                int currentY;
                do {
                    // Positions are tile centres 8..120. Drawing is retried until isOpenTile
                    // accepts one, so each screen is expected to have such a tile.
                    currentX = randomInt(8) * 16 + 8;
                    currentY = randomInt(8) * 16 + 8;
                } while (!isOpenTile(currentX, currentY));

                monsterX[i] = currentX;
                monsterY[i] = currentY;
            }
        }

        // Effects from the previous screen are cleared so they do not appear at the same pixels on
        // the new one.
        clearEffects();
    }

    /**
     * Updates and draws the three monster slots. Walking moves 3 pixels per frame within 5..124
     * and stops when blocked. Attacking plays its frames and resolves one strike on the player.
     * Stunned monsters cycle in place with stars above them, and idle ones run updateMonster.
     */
    final void drawMonsters(Graphics g) {
        int facing = 0;

        for (int i = 0; i < 3; ++i) {
            if (monsterTypes[i] == -1) {
                continue;
            }

            frame: {
                switch (monsterStates[i]) {
                    case 0:
                        break;
                    case 1:
                        switch (monsterDir[i]) {
                            case 0:
                                if (monsterX[i] - 3 >= 5
                                        && canMove(monsterX[i], monsterY[i], -3, 0)) {
                                    monsterX[i] -= 3;
                                } else {
                                    monsterStates[i] = 0;
                                }

                                // Facing changes only on horizontal walks; a vertical walk keeps
                                // the last left or right frames.
                                facing = monsterDir[i];
                                break;
                            case 1:
                                if (monsterX[i] + 3 < 125
                                        && canMove(monsterX[i], monsterY[i], 3, 0)) {
                                    monsterX[i] += 3;
                                } else {
                                    monsterStates[i] = 0;
                                }

                                facing = monsterDir[i];
                                break;
                            case 2:
                                if (monsterY[i] - 3 >= 5
                                        && canMove(monsterX[i], monsterY[i], 0, -3)) {
                                    monsterY[i] -= 3;
                                } else {
                                    monsterStates[i] = 0;
                                }
                                break;
                            case 3:
                                if (monsterY[i] + 3 < 125
                                        && canMove(monsterX[i], monsterY[i], 0, 3)) {
                                    monsterY[i] += 3;
                                } else {
                                    monsterStates[i] = 0;
                                }
                                break;
                        }
                        break;
                    case 2: {
                        if (playerX < monsterX[i]) {
                            facing = 0;
                        } else {
                            facing = 1;
                        }

                        // attack frames follow the two rows of walk frames
                        int frameSrcX = 2
                                * (monsterWidth(monsterTypes[i]) * monsterFrames(monsterTypes[i]))
                                + monsterWidth(monsterTypes[i])
                                * monsterFrame[i] + facing
                                * monsterWidth(monsterTypes[i])
                                * monsterAttackFrames(monsterTypes[i]);

                        // A type with no attack frames draws its walk frames during the attack.
                        if (monsterAttackFrames(monsterTypes[i]) == 0) {
                            frameSrcX = monsterWidth(monsterTypes[i])
                                    * monsterFrame[i] + facing
                                    * monsterWidth(monsterTypes[i])
                                    * monsterFrames(monsterTypes[i]);
                        }

                        drawClipped(monsterImages[i], centerX - 64 + monsterX[i]
                                 - (monsterWidth(monsterTypes[i]) >> 1), centerY
                                 - 64 + monsterY[i] - monsterHeight(monsterTypes[i]),
                                 frameSrcX, 0, monsterWidth(monsterTypes[i]),
                                 monsterHeight(monsterTypes[i]), g);

                        // The strike resolves on the last attack frame; earlier frames only
                        // advance the animation.
                        if (monsterFrame[i] < monsterAttackFrames(monsterTypes[i]) - 1) {
                            monsterFrame[i]++;
                            break frame;
                        }

                        // Here the player's fleeRate() is the chance the monster misses. A monster
                        // cannot hit during recoil (7) or death (8).
                        if (playerState != 8 && playerState != 7) {
                            if (randomInt(100) < fleeRate()) {
                                addEffect(4, playerX, playerY - 30);
                            } else {
                                int dmg = 0;
                                int finalDamage = 0;

                                // A critical strike deals maximum damage and any other strike the
                                // midpoint. With a range of 10..15, a normal hit is 10 + 5 / 2 =
                                // 12, then defence is subtracted with a minimum of 1.
                                if (randomInt(100) < monsterCrit(monsterTypes[i])) {
                                    dmg = monsterMaxDmg(monsterTypes[i]);
                                } else {
                                    dmg = monsterMinDmg(monsterTypes[i]) + (monsterMaxDmg(monsterTypes[i]) - monsterMinDmg(monsterTypes[i])) / 2;
                                }

                                finalDamage = dmg - defense();

                                if (finalDamage <= 0) {
                                    finalDamage = 1;
                                }

                                currentHp -= finalDamage;

                                // Dropping to 0 HP starts the death animation; otherwise the
                                // player recoils and the damage appears in the second digit font.
                                if (currentHp <= 0) {
                                    currentHp = 0;
                                    playerState = 8;
                                    animFrame = 0;
                                } else {
                                    addDamageText(finalDamage, playerX, playerY - 30, 1);
                                    playerState = 7;
                                }
                            }

                            // After the strike, the monster goes idle; while the player is
                            // recoiling or dying, it holds its last attack frame and retries on a
                            // later frame.
                            monsterFrame[i] = 0;
                            monsterStates[i] = 0;
                        }
                        break frame;
                    }
                    case 3:
                        drawClipped(monsterImages[i], centerX - 64 + monsterX[i]
                                             - (monsterWidth(monsterTypes[i]) >> 1),
                                             centerY - 64
                                             + monsterY[i]
                                             - monsterHeight(monsterTypes[i]),
                                             facing
                                             * monsterWidth(monsterTypes[i])
                                             * monsterFrames(monsterTypes[i])
                                             + monsterWidth(monsterTypes[i])
                                             * monsterFrame[i], 0,
                                             monsterWidth(monsterTypes[i]),
                                             monsterHeight(monsterTypes[i]), g);
                        drawClipped(
                                images[26], centerX - 64 + monsterX[i] - 8,
                                centerY - 64 + monsterY[i]
                                - monsterHeight(monsterTypes[i]) - 12,
                                17 * (monsterFrame[i] % 3), 0, 16, 12, g);

                        if (monsterFrame[i] < monsterFrames(monsterTypes[i]) - 1) {
                            monsterFrame[i]++;
                        } else {
                            monsterFrame[i] = 0;
                        }

                        break frame;
                    default:
                        break frame;
                }

                drawClipped(monsterImages[i], centerX - 64 + monsterX[i]
                                     - (monsterWidth(monsterTypes[i]) >> 1),
                                     centerY - 64 + monsterY[i]
                                     - monsterHeight(monsterTypes[i]),
                                     facing * monsterWidth(monsterTypes[i])
                                     * monsterFrames(monsterTypes[i])
                                     + monsterWidth(monsterTypes[i]) * monsterFrame[i], 0,
                                     monsterWidth(monsterTypes[i]),
                                     monsterHeight(monsterTypes[i]), g);

                if (monsterFrame[i] < monsterFrames(monsterTypes[i]) - 1) {
                    monsterFrame[i]++;
                } else {
                    monsterFrame[i] = 0;
                }
            }

            // Only idle monsters choose a new action, so a walking monster keeps going until it is
            // blocked.
            if (monsterStates[i] == 0) {
                updateMonster(i);
            }
        }
    }

    final void updateMonster(int index) {
        // monster types 0, 1 and 4 never move
        if (monsterTypes[index] != 0 && monsterTypes[index] != 1
                 && monsterTypes[index] != 4) {
            // A monster within 20 pixels of the player usually just turns toward them; one time in
            // five, it starts an attack.
            if (monsterActive[index]
                    && Math.abs(playerX - monsterX[index]) < 20
                    && Math.abs(playerY - monsterY[index]) < 20) {
                if (randomInt(5) != 0) {
                    monsterDir[index] = playerX - monsterX[index] >= 0 ? 0
                            : 1;
                    return;
                }

                monsterFrame[index] = 0;
                monsterStates[index] = 2;
                monsterDir[index] = playerX - monsterX[index] >= 0 ? 1
                        : 0;
            }

            int randomAction;
            --monsterIdleTimer[index];
            if (monsterIdleTimer[index] > 0) {
                return;
            }

            // When the countdown runs out, the monster either idles for 5 more idle frames or
            // starts walking in direction randomAction - 1.
            switch (randomAction = randomInt(5)) {
                case 0:
                    monsterFrame[index] = 0;
                    monsterStates[index] = 0;
                    monsterIdleTimer[index] = 5;
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                    monsterDir[index] = randomAction - 1;
                    monsterFrame[index] = 0;
                    monsterStates[index] = 1;
                    monsterIdleTimer[index] = 5;
            }
        }
    }

    /**
     * Frees every effect slot by marking its type -1.
     */
    final void clearEffects() {
        for (int i = 0; i < effectTypes.length; ++i) {
            effectTypes[i] = -1;
        }
    }

    /**
     * Stores a sprite effect in the next ring slot, overwriting the oldest once all 20 are in use;
     * drawEffects advances and frees it.
     */
    final void addEffect(int type, int x, int y) {
        effectTypes[effectIndex] = type;
        effectXs[effectIndex] = x;
        effectYs[effectIndex] = y;
        effectFrames[effectIndex] = 0;
        effectValues[effectIndex] = type;
        ++effectIndex;

        if (effectIndex > 19) {
            effectIndex = 0;
        }
    }

    /**
     * A nonzero redFont selects the second digit font (images[18]), used for damage taken by the
     * player.
     */
    final void addDamageText(int dmg, int x, int y, int redFont) {
        // Type 0 is a floating damage number; the value holds the damage and the flag the font.
        effectTypes[effectIndex] = 0;
        effectXs[effectIndex] = x;
        effectYs[effectIndex] = y;
        effectFrames[effectIndex] = 0;
        effectValues[effectIndex] = dmg;
        effectFlags[effectIndex] = redFont;
        ++effectIndex;

        if (effectIndex > 19) {
            effectIndex = 0;
        }
    }

    /**
     * Draws and ages every active effect. Damage numbers rise one pixel per frame and vanish after
     * 6 frames. A hit spark shows a narrow then a wide slice and is gone after two frames.
     * Critical, level-up and miss images drift upward. Recovery and steal effects step through
     * sheet frames.
     */
    final void drawEffects(Graphics g) {
        for (int i = 0; i < effectTypes.length; ++i) {
            if (effectTypes[i] != -1) {
                switch (effectTypes[i]) {
                    case 0:
                        drawNumber(effectValues[i],
                                   centerX - 64 + effectXs[i],
                                   centerY - 64 + effectYs[i] - effectFrames[i]++, g,
                                   0, effectFlags[i] != 0);

                        if (effectFrames[i] > 5) {
                            effectTypes[i] = -1;
                        }
                        break;
                    case 1: // CRITICAL
                        g.drawImage(images[16],
                                          centerX - 64
                                          + effectXs[i]
                                          - images[16].getWidth()
                                          / 2,
                                          centerY - 64
                                          + effectYs[i]
                                          - images[16].getHeight(), 0);

                        if (effectFrames[i] > 5) {
                            effectTypes[i] = -1;
                        } else {
                            effectFrames[i]++;
                        }

                        effectYs[i]--;
                        break;
                    case 2:
                        drawClipped(
                                images[17], centerX - 64
                                + effectXs[i]
                                - (effectFrames[i] != 0 ? 15 : 5),
                                centerY - 64 + effectYs[i], effectFrames[i] != 0 ? 10
                                : 0, 0, effectFrames[i] != 0 ? 30
                                : 10, 30, g);

                        if (effectFrames[i] > 0) {
                            effectTypes[i] = -1;
                        } else {
                            effectFrames[i]++;
                        }
                        break;
                    case 3: // level up
                        drawClipped(images[19], centerX - 64
                                + effectXs[i] - 25,
                                centerY - 64
                                + effectYs[i] - 31,
                                effectFrames[i] * 50, 0, 50, 31,
                                g);
                        drawClipped(images[20], centerX - 64
                                + effectXs[i] - 22,
                                centerY - 64 + effectYs[i] - 10,
                                0, 0, 45, 10, g);

                        if (effectFrames[i] > 3) {
                            effectTypes[i] = -1;
                        } else {
                            effectFrames[i]++;
                        }
                        effectYs[i]--;
                        break;
                    case 4:
                        drawClipped(images[21], centerX - 64
                                + effectXs[i] - 12,
                                centerY - 64
                                + effectYs[i] - 7, 0,
                                0, 23, 7, g);

                        if (effectFrames[i] > 3) {
                            effectTypes[i] = -1;
                        } else {
                            effectFrames[i]++;
                        }

                        effectYs[i]--;
                        break;
                    case 5:
                        drawClipped(
                                images[10], centerX - 64 + effectXs[i]
                                - 6,
                                centerY - 64 + effectYs[i] - 12,
                                effectFrames[i] * 13,
                                0, 13, 12, g);

                        if (effectFrames[i] > 2) {
                            effectTypes[i] = -1;
                        } else {
                            effectFrames[i]++;
                        }
                        break;
                    case 6:
                        drawClipped(
                                images[24], centerX - 64 + effectXs[i]
                                - 17,
                                centerY - 64 + effectYs[i] - 15,
                                effectFrames[i] * 36,
                                0, 35, 31, g);

                        if (effectFrames[i] > 2) {
                            effectTypes[i] = -1;
                        } else {
                            effectFrames[i]++;
                        }
                        break;
                }
            }
        }
    }

    /**
     * Draws one 7x7 arrow from the cursor strip; waver shifts it by tick % 3 pixels toward the
     * direction it points.
     */
    final void drawCursor(int arrowDirection, int x, int y,
                                          Graphics g, boolean waver) {
        if (waver) {
            drawClipped(images[0], x + tick % 3 * (arrowDirection != 0 ? 1 : -1),
                    y, arrowDirection * 7, 0, 7, 7, g);
        } else {
            drawClipped(images[0], x, y, arrowDirection * 7, 0, 7, 7, g);
        }
    }

    final void drawBlinkingCursor(int arrowDirection, int x, int y, Graphics g) {
        drawCursor(arrowDirection, x, y, g, true);
    }

    /**
     * One game frame: optional slowdown, a repaint request, then requeueing through callSerially,
     * which keeps frames in step with painting. tick wraps at ten million.
     */
    public final void run() {
        if (!speedFast) {
            try {
                Thread.sleep(100L);
            } catch (Exception ignored) {
            }
        }

        repaint();
        RagThief.display.callSerially(this);
        tick = tick + 1;

        if (tick > 10000000) {
            tick = 0;
        }
    }

    /**
     * Draws one cell of a sprite sheet by clipping to the cell and shifting the whole image by the
     * source offset. It then restores a full-screen clip for the next call.
     */
    public final void drawClipped(Image image, int x, int y, int srcX, int srcY,
                         int width, int height, Graphics graphics) {
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - srcX, y - srcY, 0);
        graphics.setClip(0, 0, getWidth(), getHeight()
                         );
    }

    /**
     * Draws 6x9 glyphs from four strips: lower case, upper case, digits, and punctuation looked up
     * through the switch. Unlisted characters use glyph 0. A '\n' ends the text early, and a space
     * only advances.
     */
    final void drawChars(char[] chars, int x, int y, int count, Graphics g) {
        for (int i = 0; i < count; ++i) {
            if (chars[i] >= 'a' && chars[i] <= 'z') {
                g.setClip(x, y, 6, 9);
                g.drawImage(images[1], x - (chars[i] - 'a') * 6, y, 0);
            } else if (chars[i] >= 'A' && chars[i] <= 'Z') {
                g.setClip(x, y, 6, 9);
                g.drawImage(images[3], x - (chars[i] - 'A') * 6, y, 0);
            } else if (chars[i] >= '0' && chars[i] <= '9') {
                g.setClip(x, y, 6, 9);
                g.drawImage(images[2], x - (chars[i] - '0') * 6, y, 0);
            } else {
                if (chars[i] == '\n') {
                    g.setClip(0, 0, getWidth(), getHeight());
                    return;
                }

                if (chars[i] == ' ') {
                    x += 6;
                    continue;
                }

                int glyph = 0;
                switch (chars[i]) {
                    case '!':
                        glyph = 1;
                        break;
                    case '#':
                        glyph = 3;
                        break;
                    case '$':
                        glyph = 4;
                        break;
                    case '%':
                        glyph = 5;
                        break;
                    case '&':
                        glyph = 7;
                        break;
                    case '\'':
                        glyph = 15;
                        break;
                    case '(':
                        glyph = 9;
                        break;
                    case ')':
                        glyph = 10;
                        break;
                    case '*':
                        glyph = 8;
                        break;
                    case '+':
                        glyph = 12;
                        break;
                    case ',':
                        glyph = 17;
                        break;
                    case '-':
                        glyph = 11;
                        break;
                    case '.':
                        glyph = 16;
                        break;
                    case '/':
                        glyph = 14;
                        break;
                    case '=':
                        glyph = 13;
                        break;
                    case '?':
                        glyph = 18;
                        break;
                    case '@':
                        glyph = 2;
                        break;
                    case '^':
                        glyph = 6;
                        break;
                    case '_':
                        glyph = 19;
                        break;
                    case '~':
                        glyph = 0;
                }

                g.setClip(x, y, 6, 9);
                g.drawImage(images[39], x - glyph * 6, y, 0);
            }

            x += 6;
        }

        g.setClip(0, 0, getWidth(), getHeight());
    }

    /**
     * Copies into the shared buffer, so text must be at most 100 characters.
     */
    final void drawText(String text, int x, int y, Graphics g) {
        text.getChars(0, text.length(), drawBuffer, 0);
        drawChars(drawBuffer, x, y, text.length(), g);
    }

    /**
     * Splits a non-negative value into digits from the right: 305 fills indexes 17..19 with 3, 0,
     * 5. Alignment 1 treats x as the right edge, moving it left 18 pixels for three digits.
     * useRedFont picks the second digit strip.
     */
    final void drawNumber(int value, int x, int y, Graphics g, int alignment, boolean useRedFont) {
        int digitCount = 0;
        int remaining = value;

        if (remaining != 0) {
            for (int k = 0; k < 20; ++k) {
                digitBuffer[19 - k] = (byte) (remaining % 10);
                remaining /= 10;
                ++digitCount;

                if (remaining == 0) {
                    break;
                }
            }
        } else {
            digitBuffer[19] = 0;
            digitCount = 1;
        }

        int startIndex = 20 - digitCount;

        if (alignment == 1) {
            x -= 6 * digitCount;
        }

        for (int i = 0; i < digitCount; ++i) {
            if (!useRedFont) {
                drawClipped(images[2], x + i * 6, y, digitBuffer[startIndex + i]
                                 * 6, 0, 6, 9, g);
            } else {
                drawClipped(images[18], x + i * 6, y,
                                  digitBuffer[startIndex + i] * 6, 0, 6, 9, g);
            }
        }

    }

    /**
     * Fills the panel, then draws a dark outer frame, a light line inside it and a dark inner
     * frame.
     */
    final void drawPanel(int x, int y, int width, int height, Graphics graphics) {
        graphics.setColor(181, 148, 82);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(107, 74, 82);
        graphics.drawRect(x, y, width, height);
        graphics.drawRect(x + 2, y + 2, width - 4, height - 4);
        graphics.setColor(255, 255, 173);
        graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
    }


    // sound
    final void playSound(int trackIndex) {
        // Passes a track number to the sound manager: 0 for the title and town, 1 for the field, 2
        // for hits and experience, 3 for stone fling, 4 for steal, 6 for level up and 7 for a
        // miss.
        SoundManager.getInstance().play(trackIndex);
    }

    final void stopAudio(boolean force) {
        // The flag is not read; every call stops playback.
        SoundManager.getInstance().stop();
    }

    /**
     * 35 + 5 per level + level * (vitStat / 4). Level 10 with vitStat 9 gives 35 + 50 + 20 = 105.
     */
    final int maxHp() {
        return 35 + level * 5 + level * (vitStat / 4);
    }

    /**
     * 10 + 3 * level * (intStat / 10), with integer division. Below 10 intStat, maximum SP stays
     * 10 at any level, and level 10 with intStat 20 gives 70.
     */
    final int maxSp() {
        return 10 + 3 * (level * (intStat / 10));
    }

    /**
     * 80 percent of maximum attack, rounded down. A +10 weapon and atkStat 5 give a maximum of 22
     * and a minimum of 17.
     */
    final int minAttack() {
        int bonus = 0;

        if (equippedItems[0] != 0) {
            bonus = itemStats[(equippedItems[0] - 1) * 4 + 3];
        }

        return ((bonus + 7 + atkStat) * 80 / 100);
    }

    /**
     * Base 7 plus atkStat plus the equipped weapon's amount.
     */
    final int maxAttack() {
        int bonus = 0;

        if (equippedItems[0] != 0) {
            bonus = itemStats[(equippedItems[0] - 1) * 4 + 3];
        }

        return (bonus + 7 + atkStat);
    }

    /**
     * Minimum plus half the spread: with 17 and 22, that is 17 + 2 = 19, shown on the status
     * panel.
     */
    final int avgAttack() {
        return (minAttack() + (maxAttack() - minAttack() >> 1));
    }

    /**
     * Armor amount plus a third of defStat, rounded down; it is subtracted from each monster hit.
     */
    final int defense() {
        int bonus = 0;

        if (equippedItems[1] != 0) {
            bonus = itemStats[(equippedItems[1] - 1) * 4 + 3];
        }

        return (bonus + (defStat / 3));
    }

    /**
     * Percent chance that a monster attack misses: 10 + half the AGI row stat + skill 2's effect
     * (Improve Dodge).
     */
    final int fleeRate() {
        int bonus = skillBonus(2, false);

        return (10 + (fleeStat * 50 / 100) + bonus);
    }

    /**
     * 10 plus a quarter of critStat, rounded down: critStat 8 gives 12 percent.
     */
    final int critRate() {
        return (10 + (critStat * 25 / 100));
    }

    /**
     * Adds experience and levels up at most once per call when it exceeds the threshold. The
     * surplus is dropped: at level 1 with a threshold of 9, gaining 12 gives level 2 with 0 exp.
     * Each level grants one stat point and one skill point and refills HP and SP. At level 50
     * experience stays 0.
     */
    final void gainExp(int expGained) {
        int nextLv = level * level * level / 2 - 2 * (level * level) + level + 10;

        exp += expGained;

        if (level >= 50) {
            exp = 0;
        }

        if (exp > nextLv && level < 50) {
            addEffect(3, playerX, playerY - 30);
            exp = 0;
            ++level;
            ++statPoints;
            ++skillPoints;
            
            currentHp = (short) maxHp();
            currentSp = (short) maxSp();
            playSound(6);
            return;
        }

        playSound(2);
    }

    /**
     * 400 + 30 per atkStat point + 5 per level: atkStat 5 at level 10 allows 600.
     */
    final int maxWeight() {
        return 400 + atkStat * 30 + level * 5;
    }

    /**
     * Unlearned skills (-1) and learned skills with no points (0) give 0 for both cost and effect.
     */
    final int skillBonus(int index, boolean sp) {
        if (index != -1 && skillLevels[index] > 0) {
            // skillEffects holds 20 shorts per skill: ten levels of (SP cost, effect) pairs. The
            // index is index*20 + (level-1)*2, plus 1 for the effect. Example: skill 1 at
            // level 3 reads [24] = 4 SP and [25] = 15.
            return skillEffects[index * 20 + (skillLevels[index] - 1) * 2 + (sp ? 0 : 1)];
        }

        return 0;
    }

    /**
     * Rebuilds the total from scratch as count times weight for each item, so it stays correct
     * after any change to itemCounts.
     */
    final void recalcWeight() {
        currentWeight = 0;

        for (int i = 0; i < itemNames.length; ++i) {
            if (itemCounts[i] != 0) {
                currentWeight += itemStats[i * 4 + 1] * itemCounts[i];
            }
        }

    }

    /**
     * Starting state: level 1, 500 zeny, every stat at 1 with 24 points to spend, no skills, three
     * of item 0 and one of item 1. Level and stats are set before maxHp and maxSp are read, so HP
     * and SP start full.
     */
    final void initNewGame() {
        skillPoints = 0;
        statPoints = 24;
        atkStat = 1;
        vitStat = 1;
        intStat = 1;
        fleeStat = 1;
        defStat = 1;
        critStat = 1;
        exp = 0;

        for (int i = 0; i < skillLevels.length; ++i) {
            skillLevels[i] = -1;
        }

        for (int i = 0; i < itemCounts.length; ++i) {
            itemCounts[i] = 0;
        }

        itemCounts[0] = 3;
        itemCounts[1] = 1;
        shortcutSkill[0] = 0;
        shortcutSkill[1] = 0;
        equippedItems[0] = 0;
        equippedItems[1] = 0;
        questIndex = 0;
        dialoguePhase = 0;
        killCount = 0;
        pharaohCount = 0;
        level = 1;
        zeny = 500;
        currentHp = (short) maxHp();
        currentSp = (short) maxSp();
        recalcWeight();
    }

    /**
     * Writes 44 ints (176 bytes): 14 player values, 4 skill levels, 19 item counts and 7 equipment
     * and quest values. loadGame reads them back in the same order. The first save adds record 1
     * of the store, and later saves overwrite it. Any error is ignored.
     */
    final void saveGame() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream os = new DataOutputStream(baos);
            os.writeInt(currentWeight);
            os.writeInt(zeny);
            os.writeInt(level);
            os.writeInt(exp);
            os.writeInt(currentHp);
            os.writeInt(currentSp);
            os.writeInt(statPoints);
            os.writeInt(skillPoints);
            os.writeInt(atkStat);
            os.writeInt(defStat);
            os.writeInt(intStat);
            os.writeInt(vitStat);
            os.writeInt(fleeStat);
            os.writeInt(critStat);

            for (int i = 0; i < skillLevels.length; ++i) {
                os.writeInt(skillLevels[i]);
            }

            for (int i = 0; i < itemCounts.length; ++i) {
                os.writeInt(itemCounts[i]);
            }

            os.writeInt(shortcutSkill[0]);
            os.writeInt(equippedItems[0]);
            os.writeInt(equippedItems[1]);
            os.writeInt(questIndex);
            os.writeInt(dialoguePhase);
            os.writeInt(killCount);
            os.writeInt(pharaohCount);
            os.close();
            baos.close();
            // The bytes are taken after closing the streams, so every write is in the array.
            byte[] bytes = baos.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("RagThief", true);

            if (rs.getNumRecords() == 0) {
                rs.addRecord(bytes, 0, bytes.length);
            } else {
                rs.setRecord(1, bytes, 0, bytes.length);
            }

            rs.closeRecordStore();
            System.gc();
        }
        catch (Exception f) {
        }
    }

    /**
     * Reads record 1 back in the order saveGame wrote it and narrows each value to its field's
     * type. If the record is missing or unreadable, the fields keep their current values. A new
     * game starts only when level is still 0 afterwards.
     */
    final void loadGame() {
        try {
            RecordStore rs = RecordStore.openRecordStore("RagThief", true);
            byte[] bytes;

            try {
                bytes = rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
            }

            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            DataInputStream is = new DataInputStream(bais);
            currentWeight = (short) is.readInt();
            zeny = is.readInt();
            level = (short) is.readInt();
            exp = (short) is.readInt();
            currentHp = (short) is.readInt();
            currentSp = (short) is.readInt();
            statPoints = (byte) is.readInt();
            skillPoints = (byte) is.readInt();
            atkStat = (byte) is.readInt();
            defStat = (byte) is.readInt();
            intStat = (byte) is.readInt();
            vitStat = (byte) is.readInt();
            fleeStat = (byte) is.readInt();
            critStat = (byte) is.readInt();

            for (int i = 0; i < skillLevels.length; ++i) {
                skillLevels[i] = (byte) is.readInt();
            }

            for (int i = 0; i < itemCounts.length; ++i) {
                itemCounts[i] = (byte) is.readInt();
            }

            shortcutSkill[0] = (byte) is.readInt();
            equippedItems[0] = (byte) is.readInt();
            equippedItems[1] = (byte) is.readInt();
            questIndex = (byte) is.readInt();
            dialoguePhase = (byte) is.readInt();
            killCount = (byte) is.readInt();
            pharaohCount = (byte) is.readInt();
            is.close();
            bais.close();
            recalcWeight();
        }
        catch (Exception e) {
        }

        if (level == 0) {
            initNewGame();
        }
    }

    /**
     * Stores the two option flags as record 1 of a separate store, adding it on the first save;
     * turning sound off also stops playback.
     */
    final void saveOptions() {
        if (!soundOn) {
            stopAudio(true);
        }

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream os = new DataOutputStream(baos);
            os.writeBoolean(soundOn);
            os.writeBoolean(speedFast);
            os.close();
            baos.close();
            byte[] bytes = baos.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("RagTOption", true);

            if (rs.getNumRecords() == 0) {
                rs.addRecord(bytes, 0, bytes.length);
            } else {
                rs.setRecord(1, bytes, 0, bytes.length);
            }

            rs.closeRecordStore();
            System.gc();
        }
        catch (Exception e) {
        }
    }

    /**
     * Reads the two option flags. When no record exists, the exception is ignored and both options
     * keep their default of true.
     */
    final void loadOptions() {
        try {
            RecordStore rs = RecordStore.openRecordStore("RagTOption", true);
            byte[] bytes;

            try {
                bytes = rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
            }

            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            DataInputStream is = new DataInputStream(bais);
            soundOn = is.readBoolean();
            speedFast = is.readBoolean();
            is.close();
            bais.close();
            recalcWeight();
        }
        catch (Exception e) {
        }
    }

}
