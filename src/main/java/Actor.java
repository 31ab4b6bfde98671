/**
 * Moves and animates one on-screen actor, either a player type or an enemy type, by running a
 * queue of packed commands. queueAction adds entries at the back and pushCommand adds them at the
 * front of commandQueue. update advances the animation frame and calls executeCommand, which pops
 * a command when none is running, starts it, and then on each later call checks whether its wait,
 * state or move has finished. planPath breaks a long move into shorter straight or curved pieces,
 * or into a turn sequence, by pushing them ahead of the rest of the queue. setPosition must come
 * before setup, because setup copies the position into the wander and anchor targets.
 */
class Actor 
{
	public int wanderX;
	public int wanderY;
	public int anchorX;
 	public int anchorY;
 	/**
 	 * Holds up to 20 packed commands with the front at index 0; queueTop is the index of the last
 	 * filled slot, and -1 when the queue is empty.
 	 */
 	public long [] commandQueue = new long[20];
 	public int queueTop;
	/**
	 * Packed command being carried out, with 0 meaning none; types 1–6 all have nonzero low bits,
	 * so a packed entry can never be mistaken for 0.
	 */
	public long currentCommand;
	public int commandType;
 	public int argA, argB, argC;
 	/**
 	 * A wait ends once GameCanvas.frameTicks differs from lastTime by more than waitDuration.
 	 */
 	public long lastTime;
    public long waitDuration;
    public boolean active;
    public boolean isPlayer;
    public int type;
    public int action;
    public boolean mirrorX;
	public boolean mirrorY;
	public boolean prevMirrorX;
	public boolean prevMirrorY;
    public int frame;
    public int frameTimer;
    public int dx;
    public int dy;
    public int posX;
    public int posY;
    public int startX;
    public int startY;
    public int endX;
    public int endY;
    public int hitX;
    public int hitY;
    public int frameCount;
    public int width;
    public int height;
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;
    /**
     * moveStep counts from 0 up to duration during a move. resetDuration is the step count used
     * for idle moves, and pendingDuration holds a setMood value that waits for the current move to
     * end, or -1 when there is none.
     */
    public int moveStep;
    public int duration;
    public int baseDuration;
    public int resetDuration;
    public int pendingDuration;
    /**
     * The formulas below treat this mood value as reaching at most 100: higher energy gives
     * shorter moves, faster animation and wider idle wandering.
     */
    public int energy;
    /**
     * Lets idleAction choose random behaviour; queueMove turns it off so nothing random is added
     * once a scripted move drains.
     */
    public boolean enabled;
    
    // w,h per type
    public static final int[] playerSizes = 
    {
		66,46,
		66,58,
		78,54,
    };

    // w,h per type
    public static final int[] enemySizes = 
    {
		24,18,
		26,22,
		30,18,
    };

    // x, y offsets, 15 actions per type
    public static final int[] hitboxOffsets = 
    {
	// type 0
 		-8, 12,
 		-8, 12,
 		-8, 12,
 		-8, 12,
 		-30,-10,
 		-32, 14,
 		-24,14,
 		-24,20,
 		26,-10,
 		28, 12,
 		20,14,
 		22,18,
		 0,0,
		 0,0,
		 0,0,
	// type 1
 		-4,6,
 		-4,6,
 		-4,6,
 		-4,6,
 		-28,-12,
 		-30,6,
 		-28,2,
 		-22,24,
 		26,-14,
 		28,4,
 		22,2,
 		20,22,
		 0,0,
		 0,0,
		 0,0,
	// type 2
		 0,0,
		 0,0,
		 0,0,
		 0,0,
		-34,-16,
		-37,-5,
		-34,-3,
		-35,13,
		35,-17,
		38,-5,
		37,-5,
		34,13,
		 0,0,
		 0,0,
		 0,0,
    };

