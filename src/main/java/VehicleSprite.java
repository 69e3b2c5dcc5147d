/*
 * Simulates, steers and draws one vehicle. Static assets are loaded once and shared by every
 * instance: frame keys, animation files, per-frame locator offsets and wheelbases. In each update
 * the game calls step() to integrate motion from prevState into state, then collide() for pairs of
 * vehicles, then runAi(). runAi() drives retired vehicles along a waypoint loop, commits state
 * into prevState and rolls the collision lists over; draw() then renders the current frame.
 * Positions are held both in a scaled space (posX/posY) and as screen coordinates, and angles are
 * degrees counter-clockwise with screen Y pointing down.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class VehicleSprite
{
	// Note that each heading starts at 0 and goes counter-clockwise
	// this allows us to directly use values cos and sin from MathUtil,
	// with two adjustments: Y needs to be negated (because Y axis 
	// is actually pointing down) and the results are fixedpoint 
	// formatted (so they need to be shifted 12 bits to the right)
	private static final String[] angleKeys =
	{
		"0", "23", "45", "68",
		"90", "113", "135", "158",
		"180", "203", "225", "248",
		"270", "293", "315", "338"
	};
	
	/**
	 * Indexed by vehicle type (0 to 3); the same index selects the wheelBase entry and the 96-byte
	 * block of locatorOffsets.
	 */
	private static final String[] animFiles =
	{
		"auto1.anm3",
		"auto2.anm3",
		"dps.anm3",
		"hammer.anm3"
	};
	
	/**
	 * Sixteen entries indexed like headingFrame; headings between the listed smocke keys reuse a
	 * nearby one, e.g. slots 1 to 3 (23, 45 and 68 degrees) all use the 45 key.
	 */
	private static Animation[] smockeAnims;
	
	private static boolean assetsLoaded = false;
	
	/**
	 * Per vehicle type a 96-byte block, and per heading frame 6 bytes: smocke dx, dy, whLeft dx,
	 * dy, whRight dx, dy, each relative to the frame's LOCATOR anchor. E.g. type 2, frame 4: the
	 * block starts at 192, smocke at 216, whLeft at 218, whRight at 220.
	 */
	private static byte[] locatorOffsets;
	
	// Distance between the front and back locators of each vehicle type
	private static short[] wheelBase;
	
	/**
	 * Slide effect started in step() when sliding begins; it stays pinned at effectX/effectY, and
	 * draw() clears it once it reports finished, which lets a new one start.
	 */
	private Animation effect;
	
	private int effectX;
	private int effectY;
	
	/**
	 * prevState is the last committed state and state the one being built; step() reads prev and
	 * writes state, and only placeAt() and runAi() copy state back into prevState.
	 */
	public VehicleState prevState = new VehicleState(this);
	public VehicleState state = new VehicleState(this);
	
	/**
	 * Time of the last update with a contact, set in runAi(); autoAlign waits until 2000 has
	 * passed since it.
	 */
	private int lastContactTime;

	private String animFile; // animation file name - differs by vehicle type
	
	private boolean retired;
	private boolean autoAlign = true;
	
	private int[] waypoints; // list of waypoints (x,y) the vehicle will move to 
	private int prevWaypoint; // vertex index of last waypoint reached (used by AI)
	private int nextWaypoint; // vertex index of current target waypoint (used by AI)
	
	/**
	 * AI mode read by runAi(): 1 drives straight, 4 slows before a corner, 3 steers through it, 6
	 * follows a contact, 7 avoids a vehicle close ahead, and 2 keeps braking; savedMode is
	 * restored when mode 7 ends.
	 */
	private byte mode;
	private int modeStartTime;
	private byte savedMode;
	
	private int variant; // type of vehicle, index into animFiles
	
	private int turnSteps; // number of headings supported by animation (8 or 16)
	
	private int headingFrame; // frame to use to represent current heading, also used for smoke
	private int effectFrame; // frame to use for slide trails, which use only 8 trails.
	
	private int mass;
	
	public int speedLimit;
	
	private int turnRate;
	private int grip;
	private int engineForce;
	private int drag;
	private int steerRange;

	public int size; // diameter used for collision detection
	public int radius;
	
	private int throttleStartTime = -1; // time at which braking / reversing started
	private int targetHeading = -1; // heading the vehicle is being aligned to
	/**
	 * Damage scales: impactFactor for vehicle hits in collide(), wallFactor for obstacle hits in
	 * step(); the constructor sets 90 and 65 through setFactors().
	 */
	private int impactFactor;
	private int wallFactor;
	
	/**
	 * destroyed blocks throttle and steering input and stops further damage; controlled turns
	 * damage tracking and damage power loss on.
	 */
	private boolean destroyed;
	private boolean controlled;

	private boolean effectsVisible = true;
	
	private int damage;
	public int damageStartTime; // the game time at which vehicle got damaged
	private Animation damageAnim; // the current animation to use for damage effect
	
	/**
	 * Supplied by setTrails(), one int[31] per trail region: slot 0 counts points (at most 15) and
	 * x,y pairs follow from slot 1. Left and right arrays are shifted together, so they must have
	 * the same length.
	 */
	private int[][] rightTrails;
	private int[][] leftTrails;
	private int lastTrailTime; // the last time a trail brush was made
	
	/**
	 * Front point (x, y) in slots 0-1 and back point in slots 2-3, in scaled position space;
	 * step() refreshes them at its end and collide() reads both vehicles' sets.
	 */
	private int[] edgePoints = new int[4];

	// vehicles collided with during the previous update
	public Vector lastCollisions = new Vector();
	// vehicles collided with during the current update
	public Vector pendingCollisions = new Vector();

	private VehicleSprite()
	{
	}

	/**
	 * vehicleType indexes animFiles and wheelBase, so it must be 0 to 3; type 0 takes the default
	 * tuning. steerRange comes from mass and grip from turnRate, e.g. type 0 gives
	 * (1000*2860+50)/100 = 28600 and (24*70+50)/100 = 17, and type 3 gives 48620 and 21.
	 */
	public VehicleSprite(int vehicleType)
	{
		this.variant = vehicleType;
		
		// Only the first instance, or the first after releaseAssets(), loads the shared assets;
		// wheelBase must exist before size is read below.
		if (!assetsLoaded)
		{
			loadAssets();
		}
		
		pendingCollisions.ensureCapacity(10);
		lastCollisions.ensureCapacity(10);

		switch (vehicleType)
		{
			default:
				mass = 1000;
				turnRate = 24;
				engineForce = 8000;
				speedLimit = 18000;
				this.turnSteps = 16;
				break;

			case 1:
			case 2:
				mass = 1300;
				turnRate = 26;
				engineForce = 9000;
				speedLimit = 20000;
				this.turnSteps = 8;
				break;

			case 3:
				mass = 1700;
				turnRate = 30;
				engineForce = 20000;
				speedLimit = 25000;
				this.turnSteps = 8;
				break;
		}

		drag = 20;
		this.animFile = animFiles[vehicleType];
		this.steerRange = ((mass * 2860) + 50) / 100;
		this.grip = ((turnRate * 70) + 50) / 100;
		this.size = wheelBase[vehicleType];
		// radius is a quarter of the wheelbase and is used around each edge point in collide();
		// half the summed sizes of two vehicles gives the coarse centre-to-centre test.
		this.radius = size >> 2;

		setFactors(90, 65);

		// Builds a fresh state at the origin and copies it into prevState, so the first step()
		// integrates from this state.
		placeAt(0, 0, 0);
	}
	
	// Load the vehicle animations and compute the offsets of locators in anchor frames
	public static void loadAssets()
	{
		// Repeats the caller's check, so a direct call after loading does nothing.
		if (!assetsLoaded)
		{
			Animation.load("boom.anm3");
			Animation.load("dim.anm3");
			Animation.load("smocke.anm3");
			
			smockeAnims = new Animation[16];

			smockeAnims[0] = Animation.find("smocke.anm3", "0");
			smockeAnims[1] = Animation.find("smocke.anm3", "45");
			smockeAnims[2] = Animation.find("smocke.anm3", "45");
			smockeAnims[3] = Animation.find("smocke.anm3", "45");
			smockeAnims[4] = Animation.find("smocke.anm3", "90");
			smockeAnims[5] = Animation.find("smocke.anm3", "135");
			smockeAnims[6] = Animation.find("smocke.anm3", "135");
			smockeAnims[7] = Animation.find("smocke.anm3", "135");
			smockeAnims[8] = Animation.find("smocke.anm3", "180");
			smockeAnims[9] = Animation.find("smocke.anm3", "225");
			smockeAnims[10] = Animation.find("smocke.anm3", "225");
			smockeAnims[11] = Animation.find("smocke.anm3", "225");
			smockeAnims[12] = Animation.find("smocke.anm3", "270");
			smockeAnims[13] = Animation.find("smocke.anm3", "315");
			smockeAnims[14] = Animation.find("smocke.anm3", "315");
			smockeAnims[15] = Animation.find("smocke.anm3", "315");
			
			wheelBase = new short[4];
			
			// 96 = 16 frames * 3 locators * (x, y)
			locatorOffsets = new byte[96 * 4];
			
			for (int veh = 0; veh < animFiles.length; ++veh)
			{
				Animation.load(animFiles[veh]);

				// The wheelbase is the horizontal distance between the front and back anchors in
				// the heading-0 frame, converted to scaled position units.
				Animation keyFrame = Animation.find(animFiles[veh], "0");
				int frontDx = Animation.anchor(keyFrame, true, 0, "front", true);
				int backDx = Animation.anchor(keyFrame, true, 0, "back", true);
				int len = frontDx - backDx;
				wheelBase[veh] = (short)(GameCanvas.toScaledPosition(len));
				
				for (int frame = 0; frame < angleKeys.length; ++frame)
				{
					keyFrame = Animation.find(animFiles[veh], angleKeys[frame]);
					
					// Can be null
					if (keyFrame != null)
					{
						// Offsets are stored as bytes, so each must lie in -128..127 to survive
						// the cast; a missing key frame leaves its six bytes at zero.
						int anchorX = Animation.anchor(keyFrame, true, 0, "LOCATOR", true);
						int anchorY = Animation.anchor(keyFrame, false, 0, "LOCATOR", true);
						
						// Smoke emission origin
						int dx = Animation.anchor(keyFrame, true, 0, "smocke", true) - anchorX;
						int dy = Animation.anchor(keyFrame, false, 0, "smocke", true) - anchorY;
						// (frame * 3 << 1) is frame*6 because * binds tighter than <<; e.g. frame
						// 5 starts 30 bytes into the vehicle's block.
						locatorOffsets[veh * 96 + (frame * 3 << 1)] = (byte)dx;
						locatorOffsets[veh * 96 + (frame * 3 << 1) + 1] = (byte)dy;

						dx = Animation.anchor(keyFrame, true, 0, "whLeft", true) - anchorX;
						dy = Animation.anchor(keyFrame, false, 0, "whLeft", true) - anchorY;
						locatorOffsets[veh * 96 + (frame * 3 << 1) + 2] = (byte)dx;
						locatorOffsets[veh * 96 + (frame * 3 << 1) + 3] = (byte)dy;

						dx = Animation.anchor(keyFrame, true, 0, "whRight", true) - anchorX;
						dy = Animation.anchor(keyFrame, false, 0, "whRight", true) - anchorY;
						locatorOffsets[veh * 96 + (frame * 3 << 1) + 4] = (byte)dx;
						locatorOffsets[veh * 96 + (frame * 3 << 1) + 5] = (byte)dy;
					}
				}
			}
			// Set only after every vehicle file has been processed.
			assetsLoaded = true;
		}
	}

	/**
	 * Public entry point: on first contact this side steps back to prevState, while the reciprocal
	 * call on the other vehicle keeps that vehicle's position.
	 */
	public final void collide(VehicleSprite other)
	{
		collide(other, false);
	}

	// Resolve a collision against another vehicle; the other vehicle is
	// notified in turn with reciprocal set
	private void collide(VehicleSprite other, boolean reciprocal)
	{
		// pendingCollisions stops the ping-pong. A adds B and calls B.collide(A, true); B adds A
		// and calls back, and A returns here because B is already pending. A later B.collide(A)
		// from the game's pair loop also returns here.
		if (other == this || pendingCollisions.contains(other))
		{
			return;
		}

		int hitSide = -1;
		// Coarse test first: the centres must be closer than the mean of the two sizes. Only then
		// is this vehicle's front (hitSide 1) or back (hitSide 2) checked against either of the
		// other's edge points, within the sum of the radii.
		int reach = (other.size + this.size) >> 1;

		if (MathUtil.distance(other.state.posX, other.state.posY, state.posX, state.posY) < reach)
		{
			int[] theirs = other.edgePoints;
			int limit = other.radius + this.radius;

			int x0 = edgePoints[0];
			int y0 = edgePoints[1];
			int ox = theirs[0];
			int oy = theirs[1];

			if (MathUtil.distance(x0, y0, ox, oy) <= limit)
			{
				hitSide = 1;
			}

			if (hitSide < 0)
			{
				ox = theirs[2];
				oy = theirs[3];
				if (MathUtil.distance(x0, y0, ox, oy) <= limit)
				{
					hitSide = 1;
				}
			}

			if (hitSide < 0 && MathUtil.distance(edgePoints[2], edgePoints[3], ox, oy) <= limit)
			{
				hitSide = 2;
			}

			if (hitSide < 0 && MathUtil.distance(edgePoints[2], edgePoints[3], theirs[0], theirs[1]) <= limit)
			{
				hitSide = 2;
			}
		}

		if (hitSide < 0)
		{
			return;
		}

		pendingCollisions.addElement(other);
		// Only the first update of a contact (other absent from lastCollisions) reverts motion and
		// applies damage and speed loss; continued contact only gets the push below.
		boolean firstContact = !lastCollisions.contains(other);

		// The other vehicle's force is taken before the reciprocal call adds this one's to it, so
		// each vehicle is pushed by what the other brought into the contact.
		int otherForceX = VehicleState.signX(other.state);
		int otherForceY = VehicleState.signY(other.state);
		other.collide(this, true);

		// Contact point: this vehicle's touching edge point shifted by radius along the direction
		// from the other's centre to this one. dx, dy is its lever arm from this centre and feeds
		// the torque below.
		int angle = MathUtil.angleOf(state.posX - other.state.posX, state.posY - other.state.posY);
		long offX = ((long) this.radius * MathUtil.cos(angle)) >> 12;
		long offY = ((long) this.radius * -MathUtil.sin(angle)) >> 12;

		long cx, cy;
		if (hitSide == 1)
		{
			cx = offX + edgePoints[0];
			cy = offY + edgePoints[1];
		}
		else
		{
			cx = offX + edgePoints[2];
			cy = offY + edgePoints[3];
		}

		long dx = cx - state.posX;
		long dy = cy - state.posY;

		if (firstContact)
		{
			// Only the initiating side steps back to prevState; the reciprocal side keeps its new
			// position.
			if (!reciprocal)
			{
				// Step back to the previous position
				state.posX = prevState.posX;
				state.screenX = prevState.screenX;
				state.posY = prevState.posY;
				state.screenY = prevState.screenY;
				state.heading = prevState.heading;
			}

			if (controlled)
			{
				// Damage uses the magnitude of the two vehicles' relative previous velocities,
				// scaled by impactFactor.
				int impact = MathUtil.distance(0L, 0L, prevState.velX - other.prevState.velX, prevState.velY - other.prevState.velY);
				applyDamage(MathUtil.percentOf(impact, impactFactor) / 1000);
			}

			// Motion restarts from the pre-contact values. Speed, slide and the forward component
			// are then halved, rounding away from zero (speed 7: (35+5)/10 = 4; -7 gives -4).
			// Velocity is rebuilt along moveAngle, and half of the other vehicle's previous
			// velocity is added.
			state.velX = prevState.velX;
			state.velY = prevState.velY;
			state.turnRate = prevState.turnRate;
			state.slide = prevState.slide;

			int sumX = other.state.velX + state.velX;
			int torqueX = (int) (sumX * (state.posY - other.state.posY));
			int sumY = other.state.velY + state.velY;
			int torqueY = (int) (sumY * (state.posX - other.state.posX));

			// Spin comes from summed velocities times the centre offsets; it replaces steer only
			// when it is larger in the same direction, so a stronger existing spin is kept.
			int spin = ((torqueY + torqueX) * 30) / 10000000;
			if ((spin < 0 && spin < state.steer) || (spin > 0 && spin > state.steer))
			{
				state.steer = spin;
			}

			state.speed *= 5;
			state.speed = state.speed >= 0 ? state.speed + 5 : state.speed - 5;
			state.speed /= 10;

			state.velY = state.speed;
			state.velX = state.speed;
			state.velX *= MathUtil.cos(state.moveAngle);
			state.velX = state.velX >> 12;
			state.velY *= -MathUtil.sin(state.moveAngle);
			state.velY = state.velY >> 12;
			state.slide *= 5;
			state.slide = state.slide >= 0 ? state.slide + 5 : state.slide - 5;
			state.slide /= 10;
			state.turnRate *= 5;
			state.turnRate = state.turnRate >= 0 ? state.turnRate + 5 : state.turnRate - 5;
			state.turnRate /= 10;

			state.velX += other.prevState.velX >> 1;
			state.velY += other.prevState.velY >> 1;
		}

		int torque = 0;
		// The other vehicle's force pushes this one only when this one lies in the direction of
		// that force, e.g. force toward -X with the other vehicle on this one's +X side.
		if ((otherForceX < 0 && other.state.posX > state.posX)
			|| (otherForceX > 0 && other.state.posX < state.posX))
		{
			VehicleState.nudgeX(state, otherForceX);
			torque = 0 + (int) dy * otherForceX;
		}

		if ((otherForceY < 0 && other.state.posY < state.posY)
			|| (otherForceY > 0 && other.state.posY > state.posY))
		{
			VehicleState.nudgeY(state, otherForceY);
			torque += (int) dx * otherForceY;
		}

		// Same override rule as above with factor 20: steer only grows in magnitude.
		int spin = (torque * 20) / 10000000;
		if ((spin > 0 && spin > state.steer) || (spin < 0 && spin < state.steer))
		{
			state.steer = spin;
		}
	}

	// Unload vehicle animations
	public static void releaseAssets()
	{
		// wheelBase is kept, but the locator and smocke tables are dropped, so loadAssets() must
		// run again before any vehicle steps or draws.
		if (!assetsLoaded) return;

		Animation.unload("dim.anm3");
		smockeAnims = null;
		Animation.unload("smocke.anm3");
		Animation.unload("boom.anm3");
		assetsLoaded = false;
		locatorOffsets = null;

		for (int veh = 0; veh < animFiles.length; ++veh)
		{
			Animation.unload(animFiles[veh]);
		}
	}

	// Check whether the vehicle is currently busy:
	// - it's marked as collided, OR
	// - it has previously collided, OR
	// - it is colliding with another vehicle, OR
	// - it collided with another vehicle in the previous update
	public final boolean isBusy()
	{
		return state.collided || prevState.collided 
			   || !pendingCollisions.isEmpty()
			   || !lastCollisions.isEmpty();
	}

	// Place the vehicle at the given screen position and heading,
	// keeping the current time
	public final void placeAt(int x, int y, int r)
	{
		// The time is kept so the next step() measures dt from it. Replacing state with a fresh
		// VehicleState and copying it into prevState means the next step() starts from that fresh
		// state at this spot.
		int t = state.time;
		
		state = new VehicleState(this);
		state.time = t;
		state.screenX = x;
		state.screenY = y;
		
		// Screen coordinates are converted to scaled positions; the two representations must be
		// kept in step.
		state.posX = GameCanvas.toScaledPosition(x);
		state.posY = GameCanvas.toScaledPosition(y);
		state.heading = state.moveAngle = r;

		prevState.copyFrom(state);
		// headingFrame indexes angleKeys and locatorOffsets; effectFrame snaps to 8 headings and
		// picks the slide effect.
		headingFrame = angleToFrame(state.heading, this.turnSteps, 16);
		effectFrame = angleToFrame(state.heading, 8, 16);
	}

	/**
	 * Advances one update to frameTime. It integrates position and velocity from prevState,
	 * updates heading and steering, and resolves obstacle hits against section. It then applies
	 * engine, drag, sideways and cornering forces, records slide trails and refreshes the edge
	 * points. A negative trailIndex disables trails; otherwise the possibly advanced region index
	 * is returned for the next call.
	 */
	public final int step(int frameTime, Object[] section, int trailIndex)
	{
		// Drive the state
		state.time = frameTime;
		int dt = frameTime - prevState.time;

		VehicleState prev = prevState, dst = state;
		
		// New position = elapsed time * velocity / 1000 + previous position
		dst.posX = dt;
		dst.posX *= prev.velX;
		
		// Rounding (+ - 500 in 1e3 scale is the same as +- 0.5 in 1e0 scale):
		dst.posX = dst.posX >= 0L ? dst.posX + 500L : dst.posX - 500L;
		dst.posX = dst.posX / 1000L;
		dst.posX += prev.posX;
		dst.screenX = GameCanvas.toScaledPositionAlt(dst.posX);

		dst.posY = dt;
		dst.posY *= prev.velY;
		dst.posY = dst.posY >= 0L ? dst.posY + 500L : dst.posY - 500L;
		dst.posY = dst.posY / 1000L;
		dst.posY += prev.posY;
		dst.screenY = GameCanvas.toScaledPositionAlt(dst.posY);

		// The VehicleState.signX/signY value from prev, scaled by dt / mass, is added to the
		// previous velocity; Y is negated to match the downward screen axis.
		dst.velX = VehicleState.signX(prev);
		dst.velX = (dst.velX * dt) / mass;
		dst.velX += prev.velX;

		dst.velY = -VehicleState.signY(prev);
		dst.velY = (dst.velY * dt) / mass;
		dst.velY += prev.velY;

		long speedSquared = ((long) dst.velX * dst.velX) + ((long) dst.velY * dst.velY);
		speedSquared = speedSquared >= 0 ? speedSquared + 500 : speedSquared - 500;
		speedSquared = speedSquared / 1000L;
		dst.speed = MathUtil.sqrt(speedSquared);

		// While slipFactor is non-zero, the heading is integrated from the base recorded in
		// runAi(): lastAngle + (time - lastSlipTime) * slipFactor / 1000. E.g. base 10, 500
		// elapsed, factor 90: (45000+500)/1000 = 45, so the heading is 55.
		if (prev.slipFactor != 0)
		{
			dst.heading = dst.time - dst.lastSlipTime;
			dst.heading = dst.heading * prev.slipFactor;
			dst.heading = dst.heading >= 0 ? dst.heading + 500 : dst.heading - 500;
			dst.heading = dst.heading / 1000;
			dst.heading += dst.lastAngle;
			dst.heading = MathUtil.normalizeAngle(dst.heading);

			// Snap to the target heading once close enough
			if ((targetHeading > 0 && Math.abs(dst.heading - targetHeading) < 3) ||
				(targetHeading == 0 && (dst.heading < 3 || dst.heading > 358)))
			{
				// Snapping within 3 degrees ends an autoAlign turn: steering is cleared and
				// targetHeading goes back to -1. Heading 0 needs its own wrap-around test (below 3
				// or above 358).
				dst.heading = targetHeading;
				dst.steerDir = 0;
				dst.steerOffset = 0;
				dst.turnRadius = 0;
				targetHeading = -1;
			}
		}

		dst.targetHeading = dst.heading;
		dst.targetHeading += dst.steerOffset;
		dst.targetHeading = MathUtil.normalizeAngle(dst.targetHeading);
		
		VehicleState.setHeading(dst, dst.heading);
		VehicleState.setTurnAngle(dst, 90);
		
		if (dst.turnRate >= 0)
		{
			VehicleState.setTurnRate(dst, dst.steerOffset >> 2);
		}

		VehicleState.setTurnRate(dst, dst.steerOffset >> 1);

		// steerFactor is grip divided by the sine of the steer offset (grip << 12 over a 12-bit
		// fixed-point sine); a zero sine or no forward speed means no cornering.
		int sind = MathUtil.sin(dst.steerOffset);
		if (sind != 0 && dst.turnRate != 0)
		{
			dst.steerFactor = grip;
			dst.steerFactor = dst.steerFactor << 12;
			dst.steerFactor = (dst.steerFactor / sind);
		}
		else
		{
			dst.steerFactor = 0;
		}

		if (dst.steerFactor != 0)
		{
			// turnRadius works as a rate of heading change. It reduces to 360000 * turnRate /
			// (steerFactor * 628000): forward speed over a circumference of 2 * 3.14 *
			// steerFactor, in degrees per 1000 time units. runAi() adds it into slipFactor.
			dst.turnRadius = dst.steerFactor;
			dst.turnRadius = dst.turnRadius << 1;
			dst.turnRadius = dst.turnRadius * 314;
			dst.turnRadius = dst.turnRadius * 1000;
			dst.turnRadius = dst.turnRadius / dst.turnRate;
			dst.turnRadius = 360000 / dst.turnRadius;
		}
		else
		{
			dst.turnRadius = 0;
		}

		// Let the spin decay towards zero
		if (dst.steer != 0)
		{
			// Spin decays toward zero by dt*2*135/1000 per step (dt 50: (13500+500)/1000 = 14) and
			// is clamped to 0 rather than crossing it.
			int oldVal = dst.steer;
			dst.steer = dt * 2;

			if (oldVal > 0)
			{
				dst.steer *= -135;
			}
			else
			{
				dst.steer *= 135;
			}

			// Rounding (+ - 500 in 1e3 scale is the same as +- 0.5 in 1e0 scale):
			dst.steer = dst.steer >= 0 ? dst.steer + 500 : dst.steer - 500;
			dst.steer /= 1000;
			
			dst.steer += prev.steer;

			if (oldVal > 0 && dst.steer < 0)
			{
				dst.steer = 0;
			}
			else if (oldVal < 0 && dst.steer > 0)
			{
				dst.steer = 0;
			}
		}

		// updateMoveAngle() recomputes turnRate (the forward component), so the old value is kept
		// to detect a reversal.
		int oldDir = dst.turnRate;
		updateMoveAngle(this.state);

		// Stop when braking makes the vehicle change its direction
		if (!dst.collided && this.pendingCollisions.isEmpty()
			&& ((dst.turnRate < 0 && oldDir > 0 && this.state.throttle < 0) || (dst.turnRate > 0 && oldDir < 0 && this.state.throttle > 0)))
		{
			// Braking that flips the sign of the forward component stops the vehicle dead instead
			// of reversing it; the same holds for throttle against backward motion. Updates with
			// contact are excluded.
			dst.throttle = 0;
			dst.slide = 0;
			dst.velY = 0;
			dst.velX = 0;
			dst.turnRate = 0;
		}

		headingFrame = angleToFrame(dst.heading, turnSteps, 16);
		effectFrame = angleToFrame(dst.heading, 8, 16);
		
		VehicleState.setSpeedY(this.state, VehicleState.setSpeedFromTarget(this.state, 0));
		this.state.collided = false;
		VehicleState.setSliding(this.state, false);
		
		// The surface under the new screen position is stored; any non-zero value counts as an
		// obstacle, except value 2 for retired vehicles.
		VehicleState.setState(this.state, MathUtil.surfaceAt(this.state.screenX, this.state.screenY, section));

		// Collision with static object
		if (VehicleState.getState(dst) != 0 && (VehicleState.getState(dst) != 2 || !retired))
		{
			dst.collided = true;

			// px is reused below as the change of the moving angle
			int px = GameCanvas.toScaledPositionAlt(prev.posX);
			// obstacleAngle gets the obstacle's angle from the move between the old and new screen
			// positions; px is reused later.
			int newAngle = MathUtil.obstacleAngle(px, GameCanvas.toScaledPositionAlt(prev.posY),
					GameCanvas.toScaledPositionAlt(dst.posX), GameCanvas.toScaledPositionAlt(dst.posY), section);

			// Undo only the blocked axis where possible. Keep the new X if it is free with the old
			// Y, else keep the new Y if it is free with the old X, else revert both, which lets
			// the vehicle slide along a wall.
			if (MathUtil.surfaceAt(dst.screenX, prev.screenY, section) == 0)
			{
				dst.screenY = prev.screenY;
				dst.posY = GameCanvas.toScaledPosition(dst.screenY);
			}
			else if (MathUtil.surfaceAt(prev.screenX, dst.screenY, section) == 0)
			{
				dst.screenX = prev.screenX;
				dst.posX = GameCanvas.toScaledPosition(dst.screenX);
			}
			else
			{
				dst.screenX = prev.screenX;
				dst.posX = GameCanvas.toScaledPosition(dst.screenX);
				dst.screenY = prev.screenY;
				dst.posY = GameCanvas.toScaledPosition(dst.screenY);
			}

			int steerVal;
			// A ±60 spin is picked from which side of the heading the obstacle angle lies on and
			// from the direction of travel; a heading above 270 moving backward into an obstacle
			// at 0 always gets -60.
			if (!(newAngle == 0 && dst.turnRate < 0 && dst.heading > 270))
			{
				if (newAngle - dst.heading >= 0)
				{
					if (newAngle - dst.heading < 180 && dst.turnRate > 0)
					{
						steerVal = 60;
					}
					else
					{
						steerVal = -60;
					}
				}
				else if (newAngle - dst.heading < -180 || dst.turnRate < 0)
				{
					steerVal = 60;
				}
				else
				{
					steerVal = -60;
				}
			}
			else
			{
				steerVal = -60;
			}

			// It replaces steer only when steer is not already at least 60 in that direction.
			if ((steerVal > 0 && 60 > dst.steer) || (steerVal < 0 && -60 < dst.steer))
			{
				dst.steer = steerVal;
			}

			// Damage, spin and deflection are applied only on the first update of a hit; staying
			// against the obstacle does not repeat them.
			if (!prev.collided)
			{
				if (controlled)
				{
					int wallDamage = MathUtil.percentOf(prev.speed, wallFactor) / 1000;
					wallDamage = wallDamage * MathUtil.cos(newAngle - prev.moveAngle);
					if (wallDamage < 0)
					{
						wallDamage = -wallDamage;
					}

					// The damage is scaled by the absolute 12-bit cosine of the angle between the
					// obstacle angle and the previous moving angle, then shifted out of fixed
					// point.
					applyDamage(wallDamage >> 12);
				}

				int spin = MathUtil.sin(newAngle - prev.heading);
				spin = spin * prev.turnRate;
				spin = spin >> 13;
				spin = spin * 5729;
				spin = spin / turnRate;
				spin = spin * 14;
				spin = spin >= 0 ? spin + 50000 : spin - 50000;
				spin = spin / 100000;

				// The magnitude is clamped to 20..250; a result of exactly 0 takes the positive
				// branch and becomes 20.
				if (spin < 0)
				{
					if (spin > -20)
					{
						spin = -20;
					}
					else if (spin < -250)
					{
						spin = -250;
					}
				}
				else if (spin < 20)
				{
					spin = 20;
				}
				else if (spin > 250)
				{
					spin = 250;
				}

				if ((spin > 0 && spin > dst.steer) || (spin < 0 && spin < dst.steer))
				{
					dst.steer = spin;
				}

				// Otherwise the moving angle is mirrored across the line at newAngle - 90 (new =
				// 2*(newAngle-90) - old), e.g. obstacle 180 and moving angle 30 give 150. A
				// newAngle of 99 reverses the direction by 180 instead.
				if (newAngle == 99)
				{
					px = 180;
				}
				else
				{
					// Reflect the moving angle on the obstacle
					int toAdd = newAngle - 90;
					toAdd += toAdd;
					px = (toAdd - dst.moveAngle) - dst.moveAngle;
				}

				int oldM = dst.moveAngle;
				dst.moveAngle += px;
				newAngle = dst.moveAngle - oldM;

				// A deflection above 90 degrees either way first cuts speed to 711/4096 (10000
				// becomes 1735), before the halving below; moveAngle is not normalized here.
				if (newAngle > 90 || newAngle < -90)
				{
					dst.speed *= 711;
					dst.speed = dst.speed >> 12;
				}

				dst.speed *= 5;
				dst.speed = dst.speed >= 0 ? dst.speed + 5 : dst.speed - 5;
				dst.speed /= 10;

				dst.velY = dst.speed;
				dst.velX = dst.speed;
				dst.velX *= MathUtil.cos(dst.moveAngle);
				dst.velX = dst.velX >> 12;
				dst.velY *= -MathUtil.sin(dst.moveAngle);
				dst.velY = dst.velY >> 12;
				dst.slide *= 5;
				dst.slide = dst.slide >= 0 ? dst.slide + 5 : dst.slide - 5;
				dst.slide /= 10;
				dst.turnRate *= 5;
				dst.turnRate = dst.turnRate >= 0 ? dst.turnRate + 5 : dst.turnRate - 5;
				dst.turnRate /= 10;
			}
		}

		// Apply engine / brake force
		VehicleState col = this.state;
		// Destroyed vehicles ignore throttle and always enter this block.
		if (col.throttle != 0 || destroyed)
		{
			int force;
			// Throttle opposing the current motion, or any motion while destroyed, gets a
			// brakeForce against that motion: positive against backward motion, negative against
			// forward motion. Every other case gets engine force.
			if ((col.throttle <= 0 && !destroyed) || col.turnRate >= 0)
			{
				if ((col.throttle >= 0 && !destroyed) || col.turnRate <= 0)
				{
					// Leaving braking resets the brake timer, so the next braking ramps from zero
					// again.
					throttleStartTime = -1;

					// speedPercent is clamped at 100, so 100 - speedPercent, the share of
					// engineForce kept, never goes negative.
					int speedPercent = MathUtil.toPercent(Math.abs(col.speed), speedLimit);
					if (speedPercent > 100)
					{
						speedPercent = 100;
					}

					force = MathUtil.percentOf(engineForce, 100 - speedPercent);
					if (col.throttle < 0)
					{
						force = -force;
					}

					// Damaged vehicles lose power
					if (!retired && controlled)
					{
						// Damage reduces power, but never below 30 percent: damage 80 leaves 30,
						// not 20.
						int power = 100 - damage;
						if (power < 30)
						{
							power = 30;
						}
						force = MathUtil.percentOf(force, power);
					}
				}
				else
				{
					// The brake timer starts on the first braking update and keeps running while
					// braking continues.
					if (throttleStartTime < 0)
					{
						throttleStartTime = col.time;
					}

					force = -brakeForce(throttleStartTime, col.time);
					// Note that -steerRange >> 1 is (-steerRange) >> 1. With steerRange 28600 the
					// limit is -14300, which brakeForce() only goes past after about 400 ms of
					// braking.
					if (force < -steerRange >> 1)
					{
						VehicleState.setSliding(col, true);
					}
				}
			}
			else
			{
				if (throttleStartTime < 0)
				{
					throttleStartTime = col.time;
				}

				force = brakeForce(throttleStartTime, col.time);
				if (force > steerRange >> 1)
				{
					VehicleState.setSliding(col, true);
				}
			}

			// The force acts along the heading plus the steer offset, so steering tilts the push.
			int angle = col.heading + col.steerOffset;

			int forceX = force * MathUtil.cos(angle);
			forceX = forceX >> 12;

			int forceY = force * MathUtil.sin(angle);
			forceY = forceY >> 12;

			VehicleState.nudgeX(col, forceX);
			VehicleState.nudgeY(col, forceY);
		}
		
		// Apply drag force to the vehicle
		long dragForce = (long) drag * col.speed * col.speed + 5000000L;
		dragForce = dragForce / 10000000L;

		VehicleState.offsetX(col, ((int)(MathUtil.cos(col.moveAngle) * dragForce)) >> 12);
		VehicleState.offsetY(col, ((int)(MathUtil.sin(col.moveAngle) * dragForce)) >> 12);
		
		// Apply the sideways force
		if (dst.slide != 0)
		{
			// While the sideways component keeps its sign (or was zero), a steerRange-sized
			// correction is applied along getHeading(), in the direction set by that sign. Once
			// the sign flips, velocity is rebuilt from the forward component alone along
			// targetHeading and the slide is zeroed.
			if (prev.slide == 0 || 
					(prev.slide <= 0 || dst.slide >= 0) && 
						(prev.slide >= 0 || dst.slide <= 0))
			{
				int xFactor = steerRange * MathUtil.cos(VehicleState.getHeading(col));
				xFactor = xFactor >> 12;
				int yFactor = steerRange * MathUtil.sin(VehicleState.getHeading(col));
				yFactor = yFactor >> 12;
				if (col.slide > 0)
				{
					VehicleState.nudgeX(col, xFactor);
					VehicleState.nudgeY(col, yFactor);
				}
				else
				{
					VehicleState.offsetX(col, xFactor);
					VehicleState.offsetY(col, yFactor);
				}
			}
			else
			{
				dst.velX = dst.turnRate;
				dst.velX *= MathUtil.cos(dst.targetHeading);
				dst.velX = dst.velX >> 12;
				dst.velY = dst.turnRate;
				dst.velY *= -MathUtil.sin(dst.targetHeading);
				dst.velY = dst.velY >> 12;
				dst.slide = 0;
				dst.angleDelta = 0;
			}
		}

		// Apply the cornering force
		if (col.steerFactor != 0)
		{
			// Cornering force is mass * forward² / steerFactor in long, rounded and divided by
			// 100000.
			long centripetal = (long) mass * col.turnRate * col.turnRate / col.steerFactor;
			// Account for rounding (i.e. round up if positive, round down if negative)
			centripetal = (centripetal >= 0L) ? centripetal + 50000L : centripetal - 50000L;
			int cornerForce = (int)(centripetal / 100000L);

			int cornerX, cornerY;
			cornerX = (MathUtil.cos(VehicleState.getHeading(col)));
			cornerX *= cornerForce;
			cornerX = cornerX >> 12;
			
			cornerY = (MathUtil.sin(VehicleState.getHeading(col))) * cornerForce;
			cornerY = cornerY >> 12;

			VehicleState.nudgeX(col, cornerX);
			VehicleState.nudgeY(col, cornerY);
		}

		// Slide effects and trails run only when the caller passes a trail region index.
		if (trailIndex >= 0)
		{
			// If it's sliding...
			if (Math.abs(dst.slide) > 7000)
			{
				// A sideways component above 7000 marks sliding. The effect is chosen once per
				// slide from effectFrame (even values 0 to 14) and the sign of turnRadius, then
				// pinned at the current screen position.
				VehicleState.setSliding(dst, true);
				
				if (effect == null)
				{
					switch (effectFrame)
					{
					case 0:
						if (dst.turnRadius > 0)
						{
							effect = Animation.find("dim.anm3", "007");
						}
						else
						{
							effect = Animation.find("dim.anm3", "008");
						}
						break;

					case 2:
						if (dst.turnRadius > 0)
						{
							effect = Animation.find("dim.anm3", "005");
						}
						else
						{
							effect = Animation.find("dim.anm3", "006");
						}
						break;

					case 4:
						if (dst.turnRadius > 0)
						{
							effect = Animation.find("dim.anm3", "003");
						}
						else
						{
							effect = Animation.find("dim.anm3", "004");
						}
						break;

					case 6:
						if (dst.turnRadius > 0)
						{
							effect = Animation.find("dim.anm3", "001");
						}
						else
						{
							effect = Animation.find("dim.anm3", "002");
						}
						break;

					case 8:
						if (dst.turnRadius > 0)
						{
							effect = Animation.find("dim.anm3", "015");
						}
						else
						{
							effect = Animation.find("dim.anm3", "016");
						}
						break;

					case 10:
						if (dst.turnRadius > 0)
						{
							effect = Animation.find("dim.anm3", "013");
						}
						else
						{
							effect = Animation.find("dim.anm3", "014");
						}
						break;

					case 12:
						if (dst.turnRadius > 0)
						{
							effect = Animation.find("dim.anm3", "011");
						}
						else
						{
							effect = Animation.find("dim.anm3", "012");
						}
						break;

					case 14:
						if (dst.turnRadius > 0)
						{
							effect = Animation.find("dim.anm3", "009");
						}
						else
						{
							effect = Animation.find("dim.anm3", "010");
						}
						break;

					default:
						break;
					}

					Animation.retain(effect);
					effectX = dst.screenX;
					effectY = dst.screenY;
				}
			}

			int regionIndex = trailIndex;
			if (leftTrails != null && rightTrails != null)
			{
				// While sliding, at most one trail point pair is added every 100 time units.
				if (VehicleState.isSliding(dst) && frameTime - lastTrailTime > 100)
				{
					lastTrailTime = frameTime;
					// A new slide (prev not sliding) moves to a fresh region if the current one is
					// in use. Past the last region, all regions shift down by one, dropping the
					// oldest, and the freed last slot is reused.
					if (!VehicleState.isSliding(prev) && rightTrails[regionIndex] != null)
					{
						// Start a new trail region
						regionIndex++;

						if (regionIndex == rightTrails.length)
						{
							regionIndex--;

							System.arraycopy(rightTrails, 1, rightTrails, 0, rightTrails.length - 1);
							System.arraycopy(leftTrails, 1, leftTrails, 0, leftTrails.length - 1);
							rightTrails[regionIndex] = null;
							leftTrails[regionIndex] = null;
						}
					}

					int[] rightTrail = rightTrails[regionIndex];
					int[] leftTrail = leftTrails[regionIndex];

					if (rightTrail == null)
					{
						rightTrail = new int[31];
						leftTrail = new int[31];

						rightTrails[regionIndex] = rightTrail;
						leftTrails[regionIndex] = leftTrail;
					}

					// Element 0 holds the point count, at most 15 points are kept
					if (rightTrail[0] == 15)
					{
						// A full trail drops its oldest pair by shifting slots 3..30 down to
						// 1..28, keeping the count at 15.
						System.arraycopy(rightTrail, 3, rightTrail, 1, rightTrail.length - 3);
						System.arraycopy(leftTrail, 3, leftTrail, 1, leftTrail.length - 3);
					}
					else
					{
						rightTrail[0]++;
						leftTrail[0]++;
					}

					// The newest pair goes at slot (count-1)*2+1, so count 15 gives slots 29 and
					// 30. The points are the whLeft and whRight locators of the heading frame
					// added to the screen position.
					int i = ((leftTrail[0] - 1) * 2) + 1;
					int offset = (headingFrame * 3) + 1;
					offset = offset << 1;
					leftTrail[i] = dst.screenX + locatorOffsets[offset + (variant * 96)];
					leftTrail[i + 1] = dst.screenY + locatorOffsets[offset + (variant * 96) + 1];

					offset = (headingFrame * 3) + 2;
					offset = offset << 1;
					rightTrail[i] = dst.screenX + locatorOffsets[offset + (variant * 96)];
					rightTrail[i + 1] = dst.screenY + locatorOffsets[offset + (variant * 96) + 1];
				}
			}

			trailIndex = regionIndex;
		}

		// Update the front and back collision points
		int[] points = this.edgePoints;

		final int heading = col.heading;

		// Edge points lie radius - 200 ahead of and behind the centre along the heading; sin is
		// negated for the downward Y axis.
		int edgeOffset = radius - 200;
		int x = edgeOffset * MathUtil.cos(heading);
		x = x >> 12;

		points[0] = (int)col.posX;
		points[0] += x;

		points[2] = (int)col.posX;
		points[2] -= x;

		int y = edgeOffset * -MathUtil.sin(heading);
		y = y >> 12;

		points[1] = (int)col.posY;
		points[1] += y;

		points[3] = (int)col.posY;
		points[3] -= y;

		// Align the vehicle with the nearest axis when driving straight
		if (this.autoAlign && this.state.steer == 0 && this.state.time - this.lastContactTime > 2000 && 
			this.state.steerDir == 0 && this.state.turnRate > 0)
		{
			// Auto-align applies when driving forward with no steering or spin, more than 2000
			// after the last contact. A heading within 20 degrees of an axis, but not on it, gets
			// a steer offset of 17 or -18 toward that axis and a targetHeading; step() snaps once
			// within 3. E.g. heading 15 aims at 0 with offset -18.
			if (this.state.heading < 20 && this.state.heading > 0)
			{
				this.targetHeading = 0;
				this.state.steerOffset = -18;
			}
			else if (this.state.heading > 340)
			{
				this.targetHeading = 0;
				this.state.steerOffset = 17;
			}
			else if (this.state.heading > 70 && this.state.heading < 90)
			{
				this.targetHeading = 90;
				this.state.steerOffset = 17;
			}
			else if (this.state.heading < 110 && this.state.heading > 90)
			{
				this.targetHeading = 90;
				this.state.steerOffset = -18;
			}
			else if (this.state.heading > 160 && this.state.heading < 180)
			{
				this.targetHeading = 180;
				this.state.steerOffset = 17;
			}
			else if (this.state.heading < 200 && this.state.heading > 180)
			{
				this.targetHeading = 180;
				this.state.steerOffset = -18;
			}
			else if (this.state.heading > 250 && this.state.heading < 270)
			{
				this.targetHeading = 270;
				this.state.steerOffset = 17;
			}
			else if (this.state.heading < 290 && this.state.heading > 270)
			{
				this.targetHeading = 270;
				this.state.steerOffset = -18;
			}
			this.state.targetHeading = this.state.heading + this.state.steerOffset;
		}

		return trailIndex;
	}

	// Reset the steering and motion after a waypoint has been reached
	private void clearMotion(VehicleState state)
	{
		// Called once an AI corner is completed: it recomputes the moving angle and forward
		// component for the snapped velocity, then returns to mode 1 with full throttle and
		// steering and slide cleared.
		updateMoveAngle(state);
		this.mode = 1;
		state.steerDir = 0;
		state.throttle = 1;
		state.angleDelta = 0;
		state.steerOffset = 0;
		VehicleState.setHeading(state, state.heading - 90);
		state.turnRadius = 0;
		state.slide = 0;
		state.steerFactor = 0;
	}

	// Run the ai
	/**
	 * @param otherCars
	 *            the list of vehicles on the stage
	 * @param count
	 *            the number of vehicles in the list to check
	 */
	public final void runAi(VehicleSprite[] otherCars, int count)
	{
		// Only retired vehicles outside mode 8 are driven here. Everything after this block runs
		// for every vehicle: contact bookkeeping, the slip base, committing state into prevState
		// and rolling over the collision lists. It belongs after step() and collide() in each
		// update.
		if (retired && mode != 8)
		{
			VehicleSprite v = this;

			if (v.mode != 6)
			{
				boolean avoidCollision = false;
				// Among the first count entries, another vehicle triggers avoidance when it is
				// within 9000 and the angle between this moving angle and the bearing between the
				// two lies outside the open range 100..350.
				for (int i = 0; i < count; ++i)
				{
					if (otherCars[i] != v)
					{
						VehicleSprite other = otherCars[i];

						int angle = MathUtil.angleOf(v.state.posX - other.state.posX, v.state.posY - other.state.posY);
						int diff = MathUtil.normalizeAngle(v.state.moveAngle - angle);
						if ((diff > 100 && diff < 350) ||
							MathUtil.distance(v.state.posX, v.state.posY, other.state.posX, other.state.posY) > 9000)
						{
							continue;
						}
						
						avoidCollision = true;
						break;
					}
				}

				// Avoidance saves the current mode and clears steering; when nothing is close any
				// more, mode 7 returns to the saved mode.
				if (avoidCollision && v.mode != 7)
				{
					v.savedMode = v.mode;
					v.mode = 7;
					state.steerDir = 0;
				}

				if (v.mode == 7 && !avoidCollision)
				{
					v.mode = v.savedMode;
				}
			}

			if (v.mode != 2 && v.mode != 6
				&& v.mode != 7)
			{
				// waypoints is a flat array of x,y pairs, so vertex i lives at [2i] and [2i+1].
				// The next index wraps to 0 after the last vertex, making the path a loop. A
				// segment is vertical when the previous and target waypoints share X.
				int px = v.waypoints[v.nextWaypoint + v.nextWaypoint];
				int py = v.waypoints[v.nextWaypoint + v.nextWaypoint + 1];

				int plx = v.waypoints[v.prevWaypoint + v.prevWaypoint];
				int ply = v.waypoints[v.prevWaypoint + v.prevWaypoint + 1];

				int nw = v.nextWaypoint + 1;
				if (nw == v.waypoints.length >> 1)
				{
					nw = 0;
				}

				int nx = v.waypoints[nw + nw];
				int ny = v.waypoints[nw + nw + 1];

				boolean vertical = px == plx;

				// Any contact switches to mode 6 and starts its timer.
				if (!v.pendingCollisions.isEmpty() && v.mode != 6)
				{
					v.savedMode = v.mode;
					v.mode = 6;
					v.modeStartTime = state.time;
				}

				switch (v.mode)
				{
					case 1:
						// state.turnRate holds the forward speed component (see updateMoveAngle()).
						// Accelerating below 3500 and coasting above 7000 gives hysteresis.
						if (state.turnRate < 3500)
						{
							state.throttle = 1;
						}
						else if (state.turnRate > 7000)
						{
							state.throttle = 0;
						}

						// Close to a corner waypoint - prepare to turn
						if ((vertical && Math.abs(state.posY - py) < 6500 && nx != px)
							|| (!vertical && Math.abs(state.posX - px) < 6500 && ny != py))
						{
							// Within 6500 along the travel axis of a waypoint where the path
							// turns, the vehicle starts slowing in mode 4.
							v.mode = 4;
						}

						// Passed a straight waypoint - move to the next one
						if (vertical && nx == px)
						{
							// A straight-through waypoint is passed once the position goes beyond
							// it in the direction of travel.
							if ((py > ply && state.posY > py) || (py < ply && state.posY < py))
							{
								v.prevWaypoint = v.nextWaypoint;
								v.nextWaypoint = nw;
							}
						}

						if (!vertical && ny == py)
						{
							if ((px > plx && state.posX > px) || (px < plx && state.posX < px))
							{
								v.prevWaypoint = v.nextWaypoint;
								v.nextWaypoint = nw;
							}
						}
						break;

					case 3:
					{
						// Holds the forward speed near 2300 by accelerating below it and braking
						// above it.
						if (state.turnRate < 2300)
						{
							state.throttle = 1;
						}
						else
						{
							state.throttle = -1;
						}

						boolean next = false;

						if (vertical)
						{
							if (ply < py)
							{
								// The turn direction follows from the direction of travel and from
								// which side the next waypoint lies on.
								if (nx > px)
								{
									v.steerLeft();
								}
								else
								{
									v.steerRight();
								}

								// Within 71 of the corner along the travel axis, the turn is
								// completed by snapping.
								if (Math.abs(state.posY - py) < 71)
								{
									next = true;
								}
							}
							else
							{
								if (nx > px)
								{
									v.steerRight();
								}
								else
								{
									v.steerLeft();
								}

								if (Math.abs(state.posY - py) < 71)
								{
									next = true;
								}
							}

							if (next)
							{
								// Completion snaps the heading to the new axis, the position onto
								// the next line and the velocity fully onto the new direction,
								// using the forward component. It then clears motion and advances
								// the waypoints.
								if (nx > px)
								{
									state.heading = 0;
								}
								else
								{
									state.heading = 180;
								}

								state.posY = ny;
								state.velY = 0;

								if (nx > plx)
								{
									state.velX = state.turnRate;
								}
								else
								{
									state.velX = -state.turnRate;
								}

								VehicleState.setSpeedFromTarget(state, 0);
								v.clearMotion(state);
								v.prevWaypoint = v.nextWaypoint;
								v.nextWaypoint = nw;
							}
						}
						else
						{
							if (plx < px)
							{
								if (ny > py)
								{
									v.steerRight();
								}
								else
								{
									v.steerLeft();
								}

								if (Math.abs(state.posX - px) <= 71)
								{
									next = true;
								}
							}
							else
							{
								if (ny > py)
								{
									v.steerLeft();
								}
								else
								{
									v.steerRight();
								}

								if (Math.abs(state.posX - px) <= 71)
								{
									next = true;
								}
							}

							if (next)
							{
								if (ny > py)
								{
									state.heading = 270;
								}
								else
								{
									state.heading = 90;
								}

								state.velX = 0;

								if (ny > py)
								{
									state.velY = state.turnRate;
								}
								else
								{
									state.velY = -state.turnRate;
								}

								state.posX = nx;
								VehicleState.setSpeedY(state, 0);
								v.clearMotion(state);
								v.prevWaypoint = v.nextWaypoint;
								v.nextWaypoint = nw;
							}
						}
					}
						break;

					case 4:
						if (state.turnRate < 2300)
						{
							state.throttle = 1;
						}
						else
						{
							state.throttle = -1;
						}

						// Mode 4 hands over to turning (mode 3) once within 1150 of the corner
						// along the travel axis.
						if (vertical)
						{
							if (Math.abs(state.posY - py) < 1150)
							{
								v.mode = 3;
							}
						}
						else
						{
							if (Math.abs(state.posX - px) < 1150)
							{
								v.mode = 3;
							}
						}
						break;

					default:
						break;
				}
			}
			else
			{
				// Modes 2, 6 and 7 brake against the current forward motion until it reaches zero.
				if (state.turnRate > 0)
				{
					state.throttle = -1;
				}
				else if (state.turnRate < 0)
				{
					state.throttle = 1;
				}
				else
				{
					state.throttle = 0;
				}

				// Mode 6 ends in mode 2 once an update has no contact and more than 3000 has
				// passed since the mode began.
				if (v.mode == 6 && v.pendingCollisions.isEmpty() && state.time - v.modeStartTime > 3000)
				{
					v.mode = 2;
				}
			}
		}

		if (this.state.collided || !pendingCollisions.isEmpty())
		{
			// During contact, a steer offset that is not held (such as an autoAlign offset) is
			// cancelled, and lastContactTime postpones the next autoAlign.
			if (this.state.steerDir == 0 && this.state.steerOffset != 0)
			{
				this.state.steerOffset = 0;
				this.state.targetHeading = this.state.heading;
			}

			this.lastContactTime = this.state.time;
		}

		// Check if the slip factor has changed and update the 
		// last heading + slip time accordingly
		this.state.slipFactor = this.state.turnRadius;
		// slipFactor sums the cornering rate and the spin. A change rebases the heading
		// integration in step() at the current time and heading, so earlier turning is not
		// recomputed with the new rate.
		this.state.slipFactor += this.state.steer;

		if (this.state.slipFactor != prevState.slipFactor)
		{
			this.state.lastSlipTime = this.state.time;
			this.state.lastAngle = this.state.heading;
		}

		// Commit: the next step() integrates from here. The collision sets then roll over, so
		// collide() can tell a first contact from a continued one.
		prevState.copyFrom(this.state);

		lastCollisions.removeAllElements();

		for (int i = 0; i < pendingCollisions.size(); ++i)
		{
			lastCollisions.addElement(pendingCollisions.elementAt(i));
		}

		pendingCollisions.removeAllElements();
	}

	private void applyDamage(int val)
	{
		if (destroyed)
		{
			return;
		}
	
		// Update the total damage and assign animations so we have
		// smoke appearing after the damage is within a certain range
		val += damage;
		// Crossing into 50..79 starts boom 07, crossing into 80..99 starts 02, and reaching 100
		// from below starts 01; falling below 50 clears the animation. E.g. damage 40 plus 15
		// gives 55 and key 07.
		if ((damage >= 50 && damage < 80) || val < 50 || val >= 80)
		{
			if ((damage >= 80 && damage < 100) || val < 80 || val >= 100)
			{
				if (damage < 100 && val >= 100)
				{
					// Vehicle gets destroyed right here!
					damageStartTime = state.time;
					damageAnim = Animation.find("boom.anm3", "01");
				}
				else if (damageAnim != null && val < 50)
				{
					damageAnim = null;
				}
			}
			else
			{
				damageStartTime = state.time;
				damageAnim = Animation.find("boom.anm3", "02");
			}
		}
		else
		{
			damageStartTime = state.time;
			damageAnim = Animation.find("boom.anm3", "07");
		}

		damage = val;
		// Damage is capped at 100, where the vehicle becomes destroyed.
		if (damage >= 100)
		{
			destroyed = true;
			damage = 100;
		}
	}

	// Set the cumulative damage to the given value (clamped to 0..100)
	public final void setDamage(int val)
	{
		// The clamped target is reached by applying the difference, so the threshold animations in
		// applyDamage still trigger. Enabling control first resets damage to 0, so for an
		// uncontrolled vehicle the difference is val itself.
		if (val < 0)
		{
			val = 0;
		}
		else if (val > 100)
		{
			val = 100;
		}

		if (!controlled)
		{
			enableControl(true);
		}
		
		applyDamage(val - damage);
	}

	// Compute the moving angle from the velocity and split the speed
	// into its forward and sideways components
	private static void updateMoveAngle(VehicleState state)
	{
		// With no motion the moving angle falls back to targetHeading; pure X or pure Y motion is
		// handled exactly.
		if ((state.velX == 0 && state.velY == 0) || state.speed == 0)
		{
			state.moveAngle = state.targetHeading;
		}
		else if (state.velX == 0)
		{
			if (state.velY < 0)
			{
				state.moveAngle = 90;
			}
			else
			{
				state.moveAngle = 270;
			}
		}
		else if (state.velY == 0)
		{
			if (state.velX > 0)
			{
				state.moveAngle = 0;
			}
			else
			{
				state.moveAngle = 180;
			}
		}
		else
		{
			// Otherwise xRatio is velX/speed in thousandths, clamped to ±1000. slopeAngle of it is
			// measured from 0 or 180, upward when velY is negative (screen up) and downward
			// otherwise.
			int xRatio = state.velX * 1000;
			xRatio = xRatio / state.speed;

			if (xRatio > 1000)
			{
				xRatio = 1000;
			}
			else if (xRatio < -1000)
			{
				xRatio = -1000;
			}

			if (xRatio < 0)
			{
				state.moveAngle = 180;
			}
			else
			{
				state.moveAngle = 0;
			}

			if (state.velY > 0)
			{
				state.moveAngle -= MathUtil.slopeAngle(xRatio);
			}
			else
			{
				state.moveAngle += MathUtil.slopeAngle(xRatio);
			}
		}

		state.moveAngle = MathUtil.normalizeAngle(state.moveAngle);
		// angleDelta is the moving angle relative to targetHeading. turnRate is speed times its
		// cosine (forward) and slide is speed times its sine (sideways), so moving along
		// targetHeading gives turnRate about equal to speed and slide 0.
		state.angleDelta = state.moveAngle;
		state.angleDelta -= state.targetHeading;
		state.angleDelta = MathUtil.normalizeAngle(state.angleDelta);

		state.turnRate = state.speed;
		state.turnRate *= MathUtil.cos(state.angleDelta);
		state.turnRate >>= 12;
		state.slide = state.speed;
		state.slide *= MathUtil.sin(state.angleDelta);
		state.slide >>= 12;
	}

	public final void draw(Graphics g, int camX, int camY)
	{
		// angleKeys is indexed by headingFrame; for 8-heading vehicles only even frames occur.
		String frameKey = angleKeys[headingFrame];

		if (effect != null)
		{
			// The effect is dropped once Animation.draw reports it finished.
			if (Animation.draw(g, effect, camX + effectX, camY + effectY, state.time, -1, false, false))
			{
				effect = null;
			}
		}

		int x = camX + state.screenX;
		int y = camY + state.screenY;

		// smocke is drawn only for a non-retired vehicle under forward throttle that is moving
		// forward, at the smocke locator of its heading frame.
		if (!retired && state.throttle > 0 && state
				.turnRate > 0)
		{
			int offset = (headingFrame * 3) << 1;
			Animation.draw(g, smockeAnims[headingFrame], x + locatorOffsets[offset + (variant * 96)], y + locatorOffsets[offset + (variant * 96) + 1], state.time, -1, true, false);
		}

		Animation.drawByName(g, animFile, frameKey, x, y, state.time, 0, true, false);

		if (damageAnim != null && effectsVisible)
		{
			Animation.draw(g, damageAnim, x, y, state.time, damageStartTime, true, false);
			// A destroyed vehicle's 01 animation is swapped for 02 once duration*50 has passed
			// since damageStartTime; the test compares the Animation reference returned by find.
			if (destroyed && damageAnim == Animation.find("boom.anm3", "01"))
			{
				if (state.time - damageStartTime >= damageAnim.duration * 50)
				{
					damageAnim = Animation.find("boom.anm3", "02");
					damageStartTime = state.time;
				}
			}
		}
	}

	public final void steerLeft()
	{
		if (destroyed)
		{
			return;
		}

		// Steering sets a ±35 offset and cancels any autoAlign target; left is a positive,
		// counter-clockwise offset.
		state.steerDir = -1;
		state.steerOffset = 35;
		targetHeading = -1;
	}

	public final void steerRight()
	{
		if (destroyed)
		{
			return;
		}

		state.steerDir = 1;
		state.steerOffset = -35;
		targetHeading = -1;
	}

	public final void centerSteer()
	{
		// Unlike the other controls, this also works on destroyed vehicles.
		state.steerDir = 0;
		state.steerOffset = 0;
	}

	public final void accelerate()
	{
		if (destroyed)
		{
			return;
		}
		state.throttle = 1;
	}

	public final void brake()
	{
		if (destroyed)
		{
			return;
		}
		state.throttle = -1;
	}

	public final void coast()
	{
		if (destroyed)
		{
			return;
		}
		state.throttle = 0;
	}

	// Set the buffers receiving the slide trail points
	public final void setTrails(int[][] leftTrails, int[][] rightTrails)
	{
		this.rightTrails = rightTrails;
		this.leftTrails = leftTrails;
	}

	public final void retire(boolean hospital)
	{
		// Retiring hands the vehicle to runAi() in mode 2 (braking) until setPath() sets mode 1,
		// and stops autoAlign.
		retired = true;
		mode = 2;
		autoAlign = false;
	}

	public final void setPath(int[] waypoints, int start, int end)
	{
		// start and end are vertex indexes. The vehicle is placed at start, which resets its
		// state, and faces toward end. When X matches, the heading is vertical (270 when end is
		// lower on screen, else 90); otherwise it is 0 or 180 by X alone.
		this.waypoints = waypoints;
		this.prevWaypoint = start;
		this.nextWaypoint = end;

		int px = this.waypoints[start + start];
		int py = this.waypoints[start + start + 1];

		int nx = this.waypoints[end + end];
		int ny = this.waypoints[end + end + 1];

		// Face toward the target waypoint
		if (px == nx)
		{
			if (py < ny)
			{
				state.heading = 270;
			}
			else
			{
				state.heading = 90;
			}
		}
		else if (px < nx)
		{
			state.heading = 0;
		}
		else
		{
			state.heading = 180;
		}

		placeAt(GameCanvas.toScaledPositionAlt(px), GameCanvas.toScaledPositionAlt(py), state.heading);
		mode = 1;
	}

	// Force growing with the elapsed time, saturating after 800 ms
	private int brakeForce(int startTime, int currentTime)
	{
		// Brake force ramps linearly to steerRange over 800, e.g. 400 elapsed: 50 percent,
		// (50*28600+50)/100 = 14300.
		int di = currentTime - startTime;
		if (di > 800)
		{
			di = 800;
		}

		int pcnt = (di * 100) / 800;
		
		int result = (pcnt * this.steerRange) + 50;
		result = result / 100;

		return result;
	}

	// Snap angle to one of the given number of slices, scaled to a 16 frame index
	public static int angleToFrame(int angle, int snapsCount, int maxSnapCount)
	{
		// Normalize the angle only, when it's not OK
		if (angle < 0 || angle > 359)
		{
			// Only out-of-range angles are normalized.
			angle = MathUtil.normalizeAngle(angle);
		}

		// Rounds to the nearest slice of 360/snapsCount degrees, wraps the top slice back to 0,
		// then scales to a 16-frame index. E.g. angle 100 with 8 slices: snap 45, (100+22)/45 = 2,
		// scale (200+50)/100 = 2, frame 4. With 16 slices snap is 22, so 350 gives 361/22 = 16,
		// wrapped to 0.
		int snap = 360 / snapsCount;

		// Use rounding to get the closest slice
		int rest = angle + snap / 2;
		int frame = rest / snap;

		if (frame >= snapsCount)
		{
			frame = frame - snapsCount;
		}

		// Scale the slice up to a 16 frame index
		if (snapsCount != 16)
		{
			int fract = (100 * 16) / snapsCount;
			fract += 50;
			return frame * (fract / 100);
		}
		else
		{
			return frame;
		}
	}

	public final int getHealth()
	{
		// Health is 100 minus damage, so 0 once destroyed.
		return 100 - damage;
	}

	// Reset the damage and enable damage tracking for this vehicle
	public final void enableControl(boolean eat)
	{
		// Also clears destruction and the damage animation, so a destroyed vehicle accepts input
		// again.
		controlled = true;
		damage = 0;
		destroyed = false;
		damageAnim = null;
	}

	public final boolean isControlled()
	{
		return controlled;
	}

	// Disable the automatic heading alignment
	public final void disableAutoAlign(boolean relay)
	{
		autoAlign = false;
	}

	public final void showEffects(boolean eat)
	{
		// effectsVisible gates the damage animation in draw().
		effectsVisible = true;
	}

	public final boolean effectsShown()
	{
		return effectsVisible;
	}

	// Calibrate damage coefficients
	public final void setFactors(int wallFactor, int impactFactor)
	{
		this.wallFactor = wallFactor;
		this.impactFactor = impactFactor;
	}

	public final int getX()
	{
		// Screen coordinates, not scaled positions.
		return state.screenX;
	}

	public final int getY()
	{
		return state.screenY;
	}

	// Reset the state to the current position/angle
	public final void resetToState()
	{
		// Rebuilds the state at the current screen position and heading with a fresh VehicleState,
		// and resyncs prevState.
		placeAt(state.screenX, state.screenY, state.heading);
	}
}
