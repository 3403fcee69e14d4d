/*
 * Holds a two-dimensional rigid-body world and advances it by one fixed time step per call to
 * step. readWorld builds a pool from a sectioned resource. The copy constructor clones an existing
 * pool and remaps constraints, joints, listeners and triggers onto the copied bodies through each
 * body's index. Each step runs the joints and applies gravity. It then finds candidate pairs with
 * a sweep along x over bodies kept sorted by minX, turns overlaps into contacts, and solves
 * constraints and contacts through velocity passes, integration and position passes. Bodies,
 * contacts, constraints and joint bindings live in arrays that grow by 32 slots, each paired with
 * a count of the used prefix; removal nulls entries and then compacts them.
 */
package unnamed;

import java.util.Vector;

public class ContactPool
{
    /**
     * Added at the start of every step, through accelerate, to each body in the active range that
     * is both active and drawable; each particle system also receives it through applyForce.
     */
    private FixedVector gravity = new FixedVector(0, 409600);
    private int angularDamping = 0;
    private int linearDamping = 0;
    /**
     * This fixed step is passed to computeBounds, advance, preparePosition, settle and each
     * particle system's applyForce.
     */
    static int timeStep = 204;
    /**
     * Computed once when the class loads: 16777216 / 204 truncates to 82241.
     */
    static long maxStepValue = 16777216 / ContactPool.timeStep;
    /**
     * Velocity passes always run all ten; the five position passes may stop early once the error
     * is small enough.
     */
    private static int velocityIterations = 10;
    private static int positionIterations = 5;
    protected Transform transform = new Transform();
    private EdgeList triggers = new EdgeList();
    /**
     * Working list for the sweep in step: bodies already passed that may still overlap later ones
     * in x, with null holes where entries expired.
     */
    private Sprite[] overlapping = new Sprite[128];
    private int minActiveX = Integer.MIN_VALUE;
    private int maxActiveX = Integer.MAX_VALUE;
    int bodyCount = 0;
    /**
     * After each sortBodies call this array is ordered by minX, so a body's slot changes over
     * time; Sprite.index is the stable id used by findBody and when copying. Only the first
     * bodyCount entries are used.
     */
    Sprite[] bodies = new Sprite[128];
    /**
     * Source of body ids. It only grows, so ids are not reused after removal, and copyBodiesFrom
     * can size its id-to-copy table with it.
     */
    private int nextBodyId = 0;
    private int activeStart = 0;
    /**
     * Starts at 0 because bodyCount is still 0 when this initializer runs; sortBodies sets the
     * real range.
     */
    private int activeEnd = this.bodyCount;
    private Link landscape = new Link();
    int contactCount = 0;
    /**
     * Contacts found in the current step; step clears the first contactCount entries before
     * rebuilding them.
     */
    Contact[] manifolds = new Contact[128];
    static int sharedManifoldCount = 0;
    static Contact[] sharedManifolds = new Contact[32];
    int constraintCount = 0;
    Controller[] constraints = new Controller[32];
    private Vector listeners = new Vector();
    private Vector snapshots = new Vector();
    ImageLoader[] joints = new ImageLoader[32];
    int jointCount = 0;
    /**
     * jointBodies, jointSlot, jointX and jointY are parallel arrays of joint bindings: entry i
     * ties jointBodies[i] to joints[jointSlot[i]], and only the first jointBodyCount entries are
     * used.
     */
    Sprite[] jointBodies = new Sprite[32];
    int[] jointSlot = new int[32];
    int[] jointX = new int[32];
    int[] jointY = new int[32];
    int jointBodyCount = 0;
    /**
     * Because this pass counter is static, every pool shares it; step resets it before each solver
     * loop.
     */
    static int iteration = 0;
    private ReadContext userState = null;

    public ContactPool() {
    }

