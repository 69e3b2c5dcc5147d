/**
 * The state of one car at one time. VehicleSprite keeps the current state and the previous one
 * and copies one into the other. Positions are world units, velocities world units per second,
 * and angles degrees counter-clockwise with y pointing down.
 */
public final class VehicleState
{
    private final VehicleSprite owner;

    public long posX;
    public long posY;
    public int screenX;
    public int screenY;
    public int velX;
    public int velY;
    public int speed;
    public int heading;
    public int moveAngle;
    public int targetHeading;
    public int angleDelta;
    /**
     * The forward component of the speed along targetHeading; slide is the sideways one.
     */
    public int turnRate;
    public int slide;
    public int steer;
    public int steerDir;
    public int steerOffset;
    public int steerFactor;
    public int turnRadius;
    public int slipFactor;
    public int lastSlipTime;
    public int lastAngle;
    public int throttle;
    public int time;
    public boolean collided;

    /**
     * The force that step() turns into velocity, x to the right and y up.
     */
    private int forceX;
    private int forceY;
    /**
     * The sideways and cornering forces act along forceHeading minus turnAngle plus turnShare.
     */
    private int forceHeading;
    private int turnAngle;
    private int turnShare;
    private boolean sliding;
    /**
     * The surface code under the car: 0 free, 1 solid, 2 solid for every car but the traffic.
     */
    private int surface;

    public VehicleState(VehicleSprite owner)
    {
        this.owner = owner;
    }

    public void copyFrom(VehicleState s)
    {
        posX = s.posX;
        posY = s.posY;
        screenX = s.screenX;
        screenY = s.screenY;
        velX = s.velX;
        velY = s.velY;
        speed = s.speed;
        heading = s.heading;
        moveAngle = s.moveAngle;
        targetHeading = s.targetHeading;
        angleDelta = s.angleDelta;
        turnRate = s.turnRate;
        slide = s.slide;
        steer = s.steer;
        steerDir = s.steerDir;
        steerOffset = s.steerOffset;
        steerFactor = s.steerFactor;
        turnRadius = s.turnRadius;
        slipFactor = s.slipFactor;
        lastSlipTime = s.lastSlipTime;
        lastAngle = s.lastAngle;
        throttle = s.throttle;
        time = s.time;
        collided = s.collided;
        forceX = s.forceX;
        forceY = s.forceY;
        forceHeading = s.forceHeading;
        turnAngle = s.turnAngle;
        turnShare = s.turnShare;
        sliding = s.sliding;
        surface = s.surface;
    }

    public static int signX(VehicleState s)
    {
        return s.forceX;
    }

    public static int signY(VehicleState s)
    {
        return s.forceY;
    }

    public static void nudgeX(VehicleState s, int f)
    {
        s.forceX += f;
    }

    public static void nudgeY(VehicleState s, int f)
    {
        s.forceY += f;
    }

    public static void offsetX(VehicleState s, int f)
    {
        s.forceX -= f;
    }

    public static void offsetY(VehicleState s, int f)
    {
        s.forceY -= f;
    }

    /**
     * Sets the x force and returns it, so one call can clear both axes through setSpeedY.
     */
    public static int setSpeedFromTarget(VehicleState s, int f)
    {
        return s.forceX = f;
    }

    public static void setSpeedY(VehicleState s, int f)
    {
        s.forceY = f;
    }

    public static void setHeading(VehicleState s, int angle)
    {
        s.forceHeading = angle;
    }

    public static void setTurnAngle(VehicleState s, int angle)
    {
        s.turnAngle = angle;
    }

    public static void setTurnRate(VehicleState s, int share)
    {
        s.turnShare = share;
    }

    public static int getHeading(VehicleState s)
    {
        return MathUtil.normalizeAngle(s.forceHeading - s.turnAngle + s.turnShare);
    }

    public static void setSliding(VehicleState s, boolean sliding)
    {
        s.sliding = sliding;
    }

    public static boolean isSliding(VehicleState s)
    {
        return s.sliding;
    }

    public static void setState(VehicleState s, int surface)
    {
        s.surface = surface;
    }

    public static int getState(VehicleState s)
    {
        return s.surface;
    }
}