	/**
	 * Bounds keep the actor's centre at least half its width plus 2 from each side, so width 66
	 * gives minX 35 and maxX playWidth - 35. Players range vertically from height to playHeight -
	 * height, while enemies are held to the top third.
	 */
	public void setup(int type, boolean isPlayer)
	{
		queueTop = -1;
		action = 1;
		this.type = type;
		this.isPlayer = isPlayer;
		frameCount = isPlayer ? 3 : 2;

		width = isPlayer ? playerSizes[(type * 2) + 0] : enemySizes[(type * 2) + 0];
		height = isPlayer ? playerSizes[(type * 2) + 1] : enemySizes[(type * 2) + 1];
		baseDuration = isPlayer ? 30 : 50;

		minX = 2 + (width >> 1);
		minY = height;
		maxX = AquariumScreen.playWidth - minX;
		maxY = isPlayer ? AquariumScreen.playHeight - minY : AquariumScreen.playHeight / 3;

		wanderX = posX;
		wanderY = posY;

		anchorX = posX;
		anchorY = posY;
		active = true;

		frame = 0;
		frameTimer = 0;
		pendingDuration = -1;

		updateHitbox();
	}
	
	public void setPosition(int x, int y)
	{
		posX = x;
		posY = y;
	}

	/**
	 * Duration shrinks as energy grows: a player's base of 30 with energy 40 gives 30 + 60/3 = 50
	 * steps. Types 4–6 all have bit 4 set, so during a move the value is parked in
	 * pendingDuration, and stepMove applies it only after the running interpolation ends.
	 */
	public void setMood(int value)
	{
 	    energy = value;

		if ((commandType & 4) == 4)
			pendingDuration = baseDuration + (100 - energy) / 3;
		else
 	    {
			duration = baseDuration + (100 - energy) / 3;
			resetDuration = duration;
		}
	}

	public void setWanderTarget(int x, int y)
	{
		wanderX = x;
		wanderY = y;
	}

	public void setAnchor(int x, int y)
	{
		anchorX = x;
		anchorY = y;
	}

	/**
	 * Replaces everything queued with a move to (x, y) over 10 steps, followed by the given state.
	 * That state has a wait of 0, so it ends on the first later tick that differs from its start
	 * tick.
	 */
	public void queueMove(int x, int y, int state)
	{
		clearActions();
		setControlled(false);
		queueAction(COMMAND_MOVE, x, y, 10);
		queueAction(COMMAND_STATE, state, 0, 1);
	}
	
	protected static final int
			COMMAND_DELAY   = 1,
			COMMAND_STATE   = 2,
			COMMAND_FLAG    = 3,
			COMMAND_MOVE    = 4,
			COMMAND_EXIT    = 5,
			COMMAND_RETREAT = 6;

	public void clearActions()
	{
		queueTop = -1;
		currentCommand = 0;
		commandType    = 0;
	}

	/**
	 * Appends a move to a point half a width to one side of (x, y). This is normally the side the
	 * actor is already on, but the opposite side when the actor is within one width of that screen
	 * edge. The queued state is 5 or 9 depending on the side, or 6 or 10 with return_home; fast
	 * uses resetDuration steps instead of 10.
	 */
	public void followTo(int x, int y, boolean fast, boolean return_home)
	{
		int state, destination;

		if (posX >= x)
		{
			// right
			if (posX > AquariumScreen.playWidth - width)
			{
				state = return_home ? 10 : 9;
				destination = x - (width >> 1);
			}
			else
			{
				state = return_home ? 6 : 5;
				destination = x + (width >> 1);
			}
		}
		else
		{
			// left
			if (posX < width)
            {
				state = return_home ? 6 : 5;
				destination = x + (width >> 1);
            }
			else
			{
				state = return_home ? 10 : 9;
				destination = x - (width >> 1);
			}
		}

		queueAction(COMMAND_MOVE, destination, y, fast ? resetDuration : 10);			
		queueAction(COMMAND_STATE, state, 0, 1);
	}
	
	// packs command (3 bits), a (10 bits), b (10 bits) and c (8 bits) into one entry
	public void queueAction(int command, int a, int b, int c)
	{
		int x = a, y = b;

		// Once 20 entries are queued, further calls are dropped without notice; targets of
		// move-type commands are clamped to the bounds first.
		if (queueTop < 19)
		{
			switch (command)
			{
				case COMMAND_MOVE:
				case COMMAND_RETREAT:
				case COMMAND_EXIT:
					x = Math.max(minX, Math.min(x, maxX));
					y = Math.max(minY, Math.min(y, maxY));
					break;
			}

			// Example: MOVE to (100, 50) over 10 steps packs as 4 + (100 << 3) + (50 << 13) + (10
			// << 23) = 84296484.
			commandQueue[++queueTop] =
				command | 
				x << 3 | 
				y << 13 |
				c << 23;
		}
	}

