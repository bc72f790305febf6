/*
 * Runs one controllable unit on a tile map: it moves in fixed-point coordinates, walks through a
 * numbered state machine that usually advances when an animation finishes, tests tiles and game
 * objects for collisions, triggers pickups, messages and blasts, and draws itself. Each frame
 * update() eases health toward morale, then runs updateState, updateTriggers and
 * checkInteractions, in that order. steer() turns direction input into a proposed move or an aim
 * change, and think() turns the action button into a new state from pendingCommand or the actor's
 * actionMap entry. paint() sets animationDone, which updateState reads on the next frame. Static
 * fields (unlocked, pendingMessage, triggerStep and the moving flags) are shared by every actor,
 * and save/load persist position, health, ammo and two states.
 */
package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

import game.playw.commandos.Mid;

public final class Actor
  extends Entity
{
  /**
   * Chosen by type in spawnAt. paint swaps it to Game.catSprite for type 2 once unlocked[2][1] is
   * set.
   */
  public AnimatedSprite sprite = null;
  /**
   * Like most four-entry tables below, indexed by direction (0 moves +y, 1 moves -y, 2 moves -x, 3
   * moves +x, per advance) and holding a motion or frame id for setMotion or the sprite-sheet draw
   * calls.
   */
  public static final byte[] idleFrames = {
	  0, 1, 2, 2
	};
  public static final byte[] walkFrames = {
	  3, 4, 5, 5
	};
  public static final byte[] attackFrames = {
	  6, 7, 8, 8
	};
  public static final byte[] hitFrames = {
	  12, 13, 14, 14
	};
  public static final byte[] deadFrames = {
	  15, 16, 17, 17
	};
  public static final byte[] shootFrames = {
	  9, 10, 11, 11
	};
  /**
   * Indexed by type first, then direction, through spriteSize(). updateState uses it as the still
   * frame when the actor leaves state 4 for state 6.
   */
  public static final short[][] spriteSizes = {
	  {

		  68, 130, 100, 100
		}, 
		  {

		  67, 129, 99, 99
		}, 
		  {

		  67, 129, 99, 99
		}, 
		  {

		  67, 129, 99, 99
		}
		
		};
  /**
   * Still frame drawn by drawBody in state 6, picked by direction.
   */
  public static final short[] widths = {
	  32, 43, 38, 38
	};
  /**
   * Unlike its neighbours, indexed by type, not direction. It gives the still motion used whenever
   * an actor enters state 8, except a type 2 actor with unlocked[2][1] set, which uses 174.
   */
  public static final short[] catchDelays = {
	  155, 165, 179, 190
	};
  public static final int[] alertFrames = {
	  200, 209, 193, 193
	};
  public static final int[] fireFrames = {
	  208, 214, 196, 196
	};
  public static final int[] reloadFrames = {
	  58, 62, 53, 53
	};
  public static final byte[] runFrames = {
	  26, 27, 28, 28
	};
  public static final byte[] jumpFrames = {
	  29, 30, 31, 31
	};
  public static final byte[] climbFrames = {
	  24, 25, 26, 26
	};
  public static final byte[] fallFrames = {
	  20, 21, 22, 22
	};
  public static final byte[] pushFrames = {
	  27, 28, 29, 29
	};
  public static final int[] stunFrames = {
	  154, 157, 151, 151
	};
  public static final int[] bombFrames = {
	  77, 79, 75, 75
	};
  public static final int[] swimFrames = {
	  20, 21, 22, 22
	};
  public static final byte[] ladderFrames = {
	  0, 9, 34, 34
	};
  public static final byte[] wallFrames = {
	  20, 23, 26, 26
	};
  public static final byte[] ropeFrames = {
	  21, 24, 27, 27
	};
  public static final byte[] doorFrames = {
	  22, 25, 28, 28
	};
  
  /**
   * Column into this actor's actionMap row. It picks the action code that think switches on, and
   * code 5 also changes what the bounds getters return.
   */
  public int actionIndex;
  /**
   * Kept in step with unlocked[type][typeIndex[type]], which addAmmo, useAmmo and load set to
   * match ammo > 0.
   */
  public byte ammo = 0;
  /**
   * For each type, the column of unlocked that mirrors whether that type has ammo left. For
   * example, type 0 uses column 2 and type 1 uses column 1.
   */
  private static final byte[] typeIndex = {
	  2, 1, 2, 1
	};
  /**
   * Upper cap applied by addAmmo. For example, a type 0 actor holding 3 stays at 3.
   */
  private static final byte[] maxAmmo = {
	  3, 5, 5, 5
	};
  /**
   * Ammo given by reset. Every entry is positive, so reset can set the ammo flag true outright.
   */
  private static final byte[] startAmmo = {
	  3, 5, 5, 1
	};
  /**
   * One row of action codes per type, with rows of 4, 2, 3 and 3 entries. think handles codes 0,
   * 1, 2, 4, 5, 7, 9, 10 and 12.
   */
  public static final byte[][] actionMap = {
	  { 0, 1, 2, 4 }, { 0, 5 }, { 0, 10, 12 }, { 0, 7, 9 }
	};
  /**
   * Static, so all actors of one type share these flags. Column typeIndex[type] tracks ammo.
   * Column 1 of row 2 switches a type 2 actor to the alternate Tables motions and catSprite, and
   * state 32 sets column 1 for the acting type.
   */
  public static boolean[][] unlocked = {
	  { true, true, true, true }, { true, true }, { true, false, true }, { true, true, true }
	};
  public byte type;
  /**
   * Two ints, message id and a countdown in milliseconds. It is null when nothing is queued.
   */
  public static int[] pendingMessage = null;
  /**
   * Counts pickups whose payload[5] is not -1. onPickup activates the first kind 3 entity whose
   * payload[5] equals the new count.
   */
  public static int triggerStep = 0;
  public boolean inCover = false;
  /**
   * 0 means none, 1 means walk to coverX (set by moveStep) and 2 means act on target (set by
   * hasNearbyTrigger). think consumes it only in state 0, and drawEffect shows it as a prompt.
   */
  public byte pendingCommand = 0;
  public GameObject target;
  public byte direction;
  /**
   * Transform passed to every draw call. setDirection makes it 2 for direction 3 and 0 otherwise.
   */
  private byte directionTurn;
  /**
   * Shown value that update moves 5 per frame toward morale. damage changes morale, not health.
   */
  public byte health;
  private byte morale;
  /**
   * Icon frame drawn by drawEffect for 800 ms after effectTime. -1 means no icon.
   */
  private int effectId;
  private long effectTime;
  /**
   * Proposed position in fixed point (pixel << 10). advance sets it, and updateState commits it
   * with setX/setY only when moveStep finds no block. Example: 1024 equals one pixel.
   */
  public int moveX;
  public int moveY;
  /**
   * Aim point in pixels while in state 29, clamped by steer. chooseAction sets both to -1 for any
   * other action.
   */
  public int targetX;
  public int targetY;
  public int aimAngle;
  /**
   * Set true when aiming starts and after state 30 ends. It is set false when a shot finds nothing
   * on its line.
   */
  public boolean arrived;
  /**
   * Hit box drawn only by the debug overlay, through getHitLeft/getHitTop.
   */
  public int hitOffset;
  public int hitWidth;
  public int hitHeight;
  /**
   * Slide flags used only for Game.controlledActor. updateMovement sets one of them to slide
   * around a corner, and resetStealth clears all of them.
   */
  public static boolean movingLeft = false;
  public static boolean movingRight = false;
  public static boolean movingUp = false;
  public static boolean movingDown = false;
  /**
   * True while a slide started by updateMovement is running. moveStep skips returning to rest
   * during the slide.
   */
  public static boolean stepping = false;
  /**
   * Centre x of the cover cell found by moveStep, which state 24 walks to.
   */
  public int coverX = 0;
  /**
   * State handed to tryStep for arrival. think sets it to 7, the same state updateState then sets.
   */
  public byte coverTimer = 0;
  
  /**
   * Writes x and y as ints, then health and ammo as bytes, then one state byte. load must read
   * back in exactly this order.
   */
  public final void save(DataOutputStream stream)
  {
    try
    {
      stream.writeInt(getX());
      stream.writeInt(getY());
      stream.writeByte(this.health);
      stream.writeByte(this.ammo);
      // Only states 8 and 11 survive a save. Every other state is stored as 0, so loading puts the
      // actor in state 0.
      if ((this.state == 8) || (this.state == 11))
      {
        stream.writeByte(this.state);
        return;
      }
      stream.writeByte(0);
      return;
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
  }
  
  /**
   * Reads the layout written by save. It rebuilds values that are not stored, such as morale, the
   * shared ammo flag and the motion for states 8 and 11.
   */
  public final void load(DataInputStream stream)
  {
    try
    {
      setX(stream.readInt());
      setY(stream.readInt());
      // Aligns the proposed position with the loaded one, so the first movement step does not jump
      // back to an old spot.
      this.moveX = this.fixedX;
      this.moveY = this.fixedY;
      this.health = stream.readByte();
      // With morale equal to health, update's easing leaves the loaded health alone.
      this.morale = this.health;
      this.ammo = stream.readByte();
      // The flag is static, so loading one actor updates it for every actor of the same type.
      unlocked[this.type][typeIndex[this.type]] = this.ammo > 0;
      setState(stream.readByte(), TileMap.currentTime());
      // Motion is not saved, so the two restorable states get the same motion updateState gives
      // them when entered normally.
      if (this.state == 8)
      {
        if ((this.type == 2) && (unlocked[2][1]))
        {
          setMotion((byte)1, 174, false);
          return;
        }
        setMotion((byte)1, catchDelays[this.type], false);
        return;
      }
      if (this.state == 11) {
        setMotion((byte)0, 24, true);
      }
      return;
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
  }
  
  /**
   * Converts pixel coordinates to fixed point and sets up the hit box and sprite. Example: x = 100
   * gives fixedX = 102400. Types 0, 1 and 2 get their own sprites, and any other type gets
   * ghostSprite.
   */
  public final void spawnAt(int x, int y)
  {
    this.fixedX = (x << 10);
    this.fixedY = (y << 10);
    this.moveX = this.fixedX;
    this.moveY = this.fixedY;
    this.hitOffset = 5;
    this.hitWidth = 30;
    this.hitHeight = 25;
    this.looping = true;
    // Clears any leftover icon from drawEffect.
    setEffect(-1, 0L);
    if (this.type == 0)
    {
      this.sprite = Game.greenSprite;
      return;
    }
    if (this.type == 1)
    {
      this.sprite = Game.blueSprite;
      return;
    }
    if (this.type == 2)
    {
      // Type 2 uses dogSprite until unlocked[2][1] is set, then catSprite.
      if (!unlocked[2][1])
      {
        this.sprite = Game.dogSprite;
        return;
      }
      this.sprite = Game.catSprite;
      return;
    }
    this.sprite = Game.ghostSprite;
  }
  
  /**
   * Returns the type-and-direction entry of spriteSizes, used as a motion id in state 4.
   */
  private short spriteSize()
  {
    return spriteSizes[this.type][this.direction];
  }
  
  private void setEffect(int id, long time)
  {
    this.effectId = id;
    this.effectTime = time;
  }
  
  /**
   * Left edge of the debug hit box, centred on x. Example: x = 100 and hitWidth 30 give 85.
   */
  private int getHitLeft()
  {
    return getX() - (this.hitWidth >> 1);
  }
  
  private int getHitTop()
  {
    return getTop() + this.hitOffset;
  }
  
  public final int getWidth()
  {
	  return width;
  }
  
  public final int getHeight()
  {
	  return height;
  }
  
  /**
   * type must be 0 to 3, because the per-type tables have four rows.
   */
  public Actor(byte type)
  {
    this.type = type;
    reset();
  }
  
  /**
   * Sets body size, full health and morale, start direction and start ammo. The final
   * updateAnimation returns at once if state is already 0.
   */
  private void reset()
  {
	  width = 20;
	  height = 35;
    this.health = 100;
    this.morale = 100;
    this.direction = Game.startDirections[Game.startIndex];
    this.ammo = startAmmo[this.type];
    // Every startAmmo entry is above 0, so the shared ammo flag starts true.
    unlocked[this.type][typeIndex[this.type]] = true;
    Game.missionBusy = false;
    this.boxWidth = 25;
    this.boxHeight = 8;
    updateAnimation();
  }
  
  /**
   * Adds one round up to maxAmmo and marks the type as armed.
   */
  private void addAmmo()
  {
    this.ammo = ((byte)Math.min(this.ammo + 1, maxAmmo[this.type]));
    unlocked[this.type][typeIndex[this.type]] = true;
  }
  
  /**
   * Removes one round. The shared flag becomes false once ammo reaches 0.
   */
  private void useAmmo()
  {
    this.ammo = ((byte)(this.ammo - 1));
    unlocked[this.type][typeIndex[this.type]] = this.ammo > 0;
  }
  
  /**
   * Reads the shared per-type flag, not this actor's ammo byte. Another actor of the same type
   * spending its last round makes this false.
   */
  public final boolean hasAmmo()
  {
    return unlocked[this.type][typeIndex[this.type]];
  }
  
  /**
   * Returns the actor to its resting pose for the current situation. States 17, 22 and 30 drop
   * back to their holding states 16, 21 and 29 with a still frame, and state 0 is left unchanged.
   * Otherwise type 1 goes through chooseAction, which may enter aiming, and the other types go
   * idle with a looping motion.
   */
  public final void updateAnimation()
  {
    if (this.state == 17)
    {
      setState((byte)16, TileMap.currentTime());
      setMotion((byte)1, fireFrames[this.direction], false);
    }
    else
    {
       if (this.state == 22)
      {
        setState((byte)21, TileMap.currentTime());
        setMotion((byte)1, alertFrames[this.direction], false);
      }
      else
      {
        if (this.state == 30)
        {
          setState((byte)29, TileMap.currentTime());
          setMotion((byte)1, stunFrames[this.direction], true);
        }
        else
        {
          if (this.state == 0) {
        	  return;  
          }
            
          // Type 1 needs chooseAction so that an actor whose action code is 5 comes to rest in aim
          // state 29, not idle.
          if (this.type == 1)
          {
            chooseAction();
          }
          else
          {
            if ((this.type == 2) && (unlocked[2][1])) {
              setState((byte)0, TileMap.currentTime());
              setMotion((byte)0, Tables.altIdle[this.direction], true);
            } else {
              setState((byte)0, TileMap.currentTime());
              setMotion((byte)0, idleFrames[this.direction], true);
            }
          }
        }
      }
    }
  }
  
  /**
   * Keeps directionTurn consistent with direction. Code that writes direction directly, as think
   * does, leaves directionTurn unchanged.
   */
  public final void setDirection(byte direction)
  {
    this.direction = direction;
    this.directionTurn = 0;
    if (this.direction == 3) {
      this.directionTurn = 2;
    }
  }
  
  /**
   * amount is added to morale, so a negative value hurts. Nothing happens while Game.quietMode[1]
   * is set. Morale at or below 0 is clamped to 0 and starts state 4; otherwise sound 0 plays.
   * Example: morale 100 and amount -100 give 0, which starts state 4.
   */
  public final void damage(byte amount)
  {
    if (!Game.quietMode[1])
    {
      this.morale += amount;
      if (this.morale > 100) {
        this.morale = 100;
      }
      if (this.morale <= 0)
      {
        this.morale = 0;
        setState((byte)4, TileMap.currentTime());
        if ((this.type == 2) && (unlocked[2][1])) {
          setMotion((byte)0, Tables.altDead[this.direction], false);
        } else {
          setMotion((byte)0, shootFrames[this.direction], false);
        }
      }
      else
      {
        Game.playSound(0);
      }
    }
  }
  
  /**
   * Health steps 5 per call toward morale. Example: health 100 and morale 0 reach 0 after 20
   * calls. The state machine runs before object checks, so pickups see this frame's state.
   */
  public final void update(long now, boolean flag)
  {
    if (this.health > this.morale) {
      this.health = ((byte)Math.max(this.morale, this.health - 5));
    } else if (this.health < this.morale) {
      this.health = ((byte)Math.min(this.morale, this.health + 5));
    }
    updateState(now);
    updateTriggers();
    checkInteractions(now);
  }
  
  /**
   * First counts down and then shows the queued message, then scans the active objects that react
   * to this actor's position. Example: a delay of 400 falls by 40 per call to -40 on the 11th
   * call, and the message shows on the 12th.
   */
  private void checkInteractions(long now)
  {
    int j;
    if (pendingMessage != null) {
      if (pendingMessage[1] >= 0)
      {
        pendingMessage[1] -= 40;
      }
      else if (pendingMessage[0] != -1)
      {
        Game.pendingX = -1;
        Game.pendingY = -1;
        // In mode 5 the message opens a modal box. Unless phase is 6, every actor is first
        // returned to rest with its proposed position snapped to its real one, so no half-finished
        // move resumes afterwards.
        if (Game.mode == 5)
        {
          if (Game.phase != 6) {
            for (j = 0; j < Game.actors.length; j++)
            {
              Game.actors[j].updateAnimation();
              Game.actors[j].moveX = Game.actors[j].fixedX;
              Game.actors[j].moveY = Game.actors[j].fixedY;
            }
          }
          Game.clearSelection();
          // Message ids are offset by 67 in mode 5 and by 101 otherwise, into Game.texts.
          MessageBox.run(5, 4, Game.texts[(pendingMessage[0] + 67)].toCharArray(), "".toCharArray(), Game.textPalette, Mid.canvas, 1);
          pendingMessage = null;
          Game.phase++;
        }
        else
        {
          Game.showText(Game.texts[(pendingMessage[0] + 101)]);
          pendingMessage = null;
        }
      }
    }
    GameObject object;
    if (Game.objects != null) {
      for (j = 0; j < Game.objects.size(); j++)
      {
        object = (GameObject)Game.objects.elementAt(j);
        if (!object.active) {
        	continue;
        }
        // Kind 3 objects are triggers split by subKind, and kind 6 objects are blast areas that
        // fire once.
        switch (object.kind)
        {
        case 3: 
          switch (object.subKind)
          {
          case 1: 
            // subKind 1 fires when the actor stands on it and checkStep accepts the actor.
            // payload[7], when non-zero, names a mission item whose area is applied as well.
            if ((inRange(object, this)) && (checkStep(object)))
            {
              if (object.payload[7] != 0) {
                applyArea(findMissionItem(object.payload[7]), now, 0, true);
              }
              queueMessage(object.payload[6], 400);
              onPickup(object);
            }
            break;
          case 2: 
            // subKinds 2 and 3 also require the actor to be in the state that payload[3] selects,
            // through matchesType2 or matchesType3.
            if ((inRange(object, this)) && (checkStep(object)) && (matchesType2(object, this)))
            {
              queueMessage(object.payload[6], 4000);
              onPickup(object);
            }
            break;
          case 3: 
            if ((inRange(object, this)) && (checkStep(object)) && (matchesType3(object, this)))
            {
              queueMessage(object.payload[6], 4000);
              onPickup(object);
            }
            break;
          case 5: 
            // subKind 5 ignores this actor's position. It fires while the timer is armed and the
            // object overlaps an active area of type 2.
            if ((Game.timerArmed) && (hitsAnyBox(object.getX(), object.getY(), object.getWidth(), object.getHeight(), object.kind)))
            {
              if (object.payload[7] != 0) {
                applyArea(findMissionItem(object.payload[7]), now, 0, true);
              }
              queueMessage(object.payload[6], 2000);
              onPickup(object);
            }
            break;
          case 6: 
            if ((inRange(object, this)) && (checkStep(object)))
            {
              object.active = false;
              TileMap.winMission();
            }
            break;
          }
          break;
        case 6: 
          // extraData[0] of 0 makes applyArea blast the tiles. Setting active false keeps the area
          // from firing again.
          if ((Game.timerArmed) && (object.active) && (object.extraData[0] == 0) && (hitsAnyBox(object.getX(), object.getY(), object.getWidth(), object.getHeight(), object.kind)))
          {
            applyArea(object, now, 0, true);
            object.active = false;
          }
          break;
        }
      }
    }
  }
  
  /**
   * Linear scan for the first entity of kind 6 whose extraData[1] equals id. Returns null when
   * none match.
   */
  public static GameObject findMissionItem(byte id)
  {
    for (int i = 0; i < Game.entities.length; i++) {
      if ((Game.entities[i].kind == 6) && (Game.entities[i].extraData[1] == id)) {
        return Game.entities[i];
      }
    }
    return null;
  }
  
  /**
   * Every tile the object's bounds cover is either handed to Game.blastCell or cleared, depending on
   * params[0]. The return value is always false.
   */
  public static boolean applyArea(GameObject object, long now, int value, boolean flag)
  {
    // The row and column ranges decide how many cells are visited. Each cell's position is the
    // object's own x/y plus whole tile steps, not a tile-aligned coordinate.
    int top = TileMap.toRow(object.getY());
    int left = TileMap.toCol(object.getX());
    int bottom = TileMap.toRow(object.getY() + object.getHeight() - 1);
    int right = TileMap.toCol(object.getX() + object.getWidth() - 1);
    for (int col = 0; col < right - left + 1; col++) {
      for (int row = 0; row < bottom - top + 1; row++)
      {
        int x = object.getX() + col * Game.tileInfo.tileWidth;
        int y = object.getY() + row * Game.tileInfo.tileHeight;
        byte cellWidth = Game.tileInfo.tileWidth;
        byte cellHeight = Game.tileInfo.tileHeight;
        if (object.extraData[0] == 0) {
          Game.blastCell(now, x, y, cellWidth, cellHeight, flag, value);
        } else {
          TileMap.clearCell(x, y);
        }
      }
    }
    return false;
  }
  
  /**
   * Only areas whose element 8 is 2 count, and elements 2 to 5 hold their x, y, width and height.
   * For kind 5 the test box is 48 px wide, centred on x, and runs from height+10 above y to 10
   * below it. Example: x 100, y 200, height 30 gives box (76, 160, 48, 50).
   */
  public static boolean hitsAnyBox(int x, int y, int width, int height, byte kind)
  {
    if (Game.activeAreas != null) {
      for (int i = 0; i < Game.activeAreas.size(); i++)
      {
        long[] area = (long[])Game.activeAreas.elementAt(i);
        if (area[8] == 2L)
        {
          int areaX = (int)area[2];
          int areaY = (int)area[3];
          int areaWidth = (int)area[4];
          int areaHeight = (int)area[5];
          int boxX;
          int boxY;
          int boxW;
          int boxH;
          if (kind == 5)
          {
            boxX = x - 24;
            boxY = y - height - 10;
            boxW = 48;
            boxH = height + 20;
          }
          else
          {
            boxX = x;
            boxY = y;
            boxW = width;
            boxH = height;
          }
          if (Validator.overlaps(areaX, areaY, areaWidth, areaHeight, boxX, boxY, boxW, boxH)) {
            return true;
          }
        }
      }
    }
    return false;
  }
  
  /**
   * Tests a 20 by 5 strip centred on the actor just above its feet. Example: actor at (50, 80)
   * uses (40, 75, 20, 5). In state 8 the strip is raised by the actor's height.
   */
  private static boolean inRange(GameObject object, Actor actor)
  {
    int lift = 0;
    if (actor.state == 8) {
      lift = actor.getHeight();
    }
    return Validator.overlaps(actor.getX() - 10, actor.getY() - 5 - lift, 20, 5, object.getX(), object.getY(), object.getWidth(), object.getHeight());
  }
  
  /**
   * payload[1] names the actor type that may trigger the object. 5 accepts any type. 4 needs every
   * actor: each call adds one to the shared TileMap.count and succeeds only when the count equals
   * the number of actors.
   */
  private boolean checkStep(GameObject object)
  {
    if (object.payload[1] == 4)
    {
      TileMap.count += 1;
      return TileMap.count == Game.actors.length;
    }
    return (this.type == object.payload[1]) || (object.payload[1] == 5);
  }
  
  /**
   * payload[3] picks which actor state satisfies the trigger. Values not listed never match.
   */
  private static boolean matchesType2(GameObject object, Actor actor)
  {
    switch (object.payload[3])
    {
    case 0: 
      return actor.state == 14;
    case 2: 
      return actor.state == 20;
    case 3: 
      return actor.state == 32;
    }
    return false;
  }
  
  private static boolean matchesType3(GameObject object, Actor actor)
  {
    switch (object.payload[3])
    {
    case 0: 
      return actor.state == 18;
    case 2: 
      return actor.state == 23;
    }
    return false;
  }
  
  /**
   * Removes the object from the map. Objects with payload[5] of -1 stop here. Others advance
   * triggerStep and Game.kills, and in mode 4 also advance the game.
   */
  public static void onPickup(GameObject object)
  {
    TileMap.removeObject(object);
    if (object.payload[5] != -1)
    {
      triggerStep += 1;
      Game.kills += 1;
      if (Game.entities != null) {
        for (int i = 0; i < Game.entities.length; i++) {
          if (Game.entities[i].kind == 3)
          {
            if (Game.entities[i].payload[5] == triggerStep)
            {
              Game.entities[i].active = true;
              // Setting i to the length stops the loop after the first item whose counter matches
              // triggerStep.
              i = Game.entities.length;
            }
          }
        }
      }
      if (Game.mode == 4) {
        Game.advance(1);
      }
    }
  }
  
  /**
   * Queues a single message with a countdown in milliseconds.
   * checkInteractions takes 40 off per frame. If a message is already queued, or the id is -1, the
   * phase is advanced right away instead.
   */
  public static void queueMessage(byte messageId, int delay) {
      if ((pendingMessage == null) && (messageId != -1))
      {
        pendingMessage = new int[2];
        pendingMessage[0] = messageId;
        pendingMessage[1] = delay;
      }
      else
      {
        Game.phase++;
      }
  }
  
  /**
   * Only state 4 counts as inactive.
   */
  public final boolean isActive()
  {
    switch (this.state)
    {
    case 4: 
      return false;
    }
    return true;
  }
  
  /**
   * Fires along the facing axis at 13333 fixed-point units per step. Sideways shots start 5 px
   * above the feet, and vertical shots start at the feet.
   */
  private final void fireShot()
  {
	  int velocityY = 0;
	  int velocityX = 0;
	  int x;
	  int y;
	  
    switch (this.direction)
    {
    case 0: 
    	velocityY = 13333;
    	x = getX();
    	y = getY();
    	break;
    case 1: 
    	velocityY = -13333;
    	x = getX();
    	y = getY();
    	break;
    case 2: 
    	velocityX = -13333;
    	x = getX();
    	y = getY() - 5;
    	break;
    case 3: 
    	velocityX = 13333;
    	x = getX();
    	y = getY() - 5;
    	break;
    default:
    	x = getX();
    	y = getY();
    }
    Game.fireBullet(x, y, velocityX, velocityY, this);
    Game.playSound(1);
  }
  
  /**
   * Handles only directions 2 and 3 and returns false for the others. On arrival it pins x to
   * stopX and switches to nextState.
   */
  private final boolean tryStep(int stopX, byte nextState)
  {
    if (this.direction == 2)
    {
      advance(this.direction);
      setX(stopX);
      if (getX() <= stopX)
      {
        setX(stopX);
        setState(nextState, TileMap.currentTime());
        return true;
      }
    }
    else if (this.direction == 3)
    {
      advance(this.direction);
      setX(stopX);
      if (getX() >= stopX)
      {
        setX(stopX);
        setState(nextState, TileMap.currentTime());
        return true;
      }
    }
    return false;
  }
  
  private final void updateState(long now)
  {
    // Most states wait for the sprite animation to finish, or for animationDone, set in paint when a
    // non-looping frame returns -1, before moving on.
    long elapsed = now - this.stateStart;
    int offset;
    switch (this.state)
    {
    case 0: 
    case 1: 
    case 17: 
    case 22: 
      // A nearby trigger or a blocked cell keeps the actor where it is. Only when both are clear
      // is the proposed position committed.
      if ((hasNearbyTrigger()) || (moveStep(now))) {
        return;
      }
      // Movement is free again, so any corner slide from updateMovement ends before the new
      // position is taken.
      resetStealth();
      if ((this.moveX == this.fixedX) && (this.moveY == this.fixedY)) {
        return;
      }
      // Converts fixed point back to pixels. Example: moveX 106496 gives x 104.
      setX(this.moveX >> 10);
      setY(this.moveY >> 10);
      return;
    case 2: 
      if ((!this.animationDone) && (!this.sprite.isFinished(this.motion, elapsed))) {
        return;
      }
      // The shot fires once the wind-up animation ends, together with the recovery motion of state
      // 3.
      setState((byte)3, now);
      fireShot();
      if ((this.type == 2) && (unlocked[2][1])) {
        setMotion((byte)0, Tables.altAttack[this.direction], false);
      } else {
        setMotion((byte)0, deadFrames[this.direction], false);
      }
      return;
    case 3: 
      if ((!this.animationDone) && (!this.sprite.isFinished(this.motion, elapsed))) {
        return;
      }
      break;
    case 4: 
      // Cleared on every frame of state 4, not only when it ends.
      Game.quietTimer = 0;
      if ((!this.animationDone) && (!this.sprite.isFinished(this.motion, elapsed))) {
        return;
      }
      Game.resetTimers();
      setState((byte)6, now);
      // State 6 is terminal. After 5000 ms there it switches Game.screen to 4.
      Game.playing = false;
      if ((this.type == 2) && (unlocked[2][1])) {
        setMotion((byte)1, 7, false);
      } else {
        setMotion((byte)1, spriteSize(), false);
      }
      return;
    case 5: 
      if ((Game.quietTimer == 1) && (this.type == 2)) {
        Game.quietTimer = 0;
      }
      Game.missionBusy = false;
      if ((!this.animationDone) && (!this.sprite.isFinished(this.motion, elapsed))) {
        return;
      }
      if (this.target != null) {
        this.target.shown = true;
      }
      break;
    case 6: 
      Game.missionBusy = false;
      if (elapsed > 5000L) {
        Game.screen = 4;
      }
      return;
    case 7: 
      if ((!this.animationDone) && (!this.sprite.isFinished(this.motion, elapsed))) {
        return;
      }
      setState((byte)8, now);
      if ((this.type == 2) && (unlocked[2][1])) {
        setMotion((byte)1, 174, false);
      } else {
        setMotion((byte)1, catchDelays[this.type], false);
      }
      return;
    case 8: 
      // Waits only for animationDone, not for the sprite's own finish test. think can also move
      // state 8 on to 9 directly.
      if (!this.animationDone) {
    	return;
      }
      setState((byte)9, now);
      setMotion((byte)0, 19, false);
      return;
    case 9: 
    case 12: 
    case 13: 
    case 19: 
    case 23: 
    case 26: 
    case 28: 
      if ((!this.animationDone) && (!this.sprite.isFinished(this.motion, elapsed))) {
        return;
      }
      break;
    case 10: 
      if ((!this.animationDone) && (!this.sprite.isFinished(this.motion, elapsed))) {
        return;
      }
      setState((byte)11, now);
      setMotion((byte)0, 24, true);
      return;
    case 11: 
      // Motion 24 loops, so only an animationDone set elsewhere or think's state 11 branch leads
      // to state 12.
      if (this.animationDone)
      {
        setState((byte)12, now);
        setMotion((byte)0, 25, false);
      }
      return;
    case 14: 
      if ((!this.animationDone) && (!this.sprite.isFinished(this.motion, elapsed))) {
        return;
      }
      // Hides the target before the actor enters holding state 16 (by way of 15).
      this.target.shown = false;
      setState((byte)15, now);
      setMotion((byte)0, 34, false);
      return;
    case 15: 
      if ((!this.animationDone) && (!this.sprite.isFinished(this.motion, elapsed))) {
        return;
      }
      setState((byte)16, now);
      setMotion((byte)1, fireFrames[this.direction], true);
      return;
    case 18: 
      if ((!this.animationDone) && (!this.sprite.isFinished(this.motion, elapsed))) {
        return;
      }
      this.target.shown = true;
      // Drops the target one box width to the left when facing direction 2 and to the right
      // otherwise, at the actor's feet level.
      offset = this.direction == 2 ? -this.boxWidth : this.boxWidth;
      this.target.setX(getX() + offset);
      this.target.setY(getY());
      setState((byte)19, now);
      setMotion((byte)0, 39, false);
      return;
    case 20: 
      if ((!this.animationDone) && (!this.sprite.isFinished(this.motion, elapsed))) {
        return;
      }
      this.target.shown = false;
      setState((byte)21, now);
      setMotion((byte)1, alertFrames[this.direction], true);
      return;
    case 24: 
      // Walks toward coverX. On arrival the actor enters state 7 facing direction 0, and state 7
      // then leads to 8.
      if (tryStep(this.coverX, this.coverTimer))
      {
        setState((byte)7, TileMap.currentTime());
        setMotion((byte)0, 18, false);
        setDirection((byte)0);
      }
      return;
    case 25: 
      if ((!this.animationDone) && (!this.sprite.isFinished(this.motion, elapsed))) {
        return;
      }
      offset = this.direction == 2 ? -this.boxWidth : this.boxWidth;
      // Ammo is spent for the decoy only in mode 4.
      if (Game.mode == 4) {
        useAmmo();
      }
      Game.placeDecoy(getX() + offset, getY());
      setState((byte)26, now);
      setMotion((byte)0, 33, false);
      return;
    case 27: 
      if ((!this.animationDone) && (!this.sprite.isFinished(this.motion, elapsed))) {
        return;
      }
      // Picks up the target for good and gains one round, capped at maxAmmo.
      this.target.active = false;
      TileMap.removeObject(this.target);
      addAmmo();
      setState((byte)28, now);
      setMotion((byte)0, 33, false);
      return;
    case 30: 
      if ((!this.animationDone) && (!this.sprite.isFinished(this.motion, elapsed))) {
        return;
      }
      // updateAnimation turns state 30 back into aim state 29, so the actor keeps aiming after
      // each shot.
      updateAnimation();
      this.arrived = true;
      return;
    case 31: 
      if ((!this.animationDone) && (!this.sprite.isFinished(this.motion, elapsed))) {
        return;
      }
      Game.quietTimer = 2;
      useAmmo();
      break;
    case 32: 
      if ((!this.animationDone) && (!this.sprite.isFinished(this.motion, elapsed))) {
        return;
      }
      TileMap.removeObject(this.target);
      // For type 2 this column is separate from the ammo column and switches the actor to its
      // alternate motions and sprite.
      unlocked[this.type][1] = true;
      break;
    case 33: 
      if (!this.animationDone) {
    	return;
      }
      break;
    case 34: 
      if ((!this.animationDone) && (!this.sprite.isFinished(this.motion, elapsed))) {
        return;
      }
      // Climbs into state 35 only when findDropSpot found a solid tile next to the actor.
      // Otherwise the actor simply returns to rest.
      if (findDropSpot())
      {
        setState((byte)35, now);
        setMotion((byte)0, ropeFrames[this.direction], false);
        return;
      }
      break;
    case 35: 
      if ((!this.animationDone) && (!this.sprite.isFinished(this.motion, elapsed))) {
        return;
      }
      // Writes type 4, one of the cell types isClear treats as clear, at the spot findDropSpot
      // stored.
      TileMap.setTile(TileMap.dropX, TileMap.dropY, 4);
      setState((byte)36, now);
      setMotion((byte)0, doorFrames[this.direction], false);
      return;
    case 36: 
      if ((!this.animationDone) && (!this.sprite.isFinished(this.motion, elapsed))) {
        return;
      }
      break;
    case 37: 
      if ((!this.animationDone) && (!this.sprite.isFinished(this.motion, elapsed))) {
        return;
      }
      offset = this.direction == 2 ? -this.boxWidth : this.boxWidth;
      // Places the charge one box width to the facing side, returns to rest, then spends a round.
      Game.placeCharge(getX() + offset, getY(), now);
      updateAnimation();
      useAmmo();
      return;
    case 38: 
      if ((!this.animationDone) && (!this.sprite.isFinished(this.motion, elapsed))) {
        return;
      }
      addAmmo();
      break;
    default: 
      return;
    }
    // Every case that breaks out of the switch, rather than returning, ends here and returns to
    // rest.
    updateAnimation();
  }
  
  /**
   * Ends a corner slide for the controlled actor. It is called once moveStep reports the way
   * clear.
   */
  private void resetStealth()
  {
    if ((this == Game.controlledActor) && (stepping))
    {
      updateAnimation();
      movingLeft = false;
      movingRight = false;
      movingUp = false;
      movingDown = false;
      stepping = false;
    }
  }
  
  /**
   * Called only when moveStep is blocked, with the probe point that blocked it. If a slide flag is
   * set, it steers and pushes one pixel (1024) along that flag's axis, committing the step only
   * when no trigger is near. Otherwise it looks for a free neighbouring cell to slide into.
   */
  private void updateMovement(int x, int y)
  {
    int cell;
    byte near0;
    byte near1;
    byte far0;
    byte far1;
    if (this == Game.controlledActor) {
      if (movingUp)
      {
        steer((byte)2);
        if (!hasNearbyTrigger())
        {
          moveX -= 1024;
          setX(moveX >> 10);
        }
      }
      else
      {
        if (movingDown)
        {
          steer((byte)3);
          moveX += 1024;
          if (!hasNearbyTrigger()) {
            setX(moveX >> 10);
          }
        }
        else
        {
          if (movingLeft)
          {
            steer((byte)1);
            moveY -= 1024;
            if (!hasNearbyTrigger()) {
              setY(moveY >> 10);
            }
          }
          else
          {
            if (movingRight)
            {
              steer((byte)0);
              moveY += 1024;
              if (!hasNearbyTrigger()) {
                setY(moveY >> 10);
              }
            }
            else
            {
              // blocked: try to slide around the obstacle into the neighbouring free cell
              switch (this.direction)
              {
              case 0: 
              case 1: 
                // cell is the left edge of the tile column holding the probe x. Example: tile
                // width 32 and x 70 give 64. An actor at 85 is 21 px in, past the half-way 16, so
                // the next column at 96 is checked.
                cell = x / Game.tileInfo.tileWidth * Game.tileInfo.tileWidth;
                if (getX() - cell > Game.tileInfo.tileWidth >> 1)
                {
                  near0 = TileMap.cellType(cell + Game.tileInfo.tileWidth, y, 0);
                  near1 = TileMap.cellType(cell + Game.tileInfo.tileWidth, y, 1);
                  far0 = TileMap.cellType(cell + Game.tileInfo.tileWidth, getY(), 0);
                  far1 = TileMap.cellType(cell + Game.tileInfo.tileWidth, getY(), 1);
                  // Both layers must be passable at two points of the neighbouring cell before a
                  // slide starts.
                  if ((isPassable(near0)) && (isPassable(near1)) && (isPassable(far0)) && (isPassable(far1)))
                  {
                    movingDown = true;
                    stepping = true;
                  }
                }
                else
                {
                  near0 = TileMap.cellType(cell - Game.tileInfo.tileWidth, y, 0);
                  near1 = TileMap.cellType(cell - Game.tileInfo.tileWidth, y, 1);
                  far0 = TileMap.cellType(cell - Game.tileInfo.tileWidth, getY(), 0);
                  far1 = TileMap.cellType(cell - Game.tileInfo.tileWidth, getY(), 1);
                  if ((isPassable(near0)) && (isPassable(near1)) && (isPassable(far0)) && (isPassable(far1)))
                  {
                    movingUp = true;
                    stepping = true;
                  }
                }
                break;
              case 2: 
                cell = y / Game.tileInfo.tileHeight * Game.tileInfo.tileHeight;
                if (getY() - cell > Game.tileInfo.tileHeight >> 1)
                {
                  near0 = TileMap.cellType(x, cell + Game.tileInfo.tileHeight, 0);
                  near1 = TileMap.cellType(x, cell + Game.tileInfo.tileHeight, 1);
                  far0 = TileMap.cellType(x + Game.tileInfo.tileWidth, cell + Game.tileInfo.tileHeight, 0);
                  far1 = TileMap.cellType(x + Game.tileInfo.tileWidth, cell + Game.tileInfo.tileHeight, 1);
                  if ((isPassable(near0)) && (isPassable(near1)) && (isPassable(far0)) && (isPassable(far1)))
                  {
                    movingRight = true;
                    stepping = true;
                  }
                }
                else
                {
                  near0 = TileMap.cellType(x, cell - Game.tileInfo.tileHeight, 0);
                  near1 = TileMap.cellType(x, cell - Game.tileInfo.tileHeight, 1);
                  far0 = TileMap.cellType(getX(), cell - Game.tileInfo.tileHeight, 0);
                  far1 = TileMap.cellType(getX(), cell - Game.tileInfo.tileHeight, 1);
                  if ((isPassable(near0)) && (isPassable(near1)) && (isPassable(far0)) && (isPassable(far1)))
                  {
                    movingLeft = true;
                    stepping = true;
                  }
                }
                break;
              case 3: 
                cell = y / Game.tileInfo.tileHeight * Game.tileInfo.tileHeight;
                if (getY() - cell > Game.tileInfo.tileHeight >> 1)
                {
                  near0 = TileMap.cellType(x, cell + Game.tileInfo.tileHeight, 0);
                  near1 = TileMap.cellType(x, cell + Game.tileInfo.tileHeight, 1);
                  far0 = TileMap.cellType(x - Game.tileInfo.tileWidth, cell + Game.tileInfo.tileHeight, 0);
                  far1 = TileMap.cellType(x - Game.tileInfo.tileWidth, cell + Game.tileInfo.tileHeight, 1);
                  if ((isPassable(near0)) && (isPassable(near1)) && (isPassable(far0)) && (isPassable(far1)))
                  {
                    movingRight = true;
                    stepping = true;
                  }
                }
                else
                {
                  near0 = TileMap.cellType(x, cell - Game.tileInfo.tileHeight, 0);
                  near1 = TileMap.cellType(x, cell - Game.tileInfo.tileHeight, 1);
                  far0 = TileMap.cellType(getX(), cell - Game.tileInfo.tileHeight, 0);
                  far1 = TileMap.cellType(getX(), cell - Game.tileInfo.tileHeight, 1);
                  if ((isPassable(near0)) && (isPassable(near1)) && (isPassable(far0)) && (isPassable(far1)))
                  {
                    movingLeft = true;
                    stepping = true;
                  }
                }
                break;
              }
            }
          }
        }
      }
    }
  }
  
  /**
   * Builds a one-tile area beside the actor in the facing direction and the point where state 35
   * places its tile. It returns true if any tile under that area is solid, and only then stores
   * the point in TileMap.dropX/dropY. Example: facing 0, 32 by 32 tiles, actor at (100, 200) gives
   * area left 84 and top 200, with drop point (100, 216).
   */
  private boolean findDropSpot()
  {
    boolean found = false;
    int left = 0;
    int top = 0;
    byte areaWidth = 0;
    byte areaHeight = 0;
    int dropX = 0;
    int dropY = 0;
    switch (this.direction)
    {
    case 0: 
      left = getX() - (Game.tileInfo.tileWidth >> 1);
      top = getY();
      areaWidth = Game.tileInfo.tileWidth;
      areaHeight = Game.tileInfo.tileHeight;
      dropX = left + (areaWidth >> 1);
      dropY = top + (areaHeight >> 1);
      break;
    case 1: 
      left = getX() - (Game.tileInfo.tileWidth >> 1);
      areaWidth = Game.tileInfo.tileWidth;
      areaHeight = Game.tileInfo.tileHeight;
      top = getY() - areaHeight;
      dropX = left + (areaWidth >> 1);
      dropY = top + (areaHeight >> 1);
      break;
    case 2: 
      areaWidth = Game.tileInfo.tileWidth;
      left = getX() - areaWidth;
      areaHeight = Game.tileInfo.tileHeight;
      top = getY() - 3 * areaHeight / 4;
      dropX = left + (areaWidth >> 2);
      dropY = top + areaHeight - (Game.ghostSprite.computeHeight(195) >> 1);
      break;
    case 3: 
      left = getX();
      areaWidth = Game.tileInfo.tileWidth;
      areaHeight = Game.tileInfo.tileHeight;
      top = getY() - (3 * areaHeight >> 2);
      dropX = left + (3 * areaWidth >> 2);
      dropY = top + areaHeight - (Game.ghostSprite.computeHeight(195) >> 1);
    }
    int firstRow = TileMap.toRow(top);
    int firstCol = TileMap.toCol(left);
    int lastRow = TileMap.toRow(top + areaHeight - 1);
    int lastCol = TileMap.toCol(left + areaWidth - 1);
    for (int col = 0; col < lastCol - firstCol + 1; col++) {
      for (int row = 0; row < lastRow - firstRow + 1; row++) {
        if (TileMap.isSolid((firstCol + col) * Game.tileInfo.tileWidth, (firstRow + row) * Game.tileInfo.tileHeight)) {
          found = true;
        }
      }
    }
    if (found)
    {
      TileMap.dropX = dropX;
      TileMap.dropY = dropY;
    }
    return found;
  }
  
  /**
   * Only resting, walking, holding (16, 21) and aiming (29) states react. Each other state ignores
   * direction input.
   */
  public final void steer(byte direction)
  {
    switch (this.state)
    {
    case 33: 
    case 0: 
      // advance runs before the state becomes 1, so the first step from rest is 1 px and later
      // walking steps are 4 px.
      advance(direction);
      setState((byte)1, TileMap.currentTime());
      if ((this.type == 2) && (unlocked[2][1])) {
        setMotion((byte)0, Tables.altWalk[this.direction], true);
      } else {
        setMotion((byte)0, walkFrames[this.direction], true);
      }
      break;
    case 1: 
      advance(direction);
      if ((this.type == 2) && (unlocked[2][1])) {
        setMotion((byte)0, Tables.altWalk[this.direction], true);
      } else {
        setMotion((byte)0, walkFrames[this.direction], true);
      }
      break;
    case 16: 
      advance(direction);
      setState((byte)17, TileMap.currentTime());
      setMotion((byte)0, jumpFrames[this.direction], true);
      break;
    case 17: 
      advance(direction);
      setMotion((byte)0, jumpFrames[this.direction], true);
      break;
    case 21: 
      advance(direction);
      setState((byte)22, TileMap.currentTime());
      setMotion((byte)0, runFrames[this.direction], true);
      break;
    case 22: 
      advance(direction);
      setMotion((byte)0, runFrames[this.direction], true);
      break;
    case 29: 
      switch (direction)
      {
      case 0: 
        // Moves the aim point 5 px per call. Each axis is clamped to 0 and to the map size plus a
        // 240 by 378 margin.
        targetY = Math.min(TileMap.mapHeight() + 378, targetY + 5);
        break;
      case 1: 
        targetY = Math.max(0, targetY - 5);
        break;
      case 2: 
        targetX = Math.max(0, targetX - 5);
        break;
      case 3: 
        targetX = Math.min(TileMap.mapWidth() + 240, targetX + 5);
      }
      int dx = targetX - getX();
      // The atan2 result is converted to degrees and shifted down 10 bits to whole degrees. Angles
      // in [-45,45) face 3, [45,135) face 0, [135,225) face 2, and anything else faces 1. Example:
      // aim point straight below gives 90, which faces 0.
      this.aimAngle = (Validator.toDegrees(Validator.atan2(targetY - getY(), dx)) >> 10);
      int aimDirection = 1;
      if ((this.aimAngle >= -45) && (this.aimAngle < 45)) {
        aimDirection = 3;
      } else if ((this.aimAngle >= 45) && (this.aimAngle < 135)) {
        aimDirection = 0;
      } else if ((this.aimAngle >= 135) && (this.aimAngle < 225)) {
        aimDirection = 2;
      }
      setDirection((byte)aimDirection);
      setMotion((byte)1, stunFrames[aimDirection], true);
    }
  }
  
  /**
   * Starts each proposal from the committed position, so repeated calls never add up beyond one
   * step. The step is 4096 (4 px) while in walking state 1 and 1024 (1 px) in any other state.
   */
  private void advance(byte direction)
  {
    this.moveX = this.fixedX;
    this.moveY = this.fixedY;
    setDirection(direction);
    int step = 4096;
    if (this.state != 1) {
      step = 1024;
    }
    switch (this.direction)
    {
    case 0: 
      this.moveY += step;
      break;
    case 1: 
      this.moveY -= step;
      break;
    case 2: 
      this.moveX -= step;
      break;
    case 3: 
      this.moveX += step;
    }
  }
  
  /**
   * Probes the two leading corners of the movement box at the proposed position and returns true
   * if either hits a blocked cell. It also recomputes inCover and, when blocked, lets
   * updateMovement try a slide.
   */
  private boolean moveStep(long now)
  {
    boolean blocked = false;
    int x = 0;
    int y = 0;
    switch (this.direction)
    {
    case 0: 
      x = toLeft(this.moveX >> 10);
      y = this.boxHeight + toTop(this.moveY >> 10);
      if (tryCell(x, y, now))
      {
        blocked = true;
      }
      else if (tryCell(x + this.boxWidth, y, now))
      {
        x += this.boxWidth;
        blocked = true;
      }
      break;
    case 1: 
      x = toLeft(this.moveX >> 10);
      y = toTop(this.moveY >> 10);
      if (tryCell(x, y, now))
      {
        blocked = true;
      }
      else if (tryCell(x + this.boxWidth, y, now))
      {
        x += this.boxWidth;
        blocked = true;
      }
      // Samples the middle of the box's leading edge for a cover cell.
      int probeX = x + (this.boxWidth >> 1);
      byte probe0 = TileMap.cellType(probeX, y, 0);
      byte probe1 = TileMap.cellType(probeX, y, 1);
      // a hiding spot: cell type 3 reached near the middle of a 32-pixel cell
      if (((!isPassable(probe0)) || (!isPassable(probe1))) && (probe0 == 3) && (probeX % 32 > 8) && (probeX % 32 < 28))
      {
        // Example: probeX 75 lies 11 px into its 32 px cell, inside the 8 to 28 window, so coverX
        // becomes 64 + 16 = 80.
        this.coverX = (probeX / 32 * 32 + 16);
        this.pendingCommand = 1;
      }
      break;
    case 2: 
      x = toLeft(this.moveX >> 10);
      y = toTop(this.moveY >> 10);
      if (tryCell(x, y, now))
      {
        blocked = true;
      }
      else if (tryCell(x, this.boxHeight + y, now))
      {
        y += this.boxHeight;
        blocked = true;
      }
      break;
    case 3: 
      x = toLeft(this.moveX >> 10) + this.boxWidth;
      y = toTop(this.moveY >> 10);
      if (tryCell(x, y, now))
      {
        blocked = true;
      }
      else if (tryCell(x, this.boxHeight + y, now))
      {
        y += this.boxHeight;
        blocked = true;
      }
      break;
    }
    // inCover needs clear cells on both layers at the quarter and three-quarter points of the
    // box's middle row.
    byte left0 = TileMap.cellType(toLeft(this.moveX >> 10) + (this.boxWidth >> 2), toTop(this.moveY >> 10) + (this.boxHeight >> 1), 0);
    byte left1 = TileMap.cellType(toLeft(this.moveX >> 10) + (this.boxWidth >> 2), toTop(this.moveY >> 10) + (this.boxHeight >> 1), 1);
    byte right0 = TileMap.cellType(toLeft(this.moveX >> 10) + (3 * this.boxWidth >> 2), toTop(this.moveY >> 10) + (this.boxHeight >> 1), 0);
    byte right1 = TileMap.cellType(toLeft(this.moveX >> 10) + (3 * this.boxWidth >> 2), toTop(this.moveY >> 10) + (this.boxHeight >> 1), 1);
    this.inCover = ((isClear(left0)) && (isClear(left1)) && (isClear(right0)) && (isClear(right1)));
    // Outside a slide, a blocked move drops the actor back to rest at once.
    if (blocked)
    {
      updateMovement(x, y);
      if (!stepping) {
        updateAnimation();
      }
    }
    return blocked;
  }
  
  /**
   * Clear types (0, 4, 5) plus 1, 7 and 6. It differs from isPassable only by also accepting 6.
   */
  public static final boolean isWalkable(byte cellType)
  {
    return (isClear(cellType)) || (cellType == 1) || (cellType == 7) || (cellType == 6);
  }
  
  public static final boolean isPassable(byte cellType)
  {
    return (isClear(cellType)) || (cellType == 1) || (cellType == 7);
  }
  
  private static boolean isClear(byte cellType)
  {
    return (cellType == 5) || (cellType == 0) || (cellType == 4);
  }
  
  /**
   * Returns true when either layer at the point is impassable. The contact damage only happens
   * when the cell can be entered.
   */
  private boolean tryCell(int x, int y, long now)
  {
    byte layer0 = TileMap.cellType(x, y, 0);
    byte layer1 = TileMap.cellType(x, y, 1);
    if ((isPassable(layer0)) && (isPassable(layer1)))
    {
      // cell type 7 hurts and is consumed on contact
      if (layer1 == 7)
      {
        damage((byte) -100);
        int row = TileMap.toRow(y);
        Game.blastCell(now, TileMap.toCol(x) * Game.tileInfo.tileWidth, row * Game.tileInfo.tileHeight, Game.tileInfo.tileWidth, Game.tileInfo.tileHeight, false, 0);
        TileMap.clearCell(x, y);
      }
      return false;
    }
    return true;
  }
  
  /**
   * Looks for objects in phase 0 or 1 that are either kind 5 or kind 7 in state 12 and overlap the
   * proposed box, with the object box moved down by half its height. A shown object blocks
   * movement after the actor returns to rest; a hidden one does not.
   */
  private boolean hasNearbyTrigger()
  {
    if (Game.objects != null) {
      for (int k = 0; k < Game.objects.size(); k++)
      {
        GameObject object = (GameObject)Game.objects.elementAt(k);
        if (((object.phase == 0) || (object.phase == 1)) && (((object.kind == 7) && (object.state == 12)) || (object.kind == 5)) && (Validator.overlaps(toLeft(this.moveX >> 10), toTop(this.moveY >> 10), this.boxWidth, this.boxHeight, object.getBoxLeft(), object.getBoxTop() + (object.boxHeight >> 1), object.boxWidth, object.boxHeight))) {
          if (object.shown)
          {
            // While walking sideways (directions 2 or 3), each type has its own target: type 0
            // takes kind 7 in state 12 or kind 5 subKind 0 or 3, type 3 takes kind 5 subKind 2,
            // and type 2 takes kind 5 subKind 1 until unlocked[2][1] is set.
            if (this.type == 0)
            {
              if (this.state == 1) {
                if ((object.kind == 7) && (object.state == 12) && ((this.direction == 2) || (this.direction == 3)))
                {
                  this.pendingCommand = 2;
                  this.target = object;
                }
                else if ((object.kind == 5) && (object.subKind == 0) && ((this.direction == 2) || (this.direction == 3)))
                {
                  this.pendingCommand = 2;
                  this.target = object;
                }
                else if ((object.kind == 5) && (object.subKind == 3) && ((this.direction == 2) || (this.direction == 3)))
                {
                  this.pendingCommand = 2;
                  this.target = object;
                }
              }
            }
            else if (this.type == 3)
            {
              if ((this.state == 1) && (object.kind == 5) && (object.subKind == 2) && ((this.direction == 2) || (this.direction == 3)))
              {
                this.pendingCommand = 2;
                this.target = object;
              }
            }
            else if ((this.type == 2) && (this.state == 1) && (object.kind == 5) && (object.subKind == 1) && ((this.direction == 2) || (this.direction == 3)) && (!unlocked[this.type][1]))
            {
              this.pendingCommand = 2;
              this.target = object;
            }
            updateAnimation();
            return true;
          }
          // A hidden kind 7 in state 12 can still be marked for type 0, at rest or walking, if it
          // lies on the side being faced. Vertical facings always count, and the scan then
          // continues.
          if (this.type == 0) {
            if ((this.state == 1) || (this.state == 0)) {
              if ((object.kind == 7) && (object.state == 12))
              {
                boolean facing = false;
                switch (this.direction)
                {
                case 2: 
                  if (object.getX() < getX()) {
                    facing = true;
                  }
                  break;
                case 3: 
                  if (object.getX() > getX()) {
                    facing = true;
                  }
                  break;
                case 0: 
                case 1: 
                  facing = true;
                }
                if (facing)
                {
                  this.pendingCommand = 2;
                  this.target = object;
                }
              }
            }
          }
        }
      }
    }
    return false;
  }
  
  /**
   * False while paused, for a type 2 actor in its alternate mode unless inputMode is 1, and in
   * states 8 and 11. Those two are also the only states save keeps.
   */
  public final boolean isVisible()
  {
    if (Game.paused) {
      return false;
    }
    if ((this.type == 2) && (unlocked[2][1]) && (Game.inputMode != 1)) {
      return false;
    }
    return (this.state != 8) && (this.state != 11);
  }
  
  /**
   * Returns the first kind 7 object overlapping the actor's bounds that is not in state 11 or 12.
   * Game.objects is read without a null check, so callers need it set.
   */
  private GameObject findNearbyItem()
  {
    for (int i = 0; i < Game.objects.size(); i++)
    {
      GameObject object = (GameObject)Game.objects.elementAt(i);
      if ((object.kind == 7) && (Validator.overlaps(getLeft(), getTop(), getWidth(), getHeight(), object.getLeftX(), object.getTopY(), object.hitWidth, object.hitHeight)) && (object.state != 11) && (object.state != 12)) {
        return object;
      }
    }
    return null;
  }
  
  private boolean isInChase()
  {
    return (this.state == 2) || (this.state == 3) || (this.state == 1) || (this.state == 17);
  }
  
  /**
   * Runs only in states 1, 2, 3 and 17 while visible. Calm kind 7 objects whose body overlaps the
   * actor's box start looking around.
   */
  private void updateTriggers()
  {
    if ((!isInChase()) || (!isVisible()) || (Game.objects == null)) {
      return;
    }
    for (int i = 0; i < Game.objects.size(); i++)
    {
      GameObject object = (GameObject)Game.objects.elementAt(i);
      if ((object.kind == 7) && 
        (object.isCalm()) && 
        (Validator.overlaps(getBoxLeft(), getBoxTop(), this.boxWidth, this.boxHeight, object.getBodyLeft(), object.getBodyTop(), object.bodyWidth, object.bodyHeight))) {
        object.startLookAround();
      }
    }
  }
  
  /**
   * Action code 5 puts the actor into aim state 29 with the aim point on itself. Any other code
   * clears the aim point, re-centres the 240 by 378 view on the controlled actor, and keeps state
   * 8 or goes idle.
   */
  public final void chooseAction()
  {
    if (actionMap[this.type][this.actionIndex] == 5)
    {
      setState((byte)29, TileMap.currentTime());
      this.targetX = getX();
      this.targetY = getY();
      this.arrived = true;
      return;
    }
    this.targetX = -1;
    this.targetY = -1;
    if (Game.controlledActor == this)
    {
      TileMap.setArea(getX(), getY(), 240, 378);
      TileMap.redraw();
    }
    if (this.state == 8)
    {
      setState((byte)8, TileMap.currentTime());
      setMotion((byte)1, catchDelays[this.type], false);
    }
    else
    {
      setState((byte)0, TileMap.currentTime());
      setMotion((byte)0, idleFrames[this.direction], true);
    }
  }
  
  /**
   * Handles the action button, checking in order: a pending hide, a pending act on target, leaving
   * state 8, setting down from holding state 16 or 21, and then the action code from actionMap. A
   * failed set-down shows icon 232 and falls through to the switch, which does nothing in those
   * states.
   */
  public final void think(long now)
  {
    if ((this.state == 0) && (this.pendingCommand == 1))
    {
      this.pendingCommand = 0;
      this.coverTimer = 7;
      setDirection(getX() > this.coverX ? (byte)2 : (byte)3);
      setState((byte)24, TileMap.currentTime());
      return;
    }
    if ((this.state == 0) && (this.pendingCommand == 2))
    {
      this.pendingCommand = 0;
      // The target's kind and subKind pick the follow-up state. Subkinds 2 and 1 also require
      // types 3 and 2, and anything else falls back to state 14.
      if ((this.target.kind == 5) && (this.target.subKind == 0))
      {
        setState((byte)20, TileMap.currentTime());
        setMotion((byte)0, 38, false);
      }
      else if ((this.target.kind == 5) && (this.target.subKind == 3))
      {
        setState((byte)27, TileMap.currentTime());
        setMotion((byte)0, 32, false);
        Game.missionBusy = false;
      }
      else if ((this.target.kind == 5) && (this.target.subKind == 2) && (this.type == 3))
      {
        TileMap.removeObject(this.target);
        setState((byte)38, TileMap.currentTime());
        setMotion((byte)0, 30, false);
      }
      else if ((this.target.kind == 5) && (this.target.subKind == 1) && (this.type == 2))
      {
        setState((byte)32, TileMap.currentTime());
        setMotion((byte)0, 20, false);
      }
      else
      {
        setState((byte)14, TileMap.currentTime());
        setMotion((byte)0, 38, false);
      }
      return;
    }
    if (this.state == 8)
    {
      setState((byte)9, TileMap.currentTime());
      setMotion((byte)0, 19, false);
      return;
    }
    if (this.state == 16)
    {
      if (TileMap.canCatch(this, (byte)0))
      {
        if (this.direction != 3) {
          this.direction = 2;
        }
        setState((byte)18, TileMap.currentTime());
        setMotion((byte)0, 35, false);
        return;
      }
      if (this.state == 16) {
        setEffect(232, now);
      }
    }
    else if (this.state == 21)
    {
      // On success the carried target is shown again beside the actor before the put-down
      // animation.
      if (TileMap.canCatch(this, (byte)1))
      {
        this.target.shown = true;
        if (this.direction != 3) {
          this.direction = 2;
        }
        int offset = this.direction == 2 ? -this.boxWidth : this.boxWidth;
        this.target.setX(getX() + offset);
        this.target.setY(getY());
        setState((byte)23, TileMap.currentTime());
        setMotion((byte)0, 38, false);
        return;
      }
      if (this.state == 21) {
        setEffect(232, now);
      }
    }
    switch (actionMap[this.type][this.actionIndex])
    {
    case 0: 
      if (this.state == 0)
      {
        setState((byte)2, TileMap.currentTime());
        if ((this.type == 2) && (unlocked[2][1])) {
          setMotion((byte)0, Tables.altAttack[this.direction], false);
        } else {
          setMotion((byte)0, hitFrames[this.direction], false);
        }
      }
      else if (this.state == 11)
      {
        setState((byte)12, TileMap.currentTime());
        setMotion((byte)0, 25, false);
      }
      break;
    case 1: 
      if (this.state == 0)
      {
        // A kind 7 object overlapping the actor is knocked into state 11 at the same moment the
        // actor enters state 13.
        GameObject item = findNearbyItem();
        if (item != null)
        {
          item.setState((byte)11, TileMap.currentTime());
          item.setMotion((byte)0, Tables.altDead[item.facing], false);
        }
        setState((byte)13, TileMap.currentTime());
        setMotion((byte)0, fallFrames[this.direction], false);
      }
      else if (this.state == 11)
      {
        setState((byte)12, TileMap.currentTime());
        setMotion((byte)0, 25, false);
      }
      break;
    case 2: 
      if (this.state == 0)
      {
        // Only one decoy can be in progress: Game.missionBusy blocks a second until states 5, 6 or
        // 27 clear it.
        if ((hasAmmo()) && (!Game.missionBusy) && (TileMap.canCatch(this, (byte)3)))
        {
          if (this.direction != 3) {
            this.direction = 2;
          }
          setState((byte)25, TileMap.currentTime());
          setMotion((byte)0, 32, false);
          Game.missionBusy = true;
        }
        else if (this.state == 0)
        {
          setEffect(232, now);
        }
      }
      else if (this.state == 11)
      {
        setState((byte)12, TileMap.currentTime());
        setMotion((byte)0, 25, false);
      }
      break;
    case 4: 
      // Hiding needs inCover, which moveStep computed. Without it the actor only shows icon 230.
      if (this.inCover)
      {
        if (this.state == 11)
        {
          setState((byte)12, TileMap.currentTime());
          setMotion((byte)0, 25, false);
        }
        else if (this.state == 0)
        {
          Game.startTrack(6);
          setState((byte)10, TileMap.currentTime());
          setMotion((byte)0, 23, false);
        }
      }
      else if (this.state == 0)
      {
        setEffect(230, now);
      }
      break;
    case 5: 
      if ((this.state == 29) && (hasAmmo()))
      {
        // The squared distance to the aim point is the range handed to TileMap.findTarget, which
        // fills hitPoint with where the shot line ends.
        int[] hitPoint = new int[2];
        int dx = this.targetX - getX();
        int dy = this.targetY - getY();
        int distanceSquared = dx * dx + dy * dy;
        int found = -1;
        TileMap.findTarget(getX(), getY() - 8, distanceSquared, this.aimAngle, hitPoint);
        for (int index = 0; index < Game.entities.length; index++) {
          // The ternary picks the hit test by kind. A kind 7 entity is tested against its body
          // bounds and must not be dead. A kind 5 subKind 0 entity is tested against a box centred
          // on x that rises from its y. Setting index to the length stops at the first entity hit.
          if ((Game.entities[index].active) && (Game.entities[index].shown) && (Game.entities[index].kind == 7) ? 
        		  (TileMap.lineHitsRect(getX(), getY() - 8, hitPoint[0], hitPoint[1], Game.entities[index].getLeft(), Game.entities[index].getTop(), Game.entities[index].getWidth(), Game.entities[index].getHeight())) && (!Game.entities[index].isDead()) : 
        		  (Game.entities[index].active) && (Game.entities[index].shown) && (Game.entities[index].kind == 5) && (Game.entities[index].subKind == 0) && (TileMap.lineHitsRect(getX(), getY() - 8, hitPoint[0], hitPoint[1], Game.entities[index].getX() - (Game.entities[index].getWidth() >> 1), Game.entities[index].getY() - Game.entities[index].getHeight(), Game.entities[index].getWidth(), Game.entities[index].getHeight())))
          {
            found = index;
            index = Game.entities.length;
          }
        }
        if (found != -1)
        {
          if (Game.entities[found].kind == 7)
          {
            Game.entities[found].setState((byte)11, TileMap.currentTime());
            Game.entities[found].setMotion((byte)0, Tables.altDead[Game.entities[found].facing], false);
          }
          else if (Game.entities[found].kind == 5)
          {
            Game.entities[found].phase = 2;
            Game.entities[found].effectStart = now;
            Game.explode(now, Game.entities[found]);
          }
          TileMap.showMessage(60);
          useAmmo();
        }
        else
        {
          this.arrived = false;
        }
        // Hit or miss, the actor enters state 30, and updateState later returns it to aiming.
        setState((byte)30, TileMap.currentTime());
        setMotion((byte)0, swimFrames[this.direction], false);
      }
      break;
    case 7: 
      if ((this.state == 0) && 
        (hasAmmo()) && (TileMap.canCatch(this, (byte)2)))
      {
        if (this.direction != 3) {
          this.direction = 2;
        }
        setState((byte)37, TileMap.currentTime());
        setMotion((byte)0, 29, false);
      }
      else if (this.state == 0)
      {
        setEffect(232, now);
      }
      break;
    case 9: 
      if (this.state == 0)
      {
        setState((byte)34, TileMap.currentTime());
        setMotion((byte)0, wallFrames[this.direction], false);
      }
      break;
    case 10: 
      // Column 1 must be unlocked. For type 2 that is the same flag that switches the actor to its
      // alternate motions.
      if ((this.state == 0) && (unlocked[this.type][1]))
      {
        setState((byte)33, TileMap.currentTime());
        setMotion((byte)0, Tables.altIdle[this.direction], true);
      }
      break;
    case 12: 
      if ((this.state == 0) && (hasAmmo()))
      {
        // Locks the overlapping kind 7 object into state 13 and records this actor as its
        // targetUnit.
        GameObject item = findNearbyItem();
        if (item != null)
        {
          Game.quietTimer = 1;
          if (this.direction != 3) {
            this.direction = 2;
          }
          setState((byte)31, TileMap.currentTime());
          if ((this.type == 2) && (unlocked[2][1])) {
            setMotion((byte)0, 31, false);
          } else {
            setMotion((byte)0, 21, false);
          }
          item.setState((byte)13, TileMap.currentTime());
          item.setMotion((byte)-1, -1, false);
          item.targetUnit = this;
        }
      }
      break;
    }
  }
  
  /**
   * In moving states 1, 17 and 22 the actor returns to rest. Any other state is left alone.
   */
  public final void resumeIdle()
  {
    switch (this.state)
    {
    case 1: 
    case 17: 
    case 22: 
      updateAnimation();
    }
  }
  
  /**
   * Same effect as resumeIdle: in states 1, 17 and 22 the actor returns to rest.
   */
  public final void pauseIdle()
  {
    switch (this.state)
    {
    case 1: 
    case 17: 
    case 22: 
      updateAnimation();
    }
  }
  
  /**
   * Same effect as resumeIdle: in states 1, 17 and 22 the actor returns to rest.
   */
  public final void wakeIdle()
  {
    switch (this.state)
    {
    case 1: 
    case 17: 
    case 22: 
      updateAnimation();
    }
  }
  
  /**
   * Same effect as resumeIdle: in states 1, 17 and 22 the actor returns to rest.
   */
  public final void sleepIdle()
  {
    switch (this.state)
    {
    case 1: 
    case 17: 
    case 22: 
      updateAnimation();
    }
  }
  
  /**
   * Draws the base layer from Game.spriteSheet for the states listed. Still frames come from the
   * per-direction tables, and any other state draws nothing here.
   */
  private void drawBody(Graphics graphics, long now, int offsetX, int offsetY)
  {
    long elapsed = now - this.stateStart;
    switch (this.state)
    {
    case 0: 
    case 1: 
    case 2: 
    case 3: 
    case 4: 
    case 5: 
    case 7: 
    case 9: 
    case 24: 
    case 30: 
      Game.spriteSheet.drawFrame(graphics, this.motion, elapsed, getX() - offsetX, getY() - offsetY, this.directionTurn, this.looping);
      return;
    case 6: 
      Game.spriteSheet.drawImageFrame(graphics, widths[this.direction], getX() - offsetX, getY() - offsetY, this.directionTurn);
      return;
    case 8: 
      Game.spriteSheet.drawImageFrame(graphics, 52, getX() - offsetX, getY() - offsetY, this.directionTurn);
      return;
    case 13: 
      Game.spriteSheet.drawFrame(graphics, pushFrames[this.direction], elapsed, getX() - offsetX, getY() - offsetY, this.directionTurn, this.looping);
      return;
    case 16: 
    case 21: 
      Game.spriteSheet.drawImageFrame(graphics, reloadFrames[this.direction], getX() - offsetX, getY() - offsetY, this.directionTurn);
      return;
    case 17: 
    case 22: 
      Game.spriteSheet.drawFrame(graphics, climbFrames[this.direction], elapsed, getX() - offsetX, getY() - offsetY, this.directionTurn, this.looping);
      return;
    case 29: 
      Game.spriteSheet.drawImageFrame(graphics, bombFrames[this.direction], getX() - offsetX, getY() - offsetY, this.directionTurn);
      return;
    case 32: 
      Game.spriteSheet.drawImageFrame(graphics, 0, getX() - offsetX, getY() - offsetY, this.directionTurn);
      return;
    case 34: 
      Game.spriteSheet.drawImageFrame(graphics, ladderFrames[this.direction], getX() - offsetX, getY() - offsetY, this.directionTurn);
    }
  }
  
  public final void paint(Graphics graphics, long now, int offsetX, int offsetY, boolean flag)
  {
    long elapsed = now - this.stateStart;
    // Limits drawing to the 240 by 378 area that chooseAction also uses for the view.
    graphics.setClip(0, 0, 240, 378);
    // The debug overlay shows the body box, the movement box, the pending command, the hit box
    // when actionIndex is 1, the cover result and the pixel position.
    if (Game.debugMode)
    {
      graphics.setColor(16711680);
      graphics.fillRect(getLeft() - offsetX, getTop() - offsetY, getWidth(), getHeight());
      graphics.setColor(0);
      graphics.drawRect(toLeft(this.moveX >> 10) - offsetX, toTop(this.moveY >> 10) - offsetY, this.boxWidth, this.boxHeight);
      if (this.pendingCommand == 1)
      {
        graphics.setColor(16711680);
        graphics.fillRect(getX() - offsetX, getY() - offsetY, Game.font.stringWidth("HIDE".toCharArray()), Game.font.lineHeight + 3);
        Game.font.drawText(graphics, "HIDE", getX() - offsetX, getY() - offsetY, Graphics.TOP | Graphics.LEFT);
      }
      if (this.pendingCommand == 2)
      {
        graphics.setColor(16711680);
        graphics.fillRect(getX() - offsetX, getY() - offsetY, Game.font.stringWidth("CATCH".toCharArray()), Game.font.lineHeight + 3);
        Game.font.drawText(graphics, "CATCH", getX() - offsetX, getY() - offsetY, Graphics.TOP | Graphics.LEFT);
      }
      if (this.actionIndex == 1)
      {
        graphics.setColor(16711680);
        graphics.drawRect(getHitLeft() - offsetX, getHitTop() - offsetY, this.hitWidth, this.hitHeight);
      }
      if (this.inCover) {
        Game.font.drawText(graphics, "HIDE", getX() - offsetX, getY() - offsetY, Graphics.TOP | Graphics.LEFT);
      } else {
        Game.font.drawText(graphics, "NO", getX() - offsetX, getY() - offsetY, Graphics.TOP | Graphics.LEFT);
      }
      graphics.setColor(65280);
      graphics.drawString("X: " + getX() + " - Y: " + getY(), getX() - offsetX, getY() - offsetY, Graphics.TOP | Graphics.LEFT);
    }
    // Frame 40 from greenSprite marks the controlled actor, and also a type 2 actor in alternate
    // mode.
    if ((Game.controlledActor == this) || ((this.type == 2) && (unlocked[2][1]))) {
      Game.greenSprite.drawFrame(graphics, 40, elapsed, getX() - offsetX, getY() - offsetY, this.directionTurn, true);
    }
    // A type 2 actor in alternate mode skips the base layer. Only its own sprite, switched here to
    // catSprite, is drawn below.
    if ((this.type == 2) && (unlocked[2][1])) {
      this.sprite = Game.catSprite;
    } else {
      drawBody(graphics, now, offsetX, offsetY);
    }
    // animationType picks between a timed frame animation, a still image frame and a plain paint
    // of the motion.
    switch (this.animationType)
    {
    case 0: 
      if (this.looping)
      {
        // In looping mode the return value is ignored. Only the non-looping branch sets animationDone on
        // -1.
        this.lastStep = this.sprite.drawFrame(graphics, this.motion, elapsed, getX() - offsetX, getY() - offsetY, this.directionTurn, this.looping);
      }
      else
      {
        this.lastStep = this.sprite.drawFrame(graphics, this.motion, elapsed, getX() - offsetX, getY() - offsetY, this.directionTurn, this.looping);
        if (this.lastStep == -1) {
          this.animationDone = true;
        }
      }
      break;
    case 1: 
      this.sprite.drawImageFrame(graphics, this.motion, getX() - offsetX, getY() - offsetY, this.directionTurn);
      break;
    case 2: 
      this.sprite.paint(graphics, this.motion, getX() - offsetX, getY() - offsetY, this.directionTurn);
    }
  }
  
  /**
   * While the current action code is 5 and this actor is controlled, the edges describe the aim
   * marker around targetX/targetY instead of the body.
   */
  public final int getLeft()
  {
    if ((actionMap[this.type][this.actionIndex] == 5) && (Game.controlledActor == this)) {
      return targetX - (getWidth() >> 1);
    }
    return getBoundsLeft();
  }
  
  public final int getRight()
  {
    if ((actionMap[this.type][this.actionIndex] == 5) && (Game.controlledActor == this)) {
      return targetX + (getWidth() >> 1);
    }
    return getBoundsRight();
  }
  
  public final int getTop()
  {
    if ((actionMap[this.type][this.actionIndex] == 5) && (Game.controlledActor == this))
    {
      // Marker height comes from motion 160 of blueSprite. Example: height 20 puts the top 10 px
      // above targetY.
      int markerHeight = Game.blueSprite.computeHeight(160);
      return targetY - (markerHeight >> 1);
    }
    return getBoundsTop();
  }
  
  public final int getBottom()
  {
    if ((actionMap[this.type][this.actionIndex] == 5) && (Game.controlledActor == this))
    {
      int markerHeight = Game.blueSprite.computeHeight(160);
      return targetY + (markerHeight >> 1);
    }
    return getBoundsBottom();
  }
  
  /**
   * Body bounds are centred on x, with y as the bottom edge. Example: x 100, y 200, width 20,
   * height 35 give left 90, right 110, top 165, bottom 200.
   */
  public final int getBoundsLeft()
  {
    return getX() - (getWidth() >> 1);
  }
  
  public final int getBoundsRight()
  {
    return getX() + (getWidth() >> 1);
  }
  
  public final int getBoundsTop()
  {
    return getY() - getHeight();
  }
  
  public final int getBoundsBottom()
  {
    return getY();
  }
  
  /**
   * Shows the icon for 800 ms, then clears it. For the controlled actor it then draws the hide or
   * act prompt in state 0, the act prompt in state 1, and for any actor in state 33 a looping
   * catSprite frame.
   */
  public final void drawEffect(Graphics graphics, int offsetX, int offsetY, long now)
  {
    if ((this.effectId != -1) && (now - this.effectTime < 800L))
    {
      if (Game.controlledActor == this) {
        Game.greenSprite.drawImageFrame(graphics, this.effectId, getX() - offsetX, getY() - offsetY, 2);
      }
    }
    else
    {
      this.effectId = -1;
      this.effectTime = 0L;
    }
    if (Game.controlledActor == this)
    {
      if (this.state == 0)
      {
        if (this.pendingCommand == 1)
        {
          Game.greenSprite.drawImageFrame(graphics, 229, getX() - offsetX, getY() - offsetY, this.directionTurn);
          return;
        }
        if (this.pendingCommand == 2) {
          Game.greenSprite.drawImageFrame(graphics, 233, getX() - offsetX, getY() - offsetY, this.directionTurn);
        }
        return;
      }
      if (this.state == 1)
      {
        if (this.pendingCommand == 2) {
          Game.greenSprite.drawImageFrame(graphics, 233, getX() - offsetX, getY() - offsetY, this.directionTurn);
        }
        return;
      }
      if (this.state != 33) {
        return;
      }
    }
    else if (this.state != 33) {
      return;
    }
    this.lastStep = Game.catSprite.drawFrame(graphics, 27, now, getX() - offsetX, getY() - offsetY, this.directionTurn, true);
  }
  
  /**
   * Same checks as isVisible except the state test, so a hidden actor in state 8 or 11 can still
   * be controlled.
   */
  public final boolean isControllable()
  {
    if (Game.paused) {
      return false;
    }
    if ((this.type == 2) && (unlocked[2][1]) && (Game.inputMode != 1)) {
      return false;
    }
    return true;
  }
  
  /**
   * True for states 16 to 19 and 21 to 23, which think and updateState enter to pick up, move with
   * and set down a target.
   */
  public final boolean isCarrying()
  {
    return (this.state == 16) || (this.state == 17) || (this.state == 21) || (this.state == 22) || (this.state == 23) || (this.state == 18) || (this.state == 19);
  }
}