    /**
     * A null source leaves a default empty world.
     */
    public ContactPool(final ContactPool contactPool) {
        if (contactPool == null) {
            return;
        }
        this.transform = new Transform(contactPool.transform);
        this.gravity.set(contactPool.gravity);
        this.angularDamping = contactPool.angularDamping;
        this.linearDamping = contactPool.linearDamping;
        this.minActiveX = contactPool.minActiveX;
        this.maxActiveX = contactPool.maxActiveX;
        // Bodies are copied before anything that refers to them; copyBodiesFrom also rebuilds
        // constraints, joints, listeners, snapshots and triggers.
        this.copyBodiesFrom(contactPool);
        if (contactPool.landscape != null) {
            this.landscape = new Link(contactPool.landscape);
        }
        if (contactPool.userState != null) {
            this.userState = contactPool.userState.copy();
        }
    }

    /**
     * Returns null when the high byte of the version lies outside 1 to 10, for example 0x0B00 or
     * 0x0005. Otherwise it reads sections until the end and then calls finish.
     */
    public static ContactPool readWorld(final PhysResource physResource) {
        int version;
        if (((version = physResource.getVersion()) & 0xFF00) < 256 || (version & 0xFF00) > 2560) {
            return null;
        }
        final ContactPool world = new ContactPool();
        final Vector shapes = new Vector();
        // Bodies are kept here in file order. world.bodies is re-sorted by minX on every addBody,
        // so the constraint and binding sections need this separate list to resolve body indexes.
        final Vector<Sprite> bodies = new Vector<Sprite>();
        int section = 0;
        // Section 0 has no case and only starts the loop. Shapes (1) must come before bodies (2),
        // because Sprite.read looks them up in shapes. Bodies must come before constraints (3)
        // and bindings (4), because those index bodies.
        while (section != -1) {
            switch (section) {
                case 8: {
                    final int count = physResource.readByte();
                    for (int i = 0; i < count; ++i) {
                        world.addListener(ParticleSystem.read(physResource, world, null));
                    }
                    break;
                }
                case 7: {
                    // Versions above 2304 store separate angular and linear damping. Older files
                    // store one value d, and both dampings become 4096 - d, so d = 4000 gives 96.
                    world.gravity = physResource.readVector();
                    if (physResource.getVersion() > 2304) {
                        world.angularDamping = physResource.readFixed();
                        world.linearDamping = physResource.readFixed();
                    }
                    else {
                        final int damping = 4096 - physResource.readFixed();
                        world.angularDamping = damping;
                        world.linearDamping = damping;
                    }
                    if (physResource.getVersion() > 1792) {
                        physResource.beginExtension();
                    }
                    break;
                }
                case 6: {
                    world.landscape = Link.read(physResource);
                    break;
                }
                case 5: {
                    for (int count = physResource.readByte(), j = 0; j < count; ++j) {
                        world.addTrigger(Command2.read(physResource, world, null));
                    }
                    break;
                }
                case 4: {
                    final int jointTotal = physResource.readByte();
                    for (int k = 0; k < jointTotal; ++k) {
                        world.addJoint(ImageLoader.read(physResource));
                    }
                    final int bindingCount = physResource.readByte();
                    // Bindings whose joint or body index is out of range are skipped. The joint
                    // bound also checks jointCount, because addJoint drops null joints and can
                    // leave fewer joints than jointTotal.
                    world.jointBodyCount = 0;
                    for (int l = 0; l < bindingCount; ++l) {
                        final int jointIndex = physResource.readByte();
                        final int bodyIndex;
                        if ((bodyIndex = physResource.readByte()) < 0 || bodyIndex >= bodies.size() || jointIndex < 0 || jointIndex >= jointTotal || jointIndex >= world.jointCount) {
                            continue;
                        }
                        // All four parallel arrays grow together before the slot is written;
                        // jointX and jointY are not set here.
                        final int slot = world.jointBodyCount;
                        world.jointBodies = growBodies(world.jointBodies, slot);
                        world.jointSlot = growInts(world.jointSlot, slot);
                        world.jointX = growInts(world.jointX, slot);
                        world.jointY = growInts(world.jointY, slot);
                        world.jointSlot[slot] = jointIndex;
                        world.jointBodies[slot] = bodies.elementAt(bodyIndex);
                        ++world.jointBodyCount;
                    }
                    break;
                }
                case 3: {
                    final int count = physResource.readByte();
                    for (int index = 0; index < count; ++index) {
                        Controller controller = null;
                        // Type codes 0, 1 and 3 pick the constraint kind; any other code leaves
                        // controller null, and addConstraint ignores null.
                        switch (physResource.readByte()) {
                            case 0: {
                                controller = Prismatic.read(physResource, bodies, null);
                                break;
                            }
                            case 1: {
                                controller = Revolute.read(physResource, bodies, null);
                                break;
                            }
                            case 3: {
                                controller = Wheel.read(physResource, bodies, null);
                                break;
                            }
                        }
                        world.addConstraint(controller);
                    }
                    break;
                }
                case 1: {
                    final int polygonCount = physResource.readByte();
                    for (int index = 0; index < polygonCount; ++index) {
                        shapes.addElement(Polygon.read(physResource, null));
                    }
                    // Compound shapes exist only above version 2048. They are read after the
                    // polygons so they can refer to shapes read before them.
                    if (version > 2048) {
                        final int compoundCount = physResource.readByte();
                        for (int index = 0; index < compoundCount; ++index) {
                            shapes.addElement(CompoundShape.read(physResource, null, shapes));
                        }
                    }
                    // Registers every shape read in this section with the transform, compound ones
                    // included.
                    world.transform.addShapes(shapes);
                    break;
                }
                case 2: {
                    final int count = physResource.readByte();
                    for (int index = 0; index < count; ++index) {
                        final Sprite read = Sprite.read(physResource, shapes, null);
                        bodies.addElement(read);
                        world.addBody(read);
                    }
                    break;
                }
            }
            // 0x01xx files list sections in fixed order; later formats prefix each section with its id
            if ((version & 0xFF00) != 0x100) {
                // In these formats the next section id is read after each section, and an id of -1
                // ends the loop; an id with no matching case reads nothing before the next id.
                section = physResource.readByte();
                continue;
            }
            // The 0x01xx order runs 1, 2, 3, then jumps from 4 to 5 and stops after 5, so these
            // files carry only shapes, bodies, constraints and triggers.
            if (++section == 4) {
                ++section;
            }
            if (section > 5) {
                break;
            }
        }
        physResource.finish();
        return world;
    }

