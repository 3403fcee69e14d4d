package unnamed;

import java.util.Vector;

/**
 * The world: bodies kept sorted by minX, plus constraints, joints with their body bindings,
 * contacts, triggers and listeners, advanced one fixed timeStep per step call.
 */
public class ContactPool
{
    private FixedVector bounds = new FixedVector(0, 409600);
    private int angularDamping = 0;
    private int linearDamping = 0;
    static int timeStep = 204;
    /**
     * 16777216 / 204 rounds down to 82241.
     */
    static long maxStepValue = 16777216 / ContactPool.timeStep;
    private static int velocityIterations = 10;
    private static int positionIterations = 5;
    protected Transform transform = new Transform();
    private EdgeList edges = new EdgeList();
    private Sprite[] overlapping = new Sprite[128];
    private int minLayer = Integer.MIN_VALUE;
    private int maxLayer = Integer.MAX_VALUE;
    int bodyCount = 0;
    Sprite[] bodies = new Sprite[128];
    private int nextBodyId = 0;
    private int activeStart = 0;
    /**
     * Field initialisers run in order, so this is 0 here.
     */
    private int activeEnd = this.bodyCount;
    private Link contacts = new Link();
    int contactCount = 0;
    Contact[] manifolds = new Contact[128];
    static int sharedManifoldCount = 0;
    /**
     * Static, so shared by every world.
     */
    static Contact[] sharedManifolds = new Contact[32];
    int constraintCount = 0;
    Controller[] constraints = new Controller[32];
    private Vector listeners = new Vector();
    private Vector snapshots = new Vector();
    ImageLoader[] joints = new ImageLoader[32];
    int jointCount = 0;
    Sprite[] jointBodies = new Sprite[32];
    int[] jointSlot = new int[32];
    int[] jointX = new int[32];
    int[] jointY = new int[32];
    int jointBodyCount = 0;
    /**
     * Static loop counter shared by all worlds, so two worlds must not step at the same time.
     */
    static int iteration = 0;
    private ReadContext userState = null;

    public ContactPool() {
    }

    /**
     * A null source leaves an empty world. Bodies are copied first, because constraints, joints
     * and listeners are remapped through the returned index table.
     */
    public ContactPool(final ContactPool contactPool) {
        if (contactPool == null) {
            return;
        }
        final Transform transform = contactPool.transform;
        this.transform = new Transform(transform);
        this.bounds.set(contactPool.bounds);
        this.angularDamping = contactPool.angularDamping;
        this.linearDamping = contactPool.linearDamping;
        this.minLayer = contactPool.minLayer;
        this.maxLayer = contactPool.maxLayer;
        this.copyBodiesFrom(contactPool);
        if (contactPool.contacts != null) {
            final Link link = contactPool.contacts;
            final Link link2 = new Link(link);
            final ContactPool contactPool2 = this;
            contactPool2.contacts = link2;
        }
        if (contactPool.userState != null) {
            this.userState = contactPool.userState.copy();
        }
    }