	/**
	 * Makes the command run next, ahead of everything queued; the shift moves slots 0–18 up one
	 * place, overwriting slot 19.
	 */
	private void pushCommand(int command, int a, int b, int c)
	{
		int x = a;
		int y = b;

		shiftQueue(commandQueue, 0, 1, 19);

		switch (command)
		{
			case COMMAND_MOVE:
			case COMMAND_RETREAT:
			case COMMAND_EXIT:
				x = Math.max(minX, Math.min(x, maxX));
				y = Math.max(minY, Math.min(y, maxY));
				break;
		}

		commandQueue[0] =
				command |
				x << 3 |
				y << 13 |
				c << 23;

		queueTop ++;
	}

	/**
	 * Each point is pushed to the front, so the queue ends up in reverse push order. For a = 0, b
	 * = 90, steps = 20, max is 4: the end point is pushed first, then angles 20, 40, 60 and 80
	 * (passed to curvePoint as 2, 4, 6, 8). The actor therefore visits 80, 60, 40 and 20, then the
	 * end point, each piece lasting duration / max steps, and at least 5 for the curve points.
	 */
	private void queueArc(int x, int y, int w, int h, int a, int b, int steps)
	{
		int i, max;
		
		max = Math.abs(a - b) / Math.abs(steps);
			
		pushCommand(COMMAND_RETREAT, endX, endY, duration / max);

		i = a;
		
	    do
	    {
	    	i += steps;
			
	    	AquariumScreen.curvePoint(x, y, w, h, i / 10);
	    	pushCommand(COMMAND_RETREAT, 
	    			AquariumScreen.curveX, AquariumScreen.curveY, Math.max(5, duration / max));
	    }
	    while (Math.abs(i - b) > Math.abs(steps));
	}

	/**
	 * Called with (0, 1, 19) to move slots 0–18 up one place, copying from the top down so nothing
	 * is overwritten before it is read. Called with (1, 0, 19) to move slots 1–19 down one place,
	 * copying from the bottom up.
	 */
	private void shiftQueue(long [] commands, int start1, int start2, int count)
	{
		if (start1 < start2)
		{
			for (int i = count; i > 0; i --)
				commands[i + start1] = commands[i - start2];
		}
		else
		{
			for (int i = 0; i < count; i ++)
				commands[i + start2] = commands[i + start1];
		}
	}

	/**
	 * Slot 19 keeps its old value after the shift, but it lies beyond queueTop.
	 */
	private long popCommand()
	{
		long value = commandQueue[0];

		shiftQueue(commandQueue, 1, 0, 19);

		queueTop --;

		return value;
	}

	/**
	 * A command is started and checked in the same call, so a move begins interpolating on the
	 * frame it is popped. When the starter finishes at once, as applyFlag does or planPath does
	 * when it splits the move, currentCommand is 0 and the re-read type is 0. Nothing more then
	 * runs until the next update pops the first pushed piece.
	 */
	private void executeCommand()
	{
		if ((queueTop != -1) && (currentCommand == 0))
		{
			currentCommand = popCommand();

			commandType = (int) (currentCommand & 7);
			argA = (int) ((currentCommand >> 3) & 1023);
			argB = (int) ((currentCommand >> 13) & 1023);
			argC = (int) ((currentCommand >> 23) & 255);

	 		switch (commandType)
			{
				case COMMAND_DELAY:
					startWait();
				break;
				case COMMAND_STATE:
					startState();
				break;
				case COMMAND_FLAG:
					applyFlag();
				break;
				case COMMAND_MOVE:
					planPath();
				break;
				case COMMAND_EXIT:
					planPath();
				break;
 				case COMMAND_RETREAT:
					planPath();
				break;
			}

		}
		else
			if (currentCommand == 0)
			{
				// Anything idleAction queues here is popped on the next update.
				idleAction();			
				return;
			}

	 	commandType = (int) (currentCommand & 7);
		
		// check state's wait/continue conditions
 		switch (commandType)
		{
			case COMMAND_DELAY:
				checkWait();
			break;
			case COMMAND_STATE:
				checkWaitReset();
			break;
			case COMMAND_MOVE:
			case COMMAND_EXIT:
 			case COMMAND_RETREAT:
				stepMove();
			break;
		}
	}