    public static int getTimeStep() {
        return ContactPool.timeStep;
    }

    public final Transform getTransform() {
        return this.transform;
    }

    /**
     * Returns a table that maps a source body's index to its copy; it is sized by nextBodyId
     * because every index handed out is below that. The copies go through addBody, so in this pool
     * they receive new indexes.
     */
    private Sprite[] copyBodiesFrom(final ContactPool contactPool) {
        final Sprite[] array = new Sprite[contactPool.nextBodyId];
        for (int i = 0; i < contactPool.bodyCount; ++i) {
            final Sprite copy = contactPool.bodies[i].copy();
            this.addBody(copy);
            copy.computeBounds(0);
            array[contactPool.bodies[i].index] = copy;
        }
        for (int j = 0; j < contactPool.constraintCount; ++j) {
            // Each constraint is remapped through the table so it points at the copied bodies.
            this.addConstraint(contactPool.constraints[j].remap(array));
        }
        for (int k = 0; k < contactPool.jointCount; ++k) {
            this.addJoint(new ImageLoader(contactPool.joints[k]));
        }
        for (int l = 0; l < contactPool.jointBodyCount; ++l) {
            final Sprite sprite = array[contactPool.jointBodies[l].index];
            // The joint is taken from this pool at the source slot. Joints were appended in the
            // same order into an empty array, so the identity search below finds that same slot.
            final ImageLoader joint = this.joints[contactPool.jointSlot[l]];
            this.jointBodies = growBodies(this.jointBodies, this.jointBodyCount);
            this.jointSlot = growInts(this.jointSlot, this.jointBodyCount);
            this.jointX = growInts(this.jointX, this.jointBodyCount);
            this.jointY = growInts(this.jointY, this.jointBodyCount);
            this.jointBodies[this.jointBodyCount] = sprite;
            for (int slot = 0; slot < this.jointCount; ++slot) {
                if (this.joints[slot] == joint) {
                    this.jointSlot[this.jointBodyCount] = slot;
                    break;
                }
            }
            this.jointX[this.jointBodyCount] = 0;
            this.jointY[this.jointBodyCount] = 0;
            ++this.jointBodyCount;
            this.jointX[l] = contactPool.jointX[l];
            this.jointY[l] = contactPool.jointY[l];
        }
        for (int index = 0; index < contactPool.listeners.size(); ++index) {
            this.addListener(((ParticleSystem)contactPool.listeners.elementAt(index)).copyRemapped(array));
        }
        for (int index = 0; index < contactPool.snapshots.size(); ++index) {
            // snapshot may return null, and null results are not kept.
            final ReadContext readContext = ((ReadContext)contactPool.snapshots.elementAt(index)).snapshot();
            if (readContext != null) {
                this.snapshots.addElement(readContext);
            }
        }
        final Vector triggers;
        for (int size = (triggers = contactPool.triggers.getItems()).size(), index = 0; index < size; ++index) {
            this.addTrigger(((Command2)triggers.elementAt(index)).remap(array));
        }
        final Link link = contactPool.landscape;
        for (int index = 0; index < link.segmentCount; ++index) {
            this.landscape.addSegment(new FixedVector(link.segmentStarts[index]), new FixedVector(link.segmentEnds[index]), link.segmentValues[index]);
        }
        return array;
    }