    public static ContactPool readWorld(final PhysResource physResource) {
        int version;
        // Accepts only versions whose high byte is 1 to 10 (0x0100 to 0x0A00). Anything else
        // returns null before any data is read.
        if (((version = physResource.getVersion()) & 0xFF00) < 256 || (version & 0xFF00) > 2560) {
            return null;
        }
        final ContactPool contactPool2 = new ContactPool();
        final Vector vector = new Vector();
        final Vector<Sprite> vector2 = new Vector<Sprite>();
        int section = 0;
        // Section 0 has no case and only starts the loop. Shapes (1) must come before bodies (2),
        // because Sprite.read looks shapes up in vector. Bodies must come before constraints (3)
        // and bindings (4), because those index vector2.
        while (section != -1) {
            switch (section) {
                case 8: {
                    final int count = physResource.readByte();
                    for (int i = 0; i < count; ++i) {
                        contactPool2.addListener(ParticleSystem.read(physResource, contactPool2, null));
                    }
                    break;
                }
                case 7: {
                    final FixedVector bounds = physResource.readVector();
                    final ContactPool contactPool3 = contactPool2;
                    contactPool3.bounds = bounds;
                    if (physResource.getVersion() > 2304) {
                        final int angular = physResource.readFixed();
                        final ContactPool contactPool4 = contactPool2;
                        contactPool4.angularDamping = angular;
                        final int linear = physResource.readFixed();
                        final ContactPool contactPool5 = contactPool2;
                        contactPool5.linearDamping = linear;
                    }
                    else {
                        // Older formats store one value for both dampings, as 4096 minus the
                        // damping. A stored 4000 gives damping 96.
                        final int damping = 4096 - physResource.readFixed();
                        final ContactPool contactPool6 = contactPool2;
                        contactPool6.angularDamping = damping;
                        final ContactPool contactPool7 = contactPool2;
                        contactPool7.linearDamping = damping;
                    }
                    if (physResource.getVersion() > 1792) {
                        physResource.beginExtension();
                    }
                    break;
                }
                case 6: {
                    final Link link = Link.read(physResource);
                    final ContactPool contactPool8 = contactPool2;
                    contactPool8.contacts = link;
                    break;
                }
                case 5: {
                    for (int count = physResource.readByte(), j = 0; j < count; ++j) {
                        contactPool2.addTrigger(Command2.read(physResource, contactPool2, null));
                    }
                    break;
                }
                case 4: {
                    final int jointTotal = physResource.readByte();
                    for (int k = 0; k < jointTotal; ++k) {
                        contactPool2.addJoint(ImageLoader.read(physResource));
                    }
                    final int bindingCount = physResource.readByte();
                    contactPool2.jointBodyCount = 0;
                    for (int l = 0; l < bindingCount; ++l) {
                        final int jointIndex = physResource.readByte();
                        final int bodyIndex;
                        // A binding whose joint or body index is out of range is dropped without a
                        // message.
                        if ((bodyIndex = physResource.readByte()) < 0 || bodyIndex >= vector2.size() || jointIndex < 0 || jointIndex >= jointTotal || jointIndex >= contactPool2.jointCount) {
                            continue;
                        }
                        final int slot = contactPool2.jointBodyCount;
                        contactPool2.jointBodies = growBodies(contactPool2.jointBodies, slot);
                        contactPool2.jointSlot = growInts(contactPool2.jointSlot, slot);
                        contactPool2.jointX = growInts(contactPool2.jointX, slot);
                        contactPool2.jointY = growInts(contactPool2.jointY, slot);
                        contactPool2.jointSlot[slot] = jointIndex;
                        contactPool2.jointBodies[slot] = vector2.elementAt(bodyIndex);
                        ++contactPool2.jointBodyCount;
                    }
                    break;
                }
                case 3: {
                    final int count = physResource.readByte();
                    for (int index = 0; index < count; ++index) {
                        Controller controller = null;
                        // An unknown type leaves controller null, and addConstraint ignores null.
                        switch (physResource.readByte()) {
                            case 0: {
                                controller = Prismatic.read(physResource, vector2, null);
                                break;
                            }
                            case 1: {
                                controller = Revolute.read(physResource, vector2, null);
                                break;
                            }
                            case 3: {
                                controller = Wheel.read(physResource, vector2, null);
                                break;
                            }
                        }
                        contactPool2.addConstraint(controller);
                    }
                    break;
                }
                case 1: {
                    final int polygonCount = physResource.readByte();
                    for (int index = 0; index < polygonCount; ++index) {
                        vector.addElement(Polygon.read(physResource, null));
                    }
                    // Compound shapes exist only above version 2048. They are read after the
                    // polygons so they can refer to shapes already in vector.
                    if (version > 2048) {
                        final int compoundCount = physResource.readByte();
                        for (int index = 0; index < compoundCount; ++index) {
                            vector.addElement(CompoundShape.read(physResource, null, vector));
                        }
                    }
                    contactPool2.transform.addShapes(vector);
                    break;
                }
                case 2: {
                    final int count = physResource.readByte();
                    for (int index = 0; index < count; ++index) {
                        final Sprite read = Sprite.read(physResource, vector, null);
                        vector2.addElement(read);
                        contactPool2.addBody(read);
                    }
                    break;
                }
            }
            // 0x01xx files list sections in fixed order; later formats prefix each section with its id
            if ((version & 0xFF00) != 0x100) {
                section = physResource.readByte();
                continue;
            }
            if (++section == 4) {
                ++section;
            }
            if (section > 5) {
                break;
            }
        }
        physResource.finish();
        return contactPool2;
    }