	/**
	 * Sets up interpolation from the current position to (argA, argB) over argC steps, and picks
	 * an action from the direction and from ratio = |dx|*100/|dy|. Example: from (100, 100) to
	 * (200, 150), dx = -100 and dy = -50, so ratio is 200; moving right and down with ratio ≥ 180
	 * gives action 9.
	 */
	private void planPath()
	{
		int startAngle, endAngle, angleStep, steps, ratio;

		moveStep = 0;

		startX = posX;
		startY = posY;
		
		endX = argA;
		endY = argB;
		duration = argC;

		dx = startX - endX;
		dy = startY - endY;
		
		// steps counts how many body heights and widths the trip spans: for a 66×46 actor on the
		// move above, 50/46 + 100/66 = 2. ratio is 0 when there is no vertical movement.
		steps = Math.abs(dy) / height + Math.abs(dx) / width;
		ratio = dy == 0 ? 0 : Math.abs(dx) * 100 / Math.abs(dy);
		
		prevMirrorX = mirrorX;
		prevMirrorY = mirrorY;
 
			if ((startX < endX) && (startY < endY))
			{
				if (ratio < 20)
					action = 11;
				else
					if ((ratio >= 20) && (ratio < 180))
						action = 11;
					else
						if (ratio >= 180)
							action = 9;
			}
			else
			if ((startX < endX) && (startY >= endY))
			{
				if (ratio < 20)
					action = 9;
				else
					if ((ratio >= 20) && (ratio < 180))
						action = 8;
					else
						if (ratio >= 180)
							action = 9;
			}
			else
			if ((startX == endX) && (startY < endY))
			{
				if (ratio < 20)
					action = mirrorX ? 7 : 11;
				else
					if ((ratio >= 20) && (ratio < 180))
						action = mirrorX ? 7 : 11;
					else
						if (ratio >= 180)
							action = mirrorX ? 5 : 9;
			}
			else
			if ((startX == endX) && (startY >= endY))
			{
				if (ratio < 20)
					action = mirrorX ? 5 : 9;
				else
					if ((ratio >= 20) && (ratio < 180))
						action = mirrorX ? 4 : 8;
					else
						if (ratio >= 180)
							action = mirrorX ? 5 : 9;
			}
			else
			if ((startX > endX) && (startY < endY))
			{
				if (ratio < 20)
					action = 7;
				else
					if ((ratio >= 20) && (ratio < 180))
						action = 7;
					else
						if (ratio >= 180)
							action = 5;
			}
			else
			if ((startX > endX) && (startY >= endY))
			{
				if (ratio < 20)
					action = 5;
				else
					if ((ratio >= 20) && (ratio < 180))
						action = 4;
					else
						if (ratio >= 180)
							action = 5;
			}
		
			updateHitbox();

			// go or turn back
		if ((commandType != COMMAND_EXIT) && 
				(mirrorX == prevMirrorY) && 
				(mirrorY == prevMirrorX))
		{
			// The three pushes run in reverse order: action 12 or 13 plays for a wait of 50, then
			// action 0 for 50, and then the move is redone as an EXIT, which skips this branch.
			frame = 0;
			action = mirrorX ? 12 : 13;
			updateHitbox();
			
			pushCommand(COMMAND_EXIT, argA, argB, argC);

			pushCommand(COMMAND_STATE, 0, 50, 1);
			
			if (mirrorX)
				pushCommand(COMMAND_STATE, 12, 50, 1);
			else
				pushCommand(COMMAND_STATE, 13, 50, 1);

			currentCommand = 0;
		}
		else if ((commandType != COMMAND_RETREAT) && (steps > 0))
		{
				// The end point is pushed first with the full duration, then the points i/steps of
				// the way for i = steps-1 down to 1. Because each push goes to the front, they run
				// from i = 1 through to the end, and each intermediate piece gets duration/steps.
				if (Math.abs(dx) < width)
				{
					startAngle = 0;
					endAngle = 0;
					pushCommand(COMMAND_RETREAT, endX, endY, duration);
					
					for (int i = steps - 1; i >= 1; i --)
						pushCommand(COMMAND_RETREAT, 
								startX - (dx * i / steps), 
								startY - (dy * i / steps), duration / steps);
				}
				else // идем полукругом
				{
					// Start and end angles are picked from the direction quadrant, 90 apart, with
					// a step of 20 toward the end; AquariumScreen.curvePoint computes the points
					// from (startX, endY) and the sizes |dx| and |dy|.
					if (startX < endX)
				
						if (startY < endY)
						{
							startAngle = 360;
							endAngle = 270;
							angleStep = -20;
						}
						else
						{
							startAngle = 0;
							endAngle = 90;
							angleStep = 20;
						}
				else		
						if (startY < endY)
						{
							startAngle = 180;
							endAngle = 270;
							angleStep = 20;
						}
						else
						{
							startAngle = 180;
							endAngle = 90;
							angleStep = -20;
						}
		            			            
			        queueArc(startX, endY, Math.abs(dx), Math.abs(dy), startAngle, endAngle, angleStep);
				}

			    currentCommand = 0;
			}
	}