    /**
     * Null is ignored. The body gets the next id and joins both the bodies array and the
     * transform's shape list. The array is re-sorted before reset is called, so the body's slot
     * after this call need not be bodyCount - 1.
     */
    public final void addBody(final Sprite sprite) {
        if (sprite == null) {
            return;
        }
        sprite.index = this.nextBodyId++;
        this.bodies = growBodies(this.bodies, this.bodyCount);
        this.bodies[this.bodyCount++] = sprite;
        this.transform.addShape(sprite.shape);
        this.sortBodies();
        sprite.reset();
    }

    private void addListener(final ParticleSystem particleSystem) {
        if (particleSystem != null) {
            this.listeners.addElement(particleSystem);
        }
    }

    /**
     * A negative index returns at once. Otherwise the body is taken out of the bodies array, along
     * with every joint binding, constraint, anchored listener and current contact that refers to
     * it, so later steps do not reach it.
     */
    public final void removeBody(final Sprite sprite) {
        if (sprite.index < 0) {
            return;
        }
        for (int i = 0; i < this.bodyCount; ++i) {
            if (this.bodies[i] == sprite) {
                this.bodies[i] = null;
                break;
            }
        }
        // compactRefs fills holes from the back and can reorder entries, so the array is sorted
        // again.
        this.bodyCount = compactRefs(this.bodies, this.bodyCount);
        this.sortBodies();
        for (int j = 0; j < this.jointBodyCount; ++j) {
            if (this.jointBodies[j] == sprite) {
                this.jointBodies[j] = null;
                // The value -1 marks the binding's int entries as holes for compactInts.
                this.jointX[j] = -1;
                this.jointY[j] = -1;
                this.jointSlot[j] = -1;
                compactInts(this.jointX, this.jointBodyCount);
                compactInts(this.jointY, this.jointBodyCount);
                compactInts(this.jointSlot, this.jointBodyCount);
                this.jointBodyCount = compactRefs(this.jointBodies, this.jointBodyCount);
            }
        }
        for (int constraintCount = this.constraintCount, k = 0; k < constraintCount; ++k) {
            if (this.constraints[k].accepts(sprite)) {
                this.constraints[k] = null;
            }
        }
        this.constraintCount = compactRefs(this.constraints, this.constraintCount);
        // Walks backwards so that removeElementAt does not shift an unvisited entry into the
        // position just checked.
        for (int index = this.listeners.size() - 1; index >= 0; --index) {
            if (((ParticleSystem)this.listeners.elementAt(index)).getAnchor() == sprite) {
                this.listeners.removeElementAt(index);
            }
        }
        for (int contactCount = this.contactCount, index = 0; index < contactCount; ++index) {
            if (this.manifolds[index].involves(sprite)) {
                this.manifolds[index] = null;
            }
        }
        this.contactCount = compactRefs(this.manifolds, this.contactCount);
    }