    public static int getTimeStep() {
        return ContactPool.timeStep;
    }

    public final Transform getTransform() {
        return this.transform;
    }

    /**
     * The returned table is indexed by the old body id and sized by nextBodyId. Ids are never
     * reused, so ids of removed bodies stay null.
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
            this.addConstraint(contactPool.constraints[j].remap(array));
        }
        for (int k = 0; k < contactPool.jointCount; ++k) {
            final ImageLoader imageLoader = contactPool.joints[k];
            this.addJoint(new ImageLoader(imageLoader));
        }
        // The new world starts with jointBodyCount 0, so the slot filled here is l, and the copies
        // of jointX and jointY below land on the matching binding.
        for (int l = 0; l < contactPool.jointBodyCount; ++l) {
            final Sprite sprite = array[contactPool.jointBodies[l].index];
            final ImageLoader imageLoader2 = this.joints[contactPool.jointSlot[l]];
            final ContactPool contactPool2 = this;
            final Sprite sprite2 = sprite;
            final ImageLoader imageLoader3 = imageLoader2;
            contactPool2.jointBodies = growBodies(contactPool2.jointBodies, contactPool2.jointBodyCount);
            contactPool2.jointSlot = growInts(contactPool2.jointSlot, contactPool2.jointBodyCount);
            contactPool2.jointX = growInts(contactPool2.jointX, contactPool2.jointBodyCount);
            contactPool2.jointY = growInts(contactPool2.jointY, contactPool2.jointBodyCount);
            contactPool2.jointBodies[contactPool2.jointBodyCount] = sprite2;
            // The joint is looked up by identity in this world's joints, so the slot matches
            // jointSlot[l] in the source.
            for (int slot = 0; slot < contactPool2.jointCount; ++slot) {
                if (contactPool2.joints[slot] == imageLoader3) {
                    contactPool2.jointSlot[contactPool2.jointBodyCount] = slot;
                    break;
                }
            }
            contactPool2.jointX[contactPool2.jointBodyCount] = 0;
            contactPool2.jointY[contactPool2.jointBodyCount] = 0;
            ++contactPool2.jointBodyCount;
            this.jointX[l] = contactPool.jointX[l];
            this.jointY[l] = contactPool.jointY[l];
        }
        for (int index = 0; index < contactPool.listeners.size(); ++index) {
            this.addListener(((ParticleSystem)contactPool.listeners.elementAt(index)).copyRemapped(array));
        }
        for (int index = 0; index < contactPool.snapshots.size(); ++index) {
            final ReadContext readContext = ((ReadContext)contactPool.snapshots.elementAt(index)).snapshot();
            final ContactPool contactPool3 = this;
            if (readContext != null) {
                contactPool3.snapshots.addElement(readContext);
            }
        }
        final Vector triggers;
        for (int size = (triggers = contactPool.edges.getItems()).size(), index = 0; index < size; ++index) {
            this.addTrigger(((Command2)triggers.elementAt(index)).remap(array));
        }
        final Link link = contactPool.contacts;
        for (int index = 0; index < link.segmentCount; ++index) {
            this.contacts.addSegment(new FixedVector(link.segmentStarts[index]), new FixedVector(link.segmentEnds[index]), link.segmentValues[index]);
        }
        return array;
    }

    /**
     * Ids only ever increase, so they stay unique even after removals. Adding re-sorts the bodies,
     * so array positions are not stable; use findBody to look a body up by id.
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
     * A body with a negative index returns at once. Otherwise the body is dropped from bodies,
     * joint bindings, constraints that accept it, listeners anchored to it and manifolds that
     * involve it.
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
        // Compaction reorders entries, so the bodies are sorted by minX again right after.
        this.bodyCount = compactRefs((Object[])this.bodies, this.bodyCount);
        this.sortBodies();
        for (int j = 0; j < this.jointBodyCount; ++j) {
            if (this.jointBodies[j] == sprite) {
                this.jointBodies[j] = null;
                // -1 marks the removed entry in the int arrays and null marks it in jointBodies,
                // so all four arrays compact in step.
                this.jointX[j] = -1;
                this.jointY[j] = -1;
                this.jointSlot[j] = -1;
                compactInts(this.jointX, this.jointBodyCount);
                compactInts(this.jointY, this.jointBodyCount);
                compactInts(this.jointSlot, this.jointBodyCount);
                this.jointBodyCount = compactRefs((Object[])this.jointBodies, this.jointBodyCount);
            }
        }
        for (int constraintCount = this.constraintCount, k = 0; k < constraintCount; ++k) {
            if (this.constraints[k].accepts(sprite)) {
                this.constraints[k] = null;
            }
        }
        this.constraintCount = compactRefs((Object[])this.constraints, this.constraintCount);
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
        this.contactCount = compactRefs((Object[])this.manifolds, this.contactCount);
    }

    /**
     * Grows by 32 only when count has reached the length, keeping the contents. At length 32 and
     * count 32 the result has length 64. Otherwise the same array is returned.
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
     * Linear search by id, not by position. Returns null when no body has that id.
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

    private void addTrigger(final Command2 command2) {
        this.edges.add(command2);
    }

    /**
     * Order: joints, then displacement and bounds, broad phase with contacts, listener forces and
     * particle collisions, constraint setup, velocity passes, integration with damping, position
     * passes, settle, and finally listener update.
     */
    public final void step() {
        final Sprite[] bodies = this.bodies;
        final Controller[] constraints = this.constraints;
        final ContactPool contactPool = this;
        for (int i = 0; i < contactPool.jointBodyCount; ++i) {
            if (contactPool.jointBodies[i] != null) {
                contactPool.joints[contactPool.jointSlot[i]].apply(i, contactPool);
            }
        }
        for (int j = 0; j < contactPool.snapshots.size(); ++j) {
            contactPool.snapshots.elementAt(j);
        }
        for (int k = contactPool.activeStart; k < contactPool.activeEnd; ++k) {
            final Sprite sprite;
            if ((sprite = bodies[k]).active && sprite.drawable) {
                sprite.addDisplacement(contactPool.bounds);
            }
            // Bounds are refreshed for every body in the active range, active or not, so the sort
            // and the sweep see current extents.
            sprite.computeBounds(ContactPool.timeStep);
        }
        for (int l = 0; l < contactPool.contactCount; ++l) {
            contactPool.manifolds[l] = null;
        }
        contactPool.contactCount = 0;
        // Captured right after the reset, so this is 0 and the loop below links every manifold
        // found this frame.
        final int contactCount = contactPool.contactCount;
        contactPool.contacts.beginFrame();
        contactPool.sortBodies();
        // sweep along x: bodies are sorted by minX, overlapping holds candidates still in range
        int liveCount = 0;
        int sweepCount = 0;
        for (int current = contactPool.activeStart; current < contactPool.activeEnd; ++current) {
            final int minX = contactPool.bodies[current].minX;
            contactPool.contacts.collideBody(contactPool, contactPool.bodies[current]);
            for (int other = 0; other < sweepCount; ++other) {
                if (contactPool.overlapping[other] != null) {
                    if (contactPool.overlapping[other].maxX < minX) {
                        contactPool.overlapping[other] = null;
                        --liveCount;
                    }
                    else if (contactPool.bodies[current].minY <= contactPool.overlapping[other].maxY && contactPool.overlapping[other].minY <= contactPool.bodies[current].maxY) {
                        final Sprite sprite = contactPool.bodies[current];
                        final Sprite sprite2 = contactPool.overlapping[other];
                        final Sprite sprite3 = sprite;
                        final ContactPool contactPool2 = contactPool;
                        // A pair is tested only if at least one body is active, both are
                        // interactive and their layer masks share no bit.
                        if ((sprite3.active || sprite2.active) && (sprite3.layer & sprite2.layer) == 0x0 && sprite3.interactive && sprite2.interactive) {
                            // Each part of one shape is tested against each part of the other, and
                            // a plain shape counts as one part. A 3-part shape against a 2-part
                            // shape makes 6 tests.
                            if (sprite3.shape instanceof CompoundShape || sprite2.shape instanceof CompoundShape) {
                                int partsA = 1;
                                int partsB = 1;
                                if (sprite3.shape instanceof CompoundShape) {
                                    partsA = ((CompoundShape)sprite3.shape).getPartCount();
                                }
                                if (sprite2.shape instanceof CompoundShape) {
                                    partsB = ((CompoundShape)sprite2.shape).getPartCount();
                                }
                                for (int partA = 0; partA < partsA; ++partA) {
                                    for (int partB = 0; partB < partsB; ++partB) {
                                        final Contact collideShapes;
                                        if ((collideShapes = ContactSolver.collideShapes(sprite3, partA, sprite2, partB)) != null) {
                                            contactPool2.manifolds = growManifolds(contactPool2.manifolds, contactPool2.contactCount);
                                            contactPool2.manifolds[contactPool2.contactCount] = collideShapes;
                                            ++contactPool2.contactCount;
                                        }
                                    }
                                }
                            }
                            else {
                                final Contact collide;
                                if ((collide = ContactSolver.collide(sprite3, sprite2)) != null) {
                                    contactPool2.manifolds = growManifolds(contactPool2.manifolds, contactPool2.contactCount);
                                    contactPool2.manifolds[contactPool2.contactCount] = collide;
                                    ++contactPool2.contactCount;
                                }
                            }
                        }
                    }
                }
            }
            contactPool.overlapping = growBodies(contactPool.overlapping, sweepCount);
            contactPool.overlapping[sweepCount++] = contactPool.bodies[current];
            ++liveCount;
            // Compacts once the slots exceed twice the live entries. With sweepCount 9 and
            // liveCount 4, it compacts down to 4.
            if (sweepCount > liveCount << 1) {
                sweepCount = compactRefs((Object[])contactPool.overlapping, sweepCount);
            }
        }
        contactPool.contacts.endFrame();
        for (int index = contactPool.activeStart; index < contactPool.activeEnd; ++index) {
            contactPool.bodies[index].releaseContacts();
        }
        for (int index = contactCount; index < contactPool.contactCount; ++index) {
            final Contact contact;
            (contact = contactPool.manifolds[index]).marked = false;
            // The release above put the contacts found again this frame on the free list too.
            contact.claim();
            contact.bodyA.addContact(contact);
            contact.bodyB.addContact(contact);
        }
        Contact.sortContacts(contactPool.manifolds, contactPool.contactCount);
        Contact.applySegments(contactPool.manifolds, contactPool.contactCount, contactPool.contacts);
        for (int index = 0; index < contactPool.listeners.size(); ++index) {
            ((ParticleSystem)contactPool.listeners.elementAt(index)).applyForce(contactPool.bounds, ContactPool.timeStep);
        }
        for (int index = 0; index < contactPool.listeners.size(); ++index) {
            final ParticleSystem particleSystem;
            if ((particleSystem = (ParticleSystem)contactPool.listeners.elementAt(index)).enabled) {
                int first = 0;
                for (int body = contactPool.activeStart; body < contactPool.activeEnd; ++body) {
                    // first only moves forward across bodies, which relies on the bodies being
                    // ordered by minX and the particles by posX. Dead particles are skipped in
                    // both scans.
                    while (first < particleSystem.count && (particleSystem.lifetime[first] <= 0 || contactPool.bodies[body].minX > particleSystem.posX[first])) {
                        ++first;
                    }
                    for (int particle = first; particle < particleSystem.count && (particleSystem.lifetime[particle] <= 0 || contactPool.bodies[body].maxX > particleSystem.posX[particle]); ++particle) {
                        if (particleSystem.lifetime[particle] > 0 && contactPool.bodies[body].minY < particleSystem.posY[particle] && contactPool.bodies[body].maxY > particleSystem.posY[particle]) {
                            final FixedVector axis;
                            if ((axis = ContactSolver.findMinimumAxis(contactPool.bodies[body], particleSystem.posX[particle], particleSystem.posY[particle])) != null) {
                                particleSystem.resolveConstraint(axis, particle);
                            }
                        }
                    }
                }
                contactPool.contacts.collideParticles(particleSystem);
            }
        }
        for (int index = 0; index < this.contactCount; ++index) {
            this.manifolds[index].prepare();
        }
        for (int index = 0; index < this.constraintCount; ++index) {
            constraints[index].step();
        }
        ContactPool.iteration = 0;
        while (ContactPool.iteration < ContactPool.velocityIterations) {
            for (int index = 0; index < this.constraintCount; ++index) {
                constraints[index].reset();
            }
            for (int index = 0; index < this.contactCount; ++index) {
                this.manifolds[index].solveVelocity();
            }
            ++ContactPool.iteration;
        }
        // A damping of 96 gives a factor of 4000 out of 4096.
        final int angularFactor = 4096 - this.angularDamping;
        final int linearFactor = 4096 - this.linearDamping;
        for (int index = this.activeStart; index < this.activeEnd; ++index) {
            bodies[index].advance(ContactPool.timeStep);
            bodies[index].scale(linearFactor, angularFactor);
        }
        for (int index = 0; index < this.contactCount; ++index) {
            this.manifolds[index].preparePosition(ContactPool.timeStep);
        }
        long maxError = 0L;
        ContactPool.iteration = 0;
        while (ContactPool.iteration < ContactPool.positionIterations) {
            for (int index = 0; index < this.contactCount; ++index) {
                final long error = this.manifolds[index].solvePosition();
                maxError = ((maxError < error) ? error : maxError);
            }
            // maxError keeps the largest error of any pass so far. The passes stop once it is
            // under 32, and never run more than positionIterations times.
            if (maxError < 32L) {
                break;
            }
            ++ContactPool.iteration;
        }
        for (int index = this.activeStart; index < this.activeEnd; ++index) {
            bodies[index].settle(ContactPool.timeStep);
        }
        for (int index = 0; index < this.listeners.size(); ++index) {
            ((ParticleSystem)this.listeners.elementAt(index)).update();
        }
    }

    // moves non-null entries to the front and returns the new count
    private static int compactRefs(final Object[] array, final int count) {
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
     * Insertion sort by minX, which keeps equal keys in order and is cheap when the bodies are
     * already nearly sorted between steps.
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
        // The active range runs from the first body with maxX above minLayer to the last with minX
        // below maxLayer. If no body passes the first test, it starts at 0.
        this.activeStart = -1;
        this.activeEnd = this.bodyCount;
        for (int j = 0; j < this.bodyCount; ++j) {
            if (this.activeStart < 0 && this.bodies[j].maxX > this.minLayer) {
                this.activeStart = j;
            }
            if (this.bodies[j].minX < this.maxLayer) {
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
     * This is the backing array, so only the first getBodyCount entries are meaningful.
     */
    public final Sprite[] getBodies() {
        return this.bodies;
    }

    public final Controller[] getConstraints() {
        return this.constraints;
    }
}