	/**
	 * A DELAY uses argA as the wait and argB as the unit flag, so idleAction's (dice, 2) waits
	 * dice × 1000.
	 */
	private void startWait()
	{
		lastTime = GameCanvas.frameTicks;
		setWaitDuration(argA, argB);        
	}

	/**
	 * A STATE restarts action argA from frame 0 and waits argB, with argC as the unit flag.
	 */
	private void startState()
	{
		lastTime = GameCanvas.frameTicks;

		action = argA;
		frame = 0;

		setWaitDuration(argB, argC);        
	}

	// flag 2 means the value is given in seconds
	private void setWaitDuration(int a, int flag)
	{
		 if (flag == 2)
	        {
	            waitDuration = a * 1000;
	        }
	        else
	        {
	            waitDuration = a;        
	        }
	}

	private void applyFlag()
	{
	    switch (argA) 
	    {
	        // Flag values 4 and 5 switch the actor on and off; any other value goes to
	        // AquariumScreen.onEvent.
	        case COMMAND_MOVE:
	            active = true;
	            break;
	        case COMMAND_EXIT:
	            active = false;
	            break;
	        default: 
				AquariumScreen.onEvent(argA, argB);
               break;
	     }
		 
		 currentCommand = 0;
	}

	/**
	 * Interpolates in a straight line: with dx = -100 and duration 10, step 3 puts posX at startX
	 * + 30. With duration 0 the first call snaps straight to the end, so no division by zero
	 * happens.
	 */
	private void stepMove()
	{
		if (moveStep < duration)
		{
			posX = startX - (dx * moveStep / duration);
			posY = startY - (dy * moveStep / duration);
			moveStep ++;
		}
		else
		{
			posX = endX;
			posY = endY;
			currentCommand = 0;
			
			// A duration deferred by setMood takes effect only once the move is finished.
			if (pendingDuration != -1)
			{
				duration = pendingDuration;
				resetDuration = pendingDuration;
				pendingDuration = -1;
			}
		}

		updateHitbox();
	}

	private void checkWait()
	{
		// The absolute difference ends the wait even if frameTicks moves backwards.
		if (Math.abs(GameCanvas.frameTicks - lastTime) > waitDuration)
			currentCommand = 0;
	}

	/**
	 * When a state with action 1 to 3 ends, all four mirror flags are cleared, so the next
	 * planPath compares against cleared values.
	 */
	private void checkWaitReset()
	{
			updateHitbox();
		if (Math.abs(GameCanvas.frameTicks - lastTime) > waitDuration)
		{
			if ((action >= 1) && (action <= 3))
			{
					mirrorX = false;
					mirrorY = false;
					prevMirrorX = false;
					prevMirrorY = false;
			}

			currentCommand = 0;
		}
	}