    /**
     * When count has reached the length, the array grows by exactly 32 slots and the old contents
     * are copied; callers grow before each single append. For example, length 32 with count 32
     * gives a new array of length 64.
     */
    static final int[] growInts(final int[] array, final int count) {
        if (array.length <= count) {
            final int[] array2 = new int[array.length + 32];
            System.arraycopy(array, 0, array2, 0, array.length);
            return array2;
        }
        return array;
    }

    static final short[] growShorts(final short[] array, final int count) {
        if (array.length <= count) {
            final short[] array2 = new short[array.length + 32];
            System.arraycopy(array, 0, array2, 0, array.length);
            return array2;
        }
        return array;
    }

    private static Sprite[] growBodies(final Sprite[] array, final int count) {
        if (array.length <= count) {
            final Sprite[] array2 = new Sprite[array.length + 32];
            System.arraycopy(array, 0, array2, 0, array.length);
            return array2;
        }
        return array;
    }

    static final Contact[] growManifolds(final Contact[] array, final int count) {
        if (array.length <= count) {
            final Contact[] array2 = new Contact[array.length + 32];
            System.arraycopy(array, 0, array2, 0, array.length);
            return array2;
        }
        return array;
    }

    static final FixedVector[] growVectors(final FixedVector[] array, final int count) {
        if (array.length <= count) {
            final FixedVector[] array2 = new FixedVector[array.length + 32];
            System.arraycopy(array, 0, array2, 0, array.length);
            return array2;
        }
        return array;
    }

    /**
     * Searches by stable id rather than by slot, since slots move on every sort; returns null when
     * no body has that id.
     */
    public final Sprite findBody(final int index) {
        int found = -1;
        for (int i = 0; i < this.bodyCount; ++i) {
            if (this.bodies[i].index == index) {
                found = i;
                break;
            }
        }
        if (found < 0) {
            return null;
        }
        return this.bodies[found];
    }

    /**
     * Null is ignored; otherwise the controller is appended, and a full array first grows by 32.
     */
    private void addConstraint(final Controller controller) {
        if (controller != null) {
            final Controller[] current = this.constraints;
            final Controller[] grown;
            if (current.length <= this.constraintCount) {
                grown = new Controller[current.length + 32];
                System.arraycopy(current, 0, grown, 0, current.length);
            }
            else {
                grown = current;
            }
            this.constraints = grown;
            this.constraints[this.constraintCount++] = controller;
        }
    }

    private void addJoint(final ImageLoader imageLoader) {
        if (imageLoader != null) {
            final ImageLoader[] current = this.joints;
            final ImageLoader[] grown;
            if (current.length <= this.jointCount) {
                grown = new ImageLoader[current.length + 32];
                System.arraycopy(current, 0, grown, 0, current.length);
            }
            else {
                grown = current;
            }
            this.joints = grown;
            this.joints[this.jointCount++] = imageLoader;
        }
    }

    private void addTrigger(final Command2 trigger) {
        this.triggers.add(trigger);
    }

