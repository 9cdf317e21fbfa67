/*
 * Interprets event scripts for dialogue, cutscenes and triggers. parseLine sorts header lines
 * (type, id, condition, keyOK) from body lines, buildTree turns the body into nested Vector
 * blocks, and tick, advance or isFinished walk that tree one step per call. Each block holds its
 * type, its state and the index of its current child, followed by command triples or nested
 * blocks, and each command's label records the path of Vector indices so gotoLabel can finish that
 * entry and advance every enclosing block. Commands that wait on other game systems pass this
 * runner and their label to those systems and stay unfinished until gotoLabel is called.
 * Conditions and assignments go through small recursive parsers over state in Config, GameWorld,
 * BattleScreen and GameCanvas, and the required order is parseLine for every line, then buildTree
 * once, then the per-frame methods.
 */
import java.util.Vector;

/**
 * The ScriptRunner class implements a small event scripting engine used
 * throughout the game for dialogue sequences, cutscenes and trigger logic.
 * A script is loaded as a list of lines and organised into a tree of
 * execution blocks. Each block is either synchronous (all entries run
 * together) or normal (entries run one after another); the tree
 * describes a mixture of both.  The runner evaluates conditions, executes
 * commands and resets its state once the script has finished.
 */
public class ScriptRunner
{
	/**
	 * Fixed marker strings used in the runtime block tree: each node begins
	 * with its type as a string ("0"=synchronous, "1"=normal) followed by a
	 * state ("ready"/"end") and the current child index. The remaining
	 * entries are either String[3] commands (line, state, label) or nested
	 * Vector blocks.
	 */

	static final String TAG_IF = "if";

	/**
	 * else is a plain command entry inside an if block; findElse locates it, and it never opens a
	 * block of its own.
	 */
	static final String TAG_ELSE = "else";

	static final String TAG_END_IF = "endIf";

	static final String TAG_SYNC = "sync";

	static final String TAG_END_SYNC = "endSync";

	/**
	 * loop and endLoop bracket a body that repeats while the header's condition holds; the test is
	 * read again each time endLoop is reached.
	 */
	static final String TAG_LOOP = "loop";

	static final String TAG_END_LOOP = "endLoop";

	static final String STATE_READY = "ready";

	/**
	 * State of a command that has started but is waiting; runCommand skips it, and only gotoLabel
	 * or resetBlock moves it on.
	 */
	static final String STATE_GO = "go";

	static final String STATE_END = "end";

	/**
	 * Block types are stored as strings at index 0 of each block and read back with parseIntValue.
	 */
	static final int BLOCK_SYNC = 0;

	static final int BLOCK_NORMAL = 1;

	/**
	 * Root block, built as BLOCK_NORMAL with no opener, so its first entry sits at index 3; before
	 * buildTree it is an empty Vector.
	 */
	private Vector scriptTree;

	/** Script type read from the "type" line. */
	public String type;

	/** Optional event identifier used for state tracking. */
	public int eventId;

	/**
	 * One of the MODE_ constants set by parseCondition; MODE_NONE, or any mode without a case in
	 * checkTrigger, leaves conditionMet unchanged.
	 */
	private int conditionMode;

	/**
	 * Indexes into GameWorld.npcs that a sprite condition tests against the probe point.
	 */
	private int[] spriteIds;

	/**
	 * Rectangle for area and nextArea conditions, four ints in the order written on the condition
	 * line, with the first value reduced by 1 when parsed.
	 */
	private int[] areaBounds;

	/**
	 * temporary storage for any Vector of pending source lines before
	 * buildTree() converts them into the block tree.
	 */
	Vector pendingLines;

	/**
	 * Shared by every runner; only the second operand of a wait command is stored here.
	 */
	static int waitFrames;

	/** The most recently executed command line. */
	static String lastLine = "null";

	public static final int MODE_NONE = -1;

	public static final int MODE_AREA = 0;

	public static final int MODE_SPRITE = 1;

	public static final int MODE_NULL = 2;

	public static final int MODE_NEXT_AREA = 3;

	/**
	 * Set by breakBattle and consumed by the next complete command, which clears it and switches
	 * to the battle-end state.
	 */
	static boolean battleBreak;

	/**
	 * True once the trigger has fired; tick then executes the tree on each call until the root
	 * ends, and a complete with a positive state clears it early.
	 */
	boolean conditionMet;

	/**
	 * Latch for area conditions: it starts true, so a probe that begins inside the area must leave
	 * and re-enter before the trigger fires.
	 */
	boolean inArea = true;

	/**
	 * When true, area conditions also need GameCanvas.keyHeld and use the facing-shifted probe; a
	 * sprite condition clears it when parsed, so a keyOK line must come after the condition line
	 * to keep it.
	 */
	public boolean keyOk;

	public ScriptRunner()
	{
		this.scriptTree = new Vector();
		this.pendingLines = new Vector();
	}

	/**
	 * Constructs the execution tree from the collected lines. "{", "if" and
	 * "loop" open normal blocks, "sync" opens a synchronous block, and all
	 * other lines become command entries.
	 */
	public void buildTree()
	{
		// Without body lines there is nothing to build, so scriptTree stays the empty Vector from
		// the constructor.
		if (this.pendingLines.size() == 0)
		{
			System.out.println("script error!!!");
			return;
		}
		String[] src = new String[this.pendingLines.size()];
		this.pendingLines.copyInto(src);
		this.pendingLines.removeAllElements();
		// pendingLines is dropped here, so parseLine must not receive body lines after buildTree.
		this.pendingLines = null;
		// The top-level call passes start 0, so no opener entry is added and labels begin at "|3".
		this.scriptTree = buildBlock(src, 0, src.length, "", BLOCK_NORMAL);
	}

	/** Hook called for each script line before it is stored. */
	public void onScriptLine(String s) {}

	/** Called each frame; runs until the script yields or finishes. */
	public void tick()
	{
		// A non-negative eventId whose state in Config.eventStates is nonzero counts as done and
		// the runner does nothing; a negative id skips this check.
		if (this.eventId >= 0 && Config.eventStates[this.eventId] != 0 )
			return;
		// The trigger is only polled while idle, so once it fires the script keeps running even if
		// the condition stops holding.
		if (!this.conditionMet)
			checkTrigger();
		if (this.conditionMet)
		{
			// One step per call: a normal block runs at most its current child, while a sync block
			// gives every inner entry a turn.
			execute(this.scriptTree);
			if (((String)this.scriptTree.elementAt(1)).equals("end"))
			{
				this.conditionMet = false;
				// The tree is rewound for the next trigger only if the script did not record a
				// nonzero state for its event, so completed events stay finished.
				if (this.eventId < 0 || Config.eventStates[this.eventId] == 0 )
				{
					resetBlock(this.scriptTree);
				}
			}
		}
	}

	/** Advance the script without checking for a trigger condition. */
	public void advance()
	{
		if (this.eventId >= 0 && Config.eventStates[this.eventId] != 0 )
		{
			return;
		}
		execute(this.scriptTree);
		if (((String)this.scriptTree.elementAt(1)).equals("end"))
		{
			this.conditionMet = false;
			if (this.eventId < 0 || Config.eventStates[this.eventId] == 0 )
			{
				resetBlock(this.scriptTree);
			}
		}
	}

	/** Parses the condition mode and any associated parameters. */
	private void parseCondition(String s)
	{
		// The text after the first space is split on commas; with no space the whole string is
		// used. Example: "area,5,10,32,16" gives areaBounds {4,10,32,16}.
		String[] args = split((s.substring(s.indexOf(' ') + 1, s.length())), ",");
		String type = args[0];
		if (type.equals("area"))
		{
			this.conditionMode = MODE_AREA;
			this.areaBounds = new int[4];
			this.areaBounds[0] = parseIntValue(args[1]) - 1;
			this.areaBounds[1] = parseIntValue(args[2]);
			this.areaBounds[2] = parseIntValue(args[3]);
			this.areaBounds[3] = parseIntValue(args[4]);
		}
		else if (type.equals("nextArea"))
		{
			// Bounds are stored exactly as for area; the difference is that checkTrigger shifts
			// the probe by the actor's facing for this mode.
			this.conditionMode = MODE_NEXT_AREA;
			this.areaBounds = new int[4];
			this.areaBounds[0] = parseIntValue(args[1]) - 1;
			this.areaBounds[1] = parseIntValue(args[2]);
			this.areaBounds[2] = parseIntValue(args[3]);
			this.areaBounds[3] = parseIntValue(args[4]);
		}
		else if (type.equals("sprite"))
		{
			// Every operand after the type word is an actor index, e.g. "sprite,4,7" tests actors
			// 4 and 7.
			this.spriteIds = new int[args.length - 1];
			for (int i = 0; i < this.spriteIds.length; i++)
			{
				this.spriteIds[i] = parseIntValue(args[i + 1]);
			}
			this.conditionMode = MODE_SPRITE;
			this.keyOk = false;
		}
		else if (type.equals("null"))
		{
			// A null condition fires on the first checkTrigger call that gets past the input and
			// position checks.
			this.conditionMode = MODE_NULL;
		}
		else
		{
			this.conditionMode = MODE_NONE;
		}
	}

