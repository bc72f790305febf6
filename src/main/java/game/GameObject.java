/*
 * Models all the map objects in one class, chosen by kind: an instant shot (8), items (5), objects
 * built from level byte records (3 and 6) and guards (7). The static read methods build objects
 * from level records, and save and load store and restore a guard's state and view angles. Each
 * frame, update dispatches by kind; for guards it runs runStateMachine, which builds at most one
 * view ray per update and moves between patrol (0–2, 9), search (3, 4, 14), attack (5–8), hit and
 * death (10–13) and idle (15) states. Positions are fixed point with 1024 units per pixel, moved
 * straight along patrol segments or node by node along a TileMap path. paint dispatches by kind
 * the same way, and drawing sets animationDone, which several states wait for before moving on.
 * Guards also share the static trackedIndex and Game fields such as alertedGuard and quietTimer.
 */
package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameObject extends Entity {
  /**
   * Eight bytes copied from a level record for kind 3; payload[2] gives the size in 32-unit cells
   * and payload[5] decides whether the object starts shown.
   */
  public byte[] payload;
  /**
   * Five bytes kept by reference for kind 6; entries 2 and 3 give width and height in 32-unit
   * cells.
   */
  public byte[] extraData;
  /**
   * update acts on kinds 5, 7 and 8 and paint draws the same three; any other kind does nothing in
   * either.
   */
  public byte kind;
  public byte subKind;
  /**
   * Written as the first byte of a save record, but load starts at the state byte, so whoever
   * calls load must already have read it.
   */
  public byte recordType = -1;
  /**
   * Set for every guard built here; findClue clears it on a dead guard so each body is reported
   * only once.
   */
  public boolean reportable;
  /**
   * Time base for item phases and explosion animations; both updateSpecial and drawEffect measure
   * from it.
   */
  public long effectStart;
  /**
   * Direction index 0 to 3 into the motion tables; 3 also selects mirror 2 for drawing.
   */
  public byte facing;
  /**
   * Milliseconds a guard stays in state 8 before it may shoot again.
   */
  private int reloadTime;
  private int patrolWait;
  /**
   * Grows by 40 each update in state 1 and is compared with patrolWait.
   */
  private int waitCounter;
  /**
   * Creation time for items, read by isArmed, the subKind-3 expiry and drawEffect; startLookAround
   * zeroes it on guards.
   */
  private long createdAt;
  public int health;
  /**
   * Draw flag passed to the animator: 2 when facing is 3, otherwise 0.
   */
  private byte mirror;
  /**
   * Per-update step in fixed units; 1365 moves about 1.33 pixels, and followPath doubles it.
   */
  private int velX;
  private int velY;
  public boolean active;
  /**
   * Node list from TileMap.findPath; the guard walks from the last node toward node 0.
   */
  private Vector path;
  /**
   * Index of the node just left; pathIndex is the node being approached. Both count down, and
   * pathEnd 0 means the path is finished.
   */
  private int pathEnd;
  private int pathIndex;
  private int patrolPointCount;
  /**
   * Four ints per patrol segment; readGuard allocates 20, enough for five segments.
   */
  private int[] patrolPoints;
  private int patrolIndex;
  /**
   * Makes strikeTarget run once per shot; cleared when state 8 hands back to state 6 and by
   * engage.
   */
  private boolean hasStruck;
  /**
   * Updates left for chasing without line of sight; refilled from CHASE_LIMITS each time an attack
   * cycle restarts.
   */
  private int chaseSteps;

  // chase steps allowed before giving up, indexed by subKind
  private static final int[] CHASE_LIMITS = new int[] { 75, 150 };
  /**
   * Overlay animation picked each update from the state: 26 in state 5, 25 in states 3 and 4, 27
   * in state 14, else -1.
   */
  private int effectAnim = -1;
  /**
   * Shot origin in fixed units, so flyAndCollide can measure how far the shot has flown.
   */
  private int startFixedX;
  private int startFixedY;

  /**
   * Actor that fired the shot; a guard it hits takes this actor as targetUnit.
   */
  public Actor owner;
  /**
   * getLeftX centres hitWidth on x, and getTopY puts the top hitHeight above y, so y is the bottom
   * of the hit box.
   */
  public int hitHeight;
  public int hitWidth;
  public int hitRadius;
  /**
   * View angle in degrees, kept by normalizeAngle in the range -90 to 269.
   */
  private int heading;
  /**
   * Bounds that rotateToward swings heading between, usually 40 degrees either side of a chosen
   * direction.
   */
  private int sweepMin;
  private int sweepMax;
  /**
   * Angle that state 2 turns toward and that state 1 must be within 2 of before it moves on.
   */
  private int targetHeading;
  /**
   * Degrees added to heading per update; the sign sets the direction and is flipped at each sweep
   * bound.
   */
  private int turnStep;
  /**
   * Length passed to TileMap.rayEnd for every view ray; 180 for all guards built here.
   */
  private int sightRange;
  /**
   * The view ray starts 8 pixels above the guard's position and ends where TileMap.rayEnd puts it.
   */
  private int rayStartX;
  private int rayStartY;
  private int rayEndX;
  private int rayEndY;
  /**
   * Sweep saved by startLookAround and restored when a look-around or search ends.
   */
  public int savedSweepMin;
  public int savedSweepMax;

  /**
   * Cleared at the start of every runStateMachine call, so the heading ray is rebuilt once per
   * update and reused after that.
   */
  private boolean rayComputed = false;
  public boolean live = true;
  /**
   * Item phase: 0 at rest, 1 armed, 2 exploding, 3 finished, which paint no longer draws.
   */
  public int phase = 0;
  /**
   * Shared by all guards: index into Game.entities of the clue being investigated, or -1 for none.
   */
  public static int trackedIndex = -1;
  /**
   * Actor this guard chases, shoots or watches; cleared whenever the guard goes back to states 9
   * or 15.
   */
  public Actor targetUnit;
  /**
   * Draw flag set by snapAngleToDirection for the heading-based frames of states 1 and 2.
   */
  public int patrolMirror;

  /**
   * False for kind 0 and 5 and for living guards (kind 7). A guard in state 12 and every other
   * kind count as active. flyAndCollide uses this to let shots pass guards in state 12.
   */
  public final boolean isActive() {
    // Kinds 0, 5 and 7 share one branch; the inner test picks out dead guards.
    switch (kind) {
      case 0:
      case 5:
      case 7:
        if (kind == 7 && state == 12)
          return true;
        return false;
    }
    return true;
  }

  /**
   * Turns this object into a shot (kind 8) that resolves completely on its next update. The
   * start is kept in fixed units so flyAndCollide can measure range. The velocity must be nonzero,
   * since only range, a wall or a hit ends that loop.
   */
  public final void setupShot(int startVx, int startVy, int startX, int startY, Actor actor) {
    kind = 8;
    velX = startVx;
    velY = startVy;
    owner = actor;
    // The shot is a 32 by 32 square, used both for wall and object tests and for the white flash
    // drawn by drawFlash.
    width = 32;
    height = 32;
    setX(startX);
    setY(startY);
    // Captured after setX and setY so the range test starts from zero distance.
    startFixedX = fixedX;
    startFixedY = fixedY;
    updateCollisionBox();
    shown = true;
  }

  /**
   * Builds a patrolling guard (subKind 0) from level data. The level values are scaled: reload 2
   * gives reloadTime 3000, and wait 5 gives patrolWait 500.
   */
  private void setupPatrol(int health1, byte reload, byte wait, int x, int y, int pointCount, int[] points) {
    kind = 7;
    subKind = 0;
    reportable = true;
    health = health1;
    // The scale factors set the units: reload in steps of 1500 and wait in steps of 100, compared
    // with elapsed time and waitCounter.
    reloadTime = reload * 1500;
    patrolWait = wait * 100;
    patrolPointCount = pointCount;
    patrolPoints = points;
    // Uses whatever facing the object already holds; headToPatrolPoint below sets the real facing.
    mirror = (byte) ((facing == 3) ? 2 : 0);
    width = Tables.guardSize[0];
    height = Tables.guardSize[1];
    active = true;
    // Cell size comes from the loaded tile info here, while the path code assumes 32-pixel cells.
    byte cellWidth = Game.tileInfo.tileWidth;
    byte cellHeight = Game.tileInfo.tileHeight;
    // snap the start position to the centre of its cell
    setX(x / cellWidth * cellWidth + cellWidth / 2);
    setY(y / cellHeight * cellHeight + cellHeight / 2);
    // Must come before headToPatrolPoint, because in state 1 that method would aim at the look-at
    // point instead of the segment start.
    setState((byte) 0, TileMap.currentTime());
    hasStruck = false;
    updateCollisionBox();
    bodyWidth = width * 3;
    bodyHeight = width * 3;
    hitHeight = 40;
    hitWidth = 40;
    hitRadius = 25;
    shown = true;
    // Sets facing and the signs of velX and velY toward the first segment start, which
    // moveAlongPatrol then walks to.
    headToPatrolPoint();
    setMotion((byte) 0, Tables.walkMotions[facing], true);
    int dx = deltaToStartX();
    // Points the view at the first segment start and opens a sweep of 40 degrees to each side,
    // turning 2 degrees per update.
    heading = Validator.toDegrees(Validator.atan2(deltaToStartY(), dx)) >> 10;
    turnStep = 2;
    sweepMin = normalizeAngle(heading - 40);
    sweepMax = normalizeAngle(heading + 40);
    sightRange = 180;
    TileMap.updateHud();
  }

  /**
   * Returns the index of the closest qualifying waypoint by squared pixel distance, or -1 when
   * none qualifies; reinforcements and idle guards use it as a walk target.
   */
  public static int findNearestWaypoint(GameObject guard) {
    int bestDist = Integer.MAX_VALUE;
    int bestIndex = -1;

    for (int i = 0; i < Game.waypoints.size(); i++) {
      int[] point = (int[]) Game.waypoints.elementAt(i);
      int screenX = point[0] - TileMap.cameraX();
      int screenY = point[1] - TileMap.cameraY();

      // only waypoints of the current stage that lie outside the screen qualify
      if (Game.stage <= point[2] && (screenX <= 0 || screenX >= 240) && (screenY <= 0 || screenY >= 378)) {
        int dx = point[0] - guard.getX();
        int dy = point[1] - guard.getY();
        int dist = dx * dx + dy * dy;

        // Strict comparison keeps the earlier index when two waypoints are equally close.
        if (dist < bestDist) {
          bestIndex = i;
          bestDist = dist;
        }
      }
    }
    return bestIndex;
  }

  /**
   * Builds a subKind 1 guard at a waypoint. It shares the source guard's patrol point array and
   * timing and goes straight after the source's target.
   */
  public final void setupReinforcement(GameObject source, int waypointIndex) {
    kind = 7;
    subKind = 1;
    reportable = true;
    // Reinforcements always start with 3 health, whatever the source guard had.
    health = 3;
    reloadTime = source.reloadTime;
    patrolWait = source.patrolWait;
    patrolPointCount = source.patrolPointCount;
    // The same array object, so the two guards read the same patrol points.
    patrolPoints = source.patrolPoints;
    int[] point = (int[]) Game.waypoints.elementAt(waypointIndex);
    // Placed exactly on the waypoint, without the cell-centre snap used for patrol guards.
    setX(point[0]);
    setY(point[1]);
    width = Tables.guardSize[0];
    height = Tables.guardSize[1];
    active = true;
    sightRange = 180;
    turnStep = 2;
    // engage does nothing if the source's target is set but not visible, and then the new guard
    // keeps its earlier state.
    engage(source.targetUnit, TileMap.currentTime());
    updateCollisionBox();
    bodyWidth = width * 3;
    bodyHeight = width * 3;
    hitHeight = 40;
    hitWidth = 40;
    hitRadius = 25;
    shown = true;
  }

  /**
   * Writes 26 bytes: recordType and state as bytes, then x, y, heading, sweepMin, sweepMax and
   * targetHeading as ints, in the order load reads them.
   */
  public final void save(DataOutputStream stream) {
    try {
      stream.writeByte(recordType);
      stream.writeByte(state);
      stream.writeInt(getX());
      stream.writeInt(getY());
      stream.writeInt(heading);
      stream.writeInt(sweepMin);
      stream.writeInt(sweepMax);
      stream.writeInt(targetHeading);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Restores a guard saved by save, mapping the saved state onto a state the guard can resume
   * from.
   */
  public final void load(DataInputStream stream) {
    try {
      state = stream.readByte();
      switch (state) {
        case 0:
        case 1:
        case 2:
        case 9:
        case 14:
          // Calm patrol states restart patrol from the level position: the six ints are read only
          // to move past them.
          state = 0;
          stream.readInt();
          stream.readInt();
          stream.readInt();
          stream.readInt();
          stream.readInt();
          stream.readInt();
          break;
        case 3:
        case 4:
          setX(stream.readInt());
          setY(stream.readInt());
          heading = stream.readInt();
          sweepMin = stream.readInt();
          sweepMax = stream.readInt();
          targetHeading = stream.readInt();
          // Index -1 gives state 3 with no entity to walk to, so the next update in state 3 sends
          // the guard to 9 or 15 and restores the saved sweep.
          investigate(-1, TileMap.currentTime());
          return;
        case 5:
        case 6:
        case 7:
        case 8:
        case 15:
          setX(stream.readInt());
          setY(stream.readInt());
          heading = stream.readInt();
          sweepMin = stream.readInt();
          sweepMax = stream.readInt();
          targetHeading = stream.readInt();
          // engage acts only when the guard is not attacking, so a restored 5 to 8 stays as read,
          // while 15 becomes 5 with no target.
          engage(null, TileMap.currentTime());
          break;
        case 10:
          setX(stream.readInt());
          setY(stream.readInt());
          heading = stream.readInt();
          sweepMin = stream.readInt();
          sweepMax = stream.readInt();
          targetHeading = stream.readInt();
          setMotion((byte) 0, Tables.hitMotions[facing], false);
          break;
        case 11:
        case 12:
        case 13:
          setX(stream.readInt());
          setY(stream.readInt());
          heading = stream.readInt();
          sweepMin = stream.readInt();
          sweepMax = stream.readInt();
          targetHeading = stream.readInt();
          // Same dead pose that state 11 sets when its animation ends.
          setMotion((byte) 1, 7, false);
          break;
        default:
          // An unknown state is kept and the six ints of the record are left unread.
          return;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Turns this object into kind 3 from an eight-byte record; data, when given, must hold at least
   * eight bytes.
   */
  private void setupFromBytes(int x, int y, byte triggerKind, byte[] data) {
    kind = 3;
    subKind = triggerKind;
    // With null data the payload stays all zero, which gives a zero size.
    payload = new byte[8];
    if (data != null) {
      for (int i = 0; i < payload.length; i++) {
        payload[i] = data[i];
      }
    }

    setX(x);
    setY(y);
    // Square area: payload[2] = 2 gives 64 by 64.
    width = 32 * payload[2];
    height = 32 * payload[2];
    active = true;
    // A payload[5] other than 0 or -1 leaves shown false and skips resetting Actor.triggerStep.
    if (payload[5] != 0 && payload[5] != -1) {
      shown = false;
      return;
    }

    shown = true;
    // Resets the shared Actor step counter only for objects that start shown.
    Actor.triggerStep = 0;
  }

  /**
   * Creates a map item (kind 5). motion is also the sprite frame, so itemKind picks the graphic. The
   * live argument is applied only for subKind 2.
   */
  public final void setKind(byte itemKind, int x, int y, boolean live) {
    kind = 5;
    subKind = itemKind;
    // Start of the 2000 delay in isArmed and drawEffect, and of the 30000 expiry for subKind 3.
    createdAt = TileMap.currentTime();
    motion = subKind;
    width = (byte) Game.itemSprites.computeWidth(motion);
    height = (byte) Game.itemSprites.computeHeight(motion);
    switch (subKind) {
      case 0:
        // subKind 0 uses 65 percent of sprite frame 1's width, so a 40-wide frame gives 26.
        width = (byte) (Game.itemSprites.computeWidth(1) * 65 / 100);
        height = (byte) Game.itemSprites.computeHeight(1);
        // Shifting by width and height makes the given point the bottom-right corner of the item.
        setX(x - width);
        setY(y - height);
        updateCollisionBox();
        break;

      case 1:
        width = Game.propSprites.computeWidth(180);
        height = Game.propSprites.computeHeight(180);
        setX(x);
        setY(y);
        // Sets the collision box directly from the prop size instead of calling
        // updateCollisionBox.
        boxWidth = (byte) width;
        boxHeight = (byte) height;
        break;

      case 2:
        setX(x);
        setY(y);
        boxWidth = (byte) width;
        // Only a sixth of the height collides, so an item 48 high gets an 8-high box.
        boxHeight = (byte) (height / 6);
        // Only subKind 2 takes the argument; every other subKind keeps the live value the object
        // already has.
        this.live = live;
        break;

      default:
        setX(x);
        setY(y);
        updateCollisionBox();
        break;
    }

    shown = true;
    active = true;
  }

  /**
   * Kind-3 items count for guards only while live is set and after 2000 since creation.
   * drawEffect switches to the animated sprite at the same age.
   */
  private boolean isArmed() {
    // Both conditions are needed; an item created at time 1000 becomes armed once the time passes
    // 3000.
    if (live && TileMap.currentTime() - createdAt > 2000L)
      return true;
    return false;
  }

  public final int getHeight() {
    return height;
  }

  public final int getWidth() {
    return width;
  }

  /**
   * Keeps mirror in step with facing; every facing change in this class goes through here.
   */
  private void setFacing(byte direction) {
    facing = direction;
    mirror = (byte) ((facing == 3) ? 2 : 0);
  }

  public final int getLeftX() {
    return getX() - (hitWidth >> 1);
  }

  public final int getTopY() {
    return getY() - hitHeight;
  }

  /**
   * True for states 0 to 4, 9, 14 and 15; false for the attack states 5 to 8 and for 10 to 13.
   */
  public final boolean isCalm() {
    if (state != 0 && state != 1 && state != 2 && state != 3 && state != 4
        && state != 14 && state != 9
        && state != 15)
      return false;
    return true;
  }

  public final void update(long time, boolean checkSight) {
    switch (kind) {
      case 5:
        updateSpecial(time);
        break;
      case 7:
        // Inactive guards get no update at all.
        if (active) {
          runStateMachine(time, checkSight);
          return;
        }
        break;
      case 8:
        // The shot resolves within this one call, so it never needs a second update.
        flyAndCollide(time);
        return;
      default:
        break;
    }
  }

  private final void flyAndCollide(long time) {
    // the shot travels instantly: step until it leaves its range, hits a wall or hits an object
    while (true) {
      fixedX += velX;
      fixedY += velY;

      // Distance flown, in pixels, from the shot's start.
      int x = (fixedX - startFixedX) >> 10;
      int y = (fixedY - startFixedY) >> 10;

      // 34000 is a squared distance, about 184 pixels.
      if (x * x + y * y > 34000) {
        shown = false;
        return;
      }

      // The cell under the shot must be walkable on both tile layers, 0 and 1.
      if (!Actor.isWalkable(TileMap.cellType(getX(), getY(), 0))
          || !Actor.isWalkable(TileMap.cellType(getX(), getY(), 1))) {
        shown = false;
        return;
      }

      // Each step tests the shot against every object in Game.objects except itself.
      for (int i = 0; i < Game.objects.size(); i++) {
        GameObject obj = (GameObject) Game.objects.elementAt(i);

        if (obj != this && Validator.overlaps(getLeft(), getTop(), getWidth(), getHeight(),
            obj.getLeft(), obj.getTop(), obj.getWidth(), obj.getHeight())) {

          switch (obj.kind) {
            case 5:
              // An untriggered subKind-0 item hit by the shot moves to phase 2 and explodes, and the
              // shot ends there.
              if (obj.subKind == 0 && obj.phase == 0) {
                Game.playSound(13);
                obj.phase = 2;
                obj.effectStart = time;
                Game.explode(time, obj);
                return;
              }
              break;

            case 7:
              // Guards in state 12 are passed over, so the shot flies on through them.
              if (obj.isActive() && obj.kind != 1) {
                break;
              }
              if (obj.state != 12) {
                // Any other guard turns on the shooter and loses one health, which sends it to
                // state 10 or 11; the shot then ends even if the guard was already in that state.
                obj.targetUnit = owner;
                obj.changeHealth(-1);
              }
              shown = false;
              return;

            default:
              break;
          }
        }
      }
    }
  }

  private final void updateSpecial(long time) {
    if (subKind == 3 && active && live) {
      // A subKind-3 item expires 30000 after creation and clears the shared decoy state.
      if (time - createdAt > 30000L) {
        TileMap.removeObject(this);
        trackedIndex = -1;
        live = false;
        Game.decoyActive = false;

        // missionBusy is cleared only when there is a controlled actor.
        if (Game.controlledActor != null) {
          Game.missionBusy = false;
          return;
        }
      }
    } else if (subKind == 2 && active && live) {
      // Phase 0 arms the item 2000 after effectStart.
      if (time - effectStart > 2000L && phase == 0) {
        phase = 1;
        return;
      }
      // Both thresholds count from the same effectStart, so the explosion comes 8000 after it,
      // about 6000 after arming.
      if (time - effectStart > 8000L && phase == 1) {
        phase = 2;
        // Restarts the clock so drawEffect plays the explosion from its first frame.
        effectStart = time;
        Game.explode(time, this);
        // Four extra effects spread 20 pixels either side and up to 40 pixels above the item.
        for (int i = 0; i < 4; i++) {
          Game.addEffect(time, Validator.random(getX() - 20, getX() + 20),
              Validator.random(getY() - 40, getY()), true, false);
        }
      }
    }
  }

  public final void changeHealth(int amount) {
    // Positive amounts also go through here and still count as a hit.
    health += amount;

    if (health <= 0) {
      // A guard already dying is not restarted; health keeps dropping.
      if (state == 11)
        return;
      setState((byte) 11, TileMap.currentTime());
      setMotion((byte) 0, Tables.dieMotions[facing], false);
    } else {
      // A second hit during state 10 does not restart its 1000 timer.
      if (state == 10)
        return;
      setState((byte) 10, TileMap.currentTime());
      setMotion((byte) 0, Tables.hitMotions[facing], false);
    }
  }

  /**
   * Unlike canSee, this ignores heading: it casts a ray straight at the actor and needs the actor
   * within about 184 pixels.
   */
  private boolean hasLineOfSight(Actor actor) {
    int[] verts = new int[2];
    boolean inRange = false;

    int dx = actor.getX() - getX();
    int dy = actor.getY() - getY();
    int angle = Validator.toDegrees(Validator.atan2(dy, dx)) >> 10;

    if (dx * dx + dy * dy <= 34000)
      inRange = true;
    if (inRange) {
      // Overwrites the shared ray fields without setting rayComputed, so a later heading-ray
      // lookup in the same update builds its own ray.
      rayStartX = getX();
      rayStartY = getY() - 8;

      TileMap.rayEnd(rayStartX, rayStartY, sightRange, angle, verts);
      rayEndX = verts[0];
      rayEndY = verts[1];

      // The ray is clipped by TileMap.rayEnd, so a wall between the guard and the actor stops it
      // short of the actor's bounds.
      if (TileMap.lineHitsRect(rayStartX, rayStartY, rayEndX, rayEndY,
          actor.getBoundsLeft(),
          actor.getBoundsTop(),
          actor.getWidth(),
          actor.getHeight()))
        return true;
    }
    return false;
  }

  /**
   * True for states 10 to 13.
   */
  public final boolean isDyingOrHit() {
    if (!isDead() && state != 10)
      return false;
    return true;
  }

  /**
   * True for states 11, 12 and 13.
   */
  public final boolean isDead() {
    if (state != 12 && state != 11 && state != 13)
      return false;
    return true;
  }

  /**
   * True only for states 5 to 8.
   */
  public final boolean isAttacking() {
    if (state != 6 && state != 7 && state != 5 && state != 8)
      return false;
    return true;
  }

  private void investigate(int index, long time) {
    // Shared by all guards, so this also changes what other investigating guards track.
    trackedIndex = index;
    setState((byte) 3, time);
    // A restored search (index -1) has no entity to walk to.
    if (index != -1)
      findPathTo(Game.entities[index].getX(), Game.entities[index].getY());
    // Stands still on entry; followPath in state 3 sets the walking motion.
    setMotion((byte) 0, Tables.standMotions[facing], true);
  }

  /**
   * Acts only when this guard is not attacking and the target is null or visible. subKind must
   * be 0 or 1 to index CHASE_LIMITS.
   */
  public final void engage(Actor target, long time) {
    if (!isAttacking() && (target == null || target.isVisible())) {
      hasStruck = false;
      targetUnit = target;
      path = null;
      // subKind 0 gets 75 chase steps and subKind 1 gets 150.
      chaseSteps = CHASE_LIMITS[subKind];
      setState((byte) 5, time);
      Game.notifyAlert(this);
      // setState just made this an attack state, so this runs whenever a target is given.
      if (isAttacking() && target != null) {
        int dx = target.getX() - getX();
        heading = Validator.toDegrees(Validator.atan2(target.getY() - getY(), dx)) >> 10;
        sweepMin = normalizeAngle(heading - 40);
        sweepMax = normalizeAngle(heading + 40);
      }
      setMotion((byte) 0, Tables.standMotions[facing], true);
    }
  }

  /**
   * Leaves attack states only. subKind 0 goes back toward patrol (9), others go idle (15).
   */
  private void resetToIdle() {
    if (!isAttacking())
      return;
    if (subKind == 0)
      setState((byte) 9, TileMap.currentTime());
    else
      setState((byte) 15, TileMap.currentTime());
    path = null;
    targetUnit = null;
  }

  private final void strikeTarget() {
    // Actors in states 4 or 6 are not struck.
    if (targetUnit != null && targetUnit.state != 4 && targetUnit.state != 6) {
      if (targetUnit.isCarrying()) {
        // Outside states 21 and 22 the carried object is dropped at the actor's feet; in those
        // states it is destroyed instead, with two effects at half and three-quarter height.
        if (targetUnit.state != 21 && targetUnit.state != 22) {
          // the carried item is dropped where the target stands
          targetUnit.target.active = true;
          targetUnit.target.setX(targetUnit.getX());
          targetUnit.target.setY(targetUnit.getY());
        } else {
          Game.addEffect(TileMap.currentTime(), targetUnit.getX(),
              targetUnit.getY() - (targetUnit.getHeight() >> 1), false, false);
          Game.addEffect(TileMap.currentTime(), targetUnit.getX(),
              targetUnit.getY() - (3 * targetUnit.getHeight() >> 2), false, false);
          TileMap.removeObject(targetUnit.target);
        }
      }

      targetUnit.setState((byte) 5, TileMap.currentTime());
      // Chooses between two motion tables for the actor's reaction to the hit.
      if (targetUnit.type == 2 && Actor.unlocked[2][1]) {
        targetUnit.setMotion((byte) 0, Tables.hitMotions[targetUnit.direction], false);
      } else {
        targetUnit.setMotion((byte) 0, Actor.attackFrames[targetUnit.direction], false);
      }
      // Every strike costs the actor 25.
      targetUnit.damage((byte) -25);
    }
  }

  /**
   * Builds the heading ray at the start of an update and marks where it ends, so later lookups in
   * the same update reuse it.
   */
  private final void computeSight() {
    int[] end = new int[2];
    rayStartX = getX();
    rayStartY = getY() - 8;
    TileMap.rayEnd(rayStartX, rayStartY, sightRange, heading, end);
    rayComputed = true;
    rayEndX = end[0];
    rayEndY = end[1];
    // The flag is true while the view sits on either sweep bound.
    TileMap.markSight(rayEndX, rayEndY, heading == sweepMax || heading == sweepMin);
  }

  public final boolean canSee(int x, int y) {
    // States 11 and 12 see nothing, while state 13 still can.
    if (state != 12 && state != 11) {
      int dx = x - getX();
      int dy = y - getY();

      // within 20 degrees of the heading and inside the sight radius
      if (Math.abs(angleDelta(Validator.toDegrees(Validator.atan2(dy, dx)) >> 10)) <= 20
          && dx * dx + dy * dy < 34000)
        return true;
      return false;
    }
    return false;
  }

  private final void rotateToward() {
    // During a look-around the guard spins one way at three times turnStep, 6 degrees per update,
    // with no bounds.
    if (state == 4) {
      heading = normalizeAngle(heading + turnStep * 3);
    } else {
      int low = sweepMin;
      int high = sweepMax;
      heading = normalizeAngle(heading + turnStep);

      // the sweep range wraps around: shift the bound on the side being turned to
      if (sweepMin > sweepMax) {
        if (turnStep > 0 && heading > 0) {
          high += 360;
        } else if (turnStep < 0 && heading < 0) {
          low -= 360;
        }
      }

      // Clamping to the exact bound makes the equality test below always catch the turn.
      if (heading > high && turnStep > 0) {
        heading = sweepMax;
      } else if (heading < low && turnStep < 0) {
        heading = sweepMin;
      }

      if (heading == sweepMax || heading == sweepMin) {
        turnStep = -turnStep;
      }
    }
    // Facing follows the view, so the sprite turns with the sweep.
    setFacingFromAngle(heading);
  }

  private int findTargetIndex() {
    int[] end = new int[2];
    int found = -1;

    // First pass: the first visible actor inside the view cone whose bounds the heading ray
    // crosses.
    for (int i = 0; i < Game.actors.length; i++) {
      Actor actor = Game.actors[i];
      if (actor.isVisible() && canSee(actor.getX(), actor.getY())) {
        // The heading ray is shared by computeSight, findTargetIndex and findClue and is
        // built at most once per update.
        if (!rayComputed) {
          rayStartX = getX();
          rayStartY = getY() - 8;
          TileMap.rayEnd(rayStartX, rayStartY, sightRange, heading, end);
          rayComputed = true;
          rayEndX = end[0];
          rayEndY = end[1];
        }

        if (TileMap.lineHitsRect(rayStartX, rayStartY, rayEndX, rayEndY,
            actor.getBoundsLeft(), actor.getBoundsTop(), actor.getWidth(), actor.getHeight())) {
          found = i;
          // Setting i past the end stops the loop at the first match.
          i = Game.actors.length;
        }
      }
    }

    if (found != -1)
      return found;

    // actors close by in state 33 or 11 are noticed without line of sight
    for (int i = 0; i < Game.actors.length; i++) {
      Entity other = Game.actors[i];
      if (other.state == 33) {
        int dx = other.getX() - getX();
        int dy = other.getY() - getY();
        // 8500 is a squared distance, about 92 pixels.
        if (dx * dx + dy * dy < 8500) {
          found = i;
          i = Game.actors.length;
        }
      } else if (other.state == 11) {
        int distX = Math.abs(other.getX() - getX());
        int distY = Math.abs(other.getY() - getY());
        // State 11 actors are noticed only within 16 pixels on both axes.
        if (distX < 16 && distY < 16) {
          found = i;
          i = Game.actors.length;
        }
      }
    }
    return found;
  }

  /**
   * Looks for an armed subKind-3 item (kind 5) or a reportable dead guard (kind 7) that the
   * heading ray crosses. Returns the first index found, or -1.
   */
  private int findClue() {
    int foundIndex = -1;
    int[] rayEndPoint = new int[2];

    for (int i = 0; i < Game.entities.length; i++) {
      GameObject otherUnit = Game.entities[i];

      if (otherUnit.kind == 5 && otherUnit.subKind == 3 && otherUnit.isArmed()) {
        // An armed item must be inside the view cone as well as on the ray.
        if (!canSee(otherUnit.getX(), otherUnit.getY()))
          continue;

        if (!rayComputed) {
          rayStartX = getX();
          rayStartY = getY() - 8;
          TileMap.rayEnd(rayStartX, rayStartY, sightRange, heading, rayEndPoint);
          rayComputed = true;
          rayEndX = rayEndPoint[0];
          rayEndY = rayEndPoint[1];
        }

        if (!TileMap.lineHitsRect(rayStartX, rayStartY, rayEndX, rayEndY,
            otherUnit.getLeft(), otherUnit.getTop(), otherUnit.getWidth(), otherUnit.getHeight()))
          continue;
        foundIndex = i;
      } else {
        if (otherUnit.kind != 7 || !otherUnit.isDead() || !otherUnit.reportable
            || !canSee(otherUnit.getX(), otherUnit.getY()))
          continue;

        if (!rayComputed) {
          rayStartX = getX();
          rayStartY = getY() - 8;
          TileMap.rayEnd(rayStartX, rayStartY, sightRange, heading, rayEndPoint);
          rayComputed = true;
          rayEndX = rayEndPoint[0];
          rayEndY = rayEndPoint[1];
        }

        if (!TileMap.lineHitsRect(rayStartX, rayStartY, rayEndX, rayEndY,
            otherUnit.getLeft(), otherUnit.getTop(), otherUnit.getWidth(), otherUnit.getHeight()))
          continue;
        foundIndex = i;
        // a body is reported only once
        otherUnit.reportable = false;
      }
      // Reached only after a match, since every failed test continues; this stops the search.
      i = Game.entities.length;
    }
    return foundIndex;
  }

  public final void startLookAround() {
    // Sets sweepMax to the current heading, so the spin in state 4 ends after nearly a full turn.
    // From heading 100 at 6 degrees per update, that takes 60 updates to get back to 100.
    createdAt = 0L;
    // The sweep is restored from these fields when the look-around or search ends.
    savedSweepMin = sweepMin;
    savedSweepMax = sweepMax;
    sweepMax = heading;
    setState((byte) 4, TileMap.currentTime());
    setMotion((byte) 0, Tables.standMotions[facing], true);
    // Publishes this guard as the alerted one; state 12 and the idle branch of state 15 clear it
    // again.
    Game.alertedGuard = this;
    TileMap.updateHud();
  }

  private final void runStateMachine(long time, boolean checkForEnemies) {
    // Time in the current state; setState resets stateStart, but direct assignments to state do
    // not.
    long elapsed = time - stateStart;
    rayComputed = false;

    effectAnim = -1;
    if (state == 5)
      effectAnim = 26;
    else if (state == 3 || state == 4)
      effectAnim = 25;
    else if (state == 14)
      effectAnim = 27;

    // Without this the ray is built lazily by the first lookup that needs it.
    if (checkForEnemies)
      computeSight();

    int spotted;
    // Looks for actors only when the guard is neither attacking nor hit or dead.
    if (!isAttacking() && !isDyingOrHit() && (spotted = findTargetIndex()) != -1) {
      // Any spotted actor except a type 2 in state 33 starts an attack; a state 11 actor is moved
      // to 12 first.
      if (Game.actors[spotted].type != 2 || Game.actors[spotted].state != 33) {
        if (Game.actors[spotted].state == 11)
          Game.actors[spotted].setState((byte) 12, TileMap.currentTime());
        engage(Game.actors[spotted], time);
        return;
      }

      // A type 2 actor in state 33 is watched in state 14 with a narrow sweep of 15 degrees to
      // each side; the switch below still runs this update.
      if (state != 14 && state != 3 && state != 4) {
        targetUnit = Game.actors[spotted];
        setState((byte) 14, time);
        setMotion((byte) 0, Tables.standMotions[facing], true);

        int angle = Validator.toDegrees(Validator.atan2(targetUnit.getY() - getY(),
            targetUnit.getX() - getX())) >> 10;
        sweepMin = normalizeAngle(angle - 15);
        sweepMax = normalizeAngle(angle + 15);

        // the target turns to face this guard
        int opposite = normalizeAngle(angle + 180);
        if (opposite >= -45 && opposite < 45) {
          targetUnit.setDirection((byte) 3);
        } else if (opposite >= 45 && opposite < 135) {
          targetUnit.setDirection((byte) 0);
        } else if (opposite >= 135 && opposite < 225) {
          targetUnit.setDirection((byte) 2);
        } else if (opposite >= 225 || opposite < -45) {
          targetUnit.setDirection((byte) 1);
        }
      }
    }

    switch (state) {
      case 0: {
        // Can switch to state 1 directly on arrival, without resetting stateStart.
        moveAlongPatrol();
        int seen = findClue();
        if (seen != -1) {
          if (Game.entities[seen].kind == 5 || Game.entities[seen].kind == 7) {
            Game.playSound(10);
            investigate(seen, time);
          }
        } else {
          rotateToward();
        }
        // Runs on every state 0 update, re-aiming facing and velocity; in state 1 it aims at the
        // look-at point.
        headToPatrolPoint();
        return;
      }

      case 1: {
        // A wait of 5 gives patrolWait 500, which is exceeded after 13 updates (520).
        waitCounter += 40;
        int seen = findClue();
        if (seen != -1) {
          if (Game.entities[seen].kind != 5 && Game.entities[seen].kind != 7)
            break;
          Game.playSound(10);
          investigate(seen, time);
          return;
        }
        rotateToward();
        // Needs more than one segment, so a single-segment guard stays here, sweeping around its
        // look-at point.
        if (patrolWait < waitCounter && patrolPointCount > 1 && Math.abs(targetHeading - heading) < 2) {
          waitCounter = 0;
          state = 2;
          // Moves to the next segment, wrapping back to 0 after the last.
          patrolIndex = (patrolIndex + 1) % patrolPointCount;
          headToPatrolPoint();
          int dx = deltaToStartX();
          setTargetHeading(normalizeAngle(Validator.toDegrees(Validator.atan2(deltaToStartY(), dx)) >> 10));
          return;
        }
        break;
      }

      case 2: {
        int seen = findClue();
        if (seen != -1) {
          if (Game.entities[seen].kind != 5 && Game.entities[seen].kind != 7)
            break;
          Game.playSound(10);
          investigate(seen, time);
          return;
        }
        // Turns without sweep bounds. Steps of 2 always come within 1 degree of the target, which
        // ends the turn.
        heading = normalizeAngle(heading + turnStep);
        if (Math.abs(targetHeading - heading) < 2) {
          state = 0;
          return;
        }
        break;
      }

      case 3: {
        int seen = findClue();
        // Switches to a newly seen clue and spends this update doing nothing else.
        if (seen != -1 && seen != trackedIndex) {
          trackedIndex = seen;
          return;
        }
        if (trackedIndex != -1) {
          rotateToward();
          followPath();
          int distX = Math.abs(Game.entities[trackedIndex].getX() - getX());
          int distY = Math.abs(Game.entities[trackedIndex].getY() - getY());
          // Within 32 pixels on both axes the guard faces the clue and starts a 40-degree
          // look-around in state 4.
          if (distX < 32 && distY < 32) {
            heading = Validator.toDegrees(Validator.atan2(Game.entities[trackedIndex].getY() - getY(),
                Game.entities[trackedIndex].getX() - getX())) >> 10;
            sweepMin = normalizeAngle(heading - 40);
            sweepMax = normalizeAngle(heading + 40);
            setState((byte) 4, time);
            setMotion((byte) 0, Tables.standMotions[facing], true);
          }
          return;
        }
        // Index -1 (a restored search) leaves nothing to walk to, so the search ends and the saved
        // sweep comes back.
        if (subKind == 0)
          setState((byte) 9, time);
        else
          setState((byte) 15, time);
        path = null;
        targetUnit = null;
        sweepMin = savedSweepMin;
        sweepMax = savedSweepMax;
        return;
      }

      case 4: {
        int seen = findClue();
        if (seen != -1) {
          // Seeing a body during the look-around raises the alarm at once, with no target.
          if (Game.entities[seen].kind == 7) {
            engage(null, time);
            return;
          }
          if (Game.entities[seen].kind == 5 && Game.entities[seen].subKind == 3 && seen != trackedIndex) {
            trackedIndex = seen;
            return;
          }
          break;
        }
        if (trackedIndex != -1 && Game.entities[trackedIndex].kind == 7) {
          rotateToward();
          setMotion((byte) 0, Tables.standMotions[facing], true);
          // When the look-around started from state 3 with heading h, sweepMax is h + 40. At 6
          // degrees per update, from 0 it reaches 36, within 6 of 40, after six updates.
          if (Math.abs(heading - sweepMax) < 6) {
            engage(null, time);
            return;
          }
          break;
        }
        if (trackedIndex == -1) {
          rotateToward();
          setMotion((byte) 0, Tables.standMotions[facing], true);
          // With nothing tracked, the look-around ends the same way. The guard then returns to
          // patrol (9) or idle (15) and gets back the sweep saved by startLookAround.
          if (Math.abs(heading - sweepMax) < 6) {
            if (subKind == 0)
              setState((byte) 9, time);
            else
              setState((byte) 15, time);
            path = null;
            targetUnit = null;
            sweepMin = savedSweepMin;
            sweepMax = savedSweepMax;
            return;
          }
        }
        break;
      }

      case 5:
        // Waits for the alert overlay or the guard animation to finish; drawStateAndSprite sets
        // animationDone.
        if (!animationDone && !Game.guardAnimator.isFinished(motion, elapsed))
          break;
        setState((byte) 6, time);
        return;

      case 6: {
        rotateToward();
        // The first other actor in line of sight replaces the current target and refills
        // chaseSteps.
        for (int i = 0; i < Game.actors.length; i++) {
          Actor actor = Game.actors[i];
          if (actor != targetUnit && hasLineOfSight(actor)) {
            targetUnit = actor;
            path = null;
            i = Game.actors.length;
            chaseSteps = CHASE_LIMITS[subKind];
          }
        }

        // Chases along a path only while the target is controllable and chaseSteps lasts: 75
        // updates for subKind 0, 150 for subKind 1. Line of sight moves on to the shot (state
        // 7). Otherwise the guard drops back through resetToIdle.
        if (targetUnit != null && targetUnit.isControllable() && chaseSteps > 0) {
          if (!hasLineOfSight(targetUnit)) {
            // A path is planned only when there is none or it is empty, then followed one step per
            // update.
            if (path == null || path.size() == 0)
              findPathTo(targetUnit.getX(), targetUnit.getY());
            chaseSteps--;
            followPath();
            return;
          }
          setState((byte) 7, time);
          return;
        }
        resetToIdle();
        return;
      }

      case 7:
        rotateToward();
        // One strike per shot cycle; hasStruck is cleared again when reload ends.
        if (!hasStruck) {
          hasStruck = true;
          strikeTarget();
        }
        faceTargetUnit();
        setMotion((byte) 0, Tables.shootMotions[facing], false);
        // Stays here until the shot animation has finished.
        if (!animationDone && !Game.guardAnimator.isFinished(motion, elapsed))
          break;
        setState((byte) 8, time);
        return;

      case 8:
        rotateToward();
        setMotion((byte) 0, Tables.standMotions[facing], true);
        // A reload of 2 (3000) keeps the guard standing for over 3000 before it chases again.
        if (elapsed > reloadTime) {
          if (isAttacking() && targetUnit != null) {
            int dx = targetUnit.getX() - getX();
            int dy = targetUnit.getY() - getY();
            int angle = Validator.toDegrees(Validator.atan2(dy, dx)) >> 10;
            sweepMin = normalizeAngle(angle - 40);
            sweepMax = normalizeAngle(angle + 40);
          }
          hasStruck = false;
          path = null;
          setState((byte) 6, time);
          chaseSteps = CHASE_LIMITS[subKind];
          return;
        }
        break;

      case 9: {
        // First update in state 9: plan a path to the current segment start. No path gives up to
        // idle (15); a path of length one means the guard is already there.
        if (path == null) {
          findPathTo(patrolStartX(patrolIndex), patrolStartY(patrolIndex));
          if (path == null) {
            setState((byte) 15, time);
            return;
          }
          if (pathEnd == 0) {
            setState((byte) 2, time);
            return;
          }
          break;
        }
        int seen = findClue();
        if (seen != -1) {
          if (Game.entities[seen].kind == 5 || Game.entities[seen].kind == 7)
            investigate(seen, time);
        } else {
          rotateToward();
          // pathEnd 0 means the path is used up, so the guard turns toward its patrol in state 2;
          // the walking below still runs this update.
          if (path == null || pathEnd == 0)
            setState((byte) 2, time);
        }
        followPath();
        updatePathDirection();
        return;
      }

      case 10:
        // After 1000 in the hit state the guard goes straight to chasing, with a fresh chase
        // budget.
        if (elapsed > 1000L) {
          setState((byte) 6, time);
          chaseSteps = CHASE_LIMITS[subKind];
          Game.notifyAlert(this);
          return;
        }
        break;

      case 11:
        if (!animationDone && !Game.guardAnimator.isFinished(motion, elapsed))
          break;
        Game.playSound(11);
        Game.killCount++;
        setState((byte) 12, time);
        // The dead pose here matches the one load sets for states 11 to 13.
        setMotion((byte) 1, 7, false);
        return;

      case 12:
        if (this == Game.alertedGuard) {
          Game.alertedGuard = null;
          TileMap.updateHud();
        }
        // Runs on every update while the guard lies dead off screen.
        if (subKind == 1 && !TileMap.isOnScreen(getLeft(), getTop(), getWidth(), getHeight()))
          Game.reinforcementDone = true;
        break;

      case 13:
        // targetUnit must be set when quietTimer reaches 2, because the guard is killed at the
        // target's position. quietTimer 0 releases the guard to engage the player.
        if (Game.quietTimer == 2) {
          setX(targetUnit.getX());
          setY(targetUnit.getY());
          Game.killCount++;
          setState((byte) 12, time);
          setMotion((byte) 1, 7, false);
          Game.quietTimer = 0;
          return;
        }
        if (Game.quietTimer == 0) {
          engage(Game.controlledActor, time);
          return;
        }
        break;

      case 14: {
        rotateToward();
        int seen = findClue();
        if (seen != -1) {
          if (Game.entities[seen].kind != 5 && Game.entities[seen].kind != 7)
            break;
          // Stays in state 14 and turns to face the clue.
          trackedIndex = seen;
          setMotion((byte) 0, Tables.standMotions[facing], true);
          heading = Validator.toDegrees(Validator.atan2(Game.entities[trackedIndex].getY() - getY(),
              Game.entities[trackedIndex].getX() - getX())) >> 10;
          return;
        }
        // targetUnit is set together with state 14 above; the watch ends once that actor leaves
        // state 33.
        if (targetUnit.state != 33) {
          if (subKind == 0)
            setState((byte) 9, time);
          else
            setState((byte) 15, time);
          path = null;
          targetUnit = null;
          return;
        }
        setMotion((byte) 0, Tables.standMotions[facing], true);
        return;
      }

      case 15: {
        // A subKind 1 guard off screen does nothing more than report reinforcementDone.
        if (subKind == 1 && !TileMap.isOnScreen(getX(), getY(), getWidth(), getHeight())) {
          Game.reinforcementDone = true;
          if (this == Game.alertedGuard) {
            Game.alertedGuard = null;
            TileMap.updateHud();
          }
          return;
        }
        int seen = findClue();
        if (seen != -1) {
          if (Game.entities[seen].kind == 5 || Game.entities[seen].kind == 7)
            investigate(seen, time);
        } else {
          rotateToward();
        }
        // Without a path the guard picks the nearest off-screen waypoint; if none qualifies, it
        // stays put with motion 24 and tries again next update.
        if (path == null) {
          int waypoint = findNearestWaypoint(this);
          if (waypoint != -1) {
            int[] point = (int[]) Game.waypoints.elementAt(waypoint);
            findPathTo(point[0], point[1]);
          }
          setMotion((byte) 0, 24, false);
          return;
        }
        followPath();
        updatePathDirection();
        // On arrival, subKind 0 returns to patrol through state 9. Other guards stay idle and
        // pick another waypoint.
        if (pathEnd == 0) {
          path = null;
          if (subKind == 0) {
            setState((byte) 9, time);
            return;
          }
        }
        break;
      }

      default:
        break;
    }
  }

  private final boolean atPathColumn() {
    // True when the guard is in the column of the node it is approaching and within 8 pixels of
    // its centre; for column 3 (centre 112), x from 104 to 120 qualifies.
    int column = TileMap.toCol(getX());
    if (column != TileMap.pathColumn(path, pathIndex))
      return false;
    if (Math.abs(getX() - (column * 32 + 16)) <= 8)
      return true;
    return false;
  }

  private final boolean atPathRow() {
    // Same test on the row axis, with the same 8-pixel tolerance.
    int row = TileMap.toRow(getY());
    if (row != TileMap.pathRow(path, pathIndex))
      return false;
    if (Math.abs(getY() - (row * 32 + 16)) <= 8)
      return true;
    return false;
  }

  /**
   * Advances one update along the path, moving only on axes not yet aligned with the node being
   * approached.
   */
  private final void followPath() {
    // While chasing, a target in state 8 within 48 pixels on both axes makes the guard stop and
    // stand with motion 24.
    if (targetUnit != null && targetUnit.state == 8 && state == 6) {
      int distX = Math.abs(targetUnit.getX() - getX());
      int distY = Math.abs(targetUnit.getY() - getY());
      if (distX <= 48 && distY <= 48) {
        setMotion((byte) 0, 24, false);
        return;
      }
    }

    int nextX = fixedX;
    int nextY = fixedY;
    if (path != null) {
      if (!atPathColumn())
        nextX = fixedX + (velX << 1);
      if (!atPathRow())
        nextY = fixedY + (velY << 1);
    } else {
      // With no path the guard drops back to patrol (9) or idle (15) and forgets its target.
      if (subKind == 0)
        setState((byte) 9, TileMap.currentTime());
      else
        setState((byte) 15, TileMap.currentTime());
      path = null;
      targetUnit = null;
    }
    fixedX = nextX;
    fixedY = nextY;

    if (path != null) {
      // Reaching the node on both axes moves on to the next lower index.
      if (atPathColumn() && atPathRow())
        nextWaypoint();
      updatePathDirection();
      return;
    }

    if (targetUnit != null) {
      if (TileMap.toCol(getX()) != TileMap.toCol(targetUnit.getX())
          || TileMap.toRow(getY()) != TileMap.toRow(targetUnit.getY())) {
        findPathTo(targetUnit.getX(), targetUnit.getY());
        return;
      }
      faceUnit(targetUnit);
    }
  }

  private int deltaToStartX() {
    // Pixel offset from the guard to the current segment start; the other three helpers give the
    // matching offsets.
    return -getX() + patrolStartX(patrolIndex);
  }

  private int deltaToStartY() {
    return -getY() + patrolStartY(patrolIndex);
  }

  private int deltaToEndX() {
    return -getX() + patrolEndX(patrolIndex);
  }

  private int deltaToEndY() {
    return -getY() + patrolEndY(patrolIndex);
  }

  // each patrol segment holds four values: start x, start y, look-at x, look-at y
  private int patrolStartX(int index) {
    // index must be below patrolPointCount, or the read runs past the segments that were loaded.
    return patrolPoints[index * 4 + 0];
  }

  private int patrolStartY(int index) {
    return patrolPoints[index * 4 + 1];
  }

  private int patrolEndX(int index) {
    return patrolPoints[index * 4 + 2];
  }

  private int patrolEndY(int index) {
    return patrolPoints[index * 4 + 3];
  }

  /**
   * Walks straight toward the current segment start, one axis at a time, and on arrival switches
   * to waiting in state 1.
   */
  private final void moveAlongPatrol() {
    int sx = patrolStartX(patrolIndex);
    int sy = patrolStartY(patrolIndex);
    int x = getX();
    int y = getY();

    if (x != sx) {
      int nextX = fixedX + velX;
      // If the next step would reach or pass the target, the guard snaps onto it instead. From x
      // 100 toward 101 with velX 1365, the step reaches 101, so setX(101) is used.
      if (x < sx && nextX >> 10 >= sx || x > sx && nextX >> 10 <= sx)
        setX(sx);
      else
        fixedX = nextX;
    }

    if (y != sy) {
      int nextY = fixedY + velY;
      if (y < sy && nextY >> 10 >= sy || y > sy && nextY >> 10 <= sy)
        setY(sy);
      else
        fixedY = nextY;
    }

    // Arrival sets state 1 directly, so stateStart keeps its old value; the view turns toward the
    // segment's look-at point.
    if (sx == x && sy == y) {
      waitCounter = 0;
      state = 1;
      headToPatrolPoint();
      int dx = deltaToEndX();
      setTargetHeading(normalizeAngle(Validator.toDegrees(Validator.atan2(deltaToEndY(), dx)) >> 10));
    }
  }

  /**
   * Sets the turn target and a 40-degree sweep around it, and picks the turn direction.
   */
  private void setTargetHeading(int angle) {
    targetHeading = angle;
    sweepMin = normalizeAngle(targetHeading - 40);
    sweepMax = normalizeAngle(targetHeading + 40);

    int target = targetHeading;
    if (targetHeading < heading)
      target += 360;
    // Heading 250 and target 10 give 370 − 250 = 120, so the turn is +2. Heading 10 and target 250
    // give 240, so it turns -2 the other way round.
    int diff = target - heading;

    // turn the shorter way round
    turnStep = 2;
    if (diff > 180)
      turnStep = -2;
  }

  private final void findPathTo(int tx, int ty) {
    // A null result leaves pathEnd and pathIndex unchanged.
    path = TileMap.findPath(getX(), getY(), tx, ty, false);

    if (path != null) {
      pathEnd = path.size() - 1;
      // pathEnd is the last node and pathIndex the one before it; a single-node path gives 0 for
      // both, which counts as arrived.
      pathIndex = Math.max(0, pathEnd - 1);
      updatePathDirection();
    }
  }

  private final void setFacingFromAngle(int angle) {
    int normalized = normalizeAngle(angle);

    // Four 90-degree sectors: 100 degrees falls in 45 to 134 and gives facing 0.
    if (normalized >= -45 && normalized < 45)
      setFacing((byte) 3);
    else if (normalized >= 45 && normalized < 135)
      setFacing((byte) 0);
    else if (normalized >= 135 && normalized < 225)
      setFacing((byte) 2);
    else
      setFacing((byte) 1);
  }

  private final void updatePathDirection() {
    // Direction from the node just left to the node being approached; an axis with no change keeps
    // its old velocity.
    int fromColumn = TileMap.pathColumn(path, pathEnd);
    int fromRow = TileMap.pathRow(path, pathEnd);
    int toColumn = TileMap.pathColumn(path, pathIndex);
    int toRow = TileMap.pathRow(path, pathIndex);

    if (fromColumn < toColumn) {
      velX = 1365;
      setFacing((byte) 3);
    } else if (fromColumn > toColumn) {
      velX = -1365;
      setFacing((byte) 2);
    }

    // Checked after the column, so vertical movement decides facing on diagonal steps.
    if (fromRow < toRow) {
      velY = 1365;
      setFacing((byte) 0);
    } else if (fromRow > toRow) {
      velY = -1365;
      setFacing((byte) 1);
    }

    int angle = Validator.toDegrees(Validator.atan2(toRow - fromRow, toColumn - fromColumn)) >> 10;
    // The sweep centres on the segment's direction, so a walking guard looks where it goes.
    sweepMin = normalizeAngle(angle - 40);
    sweepMax = normalizeAngle(angle + 40);

    // Attack states and states 9 and 15 use the run motions; the others walk.
    if (!isAttacking() && state != 9 && state != 15)
      setMotion((byte) 0, Tables.walkMotions[facing], true);
    else
      setMotion((byte) 0, Tables.runMotions[facing], true);
  }

  private final void headToPatrolPoint() {
    int x = fixedX >> 10;
    int y = fixedY >> 10;
    int destX;
    int destY;
    // In state 1 the guard faces the look-at point; in every other state it faces the segment
    // start.
    if (state == 1) {
      destX = patrolEndX(patrolIndex);
      destY = patrolEndY(patrolIndex);
    } else {
      destX = patrolStartX(patrolIndex);
      destY = patrolStartY(patrolIndex);
    }

    int dy = destY - y;
    int dx = destX - x;
    // The larger axis picks facing, and ties go vertical: dx 10 and dy -10 give facing 1.
    if (Math.abs(dy) >= Math.abs(dx)) {
      if (dy >= 0)
        setFacing((byte) 0);
      else
        setFacing((byte) 1);
    } else if (dx >= 0) {
      setFacing((byte) 3);
    } else {
      setFacing((byte) 2);
    }

    // An axis already at the target keeps its old velocity, but moveAlongPatrol skips that axis.
    if (x < destX)
      velX = 1365;
    else if (x > destX)
      velX = -1365;

    if (y < destY)
      velY = 1365;
    else if (y > destY)
      velY = -1365;

    if (!isAttacking() && state != 9 && state != 15)
      setMotion((byte) 0, Tables.walkMotions[facing], true);
    else
      setMotion((byte) 0, Tables.runMotions[facing], true);
  }

  private final void faceTargetUnit() {
    if (targetUnit == null)
      return;
    int dx = targetUnit.getX() - getX();
    int dy = targetUnit.getY() - getY();
    setFacingFromAngle(Validator.toDegrees(Validator.atan2(dy, dx)) >> 10);
  }

  /**
   * With no actor the guard turns back to its patrol point; otherwise it faces and heads toward
   * the actor.
   */
  private final void faceUnit(Actor actor) {
    if (actor == null) {
      headToPatrolPoint();
      return;
    }
    int dx = actor.getX() - getX();
    int dy = actor.getY() - getY();
    setFacingFromAngle(Validator.toDegrees(Validator.atan2(dy, dx)) >> 10);

    // A zero offset gives the negative velocity.
    if (dx > 0)
      velX = 1365;
    else
      velX = -1365;

    if (dy > 0)
      velY = 1365;
    else
      velY = -1365;

    if (!isAttacking() && state != 9 && state != 15)
      setMotion((byte) 0, Tables.walkMotions[facing], true);
    else
      setMotion((byte) 0, Tables.runMotions[facing], true);
  }

  private void nextWaypoint() {
    // The node just reached becomes pathEnd; when it is node 0, pathEnd 0 marks the path as
    // finished for states 9 and 15.
    pathEnd = pathIndex;

    if (pathIndex > 0) {
      pathIndex--;
      updatePathDirection();
      return;
    }
    pathIndex = 0;

    if (targetUnit != null)
      faceUnit(targetUnit);
  }

  /**
   * Items in phase 3 are no longer drawn.
   */
  public final void paint(Graphics g, long time, int cameraX, int cameraY, boolean flag) {
    switch (kind) {
      case 5:
        if (phase != 3)
          drawEffect(g, time, cameraX, cameraY);
        break;
      case 7:
        drawStateAndSprite(g, time, cameraX, cameraY);
        return;
      case 8:
        drawFlash(g, cameraX, cameraY);
        return;
      default:
        break;
    }
  }

  private final void drawFlash(Graphics flash, int cameraX, int cameraY) {
    flash.setClip(0, 0, 240, 378);
    // -1 keeps only its low 24 bits here, which is white.
    flash.setColor(-1);
    flash.fillRect(getLeft() - cameraX, getTop() - cameraY, getWidth(), getHeight());
  }

  /**
   * Maps a heading to one of 8 frames 45 degrees apart, sets patrolMirror, and returns the frame.
   */
  private int snapAngleToDirection(int angle) {
    // The +22 centres each 45-degree sector on its direction, and inputs from -90 to 269 end up as
    // sectors 0 to 7.
    angle += 22;
    if (angle < 0)
      angle += 360;

    int sectorIndex = angle / 45;
    // Sectors 0, 1 and 7 are drawn mirrored.
    if (sectorIndex != 0 && sectorIndex != 1 && sectorIndex != 7)
      patrolMirror = 0;
    else
      patrolMirror = 2;

    int frame = (6 - sectorIndex) % 8;
    if (frame < 0)
      frame += 8;
    // frames beyond 4 are mirrored copies of the lower ones
    if (frame > 4)
      frame -= frame % 4 * 2;

    return frame;
  }

  private final void drawStateAndSprite(Graphics graphics, long time, int cameraX, int cameraY) {
    // Debug drawing: the state name above the guard, a yellow cross on subKind 1 guards, and the
    // path as magenta lines between cell centres.
    if (Game.debugMode) {
      switch (state) {
        case 0:
          graphics.drawString("PATROL", getX() - cameraX, getY() - cameraY - 10, Graphics.TOP | Graphics.LEFT);
          break;
        case 1:
          graphics.drawString("WAITING_IN_PATROL", getX() - cameraX, getY() - cameraY - 10, Graphics.TOP | Graphics.LEFT);
          break;
        case 2:
          graphics.drawString("SEARCHINGNEXTPOINT", getX() - cameraX, getY() - 10 - cameraY, Graphics.TOP | Graphics.LEFT);
          break;
        case 4:
          graphics.drawString("WRN-PROCESS", getX() - cameraX, getY() - 10 - cameraY, Graphics.TOP | Graphics.LEFT);
          break;
        case 5:
          graphics.drawString("ATK-START", getX() - cameraX, getY() - 10 - cameraY, Graphics.TOP | Graphics.LEFT);
          break;
        case 6:
          graphics.drawString("ATK-PROCESS", getX() - cameraX, getY() - 10 - cameraY, Graphics.TOP | Graphics.LEFT);
          break;
        case 7:
          graphics.drawString("ATK-SHOOT", getX() - cameraX, getY() - cameraY - 10, Graphics.TOP | Graphics.LEFT);
          break;
        case 8:
          graphics.drawString("ATK-WAIT", getX() - cameraX, getY() - cameraY - 10, Graphics.TOP | Graphics.LEFT);
          break;
        case 9:
          graphics.drawString("BACK-PATROL", getX() - cameraX, getY() - 10 - cameraY, Graphics.TOP | Graphics.LEFT);
          break;
        case 10:
          graphics.drawString("HITTED", getX() - cameraX, getY() - cameraY - 10, Graphics.TOP | Graphics.LEFT);
          break;
        case 11:
          graphics.drawString("DYING", getX() - cameraX, getY() - cameraY - 10, Graphics.TOP | Graphics.LEFT);
          break;
        case 12:
          graphics.drawString("DEAD", getX() - cameraX, getY() - cameraY - 10, Graphics.TOP | Graphics.LEFT);
          break;
        case 13:
          graphics.drawString("NEUTRLZD", getX() - cameraX, getY() - 10 - cameraY, Graphics.TOP | Graphics.LEFT);
          break;
        case 15:
          graphics.drawString("IDLE", getX() - cameraX, getY() - 10 - cameraY, Graphics.TOP | Graphics.LEFT);
          break;
        default:
          break;
      }

      if (subKind == 1) {
        graphics.setColor(16776960);
        graphics.drawLine(getX() - 10 - cameraX, getY() - 10 - cameraY, getX() + 10 - cameraX, getY() + 10 - cameraY);
        graphics.drawLine(getX() + 10 - cameraX, getY() - 10 - cameraY, getX() - 10 - cameraX, getY() + 10 - cameraY);
      }

      if (path != null) {
        graphics.setColor(16711935);
        for (int i = 0; i < path.size() - 1; i++) {
          PathNode from = (PathNode) path.elementAt(i);
          PathNode to = (PathNode) path.elementAt(i + 1);
          graphics.drawLine(from.column * 32 - cameraX + 16, from.row * 32 - cameraY + 16,
              to.column * 32 - cameraX + 16, to.row * 32 - cameraY + 16);
        }
      }
    }

    long elapsed = time - stateStart;
    graphics.setClip(0, 0, 240, 378);

    // States 1 and 2 draw a frame chosen from heading instead of the current motion.
    if (state != 2 && state != 1) {
      switch (animationType) {
        case 0:
          if (looping) {
            lastStep = Game.guardAnimator.drawFrame(graphics, motion, elapsed, getX() - cameraX, getY() - cameraY, mirror, looping);
            break;
          }
          lastStep = Game.guardAnimator.drawFrame(graphics, motion, elapsed, getX() - cameraX, getY() - cameraY, mirror, looping);
          // Non-looping motions set animationDone when the animator returns -1; states 5, 7 and 11
          // wait for this.
          if (lastStep == -1)
            animationDone = true;
          break;
        case 1:
          Game.guardAnimator.drawSequence(graphics, motion, getX() - cameraX, getY() - cameraY, mirror);
          break;
        case 2:
          Game.guardAnimator.paint(graphics, motion, getX() - cameraX, getY() - cameraY, mirror);
          break;
        default:
          break;
      }
    } else {
      // while patrolling the frame follows the view heading
      int frame = snapAngleToDirection(heading);
      Game.guardAnimator.drawSequence(graphics, frame, getX() - cameraX, getY() - cameraY, patrolMirror);
    }

    if (effectAnim != -1) {
      // The overlay loops except for 26 in state 5, whose end sets animationDone and lets state 5
      // move on.
      lastStep = Game.guardAnimator.drawFrame(graphics, effectAnim, elapsed, getX() - cameraX, getY() - cameraY, 0, effectAnim != 26);
      animationDone = lastStep == -1;
    }
  }

  /**
   * Heading minus angle, normalised so small gaps on either side stay close to 0.
   */
  private int angleDelta(int angle) {
    return normalizeAngle(heading - angle);
  }

  /**
   * One 360 shift only, so inputs must be within one turn of the range: 300 gives -60 and -100
   * gives 260.
   */
  private static int normalizeAngle(int i) {
    if (i < -90)
      i = i + 360;
    else if (i >= 270)
      i = i - 360;
    return i;
  }

  private void drawEffect(Graphics graphics, long time, int cameraX, int cameraY) {
    int x = getX() - cameraX;
    int y = getY() - cameraY;

    switch (subKind) {
      case 0:
        switch (phase) {
          case 0:
            Game.itemSprites.drawSequence(graphics, 1, x, y, 0);
            return;
          case 2:
            // The item sprite stays drawn under the explosion until its frame index reaches 6.
            Game.explosionAnimator.resolveFrame(0, time - effectStart, false);
            if (Game.explosionAnimator.currentIndex < 6) {
              Game.itemSprites.drawSequence(graphics, 1, x, y, 0);
            }
            // When the explosion ends the item moves to phase 3 and the tile under it is set to 0.
            if (Game.explosionAnimator.drawFrame(graphics, 0, time - effectStart, x - 5, y - 5, 0, false) == -1) {
              phase = 3;
              TileMap.setTile(getX(), getY(), 0);
              return;
            }
            break;
          case 3:
            TileMap.removeObject(this);
            break;
          default:
            break;
        }
        return;

      case 1:
        Game.propSprites.drawSequence(graphics, 180, x, y, 0);
        return;

      case 2:
        switch (phase) {
          case 0:
            Game.trapSprites.drawSequence(graphics, 196, x, y, 0);
            return;
          case 1:
            // Armed trap loops from effectStart.
            Game.trapSprites.drawFrame(graphics, 31, time - effectStart, x, y, 0, true);
            return;
          case 2:
            if (Game.explosionAnimator.drawFrame(graphics, 0, time - effectStart, x, y - 5, 0, false) == -1) {
              phase = 3;
            }
            break;
          default:
            break;
        }
        return;

      case 3:
        // Uses the same 2000 delay as isArmed, so the animation starts as the item becomes visible
        // to guards.
        if (time - createdAt > 2000L) {
          Game.itemSprites.drawFrame(graphics, 1, time, x, y, 0, true);
          return;
        }
        Game.itemSprites.drawSequence(graphics, 0, x, y, 0);
        return;

      default:
        // Other subKinds draw the frame stored in motion, which setKind set to the subKind.
        Game.itemSprites.drawSequence(graphics, motion, x, y, 0);
        return;
    }
  }

  /**
   * Record: an item kind byte, then x and y as ints.
   */
  public static final GameObject readPickup(DataInputStream stream) {
    try {
      byte itemKind = stream.readByte();
      int x = stream.readInt();
      int y = stream.readInt();
      GameObject object = new GameObject();
      // Pickups read here are created with live false.
      object.setKind(itemKind, x, y, false);
      return object;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Record: one ignored byte, eight payload bytes, then x and y as ints. payload[0] is the type:
   * 0, 7 and 8 change the map and return null, while any other value builds a kind 3 object.
   */
  public static final GameObject readSpawner(DataInputStream stream) {
    try {
      stream.readByte();
      byte[] payload = new byte[8];
      stream.read(payload);
      int x = stream.readInt();
      int y = stream.readInt();
      if (payload[0] == 0) {
        // Type 0 sets the tile at the position to payload[1].
        TileMap.setTile(x, y, payload[1]);
        return null;
      }
      if (payload[0] == 7) {
        Game.addSwitch(x, y, payload[6], payload[5]);
        return null;
      }
      if (payload[0] == 8) {
        Game.addTrigger(x, y, payload[5]);
        return null;
      }
      GameObject object = new GameObject();
      object.setupFromBytes(x, y, payload[0], payload);
      return object;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Record: one ignored byte, one skipped byte, wait, health and reload bytes, x and y ints, a
   * segment count, then four bytes per segment.
   */
  public static final GameObject readGuard(DataInputStream stream) {
    // Twenty ints hold five segments; a count above 5 overruns the array.
    int[] points = new int[20];
    try {
      stream.readByte();
      stream.skip(1L);
      byte wait = stream.readByte();
      byte health = stream.readByte();
      byte reload = stream.readByte();
      int x = stream.readInt();
      int y = stream.readInt();
      byte pointCount = stream.readByte();
      // points are stored as tile coordinates; convert them to tile centres
      for (int i = 0; i < pointCount * 4; i++) {
        // A stored byte of 3 becomes 3 * 32 + 16 = 112.
        points[i] = stream.readByte() * 32 + 16;
      }
      GameObject guard = new GameObject();
      guard.setupPatrol(health, reload, wait, x, y, pointCount, points);
      // Every guard read here is added to the global count.
      Game.guardCount++;
      return guard;
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Record: one ignored byte, five payload bytes, then x and y as ints; builds a kind 6 object.
   */
  public static GameObject readMissionItem(DataInputStream stream) {
    try {
      stream.readByte();
      byte[] payload = new byte[5];
      stream.read(payload);
      int x = stream.readInt();
      int y = stream.readInt();
      GameObject object = new GameObject();
      object.initFromBytes(payload, x, y);
      return object;
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }
  }

  private void initFromBytes(byte[] data, int x, int y) {
    this.extraData = data;
    kind = 6;

    setX(x);
    setY(y);
    // Cell counts become pixels: data[2] = 3 gives a width of 96.
    int w = 32 * data[2];
    int h = 32 * data[3];
    width = w;
    height = h;

    shown = true;
    active = true;
  }
}