    /**
     * Order: joints, then gravity and bounds, broad phase with contacts, listener forces and
     * particle collisions, constraint setup, velocity passes, integration with damping, position
     * passes, settle, and finally listener update.
     */
    public final void step() {
        final Sprite[] bodies = this.bodies;
        final Controller[] constraints = this.constraints;
        // Each bound joint acts first, given its binding index and this pool; bindings with a null
        // body are skipped.
        for (int i = 0; i < this.jointBodyCount; ++i) {
            if (this.jointBodies[i] != null) {
                this.joints[this.jointSlot[i]].apply(i, this);
            }
        }
        for (int j = 0; j < this.snapshots.size(); ++j) {
            this.snapshots.elementAt(j);
        }
        // Only the active range is stepped. Gravity goes only to bodies that are active and
        // drawable, but every body in the range gets fresh bounds, which the sort and sweep below
        // rely on.
        for (int k = this.activeStart; k < this.activeEnd; ++k) {
            final Sprite sprite;
            if ((sprite = bodies[k]).active && sprite.drawable) {
                sprite.accelerate(this.gravity);
            }
            sprite.computeBounds(ContactPool.timeStep);
        }
        for (int l = 0; l < this.contactCount; ++l) {
            this.manifolds[l] = null;
        }
        this.contactCount = 0;
        // Read after the reset, so this is 0, and the attach loop later covers every contact found
        // in this step.
        final int contactCount = this.contactCount;
        this.landscape.beginFrame();
        // Re-sorting after the bounds changed keeps minX ordered for the sweep and also recomputes
        // the active range.
        this.sortBodies();
        // sweep along x: bodies are sorted by minX, overlapping holds candidates still in range
        int liveCount = 0;
        // liveCount counts the non-null entries among the first sweepCount slots of overlapping.
        int sweepCount = 0;
        for (int current = this.activeStart; current < this.activeEnd; ++current) {
            final int minX = this.bodies[current].minX;
            // Each body is tested against the landscape before the pair tests.
            this.landscape.collideBody(this, this.bodies[current]);
            for (int other = 0; other < sweepCount; ++other) {
                if (this.overlapping[other] != null) {
                    // Bodies arrive in order of minX, so a candidate whose maxX lies left of this
                    // body's minX cannot reach any later body and is dropped for good.
                    if (this.overlapping[other].maxX < minX) {
                        this.overlapping[other] = null;
                        --liveCount;
                    }
                    else if (this.bodies[current].minY <= this.overlapping[other].maxY && this.overlapping[other].minY <= this.bodies[current].maxY) {
                        final Sprite sprite = this.bodies[current];
                        final Sprite sprite2 = this.overlapping[other];
                        // A pair collides only if at least one body is active, both are
                        // interactive, and their layer masks share no bit; for example, layers 1
                        // and 2 collide, but layers 3 and 1 do not.
                        if ((sprite.active || sprite2.active) && (sprite.layer & sprite2.layer) == 0x0 && sprite.interactive && sprite2.interactive) {
                            // When either shape is compound, every part pair is tested and a
                            // simple shape counts as one part; a 3-part shape against a 2-part one
                            // gives 6 tests and up to 6 contacts.
                            if (sprite.shape instanceof CompoundShape || sprite2.shape instanceof CompoundShape) {
                                int partsA = 1;
                                int partsB = 1;
                                if (sprite.shape instanceof CompoundShape) {
                                    partsA = ((CompoundShape)sprite.shape).getPartCount();
                                }
                                if (sprite2.shape instanceof CompoundShape) {
                                    partsB = ((CompoundShape)sprite2.shape).getPartCount();
                                }
                                for (int partA = 0; partA < partsA; ++partA) {
                                    for (int partB = 0; partB < partsB; ++partB) {
                                        final Contact collideShapes;
                                        if ((collideShapes = ContactSolver.collideShapes(sprite, partA, sprite2, partB)) != null) {
                                            this.manifolds = growManifolds(this.manifolds, this.contactCount);
                                            this.manifolds[this.contactCount] = collideShapes;
                                            ++this.contactCount;
                                        }
                                    }
                                }
                            }
                            else {
                                final Contact collide;
                                if ((collide = ContactSolver.collide(sprite, sprite2)) != null) {
                                    this.manifolds = growManifolds(this.manifolds, this.contactCount);
                                    this.manifolds[this.contactCount] = collide;
                                    ++this.contactCount;
                                }
                            }
                        }
                    }
                }
            }
            // The current body becomes a candidate for all later bodies.
            this.overlapping = growBodies(this.overlapping, sweepCount);
            this.overlapping[sweepCount++] = this.bodies[current];
            ++liveCount;
            // Compacts once the slots exceed twice the live count, for example 9 slots with 4
            // live; the moves are harmless because the list's order is not used.
            if (sweepCount > liveCount << 1) {
                sweepCount = compactRefs(this.overlapping, sweepCount);
            }
        }
        this.landscape.endFrame();
        // Each body drops its contact list. Then every contact from this step has its mark
        // cleared, is claimed, and is attached to both of its bodies.
        for (int index = this.activeStart; index < this.activeEnd; ++index) {
            this.bodies[index].releaseContacts();
        }
        for (int index = contactCount; index < this.contactCount; ++index) {
            final Contact contact = this.manifolds[index];
            contact.marked = false;
            // The release above put the contacts found again this frame on the free list too.
            contact.claim();
            contact.bodyA.addContact(contact);
            contact.bodyB.addContact(contact);
        }
        Contact.sortContacts(this.manifolds, this.contactCount);
        Contact.applySegments(this.manifolds, this.contactCount, this.landscape);
        // Every listener gets gravity, whether enabled or not.
        for (int index = 0; index < this.listeners.size(); ++index) {
            ((ParticleSystem)this.listeners.elementAt(index)).applyForce(this.gravity, ContactPool.timeStep);
        }
        for (int index = 0; index < this.listeners.size(); ++index) {
            final ParticleSystem particleSystem;
            if ((particleSystem = (ParticleSystem)this.listeners.elementAt(index)).enabled) {
                // first only moves forward across bodies, which works because bodies are sorted by
                // minX: a particle skipped for one body lies left of it, and so also left of every
                // later body.
                int first = 0;
                for (int body = this.activeStart; body < this.activeEnd; ++body) {
                    while (first < particleSystem.count && (particleSystem.lifetime[first] <= 0 || this.bodies[body].minX > particleSystem.posX[first])) {
                        ++first;
                    }
                    // The scan stops at the first live particle whose x is not below the body's
                    // maxX. A live particle strictly inside the body's y range is pushed out along
                    // the axis from findMinimumAxis, when that call returns one.
                    for (int particle = first; particle < particleSystem.count && (particleSystem.lifetime[particle] <= 0 || this.bodies[body].maxX > particleSystem.posX[particle]); ++particle) {
                        if (particleSystem.lifetime[particle] > 0 && this.bodies[body].minY < particleSystem.posY[particle] && this.bodies[body].maxY > particleSystem.posY[particle]) {
                            final FixedVector axis;
                            if ((axis = ContactSolver.findMinimumAxis(this.bodies[body], particleSystem.posX[particle], particleSystem.posY[particle])) != null) {
                                particleSystem.resolveConstraint(axis, particle);
                            }
                        }
                    }
                }
                // The landscape then collides with the same enabled system.
                this.landscape.collideParticles(particleSystem);
            }
        }
        // Contacts are prepared and constraints stepped once, before the velocity passes.
        for (int index = 0; index < this.contactCount; ++index) {
            this.manifolds[index].prepare();
        }
        for (int index = 0; index < this.constraintCount; ++index) {
            constraints[index].step();
        }
        ContactPool.iteration = 0;
        // Every pass resets all constraints and then solves all contacts; ten passes run in all,
        // with no early exit.
        while (ContactPool.iteration < ContactPool.velocityIterations) {
            for (int index = 0; index < this.constraintCount; ++index) {
                constraints[index].reset();
            }
            for (int index = 0; index < this.contactCount; ++index) {
                this.manifolds[index].solveVelocity();
            }
            ++ContactPool.iteration;
        }
        // After advance, velocities are scaled by 4096 minus each damping; a damping of 410 gives
        // a factor of 3686 for that channel.
        final int angularFactor = 4096 - this.angularDamping;
        final int linearFactor = 4096 - this.linearDamping;
        for (int index = this.activeStart; index < this.activeEnd; ++index) {
            bodies[index].advance(ContactPool.timeStep);
            bodies[index].scale(linearFactor, angularFactor);
        }
        for (int index = 0; index < this.contactCount; ++index) {
            this.manifolds[index].preparePosition(ContactPool.timeStep);
        }
        // maxError holds the largest error reported by any pass so far; the loop ends before five
        // passes only when that value is under 32.
        long maxError = 0L;
        ContactPool.iteration = 0;
        while (ContactPool.iteration < ContactPool.positionIterations) {
            for (int index = 0; index < this.contactCount; ++index) {
                final long error = this.manifolds[index].solvePosition();
                maxError = ((maxError < error) ? error : maxError);
            }
            if (maxError < 32L) {
                break;
            }
            ++ContactPool.iteration;
        }
        // Settling covers only the active range and runs after all position passes.
        for (int index = this.activeStart; index < this.activeEnd; ++index) {
            bodies[index].settle(ContactPool.timeStep);
        }
        // Listeners update last, after the bodies have settled.
        for (int index = 0; index < this.listeners.size(); ++index) {
            ((ParticleSystem)this.listeners.elementAt(index)).update();
        }
    }