	/** Tests whether the trigger condition of this script is met. */
	private void checkTrigger()
	{
		// Triggers are ignored while player input is disabled, which ctrl false, setScene and
		// filmStart all set.
		if (!((Config.inputEnabled)))
			return;
		// The probe starts at the active actor's tile coordinates, and checks only proceed when
		// the actor's x equals tileX and its y equals tileY + 1.
		int cx = GameWorld.npcs[GameWorld.activeNpcIndex].tileX;
		int cy = GameWorld.npcs[GameWorld.activeNpcIndex].tileY;
		if (GameWorld.npcs[GameWorld.activeNpcIndex].x != cx)
			return;
		if (GameWorld.npcs[GameWorld.activeNpcIndex].y != cy + 1)
			return;
		// For sprite and nextArea conditions, or when keyOK is set, the probe moves ahead of the
		// actor by defaultFacing 0 to 3; e.g. facing 1 turns (100,200) into (124,192). Other
		// facing values leave it in place.
		if (this.conditionMode == MODE_SPRITE || this.conditionMode == MODE_NEXT_AREA || this.keyOk)
		{
			switch (GameWorld.npcs[GameWorld.activeNpcIndex].defaultFacing)
			{
				case 0:
				{
					cx += 8;
					cy -= 24;
					break;
				}
				case 1:
				{
					cx += 24;
					cy -= 8;
					break;
				}
				case 2:
				{
					cx += 8;
					cy += 8;
					break;
				}
				case 3:
				{
					cx -= 8;
					cy -= 8;
					break;
				}
			}
		}
		switch (this.conditionMode)
		{
			case MODE_AREA:
			case MODE_NEXT_AREA:
				// While the latch is set nothing fires; it clears once the probe is outside the
				// rectangle, and a later tick inside the rectangle can fire.
				if (this.inArea)
				{
					if (!(SpriteResources.rectsOverlap(cx, cy, 0, 0, this.areaBounds[0], this.areaBounds[1], this.areaBounds[2], this.areaBounds[3])))
					{
						this.inArea = false;
					}
				}
				else if (SpriteResources.rectsOverlap(cx, cy, 0, 0, this.areaBounds[0], this.areaBounds[1], this.areaBounds[2], this.areaBounds[3]))
				{
					// With keyOK the latch stays cleared, so the trigger can fire on any tick the
					// key is held inside; without keyOK it fires once on entry and re-arms the
					// latch.
					if (this.keyOk)
					{
						if (GameCanvas.keyHeld)
							this.conditionMet = true;
					}
					else
					{
						this.inArea = true;
						this.conditionMet = true;
					}
				}
				break;
			case MODE_SPRITE:
				// A sprite condition always needs the key held, and fires on the first visible
				// listed actor whose 16 by 16 box at its x,y overlaps the zero-size probe.
				if (this.spriteIds == null)
					return;
				if (!GameCanvas.keyHeld)
					return;
				for (int i = 0; i < this.spriteIds.length; i++)
				{
					if (GameWorld.npcs[this.spriteIds[i]].visible)
					{
						if (SpriteResources.rectsOverlap(cx, cy, 0, 0, GameWorld.npcs[this.spriteIds[i]].x, GameWorld.npcs[this.spriteIds[i]].y, 16, 16))
						{
							this.conditionMet = true;
							break;
						}
					}
				}
				break;
			case MODE_NULL:
				this.conditionMet = true;
				break;
		}
	}

	/**
	 * Inspects each line and fills script type, id and condition and stores
	 * other lines for later tree building.
	 */
	public void parseLine(String line)
	{
		// Header lines are matched on their first word; body lines are recognised by a first word
		// containing a dot, and only the text after the first space is kept.
		String tag = firstWord(line);
		if (tag.equals("type"))
		{
			this.type = split(line, " ")[1].trim();
		}
		else if (tag.equals("id"))
		{
			this.eventId = parseIntValue(split(line, " ")[1]);
		}
		else if (tag.equals("condition"))
		{
			// Only the second space-separated word reaches parseCondition, so the condition must
			// be written without spaces.
			String condText = split(line, " ")[1];
			parseCondition(condText);
		}
		else if (tag.equals("keyOK"))
		{
			// Any value other than the exact word true sets keyOk to false.
			this.keyOk = split(line, " ")[1].equals("true");
		}
		else if (tag.indexOf(".") != -1)
		{
			String content = line.substring(line.indexOf(" ") + 1, line.length()).trim();
			// Blank bodies are dropped, so they never become tree entries or shift labels.
			if (!content.equals(""))
			{
				onScriptLine(content);
				this.pendingLines.addElement(content);
			}
		}
	}

