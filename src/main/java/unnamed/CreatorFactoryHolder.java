/*
 * Holds one shared CreatorFactory that turns a class into an InstanceCreator, rejecting null
 * arguments and array classes before wrapping the class in a ClassInstanceCreator.
 */
package unnamed;

public class CreatorFactoryHolder {
    private static final CreatorFactory INSTANCE = new CreatorFactory();

    public static CreatorFactory getInstance() {
        return INSTANCE;
    }

    public final static class CreatorFactory {
        public InstanceCreator createInstanceCreator (Class<?> refc, TypeInfo type)
                throws NoSuchMethodException, IllegalAccessException {
            if (refc == null || type == null) {
                throw new IllegalAccessException("refc or type is null");
            }

            // Array classes have no constructors, so the no-argument creation that
            // ClassInstanceCreator relies on cannot work for them.
            if (refc.isArray()) { // Can not support array's creator
                throw new NoSuchMethodException("not support array class");
            }

            return new InstanceCreator.ClassInstanceCreator(refc);
        }
    }
}