    // moves non-null entries to the front and returns the new count
    private static int compactRefs(final Object[] array, final int count) {
        // Holes are filled by moving the last non-null entry forward, so order is not kept: [null,
        // A, B] becomes [B, A, null] and 2 is returned, and [A, null, B, null] becomes [A, B,
        // null, null], also 2. An empty or all-null range returns 0.
        int newCount = count;
        int front = 0;
        int back = count - 1;
        while (front < back) {
            while (array[front] != null && front < back) {
                ++front;
            }
            while (array[back] == null && front < back) {
                --back;
            }
            if (front < back) {
                array[front] = array[back];
                array[back] = null;
            }
            if (array[back] == null) {
                newCount = back;
            }
            --back;
        }
        while (newCount > 0 && array[newCount - 1] == null) {
            --newCount;
        }
        return newCount;
    }

    // moves entries other than -1 to the front
    static final int compactInts(final int[] array, final int count) {
        // Uses the same hole-filling as compactRefs, with -1 as the empty mark: [5, -1, 7] becomes
        // [5, 7, -1] and 2 is returned.
        int newCount = count;
        int front = 0;
        int back = count - 1;
        while (front < back) {
            while (array[front] != -1 && front < back) {
                ++front;
            }
            while (array[back] == -1 && front < back) {
                --back;
            }
            if (front < back) {
                array[front] = array[back];
                array[back] = -1;
                newCount = back;
            }
            --back;
        }
        return newCount;
    }