	/**
	 * Picks one of five behaviours from dice2: a jitter of -19..20 per axis, a wider jump sized to
	 * the bounds, a 1–3 second delay, a trip to the wander or anchor target, or dice vertical
	 * bobs. Offsets are scaled by (10 + energy)/110, so energy 100 keeps them whole and energy 0
	 * cuts them to about a tenth.
	 */
	private void idleAction()
	{
		int dice, dice2, i, max;
		
		if (!enabled || !active)
			return;

		if (queueTop <= -1)
		{
			dice = 1 + ((AquariumScreen.random.nextInt() & 0xff) % 3);
			
			dice2 = (AquariumScreen.random.nextInt() & 0xff) % 5;

			switch (dice2)
			{
			case 0:
					queueAction(COMMAND_MOVE, posX + ((20 - Math.abs(AquariumScreen.random.nextInt()) % 40) * (10 + energy) / 110), posY + ((20 - Math.abs(AquariumScreen.random.nextInt()) % 40) * (10 + energy) / 110), resetDuration);
			break;
			case 1:
					queueAction(COMMAND_MOVE, posX + (((maxX - minX >> 1) - Math.abs(AquariumScreen.random.nextInt()) % (maxX - minX)) * (10 + energy) / 110), posY + (((maxY - minY >> 1) - Math.abs(AquariumScreen.random.nextInt()) % (maxY - minY)) * (10 + energy) / 110), resetDuration);
			break;
			case 2:
					queueAction(COMMAND_DELAY, dice, 2, 0);
				break;
				case 3:
					
					if (energy >= 50)
					{
						if (!isPlayer)
							queueAction(COMMAND_MOVE, wanderX, wanderY, resetDuration);
						else
						{
							// Players then queue flag 3 at the wander target, or flag 2 at the
							// anchor, and both go to AquariumScreen.onEvent; the anchor flag is
							// skipped while pendingMode is 2.
							dice = (AquariumScreen.random.nextInt() & 0xff) % 2;
							
							if (dice == 0)
							{
								queueAction(COMMAND_MOVE, wanderX, wanderY, resetDuration);
								queueAction(COMMAND_FLAG, 3, 0, 0);
							}
							else
							{
								queueAction(COMMAND_MOVE, anchorX, anchorY, resetDuration);
								
								if (AquariumScreen.pendingMode != 2)
									queueAction(COMMAND_FLAG, 2, 0, 0);
							}
						}
					}
				break;
				case 4:
					// Targets alternate between posY-2 and posY+2, measured from the position at
					// queue time.
					for (i = 0; i < dice; i++)
					{
						dice2 = i % 2 == 0 ? -2 : 2;
						queueAction(COMMAND_MOVE, posX, posY + dice2, resetDuration);
					}
				break;
			}																			
		}
	}
	
	/**
	 * The frame advances when frameTimer exceeds 3 + (100 - energy)/20, which is every 4 calls at
	 * energy 100 and every 8 at energy 0. For type 2, action 3 cycles a three-frame actor through
	 * frames 1 and 2, skipping 0; actions outside 0–11 hold frame 0.
	 */
	public void update()
	{
		if (frameTimer > (3 + (100-energy) / 20))
		{
			switch(action)
			{
				case 0:
				case 1:
				case 2:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
 		   	frame = (frame + 1) % frameCount;
			break;
				case 3:
					if (type == 2)
					frame = 1 + frame % (frameCount - 1);
					else
 		   	frame = (frame + 1) % frameCount;
				break;
				default:
					frame = 0;
				break;
			} 

 			frameTimer = 0;
		}

		frameTimer ++;
		
		executeCommand();
	}

	public boolean isBusy()
	{
		return queueTop >= 0 || currentCommand != 0;
	}

	/**
	 * Enabling also runs idleAction once right away.
	 */
	public void setControlled(boolean value)
	{
		enabled = value;

		if (value)
			idleAction();
	}

	/**
	 * Uses a strict square test with half-size 2 + extra around the hit point, which updateHitbox
	 * moves only for players.
	 */
	public boolean isNear(int x, int y, int extra)
	{
        return Math.abs(hitX - x) < (2 + extra) && Math.abs(hitY - y) < (2 + extra);
	}

	/**
	 * For players the offset pair is read at index type*15 + action, so type 1 with action 4 reads
	 * pair 19, (-28, -12). Actions 4–11 also set the mirror flags from bits 4 and 8: action 5 sets
	 * only mirrorX, and action 9 only mirrorY.
	 */
	public void updateHitbox() 
	{
		int x, y;

		if (isPlayer)
		{
			x = type * 15 + action;
			hitX = posX + hitboxOffsets[(x * 2) + 0];
			hitY = posY + hitboxOffsets[(x * 2) + 1];
		}			
		
				 
		if ((action >= 4) && (action <= 11))
		{
			mirrorX = (action & 4) != 0;
			mirrorY = (action & 8) != 0;
		}
	}
	
	       
}