	/** Remove spaces from a string (used for parsing conditions). */
	private static String stripSpaces(String str)
	{
		// Conditions and loop tests pass through this before evaluation, so "event[3] = 1" becomes
		// "event[3]=1" and operand splitting never sees spaces.
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);
			if (c != ' ')
				result.append(c);
		}
		return result.toString();
	}

	/**
	 * Builds normal or synchronous blocks from raw lines. The returned Vector
	 * starts with the block type, the state and the current index, followed
	 * by either nested Vectors or simple command triples.
	 */
	private Vector buildBlock(String[] src, int start, int end, String parent, int order)
	{
		// serial mirrors the Vector index of the next entry: the three header slots take 0 to 2,
		// so the first entry is labelled parent|3, and a child's label is its parent's label plus
		// its own index, which seekLabel follows back down.
		int serial = 3;
		Vector block = new Vector();
		block.addElement(order + "");
		block.addElement(STATE_READY);
		block.addElement("3");
		// Nested calls pass start just past the opening line, so the opener (if, loop, sync or {)
		// becomes the block's entry at index 3 where execute reads its tag.
		if (start > 0)
		{
			block.addElement(new String[] { src[start - 1], STATE_READY, parent + "|" + serial++ });
		}
		// Example: lines a, if x, b, endIf, c give a root with a labelled "|3", a nested block at
		// index 4 holding "if x" (|4|3), b (|4|4) and endIf (|4|5), then c labelled "|5".
		for (int i = start; i < end; i++)
		{
			String idx = parent + "|" + serial++;
			String cmd = firstWord(src[i]);
			if (stringDiff(cmd, "{") == 0)
			{
				// The nested range runs to the matching closer inclusive, so the closer is always
				// the last entry of the child block and i resumes after it.
				int match = findMatchingEnd(src, i, "{", "}");
				block.addElement(buildBlock(src, i + 1, match + 1, idx, BLOCK_NORMAL));
				i = match;
			}
			else if (stringDiff(cmd, TAG_IF) == 0)
			{
				int match = findMatchingEnd(src, i, "if", "endIf");
				block.addElement(buildBlock(src, i + 1, match + 1, idx, BLOCK_NORMAL));
				i = match;
			}
			else if (stringDiff(cmd, TAG_LOOP) == 0)
			{
				int match = findMatchingEnd(src, i, "loop", "endLoop");
				block.addElement(buildBlock(src, i + 1, match + 1, idx, BLOCK_NORMAL));
				i = match;
			}
			else if (stringDiff(cmd, TAG_SYNC) == 0)
			{
				int match = findMatchingEnd(src, i, "sync", "endSync");
				// sync bodies become BLOCK_SYNC blocks; their opener and closer still take the
				// first and last slots, but execute and seekLabel skip both.
				block.addElement(buildBlock(src, i + 1, match + 1, idx, BLOCK_SYNC));
				i = match;
			}
			else
			{
				block.addElement(new String[] { src[i], STATE_READY, idx });
			}
		}
		return block;
	}

	/** Locate an element labeled TAG_ELSE in an if block. */
	private int findElse(Vector block)
	{
		// Scans only direct command entries from index 3, so an else inside a nested block is not
		// found; the first match wins.
		for (int i = 3; i < block.size(); i++)
		{
			Object element = block.elementAt(i);
			if (element instanceof Vector)
				continue;
			String first = firstWord(((String[])element)[0]);
			if (stringDiff(first, TAG_ELSE) == 0) 
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Given the source array and a starting index, find the matching end
	 * token. Depth is tracked to handle nested blocks.
	 */
	private int findMatchingEnd(String[] src, int start, String openToken, String closeToken)
	{
		// The opener at start raises depth to 1, so only a closer at the same nesting level
		// returns; e.g. if, if, endIf, endIf returns the index of the second endIf. Only tokens of
		// the requested kind affect depth.
		int depth = 0;
		for (int i = start; i < src.length; i++)
		{
			String line = src[i];
			String cmd = firstWord(line);
			if (stringDiff(cmd, openToken) == 0)
				depth++;
			else if (stringDiff(cmd, closeToken) == 0)
			{
				depth--;
				if (depth == 0)
					return i;
			}
		}
		return -1;
	}

	/**
	 * Marks the entry at a label of form |index|... as finished. It navigates
	 * the tree recursively, updating state bits along the way.
	 */
	public void gotoLabel(String label)
	{
		// runCommand calls this for commands that finish immediately; commands that wait pass
		// their label out together with this runner instead.
		seekLabel(this.scriptTree, label);
	}

	/**
	 * Returns the new state of block after finishing the entry named by label: the first |n
	 * segment picks index n here and the rest is passed down, so "|5|4" selects index 5 of the
	 * root, then index 4 of that child.
	 */
	private String seekLabel(Vector block, String label)
	{
		String result = STATE_END;
		if (block.size() <= 0)
			return STATE_END;
		// At the last segment there is no further bar, so the whole remainder is the index.
		int sep = label.indexOf('|', 1);
		if (sep == -1)
			sep = label.length();
		int type = parseIntValue((String)block.elementAt(0));
		int idx = parseIntValue(label.substring(1, sep));
		switch (type)
		{
			// The named entry is marked end, then the block is end only if every inner entry
			// (indexes 4 to size-2) is end; opener and closer are not checked.
			case BLOCK_SYNC:
				result = STATE_END;
				for (int i = 4; i < block.size() - 1; i++)
				{
					Object element = block.elementAt(i);
					String childState;
					if (element instanceof Vector)
					{
						Vector sub = (Vector)element;
						if (i == idx)
						{
							childState = seekLabel(sub, label.substring(sep, label.length()));
							if (!childState.equals(STATE_END))
								result = STATE_READY;
						}
						else if (!((String)sub.elementAt(1)).equals(STATE_END))
						{
							result = STATE_READY;
						}
					}
					else
					{
						String[] entry = (String[])element;
						if (i == idx)
						{
							entry[1] = STATE_END;
						}
						if (entry[1].equals(STATE_END))
							continue;
						result = STATE_READY;
					}
				}
				block.setElementAt(result, 1);
				break;
			case BLOCK_NORMAL:
				Object element = block.elementAt(idx);
				if (element instanceof Vector)
				{
					result = seekLabel((Vector)element, label.substring(sep, label.length()));
					if (result.equals(STATE_END))
					{
						// A finished child block moves this block's current index on by one, and
						// if it was the last entry this block ends too, which propagates upward
						// through the return value.
						block.setElementAt(parseIntValue((String)block.elementAt(2)) + 1 + "", 2);
						if (idx == block.size() - 1)
						{
							block.setElementAt(STATE_END, 1);
							return STATE_END;
						}
						return STATE_READY;
					}
					return STATE_READY;
				}
				// For a command the stored index is incremented rather than set from idx, so the
				// label is expected to name the current entry.
				block.setElementAt(parseIntValue((String)block.elementAt(2)) + 1 + "", 2);
				String[] ele = (String[])block.elementAt(idx);
				ele[1] = STATE_END;
				if (idx == block.size() - 1)
				{
					block.setElementAt(STATE_END, 1);
					return STATE_END;
				}
				else
				{
					return STATE_READY;
				}
		}
		return result;
	}

	/** Execute a block (either normal or synchronous). */
	private void execute(Vector block)
	{
		// Blocks that have already ended do nothing on further calls.
		if (block.size() <= 0)
			return;
		if (((String)block.elementAt(1)).equals(STATE_END))
		{
			return;
		}
		switch (parseIntValue((String)block.elementAt(0)))
		{
			case BLOCK_SYNC:
				// Every inner entry gets a turn on each call; finished commands and blocks return
				// at once, so only unfinished ones make progress.
				for (int i = 4; i < block.size() - 1; i++)
				{
					Object element = block.elementAt(i);
					if (element instanceof Vector)
					{
						execute((Vector) element );
					}
					else
					{
						runCommand((String[]) element );
					}
				}
				break;
			case BLOCK_NORMAL:
				// Index 2 holds the current child as a string; only that child is touched in a
				// normal block.
				int childIndex = parseIntValue((String)block.elementAt(2));
				Object element = block.elementAt(childIndex);
				if (element instanceof Vector)
				{
					// A nested block runs one step; seekLabel advances this block when the child
					// ends.
					execute((Vector) element );
					break;
				}
				String line = ((String[]) element )[0];
				String tag = firstWord(line);
				// The loop header sits at index 3. A true test resets the whole block, nested
				// blocks included, and starts the body at index 4; a false test jumps to endLoop
				// and finishes it, ending the block. Example: "loop temp<3" runs again with temp 2
				// and ends with temp 3.
				if (tag.equals(TAG_LOOP))
				{
					boolean shouldLoop = evalCondition(stripSpaces(argsOf(line)));
					if (shouldLoop)
					{
						resetBlock(block);
						block.setElementAt((childIndex + 1) + "", 2);
						execute(block);
					}
					else
					{
						childIndex = block.size() - 1;
						block.setElementAt(childIndex + "", 2);
						gotoLabel(((String[]) block.elementAt(childIndex))[2]);
					}
					break;
				}
				if (tag.equals(TAG_IF))
				{
					String condText = argsOf(line);
					boolean pass = false;
					int nextIdx = 0;
					// A true test starts at the entry after if; a false one starts after the first
					// else, or jumps to endIf and ends the block when there is no else.
					if (evalCondition(stripSpaces(condText)))
					{
						pass = true;
						nextIdx = childIndex + 1;
					}
					else
					{
						// 笭续寻找else
						int elseIdx = findElse(block);
						if (elseIdx == -1)
						{
							childIndex = block.size() - 1;
							block.setElementAt(childIndex + "", 2);
							gotoLabel(((String[]) block.elementAt(childIndex))[2]);
						}
						else
						{
							pass = true;
							nextIdx = elseIdx + 1;
						}
					}
					if (pass)
					{
						block.setElementAt(nextIdx + "", 2);
						// Recursing lets the first body entry start in the same call as the test.
						execute(block);
					}
				}
				else if (tag.equals(TAG_SYNC) || tag.equals("{"))
				{
					// The opener of a braced block is stepped over within the same call.
					block.setElementAt((parseIntValue((String)block.elementAt(2)) + 1) + "", 2);
					execute(block);
				}
				else if (tag.equals(TAG_ELSE) )
				{
					// Reaching else means the true branch has finished, so the rest of the block
					// is skipped by jumping to the closer and finishing it.
					childIndex = block.size() - 1;
					block.setElementAt(childIndex + "", 2);
					gotoLabel(((String[]) block.elementAt(childIndex))[2]);
				}
				else if (tag.equals(TAG_END_SYNC) || tag.equals("}") || tag.equals(TAG_END_IF) )
				{
					// A closer is the last entry, so finishing it through gotoLabel ends this
					// block and advances its parent.
					block.setElementAt((parseIntValue((String)block.elementAt(2)) + 1) + "", 2);
					gotoLabel(((String[]) element )[2]);
				}
				else if (tag.equals(TAG_END_LOOP))
				{
					// endLoop rewinds to the loop header at index 3 so the test is evaluated again
					// in the same call.
					block.setElementAt(3 + "", 2);
					execute(block);
				}
				else
				{
					// Any other line is a command; runCommand either finishes it now or leaves it
					// waiting.
					runCommand((String[]) element );
				}
				break;
		}
	}

	/** Reset all entries in a block back to their initial state. */
	private void resetBlock(Vector block)
	{
		// Index 0 keeps the block type; the header goes back to ready with index 3, and every
		// command and nested block below is set back to ready.
		for (int i = 0; i < block.size(); i++)
		{
			Object element = block.elementAt(i);
			switch (i)
			{
				case 0:
					continue;
				case 1:
					block.setElementAt(STATE_READY, 1);
					continue;
				case 2:
					block.setElementAt("3", 2);
					continue;
				default:
					if (element instanceof Vector)
					{
						resetBlock((Vector) element );
					}
					else
					{
						((String[]) element )[1] = STATE_READY;
					}
					continue;
			}
		}
	}

	/** Execute a single command. */
	private void runCommand(String[] entry)
	{
		// Only ready entries run; go entries are waiting and end entries are finished, so later
		// calls on either do nothing. Commands that return early below leave the entry in go with
		// its label handed out; the rest fall through to gotoLabel and finish in the same call.
		if (entry[1].equals(STATE_READY))
		{
			lastLine = entry[0];
			entry[1] = STATE_GO;
			String command = firstWord(entry[0]);
			if (command.equals("ctrl"))
			{
				Config.inputEnabled = parseBool(split(entry[0], " ")[1]);
				resetActor();
			}
			// This if is separate from ctrl's, so a ctrl line also runs through the chain below,
			// matches no other name and reaches gotoLabel.
			if (command.equals("autoBattle"))
			{
				BattleScreen.battleEnded = parseBool(split(entry[0], " ")[1]);
			}
			else if (command.equals("set"))
			{
				// Operands are the target then the expression, e.g. "set temp,temp+1" stores temp
				// plus one.
				String[] operands = split(split(entry[0], " ")[1], ",");
				assignVar(operands[0], operands[1]);
			}
			else if (command.equals("setNpcInitPos"))
			{
				String[] operands = split(split(entry[0], " ")[1], ",");
				int s = operands[0].indexOf("[");
				int e = operands[0].indexOf("]");
				int idx = parseIntValue(operands[0].substring(s + 1, e));
			}
			else if (command.equals("debug"))
			{
				int s = entry[0].indexOf(" ");
				// The rest of the line after the command is shown with its <int x> and <str x>
				// placeholders expanded.
				GameCanvas.showMessage(interpolate(entry[0].substring(s, entry[0].length()).trim()), 1);
			}
			else if (command.equals("complete"))
			{
				// Records the event's result; a positive value also clears conditionMet, and
				// because the state is now nonzero tick skips this runner from then on.
				int state = parseIntValue(split(entry[0], " ")[1]);
				if (this.eventId >= 0)
				{
					Config.eventStates[this.eventId] = (byte)state;
					if (state > 0)
						this.conditionMet = false;
				}
				// A scene queued by an earlier setScene and a pending breakBattle both take effect
				// here.
				if (sceneQueued)
				{
					startQueuedScene();
				}
				if (battleBreak)
				{
					battleBreak = false;
					GameCanvas.switchState(GameCanvas.stateBattleEnd);
				}
			}
			else
			{
				if (command.equals("move"))
				{
					// Operands are actor id, direction and steps; the actor receives this runner
					// and the label, and the entry stays waiting.
					String[] operands = split(split(entry[0], " ")[1], ",");
					int id = parseIntValue(operands[0]);
					int dir = parseIntValue(operands[1]);
					int steps = parseIntValue(operands[2]);
					GameWorld.npcs[id].setOwner(this, entry[2]);
					GameWorld.npcs[id].moveTo(dir, steps);
					return;
				}
				if (command.equals("wait"))
				{
					String[] operands = split(split(entry[0], " ")[1], ",");
					// Only the second operand is read, into the shared waitFrames.
					waitFrames = parseIntValue(operands[1]);
				}
				else if (command.equals("npcAppear"))
				{
					String[] operands = split(split(entry[0], " ")[1], ",");
					int id = parseIntValue(operands[0]);
					int x = parseIntValue(operands[2]);
					int y = parseIntValue(operands[3]);
					// Operand 1 is not read; position comes from operands 2 and 3 and facing from
					// the direction name in operand 4.
					int dirIndex = Actor.indexOfDirection(operands[4]);
					GameWorld.npcs[id].setPosition(x, y, dirIndex);
				}
				else if (command.equals("npcDisappear"))
				{
					String[] operands = split(split(entry[0], " ")[1], ",");
					int id = parseIntValue(operands[0]);
					GameWorld.npcs[id].hide();
				}
				else if (command.equals("setDir"))
				{
					String[] operands = split(split(entry[0], " ")[1], ",");
					int id = parseIntValue(operands[0]);
					int dirIndex = Actor.indexOfDirection(operands[1]);
					GameWorld.npcs[id].setFacing(dirIndex);
				}
				else if (command.equals("setFace"))
				{
					String[] operands = split(split(entry[0], " ")[1], ",");
					int id = parseIntValue(operands[0]);
					int face = parseIntValue(operands[1]);
					// Faces 0 to 7 start an effect and wait on the actor; any other value finishes
					// at once with nothing done.
					if (face >= 0 && face <= 7)
					{
						GameWorld.npcs[id].startEffect(face);
						GameWorld.npcs[id].setOwner(this, entry[2]);
						return;
					}
				}
				else
				{
					if (command.equals("step"))
					{
						String[] operands = split(split(entry[0], " ")[1], ",");
						int id = parseIntValue(operands[0]);
						boolean loop = parseBool(operands[1]);
						int repeat = parseIntValue(operands[2]);
						boolean isPlayer = parseBool(operands[3]);
						// When the fourth operand is true the active actor is used instead of the
						// given id.
						int targetId = isPlayer ? GameWorld.activeNpcIndex : id;
						GameWorld.npcs[targetId].startAction(loop, repeat);
						GameWorld.npcs[targetId].setOwner(this, entry[2]);
						return;
					}
					if (command.equals("showAction"))
					{
						String[] operands = split(split(entry[0], " ")[1], ",");
						int id = parseIntValue(operands[0]);
						// jump waits for the actor, while attack, injure, dead and stop set a
						// state, reset the frame and finish at once.
						if (operands[1].equals("jump"))
						{
							GameWorld.npcs[id].setPendingState(2);
							GameWorld.npcs[id].setOwner(this, entry[2]);
							return;
						}
						if (operands[1].equals("attack"))
						{
							GameWorld.npcs[id].setPendingState(16);
							GameWorld.npcs[id].frameIndex = 0;
						}
						else if (operands[1].equals("injure"))
						{
							GameWorld.npcs[id].setPendingState(3);
							GameWorld.npcs[id].frameIndex = 0;
						}
						else if (operands[1].equals("dead"))
						{
							GameWorld.npcs[id].setPendingState(3);
							GameWorld.npcs[id].frameIndex = 0;
						}
						else if (operands[1].equals("stop"))
						{
							GameWorld.npcs[id].setNextState(0);
							GameWorld.npcs[id].frameIndex = 0;
						}
						else
						{
							return;
						}
					}
					else
					{
						if (command.equals("showText"))
						{
							String[] operands = split(split(entry[0], " ")[1], ",");
							int portrait = parseIntValue(operands[0]);
							int side = parseIntValue(operands[1]);
							String speaker = operands[2];
							// The comma split breaks dialogue text, so operands from index 3 on
							// are rejoined with commas; split trims parts and drops empty ones, so
							// "Hi, there" comes back as "Hi,there".
							StringBuffer text = new StringBuffer();
							for (int i = 3; i < operands.length; i++)
							{
								text.append(operands[i]);
								if (i != operands.length - 1)
								{
									text.append(",");
								}
							}
							GameCanvas.showSceneText(portrait, side, speaker, text.toString(), false);
							resetActor();
						}
						else if (command.equals("showBattleText"))
						{
							String[] operands = split(split(entry[0], " ")[1], ",");
							int portrait = parseIntValue(operands[0]);
							int side = parseIntValue(operands[1]);
							String speaker = operands[2];
							StringBuffer text = new StringBuffer();
							for (int i = 3; i < operands.length; i++)
							{
								text.append(operands[i]);
								if (i != operands.length - 1)
								{
									text.append(",");
								}
							}
							// Same as showText but passes true for the last flag and leaves the
							// active actor's state as it is.
							GameCanvas.showSceneText(portrait, side, speaker, text.toString(), true);
						}
						else if (command.equals("showChoice"))
						{
							String[] operands = split(split(entry[0], " ")[1], ",");
							boolean hasPrompt = parseBool(operands[0]);
							String text = interpolate(operands[1]);
							// Operands from index 2 on are the options, e.g. "showChoice
							// true,Pick?,Yes,No" offers two.
							String[] options = new String[operands.length - 2];
							for (int i = 0; i < options.length; i++)
							{
								options[i] = operands[i + 2];
							}
							GameWorld.openChoice(text, options, hasPrompt);
							resetActor();
						}
						else if (command.equals("setScene"))
						{
							String[] operands = split(split(entry[0], " ")[1], ",");
							int mapId = parseIntValue(operands[0]);
							int x = parseIntValue(operands[1]);
							int y = parseIntValue(operands[2]);
							int facing = Actor.indexOfDirection(operands[3]);
							boolean visible = parseBool(operands[4]);
							// The move is only stored here; it happens when a later complete calls
							// startQueuedScene, and input stays off meanwhile.
							queueScene(mapId, x, y, facing, visible);
							resetActor();
							Config.inputEnabled = false;
						}
						else if (command.equals("setCamera"))
						{
							GameWorld.cameraFree = false;
							String[] operands = split(split(entry[0], " ")[1], ",");
							// One operand makes that actor the active one; two give fixed camera
							// coordinates and set cameraFree. Either way the entry waits on the
							// view callback.
							if (operands.length == 1)
							{
								GameWorld.activeNpcIndex = (byte) parseIntValue(operands[0]);
							}
							else
							{
								int x = parseIntValue(operands[0]);
								int y = parseIntValue(operands[1]);
								GameWorld.cameraX = x;
								GameWorld.cameraY = y;
								GameWorld.cameraFree = true;
							}
							GameWorld.view.setCallback(this, entry[2]);
							Camera.pendingCallback = true;
							resetActor();
							return;
						}
						else if (command.equals("gameOver"))
						{
							GameWorld.endGame();
						}
						else if (command.equals("setTeam"))
						{
							String[] operands = split(split(entry[0], " ")[1], ",");
							byte[] ids = new byte[operands.length];
							for (int i = 0; i < ids.length; i++)
							{
								ids[i] = (byte) parseIntValue(operands[i]);
							}
							GameWorld.partyIds = ids;
							// lineupIds follows the new party only when it has at most three
							// members; otherwise the previous lineup is kept.
							if (ids.length < 4)
							{
								GameWorld.lineupIds = ids;
							}
						}
						else if (command.equals("initEmy"))
						{
							String[] operands = split(split(entry[0], " ")[1], ",");
							int classId = parseIntValue(operands[0]);
							int unused = parseIntValue(operands[1]);
							GameWorld.queueEnemy(classId, unused);
						}
						else if (command.equals("setBattle"))
						{
							String[] operands = split(split(entry[0], " ")[1], ",");
							boolean noFlee = parseBool(operands[0]);
							boolean nextStage = parseBool(operands[1]);
							// Operand 2 onward lists event ids unless operand 2 is the word null.
							if (!operands[2].equals("null"))
							{
								String[] eventIds = new String[operands.length - 2];
								for (int i = 0; i < eventIds.length; i++)
								{
									eventIds[i] = operands[i + 2];
								}
								Config.setAllowedBattleEvents(eventIds);
							}
							GameWorld.startQueuedBattle(noFlee, nextStage);
							resetActor();
						}
						else if (command.equals("breakBattle"))
						{
							breakBattle();
						}
						else if (command.equals("addLog"))
						{
							String[] operands = split(split(entry[0], " ")[1], ",");
							GameWorld.addTask(operands[0]);
						}
						else if (command.equals("delLog"))
						{
							String text = split(entry[0], " ")[1];
							GameWorld.removeTask(text);
						}
						else
						{
							if (command.equals("changeSkill"))
							{
								String[] operands = split(split(entry[0], " ")[1], ",");
								boolean learn = operands[0].equals("add");
								int charId = parseIntValue(operands[1]);
								int skillId = parseIntValue(operands[2]);
								// The skill change is applied only if the character is in the
								// party; the entry waits on the canvas callback either way.
								for (int i = 0; i < GameWorld.partyIds.length; i++)
								{
									if (GameWorld.partyIds[i] == charId)
									{
										GameWorld.learnOrForgetSkill(charId, skillId, learn);
									}
								}
								GameCanvas.setCallback(this, entry[2]);
								return;
							}
							if (command.equals("giveEquip"))
							{
								String[] operands = split(split(entry[0], " ")[1], ",");
								int from = parseIntValue(operands[0]);
								int to = parseIntValue(operands[1]);
								// Slots holding -1, the value changeEquip writes when it unequips,
								// are skipped, so only filled source slots overwrite the target.
								if (GameWorld.heroes[from].equipIds != null)
								{
									for (int i = 0; i < GameWorld.heroes[from].equipIds.length; i++)
									{
										if (GameWorld.heroes[from].equipIds[i] == (short) -1)
										{
											continue;
										}
										GameWorld.heroes[to].equipIds[i] = GameWorld.heroes[from].equipIds[i];
									}
								}
							}
							else if (command.equals("changeEquip"))
							{
								String[] operands = split(split(entry[0], " ")[1], ",");
								// add awards to the equipment bag and waits; any other first word
								// removes: equipped copies on party members are cleared to -1
								// first and only the count left over is taken from the bag.
								// Example: removing 3 of id 9 while one member wears one takes 2
								// from the bag.
								if (operands[0].equals("add"))
								{
									int id = parseIntValue(operands[1]);
									int amount = parseIntValue(operands[2]);
									GameWorld.awardItem(GameWorld.equipBag, GameWorld.equipDefs, id, amount, true);
									GameCanvas.setCallback(this, entry[2]);
									return;
								}
								int id = parseIntValue(operands[1]);
								int amount = parseIntValue(operands[2]);
								for (int i = 0; i < GameWorld.partyIds.length; i++)
								{
									PlayerCharacter hero = GameWorld.heroes[GameWorld.partyIds[i]];
									if (amount > 0)
									{
										for (int j = 0; j < hero.equipIds.length; j++)
										{
											if (hero.equipIds[j] == id)
											{
												hero.equipIds[j] = -1;
												--amount;
											}
										}
									}
								}
								if (amount > 0)
								{
									GameWorld.removeItem(GameWorld.equipBag, id, amount);
								}
							}
							else if (command.equals("changeItem"))
							{
								String[] operands = split(split(entry[0], " ")[1], ",");
								// Only add is handled; any other first word finishes with no
								// change.
								if (operands[0].equals("add"))
								{
									int id = parseIntValue(operands[1]);
									int amount = parseIntValue(operands[2]);
									GameWorld.awardItem(GameWorld.bagList, GameWorld.itemDefs, id, amount, true);
									GameCanvas.setCallback(this, entry[2]);
									return;
								}
							}
							else if (command.equals("changeExp"))
							{
								String[] operands = split(split(entry[0], " ")[1], ",");
								// Only add is handled, and the amount goes straight onto exp.
								if (operands[0].equals("add"))
								{
									int charId = parseIntValue(operands[1]);
									int exp = parseIntValue(operands[2]);
									GameWorld.heroes[charId].exp += exp;
								}
							}
							else
							{
								if (command.equals("changeMoney"))
								{
									String[] operands = split(split(entry[0], " ")[1], ",");
									// Any first word other than add subtracts the amount.
									boolean add = operands[0].equals("add");
									int amount = parseIntValue(operands[1]);
									GameWorld.changeGold(add ? amount : -amount);
									GameCanvas.setCallback(this, entry[2]);
									return;
								}
								if (command.equals("changeTaskItem"))
								{
									String[] operands = split(split(entry[0], " ")[1], ",");
									boolean add = operands[0].equals("add");
									int id = parseIntValue(operands[1]);
									int amount = parseIntValue(operands[2]);
									if (add)
									{
										GameWorld.awardItem(GameWorld.taskBag, GameWorld.taskDefs, id, amount, true);
										GameCanvas.setCallback(this, entry[2]);
										return;
									}
									// Removal finishes at once, unlike the waiting add path above.
									GameWorld.removeItem(GameWorld.taskBag, id, amount);
								}
								else if (command.equals("showEffect"))
								{
									String[] parameters = split(split(entry[0], " ")[1], ",");
									int effectId = parseIntValue(parameters[0]);
									int x = parseIntValue(parameters[1]);
									int y = parseIntValue(parameters[2]);
									int isBattle = parseIntValue(parameters[3]);
									// x is shifted by half a tile width and the fourth operand is
									// reduced to 0 or 1.
									GameWorld.queueAnim(x + Camera.tileWidth / 2, y, effectId, isBattle == 0 ? 0 : 1);
								}
								else if (command.equals("random"))
								{
									String[] operands = split(split(entry[0], " ")[1], ",");
									int min = parseIntValue(operands[1]);
									int max = parseIntValue(operands[2]);
									// Example: "random temp,1,6" stores 1 to 5 in temp, since
									// randomBetween excludes max.
									int result = randomBetween(min, max);
									assignVar(operands[0], new StringBuffer().append(result).append("").toString());
								}
								else if (command.equals("showCG"))
								{
									String[] operands = split(split(entry[0], " ")[1], ",");
									int type = parseIntValue(operands[0]);
									String content = operands[1];
									GameWorld.showCgText(type, content);
								}
								else
								{
									if (command.equals("aside"))
									{
										int s = entry[0].indexOf(" ");
										// Unlike debug, the text is shown without placeholder
										// expansion, and the entry waits on the canvas callback.
										GameCanvas.showMessage(entry[0].substring(s, entry[0].length()).trim(), 0);
										GameCanvas.setCallback(this, entry[2]);
										return;
									}
									if (command.equals("changeSpeed"))
									{
										String[] operands = split(split(entry[0], " ")[1], ",");
										int id = parseIntValue(operands[0]);
										int value = parseIntValue(operands[1]);
										GameWorld.npcs[id].setSpeed(value);
									}
									else if (command.equals("changeFrequency"))
									{
										String[] operands = split(split(entry[0], " ")[1], ",");
										int id = parseIntValue(operands[0]);
										int value = parseIntValue(operands[1]);
										GameWorld.npcs[id].setFrequency(value);
									}
									else
									{
										// filmStart sets scroll speed 1, disables input and waits
										// on the world; filmEnd sets -1 and waits, leaving input
										// as it is.
										if (command.equals("filmStart"))
										{
											GameWorld.scrollSpeed = 1;
											Config.inputEnabled = false;
											resetActor();
											GameWorld.setScene(this, entry[2]);
											return;
										}
										if (command.equals("filmEnd"))
										{
											GameWorld.scrollSpeed = -1;
											GameWorld.setScene(this, entry[2]);
											return;
										}
										if (command.equals("buyEquip"))
										{
											String[] operands = split(split(entry[0], " ")[1], ",");
											short[] ids = new short[operands.length];
											// Every operand is an item id, narrowed to short for
											// the shop.
											for (int i = 0; i < operands.length; i++)
											{
												ids[i] = (short) parseIntValue(operands[i]);
											}
											GameCanvas.instance.showEquipShop(ids);
											resetActor();
										}
										else if (command.equals("buyItem"))
										{
											String[] operands = split(split(entry[0], " ")[1], ",");
											short[] ids = new short[operands.length];
											for (int i = 0; i < operands.length; i++)
											{
												ids[i] = (short) parseIntValue(operands[i]);
											}
											GameCanvas.instance.showItemShop(ids);
											resetActor();
										}
										else if (command.equals("sellItem"))
										{
											GameCanvas.instance.showItemSale();
										}
										else if (command.equals("sellEquip"))
										{
											GameCanvas.instance.showEquipSale();
										}
										else if (command.equals("rest"))
										{
											// Restores every hero, not only party members, to full
											// hp and mp.
											for (int i = 0; i < GameWorld.heroes.length; i++)
											{
												GameWorld.heroes[i].hp = GameWorld.heroes[i].getMaxHp();
												GameWorld.heroes[i].mp = GameWorld.heroes[i].getMaxMp();
											}
										}
										else if (command.equals("save"))
										{
										}
										else if (command.equals("action"))
										{
											String[] operands = split(split(entry[0], " ")[1], ",");
											BattleScreen.startUnitAction(parseIntValue(operands[0]), parseIntValue(operands[1]), parseIntValue(operands[2]));
											BattleScreen.setPendingCallback(this, entry[2]);
											return;
										}
										else if (command.equals("changeLevel"))
										{
											String[] operands = split(split(entry[0], " ")[1], ",");
											int charId = parseIntValue(operands[0]);
											int level = parseIntValue(operands[1]);
											GameWorld.heroes[charId].levelUpTo(level);
										}
										else if (command.equals("changeBGM"))
										{
											String[] operands = split(split(entry[0], " ")[1], ",");
											int trackId = parseIntValue(operands[0]);
											int playMode = parseIntValue(operands[1]);
											// Play mode 0 stops the music and ignores the track.
											if (playMode == 0)
											{
												BgmPlayer.stop();
											}
											else
											{
												BgmPlayer.play(trackId, playMode);
											}
										}
										else if (!command.equals("randomEquip") && !command.equals("randomItem"))
										{
											// randomEquip and randomItem are excluded by the test
											// above and so finish with no effect.
											if (command.equals("chargePoint"))
											{
												String[] operands = split(split(entry[0], " ")[1], ",");
												int index = parseIntValue(operands[0]);
												// Every case falls to default: the value is applied
												// only when Dialog.canBuy allows its flag.
												switch (index)
												{
													case 10:
													case 11:
													case 60:
													case 80:
													default:
														if (Dialog.canBuy(GameCanvas.dialog.flagIndex(index)))
														{
															GameCanvas.applyDialogChoice(index);
														}
														break;
												}
											}
											else if (command.equals("showGame"))
											{
												GameWorld.showHud = parseBool(split(entry[0], " ")[1]);
											}
											else if (command.equals("setEquips"))
											{
												String[] operands = split(split(entry[0], " ")[1], ",");
												int hero = parseIntValue(operands[0]);
												// One operand per slot after the hero index, so the
												// line needs as many values as the hero has slots.
												for (int i = 0; i < GameWorld.heroes[hero].equipIds.length; i++)
												{
													GameWorld.heroes[hero].equipIds[i] = (short) parseIntValue(operands[i + 1]);
												}
											}
											else if (command.equals("shake"))
											{
												String[] operands = split(split(entry[0], " ")[1], ",");
												Camera.shakeTime = parseIntValue(operands[0]);
											}
											else if (command.equals("setWeather"))
											{
												String[] operands = split(split(entry[0], " ")[1], ",");
												Camera.applyWeather(parseIntValue(operands[0]));
											}
											else if (command.equals("meteor"))
											{
												GameWorld.initStarfield();
											}
											else if (command.equals("setCurSprite"))
											{
												String idx = split(entry[0], " ")[1];
												GameWorld.activeNpcIndex = (byte) parseIntValue(idx);
											}
											else if (command.equals("changeTeam"))
											{
												String[] operands = split(split(entry[0], " ")[1], ",");
												int mode = parseIntValue(operands[0]);
												int charId = parseIntValue(operands[1]);
												// Mode 0 appends the character and rebuilds
												// lineupIds from the first three members. Example:
												// party {0,2,4} plus 5 gives {0,2,4,5} and lineup
												// {0,2,4}.
												if (mode == 0)
												{
													byte[] ids = new byte[GameWorld.partyIds.length + 1];
													for (int i = 0; i < GameWorld.partyIds.length; i++)
													{
														ids[i] = GameWorld.partyIds[i];
													}
													ids[GameWorld.partyIds.length] = (byte) charId;
													GameWorld.partyIds = ids;
													int len = Math.min(GameWorld.partyIds.length, 3);
													GameWorld.lineupIds = new byte[len];
													for (int i = 0; i < len; i++)
													{
														GameWorld.lineupIds[i] = GameWorld.partyIds[i];
													}
												}
												else if (GameWorld.partyIds.length > 1 && GameWorld.indexOfByte(charId, GameWorld.partyIds) != -1)
												{
													// Any other mode removes the character, but only
													// when it is in the party and at least one member
													// remains.
													byte[] ids = new byte[GameWorld.partyIds.length - 1];
													int pos = 0;
													for (int i = 0; i < GameWorld.partyIds.length; i++)
													{
														if (charId == GameWorld.partyIds[i])
															continue;
														ids[pos++] = GameWorld.partyIds[i];
													}
													GameWorld.partyIds = ids;
													int len = Math.min(GameWorld.partyIds.length, 3);
													GameWorld.lineupIds = new byte[len];
													for (int i = 0; i < len; i++)
													{
														GameWorld.lineupIds[i] = GameWorld.partyIds[i];
													}
												}
											}
											else if (command.equals("setNpcStatus"))
											{
												String[] operands = split(split(entry[0], " ")[1], ",");
												int id = parseIntValue(operands[0]);
												// One specific status word selects state 14; any
												// other word selects 0.
												if (operands[1].equals("乞讨"))
												{
													GameWorld.npcs[id].setNextState(14);
												}
												else
												{
													GameWorld.npcs[id].setNextState(0);
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
			// Commands that did not return above finish now, which advances the enclosing blocks.
			gotoLabel(entry[2]);
		}
	}

	/** Returns a random integer between the specified values. */
	public static int randomBetween(int min, int max)
	{
		// Bounds may come in either order. The shift clears the sign bit so the remainder is 0 to
		// max-min-1, giving [min, max); e.g. (2, 5) yields 2, 3 or 4.
		if (min == max)
		{
			return min;
		}
		if (min > max)
		{
			int t = min;
			min = max;
			max = t;
		}
		return ((GameWorld.random.nextInt() >>> 1) % (max - min)) + min;
	}

	public static void resetActor()
	{
		// Returns the active actor to state 0 and its first frame; dialogue, choices, shops,
		// battles and scene changes call this.
		GameWorld.npcs[GameWorld.activeNpcIndex].setNextState(0);
		GameWorld.npcs[GameWorld.activeNpcIndex].frameIndex = 0;
	}

	/**
	 * Destination of a queued scene change, stored by queueScene and read by startQueuedScene;
	 * these fields are shared by all runners.
	 */
	static int sceneMapId;

	static int sceneX;

	static int sceneY;

	static int sceneDir;

	/**
	 * Set by queueScene; the complete command checks it to run startQueuedScene.
	 */
	static boolean sceneQueued;

	static boolean sceneVisible;

	public static void queueScene(int mapId, int x, int y, int dir, boolean visible)
	{
		sceneMapId = mapId;
		sceneX = x;
		sceneY = y;
		sceneDir = dir;
		sceneQueued = true;
		sceneVisible = visible;
	}

	public static void startQueuedScene()
	{
		GameWorld.setPendingMove(sceneX, sceneY, sceneDir, sceneVisible);
		// The pending move is registered before the map changes.
		GameWorld.changeScene(sceneMapId);
	}

	public static void breakBattle()
	{
		battleBreak = true;
		// battleResult 1 is what parseBool reads as isWin; the state switch waits for the next
		// complete.
		BattleScreen.battleResult = 1;
	}

	/** Split a string by a delimiter, trim each part and skip empty parts. */
	public static String[] splitTrimmed(String line, String sep)
	{
		Vector result = new Vector();
		int idx = 0;
		boolean done = false;
		while (!done)
		{
			// Advancing one past each match means only single-character separators split cleanly;
			// every call here passes a space or a comma.
			int next = line.indexOf(sep, idx);
			if (next == -1)
			{
				next = line.length();
				done = true;
			}
			int end = next;
			if (end > 0 && line.charAt(end - 1) == '\r')
			{
				--end;
			}
			String part = line.substring(idx, end).trim();
			// Empty parts are skipped, so "a,,b" yields two parts and later operand positions
			// shift.
			if (!part.equals(""))
				result.addElement(part);
			idx = next + 1;
		}
		String[] out = new String[result.size()];
		result.copyInto(out);
		result = null;
		return out;
	}

	/** Return the first word in the given line (prefix command). */
	private String firstWord(String line)
	{
		String result;
		// Without a space the whole line is the word, e.g. "endIf".
		if (line.indexOf(' ') != -1)
			result = line.substring(0, line.indexOf(' '));
		else
			result = line.substring(0, line.length());
		return result;
	}

	public static String[] split(String line, String sep)
	{
		return splitTrimmed(line, sep);
	}

	/** Runs one step and returns true once the script has finished. */
	public boolean isFinished()
	{
		// Unlike tick, this neither checks the trigger nor resets the tree; reaching the end
		// clears Config.initEvents.
		execute(this.scriptTree);
		if (((String)this.scriptTree.elementAt(1)).equals(STATE_END))
		{
			Config.initEvents = null;
			return true;
		}
		return false;
	}

	/** Parsing helper: either a number or a placeholder reference. */
	public static int parseIntValue(String text)
	{
		return parseIntOrVar(text);
	}

	public static short parseShort(String text)
	{
		return Short.parseShort(text);
	}

	private int stringDiff(String a, String b)
	{
		// Returns 0 for equal strings and 1 otherwise; callers only test for 0.
		return a.equals(b) ? 0 : 1;
	}

	private String argsOf(String line)
	{
		// Keeps the leading space and drops anything from a carriage return on; stripSpaces
		// removes spaces later. Example: "if event[3]=1" gives " event[3]=1".
		int start = line.indexOf(' ');
		int end = line.indexOf('\r');
		if (end == -1)
			end = line.length();
		return line.substring(start, end);
	}

	private static int findLogicalOp(String s)
	{
		int depth = 0;
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '(')
			{
				++depth;
			}
			else if (c == ')')
			{
				--depth;
			}
			if (i > 0 && depth == 0 && (c == '&' || c == '@'))
			{
				return i;
			}
		}
		return -1;
	}

	private static boolean evalComparison(String s)
	{
		// The last of > < = ~ in the text is the operator, with ~ meaning not equal, and both
		// sides go through parseIntOrVar; e.g. "event[3]~0" is true when that event state is
		// nonzero.
		int op = -1;
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '>' || c == '<' || c == '=' || c == '~')
				op = i;
		}
		if (op == -1)
		{
			// Without an operator the text is a boolean word; a ! anywhere drops the first
			// character and negates the result, e.g. "!isWin".
			return (s.indexOf('!') != -1) ? !parseBool(s.substring(1, s.length())) : parseBool(s);
		}
		String lhs = s.substring(0, op);
		String rhs = s.substring(op + 1, s.length());
		boolean result = false;
		switch (s.charAt(op))
		{
			case '>':
				result = parseIntOrVar(lhs) > parseIntOrVar(rhs);
				break;
			case '<':
				result = parseIntOrVar(lhs) < parseIntOrVar(rhs);
				break;
			case '=':
				result = parseIntOrVar(lhs) == parseIntOrVar(rhs);
				break;
			case '~':
				result = parseIntOrVar(lhs) != parseIntOrVar(rhs);
				break;
		}
		return result;
	}

	private static boolean negated = false;

	private static String stripNegation(String s, int start, int end)
	{
		String str = s.substring(start, end);
		String result = str;
		int depth = 0;
		int bangCount = 0;
		int pos = 0;
		negated = false;
		while (pos < str.length() && str.charAt(pos) == '!' && pos == bangCount)
		{
			++bangCount;
			++pos;
		}
		if (str.charAt(pos) == '(')
		{
			++depth;
			for (int i = pos + 1; i < str.length(); i++)
			{
				char c = str.charAt(i);
				if (c == '(')
					++depth;
				else if (c == ')')
					--depth;
				if (depth == 0 && i < str.length() - 1)
				{
					return str;
				}
			}
			negated = (bangCount % 2 != 0);
			if (negated)
			{
				result = str.substring(bangCount, str.length());
			}
			else
			{
				result = str.substring(bangCount + 1, str.length() - 1);
			}
		}
		return result;
	}

	/** Evaluate a logical expression recursively supporting ! & @ ( ). */
	public static synchronized boolean evalCondition(String expression)
	{
		int bangCount = 0;
		int depth;
		boolean result = false;
		String trimmed = stripNegation(expression, 0, expression.length());
		// negated is static and nested calls overwrite it, so it is copied into a local before any
		// recursion.
		boolean negate = negated;
		int logIdx = findLogicalOp(trimmed);
		if (logIdx == -1)
		{
			boolean isSimple = false;
			for (depth = 0; depth < trimmed.length(); depth++)
			{
				char c = trimmed.charAt(depth);
				if (c == '&' || c == '@' || c == '(')
				{
					isSimple = true;
					break;
				}
			}
			// Text left with parentheses but no top-level operator, such as "(a&b)" from
			// stripNegation, is evaluated again so the parentheses are stripped; thus "!(a&b)"
			// means not (a and b).
			if (isSimple)
			{
				if (negate)
				{
					return !evalCondition(trimmed);
				}
				return evalCondition(trimmed);
			}
			if (negate)
				return !evalComparison(trimmed);
			return evalComparison(trimmed);
		}
		// Both sides are always evaluated; there is no short-circuit.
		boolean left = evalCondition(trimmed.substring(0, logIdx));
		char op = trimmed.charAt(logIdx);
		boolean right = evalCondition(trimmed.substring(logIdx + 1, trimmed.length()));
		switch (op)
		{
			case '&':
				result = left && right;
				break;
			case '@':
				result = left || right;
				break;
		}
		return result;
	}

	private static boolean negatedCaret = false;

	private static String stripCaret(String s, int start, int end)
	{
		String str = s.substring(start, end);
		String result = str;
		int depth = 0;
		negatedCaret = false;
		int pos = 0;
		while (pos < str.length() && str.charAt(pos) == '^')
		{
			++pos;
			negatedCaret = true;
		}
		if (str.charAt(pos) == '(')
		{
			++depth;
			for (int i = pos + 1; i < str.length(); i++)
			{
				char c = str.charAt(i);
				if (c == '(')
					++depth;
				else if (c == ')')
					--depth;
				if (depth == 0 && i < str.length() - 1)
				{
					return str;
				}
			}
			if (negatedCaret)
			{
				result = str.substring(pos, str.length());
			}
			else
			{
				result = str.substring(pos + 1, str.length() - 1);
			}
		}
		else if (negatedCaret)
		{
			result = str.substring(pos, str.length());
		}
		return result;
	}

	private static int findArithOp(String s)
	{
		int depth = 0;
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '(')
			{
				++depth;
			}
			else if (c == ')')
			{
				--depth;
			}
			if (depth == 0 && (c == '+' || c == '-' || c == '*' || c == '/' || c == '%'))
			{
				return i;
			}
		}
		return -1;
	}

	/** Evaluate an arithmetic expression recursively supporting + - * / % and parentheses. */
	private static synchronized int evalExpression(String expression)
	{
		int leftVal = 0;
		int rightVal = 0;
		int pos = 0;
		int result = 0;
		int depth = 0;
		String trimmed = stripCaret(expression, 0, expression.length());
		// Copied before recursing because nested calls reset the static negatedCaret.
		boolean negate = negatedCaret;
		int opIdx = findArithOp(trimmed);
		if (opIdx == -1)
		{
			boolean found = false;
			for (pos = 0; pos < trimmed.length(); pos++)
			{
				char c = trimmed.charAt(pos);
				if (c == '+' || c == '-' || c == '*' || c == '/' || c == '%' || c == '^' || c == '(')
				{
					found = true;
					break;
				}
			}
			// Leftover parentheses around the whole text are stripped by evaluating again; e.g.
			// "^(2+3)" gives -5.
			if (found)
			{
				if (negate)
					return -evalExpression(trimmed);
				return evalExpression(trimmed);
			}
			if (negate)
			{
				return -parseIntOrVar(trimmed);
			}
			return parseIntOrVar(trimmed);
		}
		leftVal = evalExpression(trimmed.substring(0, opIdx));
		char op = trimmed.charAt(opIdx);
		rightVal = evalExpression(trimmed.substring(opIdx + 1, trimmed.length()));
		switch (op)
		{
			case '+':
				result = leftVal + rightVal;
				break;
			case '-':
				result = leftVal - rightVal;
				break;
			case '*':
				result = leftVal * rightVal;
				break;
			case '/':
				// Division and remainder are integer operations, so 7/2 is 3, and a zero divisor
				// throws ArithmeticException.
				result = leftVal / rightVal;
				break;
			case '%':
				result = leftVal % rightVal;
				break;
		}
		return result;
	}

	/** Interprets text keywords as booleans. Supports true/false and runtime flags. */
	private static boolean parseBool(String token)
	{
		String t = token.trim();
		if (t.equals("true"))
			return true;
		if (t.equals("false"))
			return false;
		if (t.equals("KEY_OK"))
			return GameCanvas.keyHeld;
		if (t.equals("isWin"))
			return BattleScreen.battleResult == 1;
		// Any other word, including variable names, reads as false.
		return false;
	}

	/** Resolves a string variable reference. */
	private String resolveString(String token)
	{
		if (token.trim().equals("ac"))
		{
			return "str1";
		}
		return "!!!error string!!!";
	}

	/** Splits array-style name[idx] into [name, idx]; returns null if not array form. */
	public static String[] parseArrayRef(String s)
	{
		int br = s.indexOf("[");
		if (br == -1)
			return null;
		String[] parts = new String[2];
		// Example: "event[12]" gives {"event", "12"}; the index text is not evaluated here.
		parts[0] = s.substring(0, br);
		parts[1] = s.substring(br + 1, s.indexOf("]"));
		return parts;
	}

	/** Retrieves a named variable value (event, hp, etc.) or logs an error. */
	private static int getValue(String[] arrayRef)
	{
		String ref = arrayRef[0];
		// The index itself goes through parseIntValue, so it may be a variable, e.g.
		// "event[temp]".
		int index = parseIntValue(arrayRef[1]);
		if (ref.equals("event"))
		{
			return (Config.eventStates[index]);
		}
		if (ref.equals("hp"))
		{
			// "hp" reads the playerUnits array here, while setValue writes "hp" into the heroes
			// array.
			return BattleScreen.playerUnits[index].hp;
		}
		if (ref.equals("emyHp"))
		{
			return BattleScreen.enemyUnits[index].hp;
		}
		// taskItem is matched case-insensitively; the bag lookups return the stored count for that
		// id or 0.
		if (ref.toLowerCase().equals("taskitem"))
		{
			return findRowValue(GameWorld.taskBag, index);
		}
		if (ref.equals("item"))
		{
			return findRowValue(GameWorld.bagList, index);
		}
		if (ref.equals("equip"))
		{
			return findRowValue(GameWorld.equipBag, index);
		}
		if (ref.equals("mp"))
		{
			return GameWorld.heroes[index].mp;
		}
		if (ref.equals("point"))
		{
			return Dialog.flags[GameCanvas.dialog.flagIndex(index)];
		}
		if (ref.equals("level"))
		{
			return GameWorld.heroes[index].level;
		}
		System.out.println("get array value error !!!   " + ref);
		// Unknown names print a message and return Integer.MAX_VALUE instead of throwing.
		return 0x7fffffff;
	}

	public static int findRowValue(Vector rows, int key)
	{
		if (rows == null)
		{
			return 0;
		}
		for (int i = 0; i < rows.size(); i++)
		{
			short[] row = (short[]) rows.elementAt(i);
			if (row[0] == key)
			{
				return row[1];
			}
		}
		return 0;
	}

	/** Assigns a value into a named array variable (event, hp, mp). */
	private void setValue(String[] arrayRef, int value)
	{
		String ref = arrayRef[0];
		int index = parseIntValue(arrayRef[1]);
		if (ref.equals("event"))
		{
			// Event states are stored as bytes, so values outside -128 to 127 wrap; hp and mp are
			// clamped at 0.
			Config.eventStates[index] = (byte)value;
		}
		else if (ref.equals("hp"))
		{
			GameWorld.heroes[index].hp = Math.max(value, 0);
		}
		else if (ref.equals("mp"))
		{
			GameWorld.heroes[index].mp = Math.max(value, 0);
		}
		else
		{
			System.out.println("set array value error !!!    " + ref);
		}
	}

	/** Parses an int, or resolves a variable token if parsing fails. */
	private static int parseIntOrVar(String token)
	{
		String t = token.trim();
		try
		{
			// The untrimmed token is tried as a number first; the trimmed text is used for the
			// name lookups below.
			return Integer.parseInt(token);
		}
		catch (NumberFormatException e)
		{
			String[] arrayRef = parseArrayRef(t);
			if (arrayRef != null)
			{
				return getValue(arrayRef);
			}
			if (t.equals("temp"))
			{
				return Config.tempValue;
			}
			// choice is matched case-insensitively and reads the selected list index.
			if (t.toLowerCase().equals("choice"))
			{
				return GameCanvas.listIndex;
			}
			if (t.equals("battleResult"))
			{
				return BattleScreen.battleResult;
			}
			if (t.equals("money"))
			{
				return GameWorld.gold;
			}
			System.out.println("get int value error !!!     " + t);
			return 0x7fffffff;
		}
	}

	/** Assigns a variable based on array syntax or plain names like temp/cd. */
	private void assignVar(String name, String expression)
	{
		String[] arrayRef = parseArrayRef(name);
		// The expression is evaluated before the target is examined, so names with no handler,
		// such as cd, evaluate it and store nothing.
		int value = evalExpression(expression);
		if (arrayRef != null)
		{
			// name[idx] targets go to setValue, which accepts only event, hp and mp.
			setValue(arrayRef, value);
			return;
		}
		if (name.equals("temp"))
		{
			Config.tempValue = evalExpression(expression);
		}
		else if (name.equals("cd"))
		{
		}
	}

	/** Interpolates <int var>/<str var> placeholders within a message. */
	private String interpolate(String message)
	{
		StringBuffer output = new StringBuffer();
		// Text outside angle brackets is copied; text inside is split on spaces, "int x" inserts
		// parseIntOrVar(x), "str x" inserts resolveString(x), and other kinds insert nothing.
		// Example: "Gold <int money>" with 120 gold gives "Gold 120".
		boolean literal = true;
		StringBuffer expr = new StringBuffer();
		for (int i = 0; i < message.length(); i++)
		{
			char c = message.charAt(i);
			if (c == '<')
			{
				literal = false;
			}
			else if (c == '>')
			{
				literal = true;
				String[] parts = split(expr.toString(), " ");
				if (parts[0].equals("int"))
					output.append(parseIntOrVar(parts[1]));
				else if (parts[0].equals("str"))
					output.append(resolveString(parts[1]));
				expr = new StringBuffer();
			}
			else if (literal)
				output.append(c);
			else
				expr.append(c);
		}
		return output.toString();
	}
}