    /**
     * Insertion sort on minX. It keeps equal keys in their order and does little work when bodies
     * have barely moved since the last sort.
     */
    private final void sortBodies() {
        for (int i = 1; i < this.bodyCount; ++i) {
            final Sprite sprite;
            int slot;
            for (sprite = this.bodies[i], slot = i - 1; slot >= 0 && this.bodies[slot].minX > sprite.minX; --slot) {
                this.bodies[slot + 1] = this.bodies[slot];
            }
            this.bodies[slot + 1] = sprite;
        }
        // The active range runs from the first body with maxX above minActiveX to the last with
        // minX below maxActiveX. If no body passes the first test, it starts at 0.
        this.activeStart = -1;
        // If no body has minX below maxActiveX, activeEnd stays at bodyCount.
        this.activeEnd = this.bodyCount;
        for (int j = 0; j < this.bodyCount; ++j) {
            if (this.activeStart < 0 && this.bodies[j].maxX > this.minActiveX) {
                this.activeStart = j;
            }
            if (this.bodies[j].minX < this.maxActiveX) {
                this.activeEnd = j + 1;
            }
        }
        if (this.activeStart < 0) {
            this.activeStart = 0;
        }
    }

    public final int getBodyCount() {
        return this.bodyCount;
    }

    /**
     * Returns the internal array itself; only the first getBodyCount entries are bodies, in minX
     * order.
     */
    public final Sprite[] getBodies() {
        return this.bodies;
    }

    public final Controller[] getConstraints() {
        return this.constraints;
    }
}
